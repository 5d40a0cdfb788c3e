/*
 * Loads, expands and saves a playlist on the service's worker thread, reports each outcome by
 * broadcast, and records progress as a status stored in private shared preferences. ACTION_LOAD
 * reads a file through PlaylistFile, rejects stale files, and stores the result in the static
 * currentPlaylist. ACTION_EXPAND builds a fuller playlist from that playlist plus four
 * string-array resources through PlaylistExpander, replaces currentPlaylist, and can then save it.
 * ACTION_SAVE writes currentPlaylist to a file. setStatus keeps the field and the stored value in
 * step, so other components can poll through loadStatus and the is helpers. ACTION_CANCEL is acted
 * on in onStartCommand on the main thread, which flags cancellation, cancels any file task or
 * expander, and stops the service.
 */
package com.teldelor.devro.ihabtawfik;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio93114_PlaylistManager extends IntentService
{
    /**
     * Name of the private preferences file whose single STATUS key mirrors the current status, so
     * other components can read progress without a reference to the service.
     */
    public static final String SHARED_PREFS_NAME = "com.example.audioapp.Audio93114.PlaylistManager";
    public static final String SHARED_PREFS_KEY_STATUS = "STATUS";

    /**
     * Intent actions this service accepts; all but CANCEL do their work one request at a time in
     * onHandleIntent.
     */
    public static final String ACTION_LOAD = "com.example.audioapp.Audio93114.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND = "com.example.audioapp.Audio93114.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE = "com.example.audioapp.Audio93114.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL = "com.example.audioapp.Audio93114.PlaylistManager.action.CANCEL";

    /**
     * Result broadcasts, all sent with CATEGORY_DEFAULT; ERROR carries EXTRA_STATUS naming the
     * failed or cancelled state.
     */
    public static final String BROADCAST_ACTION_PLAYLIST_LOADED = "com.example.audioapp.Audio93114.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED = "com.example.audioapp.Audio93114.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_ACTION_PLAYLIST_EXPANDED = "com.example.audioapp.Audio93114.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_ACTION_PLAYLIST_SAVED = "com.example.audioapp.Audio93114.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ACTION_ERROR = "com.example.audioapp.Audio93114.PlaylistManager.broadcast.ERROR";

    public static final String EXTRA_FILENAME = "com.example.audioapp.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.example.audioapp.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_STATUS = "com.example.audioapp.PlaylistManager.extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID = "com.example.audioapp.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * Ids of string-array resources read by ACTION_EXPAND; a missing extra defaults to 0, which
     * getStringArray cannot resolve, so expansion ends in ERROR_EXPANDING.
     */
    public static final String EXTRA_FILES_RES_ID = "com.example.audioapp.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.example.audioapp.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.example.audioapp.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.example.audioapp.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.example.audioapp.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Volatile because onDestroy reads it on the main thread while onHandleIntent writes it on the
     * worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Replaced on each load, save or expand and kept as fields so cancellation from the main
     * thread can reach the running task.
     */
    private volatile PlaylistFile storage;
    private volatile PlaylistExpander expander;
    /**
     * Set by a CANCEL request and never reset on this instance; checked before expanding and after
     * loading.
     */
    private volatile boolean cancelled;
    /**
     * Static, so the loaded or expanded playlist outlives this service instance and becomes the
     * input for later EXPAND and SAVE requests.
     */
    private static Playlist currentPlaylist;

    public Audio93114_PlaylistManager()
    {
        super("Audio93114_PlaylistManager");
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    /**
     * Returns null when the file is missing, stale, unreadable, cancelled or marked failed. A
     * failed file sets ERROR_LOADING; a cancelled one leaves the status as the caller set it.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis)
    {
        Playlist playlist = null;

        if ((storage = new PlaylistFile()) != null)
        {
            try
            {
                long nowMillis = System.currentTimeMillis();
                storage.load(this, filename);

                if (!storage.isCancelled() && !storage.isFailed())
                {
                    // Example: with the default maximum of 86,400,000 ms, a file stamped
                    // 90,000,000 ms ago is STALE and yields null, as is one stamped 1,000 ms in
                    // the future; a maximum of 0 or less accepts any age.
                    long ageMillis = nowMillis - storage.timestamp;

                    // A positive maximum age marks older (or future-dated) files as stale
                    if ((maxAgeMillis > 0) && ((ageMillis < 0) || (ageMillis > maxAgeMillis)))
                        setStatus(PlaylistStatus.STALE);
                    else
                    {
                        playlist = storage.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
                else if (storage.isFailed())
                    setStatus(PlaylistStatus.ERROR_LOADING);
            }
            catch (FileNotFoundException exc) { setStatus(PlaylistStatus.NOT_FOUND); }
            catch (IOException exc)
            {
                exc.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Reads the stored status, so it reflects the latest setStatus even after the service has
     * stopped, and returns UNKNOWN if nothing was ever stored. The stored name must match a
     * PlaylistStatus constant, since valueOf throws IllegalArgumentException otherwise.
     */
    static PlaylistStatus loadStatus(ContextWrapper cw)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = cw.getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);

        if ((prefs != null) && prefs.contains(SHARED_PREFS_KEY_STATUS))
        {
            String statusName = prefs.getString(SHARED_PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name());

            status = PlaylistStatus.valueOf(statusName);
        }

        return status;
    }

    /**
     * Lets other code supply the playlist that EXPAND and SAVE will use.
     */
    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    /**
     * Writes the playlist and reports SAVED with a PLAYLIST_SAVED broadcast, or ERROR_SAVING with
     * an ERROR broadcast for a null playlist, a null or empty filename, or an IOException.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        if ((playlist == null) || (filename == null) || "".equals(filename))
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        // SAVING is set here too because ACTION_EXPAND calls this method directly; onDestroy reads
        // it to let a write in progress finish.
        setStatus(PlaylistStatus.SAVING);

        if ((storage = new PlaylistFile(playlist)) != null)
        {
            try
            {
                storage.save(this, filename);
                setStatus(PlaylistStatus.SAVED);

                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                sendBroadcast(broadcastIntent);
                return;
            }
            catch (IOException exc) { exc.printStackTrace(); }
        }

        // Reached only when the try block threw IOException, because a successful save returns
        // early.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Updates the field and commits the name synchronously, so a component polling loadStatus sees
     * each transition in order; commit blocks the worker thread until the write completes.
     */
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);

        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null)
            {
                editor.putString(SHARED_PREFS_KEY_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * EXTRA_STATUS is taken from the status field, so setStatus must come first, as it does at
     * every call here.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ACTION_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null)
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);

        if (playlistId != null)
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);

        sendBroadcast(broadcastIntent);
    }

    /**
     * These checks read the stored status rather than the field, so callers need only a context.
     */
    static boolean isExpanding(ContextWrapper cw)
    {
        return (loadStatus(cw) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper cw)
    {
        PlaylistStatus status = loadStatus(cw);

        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSavingOrExpanding(ContextWrapper cw)
    {
        PlaylistStatus status = loadStatus(cw);

        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
    }

    @Override
    public void onDestroy()
    {
        // On shutdown a pending or running file task is marked cancelled unless a save is under
        // way, so writes can finish; a pending or running expansion is cancelled in every case.
        if ((status != PlaylistStatus.SAVING) && (storage != null) && (storage.isPending() || storage.isRunning()))
            storage.state = TaskState.CANCELLED;

        if ((expander != null) && (expander.isPending() || expander.isRunning()))
            expander.cancel();

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action))
            {
                // LOADING is stored before the filename is checked, so isLoadingOrExpanding
                // reports true for the whole request.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Default maximum age is 24 * 60 * 60 * 1000 = 86,400,000 ms, one day, which fits
                // in int arithmetic.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, (24 * 60 * 60 * 1000));
                Playlist playlist = null;

                if ((filename == null) || "".equals(filename))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else
                {
                    playlist = loadPlaylist(filename, maxAgeMillis);

                    // The load counts as cancelled if the service flag, the file task, or an
                    // expander left from an earlier EXPAND on this instance reports cancellation;
                    // CANCELLED_LOADING then replaces whatever status loadPlaylist set.
                    if (!cancelled && ((storage == null) || !storage.isCancelled()) && ((expander == null) || !expander.isCancelled()))
                    {
                        if (playlist != null)
                        {
                            if (playlist != null)
                            {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The broadcast carries only the filename, so receivers get the
                                // playlist itself through getCurrentPlaylist.
                                currentPlaylist = playlist;
                                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                                sendBroadcast(broadcastIntent);
                            }
                        }
                        else
                        {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Carries the reason: STALE, NOT_FOUND or ERROR_LOADING.
                            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(broadcastIntent);
                        }
                    }
                    else
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                }
            }
            else if (ACTION_EXPAND.equals(action))
            {
                // Expands whatever playlist the last LOAD, EXPAND or setCurrentPlaylist left.
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist compressed = currentPlaylist;
                Playlist expanded = null;

                if (compressed != null)
                {
                    final String id = compressed.getId();
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descrsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test when saving is requested, and savePlaylist
                    // then reports ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // A cancel that came in before this point ends the request before any
                    // resources are read.
                    if (cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, compressed.getId());
                        return;
                    }
                    else if (compressed != null)
                    {
                        Resources res = getResources();

                        if (res != null)
                        {
                            if ((expander = new PlaylistExpander(compressed.getId(), compressed.getName())) != null)
                            {
                                try
                                {
                                    // All four arrays are read before building; a missing id
                                    // throws Resources.NotFoundException and leaves expanded null.
                                    final String[] files = res.getStringArray(filesResId);
                                    final String[] titles = res.getStringArray(titlesResId);
                                    final String[] descrs = res.getStringArray(descrsResId);
                                    final String[] types = res.getStringArray(typesResId);

                                    expanded = expander.setDescription(compressed.getDescription()).setAuthor(compressed.getAuthor()).setDate(compressed.getDate()).setImage(compressed.getImage()).addTracks(files, titles, descrs, types).build();
                                }
                                catch (Resources.NotFoundException exc) { exc.printStackTrace(); }
                            }
                        }
                    }

                    // A cancelled expander, from onStartCommand or onDestroy, takes precedence
                    // over a built result.
                    if ((expander != null) && expander.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, id);
                    }
                    else if (expanded != null)
                    {
                        setStatus(PlaylistStatus.EXPANDED);

                        if (expanded != null)
                        {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The shared playlist is replaced before the broadcast, so receivers
                            // fetch the expanded one.
                            currentPlaylist = expanded;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.getId());
                            sendBroadcast(broadcastIntent);
                        }

                        // Runs on the same thread after the broadcast, so PLAYLIST_EXPANDED comes
                        // before PLAYLIST_SAVED or the save's ERROR.
                        if (saveAfterExpanding)
                            savePlaylist(expanded, filename);
                    }
                    else
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, id);
                    }
                }
                else
                {
                    // With no current playlist there is nothing to expand, so the error carries
                    // neither filename nor id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action))
            {
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }
            else if (ACTION_CANCEL.equals(action))
                ; // Nothing to do here
        }
    }

    /**
     * Runs on the main thread when the intent arrives, so CANCEL takes effect even while the
     * worker thread is busy. The intent still goes to super; if it reaches onHandleIntent, that
     * method does nothing with it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if ((intent != null) && ACTION_CANCEL.equals(intent.getAction()))
        {
            cancelled = true;

            if (storage != null)
                storage.state = TaskState.CANCELLED;

            if (expander != null)
                expander.cancel();

            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }

}

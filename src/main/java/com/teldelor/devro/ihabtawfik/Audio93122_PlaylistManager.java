/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * reports each outcome as a broadcast, and records progress as a PlaylistStatus that other
 * components read through the static helpers. LOAD reads a PlaylistFile and, if it is young
 * enough, publishes it as the static currentPlaylist. EXPAND builds a new playlist from
 * currentPlaylist plus string-array resources and can chain into a save. SAVE writes
 * currentPlaylist to a file. A CANCEL intent is handled in onStartCommand on the main thread,
 * which reaches running work through the shared volatile fields.
 */
package com.teldelor.devro.ihabtawfik;

import android.app.IntentService;
import android.content.Context;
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
public class Audio93122_PlaylistManager extends IntentService {

    /**
     * Actions matched in onHandleIntent and onStartCommand; a service start with any other action
     * string does nothing beyond the base class handling.
     */
    private static final String ACTION_CANCEL = "com.example.audioapp.Audio93122.PlaylistManager.action.CANCEL";
    private static final String ACTION_LOAD = "com.example.audioapp.Audio93122.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.example.audioapp.Audio93122.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.example.audioapp.Audio93122.PlaylistManager.action.SAVE";

    /**
     * Every broadcast is an implicit intent with CATEGORY_DEFAULT. BROADCAST_ERROR carries
     * cancelled or failed expands and saves, and cancelled or filename-less loads. A load that
     * finds no usable file sends BROADCAST_PLAYLIST_NOT_LOADED instead.
     */
    private static final String BROADCAST_ERROR = "com.example.audioapp.Audio93122.PlaylistManager.broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.example.audioapp.Audio93122.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_LOADED = "com.example.audioapp.Audio93122.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.example.audioapp.Audio93122.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.example.audioapp.Audio93122.PlaylistManager.broadcast.PLAYLIST_SAVED";

    /**
     * EXTRA_STATUS holds a PlaylistStatus name. The four RES_ID extras are string-array resource
     * IDs read only by EXPAND, and each defaults to 0 when absent.
     */
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.example.audioapp.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_FILENAME = "com.example.audioapp.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = "com.example.audioapp.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.example.audioapp.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = "com.example.audioapp.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.example.audioapp.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = "com.example.audioapp.PlaylistManager.extra.STATUS";
    private static final String EXTRA_TITLES_RES_ID = "com.example.audioapp.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.example.audioapp.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * Static, so it outlives each service instance and is shared with every caller of
     * getCurrentPlaylist. It changes only after an uncancelled successful load, a successful
     * expand, or a call to setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    /**
     * These fields are volatile because onStartCommand and onDestroy run on the main thread while
     * onHandleIntent uses them on the worker thread. cache holds the PlaylistFile of the latest
     * load or save so that a cancel can reach it.
     */
    private volatile PlaylistFile cache;
    /**
     * Only ever set to true, by a CANCEL intent, and a new instance starts false. Once it is set,
     * every later LOAD handled by this instance ends as CANCELLED_LOADING, and every later EXPAND
     * with a current playlist ends as CANCELLED_EXPANDING.
     */
    private volatile boolean cancelled;
    private volatile PlaylistExpander expander;
    /**
     * In-memory copy of the last status this instance set. broadcastError, the not-loaded
     * broadcast and onDestroy read this copy, not the preferences.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio93122_PlaylistManager() {
        super("Audio93122_PlaylistManager");
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns the playlist only when the file loads and is young enough. Otherwise it returns null
     * and leaves status NOT_FOUND, STALE or ERROR_LOADING. Status stays LOADING when the load is
     * cancelled.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMilliSecs) {
        Playlist playlist = null;
        cache = new PlaylistFile();
        if (cache != null) {
            try {
                // The time is taken before load runs, so age counts from the file's timestamp to
                // the start of this request, not to the end of a slow read.
                final long now = System.currentTimeMillis();
                cache.load(this, filename);
                if (!cache.isCancelled() && !cache.isFailed()) {
                    final long age = now - cache.timestamp;
                    // A max age of zero or less turns the check off. Otherwise the age must lie in
                    // [0, max]. With max 86400000 and a timestamp 3600000 ms before now, age is
                    // 3600000 and the playlist is FRESH. A timestamp 1000 ms in the future gives
                    // age -1000, which is STALE.
                    if (maxAgeMilliSecs <= 0 || age >= 0 && age <= maxAgeMilliSecs) {
                        playlist = cache.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (cache.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (final FileNotFoundException ex) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (final IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the status persisted by setStatus, so any component can ask without binding to the
     * service. It returns UNKNOWN until a first status is stored. PlaylistStatus.valueOf throws
     * IllegalArgumentException if the stored string names no constant.
     */
    static PlaylistStatus getStatus(final ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences preferences = context.getSharedPreferences("com.example.audioapp.Audio93122.PlaylistManager", Context.MODE_PRIVATE);
        if (preferences != null && preferences.contains("STATUS")) {
            status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static void setCurrentPlaylist(final Playlist currentPlaylist) {
        Audio93122_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    /**
     * Accepts only a non-null playlist and a non-empty filename. Bad input or an IOException from
     * save ends in ERROR_SAVING and an error broadcast, which carries the filename when it is not
     * null. On success, status goes SAVING then SAVED, and BROADCAST_PLAYLIST_SAVED names the
     * file.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Storing the new file in cache lets a CANCEL during the save mark its state.
            // onDestroy, by contrast, leaves the file alone while status is SAVING.
            cache = new PlaylistFile(playlist);
            if (cache == null) {
                return;
            }
            try {
                cache.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                final Intent intent = new Intent();
                intent.setAction(BROADCAST_PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FILENAME, filename);
                sendBroadcast(intent);
                // The early return keeps the success path from falling through to the error status
                // below.
                return;
            } catch (final IOException ex) {
                ex.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Sets the field first, then writes the name to the preferences file that getStatus reads.
     * commit is synchronous, so a getStatus call made after this returns sees the new value.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        final SharedPreferences preferences = getSharedPreferences("com.example.audioapp.Audio93122.PlaylistManager", Context.MODE_PRIVATE);
        if (preferences != null) {
            final SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Copies the current status field into EXTRA_STATUS, so each caller sets the failing status
     * just before calling. filename and playlistId are added only when non-null.
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        sendBroadcast(intent);
    }

    static boolean isExpanding(final ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as both loading and saving. SAVED, EXPANDED, FRESH, STALE and the error or
     * cancelled states count as neither.
     */
    static boolean isLoading(final ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(final ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // While status is SAVING, the PlaylistFile is not marked cancelled on destroy. A pending
        // or running load's file is. The expander is cancelled whenever it is pending or running,
        // whatever the status.
        if (status != PlaylistStatus.SAVING) {
            if (cache != null && (cache.isPending() || cache.isRunning())) {
                cache.state = TaskState.CANCELLED;
            }
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Intents arrive here one at a time on the worker thread, in queue order. A CANCEL also
        // arrives here, but its work was already done in onStartCommand.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is persisted before the filename check, so isLoading is true for the
                // whole request.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default max age is 86400000 ms, or 24 hours, when the caller omits the
                // extra. Pass 0 or less to accept any age.
                final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if (filename != null && !"".equals(filename)) {
                    final Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
                    // Cancellation is checked after the load, so it overrides whatever status
                    // loadPlaylist set, even FRESH. In that case the loaded playlist is dropped
                    // and currentPlaylist is left unchanged.
                    if (!cancelled &&
                            (cache == null || !cache.isCancelled()) &&
                            (expander == null || !expander.isCancelled())) {
                        if (playlist != null) {
                            if (playlist != null) {
                                final Intent playlistLoadedIntent = new Intent();
                                playlistLoadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // currentPlaylist is set before the broadcast, so receivers can
                                // read the new playlist through getCurrentPlaylist.
                                currentPlaylist = playlist;
                                playlistLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                                sendBroadcast(playlistLoadedIntent);
                            }
                        } else {
                            final Intent playlistNotLoadedIntent = new Intent();
                            playlistNotLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status comes from loadPlaylist, for example NOT_FOUND or STALE,
                            // and tells receivers why nothing was loaded.
                            playlistNotLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                            playlistNotLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(playlistNotLoadedIntent);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    // A null or empty filename is rejected without touching any file.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    final String playlistId = playlist.getId();
                    Playlist expandedPlaylist = null;
                    // A missing ID stays 0, which getStringArray rejects with
                    // Resources.NotFoundException. That exception is caught below, and the request
                    // then ends as ERROR_EXPANDING.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test because "".equals(null) is false.
                    // savePlaylist then rejects it with ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // A CANCEL received before this point stops the request before any resources
                    // are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.getId());
                        return;
                    } else if (playlist != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            // The expander is stored in the field before building, so
                            // onStartCommand or onDestroy can cancel it mid-build.
                            expander = new PlaylistExpander(playlist.getId(), playlist.getTitle());
                            if (expander != null) {
                                try {
                                    final String[] filenames = resources.getStringArray(filesResId);
                                    final String[] titles = resources.getStringArray(titlesResId);
                                    final String[] descriptions = resources.getStringArray(descriptionsResId);
                                    final String[] trackTypes = resources.getStringArray(trackTypesResId);
                                    // The expander starts from the current playlist's id and title
                                    // and is given its image, description, category and tracks.
                                    // addTracks then receives the four resource arrays, and build
                                    // yields the result.
                                    expandedPlaylist =
                                            expander.
                                                    setImage(playlist.getImage()).
                                                    setDescription(playlist.getDescription()).
                                                    setCategory(playlist.getCategory()).
                                                    setTracks(playlist.getTracks()).
                                                    addTracks(filenames, titles, descriptions, trackTypes).
                                                    build();
                                } catch (final Resources.NotFoundException ex) {
                                    ex.printStackTrace();
                                }
                            }
                        }
                    }
                    // Cancellation is checked before the result, so a cancel during the build
                    // reports CANCELLED_EXPANDING even if build returned a playlist.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        // EXPANDED is stored, currentPlaylist replaced and the broadcast sent
                        // before any chained save. The status then moves on to SAVING and then
                        // SAVED or ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);
                        if (expandedPlaylist != null) {
                            final Intent playlistExpandedIntent = new Intent();
                            playlistExpandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expandedPlaylist;
                            playlistExpandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.getId());
                            sendBroadcast(playlistExpandedIntent);
                        }
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // Without a current playlist there is nothing to expand, so the error carries
                    // neither filename nor id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again only for valid input. Setting it here makes
                // isSaving true from the start of every SAVE request.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // Runs on the main thread when the start request is delivered, not in the worker queue, so
        // it can reach a load, save or build already running. The intent is still passed to super,
        // which queues it for onHandleIntent.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (cache != null) {
                cache.state = TaskState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

}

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
 * Loads, saves, and expands playlists.
 */
public class Audio93134_PlaylistManager extends IntentService {

    static final String ACTION_LOAD_PLAYLIST =
            "com.example.audioapp.Audio93134.PlaylistManager.action.LOAD";
    static final String ACTION_EXPAND_PLAYLIST =
            "com.example.audioapp.Audio93134.PlaylistManager.action.EXPAND";
    static final String ACTION_SAVE_PLAYLIST =
            "com.example.audioapp.Audio93134.PlaylistManager.action.SAVE";
    static final String ACTION_CANCEL_LOAD_OR_SAVE =
            "com.example.audioapp.Audio93134.PlaylistManager.action.CANCEL";
    static final String EXTRA_PLAYLIST_ID =
            "com.example.audioapp.PlaylistManager.extra.PLAYLIST_ID";
    static final String EXTRA_FILENAME =
            "com.example.audioapp.PlaylistManager.extra.FILENAME";
    static final String EXTRA_MAX_AGE_MILLISECONDS =
            "com.example.audioapp.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final String EXTRA_STATUS =
            "com.example.audioapp.PlaylistManager.extra.STATUS";
    static final String EXTRA_FILES_RES_ID =
            "com.example.audioapp.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID =
            "com.example.audioapp.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.example.audioapp.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.example.audioapp.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.example.audioapp.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    static final String BROADCAST_PLAYLIST_LOADED =
            "com.example.audioapp.Audio93134.PlaylistManager.broadcast.PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_EXPANDED =
            "com.example.audioapp.Audio93134.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    static final String BROADCAST_PLAYLIST_SAVED =
            "com.example.audioapp.Audio93134.PlaylistManager.broadcast.PLAYLIST_SAVED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED =
            "com.example.audioapp.Audio93134.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_MANAGER_ERROR =
            "com.example.audioapp.Audio93134.PlaylistManager.broadcast.ERROR";

    /**
     * 24 h × 60 min × 60 s × 1000 ms = 86400000.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECONDS = 86400000L;  // 24 hours
    /**
     * getStatus and setStatus must use this same file and key, since the status is shared through
     * it with other classes.
     */
    private static final String PLAYLIST_MANAGER_SHARED_PREFS_FILE =
            "com.example.audioapp.Audio93134.PlaylistManager";
    private static final String PLAYLIST_MANAGER_SHARED_PREFS_KEY_STATUS = "STATUS";

    private static Playlist loadedPlaylist;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile PlaylistFile playlistStore;
    private volatile PlaylistExpander expander;
    private volatile boolean cancelled;

    /**
     * Default constructor.
     */
    public Audio93134_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audio93134_PlaylistManager");
    }

    /**
     * Gets the latest successfully loaded (or expanded) playlist.
     *
     * @return the loaded playlist.
     */
    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * Gets the current status of the playlist manager from shared preferences.
     * <p/>
     * The manager stores its status in shared preferences whenever it changes,
     * so the status can be read from classes other than this playlist manager.
     *
     * @param context the activity or service which is the current context.
     * @return the playlist manager's latest status.
     * @see PlaylistStatus
     */
    static PlaylistStatus getStatus(final ContextWrapper context) {
        PlaylistStatus returnStatus = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = context.getSharedPreferences(
                PLAYLIST_MANAGER_SHARED_PREFS_FILE,
                Context.MODE_PRIVATE);
        // Before any status has been stored, UNKNOWN is returned.
        if ((prefs != null) && prefs.contains(
                PLAYLIST_MANAGER_SHARED_PREFS_KEY_STATUS)) {
            // The stored value is always written by setStatus as an enum name(). Renaming a
            // PlaylistStatus constant makes valueOf throw IllegalArgumentException for a value
            // saved earlier.
            returnStatus = PlaylistStatus.valueOf(prefs.getString(
                    Audio93134_PlaylistManager.PLAYLIST_MANAGER_SHARED_PREFS_KEY_STATUS,
                    PlaylistStatus.UNKNOWN.name()));
        }

        return returnStatus;
    }

    /**
     * Sets the loaded playlist.
     *
     * @param playlist the new value
     */
    static void setLoadedPlaylist(final Playlist playlist) {
        Audio93134_PlaylistManager.loadedPlaylist = playlist;
    }

    /**
     * Loads a playlist from file.
     *
     * @param filename      the playlist file.
     * @param maxAgeMillSecs the maximum age from now of the playlist file to load;
     *                       no limit if not positive.
     * @return the playlist or null if the file can't be found or read, or is
     * older than maxAgeMillSecs.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillSecs) {
        Playlist playlist = null;

        playlistStore = new PlaylistFile();
        if (null != playlistStore) {
            try {
                // now is read before loading, so the time spent reading the file does not add to
                // its age.
                long now = System.currentTimeMillis();
                playlistStore.load(this, filename);
                if (!playlistStore.isCancelled() && !playlistStore.isFailed()) {
                    long fileMillSecAge = now - playlistStore.timestamp;
                    // No age limit applies when maxAgeMillSecs is zero or negative. A timestamp in
                    // the future gives a negative age, which counts as stale. For example, with
                    // the 24-hour default of 86400000, a file stamped 90000000 ms ago is stale and
                    // null is returned.
                    if ((0 < maxAgeMillSecs) && ((0 > fileMillSecAge)
                            || (maxAgeMillSecs < fileMillSecAge))) {
                        // Playlist was too old to be loaded even if found.
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // Only a fresh, uncancelled, error-free load yields a playlist; every
                        // other path returns null.
                        playlist = playlistStore.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                } else if (playlistStore.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fnfe) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Saves a playlist.
     *
     * @param playlist the playlist to saved.
     * @param filename the filename to save the playlist in.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        // A null playlist, or a null or empty filename, skips saving and falls through to the
        // ERROR_SAVING broadcast below.
        if ((null != playlist) && (null != filename) && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            playlistStore = new PlaylistFile(playlist);
            if (null == playlistStore) {
                return;
            } else {
                try {
                    playlistStore.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);

                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
                    // Intent filters match only when they list every category of the intent, so
                    // receivers must declare CATEGORY_DEFAULT.
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    sendBroadcast(broadcast);
                    return;
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                }
            }
        }
        // status either was bad or broke while saving so broadcast error details.
        setStatus(PlaylistStatus.ERROR_SAVING);
        // filename may be null here; broadcastError then leaves out the filename extra.
        broadcastError(filename, null);
    }

    /**
     * Sets the current status of the playlist manager into shared preferences.
     * <p/>
     * This makes the current status readable from classes other than this
     * playlist manager.
     *
     * @param newStatus a new status for the playlist manager:  essentially
     *                  a guide as to how far along expanding, saving, or
     *                  loading has occurred.
     * @see PlaylistStatus
     */
    private void setStatus(final PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences prefs =
                getSharedPreferences(PLAYLIST_MANAGER_SHARED_PREFS_FILE,
                        Context.MODE_PRIVATE);
        if (null != prefs) {
            SharedPreferences.Editor editor = prefs.edit();
            if (null != editor) {
                editor.putString(PLAYLIST_MANAGER_SHARED_PREFS_KEY_STATUS,
                        newStatus.name());
                // commit() writes synchronously, so a receiver that calls getStatus on any
                // broadcast sent after this sees the new value.
                editor.commit();
            }
        }
    }

    /**
     * Sends a broadcast containing the current status after an error or a
     * cancellation.
     *
     * @param filenameWithError  the filename of the playlist being saved or
     *                           loaded, if any.
     * @param playlistIdWithError the playlist's ID, if known.
     */
    private void broadcastError(final String filenameWithError,
                                final String playlistIdWithError) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_MANAGER_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // This reads the status field, so callers must call setStatus before broadcastError.
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (null != filenameWithError) {
            broadcast.putExtra(EXTRA_FILENAME, filenameWithError);
        }
        if (null != playlistIdWithError) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistIdWithError);
        }
        sendBroadcast(broadcast);
    }

    /**
     * Convenience method to detect that the playlist manager is expanding.
     *
     * @param context the activity or service which is the current context.
     * @return true if playlist is being expanded; false otherwise.
     */
    static boolean isExpanding(ContextWrapper context) {
        return PlaylistStatus.EXPANDING == getStatus(context);
    }

    /**
     * Convenience method to detect that either the playlist manager is
     * expanding or is currently loading something.
     *
     * @param context the activity or service which is the current context.
     * @return true if either expanding or loading; false otherwise.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        final PlaylistStatus currentStatus = getStatus(context);
        return (PlaylistStatus.LOADING == currentStatus)
                || (PlaylistStatus.EXPANDING == currentStatus);
    }

    /**
     * Convenience method to detect that either the playlist manager is
     * expanding or is currently saving something.
     *
     * @param context the activity or service which is the current context.
     * @return true if either expanding or saving; false otherwise.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        final PlaylistStatus currentStatus = getStatus(context);
        return (PlaylistStatus.SAVING == currentStatus)
                || (PlaylistStatus.EXPANDING == currentStatus);
    }

    /**
     * Called as the service is created.
     */
    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * Called whenever the service is shutdown.
     */
    @Override
    public void onDestroy() {
        // Cancel unfinished loading (but not saving) and expanding.
        if (PlaylistStatus.SAVING != status) {
            if ((null != playlistStore) && (playlistStore.isRunning()
                    || playlistStore.isPending())) {
                playlistStore.state = TaskState.CANCELLED;
            }
        }
        if ((null != expander) && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * This is the base method an Intent-called service runs to do its task.
     * This method is called upon each action taken with the playlist manager
     * and is used to handle the action specified.
     *
     * @param intent the intent with the action and extras.
     */
    @Override
    protected void onHandleIntent(final Intent intent) {
        if (null != intent) {
            final String action = intent.getAction();

            if (ACTION_LOAD_PLAYLIST.equals(action)) {
                // Load a playlist.
                setStatus(PlaylistStatus.LOADING);
                final String filename =
                        intent.getStringExtra(EXTRA_FILENAME);
                final long playlistMaxAgeMillSecs =
                        intent.getLongExtra(EXTRA_MAX_AGE_MILLISECONDS,
                                DEFAULT_MAX_AGE_MILLISECONDS);
                // A null or empty filename never reaches loadPlaylist and reports ERROR_LOADING.
                if ((null != filename) && !"".equals(filename)) {
                    final Playlist playlist =
                            loadPlaylist(filename, playlistMaxAgeMillSecs);
                    // Cancellation wins over success: even a playlist that loaded fully is
                    // dropped, and loadedPlaylist keeps its previous value.
                    if (cancelled
                            || ((null != playlistStore)
                            && playlistStore.isCancelled())
                            || ((null != expander)
                            && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (null != playlist) {
                        if (null != playlist) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The static is assigned before the broadcast, so receivers calling
                            // getLoadedPlaylist get this playlist. Being static, it outlives this
                            // service instance within the process.
                            loadedPlaylist = playlist;
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(broadcast);
                        }
                    } else {
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra(EXTRA_STATUS, status.name());
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        sendBroadcast(broadcast);
                    }
                } else {
                    // This playlist cannot be loaded because its filename is bad.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
                // Expand that last loaded playlist.
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist originalPlaylist = loadedPlaylist;
                Playlist expandedPlaylist = null;
                String unexpandedPlaylistId = null;
                if (null != originalPlaylist) {
                    unexpandedPlaylistId = originalPlaylist.getId();
                    // The four array ids default to 0, which is never a valid resource id;
                    // getStringArray throws Resources.NotFoundException for it. Callers must
                    // supply all four.
                    final int filesResTypeId =
                            intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResTypeId =
                            intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionResTypeId =
                            intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypeResTypeId =
                            intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String savePlaylistFilename =
                            intent.getStringExtra(EXTRA_FILENAME);
                    // A missing filename extra is null, which passes the empty check. savePlaylist
                    // then rejects it and broadcasts ERROR_SAVING.
                    final boolean saveExpandedPlaylist =
                            !"".equals(savePlaylistFilename)
                                    && intent.getBooleanExtra(
                                    EXTRA_SAVE_AFTER_EXPANDING, false);
                    // A cancel received before this intent was handled stops the expansion before
                    // any resources are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, originalPlaylist.getId());
                        return;
                    } else if (null != originalPlaylist) {
                        Resources res = getResources();
                        if (null != res) {
                            expander = new PlaylistExpander(originalPlaylist.getId(),
                                    originalPlaylist.getName());
                            if (null != expander) {
                                try {
                                    String[] filesResource = res.getStringArray(filesResTypeId);
                                    String[] titlesResource = res.getStringArray(titlesResTypeId);
                                    String[] descriptionsResource =
                                            res.getStringArray(descriptionResTypeId);
                                    String[] trackTypesResource =
                                            res.getStringArray(trackTypeResTypeId);
                                    expandedPlaylist = expander.setTracks(originalPlaylist.getTracks())
                                            .setTitle(originalPlaylist.getTitle())
                                            .setDescription(originalPlaylist.getDescription())
                                            .setImage(originalPlaylist.getImage())
                                            .addTracks(filesResource,
                                                    titlesResource,
                                                    descriptionsResource,
                                                    trackTypesResource).build();
                                } catch (Resources.NotFoundException nfe) {
                                    nfe.printStackTrace();
                                }
                            }
                        }
                    }
                    // The expander may be cancelled from onStartCommand partway through build(),
                    // so this check comes after expanding rather than before.
                    if ((null != expander) && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, unexpandedPlaylistId);
                    } else if (null != expandedPlaylist) {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (null != expandedPlaylist) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the loaded one before the broadcast
                            // and before any save, so a later ACTION_SAVE_PLAYLIST saves the
                            // expanded form.
                            loadedPlaylist = expandedPlaylist;
                            broadcast.putExtra(EXTRA_PLAYLIST_ID,
                                    expandedPlaylist.getId());
                            sendBroadcast(broadcast);
                        }

                        // The EXPANDED broadcast has already gone out, so a save failure here
                        // shows up only as a separate ERROR_SAVING broadcast.
                        if (saveExpandedPlaylist) {
                            savePlaylist(expandedPlaylist, savePlaylistFilename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, unexpandedPlaylistId);
                    }
                } else {
                    // Must have a loaded playlist first to expand!
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, unexpandedPlaylistId);
                }
            } else if (ACTION_SAVE_PLAYLIST.equals(action)) {
                // Save last expanded play list.
                setStatus(PlaylistStatus.SAVING);
                final String savePlaylistFilename =
                        intent.getStringExtra(EXTRA_FILENAME);
                // This saves whichever playlist was last loaded or expanded; if none exists,
                // savePlaylist reports ERROR_SAVING.
                savePlaylist(loadedPlaylist, savePlaylistFilename);
            } else if (ACTION_CANCEL_LOAD_OR_SAVE.equals(action)) {
                // no-op as cancelling actually is handled in onStartCommand
            }
        }
    }

    /**
     * Called as the service is started with a step or command.
     * <p/>
     * The only action specially handled is the action to cancel expanding,
     * loading, or saving; it cancels the running jobs at once instead of
     * waiting for the queued intent, and stops the service.
     *
     * @param intent is the intent calling the service.
     * @param flags are the start flags for the service.
     * @param startId is the id of the startup:  the latest in a series of startup
     *                requests that the service has gotten.
     * @return the start mode from the superclass.
     * @see PlaylistStatus
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags,
                              final int startId) {
        // onStartCommand runs on the main thread while onHandleIntent works through queued intents
        // one at a time on the worker thread. A cancel must therefore act here, or it would wait
        // behind the very job it is meant to stop.
        if ((null != intent)
                && ACTION_CANCEL_LOAD_OR_SAVE.equals(intent.getAction())) {
            // This flag, the store state and the expander are volatile because this main-thread
            // write is read by the worker thread.
            cancelled = true;
            if (null != playlistStore) {
                playlistStore.state = TaskState.CANCELLED;
            }
            if (null != expander) {
                expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}

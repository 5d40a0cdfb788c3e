/*
 * Runs playlist load, expand and save requests one at a time as an IntentService. Progress is kept
 * as a PlaylistStatus that setStatus stores in a field and also commits to private shared
 * preferences, so static helpers such as readStatus and isLoadingOrExpanding can check it from any
 * ContextWrapper. LOAD reads a PlaylistFile and rejects it when it is older than a maximum age.
 * EXPAND rebuilds the in-memory current playlist with tracks from four string-array resources
 * through a PlaylistExpander, and SAVE writes the current playlist to a file. Each outcome is
 * announced by a default-category broadcast, and a CANCEL intent flags the service and its running
 * task from onStartCommand.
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

public class Audio93130_PlaylistManager extends IntentService {

    /**
     * Last status passed to setStatus, read by broadcastError and onDestroy. It is volatile
     * because onStartCommand and onDestroy run on the main thread while onHandleIntent runs on the
     * worker thread.
     */
    private volatile PlaylistStatus status;

    /**
     * Task of the latest load or save, replaced on each call, so a cancel or onDestroy can mark
     * the running one CANCELLED.
     */
    private volatile PlaylistFile fileStore;
    /**
     * Expander from the latest EXPAND request; it stays set after that request ends, so the LOAD
     * path's isCancelled check also sees it.
     */
    private volatile PlaylistExpander expander;
    /**
     * Set true by a CANCEL intent and never cleared in this class, so every later LOAD or EXPAND
     * handled by the same service instance ends as cancelled.
     */
    private volatile boolean cancelled;

    /**
     * Playlist shared between requests: LOAD and EXPAND replace it on success, while EXPAND and
     * SAVE read it. Being static, it outlives any one service instance.
     */
    private static Playlist currentPlaylist;

    // Name of the shared preferences holding the status
    private static final String preferences_name =
            "com.teldelor.devro.ihabtawfik.Audio93130.PlaylistManager";

    // Intent Actions
    private static final String action_begin =
            "com.teldelor.devro.ihabtawfik.Audio93130.PlaylistManager.action.";
    private static final String broadcast_begin =
            "com.teldelor.devro.ihabtawfik.Audio93130.PlaylistManager.broadcast.";
    private static final String extra_begin =
            "com.teldelor.devro.ihabtawfik.PlaylistManager.extra.";

    private static final String ACTION_LOAD = action_begin + "LOAD";
    private static final String ACTION_EXPAND = action_begin + "EXPAND";
    private static final String ACTION_SAVE = action_begin + "SAVE";

    // Actions to be broadcast.

    private static final String BROADCAST_LOADED =
            broadcast_begin + "PLAYLIST_LOADED";
    private static final String BROADCAST_NOT_LOADED =
            broadcast_begin + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_EXPANDED =
            broadcast_begin + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_SAVED =
            broadcast_begin + "PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR =
            broadcast_begin + "ERROR";

    private static final String ACTION_CANCEL = action_begin + "CANCEL";

    // Extras to be attached to the intents.

    private static final String EXTRA_FILENAME = extra_begin + "FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECONDS =
            extra_begin + "MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RESOURCE_ID =
            extra_begin + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RESOURCE_ID =
            extra_begin + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RESOURCE_ID =
            extra_begin + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RESOURCE_ID =
            extra_begin + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            extra_begin + "SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = extra_begin + "STATUS";
    private static final String EXTRA_PLAYLIST_ID =
            extra_begin + "PLAYLIST_ID";

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns the playlist only when the file is read and not stale. Otherwise it returns null and
     * leaves the reason in status, except after cancel, where status stays LOADING.
     */
    private Playlist loadPlaylist (final String filename, final long maxAge) {

        Playlist playlist = null;

        fileStore = new PlaylistFile();
        if (fileStore != null) {
            try {
                // The time is taken before the read, so the age is measured from when loading
                // began, not from when it finished.
                final long now = System.currentTimeMillis();
                fileStore.load(this, filename);

                // The failure status is set before the shared return below, so a failed read
                // reports ERROR_LOADING while a cancelled one leaves status as it was.
                if (fileStore.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                if (fileStore.isCancelled() || fileStore.isFailed()) {
                    return null;
                }

                // The stored timestamp is compared in the same unit as System.currentTimeMillis.
                final long ageInMilliseconds = now - fileStore.timestamp;

                // A maxAge of zero or less turns the age check off, and a negative age (a
                // timestamp in the future) counts as stale. With the default 86,400,000, a file
                // stamped 90,000,000 ms ago is STALE, while one stamped 3,600,000 ms ago is read
                // and FRESH.
                if (maxAge > 0 && (ageInMilliseconds < 0 ||
                                   ageInMilliseconds > maxAge)) {
                    setStatus(PlaylistStatus.STALE);
                } else {
                    playlist = fileStore.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                }
            }
            catch (final FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (final IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the status committed by setStatus from any context. It returns UNKNOWN when nothing is
     * stored, and a stored string that is not a PlaylistStatus name makes valueOf throw
     * IllegalArgumentException.
     */
    static PlaylistStatus readStatus(final ContextWrapper cWrapper) {
        final String statusString = "STATUS";
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sp =
            cWrapper.getSharedPreferences
                (preferences_name,
                 Context.MODE_PRIVATE);
        if (sp != null &&
            sp.contains(statusString)) {
            status = PlaylistStatus.valueOf(sp.getString(
                statusString,
                PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }

    private void savePlaylist (final Playlist playlist,
                               final String filename) {

        // A missing playlist, or a null or empty filename, ends as ERROR_SAVING with an error
        // broadcast carrying whatever filename was given.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null /* playlistId */);
            return;
        }

        // SAVING is set here as well for the EXPAND path, which reaches this method without having
        // set it.
        setStatus(PlaylistStatus.SAVING);
        fileStore = new PlaylistFile(playlist);
        if (fileStore == null) return;

        try {
            fileStore.save(this, filename);
            // SAVED is stored before the broadcast, so a receiver that calls readStatus already
            // sees it.
            setStatus(PlaylistStatus.SAVED);
            Intent iSave = new Intent();
            iSave.setAction(BROADCAST_SAVED);
            iSave.addCategory(Intent.CATEGORY_DEFAULT);
            iSave.putExtra(EXTRA_FILENAME, filename);
            sendBroadcast(iSave);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null /* playlistId */);
        }
    }

    /**
     * commit writes synchronously, so the new status is on disk before the next step, such as a
     * broadcast, runs.
     */
    private void setStatus (final PlaylistStatus status) {
        this.status = status;
        SharedPreferences sp =
            getSharedPreferences
                (preferences_name,
                 Context.MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor spe = sp.edit();
            if (spe != null) {
                spe.putString("STATUS", status.name());
                spe.commit();
            }
        }
    }

    /**
     * The extra carries the current status field, so each caller sets the failure status first.
     * Filename and playlist id are added only when non-null.
     */
    private void broadcastError (final String filename, final String playlistId) {
        Intent iError = new Intent();
        iError.setAction(BROADCAST_ERROR);
        iError.addCategory(Intent.CATEGORY_DEFAULT);
        iError.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            iError.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            iError.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        sendBroadcast(iError);
    }

    static boolean isExpanding(final ContextWrapper cWrapper) {
        return readStatus(cWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(final ContextWrapper cWrapper) {
        final PlaylistStatus status = readStatus(cWrapper);
        return status == PlaylistStatus.LOADING ||
               status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(final ContextWrapper cWrapper) {
        final PlaylistStatus status = readStatus(cWrapper);
        return status == PlaylistStatus.SAVING ||
               status == PlaylistStatus.EXPANDING;
    }

    /**
     * IntentService needs a name for its worker thread, and status stays UNKNOWN until the first
     * request.
     */
    public Audio93130_PlaylistManager() {
        super("Audio93130_PlaylistManager");
        status = PlaylistStatus.UNKNOWN;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A file task is left unmarked while status is SAVING; otherwise a pending or running load
        // is marked CANCELLED. A pending or running expander is cancelled either way.
        if (status != PlaylistStatus.SAVING &&
            fileStore != null && (fileStore.isPending() || fileStore.isRunning())) {
            fileStore.state = TaskState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {

        Intent iLoad, iExpand;
        String action, filename;
        Playlist playlist;

        if (intent == null) return;
        action = intent.getAction();

        if (ACTION_LOAD.equals(action)) {

            // LOADING is stored before any check, so isLoadingOrExpanding is true for the whole
            // request.
            setStatus(PlaylistStatus.LOADING);
            filename = intent.getStringExtra(EXTRA_FILENAME);
            // The default maximum age is one day: 24 * 60 * 60 * 1000 = 86,400,000 ms, which fits
            // in an int without overflow.
            final long maxAgeInMilliseconds = intent.getLongExtra
                (EXTRA_MAX_AGE_MILLISECONDS, /* defaultValue */ (24 * 60 * 60 * 1000));
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null /* playlistId */);
                return;
            }

            playlist = loadPlaylist(filename, maxAgeInMilliseconds);

            // Cancellation wins over a result: even a loaded playlist is dropped and
            // CANCELLED_LOADING is reported. The expander check also catches one left cancelled by
            // an earlier EXPAND.
            if (cancelled ||
                (fileStore != null && fileStore.isCancelled()) ||
                (expander != null && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null /* playlistId */);
            } else if (playlist != null) {
                if (playlist != null) {
                    iLoad = new Intent();
                    iLoad.setAction(BROADCAST_LOADED);
                    iLoad.addCategory(Intent.CATEGORY_DEFAULT);
                    // only store the current playlist in memory
                    currentPlaylist = playlist;
                    iLoad.putExtra(EXTRA_FILENAME, filename);
                    // currentPlaylist is set before sending, so receivers can fetch the playlist
                    // with getCurrentPlaylist.
                    sendBroadcast(iLoad);
                }
            } else {
                iLoad = new Intent();
                iLoad.setAction(BROADCAST_NOT_LOADED);
                iLoad.addCategory(Intent.CATEGORY_DEFAULT);
                // The status tells receivers why nothing was loaded: STALE, NOT_FOUND or
                // ERROR_LOADING.
                iLoad.putExtra(EXTRA_STATUS, status.name());
                iLoad.putExtra(EXTRA_FILENAME, filename);
                sendBroadcast(iLoad);
            }
        } else if (ACTION_EXPAND.equals(action)) {

            // EXPANDING is stored first, so isExpanding and isSavingOrExpanding are true while
            // this runs.
            setStatus(PlaylistStatus.EXPANDING);
            playlist = currentPlaylist;
            if (playlist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null /* filename */, null /* playlistId */);
                return;
            }
            final String playlistId = playlist.getId();
            // A missing resource id defaults to 0, which names no resource. getStringArray then
            // throws Resources.NotFoundException, and the request ends as ERROR_EXPANDING.
            final int files_resource_id =
                intent.getIntExtra(EXTRA_FILES_RESOURCE_ID, 0);
            final int titles_resource_id =
                intent.getIntExtra(EXTRA_TITLES_RESOURCE_ID, 0);
            final int descriptions_resource_id =
                intent.getIntExtra(EXTRA_DESCRIPTIONS_RESOURCE_ID, 0);
            final int track_types_resource_id =
                intent.getIntExtra(EXTRA_TRACK_TYPES_RESOURCE_ID, 0);
            filename = intent.getStringExtra(EXTRA_FILENAME);
            // Only an empty filename turns saving off here. A null filename still passes, and
            // savePlaylist then reports ERROR_SAVING after the EXPANDED broadcast.
            final boolean save_after_expanding =
                !"".equals(filename) &&
                intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            // A cancel that arrived before this point ends the request without reading any
            // resources.
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null /* filename */, playlistId);
                playlist = null;
                return;
            } else if (playlist != null) {
                final Resources resources = getResources();
                if (resources != null) {
                    expander = new PlaylistExpander(playlist.getId(), playlist.getName());
                    if (expander != null) {
                        try {
                            final String[] files = resources.getStringArray(files_resource_id);
                            final String[] titles = resources.getStringArray(titles_resource_id);
                            final String[] descriptions = resources.getStringArray(descriptions_resource_id);
                            final String[] track_types = resources.getStringArray(track_types_resource_id);
                            // Builds a new playlist with the old id, name, description, author,
                            // image and category, plus tracks made from the four arrays, and
                            // replaces the local reference with it.
                            playlist = expander.setDescription(playlist.getDescription()).setAuthor(playlist.getAuthor()).setImage(playlist.getImage()).setCategory(playlist.getCategory()).addTracks(files, titles, descriptions, track_types).build();
                        }
                        catch (final Resources.NotFoundException e) {
                            e.printStackTrace();
                            playlist = null;
                        }
                    } else {
                        playlist = null;
                    }
                } else {
                    playlist = null;
                }
            }

            // The expander is checked after the build, so a cancel during expanding is reported
            // even when build returned a playlist.
            if (expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null /* filename */, playlistId);
            } else if (playlist != null) {
                setStatus(PlaylistStatus.EXPANDED);
                if (playlist != null) {
                    iExpand = new Intent();
                    iExpand.setAction(BROADCAST_EXPANDED);
                    iExpand.addCategory(Intent.CATEGORY_DEFAULT);
                    // only store the current playlist in memory
                    currentPlaylist = playlist;
                    // Receivers get only the id and read the expanded playlist through
                    // getCurrentPlaylist, which is set just above.
                    iExpand.putExtra(EXTRA_PLAYLIST_ID, playlist.getId());
                    sendBroadcast(iExpand);
                }
                // Saving runs after the EXPANDED broadcast, so receivers see EXPANDED first and
                // then SAVED or an ERROR_SAVING error.
                if (save_after_expanding) {
                    savePlaylist(playlist, filename);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null /* filename */, playlistId);
            }
        } else if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            playlist = currentPlaylist;
            filename = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist (playlist, filename);
        } else if (ACTION_CANCEL.equals(action)) {
            // noop: cancelled in onStartCommand
        }
    }

    @Override
    public int onStartCommand (Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so a CANCEL takes effect while an
        // earlier request is still running on the worker thread. The CANCEL intent is still passed
        // on to the queue, where onHandleIntent does nothing with it.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (fileStore != null) {
                fileStore.state = TaskState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // stopSelf ends the service, and its onDestroy then also cancels any pending or
            // running tasks.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}

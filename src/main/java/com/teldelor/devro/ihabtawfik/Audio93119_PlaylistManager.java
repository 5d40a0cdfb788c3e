/*
 * Runs playlist work one request at a time on an IntentService worker thread. LOAD reads a
 * playlist file and checks its age, EXPAND builds a fuller playlist from string-array resources
 * named in the intent, and SAVE writes the current playlist to a file. Each outcome goes out as a
 * broadcast, and each stage is kept both in the status field and in a private SharedPreferences
 * entry that the static helpers read from any Context. The loaded or expanded playlist sits in a
 * static field, so EXPAND and SAVE rely on an earlier LOAD or setCurrentPlaylist call. A CANCEL
 * intent is handled at once on the main thread in onStartCommand, marking the file task and
 * expander that the worker checks before it broadcasts.
 */
package com.teldelor.devro.ihabtawfik;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio93119_PlaylistManager extends IntentService {

    /**
     * Latest stage reached. It is volatile because the worker thread writes it while onDestroy
     * reads it on the main thread. It also supplies the STATUS extra of error and not-loaded
     * broadcasts.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * File task for the current load or save, kept in a field so onStartCommand and onDestroy can
     * mark it cancelled from the main thread.
     */
    private volatile PlaylistFile playlistFile;
    /**
     * Expander for the current EXPAND request, reachable from the main thread so a CANCEL can stop
     * it.
     */
    private volatile PlaylistExpander playlistExpander;
    /**
     * Set only by a CANCEL intent and not reset anywhere in this class. Once set, later LOAD and
     * EXPAND requests handled by this instance report cancellation.
     */
    private volatile boolean cancelRequested;

    /**
     * Static, so the playlist outlives each service instance and is shared through the two
     * accessors below without synchronization.
     */
    private static Playlist currentPlaylist;
    static Playlist getCurrentPlaylist () {return currentPlaylist;};
    static void setCurrentPlaylist (Playlist playlist) {currentPlaylist = playlist;};

    /**
     * Lets code outside the service query progress from the persisted value rather than the
     * instance field. It returns UNKNOWN until a STATUS key has been written. The stored name is
     * turned back into the enum with valueOf, which throws IllegalArgumentException for a name
     * that is not a constant.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences("com.example.audioapp.Audio93119.PlaylistManager",
                MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS"))
            status = PlaylistStatus.valueOf(
                    prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        return status;
    }

    /**
     * The name passed to super becomes the name of the worker thread that IntentService creates.
     */
    public Audio93119_PlaylistManager() {
        super("Audio93119_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A pending or running file task is marked cancelled unless a save is under way, so a load
        // is stopped while a save in progress is left to finish.
        if (status != PlaylistStatus.SAVING && playlistFile != null &&
                (playlistFile.isPending() || playlistFile.isRunning())) {
            playlistFile.state = TaskState.CANCELLED;
        }
        // A running or pending expansion is cancelled so build() on the worker can stop early.
        if (playlistExpander != null &&
                (playlistExpander.isRunning() || playlistExpander.isPending()))
            playlistExpander.cancel();
        // Called last so the cancellation flags are set before the base class shuts down the
        // worker.
        super.onDestroy();
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // Runs on the main thread before the intent is queued for the worker, which may still be
        // busy with an earlier request.
        if (intent != null) {
            final String action = intent.getAction();

            // Cancel Intent is the only one we process synchronously
            if ("com.example.audioapp.Audio93119.PlaylistManager.action.CANCEL".equals(action)) {
                // The flag and the two task objects are set here because the worker thread cannot
                // see a queued CANCEL until its current intent ends. stopSelf then ends the
                // service, which leads to onDestroy.
                cancelRequested = true;
                if (playlistFile != null)
                    playlistFile.state = TaskState.CANCELLED;
                if (playlistExpander != null)
                    playlistExpander.cancel();
                stopSelf();
            }
        }
        // Every intent, CANCEL included, is still queued for onHandleIntent; the CANCEL branch
        // there does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.example.audioapp.Audio93119.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                // Get the filename (no default specified)
                String filename = intent.getStringExtra(
                        "com.example.audioapp.PlaylistManager.extra.FILENAME");
                // The default is 24 * 60 * 60 * 1000 = 86,400,000 ms, one day. A value of 0 or
                // less turns off the age check in loadPlaylist.
                long maxAge = intent.getLongExtra(
                        "com.example.audioapp.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        24 * 60 * 60 * 1000);
                // Make sure there's a non-trivial filename
                if (filename != null && !"".equals(filename)) {
                    // Try and load the playlist
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    // All three cancel sources are checked because a CANCEL can arrive while the
                    // file is being read. A playlist loaded in that case is dropped and never
                    // becomes current.
                    Intent broadcastIntent;
                    // Check for cancellation before broadcasting
                    if (cancelRequested ||
                            (playlistFile != null && playlistFile.isCancelled()) ||
                            (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);;
                        broadcastError (filename, null);
                    } else if (playlist != null) {
                        // Publish the loaded playlist
                        if (playlist != null) {
                            broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.example.audioapp.Audio93119.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The current playlist is set before the broadcast is sent, so a
                            // receiver calling getCurrentPlaylist sees the new one. The status
                            // stays FRESH as loadPlaylist left it.
                            setCurrentPlaylist (playlist);
                            broadcastIntent.putExtra(
                                    "com.example.audioapp.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(broadcastIntent);
                        }
                    } else {
                        broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.example.audioapp.Audio93119.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status here is whatever loadPlaylist left: STALE, NOT_FOUND or
                        // ERROR_LOADING.
                        broadcastIntent.putExtra(
                                "com.example.audioapp.PlaylistManager.extra.STATUS", status.name());
                        broadcastIntent.putExtra(
                                "com.example.audioapp.PlaylistManager.extra.FILENAME", filename);
                        sendBroadcast(broadcastIntent);
                    }
                } else {
                    // Reached for a null or empty filename, before any file access.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError (filename, null);
                }
            } else if ("com.example.audioapp.Audio93119.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion needs an earlier LOAD or setCurrentPlaylist. Without one,
                // ERROR_EXPANDING is broadcast with neither filename nor id.
                Playlist currentPlaylist = getCurrentPlaylist();
                // Make sure there's a current playlist
                if (currentPlaylist != null) {
                    int folderSpecsResId, titlesResId, descriptionsResId, trackTypesResId;
                    String filename;
                    boolean saveAfterExpanding;
                    Playlist expandedPlaylist = null;
                    // The id is captured up front so every later error broadcast can name the
                    // playlist.
                    String playlistId = currentPlaylist.getId();

                    // Extract stuff from the intent
                    folderSpecsResId = intent.getIntExtra("com.example.audioapp.PlaylistManager.extra.FILES_RES_ID", 0);
                    // Each resource id defaults to 0. getStringArray rejects that with
                    // Resources.NotFoundException, which is caught below, so expandedPlaylist
                    // stays null and ERROR_EXPANDING is reported.
                    titlesResId = intent.getIntExtra("com.example.audioapp.PlaylistManager.extra.TITLES_RES_ID", 0);
                    descriptionsResId = intent.getIntExtra("com.example.audioapp.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    trackTypesResId = intent.getIntExtra("com.example.audioapp.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    filename = intent.getStringExtra("com.example.audioapp.PlaylistManager.extra.FILENAME");
                    // A null filename passes the empty-string test; savePlaylist then rejects it
                    // and reports ERROR_SAVING.
                    saveAfterExpanding = !"".equals(filename) &&
                            intent.getBooleanExtra("com.example.audioapp.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    // Handle cancellation at the last minute
                    if (cancelRequested) {
                        // Checked before any expander is made, so a cancelled request returns
                        // without touching resources or the current playlist.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError (null, currentPlaylist.getId());
                        return;
                    }
                    else if (currentPlaylist != null) {
                        // Get the resources
                        Resources resources = getResources();
                        if (resources != null) {
                            // Prepare the playlist expander
                            playlistExpander = new PlaylistExpander(
                                    currentPlaylist.getId(), currentPlaylist.getTitle());
                            // Expand the playlist if the expander is ready
                            if (playlistExpander != null) {
                                // A new expander replaces any earlier one and is stored in the
                                // field before build() runs, so a CANCEL arriving meanwhile
                                // reaches this instance.
                                try {
                                    // All four arrays are fetched before expanding, so a single
                                    // missing id skips build() entirely.
                                    String[] folderSpecs = resources.getStringArray(folderSpecsResId);
                                    String[] titles = resources.getStringArray(titlesResId);
                                    String[] descriptions = resources.getStringArray(descriptionsResId);
                                    String[] trackTypeSpecs = resources.getStringArray(trackTypesResId);

                                    // build() runs on the worker thread and can be cancelled from
                                    // onStartCommand or onDestroy meanwhile. Its result is then
                                    // ignored by the cancellation check below.
                                    expandedPlaylist = playlistExpander
                                            .setDescription(currentPlaylist.getDescription())
                                            .setOptions(currentPlaylist.getOptions())
                                            .setSettings(currentPlaylist.getSettings())
                                            .setExtras(currentPlaylist.getExtras())
                                            .addTracks(folderSpecs, titles, descriptions, trackTypeSpecs)
                                            .build();
                                } catch (Resources.NotFoundException exception) {
                                    exception.printStackTrace();
                                }
                            }
                        }
                    }

                    // Check for cancellation before broadcasting
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        // Cancellation wins even when build() returned a playlist, so a late
                        // CANCEL discards the result.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        // EXPANDED is written before any save, so a requested save then moves the
                        // status on to SAVING and then SAVED or ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);
                        // Send a broadcast with the id
                        if (expandedPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.example.audioapp.Audio93119.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the loaded one, so a later SAVE
                            // writes the expanded version.
                            setCurrentPlaylist(expandedPlaylist);
                            broadcastIntent.putExtra(
                                    "com.example.audioapp.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.getId());
                            sendBroadcast(broadcastIntent);
                        }
                        // Save to file if requested
                        if (saveAfterExpanding)
                            savePlaylist(expandedPlaylist, filename);
                    } else {
                        // Reached when resources were missing or build() returned null.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.example.audioapp.Audio93119.PlaylistManager.action.SAVE".equals(action)) {
                // savePlaylist sets SAVING again itself. A missing current playlist or filename
                // ends in ERROR_SAVING and an error broadcast.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(getCurrentPlaylist(),
                        intent.getStringExtra("com.example.audioapp.PlaylistManager.extra.FILENAME"));
            } else if ("com.example.audioapp.Audio93119.PlaylistManager.action.CANCEL".equals(action)) {
                // Do nothing
            }
        }
    }

    /**
     * Like the two helpers below, this reads the persisted status, so it answers correctly from
     * any Context even when no service instance exists.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.EXPANDING;
    }

    /**
     * True while a LOAD or EXPAND request is being processed.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * True while a SAVE or EXPAND request is being processed.
     */
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Updates the field and then the preference with commit(), which writes synchronously. A
     * readStatus call made right after sees the new value, at the cost of blocking the worker
     * thread on disk I/O.
     */
    private void setStatus (PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences sharedPreferences = getSharedPreferences(
                "com.example.audioapp.Audio93119.PlaylistManager", MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("STATUS", newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Returns a playlist only when the file was read and is fresh; every other path returns null
     * with the status explaining why. Example: maxAge 86,400,000 and a timestamp 90,000,000 ms
     * before now give fileAge 90,000,000 > maxAge, so STALE and null.
     */
    private Playlist loadPlaylist(final String filename, long maxAge) {
        Playlist playlist = null;
        // Instantiate a playlist file manager
        playlistFile = new PlaylistFile();
        // Read the playlist file if possible
        if (playlistFile != null) {
            try {
                // The time is taken before reading, so the time spent loading does not count
                // toward the file's age.
                long now = System.currentTimeMillis();
                playlistFile.load(this, filename);
                // Make sure the read was neither cancelled nor failed
                if (!playlistFile.isCancelled() && !playlistFile.isFailed()) {
                    // A cancelled read falls past both branches with the status still LOADING;
                    // onHandleIntent then sees isCancelled and reports CANCELLED_LOADING.
                    long fileAge = now - playlistFile.timestamp;
                    // A negative age, meaning a timestamp later than now, is also treated as
                    // stale; with maxAge 0 or less, any age is accepted.
                    if (maxAge > 0 && (fileAge < 0 || fileAge > maxAge))
                        setStatus(PlaylistStatus.STALE);
                    else {
                        playlist = playlistFile.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                } else if (playlistFile.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException exception) {
                // This catch must precede the IOException catch because FileNotFoundException is
                // its subclass.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException exception) {
                exception.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Writes a playlist to filename and broadcasts the result. Success returns early; every other
     * path, including invalid arguments or an IOException, reaches the ERROR_SAVING code at the
     * end.
     */
    private void savePlaylist (Playlist playlist, String filename) {
        // Make sure the parameters are valid
        if (playlist != null && filename != null && !"".equals(filename)) {
            // Update the status
            setStatus(PlaylistStatus.SAVING);
            // Instantiate a playlist file manager
            playlistFile = new PlaylistFile(playlist);
            if (playlistFile == null)
                return;
            // Save the file
            try {
                // The status changes to SAVED only if save() returns without throwing.
                playlistFile.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                // Broadcast success
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction("com.example.audioapp.Audio93119.PlaylistManager.broadcast.PLAYLIST_SAVED");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(
                        "com.example.audioapp.PlaylistManager.extra.FILENAME", filename);
                sendBroadcast(broadcastIntent);
                // The return skips the shared error reporting below.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Reached for a null playlist, a null or empty filename, or a failed write.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError (filename, null);
    }

    /**
     * Sends the generic error broadcast for any failure or cancellation. Filename and playlist id
     * extras are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.example.audioapp.Audio93119.PlaylistManager.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The STATUS extra comes from the field, so callers must call setStatus before calling
        // this.
        broadcastIntent.putExtra("com.example.audioapp.PlaylistManager.extra.STATUS", status.name());
        if (filename != null)
            broadcastIntent.putExtra(
                    "com.example.audioapp.PlaylistManager.extra.FILENAME", filename);
        if (playlistId != null)
            broadcastIntent.putExtra("com.example.audioapp.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        sendBroadcast(broadcastIntent);
    }


}

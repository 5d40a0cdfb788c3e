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
 * An IntentService that drives the loading of the application's Playlist, expanding
 * it with metadata and saving it. Results and errors are sent as broadcasts.
 */

public class Audio93126_PlaylistManager extends IntentService {

    // Current status of the operation loading/expanding/saving the Playlist
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Static, so it is shared by every instance of this service in the process and read through
     * getCurrentPlaylist. Only a successful LOAD or EXPAND, or setCurrentPlaylist, replaces it.
     */
    private static Playlist currentPlaylist;

    //The following properties can be accessed from other threads to interrupt the service

    // Flag is set True if the service is cancelled and it should stop loading/saving the current playlist
    private volatile boolean cancelled;
    // PlaylistFile currently being used.
    private volatile PlaylistFile store;
    // PlaylistExpander currently being used;
    private volatile PlaylistExpander expander;

    /**
     * Loads a serialized Playlist from a file in the application internal data directory.
     * @param filename - the name of the file.
     * @param maxAgeMillisecs - the maximum allowable age of the Playlist; if older than this (based
     *                        on the timestamp recorded in the Playlist file) the method exits
     *                        with the status set to "STALE"
     * @return the loaded Playlist, or null
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {

        Playlist playlist = null;
        // Published through the volatile field before load begins, so a CANCEL handled on the main
        // thread reaches the store that is actually reading.
        store = new PlaylistFile();

        if (store != null) {

            try {
                long now = System.currentTimeMillis(); // The current system time
                store.load(this, filename); // Load the playlist from the file in the application internal data directory
                // onHandleIntent turns a cancelled store into CANCELLED_LOADING; a failed
                // one is reported with status ERROR_LOADING.
                if (store.isCancelled()) {    // Check if cancelled
                    return null;
                } else if (store.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    return null;
                }

                // Measured from the time read before load, so slow file reading does not push a
                // fresh file over the limit.
                long age = now - store.timestamp;
                // Zero or a negative maxAgeMillisecs disables the check. A negative age, from a
                // timestamp later than now, is treated as stale. Example: limit 86400000 ms (one
                // day), stored 3600000 ms ago → FRESH; stored 100000000 ms ago → STALE with no
                // Playlist returned.
                if ((maxAgeMillisecs > 0) && ((age < 0) || (age > maxAgeMillisecs))) {
                    setStatus(PlaylistStatus.STALE);
                } else {
                    playlist = store.getPlaylist(this);  // Unserialize the Playlist
                    setStatus(PlaylistStatus.FRESH);
                }

            } catch (FileNotFoundException e) {
                // This handler has to precede the IOException one; the subclass must be caught
                // first or the code does not compile.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                // Set status to ERROR_LOADING; the calling method may want to change this if,
                // e.g., it's not interested in whether deserialization failed.
                setStatus(PlaylistStatus.ERROR_LOADING);
            }

        }

        return playlist;

    }

    /**
     * Saves the Playlist as a file in the application internal data directory.
     * @param playlist A Playlist
     * @param filename - the name of the file
     */
    private void savePlaylist(Playlist playlist, String filename) {

        // Null and empty filenames are both rejected. A null name means the error broadcast has no
        // FILENAME extra.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);
        // Overwrites any store kept from an earlier load. onDestroy does not cancel a store while
        // the status is SAVING.
        store = new PlaylistFile(playlist);

        if (store == null) {
            return;
        }

        try {

            store.save(this, filename);
            // Written before PLAYLIST_SAVED is sent, so a receiver checking readStatus already
            // finds SAVED.
            setStatus(PlaylistStatus.SAVED);

            // Broadcast the saved playlist
            Intent localIntent = new Intent();
            localIntent.setAction("com.example.audio.Audio93126.PlaylistManager.broadcast.PLAYLIST_SAVED");
            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
            localIntent.putExtra("com.example.audio.PlaylistManager.extra.FILENAME", filename);
            sendBroadcast(localIntent);

        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

    }

    /**
     * Updates the manager's status as stored in shared preferences.
     */
    private void setStatus(PlaylistStatus newStatus) {

        // Kept in the field for broadcastError and persisted for readStatus. commit() is
        // synchronous, so the stored value is in place before the next broadcast. This class uses
        // its own preference file, so its status is kept apart from other managers.
        this.status = newStatus;
        SharedPreferences preferences =
                Audio93126_PlaylistManager.this.getSharedPreferences("com.example.audio.Audio93126.PlaylistManager", Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("STATUS", newStatus.name());
                editor.commit();
            }
        }

    }

    /**
     * Broadcasts an error. Provides information about the Playlist being manipulated (by either playlist ID or filename)
     */
    private void broadcastError(String filename, String playlistId) {

        Intent localIntent = new Intent();
        localIntent.setAction("com.example.audio.Audio93126.PlaylistManager.broadcast.ERROR");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Uses the status set most recently, which is why callers always call setStatus first.
        localIntent.putExtra("com.example.audio.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            localIntent.putExtra("com.example.audio.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            localIntent.putExtra("com.example.audio.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        sendBroadcast(localIntent);

    }

    /**
     * Default constructor
     */
    public Audio93126_PlaylistManager() {

        // Thread name for the IntentService worker, which processes queued intents sequentially.
        super("Audio93126_PlaylistManager");

    }

    /**
     * Reads the last status written to shared preferences and saved
     * @return the last status written
     */
    static PlaylistStatus readStatus(ContextWrapper context) {

        // Default when no status has been stored yet.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences preferences = context.getSharedPreferences(
                "com.example.audio.Audio93126.PlaylistManager", Context.MODE_PRIVATE);

        if (preferences != null) {
            if (preferences.contains("STATUS")) {
                // Only constant names of PlaylistStatus are valid here. Any other stored string
                // makes valueOf throw IllegalArgumentException.
                status = PlaylistStatus.valueOf(preferences.getString("STATUS",
                        PlaylistStatus.UNKNOWN.name()));
            }
        }

        return status;

    }

    /**
     * Returns true of the last written status was EXPANDING
     * @return true if the last status written was EXPANDING, otherwise false
     */
    static boolean isExpanding(ContextWrapper context) {
        // Reflects the last persisted status, which survives a process death in the middle of an
        // operation.
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns true if the last written status was LOADING or EXPANDING
     * @return true if the last status written was LOADING or EXPANDING, otherwise false
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING) ||
                (status == PlaylistStatus.EXPANDING);
    }

    /**
     * Returns true if the last status written was SAVING or EXPANDING
     * @return true if the last status written was SAVING or EXPANDING, otherwise false
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING) ||
                (status == PlaylistStatus.EXPANDING);
    }

    /**
     * Returns the current playlist
     * @return the current playlist
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Sets the current playlist
     * @param playlist the current playlist
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Overrides base method and does nothing
     */
    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * If the manager is cancelled before it finishes loading, expanding, or saving the Playlist, it
     * must cancel the object it's using as well.
     */
    @Override
    public void onDestroy() {

        // If the Playlist is being loaded in a background thread, interrupt it
        if ((status != PlaylistStatus.SAVING) && (store != null) &&
                ((store.isPending()) || (store.isRunning()))) {
            // Skipped while SAVING so that destroying the service does not stop a file that is
            // being written.
            store.state = TaskState.CANCELLED;
        }

        // If the Playlist is being expanded, cancel it
        if ((expander != null) && ((expander.isPending()) || (expander.isRunning()) )) {
            expander.cancel();
        }
        super.onDestroy();

    }

    /**
     * Dispatches commands to load, expand and save the Playlist
     */
    @Override
    protected void onHandleIntent(Intent intent) {

        // Ignores null intents
        if (intent == null) {
            return;
        }

        // Gets the intent's action
        final String action = intent.getAction();

        // LOAD: intent to load the Playlist
        if ("com.example.audio.Audio93126.PlaylistManager.action.LOAD".equals(action)) {

            // Sets the status to LOADING
            setStatus(PlaylistStatus.LOADING);

            // Gets the filename
            String filename = intent.getStringExtra("com.example.audio.PlaylistManager.extra.FILENAME");

            // Gets the maximum acceptable age of the Playlist (default one day)
            long maxPlaylistAgeMillisecs = intent.getLongExtra(
                    "com.example.audio.PlaylistManager.extra.MAX_AGE_MILLISECS",
                    86400000L);

            // Exits with an error status if no file is specified
            if ((filename == null) || ("".equals(filename))) {
                // Reported before loading, so no file access happens and currentPlaylist is
                // unchanged.
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            // Loads the saved Playlist from internal data
            Playlist playlist = loadPlaylist(filename, maxPlaylistAgeMillisecs);

            // Looks for an interrupt in PlaylistManager, PlaylistFile or PlaylistExpander
            if (cancelled || ((store != null) && (store.isCancelled())) ||
                    ((expander != null) && (expander.isCancelled()))) {
                // Takes priority over a successful load: the Playlist is dropped and
                // currentPlaylist is not updated. expander may still refer to an object from a
                // previous EXPAND on this instance.
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
            } else if (playlist != null) {
                // Loaded OK
                if (playlist != null) {
                    // Broadcast the loaded Playlist
                    Intent localIntent = new Intent();
                    localIntent.setAction("com.example.audio.Audio93126.PlaylistManager.broadcast.PLAYLIST_LOADED");
                    localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Set before sending so receivers of PLAYLIST_LOADED can read the Playlist via
                    // getCurrentPlaylist.
                    currentPlaylist = playlist;
                    localIntent.putExtra("com.example.audio.PlaylistManager.extra.FILENAME", filename);
                    sendBroadcast(localIntent);
                }
            } else {
                // Failed to load
                // Broadcast the loading problem
                Intent localIntent = new Intent();
                localIntent.setAction("com.example.audio.Audio93126.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // The STATUS extra explains the failure: STALE, NOT_FOUND or ERROR_LOADING.
                localIntent.putExtra("com.example.audio.PlaylistManager.extra.STATUS", status.name());
                localIntent.putExtra("com.example.audio.PlaylistManager.extra.FILENAME", filename);
                sendBroadcast(localIntent);
            }
        } else if ("com.example.audio.Audio93126.PlaylistManager.action.EXPAND".equals(action)) {

            // Expands the Playlist with metadata, optionally saving it to a data file once it's been expanded
            setStatus(PlaylistStatus.EXPANDING);

            // Nothing to expand without a current Playlist
            if (currentPlaylist == null) {
                // Guards the currentPlaylist.getId() call below from a NullPointerException.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }

            Playlist playlist = null;                  // Expanded Playlist
            Resources resources = null;                 // App resources
            // Kept before expansion because currentPlaylist is replaced on success, and errors
            // must name the original Playlist.
            String playlistID = currentPlaylist.getId();   // The current Playlist ID.

            // Get the track resources
            int filesResID = intent.getIntExtra("com.example.audio.PlaylistManager.extra.FILES_RES_ID", 0);
            // Each resource extra must be given. The default 0 is not a valid resource ID, so
            // getStringArray would throw Resources.NotFoundException.
            int titlesResID = intent.getIntExtra("com.example.audio.PlaylistManager.extra.TITLES_RES_ID", 0);
            int descriptionsResID = intent.getIntExtra("com.example.audio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
            int trackTypesResID = intent.getIntExtra("com.example.audio.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

            // Gets the filename
            String filename = intent.getStringExtra("com.example.audio.PlaylistManager.extra.FILENAME");

            // Gets the 'save after expanding' extra from the Intent (default false)
            boolean saveAfterExpanding =
                    intent.getBooleanExtra("com.example.audio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)
                         && (! "".equals(filename));

            // Stops if the service was cancelled
            if (cancelled) {
                // When cancellation came before expansion starts, no expander is built at all.
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, currentPlaylist.getId());
                return;
            } else if (currentPlaylist != null) {

                resources = getResources();

                if (resources != null) {

                    // Published before build so that onStartCommand or onDestroy can cancel the
                    // running expansion.
                    expander = new PlaylistExpander(currentPlaylist.getId(), currentPlaylist.getName());
                    if (expander != null) {

                        // Get the track files, titles, descriptions and types
                        try {
                            String[] allFiles = resources.getStringArray(filesResID);
                            String[] allTitles = resources.getStringArray(titlesResID);
                            String[] allDescriptions = resources.getStringArray(descriptionsResID);
                            String[] allTrackTypes = resources.getStringArray(trackTypesResID);

                            // Builds the expanded Playlist from the current one and the resource arrays
                            playlist =
                                    expander.setTracks(currentPlaylist.getTracks()).
                                            setProperties(currentPlaylist.getProperties()).
                                            setMetadata(currentPlaylist.getMetadata()).
                                            setExtras(currentPlaylist.getExtras()).
                                            addTracks(allFiles, allTitles, allDescriptions, allTrackTypes).
                                            build();
                        } catch (Resources.NotFoundException e) {
                            e.printStackTrace();
                        }

                    }
                }

            }

            // Looks for an interrupt in PlaylistExpander
            if ((expander != null) && (((expander.isCancelled())))) {
                // Only a cancelled expander counts here; a finished expansion is kept even if the
                // cancelled flag was set meanwhile.
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistID);
                // Looks for completion, and allows an expanded playlist to be saved even if
                // 'cancelled' is set
            } else if (playlist != null) {

                // When saving follows, savePlaylist overwrites this with SAVING, then SAVED or
                // ERROR_SAVING.
                setStatus(PlaylistStatus.EXPANDED);
                if (playlist != null) {
                    // Broadcasts the expanded Playlist
                    Intent localIntent = new Intent();
                    localIntent.setAction("com.example.audio.Audio93126.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                    localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Replaced before PLAYLIST_EXPANDED is sent so receivers see the expanded
                    // Playlist.
                    currentPlaylist = playlist;
                    localIntent.putExtra("com.example.audio.PlaylistManager.extra.PLAYLIST_ID", playlist.getId());

                    sendBroadcast(localIntent);
                }

                // A null filename passes the empty-string test above and ends in ERROR_SAVING
                // inside savePlaylist.
                if (saveAfterExpanding) {
                    savePlaylist(playlist, filename);
                }

            } else {
                // Broadcasts an error to indicate that the Playlist could not be expanded
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistID);
            }
        } else if ("com.example.audio.Audio93126.PlaylistManager.action.SAVE".equals(action)) {
            // A null currentPlaylist or a missing filename makes savePlaylist report ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);
            savePlaylist(currentPlaylist, intent.getStringExtra("com.example.audio.PlaylistManager.extra.FILENAME"));
        } else if ("com.example.audio.Audio93126.PlaylistManager.action.CANCEL".equals(action)) {
            // Cancellation is handled in onStartCommand
        }

    }

    /**
     * Receives the cancellation command ACTION_CANCEL and tells whatever object being manipulated
     * by PlaylistManager's worker threads to stop working. It also sets a private variable
     * 'cancelled' that is used to signal the current operation's state.
     * @param intent The Intent being processed
     * @param flags Not used
     * @param startId Not used
     * @return The onStartCommand of the superclass
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if ((intent != null)
            // Cancels the currently running operation (if any)
            && ("com.example.audio.Audio93126.PlaylistManager.action.CANCEL".equals(intent.getAction()))) {

            // This runs on the main thread; the volatile fields make these writes visible to the
            // worker thread running onHandleIntent.
            cancelled = true;

            if (store != null) {
                // Cancels the current store even during a save, unlike onDestroy.
                store.state = TaskState.CANCELLED;
            }

            if (expander != null) {
                expander.cancel();
            }

            // Stops the service itself
            stopSelf();

        }
        // The superclass still queues the CANCEL intent, so onHandleIntent receives it and takes
        // the empty CANCEL branch.
        return super.onStartCommand(intent, flags, startId);

    }

}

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

public class Audio93125_PlaylistManager extends IntentService {

    // Current status of the operation loading/expanding/saving the Playlist
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Static, so it outlives any one service instance and is shared with callers of
     * getCurrentPlaylist. It is replaced only after a successful LOAD or EXPAND, or through
     * setCurrentPlaylist.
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
        // Assigned to the volatile field before loading starts. This lets onStartCommand and
        // onDestroy, on the main thread, mark this same object cancelled while load runs on the
        // worker thread.
        store = new PlaylistFile();

        if (store != null) {

            try {
                long now = System.currentTimeMillis(); // The current system time
                store.load(this, filename); // Load the playlist from the file in the application internal data directory
                // A cancelled load returns null without changing the status, and onHandleIntent
                // then reports the cancellation; a failed one sets ERROR_LOADING.
                if (store.isCancelled()) {    // Check if cancelled
                    return null;
                } else if (store.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    return null;
                }

                // now is read before load, so the time spent reading the file does not count
                // towards the age.
                long age = now - store.timestamp;
                // A maxAgeMillisecs of zero or less turns the age check off. Otherwise a timestamp
                // in the future (negative age) also counts as stale. Example: with the default
                // 86400000 ms (24 × 3600 × 1000), a file stamped 90000000 ms ago is STALE and is
                // never deserialized.
                if ((maxAgeMillisecs > 0) && ((age < 0) || (age > maxAgeMillisecs))) {
                    setStatus(PlaylistStatus.STALE);
                } else {
                    playlist = store.getPlaylist(this);  // Unserialize the Playlist
                    setStatus(PlaylistStatus.FRESH);
                }

            } catch (FileNotFoundException e) {
                // Must stay before the IOException handler, because FileNotFoundException is a
                // subclass of IOException and the reverse order would not compile.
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

        // An empty name is rejected like a null one. When the name was null, the error broadcast
        // carries no filename extra.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);
        // Replaces any store left from a load. While the status is SAVING, onDestroy leaves this
        // store running.
        store = new PlaylistFile(playlist);

        if (store == null) {
            return;
        }

        try {

            store.save(this, filename);
            // Set before the broadcast so receivers that call readStatus see SAVED.
            setStatus(PlaylistStatus.SAVED);

            // Broadcast the saved playlist
            Intent localIntent = new Intent();
            localIntent.setAction("com.example.audio.Audio93125.PlaylistManager.broadcast.PLAYLIST_SAVED");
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

        // The field is set first because broadcastError reads it for its STATUS extra. commit()
        // writes synchronously, so the value is stored before any broadcast that follows. The
        // preference file name is specific to this class.
        this.status = newStatus;
        SharedPreferences preferences =
                Audio93125_PlaylistManager.this.getSharedPreferences("com.example.audio.Audio93125.PlaylistManager", Context.MODE_PRIVATE);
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
        localIntent.setAction("com.example.audio.Audio93125.PlaylistManager.broadcast.ERROR");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries whatever status was set last, so every caller sets the error status before
        // calling this.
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
    public Audio93125_PlaylistManager() {

        // Names the single worker thread that runs onHandleIntent; intents are handled one at a
        // time in arrival order.
        super("Audio93125_PlaylistManager");

    }

    /**
     * Reads the last status written to shared preferences and saved
     * @return the last status written
     */
    static PlaylistStatus readStatus(ContextWrapper context) {

        // Returned when this manager has never written a status.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences preferences = context.getSharedPreferences(
                "com.example.audio.Audio93125.PlaylistManager", Context.MODE_PRIVATE);

        if (preferences != null) {
            if (preferences.contains("STATUS")) {
                // The stored string must be a PlaylistStatus constant name. valueOf throws
                // IllegalArgumentException for any other, for instance after a constant is
                // renamed.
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
        // Reads the persisted value, so if the process dies mid-expansion this stays true until a
        // new status is written.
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
            // A store used for saving is left alone so that a save in progress is not cut short by
            // the service being destroyed.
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
        if ("com.example.audio.Audio93125.PlaylistManager.action.LOAD".equals(action)) {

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
                // A missing or empty filename is reported before any file is touched, and
                // currentPlaylist is kept.
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            // Loads the saved Playlist from internal data
            Playlist playlist = loadPlaylist(filename, maxPlaylistAgeMillisecs);

            // Looks for an interrupt in PlaylistManager, PlaylistFile or PlaylistExpander
            if (cancelled || ((store != null) && (store.isCancelled())) ||
                    ((expander != null) && (expander.isCancelled()))) {
                // Cancellation wins even when a Playlist was loaded: it is discarded and
                // currentPlaylist keeps its old value. The expander checked here may be one left
                // from an earlier EXPAND on this instance.
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
            } else if (playlist != null) {
                // Loaded OK
                if (playlist != null) {
                    // Broadcast the loaded Playlist
                    Intent localIntent = new Intent();
                    localIntent.setAction("com.example.audio.Audio93125.PlaylistManager.broadcast.PLAYLIST_LOADED");
                    localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Updated before the broadcast so receivers can fetch the new Playlist with
                    // getCurrentPlaylist.
                    currentPlaylist = playlist;
                    localIntent.putExtra("com.example.audio.PlaylistManager.extra.FILENAME", filename);
                    sendBroadcast(localIntent);
                }
            } else {
                // Failed to load
                // Broadcast the loading problem
                Intent localIntent = new Intent();
                localIntent.setAction("com.example.audio.Audio93125.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // STATUS tells why: STALE, NOT_FOUND or ERROR_LOADING.
                localIntent.putExtra("com.example.audio.PlaylistManager.extra.STATUS", status.name());
                localIntent.putExtra("com.example.audio.PlaylistManager.extra.FILENAME", filename);
                sendBroadcast(localIntent);
            }
        } else if ("com.example.audio.Audio93125.PlaylistManager.action.EXPAND".equals(action)) {

            // Expands the Playlist with metadata, optionally saving it to a data file once it's been expanded
            setStatus(PlaylistStatus.EXPANDING);

            // Nothing to expand without a current Playlist
            if (currentPlaylist == null) {
                // Checked before currentPlaylist.getId() below, which would otherwise throw
                // NullPointerException.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }

            Playlist playlist = null;                  // Expanded Playlist
            Resources resources = null;                 // App resources
            // Captured now so error broadcasts name the Playlist being expanded, since
            // currentPlaylist is replaced on success.
            String playlistID = currentPlaylist.getId();   // The current Playlist ID.

            // Get the track resources
            int filesResID = intent.getIntExtra("com.example.audio.PlaylistManager.extra.FILES_RES_ID", 0);
            // All four resource extras are required. A missing one leaves 0, which is not a valid
            // resource ID, and getStringArray then throws Resources.NotFoundException.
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
                // A cancellation already seen before expansion begins skips building entirely.
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, currentPlaylist.getId());
                return;
            } else if (currentPlaylist != null) {

                resources = getResources();

                if (resources != null) {

                    // Stored in the volatile field before build runs so a CANCEL arriving
                    // meanwhile can call cancel on it.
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
                // Only the expander's own cancel flag discards the result. The service-level
                // cancelled flag, if set during expansion, does not.
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistID);
                // Looks for completion, and allows an expanded playlist to be saved even if
                // 'cancelled' is set
            } else if (playlist != null) {

                // May be overwritten right after by SAVING, SAVED or ERROR_SAVING when saving was
                // requested.
                setStatus(PlaylistStatus.EXPANDED);
                if (playlist != null) {
                    // Broadcasts the expanded Playlist
                    Intent localIntent = new Intent();
                    localIntent.setAction("com.example.audio.Audio93125.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                    localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Replaced before the broadcast so receivers get the expanded Playlist from
                    // getCurrentPlaylist under the ID sent.
                    currentPlaylist = playlist;
                    localIntent.putExtra("com.example.audio.PlaylistManager.extra.PLAYLIST_ID", playlist.getId());

                    sendBroadcast(localIntent);
                }

                // saveAfterExpanding only screens out an empty filename. A missing one still
                // reaches savePlaylist and ends in ERROR_SAVING.
                if (saveAfterExpanding) {
                    savePlaylist(playlist, filename);
                }

            } else {
                // Broadcasts an error to indicate that the Playlist could not be expanded
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistID);
            }
        } else if ("com.example.audio.Audio93125.PlaylistManager.action.SAVE".equals(action)) {
            // With no current Playlist or no filename, this ends in ERROR_SAVING and an error
            // broadcast.
            setStatus(PlaylistStatus.SAVING);
            savePlaylist(currentPlaylist, intent.getStringExtra("com.example.audio.PlaylistManager.extra.FILENAME"));
        } else if ("com.example.audio.Audio93125.PlaylistManager.action.CANCEL".equals(action)) {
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
            && ("com.example.audio.Audio93125.PlaylistManager.action.CANCEL".equals(intent.getAction()))) {

            // onStartCommand runs on the main thread. These writes reach the worker through the
            // volatile fields while onHandleIntent is still busy.
            cancelled = true;

            if (store != null) {
                // Marks whichever store is current, whether it is loading or saving. Unlike
                // onDestroy, this cancels a save too.
                store.state = TaskState.CANCELLED;
            }

            if (expander != null) {
                expander.cancel();
            }

            // Stops the service itself
            stopSelf();

        }
        // CANCEL is still queued by the superclass, so it later reaches the empty CANCEL branch of
        // onHandleIntent.
        return super.onStartCommand(intent, flags, startId);

    }

}

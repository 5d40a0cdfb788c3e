package com.teldelor.devro.ihabtawfik;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 <p>This IntentService class performs loading, saving and expanding of playlists
 on a background thread.</p>

 <p>It handles the LOAD, EXPAND, SAVE and CANCEL actions, records the status of the
 current operation in SharedPreferences and reports the results back to the caller
 through broadcasts.</p>

 <p>Before starting this IntentService, your caller can invoke the isExpanding(),
 isLoadingOrExpanding() or isSavingOrExpanding() method to find out whether an
 operation is still in progress.</p>
  * */
public class Audio93116_PlaylistManager extends IntentService {

    /**
     * Creates the service and names its worker thread. Required default constructor.
     *
     */
    public Audio93116_PlaylistManager() {
        // The name is given to the single worker thread. IntentService runs every queued Intent on
        // it one at a time, so LOAD, EXPAND and SAVE never overlap within one service.
        super("Audio93116_PlaylistManager");
    }

    // Actions handled by this service
    private static final String ACTION_LOAD =
            "com.teldelor.devro.ihabtawfik.Audio93116.PlaylistManager.action.LOAD";
    /**
     * Action strings carry the Audio93116 prefix, so an Intent meant for another playlist manager
     * never matches here.
     */
    private static final String ACTION_EXPAND =
            "com.teldelor.devro.ihabtawfik.Audio93116.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE =
            "com.teldelor.devro.ihabtawfik.Audio93116.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL =
            "com.teldelor.devro.ihabtawfik.Audio93116.PlaylistManager.action.CANCEL";

    // Broadcast actions that can be returned to the calling Activity
    private static final String BROADCAST_PLAYLIST_LOADED =
            "com.teldelor.devro.ihabtawfik.Audio93116.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED =
            "com.teldelor.devro.ihabtawfik.Audio93116.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
            "com.teldelor.devro.ihabtawfik.Audio93116.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED =
            "com.teldelor.devro.ihabtawfik.Audio93116.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_ERROR =
            "com.teldelor.devro.ihabtawfik.Audio93116.PlaylistManager.broadcast.ERROR";

    // Constants that define Intent extras and SharedPreferences entries
    private static final String EXTRA_FILENAME =
            "com.teldelor.devro.ihabtawfik.PlaylistManager.extra.FILENAME";
    /**
     * Unlike the actions, extra keys have no Audio93116 prefix, so callers use the same key names
     * for every playlist manager.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS =
            "com.teldelor.devro.ihabtawfik.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID =
            "com.teldelor.devro.ihabtawfik.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS =
            "com.teldelor.devro.ihabtawfik.PlaylistManager.extra.STATUS";
    private static final String EXTRA_FILES_RES_ID =
            "com.teldelor.devro.ihabtawfik.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
            "com.teldelor.devro.ihabtawfik.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.teldelor.devro.ihabtawfik.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.teldelor.devro.ihabtawfik.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.teldelor.devro.ihabtawfik.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Each manager keeps its status in a preferences file of its own, so one manager's status
     * never shows up in another's.
     */
    private static final String SHARED_PREFERENCES = "com.teldelor.devro.ihabtawfik.Audio93116.PlaylistManager";
    /**
     * The value stored under this key is a PlaylistStatus name(). Renaming an enum constant makes
     * readStatus() throw on a value stored earlier.
     */
    private static final String SHARED_PREFERENCES_STATUS = "STATUS";

    // The last PlaylistFile object created by this service
    private volatile PlaylistFile store;

    // The last PlaylistExpander object created by this service
    private volatile PlaylistExpander expander;

    // Set to true by the onStartCommand() method when the CANCEL event is received
    private volatile boolean cancelled;

    // The current status of the load, expansion or save operation performed by this thread
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    // The playlist used in the last expanding or loading activity
    private static Playlist currentPlaylist;

    /**
     Returns the playlist that was last loaded or expanded by this IntentService.
      * @return the playlist used in the last expanding or loading activity
     * */
    static Playlist getCurrentPlaylist() {
        // The field is static, so this returns the last playlist set by any instance of this
        // service or by setCurrentPlaylist(). It returns null if none has been set.
        return currentPlaylist;
    }

    /**
     This private method tries to load a previously-saved playlist from storage.
     If the file is older than the given maximum age, the status is set to STALE
     and no playlist is returned.

     To accomplish this, this method uses the load() and getPlaylist() methods
     of the PlaylistFile class to create a Playlist.

     @return The playlist, if successful. Otherwise returns null.
      * */
    private Playlist loadPlaylist (String playlistKey, long maxAge) {
        // Returns null on every failure path: a cancelled or failed read, a stale file, a missing
        // file or an I/O error. A failed read sets ERROR_LOADING; after a cancelled one, the status
        // is left as the caller set it.
        Playlist playlist=null;

        store = new PlaylistFile();
        if (store != null) {
            try {
                // The time is taken before reading, so time spent reading the file does not count
                // toward its age.
                long now = System.currentTimeMillis();
                // Try to read the file
                store.load (this, playlistKey);

                // If reading this file was cancelled or failed, return null
                if (store.isFailed()) {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                }
                if (store.isCancelled() || store.isFailed()) {
                    return playlist;
                }

                // Example: a maxAge of 86400000 and a file changed three hours ago give an age of
                // 10800000, so the file is FRESH; at 25 hours it is STALE. A maxAge of 0 or less
                // skips the check. A negative age, from a modification time ahead of the clock,
                // counts as STALE unless the check is skipped.
                long age = now - store.timestamp;
                if ((maxAge <= 0) || (age >= 0 && age <= maxAge)) {
                    playlist = store.getPlaylist(this);
                    updateStatus(PlaylistStatus.FRESH);
                }
                else {
                    updateStatus(PlaylistStatus.STALE);
                }
            }
            catch (FileNotFoundException fnfe) {
                // FileNotFoundException must be caught before IOException, its superclass, or the
                // code does not compile. A missing file gives NOT_FOUND rather than ERROR_LOADING.
                updateStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException ex) {
                ex.printStackTrace();
                updateStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return (playlist);
    }

    /**
     This method retrieves the status of the last operation of this PlaylistManager,
     as stored in its SharedPreferences.
      * @param wrapper a ContextWrapper object used to read the SharedPreferences
     * @return the stored status, or UNKNOWN if none has been stored.
     * */
    static PlaylistStatus readStatus(ContextWrapper wrapper) {
        // UNKNOWN is returned when no status has ever been stored.
        PlaylistStatus retrievedStatus = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs;
        prefs = wrapper.getSharedPreferences(SHARED_PREFERENCES, MODE_PRIVATE);
        if (prefs != null && prefs.contains(SHARED_PREFERENCES_STATUS)) {
            String statusName = prefs.getString(SHARED_PREFERENCES_STATUS,
                    PlaylistStatus.UNKNOWN.name());
            // valueOf() throws IllegalArgumentException if the stored name matches no
            // PlaylistStatus constant.
            retrievedStatus = PlaylistStatus.valueOf(statusName);
        }
        return retrievedStatus;
    }

    /**
     This method sets the playlist to be used as the source for the playlist to be
     expanded when the EXPAND action is called.
      * @param playlist the playlist to be used as the default source for the playlist to
     *                 be expanded
     * */
    static void setCurrentPlaylist(Playlist playlist) {
        // This replaces the playlist used by the next EXPAND and SAVE actions of every instance.
        currentPlaylist = playlist;
    };

    /**
     This private method tries to save the Playlist in storage using the playlist filename.
     To save the Playlist, this method uses the PlaylistFile class' save(Context context,
     String fileName) method.
      * @param playlist The playlist to be saved
     * @param fileName The filename under which the caller wants to save the playlist
     * */
    private void savePlaylist (Playlist playlist, String fileName) {
        // A null playlist, or a null or empty filename, is reported as ERROR_SAVING.
        // broadcastError() leaves out the filename extra when it is null.
        if (playlist == null || fileName == null || "".equals(fileName)) {
            updateStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
            return;
        }
        // Set here as well as by ACTION_SAVE because the EXPAND path calls this method directly.
        // onDestroy() leaves the store alone while the status is SAVING.
        updateStatus(PlaylistStatus.SAVING);

        // Create a new PlaylistFile object holding the playlist to be written
        store = new PlaylistFile(playlist);
        if (store == null) {
            return;
        }

        // Save the playlist
        try {
            // SAVED is set and broadcast only after save() returns without throwing.
            store.save(this, fileName);

            // Call back to let the calling activity know that we've finished saving the playlist
            updateStatus(PlaylistStatus.SAVED);
            // Receivers match on the action, and the filename lets a caller tell which save
            // finished.
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
            this.sendBroadcast(broadcastIntent);
        }
        catch (IOException e) {
            e.printStackTrace();
            updateStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        }
    }


    /**
     This private method updates the status of this PlaylistManager from the given parameter
     and stores it in the SharedPreferences.
      * @param statusToUpdate the new PlaylistStatus value to be set for this PlaylistManager.
     * */
    private void updateStatus(PlaylistStatus statusToUpdate) {
        // The volatile field is set first so onDestroy() on the main thread sees the new value; it
        // is then persisted for readStatus().
        status = statusToUpdate;

        SharedPreferences prefs;
        SharedPreferences.Editor editor;
        prefs = this.getSharedPreferences(SHARED_PREFERENCES, MODE_PRIVATE);
        if (prefs != null) {
            editor = prefs.edit();
            if (editor != null) {
                editor.putString(SHARED_PREFERENCES_STATUS, status.name());
                // commit() writes synchronously, so the stored status is already updated when the
                // next broadcast goes out and a receiver calls readStatus().
                editor.commit();
            }
        }
    }


    /**
     This private method broadcasts a BROADCAST_ERROR message via new Intent object with
     the current status.
      * @param fileName The filename of the playlist the operation of which produced the error
     * @param playlistId the ID of the playlist that caused the error.
     * */
    private void broadcastError (String fileName, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status sent is whatever was last set, so updateStatus() must run before each call to
        // this method.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        this.sendBroadcast(broadcastIntent);
    }

    /**
     This method determines whether the stored status of this PlaylistManager class
     indicates that a playlist is being expanded.
      * @param wrapper A ContextWrapper object used to read the stored status
     * @return true if the stored status indicates that a playlist is currently in the
     * process of being expanded. Otherwise returns false.
     * */
    static boolean isExpanding (ContextWrapper wrapper) {
        boolean isExpanding = false;

        // Reads the stored status rather than the field, so it works from any context without a
        // service instance.
        if (readStatus(wrapper) == PlaylistStatus.EXPANDING) {
            isExpanding = true;
        }

        return isExpanding;
    }

    /**
     This method determines whether the stored status of this PlaylistManager class
     indicates that a playlist is being loaded or expanded.
      * @param wrapper A ContextWrapper object used to read the stored status
     * @return true if the stored status indicates that a playlist is being loaded
     * or expanded. Otherwise returns false.
     * */
    static boolean isLoadingOrExpanding (ContextWrapper wrapper) {
        boolean isLoading = false;
        PlaylistStatus statusMode = readStatus(wrapper);

        // An expansion counts as loading too, since both replace the current playlist.
        if (statusMode == PlaylistStatus.LOADING || statusMode == PlaylistStatus.EXPANDING) {
            isLoading = true;
        }

        return isLoading;
    }

    /**
     This method determines whether the stored status of this PlaylistManager class
     indicates that a playlist is being saved or expanded.
      * @param wrapper A ContextWrapper object used to read the stored status
     * @return true if the stored status indicates that a playlist is being saved
     * or expanded. Otherwise returns false.
     * */
    static boolean isSavingOrExpanding (ContextWrapper wrapper) {
        boolean isSaving = false;
        PlaylistStatus statusMode = readStatus(wrapper);

        // An expansion counts as saving too, since EXPAND may end with a save.
        if (statusMode == PlaylistStatus.SAVING || statusMode == PlaylistStatus.EXPANDING) {
            isSaving = true;
        }

        return isSaving;
    }


    /**
     The onCreate() method in IntentService creates a default worker thread that executes all
     of your IntentService's operations one at a time.
     */
    @Override
    public void onCreate() {
        super.onCreate();
    } // end of overridden onCreate() method

    /**
     This method is called just before the IntentService is destroyed. It cancels a
     pending or running load unless a save is in progress, and cancels any pending or
     running expansion.
     */
    @Override
    public void onDestroy() {
        // While a save is in progress the store is not marked cancelled, so the write is left to
        // finish.
        if (status != PlaylistStatus.SAVING) {

            // Stop any store that may be running
            if (store != null && (store.isPending() || store.isRunning())) {
                store.state = TaskState.CANCELLED;
            }
        }

        // Stop any expansion that may be running
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    } // end of overridden onDestroy() method

    /**
     This method performs the tasks requested by the Intent
     in a background worker thread, stopping the service automatically
     when the thread finishes. A null Intent is ignored.
     @param intent The Intent passed from the caller of this IntentService.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // A null Intent does nothing.
        if (intent != null) {
            String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                // Store information about this thread so that the calling class can check
                // it and cancel it, if necessary
                updateStatus(PlaylistStatus.LOADING);

                // Extract the passed information
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default maximum age is 86400000 ms, or 24 hours. A value of 0 or less
                // accepts a file of any age.
                long maxAgeMillisecs = intent.
                        getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

                // Start loading the playlist and callback
                if (filename == null || "".equals(filename)) {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else {
                    Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillisecs);

                    // Cancellation is checked after the load. A CANCEL that arrives during loading
                    // discards even a successfully read playlist and reports CANCELLED_LOADING.
                    if (cancelled ||
                            (store != null && store.isCancelled()) ||
                            (expander != null && expander.isCancelled())) {
                        updateStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }

                    else {
                        if (loadedPlaylist != null) {
                            if (loadedPlaylist != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Only a load that succeeded and was not cancelled replaces the
                                // current playlist.
                                currentPlaylist = loadedPlaylist;
                                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                                this.sendBroadcast(broadcastIntent);
                            }
                        }
                        else {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status tells the caller why nothing was loaded: STALE, NOT_FOUND
                            // or ERROR_LOADING, as set in loadPlaylist().
                            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            this.sendBroadcast(broadcastIntent);
                        }
                    }
                }
            }

            else if (ACTION_EXPAND.equals(action)) {
                // Store information about this thread so that the calling class can check
                // it and cancel it, if necessary
                updateStatus(PlaylistStatus.EXPANDING);

                // The local copy shadows the static field, so the rest of this action works on one
                // snapshot even if setCurrentPlaylist() is called meanwhile.
                Playlist currentPlaylist = Audio93116_PlaylistManager.currentPlaylist;
                if (currentPlaylist == null) {
                    // Without a current playlist there's no way to expand anything,
                    // so report an error
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                // Taken before expansion so that error broadcasts name the source playlist.
                String currentPlaylistId = currentPlaylist.getId();

                // Read the incoming resource IDs of the files, titles, descriptions and
                // track types, and whether to save the result
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                // Each ID must name a string-array resource. getStringArray() throws
                // Resources.NotFoundException for 0, the default when the extra is missing.
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                boolean savePlaylist = false;
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // A save is requested only when the filename is not empty. A missing filename
                // still passes here and is then reported as ERROR_SAVING by savePlaylist().
                if (!"".equals(fileName)) {
                    savePlaylist = intent.
                            getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                }

                // If the CANCEL action has been invoked, abort this operation
                Playlist expandedPlaylist = null;
                // A CANCEL received before this point skips the expansion entirely.
                if (cancelled) {
                    updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, currentPlaylist.getId());
                    return;
                }
                else if (currentPlaylist != null) {
                    // Get the string arrays from the resource IDs returned by the intent
                    Resources resources = getResources();
                    if (resources != null) {
                        // Kept in a field so onStartCommand() and onDestroy() can cancel it from
                        // the main thread while build() runs.
                        expander = new PlaylistExpander(currentPlaylist.getId(), currentPlaylist.getName());
                        if (expander != null) {
                            try {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);

                                // Use the current playlist and the new PlaylistExpander object to
                                // expand the current playlist
                                expandedPlaylist = expander.setDescription(currentPlaylist.getDescription()).
                                        setCategory(currentPlaylist.getCategory()).setSource(currentPlaylist.getSource()).
                                        setTracks(currentPlaylist.getTracks()).addTracks(files, titles,
                                        descriptions, trackTypes).build();
                            }
                            catch (Resources.NotFoundException ex) {
                                ex.printStackTrace();
                            }
                        }
                    }
                }

                // Return with an error message if the expansion operation was cancelled or if
                // an error occurred
                if (expander != null && expander.isCancelled()) {
                    // A cancel during the build takes precedence over any playlist it returned.
                    updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, currentPlaylistId);
                }

                else if (expandedPlaylist != null) {
                    // Otherwise, call back to the caller activity to let it know that the expansion
                    // operation was successful
                    updateStatus(PlaylistStatus.EXPANDED);
                    if (expandedPlaylist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The expanded playlist becomes the current one before the broadcast, so a
                        // receiver calling getCurrentPlaylist() sees it.
                        Audio93116_PlaylistManager.currentPlaylist = expandedPlaylist;
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
                                expandedPlaylist.getId());
                        this.sendBroadcast(broadcastIntent);
                    }

                    // If the savePlaylist Boolean variable has been determined to be true
                    // in the code above, save the playlist
                    if (savePlaylist) {
                        // The save runs after the EXPANDED broadcast and sends its own SAVED or
                        // error broadcast, moving the status on from EXPANDED.
                        savePlaylist(expandedPlaylist, fileName);
                    }
                }

                else {
                    // A build that returned null without being cancelled is reported as
                    // ERROR_EXPANDING.
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, currentPlaylistId);
                }
            }

            else if (ACTION_SAVE.equals(action)) {
                // Store information about this thread so that the calling class can check
                // it and cancel it, if necessary
                updateStatus(PlaylistStatus.SAVING);

                // Extract the passed information
                String filename = intent.getStringExtra(EXTRA_FILENAME);

                // Saves the static current playlist, so a caller must load, expand or set one
                // first; otherwise the save reports ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            }

            else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand()
            }
        }
    } // end of overridden onHandleIntent() method

    /**
     The onStartCommand() method is called in IntentService when the startService()
     method is called from the caller method.  It receives the Intent at <var>intent</var>
     and an integer ID for this startId for the Intent.
     <p/>
     The intent object passed to this method is the same one that's passed to startService().
     The onStartCommand method passes the Intent to the default worker thread that
     this class creates, and the worker thread passes it to onHandleIntent()
     <p/>
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // If a cancel action was called, cancel any activity that may be in progress
        if (intent != null) {
            // onStartCommand() runs on the main thread before the Intent is queued, so CANCEL acts
            // at once instead of waiting behind the work already on the worker thread.
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;

                // Stop any store that may be running
                if (store != null) {
                    store.state = TaskState.CANCELLED;
                }

                // Stop any expansion that may be running
                if (expander != null) {
                    expander.cancel();
                }
                // Stopping the service also discards any Intents still queued behind the current
                // one.
                stopSelf();
            }
        }
        // The CANCEL Intent is still queued, but onHandleIntent() does nothing with it.
        return super.onStartCommand (intent, flags, startId);
    } // end of overridden onStartCommand() method

}

/*
 * Each request is handled on the IntentService worker thread, one after another, and its outcome
 * goes out as a broadcast in the default category. The progress of every step is written with
 * setStatus to a field and to private shared preferences, which the static readStatus-based checks
 * consult from any context. Loaded and expanded playlists reach callers through the static
 * currentPlaylist field, so EXPAND and SAVE act on whatever an earlier LOAD or setCurrentPlaylist
 * left there. Cancellation runs on the main thread in onStartCommand, through a volatile flag and
 * the task objects kept in fields.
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
 * Loads, expands and saves playlists in the background and reports the results by broadcast.
 */
public class Audio93129_PlaylistManager extends IntentService {

    /**
     * Outgoing result actions; every broadcast built from them also gets Intent.CATEGORY_DEFAULT.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = "com.example.audioapp.Audio93129.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.example.audioapp.Audio93129.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.example.audioapp.Audio93129.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.example.audioapp.Audio93129.PlaylistManager.broadcast.PLAYLIST_SAVED";

    /**
     * Used for all failures and cancellations, with EXTRA_STATUS set from the status field at send
     * time.
     */
    private static final String BROADCAST_ERROR = "com.example.audioapp.Audio93129.PlaylistManager.broadcast.ERROR";


    /**
     * Requests supply EXTRA_FILENAME and broadcasts echo it; the playlist id and status keys are
     * only ever put on broadcasts.
     */
    private static final String EXTRA_FILENAME = "com.example.audioapp.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = "com.example.audioapp.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = "com.example.audioapp.PlaylistManager.extra.STATUS";

    /**
     * Consulted only when the EXPAND filename is not empty; defaults to false.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.example.audioapp.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Array resource ids for EXPAND; an absent extra yields 0, which getStringArray rejects with
     * Resources.NotFoundException, ending the step as ERROR_EXPANDING.
     */
    private static final String EXTRA_FILES_RES_ID = "com.example.audioapp.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.example.audioapp.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.example.audioapp.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.example.audioapp.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * Age limit for LOAD in milliseconds; one day when absent, and zero or less accepts a file of
     * any age.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.example.audioapp.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * Dispatched in onHandleIntent; CANCEL is handled earlier, in onStartCommand.
     */
    private static final String ACTION_LOAD = "com.example.audioapp.Audio93129.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE = "com.example.audioapp.Audio93129.PlaylistManager.action.SAVE";
    private static final String ACTION_EXPAND = "com.example.audioapp.Audio93129.PlaylistManager.action.EXPAND";
    private static final String ACTION_CANCEL = "com.example.audioapp.Audio93129.PlaylistManager.action.CANCEL";
    /**
     * Preferences file that stores only the last status under KEY_STATUS; readStatus and setStatus
     * depend on sharing this name and key.
     */
    private static final String PREFS_NAME = "com.example.audioapp.Audio93129.PlaylistManager";
    private static final String KEY_STATUS = "STATUS";
    /**
     * Static so the playlist survives the service instance; LOAD and EXPAND overwrite it only when
     * they succeed.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile since the worker thread writes it and onDestroy reads it on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Load or save task in progress, kept so the main thread can set its state to CANCELLED.
     */
    private volatile PlaylistFile playlistFile;

    /**
     * Expander of the latest EXPAND, kept so onStartCommand and onDestroy can cancel it.
     */
    private volatile PlaylistExpander expander;

    /**
     * Only onStartCommand sets this, and no code here clears it; the worker reads it between
     * steps.
     */
    private volatile boolean cancelled;

    public Audio93129_PlaylistManager() {
        // The worker thread is given this name.
        super("Audio93129_PlaylistManager");
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    /**
     * Returns null on a cancelled or failed read, a missing or stale file, or an I/O error. A
     * cancelled read without an exception leaves the status at LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        // Reads a playlist file; a non-positive maximum age accepts a file of any age.
        Playlist playlist = null;
        // Put in the field before reading so a CANCEL during the load can mark this task.
        playlistFile = new PlaylistFile();
        if (playlistFile != null) {
            try {
                // Time is taken before the read, so age counts from when reading began.
                long now = System.currentTimeMillis();
                playlistFile.load(Audio93129_PlaylistManager.this, filename);
                // Storing ERROR_LOADING here is what the null result is later reported with.
                if (playlistFile.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                if (playlistFile.isCancelled() || playlistFile.isFailed()) {
                    // Leave the playlist null.
                } else {
                    long age = now - playlistFile.timestamp;
                    // Example: with the default limit of 86,400,000 ms, a file stamped 30 minutes
                    // ago has age 1,800,000 and is FRESH; one stamped 2 days ago has age
                    // 172,800,000 and is STALE.
                    if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
                        // Only a file within the limit is turned into a playlist; FRESH follows
                        // getPlaylist.
                        playlist = playlistFile.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                // Listed before IOException, its superclass, so a missing file reports NOT_FOUND
                // rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet. valueOf throws IllegalArgumentException if
     * the stored text is not a PlaylistStatus name.
     */
    static PlaylistStatus readStatus(ContextWrapper context)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // Reads the file and key that setStatus commits to, so the last written status is returned
        // even if it came from an earlier run.
        SharedPreferences sharedPreferences = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains(KEY_STATUS)) {
            // Never falls back to the default, because contains was checked just before.
            String name = sharedPreferences.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(name);
        }
        return status;
    }

    static void setCurrentPlaylist(Playlist playlist)
    {
        // Gives EXPAND and SAVE a playlist to work on without a LOAD.
        Audio93129_PlaylistManager.currentPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, as with SAVE before any LOAD, or a null or empty filename ends as
        // ERROR_SAVING; a null filename is omitted from the broadcast.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Replacing the field lets CANCEL mark this save task; onDestroy skips it while the
            // status is SAVING.
            playlistFile = new PlaylistFile(playlist);
            if (playlistFile != null) {
                try {
                    playlistFile.save(this, filename);
                    // Only reached when save returns normally, so SAVED is stored before the
                    // broadcast.
                    setStatus(PlaylistStatus.SAVED);
                    // Broadcast a message that the playlist has been saved.
                    Intent intent = new Intent();
                    intent.setAction(BROADCAST_PLAYLIST_SAVED);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(Audio93129_PlaylistManager.EXTRA_FILENAME, filename);
                    sendBroadcast(intent);

                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    private void setStatus(PlaylistStatus status) {
        // The field changes before the preferences write, and broadcastError reads this field, so
        // calls must run setStatus first for the broadcast to carry the new status.
        this.status = status;
        // Save status to shared preferences.
        SharedPreferences sharedPreferences = this.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(KEY_STATUS, status.name());
                // commit writes synchronously and blocks the caller, so a readStatus immediately
                // afterwards sees the new value.
                editor.commit();
            }
        }
    }

    private void broadcastError(String filename, String id) {
        // Broadcast the current status as an error.
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        // Both extras are optional; an EXPAND with no current playlist produces an error with
        // neither.
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (id != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, id);
        }
        sendBroadcast(intent);
    }

    static boolean isExpanding(ContextWrapper context) {
        // Reads the stored status, so it works without a running instance; after a process ends
        // mid-task, a busy status stays stored until the next setStatus.
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A save in progress is not marked cancelled on destroy; a pending or running load is.
        if (status != PlaylistStatus.SAVING) {
            if (playlistFile != null && (playlistFile.isPending() || playlistFile.isRunning())) {
                playlistFile.state = TaskState.CANCELLED;
            }
        }
        // A finished expander is left alone; only a pending or running one is cancelled.
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Each request runs on the single worker thread in turn, so one instance never overlaps
        // LOAD, EXPAND and SAVE.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Stored first so isLoadingOrExpanding turns true as soon as the request begins.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // 24 × 60 × 60 × 1000 = 86,400,000 ms, within int range before widening to long.
                final long MILLISECS_PER_DAY = 24 * 60 * 60 * 1000;
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MILLISECS_PER_DAY);
                // A missing or empty filename fails immediately; no file task is created.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    // Load the playlist from a file into a Playlist object.
                    Playlist playlist = null;
                    playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // Cancellation beats the result: a CANCEL during the load gives
                    // CANCELLED_LOADING even when a playlist was read, and currentPlaylist is left
                    // unchanged; a cancelled expander from an earlier EXPAND also counts.
                    if (cancelled || ((playlistFile != null && playlistFile.isCancelled())
                            || (expander != null && expander.isCancelled()))) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist == null) {
                        // The status extra gives the reason: NOT_FOUND, STALE or ERROR_LOADING.
                        Intent responseIntent = new Intent();
                        responseIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        responseIntent.putExtra(EXTRA_STATUS, status.name());
                        responseIntent.putExtra(EXTRA_FILENAME, filename);
                        // Broadcast a message that the playlist has not been loaded.
                        sendBroadcast(responseIntent);
                    } else if (playlist != null) {
                        // The loaded playlist is kept in a static field for the receiver to read.
                        Intent responseIntent = new Intent();
                        responseIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Set before the broadcast so a receiver finds the new playlist; the
                        // stored status remains FRESH.
                        currentPlaylist = playlist;
                        responseIntent.putExtra(EXTRA_FILENAME, filename);
                        // Broadcast a message that the playlist has been loaded.
                        sendBroadcast(responseIntent);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // Stored first so isExpanding holds during the whole step, early failures
                // included.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                // Read once into a local so the step uses one playlist even if currentPlaylist
                // changes meanwhile.
                Playlist original = currentPlaylist;
                if (original == null) {
                    // Without a playlist there is no id, so the error broadcast carries no extras
                    // besides the status.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    String id = original.getId();
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    boolean savePlaylist = false;
                    // A null filename passes this test; with the flag set, savePlaylist then
                    // rejects the null name and reports ERROR_SAVING after the EXPANDED broadcast.
                    if (!"".equals(filename)) {
                        savePlaylist = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, savePlaylist);
                    }
                    // A CANCEL received before this point ends the step before any resources are
                    // read; the return skips the result checks.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, original.getId());
                        return;
                    } else if (original != null) {
                        // Expand the playlist.
                        Resources resources = getResources();
                        if (resources != null) {
                            // Kept in the field before building so a CANCEL can reach it during
                            // the array reads and the build.
                            expander = new PlaylistExpander(original.getId(), original.getName());
                            if (expander != null) {
                                try {
                                    // Each array is looked up by a request id; a bad id throws,
                                    // the exception is logged, and playlist stays null.
                                    String[] files = resources.getStringArray(filesResId);
                                    String[] masterTitles = resources.getStringArray(titlesResId);
                                    String[] masterDescriptions = resources.getStringArray(descriptionsResId);
                                    String[] trackTypes = resources.getStringArray(trackTypesResId);
                                    // The result copies the original's title, description, image
                                    // and tracks, then addTracks adds the four arrays.
                                    playlist = expander
                                            .setTitle(original.getTitle())
                                            .setDescription(original.getDescription())
                                            .setImage(original.getImage())
                                            .setTracks(original.getTracks())
                                            .addTracks(files, masterTitles, masterDescriptions, trackTypes)
                                            .build();
                                } catch (Resources.NotFoundException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                    // Checked ahead of the result, so a cancelled expander reports
                    // CANCELLED_EXPANDING even if build returned a playlist.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, id);
                    } else if (playlist == null) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, id);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // The expanded playlist is kept in a static field for the receiver to read.
                        Intent responseIntent = new Intent();
                        responseIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Set before the broadcast so the receiver finds the expanded playlist;
                        // the id sent is the new playlist's own id.
                        currentPlaylist = playlist;
                        responseIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.getId());
                        // Broadcast a message that the playlist has been expanded.
                        sendBroadcast(responseIntent);
                        // Runs after the EXPANDED broadcast, moving the status on to SAVING and
                        // then SAVED or ERROR_SAVING.
                        if (savePlaylist) {
                            savePlaylist(playlist, filename);
                        }
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever currentPlaylist holds; when it is null, savePlaylist reports
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

    /**
     * Runs on the main thread as each start request arrives, ahead of the worker queue, so a
     * CANCEL reaches work already in progress.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // Set the cancelled flag immediately.
                cancelled = true;

                // Cancel loading or saving.
                if (playlistFile != null) {
                    // Marks whatever task the field holds, possibly a finished one from an earlier
                    // request.
                    playlistFile.state = TaskState.CANCELLED;
                }
                // Cancel expanding.
                if (expander != null) {
                    expander.cancel();
                }
                // Requests that the service stop, which leads to onDestroy.
                stopSelf();
            }
        }
        // super queues every intent, CANCEL included, for onHandleIntent, where CANCEL has no
        // effect.
        return super.onStartCommand(intent, flags, startId);
    }
}

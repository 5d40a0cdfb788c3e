/*
 * Handles playlist load, expand and save requests one at a time on an IntentService worker thread
 * and reports each outcome as a broadcast. A LOAD reads a file through PlaylistFile and checks its
 * age, an EXPAND feeds string-array resources into a PlaylistExpander seeded from the current
 * playlist, and a SAVE writes the current playlist through PlaylistFile. A successful LOAD or
 * EXPAND replaces the static current playlist, which later EXPAND and SAVE requests take as input;
 * with none set they end in an error broadcast. Each step records a status both in a field and in
 * shared preferences, where static helpers read it. Cancel requests are caught in onStartCommand
 * on the main thread and stop work through volatile fields the worker also reads.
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
 * The main thread reads the cancelled flag, the latest file task and the expander in
 * onStartCommand and onDestroy, while onHandleIntent writes them on the worker thread.
 */
public class Audio93124_PlaylistManager extends IntentService {
    /**
     * These action strings select the branch in onHandleIntent, except ACTION_CANCEL, which is
     * acted on in onStartCommand.
     */
    public static final String ACTION_LOAD = "com.teldelor.devro.ihabtawfik.Audio93124.PlaylistManager.action.LOAD";
    public static final String ACTION_SAVE = "com.teldelor.devro.ihabtawfik.Audio93124.PlaylistManager.action.SAVE";
    public static final String ACTION_EXPAND = "com.teldelor.devro.ihabtawfik.Audio93124.PlaylistManager.action.EXPAND";
    public static final String ACTION_CANCEL = "com.teldelor.devro.ihabtawfik.Audio93124.PlaylistManager.action.CANCEL";
    /**
     * LOADED and EXPANDED follow a successful step. NOT_LOADED follows a load that gave no usable
     * playlist, and SAVED follows a write. ERROR carries the status in EXTRA_STATUS, so receivers
     * can tell which step failed or was cancelled.
     */
    public static final String BROADCAST_LOADED = "com.teldelor.devro.ihabtawfik.Audio93124.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_NOT_LOADED = "com.teldelor.devro.ihabtawfik.Audio93124.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_SAVED = "com.teldelor.devro.ihabtawfik.Audio93124.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_EXPANDED = "com.teldelor.devro.ihabtawfik.Audio93124.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_ERROR = "com.teldelor.devro.ihabtawfik.Audio93124.PlaylistManager.broadcast.ERROR";
    /**
     * Requests and broadcasts share these keys; EXTRA_STATUS holds a PlaylistStatus name,
     * EXTRA_PLAYLIST_ID the id of the input or expanded playlist.
     */
    public static final String EXTRA_FILENAME = "com.teldelor.devro.ihabtawfik.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.teldelor.devro.ihabtawfik.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_FILES_RES_ID = "com.teldelor.devro.ihabtawfik.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.teldelor.devro.ihabtawfik.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.teldelor.devro.ihabtawfik.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.teldelor.devro.ihabtawfik.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.teldelor.devro.ihabtawfik.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_PLAYLIST_ID = "com.teldelor.devro.ihabtawfik.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_STATUS = "com.teldelor.devro.ihabtawfik.PlaylistManager.extra.STATUS";
    /**
     * Used when a LOAD intent has no max-age extra: 24 * 60 * 60 * 1000 = 86,400,000 ms, which
     * fits in the int product before widening to long.
     */
    public static final long DEFAULT_MAX_AGE = 24 * 60 * 60 * 1000; // 24 hours in milliseconds

    /**
     * This preferences file holds the persisted status under PREFS_STATUS; setStatus writes it and
     * readStatus reads it back.
     */
    private static final String PREFS_NAME = "com.teldelor.devro.ihabtawfik.Audio93124.PlaylistManager";
    private static final String PREFS_STATUS = "STATUS";

    /**
     * A cancel in onStartCommand sets it, and nothing here clears it, so every later LOAD or
     * EXPAND handled by this instance takes its cancelled path.
     */
    private volatile boolean cancelled;
    /**
     * Each load or save replaces it, so a cancel reaches only the most recent file task.
     */
    private volatile PlaylistFile fileStore;      // file load/save manager
    private volatile PlaylistExpander expander;  // playlist expander
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Because it is static, it outlives the service instance and is shared with all callers of the
     * getter and setter; LOAD and EXPAND replace it before broadcasting.
     */
    private static Playlist currentPlaylist;

    public Audio93124_PlaylistManager() { super("Audio93124_PlaylistManager"); }
    static Playlist getCurrentPlaylist() { return currentPlaylist; }
    static void setCurrentPlaylist(Playlist playlist) { currentPlaylist = playlist; }

    /**
     * Reads the status from preferences, not from the status field, so it works without a running
     * service instance; returns UNKNOWN when nothing has been stored yet.
     */
    static PlaylistStatus readStatus(ContextWrapper ctx) {
        PlaylistStatus stat = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPref = ctx.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (sharedPref != null) {
            if (sharedPref.contains(PREFS_STATUS)) {
                String s = sharedPref.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name());
                // In this class the stored string comes only from stat.name() in setStatus, so
                // valueOf maps it back to the same constant.
                stat = PlaylistStatus.valueOf(s);
            }
        }
        return stat;
    }

    /**
     * Keeps the field and the persisted copy in step. broadcastError and the NOT_LOADED broadcast
     * report the field, and the static helpers see the persisted copy.
     */
    private void setStatus(PlaylistStatus stat) {
        status = stat;
        SharedPreferences sharedPref = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (sharedPref != null) {
            SharedPreferences.Editor editor = sharedPref.edit();
            if (editor != null) {
                editor.putString(PREFS_STATUS, stat.name());
                // commit writes synchronously, so a readStatus made after this returns sees the
                // new value.
                editor.commit();
            }
        }
    }

    /**
     * Sends BROADCAST_ERROR with the current status field. The file name and playlist id are added
     * only when non-null, so receivers must allow for either being absent.
     */
    private void broadcastError(String filename, String playlistID) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistID != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
        }
        sendBroadcast(broadcastIntent);
    }

    /**
     * Reads the persisted status, so any ContextWrapper can ask without holding the service
     * instance.
     */
    static boolean isLoadingOrExpanding(ContextWrapper ctx) {
        boolean isTrue = false;
        PlaylistStatus stat = readStatus(ctx);
        if (stat == PlaylistStatus.LOADING || stat == PlaylistStatus.EXPANDING) {
            isTrue = true;
        }
        return isTrue;
    }

    /**
     * Matches EXPANDING only; for example, after a successful expansion the stored status is
     * EXPANDED and this returns false.
     */
    static boolean isExpanding(ContextWrapper ctx) {
        boolean isTrue = false;
        PlaylistStatus stat = readStatus(ctx);
        if (stat == PlaylistStatus.EXPANDING) {
            isTrue = true;
        }
        return isTrue;
    }

    /**
     * EXPANDING counts here too, since an EXPAND request with EXTRA_SAVE_AFTER_EXPANDING goes on
     * to save within the same request.
     */
    static boolean isSavingOrExpanding(ContextWrapper ctx) {
        boolean isTrue = false;
        PlaylistStatus stat = readStatus(ctx);
        if (stat == PlaylistStatus.SAVING || stat == PlaylistStatus.EXPANDING) {
            isTrue = true;
        }
        return isTrue;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // savePlaylist sets the status field to SAVING before writing, so a running write is not
        // flagged, while a running or pending load is.
        if (status != PlaylistStatus.SAVING) {
            if (fileStore != null && (fileStore.isRunning() || fileStore.isPending())) {
                // cancel only if not busy saving
                fileStore.state = TaskState.CANCELLED;
            }
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();  // cancel expansion in progress, if any
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            // A LOAD needs a non-empty EXTRA_FILENAME. The status moves from LOADING to FRESH,
            // STALE, NOT_FOUND, ERROR_LOADING or CANCELLED_LOADING.
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // A max age of zero or less turns off the age check in loadPlaylist.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE);
                if (fileName != null && !"".equals(fileName)) {
                    Playlist pl = loadPlaylist(fileName, maxAge);
                    // Three sources can mark cancellation: the instance flag, the file task state
                    // set by onStartCommand or onDestroy, and the expander. Any one of them
                    // diverts to the cancelled path even when a playlist was read.
                    if (!cancelled && (fileStore == null || !fileStore.isCancelled()) && (expander == null || !expander.isCancelled())) {
                        // broadcast if the request was not cancelled by this or another context
                        if (pl != null) {
                            if (pl != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(BROADCAST_LOADED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The static playlist is set before sending, so a receiver that
                                // calls getCurrentPlaylist sees the loaded one.
                                setCurrentPlaylist(pl);
                                broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                                sendBroadcast(broadcastIntent);
                            }
                        } else {
                            // Status here is what loadPlaylist set: STALE, NOT_FOUND or
                            // ERROR_LOADING.
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                            sendBroadcast(broadcastIntent);
                        }
                    } else {  // Canceled
                        // This overwrites whatever loadPlaylist set, for example FRESH, so the
                        // error broadcast reports CANCELLED_LOADING.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    }
                } else {
                    // For a null name the error broadcast omits EXTRA_FILENAME, but an empty name
                    // is included as the empty string.
                    setStatus(PlaylistStatus.ERROR_LOADING);;
                    broadcastError(fileName, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // An EXPAND builds a new playlist from the current one plus four string-array
                // resources whose ids come from the extras.
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist inputPlaylist = getCurrentPlaylist();
                if (inputPlaylist != null) {
                    final String inputPlaylistID = inputPlaylist.getId();
                    // A missing id defaults to 0, which is never a valid resource id.
                    // getStringArray then throws Resources.NotFoundException, and the request ends
                    // as ERROR_EXPANDING.
                    final int filesID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int tracktypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                    boolean saveAfter = false;
                    // An empty name turns saving off, but a null name does not. With the save flag
                    // set, savePlaylist later rejects the null name and reports ERROR_SAVING after
                    // the EXPANDED broadcast.
                    if (!"".equals(fileName)) {
                        saveAfter = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }
                    Playlist pl = null;
                    // A cancel received before this request ran ends it here, before any expander
                    // is built.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, inputPlaylist.getId());
                        return;
                    } else {
                        if (inputPlaylist != null) {
                            Resources res = getResources();
                            if (res != null) {
                                // The expander is stored in the field before building so that
                                // onStartCommand and onDestroy can cancel this build. Its id and
                                // title come from the input playlist, and the other fields come
                                // through the chained setters.
                                expander = new PlaylistExpander(inputPlaylist.getId(), inputPlaylist.getTitle());
                                if (expander != null) {
                                    try {
                                        // All four arrays are fetched before the chain runs, so
                                        // one missing resource skips the whole build and leaves pl
                                        // null.
                                        String[] fileURIs = res.getStringArray(filesID);
                                        String[] titles = res.getStringArray(titlesID);
                                        String[] descriptions = res.getStringArray(descriptionsID);
                                        String[] tracktypes = res.getStringArray(tracktypesId);
                                        pl = expander
                                                .setDescription(inputPlaylist.getDescription())
                                                .setImage(inputPlaylist.getImage())
                                                .setDate(inputPlaylist.getDate())
                                                .setCategory(inputPlaylist.getCategory())
                                                .addTracks(fileURIs, titles, descriptions, tracktypes)
                                                .build();
                                    } catch (Resources.NotFoundException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }
                    }
                    // Cancellation is checked before the result, so a cancel wins even when
                    // build() returned a playlist.
                    if (expander != null && expander.isCancelled()) {  // Canceled
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, inputPlaylistID);
                    } else if (pl != null) {
                        // The status is set before the broadcast and the optional save. A save
                        // that follows changes it to SAVING and then to SAVED or ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);

                        if (pl != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // This replaces the static playlist, so a later SAVE writes the
                            // expanded version.
                            setCurrentPlaylist(pl);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, pl.getId());
                            sendBroadcast(broadcastIntent);
                        }
                        if (saveAfter) {
                            savePlaylist(pl, fileName);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, inputPlaylistID);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // A SAVE writes the static current playlist, and this branch does not check the
                // cancelled flag. savePlaylist sets SAVING again itself and reports ERROR_SAVING
                // when there is no playlist or no name.
                setStatus(PlaylistStatus.SAVING);
                final Playlist inputPlaylist = getCurrentPlaylist();
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(inputPlaylist, fileName);
            } else if (ACTION_CANCEL.equals(action)) {
                // handled in onStartCommand()
            }
        }
    }

    // ***************************************************************
    // Cancel requests are handled here as soon as startService() delivers
    // them, instead of waiting behind pending requests for onHandleIntent().
    // Sets the cancelled flag so that no results are broadcast for requests
    // still being processed, cancels any load or expansion in progress and
    // stops the service.
    // ***************************************************************
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (fileStore != null) {
                    fileStore.state = TaskState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // The cancel intent still goes on to the IntentService queue, where the ACTION_CANCEL
        // branch in onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Returns null for a stale, missing, unreadable, cancelled or failed file. Status is set for
     * each case except cancelled, which leaves it as the caller set it.
     */
    private Playlist loadPlaylist(String fileName, long maxAge) {
        Playlist playlist = null;
        // A new task for each load replaces the previous one, so the cancel paths act on this
        // load.
        fileStore = new PlaylistFile();
        if (fileStore != null) {
            try {
                // The time is taken before loading, so the time spent reading is not counted in
                // the age.
                long now = System.currentTimeMillis();
                fileStore.load(this, fileName);
                // A failed load is recorded here, and the next test skips the age check for both
                // failed and cancelled loads.
                if (fileStore.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                if (fileStore.isCancelled() || fileStore.isFailed()) {
                    // load failed or canceled
                } else {
                    long age = now - fileStore.timestamp;
                    // With the default max age of 86,400,000, a timestamp 90,000,000 ms before now
                    // gives an age of 90,000,000 and STALE. A timestamp 1,000 ms after now gives
                    // an age of -1,000, also STALE. A maxAge of 0 accepts any age.
                    if (maxAge > 0 && (age < 0 || age > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // The playlist is taken from the task only after it passes the age check.
                        playlist = fileStore.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
            } catch (FileNotFoundException e1) {
                // This catch must come before the IOException one because FileNotFoundException is
                // a subclass of it; in the reverse order Java rejects it as unreachable.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    private void savePlaylist(Playlist playlist, String fileName) {
        // A null playlist or a null or empty name goes straight to the error path below.
        if (playlist != null && fileName != null && !"".equals(fileName)) {
            setStatus(PlaylistStatus.SAVING);
            // The new task becomes fileStore, which onDestroy leaves alone while the status is
            // SAVING.
            fileStore = new PlaylistFile(playlist);
            if (fileStore == null) {
                return;
            }
            try {
                fileStore.save(this, fileName);
                // This is reached only when save throws no IOException.
                setStatus(PlaylistStatus.SAVED);
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_SAVED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                sendBroadcast(broadcastIntent);
                return;  // success!
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Rejected input and IOException share this failure path; the broadcast includes the name
        // when it is non-null.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }
}

/*
 * Keeps an in-memory map of audio items keyed by URI and hands the slow work to three other
 * started services: FileDownloader fetches files, AudioCacheSaver writes the map to a named file,
 * and AudioCacheLoader reads one back. Requests arrive as intent actions in onStartCommand or as
 * direct calls on the bound service. Results come back as broadcasts to three nested receivers
 * registered in onCreate; these update item state and re-broadcast under this service's own action
 * names. The loading and saving flags and file names record the one outstanding load and save, so
 * replies for any other file are ignored. queueLoad switches to another cache file by saving the
 * current one first and loading pendingFileName once that save reports back.
 */
package com.teldelor.devro.ihabtawfik;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

/**
 * Most AudioCacheStore calls delegate to cache and fall back to empty results (an empty item, an
 * empty string, false or NONE) when cache is null, as it is after onDestroy.
 */
public class AudioCacheService extends Service implements AudioCacheStore {

    // Intent actions

    public static final String ACTION_START = "com.teldelor.devro.ihabtawfik.AudioCache.action.START";
    /**
     * With ACTION_START above, these are the actions onStartCommand matches; START and SET_ITEM
     * are matched but do nothing, and any other action is ignored.
     */
    public static final String ACTION_SAVE_CACHE = "com.teldelor.devro.ihabtawfik.AudioCache.action.SAVE_CACHE";
    public static final String ACTION_LOAD_CACHE = "com.teldelor.devro.ihabtawfik.AudioCache.action.LOAD_CACHE";
    public static final String ACTION_SET_ITEM = "com.teldelor.devro.ihabtawfik.AudioCache.action.SET_ITEM";
    public static final String ACTION_DOWNLOAD = "com.teldelor.devro.ihabtawfik.AudioCache.action.DOWNLOAD";
    public static final String ACTION_DELETE = "com.teldelor.devro.ihabtawfik.AudioCache.action.DELETE";


    // Intent parameters

    public static final String EXTRA_AUDIO_CACHE = "com.teldelor.devro.ihabtawfik.extra.AUDIO_CACHE";
    /**
     * The keys are read from the helper services' reply broadcasts as well as written into this
     * service's requests and broadcasts; EXTRA_AUDIO_CACHE carries the whole map as a Parcelable
     * both to the saver and back from the loader.
     */
    public static final String EXTRA_FILENAME = "com.teldelor.devro.ihabtawfik.extra.FILENAME";
    public static final String EXTRA_FILE = "com.teldelor.devro.ihabtawfik.extra.FILE";
    public static final String EXTRA_STATUS = "com.teldelor.devro.ihabtawfik.extra.STATUS";
    public static final String EXTRA_FROM_URI = "com.teldelor.devro.ihabtawfik.extra.FROM_URI";
    public static final String EXTRA_TO_PATH = "com.teldelor.devro.ihabtawfik.extra.TO_PATH";
    /**
     * startDownload always sends false under this key, because the overwrite choice is made here
     * before the downloader is started.
     */
    public static final String EXTRA_OVERWRITE = "com.teldelor.devro.ihabtawfik.extra.OVERWRITE";
    public static final String EXTRA_AUTOPLAY = "com.teldelor.devro.ihabtawfik.extra.AUTOPLAY";
    public static final String EXTRA_ERROR_MESSAGE = "com.teldelor.devro.ihabtawfik.extra.ERROR_MESSAGE";
    public static final String EXTRA_ACCEPT_HEADER = "com.teldelor.devro.ihabtawfik.extra.ACCEPT_HEADER";
    /**
     * startDownload puts "text/html" in this list so a web page returned in place of audio is
     * refused.
     */
    public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.teldelor.devro.ihabtawfik.extra.UNACCEPTABLE_MIME_TYPES";


    /**
     * Outside listeners register for these actions, not for the helper services' own ones; each is
     * sent with CATEGORY_DEFAULT.
     */
    public static final String BROADCAST_STATUS_CHANGE = "com.teldelor.devro.ihabtawfik.AudioCache.broadcast.STATUS_CHANGE";
    public static final String BROADCAST_DOWNLOADING = "com.teldelor.devro.ihabtawfik.AudioCache.broadcast.DOWNLOADING";
    public static final String BROADCAST_ALREADY_IN_CACHE = "com.teldelor.devro.ihabtawfik.AudioCache.broadcast.ALREADY_IN_CACHE";
    public static final String BROADCAST_DOWNLOADED = "com.teldelor.devro.ihabtawfik.AudioCache.broadcast.DOWNLOADED";
    public static final String BROADCAST_DELETED = "com.teldelor.devro.ihabtawfik.AudioCache.broadcast.DELETED";
    public static final String BROADCAST_SAVED = "com.teldelor.devro.ihabtawfik.AudioCache.broadcast.SAVED";
    public static final String BROADCAST_LOADED = "com.teldelor.devro.ihabtawfik.AudioCache.broadcast.LOADED";
    public static final String BROADCAST_CANCELLED = "com.teldelor.devro.ihabtawfik.AudioCache.broadcast.CANCELLED";
    /**
     * Three methods send ERROR with different extras: a uri with a message, a file name alone, or
     * an empty EXTRA_FILE.
     */
    public static final String BROADCAST_ERROR = "com.teldelor.devro.ihabtawfik.AudioCache.broadcast.ERROR";


    /**
     * Used by ACTION_SAVE_CACHE and ACTION_LOAD_CACHE when the intent names no file.
     */
    public static final String DEFAULT_CACHE_FILENAME = "com.teldelor.devro.ihabtawfik_cache.dat";

    private final Handler handler = new Handler();

    /**
     * Each receiver is created and registered in onCreate, then unregistered and set to null in
     * onDestroy; null means not registered.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;

    /**
     * The whole map is replaced when a load succeeds and is set to null in onDestroy, which is why
     * nearly every method checks it for null.
     */
    AudioCacheStore cache = new AudioCacheMap();
    CacheListener listener;

    /**
     * Name of the file whose contents are now in cache; it stays empty until the first load
     * succeeds and is set only on a LOADED reply.
     */
    String loadedFileName = "";
    /**
     * A loader reply is acted on only when its file name equals loadingFileName; the pair is reset
     * in onCreate, after every matching reply and in onDestroy.
     */
    String loadingFileName;
    boolean loading;

    /**
     * Same rule for saves: a saver reply counts only if its file name equals savingFileName.
     */
    String savingFileName;
    boolean saving;

    /**
     * File to load once the save of loadedFileName reports back; set by queueLoad and consumed by
     * the saver receiver or by loadCache.
     */
    String pendingFileName = "";

    /**
     * From API 33 on, RECEIVER_NOT_EXPORTED is passed so only broadcasts from within the app reach
     * these receivers; older versions have only the two-argument overload.
     */
    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    /**
     * Sends a copy of the map to AudioCacheSaver. The call is skipped when the name is empty,
     * cache is null, or that same file is already being saved. A save for a different file
     * replaces savingFileName: with "a.dat" saving, saveCache("b.dat") sets it to "b.dat", and the
     * later SAVED reply for "a.dat" is ignored. The cast needs cache to be an AudioCacheMap.
     */
    private void saveCache(String fileName) {
        if (fileName != null && fileName.length() > 0 && cache != null && !fileName.equals(savingFileName)) {
            final Intent intent = new Intent(this, AudioCacheSaver.class);
            intent.putExtra(AudioCacheService.EXTRA_AUDIO_CACHE, (AudioCacheMap) cache);
            intent.putExtra(AudioCacheService.EXTRA_FILENAME, fileName);
            saving = true;
            savingFileName = fileName;
            startService(intent);
        }
    }

    @Override
    public final CacheItem getItem(String uri) {
        return cache != null ? cache.getItem(uri) : CacheItem.empty();
    }

    @Override
    public final String getCachePath() {
        return cache != null ? cache.getCachePath() : "";
    }

    /**
     * Stores the listener only on the service; the map's own listener is the CacheStateListener
     * set in onCreate and after each load.
     */
    @Override
    public final void setListener(CacheListener listener) {
        this.listener = listener;
    }

    /**
     * Like the other setters below, this does nothing while cache is null.
     */
    @Override
    public final void setItemPosition(String uri, int position) {
        if (cache != null) {
            cache.setItemPosition(uri, position);
        }
    }

    @Override
    public final void setItemStatusAt(String uri, int bytesDownloaded, CacheStatus status) {
        if (cache != null) {
            cache.setItemStatusAt(uri, bytesDownloaded, status);
        }
    }

    @Override
    public final void setItemStatus(String uri, CacheStatus status) {
        if (cache != null) {
            cache.setItemStatus(uri, status);
        }
    }

    @Override
    public final void setItemPath(String uri, String path) {
        if (cache != null) {
            cache.setItemPath(uri, path);
        }
    }

    @Override
    public final void setItemCached(String uri, boolean cached) {
        if (cache != null) {
            cache.setItemCached(uri, cached);
        }
    }

    /**
     * Like the queries around it, this answers from cache and gives the empty result once cache is
     * null.
     */
    @Override
    public final boolean hasItem(String uri) {
        return cache != null ? cache.hasItem(uri) : false;
    }

    @Override
    public final boolean isCached(String uri) {
        return cache != null ? cache.isCached(uri) : false;
    }

    @Override
    public final CacheStatus getItemStatus(String uri) {
        return cache != null ? cache.getItemStatus(uri) : CacheStatus.NONE;
    }

    @Override
    public final String getItemPath(String uri) {
        return cache != null ? cache.getItemPath(uri) : "";
    }

    @Override
    public final String getItemName(String uri) {
        return cache != null ? cache.getItemName(uri) : "";
    }

    @Override
    public final String generatePath(String uri) {
        return cache != null ? cache.generatePath(uri) : "";
    }

    public AudioCacheService() {
        super();
    }

    /**
     * Returns false when there is no cache, no uri, no network, or the item is not cached. If the
     * file exists, its path goes to a FileReadTask with a FileReadCallback for this uri and path,
     * and that task finishes after this method returns. If the file is already gone, the item is
     * simply marked uncached and READY. True is returned even when the stored path is empty and
     * nothing is done.
     */
    public final boolean deleteItem(String uri) {
        if (cache == null || uri == null || uri.length() <= 0 ||
                !NetworkUtil.isOnline() || !cache.isCached(uri)) {
            return false;
        }
        String path = cache.getItemPath(uri);
        if (path != null && path.length() > 0) {
            File file = new File(path);
            if (file.exists()) {
                new FileReadTask(new FileReadCallback(this, uri, path)).execute(path);
            } else {
                cache.setItemCached(uri, false);
                cache.setItemStatus(uri, CacheStatus.READY);
            }
        }
        return true;
    }

    /**
     * Has three outcomes. A cached item whose file exists, with overwrite false, becomes READY and
     * ALREADY_IN_CACHE is sent; this path needs no network. Otherwise, when online, a download is
     * queued. When offline it returns false and leaves the status unchanged. A cached item whose
     * file is missing falls through to the download.
     */
    public final boolean startDownload(String uri, boolean overwrite, boolean playAfterDownload) {
        if (cache == null || uri == null || uri.length() <= 0) {
            return false;
        }
        if (!overwrite && cache.isCached(uri)) {
            String path = cache.getItemPath(uri);
            File file = new File(path);
            // The file is checked as well as the flag, because a cached item whose file was
            // removed must be fetched again.
            if (file.exists()) {
                cache.setItemStatus(uri, CacheStatus.READY);
                final Intent alreadyIntent = new Intent();
                alreadyIntent.setAction(BROADCAST_ALREADY_IN_CACHE);
                alreadyIntent.addCategory(Intent.CATEGORY_DEFAULT);
                alreadyIntent.putExtra(EXTRA_FROM_URI, uri);
                alreadyIntent.putExtra(EXTRA_TO_PATH, path);
                alreadyIntent.putExtra(EXTRA_AUTOPLAY, playAfterDownload);
                sendBroadcast(alreadyIntent);
                return true;
            }
        }
        if (NetworkUtil.isOnline()) {
            // QUEUED is set here; the downloader's DOWNLOADING reply later moves the item to
            // DOWNLOADING, which is the only state cancelDownload acts on.
            cache.setItemStatus(uri, CacheStatus.QUEUED);
            final File cacheDirectory = new File(cache.getCachePath());
            // The result is not checked; mkdirs returns false when the directory already exists.
            cacheDirectory.mkdirs();
            // A fresh path is generated and stored before the intent is built, because
            // EXTRA_TO_PATH is read back from the item.
            cache.setItemPath(uri, cache.generatePath(uri));
            final Intent downloadIntent = new Intent(this, FileDownloader.class);
            downloadIntent.putExtra(EXTRA_FROM_URI, uri);
            downloadIntent.putExtra(EXTRA_TO_PATH, cache.getItemPath(uri));
            downloadIntent.putExtra(EXTRA_ACCEPT_HEADER, "audio/*");
            downloadIntent.putExtra(EXTRA_AUTOPLAY, playAfterDownload);
            downloadIntent.putExtra(EXTRA_OVERWRITE, false);
            ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
            unacceptableMimeTypes.add("text/html");
            downloadIntent.putStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES, unacceptableMimeTypes);
            startService(downloadIntent);
            return true;
        }
        return false;
    }

    /**
     * Asks AudioCacheLoader to read fileName; a second request for the file already loading is
     * ignored. The map is replaced only when the LOADED reply arrives. If fileName was the pending
     * one, it is cleared so the saver receiver will not load it again.
     */
    final void loadCache(String fileName) {
        if (fileName != null && fileName.length() > 0 && cache != null && !fileName.equals(loadingFileName)) {
            final Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra(AudioCacheService.EXTRA_FILENAME, fileName);
            loading = true;
            loadingFileName = fileName;
            startService(intent);
            if (fileName.equals(pendingFileName)) {
                pendingFileName = "";
            }
        }
    }

    /**
     * Three cases. With loadedFileName empty, fileName loads at once. With "a.dat" loaded and
     * "b.dat" asked for, pendingFileName becomes "b.dat" and "a.dat" is saved; whichever reply
     * comes back for that save starts the load of "b.dat". Asking again for "a.dat" just clears
     * any pending file.
     */
    public final void queueLoad(String fileName) {
        if (fileName != null && fileName.length() > 0) {
            if (loadedFileName == null || loadedFileName.length() == 0) {
                loadCache(fileName);
            } else if (!fileName.equals(loadedFileName)) {
                pendingFileName = fileName;
                saveCache(loadedFileName);
            } else {
                pendingFileName = "";
            }
        }
    }

    /**
     * Sends FileDownloader its CANCEL action with the uri; the item's status changes only when the
     * downloader's CANCELLED broadcast arrives.
     */
    public final void cancelDownload(String uri) {
        if (cache == null || uri == null || uri.length() <= 0) {
            return;
        }
        CacheStatus status = cache.getItemStatus(uri);
        // Only a running download can be cancelled; queued items are left alone
        if (status == CacheStatus.DOWNLOADING) {
            final Intent intent = new Intent("com.teldelor.devro.ihabtawfik.FileDownloader.action.CANCEL", null,
                    getApplicationContext(), FileDownloader.class);
            intent.putExtra(EXTRA_FROM_URI, uri);
            startService(intent);
        }
    }

    /**
     * The status travels as the enum constant's name string, with the uri under EXTRA_FILE.
     */
    final void broadcastStatusChange(String uri, CacheStatus status) {
        final Intent intent = new Intent();
        intent.setAction(AudioCacheService.BROADCAST_STATUS_CHANGE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.EXTRA_STATUS, status.name());
        intent.putExtra(AudioCacheService.EXTRA_FILE, uri);
        sendBroadcast(intent);
    }

    /**
     * Each broadcast helper below builds an intent with CATEGORY_DEFAULT and sends it with
     * sendBroadcast.
     */
    final void broadcastDownloading(String fromUri, String toPath) {
        final Intent intent = new Intent();
        intent.setAction(AudioCacheService.BROADCAST_DOWNLOADING);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.EXTRA_FROM_URI, fromUri);
        intent.putExtra(AudioCacheService.EXTRA_TO_PATH, toPath);
        sendBroadcast(intent);
    }

    final void broadcastDownloaded(String fromUri, String toPath, boolean autoplay) {
        final Intent intent = new Intent();
        intent.setAction(AudioCacheService.BROADCAST_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.EXTRA_FROM_URI, fromUri);
        intent.putExtra(AudioCacheService.EXTRA_TO_PATH, toPath);
        intent.putExtra(AudioCacheService.EXTRA_AUTOPLAY, autoplay);
        sendBroadcast(intent);
    }

    final void broadcastDeleted(String fromUri, String toPath) {
        final Intent intent = new Intent();
        intent.setAction(AudioCacheService.BROADCAST_DELETED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.EXTRA_FROM_URI, fromUri);
        intent.putExtra(AudioCacheService.EXTRA_TO_PATH, toPath);
        sendBroadcast(intent);
    }

    /**
     * The uri goes under EXTRA_FILE, the same key the other error broadcasts use for a file name.
     */
    final void broadcastErrorMessage(String uri, String errorMessage) {
        final Intent intent = new Intent();
        intent.setAction(AudioCacheService.BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, errorMessage);
        intent.putExtra(AudioCacheService.EXTRA_FILE, uri);
        sendBroadcast(intent);
    }

    /**
     * Has no message and an empty EXTRA_FILE; download, save and load failures all use it, so the
     * extras alone do not show which one failed.
     */
    final void broadcastError() {
        final Intent intent = new Intent();
        intent.setAction(AudioCacheService.BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.EXTRA_FILE, "");
        sendBroadcast(intent);
    }

    final void broadcastSaved(String fileName) {
        final Intent intent = new Intent();
        intent.setAction(AudioCacheService.BROADCAST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.EXTRA_FILENAME, fileName);
        sendBroadcast(intent);
    }

    final void broadcastLoaded(String fileName) {
        final Intent intent = new Intent();
        intent.setAction(AudioCacheService.BROADCAST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.EXTRA_FILENAME, fileName);
        sendBroadcast(intent);
    }

    final void broadcastCancelled(String fileName) {
        final Intent intent = new Intent();
        intent.setAction(AudioCacheService.BROADCAST_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.EXTRA_FILENAME, fileName);
        sendBroadcast(intent);
    }

    /**
     * Names the file under EXTRA_FILE but carries no error message.
     */
    final void broadcastErrorFile(String fileName) {
        final Intent intent = new Intent();
        intent.setAction(AudioCacheService.BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.EXTRA_FILE, fileName);
        sendBroadcast(intent);
    }

    /**
     * Every bind gets a new ServiceBinder wrapping this service.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder(this);
    }

    /**
     * A null map or the EMPTY_CACHE instance is replaced with a new, empty AudioCacheMap before
     * any listener is attached. Each receiver is registered only if its field is null. Saving or
     * loading state is reset only when a receiver is newly registered.
     */
    @Override
    public void onCreate() {
        if (cache == null || cache == AudioCacheMap.EMPTY_CACHE) {
            cache = new AudioCacheMap();
        }
        // The map reports changes through a CacheStateListener that holds this service.
        cache.setListener(new CacheStateListener(this));
        if (downloaderReceiver == null) {
            final IntentFilter downloaderFilter = new IntentFilter("com.teldelor.devro.ihabtawfik.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("com.teldelor.devro.ihabtawfik.FileDownloader.broadcast.DOWNLOADING");
            downloaderFilter.addAction("com.teldelor.devro.ihabtawfik.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("com.teldelor.devro.ihabtawfik.FileDownloader.broadcast.ERROR");
            // The category matches the CATEGORY_DEFAULT that the helper services are expected to
            // put on their broadcasts, as this service does on its own.
            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver(this);
            if (downloaderReceiver != null) {
                registerAppReceiver(downloaderReceiver, downloaderFilter);
            }
        }

        if (saverReceiver == null) {
            final IntentFilter saverFilter = new IntentFilter("com.teldelor.devro.ihabtawfik.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.teldelor.devro.ihabtawfik.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.teldelor.devro.ihabtawfik.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver(this);
            if (saverReceiver != null) {
                registerAppReceiver(saverReceiver, saverFilter);
                saving = false;
                savingFileName = "";
            }
        }

        if (loaderReceiver == null) {
            final IntentFilter loaderFilter = new IntentFilter("com.teldelor.devro.ihabtawfik.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.teldelor.devro.ihabtawfik.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.teldelor.devro.ihabtawfik.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver(this);
            if (loaderReceiver != null) {
                registerAppReceiver(loaderReceiver, loaderFilter);
                loading = false;
                loadingFileName = "";
            }
        }
    }

    /**
     * Receivers are unregistered and the save and load state cleared before the final save.
     * Because savingFileName is now empty, saveCache runs even if that file was already being
     * saved. Since the saver receiver is gone, this save's reply is not handled here. cache must
     * still be non-null at that point, or saveCache skips the save.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            unregisterReceiver(saverReceiver);
            saverReceiver = null;
            saving = false;
            savingFileName = "";
        }

        if (loaderReceiver != null) {
            unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loading = false;
            loadingFileName = "";
        }

        saveCache(loadedFileName);

        if (cache != null) {
            // Detaches the listener so the map no longer calls back into a destroyed service
            // before cache is dropped.
            cache.setListener(null);
        }
        cache = null;
    }

    /**
     * Expects an intent with an action. START_NOT_STICKY means that if the process is killed, the
     * system does not recreate the service just to restart it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();

        if (action.equals(ACTION_START)) {

        } else if (action.equals(ACTION_SAVE_CACHE)) {
            String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
            // A missing or empty name falls back to DEFAULT_CACHE_FILENAME; loads below do the
            // same.
            if (fileName == null || fileName.length() == 0) {
                fileName = DEFAULT_CACHE_FILENAME;
            }
            saveCache(fileName);
        } else if (action.equals(ACTION_LOAD_CACHE)) {
            String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
            if (fileName == null || fileName.length() == 0) {
                fileName = DEFAULT_CACHE_FILENAME;
            }
            loadCache(fileName);
        } else if (action.equals(ACTION_SET_ITEM)) {
        } else if (action.equals(ACTION_DOWNLOAD)) {
            String fromUri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
            // Missing booleans default to false; a missing uri makes startDownload return false
            // without effect.
            boolean overwrite = intent.getBooleanExtra(AudioCacheService.EXTRA_OVERWRITE, false);
            boolean autoplay = intent.getBooleanExtra(AudioCacheService.EXTRA_AUTOPLAY, false);
            startDownload(fromUri, overwrite, autoplay);
        } else if (action.equals(ACTION_DELETE)) {
            String fromUri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
            deleteItem(fromUri);
        }
        return START_NOT_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks for onRebind() when clients bind again
        return true;
    }

    /**
     * Turns FileDownloader replies into item status changes and re-broadcasts them under this
     * service's actions. Replies for uris not in the current map are dropped; for example, after a
     * load replaced the map, a download started earlier can finish unnoticed.
     */
    public static class FileDownloaderReceiver extends BroadcastReceiver {

        final AudioCacheService service;

        public FileDownloaderReceiver(AudioCacheService service) {
            super();
            this.service = service;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.teldelor.devro.ihabtawfik.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0 && service.cache.hasItem(fromUri)) {
                    String toPath = intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH);
                    service.cache.setItemStatus(fromUri, CacheStatus.DOWNLOADING);
                    service.broadcastDownloading(fromUri, toPath);
                }
            }

            if ("com.teldelor.devro.ihabtawfik.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0 && service.cache.hasItem(fromUri)) {
                    String toPath = intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH);
                    // The item is marked cached before its status becomes DOWNLOADED, so a later
                    // startDownload with overwrite false finds it through isCached.
                    service.cache.setItemCached(fromUri, true);
                    service.cache.setItemStatus(fromUri, CacheStatus.DOWNLOADED);
                    boolean autoplay = intent.getBooleanExtra(AudioCacheService.EXTRA_AUTOPLAY, false);
                    service.broadcastDownloaded(fromUri, toPath, autoplay);
                }
            } else if ("com.teldelor.devro.ihabtawfik.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0 && service.cache.hasItem(fromUri)) {
                    // This branch only records CANCELLED; it sends no broadcast of its own.
                    service.cache.setItemStatus(fromUri, CacheStatus.CANCELLED);
                }
            } else if ("com.teldelor.devro.ihabtawfik.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0 && service.cache.hasItem(fromUri)) {
                    // ERROR is recorded first. Then one error broadcast goes out: broadcastErrorMessage with
                    // the uri when the downloader supplied a message, otherwise the generic error.
                    service.cache.setItemStatus(fromUri, CacheStatus.ERROR);
                    String errorMessage = intent.getStringExtra(AudioCacheService.EXTRA_ERROR_MESSAGE);
                    if (errorMessage != null && errorMessage.length() > 0) {
                        service.broadcastErrorMessage(fromUri, errorMessage);
                    } else {
                        service.broadcastError();
                    }
                }
            }
        }
    }

    /**
     * All three saver outcomes end the same way for the save that is waited on: one broadcast, the
     * save state cleared, then any pending load is started. A failed or cancelled save still moves
     * on to loading the next file. Replies naming another file are ignored.
     */
    public static class AudioCacheSaverReceiver extends BroadcastReceiver {

        final AudioCacheService service;

        public AudioCacheSaverReceiver(AudioCacheService service) {
            super();
            this.service = service;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.teldelor.devro.ihabtawfik.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
                if (fileName != null && fileName.equals(service.savingFileName)) {
                    service.broadcastSaved(fileName);
                    service.saving = false;
                    service.savingFileName = "";
                    // This is the second half of queueLoad's switch: the pending file loads only
                    // after the save of the old one has reported back.
                    if (service.pendingFileName != null && service.pendingFileName.length() > 0) {
                        service.loadCache(service.pendingFileName);
                        service.pendingFileName = "";
                    }
                }
            } else if ("com.teldelor.devro.ihabtawfik.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
                if (fileName != null && fileName.equals(service.savingFileName)) {
                    service.broadcastCancelled(fileName);
                    service.saving = false;
                    service.savingFileName = "";
                    if (service.pendingFileName != null && service.pendingFileName.length() > 0) {
                        service.loadCache(service.pendingFileName);
                        service.pendingFileName = "";
                    }
                }
            } else if ("com.teldelor.devro.ihabtawfik.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
                if (fileName != null && fileName.equals(service.savingFileName)) {
                    service.broadcastError();
                    service.saving = false;
                    service.savingFileName = "";
                    if (service.pendingFileName != null && service.pendingFileName.length() > 0) {
                        service.loadCache(service.pendingFileName);
                        service.pendingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Only LOADED changes the data, replacing the whole map with the one parcelled from the
     * loader. After CANCELLED or ERROR, the previous map and loadedFileName stay as they were.
     */
    public static class AudioCacheLoaderReceiver extends BroadcastReceiver {

        final AudioCacheService service;

        public AudioCacheLoaderReceiver(AudioCacheService service) {
            super();
            this.service = service;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.teldelor.devro.ihabtawfik.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
                if (fileName != null && fileName.equals(service.loadingFileName)) {
                    // loadedFileName and cache are both set before broadcastLoaded, so a listener
                    // that queries the service on LOADED sees the new file's data.
                    service.loadedFileName = fileName;
                    service.cache = (AudioCacheMap) intent.getParcelableExtra(AudioCacheService.EXTRA_AUDIO_CACHE);
                    if (fileName.equals(service.pendingFileName)) {
                        service.pendingFileName = "";
                    }

                    // The parcelled map arrives without a listener, so a new CacheStateListener is
                    // attached before anything else can change it.
                    service.cache.setListener(new CacheStateListener(service));
                    service.broadcastLoaded(fileName);
                    service.loading = false;
                    service.loadingFileName = "";
                }
            } else if ("com.teldelor.devro.ihabtawfik.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
                if (fileName != null && fileName.equals(service.loadingFileName)) {
                    // The cancelled load goes out under the same CANCELLED action that save
                    // cancellations use, told apart only by file name.
                    service.broadcastCancelled(fileName);
                    service.loading = false;
                    service.loadingFileName = "";
                }
            } else if ("com.teldelor.devro.ihabtawfik.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
                if (fileName != null && fileName.equals(service.loadingFileName)) {
                    service.broadcastError();
                    service.loading = false;
                    service.loadingFileName = "";
                }
            }
        }
    }
}

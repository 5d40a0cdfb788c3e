/*
 * Two threads share the volatile fields: onStartCommand runs on the main thread and raises
 * cancelled for a CANCEL naming the uri in progress, while onHandleIntent runs the downloads on
 * the IntentService worker. A download first requires status 200 and an acceptable MIME type, then
 * broadcasts DOWNLOADING and streams into the file, checking the flag after every read. It then
 * ends with DOWNLOADED, CANCELLED or ERROR, each carrying the uri and the path taken from the
 * request.
 */
package com.teldelor.devro.ihabtawfik;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Fetches EXTRA_FROM_URI over HTTP into EXTRA_TO_PATH, one download at a time, and reports
 * DOWNLOADING, then DOWNLOADED, CANCELLED or ERROR. A response of one of the unacceptable MIME
 * types is refused. An existing file at the path is replaced once the transfer starts; a cancelled or
 * failed transfer leaves no file.
 */
public class FileDownloader extends IntentService {

    public static final String ACTION_CANCEL = "com.teldelor.devro.ihabtawfik.FileDownloader.action.CANCEL";

    public static final String BROADCAST_DOWNLOADING = "com.teldelor.devro.ihabtawfik.FileDownloader.broadcast.DOWNLOADING";
    public static final String BROADCAST_DOWNLOADED = "com.teldelor.devro.ihabtawfik.FileDownloader.broadcast.DOWNLOADED";
    public static final String BROADCAST_CANCELLED = "com.teldelor.devro.ihabtawfik.FileDownloader.broadcast.CANCELLED";
    public static final String BROADCAST_ERROR = "com.teldelor.devro.ihabtawfik.FileDownloader.broadcast.ERROR";

    /**
     * The uri being fetched on the worker thread, and whether a CANCEL for it has arrived.
     */
    private volatile String downloadingUri;
    /**
     * Cleared at the start of every download, so a CANCEL that arrived earlier cannot stop a later
     * one.
     */
    private volatile boolean cancelled;

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * A CANCEL acts here, on the main thread, as it arrives, so the running download sees it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The CANCEL intent still goes to super and is queued like any other; onHandleIntent then
        // skips it.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            String uri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
            // Compared only with the uri being fetched now; a CANCEL for a uri still waiting in
            // the queue matches nothing and is dropped.
            if (uri != null && uri.equals(downloadingUri)) {
                cancelled = true;
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        final String fromUri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
        final String toPath = intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH);
        final File file = new File(toPath);
        // Cleared before the uri is published: in the other order a CANCEL arriving between the
        // two steps would set the flag and then be wiped out.
        cancelled = false;
        downloadingUri = fromUri;
        HttpURLConnection connection = null;
        // Set just before the output file is opened, so an error before that leaves any existing
        // file at the path untouched.
        boolean writing = false;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            String accept = intent.getStringExtra(AudioCacheService.EXTRA_ACCEPT_HEADER);
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            // getResponseCode sends the request; any code but 200, 206 or 404 for example, becomes
            // an IOException carrying the code and message.
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
            }
            String contentType = connection.getContentType();
            // Drops the parameters and the case, so "text/html; charset=utf-8" is matched as
            // "text/html"; a missing Content-Type is matched as the empty string.
            String mimeType = contentType == null ? "" : contentType.split(";")[0].trim().toLowerCase(Locale.ROOT);
            ArrayList<String> unacceptable = intent.getStringArrayListExtra(AudioCacheService.EXTRA_UNACCEPTABLE_MIME_TYPES);
            // Refused before DOWNLOADING is broadcast and before the file is touched.
            if (unacceptable != null && unacceptable.contains(mimeType)) {
                throw new IOException("unacceptable MIME type " + mimeType);
            }
            broadcast(BROADCAST_DOWNLOADING, fromUri, toPath);
            writing = true;
            // FileOutputStream truncates an existing file as it opens, which is why writing was
            // set first.
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                // The loop stops at end of stream, where read answers -1, or at the first read
                // that returns after a CANCEL; that chunk is not written, and a read that is
                // blocked waiting for data sees the flag only once it returns.
                for (int count = in.read(buffer); count >= 0 && !cancelled; count = in.read(buffer)) {
                    out.write(buffer, 0, count);
                }
            }
            // Both streams are closed here, so delete removes the partial file.
            if (cancelled) {
                file.delete();
                broadcast(BROADCAST_CANCELLED, fromUri, toPath);
            } else {
                Intent downloaded = broadcastIntent(BROADCAST_DOWNLOADED, fromUri, toPath);
                // Only DOWNLOADED carries EXTRA_AUTOPLAY, copied from the request with false as
                // its default.
                downloaded.putExtra(AudioCacheService.EXTRA_AUTOPLAY, intent.getBooleanExtra(AudioCacheService.EXTRA_AUTOPLAY, false));
                sendBroadcast(downloaded);
            }
        } catch (IOException | RuntimeException exc) {
            if (writing) {
                file.delete();
            }
            Intent error = broadcastIntent(BROADCAST_ERROR, fromUri, toPath);
            // String.valueOf turns a null message into the text "null" rather than a null extra.
            error.putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, String.valueOf(exc.getMessage()));
            sendBroadcast(error);
        } finally {
            // Cleared on every path, so a CANCEL for this uri arriving afterwards is ignored.
            downloadingUri = null;
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private Intent broadcastIntent(String action, String fromUri, String toPath) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.EXTRA_FROM_URI, fromUri);
        intent.putExtra(AudioCacheService.EXTRA_TO_PATH, toPath);
        return intent;
    }

    private void broadcast(String action, String fromUri, String toPath) {
        sendBroadcast(broadcastIntent(action, fromUri, toPath));
    }
}

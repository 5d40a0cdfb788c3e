/*
 * Each test starts AudioCacheService with an intent, lets the host run whatever services it
 * starts, then checks three things: the cache service's own broadcasts, reduced to the last
 * segment of their actions, the state of its store, and the files on disk. The local server has
 * three kinds of path: page.mp3 answers as an HTML page, slow.mp3 stalls halfway until released,
 * and any other path returns a body naming the path and the request count. Since only that last
 * kind is counted, the counter tells how many real fetches happened and each body tells which
 * fetch wrote the file.
 */
package com.teldelor.devro.ihabtawfik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The audio cache: AudioCacheService started and driven as Android does, with the services that it
 * starts run by the host and the files served over HTTP on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    private final ServiceShell host = new ServiceShell();
    private final Application app = host.application;
    /**
     * Counts only requests for ordinary paths, not page.mp3 or slow.mp3, and is written into each
     * body.
     */
    private final AtomicInteger requests = new AtomicInteger();
    /**
     * Holds the slow path between its two halves; released by cancelStopsARunningDownload and
     * again in stop().
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private HttpServer server;

    @Before
    public void serve() throws IOException {
        // Port 0 lets the system pick a free port, which uri() reads back from getAddress.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A cached pool lets a stalled slow.mp3 handler block without holding up other requests.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // The Content-Type has parameters, which the downloader strips before matching
            // "text/html".
            if (path.equals("/page.mp3")) {
                respond(exchange, "text/html; charset=utf-8", body(path));
            } else if (path.equals("/slow.mp3")) {
                exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
                // A length of 0 makes HttpServer send a chunked body, so the client keeps reading
                // until the stream ends.
                exchange.sendResponseHeaders(200, 0);
                try (OutputStream out = exchange.getResponseBody()) {
                    // The first 1000 bytes are flushed so the client gets past the headers,
                    // reports DOWNLOADING and then waits in read for the rest.
                    out.write(new byte[1000]);
                    out.flush();
                    // Waits at most 20 seconds, so a test that never releases it does not hang the
                    // handler for good.
                    release.await(20, TimeUnit.SECONDS);
                    out.write(new byte[1000]);
                } catch (InterruptedException | IOException exc) {
                    // the client went away
                }
            } else {
                // Incremented before the body is built, so the first ordinary request answers
                // "/one.mp3 #1".
                requests.incrementAndGet();
                respond(exchange, "audio/mpeg", body(path));
            }
        });
        server.start();
    }

    @After
    public void stop() {
        // Released before the server stops so a slow handler still waiting can end.
        release.countDown();
        server.stop(0);
    }

    /**
     * What the server answers for a path: it changes with every request, so a fetch shows.
     */
    private byte[] body(String path) {
        // Uses the current count: the third counted request, to /one.mp3, answers "/one.mp3 #3".
        return (path + " #" + requests.get()).getBytes(StandardCharsets.UTF_8);
    }

    private static void respond(HttpExchange exchange, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private String uri(String name) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
    }

    private Intent command(String action) {
        return new Intent(action).setClass(app, AudioCacheService.class);
    }

    /**
     * Starts the service with the intent, lets the work settle and answers the broadcasts of the
     * cache service sent meanwhile.
     */
    private List<Intent> run(Intent intent) throws Exception {
        // Cleared first so only broadcasts caused by this intent come back.
        shadowOf(app).clearBroadcastIntents();
        app.startService(intent);
        host.settle();
        return sent();
    }

    private List<Intent> sent() {
        List<Intent> sent = new ArrayList<>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            // The worker services' actions contain .FileDownloader.broadcast.,
            // .AudioCacheSaver.broadcast. or .AudioCacheLoader.broadcast., never
            // .AudioCache.broadcast., so only what AudioCacheService itself sends is kept.
            if (intent.getAction().contains(".AudioCache.broadcast.")) {
                sent.add(intent);
            }
        }
        return sent;
    }

    private static List<String> actions(List<Intent> sent) {
        List<String> actions = new ArrayList<>();
        for (Intent intent : sent) {
            // Keeps the text after the last dot, e.g. "STATUS_CHANGE" or "DOWNLOADED".
            actions.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
        }
        return actions;
    }

    private List<Intent> download(String uri, boolean overwrite) throws Exception {
        return run(command(AudioCacheService.ACTION_DOWNLOAD).putExtra(AudioCacheService.EXTRA_FROM_URI, uri)
                .putExtra(AudioCacheService.EXTRA_OVERWRITE, overwrite));
    }

    private static String read(String path) throws IOException {
        return new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8);
    }

    private AudioCacheService service() {
        // Looked up on every call, so after the service is destroyed and started again this
        // returns the new instance.
        return (AudioCacheService) host.live.get(AudioCacheService.class.getName()).get();
    }

    private List<Intent> cacheFile(String action, String fileName) throws Exception {
        return run(command(action).putExtra(AudioCacheService.EXTRA_FILENAME, fileName));
    }

    @Test
    public void downloadsIntoTheCacheAndAnswersFromIt() throws Exception {
        for (String name : Arrays.asList("one.mp3", "two.mp3")) {
            List<Intent> sent = download(uri(name), false);
            // Each fetch gives the QUEUED and DOWNLOADING status changes, the DOWNLOADING relay,
            // the DOWNLOADED status change, then DOWNLOADED itself, whose path is the item's path.
            assertEquals(Arrays.asList("STATUS_CHANGE", "STATUS_CHANGE", "DOWNLOADING", "STATUS_CHANGE", "DOWNLOADED"), actions(sent));
            Intent downloaded = sent.get(4);
            assertEquals(uri(name), downloaded.getStringExtra(AudioCacheService.EXTRA_FROM_URI));
            String path = downloaded.getStringExtra(AudioCacheService.EXTRA_TO_PATH);
            assertEquals(service().getItemPath(uri(name)), path);
            assertTrue(service().isCached(uri(name)));
            assertEquals(CacheStatus.DOWNLOADED, service().getItemStatus(uri(name)));
            // The body names the request count, so the file holds this fetch's answer: "/one.mp3
            // #1", then "/two.mp3 #2".
            assertEquals("/" + name + " #" + requests.get(), read(path));
        }
        String one = uri("one.mp3");
        // Without overwrite a cached uri is not fetched: one status change, to READY, then
        // ALREADY_IN_CACHE, and the count stays 2.
        assertEquals(Arrays.asList("STATUS_CHANGE", "ALREADY_IN_CACHE"), actions(download(one, false)));
        assertEquals(CacheStatus.READY, service().getItemStatus(one));
        assertEquals(2, requests.get());

        // With overwrite the uri is fetched again as the third request and its file now holds
        // "/one.mp3 #3".
        assertEquals("DOWNLOADED", actions(download(one, true)).get(4));
        assertEquals(3, requests.get());
        assertEquals("/one.mp3 #3", read(service().getItemPath(one)));
    }

    @Test
    public void statusChangesAreBroadcastAndAnEmptyUriIsRefused() throws Exception {
        String uri = uri("one.mp3");
        List<String> statuses = new ArrayList<>();
        for (Intent intent : download(uri, false)) {
            if (intent.getAction().equals(AudioCacheService.BROADCAST_STATUS_CHANGE)) {
                assertEquals(uri, intent.getStringExtra(AudioCacheService.EXTRA_FILE));
                statuses.add(intent.getStringExtra(AudioCacheService.EXTRA_STATUS));
            }
        }
        // Every STATUS_CHANGE names the uri in EXTRA_FILE and the new status by its name.
        assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses);

        // The direct calls refuse an empty uri, and a DOWNLOAD with no uri sends nothing at all.
        assertFalse(service().startDownload("", false, false));
        assertFalse(service().deleteItem(""));
        assertEquals(Arrays.asList(), actions(run(command(AudioCacheService.ACTION_DOWNLOAD))));
    }

    @Test
    public void anHtmlResponseIsRefused() throws Exception {
        String uri = uri("page.mp3");
        List<Intent> sent = download(uri, false);
        // No DOWNLOADING comes: the MIME check fails before the downloader announces it or opens
        // the file, so no file exists afterwards.
        assertEquals(Arrays.asList("STATUS_CHANGE", "STATUS_CHANGE", "ERROR"), actions(sent));
        Intent error = sent.get(2);
        assertEquals(uri, error.getStringExtra(AudioCacheService.EXTRA_FILE));
        // The message is the downloader's refusal text, which names the stripped MIME type.
        assertTrue(error.getStringExtra(AudioCacheService.EXTRA_ERROR_MESSAGE).contains("text/html"));
        assertEquals(CacheStatus.ERROR, service().getItemStatus(uri));
        assertFalse(service().isCached(uri));
        assertFalse(new File(service().getItemPath(uri)).exists());
    }

    @Test
    public void cancelStopsARunningDownload() throws Exception {
        String uri = uri("slow.mp3");
        // Started directly rather than through run, so the test can act while the download is
        // still stalled.
        app.startService(command(AudioCacheService.ACTION_DOWNLOAD).putExtra(AudioCacheService.EXTRA_FROM_URI, uri));
        // DOWNLOADING means the first 1000 bytes arrived and the downloader now waits in read.
        host.await(() -> service().getItemStatus(uri) == CacheStatus.DOWNLOADING);
        service().cancelDownload(uri);
        host.deliver();
        // Released only after the CANCEL was delivered, so the waiting read returns with the
        // second half, the loop sees the flag and stops without writing it.
        release.countDown();
        host.settle();
        assertEquals(CacheStatus.CANCELLED, service().getItemStatus(uri));
        assertFalse(service().isCached(uri));
        // The partial file was deleted along with the cancel.
        assertFalse(new File(service().getItemPath(uri)).exists());
    }

    @Test
    public void deleteRemovesTheCachedFile() throws Exception {
        String uri = uri("one.mp3");
        download(uri, false);
        String path = service().getItemPath(uri);
        shadowOf(app).clearBroadcastIntents();
        // Not through run: the test waits until DELETED shows up among the broadcasts.
        app.startService(command(AudioCacheService.ACTION_DELETE).putExtra(AudioCacheService.EXTRA_FROM_URI, uri));
        host.await(() -> actions(sent()).contains("DELETED"));
        // DELETED is the last of the cache's broadcasts and carries the uri and the path removed.
        Intent deleted = sent().get(sent().size() - 1);
        assertEquals(uri, deleted.getStringExtra(AudioCacheService.EXTRA_FROM_URI));
        assertEquals(path, deleted.getStringExtra(AudioCacheService.EXTRA_TO_PATH));
        assertFalse(new File(path).exists());
        assertFalse(service().isCached(uri));
        assertEquals(CacheStatus.READY, service().getItemStatus(uri));
        // A second delete of the now uncached uri is refused at once.
        assertFalse(service().deleteItem(uri));
    }

    @Test
    public void aLoadedMapReplacesTheCurrentOne() throws Exception {
        String uri = uri("one.mp3");
        download(uri, false);
        // Without EXTRA_FILENAME the save uses DEFAULT_CACHE_FILENAME, which the reply names.
        List<Intent> saved = run(command(AudioCacheService.ACTION_SAVE_CACHE));
        assertEquals(Arrays.asList("SAVED"), actions(saved));
        assertEquals(AudioCacheService.DEFAULT_CACHE_FILENAME, saved.get(0).getStringExtra(AudioCacheService.EXTRA_FILENAME));

        // Both changes come after the save, to an existing item and to a new uri, so loading the
        // file must undo them.
        service().setItemPosition(uri, 7);
        service().setItemStatus(uri("other.mp3"), CacheStatus.QUEUED);
        assertEquals(Arrays.asList("LOADED"), actions(cacheFile(AudioCacheService.ACTION_LOAD_CACHE, AudioCacheService.DEFAULT_CACHE_FILENAME)));
        assertTrue(service().isCached(uri));
        // Position 0 again: the loaded map holds the values as saved, not as changed afterwards.
        assertEquals(0, service().getItem(uri).position);
        assertFalse(service().hasItem(uri("other.mp3")));
        // the loaded map reports its status changes too
        service().setItemStatus(uri, CacheStatus.READY);
        // sent() still holds LOADED at index 0; the status change right after it shows the
        // listener was set on the new map.
        assertEquals(Arrays.asList("STATUS_CHANGE"), actions(sent().subList(1, 2)));

        // A missing file answers ERROR and the current map stays in place.
        assertEquals(Arrays.asList("ERROR"), actions(cacheFile(AudioCacheService.ACTION_LOAD_CACHE, "missing.cache")));
        assertTrue(service().isCached(uri));
    }

    @Test
    public void queueLoadSavesTheLoadedMapThenLoadsTheOther() throws Exception {
        String uri = uri("one.mp3");
        download(uri, false);
        service().setItemPosition(uri, 7);
        cacheFile(AudioCacheService.ACTION_SAVE_CACHE, "second.cache");
        cacheFile(AudioCacheService.ACTION_SAVE_CACHE, "first.cache");
        // Both files hold position 7; loading first.cache makes it the file of the map in use.
        cacheFile(AudioCacheService.ACTION_LOAD_CACHE, "first.cache");

        // Changed in memory only, not yet saved to first.cache.
        service().setItemPosition(uri, 9);
        shadowOf(app).clearBroadcastIntents();
        service().queueLoad("second.cache");
        host.settle();
        // queueLoad first saves the map in use to first.cache, then loads second.cache.
        assertEquals(Arrays.asList("SAVED", "LOADED"), actions(sent()));
        assertEquals("second.cache", sent().get(1).getStringExtra(AudioCacheService.EXTRA_FILENAME));
        // 7 comes from second.cache.
        assertEquals(7, service().getItem(uri).position);

        cacheFile(AudioCacheService.ACTION_LOAD_CACHE, "first.cache");
        // Loading first.cache again shows the 9 was saved into it before the switch.
        assertEquals(9, service().getItem(uri).position);
    }

    @Test
    public void destroyingTheServiceSavesTheLoadedMap() throws Exception {
        String uri = uri("one.mp3");
        download(uri, false);
        cacheFile(AudioCacheService.ACTION_SAVE_CACHE, "kept.cache");
        cacheFile(AudioCacheService.ACTION_LOAD_CACHE, "kept.cache");
        service().setItemPosition(uri, 11);
        // Destroying the service saves the map it loaded from kept.cache, position 11 included,
        // back into that file.
        host.live.remove(AudioCacheService.class.getName()).destroy();
        host.settle();

        // This command starts a fresh service, which reads kept.cache back with the change made
        // before destroy.
        cacheFile(AudioCacheService.ACTION_LOAD_CACHE, "kept.cache");
        assertEquals(11, service().getItem(uri).position);
        assertTrue(service().isCached(uri));
    }

    @Test
    public void aBoundClientReachesTheStore() throws Exception {
        String uri = uri("one.mp3");
        download(uri, false);
        AudioCacheService service = service();
        // onBind answers a ServiceBinder whose getService returns this same service, used here
        // only through AudioCacheStore.
        AudioCacheStore store = ((ServiceBinder) service.onBind(command(AudioCacheService.ACTION_START))).getService();
        assertSame(service, store);
        assertTrue(store.isCached(uri));
        // getItem hands out the stored item, so fields read through the store match the service.
        assertEquals(service.getItemPath(uri), store.getItem(uri).path);
        // A write through the store lands in the map the service reads.
        store.setItemPosition(uri, 5);
        assertEquals(5, service.getItem(uri).position);
    }
}

/*
 * Tests the download cache, AudioCacheService, through the same intents and binder the screens
 * use. ServiceHost creates each of the five cache services once and hands it the intents started,
 * and a loopback HttpServer serves the tracks. Downloads, loads and saves finish off the test
 * thread, so tests wait on the broadcasts that BroadcastLog records. Most tests bind, select a
 * cache file, start intents and then await the matching broadcast before checking items, files and
 * requests.
 */
package com.garlevel.matrood;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;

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
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The download cache run as the host runs it: intents and the binder reach the real
 * AudioCacheService, and every service it starts is created once and handed its intents in turn.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest extends ServiceHost {
    /**
     * Prefixes for the service's actions, its broadcasts and intent extra keys; full names are
     * built by concatenation.
     */
    private static final String ACTION = "com.garlevel.matrood.AudioCache.action.";
    private static final String BROADCAST = "com.garlevel.matrood.AudioCache.broadcast.";
    private static final String EXTRA = "com.garlevel.matrood.extra.";
    private static final List<Class<? extends Service>> CACHE_SERVICES = Arrays.asList(AudioCacheService.class,
            FileDownloader.class, AudioCacheLoader.class, AudioCacheSaver.class, AudioCacheUpdater.class);
    /**
     * 100 000 bytes, filled with 7 in setUp, so a downloaded file can be compared byte for byte
     * with what was served.
     */
    private static final byte[] TRACK = new byte[100_000];

    private BroadcastLog log;
    /**
     * Counted down once the slow response has sent its first half.
     */
    private final CountDownLatch slowStarted = new CountDownLatch(1);
    /**
     * Lets the slow response send its second half; tearDown counts it down so a stalled handler
     * thread is not left waiting.
     */
    private final CountDownLatch slowRelease = new CountDownLatch(1);
    /**
     * Each entry is the path and the Accept header. The handler adds under a lock because it runs
     * on the server's threads.
     */
    private final List<String> requests = new ArrayList<>();
    private HttpServer server;

    public AudioCacheServiceTest() {
        super(CACHE_SERVICES);
    }

    @Before
    public void setUp() throws IOException {
        Arrays.fill(TRACK, (byte) 7);
        // The seven broadcasts the tests wait on or count, prefixed below into full action names.
        String[] actions = {"DOWNLOADED", "DELETED", "ALREADY_IN_CACHE", "ERROR", "SAVED", "LOADED", "STATUS_CHANGE"};
        for (int i = 0; i < actions.length; i++)
            actions[i] = BROADCAST + actions[i];
        log = new BroadcastLog(app, actions);

        server = LoopbackServer.start();
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            synchronized (requests) {
                requests.add(path + " " + exchange.getRequestHeaders().getFirst("Accept"));
            }
            // Answers with HTML so a download of this path must fail on its content type.
            if (path.endsWith("page.mp3")) {
                answer(exchange, "text/html; charset=utf-8", "<html><body>Not here</body></html>".getBytes());
                return;
            }
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            // The full length is declared up front, so a stalled slow response is a partial body
            // and not a short one.
            exchange.sendResponseHeaders(200, TRACK.length);
            try (OutputStream out = exchange.getResponseBody()) {
                // Sends the first half and flushes it so the client sees progress, signals
                // slowStarted, then waits up to 10 s for slowRelease before sending the rest.
                if (path.endsWith("slow.mp3")) {
                    out.write(TRACK, 0, TRACK.length / 2);
                    out.flush();
                    slowStarted.countDown();
                    slowRelease.await(10, TimeUnit.SECONDS);
                    out.write(TRACK, TRACK.length / 2, TRACK.length - TRACK.length / 2);
                } else
                    out.write(TRACK);
            } catch (InterruptedException | IOException e) {
                // the client went away
            }
        });
    }

    @After
    public void tearDown() {
        // Releases any stalled response before the server stops.
        slowRelease.countDown();
        endProcess("audio_cache.dat", "other.dat", "keep.dat", "rules.dat");
        // Stops the server with no delay for exchanges still open.
        server.stop(0);
        deleteDownloads();
    }

    private static void answer(HttpExchange exchange, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private String url(String path) {
        return LoopbackServer.address(server) + path;
    }

    /**
     * startService only records the intent. deliver hands it to the service, and idling the main
     * looper runs what the service posts, such as broadcasts.
     */
    private void start(Intent intent) {
        app.startService(intent);
        deliver();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * An explicit intent to AudioCacheService carrying the prefixed action.
     */
    private Intent command(String action) {
        return new Intent(ACTION + action, null, app, AudioCacheService.class);
    }

    private Intent download(String url) {
        return command("DOWNLOAD").putExtra(EXTRA + "FROM_URI", url);
    }

    /** Starts the service with START and binds to it, as the audio screens do. */
    private AudioCacheService bind() {
        // START first, so the service is created and started before it is bound.
        start(command("START"));
        Service service = service(AudioCacheService.class).get();
        // The binder's service reference gives the very service instance that receives the started
        // intents.
        return (AudioCacheService) ((ServiceBinder<?>) service.onBind(command("START"))).service.get();
    }

    /**
     * Every broadcast of the action recorded since the last clear.
     */
    private List<Intent> received(String action) {
        return log.all(BROADCAST + action);
    }

    /**
     * Counts the started intents aimed at the class. Intents with no component are skipped.
     */
    private int startedCount(Class<?> type) {
        int count = 0;
        for (Intent intent : started)
            if (intent.getComponent() != null && type.getName().equals(intent.getComponent().getClassName())) count++;
        return count;
    }

    /**
     * Waits for both the DOWNLOADED state and the SAVED broadcast, since the cache is saved after
     * the download ends.
     */
    private AudioCacheService downloaded(String file, String url) throws InterruptedException {
        AudioCacheService cache = bind();
        cache.selectFile(file);
        start(download(url));
        await(() -> cache.getItem(url).state == CacheItem.CacheState.DOWNLOADED && !received("SAVED").isEmpty());
        return cache;
    }

    /** The process ends: services and the registry of cache maps are gone. */
    private void restart(String... files) {
        // After this, services and the registry of cache maps start fresh.
        endProcess(files);
        // Clears the log so counts restart, and the queue of started services is drained below so
        // old intents do not reach the new services.
        log.clear();
        while (shadowOf(app).getNextStartedService() != null) ;
    }

    @Test
    public void downloadEndsWithTheFileOnDiskAndTheCacheSaved() throws Exception {
        String url = url("/track.mp3");
        AudioCacheService cache = bind();
        cache.selectFile("audio_cache.dat");
        // An explicit intent aimed at the player by class name. Its pending intent is sent when
        // autoplay is asked for.
        Intent play = new Intent("com.garlevel.matrood.audio.action.PLAY").setClassName(app, "com.garlevel.matrood.Player");
        start(download(url).putExtra(EXTRA + "AUTOPLAY", true)
                .putExtra(EXTRA + "AUTOPLAY_INTENT", PendingIntent.getService(app, 1, play, PendingIntent.FLAG_IMMUTABLE)));
        // SAVED is awaited because the save comes last, after the download and the autoplay.
        await(() -> !received("SAVED").isEmpty());

        CacheItem item = cache.getItem(url);
        assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
        // A finished download is pinned.
        assertTrue(item.pinned);
        assertArrayEquals(TRACK, Files.readAllBytes(new File(item.filePath).toPath()));
        assertEquals(Arrays.asList("/track.mp3 audio/*"), requests);
        assertEquals(item.filePath, received("DOWNLOADED").get(0).getStringExtra(EXTRA + "TO_PATH"));
        assertTrue(started.stream().anyMatch(intent -> play.getAction().equals(intent.getAction())));
        // The service leaves the foreground once no download is running.
        assertTrue(shadowOf(cache).isForegroundStopped());
        // A fresh load of the file from disk already holds the URL.
        assertTrue(AudioCacheMap.load(app, "audio_cache.dat").isInCache(url));

        // A second download of a cached URL is answered with ALREADY_IN_CACHE and makes no new
        // request.
        start(download(url));
        assertEquals(url, received("ALREADY_IN_CACHE").get(0).getStringExtra(EXTRA + "FROM_URI"));
        assertEquals(1, requests.size());
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void downloadForACacheFileLeftMeanwhileIsRecordedInThatFile() throws Exception {
        String url = url("/track.mp3");
        AudioCacheService cache = bind();
        // The download is enqueued while other.dat is selected, and the selection moves to
        // audio_cache.dat before it ends.
        cache.selectFile("other.dat");
        cache.enqueueDownload(url, false, false, null);
        cache.selectFile("audio_cache.dat");
        await(() -> !received("DOWNLOADED").isEmpty());

        // One updater is started to write the result into the file that was left.
        assertEquals(1, startedCount(AudioCacheUpdater.class));
        // The result is not tracked in the file selected now.
        assertFalse(cache.isTracked(url));
        assertTrue(shadowOf(cache).isForegroundStopped());
        assertTrue(AudioCacheMap.load(app, "other.dat").isInCache(url));
        // Selecting other.dat again shows the item as downloaded.
        cache.selectFile("other.dat");
        assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getItem(url).state);
    }

    @Test
    public void cancelStopsAQueuedAndARunningDownload() throws Exception {
        String slow = url("/slow.mp3");
        String queued = url("/track.mp3");
        AudioCacheService cache = bind();
        cache.selectFile("audio_cache.dat");
        start(download(slow));
        // Waits until the first half is sent and the item is DOWNLOADING, so the cancel hits a
        // running download.
        await(() -> slowStarted.getCount() == 0 && cache.getItem(slow).state == CacheItem.CacheState.DOWNLOADING);
        // The second download waits behind the running one as QUEUED.
        start(download(queued));
        assertEquals(CacheItem.CacheState.QUEUED, cache.getItem(queued).state);

        // The queued download is cancelled before it starts, then the running one.
        cache.cancelDownload(queued);
        cache.cancelDownload(slow);
        // Hands over any intents the cancels started.
        deliver();
        // Lets the blocked response finish so the download can see the cancel.
        slowRelease.countDown();
        await(() -> cache.getItem(slow).state == CacheItem.CacheState.CANCELLED
                && cache.getItem(queued).state == CacheItem.CacheState.CANCELLED);

        // The queued download never reached the server.
        assertEquals(1, requests.size());
        assertFalse(new File(cache.getFilePath(slow)).exists());
        // Neither the finished file nor its .part file is left on disk.
        assertFalse(new File(cache.getFilePath(slow) + ".part").exists());
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void htmlAnswerOrUnreachableUrlEndsInError() throws Exception {
        String page = url("/page.mp3");
        // Binds a free port and closes it below, so a connection to that address is refused.
        ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        String unreachable = "http://" + closed.getInetAddress().getHostAddress() + ":" + closed.getLocalPort() + "/a.mp3";
        closed.close();
        AudioCacheService cache = bind();
        cache.selectFile("audio_cache.dat");
        start(download(page));
        start(download(unreachable));
        await(() -> cache.getItem(page).state == CacheItem.CacheState.ERROR
                && cache.getItem(unreachable).state == CacheItem.CacheState.ERROR);

        // A failed download is not pinned and leaves no file.
        assertFalse(cache.getItem(page).pinned);
        assertFalse(new File(cache.getFilePath(page)).exists());
        // The ERROR broadcast's FILE extra names the text/html type that was refused.
        assertTrue(received("ERROR").stream().anyMatch(intent -> intent.getStringExtra(EXTRA + "FILE").contains("text/html")));
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void deleteRemovesTheDownloadedFile() throws Exception {
        String url = url("/track.mp3");
        AudioCacheService cache = downloaded("audio_cache.dat", url);
        String path = cache.getFilePath(url);
        start(command("DELETE").putExtra(EXTRA + "FROM_URI", url));
        await(() -> !received("DELETED").isEmpty());

        assertFalse(new File(path).exists());
        assertEquals(path, received("DELETED").get(0).getStringExtra(EXTRA + "TO_PATH"));
        assertFalse(cache.isInCache(url));
        // After deleting, the item stays tracked as READY.
        assertEquals(CacheItem.CacheState.READY, cache.getItem(url).state);
    }

    @Test
    public void cacheSurvivesASaveAndALoadAndIsMergedIntoTheSharedOne() throws Exception {
        AudioCacheService cache = bind();
        cache.selectFile("keep.dat");
        await(() -> !received("ERROR").isEmpty()); // no file yet: the load ends before the save starts
        // a is downloaded, paused and at 4200. b is only queued.
        cache.setDownloaded("a", true);
        cache.setItemState("a", CacheItem.CacheState.PAUSED);
        cache.setProgress("a", 4200);
        cache.setItemState("b", CacheItem.CacheState.QUEUED);
        // An explicit save to the file the restart keeps.
        start(command("SAVE_CACHE").putExtra(EXTRA + "FILENAME", "keep.dat"));
        await(() -> !received("SAVED").isEmpty());
        restart("keep.dat");

        AudioCacheService next = bind();
        next.setItemState("c", CacheItem.CacheState.QUEUED); // tracked before a file is selected
        next.selectFile("keep.dat");
        // Items loaded from the file are combined with c, which was tracked before the file was
        // selected.
        await(() -> !received("LOADED").isEmpty());
        CacheItem a = next.getItem("a");
        assertEquals(CacheItem.CacheState.PAUSED, a.state);
        assertTrue(a.pinned);
        assertEquals(4200, a.progress);
        assertEquals(CacheItem.CacheState.QUEUED, next.getItem("b").state);
        assertEquals(CacheItem.CacheState.QUEUED, next.getItem("c").state);

        // a reload from the file keeps what changed in memory since
        next.setItemState("a", CacheItem.CacheState.PLAYING);
        // Reloads the selected file without a restart.
        start(command("LOAD_CACHE"));
        await(() -> received("LOADED").size() == 2);
        // The in-memory state PLAYING wins over the PAUSED state in the file.
        assertEquals(CacheItem.CacheState.PLAYING, next.getItem("a").state);
        assertTrue(next.isInCache("a"));
        assertTrue(next.isTracked("b"));

        // a screen's own cache file is merged into the shared one and deleted
        restart("keep.dat");
        AudioCacheService shared = bind();
        shared.selectFile("audio_cache.dat");
        shared.setItemState("new", CacheItem.CacheState.PAUSED);
        shared.loadForMerge("keep.dat");
        // Waits both for the merge's load and for keep.dat to be deleted.
        await(() -> !received("LOADED").isEmpty() && !app.getFileStreamPath("keep.dat").exists());
        assertEquals("keep.dat", received("LOADED").get(0).getStringExtra(EXTRA + "FILENAME"));
        assertTrue(shared.isInCache("a"));
        // An item set in memory before the merge keeps its state.
        assertEquals(CacheItem.CacheState.PAUSED, shared.getItem("new").state);
        // The registry no longer holds the merged file, and the shared file maps to the bound
        // service's cache.
        assertNull(AudioCacheService.getCache("keep.dat"));
        assertEquals(AudioCacheService.getCache("audio_cache.dat"), shared.cache);
    }

    @Test
    public void stateChangesAreBroadcastAndMarkTheCacheUnsaved() throws Exception {
        AudioCacheService cache = bind();
        cache.selectFile("rules.dat");
        // There is no file yet, so the load ends in ERROR before any change is made.
        await(() -> !received("ERROR").isEmpty());
        cache.setItemState("k", CacheItem.CacheState.PLAYING);
        // Setting the same state again sends no second STATUS_CHANGE.
        cache.setItemState("k", CacheItem.CacheState.PLAYING);
        Intent onlyIfChanged = command("SAVE_CACHE").putExtra(EXTRA + "ONLY_IF_CHANGED", true);
        start(onlyIfChanged);
        await(() -> received("SAVED").size() == 1);
        assertEquals(1, received("STATUS_CHANGE").size());
        assertEquals("PLAYING", received("STATUS_CHANGE").get(0).getStringExtra(EXTRA + "STATUS"));

        // Nothing changed since the save, so no saver is started and the count stays at 1.
        start(onlyIfChanged);
        assertEquals(1, startedCount(AudioCacheSaver.class));
        // A progress change alone does not mark the cache unsaved.
        cache.setProgress("k", 10);
        start(onlyIfChanged);
        assertEquals(1, startedCount(AudioCacheSaver.class));

        // Waits 10 ms so the next change falls at a later clock time than the last save.
        Thread.sleep(10);
        cache.setItemState("k", CacheItem.CacheState.PAUSED);
        start(onlyIfChanged);
        await(() -> received("SAVED").size() == 2);
        // A fresh load from disk shows the saved PAUSED state.
        assertEquals(CacheItem.CacheState.PAUSED, AudioCacheMap.load(app, "rules.dat").getState("k"));
    }

    @Test
    public void mergeLoadsAreTriedOncePerFile() throws Exception {
        AudioCacheService cache = bind();
        cache.selectFile("audio_cache.dat");
        // Asks for a merge of the selected file itself and of a file that does not exist.
        cache.loadForMerge("audio_cache.dat");
        cache.loadForMerge("missing.dat");
        await(() -> received("ERROR").size() == 1);
        start(command("LOAD_CACHE"));
        await(() -> received("ERROR").size() == 2);
        // Loaders so far, counting the selection, the merge requests and the reload.
        assertEquals(3, startedCount(AudioCacheLoader.class));

        cache.loadForMerge("missing.dat");
        deliver();
        // A merge of a file already tried starts no loader, so the count stays at 3.
        assertEquals(3, startedCount(AudioCacheLoader.class));
    }
}

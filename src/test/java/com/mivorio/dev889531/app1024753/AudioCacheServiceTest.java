/*
 * Robolectric tests of the audio cache services against a local HTTP server on a random port.
 * setUp serves three paths: a full body of SIZE bytes, a short HTML page, and a slow body that
 * pauses partway until release is counted down. Each test starts AudioCacheService through
 * startCache and runs the services it starts with runNext. It drives their worker loopers with
 * idleWorker and waits for local broadcasts with await. Every recorded broadcast also carries the
 * download notification as it stood when that broadcast arrived. tearDown releases the slow
 * response, stops the server, destroys every started service and unregisters the shared map.
 */
package com.mivorio.dev889531.app1024753;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Prefix shared by every action and extra name the services use.
     */
    private static final String P = "com.mivorio.dev889531.app1024753.";
    /**
     * 2621440 bytes is 2.5 MiB, so a full download passes the 2 MiB mark that
     * downloadFetchesIntoCacheAndAutoplays checks.
     */
    private static final int SIZE = 2621440; // above the 2 MiB progress threshold
    /**
     * Every broadcast the recorder received, in arrival order and across all actions; tests clear
     * it when they loop.
     */
    private final List<Intent> got = new ArrayList<>();
    /**
     * Controllers for tearDown to destroy; a test that destroys one itself removes it from this
     * list first.
     */
    private final List<ServiceController<?>> started = new ArrayList<>();
    /**
     * Holds the slow response midway until counted down; tearDown counts it down so no server
     * thread waits the full ten seconds.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private Application app;
    /**
     * Ensures startCache registers the recorder only once, even when a test starts a second cache
     * service.
     */
    private boolean recording;
    private NotificationManager nm;
    private HttpServer server;
    private String base;

    @Before
    public void setUp() throws Exception {
        // Clearing the singleton gives each test a fresh LocalBroadcastManager with no receivers
        // left over from earlier tests.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        app = RuntimeEnvironment.getApplication();
        nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Port 0 lets the system choose a free port; base is built below from the port it chose.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A thread pool lets the slow handler block without holding up other requests such as
        // a.mp3.
        server.setExecutor(Executors.newCachedThreadPool());
        // Declares exactly SIZE bytes and sends zeros, so the saved file's length can be compared
        // with SIZE.
        server.createContext("/a.mp3", x -> { x.getResponseHeaders().add("Content-Type", "audio/mpeg"); x.sendResponseHeaders(200, SIZE); x.getResponseBody().write(new byte[SIZE]); x.close(); });
        // Status 200 with an HTML content type and a six-byte body; the test expects this download
        // to end in ERROR.
        server.createContext("/page.mp3", x -> { x.getResponseHeaders().add("Content-Type", "text/html; charset=utf-8"); x.sendResponseHeaders(200, 6); x.getResponseBody().write("<html>".getBytes()); x.close(); });
        // Declares 2*SIZE bytes but first writes SIZE-100000, which is 2521440 bytes and past 2
        // MiB, so progress is broadcast. It then waits up to ten seconds for release before
        // writing the remaining SIZE+100000.
        server.createContext("/slow.mp3", x -> {
            x.getResponseHeaders().add("Content-Type", "audio/mpeg");
            x.sendResponseHeaders(200, 2 * SIZE);
            try (OutputStream out = x.getResponseBody()) {
                out.write(new byte[SIZE - 100000]);
                out.flush();
                release.await(10, TimeUnit.SECONDS);
                out.write(new byte[SIZE + 100000]);
            } catch (Exception e) {
                // the client stopped reading
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    @After
    public void tearDown() {
        release.countDown();
        server.stop(0);
        for (ServiceController<?> c : started) c.destroy();
        // Unregisters the audio_cache.dat map so the static registry does not carry state into the
        // next test.
        AudioCacheService.registerMap("audio_cache.dat", null);
    }

    // The cache service as the app starts it; the recorder is registered after its receivers.
    private AudioCacheService startCache(Intent intent) {
        // Only create runs here; the start command comes after the recorder is registered, so no
        // broadcast from it is missed.
        ServiceController<AudioCacheService> c = Robolectric.buildService(AudioCacheService.class, intent).create();
        started.add(c);
        if (!recording) {
            recording = true;
            IntentFilter f = new IntentFilter();
            for (String a : new String[] {"AudioCache.broadcast.DOWNLOADED", "AudioCache.broadcast.ALREADY_IN_CACHE", "AudioCache.broadcast.DELETED",
                    "AudioCache.broadcast.ERROR", "AudioCache.broadcast.SAVED", "FileDownloader.broadcast.PROGRESS", "FileDownloader.broadcast.CANCELLED",
                    "AudioCacheUpdater.broadcast.SAVED"}) f.addAction(P + a);
            f.addCategory(Intent.CATEGORY_DEFAULT);
            LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent i) {
                    i.putExtra("note", shadowOf(nm).getNotification(R.id.audio_download_notification));
                    got.add(i);
                }
            }, f);
        }
        // A null intent gives a bare service with no start command; tests then call its methods
        // directly.
        if (intent != null) c.startCommand(0, 1);
        return c.get();
    }

    /**
     * Builds an AudioCache action intent that carries the uri as FROM_URI.
     */
    private static Intent cacheIntent(String action, String uri) {
        return new Intent(P + "AudioCache.action." + action).putExtra(P + "extra.FROM_URI", uri);
    }

    // The next service the code under test started, run the way the system would.
    private <T extends IntentService> ServiceController<T> runNext(Class<T> type) {
        // Takes the next queued startService intent and checks that it targets the expected class
        // before running it.
        Intent next = shadowOf(app).getNextStartedService();
        assertEquals(type.getName(), next.getComponent().getClassName());
        // Each call builds a new service instance. Tests that need more commands on the same
        // instance call withIntent on the controller instead.
        ServiceController<T> c = Robolectric.buildService(type, next).create().startCommand(0, 1);
        started.add(c);
        return c;
    }

    /**
     * An IntentService runs commands on its own looper, read here by reflection. Idling that
     * looper runs the queued work, and idling the main looper then delivers the broadcasts the
     * work sent.
     */
    private static void idleWorker(IntentService service) {
        shadowOf((Looper) ReflectionHelpers.getField(service, "mServiceLooper")).idle();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Filters the recorded broadcasts by full action, keeping arrival order.
     */
    private List<Intent> got(String action) {
        List<Intent> list = new ArrayList<>();
        for (Intent i : got) if (i.getAction().equals(P + action)) list.add(i);
        return list;
    }

    /**
     * Polls up to 1000 times, 10 ms apart, which is about ten seconds. Each round idles the main
     * looper so broadcasts sent from other threads are delivered. It fails with the action as
     * message if none arrives, and otherwise returns the first.
     */
    private Intent await(String action) throws InterruptedException {
        for (int n = 0; n < 1000 && got(action).isEmpty(); n++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertFalse(action, got(action).isEmpty());
        return got(action).get(0);
    }

    /**
     * Creates the parent folders, then writes the text as UTF-8, replacing any existing file.
     */
    private static void write(File file, String text) throws Exception {
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(text.getBytes("UTF-8"));
        }
    }

    @Test
    public void downloadFetchesIntoCacheAndAutoplays() throws Exception {
        String uri = base + "a.mp3";
        PendingIntent autoplay = PendingIntent.getBroadcast(app, 0, new Intent("test.AUTOPLAY"), 0);
        AudioCacheService cache = startCache(cacheIntent("DOWNLOAD", uri).putExtra(P + "extra.AUTOPLAY", true).putExtra(P + "extra.AUTOPLAY_INTENT", autoplay));
        // The cache service hands the download to FileDownloader, which runs here until its looper
        // is idle.
        idleWorker(runNext(FileDownloader.class).get());

        Intent done = await("AudioCache.broadcast.DOWNLOADED");
        String path = done.getStringExtra(P + "extra.TO_PATH");
        // The length equals SIZE only if the whole body was saved.
        assertEquals(SIZE, new File(path).length());
        assertTrue(path.startsWith(cache.cacheMap.getDirectory()));
        assertTrue(cache.isCached(uri));
        assertEquals(path, cache.getCachePath(uri));
        assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getItem(uri).state);
        // The first PROGRESS broadcast already carried a notification whose progress was at least
        // 2097152 bytes.
        Notification note = got("FileDownloader.broadcast.PROGRESS").get(0).getParcelableExtra("note");
        assertTrue(note.extras.getInt(Notification.EXTRA_PROGRESS) >= 2 * 1024 * 1024);
        assertNull(shadowOf(nm).getNotification(R.id.audio_download_notification));
        assertEquals("test.AUTOPLAY", shadowOf(app).getBroadcastIntents().get(0).getAction());

        // A second request for a cached uri returns true but starts no downloader and replies
        // ALREADY_IN_CACHE with the same path.
        assertTrue(cache.startDownload(uri, false, false, null));
        assertEquals(path, await("AudioCache.broadcast.ALREADY_IN_CACHE").getStringExtra(P + "extra.TO_PATH"));
        assertNull(shadowOf(app).getNextStartedService());
        assertNull(shadowOf(nm).getNotification(R.id.audio_download_notification));
    }

    @Test
    public void refusedOrHtmlDownloadEndsInError() throws Exception {
        // Started without an intent; each download below begins through startDownload instead.
        AudioCacheService cache = startCache(null);
        // The server has no context for missing.mp3, so it answers 404; page.mp3 answers 200 with
        // HTML.
        for (String uri : new String[] {base + "missing.mp3", base + "page.mp3"}) {
            // Clearing got makes await wait for this uri's ERROR rather than finding the previous
            // one.
            got.clear();
            assertTrue(cache.startDownload(uri, false, false, null));
            idleWorker(runNext(FileDownloader.class).get());
            await("AudioCache.broadcast.ERROR");
            assertEquals(CacheItem.CacheState.ERROR, cache.getItem(uri).state);
            assertFalse(cache.isCached(uri));
            // No partial file remains at the would-be cache path.
            assertFalse(new File(cache.getCachePath(uri)).exists());
            assertNull(shadowOf(nm).getNotification(R.id.audio_download_notification));
        }
    }

    @Test
    public void cancelOfRunningDownloadEndsCancelledOnceAndQueuedOneStillRuns() throws Exception {
        String uri = base + "slow.mp3";
        AudioCacheService cache = startCache(cacheIntent("DOWNLOAD", uri));
        ServiceController<FileDownloader> downloader = runNext(FileDownloader.class);
        // The slow body has passed 2 MiB and is now blocked, so the download is known to be
        // running.
        await("FileDownloader.broadcast.PROGRESS");
        assertNotNull(shadowOf(nm).getNotification(R.id.audio_download_notification));
        // A second download waits in the queue behind the running one.
        String queued = base + "a.mp3";
        assertTrue(cache.startDownload(queued, false, false, null));
        // startDownload only queued a start intent; delivering it to the same FileDownloader as
        // start id 2 puts it behind the running download.
        downloader.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);

        cache.cancelDownload(uri);
        // The cancel request reaches the running service as start id 3.
        downloader.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 3);
        // As on a device, a service that stopped itself is destroyed and its queue dropped.
        if (shadowOf(downloader.get()).isStoppedBySelf()) {
            started.remove(downloader);
            downloader.destroy();
        }
        // Releasing the server lets the blocked handler finish its write or fail now that the
        // client has stopped reading.
        release.countDown();
        assertEquals(queued, await("AudioCache.broadcast.DOWNLOADED").getStringExtra(P + "extra.FROM_URI"));
        // Runs anything still left on the worker looper before the final state is checked.
        idleWorker(downloader.get());

        assertTrue(cache.isCached(queued));
        // The cancelled download is reported exactly once and never as ERROR.
        assertEquals(1, got("FileDownloader.broadcast.CANCELLED").size());
        assertTrue(got("AudioCache.broadcast.ERROR").isEmpty());
        assertEquals(CacheItem.CacheState.CANCELLED, cache.getItem(uri).state);
        assertFalse(new File(cache.getCachePath(uri)).exists());
        assertNull(shadowOf(nm).getNotification(R.id.audio_download_notification));
    }

    @Test
    public void cancelOfQueuedDownloadKeepsItFromRunning() throws Exception {
        AudioCacheService cache = startCache(cacheIntent("DOWNLOAD", base + "slow.mp3"));
        ServiceController<FileDownloader> downloader = runNext(FileDownloader.class);
        await("FileDownloader.broadcast.PROGRESS");
        String queued = base + "a.mp3";
        cache.startDownload(queued, false, false, null);
        downloader.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);

        // Cancels the entry still waiting in the queue, not the one that is running.
        cache.cancelDownload(queued);
        downloader.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 3);
        // The slow download can now finish, and the worker looper then runs whatever remains.
        release.countDown();
        idleWorker(downloader.get());

        assertEquals(queued, await("FileDownloader.broadcast.CANCELLED").getStringExtra(P + "extra.FROM_URI"));
        assertEquals(CacheItem.CacheState.CANCELLED, cache.getItem(queued).state);
        assertFalse(new File(cache.getCachePath(queued)).exists());
        // Cancelling the queued entry did not affect the running download.
        assertTrue(cache.isCached(base + "slow.mp3"));
        assertNull(shadowOf(nm).getNotification(R.id.audio_download_notification));
    }

    @Test
    public void deleteRemovesCachedFile() throws Exception {
        String uri = base + "a.mp3";
        AudioCacheService cache = startCache(null);
        // Marks the uri cached under x.mp3 without downloading it; a small file is then written at
        // that path.
        cache.cacheMap.setFilename(uri, "x.mp3");
        cache.setCached(uri, true);
        File file = new File(cache.getCachePath(uri));
        write(file, "audio");

        // DELETE is delivered directly to onStartCommand of the running service as start id 2.
        cache.onStartCommand(cacheIntent("DELETE", uri), 0, 2);
        Intent deleted = await("AudioCache.broadcast.DELETED");
        assertEquals(uri, deleted.getStringExtra(P + "extra.FROM_URI"));
        assertEquals(file.getPath(), deleted.getStringExtra(P + "extra.TO_PATH"));
        assertFalse(file.exists());
        assertFalse(cache.isCached(uri));
    }

    @Test
    public void saveLoadAndMergeOfCacheFiles() throws Exception {
        // A second cache file that lists u3 with its own path c.mp3 and progress 7.
        write(app.getFileStreamPath("Radio262722_cache.dat"), "{\"u3\":{\"cached\":true,\"path\":\"c.mp3\",\"state\":\"DOWNLOADED\",\"progress\":7}}");
        AudioCacheService cache = startCache(null);
        cache.switchFile("audio_cache.dat");
        cache.setCached("u1", true);
        cache.cacheMap.setFilename("u1", "a.mp3");
        cache.setStatus("u1", CacheItem.CacheState.DOWNLOADED);
        cache.setProgress("u1", 1234);
        // u3 is also entered in the current map under dup.mp3, backed by a real file, so the merge
        // has a conflict to resolve.
        cache.setCached("u3", true);
        cache.cacheMap.setFilename("u3", "dup.mp3");
        File dup = new File(cache.getCachePath("u3"));
        write(dup, "audio");
        // The merge starts an AudioCacheLoader, and the next start intent goes to that same loader
        // as start id 2 before its looper is idled.
        cache.mergeAndDelete("Radio262722_cache.dat");
        ServiceController<AudioCacheLoader> loader = runNext(AudioCacheLoader.class);
        loader.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
        idleWorker(loader.get());

        // The merge keeps the other file's entry for u3 and deletes dup.mp3, reporting it through
        // DELETED.
        assertEquals(dup.getPath(), await("AudioCache.broadcast.DELETED").getStringExtra(P + "extra.TO_PATH"));
        assertFalse(dup.exists());
        // Waits up to 100 rounds of 10 ms for the merged-in file to disappear.
        for (int n = 0; n < 100 && app.getFileStreamPath("Radio262722_cache.dat").exists(); n++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertFalse(app.getFileStreamPath("Radio262722_cache.dat").exists());
        // Its map is gone from the static registry as well.
        assertNull(AudioCacheService.findMap("Radio262722_cache.dat"));

        // SAVE_CACHE starts an AudioCacheSaver, whose SAVED broadcast names the file it wrote.
        cache.onStartCommand(new Intent(P + "AudioCache.action.SAVE_CACHE"), 0, 2);
        idleWorker(runNext(AudioCacheSaver.class).get());
        assertEquals("audio_cache.dat", await("AudioCache.broadcast.SAVED").getStringExtra(P + "extra.FILENAME"));

        // Destroys the first service and clears the registry, so the fresh service must read
        // audio_cache.dat from disk.
        started.remove(0).destroy();
        AudioCacheService.registerMap("audio_cache.dat", null);
        AudioCacheService fresh = startCache(null);
        fresh.switchFile("audio_cache.dat");
        idleWorker(runNext(AudioCacheLoader.class).get());
        // Both u1, set here, and u3, taken from the merged file, survive the save and reload.
        CacheItem u1 = fresh.getItem("u1"), u3 = fresh.getItem("u3");
        assertTrue(u1.cached && u3.cached);
        assertEquals("a.mp3", u1.path);
        assertEquals(CacheItem.CacheState.DOWNLOADED, u1.state);
        assertEquals(1234, u1.progress);
        assertEquals("c.mp3", u3.path);
        assertEquals(7, u3.progress);
    }

    @Test
    public void updaterMarksKeyCachedInAnotherFile() throws Exception {
        // other.dat already holds an unrelated entry, u0, marked ERROR.
        write(app.getFileStreamPath("other.dat"), "{\"u0\":{\"cached\":false,\"path\":\"\",\"state\":\"ERROR\",\"progress\":0}}");
        startCache(null);
        // The updater is started directly by class, with the target file, the key and a full path
        // as extras.
        app.startService(new Intent(P + "AudioCacheUpdater.action.SET_DOWNLOADED", null, app, AudioCacheUpdater.class)
                .putExtra(P + "extra.AUDIO_CACHE_FILENAME", "other.dat").putExtra(P + "extra.KEY", "u").putExtra(P + "extra.PATH", "/x/cache/f.mp3"));
        idleWorker(runNext(AudioCacheUpdater.class).get());

        assertEquals("u", await("AudioCacheUpdater.broadcast.SAVED").getStringExtra(P + "extra.KEY"));
        AudioCacheMap map = AudioCacheLoader.load(app, "other.dat");
        assertTrue(map.isCached("u"));
        // Only the file name of the given path is stored, e.g. /x/cache/f.mp3 becomes f.mp3.
        assertEquals("f.mp3", map.getItem("u").path);
        assertEquals(CacheItem.CacheState.DOWNLOADED, map.getStatus("u"));
        // The existing u0 entry is left unchanged by the update.
        assertEquals(CacheItem.CacheState.ERROR, map.getStatus("u0"));
    }
}

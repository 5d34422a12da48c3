/*
 * Runs the two AsyncTask loaders against local fixtures and checks what reaches their listeners.
 * ArtworkLoader reads a SHOUTcast-style status page for a stream URL, served by the in-process
 * StreamServer or a bare JDK HttpServer. NowPlayingLoader reads tags through Robolectric's
 * MediaMetadataRetriever shadow, from a cached copy when AudioCacheService has one registered.
 * Each test drives a loader through finish(), and the fields below hold the last callback's values
 * for the assertions.
 */
package com.mivorio.dev889531.app1024753;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;

import com.mivorio.dev889531.app1024753.server.StreamServer;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoLoadersTest {
    private StreamMetadata metadata;
    private boolean loaded;
    private String errorUrl;
    private int errorCode;
    private TrackInfo info;

    private final ArtworkLoader.LoadListener statusListener = new ArtworkLoader.LoadListener() {
        @Override
        public void onLoaded(StreamMetadata m) {
            loaded = true;
            metadata = m;
        }

        @Override
        public void onError(String url, int code) {
            errorUrl = url;
            errorCode = code;
        }
    };

    private final InfoListener infoListener = new InfoListener() {
        @Override
        public void onTrackInfo(TrackInfo i) {
            info = i;
        }
    };

    /**
     * get() returns once the background work ends, but the test relies on the result reaching the
     * listener only when idle() runs the main looper. Cancelling in between makes AsyncTask call
     * onCancelled instead of onPostExecute, which is how the cancel case keeps the listener
     * silent; the 15 s limit turns a hung loader into a TimeoutException.
     */
    private void finish(AsyncTask<String, Void, ?> task, String uri, boolean cancel) throws Exception {
        task.execute(uri);
        task.get(15, TimeUnit.SECONDS);
        if (cancel) {
            task.cancel(true);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private StreamMetadata status(String uri) throws Exception {
        loaded = false;
        metadata = null;
        errorCode = 0;
        finish(new ArtworkLoader(statusListener), uri, false);
        // Holds even when the load fails, because onLoaded is expected with null besides onError,
        // so a null return means failure; errorUrl is not reset here.
        assertTrue(loaded);
        return metadata;
    }

    @Test
    public void streamStatusFollowsConnectedListeners() throws Exception {
        StreamServer server = new StreamServer(0);
        server.start();
        try {
            String stream = "http://127.0.0.1:" + server.getPort() + "/stream";
            assertEquals(0, status(stream).currentListeners);

            InputStream listener = new URL(stream).openStream();
            // A byte arriving proves the stream handler ran, and it registers the listener before
            // sending headers, so the next status page counts this client.
            assertTrue(listener.read(new byte[1024]) > 0);
            StreamMetadata m = status(stream);
            assertEquals(0, errorCode);
            // The page lists current, status, peak, max, unique, bitrate and title; one client
            // from one address makes current, unique and peak all 1.
            assertEquals(1, m.status);
            assertEquals(1, m.currentListeners);
            assertEquals(1, m.uniqueListeners);
            assertEquals(1, m.peakListeners);
            assertEquals(StreamServer.MAX_LISTENERS, m.maxListeners);
            assertEquals(128, m.bitrate);
            assertEquals(StreamServer.ARTIST + " - " + StreamServer.TITLE, m.getSongTitle());
            listener.close();
        } finally {
            server.stop();
        }
    }

    @Test
    public void badOrMissingStatusPageAndUnreachableServerAreErrors() throws Exception {
        // Only /7.html exists while the stream URL uses /live, so the loader must build the status
        // URL from the stream's host and port, not its path.
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/7.html", new HttpHandler() {
            @Override
            public void handle(HttpExchange ex) throws IOException {
                byte[] page = "<html><body>Welcome</body></html>".getBytes("UTF-8");
                ex.sendResponseHeaders(200, page.length);
                ex.getResponseBody().write(page);
                ex.close();
            }
        });
        http.start();
        String stream = "http://127.0.0.1:" + http.getAddress().getPort() + "/live";
        try {
            assertNull(status(stream));
            assertEquals(stream, errorUrl);
            assertEquals(-1, errorCode);

            // A page of 200 without the comma list gives -1; once the context is gone the server
            // answers 404, and that and a stopped server both give -3.
            http.removeContext("/7.html");
            assertNull(status(stream));
            assertEquals(-3, errorCode);
        } finally {
            http.stop(0);
        }
        // Cleared by hand so the unreachable case must set the stream URL again.
        errorUrl = null;
        assertNull(status(stream));
        assertEquals(stream, errorUrl);
        assertEquals(-3, errorCode);
    }

    @Test
    public void remoteFileTagsComeBackUnlessCancelled() throws Exception {
        String uri = "http://127.0.0.1/files/sample.mp3";
        // Only album artist is registered, not artist, so the loader must fill artist from it; the
        // shadow matches this URI with an empty header map.
        DataSource source = DataSource.toDataSource(uri, new HashMap<String, String>());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Song");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST, "Band");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");

        finish(new NowPlayingLoader(infoListener), uri, false);
        assertEquals("Song", info.title);
        assertEquals("Band", info.artist);
        assertEquals("1999", info.year);
        // An absent tag comes back as an empty string, not null.
        assertEquals("", info.album);

        info = null;
        // Same load, cancelled before the main looper runs, so no TrackInfo arrives.
        finish(new NowPlayingLoader(infoListener), uri, true);
        assertNull(info);
    }

    @Test
    public void cachedCopyIsReadInsteadOfTheRemoteFile() throws Exception {
        String uri = "http://127.0.0.1/files/cached.mp3";
        AudioCacheMap map = new AudioCacheMap(null);
        map.setCached(uri, true);
        map.setFilename(uri, "cached.mp3");
        File copy = new File(map.getPath(uri));
        copy.getParentFile().mkdirs();
        assertTrue(copy.createNewFile());
        AudioCacheService.registerMap("audio_cache.dat", map);
        // Tags exist only for the local copy's path, so the title Local proves the loader read the
        // copy, not the URI.
        ShadowMediaMetadataRetriever.addMetadata(copy.getPath(), MediaMetadataRetriever.METADATA_KEY_TITLE, "Local");
        try {
            finish(new NowPlayingLoader(infoListener), uri, false);
            assertEquals("Local", info.title);
        } finally {
            // registerMap is static, so without this the registration would outlive the test.
            AudioCacheService.registerMap("audio_cache.dat", null);
        }
    }
}

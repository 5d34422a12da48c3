/*
 * Drives each of the seven RadioNNNNNN_PlaylistManager IntentServices through EXPAND, SAVE, LOAD
 * and CANCEL, calling their differently named static accessors by reflection. A local HTTP server
 * on a free port serves a PLS and an M3U file, plus one M3U request that blocks until the test
 * releases it. start creates a manager and swaps its base context so string-array resource ids 1
 * to 4 resolve to this test's arrays. finish idles the manager's worker looper and then the main
 * looper, so the work is done and its local broadcasts are delivered. Results are checked through
 * the recorded broadcasts, the static playlist slot and the static status reader.
 */
package com.mivorio.dev889531.app1024753;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** Drives each RadioNNNNNN_PlaylistManager as its screen does; arrays come through a stand-in Resources. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest
{
    /**
     * Prefix of the manager's extras; unlike actions and broadcasts, it carries no Radio number.
     */
    private static final String X = "com.mivorio.dev889531.app1024753.PlaylistManager.extra.";
    /**
     * File name sent with every intent; the manager saves it to and loads it from the app's
     * private files.
     */
    private static final String FILE = "test_playlist.json";

    /**
     * Each row gives the Radio number, then the names of that manager's static playlist setter and
     * getter, its status reader and its loading check.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "Radio{0}")
    public static List<Object[]> managers()
    {
        return Arrays.asList(new Object[][] {
            {"262722", "setSharedPlaylist", "getSharedPlaylist", "readStatus", "isLoading"},
            {"262724", "setLoadedPlaylist", "getLoadedPlaylist", "getStoredStatus", "isLoadingOrExpanding"},
            {"262725", "setCurrentPlaylist", "getCurrentPlaylist", "readStatus", "isLoadingOrExpanding"},
            {"262726", "setSharedPlaylist", "getSharedPlaylist", "readStatus", "isLoadingOrExpanding"},
            {"262727", "setCurrentPlaylist", "getCurrentPlaylist", "getStatus", "isLoadingOrExpanding"},
            {"262728", "setCurrentPlaylist", "getCurrentPlaylist", "getStoredStatus", "isLoadingOrExpanding"},
            {"262729", "setLoadedPlaylist", "getLoadedPlaylist", "getStatus", "isLoading"}});
    }

    private final String n;
    private final String setter;
    private final String getter;
    private final String statusReader;
    private final String loadingCheck;
    private final Class<? extends IntentService> cls;
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> received = new ArrayList<>();
    /**
     * arrived opens when the slow request reaches the server, and release lets that request
     * answer; tearDown opens release so a blocked server thread never outlives a test.
     */
    private final CountDownLatch arrived = new CountDownLatch(1);
    private final CountDownLatch release = new CountDownLatch(1);
    /**
     * Set by expandIntent and read by the replaced Resources only when the manager asks for an
     * array, so it may still be null when start runs.
     */
    private String[][] arrays;
    private HttpServer server;
    private String base;

    @SuppressWarnings("unchecked")
    public PlaylistManagerTest(String n, String setter, String getter, String statusReader, String loadingCheck)
        throws ClassNotFoundException
    {
        this.n = n;
        this.setter = setter;
        this.getter = getter;
        this.statusReader = statusReader;
        this.loadingCheck = loadingCheck;
        cls = (Class<? extends IntentService>) Class.forName("com.mivorio.dev889531.app1024753.Radio" + n + "_PlaylistManager");
    }

    @Before
    public void setUp() throws Exception
    {
        // Port 0 lets the system choose a free port; base is filled in after start, before any
        // request can read it in the handler.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            String path = ex.getRequestURI().getPath();
            // a.pls lists two entries (one, two), while b.m3u and slow.m3u list one (three); any
            // other path has no body and gets 404.
            String body = path.equals("/a.pls") ? "[playlist]\nNumberOfEntries=2\nFile1=" + base + "/one\nTitle1=One\nFile2=" + base + "/two\n"
                : path.equals("/b.m3u") || path.equals("/slow.m3u") ? "#EXTM3U\n#EXTINF:-1,Three\n" + base + "/three\n" : null;
            if (path.equals("/slow.m3u"))
            {
                arrived.countDown();
                try { release.await(10, TimeUnit.SECONDS); } catch (InterruptedException ignored) { }
            }
            byte[] bytes = body == null ? new byte[0] : body.getBytes("UTF-8");
            // Length -1 sends a 404 with no body; otherwise the length of the UTF-8 bytes.
            ex.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : bytes.length);
            // Write errors are ignored, since the client may already have closed the connection.
            try (OutputStream out = ex.getResponseBody()) { out.write(bytes); } catch (Exception ignored) { }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        IntentFilter filter = new IntentFilter();
        for (String b : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"})
        {
            filter.addAction(action("broadcast." + b));
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                received.add(intent);
            }
        }, filter);
    }

    @After
    public void tearDown()
    {
        // Opened before stopping so a handler still blocked on the slow file returns at once.
        release.countDown();
        server.stop(0);
    }

    private String action(String name)
    {
        return "com.mivorio.dev889531.app1024753.Radio" + n + ".PlaylistManager." + name;
    }

    private Intent intent(String name)
    {
        return new Intent(action("action." + name), null, app, cls).putExtra(X + "FILENAME", FILE);
    }

    private IntentService start(Intent intent)
    {
        // create() runs before the base context is swapped, and onStartCommand is called only
        // after the swap, so the manager's work sees the replaced resources.
        IntentService s = Robolectric.buildService(cls, intent).create().get();
        Resources real = app.getResources();
        @SuppressWarnings("deprecation")
        final Resources fake = new Resources(real.getAssets(), real.getDisplayMetrics(), real.getConfiguration())
        {
            @Override
            public String[] getStringArray(int id)
            {
                // Resource id 1 maps to arrays[0], the files, and ids 2 to 4 to the titles,
                // descriptions and track types set up in expandIntent.
                return arrays[id - 1];
            }
        };
        ReflectionHelpers.setField(ContextWrapper.class, s, "mBase", new ContextWrapper(app)
        {
            @Override
            public Resources getResources()
            {
                return fake;
            }
        });
        s.onStartCommand(intent, 0, 1);
        return s;
    }

    private void finish(IntentService s)
    {
        // mServiceLooper is the IntentService's worker looper; idling it runs the queued intents,
        // and idling the main looper then delivers the broadcasts they sent.
        shadowOf((Looper) ReflectionHelpers.getField(s, "mServiceLooper")).idle();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private IntentService expand(String... files)
    {
        return start(expandIntent(files));
    }

    /** As the screen: template from a PlaylistExpander into the manager's static slot, then EXPAND. */
    private Intent expandIntent(String... files)
    {
        // An entry ending in "/s" is typed "stream" and kept as is; every other entry is typed
        // "playlist" and is fetched and expanded by the manager.
        String[] titles = new String[files.length], types = new String[files.length];
        for (int i = 0; i < files.length; i++)
        {
            titles[i] = "T" + i;
            types[i] = files[i].endsWith("/s") ? "stream" : "playlist";
        }
        // The titles array is used for both titles and descriptions.
        arrays = new String[][] {files, titles, titles, types};
        Playlist.PlaylistExpander template = new Playlist.PlaylistExpander(app);
        // path is expected back as the loaded playlist's folder after SAVE and LOAD.
        template.path = "Radio" + n + "/folder";
        template.id = "Radio" + n;
        setPlaylist(template.build());
        // The resource ids 1 to 4 match the array order above; SAVE_AFTER_EXPANDING makes a
        // successful expand also write FILE.
        return intent("EXPAND").putExtra(X + "FILES_RES_ID", 1).putExtra(X + "TITLES_RES_ID", 2)
            .putExtra(X + "DESCRIPTIONS_RES_ID", 3).putExtra(X + "TRACK_TYPES_RES_ID", 4)
            .putExtra(X + "SAVE_AFTER_EXPANDING", true);
    }

    private void setPlaylist(Playlist p)
    {
        ReflectionHelpers.callStaticMethod(cls, setter, ClassParameter.from(Playlist.class, p));
    }

    private Playlist playlist()
    {
        return ReflectionHelpers.callStaticMethod(cls, getter);
    }

    private Object check(String method)
    {
        // Status readers and loading checks are static methods that take a ContextWrapper.
        return ReflectionHelpers.callStaticMethod(cls, method, ClassParameter.from(ContextWrapper.class, app));
    }

    private List<String> broadcasts()
    {
        List<String> r = new ArrayList<>();
        for (Intent i : received)
        {
            // Each entry is the broadcast name without its prefix, a colon and the STATUS extra,
            // which becomes "null" when it is absent.
            r.add(i.getAction().substring(action("broadcast.").length()) + ":" + i.getStringExtra(X + "STATUS"));
        }
        return r;
    }

    private static List<String> uris(Playlist p)
    {
        List<String> r = new ArrayList<>();
        for (int i = 0; i < p.size(); i++)
        {
            r.add(p.getUri(i));
        }
        return r;
    }

    @Test
    public void expandSaveAndLoadGiveBackTheStreams()
    {
        // a.pls expands to one and two, /s stays, and b.m3u expands to three, giving four URIs in
        // entry order.
        finish(expand(base + "/a.pls", base + "/s", base + "/b.m3u"));
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED:null", "PLAYLIST_SAVED:null"), broadcasts());
        assertEquals(PlaylistStatus.SAVED, check(statusReader));
        Playlist p = playlist();
        assertEquals(Arrays.asList(base + "/one", base + "/two", base + "/s", base + "/three"), uris(p));
        // Item 1, the second stream from a.pls, has no Title line in that file and is expected to
        // carry its entry's title T0.
        assertEquals("T0", p.getItem(1).title);
        assertEquals(AudioItem.TrackType.STREAM, p.getItem(3).type);

        // Index, repeat and shuffle are changed before SAVE, and the static slot is cleared before
        // LOAD, so the loaded playlist must bring them back from the file.
        p.setCurrentIndex(2);
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        finish(start(intent("SAVE")));
        setPlaylist(null);
        received.clear();
        finish(start(intent("LOAD")));
        assertEquals(Arrays.asList("PLAYLIST_LOADED:null"), broadcasts());
        assertEquals(PlaylistStatus.FRESH, check(statusReader));
        Playlist q = playlist();
        // LOAD is expected to build a new Playlist equal in content, not to hand back the saved
        // instance.
        assertNotSame(p, q);
        assertEquals(uris(p), uris(q));
        assertEquals(2, q.getCurrentIndex());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, q.shuffleMode);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, q.repeatMode);
        assertEquals("Radio" + n + "/folder", q.folder);
        assertTrue(q.matches(p));
    }

    @Test
    public void expandedListReachesTheServiceWaitingForIt()
    {
        ReflectionHelpers.<Map<?, ?>>getStaticField(AudioService.class, "loadedPlaylists").clear();
        AudioService service = Robolectric.buildService(AudioService.class).create().get();
        String p = "com.mivorio.dev889531.app1024753.";
        service.onStartCommand(new Intent(p + "audio.action.PLAY").putExtra(p + "extra.PLAYLIST_ID", "Radio" + n)
            .putExtra(p + "extra.TRACK_INDEX", 1)
            .putExtra(p + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 0, intent("LOAD"), 0)), 0, 1);
        finish(expand(base + "/s", base + "/b.m3u"));
        assertTrue(service.getPlaylist() == playlist());
        assertEquals(base + "/three", service.getCurrentItem().uri);
    }

    @Test
    public void loadOfMissingOrStaleFileReportsInsteadOfAPlaylist() throws Exception
    {
        // No file exists yet, so LOAD reports NOT_FOUND.
        finish(start(intent("LOAD")));
        setPlaylist(new Playlist.PlaylistExpander("Radio" + n, "t").build());
        finish(start(intent("SAVE")));
        // The 20 ms sleep makes the saved file older than the 10 ms MAX_AGE_MILLISECS, so this
        // LOAD is expected to report STALE.
        Thread.sleep(20);
        finish(start(intent("LOAD").putExtra(X + "MAX_AGE_MILLISECS", 10L)));
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED:NOT_FOUND", "PLAYLIST_SAVED:null", "PLAYLIST_NOT_LOADED:STALE"), broadcasts());
        assertEquals(PlaylistStatus.STALE, check(statusReader));
    }

    @Test
    public void loadOfCorruptFileEndsInErrorLoading() throws Exception
    {
        // Text that is not JSON is written where LOAD looks, so loading fails to parse it.
        try (OutputStream out = app.openFileOutput(FILE, Context.MODE_PRIVATE)) { out.write("not json".getBytes("UTF-8")); }
        finish(start(intent("LOAD")));
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED:ERROR_LOADING"), broadcasts());
        assertEquals(PlaylistStatus.ERROR_LOADING, check(statusReader));
        assertEquals(false, check(loadingCheck));
    }

    @Test
    public void entryThatCannotBeFetchedEndsInErrorExpanding()
    {
        // missing.pls gets a 404, so the expand fails with ERROR_EXPANDING and FILE is never
        // written, even though saving after expanding was asked for.
        finish(expand(base + "/s", base + "/missing.pls"));
        assertEquals(Arrays.asList("ERROR:ERROR_EXPANDING"), broadcasts());
        assertEquals(PlaylistStatus.ERROR_EXPANDING, check(statusReader));
        assertFalse(app.getFileStreamPath(FILE).exists());
    }

    @Test
    public void cancelStopsRunningExpandAndStaticStateFollows() throws Exception
    {
        // The worker blocks inside the slow fetch, so the status can be read while the expand is
        // still running.
        IntentService s = expand(base + "/slow.m3u");
        assertTrue(arrived.await(10, TimeUnit.SECONDS));
        assertEquals(PlaylistStatus.EXPANDING, check(statusReader));
        assertEquals(true, check("isExpanding"));
        assertEquals(true, check(loadingCheck));
        // CANCEL arrives while the expand is blocked; only then is the fetch released and the
        // worker run to its end, and the manager is expected to report CANCELLED_EXPANDING and
        // clear its expanding flags.
        s.onStartCommand(intent("CANCEL"), 0, 2);
        release.countDown();
        finish(s);
        assertEquals(Arrays.asList("ERROR:CANCELLED_EXPANDING"), broadcasts());
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, check(statusReader));
        assertEquals(false, check("isExpanding"));
        assertEquals(false, check(loadingCheck));
    }

    @Test
    public void expandAfterCancelReportsTheCancelOnce()
    {
        // CANCEL is sent before EXPAND to the same instance; expandIntent fills arrays before
        // EXPAND runs, and exactly one CANCELLED_EXPANDING broadcast is expected.
        IntentService s = start(intent("CANCEL"));
        s.onStartCommand(expandIntent(base + "/s"), 0, 2);
        finish(s);
        assertEquals(Arrays.asList("ERROR:CANCELLED_EXPANDING"), broadcasts());
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, check(statusReader));
    }
}

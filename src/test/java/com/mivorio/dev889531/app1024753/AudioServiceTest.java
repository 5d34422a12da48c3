/*
 * Tests AudioService under Robolectric by driving it with start intents and checking its state
 * getters, its foreground notification and the ordered local broadcasts that listen records. Each
 * test gets a new service from setUp, already holding a three-track playlist, with every URI
 * registered with the shadow media player as a one-second clip. Time moves only when the main
 * looper is idled, so a track completes or a scheduled player error fires only when a test idles
 * past that moment, for example through finishTrack.
 */
package com.mivorio.dev889531.app1024753;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Shared prefix of every action, extra and broadcast name that the service uses, so tests
     * build names as P + "audio.action.PLAY" and the like.
     */
    static final String P = "com.mivorio.dev889531.app1024753.";
    static final String[] URIS = {"http://127.0.0.1:8000/files/a.mp3", "http://127.0.0.1:8000/files/b.mp3",
            "http://127.0.0.1:8000/files/c.mp3"};

    /**
     * Broadcasts in arrival order, as ACTION or ACTION:extra; tests clear it to check only what
     * follows a step.
     */
    final List<String> events = new ArrayList<>();
    ServiceController<AudioService> controller;
    AudioService service;
    Playlist playlist;

    /**
     * Titles A, B and C become the now-playing text, so playing index 1 is expected to show "B".
     */
    static Playlist playlist(String... uris) {
        return new Playlist.PlaylistExpander(P + "Radio262722", "List").expand(uris,
                new String[]{"A", "B", "C"}, new String[]{"", "", ""}, new String[]{"remote", "remote", "remote"}).build();
    }

    /**
     * The shadow MediaPlayer can prepare only sources it has MediaInfo for, keyed by the
     * DataSource made from the same URI string the service later sets.
     */
    static void addMedia(String uri, MediaInfo info) {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(uri), info);
    }

    /** Records every broadcast of the service as "ACTION[:extra]". */
    static void listen(final List<String> events) {
        IntentFilter filter = new IntentFilter();
        for (String a : new String[]{"STATE_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "TRACK_CHANGED", "ERROR"}) {
            filter.addAction(P + "broadcast." + a);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Drops the prefix, so P + "broadcast.STATE_CHANGED" is recorded as
                // "STATE_CHANGED"; the first non-null of the state, now-playing text and error
                // message extras is appended after a colon.
                String a = intent.getAction().substring((P + "broadcast.").length());
                String extra = intent.getStringExtra(P + "extra.STATE");
                if (extra == null) extra = intent.getStringExtra(P + "extra.NOW_PLAYING_TEXT");
                if (extra == null) extra = intent.getStringExtra(P + "extra.ERROR_MESSAGE");
                events.add(extra == null ? a : a + ":" + extra);
            }
        }, filter);
    }

    @Before
    public void setUp() {
        // A new process starts without the playlists that earlier tests' managers handed over.
        ReflectionHelpers.<Map<?, ?>>getStaticField(AudioService.class, "loadedPlaylists").clear();
        // MediaInfo(1000, 0) gives each track a 1000 ms duration and no preparation delay, so PLAY
        // reaches Playing within one idle and a track ends once 1000 ms have passed.
        for (String uri : URIS) {
            addMedia(uri, new MediaInfo(1000, 0));
        }
        // The receiver is registered before the service is created, so nothing the service
        // broadcasts is missed.
        listen(events);
        controller = Robolectric.buildService(AudioService.class).create();
        service = controller.get();
        playlist = playlist(URIS);
        service.setPlaylist(playlist);
    }

    /**
     * A negative index leaves out TRACK_INDEX, as PAUSE, SKIP and STOP need; idling afterwards
     * runs whatever the command posted, such as the prepared callback.
     */
    void send(String action, int index) {
        Intent i = new Intent(P + "audio.action." + action, null, service, AudioService.class);
        if (index >= 0) i.putExtra(P + "extra.TRACK_INDEX", index);
        controller.withIntent(i).startCommand(0, 1);
        ShadowLooper.idleMainLooper();
    }

    /**
     * 1100 ms is just past the 1000 ms duration set in setUp, so the current track completes.
     */
    void finishTrack() {
        ShadowLooper.idleMainLooper(1100, TimeUnit.MILLISECONDS);
    }

    @Test
    public void playPauseResumeStop() {
        send("PLAY", 1);
        // PLAY of index 1 is expected to go Preparing, then the track change, then text "B", then
        // Playing.
        assertEquals(Arrays.asList("STATE_CHANGED:Preparing", "TRACK_CHANGED", "NOW_PLAYING_TEXT_CHANGED:B",
                "STATE_CHANGED:Playing"), events);
        assertEquals("B", service.getNowPlayingText());
        Notification n = shadowOf(service).getLastForegroundNotification();
        assertTrue(n.extras.getCharSequence(Notification.EXTRA_TEXT).toString().startsWith("B ("));
        events.clear();
        send("PAUSE", -1);
        send("PLAY", 1);
        send("STOP", -1);
        assertEquals(Arrays.asList("STATE_CHANGED:Paused", "STATE_CHANGED:Playing", "STATE_CHANGED:Stopped"), events);
        // After STOP the service reports position -1.
        assertEquals(-1, service.getPosition());
    }

    @Test
    public void skipRewindRepeatAndShuffle() {
        send("PLAY", 0);
        send("SKIP", -1);
        assertEquals(1, playlist.getCurrentIndex());
        send("REWIND", -1);
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());

        // With the default repeat mode, finishing the last track (index 2) leaves the service
        // stopped instead of wrapping.
        send("PLAY", 2);
        finishTrack();
        assertTrue(service.isStopped());

        // ONE_TRACK restarts index 2 when it ends, so a fresh Preparing broadcast is expected and
        // the index stays 2.
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        send("PLAY", 2);
        events.clear();
        finishTrack();
        assertEquals(2, playlist.getCurrentIndex());
        assertTrue(events.contains("STATE_CHANGED:Preparing") && service.isPlaying());

        // ALL_TRACKS makes the end of index 2 wrap to index 0.
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        finishTrack();
        assertEquals(0, playlist.getCurrentIndex());

        // Shuffle is set on the playlist directly; a SKIP from index 0 is expected to land on
        // another index.
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        send("SKIP", -1);
        assertNotEquals(0, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());
    }

    @Test
    public void playOfAnotherPlaylistLoadsItThroughTheManagerFirst() {
        Intent load = new Intent(P + "Radio262724.PlaylistManager.action.LOAD", null, service,
                Radio262724_PlaylistManager.class);
        Intent i = new Intent(P + "audio.action.PLAY", null, service, AudioService.class)
                .putExtra(P + "extra.TRACK_INDEX", 2).putExtra(P + "extra.PLAYLIST_ID", P + "Radio262724")
                .putExtra(P + "extra.TITLE", "Loading").putExtra(P + "extra.PLAYLIST_LOAD_INTENT",
                        PendingIntent.getService(service, 1, load, 0));
        // Started directly rather than through send, so no idle runs before the pending load
        // intent is checked.
        controller.withIntent(i).startCommand(0, 1);
        assertEquals(load.getAction(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getAction());
        assertEquals("Loading", service.getNowPlayingText());
        Playlist other = new Playlist.PlaylistExpander(P + "Radio262724", "Other").expand(URIS,
                new String[]{"X", "Y", "Z"}, new String[]{"", "", ""}, new String[]{"remote", "remote", "remote"}).build();
        AudioService.onPlaylistLoaded(other);
        ShadowLooper.idleMainLooper();
        assertTrue(service.getPlaylist() == other && service.isPlaying());
        assertEquals("Z", service.getNowPlayingText());
    }

    @Test
    public void playerErrorIsBroadcastAndStops() {
        // The error is scheduled 200 ms into playback, and the 300 ms idle passes it; the service
        // is expected to broadcast Stopped and then ERROR.
        MediaInfo broken = new MediaInfo(1000, 0);
        broken.scheduleErrorAtOffset(200, 1, 0);
        addMedia(URIS[0], broken);
        send("PLAY", 0);
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        assertTrue(service.isStopped());
        assertTrue(events.get(events.size() - 1).startsWith("ERROR:"));
        assertEquals("STATE_CHANGED:Stopped", events.get(events.size() - 2));
    }

    @Test
    public void audioFocusLossPauses() {
        send("PLAY", 0);
        AudioManager am = (AudioManager) service.getSystemService(Context.AUDIO_SERVICE);
        // The service's focus listener is taken from the last focus request recorded by the shadow
        // AudioManager and called directly.
        AudioManager.OnAudioFocusChangeListener l = shadowOf(am).getLastAudioFocusRequest().listener;
        // Transient loss pauses and a later gain resumes; a permanent loss also pauses, but the
        // following gain is expected to leave playback paused.
        l.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertTrue(service.isPaused());
        l.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(service.isPlaying());
        l.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        assertTrue(service.isPaused());
        l.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(service.isPaused());
    }
}

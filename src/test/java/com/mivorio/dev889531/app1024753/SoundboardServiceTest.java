/*
 * Drives SoundboardService only through start commands whose actions sit under the soundboard
 * action prefix, and checks the result after each one. Each command is followed by idling the main
 * looper so the work it posts is done before asserting. Media for the shared sample uris is
 * registered with the AudioServiceTest helpers. The steps load a clip by URL, restart it, pause
 * and resume it conditionally, pause it on a noisy-audio broadcast, move through a two-track
 * playlist, and stop it.
 */
package com.mivorio.dev889531.app1024753;

import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;

import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SoundboardServiceTest {
    ServiceController<SoundboardService> controller;
    SoundboardService service;

    void send(String action, Uri data) {
        // The action name, data uri and explicit component together form the command.
        Intent i = new Intent("com.mivorio.dev889531.app1024753.soundboard.action." + action, data,
                service, SoundboardService.class);
        controller.withIntent(i).startCommand(0, 1);
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void actionsDriveTheClip() {
        for (String uri : AudioServiceTest.URIS) {
            // Every sample uri gets a 10000 ms track, so positions can advance for the checks.
            AudioServiceTest.addMedia(uri, new MediaInfo(10000, 0));
        }
        controller = Robolectric.buildService(SoundboardService.class).create();
        service = controller.get();

        // URL plays the uri given as data and shows it as the now-playing text.
        send("URL", Uri.parse(AudioServiceTest.URIS[2]));
        assertTrue(service.isPlaying());
        assertEquals(AudioServiceTest.URIS[2], service.getNowPlayingText());
        // After two seconds of looper time, PLAY must restart the clip near zero instead of
        // resuming it.
        ShadowLooper.idleMainLooper(2000, TimeUnit.MILLISECONDS);
        assertTrue(service.getPosition() >= 2000);
        send("PLAY", null);
        assertTrue(service.isPlaying());
        assertTrue(service.getPosition() < 100);

        send("PAUSE", null);
        assertTrue(service.isPaused());
        // PAUSE_IF_PLAYING leaves a paused clip paused, and PLAY_IF_PAUSED resumes it.
        send("PAUSE_IF_PLAYING", null);
        send("PLAY_IF_PAUSED", null);
        assertTrue(service.isPlaying());
        send("PAUSE_IF_PLAYING", null);
        assertTrue(service.isPaused());
        send("PLAY", null);
        assertTrue(service.isPlaying());
        // A noisy-audio broadcast pauses a playing clip.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        ShadowLooper.idleMainLooper();
        assertTrue(service.isPaused());

        Playlist list = AudioServiceTest.playlist(AudioServiceTest.URIS[0], AudioServiceTest.URIS[1]);
        // After a playlist is set, SKIP and REWIND move its current index by one.
        service.setPlaylist(list);
        send("PLAY", null);
        send("SKIP", null);
        assertEquals(1, list.getCurrentIndex());
        send("REWIND", null);
        assertEquals(0, list.getCurrentIndex());
        assertTrue(service.isPlaying());
        send("STOP", null);
        // STOP stops playback, and the service also stops itself.
        assertTrue(service.isStopped());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }
}

/*
 * Plays sound effects as an AudioService driven by action intents, which onStartCommand maps to
 * playback methods. Playing a sound again while one is playing seeks back to the start first.
 * Audio focus is requested as transient with ducking, through one reused AudioFocusRequest on
 * Android O and later and through the music stream before that. focusState records whether focus
 * is held. A receiver registered in onCreate and removed in onDestroy turns the
 * audio-becoming-noisy broadcast into a pause, and onPrepared marks playback as playing and
 * refreshes the notification.
 */
package com.mivorio.dev889531.app1024753;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;

public class SoundboardService extends AudioService {
    protected AudioFocusRequest audioFocusRequest = null;

    @Override
    final int getStartType() {
        return 1;
    }

    @Override
    final AudioFocusRequest createFocusRequest() {
        // The request is built once and reused, so releaseFocus abandons the same request that
        // requestFocus made.
        if (this.audioFocusRequest == null) {
            // Delayed focus gain is accepted, and setWillPauseWhenDucked tells the system this
            // service handles ducking itself rather than being lowered in volume automatically.
            this.audioFocusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK).setAudioAttributes(
                    getAudioAttributes()).setAcceptsDelayedFocusGain(true).setWillPauseWhenDucked(
                    true).setOnAudioFocusChangeListener(this.audioFocusListener).build();
        }
        return this.audioFocusRequest;
    }

    @Override
    protected final void onPositionChanged(String url, long position) {
    }

    @Override
    final void play(Intent intent) {
        // Restart from the beginning when a sound is played again while playing
        if (this.playbackState == PlaybackState.Playing && this.player != null && this.player.supports(
                PlaybackController.Capability.SEEK_TO)) {
            this.player.seek(0);
        }
        super.play(intent);
    }

    @Override
    protected final void onPlaybackStopped() {
    }

    @Override
    protected final void onPlaybackPaused() {
    }

    @Override
    protected final void onPlaybackCompleted() {
    }

    @Override
    protected final void onPlaybackError() {
    }

    @Override
    protected final void onSourceChanged(String url) {
    }

    @Override
    final void requestFocus() {
        // Focus is requested only while not already held and marked Focused only when the listener
        // reports success, so a failed request leaves the state unchanged and a later call tries
        // again.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (this.focusState != FocusState.Focused && this.audioFocusListener != null && this.audioFocusListener.requestAudioFocus(
                    createFocusRequest())) {
                this.focusState = FocusState.Focused;
            }
        } else if (this.focusState != FocusState.Focused && this.audioFocusListener != null && this.audioFocusListener.requestStreamFocus(
                AudioManager.STREAM_MUSIC)) {
            this.focusState = FocusState.Focused;
        }
    }

    @Override
    final void releaseFocus() {
        // Mirror of requestFocus: focus is abandoned only while held and the state drops to
        // NoFocus only on success; on O and later the same cached request is passed back.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (this.focusState == FocusState.Focused && this.audioFocusListener != null && this.audioFocusListener.abandonAudioFocus(
                    createFocusRequest())) {
                this.focusState = FocusState.NoFocus;
            }
        } else if (this.focusState == FocusState.Focused && this.audioFocusListener != null && this.audioFocusListener.abandonStreamFocus()) {
            this.focusState = FocusState.NoFocus;
        }
    }

    @Override
    public final String getPlayAction() {
        return "com.mivorio.dev889531.app1024753.soundboard.action.PLAY";
    }

    @Override
    public final String getPauseAction() {
        return "com.mivorio.dev889531.app1024753.soundboard.action.PAUSE";
    }

    @Override
    public final String getStopAction() {
        return "com.mivorio.dev889531.app1024753.soundboard.action.STOP";
    }

    @Override
    public final String getSkipAction() {
        return "com.mivorio.dev889531.app1024753.soundboard.action.SKIP";
    }

    @Override
    public final String getRewindAction() {
        return "com.mivorio.dev889531.app1024753.soundboard.action.REWIND";
    }

    @Override
    final int getStopType() {
        return 2;
    }

    private BroadcastReceiver noisyReceiver = new BroadcastReceiver() {
        @Override
        public final void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(AudioManager.ACTION_AUDIO_BECOMING_NOISY)) {
                // The intent is handed straight to onStartCommand, so only its action and extra
                // matter; the AudioService component in it plays no part in dispatch here.
                intent = new Intent(SoundboardService.this.getPauseAction(), null, context,
                        AudioService.class);
                intent.putExtra("com.mivorio.dev889531.app1024753.extra.IGNORE_PAUSE_IF_STOPPED", true);
                SoundboardService.this.onStartCommand(intent, 0, 0);
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new ServiceBinder wrapping this service.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The receiver is registered on the application context so onDestroy can unregister it
        // from that same context; exceptions from either call are swallowed.
        try {
            getApplicationContext().registerReceiver(this.noisyReceiver,
                    new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        } catch (Exception e) {

        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            getApplicationContext().unregisterReceiver(this.noisyReceiver);
        } catch (Exception e) {

        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        setPlaybackState(PlaybackState.Playing);
        // Notification text is the now-playing text followed by the playing label in parentheses.
        updateNotificationText(getNowPlayingText() + " (" + getString(
                R.string.audio_notification_playing) + ")");
        updateNotification();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The intent can be null when the system restarts the service, and unknown actions are
        // ignored. START_NOT_STICKY means the service is not recreated after being killed.
        if (intent != null) {
            String action = intent.getAction();
            if (getPlayAction().equals(action)) {
                play(intent);
            } else if (getPauseAction().equals(action)) {
                pause(true);
            } else if (getSkipAction().equals(action)) {
                skip();
            } else if (getStopAction().equals(action)) {
                stop();
            } else if (getRewindAction().equals(action)) {
                rewind();
            } else if ("com.mivorio.dev889531.app1024753.soundboard.action.URL".equals(action)) {
                playUrl(intent);
            } else if ("com.mivorio.dev889531.app1024753.soundboard.action.PAUSE_IF_PLAYING".equals(action)) {
                pauseIfPlaying();
            } else if ("com.mivorio.dev889531.app1024753.soundboard.action.PLAY_IF_PAUSED".equals(action)) {
                playIfPaused(intent);
            }
        }
        return START_NOT_STICKY;
    }
}

/*
 * Plays one Playlist at a time, with a fresh MediaPlayer for each track. Intents through
 * onStartCommand and calls from bound screens go through play, pause, stop, skip and rewind.
 * prepare builds a Player, whose callbacks start playback, advance the playlist or stop on error.
 * Every state change goes through setPlaybackState, which copies the state into the playlist,
 * drives the one-second position ticker and broadcasts it. Playlists loaded on worker threads are
 * parked in loadedPlaylists and handed over on the main thread, where a pending PLAY request may
 * be waiting for their id.
 */
package com.mivorio.dev889531.app1024753;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Plays the tracks of a playlist through MediaPlayer, holds audio focus while playing, shows the
 * playing notification and reports its state to the screens by local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener {
    public enum PlaybackState { Preparing, Stopped, Playing, Paused }

    enum FocusState { NoFocus, Focused }

    // Playlists a playlist manager loaded or expanded, by id, until a PLAY for that id takes them
    private static final Map<String, Playlist> loadedPlaylists = new HashMap<String, Playlist>();
    /**
     * Set from onCreate until onDestroy; it is static so that the runnable posted by
     * onPlaylistLoaded can reach the live instance.
     */
    private static AudioService runningService;

    /**
     * Set from the PLAYER_TYPE extra of bind and play intents, and echoed in every state
     * broadcast.
     */
    public int playerType;
    PlaybackState playbackState = PlaybackState.Stopped;
    PlaybackController player;
    FocusState focusState = FocusState.NoFocus;
    AudioFocusListener audioFocusListener;

    /**
     * Runs the position ticker on the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private LocalBroadcastManager broadcastManager;
    private AudioManager audioManager;
    private AudioFocusRequest focusRequest;
    private Playlist playlist;
    private AudioItem currentItem;
    private String nowPlayingText = "";
    private String notificationText = "";
    private boolean autoStart;
    /**
     * Set only by a transient focus loss, so the next focus gain resumes only a pause the service
     * made itself.
     */
    private boolean resumeOnFocusGain;
    /**
     * Id of the playlist a PLAY request is waiting for; pendingIndex is the track that request
     * asked for.
     */
    private String pendingPlaylistId;
    private int pendingIndex;

    /**
     * Reschedules itself every second only while Playing; each tick stores the position as the
     * item's progress in the cache map and broadcasts it. setPlaybackState and releasePlayer
     * remove pending ticks, so only one chain runs at a time.
     */
    private final Runnable positionTicker = new Runnable() {
        @Override
        public void run() {
            if (playbackState == PlaybackState.Playing) {
                int position = getPosition();
                onPositionChanged(currentItem != null ? currentItem.uri : null, position);
                broadcastPosition(position);
                handler.postDelayed(this, 1000);
            }
        }
    };

    /** The MediaPlayer of one track. */
    private class Player implements PlaybackController, MediaPlayer.OnPreparedListener,
            MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
        final MediaPlayer mediaPlayer = new MediaPlayer();
        final boolean live;
        /**
         * Set in onPrepared; until then getPosition returns -1 and seek does nothing.
         */
        boolean prepared;

        Player(boolean live) {
            this.live = live;
            mediaPlayer.setAudioAttributes(getAudioAttributes());
            mediaPlayer.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
            mediaPlayer.setOnPreparedListener(this);
            mediaPlayer.setOnCompletionListener(this);
            mediaPlayer.setOnErrorListener(this);
        }

        @Override
        public boolean supports(Capability c) {
            // Live streams never seek; files and assets can once prepared.
            return c == Capability.SEEK_TO && prepared && !live;
        }

        @Override
        public void seek(int positionMs) {
            if (prepared) {
                mediaPlayer.seekTo(positionMs);
            }
        }

        // Playback starts here, so a subclass's onPrepared only reports it
        @Override
        public void onPrepared(MediaPlayer mp) {
            // Callbacks from a Player that has been replaced are ignored, so a late event from an
            // old track cannot touch the current one.
            if (player == this) {
                prepared = true;
                // Focus is requested before start, but playback starts even if the request is
                // refused.
                requestFocus();
                mp.start();
                AudioService.this.onPrepared(mp);
            }
        }

        @Override
        public void onCompletion(MediaPlayer mp) {
            if (player == this) {
                trackCompleted();
            }
        }

        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            if (player == this) {
                playbackFailed();
            }
            // Returning true marks the error as handled, so MediaPlayer does not also call
            // onCompletion.
            return true;
        }
    }

    class AudioFocusListener implements AudioManager.OnAudioFocusChangeListener {
        /**
         * The API 26 and later form, using the shared request; requestStreamFocus is the older
         * form tied to this listener.
         */
        boolean requestAudioFocus(AudioFocusRequest r) {
            return audioManager.requestAudioFocus(r) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        boolean requestStreamFocus(int streamType) {
            return audioManager.requestAudioFocus(this, streamType,
                    AudioManager.AUDIOFOCUS_GAIN) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        boolean abandonAudioFocus(AudioFocusRequest r) {
            return audioManager.abandonAudioFocusRequest(r) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        boolean abandonStreamFocus() {
            return audioManager.abandonAudioFocus(this) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        @Override
        public void onAudioFocusChange(int focusChange) {
            switch (focusChange) {
                case AudioManager.AUDIOFOCUS_LOSS:
                    // A permanent loss counts as a user pause: focus is released and no resume
                    // follows.
                    pause(true);
                    break;
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                    // Transient losses, ducking included, pause but keep focus so that the GAIN
                    // case can resume.
                    pause(false);
                    break;
                case AudioManager.AUDIOFOCUS_GAIN:
                    // Resumes only if the pause came from a transient loss and the state is still
                    // Paused.
                    if (resumeOnFocusGain && playbackState == PlaybackState.Paused) {
                        resume();
                    }
                    // Cleared on every gain, so an earlier transient pause is not resumed later.
                    resumeOnFocusGain = false;
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The playback notification's channel, which must exist on API 26 and later before
            // updateNotification posts to it.
            NotificationChannel channel = new NotificationChannel("audio_playback",
                    getString(R.string.audio_notification_channel), NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
        audioFocusListener = new AudioFocusListener();
        runningService = this;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        releaseFocus();
        stopForeground(true);
        // Clears the static reference only while it still points to this instance.
        if (runningService == this) {
            runningService = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent i) {
        // The current player type stays when the bind intent has no such extra.
        playerType = i.getIntExtra("com.mivorio.dev889531.app1024753.extra.PLAYER_TYPE", playerType);
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent i, int f, int id) {
        String action = i != null ? i.getAction() : null;
        // A null intent, or one without an action, is ignored.
        if (action == null) {
            return START_NOT_STICKY;
        }
        if (getPlayAction().equals(action)) {
            play(i);
        } else if (getPauseAction().equals(action)) {
            if (!(i.getBooleanExtra("com.mivorio.dev889531.app1024753.extra.IGNORE_PAUSE_IF_STOPPED", false)
                    && isStopped())) {
                pause(true);
            }
        } else if (getStopAction().equals(action)) {
            stop();
        } else if (getSkipAction().equals(action)) {
            skip();
        } else if (getRewindAction().equals(action)) {
            rewind();
        }
        // Never asks the system to restart the service after it is killed.
        return START_NOT_STICKY;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Called by Player after playback has started; because the state is now Playing,
        // updateNotification puts the service in the foreground with the playing text.
        setPlaybackState(PlaybackState.Playing);
        updateNotificationText(getNowPlayingText() + " (" + getString(R.string.audio_notification_playing) + ")");
        updateNotification();
    }

    public String getPlayAction() {
        return "com.mivorio.dev889531.app1024753.audio.action.PLAY";
    }

    public String getPauseAction() {
        return "com.mivorio.dev889531.app1024753.audio.action.PAUSE";
    }

    public String getStopAction() {
        return "com.mivorio.dev889531.app1024753.audio.action.STOP";
    }

    public String getSkipAction() {
        return "com.mivorio.dev889531.app1024753.audio.action.SKIP";
    }

    public String getRewindAction() {
        return "com.mivorio.dev889531.app1024753.audio.action.REWIND";
    }

    /** 0: ongoing foreground notification; 1: the notification goes with the last clip. */
    int getStartType() {
        return 0;
    }

    /** 0: stop keeps service and notification; 1: removes the notification; 2: also stops the service. */
    int getStopType() {
        return 0;
    }

    AudioFocusRequest createFocusRequest() {
        // Built once and reused, because abandonAudioFocusRequest must get the same request that
        // was granted.
        if (focusRequest == null) {
            focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN).setAudioAttributes(
                    getAudioAttributes()).setOnAudioFocusChangeListener(audioFocusListener).build();
        }
        return focusRequest;
    }

    void requestFocus() {
        // Does nothing when already focused, so repeated starts make only one request.
        if (focusState == FocusState.Focused || audioFocusListener == null) {
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? audioFocusListener.requestAudioFocus(createFocusRequest())
                : audioFocusListener.requestStreamFocus(AudioManager.STREAM_MUSIC)) {
            // On refusal the state stays NoFocus, and the next start asks again.
            focusState = FocusState.Focused;
        }
    }

    void releaseFocus() {
        if (focusState != FocusState.Focused || audioFocusListener == null) {
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? audioFocusListener.abandonAudioFocus(createFocusRequest())
                : audioFocusListener.abandonStreamFocus()) {
            // Only a granted abandon clears the state, as with requesting.
            focusState = FocusState.NoFocus;
        }
    }

    AudioAttributes getAudioAttributes() {
        return new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build();
    }

    void play(Intent i) {
        int index = i.getIntExtra("com.mivorio.dev889531.app1024753.extra.TRACK_INDEX", -1);
        playerType = i.getIntExtra("com.mivorio.dev889531.app1024753.extra.PLAYER_TYPE", playerType);
        String playlistId = i.getStringExtra("com.mivorio.dev889531.app1024753.extra.PLAYLIST_ID");
        // A different playlist id switches lists. A parked copy from loadedPlaylists is used when
        // there is one; otherwise this request is parked until the list arrives.
        if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
            Playlist loaded = takeLoadedPlaylist(playlistId);
            if (loaded == null) {
                // The playlist is loaded first; onPlaylistLoaded continues this request
                pendingPlaylistId = playlistId;
                pendingIndex = index;
                String title = i.getStringExtra("com.mivorio.dev889531.app1024753.extra.TITLE");
                if (title != null) {
                    nowPlayingText = title;
                    broadcastNowPlayingText();
                }
                PendingIntent load = i.getParcelableExtra("com.mivorio.dev889531.app1024753.extra.PLAYLIST_LOAD_INTENT");
                // load.send asks the owner to load the list; without a load intent the request
                // still waits for an onPlaylistLoaded with this id.
                if (load != null) {
                    try {
                        load.send();
                    } catch (PendingIntent.CanceledException e) {
                        // A cancelled load intent drops the pending request.
                        pendingPlaylistId = null;
                    }
                }
                return;
            }
            setPlaylist(loaded);
        }
        // Any older pending request is dropped, since this one plays now.
        pendingPlaylistId = null;
        playIndex(index);
    }

    // Resumes the track when it is already loaded; otherwise prepares it
    private void playIndex(int index) {
        if (playlist == null || playlist.size() == 0) {
            return;
        }
        if (!playlist.isValidIndex(index)) {
            // Example: index -1 with current index 3 plays track 3; if 3 is not valid either,
            // track 0 plays.
            index = playlist.isValidIndex(playlist.getCurrentIndex()) ? playlist.getCurrentIndex() : 0;
        }
        AudioItem item = playlist.getItem(index);
        playlist.setCurrentIndex(index);
        // The same track is already loaded: a pause is resumed, Playing or Preparing is left
        // alone, and nothing is prepared again.
        if (player != null && playbackState != PlaybackState.Stopped && item.isSameAs(currentItem)) {
            if (playbackState == PlaybackState.Paused) {
                resume();
            }
            return;
        }
        prepare(item);
    }

    /**
     * Unlike playIndex, always prepares again, even the current track.
     */
    private void playItem(int index) {
        playlist.setCurrentIndex(index);
        prepare(playlist.getItem(index));
    }

    private void prepare(AudioItem item) {
        // Releasing first means only one MediaPlayer exists at a time.
        releasePlayer();
        currentItem = item;
        nowPlayingText = item.title != null ? item.title : "";
        // Stream and playlist types make a live player, which never seeks.
        Player player = new Player(item.type != null && item.type.isLiveStream());
        this.player = player;
        setPlaybackState(PlaybackState.Preparing);
        // Listeners get TRACK_CHANGED and the new title before preparation finishes.
        broadcast(new Intent("com.mivorio.dev889531.app1024753.broadcast.TRACK_CHANGED"));
        broadcastNowPlayingText();
        try {
            setSource(player.mediaPlayer, item);
            // Preparation is asynchronous; Player.onPrepared starts playback later.
            player.mediaPlayer.prepareAsync();
        } catch (IOException | RuntimeException e) {
            // A bad source stops playback and broadcasts ERROR; onSourceChanged is then not
            // called.
            playbackFailed();
            return;
        }
        onSourceChanged(item.uri);
    }

    // An asset is opened from the playlist's folder, a cached download from its file, anything
    // else is streamed from its URI
    private void setSource(MediaPlayer mp, AudioItem item) throws IOException {
        if (item.isAsset()) {
            // An asset is opened as playlist.folder + "/" + uri, and the descriptor is closed once
            // the data source is set.
            AssetFileDescriptor fd = getAssets().openFd(
                    (playlist != null ? playlist.folder : null) + "/" + item.uri);
            try {
                mp.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            } finally {
                fd.close();
            }
            return;
        }
        AudioCacheMap map = AudioCacheService.findMap("audio_cache.dat");
        // A uri marked cached plays from disk only while its file exists; otherwise it is
        // streamed.
        if (map != null && map.isCached(item.uri)) {
            File file = new File(map.getPath(item.uri));
            if (file.exists()) {
                mp.setDataSource(file.getPath());
                return;
            }
        }
        mp.setDataSource(item.uri);
    }

    private void resume() {
        // Both callers reach this only while Paused, when a player exists.
        requestFocus();
        ((Player) player).mediaPlayer.start();
        setPlaybackState(PlaybackState.Playing);
        updateNotificationText(getNowPlayingText() + " (" + getString(R.string.audio_notification_playing) + ")");
        updateNotification();
    }

    void pause(boolean fromUser) {
        // Only a playing track pauses; Preparing, Paused and Stopped stay as they are.
        if (playbackState != PlaybackState.Playing || player == null) {
            return;
        }
        ((Player) player).mediaPlayer.pause();
        setPlaybackState(PlaybackState.Paused);
        // A transient focus loss keeps the focus and resumes when it comes back
        resumeOnFocusGain = !fromUser;
        // A user pause gives up focus; a transient one keeps it so that the gain can resume.
        if (fromUser) {
            releaseFocus();
        }
        updateNotificationText(getNowPlayingText() + " (" + getString(R.string.audio_notification_paused) + ")");
        updateNotification();
        onPlaybackPaused();
    }

    void skip() {
        // next(MANUAL) picks the following index; nothing happens when it returns false.
        if (playlist != null && playlist.next(Playlist.TrackAdvance.MANUAL)) {
            playItem(playlist.getCurrentIndex());
        }
    }

    void rewind() {
        // getPosition is -1 without a player, so the second check runs only with one. Example: at
        // 5000 ms into a file the track restarts; at 2000 ms, or on a live stream, the previous
        // track plays.
        if (getPosition() > 3000 && player.supports(PlaybackController.Capability.SEEK_TO)) {
            player.seek(0);
        } else if (playlist != null && playlist.previous()) {
            playItem(playlist.getCurrentIndex());
        }
    }

    void stop() {
        // The player goes first, so its ticks stop before the Stopped broadcast.
        releasePlayer();
        setPlaybackState(PlaybackState.Stopped);
        releaseFocus();
        int stopType = getStopType();
        if (stopType == 0) {
            // Keeps the notification but makes it dismissable; with the state Stopped,
            // updateNotification then posts it without going foreground.
            stopForeground(false);
            // Nothing has played yet: there is no notification to keep
            if (currentItem != null) {
                updateNotificationText(getNowPlayingText());
                updateNotification();
            }
        } else {
            stopForeground(true);
            if (stopType == 2) {
                stopSelf();
            }
        }
        onPlaybackStopped();
    }

    void playUrl(Intent i) {
        // Wraps one URI, from the intent data or else the FROM_URI extra, in a one-item playlist
        // with no id and plays it; the title falls back to the URI.
        String uri = i.getData() != null ? i.getData().toString()
                : i.getStringExtra("com.mivorio.dev889531.app1024753.extra.FROM_URI");
        if (uri == null) {
            return;
        }
        String title = i.getStringExtra("com.mivorio.dev889531.app1024753.extra.TITLE");
        setPlaylist(new Playlist.PlaylistExpander(null, title).expand(new String[]{uri},
                new String[]{title != null ? title : uri}, new String[]{""}, new String[]{"remote"}).build());
        playItem(0);
    }

    void pauseIfPlaying() {
        if (isPlaying()) {
            pause(true);
        }
    }

    void playIfPaused(Intent i) {
        // Only a paused service takes the play request.
        if (isPaused()) {
            play(i);
        }
    }

    private void trackCompleted() {
        handler.removeCallbacks(positionTicker);
        // With start type 1 the player is released and the notification removed before the next
        // track is chosen.
        if (getStartType() == 1) {
            releasePlayer();
            setPlaybackState(PlaybackState.Stopped);
            stopForeground(true);
        }
        onPlaybackCompleted();
    }

    private void playbackFailed() {
        // Stops first, so the error broadcast comes from a stopped service.
        stop();
        onPlaybackError();
    }

    private void releasePlayer() {
        handler.removeCallbacks(positionTicker);
        if (player != null) {
            ((Player) player).mediaPlayer.release();
            player = null;
        }
    }

    void setPlaybackState(PlaybackState s) {
        playbackState = s;
        if (playlist != null) {
            // The list adapter reads this copy to mark the current row.
            playlist.playerState = s;
        }
        // Any state change cancels the ticker; only Playing starts a new one, a second later.
        handler.removeCallbacks(positionTicker);
        if (s == PlaybackState.Playing) {
            handler.postDelayed(positionTicker, 1000);
        }
        Intent intent = new Intent("com.mivorio.dev889531.app1024753.broadcast.STATE_CHANGED");
        intent.putExtra("com.mivorio.dev889531.app1024753.extra.STATE", s.name());
        intent.putExtra("com.mivorio.dev889531.app1024753.extra.PLAYER_TYPE", playerType);
        broadcast(intent);
    }

    void updateNotificationText(String t) {
        notificationText = t;
    }

    void updateNotification() {
        // The Pause and Stop actions are always present, whatever the state, and send PAUSE and
        // STOP back to this service's class; the notification is ongoing only while playing.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "audio_playback")
                .setSmallIcon(R.drawable.ic_stat_audio)
                .setContentTitle(playlist != null && playlist.title != null ? playlist.title : getString(R.string.app_name))
                .setContentText(notificationText)
                .setOngoing(playbackState == PlaybackState.Playing)
                .addAction(R.drawable.ic_pause_24dp, getString(R.string.audio_context_menu_pause),
                        PendingIntent.getService(this, 1, new Intent(getPauseAction(), null, this, getClass()), 0))
                .addAction(R.drawable.ic_stop_24dp, getString(R.string.audio_context_menu_stop),
                        PendingIntent.getService(this, 2, new Intent(getStopAction(), null, this, getClass()), 0));
        // The playlist id names the activity that owns it
        if (playlist != null && playlist.id != null) {
            // The id is used as an activity class name in this package.
            Intent open = new Intent().setClassName(this, playlist.id).putExtra("fromNotification", true);
            builder.setContentIntent(PendingIntent.getActivity(this, 0, open, 0));
        }
        // A stopped service only posts the notification; any other state makes the service
        // foreground with it.
        if (playbackState == PlaybackState.Stopped) {
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).notify(
                    R.id.audio_playback_notification, builder.build());
        } else {
            startForeground(R.id.audio_playback_notification, builder.build());
        }
    }

    protected void onPositionChanged(String url, long positionMs) {
        AudioCacheMap map = AudioCacheService.findMap("audio_cache.dat");
        // Progress is stored only while the cache map is registered; the position is cast to int.
        if (map != null && url != null) {
            map.setProgress(url, (int) positionMs);
        }
    }

    protected void onPlaybackStopped() {
    }

    protected void onPlaybackPaused() {
    }

    /** Advances by the playlist's shuffle and repeat modes, or stops at the end. */
    protected void onPlaybackCompleted() {
        if (playlist != null && playlist.next(Playlist.TrackAdvance.AUTOMATIC)) {
            playItem(playlist.getCurrentIndex());
        } else {
            stop();
        }
    }

    protected void onPlaybackError() {
        Intent intent = new Intent("com.mivorio.dev889531.app1024753.broadcast.ERROR");
        // The message includes the title of the failed track.
        intent.putExtra("com.mivorio.dev889531.app1024753.extra.ERROR_MESSAGE",
                getString(R.string.audio_playback_error, getNowPlayingText()));
        broadcast(intent);
    }

    protected void onSourceChanged(String url) {
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /** A playlist from the same source takes over the current track. */
    public void setPlaylist(Playlist p) {
        if (p != null && p != playlist && currentItem != null && p.matches(playlist)) {
            // Example: the current item sits at index 2 of the new list, so the new list's current
            // index becomes 2 and it takes the current state, which keeps the row marked.
            int i = p.indexOf(currentItem);
            if (i >= 0) {
                p.setCurrentIndex(i);
                p.playerState = playbackState;
            }
        }
        playlist = p;
        // With autoStart, a stopped service at once plays the new list's current index.
        if (autoStart && p != null && isStopped()) {
            playIndex(p.getCurrentIndex());
        }
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public PlaybackState getState() {
        return playbackState;
    }

    public boolean isPlaying() {
        return playbackState == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return playbackState == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return playbackState == PlaybackState.Stopped;
    }

    public boolean isStreaming() {
        return currentItem != null && currentItem.type != null && currentItem.type.isLiveStream();
    }

    public boolean hasTrack() {
        return currentItem != null;
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    public int getPosition() {
        Player player = (Player) this.player;
        // -1 before preparation finishes and after the player is released.
        return player != null && player.prepared ? player.mediaPlayer.getCurrentPosition() : -1;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        // SEQUENTIAL when there is no playlist.
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public void setRepeatMode(Playlist.RepeatMode m) {
        if (playlist != null) {
            playlist.repeatMode = m;
        }
    }

    public void setAutoStart(boolean b) {
        autoStart = b;
    }

    public void resetPosition() {
        // Seeks only where seeking is allowed, but always stores 0 as progress and broadcasts it.
        if (player != null && player.supports(PlaybackController.Capability.SEEK_TO)) {
            player.seek(0);
        }
        onPositionChanged(currentItem != null ? currentItem.uri : null, 0);
        broadcastPosition(0);
    }

    /** Called by a playlist manager (worker thread) after a fresh load. */
    public static void onPlaylistLoaded(final Playlist p) {
        if (p == null || p.id == null) {
            return;
        }
        // Worker threads add under this lock, and takeLoadedPlaylist removes under the same lock.
        synchronized (loadedPlaylists) {
            loadedPlaylists.put(p.id, p);
        }
        // The service is touched only on the main thread; if none is running, the list stays
        // parked until a PLAY takes it.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AudioService service = runningService;
                if (service != null) {
                    service.playlistArrived(p);
                }
            }
        });
    }

    /** The manager expanded the list anew; the expanded list is the fresh copy for its id. */
    public static void onPlaylistExpanded(Playlist expanded) {
        onPlaylistLoaded(expanded);
    }

    private static Playlist takeLoadedPlaylist(String id) {
        synchronized (loadedPlaylists) {
            // Removal means each parked list is handed over at most once.
            return loadedPlaylists.remove(id);
        }
    }

    private void playlistArrived(Playlist p) {
        // A waiting PLAY for this id gets the list and its requested index; otherwise an autoStart
        // service without a list adopts it.
        if (p.id.equals(pendingPlaylistId)) {
            takeLoadedPlaylist(p.id);
            pendingPlaylistId = null;
            setPlaylist(p);
            playIndex(pendingIndex);
        } else if (autoStart && playlist == null) {
            setPlaylist(takeLoadedPlaylist(p.id));
        }
    }

    private void broadcastPosition(int position) {
        Intent intent = new Intent("com.mivorio.dev889531.app1024753.broadcast.POSITION_CHANGED");
        intent.putExtra("com.mivorio.dev889531.app1024753.extra.SEEK_POSITION", position);
        broadcast(intent);
    }

    private void broadcastNowPlayingText() {
        Intent intent = new Intent("com.mivorio.dev889531.app1024753.broadcast.NOW_PLAYING_TEXT_CHANGED");
        intent.putExtra("com.mivorio.dev889531.app1024753.extra.NOW_PLAYING_TEXT", getNowPlayingText());
        broadcast(intent);
    }

    private void broadcast(Intent intent) {
        // Receivers' filters must list CATEGORY_DEFAULT, since every category of an intent must
        // appear in the filter for it to match.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }
}

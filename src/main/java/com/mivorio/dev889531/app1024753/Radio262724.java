/*
 * Runs a radio playlist screen. In onStart it binds an audio playback service and an audio cache
 * service and registers local broadcast receivers; onStop unbinds the services and unregisters the
 * receivers. The playlist is either built from resource arrays in onCreate or loaded and expanded
 * by the playlist manager service, whose broadcasts replace the playlist field, hand it to the
 * playback service and rebind the list adapter. Playback broadcasts and the service connection
 * drive the play/pause buttons, the title, the elapsed-time clock and a blink timer used while
 * paused. A background task matches each item's cache state to the files on disk. Context menus
 * start track-info loading, downloads and setting a track as a system sound, with pending
 * permission requests held in pendingType and pendingTrack.
 */
package com.mivorio.dev889531.app1024753;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Radio262724 extends MivorioActivity implements
        View.OnClickListener,
        AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {

    private static boolean loggingEnabled = true;

    /**
     * One helper instance is shared by every instance of this screen; isParentReachable asks it
     * whether the "material" theme is enabled.
     */
    private static MivorioActivity.ThemeHelper themeHelper = new MivorioActivity.ThemeHelper();

    /********************************************************************
     *  Broadcast receivers
     ********************************************************************/
    public class AudioServiceReceiver extends BroadcastReceiver {

        /**
         * Handles broadcasts from the audio service. State changes adjust the controls and the
         * blink timer, position changes move the seek bar and clock, now-playing changes set the
         * title, and errors put their message in the title. Every action is dropped unless this
         * screen's playlist matches the one the service holds, so playback started by another
         * screen never changes these controls.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action;

            action = intent.getAction();

            if (!isPlayingPlaylist()) {
                // Ignore audio service changes that are not part
                // of our playlist.
                return;
            }

            if ("com.mivorio.dev889531.app1024753.broadcast.STATE_CHANGED".equals(action)) {
                String stateName;

                stateName = intent.getStringExtra("com.mivorio.dev889531.app1024753.extra.STATE");
                intent.getIntExtra("com.mivorio.dev889531.app1024753.extra.PLAYER_TYPE", 0);
                // valueOf throws IllegalArgumentException when the state extra names no
                // PlaybackState constant, and NullPointerException when the extra is missing. The
                // service must therefore always send a valid state name with this action.
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                case Preparing: {
                    // A track is starting: show its now-playing text, show the pause button, stop
                    // any blink left over from a pause, and put the seek bar and clock back to
                    // zero.
                    if (audioService != null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    updatePlayControls(true);
                    stopBlinking();
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setTimeText("0:00");
                    break;
                }
                case Stopped: {
                    // resetProgress looks the seek bar up again when onStop has dropped it, so the
                    // bar is zeroed even after the screen restarts.
                    resetProgress();
                    updatePlayControls(false);
                    stopBlinking();
                    // Immediately clear the title, if it's not
                    // already clear.
                    if ((statusText != null) &&
                            (!statusText.equals(getString(R.string.no_track)))) {
                        setTrackTitle("");
                    }
                    break;
                }
                case Playing: {
                    // updateControls refreshes the clock and, while the service plays, schedules
                    // progressRunnable, so the time keeps ticking every second from here on.
                    updateControls();
                    updatePlayControls(true);
                    stopBlinking();
                    break;
                }
                case Paused: {
                    // Paused shows the play button and starts the blink timer. The clock keeps
                    // blinking until a later Preparing, Stopped or Playing broadcast calls
                    // stopBlinking.
                    updatePlayControls(false);
                    startBlinking();
                    break;
                }
                default: {
                    break;
                }
                }
                // The list is redrawn for every state so that row indicators follow playback.
                // recyclerView is assigned in onCreate, before onStart registers this receiver, so
                // it is expected to be non-null here.
                RecyclerView.Adapter adapter;
                adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev889531.app1024753.broadcast.POSITION_CHANGED".equals(action)) {
                int seekPosition;

                // The position extra is in milliseconds, the same unit progressRunnable feeds to
                // the seek bar, and a missing extra is read as 0. Both branches update the clock
                // text; only the seek bar update depends on the bar being present.
                if (seekBar != null) {
                    seekPosition = intent.getIntExtra(
                            "com.mivorio.dev889531.app1024753.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setTimeText(TimeFormat.format(seekPosition));
                } else {
                    seekPosition = intent.getIntExtra(
                            "com.mivorio.dev889531.app1024753.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormat.format(seekPosition));
                }
            } else if ("com.mivorio.dev889531.app1024753.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String name;

                name = intent.getStringExtra("com.mivorio.dev889531.app1024753.extra.NOW_PLAYING_TEXT");
                // Missing or empty text shows the no-track string. Non-empty text is also replaced
                // by an empty title when the service has already stopped and the title shows
                // something other than that placeholder, so stale text does not linger after a
                // stop.
                if ((name == null) || (name.length() == 0)) {
                    name = getString(R.string.no_track);
                } else if ((audioService != null) && (AudioService.PlaybackState.Stopped ==
                        audioService.getState()) &&
                        (statusText != null) &&
                        (!statusText.equals(getString(R.string.no_track)))) {
                    // Immediately clear the title.
                    name = "";
                }
                setTrackTitle(name);
            } else if ("com.mivorio.dev889531.app1024753.broadcast.ERROR".equals(action)) {
                String message;

                message = intent.getStringExtra("com.mivorio.dev889531.app1024753.extra.ERROR_MESSAGE");
                // A broadcast without a message leaves the current title as it is.
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }

    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        /**
         * Registered in onStart for the set-ringtone service's success and error actions, and
         * unregistered in onStop.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action;

            action = intent.getAction();
            // Neither outcome is reported to the user.
            if (!"com.mivorio.dev889531.app1024753.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev889531.app1024753.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        /**
         * Registered in onStart with AudioCacheService.newBroadcastFilter and unregistered in
         * onStop. Its body ignores every broadcast it receives.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Brings the cache states of the playlist's items in line with the
     * files on disk and with what the audio service is playing.
     */
    final class CacheSyncTask extends AsyncTask {

        /**
         * The activity whose playlist, services and list this task reads. It must be set before
         * execute, as the cache connection does; otherwise doInBackground dereferences null.
         */
        Radio262724 host;

        /**
         * Runs off the main thread over every playlist item and stops early once cancelled. For
         * downloaded items it clears the cached flag when storage is unavailable or the file is
         * gone, and it settles DOWNLOADED items. While the audio service is bound it also starts
         * queued downloads, moves stale PLAYING or STREAMING marks to STOPPED, and marks the
         * current item from the service. It returns whether any state changed, so the list is
         * redrawn only once.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            boolean requestDisplay = false;

            if ((host.playlist != null) && (host.cacheService != null)) {
                // Storage and network availability are read once per run, so a change during the
                // loop only takes effect at the next sync.
                boolean cacheStreamsToggle = NetworkState.isStorageAvailable();
                boolean download = NetworkState.isAvailable();
                if (host.audioService != null) {
                    // When this playlist is not the service's, currentItem is the empty item, and
                    // the !currentPlaylistIsActive test alone moves every PLAYING or STREAMING
                    // mark in this list to STOPPED.
                    boolean currentPlaylistIsActive =
                            host.playlist.matches(host.audioService.getPlaylist());
                    AudioItem currentItem =
                            currentPlaylistIsActive ?
                                    host.audioService.getCurrentItem() :
                                    AudioItem.empty();
                    int nTracks = host.playlist.size();
                    requestDisplay = false;
                    for (int ii = 0;
                            (ii < nTracks) && (!isCancelled());
                            ++ii) {
                        AudioItem item;
                        String itemUri;
                        boolean itemIsCurrent;

                        item = host.playlist.getItem(ii);
                        if (item != null) {
                            itemUri = item.uri;
                            itemIsCurrent = item.isSameAs(currentItem);

                            // Only items the cache service reports as downloaded are checked
                            // against the disk. Other items can still be marked below if they are
                            // the service's current track.
                            if (host.cacheService.isDownloaded(itemUri)) {
                                CacheItem cacheItem;

                                cacheItem = host.cacheService.getItem(itemUri);
                                // A cached flag is kept only while storage is available and the
                                // file exists. Example: with storage unmounted, cacheStreamsToggle
                                // is false, so the flag is cleared even if the file is still on
                                // disk.
                                if (cacheItem.cached) {
                                    if (!(cacheStreamsToggle &&
                                            host.isFileCached(cacheItem.path))) {
                                        host.cacheService.setCached(itemUri, false);
                                        requestDisplay = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheStreamsToggle &&
                                            host.isFileCached(cacheItem.path)) {
                                        host.cacheService.setCached(itemUri, true);
                                    } else {
                                        host.cacheService.setStatus(itemUri,
                                                CacheItem.CacheState.NONE);
                                    }
                                    requestDisplay = true;
                                }

                                CacheItem.CacheState currentState;

                                currentState = cacheItem.state;

                                // Queued items are downloaded only while the network is available;
                                // otherwise they stay QUEUED until a later sync finds the network
                                // up.
                                if (download &&
                                        (currentState == CacheItem.CacheState.QUEUED)) {
                                    // Live streams are never downloaded.
                                    if (item.isDownloadable() &&
                                            !item.type.isLiveStream()) {
                                        host.cacheService.download(item.uri);
                                    }
                                } else if ((currentState == CacheItem.CacheState.PLAYING) ||
                                        (currentState == CacheItem.CacheState.STREAMING)) {
                                    // A PLAYING or STREAMING mark survives only on the service's
                                    // current item of this same list. Any other item carrying one
                                    // is set to STOPPED.
                                    if (!currentPlaylistIsActive ||
                                            !itemIsCurrent) {
                                        host.cacheService.setStatus(itemUri,
                                                CacheItem.CacheState.STOPPED);
                                        requestDisplay = true;
                                    }
                                }
                            }
                            // The current item's mark is refreshed from the service on each run,
                            // whether or not it was downloaded: STREAMING or PLAYING while
                            // playing, PAUSED while paused. A stopped service leaves whatever mark
                            // the steps above set.
                            if (currentPlaylistIsActive &&
                                    itemIsCurrent) {
                                if (host.audioService.isPlaying()) {
                                    if (host.audioService.isStreaming()) {
                                        host.cacheService.setStatus(itemUri,
                                                CacheItem.CacheState.STREAMING);
                                        requestDisplay = true;
                                    } else {
                                        host.cacheService.setStatus(itemUri,
                                                CacheItem.CacheState.PLAYING);
                                        requestDisplay = true;
                                    }
                                } else if (host.audioService.isPaused()) {
                                    host.cacheService.setStatus(itemUri,
                                            CacheItem.CacheState.PAUSED);
                                    requestDisplay = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound audio service only the disk checks run. Queued downloads are
                    // not started and playing or streaming marks are left as they are.
                    int nTracks = host.playlist.size();
                    requestDisplay = false;
                    for (int ii = 0;
                            (ii < nTracks) && (!isCancelled());
                            ++ii) {
                        AudioItem item;
                        String itemUri;

                        item = host.playlist.getItem(ii);
                        if (item != null) {
                            itemUri = item.uri;
                            if (host.cacheService.isDownloaded(itemUri)) {
                                CacheItem cacheItem;

                                cacheItem = host.cacheService.getItem(itemUri);
                                if (cacheItem.cached) {
                                    if (!(cacheStreamsToggle &&
                                            host.isFileCached(cacheItem.path))) {
                                        host.cacheService.setCached(itemUri, false);
                                        requestDisplay = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheStreamsToggle &&
                                            host.isFileCached(cacheItem.path)) {
                                        host.cacheService.setCached(itemUri, true);
                                    } else {
                                        host.cacheService.setStatus(itemUri,
                                                CacheItem.CacheState.NONE);
                                    }
                                    requestDisplay = true;
                                }
                            }
                        }
                    }
                }
            }
            // The result is boxed because the raw AsyncTask passes Object. It is never null, so
            // the cast and unboxing in onPostExecute do not fail.
            return new Boolean(requestDisplay);
        }

        /**
         * Runs on the main thread. The list is redrawn only when something changed, the task was
         * not cancelled, and the list view still exists.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean requestDisplay = (Boolean) result;

            if (!isCancelled() && requestDisplay && (host.recyclerView != null)) {
                RecyclerView.Adapter adapter = host.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }
    /**
     * The sync task currently running, if any. A new cache connection cancels the previous one
     * before starting another, and onStop cancels and clears it.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Receives and processes broadcasts from the Radio262724_PlaylistManager
     * service.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        /**
         * Handles results from the playlist manager. A loaded list replaces this screen's
         * playlist, is synced to the service and saved. A not-loaded result starts an expansion.
         * An expanded list replaces the playlist and stops the refresh spinner, and an expansion
         * error also stops the spinner.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action;

            action = intent.getAction();
            if ("com.mivorio.dev889531.app1024753.Radio262724.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean syncService;
                Playlist.RepeatMode repeatMode;
                Playlist.ShuffleMode shuffleMode;
                Playlist playlist;

                // syncService is decided before the playlist field is replaced, so it compares the
                // service's list with the old playlist. The service is repointed when it holds no
                // list or was playing this screen's previous list.
                syncService = false;
                if ((audioService != null) &&
                        ((audioService.getPlaylist() == null) ||
                                (audioService.getPlaylist().matches(Radio262724.this.playlist)))) {
                    syncService = true;
                }
                // Repeat always starts OFF for a freshly loaded list. Shuffle comes from
                // getShuffleMode: the saved preference, then the current playlist, then the
                // service, then SEQUENTIAL.
                repeatMode = Playlist.RepeatMode.OFF;
                shuffleMode = getShuffleMode();

                // The manager hands the list over through a static slot rather than the intent. A
                // null result means nothing to adopt, and the broadcast then changes nothing on
                // screen.
                playlist = Radio262724_PlaylistManager.getLoadedPlaylist();
                if (playlist != null) {
                    Radio262724.this.playlist = playlist;
                    Radio262724.this.playlist.repeatMode = repeatMode;
                    Radio262724.this.playlist.shuffleMode = shuffleMode;
                    // syncPlaylist first copies the service's current track and player state into
                    // the new list. setupList then rebinds the adapter, scrolls to the saved row
                    // and may auto-play.
                    syncPlaylist(Radio262724.this.playlist);
                    setupList();
                    // savePlaylistState also puts this list back into the manager's static slot
                    // before asking the manager to write it to the file.
                    savePlaylistState();

                    // When syncService holds, the service is pointed at the new list even if
                    // syncPlaylist returned early because the service's list did not match the new
                    // one.
                    if (syncService) {
                        audioService.setPlaylist(Radio262724.this.playlist);
                        audioService.playerType = 3;
                    }
                    updateControls();
                    if ((audioService != null) &&
                            isPlayingPlaylist() &&
                            (audioService.getState() == AudioService.PlaybackState.Paused)) {
                        // Just got freshly loaded data,
                        // but the player is paused.
                        startBlinking();
                    }
                }
            } else if ("com.mivorio.dev889531.app1024753.Radio262724.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Old playlist file was too old to load.  Do a fetch.
                expandPlaylist();
            } else if ("com.mivorio.dev889531.app1024753.Radio262724.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Expanded playlist is ready.
                boolean syncService;
                Playlist.RepeatMode repeatMode;
                Playlist.ShuffleMode shuffleMode;
                Playlist playlist;

                // Same adoption as for a loaded list, except that nothing is saved here and
                // updateControls is not called. expandPlaylist already asked the manager to save
                // after expanding.
                syncService = false;
                if ((audioService != null) &&
                        ((audioService.getPlaylist() == null) ||
                                (audioService.getPlaylist().matches(Radio262724.this.playlist)))) {
                    syncService = true;
                }
                repeatMode = Playlist.RepeatMode.OFF;
                shuffleMode = getShuffleMode();

                playlist = Radio262724_PlaylistManager.getLoadedPlaylist();
                if (playlist != null) {
                    Radio262724.this.playlist = playlist;
                    Radio262724.this.playlist.repeatMode = repeatMode;
                    Radio262724.this.playlist.shuffleMode = shuffleMode;
                    syncPlaylist(Radio262724.this.playlist);
                    setupList();

                    if (syncService) {
                        audioService.setPlaylist(Radio262724.this.playlist);
                        audioService.playerType = 3;
                    }
                }
                // The spinner stops even when no list was handed over, so a failed hand-off never
                // leaves the refresh action spinning.
                stopRefreshProgress();
            } else if ("com.mivorio.dev889531.app1024753.Radio262724.PlaylistManager.broadcast.ERROR".equals(action)) {
                String stringValue;

                stringValue = intent.getStringExtra("com.mivorio.dev889531.app1024753.PlaylistManager.extra.STATUS");
                if (stringValue != null) {
                    PlaylistStatus statusValue;

                    // valueOf throws IllegalArgumentException for a status name that
                    // PlaylistStatus lacks. Only ERROR_EXPANDING has an effect, which is stopping
                    // the spinner; save and load errors are ignored.
                    statusValue = PlaylistStatus.valueOf(stringValue);
                    switch (statusValue) {
                    case ERROR_SAVING:
                    case ERROR_LOADING: {
                        break;
                    }
                    case ERROR_EXPANDING: {
                        stopRefreshProgress();
                        break;
                    }
                    default: {
                        break;
                    }
                    }
                }
            }
        }

    }

    /*******************************************************************
     * End of broadcast receivers
     ******************************************************************/

    private int toolbarColor;
    /**
     * The last text put in the title through setTrackTitle, kept even while the view is missing.
     * It is saved and restored with the instance state and compared with the no-track string to
     * decide whether the title needs clearing.
     */
    private String statusText;
    /**
     * Set in onServiceConnected and cleared in onDestroy. Binding is asynchronous, so most methods
     * check it for null before use.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * True from cache connection until onServiceDisconnected or onStop; onStart binds the cache
     * service only while it is false.
     */
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    /**
     * Obtained in onCreate. onStart registers every receiver on it, so onCreate must run before
     * onStart.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * The inflated content of dialog 2. onPrepareDialog fills its fields and onSaveInstanceState
     * reads its scroll position.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the track-info description. It is saved on configuration change, reapplied
     * in onPrepareDialog, and reset to 0 whenever new info is shown.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings hold what dialog 2 shows. fillTrackInfo sets them, instance state
     * saves them, and onPrepareDialog hides any section whose text is null or empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched while dialog 3 is up. It is saved as a parcelable, so a
     * restart knows a fetch was pending, and it is cleared when the info is shown or the dialog is
     * cancelled.
     */
    AudioItem pendingItem;
    /**
     * The running info loader. Cancelling dialog 3, or onDestroy, cancels it and clears this
     * field.
     */
    TrackInfoTask infoTask;
    /**
     * Declared volatile, so a write on one thread is visible to reads on others. A live-stream URI
     * equal to this value is shown with empty metadata and no network request.
     */
    volatile String lastBadHtml;
    /**
     * True when the list comes from the manager's load or expand rather than from resource arrays.
     * It decides whether onStop saves the list and whether onRestart requests it again.
     */
    private boolean playlistExpandable;
    /**
     * Asks for track 0 to be played once both the service and the list are ready; it is cleared
     * after that single use.
     */
    private boolean autoPlayFirst;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh menu item, whose action view is expanded as a spinner while an expansion runs.
     * It is null when the menu was built without it.
     */
    private MenuItem refreshItem;
    /**
     * Remembers a spinner request made before the menu existed; onCreateOptionsMenu replays it. It
     * is saved with the instance state under the StartProgressWhenActionReady key.
     */
    private boolean refreshInProgress;
    /**
     * Keeps the refresh item in the options menu. It is set when the resource arrays describe an
     * expandable playlist.
     */
    private boolean needRefreshAction;
    /**
     * True while dialog 2 is showing; its OK button and its cancel both clear it.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private AudioCacheApi audioCacheApi;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Resource id used for the app name in share text; -1 until onCreate looks it up.
     */
    int appNameId = -1;
    /**
     * The sound type (1 ringtone, 2 notification, 3 alarm) and track index waiting on a
     * permission, with -1 meaning none. They survive the round trip through the settings screen,
     * so onActivityResult can finish the request.
     */
    private int pendingType = -1;
    private int pendingTrack = -1;
    private StreamMode playerMode = StreamMode.STREAM;
    /**
     * A single Toast reused by showToast, so quick mode changes replace the text instead of
     * queueing several toasts.
     */
    private Toast toast = null;
    /**
     * Default tint colors used until applyTheme sets colors derived from the theme.
     */
    private int textColor = 0xDFFFFFFF;
    private int altTextColor = 0xDFFFFFFF;
    /**
     * serviceBound is true from onServiceConnected until disconnect or onStop. serviceBinding
     * records that bindService was called, so onStart does not bind twice and onStop knows it must
     * unbind.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * These flags gate both the context-menu entries and their handlers. Ringtone, notification
     * and alarm start false, and share starts true.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareVisible = true;
    /**
     * The visibility the next blink tick applies; each tick flips it.
     */
    private boolean blinkOn = false;
    /**
     * Created with the constructing thread's looper, which is the main thread for an activity, so
     * posted runnables touch views on the UI thread.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Track index from the launch intent's AutoPlayTrack extra, or -1 for none. It is played once
     * the service binds or the list is set up, and then reset to -1.
     */
    private int autoPlayTrack = -1;

    private ServiceConnection audioConnection = new ServiceConnection() {

        // The binder is unwrapped through ServiceBinder.reference, and the checks below allow for
        // a null result. Once bound, the controls refresh, blinking resumes if the player is
        // paused, and the playlists are reconciled: an equivalent non-empty service list is
        // adopted as this screen's list, while a missing or empty one is replaced by this list.
        // Pending auto-play runs last, with a specific track taking priority.
        @Override
        public final void onServiceConnected(ComponentName className, IBinder iservice) {
            audioService = (AudioService) ((ServiceBinder) iservice).reference.get();
            serviceBound = true;

            updateControls();

            if ((audioService != null) &&
                    (isPlayingPlaylist()) &&
                    (audioService.getState() == AudioService.PlaybackState.Paused)) {
                // Just got connected but the player is paused.
                startBlinking();
            }

            // Nothing is reconciled until both the playlist and the service exist. If the playlist
            // arrives later, setupList performs the auto-play instead.
            if ((playlist != null) && (audioService != null)) {
                Playlist playlistFromAudio;

                playlistFromAudio = audioService.getPlaylist();
                // If the service holds a different non-empty list, neither list changes, so
                // playback started elsewhere continues undisturbed.
                if (playlistFromAudio != null &&
                        playlistFromAudio.size() != 0) {
                    // Adopt the service's copy of the same list.
                    if (playlist.matches(playlistFromAudio)) {
                        playlist = playlistFromAudio;
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        AudioListAdapter adapter;

                        // The adapter is given the service's object so the rows render the list
                        // the service is actually playing.
                        adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(playlistFromAudio);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                }

                // A requested launch track takes priority over autoPlayFirst, and both flags are
                // cleared so auto-play happens only once per launch.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                    return;
                }
                if (autoPlayFirst) {
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }
        }

        // Only the flag is cleared here; audioService keeps its last reference until onDestroy.
        @Override
        public final void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {

        // After connecting, the cache service is switched to audio_cache.dat and given
        // Radio262724_cache.dat through mergeAndDelete. A fresh sync task is then started so item
        // states match the disk, and any earlier task is cancelled first so two syncs do not run
        // at once.
        @Override
        public final void onServiceConnected(ComponentName className, IBinder iservice) {
            cacheService = (AudioCacheService) ((ServiceBinder) iservice).reference.get();
            cacheBound = true;

            cacheService.switchFile("audio_cache.dat");
            cacheService.mergeAndDelete("Radio262724_cache.dat");
            if (cacheSyncTask != null) {
                cacheSyncTask.cancel(true);
            }
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.host = Radio262724.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // audioCacheApi is cleared, but cacheService keeps its reference; the sync task checks
            // only cacheService for null.
            cacheBound = false;
            audioCacheApi = null;
        }
    };

    /**
     * Toggles the elapsed time text so that it blinks while paused.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {

        // Each tick applies the current visibility and then flips blinkOn, so consecutive ticks
        // alternate between VISIBLE and INVISIBLE. stopBlinking forces the view VISIBLE
        // afterwards.
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (blinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });

    private Runnable progressRunnable = new Runnable() {

        // Reads the service position and shows it, with a position of -1 shown as 0:00. It reposts
        // itself 1000 ms later only while the service is playing, so it stops on its own after a
        // pause or stop. Without a seek bar it posts on currentTimeView, which setTimeText must
        // have found.
        @Override
        public final void run() {
            int currentTimeMilliseconds;

            if (audioService != null) {
                if (seekBar != null) {
                    currentTimeMilliseconds = audioService.getPosition();
                    if (currentTimeMilliseconds != -1) {
                        seekBar.setProgress(currentTimeMilliseconds);
                        setTimeText(TimeFormat.format(currentTimeMilliseconds));
                    } else {
                        seekBar.setProgress(currentTimeMilliseconds);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                } else {
                    currentTimeMilliseconds = audioService.getPosition();
                    if (currentTimeMilliseconds != -1) {
                        setTimeText(TimeFormat.format(currentTimeMilliseconds));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressRunnable, 1000L);
                    }
                }
            }
        }
    };

    /**
     * The parent activity class names come from a string-array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Up navigation is offered only when the shared theme helper reports the material theme as
     * enabled.
     */
    @Override
    protected boolean isParentReachable() {
        return themeHelper.isThemeEnabled(this, "material");
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio262724_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Binds the current playlist to the list, creating the adapter on the first call and swapping
     * in the playlist after that, then scrolls to the saved row. With the service bound it also
     * handles auto-play: the requested track, or else track 0 when autoPlayFirst is set. Either
     * plays only if the service is stopped, or paused on a different list, so a paused session of
     * this same list is not restarted.
     */
    protected void setupList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(
                    new AudioListAdapter(this, this, this, playlist,
                            R.layout.audio_list_row_radio262724));
        } else {
            AudioListAdapter adapter;

            adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs;

        // getPreferences opens this activity's own private file, separate from getPrefs. listIndex
        // is written by saveListPosition and reads 0 on first run.
        prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex;

            listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if ((playlist != null) &&
                (audioService != null)) {
            if (autoPlayTrack >= 0) {
                boolean sameList;

                sameList = playlist.matches(audioService.getPlaylist());

                // Example: with the service paused on this same list, sameList is true and nothing
                // plays, yet autoPlayTrack is still reset below, so the request is consumed.
                if (audioService.isStopped() ||
                        (audioService.isPaused() &&
                                (!sameList))) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                if (!autoPlayFirst) {
                    return;
                }
                boolean sameList;

                sameList = playlist.matches(audioService.getPlaylist());

                if (audioService.isStopped() ||
                        (audioService.isPaused() &&
                                (!sameList))) {
                    playTrack(0);
                }
            }
            autoPlayFirst = false;
        }
    }

    /**
     * The named file holding PLAYLIST_MODE and REPEAT_MODE; unlike getPreferences, its name is not
     * tied to this activity class.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev889531.app1024753.AudioActivity",
                Context.MODE_PRIVATE);
    }

    /**
     * Resolves the shuffle mode in order: saved preference, current playlist, service, then
     * SEQUENTIAL. A stored name that is not a ShuffleMode constant makes valueOf throw
     * IllegalArgumentException.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        String stored = getPrefs().getString("PLAYLIST_MODE", null);
        Playlist.ShuffleMode shuffleMode = (stored != null) ? Playlist.ShuffleMode.valueOf(stored) : null;

        if (shuffleMode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * True only when the service is bound and holds a list that matches this screen's list. Most
     * receivers and controls key off this.
     */
    private boolean isPlayingPlaylist() {
        boolean result;

        result = (audioService != null) &&
                (playlist != null) &&
                (playlist.matches(audioService.getPlaylist()));
        return result;
    }

    /**
     * Before Build.VERSION_CODES.M, writing system settings needs no runtime grant, so the method
     * returns true there.
     */
    private boolean canWriteSettings() {
        boolean result;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        } else {
            result = true;
        }
        return result;
    }

    /**
     * Treats the device as a phone unless the telephony service reports PHONE_TYPE_NONE. A missing
     * TelephonyManager also counts as a phone.
     */
    private boolean isPhoneDevice() {
        boolean isPhone;
        TelephonyManager telMgr;

        isPhone = true;

        telMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telMgr != null) {
            isPhone = (telMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        }

        return isPhone;
    }

    /**
     * Stores the first fully visible row, falling back to 0 when no row is fully visible, together
     * with the player state and current index. Nothing is saved before the layout manager exists,
     * and commit writes synchronously on the calling thread.
     */
    private void saveListPosition() {
        int listIndex;

        if (layoutManager != null) {
            listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences prefs;

            prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor;

                editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        editor.putString("playerState",
                                playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Builds the share text: the title, then album, artist and year in parentheses, then the URI
     * for remote items, all placed into the listening_to string. Example: title T, no album,
     * artist A and year 1999 gives "T (A, 1999)". An item with no title falls back to its URI
     * alone.
     */
    private String describeItem(AudioItem item) {
        String detailsText;

        detailsText = "";
        if (item != null) {
            if ((item.title != null) &&
                    (item.title.length() > 0)) {
                String album;
                String artist;
                String year;
                boolean haveAlbum;
                boolean haveArtist;
                boolean haveYear;

                album = item.album;
                artist = item.artist;
                year = item.year;
                haveAlbum =
                        (album != null) &&
                        (album.length() > 0);
                haveArtist =
                        (artist != null) &&
                        (artist.length() > 0);
                haveYear =
                        (year != null) &&
                        (year.length() > 0);
                if (haveAlbum || haveArtist || haveYear) {
                    detailsText = item.title + " (";
                    if (haveAlbum) {
                        detailsText = detailsText + album;
                        if (haveArtist) {
                            detailsText = detailsText + ", " + artist;
                        }
                        if (haveYear) {
                            detailsText = detailsText + ", " + year;
                        }
                    } else if (haveArtist) {
                        detailsText = detailsText + artist;
                        if (haveYear) {
                            detailsText = detailsText + ", " + year;
                        }
                    } else if (haveYear) {
                        detailsText = detailsText + year;
                    }
                    detailsText = detailsText + ")";
                } else {
                    detailsText = item.title;
                }
                // The URI is appended only when there is a title; without one the URI already is
                // the whole text.
                if (item.isRemote()) {
                    if (detailsText.length() > 0) {
                        detailsText = detailsText + " ";
                    }
                    detailsText = detailsText + item.uri;
                }
            } else if ((item.uri != null) &&
                    (item.uri.length() > 0)) {
                detailsText = item.uri;
            }
        }
        // The details go into the listening_to format string even when they are empty, for example
        // for a null item.
        detailsText = getString(R.string.listening_to, detailsText);
        return detailsText;
    }

    /**
     * Refreshes the clock and the play/pause buttons only when the service plays this screen's
     * list; while another list plays, calls change nothing. With a track loaded it shows the
     * position and, while playing, schedules progressRunnable one second later.
     */
    private void updateControls() {
        if (audioService != null) {
            if (isPlayingPlaylist()) {
                if (audioService.hasTrack()) {
                    int currentTimeMillis;

                    //  Make sure the current track is at least showing.
                    if (trackTitleView == null) {
                        // trackTitleView is null after onStop or playTrack, and that is when the
                        // title is refilled from the service.
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    currentTimeMillis = audioService.getPosition();
                    if (currentTimeMillis != -1) {
                        setTimeText(TimeFormat.format(currentTimeMillis));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        if (currentTimeView != null) {
                            currentTimeView.postDelayed(progressRunnable, 1000L);
                        }
                    }
                } else {
                    setTimeText("0:00");
                }
                updatePlayControls(audioService.isPlaying());
            }
        }
    }

    /**
     * Pause shows and play hides only when playing and the service holds this list; otherwise play
     * shows. The buttons are looked up lazily because they come from the controls stub inflated in
     * onCreate.
     */
    private void updatePlayControls(boolean isPlaying) {
        boolean isSynced;

        isSynced = isPlaying && isPlayingPlaylist();
        if (playButton == null) {
            playButton = (ImageButton)
                    findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isSynced) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)
                    findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isSynced) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void startBlinking() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * The timer is stopped only when the time view exists, and the view is then forced visible, so
     * a pause does not leave the clock hidden.
     */
    private void stopBlinking() {
        if ((blinkTimer != null) && (currentTimeView != null)) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    /**
     * If the menu item exists, the spinner expands now and the flag is cleared. Otherwise the flag
     * stays set so onCreateOptionsMenu starts the spinner once the item exists.
     */
    private void startRefreshProgress() {
        refreshInProgress = true;
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            refreshInProgress = false;
        }
    }

    /**
     * The flag is cleared even without a menu item, so a pending spinner request is dropped as
     * well.
     */
    private void stopRefreshProgress() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        refreshInProgress = false;
    }

    /**
     * The user clicked on an item.
     */
    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position < 0) {
            return;
        }

        playTrack(position);

        buildEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Sets the playlist's current index, hands the list to the service, and starts the service
     * with a play intent carrying that index. The adapter must already exist. If the index has no
     * item or the service is unbound, only the index changes. When no bind is active, a bind is
     * started and the connection callback refreshes the controls instead of updateControls.
     */
    private void playTrack(int listIndex) {
        AudioListAdapter adapter;
        AudioItem item;

        if (playlist != null) {
            playlist.setCurrentIndex(listIndex);
        }

        adapter = (AudioListAdapter) recyclerView.getAdapter();
        item = null;
        if (adapter != null) {
            item = adapter.getItem(listIndex);
        }
        if ((item != null) &&
                (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoStart(false);
            Intent audioIntent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());

            audioIntent.putExtra("com.mivorio.dev889531.app1024753.extra.TRACK_INDEX", listIndex);

            startService(audioIntent);

            // Dropping the cached title view makes updateControls refill the title from the
            // service.
            trackTitleView = null;
            if (!serviceBound) {
                serviceBinding = true;
                bindService(
                        audioIntent, audioConnection,
                        Context.BIND_AUTO_CREATE);
                return;
            }
            updateControls();
        }
    }

    private void setTrackTitle(String value) {
        // statusText is kept even when the view is missing, so it can still be saved and later
        // restored.
        statusText = value;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(value);
        }
    }

    private void setTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * The user clicked on more options.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu contextMenu, int listIndex) {
        // The group id encodes the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4 share)
        // and the item id carries the list index; onContextItemSelected reads both back. An
        // invalid index produces an empty menu.
        AudioItem item;

        if ((playlist != null) && playlist.isValidIndex(listIndex)) {
            item = playlist.getItem(listIndex);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                contextMenu.add(6, listIndex, Menu.NONE,
                        R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // A ringtone also needs telephony, matching the check in setTrackAsSound.
            if (ringtoneAllowed && isPhoneDevice()) {
                contextMenu.add(1, listIndex, Menu.NONE,
                        R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                contextMenu.add(2, listIndex, Menu.NONE,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                contextMenu.add(3, listIndex, Menu.NONE,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                contextMenu.add(4, listIndex, Menu.NONE,
                        R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Play restarts playback on this screen's list at its current index. Prev and next go to the
     * service only while it plays this list; otherwise they just move the playlist's index and
     * redraw, or show a toast when there is no list. Shuffle toggles between two modes and repeat
     * cycles through three.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                // Play hands this list to the service even when another list was playing,
                // replacing that list.
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent audioIntent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());
                audioIntent.putExtra("com.mivorio.dev889531.app1024753.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                audioIntent.putExtra("com.mivorio.dev889531.app1024753.extra.PLAYER_TYPE", 3);
                startService(audioIntent);
                buildEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null,
                        this, audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            if (isPlayingPlaylist()) {
                startService(new Intent(audioService.getRewindAction(), null,
                        this, audioService.getClass()));
                return;
            }
            if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else if (id == R.id.next) {
            if (isPlayingPlaylist()) {
                startService(new Intent(audioService.getSkipAction(), null,
                        this, audioService.getClass()));
                return;
            }
            if (playlist != null) {
                playlist.next(Playlist.TrackAdvance.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else if (id == R.id.indicator_shuffle) {
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
                return;
            }
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                    getString(R.string.audio_shuffle_is_off));
        } else if (id == R.id.indicator_repeat) {
            // Example: from ONE_TRACK a tap selects ALL_TRACKS with its toast. A null playlist is
            // treated as OFF, so the first tap asks for ONE_TRACK.
            Playlist.RepeatMode repeatMode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (repeatMode) {
            case OFF:
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                        getString(R.string.repeating_current_song));
                break;
            case ONE_TRACK:
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                        getString(R.string.repeating_all_songs));
                break;
            case ALL_TRACKS:
                setRepeatMode(Playlist.RepeatMode.OFF,
                        getString(R.string.repeat_is_off));
                break;
            default:
                break;
            }
        }
    }

    /**
     * Dispatches on the group id, with the item id as the list index. Group 6 opens the info
     * progress dialog; 1 to 3 set a sound after any settings grant; 4 shares; 11 downloads and
     * then auto-plays; 12 downloads; 13 cancels a download; 14 and 15 play; 16 pauses; 17 stops;
     * 18 resets progress; 19 deletes the cached file. Unknown groups go to the superclass, and
     * known groups return true even when their checks fail.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        if (groupId == 6) {
            AudioItem audioItem;

            if (playlist != null) {
                audioItem = playlist.getItem(itemId);
                if (audioItem != null) {
                    audioItem.type.isLiveStream();
                    pendingItem = audioItem;
                    // showDialog(3) leads to onPrepareDialog, which starts the loader for
                    // pendingItem.
                    showDialog(3);
                }
            }
            return true;
        }

        boolean logEvent;

        logEvent = false;
        switch (groupId) {
        case 1: {
            // When this sound type is not allowed, the case breaks and the method still returns
            // true without acting.
            if (ringtoneAllowed) {
                if (canWriteSettings()) {
                    setTrackAs(1, itemId);
                } else {
                    requestWriteSettingsPermission(1, itemId);
                }
                return true;
            }
            break;
        }
        case 2: {
            if (notificationAllowed) {
                if (canWriteSettings()) {
                    setTrackAs(2, itemId);
                } else {
                    requestWriteSettingsPermission(2, itemId);
                }
                return true;
            }
            break;
        }
        case 3: {
            if (alarmAllowed) {
                if (canWriteSettings()) {
                    setTrackAs(3, itemId);
                } else {
                    requestWriteSettingsPermission(3, itemId);
                }
                return true;
            }
            break;
        }
        case 4: {
            if (shareAllowed) {
                Intent intent;
                AudioItem audioItem;

                intent = null;

                if (playlist != null) {
                    audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        String shareText;

                        shareText = describeItem(audioItem);
                        // An empty description falls back to the listening_to string filled with
                        // the app name.
                        if (shareText.length() == 0) {
                            shareText = getString(R.string.listening_to,
                                    AppName.getName(this, appNameId));
                        }

                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, shareText);
                    } else {
                        Toast.makeText(this,
                                R.string.error_could_not_get_selected_item,
                                Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }

                if (intent != null) {
                    startActivity(intent);
                    return true;
                }
            }
            break;
        }
        case 11: {
            // Download the track, then play it when the download is done.
            if (playlist != null) {
                AudioItem audioItem;

                audioItem = playlist.getItem(itemId);
                if ((audioItem != null) && audioItem.isDownloadable() &&
                        !audioItem.type.isLiveStream()) {
                    int notificationId;
                    PendingIntent pending;
                    Intent startIntent;
                    String audioTitle;

                    // Separate request codes from IdFactory keep the two PendingIntents below from
                    // matching each other or earlier ones created with the same code.
                    notificationId = IdFactory.nextId();
                    audioTitle = audioItem.title;
                    // The play intent names AudioService directly and carries the track index,
                    // player type, playlist id, manager action prefix and, when present, the
                    // title.
                    startIntent = new Intent(
                            "com.mivorio.dev889531.app1024753.audio.action.PLAY",
                            null,
                            this,
                            AudioService.class);
                    startIntent.putExtra(
                            "com.mivorio.dev889531.app1024753.extra.TRACK_INDEX",
                            itemId);
                    startIntent.putExtra(
                            "com.mivorio.dev889531.app1024753.extra.PLAYER_TYPE",
                            3);
                    if (playlist != null) {
                        startIntent.putExtra("com.mivorio.dev889531.app1024753.extra.PLAYLIST_ID",
                                playlist.id);
                    }
                    startIntent.putExtra("com.mivorio.dev889531.app1024753.extra.PLAYLIST_MANAGER_PREFIX",
                            Radio262724_PlaylistManager.getActionPrefix());
                    if ((audioTitle != null) && !audioTitle.isEmpty()) {
                        startIntent.putExtra("com.mivorio.dev889531.app1024753.extra.TITLE", audioTitle);
                    }

                    // A load intent for this playlist's saved file is attached to the play intent
                    // as a PendingIntent.
                    Intent fetchIntent =
                            Radio262724_PlaylistManager.newLoadIntent(this, "Radio262724_playlist.json");
                    startIntent.putExtra("com.mivorio.dev889531.app1024753.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this, IdFactory.nextId(), fetchIntent, 0));
                    pending = PendingIntent.getService(this, notificationId,
                            startIntent, 0);
                    if (pending != null) {
                        // With the cache service bound, the download starts directly; otherwise an
                        // intent starts the cache service with the same URI and autoplay intent.
                        if (cacheService != null) {
                            cacheService.startDownload(audioItem.uri,
                                    false, true, pending);
                        } else {
                            Intent serviceIntent;

                            serviceIntent = new Intent(
                                    "com.mivorio.dev889531.app1024753.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            serviceIntent.putExtra(
                                    "com.mivorio.dev889531.app1024753.extra.FROM_URI",
                                    audioItem.uri);
                            serviceIntent.putExtra(
                                    "com.mivorio.dev889531.app1024753.extra.AUTOPLAY",
                                    true);
                            serviceIntent.putExtra(
                                    "com.mivorio.dev889531.app1024753.extra.AUTOPLAY_INTENT",
                                    pending);
                            startService(serviceIntent);
                        }
                        logEvent = true;
                    } else {
                        Toast.makeText(this,
                                R.string.error_unable_to_start_audio_service,
                                Toast.LENGTH_LONG).show();
                        return true;
                    }
                }
            }
            break;
        }
        case 12: {
            if (playlist != null) {
                AudioItem audioItem;

                audioItem = playlist.getItem(itemId);
                if ((audioItem != null) && audioItem.isDownloadable() &&
                        !audioItem.type.isLiveStream()) {
                    // The same choice as above without autoplay: a direct call when bound,
                    // otherwise a DOWNLOAD intent with AUTOPLAY set to false.
                    if (cacheService != null) {
                        cacheService.download(audioItem.uri);
                        return true;
                    }
                    Intent serviceIntent;

                    serviceIntent = new Intent(
                            "com.mivorio.dev889531.app1024753.AudioCache.action.DOWNLOAD",
                            null,
                            getApplicationContext(),
                            AudioCacheService.class);
                    serviceIntent.putExtra("com.mivorio.dev889531.app1024753.extra.FROM_URI",
                            audioItem.uri);
                    serviceIntent.putExtra("com.mivorio.dev889531.app1024753.extra.AUTOPLAY",
                            false);
                    startService(serviceIntent);
                    return true;
                }
            }
            break;
        }
        case 13: {
            if ((playlist != null) &&
                    (cacheService != null)) {
                AudioItem audioItem;

                audioItem = playlist.getItem(itemId);
                if (audioItem != null) {
                    cacheService.cancelDownload(audioItem.uri);
                    return true;
                }
            }
            break;
        }
        case 14:
        case 15:
            playTrack(itemId);
            logEvent = true;
            break;
        case 16: {
            // Pause and stop act only on the service's current track of this same list; for any
            // other row the case breaks and the method returns true.
            if ((audioService != null) &&
                    (playlist != null) &&
                    (playlist.matches(audioService.getPlaylist())) &&
                    (playlist.isCurrentIndex(itemId))) {
                audioService.playerType = 3;
                audioService.setAutoStart(false);
                Intent audioIntent = new Intent(audioService.getPauseAction(), null,
                        this, audioService.getClass());
                startService(audioIntent);
                return true;
            }
            break;
        }
        case 17: {
            if ((audioService != null) &&
                    (playlist != null) &&
                    (playlist.matches(audioService.getPlaylist())) &&
                    (playlist.isCurrentIndex(itemId))) {
                audioService.playerType = 3;
                audioService.setAutoStart(false);
                Intent audioIntent = new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass());
                startService(audioIntent);
                return true;
            }
            break;
        }
        case 18: {
            if ((audioService != null) &&
                    (playlist != null)) {
                boolean progressReset;

                progressReset = false;
                // The playback position is reset only for the current track of this list, and that
                // item's cached progress is also set to 0. Any other item just has its cached
                // progress zeroed. Without the cache service, a non-current item is left
                // unchanged.
                if ((playlist.matches(audioService.getPlaylist())) && (playlist.isCurrentIndex(itemId))) {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    audioService.resetPosition();
                    if (cacheService != null) {
                        cacheService.setProgress(
                                playlist.getUri(itemId),
                                0);
                    }
                    progressReset = true;
                } else if (cacheService != null) {
                    cacheService.setProgress(
                            playlist.getUri(itemId),
                            0);
                    progressReset = true;
                }
                if (progressReset) {
                    RecyclerView.Adapter adapter;
                    adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                        return true;
                    }
                }
            }
            break;
        }
        case 19: {
            if (playlist != null) {
                AudioItem audioItem;

                audioItem = playlist.getItem(itemId);
                if (audioItem != null) {
                    // With the cache service bound the file is deleted directly; otherwise a
                    // DELETE intent carries the item's URI.
                    if (cacheService != null) {
                        cacheService.deleteCached(audioItem.uri);
                        return true;
                    }
                    Intent serviceIntent;

                    serviceIntent = new Intent(
                            "com.mivorio.dev889531.app1024753.AudioCache.action.DELETE",
                            null,
                            getApplicationContext(),
                            AudioCacheService.class);
                    serviceIntent.putExtra("com.mivorio.dev889531.app1024753.extra.FROM_URI",
                            audioItem.uri);
                    startService(serviceIntent);
                    return true;
                }
            }
            break;
        }
        default:
            return super.onContextItemSelected(item);
        }
        // Only the download-and-play and play cases set logEvent.
        if (logEvent) {
            buildEventName();
            getActivityTitleForAnalytics();
        }
        return true;
    }

    /**
     * Creates dialog 2, the track-info view, whose OK button and cancel both clear
     * showingTrackInfo, and dialog 3, an indeterminate progress dialog whose cancel stops the
     * loader. Their content is filled in onPrepareDialog each time they are shown.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog returnValue;

        switch (id) {
        case 2: {
            LayoutInflater inflater;

            inflater = LayoutInflater.from(this);
            // trackInfoView is kept so onPrepareDialog and onSaveInstanceState can reach its
            // fields and scroll view.
            trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
            returnValue = new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int whichButton) {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
            break;
        }
        case 3: {
            ProgressDialog gettingDialog;

            gettingDialog = new ProgressDialog(this);
            gettingDialog.setMessage(getString(R.string.getting_track_info));
            gettingDialog.setIndeterminate(true);
            gettingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                @Override
                public final void onCancel(DialogInterface dialog) {
                    // Cancel cleans up only when a loader exists. removeDialog makes the next
                    // showDialog(3) create a fresh dialog.
                    if (infoTask != null) {
                        infoTask.cancel(true);
                        infoTask = null;
                        pendingItem = null;
                        removeDialog(3);
                    }
                }

            });
            returnValue = gettingDialog;
            break;
        }
        default: {
            returnValue = super.onCreateDialog(id);
            break;
        }
        }
        return returnValue;
    }

    /**
     * A path counts as cached only when it is non-empty, the cache service is bound, and the file
     * at the path the service resolves exists.
     */
    private boolean isFileCached(String path) {
        File targetFile;
        boolean found;

        found = false;
        if ((cacheService != null) &&
                (path != null) &&
                (path.length() > 0)) {
            targetFile = new File(cacheService.getCachePath(path));
            found = (targetFile.exists());
        }
        return found;
    }

    private boolean differsFromLastBadHtml(String url) {
        // True for a non-null URL other than the last failed one. A null URL counts as not
        // differing, so it gets empty metadata.
        return (url != null) && !url.equals(lastBadHtml);
    }

    /**
     * The list travels through the manager's static slot, which is filled before the intent starts
     * so the service finds it when it runs.
     */
    private void savePlaylistState() {
        Intent serviceIntent = new Intent(
                "com.mivorio.dev889531.app1024753.Radio262724.PlaylistManager.action.SAVE",
                null, this,
                Radio262724_PlaylistManager.class);
        serviceIntent.putExtra("com.mivorio.dev889531.app1024753.PlaylistManager.extra.FILENAME",
                "Radio262724_playlist.json");
        Radio262724_PlaylistManager.setLoadedPlaylist(playlist);
        startService(serviceIntent);
    }

    /**
     * Always returns "radio_event": the lowercased prefix plus a fixed suffix.
     */
    private static String buildEventName() {
        String eventName;

        eventName =
                "Radio".toLowerCase() +
                "_event";
        return eventName;
    }

    /**
     * Seeds the manager's slot with a playlist built from the path, modes and id, then asks the
     * manager to expand it from the four resource arrays and save the result. The refresh spinner
     * starts now and stops on PLAYLIST_EXPANDED or an expansion error.
     */
    private void expandPlaylist() {
        // Call the PlaylistManager service to do the expansion quietly.

        Intent serviceIntent = new
                Intent("com.mivorio.dev889531.app1024753.Radio262724.PlaylistManager.action.EXPAND",
                null, getApplicationContext(),
                Radio262724_PlaylistManager.class);
        Playlist.PlaylistExpander playlistExpander;

        playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.path = "Radio262724/radio_playlist_1024753_889531_262724";
        playlistExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
        playlistExpander.shuffleMode = getShuffleMode();
        playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
        // The id is this class's name, the same id the resource-built list gets in onCreate.
        playlistExpander.id = getClass().getName();

        Radio262724_PlaylistManager.setLoadedPlaylist(playlistExpander.build());
        serviceIntent.putExtra("com.mivorio.dev889531.app1024753.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio262724_track_files);
        serviceIntent.putExtra("com.mivorio.dev889531.app1024753.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio262724_track_titles);
        serviceIntent.putExtra("com.mivorio.dev889531.app1024753.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio262724_track_descriptions);
        serviceIntent.putExtra("com.mivorio.dev889531.app1024753.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio262724_track_types);
        serviceIntent.putExtra("com.mivorio.dev889531.app1024753.PlaylistManager.extra.FILENAME",
                "Radio262724_playlist.json");
        serviceIntent.putExtra("com.mivorio.dev889531.app1024753.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);

        startService(serviceIntent);

        startRefreshProgress();
    }

    /**
     * Asks the manager to load the saved file no older than maxAgeMilliseconds. The answer returns
     * as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which triggers an expansion.
     */
    private void loadPlaylist(long maxAgeMilliseconds) {
        Intent serviceIntent = new
                Intent("com.mivorio.dev889531.app1024753.Radio262724.PlaylistManager.action.LOAD",
                null, this,
                Radio262724_PlaylistManager.class);

        serviceIntent.putExtra("com.mivorio.dev889531.app1024753.PlaylistManager.extra.FILENAME",
                "Radio262724_playlist.json");
        serviceIntent.putExtra(
                "com.mivorio.dev889531.app1024753.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMilliseconds);

        startService(serviceIntent);
    }

    /**
     * Hands the given playlist to the audio service, keeping the current
     * track when the service already holds a rendition of the same list.
     */
    private void syncPlaylist(Playlist givenPlaylist) {
        Playlist serviceList;

        if ((audioService == null) ||
                (givenPlaylist == null)) {
            return;
        }

        serviceList = audioService.getPlaylist();
        if (serviceList != null) {
            Playlist.ensureInitialized();

            // When the service holds a different object, the given list takes over the service's
            // current track. The service's index is kept if it still points at the playing item;
            // otherwise the playing item is searched for with indexOf and then by URI. Example:
            // the service index is 4 but the playing item sits at 2 in the new list, so indexOf
            // finds 2.
            if (!serviceList.equals(playlist)) {
                // A service list that does not match the given one belongs to another screen; it
                // is left in place and nothing is synced.
                if (!serviceList.matches(givenPlaylist)) {
                    return;
                }

                int trackIndex;

                trackIndex = serviceList.getCurrentIndex();
                if ((trackIndex == -1) ||
                        (!AudioItem.areSame(serviceList.getItem(trackIndex),
                                audioService.getCurrentItem()))) {
                    // Find the item that is playing in the new list.
                    AudioItem item = audioService.getCurrentItem();
                    if (item != null) {
                        trackIndex = givenPlaylist.indexOf(item);
                        if (trackIndex == -1) {
                            trackIndex = givenPlaylist.indexOfUri(item.uri);
                        }
                    } else {
                        trackIndex = -1;
                    }
                }

                // An index of -1, or one out of range, leaves the given list's index unchanged.
                if (givenPlaylist.isValidIndex(trackIndex)) {
                    givenPlaylist.setCurrentIndex(trackIndex);
                }
            }

            // The player state is copied even when the service already holds this very object.
            givenPlaylist.playerState =
                    audioService.getState();
        }

        audioService.setPlaylist(givenPlaylist);
        audioService.playerType = 3;
    }

    /**
     * For dialog 2 it fills the title, artist, album, year, stream info and description from the
     * trackInfo fields, hiding each section's heading, rule and text when empty. For dialog 3 it
     * starts a loader for pendingItem: server metadata for live streams, a metadata task on the
     * asset file for bundled items, or a now-playing loader otherwise. With no pending item,
     * dialog 3 is removed.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
        case 2: {
            if ((showingTrackInfo) &&
                    (trackInfoView != null)) {
                TextView title;

                title = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (title != null) {
                    String useTitle;

                    // An empty title falls back to the no-title string instead of being hidden.
                    useTitle = trackInfoTitle;
                    if ((useTitle == null) ||
                            (useTitle.length() == 0)) {
                        useTitle = getString(R.string.track_has_no_title);
                    }
                    title.setText(useTitle);
                }

                View artistHeading;
                View artistLine;
                TextView artistView;

                artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                artistLine = trackInfoView.findViewById(R.id.artist_line);
                artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist == null) ||
                        (trackInfoArtist.length() == 0)) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistView != null) {
                        artistView.setVisibility(View.GONE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistView != null) {
                        artistView.setText(trackInfoArtist);
                        artistView.setVisibility(View.VISIBLE);
                    }
                }

                View albumHeading;
                View albumLine;
                TextView albumView;

                albumHeading = trackInfoView.findViewById(R.id.album_heading);
                albumLine = trackInfoView.findViewById(R.id.album_line);
                albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum == null) ||
                        (trackInfoAlbum.length() == 0)) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumView != null) {
                        albumView.setVisibility(View.GONE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumView != null) {
                        albumView.setText(trackInfoAlbum);
                        albumView.setVisibility(View.VISIBLE);
                    }
                }

                View yearHeading;
                View yearLine;
                TextView yearView;

                yearHeading = trackInfoView.findViewById(R.id.year_heading);
                yearLine = trackInfoView.findViewById(R.id.year_line);
                yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear == null) ||
                        (trackInfoYear.length() == 0)) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearView != null) {
                        yearView.setVisibility(View.GONE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearView != null) {
                        yearView.setText(trackInfoYear);
                        yearView.setVisibility(View.VISIBLE);
                    }
                }

                View shoutcastHeading;
                View shoutcastLine;
                TextView shoutcastView;

                shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast == null) ||
                        (trackInfoShoutcast.length() == 0)) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastView != null) {
                        shoutcastView.setVisibility(View.GONE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastView != null) {
                        shoutcastView.setText(trackInfoShoutcast);
                        shoutcastView.setVisibility(View.VISIBLE);
                    }
                }

                View descriptionHeading;
                View descriptionLine;
                TextView descriptionView;

                descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                descriptionLine = trackInfoView.findViewById(R.id.description_line);
                descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription == null) ||
                        (trackInfoDescription.length() == 0)) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionView != null) {
                        descriptionView.setVisibility(View.GONE);
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionView != null) {
                        descriptionView.setText(trackInfoDescription);
                        descriptionView.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView)
                                trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted, so the restored offset is applied after the
                            // view has been laid out.
                            scrollView.post(new Runnable() {

                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
            }
            break;
        }
        case 3: {
            // Copied into a final local so the error runnable below can capture it.
            final AudioItem item = pendingItem;

            if (item != null) {
                // Live streams get server metadata through ArtworkLoader. A failed status page stores the
                // URI in lastBadHtml, so later requests for that URI skip the network and show
                // empty metadata.
                if (item.type.isLiveStream()) {
                    // Live streams report their status through the
                    // server's metadata page.
                    if (differsFromLastBadHtml(item.uri)) {
                        pendingItem = item;
                        ArtworkLoader downloadTask;
                        downloadTask = new ArtworkLoader(new Radio262724ArtworkListener(this, item));
                        infoTask = downloadTask;
                        downloadTask.execute(new String[]{item.uri});
                        return;
                    }
                    showTrackInfo(item, StreamMetadata.empty());
                    return;
                }
                pendingItem = item;
                // Asset items are opened from the app's assets, inside the playlist folder when
                // one is set. Example: folder F and uri a.mp3 open F/a.mp3.
                if (item.isAsset()) {
                    MetadataLoadTask loadTask;

                    loadTask = new MetadataLoadTask(new Radio262724TrackInfoListener(this, item));
                    infoTask = loadTask;
                    try {
                        String fileName;
                        String folder;

                        fileName = item.uri;
                        folder = (playlist != null) ? playlist.folder : null;
                        if ((folder != null) &&
                                (!"".equals(folder))) {
                            fileName = folder +
                                    "/" +
                                    fileName;
                        }

                        AssetFileDescriptor descriptor =
                                getAssets().openFd(fileName);
                        loadTask.execute(new AssetFileDescriptor[]{descriptor});
                        return;
                    } catch (IOException e) {
                        // When the asset cannot be opened, the dialog still ends with empty
                        // metadata, posted so it runs after this prepare call returns.
                        e.printStackTrace();
                        infoTask = null;
                        pendingItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {

                                @Override
                                public final void run() {
                                    showTrackInfo(item, StreamMetadata.empty());
                                }
                            });
                        }
                        return;
                    }
                }
                NowPlayingLoader nowPlayingLoader;

                nowPlayingLoader = new NowPlayingLoader(new Radio262724TrackInfoListener(this, item));
                infoTask = nowPlayingLoader;
                nowPlayingLoader.execute(new String[]{item.uri});
                return;
            }
            // Removal is posted so it happens after onPrepareDialog returns.
            if (handler != null) {
                handler.post(new Runnable() {

                    @Override
                    public final void run() {
                        removeDialog(3);
                    }
                });
            }
            break;
        }
        default: {
            break;
        }
        }
    }

    /**
     * Closes the "getting track info" dialog and shows the track info
     * dialog on the handler's thread.
     */
    void showTrackInfo(final AudioItem item,
            final StreamMetadata additionalData) {

        // The loader and pending item are cleared at once, so a save before the posted runnable
        // runs records no pending fetch.
        infoTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {

                @Override
                public final void run() {
                    removeDialog(3);
                    fillTrackInfo(item, additionalData);
                    // The offset is reset so new info starts at the top rather than at an offset
                    // saved for earlier info.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    differsFromLastBadHtml(item.uri);
                }

            });
        }
    }

    /**
     * Sets the fields dialog 2 shows. StreamMetadata.empty() is compared by reference, so only
     * that instance counts as no metadata. With metadata, the current song goes two line
     * separators below the title and the stream summary is built; otherwise the stream section is
     * empty. Artist, album and year are always blanked, so those sections stay hidden, and the
     * description comes from the item.
     */
    private void fillTrackInfo(AudioItem item,
            StreamMetadata additionalData) {
        if ((additionalData != null) &&
                (additionalData != StreamMetadata.empty())) {
            // Shoutcast info.
            String lineSeparator;

            lineSeparator = System.getProperty("line.separator");
            if (additionalData.getSongTitle().length() > 0) {
                trackInfoTitle = item.title +
                        lineSeparator + lineSeparator +
                        additionalData.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }

            // Five lines: online when status is non-zero, current and unique listeners,
            // peak, max and bitrate.
            trackInfoShoutcast =
                    getString(additionalData.status != 0 ?
                            R.string.metadata_status_online :
                            R.string.metadata_status_offline) + lineSeparator +
                    getString(R.string.metadata_current_listeners,
                            additionalData.currentListeners, additionalData.uniqueListeners) + lineSeparator +
                    getString(R.string.metadata_peak_listeners,
                            additionalData.peakListeners) + lineSeparator +
                    getString(R.string.metadata_max_listeners,
                            additionalData.maxListeners) + lineSeparator +
                    getString(R.string.metadata_bitrate,
                            additionalData.bitrate);
        } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * OK and Cancel share one listener, which tells them apart by its which argument. Cancelling
     * the dialog goes to cancelListener.
     */
    private void showPermissionDialog(String message,
            DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Remembers the request, then offers this package's system write-settings screen under request
     * code 50. Declining or cancelling clears the pending request; otherwise onActivityResult
     * resumes it.
     */
    private void requestWriteSettingsPermission(int soundType,
            int trackNumber) {
        pendingType = soundType;
        pendingTrack = trackNumber;

        showPermissionDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {

                    @Override
                    public final void onClick(DialogInterface dialog,
                            int which) {
                        switch (which) {
                        case DialogInterface.BUTTON_NEGATIVE: {
                            pendingType = -1;
                            pendingTrack = -1;
                            break;
                        }
                        case DialogInterface.BUTTON_POSITIVE: {
                            Intent intent;

                            intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.mivorio.dev889531.app1024753"));
                            startActivityForResult(intent, 50);
                            break;
                        }
                        default: {
                            pendingType = -1;
                            pendingTrack = -1;
                            break;
                        }
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingTrack = -1;
                    }
                });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // For request code 50 the pending sound request is finished if the grant now holds, and
        // forgotten otherwise. The outcome is taken from canWriteSettings, not from resultCode.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if ((pendingType != -1) &&
                        (pendingTrack != -1)) {
                    setTrackAs(pendingType, pendingTrack);
                }
            } else {
                pendingType = -1;
                pendingTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Request codes 1 to 3 are the sound types that setTrackAs passes, so a storage grant
     * continues with pendingTrack for that type. The pending request is cleared whatever the
     * outcome, including for codes handed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
            String[] permissions, int[] grantResults) {
        switch (requestCode) {
        case 1: {
            if (grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setTrackAsSound(pendingTrack,
                        RingtoneManager.TYPE_RINGTONE);
            }
            break;
        }
        case 2: {
            if (grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setTrackAsSound(pendingTrack,
                        RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
        }
        case 3: {
            if (grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setTrackAsSound(pendingTrack,
                        RingtoneManager.TYPE_ALARM);
            }
            break;
        }
        default: {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }
        }
        pendingType = -1;
        pendingTrack = -1;
    }

    /**
     * Sets the track as a ringtone (1), notification sound (2) or alarm
     * sound (3), asking for storage permission first if needed.  The sound
     * type doubles as the permission request code.
     */
    private void setTrackAs(int soundType,
            int trackIndex) {
        pendingType = soundType;
        pendingTrack = trackIndex;

        // Without storage permission the request stays pending and the system permission prompt is
        // requested, first through an explanation dialog when the platform suggests one.
        // onRequestPermissionsResult then continues the request.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                case DialogInterface.BUTTON_NEGATIVE: {
                                    pendingType = -1;
                                    pendingTrack = -1;
                                    break;
                                }
                                case DialogInterface.BUTTON_POSITIVE: {
                                    ActivityCompat.requestPermissions(Radio262724.this,
                                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                            pendingType);
                                    break;
                                }
                                default: {
                                    pendingType = -1;
                                    pendingTrack = -1;
                                    break;
                                }
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {

                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingType = -1;
                                pendingTrack = -1;
                            }

                        });
                return;
            }
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    soundType);
            return;
        }
        // With permission already granted, the sound is set at once and the pending request is
        // cleared.
        switch (soundType) {
        case 1:
            setTrackAsSound(trackIndex,
                    RingtoneManager.TYPE_RINGTONE);
            break;
        case 2:
            setTrackAsSound(trackIndex,
                    RingtoneManager.TYPE_NOTIFICATION);
            break;
        case 3:
            setTrackAsSound(trackIndex,
                    RingtoneManager.TYPE_ALARM);
            break;
        default:
            break;
        }
        pendingType = -1;
        pendingTrack = -1;
    }

    /**
     * Save the specified track as the user's ringtone, notification
     * sound, or alarm.  (One at a time.)
     *
     * @param audioIndex
     *            is the index of the item in the recycler view.
     * @param ringtoneType
     *            is one of the RingtoneManager sound types.
     */
    private void setTrackAsSound(int audioIndex, int ringtoneType) {
        // Each check that fails shows a toast and stops. The checks are: storage mounted, playlist
        // present, valid index, not a live stream, and telephony for ringtones. The service then
        // receives the item itself, its folder and the RingtoneManager type.
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            Toast.makeText(
                    this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getSoundTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem audioItem;

        audioItem = null;
        if (playlist.isValidIndex(audioIndex)) {
            audioItem = playlist.getItem(audioIndex);
        }
        if (audioItem == null) {
            Toast.makeText(
                    this,
                    R.string.error_could_not_get_selected_item,
                    Toast.LENGTH_LONG).show();
            return;
        }

        if (audioItem.type.isLiveStream()) {
            Toast.makeText(
                    this,
                    getString(R.string.unable_to_set_live_stream,
                            getSoundTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
            return;
        }

        if (!isPhoneDevice() &&
                (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
            Toast.makeText(
                    this,
                    R.string.unable_to_set_ringtone_on_wifi,
                    Toast.LENGTH_LONG).show();
            return;
        }

        Intent intent;

        intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.mivorio.dev889531.app1024753.SetRingtoneService.AUDIO_ITEM", audioItem);
        intent.putExtra("com.mivorio.dev889531.app1024753.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.mivorio.dev889531.app1024753.SetRingtoneService.RINGTONE_TYPE",
                ringtoneType);

        startService(intent);
    }

    /**
     * Maps a RingtoneManager type to its display name. Any other value throws
     * IllegalArgumentException, so callers must pass one of the three types.
     */
    private String getSoundTypeName(int soundType) {
        int nameId;

        switch (soundType) {
        case RingtoneManager.TYPE_RINGTONE:
            nameId = R.string.ringtone;
            break;
        case RingtoneManager.TYPE_NOTIFICATION:
            nameId = R.string.notification_sound;
            break;
        case RingtoneManager.TYPE_ALARM:
            nameId = R.string.alarm_sound;
            break;
        default: {
            throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        }

        return getString(nameId);
    }

    private void showToast(String toastText) {
        // Null or empty text is ignored; otherwise the shared toast's text is replaced and shown.
        if ((toastText != null) &&
                (toastText.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this,
                        "",
                        Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(toastText);
                toast.show();
            }
        }
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // After the superclass handles the delayed load, the content ad area is loaded again.
        AdHelper.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int swatchTextColor) {
        // A swatch color of -1 leaves the controls' background unchanged. The text color goes to
        // applyTheme, where -1 means derive it from the toolbar theme.
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyTheme(swatchTextColor);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Inflates the controls stub, wires the buttons, sets up the list, restores dialog and refresh
     * state, and picks the playlist source. The source is a manager load when the list is
     * expandable and a resource-built list otherwise; when the manager is already busy, no request
     * is made and its broadcast delivers the list. Services and receivers are attached later, in
     * onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        boolean restoring;
        boolean showingOrPending;

        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio262724_activity_title);

        ViewStub restOfStub = (ViewStub) findViewById(R.id.music_controls);
        if (restOfStub != null) {
            // The stub is replaced by the radio controls layout. NO_ID keeps the inflated root's
            // own id instead of assigning one.
            restOfStub.setLayoutResource(R.layout.radio_controls);
            restOfStub.setInflatedId(View.NO_ID);
            View restOfView = restOfStub.inflate();
            if (restOfView == null) {
                restOfStub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        if (stopButton == null) {
            stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // recyclerView is expected to be present; later methods call getAdapter on it without a
        // null check.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 means no app name has been looked up yet.
        if (appNameId == -1) {
            appNameId = AppName.getDefault(this);
        }

        restoring = (savedInstanceState != null);
        if (restoring) {
            // showingOrPending also becomes true when a fetch was pending, which changes the
            // maximum age passed to loadPlaylist below.
            showingOrPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = showingOrPending;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                showingOrPending = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY =
                    savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshInProgress = savedInstanceState.getBoolean(
                    "StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            showingOrPending = false;
        }

        Intent launchIntent = getIntent();
        // Auto-play is read only on a fresh start, so a configuration change does not replay the
        // launch track.
        if (launchIntent != null && savedInstanceState == null) {
            autoPlayTrack = launchIntent.getIntExtra("AutoPlayTrack", -1);
            launchIntent.getBooleanExtra("fromNotification", false);
        }

        autoPlayFirst = false;

        // When the manager is already loading or expanding, no new request is sent. A running
        // expansion only restarts the spinner.
        if (!Radio262724_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio262724_track_types,
                    R.array.Radio262724_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Reload a playlist up to a day old, or any age while
                // track info is being shown.
                loadPlaylist(!showingTrackInfo && !showingOrPending ? 86400000L : 0L);
            } else {
                Playlist.PlaylistExpander playlistExpander;
                playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.path = "Radio262724/radio_playlist_1024753_889531_262724";
                Playlist.PlaylistExpander resourceExpander;
                resourceExpander = playlistExpander.fromResources(this,
                        R.array.Radio262724_track_files,
                        R.array.Radio262724_track_titles,
                        R.array.Radio262724_track_descriptions,
                        R.array.Radio262724_track_types);
                resourceExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
                resourceExpander.id = getClass().getName();
                playlist = resourceExpander.build();
                setupList();
            }
        } else {
            if (!restoring) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio262724_track_types,
                        R.array.Radio262724_track_files);
            }
            if (Radio262724_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }

        // The hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)
                getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 picks the text color from the toolbar theme.
        applyTheme(-1);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // The list position is saved whenever the screen leaves the foreground, so setupList can
        // restore it later.
        saveListPosition();
        retainingInstance = false;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Coming back from the background requests the list again: an EXPANDED status expands it
        // anew, and a SAVED status reloads a copy up to 86400000 ms (one day) old.
        if (playlistExpandable) {
            PlaylistStatus status;

            AdHelper.refresh();

            status = Radio262724_PlaylistManager.getStoredStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves the track-info dialog state, any pending fetch, the last failed URL, the refresh
        // flags and the title. The description's scroll offset is read from the live view and
        // written only while dialog 2 shows.
        View scrollView;

        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo &&
                (trackInfoView != null)) {
            scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The share item is forced into the action bar with its icon, or removed. The refresh item
        // is kept only when refreshing applies, and it replays any spinner requested before the
        // menu existed. The three-argument superclass overload finishes the menu.
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareVisible) {
            MenuItem item;

            item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshInProgress) {
                startRefreshProgress();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean itemHandled;

        // Handled items return true. The shuffle items return false after acting, so the
        // superclass also receives them.
        itemHandled = true;

        switch (item.getItemId()) {
        case R.id.goto_current_track: {
            Toast.makeText(this,
                    R.string.no_current_track,
                    Toast.LENGTH_LONG).show();
            break;
        }
        case R.id.refresh: {
            saveListPosition();
            expandPlaylist();
            buildEventName();
            getActivityTitleForAnalytics();
            break;
        }
        case R.id.repeat_mode_all: {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                        null);
            } else {
                itemHandled = false;
            }
            break;
        }
        case R.id.repeat_mode_off: {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF,
                        null);
            } else {
                itemHandled = false;
            }
            break;
        }
        case R.id.repeat_mode_single: {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                        null);
            } else {
                itemHandled = false;
            }
            break;
        }
        case R.id.share: {
            String detailsText;

            detailsText = "";
            // Prefers the service's now-playing text, ignoring the no-track placeholder, and
            // appends the URI of a remote current item. Without a track in the service, the
            // playlist's current item is described instead.
            if ((audioService != null) &&
                    (audioService.hasTrack())) {
                String itemString;
                AudioItem audioItem;

                itemString = audioService.getNowPlayingText();
                if ((itemString != null) &&
                        (itemString.length() > 0)) {
                    if (!itemString.equals(
                            getString(R.string.no_track))) {
                        detailsText = getString(R.string.listening_to,
                                itemString);
                    }
                }
                audioItem = audioService.getCurrentItem();
                if ((audioItem != null) &&
                        (audioItem.isRemote())) {
                    if (detailsText.length() > 0) {
                        detailsText = detailsText + " ";
                    }
                    detailsText = detailsText + audioItem.uri;
                }
            } else if ((playlist != null) &&
                    (playlist.getCurrentIndex() != -1)) {
                detailsText = describeItem(playlist.getCurrentItem());
            }

            String shareText;
            shareText = detailsText;
            // An empty description falls back to the app name.
            if (shareText.length() == 0) {
                shareText = getString(R.string.listening_to,
                        AppName.getName(this, appNameId));
            }

            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, shareText);
            startActivity(intent);
            break;
        }
        case R.id.shuffle_mode_off: {
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                    null);
            itemHandled = false;
            break;
        }
        case R.id.shuffle_mode_on: {
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                    null);
            itemHandled = false;
            break;
        }
        case R.id.stop: {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass());
                startService(intent);
            }
            break;
        }
        default: {
            itemHandled = false;
            break;
        }
        }
        return itemHandled ? true : super.onOptionsItemSelected(item);
    }

    /**
     * Applies the mode to this list and to the service's list, which may belong to another screen,
     * and stores it under PLAYLIST_MODE for getShuffleMode. A toast appears only for non-empty
     * text, so menu calls stay silent.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode,
            String toastText) {

        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        Playlist servicePlaylist =
                audioService != null ?
                        audioService.getPlaylist() :
                        null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }

        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if ((toastText != null) && (toastText.length() > 0)) {
            showToast(toastText);
        }
    }

    /**
     * Sets the service's repeat mode first, then this list's, and stores the mode under
     * REPEAT_MODE. As with shuffle, only non-empty text shows a toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode,
            String toastText) {

        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {

            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if ((toastText != null) && (toastText.length() > 0)) {
            showToast(toastText);
        }
    }

    /**
     * A linkColor of -1 derives the text color as the contrast of the toolbar theme's primary
     * color; any other value is used directly. The alternate color becomes the accent for that
     * primary color. The play, pause and stop icons and the title and time text are tinted with
     * textColor. If the theme attribute resolves to 0, the previous colors remain.
     */
    private void applyTheme(int linkColor) {

        if (linkColor == -1) {
            int themeResId = ThemeAttributes.resolveAttribute(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                textColor = ThemeAttributes.getContrastColor(
                        ThemeAttributes.getPrimaryColor(this, themeResId));
            }
        } else {
            textColor = linkColor;
        }

        altTextColor = textColor;
        int themeResId;

        themeResId = ThemeAttributes.resolveAttribute(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            altTextColor = ThemeAttributes.getAccentColor(
                    ThemeAttributes.getPrimaryColor(this, themeResId), textColor);
        }

        ImageView playImage;
        ImageView pauseImage;

        playImage = (ImageView) findViewById(R.id.play);
        if (playImage != null) {
            playImage.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        pauseImage = (ImageView) findViewById(R.id.pause);
        if (pauseImage != null) {
            pauseImage.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleView;
        titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(textColor);
        }
        TextView timeView;
        timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(textColor);
        }

        ImageView stopImage;
        stopImage = (ImageView) findViewById(R.id.stop);
        if (stopImage != null) {
            stopImage.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    protected void onStart() {
        // Binds the audio service with a START intent unless a bind is already active, and binds
        // the cache service unless it is bound. It creates and registers each of the four
        // receivers only when its field is null, so repeated starts do not register twice. onStop
        // undoes each step.
        super.onStart();

        playerMode = PodcastPreferences.getStreamMode(this);

        Intent audioIntent;

        if (!serviceBound &&
                !serviceBinding) {
            serviceBinding = true;
            audioIntent = new Intent("com.mivorio.dev889531.app1024753.audio.action.START",
                    null, this, AudioService.class);
            audioIntent.putExtra("com.mivorio.dev889531.app1024753.extra.PLAYER_TYPE",
                    3);

            bindService(audioIntent, audioConnection,
                    Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection,
                    Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter audioIntentFilter;

            audioIntentFilter = new IntentFilter(
                    "com.mivorio.dev889531.app1024753.broadcast.STATE_CHANGED");
            audioIntentFilter.addAction(
                    "com.mivorio.dev889531.app1024753.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioIntentFilter.addAction("com.mivorio.dev889531.app1024753.broadcast.POSITION_CHANGED");
            audioIntentFilter.addAction("com.mivorio.dev889531.app1024753.broadcast.TRACK_CHANGED");
            audioIntentFilter.addAction("com.mivorio.dev889531.app1024753.broadcast.ERROR");
            audioIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, audioIntentFilter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter setRingtoneIntentFilter;

            setRingtoneIntentFilter = new IntentFilter(
                    "com.mivorio.dev889531.app1024753.SetRingtoneService.RINGTONE_SET");
            setRingtoneIntentFilter.addAction(
                    "com.mivorio.dev889531.app1024753.SetRingtoneService.ERROR");
            setRingtoneIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, setRingtoneIntentFilter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter playlistIntentFilter;

            playlistIntentFilter = new IntentFilter(
                    "com.mivorio.dev889531.app1024753.Radio262724.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistIntentFilter.addAction(
                    "com.mivorio.dev889531.app1024753.Radio262724.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistIntentFilter.addAction(
                    "com.mivorio.dev889531.app1024753.Radio262724.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistIntentFilter.addAction(
                    "com.mivorio.dev889531.app1024753.Radio262724.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistIntentFilter.addAction(
                    "com.mivorio.dev889531.app1024753.Radio262724.PlaylistManager.broadcast.ERROR");
            playlistIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, playlistIntentFilter);
            }
        }
        if (audioCacheServiceReceiver == null) {
            IntentFilter cacheIntentFilter = AudioCacheService.newBroadcastFilter();
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            broadcastManager.registerReceiver(audioCacheServiceReceiver, cacheIntentFilter);
        }

        updateControls();
    }

    @Override
    protected void onStop() {
        // Saves an expandable list unless the manager is busy saving or expanding, then cancels
        // the sync task, unbinds the services, unregisters each receiver and drops cached views so
        // the next start looks them up again.
        super.onStop();

        if (playlistExpandable) {
            if (!Radio262724_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylistState();
            }
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // The audio service is unbound only if a bind was requested. Both flags are reset, so the
        // next onStart binds again.
        if (serviceBinding) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        // onStart binds the cache service every time, so it is unbound even before it connects.
        unbindService(cacheConnection);
        cacheBound = false;
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        if (audioCacheServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;
        stopRefreshProgress();
    }

    @Override
    protected void onDestroy() {
        // Cancels the info loader and drops the pending item and the service reference before the
        // superclass tears the activity down.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;

        super.onDestroy();
    }

}

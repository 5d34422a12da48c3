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

//
// Radio
//
public class Radio262729 extends MivorioActivity
  implements View.OnClickListener,
    AudioListAdapter.ItemClickListener,
    AudioListAdapter.ContextMenuListener
{
  /**
   * Looked up in onCreate; -1 means the app name has not been resolved yet. The share text falls
   * back to the app name when nothing else is available.
   */
  int appNameId = -1;
  /**
   * Permission request code (one of the PERMISSIONS_REQUEST_SET_* values) and playlist position of
   * a sound request that is waiting on a dialog, the system settings screen or a permission
   * result. Both are -1 when nothing is pending, and every exit from that flow resets them
   * together.
   */
  private int pendingPermissionType = -1;
  private int pendingRingtoneIndex = -1;
  /**
   * Refreshed from PodcastPreferences on every onStart.
   */
  private StreamMode sourceType = StreamMode.STREAM;
  /**
   * One toast object reused by showToast, so successive mode messages replace its text instead of
   * creating new toasts.
   */
  private Toast toast = null;
  /**
   * Tint for the play, pause and stop buttons and the title and time labels; applyPlayerColor
   * replaces it with the theme's contrast color or with a swatch text color.
   */
  private int themeColor = 0xDFFFFFFF;
  /**
   * Last toolbar swatch color, which is also painted as the background of the player controls.
   */
  private int toolbarColor;
  /**
   * Accent derived in applyPlayerColor from themeColor and the toolbar theme's primary color.
   */
  private int themeAccent = 0xDFFFFFFF;
  private LocalBroadcastManager localBroadcastManager;
  private AudioServiceReceiver audioServiceReceiver;
  private SetRingtoneReceiver setRingtoneReceiver;
  private PlaylistManagerReceiver playlistManagerReceiver;
  private AudioCacheServiceReceiver audioCacheServiceReceiver;
  private AudioService audioService;
  /**
   * serviceBound turns true only in onServiceConnected, while serviceBindRequested is set as soon
   * as bindService is called. onStart checks both so it does not bind twice while a connection is
   * still pending, and onStop unbinds only when a bind was requested.
   */
  private boolean serviceBound = false;
  private boolean serviceBindRequested = false;
  /**
   * Set by cacheConnection once bound; while it is null, the download and delete actions fall back
   * to started-service intents.
   */
  private AudioCacheService audioCacheService;
  private static boolean flagEnabled = true;
  private boolean cacheBound;
  /**
   * Gate the ringtone, notification sound and alarm sound context menu entries and their handlers.
   * With these defaults, share is the only one of the four sound and share entries that is added.
   */
  private boolean ringtoneAllowed = false;
  private boolean notificationAllowed = false;
  private boolean alarmAllowed = false;
  private boolean shareAllowed = true;
  /**
   * When false, onCreateOptionsMenu removes the share action from the menu.
   */
  private boolean showShareAction = true;
  private TextView timeCurrentView;
  /**
   * Phase of the blink: whether the next BlinkTimer tick makes the time label visible.
   */
  private boolean blinkVisible = false;
  /**
   * Created with the activity, so runnables posted to it run on the thread that constructed the
   * activity, the main thread.
   */
  private final Handler handler = new Handler();
  private SeekBar seekBar;
  /**
   * Position ticker: reads the service position, writes it to the seek bar when one is known and
   * to the time label, and reposts itself one second later while the service is playing. A
   * position of -1 means the service has no position yet, and the label then reads 0:00.
   */
  private Runnable progressRunnable = new Runnable() {
  @Override
  public void run() {
     if (audioService != null) {
       if (seekBar != null) {
      int pos = audioService.getPosition();
      if (pos != -1) {
         seekBar.setProgress(pos);
         setTimeText(TimeFormat.format(pos));
      } else {
         seekBar.setProgress(pos);
         setTimeText("0:00");
      }
      // The repost happens only while playing, so the loop ends by itself once a pause or stop is
      // seen.
      if (audioService.isPlaying()) {
         seekBar.postDelayed(progressRunnable, 1000);
      }
    } else {
        // Without a seek bar the same tick updates only the time label and reposts through that
        // label.
        int pos = audioService.getPosition();
  if (pos != -1) {
            setTimeText(TimeFormat.format(pos));
         } else {
        setTimeText("0:00");
    }
  if (audioService.isPlaying()) {
        timeCurrentView.postDelayed(progressRunnable, 1000);
  }
}
}
}};private int rotation = -1;
  /**
   * Last text given to setTrackTitle. It is saved with instance state and restored in onCreate,
   * and it is compared with the no_track string to decide whether the title is cleared when
   * playback stops.
   */
  private String statusText;
  private AudioCacheApi cacheApi;
private TextView trackTitleView;
private ImageButton playButton;
private ImageButton pauseButton;
private ImageButton stopButton;
/**
 * Scroll offset of the track info dialog. It is read from the dialog when state is saved while the
 * dialog is open, reapplied in onPrepareDialog, and reset to 0 by showTrackInfo for each new item.
 */
int trackInfoScrollY;
  /**
   * Root of the inflated track info dialog, kept so onPrepareDialog and onSaveInstanceState can
   * reach its child views.
   */
  private View trackInfoView;
  /**
   * Texts for the track info dialog sections; a null or empty value hides that section's heading,
   * rule and text.
   */
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Item whose track info is being fetched while the progress dialog is up. It is saved as a
   * parcelable, so a recreated activity restarts the fetch and its playlist load ignores the cache
   * age.
   */
  AudioItem pendingTrackItem;
  /**
   * The running metadata fetch; the progress dialog's cancel listener and onDestroy cancel it.
   */
  TrackInfoTask metadataTask;
  /**
   * Uri that last gave no stream metadata; isNewBadHtml compares against it so that uri is not
   * fetched again. Saved and restored with instance state.
   */
  volatile String lastBadHtml;
  /**
   * Background pass that reconciles cache records with files on disk. The cache connection cancels
   * the previous pass before starting a new one, and onStop cancels it.
   */
  private CacheSyncTask cacheSyncTask;
  /**
   * Playlist shown in the list. It can be replaced by the service's own instance when the two
   * match, or by a list loaded or expanded by the playlist manager.
   */
  private Playlist playlist;
  /**
   * True when the track resources describe a playlist that Radio262729_PlaylistManager must
   * expand, rather than one built directly in onCreate.
   */
  private boolean playlistExpandable;
  /**
   * Autoplay requests: autoPlayTrack is the launch intent's AutoPlayTrack position (-1 for none)
   * and autoPlayPending asks for the first track. Both are consumed once a playlist and a bound
   * service are available.
   */
  private boolean autoPlayPending;
  private int autoPlayTrack = -1;
  /**
   * True from onRetainCustomNonConfigurationInstance until the next onPause.
   */
  private boolean retainingInstance;
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  /**
   * Shared checker that isParentReachable asks about the material theme.
   */
  static private MivorioActivity.ThemeHelper parentChecker = new MivorioActivity.ThemeHelper();
  /**
   * The menu's refresh item. It is null until the menu is created and stays null when the refresh
   * action is removed.
   */
  private MenuItem refreshMenuItem;
  /**
   * Set when the refresh progress was requested before the menu existed; onCreateOptionsMenu then
   * expands the refresh action view.
   */
  private boolean progressWhenReady;
  /**
   * Whether the options menu keeps the refresh item. It is set on startup for expandable playlists
   * and restored from saved state.
   */
  private boolean needRefreshAction;
  /**
   * True while the track info dialog is shown. Its OK button or a cancel clears it, and it is
   * saved so the dialog content survives recreation.
   */
  boolean showingTrackInfo;
  /**
   * Each tick flips the elapsed-time label between visible and invisible. Callers start the timer
   * when the service is paused on this list, and stop it and make the label visible again on the
   * other states.
   */
  private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
    @Override
    public void run() {
      if (timeCurrentView != null) {
        timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
        blinkVisible = !blinkVisible;
      }
    }
  });
  /**
   * Connection to AudioService: on connect it fills the controls, reconciles this screen's
   * playlist with the service's, and runs any pending autoplay.
   */
  private ServiceConnection playerConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
      // The service comes from the binder's reference field; if that yields null, the null checks
      // below skip all service work.
      audioService = (AudioService) ((ServiceBinder) service).reference.get();
      serviceBound = true;
      // Fills the controls first, then starts the blink when the service is paused on this list.
      refreshPlaybackUi();
      if (audioService != null) {
        if (isPlayingCurrentPlaylist()) {
          if (audioService.getState() == AudioService.PlaybackState.Paused) {
            if (blinkTimer != null) {
              blinkTimer.start();
            }
          }
        }
      }
      // When the service already holds a non-empty list matching ours, the service's instance
      // replaces ours in the field and in the adapter, so both sides share one object. When the
      // service has no list or an empty one, ours is handed over. A non-empty service list that
      // does not match is left alone.
      if (playlist != null && audioService != null) {
        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null && servicePlaylist.size() != 0) {
          if ((playlist.matches(servicePlaylist))) {
            playlist = servicePlaylist;
            audioService.playerType = PLAYER_TYPE;
            audioService.setAutoStart(false);
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
              adapter.setPlaylist(servicePlaylist);
            }
          }
        } else {
          audioService.setPlaylist(playlist);
          audioService.playerType = PLAYER_TYPE;
          audioService.setAutoStart(false);
        }
        // Autoplay waits until here because playTrack needs a bound service. A specific track
        // takes priority over the first-track request, and both requests are cleared afterwards.
        if (autoPlayTrack >= 0) {
          // Track has been specified.
          playTrack(autoPlayTrack);
          autoPlayTrack = -1;
          autoPlayPending = false;
        } else if (autoPlayPending) {
          // First track should start.
          playTrack(0);
          autoPlayPending = false;
        }
      }
    }
    @Override
    public void onServiceDisconnected(ComponentName name) {
      // serviceBindRequested stays set, so onStart does not bind again, and onStop still unbinds.
      serviceBound = false;
    }
  };
  /**
   * Connection to AudioCacheService: on connect it runs switchFile and mergeAndDelete with the two
   * file names, then starts a fresh cache sync pass.
   */
  private ServiceConnection cacheConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
      audioCacheService = (AudioCacheService) ((ServiceBinder) service).reference.get();
      cacheBound = true;
      // Both file calls run before the sync pass starts, so the pass reads the resulting records.
      audioCacheService.switchFile("audio_cache.dat");
      audioCacheService.mergeAndDelete("Radio262729_cache.dat");
      // Any earlier pass is cancelled so only one sync task works on the records. The new task
      // gets this activity as owner and reads its playlist and services from the background
      // thread.
      if (cacheSyncTask != null) {
        cacheSyncTask.cancel(true);
      }
      cacheSyncTask = new CacheSyncTask();
      cacheSyncTask.owner = Radio262729.this;
      cacheSyncTask.execute();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
      cacheBound = false;
      // The cache API reference goes away with the connection.
      cacheApi = null;
    }
  };

  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
  }

  public class SetRingtoneReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if (!"com.mivorio.dev889531.app1024753.SetRingtoneService.RINGTONE_SET".equals(action)) {
        "com.mivorio.dev889531.app1024753.SetRingtoneService.ERROR".equals(action);
      }
    }
  }

  /**
   * Mirrors AudioService broadcasts into the controls. Every broadcast is ignored unless the
   * service holds a playlist matching the shown one, so playback of another list does not change
   * this screen.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if (!isPlayingCurrentPlaylist()) {
        return;
      }
      // The state extra must name a PlaybackState constant; valueOf throws for any other value,
      // including null.
      if ("com.mivorio.dev889531.app1024753.broadcast.STATE_CHANGED".equals(action)) {
        String state = intent.getStringExtra("com.mivorio.dev889531.app1024753.extra.STATE");
        intent.getIntExtra("com.mivorio.dev889531.app1024753.extra.PLAYER_TYPE", 0);
        switch (AudioService.PlaybackState.valueOf(state)) {
          // Preparing means a new track is loading: the title is refreshed from the service, the
          // pause button is shown, blinking stops, and the position resets to 0.
          case Preparing:
            if (audioService != null) {
              setTrackTitle(audioService.getNowPlayingText());
            }
            updatePlayPauseButtons(true);
            if (blinkTimer != null && timeCurrentView != null) {
              blinkTimer.stop();
              timeCurrentView.setVisibility(View.VISIBLE);
            }
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setTimeText("0:00");
            break;
          // Stopped: the seek bar is looked up again because onStop drops the cached reference.
          // The title is cleared unless it already reads no_track.
          case Stopped:
            if (seekBar == null) {
              seekBar = (SeekBar) findViewById(R.id.seekbar);
            }
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setTimeText("0:00");
            updatePlayPauseButtons(false);
            if (blinkTimer != null && timeCurrentView != null) {
              blinkTimer.stop();
              timeCurrentView.setVisibility(View.VISIBLE);
            }
            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
              setTrackTitle("");
            }
            break;
          // Playing: the full refresh also restarts the position ticker when the time label
          // exists.
          case Playing:
            refreshPlaybackUi();
            updatePlayPauseButtons(true);
            if (blinkTimer != null && timeCurrentView != null) {
              blinkTimer.stop();
              timeCurrentView.setVisibility(View.VISIBLE);
            }
            break;
          // Paused: the time label blinks until another state stops the timer.
          case Paused:
            updatePlayPauseButtons(false);
            if (blinkTimer != null) {
              blinkTimer.start();
            }
            break;
          default:
            break;
        }
        // Cause list to update highlights.
        RecyclerView.Adapter mAdapter = recyclerView.getAdapter();
        if (mAdapter != null) {
          mAdapter.notifyDataSetChanged();
        }
        return;
      }
      // A missing position extra reads as 0; the seek bar is updated only when one is cached.
      if ("com.mivorio.dev889531.app1024753.broadcast.POSITION_CHANGED".equals(action)) {
        if (seekBar != null) {
          int position = intent.getIntExtra("com.mivorio.dev889531.app1024753.extra.SEEK_POSITION", 0);
          seekBar.setProgress(position);
          setTimeText(TimeFormat.format(position));
          return;
        }
        int position = intent.getIntExtra("com.mivorio.dev889531.app1024753.extra.SEEK_POSITION", 0);
        setTimeText(TimeFormat.format(position));
        return;
      }
      // Empty or missing text shows no_track. Non-empty text is replaced by an empty title while
      // the service is stopped, unless the title already shows no_track.
      if ("com.mivorio.dev889531.app1024753.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        String text = intent.getStringExtra("com.mivorio.dev889531.app1024753.extra.NOW_PLAYING_TEXT");
        if (text != null && text.length() != 0) {
          if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
              && statusText != null && !statusText.equals(getString(R.string.no_track))) {
            text = "";
          }
        } else {
          text = getString(R.string.no_track);
        }
        setTrackTitle(text);
        return;
      }
      // Only ERROR broadcasts reach the body here; their message, when present, replaces the
      // title.
      if (!"com.mivorio.dev889531.app1024753.broadcast.TRACK_CHANGED".equals(action)
          && "com.mivorio.dev889531.app1024753.broadcast.ERROR".equals(action)) {
        String message = intent.getStringExtra("com.mivorio.dev889531.app1024753.extra.ERROR_MESSAGE");
        if (message != null) {
          setTrackTitle(message);
        }
      }
    }
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  /**
   * Reacts to playlist manager results: a loaded or expanded list replaces the shown one and may
   * be handed to the service, a missing saved list triggers an expansion, and errors may collapse
   * the refresh progress.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.mivorio.dev889531.app1024753.Radio262729.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        boolean servicePlaylistMatches;
        // Whether the service should get the new list is decided before the field is replaced:
        // true when the service holds no list or one matching the old list, false when no service
        // is bound.
        if (audioService != null) {
          servicePlaylistMatches = audioService.getPlaylist() == null
              || audioService.getPlaylist().matches(playlist);
        } else {
          servicePlaylistMatches = false;
        }
        // A loaded list always starts with repeat off and takes its shuffle mode from the
        // preferences, not from the saved file.
        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
        Playlist.ShuffleMode shuffleMode = getPlaylistMode();
        Playlist loadedPlaylist = Radio262729_PlaylistManager.getLoadedPlaylist();
        if (loadedPlaylist != null) {
          playlist = loadedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          // syncServicePlaylist carries the service's current position and state into the new list
          // before the view shows it.
          syncServicePlaylist(playlist);
          refreshPlaylistView();
          // savePlaylist also registers this list as the manager's loaded playlist before starting
          // the save.
          savePlaylist();
          // audioService is non-null here, because the flag is false whenever no service is bound.
          if (servicePlaylistMatches) {
            audioService.setPlaylist(playlist);
            audioService.playerType = PLAYER_TYPE;
          }
          refreshPlaybackUi();
          if (audioService != null) {
            if (isPlayingCurrentPlaylist()) {
              if (audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                  blinkTimer.start();
                }
              }
            }
          }
        }
      } else if ("com.mivorio.dev889531.app1024753.Radio262729.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        // The playlist hasn't been loaded (or saved).
        // Expand the playlist and save it.
        expandPlaylist();
      } else if ("com.mivorio.dev889531.app1024753.Radio262729.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        // Same handover as for a loaded list but without a save, since expandPlaylist already asks
        // the manager to save after expanding.
        boolean servicePlaylistMatches;
        if (audioService != null) {
          servicePlaylistMatches = audioService.getPlaylist() == null
              || audioService.getPlaylist().matches(playlist);
        } else {
          servicePlaylistMatches = false;
        }
        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
        Playlist.ShuffleMode shuffleMode = getPlaylistMode();
        Playlist loadedPlaylist = Radio262729_PlaylistManager.getLoadedPlaylist();
        if (loadedPlaylist != null) {
          playlist = loadedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncServicePlaylist(playlist);
          refreshPlaylistView();
          if (servicePlaylistMatches) {
            audioService.setPlaylist(playlist);
            audioService.playerType = PLAYER_TYPE;
          }
        }
        // Runs whether or not a list arrived, so the refresh progress is collapsed on this path
        // either way.
        hideRefreshMenu();
      } else if ("com.mivorio.dev889531.app1024753.Radio262729.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
      } else if ("com.mivorio.dev889531.app1024753.Radio262729.PlaylistManager.broadcast.ERROR".equals(action)) {
        // The status extra must name a PlaylistStatus constant. Load and save errors leave the UI
        // as it is; only an expand error collapses the refresh progress.
        String status = intent.getStringExtra("com.mivorio.dev889531.app1024753.PlaylistManager.extra.STATUS");
        if (status != null) {
          switch (PlaylistStatus.valueOf(status)) {
            case ERROR_LOADING:
            case ERROR_SAVING:
              break;
            case ERROR_EXPANDING:
              // Can't load or save the playlist.
              hideRefreshMenu();
              break;
            default:
              break;
          }
        }
      }
    }
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  /**
   * Sets up the controls and list, restores saved dialog and menu state, and then loads, builds or
   * waits for the playlist depending on the playlist manager's state.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    localBroadcastManager = LocalBroadcastManager.getInstance(this);

    setToolbarTitle(R.string.Radio262729_activity_title);
    // Inflates the player controls into the stub; NO_ID keeps the id of the inflated layout's root
    // instead of replacing it.
    ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
    if (stub != null) {
      stub.setLayoutResource(R.layout.radio_controls);
      stub.setInflatedId(View.NO_ID);
      if (stub.inflate() == null) {
        stub.setVisibility(View.GONE);
      }
    }
    // Buttons are looked up once and kept; updatePlayPauseButtons repeats the lookup while they
    // are still null.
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
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    boolean loadingPlaylist = false;
    if (appNameId == -1) {
      appNameId = AppName.getDefault(this);
    }
    // Restores dialog content, the title and the refresh-menu flags. A saved pending track item
    // means a track info fetch was running, which later makes the playlist load ignore the cache
    // age.
    if (savedInstanceState != null) {
      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      lastBadHtml = savedInstanceState.getString("LastBad7Html");
      pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
      if (pendingTrackItem != null) {
        loadingPlaylist = true;
      }
      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      statusText = savedInstanceState.getString("StatusText");
      if (statusText != null) {
        setTrackTitle(statusText);
      }
      progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }

    // Launch extras are read only on a fresh start, so a recreated activity does not autoplay
    // again.
    Intent intent = getIntent();
    if (intent != null && savedInstanceState == null) {
      autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      intent.getBooleanExtra("fromNotification", false);
    }
    autoPlayPending = false;

    // When the manager is not already loading, expandable lists are requested from it, and other
    // lists are built at once from the resource arrays.
    if (!Radio262729_PlaylistManager.isLoading(this)) {
      playlistExpandable = Playlist.isExpandable(this,
          R.array.Radio262729_track_types,
          R.array.Radio262729_track_files);
      if (playlistExpandable) {
        // Make refresh menu appear on startup.
        needRefreshAction = true;
        // Max age is one day, 24 × 60 × 60 × 1000 = 86,400,000 ms; while track info is on screen
        // or being fetched, 0 is passed instead.
        loadPlaylist(showingTrackInfo || loadingPlaylist ? 0L : 24L * 60L * 60L * 1000L);
      } else {
        // Non-expandable list: built synchronously from the file, title, description and type
        // arrays, with repeat off, the stored shuffle mode, and the class name as its id.
        Playlist.PlaylistExpander expandBuilder = new Playlist.PlaylistExpander(this);
        expandBuilder.path = "Radio262729/radio_playlist_1024753_889531_262729";
        Playlist.PlaylistExpander source = expandBuilder.fromResources(this,
            R.array.Radio262729_track_files,
            R.array.Radio262729_track_titles,
            R.array.Radio262729_track_descriptions,
            R.array.Radio262729_track_types);
        source.loadMode = Playlist.LoadMode.AUTOMATIC;
        source.shuffleMode = getPlaylistMode();
        source.repeatMode = Playlist.RepeatMode.OFF;
        source.id = getClass().getName();
        playlist = source.build();

        refreshPlaylistView();
      }
    } else {
      // Just set the playlistExpandable flag if previous instance wasn't saved.
      if (savedInstanceState == null) {
        // Recomputed only on a fresh start; a restored instance already has both flags from the
        // bundle.
        playlistExpandable = Playlist.isExpandable(this,
            R.array.Radio262729_track_types,
            R.array.Radio262729_track_files);
        needRefreshAction = playlistExpandable;
      }
      // If a playlist is expanding, show the refresh progress.
      if (Radio262729_PlaylistManager.isExpanding(this)) {
        updateRefreshMenu();
      }
    }

    // Hardware volume keys adjust the music stream while this screen is in front.
    this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

    AdHelper.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null) {
      rotation = display.getRotation();
    }
    // -1 makes applyPlayerColor derive the tint from the toolbar theme until a swatch arrives.
    applyPlayerColor(-1);
  }

  /**
   * Binds the player and cache services and registers the four local receivers. Each receiver
   * field is null only before the first start or after onStop, so each receiver is registered once
   * per start.
   */
  @Override
  protected void onStart() {
    super.onStart();
    sourceType = PodcastPreferences.getStreamMode(this);
    if (!serviceBound) {
      // Make sure it doesn't start multiple requests.
      if (!serviceBindRequested) {
        serviceBindRequested = true;
        // The bind intent carries the START action and this screen's PLAYER_TYPE; BIND_AUTO_CREATE
        // creates the service if it is not running.
        Intent intent = new Intent("com.mivorio.dev889531.app1024753.audio.action.START", null,
            this, AudioService.class);
        intent.putExtra("com.mivorio.dev889531.app1024753.extra.PLAYER_TYPE", PLAYER_TYPE);
        bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
      }
    }
    if (!cacheBound) {
      bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
    }
    // Broadcast receiver for AudioService.
    if (audioServiceReceiver == null) {
      IntentFilter intentFilter = new IntentFilter();
      intentFilter.addAction("com.mivorio.dev889531.app1024753.broadcast.STATE_CHANGED");
      intentFilter.addAction("com.mivorio.dev889531.app1024753.broadcast.NOW_PLAYING_TEXT_CHANGED");
      intentFilter.addAction("com.mivorio.dev889531.app1024753.broadcast.POSITION_CHANGED");
      intentFilter.addAction("com.mivorio.dev889531.app1024753.broadcast.TRACK_CHANGED");
      intentFilter.addAction("com.mivorio.dev889531.app1024753.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null) {
        localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
      }
    }
    // Broadcast receiver for SetRingtoneService.
    if (setRingtoneReceiver == null) {
      IntentFilter intentFilter = new IntentFilter();
      intentFilter.addAction("com.mivorio.dev889531.app1024753.SetRingtoneService.RINGTONE_SET");
      intentFilter.addAction("com.mivorio.dev889531.app1024753.SetRingtoneService.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      setRingtoneReceiver = new SetRingtoneReceiver();
      if (setRingtoneReceiver != null) {
        localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
      }
    }
    // Broadcast receiver for PlaylistManager.
    if (playlistManagerReceiver == null) {
      IntentFilter intentFilter = new IntentFilter();
      intentFilter.addAction("com.mivorio.dev889531.app1024753.Radio262729.PlaylistManager.broadcast.PLAYLIST_LOADED");
      intentFilter.addAction("com.mivorio.dev889531.app1024753.Radio262729.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      intentFilter.addAction("com.mivorio.dev889531.app1024753.Radio262729.PlaylistManager.broadcast.PLAYLIST_SAVED");
      intentFilter.addAction("com.mivorio.dev889531.app1024753.Radio262729.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      intentFilter.addAction("com.mivorio.dev889531.app1024753.Radio262729.PlaylistManager.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistManagerReceiver = new PlaylistManagerReceiver();
      if (playlistManagerReceiver != null) {
        localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
      }
    }
    // Broadcast receiver for AudioCacheService.
    if (audioCacheServiceReceiver == null) {
      IntentFilter intentFilter = AudioCacheService.newBroadcastFilter();
      audioCacheServiceReceiver = new AudioCacheServiceReceiver();
      localBroadcastManager.registerReceiver(audioCacheServiceReceiver, intentFilter);
    }

    // Uses whatever service instance is already known; when there is none, onServiceConnected
    // fills the controls later.
    refreshPlaybackUi();


  }
  /**
   * Saves the list, cancels the cache sync, unbinds both services and unregisters all four
   * receivers, so nothing from this screen stays registered while it is stopped.
   */
  @Override
  protected void onStop() {
    super.onStop();
    // Expandable lists are saved unless a save is already running.
    if (playlistExpandable && !Radio262729_PlaylistManager.isSaving(this)) {
      savePlaylist();
    }
    if (cacheSyncTask != null) {
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }
    // Both flags are cleared so the next onStart binds again.
    if (serviceBindRequested) {
      unbindService(playerConnection);
      serviceBound = false;
      serviceBindRequested = false;
    }
    // onStart binds the cache service every time, so it is unbound even before it connects.
    unbindService(cacheConnection);
    cacheBound = false;
    if (audioServiceReceiver != null) {
      localBroadcastManager.unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }
    if (setRingtoneReceiver != null) {
      localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
      setRingtoneReceiver = null;
    }
    if (playlistManagerReceiver != null) {
      localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
      playlistManagerReceiver = null;
    }
    if (audioCacheServiceReceiver != null) {
      localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
      audioCacheServiceReceiver = null;
    }
    // Cached views are dropped so setTrackTitle and the Stopped handler look them up again.
    trackTitleView = null;
    seekBar = null;
    // Also clears progressWhenReady, so the next menu creation does not expand the refresh
    // progress again.
    hideRefreshMenu();
  }
  @Override
  protected void onDestroy() {
    // Cancels any metadata fetch and drops the pending item and the service reference before the
    // superclass teardown.
    if (metadataTask != null) {
      metadataTask.cancel(true);
      metadataTask = null;
    }
    pendingTrackItem = null;
    audioService = null;
    super.onDestroy();
  }

  /**
   * Removes the share or refresh item when this screen does not want it, and keeps the refresh
   * item for later progress display.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.radio_list_options_menu, menu);
    if (showShareAction) {
      MenuItem menuItem;
      menuItem = menu.findItem(R.id.share);
      if (menuItem != null) {
        menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (menuItem != null) {
          menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          menuItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    } else {
      menu.removeItem(R.id.share);
    }
    // The refresh item is kept for updateRefreshMenu and hideRefreshMenu; a progress request made
    // before the menu existed is applied now.
    if (needRefreshAction) {
      refreshMenuItem = menu.findItem(R.id.refresh);
      if (progressWhenReady) {
        updateRefreshMenu();
      }
    } else {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(inflater, menu, false);
  }

  /**
   * Reloads the ad into the content layout when the superclass signals a delayed load.
   */
  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    AdHelper.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
  }

  /**
   * Handles the toolbar actions; items this switch does not claim go to the superclass.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    int itemId = item.getItemId();
    boolean retVal = false;
    switch (itemId) {
      case R.id.share:
        // Share text in order of preference: the service's current title plus the stream URI, then
        // the playlist's current item, then the app name. For example, title "News" on a stream
        // gives listening_to("News") followed by a space and the URI.
        String nowPlaying = "";
        if (audioService != null && audioService.hasTrack()) {
          String title = audioService.getNowPlayingText();
          if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
            nowPlaying = getString(R.string.listening_to, title);
          }
          AudioItem currentItem = audioService.getCurrentItem();
          if (currentItem != null && currentItem.isRemote()) {
            if (nowPlaying.length() > 0) {
              nowPlaying += " ";
            }
            nowPlaying += currentItem.uri;
          }
        } else if (playlist != null && playlist.getCurrentIndex() != -1) {
          AudioItem currentItem = playlist.getCurrentItem();
          nowPlaying = buildListeningText(currentItem);
        }
        if (nowPlaying.length() == 0) {
          nowPlaying = getString(R.string.listening_to, AppName.getName(this, appNameId));
        }
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
        startActivity(intent);

        retVal = true;
        break;
      // Always shows the no_current_track message.
      case R.id.goto_current_track:
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        retVal = true;
        break;
      // Stop is sent as a started-service intent carrying the service's stop action; nothing
      // happens while no service is bound.
      case R.id.stop:
        retVal = true;
        if (audioService != null) {
          Intent stopIntent = new Intent(audioService.getStopAction(), null,
              this, audioService.getClass());
          startService(stopIntent);
        }
        break;
      case R.id.refresh:
        // Save the playback state since this will rebuild the playlist.
        savePlaybackState();
        expandPlaylist();
        retVal = true;
        String event = Radio262729.getEventName();
        if (event != null) {
          getActivityTitleForAnalytics();
        }
        break;
      // Repeat items act only when a playlist exists; otherwise they fall through to the
      // superclass.
      case R.id.repeat_mode_off:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
          retVal = true;
        }
        break;
      case R.id.repeat_mode_single:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
          retVal = true;
        }
        break;
      case R.id.repeat_mode_all:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
          retVal = true;
        }
        break;
      // Shuffle items leave retVal false, so after the mode change the item is also passed to the
      // superclass.
      case R.id.shuffle_mode_off:
        setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        break;
      case R.id.shuffle_mode_on:
        setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
        break;
      default:
        retVal = false;
    }

    if (retVal) {
      return retVal;
    } else if (super.onOptionsItemSelected(item)) {
      return true;
    }
    return false;
  }


  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }

  /**
   * Saves the pending fetch item, the dialog texts and scroll, the refresh flags and the title so
   * onCreate can restore them. The scroll offset is read from the dialog only while it is shown.
   */
  @Override
  public void onSaveInstanceState(Bundle savedInstanceState) {
    super.onSaveInstanceState(savedInstanceState);
    if (pendingTrackItem != null) {
      savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);
    }
    savedInstanceState.putString("LastBad7Html", lastBadHtml);
    savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    if (showingTrackInfo && trackInfoView != null) {
      View sv = trackInfoView.findViewById(R.id.scrollview);
      if (sv != null) {
        trackInfoScrollY = sv.getScrollY();
        savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }
    savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
    savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
    savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
    savedInstanceState.putString("TrackInfoYear", trackInfoYear);
    savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
    savedInstanceState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
    savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
    savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    savedInstanceState.putString("StatusText", statusText);
  }

  /**
   * Saves the list scroll and playback state every time the screen leaves the foreground.
   */
  @Override
  protected void onPause() {
    super.onPause();
    savePlaybackState();
    retainingInstance = false;
  }


  @Override
  protected void onResume() {
    super.onResume();
  }

  /**
   * For expandable lists, re-applies the manager's last result: EXPANDED triggers a new expansion
   * and SAVED a load with a one-day max age, while other statuses do nothing.
   */
  @Override
  protected void onRestart() {
    super.onRestart();
    if (playlistExpandable) {
      AdHelper.refresh();
      PlaylistStatus status = Radio262729_PlaylistManager.getStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      } else if (status == PlaylistStatus.SAVED) {
        loadPlaylist(24L * 60L * 60L * 1000L);
      }
    }
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  protected void onUserLeaveHint() {
  }

  /**
   * Negative positions such as RecyclerView.NO_POSITION (-1) are ignored.
   */
  @Override
  public void onItemClick(int position) {
    if (position < 0) {
      return;
    }
    playTrack(position);
    String eventName = getEventName();
    if (eventName != null) {
      getActivityTitleForAnalytics();
    }
  }

  /**
   * Builds the long-press menu for one row. Every entry uses the row position as its item id and
   * the action constant as its group id, which onContextItemSelected decodes.
   */
  @Override
  public void onCreateItemContextMenu(ContextMenu menu, int position) {
    if (playlist != null && playlist.isValidIndex(position)) {
      AudioItem item = playlist.getItem(position);
      if (item != null) {
        menu.setHeaderTitle(item.title);
        menu.add(CONTEXT_MENU_TRACK_INFO, position, Menu.NONE, R.string.audio_context_menu_track_info);
      } else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      // The ringtone entry also requires telephony; notification and alarm sounds do not.
      if (ringtoneAllowed && hasTelephony()) {
        menu.add(CONTEXT_MENU_RINGTONE, position, Menu.NONE, R.string.audio_context_menu_ringtone);
      }
      if (notificationAllowed) {
        menu.add(CONTEXT_MENU_NOTIFICATION, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
      }
      if (alarmAllowed) {
        menu.add(CONTEXT_MENU_ALARM, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
      }
      if (shareAllowed) {
        menu.add(CONTEXT_MENU_SHARE, position, Menu.NONE, R.string.audio_context_menu_share);
      }
    }
  }

  /**
   * Item id is the playlist position and group id the action, as added by onCreateItemContextMenu;
   * an item id of -1 goes to the superclass.
   */
  @Override
  public boolean onContextItemSelected(MenuItem item) {
    int playlistIndex = item.getItemId();
    if (playlistIndex == -1) {
      return super.onContextItemSelected(item);
    }
    switch (item.getGroupId()) {
      // Both play groups start the track at that position through playTrack.
      case CONTEXT_MENU_PLAY:
      case CONTEXT_MENU_PLAY_DOWNLOADED: {
        playTrack(playlistIndex);
        String event = Radio262729.getEventName();
        if (event != null) {
          getActivityTitleForAnalytics();
        }
        return true;
      }
      // Pause and stop act only when the service holds this list and the chosen position is its
      // current track; other positions are ignored, but the item still counts as handled.
      case CONTEXT_MENU_PAUSE: {
        if (audioService != null && playlist != null) {
          boolean isCurrentPlaylist = playlist.matches(audioService.getPlaylist());
          if (isCurrentPlaylist && playlist.isCurrentIndex(playlistIndex)) {
            audioService.playerType = PLAYER_TYPE;
            audioService.setAutoStart(false);

            Intent intent = new Intent(audioService.getPauseAction(), null,
                this, audioService.getClass());
            startService(intent);
          }
        }
        return true;
      }
      case CONTEXT_MENU_STOP: {
        if (audioService != null && playlist != null) {
          boolean isCurrentPlaylist = playlist.matches(audioService.getPlaylist());
          if (isCurrentPlaylist && playlist.isCurrentIndex(playlistIndex)) {
            audioService.playerType = PLAYER_TYPE;
            audioService.setAutoStart(false);

            Intent intent = new Intent(audioService.getStopAction(), null,
                this, audioService.getClass());
            startService(intent);
          }
        }
        return true;
      }
      // Opens the progress dialog; onPrepareDialog starts the fetch for pendingTrackItem, and
      // showTrackInfo later replaces the dialog with the result.
      case CONTEXT_MENU_TRACK_INFO: {
        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(playlistIndex);
          if (audioItem != null) {
            audioItem.type.isLiveStream();
            // Get the info and display it when retrieved.
            pendingTrackItem = audioItem;
            showDialog(DIALOG_TRACK_INFO_PROGRESS);
          }
        }
        return true;
      }
      // Without write-settings access the user is first sent to the system settings screen, and
      // onActivityResult resumes from there. With access, the storage permission step follows
      // directly.
      case CONTEXT_MENU_RINGTONE: {
        if (ringtoneAllowed) {
          if (!canWriteSettings()) {
            requestWriteSettingsPermission(PERMISSIONS_REQUEST_SET_RINGTONE, playlistIndex);
          } else {
            applyRingtoneWithPermission(PERMISSIONS_REQUEST_SET_RINGTONE, playlistIndex);
          }
        }
        return true;
      }

      case CONTEXT_MENU_NOTIFICATION: {
        if (notificationAllowed) {
          if (!canWriteSettings()) {
            requestWriteSettingsPermission(PERMISSIONS_REQUEST_SET_NOTIFICATION, playlistIndex);
          } else {
            applyRingtoneWithPermission(PERMISSIONS_REQUEST_SET_NOTIFICATION, playlistIndex);
          }
        }
        return true;
      }
      case CONTEXT_MENU_ALARM: {
        if (alarmAllowed) {
          if (!canWriteSettings()) {
            requestWriteSettingsPermission(PERMISSIONS_REQUEST_SET_ALARM, playlistIndex);
          } else {
            applyRingtoneWithPermission(PERMISSIONS_REQUEST_SET_ALARM, playlistIndex);
          }
        }
        return true;
      }
      // The share text is built from the chosen item, not from what the service is playing.
      case CONTEXT_MENU_SHARE: {
        if (shareAllowed) {
          Intent intent = null;
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(playlistIndex);
            if (audioItem != null) {
              String nowPlaying = buildListeningText(audioItem);
              if (nowPlaying.length() == 0) {
                nowPlaying = getString(R.string.listening_to, AppName.getName(this, appNameId));
              }
              intent = new Intent(Intent.ACTION_SEND);
              intent.setType("text/plain");
              intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
            } else {
              Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
          } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
          if (intent != null) {
            startActivity(intent);
          }
        }
        return true;
      }
      // Asks the cache service to download a non-live item and then play it at this position
      // through a PendingIntent to AudioService.
      case CONTEXT_MENU_DOWNLOAD_AND_PLAY: {
        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(playlistIndex);
          if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
            // Start playing once the download is done.
            int intentId = IdFactory.nextId();
            Playlist currentPlaylist = playlist;
            String title = audioItem.title;
            Intent playIntent = new Intent("com.mivorio.dev889531.app1024753.audio.action.PLAY", null,
                this, AudioService.class);
            playIntent.putExtra("com.mivorio.dev889531.app1024753.extra.TRACK_INDEX", playlistIndex);
            playIntent.putExtra("com.mivorio.dev889531.app1024753.extra.PLAYER_TYPE", PLAYER_TYPE);
            if (currentPlaylist != null) {
              playIntent.putExtra("com.mivorio.dev889531.app1024753.extra.PLAYLIST_ID", currentPlaylist.id);
            }
            playIntent.putExtra("com.mivorio.dev889531.app1024753.extra.PLAYLIST_MANAGER_PREFIX",
                Radio262729_PlaylistManager.getPrefix());
            if (title != null && !title.isEmpty()) {
              playIntent.putExtra("com.mivorio.dev889531.app1024753.extra.TITLE", title);
            }
            // The play intent also carries a PendingIntent that loads PLAYLIST_FILENAME through
            // the playlist manager.
            Intent loadIntent = Radio262729_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
            playIntent.putExtra("com.mivorio.dev889531.app1024753.extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(this, IdFactory.nextId(), loadIntent, 0));
            PendingIntent autoPlayIntent = PendingIntent.getService(this, intentId, playIntent, 0);
            if (autoPlayIntent != null) {
              // A bound cache service is called directly; otherwise the same download is requested
              // with a started DOWNLOAD intent carrying the autoplay PendingIntent.
              if (audioCacheService != null) {
                // forceDownload = false
                // startAndPlay = true
                audioCacheService.startDownload(audioItem.uri,
                    false, true, autoPlayIntent);

              } else {
                Intent dlIntent = new Intent("com.mivorio.dev889531.app1024753.AudioCache.action.DOWNLOAD",
                    null, getApplicationContext(),
                    AudioCacheService.class);
                dlIntent.putExtra("com.mivorio.dev889531.app1024753.extra.FROM_URI", audioItem.uri);
                dlIntent.putExtra("com.mivorio.dev889531.app1024753.extra.AUTOPLAY", true);
                dlIntent.putExtra("com.mivorio.dev889531.app1024753.extra.AUTOPLAY_INTENT", autoPlayIntent);
                startService(dlIntent);
              }
            } else {
              Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
              return true;
            }
            String event = Radio262729.getEventName();
            if (event != null) {
              getActivityTitleForAnalytics();
            }
          }
        }
        return true;
      }
      // Only downloadable, non-live items are queued; the started-intent fallback sets AUTOPLAY to
      // false.
      case CONTEXT_MENU_DOWNLOAD: {
        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(playlistIndex);
          if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
            if (audioCacheService != null) {
              audioCacheService.download(audioItem.uri);
              return true;
            } else {
              Intent dlIntent = new Intent("com.mivorio.dev889531.app1024753.AudioCache.action.DOWNLOAD",
                  null, getApplicationContext(),
                  AudioCacheService.class);
              dlIntent.putExtra("com.mivorio.dev889531.app1024753.extra.FROM_URI", audioItem.uri);
              dlIntent.putExtra("com.mivorio.dev889531.app1024753.extra.AUTOPLAY", false);
              startService(dlIntent);

              return true;
            }
          }
        }
        return true;
      }
      // Cancelling needs the bound cache service; without it nothing happens.
      case CONTEXT_MENU_CANCEL_DOWNLOAD: {
        if (playlist != null && audioCacheService != null) {
          AudioItem audioItem = playlist.getItem(playlistIndex);
          if (audioItem != null) {
            audioCacheService.cancelDownload(audioItem.uri);
            return true;
          }
        }
        return true;
      }

      // Deletes the cached copy through the bound service, or through a started DELETE intent when
      // the cache service is not bound.
      case CONTEXT_MENU_DELETE_DOWNLOADED: {
        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(playlistIndex);
          if (audioItem != null) {
            if (audioCacheService != null) {
              audioCacheService.deleteCached(audioItem.uri);
              return true;
            } else {
              Intent dlIntent = new Intent("com.mivorio.dev889531.app1024753.AudioCache.action.DELETE",
                  null, getApplicationContext(),
                  AudioCacheService.class);
              dlIntent.putExtra("com.mivorio.dev889531.app1024753.extra.FROM_URI", audioItem.uri);
              startService(dlIntent);
              return true;
            }
          }
        }
        return true;
      }

      // For the track the service is on, the service position is reset as well as the cached
      // progress; for other tracks only the cached progress is set to 0, and only when the cache
      // service is bound.
      case CONTEXT_MENU_RESET_PROGRESS: {
        if (audioService != null && playlist != null) {
          boolean progressReset = false;
          if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(playlistIndex)) {
            audioService.playerType = PLAYER_TYPE;
            audioService.setAutoStart(false);
            audioService.resetPosition();
            // Set position to zero.
            if (audioCacheService != null) {
              audioCacheService.setProgress(playlist.getUri(playlistIndex), 0);
            }
            progressReset = true;
          } else if (audioCacheService != null) {
            audioCacheService.setProgress(playlist.getUri(playlistIndex), 0);
            progressReset = true;
          }
          // The list is redrawn only when a reset was actually made.
          if (progressReset) {
            RecyclerView.Adapter mAdapter = recyclerView.getAdapter();
            if (mAdapter != null) {
              mAdapter.notifyDataSetChanged();
            }
          }
        }
        return true;
      }
      default:
        return super.onContextItemSelected(item);
    }
  }

  /**
   * Formats an item for sharing. For example, title "Song", artist "Band", no album and year
   * "1999" give "Song (Band, 1999)", and album only gives "Song (LP)". Remote items then get a
   * space and their uri. With no title the uri alone is used, and with neither the text is empty.
   * The result is always passed through the listening_to string.
   */
  private String buildListeningText(AudioItem item) {
    String nowPlaying = "";
    if (item != null && item.title != null && item.title.length() > 0) {
      nowPlaying = item.title;
      String artist = item.artist;
      String album = item.album;
      String year = item.year;
      boolean artistAvailable = artist != null && artist.length() > 0;
      boolean albumAvailable = album != null && album.length() > 0;
      boolean yearAvailable = year != null && year.length() > 0;
      if (artistAvailable || albumAvailable || yearAvailable) {
        nowPlaying += " (";
        if (artistAvailable) {
          nowPlaying += artist;
          if (albumAvailable) {
            nowPlaying += ", " + album;
          }
          if (yearAvailable) {
            nowPlaying += ", " + year;
          }
        } else if (albumAvailable) {
          nowPlaying += album;
          if (yearAvailable) {
            nowPlaying += ", " + year;
          }
        } else if (yearAvailable) {
          nowPlaying += year;
        }
        nowPlaying += ")";
      }
      if (item.isRemote()) {
        if (nowPlaying.length() > 0) {
          nowPlaying += " ";
        }
        nowPlaying += item.uri;
      }
    } else if (item != null && item.uri != null && item.uri.length() > 0) {
      nowPlaying = item.uri;
    }
    return getString(R.string.listening_to, nowPlaying);
  }

  /**
   * Asks the playlist manager to load PLAYLIST_FILENAME, passing the max age in milliseconds;
   * PlaylistManagerReceiver handles the result broadcasts.
   */
  private void loadPlaylist(long maxAgeMillis) {
    Intent intent = new Intent(
        "com.mivorio.dev889531.app1024753.Radio262729.PlaylistManager.action.LOAD", null,
        this, Radio262729_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev889531.app1024753.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
    intent.putExtra("com.mivorio.dev889531.app1024753.PlaylistManager.extra.MAX_AGE_MILLISECS",
        maxAgeMillis);
    startService(intent);
  }

  /**
   * Yields "radio_event".
   */
  private static String getEventName() {
    return "Radio".toLowerCase() + "_event";
  }

  /**
   * Receives the fetched metadata for pendingItem. It clears the fetch state at once, then on the
   * main thread replaces the progress dialog with the track info dialog.
   */
  void showTrackInfo(final AudioItem pendingItem, final StreamMetadata metadata) {
    metadataTask = null;
    pendingTrackItem = null;

    if (handler != null) {
      handler.post(new Runnable() {
        public void run() {
          removeDialog(DIALOG_TRACK_INFO_PROGRESS);
          // Metadata equal to StreamMetadata.empty() is treated like null: only the item's title
          // is shown and the stream section is hidden.
          if (metadata != null && metadata != StreamMetadata.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            if (metadata.getSongTitle().length() > 0) {
              // With a song title, the item title and the song title are separated by a blank line
              // (two line separators).
              trackInfoTitle = pendingItem.title + lineSeparator + lineSeparator + metadata.getSongTitle();
            } else {
              trackInfoTitle = pendingItem.title;
            }
            // A nonzero status reads as online; the other lines format the listener counts and the
            // bitrate through string resources.
            trackInfoShoutcast = getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                + lineSeparator
                + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners)
                + lineSeparator
                + getString(R.string.metadata_peak_listeners, metadata.peakListeners)
                + lineSeparator
                + getString(R.string.metadata_max_listeners, metadata.maxListeners)
                + lineSeparator
                + getString(R.string.metadata_bitrate, metadata.bitrate);
          } else {
            trackInfoTitle = pendingItem.title;
            trackInfoShoutcast = "";
          }
          // Stream info has no artist, album or year, so those sections are hidden.
          trackInfoArtist = "";
          trackInfoAlbum = "";
          trackInfoYear = "";
          trackInfoDescription = pendingItem.description;
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(DIALOG_TRACK_INFO);
          isNewBadHtml(pendingItem.uri);
        }
      });
    }
  }

  /**
   * Both buttons share one listener, which tells them apart by its which argument; a back press or
   * outside touch goes to cancelListener instead.
   */
  private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
    new android.support.v7.app.AlertDialog.Builder(this)
        .setMessage(message)
        .setPositiveButton(android.R.string.ok, listener)
        .setNegativeButton(android.R.string.cancel, listener)
        .setOnCancelListener(cancelListener)
        .create().show();
  }
  /**
   * Records the pending request and asks the user to grant write-settings access, which is needed
   * before a sound can be set.
   */
  private void requestWriteSettingsPermission(final int permissionType, final int playlistIndex) {
    pendingPermissionType = permissionType;
    pendingRingtoneIndex = playlistIndex;
    String permissionRequest = getString(R.string.write_settings_permission_request);
    showConfirmDialog(permissionRequest,
        new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int which) {
            switch (which) {
              case DialogInterface.BUTTON_POSITIVE: {
                Intent changeWriteSettingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                // Opens the write-settings screen for this package; the result returns to
                // onActivityResult under REQUEST_CODE_WRITE_SETTINGS.
                changeWriteSettingsIntent.setData(Uri.parse("package:com.mivorio.dev889531.app1024753"));
                startActivityForResult(changeWriteSettingsIntent, REQUEST_CODE_WRITE_SETTINGS);
                break;
              }
              // Cancel, or any button other than OK, abandons the pending request.
              default:
                pendingPermissionType = -1;
                pendingRingtoneIndex = -1;
            }
          }
        },
        new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            pendingPermissionType = -1;
            pendingRingtoneIndex = -1;
          }
        }
    );
  }
  /**
   * Second step of the sound flow: requires WRITE_EXTERNAL_STORAGE, asking for it (with a
   * rationale dialog when the system suggests one) or, when it is already granted, mapping the
   * request type to a RingtoneManager type and setting the sound.
   */
  private void applyRingtoneWithPermission(final int permissionType, final int playlistIndex) {
    pendingPermissionType = permissionType;
    pendingRingtoneIndex = playlistIndex;
    boolean hasWritePermission = ContextCompat.checkSelfPermission(this,
        Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    if (!hasWritePermission) {
      // Ask for permission (or explain why we should be asked).
      boolean shouldShowRationale = ActivityCompat.shouldShowRequestPermissionRationale(this,
          Manifest.permission.WRITE_EXTERNAL_STORAGE);
      if (shouldShowRationale) {
        String permissionRequest = getString(R.string.file_save_permission_request);
        showConfirmDialog(permissionRequest,
            new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                  case DialogInterface.BUTTON_POSITIVE:
                    // The request code is the pending permission type, so
                    // onRequestPermissionsResult can tell which sound was asked for.
                    ActivityCompat.requestPermissions(Radio262729.this,
                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingPermissionType);
                    break;
                  default:
                    pendingPermissionType = -1;
                    pendingRingtoneIndex = -1;
                }
              }
            },
            new DialogInterface.OnCancelListener() {
              @Override
              public void onCancel(DialogInterface dialog) {
                pendingPermissionType = -1;
                pendingRingtoneIndex = -1;
              }
            }
        );
      } else {
        ActivityCompat.requestPermissions(Radio262729.this,
            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionType);
      }
    } else {
      // 0 matches none of the three RingtoneManager types, so an unknown permission type sets
      // nothing.
      int ringtoneType = 0;
      switch (permissionType) {
        case PERMISSIONS_REQUEST_SET_RINGTONE:
          ringtoneType = RingtoneManager.TYPE_RINGTONE;
          break;
        case PERMISSIONS_REQUEST_SET_NOTIFICATION:
          ringtoneType = RingtoneManager.TYPE_NOTIFICATION;
          break;
        case PERMISSIONS_REQUEST_SET_ALARM:
          ringtoneType = RingtoneManager.TYPE_ALARM;
          break;
      }
      if (ringtoneType != 0) {
        setRingtoneFromItem(playlistIndex, ringtoneType);
      }
      pendingPermissionType = -1;
      pendingRingtoneIndex = -1;
    }
  }
  /**
   * An interrupted request delivers empty arrays, which count as a denial. The index comes from
   * pendingRingtoneIndex. Pending state is cleared on every path, including requests handed to the
   * superclass.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    // Only the three sound requests are handled here; a grant maps the code to a RingtoneManager
    // type the same way applyRingtoneWithPermission does.
    switch (requestCode) {
      case PERMISSIONS_REQUEST_SET_RINGTONE:
      case PERMISSIONS_REQUEST_SET_NOTIFICATION:
      case PERMISSIONS_REQUEST_SET_ALARM: {
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          int ringtoneType = 0;
          switch (requestCode) {
            case PERMISSIONS_REQUEST_SET_RINGTONE:
              ringtoneType = RingtoneManager.TYPE_RINGTONE;
              break;
            case PERMISSIONS_REQUEST_SET_NOTIFICATION:
              ringtoneType = RingtoneManager.TYPE_NOTIFICATION;
              break;
            case PERMISSIONS_REQUEST_SET_ALARM:
              ringtoneType = RingtoneManager.TYPE_ALARM;
              break;
          }
          if (ringtoneType != 0) {
            setRingtoneFromItem(pendingRingtoneIndex, ringtoneType);
          }
        }
        break;
      }
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
    pendingPermissionType = -1;
    pendingRingtoneIndex = -1;
  }

  /**
   * Back from the write-settings screen: if access is now granted and a request is pending, the
   * flow continues to the storage permission step; otherwise the pending request is dropped. The
   * superclass also receives every result.
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode,
               Intent data) {
    switch (requestCode) {
      case REQUEST_CODE_WRITE_SETTINGS: {
        boolean wroteSettings = canWriteSettings();
        if (wroteSettings) {
          if (pendingPermissionType != -1 && pendingRingtoneIndex != -1) {
            applyRingtoneWithPermission(pendingPermissionType, pendingRingtoneIndex);
          }
        } else {
          pendingPermissionType = -1;
          pendingRingtoneIndex = -1;
        }
        break;
      }
      default:
        break;
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Radio262729_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Radio";
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }
  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  @Override
  protected boolean isParentReachable() {
    // Parent navigation is offered only when the checker reports the material theme as enabled.
    return parentChecker.isThemeEnabled(this, "material");
  }
  @Override
  public String[] getParentClassNamesArray() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }
  /**
   * A swatch of -1 leaves the controls' background unchanged and makes applyPlayerColor fall back
   * to the theme tint.
   */
  @Override
  protected void onToolbarSwatchReady(int swatchRgb, int swatchTextRgb) {
    if (swatchRgb != -1) {
      toolbarColor = swatchRgb;
      LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
      if (layout != null) {
        layout.setBackgroundColor(toolbarColor);
      }
    }
    applyPlayerColor(swatchTextRgb);
  }

  /**
   * Dispatches the player control buttons by view id; play, pause and stop do nothing while no
   * service is bound.
   */
  @Override
  public void onClick(View view) {
    if (view == null) {
      return;
    }
    int id = view.getId();
    // Play hands the shown list to the service and asks for its current index, or first_song (0)
    // when there is no list.
    if (id == R.id.play) {
      if (audioService != null) {
        audioService.setPlaylist(playlist);
        audioService.playerType = PLAYER_TYPE;

        Intent intent = new Intent(audioService.getPlayAction(), null,
            this, audioService.getClass());
        intent.putExtra("com.mivorio.dev889531.app1024753.extra.TRACK_INDEX",
            playlist != null ? playlist.getCurrentIndex() : first_song);
        intent.putExtra("com.mivorio.dev889531.app1024753.extra.PLAYER_TYPE", PLAYER_TYPE);
        startService(intent);

        String event = Radio262729.getEventName();
        if (event != null) {
          getActivityTitleForAnalytics();
        }
        return;
      }
    } else if (id == R.id.pause) {
      if (audioService != null) {
        Intent intent = new Intent(audioService.getPauseAction(), null,
            this, audioService.getClass());
        startService(intent);
        return;
      }
    } else if (id == R.id.stop) {
      if (audioService != null) {
        Intent intent = new Intent(audioService.getStopAction(), null,
            this, audioService.getClass());
        startService(intent);
        return;
      }
    } else if (id == R.id.prev) {
      // When the service is playing this list, prev and next go to the service as rewind and skip
      // actions; otherwise only the shown list's cursor moves and the rows are redrawn.
      if (isPlayingCurrentPlaylist()) {
        Intent intent = new Intent(audioService.getRewindAction(), null,
            this, audioService.getClass());
        startService(intent);
      } else if (playlist != null) {
        playlist.previous();
        RecyclerView.Adapter mAdapter = recyclerView.getAdapter();
        if (mAdapter != null) {
          mAdapter.notifyDataSetChanged();
        }
      } else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    } else if (id == R.id.next) {
      if (isPlayingCurrentPlaylist()) {
        Intent intent = new Intent(audioService.getSkipAction(), null,
            this, audioService.getClass());
        startService(intent);
      } else if (playlist != null) {
        playlist.next(Playlist.TrackAdvance.MANUAL);
        RecyclerView.Adapter mAdapter = recyclerView.getAdapter();
        if (mAdapter != null) {
          mAdapter.notifyDataSetChanged();
        }
      } else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    } else if (id == R.id.indicator_shuffle) {
      // Toggles between sequential and shuffle based on the stored mode and shows a matching
      // toast.
      if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
        setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
      } else {
        setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
      }
    } else if (id == R.id.indicator_repeat) {
      // Repeat cycles from OFF to ONE_TRACK to ALL_TRACKS and back to OFF, starting from OFF when
      // there is no list.
      Playlist.RepeatMode repeatMode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
      switch (repeatMode) {
        case OFF:
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
          break;
        case ONE_TRACK:
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
          break;
        case ALL_TRACKS:
          setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
          break;
        default:
          break;
      }
    }
  }

  /**
   * Creates the two track info dialogs. The info dialog's content is filled later in
   * onPrepareDialog, and the progress dialog's cancel stops a running fetch.
   */
  @Override
  protected Dialog onCreateDialog(int id) {
    switch (id) {

      case DIALOG_TRACK_INFO: {
        // trackInfoView is kept so onPrepareDialog and onSaveInstanceState can reach the dialog's
        // children.
        trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
        return new android.support.v7.app.AlertDialog.Builder(this)
            .setTitle(R.string.track_info_dialog_title)
            .setView(trackInfoView)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                showingTrackInfo = false;
              }
            })
            .setOnCancelListener(new DialogInterface.OnCancelListener() {
              @Override
              public void onCancel(DialogInterface dialog) {
                showingTrackInfo = false;
              }
            })
            .create();
      }

      case DIALOG_TRACK_INFO_PROGRESS: {
        ProgressDialog progress = new ProgressDialog(this);
        progress.setMessage(getString(R.string.getting_track_info));
        progress.setIndeterminate(true);
        progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            // The cancel cleans up only while a fetch is running; otherwise the dialog is just
            // dismissed.
            if (metadataTask != null) {
              metadataTask.cancel(true);
              metadataTask = null;
              pendingTrackItem = null;
              removeDialog(DIALOG_TRACK_INFO_PROGRESS);
            }
          }
        });
        return progress;
      }
    }
    return super.onCreateDialog(id);

  }

  /**
   * Fills the info dialog from the trackInfo fields, or for the progress dialog starts the fetch
   * that ends in showTrackInfo.
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    if (id == DIALOG_TRACK_INFO) {
      if (showingTrackInfo && trackInfoView != null) {
        TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
        if (title != null) {
          title.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
        }
        // Each optional section (artist, album, year, stream info, description) shows its heading,
        // rule and text only when its text is non-empty, and hides all three otherwise.
        View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
        View artistLineView = trackInfoView.findViewById(R.id.artist_line);
        TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
          if (artistHeadingView != null) {
            artistHeadingView.setVisibility(View.VISIBLE);
          }
          if (artistLineView != null) {
            artistLineView.setVisibility(View.VISIBLE);
          }
          if (artistText != null) {
            artistText.setText(trackInfoArtist);
            artistText.setVisibility(View.VISIBLE);
          }
        } else {
          if (artistHeadingView != null) {
            artistHeadingView.setVisibility(View.GONE);
          }
          if (artistLineView != null) {
            artistLineView.setVisibility(View.GONE);
          }
          if (artistText != null) {
            artistText.setVisibility(View.GONE);
          }
        }
        View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
        View albumLineView = trackInfoView.findViewById(R.id.album_line);
        TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
          if (albumHeadingView != null) {
            albumHeadingView.setVisibility(View.VISIBLE);
          }
          if (albumLineView != null) {
            albumLineView.setVisibility(View.VISIBLE);
          }
          if (albumText != null) {
            albumText.setText(trackInfoAlbum);
            albumText.setVisibility(View.VISIBLE);
          }
        } else {
          if (albumHeadingView != null) {
            albumHeadingView.setVisibility(View.GONE);
          }
          if (albumLineView != null) {
            albumLineView.setVisibility(View.GONE);
          }
          if (albumText != null) {
            albumText.setVisibility(View.GONE);
          }
        }
        View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
        View yearLineView = trackInfoView.findViewById(R.id.year_line);
        TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
        if (trackInfoYear != null && trackInfoYear.length() > 0) {
          if (yearHeadingView != null) {
            yearHeadingView.setVisibility(View.VISIBLE);
          }
          if (yearLineView != null) {
            yearLineView.setVisibility(View.VISIBLE);
          }
          if (yearText != null) {
            yearText.setText(trackInfoYear);
            yearText.setVisibility(View.VISIBLE);
          }
        } else {
          if (yearHeadingView != null) {
            yearHeadingView.setVisibility(View.GONE);
          }
          if (yearLineView != null) {
            yearLineView.setVisibility(View.GONE);
          }
          if (yearText != null) {
            yearText.setVisibility(View.GONE);
          }
        }
        View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
        View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
        TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
          if (shoutcastHeadingView != null) {
            shoutcastHeadingView.setVisibility(View.VISIBLE);
          }
          if (shoutcastLineView != null) {
            shoutcastLineView.setVisibility(View.VISIBLE);
          }
          if (shoutcastText != null) {
            shoutcastText.setText(trackInfoShoutcast);
            shoutcastText.setVisibility(View.VISIBLE);
          }
        } else {
          if (shoutcastHeadingView != null) {
            shoutcastHeadingView.setVisibility(View.GONE);
          }
          if (shoutcastLineView != null) {
            shoutcastLineView.setVisibility(View.GONE);
          }
          if (shoutcastText != null) {
            shoutcastText.setVisibility(View.GONE);
          }
        }
        View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
        View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
        TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
          if (descriptionHeadingView != null) {
            descriptionHeadingView.setVisibility(View.VISIBLE);
          }
          if (descriptionLineView != null) {
            descriptionLineView.setVisibility(View.VISIBLE);
          }
          if (descriptionText != null) {
            descriptionText.setText(trackInfoDescription);
            descriptionText.setVisibility(View.VISIBLE);

            // The scroll is posted so it runs after the description text has been laid out.
            final ScrollView sv = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
            if (sv != null) {
              sv.post(new Runnable() {
                @Override
                public void run() {
                  sv.scrollTo(0, trackInfoScrollY);
                }
              });
            }
          }
        } else {
          if (descriptionHeadingView != null) {
            descriptionHeadingView.setVisibility(View.GONE);
          }
          if (descriptionLineView != null) {
            descriptionLineView.setVisibility(View.GONE);
          }
          if (descriptionText != null) {
            descriptionText.setVisibility(View.GONE);
          }
        }
      }
    } else if (id == DIALOG_TRACK_INFO_PROGRESS) {
      // Picks the fetch by item kind. The pending item is set again before each fetch because
      // showTrackInfo clears it when the result arrives.
      final AudioItem item = pendingTrackItem;
      if (item != null) {
        // Live streams: a uri that last gave no metadata is not fetched again, and the dialog
        // shows only the item's own info.
        if (item.type.isLiveStream()) {
          if (isNewBadHtml(item.uri)) {
            pendingTrackItem = item;
            ArtworkLoader nowPlayingLoader = new ArtworkLoader(new Radio262729ArtworkListener(this, item));
            metadataTask = nowPlayingLoader;
            nowPlayingLoader.execute(new String[] { item.uri });
          } else {
            showTrackInfo(item, StreamMetadata.empty());
          }
        } else {
          pendingTrackItem = item;
          // Assets are opened under the playlist folder when one is set; for example folder
          // "music" and uri "a.mp3" give "music/a.mp3".
          if (item.isAsset()) {
            MetadataLoadTask assetTask = new MetadataLoadTask(new Radio262729TrackInfoListener(this, item));
            metadataTask = assetTask;
            try {
              String assetPath = item.uri;
              String folder = playlist.folder;
              if (folder != null && !"".equals(folder)) {
                assetPath = folder + "/" + assetPath;
              }
              assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(assetPath) });
            } catch (IOException e) {
              // If the asset cannot be opened, the fetch is abandoned and a basic track info
              // dialog is shown through the handler.
              e.printStackTrace();
              metadataTask = null;
              pendingTrackItem = null;
              if (handler != null) {
                handler.post(new Radio262729ShowInfoRunnable(this, item));
              }
            }
            return;
          }
          // Other non-live items are fetched by uri on a background loader.
          NowPlayingLoader remoteTask = new NowPlayingLoader(new Radio262729TrackInfoListener(this, item));
          metadataTask = remoteTask;
          remoteTask.execute(new String[] { item.uri });
        }
      } else {
        // With no pending item, as after a recreation where the fetch had already finished, the
        // progress dialog is removed on a later main-thread turn rather than during preparation.
        if (handler != null) {
          handler.post(new Runnable() {
            public void run() {
              removeDialog(DIALOG_TRACK_INFO_PROGRESS);
            }
          });
        }
      }
    }
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    return super.onPrepareOptionsMenu(menu);
  }

  private boolean isNewBadHtml(String uri) {
    // True if the uri is set and differs from the last page without metadata.
    return uri != null && !uri.equals(lastBadHtml);
  }

  /**
   * True only when a service is bound and its list matches the shown one; most control updates are
   * gated on this.
   */
  private boolean isPlayingCurrentPlaylist() {
    return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
  }

  /**
   * Hands newPlaylist to the service, first carrying over the service's current track index and
   * playback state when the service holds a different list that still matches the new one. A
   * non-matching service list makes this return without a handover.
   */
  private void syncServicePlaylist(Playlist newPlaylist) {
    if (audioService != null && newPlaylist != null) {
      Playlist servicePlaylist = audioService.getPlaylist();
      if (servicePlaylist != null) {
        Playlist.ensureInitialized();
        if (!servicePlaylist.equals(playlist)) {
          if (!servicePlaylist.matches(newPlaylist)) {
            return;
          }
          // Carry the service's current track over to the new playlist.
          int index = servicePlaylist.getCurrentIndex();
          // If the service's own index no longer points at its current item, that item is searched
          // in the new list, first as an item and then by uri; a result of -1 leaves the new
          // list's index unchanged.
          if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
            AudioItem currentItem = audioService.getCurrentItem();
            if (currentItem != null) {
              index = newPlaylist.indexOf(currentItem);
              if (index == -1) {
                index = newPlaylist.indexOfUri(currentItem.uri);
              }
            } else {
              index = -1;
            }
          }
          if (newPlaylist.isValidIndex(index)) {
            newPlaylist.setCurrentIndex(index);
          }
        }
        // The new list takes the service's playback state.
        newPlaylist.playerState = audioService.getState();
      }
      // The list is handed over even when the service held none.
      audioService.setPlaylist(newPlaylist);
      audioService.playerType = PLAYER_TYPE;
    }
  }

  /**
   * Shows pause instead of play only when playing is true and the service is on this list, so the
   * play button appears for any other list's playback.
   */
  private void updatePlayPauseButtons(boolean playing) {
    boolean currentPlaying = playing && isPlayingCurrentPlaylist();
    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null) {
      if (currentPlaying) {
        playButton.setVisibility(View.GONE);
      } else {
        playButton.setVisibility(View.VISIBLE);
      }
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      if (currentPlaying) {
        pauseButton.setVisibility(View.VISIBLE);
      } else {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }

  /**
   * Creates or updates the adapter for the current list, restores the saved scroll position, and
   * runs a pending autoplay when a service is bound.
   */
  private void refreshPlaylistView() {
    if (recyclerView == null) {
      return;
    }
    if (recyclerView.getAdapter() == null) {
      RecyclerView.Adapter mAdapter = new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio262729);
      recyclerView.setAdapter(mAdapter);
    } else {
      AudioListAdapter mAdapter = ((AudioListAdapter) recyclerView.getAdapter());
      if (mAdapter != null) {
        mAdapter.setPlaylist(playlist);
      }
    }

    SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
    if (settings != null) {
      int lastItem = settings.getInt("listIndex", 0);
      if (layoutManager != null) {
        layoutManager.scrollToPosition(lastItem);
      }
    }
    // With no service bound yet, the autoplay requests stay set and onServiceConnected handles
    // them.
    if (playlist != null && audioService != null) {
      if (autoPlayTrack >= 0) {
        boolean servicePlaylistMatches = playlist.matches(audioService.getPlaylist());
        // Parsed as isStopped() || (isPaused() && !servicePlaylistMatches): a stopped service
        // always starts the track, while a paused one starts it only when it is paused on another
        // list.
        if (audioService.isStopped() || audioService.isPaused() && !servicePlaylistMatches) {
          playTrack(autoPlayTrack);
        }
        autoPlayTrack = -1;
      } else {
        if (!autoPlayPending) {
          return;
        }
        boolean servicePlaylistMatches = playlist.matches(audioService.getPlaylist());
        if (audioService.isStopped() || audioService.isPaused() && !servicePlaylistMatches) {
          // Start the first track.
          playTrack(0);
        }
      }
      autoPlayPending = false;
    }
  }


  /**
   * Stores the first fully visible row (0 when none is), and, with a playlist, its player state
   * name and current index, in this activity's preferences. commit writes synchronously.
   */
  private void savePlaybackState() {
    if (layoutManager != null) {
      int lastVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (lastVisible == RecyclerView.NO_POSITION) {
        lastVisible = 0;
      }
      SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
      if (settings != null) {
        SharedPreferences.Editor editor = settings.edit();
        if (editor != null) {
          editor.putInt("listIndex", lastVisible);
          if (playlist != null) {
            editor.putString("playerState", playlist.playerState.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
          }
          editor.commit();
        }
      }
    }
  }

  /**
   * Refreshes title, time label, ticker and play/pause buttons, but only while the service is
   * playing this list.
   */
  private void refreshPlaybackUi() {
    if (audioService != null && isPlayingCurrentPlaylist()) {
      if (audioService.hasTrack()) {
        // The title is filled only while trackTitleView is null, that is before the first lookup,
        // after playTrack or after onStop; at other times broadcasts keep it current.
        if (trackTitleView == null) {
          setTrackTitle(audioService.getNowPlayingText());
        }
        int pos = audioService.getPosition();
        setTimeText(pos != -1 ? TimeFormat.format(pos) : "0:00");
        if (audioService.isPlaying() && timeCurrentView != null) {
          // Starts the one-second position ticker, which keeps reposting itself while playback
          // continues.
          timeCurrentView.postDelayed(progressRunnable, 1000);
        }
      } else {
        setTimeText("0:00");
      }
      updatePlayPauseButtons(audioService.isPlaying());
    }
  }

  /**
   * Looks the label up once and keeps it; without the view the text is dropped.
   */
  private void setTimeText(String s) {
    if (timeCurrentView == null) {
      timeCurrentView = (TextView) findViewById(R.id.time_current);
    }
    if (timeCurrentView != null) {
      timeCurrentView.setText(s);
    }
  }

  /**
   * A color of -1 means derive the tint from the toolbar theme's contrast color; if that theme
   * attribute is missing, themeColor keeps its previous value. The accent is then derived from the
   * tint, and the tint is applied to the play, pause and stop buttons and the title and time
   * labels.
   */
  private void applyPlayerColor(int color) {
    if (color == -1) {
      int toolbarRes = ThemeAttributes.resolveAttribute(this, R.attr.toolbar_theme);
      if (toolbarRes != 0) {
        color = ThemeAttributes.getContrastColor(ThemeAttributes.getPrimaryColor(this, toolbarRes));
        themeColor = color;
      }
    } else {
      themeColor = color;
    }
    themeAccent = themeColor;
    int toolbarRes = ThemeAttributes.resolveAttribute(this, R.attr.toolbar_theme);
    if (toolbarRes != 0) {
      themeAccent = ThemeAttributes.getAccentColor(ThemeAttributes.getPrimaryColor(this, toolbarRes), themeColor);
    }
    ImageView imageView;
    imageView = (ImageView) findViewById(R.id.play);
    if (imageView != null) {
      imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
    }
    imageView = (ImageView) findViewById(R.id.pause);
    if (imageView != null) {
      imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
    }
    TextView textView;
    textView = (TextView) findViewById(R.id.track_title);
    if (textView != null) {
      textView.setTextColor(themeColor);
    }
    textView = (TextView) findViewById(R.id.time_current);
    if (textView != null) {
      textView.setTextColor(themeColor);
    }
    imageView = (ImageView) findViewById(R.id.stop);
    if (imageView != null) {
      imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * Preferences file shared under the AudioActivity name; it holds the shuffle and repeat modes.
   */
  private SharedPreferences getPrefs() {
    return getSharedPreferences("com.mivorio.dev889531.app1024753.AudioActivity", MODE_PRIVATE);
  }

  /**
   * The stored name wins; valueOf throws if the stored name matches no ShuffleMode. Without a
   * stored value the shown list's mode is used, then the service's, then SEQUENTIAL.
   */
  private Playlist.ShuffleMode getPlaylistMode() {
    String stored = getPrefs().getString(PREF_PLAYLIST_MODE, null);
    Playlist.ShuffleMode mode = (stored != null) ? Playlist.ShuffleMode.valueOf(stored) : null;
    if (mode == null) {
      if (playlist != null) {
        return playlist.shuffleMode;
      }
      if (audioService != null) {
        return audioService.getShuffleMode();
      }
      mode = Playlist.ShuffleMode.SEQUENTIAL;
    }
    return mode;
  }
  /**
   * Applies the mode to both the shown and the service's list objects and stores it under
   * PREF_PLAYLIST_MODE, which getPlaylistMode reads first; a non-empty message is shown as a
   * toast.
   */
  private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
    if (playlist != null) {
      playlist.shuffleMode = mode;
    }
    Playlist servicePlaylist;
    if (audioService != null) {
      servicePlaylist = audioService.getPlaylist();
    } else {
      servicePlaylist = null;
    }
    if (servicePlaylist != null) {
      servicePlaylist.shuffleMode = mode;
    }
    SharedPreferences settings = getPrefs();
    if (settings != null) {
      SharedPreferences.Editor editor = settings.edit();
      if (editor != null) {
        editor.putString(PREF_PLAYLIST_MODE, mode.name());
        editor.commit();
      }
    }
    if (message != null && message.length() > 0) {
      showToast(message);
    }
  }

  /**
   * Applies the repeat mode to the service and the shown list and stores it under
   * PREF_REPEAT_MODE; a non-empty message is shown as a toast.
   */
  private void setRepeatMode(Playlist.RepeatMode mode, String message) {
    if (audioService != null) {
      audioService.setRepeatMode(mode);
    }
    if (playlist != null) {
      playlist.repeatMode = mode;
    }
    SharedPreferences settings = getPrefs();
    if (settings != null) {
      SharedPreferences.Editor editor = settings.edit();
      if (editor != null) {
        editor.putString(PREF_REPEAT_MODE, mode.name());
        editor.commit();
      }
    }
    if (message != null && message.length() > 0) {
      showToast(message);
    }
  }
  private void showToast(String message) {
    if (message != null && message.length() > 0) {
      if (toast == null) {
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (toast != null) {
        toast.setText(message);
        toast.show();
      }
    }
  }

  /**
   * Below API 23 (M) there is no runtime check, so the result is true.
   */
  private boolean canWriteSettings() {
    boolean wroteSettings = true;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      wroteSettings = Settings.System.canWrite(this);
    }
    return wroteSettings;
  }

    /**
     * True when the device reports a phone type, and also when no TelephonyManager is available.
     */
    private boolean hasTelephony() {
    TelephonyManager telManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
    return telManager == null || telManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
  }

  /**
   * Expands the refresh action view when the menu item exists; otherwise it sets progressWhenReady
   * so onCreateOptionsMenu expands it once the menu is created.
   */
  private void updateRefreshMenu() {
    boolean startIfNotReady = true;
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
      startIfNotReady = false;
    }
    progressWhenReady = startIfNotReady;
  }

  /**
   * Collapses the refresh action view and drops any deferred expand request.
   */
  private void hideRefreshMenu() {
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
    }
    progressWhenReady = false;
  }

  /**
   * Registers the current list as the manager's loaded playlist before starting the SAVE request,
   * because the intent carries only the file name.
   */
  private void savePlaylist() {
    Intent intent = new Intent(
        "com.mivorio.dev889531.app1024753.Radio262729.PlaylistManager.action.SAVE", null,
        this, Radio262729_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev889531.app1024753.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
    Radio262729_PlaylistManager.setLoadedPlaylist(playlist);
    startService(intent);
  }

  /**
   * Seeds the manager with a builder-made list carrying the path, modes and id, then asks it to
   * expand from the four resource arrays and to save afterwards. PLAYLIST_EXPANDED or ERROR comes
   * back to PlaylistManagerReceiver, and the refresh progress shows until then.
   */
  private void expandPlaylist() {
    Intent intent = new Intent(
        "com.mivorio.dev889531.app1024753.Radio262729.PlaylistManager.action.EXPAND", null,
        getApplicationContext(), Radio262729_PlaylistManager.class);
    Playlist.PlaylistExpander expandBuilder = new Playlist.PlaylistExpander(this);
    expandBuilder.path = "Radio262729/radio_playlist_1024753_889531_262729";
    expandBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
    expandBuilder.shuffleMode = getPlaylistMode();
    expandBuilder.repeatMode = Playlist.RepeatMode.OFF;
    expandBuilder.id = getClass().getName();
    Radio262729_PlaylistManager.setLoadedPlaylist(expandBuilder.build());
    intent.putExtra("com.mivorio.dev889531.app1024753.PlaylistManager.extra.FILES_RES_ID", R.array.Radio262729_track_files);
    intent.putExtra("com.mivorio.dev889531.app1024753.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio262729_track_titles);
    intent.putExtra("com.mivorio.dev889531.app1024753.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio262729_track_descriptions);
    intent.putExtra("com.mivorio.dev889531.app1024753.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio262729_track_types);
    intent.putExtra("com.mivorio.dev889531.app1024753.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
    intent.putExtra("com.mivorio.dev889531.app1024753.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);
    updateRefreshMenu();
  }
  /**
   * Sets the shown list's index and looks the item up through the adapter; when both the item and
   * a service exist, it hands the list over and sends a play intent for that index. trackTitleView
   * is reset so refreshPlaybackUi rewrites the title, and if the connection has not completed, the
   * same intent is used to bind.
   */
  private void playTrack(int index) {
    if (playlist != null) {
      playlist.setCurrentIndex(index);
    }
    AudioListAdapter mAdapter = (AudioListAdapter) recyclerView.getAdapter();
    AudioItem item = mAdapter != null ? mAdapter.getItem(index) : null;
    if (item != null) {
      if (audioService != null) {
        audioService.setPlaylist(playlist);
        audioService.playerType = PLAYER_TYPE;
        audioService.setAutoStart(false);

        Intent intent = new Intent(audioService.getPlayAction(), null,
            this, audioService.getClass());
        intent.putExtra("com.mivorio.dev889531.app1024753.extra.TRACK_INDEX", index);
        startService(intent);
        trackTitleView = null;
        if (!serviceBound) {
          serviceBindRequested = true;
          bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        } else {
          refreshPlaybackUi();
        }
      }
    }
  }

  /**
   * Stores the text in statusText for saving and writes it to the lazily looked-up title view.
   */
  private void setTrackTitle(String s) {
    statusText = s;
    if (trackTitleView == null) {
      trackTitleView = (TextView) findViewById(R.id.track_title);
    }
    if (trackTitleView != null) {
      trackTitleView.setText(s);
    }
  }


  /**
   * Returns the display name used in error toasts; any type other than ringtone, notification or
   * alarm throws IllegalArgumentException.
   */
  private String getRingtoneTypeName(int ringtoneType) {
    int resourceId;
    switch (ringtoneType) {
      case RingtoneManager.TYPE_RINGTONE:
        resourceId = R.string.ringtone;
        break;
      case RingtoneManager.TYPE_NOTIFICATION:
        resourceId = R.string.notification_sound;
        break;
      case RingtoneManager.TYPE_ALARM:
        resourceId = R.string.alarm_sound;
        break;
      default:
        throw new IllegalArgumentException("Invalid type: " + ringtoneType);
    }
    return getString(resourceId);
  }

  /**
   * Last step of the sound flow. Requires mounted external storage, a playlist and a valid
   * position; live streams are refused, and the ringtone type is refused on devices without
   * telephony. Otherwise SetRingtoneService receives the item, the playlist folder and the type.
   */
  private void setRingtoneFromItem(int playlistIndex, int ringtoneType) {
    boolean hasWriteStorage = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    if (!hasWriteStorage) {
      String message = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType));
      Toast.makeText(this, message, Toast.LENGTH_LONG).show();
      return;
    }
    if (playlist != null) {

      AudioItem item = null;
      if (playlist.isValidIndex(playlistIndex)) {
        item = playlist.getItem(playlistIndex);
      }
      if (item != null) {
        if (item.type.isLiveStream()) {
          String message = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType));
          Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        } else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
          Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
        } else {
          Intent intent = new Intent(this, SetRingtoneService.class);
          intent.putExtra("com.mivorio.dev889531.app1024753.SetRingtoneService.AUDIO_ITEM", item);
          intent.putExtra("com.mivorio.dev889531.app1024753.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
          intent.putExtra("com.mivorio.dev889531.app1024753.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
          startService(intent);
        }
      } else {
        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
      }
    } else {
      Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    }

  }

  /**
   * Background reconciliation of cache records against files and playback state; it returns
   * whether any record changed so the list can be redrawn.
   */
  final class CacheSyncTask extends AsyncTask {
    Radio262729 owner;

    @Override
    protected final Object doInBackground(Object[] params) {
      boolean needUpdate = false;
      // Nothing is checked without a playlist and a bound cache service, and the result is then
      // false.
      if (owner.playlist != null && owner.audioCacheService != null) {
        // Storage and network availability are sampled once per pass.
        boolean storageAvailable = NetworkState.isStorageAvailable();
        boolean networkAvailable = NetworkState.isAvailable();
        if (owner.audioService != null) {
          boolean isCurrentPlaylist = owner.playlist.matches(owner.audioService.getPlaylist());
          // When the service plays another list, each item is compared with AudioItem.empty() as
          // the current item.
          AudioItem currentItem = isCurrentPlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty();
          int size = owner.playlist.size();
          for (int pos = 0; pos < size; pos++ ) {
            // Checked per item, so a cancel from onStop or from a new cache connection ends the
            // pass early.
            if (isCancelled()) {
              break;
            }
            AudioItem item = owner.playlist.getItem(pos);
            if (item == null) {
              continue;
            }
            String uri = item.uri;
            boolean isCurrent = item.isSameAs(currentItem);
            if (owner.audioCacheService.isDownloaded(uri)) {
              CacheItem cacheItem = owner.audioCacheService.getItem(uri);
              if (cacheItem.cached) {
                // Reset cached if the audio file no longer exists.
                boolean fileExists = storageAvailable
                    && owner.audioCacheService != null
                    && cacheItem.path != null && cacheItem.path.length() > 0
                    && (new File(owner.audioCacheService.getCachePath(cacheItem.path)).exists());
                if (!fileExists) {
                  owner.audioCacheService.setCached(uri, false);
                  needUpdate = true;
                }
              } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                // Downloaded but not marked cached: check whether the file is there.
                boolean fileExists = storageAvailable
                    && owner.audioCacheService != null
                    && cacheItem.path != null && cacheItem.path.length() > 0
                    && (new File(owner.audioCacheService.getCachePath(cacheItem.path)).exists());
                if (fileExists) {
                  owner.audioCacheService.setCached(uri, true);
                } else {
                  owner.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                }
                needUpdate = true;
              }
              CacheItem.CacheState state = cacheItem.state;
              if (networkAvailable && state == CacheItem.CacheState.QUEUED) {
                // Queued items get downloaded.
                if (item.isDownloadable() && !item.type.isLiveStream()) {
                  owner.audioCacheService.download(item.uri);
                }
              } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                // Stop items that are marked playing but aren't the current item.
                if (!isCurrentPlaylist || !isCurrent) {
                  owner.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                  needUpdate = true;
                }
              }
            }
            if (isCurrentPlaylist && isCurrent) {
              // Set status to playing or paused.
              if (owner.audioService.isPlaying()) {
                if (owner.audioService.isStreaming()) {
                  owner.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                } else {
                  owner.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                }
                needUpdate = true;
              } else if (owner.audioService.isPaused()) {
                owner.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                needUpdate = true;
              }
            }
          }
        } else {
          // Without a bound player service, only the file checks run; queued, playing and
          // current-track statuses are left as they are.
          int size = owner.playlist.size();
          for (int pos = 0; pos < size; pos++ ) {
            if (isCancelled()) {
              break;
            }
            AudioItem item = owner.playlist.getItem(pos);
            if (item == null) {
              continue;
            }
            String uri = item.uri;
            if (owner.audioCacheService.isDownloaded(uri)) {
              CacheItem cacheItem = owner.audioCacheService.getItem(uri);
              if (cacheItem.cached) {
                // Reset cached if the audio file no longer exists.
                boolean fileExists = storageAvailable
                    && owner.audioCacheService != null
                    && cacheItem.path != null && cacheItem.path.length() > 0
                    && (new File(owner.audioCacheService.getCachePath(cacheItem.path)).exists());
                if (!fileExists) {
                  owner.audioCacheService.setCached(uri, false);
                  needUpdate = true;
                }
              } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                // Downloaded but not marked cached: check whether the file is there.
                boolean fileExists = storageAvailable
                    && owner.audioCacheService != null
                    && cacheItem.path != null && cacheItem.path.length() > 0
                    && (new File(owner.audioCacheService.getCachePath(cacheItem.path)).exists());
                if (fileExists) {
                  owner.audioCacheService.setCached(uri, true);
                } else {
                  owner.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                }
                needUpdate = true;
              }
            }
          }
        }
      }
      return new Boolean(needUpdate);
    }

    @Override
    protected final void onCancelled() {
    }

    /**
     * Redraws the list only when a record changed and the task was not cancelled.
     */
    @Override
    protected final void onPostExecute(Object result) {
      Boolean needUpdate = (Boolean) result;
      if (isCancelled()) {
        return;
      }
      if (needUpdate) {
        if (owner.recyclerView != null) {
          RecyclerView.Adapter mAdapter = owner.recyclerView.getAdapter();
          if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
          }
        }
      }
    }
  }

  /**
   * Preference keys in the shared AudioActivity preferences file.
   */
  private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
  public static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
  /**
   * Request code for the write-settings screen, separate from the permission codes 1 to 3.
   */
  private static final int REQUEST_CODE_WRITE_SETTINGS = 50;
  /**
   * Player type set on the service and sent in intents by every handover from this screen.
   */
  private static final int PLAYER_TYPE = 3;
  /**
   * File the playlist manager loads, saves and expands into.
   */
  protected final static String PLAYLIST_FILENAME = "Radio262729_playlist.json";
  protected final static int first_song = 0;
  /**
   * Ids passed to showDialog and dispatched in onCreateDialog and onPrepareDialog.
   */
  private static final int DIALOG_TRACK_INFO = 2;
  private static final int DIALOG_TRACK_INFO_PROGRESS = 3;
  /**
   * Context menu group ids: the group picks the action and the item id holds the playlist
   * position.
   */
  private static final int CONTEXT_MENU_PLAY = 15;
  private static final int CONTEXT_MENU_PAUSE = 16;
  private static final int CONTEXT_MENU_STOP = 17;
/**
 * Permission request codes, also stored as the pending permission type. They are a separate
 * namespace from the context menu groups, even though both use the values 1 to 3.
 */
private static final int
    PERMISSIONS_REQUEST_SET_RINGTONE = 1,
    PERMISSIONS_REQUEST_SET_NOTIFICATION = 2,
    PERMISSIONS_REQUEST_SET_ALARM = 3;
/**
 * Remaining group ids; every context menu group value in the class is distinct.
 */
private static final int
    CONTEXT_MENU_PLAY_DOWNLOADED = 14,
    CONTEXT_MENU_TRACK_INFO = 6,
    CONTEXT_MENU_RINGTONE = 1,
    CONTEXT_MENU_NOTIFICATION = 2,
    CONTEXT_MENU_ALARM = 3,
    CONTEXT_MENU_SHARE = 4,
    CONTEXT_MENU_DOWNLOAD_AND_PLAY = 11,
    CONTEXT_MENU_DOWNLOAD = 12,
    CONTEXT_MENU_CANCEL_DOWNLOAD = 13,
    CONTEXT_MENU_DELETE_DOWNLOADED = 19,
    CONTEXT_MENU_RESET_PROGRESS = 18;
}

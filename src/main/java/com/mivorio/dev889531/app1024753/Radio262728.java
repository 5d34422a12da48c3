/*
 * Drives a radio screen. It lists a playlist in a RecyclerView, sends play, pause, stop and skip
 * requests to AudioService as started-service intents, and mirrors the service's state from local
 * broadcasts. The playlist is either built at once from string-array resources or loaded and
 * expanded by Radio262728_PlaylistManager, whose broadcasts replace the playlist field and hand it
 * to the bound service. onStart binds AudioService and AudioCacheService and registers four
 * receivers, and onStop undoes both, so the service fields may be null at any time. A per-row
 * context menu leads to ringtone setting behind permission checks, sharing, cache actions and a
 * track-info dialog filled by background loaders.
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

/**
 * The activity is its own click listener for the control buttons and its own row-click and
 * context-menu listener for AudioListAdapter, which refreshList creates with `this` passed for
 * those roles.
 */
public class Radio262728 extends MivorioActivity implements
  View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener
{
  /**
   * Set to the app name in onCreate; used as the share text fallback.
   */
  int appNameId = -1;
  /**
   * These hold the ringtone request kind (1 ringtone, 2 notification, 3 alarm) and the list
   * position while a permission dialog or the system settings screen is open. A value of -1 in
   * either means nothing is pending. onActivityResult and onRequestPermissionsResult read them
   * back, and every dialog outcome resets both to -1.
   */
  private int pendingPermissionRequest = -1;
  private int pendingPermissionItem = -1;

  /**
   * Refreshed from PodcastPreferences on every onStart.
   */
  private StreamMode streamingMode = StreamMode.STREAM;

  /**
   * When the cache service connects, it is switched to DEFAULT_CACHE_FILENAME and then given
   * CACHE_FILENAME to mergeAndDelete, in that order.
   */
  private static final String DEFAULT_CACHE_FILENAME = "audio_cache.dat";
  private static final String CACHE_FILENAME = "Radio262728_cache.dat";

  private Playlist playlist;
  private Toast toast = null;
  /**
   * Tint for the control icons and texts. applyToolbarTheme overwrites both fields whenever it
   * finds a toolbar theme or receives a real colour, so these start values last only until then.
   */
  private int iconColor = 0xDFFFFFFF;
  private int iconColorAlt = 0xDFFFFFFF;
  private int toolbarColor;

  /**
   * Keys in the activity-private preferences from getPreferences, not the named file used by
   * getPrefs. savePosition writes all three, and refreshList reads back only the list index to
   * restore the scroll position.
   */
  private static final String PREF_LISTVIEW_INDEX = "listIndex";
  private static final String PREF_PLAYLIST_STATE = "playerState";
  private static final String PREF_CURRENT_TRACK = "currentTrack";

  /**
   * Also saved under StatusText and reapplied in onCreate. The Stopped and now-playing-text
   * branches of AudioServiceReceiver compare it with the no_track string to decide whether to
   * blank the title.
   */
  private String statusText; // text shown in the track title view
  /**
   * True from cache-service connection until disconnect or onStop. onStart binds only while it is
   * false.
   */
  private boolean cacheBound;
  private AudioCacheService audioCacheService;
  private AudioServiceReceiver audioServiceReceiver;
  private SetRingtoneReceiver ringtoneReceiver;
  private PlaylistManagerReceiver playlistReceiver;
  private AudioCacheServiceReceiver audioCacheServiceReceiver;
  private LocalBroadcastManager broadcastManager;
  /**
   * serviceStarting is set just before bindService and is never cleared when the connection
   * arrives, so in practice it marks that this activity holds an audio binding. onStop unbinds
   * only when it is set. serviceBound reports whether the connection callback has run.
   */
  private boolean serviceBound = false;
  private boolean serviceStarting = false;

  private AudioService audioService;
  /**
   * Each flag gates both the context-menu entry that onCreateItemContextMenu adds and the matching
   * branch in onContextItemSelected, so a menu item built earlier does nothing once its flag is
   * false.
   */
  private boolean ringtoneAllowed = false;
  private boolean notificationAllowed = false;
  private boolean alarmAllowed = false;
  private boolean shareAllowed = true;
  private boolean showShareAction = true;
  /**
   * needRefresh decides whether onCreateOptionsMenu keeps the refresh item. progressWhenReady
   * records that an expand started before that item existed, so the menu turns the action view on
   * as soon as it is built. Both survive recreation through the saved state.
   */
  private boolean needRefresh;
  private boolean progressWhenReady;

  /**
   * Compared by isNewHtml against a live stream's URI. A stream whose URI equals it skips the
   * artwork loader and shows its info with empty metadata. It is saved under LastBad7Html across
   * recreation.
   */
  volatile String lastBadHtml;
  private View trackInfoView;
  /**
   * The track whose info is being fetched. Context-menu group 6 sets it, onPrepareDialog case 3
   * starts a loader for it, and showTrackInfo, the progress-dialog cancel and an asset open
   * failure clear it. A value restored in onCreate counts as a pending fetch and forces a fresh
   * playlist load.
   */
  AudioItem pendingTrack;
  /**
   * While showingTrackInfo is true, the trackInfo fields are the contents onPrepareDialog writes
   * into dialog 2. They are saved and restored so the dialog can be refilled after the activity is
   * recreated. An empty field hides its whole section.
   */
  boolean showingTrackInfo;
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  int trackInfoScrollY;
  /**
   * The loader behind the progress dialog. The dialog's cancel listener and onDestroy cancel it.
   * showTrackInfo drops the reference when the result arrives.
   */
  TrackInfoTask metadataTask;
  private boolean retainingInstance;

  private AudioCacheApi cacheApi;

  private TextView trackTitleView;
  private TextView currentTimeView;
  private ImageButton pauseButton;
  private ImageButton playButton;
  private ImageButton stopButton;
  private SeekBar seekBar;

  private boolean blinkState = false;
  /**
   * Each tick flips currentTimeView between visible and invisible while playback is paused.
   * blinkState holds the visibility to apply on the next tick. Starting from false, the label goes
   * invisible, visible, invisible, and so on. stopBlinking forces it back to visible.
   */
  private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
    @Override
    public final void run() {
      if (currentTimeView != null) {
        if (blinkState)
          currentTimeView.setVisibility(View.VISIBLE);
        else
          currentTimeView.setVisibility(View.INVISIBLE);
        // The flag is flipped after it is applied, so consecutive ticks alternate.
        blinkState = !blinkState;
      }
    }
  });

  /**
   * A Handler built without a looper binds to the thread that constructs the activity.
   * showTrackInfo and onPrepareDialog post their dialog work to it instead of touching dialogs
   * directly.
   */
  private final Handler handler = new Handler();
  private int rotation = -1;
  /**
   * The row index from the launch intent's AutoPlayTrack extra, or -1 for none. onServiceConnected
   * or refreshList consumes it, whichever first has both a playlist and a service, and then resets
   * it to -1.
   */
  private int autoPlayTrack = -1;

  /**
   * Asks for index 0 to be played once playlist and service both exist. It is checked only when
   * autoPlayTrack is -1.
   */
  private boolean pendingAutoPlay;
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  /**
   * Whether the playlist comes from the playlist manager (load, expand, save) rather than being
   * built directly from resources. onStop and onRestart act on the manager only when it is true.
   */
  private boolean playlistExpandable;
  private MenuItem refreshMenuItem;
  /**
   * The running cache reconciliation. A new connection cancels the old task before starting
   * another, and onStop cancels it.
   */
  private CacheSyncTask cacheTask;
  private static MivorioActivity.ThemeHelper themeHelper = new MivorioActivity.ThemeHelper();
  private static boolean defaultFlag = true;

  /**
   * Builds the "listening to" sentence for one item: the title, then a parenthesis with whichever
   * of artist, album and year are non-empty, then the URI for remote items. For example, title
   * "Song", no artist, album "A" and year "1999" give "Song (A, 1999)". With no title the URI
   * alone is used. A null item, or one with neither title nor URI, yields the template filled with
   * an empty string.
   */
  private String describeTrack(AudioItem trackItem)
  {
    String name = "";
    if (trackItem != null) {
      String trackName = trackItem.title;
      if (trackName != null && trackName.length() > 0) {
        String artist = trackItem.artist;
        String album = trackItem.album;
        String year = trackItem.year;
        boolean foundArtist = artist != null && artist.length() > 0;
        boolean foundAlbum = album != null && album.length() > 0;
        boolean foundYear = year != null && year.length() > 0;
        name = trackName;
        // The parenthesis appears only when at least one part exists, and the separators are
        // placed so no leading or trailing comma is produced.
        if (foundArtist || foundAlbum || foundYear) {
          name += " (";
          if (foundArtist) {
            name += artist;
            if (foundAlbum)
              name += ", " + album;
            if (foundYear)
              name += ", " + year;
          }
          else if (foundAlbum) {
            name += album;
            if (foundYear)
              name += ", " + year;
          }
          else if (foundYear)
            name += year;
          name += ")";
        }
        // The name already holds the title at this point, so the URI is always joined by one
        // space.
        if (trackItem.isRemote())
          name += (name.length() > 0 ? " " : "") + trackItem.uri;
      }
      else {
        String itemUrl = trackItem.uri;
        if (itemUrl != null && itemUrl.length() > 0)
          name = trackItem.uri;
      }
    }
    return getString(R.string.listening_to, name);
  }

  /**
   * The audio connection is shared by the bind calls in onStart and playTrack. When it connects,
   * it reconciles this screen's playlist with the one the service already holds and then runs any
   * pending auto-play.
   */
  private ServiceConnection audioConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder)
    {
      // The binder is a ServiceBinder wrapping a reference to the service. The null checks below
      // allow that reference to yield null.
      audioService = (AudioService)((ServiceBinder)binder).reference.get();
      serviceBound = true;
      // This runs before the playlist is reconciled. It shows progress only if the service already
      // plays a matching playlist.
      updateNowPlaying();
      if (audioService != null) {
        if (isPlayingThisPlaylist())
          if (audioService.getState() == AudioService.PlaybackState.Paused) {
            startBlinking();
          }
      }
      // If the service holds no playlist, or an empty one, it is given ours. If it holds a
      // matching one, the screen adopts the service's instance so the current index and state in
      // the list follow playback. Any other non-empty playlist in the service is left untouched.
      if (playlist != null && audioService != null) {
        Playlist savedList = audioService.getPlaylist();
        if (savedList == null || savedList.size() == 0) {
          audioService.setPlaylist(playlist);
          audioService.playerType = 3;
          audioService.setAutoStart(false);
        }
        else if (playlist.matches(savedList)) {
          playlist = savedList;
          audioService.playerType = 3;
          audioService.setAutoStart(false);
          AudioListAdapter listAdapter = (AudioListAdapter)recyclerView.getAdapter();
          if (listAdapter != null) {
            listAdapter.setPlaylist(savedList);
          }
        }
        // An explicit track from the launch intent wins over the plain auto-play request. Both are
        // reset here so each fires only once.
        if (autoPlayTrack >= 0) {
          playTrack(autoPlayTrack);
          autoPlayTrack = -1;
          pendingAutoPlay = false;
        }
        else if (pendingAutoPlay) {
          playTrack(0);
          pendingAutoPlay = false;
        }
      }
    }

    @Override
    public final void onServiceDisconnected(ComponentName name)
    {
      // Only the flag is cleared. audioService keeps its last value until onDestroy.
      serviceBound = false;
    }
  };

  /**
   * On connection the cache file is switched and merged first, then a fresh CacheSyncTask
   * reconciles entries for the current playlist in the background.
   */
  private ServiceConnection cacheConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder)
    {
      audioCacheService = (AudioCacheService)((ServiceBinder)binder).reference.get();
      cacheBound = true;
      audioCacheService.switchFile(DEFAULT_CACHE_FILENAME);
      audioCacheService.mergeAndDelete(CACHE_FILENAME);
      // The task is cancelled with interruption allowed. Its loop also checks isCancelled between
      // items.
      if (cacheTask != null) {
        cacheTask.cancel(true);
      }
      cacheTask = new CacheSyncTask();
      // The task reads the activity's fields through this reference, so it must be set before
      // execute.
      cacheTask.activity = Radio262728.this;
      cacheTask.execute();
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
      cacheBound = false;
      cacheApi = null;
    }
  };

  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
  }

  /**
   * Handles the playlist manager's replies. A loaded or expanded playlist replaces the field, is
   * reconciled with the service and shown. A missing saved playlist triggers an expansion. Errors
   * during expansion hide the refresh progress.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if ("com.mivorio.dev889531.app1024753.Radio262728.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // The loaded list is pushed to the service only when the service has no playlist or one
        // matching the playlist being replaced, so a playlist from another screen keeps playing.
        boolean playNow = false;
        if (audioService != null) {
          Playlist serviceList = audioService.getPlaylist();
          if (serviceList == null || serviceList.matches(playlist)) {
            playNow = true;
          }
        }
        // Repeat is always reset to OFF on load. Shuffle comes from getPlaylistMode, which prefers
        // the stored preference.
        Playlist.RepeatMode currentMode = Playlist.RepeatMode.OFF;
        Playlist.ShuffleMode shuffleMode = getPlaylistMode();
        Playlist loadedList = Radio262728_PlaylistManager.getCurrentPlaylist();
        if (loadedList != null) {
          playlist = loadedList;
          playlist.repeatMode = currentMode;
          playlist.shuffleMode = shuffleMode;
          // syncServicePlaylist copies the service's current index and state into the new list
          // before refreshList redraws it, and savePlaylist then stores the result through the
          // manager.
          syncServicePlaylist(playlist);
          refreshList();
          savePlaylist();
          if (playNow && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
          }
          updateNowPlaying();
          if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
            startBlinking();
        }
      }
      else {
        // No saved playlist could be loaded, so one is built from resources through the manager
        // instead.
        if ("com.mivorio.dev889531.app1024753.Radio262728.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
          expandPlaylist();
          return;
        }

        // Same handling as a load, but without savePlaylist, because expandPlaylist already asked
        // the manager to save after expanding. The refresh progress is hidden even when no
        // playlist came back.
        if ("com.mivorio.dev889531.app1024753.Radio262728.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
          boolean playNow = false;
          if (audioService != null) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList == null || serviceList.matches(playlist)) {
              playNow = true;
            }
          }

          Playlist.RepeatMode currentMode = Playlist.RepeatMode.OFF;
          Playlist.ShuffleMode shuffleMode = getPlaylistMode();
          Playlist expandedList = Radio262728_PlaylistManager.getCurrentPlaylist();

          if (expandedList != null) {
            playlist = expandedList;
            playlist.repeatMode = currentMode;
            playlist.shuffleMode = shuffleMode;
            syncServicePlaylist(playlist);
            refreshList();
            if (playNow && audioService != null) {
              audioService.setPlaylist(playlist);
              audioService.playerType = 3;
            }
          }
          hideRefreshAction();
          return;
        }
        // Only the ERROR action passes this test. Its STATUS extra must be a PlaylistStatus name,
        // since valueOf throws for anything else. Only ERROR_EXPANDING has a visible effect: it
        // hides the refresh progress. Other statuses return with no further action.
        if (!"com.mivorio.dev889531.app1024753.Radio262728.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
            && "com.mivorio.dev889531.app1024753.Radio262728.PlaylistManager.broadcast.ERROR".equals(action)) {
          String statusString = intent.getStringExtra("com.mivorio.dev889531.app1024753.PlaylistManager.extra.STATUS");
          if (statusString != null) {
            PlaylistStatus status = PlaylistStatus.valueOf(statusString);
            switch (status) {
              case ERROR_SAVING:
              case ERROR_LOADING:
                break;
              case ERROR_EXPANDING:
                hideRefreshAction();
                return;
              default:
                return;
            }
          }
        }
      }
    }
  }

  /**
   * Hands a new list to the service while keeping its place. If the service's playlist matches the
   * list, the service's current index is carried over, as long as that index still points at the
   * item the service is on. Otherwise that item is looked up in the new list. The service's
   * playback state is copied as well. When the service holds a non-matching playlist, nothing
   * changes.
   */
  private void syncServicePlaylist(Playlist list)
  {
    if (audioService != null && list != null) {
      Playlist savedPlaylist = audioService.getPlaylist();
      if (savedPlaylist != null) {
        Playlist.ensureInitialized();
        // The comparison is against the playlist field, not the argument. The index search runs
        // only when the service holds some other instance.
        if (!savedPlaylist.equals(playlist)) {
          if (!savedPlaylist.matches(list)) {
            return;
          }
          int track = savedPlaylist.getCurrentIndex();
          // If the service's index is unset or points at a different item than the one playing,
          // the playing item is searched by identity first and then by URI. For example, if index
          // 2 now holds another item, the playing item might be found at index 5 of the new list.
          if (track == -1 || !AudioItem.areSame(savedPlaylist.getItem(track), audioService.getCurrentItem()))
          {
            AudioItem item = audioService.getCurrentItem();
            if (item != null) {
              track = list.indexOf(item);
              if (track == -1) {
                track = list.indexOfUri(item.uri);
              }
            }
            else {
              track = -1;
            }
          }
          // A lookup that fails leaves -1, which is copied only if isValidIndex accepts it.
          // Otherwise the list keeps its own index.
          if (list.isValidIndex(track)) {
            list.setCurrentIndex(track);
          }
        }
        // The state is copied even when no index search was needed, so the list's player state
        // follows the service.
        list.playerState = audioService.getState();
      }
      audioService.setPlaylist(list);
      audioService.playerType = 3;
    }
  }

  /**
   * Mirrors the audio service's broadcasts into the controls. Each broadcast is ignored unless the
   * service currently holds a playlist matching this screen's.
   */
  public class AudioServiceReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      boolean playNow = isPlayingThisPlaylist();
      if (!playNow)
        return;
      if ("com.mivorio.dev889531.app1024753.broadcast.STATE_CHANGED".equals(action))
      {
        String stateName = intent.getStringExtra("com.mivorio.dev889531.app1024753.extra.STATE");
        intent.getIntExtra("com.mivorio.dev889531.app1024753.extra.PLAYER_TYPE", 0);
        // The STATE extra must be a PlaybackState name. valueOf throws on null or an unknown name.
        switch (AudioService.PlaybackState.valueOf(stateName)) {
          // A new track is starting, so the position is zeroed and the service's now-playing text
          // replaces the title.
          case Preparing:
            if (audioService != null) {
              setTrackTitle(audioService.getNowPlayingText());
            }
            updatePlayButtons(true);
            stopBlinking();
            if (seekBar != null)
              seekBar.setProgress(0);
            setTimeText("0:00");
            break;
          case Stopped:
            resetProgress();
            updatePlayButtons(false);
            stopBlinking();
            // When playback stops, the title is cleared. The no_track text is kept, so an empty
            // list still says so.
            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
              setTrackTitle("");
            }
            break;
          case Playing:
            updateNowPlaying();
            updatePlayButtons(true);
            stopBlinking();
            break;
          case Paused:
            updatePlayButtons(false);
            startBlinking();
            break;
          default:
            break;
        }
        // Every row is rebound after each state change so the row states follow playback.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
        return;
      }
      // The same SEEK_POSITION value drives both the seek bar and the time label. Without a seek
      // bar only the label changes.
      if ("com.mivorio.dev889531.app1024753.broadcast.POSITION_CHANGED".equals(action)) {
        if (seekBar != null) {
          int seekPosition = intent.getIntExtra("com.mivorio.dev889531.app1024753.extra.SEEK_POSITION", 0);
          seekBar.setProgress(seekPosition);
          setTimeText(TimeFormat.format(seekPosition));
        }
        else {
          int seekPosition = intent.getIntExtra("com.mivorio.dev889531.app1024753.extra.SEEK_POSITION", 0);
          setTimeText(TimeFormat.format(seekPosition));
        }
        return;
      }
      // An empty text becomes no_track. A real text that arrives while the service is stopped
      // blanks the title instead, unless it currently shows no_track. For example, a stopped
      // service sending "Song" over a title "Song" leaves it empty.
      if ("com.mivorio.dev889531.app1024753.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        String status = intent.getStringExtra("com.mivorio.dev889531.app1024753.extra.NOW_PLAYING_TEXT");
        if (status == null || status.length() == 0) {
          status = getString(R.string.no_track);
        }
        else if (audioService != null &&
          audioService.getState() == AudioService.PlaybackState.Stopped &&
          statusText != null && !statusText.equals(getString(R.string.no_track))) {
          status = "";
        }
        setTrackTitle(status);
        return;
      }
      // Track changes need no handling here. The following Preparing and Playing state broadcasts
      // update the title.
      if ("com.mivorio.dev889531.app1024753.broadcast.TRACK_CHANGED".equals(action)) return;
      if ("com.mivorio.dev889531.app1024753.broadcast.ERROR".equals(action)) {
        String errorMessage = intent.getStringExtra("com.mivorio.dev889531.app1024753.extra.ERROR_MESSAGE");
        if (errorMessage != null)
          setTrackTitle(errorMessage);
      }
    }
  }

  /**
   * The label is forced visible after stopping, so a stop during an invisible phase does not leave
   * the time hidden.
   */
  private void stopBlinking()
  {
    if (blinkTimer != null && currentTimeView != null) {
      blinkTimer.stop();
      currentTimeView.setVisibility(View.VISIBLE);
    }
  }

  private void startBlinking()
  {
    if (blinkTimer != null) {
      blinkTimer.start();
    }
  }

  /**
   * onStop drops the seek bar reference, so it is looked up again here before zeroing.
   */
  private void resetProgress()
  {
    if (seekBar == null) {
      seekBar = (SeekBar)findViewById(R.id.seekbar);
    }
    if (seekBar != null) {
      seekBar.setProgress(0);
    }
    setTimeText("0:00");
  }

  /**
   * Sets a ringtone of kind type (1 ringtone, 2 notification, 3 alarm) for a row once storage
   * write permission is held. The kind doubles as the permission request code, so
   * onRequestPermissionsResult can map the answer back. If a rationale is due, a confirm dialog
   * comes first. With permission already granted, it acts at once and clears the pending pair. A
   * kind outside 1 to 3 only clears it.
   */
  private void setRingtoneWithPermission(int type, int position)
  {
    pendingPermissionRequest = type;
    pendingPermissionItem = position;
    if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
    {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
      {
        showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
          @Override
          public final void onClick(DialogInterface dialog, int whichButton) {
            switch (whichButton) {
              case DialogInterface.BUTTON_POSITIVE:
                // pendingPermissionRequest still equals type here unless another request replaced
                // it while the dialog was open.
                ActivityCompat.requestPermissions(Radio262728.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingPermissionRequest);
                break;
              case DialogInterface.BUTTON_NEGATIVE:
              default:
                pendingPermissionRequest = -1;
                pendingPermissionItem = -1;
            }
          }
        }
          , new DialogInterface.OnCancelListener() {
          @Override
          public final void onCancel(DialogInterface dialog) {
            pendingPermissionRequest = -1;
            pendingPermissionItem = -1;
          }
        });
      }
      else
      {
        ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, type);
      }
    }
    else {
      // These map the kinds to RingtoneManager constants. ringtoneTypeName accepts only those
      // constants, which is why setRingtone receives them rather than 1 to 3.
      switch (type) {
        case 1:
          setRingtone(position, RingtoneManager.TYPE_RINGTONE);
          break;
        case 2:
          setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
          break;
        case 3:
          setRingtone(position, RingtoneManager.TYPE_ALARM);
          break;
      }

      pendingPermissionRequest = -1;
      pendingPermissionItem = -1;
    }
  }

  /**
   * Asks the playlist manager service to load the saved JSON playlist, passing maxAgeMillis under
   * MAX_AGE_MILLISECS. onCreate passes 0 or 86400000 (24 hours) and onRestart passes 86400000.
   * PlaylistManagerReceiver handles the LOADED and NOT_LOADED replies.
   */
  private void loadPlaylist(long maxAgeMillis)
  {
    Intent loadIntent = new Intent("com.mivorio.dev889531.app1024753.Radio262728.PlaylistManager.action.LOAD", null, this, Radio262728_PlaylistManager.class);
    loadIntent.putExtra("com.mivorio.dev889531.app1024753.PlaylistManager.extra.FILENAME", "Radio262728_playlist.json");
    loadIntent.putExtra("com.mivorio.dev889531.app1024753.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
    startService(loadIntent);
  }

  /**
   * Receives a loader's result for the track-info dialog, or empty metadata when no loader ran.
   * The task references are dropped at once. The dialog work is posted to the handler, which
   * removes the progress dialog, fills the trackInfo fields and shows dialog 2. Artist, album and
   * year are always blank on this path, so onPrepareDialog hides those sections.
   */
  void showTrackInfo(final AudioItem track, final StreamMetadata info)
  {
    metadataTask = null;
    pendingTrack = null;
    if (handler != null)
      handler.post(new Runnable() {
        @Override
        public final void run() {
          removeDialog(3);
          String shoutcastInfo;
          // The identity test against StreamMetadata.empty() treats the shared empty instance like
          // null, so only the item's title is shown and the station section is hidden.
          if (info == null || info == StreamMetadata.empty()) {
            trackInfoTitle = track.title;
            shoutcastInfo = "";
          }
          else {
            String lineSeparator = System.getProperty("line.separator");
            if (info.getSongTitle().length() > 0) {
              // A non-empty song title follows the station title after a blank line. For example,
              // "Station" and "Tune" become "Station", a blank line, then "Tune".
              trackInfoTitle = track.title + lineSeparator + lineSeparator + info.getSongTitle();
            }
            else {
              trackInfoTitle = track.title;
            }
            // The station block lists status, current and unique listeners, peak listeners, max
            // listeners and bitrate, one per line, each through a string resource.
            shoutcastInfo = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + lineSeparator + getString(R.string.metadata_peak_listeners, info.peakListeners) + lineSeparator + getString(R.string.metadata_max_listeners, info.maxListeners) + lineSeparator + getString(R.string.metadata_bitrate, info.bitrate);
          }
          trackInfoShoutcast = shoutcastInfo;

          trackInfoArtist = "";
          trackInfoAlbum = "";
          trackInfoYear = "";
          trackInfoDescription = track.description;
          // The scroll is reset so a new description starts at the top. Only a restored state
          // keeps an older offset.
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(2);
          isNewHtml(track.uri);
        }
      });
  }

  /**
   * Writes the mode both to the screen's playlist and to the service's playlist, which may be a
   * different instance. It then stores the mode under PLAYLIST_MODE in the getPrefs file, which
   * getPlaylistMode reads before anything else. A null or empty message shows no toast.
   */
  private void setShuffleMode(Playlist.ShuffleMode mode, String message)
  {
    if (playlist != null) {
      playlist.shuffleMode = mode;
    }
    Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
    if (servicePlaylist != null) {
      servicePlaylist.shuffleMode = mode;
    }
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("PLAYLIST_MODE", mode.name());
        // commit writes synchronously, so a following getPlaylistMode call sees the new value.
        editor.commit();
      }
    }
    if (message != null && message.length() > 0) {
      showToast(message);
    }
  }

  /**
   * Unlike shuffle, repeat reaches the service through its setRepeatMode method. The mode is kept
   * on the screen's playlist and stored under REPEAT_MODE.
   */
  private void setRepeatMode(Playlist.RepeatMode mode, String message)
  {
    if (audioService != null) {
      audioService.setRepeatMode(mode);
    }
    if (playlist != null) {
      playlist.repeatMode = mode;
    }
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE", mode.name());
        editor.commit();
      }
    }
    if (message != null && message.length() > 0) {
      showToast(message);
    }
  }

  /**
   * One listener serves both buttons and tells them apart by whichButton. The cancel listener
   * covers back-press and outside touches, so every exit resets whatever the caller has pending.
   */
  private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
  {
    new AlertDialog.Builder(this)
       .setMessage(message)
       .setPositiveButton(android.R.string.ok, listener)
       .setNegativeButton(android.R.string.cancel, listener)
       .setOnCancelListener(cancelListener)
       .create()
       .show();
  }

  /**
   * Exactly one of play and pause is visible when both views exist. Pause shows only while playing
   * a playlist that matches this screen's, so playback of another screen's list still offers play
   * here. The views are looked up lazily because onCreate may run before the controls stub is
   * inflated.
   */
  private void updatePlayButtons(boolean playing)
  {
    boolean showPause = playing && isPlayingThisPlaylist();
    if (playButton == null) {
      playButton = (ImageButton)findViewById(R.id.play);
    }
    if (playButton != null) {
      if (showPause)
        playButton.setVisibility(View.GONE);
      else
        playButton.setVisibility(View.VISIBLE);
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton)findViewById(R.id.pause);
    }
    if (pauseButton != null)
      if (showPause)
        pauseButton.setVisibility(View.VISIBLE);
      else
        pauseButton.setVisibility(View.GONE);
  }

  /**
   * Asks the cache service to resolve the entry's path and checks the file on disk. It is false
   * when the service is not bound or the path is null or empty. CacheSyncTask calls it from its
   * background thread.
   */
  private boolean cacheFileExists(String path)
  {
    return audioCacheService != null && path != null && path.length() > 0
        && new File(audioCacheService.getCachePath(path)).exists();
  }

  /**
   * True for any non-null value that differs from lastBadHtml. While lastBadHtml is null, every
   * non-null URI counts as new.
   */
  private boolean isNewHtml(String html)
  {
    return html != null && !html.equals(lastBadHtml);
  }

  /**
   * Used when WRITE_SETTINGS is not held. On OK it opens the system screen for this package with
   * request code 50. onActivityResult then checks again and continues with the pending pair.
   * Cancel and back-press clear that pair.
   */
  private void requestWriteSettings(int type, int position)
  {
    pendingPermissionRequest = type;
    pendingPermissionItem = position;
    showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
      @Override
      public final void onClick(DialogInterface dialog, int whichButton) {
        switch (whichButton) {
          case DialogInterface.BUTTON_POSITIVE:
            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
            intent.setData(Uri.parse("package:com.mivorio.dev889531.app1024753"));
            startActivityForResult(intent, 50);
            break;
          case DialogInterface.BUTTON_NEGATIVE:
          default:
            pendingPermissionRequest = -1;
            pendingPermissionItem = -1;
        }
      }
    }
      , new DialogInterface.OnCancelListener() {
      @Override
      public final void onCancel(DialogInterface dialog) {
        pendingPermissionRequest = -1;
        pendingPermissionItem = -1;
      }
    });
  }

  /**
   * One Toast is reused, so quick successive messages replace each other instead of queuing.
   */
  private void showToast(String message)
  {
    // A null or empty message shows nothing. The toast is created once with empty text and then
    // only has its text replaced.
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
   * The label is found lazily and silently skipped when absent, so callers may run before the
   * controls exist.
   */
  private void setTimeText(String time)
  {
    if (currentTimeView == null) {
      currentTimeView = (TextView)findViewById(R.id.time_current);
    }
    if (currentTimeView != null)
      currentTimeView.setText(time);
  }

  /**
   * Picks the control tint and applies it. A textColor of -1 means derive it: the contrast colour
   * of the toolbar theme's primary colour. If there is no toolbar theme, the previous iconColor
   * stays. Any other value is used as is. The play, pause and stop icons are then tinted and the
   * title and time texts recoloured.
   */
  private void applyToolbarTheme(int textColor)
  {
    if (textColor == -1) {
      int toolbarTheme = ThemeAttributes.resolveAttribute(this, R.attr.toolbar_theme);
      if (toolbarTheme != 0) {
        textColor = ThemeAttributes.getContrastColor(ThemeAttributes.getPrimaryColor(this, toolbarTheme));
        iconColor = textColor;
      }
    }
    else {
      iconColor = textColor;
    }
    iconColorAlt = iconColor;
    int toolbarTheme = ThemeAttributes.resolveAttribute(this, R.attr.toolbar_theme);
    if (toolbarTheme != 0) {
      // iconColorAlt becomes an accent computed from the toolbar's primary colour against
      // iconColor. Without a toolbar theme it equals iconColor.
      iconColorAlt = ThemeAttributes.getAccentColor(ThemeAttributes.getPrimaryColor(this, toolbarTheme), iconColor);
    }
    ImageView image = (ImageView)findViewById(R.id.play);
    if (image != null) {
      // SRC_IN keeps the icon's alpha shape and replaces its colour, so transparent areas stay
      // transparent.
      image.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
    }
    image = (ImageView)findViewById(R.id.pause);
    if (image != null) {
      image.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
    }
    TextView text = (TextView)findViewById(R.id.track_title);
    if (text != null) {
      text.setTextColor(iconColor);
    }
    text = (TextView)findViewById(R.id.time_current);
    if (text != null) {
      text.setTextColor(iconColor);
    }
    image = (ImageView)findViewById(R.id.stop);
    if (image != null)
      image.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
  }

  /**
   * type must be a RingtoneManager type. ringtoneTypeName throws IllegalArgumentException on any other value,
   * and it is called on several paths.
   */
  private void setRingtone(int position, int type)
  {
    String state = Environment.getExternalStorageState();
    // The item is handed to the service only when shared storage is mounted for writing.
    if (Environment.MEDIA_MOUNTED.equals(state)) {
      if (playlist != null) {
        AudioItem item = null;
        // An out-of-range position leaves item null and ends in the "could not get selected item"
        // toast rather than an exception.
        if (playlist.isValidIndex(position)) {
          item = playlist.getItem(position);
        }
        if (item != null) {
          // Live streams are refused before the telephony check, so their message wins on devices
          // without a phone.
          if (item.type.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
            return;
          }
          // A ringtone needs telephony. Notification and alarm sounds are allowed on
          // devices without a phone.
          if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
          }
          // The item, the playlist's folder and the RingtoneManager type go to SetRingtoneService.
          // Its RINGTONE_SET and ERROR replies reach SetRingtoneReceiver, which takes no further
          // action on them.
          Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
          ringtoneIntent.putExtra("com.mivorio.dev889531.app1024753.SetRingtoneService.AUDIO_ITEM", item);
          ringtoneIntent.putExtra("com.mivorio.dev889531.app1024753.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
          ringtoneIntent.putExtra("com.mivorio.dev889531.app1024753.SetRingtoneService.RINGTONE_TYPE", type);
          startService(ringtoneIntent);
        }
        else {
          Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
      }
      else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    }
    else {
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
    }
  }

  /**
   * statusText is updated even when the view is missing, so the saved state and the receiver's
   * comparisons always hold the last text set.
   */
  private void setTrackTitle(String text)
  {
    statusText = text;
    if (trackTitleView == null) {
      trackTitleView = ((TextView)findViewById(R.id.track_title));
    }
    if (trackTitleView != null)
      trackTitleView.setText(text);
  }

  /**
   * Plays row index. The index is set on the playlist, the adapter's item there is checked, the
   * playlist is handed to the service and a play intent carrying the index is started. Nulling
   * trackTitleView makes the next updateNowPlaying rewrite the title. When the service is unbound,
   * it is bound again and onServiceConnected does that update. No service or no item at index
   * means nothing is sent.
   */
  private void playTrack(int index)
  {
    if (playlist != null) {
      playlist.setCurrentIndex(index);
    }
    AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
    AudioItem item = adapter != null ? adapter.getItem(index) : null;
    if (item != null && audioService != null) {
      audioService.setPlaylist(playlist);
      audioService.playerType = 3;
      audioService.setAutoStart(false);
      Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      playIntent.putExtra("com.mivorio.dev889531.app1024753.extra.TRACK_INDEX", index);
      startService(playIntent);
      trackTitleView = null;
      if (!serviceBound) {
        serviceStarting = true;
        bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
      }
      else {
        updateNowPlaying();
      }
    }
  }

  /**
   * Maps a RingtoneManager type to its display name for toasts. Any other value throws
   * IllegalArgumentException.
   */
  private String ringtoneTypeName(int type)
  {
    int resId;
    switch (type) {
      case RingtoneManager.TYPE_RINGTONE:
        resId = R.string.ringtone;
        break;
      case RingtoneManager.TYPE_NOTIFICATION:
        resId = R.string.notification_sound;
        break;
      case RingtoneManager.TYPE_ALARM:
        resId = R.string.alarm_sound;
        break;
      default:
        throw new IllegalArgumentException("Invalid type: " + type);
    }
    return getString(resId);
  }

  /**
   * Returns "radio_event".
   */
  private static String getEventName()
  {
    return "Radio".toLowerCase() + "_" + "event";
  }

  /**
   * Negative positions are ignored. Other positions start playback of that row.
   */
  @Override
  public void onItemClick(int position)
  {
    if (position >= 0) {
      playTrack(position);
      getEventName();
      getActivityTitleForAnalytics();
    }
  }

  /**
   * Handles toolbar actions. found stays true only for fully handled items. The shuffle items,
   * repeat items without a playlist, and unknown ids go on to the superclass, which also receives
   * the shuffle items after their mode has been set here.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    int itemId = item.getItemId();
    boolean found = true;
    switch (itemId) {
      case R.id.goto_current_track:
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        break;
      case R.id.refresh:
        savePosition();
        expandPlaylist();
        getEventName();
        getActivityTitleForAnalytics();
        break;
      case R.id.share:
        // The share text comes from the service when it has a track (its now-playing text, plus
        // the URI of a remote item). Otherwise it comes from the playlist's current item through
        // describeTrack. Otherwise the app name is used. A no_track now-playing text is left out,
        // so a remote item then shares just its URI.
        String shareText = "";
        if (audioService != null && audioService.hasTrack()) {
          String title = audioService.getNowPlayingText();
          if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
            shareText = getString(R.string.listening_to, title);
          }
          AudioItem currentItem = audioService.getCurrentItem();
          if (currentItem != null && currentItem.isRemote()) {
            if (shareText.length() > 0)
              shareText = shareText + " ";
            shareText = shareText + currentItem.uri;
          }
        }
        else if (playlist != null && playlist.getCurrentIndex() != -1) {
          shareText = describeTrack(playlist.getCurrentItem());
        }

        // describeTrack never returns an empty string, so this fallback applies only on the
        // service path when neither title nor remote URI was available.
        if (shareText.length() == 0) {
          shareText = getString(R.string.listening_to, AppName.getName(this, appNameId));
        }
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
        startActivity(shareIntent);
        break;
      case R.id.shuffle_mode_off:
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        found = false;
        break;
      case R.id.shuffle_mode_on:
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        found = false;
        break;
      case R.id.repeat_mode_off:
        if (playlist != null)
          setRepeatMode(Playlist.RepeatMode.OFF, null);
        else
          found = false;
        break;
      case R.id.repeat_mode_single:
        if (playlist != null)
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
        else
          found = false;
        break;
      case R.id.repeat_mode_all:
        if (playlist != null)
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
        else
          found = false;
        break;
      // The stop request goes to whichever service class is bound, through its own stop action.
      case R.id.stop:
        if (audioService != null) {
          startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
        break;
      default:
        found = false;
    }

    if (!found) {
      return super.onOptionsItemSelected(item);
    }
    return true;
  }

  public class SetRingtoneReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.mivorio.dev889531.app1024753.SetRingtoneService.RINGTONE_SET".equals(action)) {
      }
      else if ("com.mivorio.dev889531.app1024753.SetRingtoneService.ERROR".equals(action))
      {
      }
    }
  }

  /**
   * Asks the playlist manager to rebuild the playlist from the track resources. A fresh playlist
   * with the stored shuffle mode and repeat OFF becomes the manager's current playlist before the
   * EXPAND intent starts, and the expanded result is saved afterwards. The refresh progress shows
   * until a PLAYLIST_EXPANDED or ERROR_EXPANDING broadcast hides it.
   */
  private void expandPlaylist()
  {
    Intent loadIntent = new Intent("com.mivorio.dev889531.app1024753.Radio262728.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio262728_PlaylistManager.class);

    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
    expander.path = "Radio262728/radio_playlist_1024753_889531_262728";
    expander.loadMode = Playlist.LoadMode.AUTOMATIC;
    expander.shuffleMode = getPlaylistMode();
    expander.repeatMode = Playlist.RepeatMode.OFF;
    // The class name serves as the playlist id, the same id onCreate gives a directly built list,
    // so both kinds of list carry the same identity.
    expander.id = getClass().getName();
    Playlist list = expander.build();

    Radio262728_PlaylistManager.setCurrentPlaylist(list);

    loadIntent.putExtra("com.mivorio.dev889531.app1024753.PlaylistManager.extra.FILES_RES_ID", R.array.Radio262728_track_files);
    loadIntent.putExtra("com.mivorio.dev889531.app1024753.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio262728_track_titles);
    loadIntent.putExtra("com.mivorio.dev889531.app1024753.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio262728_track_descriptions);
    loadIntent.putExtra("com.mivorio.dev889531.app1024753.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio262728_track_types);
    loadIntent.putExtra("com.mivorio.dev889531.app1024753.PlaylistManager.extra.FILENAME", "Radio262728_playlist.json");
    loadIntent.putExtra("com.mivorio.dev889531.app1024753.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(loadIntent);
    showRefreshAction();
  }


  /**
   * Puts the current playlist in the list. The adapter is created on first use and only swapped
   * afterwards. The saved scroll position is restored, and then any pending auto-play starts once
   * both playlist and service exist. Without either of them, autoPlayTrack and pendingAutoPlay
   * stay set for onServiceConnected.
   */
  private void refreshList()
  {
    if (recyclerView == null) return;

    int scrollPos = 0;
    if (recyclerView.getAdapter() == null) {
      AudioListAdapter listAdapter = new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio262728);
      recyclerView.setAdapter(listAdapter);

    } else {
      AudioListAdapter listAdapter = (AudioListAdapter)recyclerView.getAdapter();
      if (listAdapter != null) {
        listAdapter.setPlaylist(playlist);

      }
    }
    SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
    if (prefs != null) {
      scrollPos = prefs.getInt(PREF_LISTVIEW_INDEX, 0);
      if (layoutManager != null)
        layoutManager.scrollToPosition(scrollPos);
    }
    if (playlist == null || audioService == null) {
      return;
    }
    if (autoPlayTrack >= 0) {
      boolean samePlaylist = playlist.matches(audioService.getPlaylist());
      // Playback is taken over only while the service is stopped, or paused on some other
      // playlist. A service already playing is never interrupted.
      if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
        playTrack(autoPlayTrack);
      }
      // The request is consumed even when the service was busy and nothing started, so it never
      // fires later.
      autoPlayTrack = -1;
    }
    else {
      if (!pendingAutoPlay) {
        return;
      }

      boolean samePlaylist = playlist.matches(audioService.getPlaylist());

      // The same takeover rule as for autoPlayTrack, but index 0 is played.
      if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
        playTrack(0);
      }
    }
    pendingAutoPlay = false;
  }

  /**
   * Brings the cache service's entries for every playlist item in line with the files on disk and
   * with playback, off the main thread. It returns whether anything changed, and onPostExecute
   * then rebinds the rows. With a service bound it also resumes queued downloads and sets the
   * playing item's state.
   */
  final class CacheSyncTask extends AsyncTask
  {
    Radio262728 activity;

    @Override
    protected final void onCancelled()
    {
    }

    @Override
    protected final Object doInBackground(Object[] noParams) {
      boolean changed = false;
      // Without a playlist or a bound cache service nothing is checked and false is returned.
      if (activity.playlist != null && activity.audioCacheService != null) {
        boolean isCachingAllowed = NetworkState.isStorageAvailable();
        boolean isDownloadAllowed = NetworkState.isAvailable();
        if (activity.audioService != null) {
          boolean isPlayingThisPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
          // When the service plays another playlist, AudioItem.empty() is compared instead of a
          // real current item.
          AudioItem currentItem = isPlayingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
          int count = activity.playlist.size();
          for (int i = 0; i < count && !isCancelled(); i++) {
            AudioItem item = activity.playlist.getItem(i);
            if (item == null) {
              continue;
            }
            String uri = item.uri;
            boolean isSameItem = item.isSameAs(currentItem);
            if (activity.audioCacheService.isDownloaded(uri)) {
              CacheItem cachedItem = activity.audioCacheService.getItem(uri);
              // An entry flagged as cached whose file is gone, or whose storage is unavailable,
              // loses the flag.
              if (cachedItem.cached) {
                boolean exists = false;
                if (isCachingAllowed) {
                  exists = activity.cacheFileExists(cachedItem.path);
                }
                if (!exists) {
                  activity.audioCacheService.setCached(uri, false);
                  changed = true;
                }
              }
              else if (cachedItem.state == CacheItem.CacheState.DOWNLOADED) {
                boolean exists = false;
                if (isCachingAllowed) {
                  exists = activity.cacheFileExists(cachedItem.path);
                }
                if (exists) {
                  activity.audioCacheService.setCached(uri, true);
                }
                else {
                  activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                }
                changed = true;
              }
              CacheItem.CacheState state = cachedItem.state;
              // A queued entry is downloaded only with a network, and only for downloadable items
              // that are not live streams.
              if (isDownloadAllowed && state == CacheItem.CacheState.QUEUED) {
                if (item.isDownloadable() && !item.type.isLiveStream()) {
                  activity.audioCacheService.download(item.uri);
                }
              }
              else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!isPlayingThisPlaylist || !isSameItem)) {
                activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                changed = true;
              }
            }
            // The playing item's entry copies the service state: STREAMING or PLAYING while
            // playing, PAUSED while paused. Any other service state leaves it unchanged and does
            // not count as a change.
            if (isPlayingThisPlaylist && isSameItem) {
              if (activity.audioService.isPlaying())
                activity.audioCacheService.setStatus(uri, activity.audioService.isStreaming() ?
                    CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
              else if (activity.audioService.isPaused())
                activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
              else
                continue;
              changed = true;
            }
          }
        }
        else {
          // Without a bound audio service, only the file checks run. No playback states are
          // touched.
          int count = activity.playlist.size();
          for (int i = 0; i < count && !isCancelled(); i++) {
            AudioItem item = activity.playlist.getItem(i);
            if (item == null) {
              continue;
            }
            String uri = item.uri;
            if (activity.audioCacheService.isDownloaded(uri)) {
              CacheItem cachedItem = activity.audioCacheService.getItem(uri);
              if (cachedItem.cached) {
                if (isCachingAllowed && activity.cacheFileExists(cachedItem.path)) {
                  // A cached entry whose file is present needs no update and is not counted as
                  // changed.
                  continue;
                }
                activity.audioCacheService.setCached(uri, false);
              }
              else {
                if (cachedItem.state != CacheItem.CacheState.DOWNLOADED) {
                  continue;
                }
                if (isCachingAllowed && activity.cacheFileExists(cachedItem.path)) {
                  activity.audioCacheService.setCached(uri, true);
                }
                else {
                  activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                }
              }
              changed = true;
            }
          }
        }
      }
      return new Boolean(changed);
    }

    /**
     * Rows are rebound only when the task was not cancelled and something changed.
     */
    @Override
    protected final void onPostExecute(Object result) {
      boolean dataChanged = ((Boolean)result).booleanValue();
      if (!isCancelled() && dataChanged && activity.recyclerView != null) {
        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
        if (adapter != null)
          adapter.notifyDataSetChanged();
      }
    }
  }

  /**
   * A named preferences file shared by key with the playback modes, separate from the
   * activity-private file used for the list position.
   */
  private SharedPreferences getPrefs()
  {
    return getSharedPreferences("com.mivorio.dev889531.app1024753.AudioActivity", Context.MODE_PRIVATE);
  }

  /**
   * The shuffle mode is resolved in this order: the stored PLAYLIST_MODE, then the screen's
   * playlist, then the service, and finally SEQUENTIAL. A stored value must be a ShuffleMode name,
   * as setShuffleMode writes it.
   */
  private Playlist.ShuffleMode getPlaylistMode()
  {
    String stored = getPrefs().getString("PLAYLIST_MODE", null);
    Playlist.ShuffleMode mode = (stored != null) ? Playlist.ShuffleMode.valueOf(stored) : null;
    if (mode == null) {
      if (playlist != null)
        return playlist.shuffleMode;
      if (audioService != null)
        return audioService.getShuffleMode();
      mode = Playlist.ShuffleMode.SEQUENTIAL;
    }
    return mode;
  }

  /**
   * Stores the first fully visible row, plus the playlist's state and current index. When no row
   * is fully visible, -1 is stored as 0, so refreshList scrolls to the top.
   */
  private void savePosition()
  {
    if (layoutManager != null) {
      int first = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (first == -1) first = 0;
      SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
      if (prefs != null) {
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) {
          editor.putInt(PREF_LISTVIEW_INDEX, first);
          if (playlist != null) {
            editor.putString(PREF_PLAYLIST_STATE, playlist.playerState.name());
            editor.putInt(PREF_CURRENT_TRACK, playlist.getCurrentIndex());
          }
          editor.commit();
        }
      }
    }
  }

  /**
   * The group id encodes the action (1 ringtone, 2 notification, 3 alarm, 4 share, 6 track info)
   * and the item id carries the row position. onContextItemSelected decodes both. An invalid
   * position adds no entries. A null item still gets the optional entries under a generic header.
   */
  @Override
  public void onCreateItemContextMenu(ContextMenu menu, int position)
  {
    if (playlist == null || !playlist.isValidIndex(position)) return;
    AudioItem item = playlist.getItem(position);
    if (item != null) {
      menu.setHeaderTitle(item.title);
      menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
    }
    else
    {
      menu.setHeaderTitle(R.string.audio_context_menu_title);
    }
    // The ringtone entry also needs telephony, matching the check setRingtone makes.
    if (ringtoneAllowed && hasPhoneService()) {
      menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
    }
    if (notificationAllowed) {
      menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
    }
    if (alarmAllowed) {
      menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
    }
    if (shareAllowed)
      menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
  }

  /**
   * Decodes a context action from its group id and row position. Ringtone kinds first need
   * WRITE_SETTINGS and then storage permission. Groups 11 to 19 start, download, cancel, play,
   * pause, stop, rewind or delete cached copies of a row. An item id of -1 and unknown groups go
   * to the superclass.
   */
  @Override
  public boolean onContextItemSelected(MenuItem item)
  {
    int index = item.getItemId();
    if (index == -1) {
      return super.onContextItemSelected(item);
    }
    int group = item.getGroupId();
    if (group == 6) {
      if (playlist != null) {
        AudioItem trackItem = playlist.getItem(index);
        if (trackItem != null) {
          trackItem.type.isLiveStream();
          // The loader is not started here. showDialog(3) leads to onPrepareDialog, which starts
          // it for pendingTrack.
          pendingTrack = trackItem;
          showDialog(3);
        }
      }
      return true;
    }
    switch (group) {
      case 1:
        if (ringtoneAllowed) {
          if (canWriteSettings())
            setRingtoneWithPermission(1, index);
          else
            requestWriteSettings(1, index);
        }
        return true;
      case 2:
        if (notificationAllowed) {
          if (canWriteSettings())
            setRingtoneWithPermission(2, index);
          else
            requestWriteSettings(2, index);
        }
        return true;
      case 3:
        if (alarmAllowed) {
          if (canWriteSettings())
            setRingtoneWithPermission(3, index);
          else
            requestWriteSettings(3, index);
        }
        return true;
      case 4:
        if (shareAllowed) {
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(index);
            if (audioItem != null) {
              String shareText = describeTrack(audioItem);
              if (shareText.length() == 0) {
                shareText = getString(R.string.listening_to, AppName.getName(this, appNameId));
              }
              Intent shareIntent = new Intent(Intent.ACTION_SEND);
              shareIntent.setType("text/plain");
              shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
              startActivity(shareIntent);
            }
            else {
              Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
          }
          else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
        }
        return true;
      // Download then play. A play PendingIntent carrying this row, the playlist id, the manager
      // prefix, the title and a nested PendingIntent to reload the saved playlist is handed to the
      // cache service, to fire after the download. Live streams and non-downloadable items are
      // ignored.
      case 11:
        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(index);
          if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
            int requestCode = IdFactory.nextId();
            Playlist playlist = this.playlist;
            String title = audioItem.title;
            Intent playIntent = new Intent("com.mivorio.dev889531.app1024753.audio.action.PLAY", null, this, AudioService.class);
            playIntent.putExtra("com.mivorio.dev889531.app1024753.extra.TRACK_INDEX", index);
            playIntent.putExtra("com.mivorio.dev889531.app1024753.extra.PLAYER_TYPE", 3);
            if (playlist != null)
              playIntent.putExtra("com.mivorio.dev889531.app1024753.extra.PLAYLIST_ID", playlist.id);
            playIntent.putExtra("com.mivorio.dev889531.app1024753.extra.PLAYLIST_MANAGER_PREFIX", Radio262728_PlaylistManager.getActionPrefix());
            if (title != null && !title.isEmpty())
              playIntent.putExtra("com.mivorio.dev889531.app1024753.extra.TITLE", title);
            Intent loadIntent = Radio262728_PlaylistManager.createLoadIntent(this, "Radio262728_playlist.json");
            // The two PendingIntents take separate request codes. With flag 0, getService returns
            // an existing PendingIntent whose intent differs only in extras and keeps its old
            // extras.
            int pendingIntentId = IdFactory.nextId();
            PendingIntent loadPendingIntent = PendingIntent.getService(this, pendingIntentId, loadIntent, 0);
            playIntent.putExtra("com.mivorio.dev889531.app1024753.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
            PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
            if (pendingIntent == null) {
              Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
              return true;
            }
            // A bound cache service is called directly. Otherwise the same request goes out as a
            // DOWNLOAD intent with AUTOPLAY set.
            if (audioCacheService != null) {
              audioCacheService.startDownload(audioItem.uri, false, true, pendingIntent);
            }
            else {
              Intent cacheIntent = new Intent("com.mivorio.dev889531.app1024753.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
              cacheIntent.putExtra("com.mivorio.dev889531.app1024753.extra.FROM_URI", audioItem.uri);
              cacheIntent.putExtra("com.mivorio.dev889531.app1024753.extra.AUTOPLAY", true);
              cacheIntent.putExtra("com.mivorio.dev889531.app1024753.extra.AUTOPLAY_INTENT", pendingIntent);
              startService(cacheIntent);
            }
            getEventName();
            getActivityTitleForAnalytics();
          }
        }
        return true;
      // Download only, with the same live-stream and downloadable checks and AUTOPLAY false on the
      // intent path.
      case 12:
        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(index);
          if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
            if (audioCacheService != null) {
              audioCacheService.download(audioItem.uri);
            }
            else {
              Intent cacheIntent = new Intent("com.mivorio.dev889531.app1024753.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
              cacheIntent.putExtra("com.mivorio.dev889531.app1024753.extra.FROM_URI", audioItem.uri);
              cacheIntent.putExtra("com.mivorio.dev889531.app1024753.extra.AUTOPLAY", false);
              startService(cacheIntent);
            }
          }
        }
        return true;
      // Cancelling needs a bound cache service. Without one the action does nothing.
      case 13:
        if (playlist != null && audioCacheService != null) {
          AudioItem audioItem = playlist.getItem(index);
          if (audioItem != null) {
            audioCacheService.cancelDownload(audioItem.uri);
          }
        }
        return true;
      case 14:
      case 15:
        playTrack(index);
        getEventName();
        getActivityTitleForAnalytics();
        return true;
      // Pause and stop act only when the service holds this playlist and the row is its current
      // index.
      case 16:
        if (audioService != null && playlist != null
            && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
          audioService.playerType = 3;
          audioService.setAutoStart(false);
          Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
          startService(pauseIntent);
        }
        return true;
      case 17:
        if (audioService != null && playlist != null
            && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
          audioService.playerType = 3;
          audioService.setAutoStart(false);
          Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(stopIntent);
        }
        return true;
      // Rewind. For the current row the service position and cached progress are both zeroed. For
      // other rows only the cached progress is, which needs a bound cache service.
      case 18:
        if (audioService != null && playlist != null) {
          boolean changed = false;
          if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
            audioService.playerType = 3;
            audioService.setAutoStart(false);
            audioService.resetPosition();
            if (audioCacheService != null) {
              audioCacheService.setProgress(playlist.getUri(index), 0);
            }
            changed = true;
          }
          else if (audioCacheService != null) {
            audioCacheService.setProgress(playlist.getUri(index), 0);
            changed = true;
          }
          if (changed) {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          }
        }
        return true;
      case 19:
        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(index);
          if (audioItem != null) {
            if (audioCacheService != null)
              audioCacheService.deleteCached(audioItem.uri);
            else {
              Intent cacheIntent = new Intent("com.mivorio.dev889531.app1024753.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
              cacheIntent.putExtra("com.mivorio.dev889531.app1024753.extra.FROM_URI", audioItem.uri);
              startService(cacheIntent);
            }
          }
        }
        return true;
      default:
        return super.onContextItemSelected(item);
    }
  }

  /**
   * True whenever the service holds a matching playlist, whether it is playing, paused or stopped.
   */
  private boolean isPlayingThisPlaylist()
  {
    return audioService != null &&
      playlist != null && playlist.matches(audioService.getPlaylist());
  }

  /**
   * Before API 23 WRITE_SETTINGS is granted at install time, so it is treated as held.
   */
  private boolean canWriteSettings() {
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
  }

  /**
   * A missing TelephonyManager counts as having a phone.
   */
  private boolean hasPhoneService() {
    TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
    return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
  }

  /**
   * If the menu is not built yet, progressWhenReady remembers the request and onCreateOptionsMenu
   * replays it.
   */
  private void showRefreshAction()
  {
    boolean started = false;
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
      started = true;
    }
    progressWhenReady = !started;
  }

  private void hideRefreshAction() {
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
    }
    progressWhenReady = false;
  }

  /**
   * Brings the controls up to date from the service when it holds this playlist. The title is set
   * only when trackTitleView is null, which playTrack and onStop force, so broadcast titles are
   * not overwritten on every call. While playing, progressUpdater is scheduled one second ahead.
   */
  private void updateNowPlaying()
  {
    if (audioService != null && isPlayingThisPlaylist()) {
      if (audioService.hasTrack()) {
        if (trackTitleView == null) {
          setTrackTitle(audioService.getNowPlayingText());
        }
        int position = audioService.getPosition();
        // A position of -1 means none is known and shows as 0:00.
        setTimeText(position != -1 ? TimeFormat.format(position) : "0:00");
        if (audioService.isPlaying()) {
          if (currentTimeView != null) {
            currentTimeView.postDelayed(progressUpdater, 1000L);
          }
        }
      }
      else {
        setTimeText("0:00");
      }
      updatePlayButtons(audioService.isPlaying());
    }
  }

  /**
   * Reposts itself every 1000 ms while the service plays, updating the seek bar and time label.
   * The seek bar carries the repost when it exists, otherwise the time label does. Once playback
   * is no longer playing, the chain ends.
   */
  private Runnable progressUpdater = new Runnable() {
    @Override
    public final void run() {
      if (audioService != null) {
        if (seekBar != null) {
          int position = audioService.getPosition();
          if (position != -1) {
            seekBar.setProgress(position);
            setTimeText(TimeFormat.format(position));
          }
          else {
            seekBar.setProgress(position);
            setTimeText("0:00");
          }
          if (audioService.isPlaying())
            seekBar.postDelayed(progressUpdater, 1000L);
        }
        else {
          int position = audioService.getPosition();
          if (position != -1) {
            setTimeText(TimeFormat.format(position));
          } else {
            setTimeText("0:00");
          }
          if (audioService.isPlaying())
            currentTimeView.postDelayed(progressUpdater, 1000L);
        }
      }
    }
  };

  /**
   * The playlist is registered with the manager before the SAVE intent starts, because the intent
   * carries only the file name.
   */
  private void savePlaylist()
  {
    Intent intent = new Intent("com.mivorio.dev889531.app1024753.Radio262728.PlaylistManager.action.SAVE", null, this, Radio262728_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev889531.app1024753.PlaylistManager.extra.FILENAME", "Radio262728_playlist.json");
    Radio262728_PlaylistManager.setCurrentPlaylist(playlist);
    startService(intent);
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  /**
   * Releases what onStart took. The playlist is saved unless the manager is already saving or
   * expanding. The cache task is cancelled, the services are unbound and all four receivers
   * unregistered. View references are dropped so they are looked up again.
   */
  @Override
  protected void onStop()
  {
    super.onStop();
    if (playlistExpandable && !Radio262728_PlaylistManager.isSavingOrExpanding(this))
    {
      savePlaylist();
    }
    if (cacheTask != null) {
      cacheTask.cancel(true);
      cacheTask = null;
    }
    if (serviceStarting) {
      unbindService(audioConnection);
      serviceBound = false;
      serviceStarting = false;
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
    if (playlistReceiver != null) {
      broadcastManager.unregisterReceiver(playlistReceiver);
      playlistReceiver = null;
    }
    if (audioCacheServiceReceiver != null) {
      broadcastManager.unregisterReceiver(audioCacheServiceReceiver);
      audioCacheServiceReceiver = null;
    }
    trackTitleView = null;
    seekBar = null;
    hideRefreshAction();
  }

  /**
   * Binds the audio and cache services and registers receivers for audio, ringtone, playlist and
   * cache broadcasts, each only if not already present. updateNowPlaying then runs with whatever
   * service is already known. Fresh connections update the screen again when they arrive.
   */
  @Override
  protected void onStart()
  {
    super.onStart();
    streamingMode = PodcastPreferences.getStreamMode(this);
    // serviceStarting stops a second bind while the first is still connecting.
    if (!serviceBound && !serviceStarting) {
      serviceStarting = true;
      Intent playIntent = new Intent("com.mivorio.dev889531.app1024753.audio.action.START", null, this, AudioService.class);
      playIntent.putExtra("com.mivorio.dev889531.app1024753.extra.PLAYER_TYPE", 3);

      bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
    }
    if (!cacheBound) {
      bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
    }
    if (audioServiceReceiver == null) {
      // Receivers go through LocalBroadcastManager, so only broadcasts sent in-process through it
      // arrive.
      IntentFilter filter = new IntentFilter("com.mivorio.dev889531.app1024753.broadcast.STATE_CHANGED");
      filter.addAction("com.mivorio.dev889531.app1024753.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.mivorio.dev889531.app1024753.broadcast.POSITION_CHANGED");
      filter.addAction("com.mivorio.dev889531.app1024753.broadcast.TRACK_CHANGED");
      filter.addAction("com.mivorio.dev889531.app1024753.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null) {
        broadcastManager.registerReceiver(audioServiceReceiver, filter);
      }
    }
    if (ringtoneReceiver == null) {
      IntentFilter filter = new IntentFilter("com.mivorio.dev889531.app1024753.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.mivorio.dev889531.app1024753.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      ringtoneReceiver = new SetRingtoneReceiver();
      if (ringtoneReceiver != null) {
        broadcastManager.registerReceiver(ringtoneReceiver, filter);
      }
    }
    if (playlistReceiver == null) {
      IntentFilter filter = new IntentFilter("com.mivorio.dev889531.app1024753.Radio262728.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.mivorio.dev889531.app1024753.Radio262728.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.mivorio.dev889531.app1024753.Radio262728.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.mivorio.dev889531.app1024753.Radio262728.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.mivorio.dev889531.app1024753.Radio262728.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistReceiver = new PlaylistManagerReceiver();
      if (playlistReceiver != null) {
        broadcastManager.registerReceiver(playlistReceiver, filter);
      }
    }
    if (audioCacheServiceReceiver == null) {
      IntentFilter filter = AudioCacheService.newBroadcastFilter();
      audioCacheServiceReceiver = new AudioCacheServiceReceiver();
      broadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
    }
    updateNowPlaying();
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    AdHelper.load(this, (LinearLayout)findViewById(R.id.contentAdLayout));
  }

  /**
   * The list position is saved on every pause, so refreshList after recreation scrolls back.
   */
  @Override
  protected void onPause()
  {
    super.onPause();
    savePosition();
    retainingInstance = false;
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Radio262728_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Radio";
  }

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  @Override
  public String[] getParentClassNamesArray() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected boolean isParentReachable() {
    return themeHelper.isThemeEnabled(this, "material");
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu)
  {
    return super.onPrepareOptionsMenu(menu);
  }

  private MetadataLoadTask metadataTask(final AudioItem track) {
    return new MetadataLoadTask(new TrackInfoReadyListener(this, track));
  }

  private ArtworkLoader artworkTask(final AudioItem track)
  {
    return new ArtworkLoader(new TrackInfoDownloadListener(this, track));
  }

  private NowPlayingLoader nowPlayingTask(final AudioItem track) {
    return new NowPlayingLoader(new TrackInfoReadyListener(this, track));
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState)
  {
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  protected void onResume()
  {
    super.onResume();
  }

  @Override
  public void onBackPressed()
  {
    super.onBackPressed();
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance()
  {
    // Set only while a retained instance is being handed over during a configuration change.
    // onPause resets it.
    retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  /**
   * The loader is cancelled and the service reference dropped so nothing posts dialogs to a
   * finished activity.
   */
  @Override
  protected void onDestroy() {
    if (metadataTask != null) {
      metadataTask.cancel(true);
      metadataTask = null;
    }
    pendingTrack = null;
    audioService = null;
    super.onDestroy();
  }

  /**
   * For manager-backed playlists, a return to this screen re-expands when the stored status is
   * EXPANDED and reloads with a 24-hour limit (86400000 ms) when it is SAVED. Other statuses
   * change nothing.
   */
  @Override
  protected void onRestart()
  {
    super.onRestart();
    if (playlistExpandable) {
      AdHelper.refresh();
      PlaylistStatus status = Radio262728_PlaylistManager.getStoredStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      } else if (status == PlaylistStatus.SAVED) {
        loadPlaylist(86400000L);
      }
    }
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] results)
  {
    // Codes 1 to 3 are the ringtone types set by setRingtoneWithPermission.
    switch (requestCode) {
      case 1:
        if ((results.length > 0) && (results[0] == PackageManager.PERMISSION_GRANTED))
          setRingtone(pendingPermissionItem, RingtoneManager.TYPE_RINGTONE);
        break;
      case 2:
        if ((results.length > 0) && (results[0] == PackageManager.PERMISSION_GRANTED))
          setRingtone(pendingPermissionItem, RingtoneManager.TYPE_NOTIFICATION);
        break;
      case 3:
        if ((results.length > 0) && (results[0] == PackageManager.PERMISSION_GRANTED))
          setRingtone(pendingPermissionItem, RingtoneManager.TYPE_ALARM);
        break;
      default:
        super.onRequestPermissionsResult(requestCode, permissions, results);
    }

    // The pending pair is cleared for every code, including ones passed to the superclass.
    pendingPermissionRequest = -1;
    pendingPermissionItem = -1;
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent intent)
  {
    switch (requestCode) {
      // Reached from the system write-settings screen that requestWriteSettings opens. This case
      // falls through to the superclass call as well.
      case 50:
        if (canWriteSettings()) {
          // Going back through setRingtoneWithPermission means storage permission is checked next,
          // not skipped.
          if ((pendingPermissionRequest != -1) && (pendingPermissionItem != -1))
            setRingtoneWithPermission(pendingPermissionRequest, pendingPermissionItem);
        } else {
          pendingPermissionRequest = -1;
          pendingPermissionItem = -1;
        }
      default:
        super.onActivityResult(requestCode, resultCode, intent);
    }
  }

  /**
   * Control-bar clicks. Play sends the playlist's current index, or 0 without a playlist. Next and
   * previous go to the service when it holds this playlist; otherwise they only move the
   * playlist's own cursor and rebind the rows.
   */
  @Override
  public void onClick(View view)
  {
    if (view == null) return;
    switch (view.getId()) {
      case R.id.play:
        if (audioService != null) {
          audioService.setPlaylist(playlist);
          audioService.playerType = 3;
          Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
          intent.putExtra("com.mivorio.dev889531.app1024753.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
          intent.putExtra("com.mivorio.dev889531.app1024753.extra.PLAYER_TYPE", 3);
          startService(intent);
          getEventName();
          getActivityTitleForAnalytics();
        }
        break;
      case R.id.pause:
        if (audioService != null) {
          Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
          startService(intent);
        }
        break;
      case R.id.stop:
        if (audioService != null) {
          Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(intent);
        }
        break;
      case R.id.next:
        if (isPlayingThisPlaylist()) {
          Intent intent = new Intent(audioService.getSkipAction(), null, this, audioService.getClass());
          startService(intent);
        }
        else if (playlist != null) {
          playlist.next(Playlist.TrackAdvance.MANUAL);
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }
        else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        break;
      case R.id.prev:
        if (isPlayingThisPlaylist()) {
          Intent intent = new Intent(audioService.getRewindAction(), null, this, audioService.getClass());
          startService(intent);
        }
        else if (playlist != null) {
          playlist.previous();
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }
        else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        break;
      // The toggle reads getPlaylistMode, so the stored preference decides the current state even
      // if the playlist object disagrees.
      case R.id.indicator_shuffle:
        Playlist.ShuffleMode shuffleMode = getPlaylistMode();
        if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
          setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
        else
          setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        break;
      case R.id.indicator_repeat:
        // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF. Without a playlist it starts from
        // OFF.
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
   * Dialog 2 is the track-info box, whose inflated view is kept in trackInfoView for
   * onPrepareDialog and onSaveInstanceState. Dialog 3 is an indeterminate progress box whose
   * cancel stops the loader. removeDialog discards the managed instance, so the next showDialog(3)
   * builds it again.
   */
  @Override
  protected Dialog onCreateDialog(int id)
  {
    Dialog dialog = null;
    switch (id) {
      case 2:
        LayoutInflater layoutInflater = LayoutInflater.from(this);
        trackInfoView = layoutInflater.inflate(R.layout.audio_track_info, null);
        dialog = new AlertDialog.Builder(this)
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
      case 3:
        ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.getting_track_info));
        progressDialog.setIndeterminate(true);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public final void onCancel(DialogInterface dialog) {
            if (metadataTask != null) {
              metadataTask.cancel(true);
              metadataTask = null;
              pendingTrack = null;
              removeDialog(3);
            }
          }
        });
        dialog = progressDialog;
        break;
      default:
        dialog = super.onCreateDialog(id);
    }

    return dialog;
  }

  /**
   * Prepares managed dialogs before each showing. For dialog 2 each section is shown with its
   * heading and divider when its text is non-empty, and hidden with them otherwise. Nothing is
   * filled unless showingTrackInfo is set.
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog)
  {
    super.onPrepareDialog(id, dialog);
    switch (id) {
      case 2:
        if ((showingTrackInfo) && (trackInfoView != null)) {
          TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
          if (titleText != null) {
            String title = trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title);
            titleText.setText(title);
          }
          View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
          View artistLine = trackInfoView.findViewById(R.id.artist_line);
          TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
          if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
            if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
            if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
            if (artistText != null) {
              artistText.setText(trackInfoArtist);
              artistText.setVisibility(View.VISIBLE);
            }
          }
          else {
            if (artistHeading != null) artistHeading.setVisibility(View.GONE);
            if (artistLine != null) artistLine.setVisibility(View.GONE);
            if (artistText != null) artistText.setVisibility(View.GONE);
          }
          View albumHeading = trackInfoView.findViewById(R.id.album_heading);
          View albumLine = trackInfoView.findViewById(R.id.album_line);
          TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
          if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
            if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
            if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
            if (albumText != null) {
              albumText.setText(trackInfoAlbum);
              albumText.setVisibility(View.VISIBLE);
            }
          }
          else {
            if (albumHeading != null) albumHeading.setVisibility(View.GONE);
            if (albumLine != null) albumLine.setVisibility(View.GONE);
            if (albumText != null) albumText.setVisibility(View.GONE);
          }
          View yearHeading = trackInfoView.findViewById(R.id.year_heading);
          View yearLine = trackInfoView.findViewById(R.id.year_line);
          TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
          if (trackInfoYear != null && trackInfoYear.length() > 0) {
            if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
            if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
            if (yearText != null) {
              yearText.setText(trackInfoYear);
              yearText.setVisibility(View.VISIBLE);
            }
          }
          else {
            if (yearHeading != null) yearHeading.setVisibility(View.GONE);
            if (yearLine != null) yearLine.setVisibility(View.GONE);
            if (yearText != null) yearText.setVisibility(View.GONE);
          }
          View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
          View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
          TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
          if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
            if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
            if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
            if (shoutcastText != null) {
              shoutcastText.setText(trackInfoShoutcast);
              shoutcastText.setVisibility(View.VISIBLE);
            }
          }
          else {
            if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
            if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
            if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
          }
          View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
          View descriptionLine = trackInfoView.findViewById(R.id.description_line);
          TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
          if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
            if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
            if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
            if (descriptionText != null) {
              descriptionText.setText(trackInfoDescription);
              descriptionText.setVisibility(View.VISIBLE);
              final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
              if (scrollView != null) {
                // Posting waits for the description to be laid out, so the restored scroll offset
                // can be reached.
                scrollView.post(new Runnable() {
                  @Override
                  public final void run() {
                    scrollView.scrollTo(0, trackInfoScrollY);
                  }
                });
              }
            }
          }
          else {
            if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
            if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
            if (descriptionText != null) descriptionText.setVisibility(View.GONE);
          }
        }
        break;
      // Starts the lookup that fills the track-info dialog. Live streams whose URI is not the last
      // failing one get an ArtworkLoader. Assets are read through a file descriptor. Anything
      // else gets a NowPlayingLoader. Each listener ends in showTrackInfo.
      case 3:
        if (pendingTrack != null) {
          final AudioItem item = pendingTrack;
          if (item.type.isLiveStream()) {
            boolean tryStream = isNewHtml(item.uri);
            if (tryStream) {
              pendingTrack = item;
              ArtworkLoader task = artworkTask(item);
              metadataTask = task;
              task.execute(new String[] { item.uri });
            }
            else {
              showTrackInfo(item, StreamMetadata.empty());
            }
          }
          else {
            pendingTrack = item;
            if (item.isAsset()) {
              MetadataLoadTask task = metadataTask(item);
              metadataTask = task;
              try {
                String uri = item.uri;
                String folder = (playlist != null) ? playlist.folder : null;
                // The asset path is prefixed with the playlist's folder when it has one. For
                // example, folder "radio" and URI "a.mp3" give "radio/a.mp3".
                String assetPath = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                task.execute(new AssetFileDescriptor[] { getAssets().openFd(assetPath) });
              } catch (IOException e) {
                e.printStackTrace();
                metadataTask = null;
                pendingTrack = null;
                if (handler != null) {
                  handler.post(new Runnable() {
                    @Override
                    public final void run() {
                      removeDialog(3);
                      showTrackInfo(item, StreamMetadata.empty());
                    }
                  });
                }
              }
            } else {
              NowPlayingLoader task = nowPlayingTask(item);
              metadataTask = task;
              task.execute(new String[] { item.uri });
            }
          }
        }
        else if (handler != null)
          handler.post(new Runnable() {
            @Override
            public final void run() {
              removeDialog(3);
            }
          });
        break;
    }
  }

  /**
   * Stores the track-info state, title and refresh flags. The dialog's scroll offset is read from
   * the live view only while the info dialog is showing.
   */
  @Override
  public void onSaveInstanceState(Bundle savedInstanceState)
  {
    super.onSaveInstanceState(savedInstanceState);
    if (pendingTrack != null) {
      savedInstanceState.putParcelable("GettingTrackInfo", pendingTrack);
    }
    savedInstanceState.putString("LastBad7Html", lastBadHtml);
    savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    if ((showingTrackInfo) && (trackInfoView != null)) {
      View scrollView = trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null) {
        trackInfoScrollY = scrollView.getScrollY();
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
    savedInstanceState.putBoolean("NeedRefreshAction", needRefresh);
    savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    savedInstanceState.putString("StatusText", statusText);
  }

  /**
   * Builds the screen. The controls stub is inflated and the buttons wired before saved state is
   * restored, then a playlist load or build is started depending on the manager's state, and the
   * toolbar colours are applied last. Services are not bound here. onStart does that.
   */
  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    broadcastManager = LocalBroadcastManager.getInstance(this);
    setToolbarTitle(R.string.Radio262728_activity_title);
    ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
    if (stub != null) {
      stub.setLayoutResource(R.layout.radio_controls);
      // NO_ID keeps the id the inflated layout root already has.
      stub.setInflatedId(View.NO_ID);
      View inflated = stub.inflate();
      if (inflated == null) {
        stub.setVisibility(View.GONE);
      }
    }
    // The buttons exist only after the stub inflation above, so they are looked up here rather
    // than earlier.
    if (playButton == null) {
      playButton = (ImageButton)findViewById(R.id.play);
    }
    if (playButton != null) {
      playButton.setOnClickListener(this);
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton)findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      pauseButton.setOnClickListener(this);
    }
    if (stopButton == null) {
      stopButton = (ImageButton)findViewById(R.id.stop);
    }
    if (stopButton != null) {
      stopButton.setOnClickListener(this);
    }
    // The RecyclerView is required: it is used without a null check here and in several handlers.
    recyclerView = ((RecyclerView)findViewById(R.id.recycler));
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);
    // -1 marks the app name as not yet resolved.
    if (appNameId == -1) {
      appNameId = AppName.getDefault(this);
    }
    // A restored pending track-info fetch counts as a reason to load the playlist without the
    // 24-hour limit.
    boolean needAutoPlay = false;
    if (savedInstanceState != null) {
      boolean showInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      showingTrackInfo = showInfo;
      lastBadHtml = savedInstanceState.getString("LastBad7Html");
      pendingTrack = savedInstanceState.getParcelable("GettingTrackInfo");
      if (pendingTrack != null)
        needAutoPlay = true;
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
      needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }

    Intent startIntent = getIntent();
    // Launch extras are read only on a fresh start, so recreation after rotation does not replay
    // auto-play.
    if (startIntent != null && savedInstanceState == null) {
      autoPlayTrack = startIntent.getIntExtra("AutoPlayTrack", -1);
      startIntent.getBooleanExtra("fromNotification", false);
    }
    pendingAutoPlay = false;

    // While the manager is loading or expanding, no second request is made. The playlist arrives
    // later through PlaylistManagerReceiver.
    if (!Radio262728_PlaylistManager.isLoadingOrExpanding(this)) {
      playlistExpandable = Playlist.isExpandable(this, R.array.Radio262728_track_types, R.array.Radio262728_track_files);
      if (playlistExpandable) {
        needRefresh = true;
        long age = 0L;
        // The 24-hour limit applies only when no track-info dialog or fetch is pending. Otherwise
        // 0 is passed.
        if ((!showingTrackInfo) && (!needAutoPlay))
          age = 86400000L;
        loadPlaylist(age);
      }
      else {
        // A non-expandable playlist is built synchronously from the resource arrays and shown at
        // once.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio262728/radio_playlist_1024753_889531_262728";
        expander = expander.fromResources(this, R.array.Radio262728_track_files, R.array.Radio262728_track_titles, R.array.Radio262728_track_descriptions, R.array.Radio262728_track_types);

        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();
        playlist = expander.build();

        refreshList();
      }
    }
    else
    {
      if (savedInstanceState == null) {
        // On recreation these flags already came from the saved state, so they are recomputed only
        // on a fresh start.
        playlistExpandable = Playlist.isExpandable(this, R.array.Radio262728_track_types, R.array.Radio262728_track_files);
        needRefresh = playlistExpandable;
      }
      if (Radio262728_PlaylistManager.isExpanding(this)) {
        showRefreshAction();
      }
    }

    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    AdHelper.load(this, (LinearLayout)findViewById(R.id.contentAdLayout));

    WindowManager windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
    Display display = windowManager.getDefaultDisplay();
    if (display != null) {
      rotation = display.getRotation();
    }
    applyToolbarTheme(-1);
  }

  @Override
  protected void onUserLeaveHint()
  {
  }

  /**
   * Builds the options menu. Share is pinned to the toolbar when enabled. The refresh item is kept
   * only when needRefresh is set, and a deferred progress request is replayed on it.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.radio_list_options_menu, menu);

    if (showShareAction) {
      MenuItem shareItem = menu.findItem(R.id.share);
      if (shareItem != null) {
        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (shareItem != null) {
          shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          shareItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    } else {
      menu.removeItem(R.id.share);
    }
    if (needRefresh) {
      refreshMenuItem = menu.findItem(R.id.refresh);
      if (progressWhenReady)
        showRefreshAction();
    }
    else {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(inflater, menu, false);
  }

  /**
   * A real textColor becomes the controls' background. actionBarColor goes to applyToolbarTheme as
   * the icon colour, where -1 means derive it from the toolbar theme.
   */
  @Override
  protected void onToolbarSwatchReady(int textColor, int actionBarColor)
  {
    if (textColor != -1) {
      toolbarColor = textColor;
      LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
      if (controls != null) {
        controls.setBackgroundColor(toolbarColor);
      }
    }
    applyToolbarTheme(actionBarColor);
  }
}

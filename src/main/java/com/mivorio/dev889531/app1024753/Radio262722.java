/*
 * Runs a radio and audio list screen. It builds or loads a playlist, shows it in a RecyclerView,
 * sends play, pause, stop, skip and seek requests to a bound AudioService, and mirrors that
 * service's state in the controls. Loading, saving and expanding the playlist happen in a separate
 * playlist-manager service, whose results come back as local broadcasts to
 * PlaylistManagerReceiver; that receiver swaps in the shared playlist and syncs it with the
 * player. A second bound cache service keeps download records, and CacheSyncTask reconciles those
 * records with the files on storage. onStart binds both services and registers four local
 * receivers, and onStop undoes each of those steps, so the two methods must stay paired.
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

public class Radio262722 extends MivorioActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener
{
    /**
     * Folder prefix for the playlist path. Both expandPlaylist and the non-expandable branch of
     * onCreate build the same path from it, so a change here must keep those two in step.
     */
    private static final String PLAYLIST_FOLDER = "Radio262722";
    /**
     * Shared by all instances because it is static. isParentReachable asks it whether the
     * "material" theme is enabled.
     */
    private static final MivorioActivity.ThemeHelper themeHelper = new MivorioActivity.ThemeHelper();

    private static boolean ready = true;

    /**
     * Obtained once in onCreate. Every receiver in this class is registered and unregistered
     * through this manager, so it only sees broadcasts sent through LocalBroadcastManager inside
     * this process.
     */
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    /**
     * At most one sync task is kept. cacheConnection cancels the old task before it starts a new
     * one, and onStop cancels the task and drops the reference.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Set only in playbackConnection.onServiceConnected and cleared in onDestroy. Binding is
     * asynchronous, so almost every method checks it for null before use.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private TextView currentTimeView;
    /**
     * Looked up lazily by resetProgress. onStop sets it back to null, so the next lookup happens
     * against the current layout.
     */
    private SeekBar seekBar;

    /**
     * The last text written through setTitleText. It is saved and restored across recreation, and
     * the Stopped handling compares it with the no_track string to decide whether the title should
     * be blanked.
     */
    private String statusText;

    private int toolbarColor;
    /**
     * True from cacheConnection.onServiceConnected until onStop or a disconnect. onStart binds the
     * cache service only while this is false.
     */
    private boolean cacheBound;
    /**
     * -1 means no app name has been resolved. onCreate fills it once, and the share actions use it
     * for their fallback text when there is nothing else to share.
     */
    int appNameId = -1;

    /**
     * Filled from the live scroll view in onSaveInstanceState, read back in onCreate, and applied
     * by a posted scrollTo in onPrepareDialog. resetTrackInfoScroll sets it to 0 before each new
     * dialog.
     */
    int trackInfoScrollY; // Scroll position of the track info dialog
    /**
     * The trackInfo strings hold what the track info dialog shows. setTrackInfo or the file
     * InfoListener fills them, onPrepareDialog reads them, and they are saved so the dialog can be
     * rebuilt after recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched. A non-null value means the progress dialog is pending; it
     * is saved as a Parcelable, and onCreate treats a restored value like a configuration change.
     */
    AudioItem gettingTrackInfo;
    /**
     * The loader now running for the info dialog. It is cancelled when the progress dialog is
     * cancelled and again in onDestroy.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Volatile because the loader's onError callback writes it outside the dialog code. It holds
     * the URL of a stream whose status page failed, and isNewHtml compares against it so that
     * stream is not queried again.
     */
    volatile String lastBadHtml;

    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. onCreate sets it to true
     * whenever the playlist can be expanded.
     */
    private boolean needRefreshAction;
    private boolean playlistExpandable;
    /**
     * Set to true in onRetainCustomNonConfigurationInstance, just before a configuration-change
     * recreation, and set back to false in onPause.
     */
    private boolean configChanging;
    /**
     * When true, track 0 is played once the service and playlist are both ready.
     * onServiceConnected and refreshPlaylistView clear it.
     */
    private boolean autoPlayFirst;

    /**
     * True while the track info dialog is open. The OK button or a cancel clears it, and
     * onSaveInstanceState saves it so onCreate knows the dialog was up.
     */
    boolean showingTrackInfo;
    /**
     * pendingRingtoneType and pendingTrackIndex hold a sound request while permission prompts and
     * the settings screen are in front. -1 in either field means no request is pending.
     */
    private int pendingRingtoneType = -1;
    private int pendingTrackIndex = -1;
    /**
     * Cached title view. playTrack and onStop set it to null, and updatePlaybackUi treats null as
     * a sign that the title has to be written again.
     */
    private TextView trackTitleView;
    /**
     * Inflated in onCreateDialog for DIALOG_TRACK_INFO. onPrepareDialog fills it, and
     * onSaveInstanceState reads its scroll view.
     */
    private View trackInfoView;

    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private StreamMode playbackMode = StreamMode.STREAM;
    /**
     * One Toast is kept and reused by showToast, so a new message replaces the shown text instead
     * of queueing another toast.
     */
    private Toast toast = null;

    /**
     * Default tint until applyToolbarColors replaces it. It applies to the play, pause and stop
     * icons and to the title and time text.
     */
    private int textColor = 0xDFFFFFFF;
    private int accentColor = 0xDFFFFFFF;
    /**
     * serviceBound follows the playback connection. bindingPending stays true from bindService
     * until onStop unbinds, because onServiceConnected does not clear it, so it marks an
     * outstanding bind call.
     */
    private boolean serviceBound = false;
    private boolean bindingPending = false;

    /**
     * Set when refresh progress is requested before the options menu exists. onCreateOptionsMenu
     * then starts the progress once refreshItem is known.
     */
    private boolean startProgressWhenReady;
    private MenuItem refreshItem;
    /**
     * These flags gate the matching context-menu entries and the actions in onContextItemSelected:
     * ringtone, notification and alarm sounds, sharing, and the share icon in the toolbar.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareIconEnabled = true;
    /**
     * Toggled by the blink timer on each tick. It sets the visibility of the time view, not of the
     * title.
     */
    private boolean titleVisible = false;

    /**
     * Created while the activity is constructed, so it posts to the main thread. Loader callbacks
     * use it to touch dialogs and views from there.
     */
    private final Handler handler = new Handler();

    private int rotation = -1;

    /**
     * Track index taken from the launch intent, or -1 for none. It is used up by
     * onServiceConnected or refreshPlaylistView, whichever sees both the service and the playlist
     * first.
     */
    private int autoPlayTrack = -1;

    /**
     * Builds the event key by lowercasing "Radio" and adding "_event", giving "radio_event".
     */
    private static String getEventKey()
    {
        return "Radio".toLowerCase() + "_event";
    }

    private void savePlaylist()
    {
        // The playlist is not put in the intent. It goes into the manager's static shared slot,
        // and only the file name travels as an extra, so setSharedPlaylist runs before
        // startService.
        Intent intent = new Intent(
            "com.mivorio.dev889531.app1024753.Radio262722.PlaylistManager.action.SAVE",
            null, this, Radio262722_PlaylistManager.class);

        intent.putExtra("com.mivorio.dev889531.app1024753.PlaylistManager.extra.FILENAME", "Radio262722_playlist.json");

        Radio262722_PlaylistManager.setSharedPlaylist(playlist);
        startService(intent);
    }

    private void loadPlaylist(long maxAge)
    {
        // The reply comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED. The receiver handles
        // NOT_LOADED by calling expandPlaylist, so a load that fails falls back to building the
        // playlist from resources.
        Intent intent = new Intent(
            "com.mivorio.dev889531.app1024753.Radio262722.PlaylistManager.action.LOAD",
            null, this, Radio262722_PlaylistManager.class);

        intent.putExtra("com.mivorio.dev889531.app1024753.PlaylistManager.extra.FILENAME", "Radio262722_playlist.json");
        // maxAge in milliseconds goes to the manager unchanged. onCreate passes one day or 0, and
        // onRestart passes one day.
        intent.putExtra("com.mivorio.dev889531.app1024753.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    private void expandPlaylist()
    {
        // Builds the list from the track resource arrays in the manager service. The refresh
        // spinner started at the end stays up until the receiver gets PLAYLIST_EXPANDED or an
        // ERROR with status ERROR_EXPANDING.
        Intent intent = new Intent(
            "com.mivorio.dev889531.app1024753.Radio262722.PlaylistManager.action.EXPAND",
            null, getApplicationContext(), Radio262722_PlaylistManager.class);

        // The expander here carries only configuration: path, load mode, shuffle, repeat and id.
        // The track data is named by the resource ids put into the intent below.
        Playlist.PlaylistExpander pExpander = new Playlist.PlaylistExpander(this);

        // Configure playlist
        pExpander.path = PLAYLIST_FOLDER + "/radio_playlist_1024753_889531_262722";

        // Configure player
        pExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
        // Uses the stored shuffle preference, so a rebuilt playlist keeps the user's shuffle
        // choice. Repeat is always reset to OFF.
        pExpander.shuffleMode = getShuffleMode();
        pExpander.repeatMode = Playlist.RepeatMode.OFF;

        // The class name serves as the playlist id. The download-and-play intent in
        // onContextItemSelected sends the same id as PLAYLIST_ID.
        pExpander.id = this.getClass().getName();

        Radio262722_PlaylistManager.setSharedPlaylist(pExpander.build());

        intent.putExtra("com.mivorio.dev889531.app1024753.PlaylistManager.extra.FILES_RES_ID", R.array.Radio262722_track_files);
        intent.putExtra("com.mivorio.dev889531.app1024753.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio262722_track_titles);
        intent.putExtra("com.mivorio.dev889531.app1024753.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio262722_track_descriptions);
        intent.putExtra("com.mivorio.dev889531.app1024753.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio262722_track_types);
        intent.putExtra("com.mivorio.dev889531.app1024753.PlaylistManager.extra.FILENAME", "Radio262722_playlist.json");
        // Asks the manager to save after expanding. The EXPANDED branch of the receiver therefore
        // does not call savePlaylist, while the LOADED branch does.
        intent.putExtra("com.mivorio.dev889531.app1024753.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        showRefreshProgress();
    }

    @Override
    protected void onRestoreInstanceState(Bundle state)
    {
        super.onRestoreInstanceState(state);
    }

    /**
     * Always returns true, so the NOW_PLAYING_TEXT_CHANGED handler always reads the text extra.
     */
    private static boolean isNowPlayingEnabled()
    {
        return true;
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    /**
     * Always returns false, so every !isTrackLoading() guard passes.
     */
    private static boolean isTrackLoading()
    {
        return false;
    }

    Playlist playlist;
    private AudioCacheApi cacheApi;

    /**
     * A missing TelephonyManager counts as having telephony. Only a manager that reports
     * PHONE_TYPE_NONE makes this return false.
     */
    private boolean hasTelephony()
    {
        TelephonyManager tm =
            (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * True only when the service is bound, a playlist is loaded and the service's playlist matches
     * it. Most UI updates check this so that playback started from another screen does not drive
     * these controls.
     */
    private boolean isPlayingPlaylist()
    {
        return audioService != null && playlist != null &&
            playlist.matches(audioService.getPlaylist());
    }

    /**
     * Always returns true, so the branches guarded by it run whenever they are reached.
     */
    static boolean isServiceConnected()
    {
        return true;
    }

    /**
     * Always returns false. The adapter refreshes guarded by it are skipped, and setAutoStart
     * receives false in onServiceConnected.
     */
    static boolean isUiRefreshNeeded()
    {
        return false;
    }

    private void showTrackInfo(final AudioItem track, final StreamMetadata result)
    {
        // This may run on a loader callback thread. The task and fetch references are cleared at
        // once, and the dialog swap is posted to the handler so showDialog and removeDialog run on
        // the main thread.
        trackInfoTask = null;
        clearGettingTrackInfo();
        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    // The progress dialog is removed before the info dialog is shown, so the two
                    // never sit on screen together. removeDialog also drops the cached instance,
                    // so the next fetch gets a fresh progress dialog.
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    setTrackInfo(track, result);
                    resetTrackInfoScroll();
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(track.uri);
                }
            });
        }
    }

    /**
     * Preference file for the playback modes, kept apart from the per-activity getPreferences file
     * that saveListState uses. It holds PLAYLIST_MODE and REPEAT_MODE.
     */
    private SharedPreferences getAudioPreferences()
    {
        return getSharedPreferences("com.mivorio.dev889531.app1024753.AudioActivity", MODE_PRIVATE);
    }

    private void setTimeText(String text)
    {
        // Looked up lazily, because the time view lives in the inflated controls layout and the
        // field can be requested before it has been found.
        if (currentTimeView == null)
        {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null)
        {
            currentTimeView.setText(text);
        }
    }

    private void updatePlayPauseButtons(boolean isPlaying)
    {
        // The pause button shows only when the service is playing this screen's playlist. For
        // example, if the service plays another screen's playlist, isPlaying is true but showPause
        // is false, so play stays visible.
        boolean showPause = isPlaying && isPlayingPlaylist();

        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);

        if (playButton != null)
        {
            if (showPause)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);

        if (pauseButton != null)
        {
            if (showPause)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Builds the share text for a track: the title, then the artist, album and year in brackets,
     * then the URI for remote items. For title "T", artist "A", no album and year "Y", a remote
     * item at U gives listening_to("T (A, Y) U").
     */
    private String nowPlayingText(AudioItem item)
    {
        String extra = "";

        if (item != null)
        {
            // With no title the text falls back to the URI alone, and the remote URI suffix is not
            // added a second time in that case.
            if (item.title != null &&
                item.title.length() > 0)
            {
                String author = item.artist;
                boolean hasAuthor = author != null && author.length() > 0;

                String album = item.album;
                boolean hasAlbum = album != null && album.length() > 0;

                String date = item.year;
                boolean hasDate = date != null && date.length() > 0;

                extra = item.title;

                // The brackets are added only when at least one of the three parts is present.
                // Parts are joined with ", " in a fixed order: artist, album, year.
                if (hasAuthor || hasAlbum || hasDate)
                {
                    extra += " (";

                    if (hasAuthor)
                    {
                        if (hasAlbum)
                        {
                            extra += author + ", " + album;
                        }
                        else
                        {
                            extra += author;
                        }

                        if (hasDate)
                        {
                            extra += ", " + date;
                        }
                    }
                    else if (hasAlbum)
                    {
                        extra += album;

                        if (hasDate)
                        {
                            extra += ", " + date;
                        }
                    }
                    else if (hasDate)
                    {
                        extra += date;
                    }

                    extra += ")";
                }

                // For remote items the stream URI is appended after a space, so whoever receives
                // the share can open the stream.
                if (item.isRemote())
                {
                    if (extra.length() > 0)
                    {
                        extra += " ";
                    }

                    extra += item.uri;
                }
            }
            else
            {
                if (item.uri != null &&
                    item.uri.length() > 0)
                {
                    extra = item.uri;
                }
            }
        }

        // The text is always wrapped in the listening_to format string, even when it is empty.
        return getString(R.string.listening_to, extra);
    }

    private String getRingtoneTypeName(int ringtoneType)
    {
        int resId;
        // Maps a RingtoneManager type to its label for error toasts. Any other value throws
        // IllegalArgumentException, so callers may pass only TYPE_RINGTONE, TYPE_NOTIFICATION or
        // TYPE_ALARM.
        switch (ringtoneType)
        {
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
                throw new IllegalArgumentException(
                    "Invalid type: " + ringtoneType);
        }
        return getString(resId);
    }

    /**
     * Receives player broadcasts from AudioService and updates the buttons, title, time and seek
     * bar. Every broadcast is ignored unless the service is playing this screen's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (isPlayingPlaylist())
            {
                if ("com.mivorio.dev889531.app1024753.broadcast.STATE_CHANGED".equals(action))
                {
                    String stateId = intent.getStringExtra("com.mivorio.dev889531.app1024753.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev889531.app1024753.extra.PLAYER_TYPE", 0);
                    // The STATE extra must be the exact name of a PlaybackState constant, because
                    // valueOf throws for any other string.
                    AudioService.PlaybackState s = AudioService.PlaybackState.valueOf(stateId);
                    switch (s)
                    {
                        // Playing refreshes title and time and starts progress ticks through
                        // updatePlaybackUi. The blink is then stopped, so a resumed track shows a
                        // steady time.
                        case Playing:
                            if (!isTrackLoading() && isServiceConnected())
                            {
                                updatePlaybackUi();
                            }
                            updatePlayPauseButtons(true);
                            resetBlink();
                            break;
                        // Paused starts the blink timer, so the time view flashes while playback
                        // waits.
                        case Paused:
                            updatePlayPauseButtons(false);
                            pauseBlink();
                            break;
                        case Stopped:
                            // The title is blanked on Stop only when it showed real text. When it
                            // already shows the no_track string, that message stays.
                            resetProgress();
                            updatePlayPauseButtons(false);
                            resetBlink();
                            if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            {
                                setTitleText("");
                            }
                            break;
                        // Preparing shows the service's now-playing text and puts progress at 0
                        // and "0:00" before the new track reports a position.
                        case Preparing:
                            if (audioService != null)
                            {
                                setTitleText(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            resetBlink();
                            if (seekBar != null)
                            {
                                seekBar.setProgress(0);
                            }
                            setTimeText("0:00");
                            break;
                        default:
                            break;
                    }

                    // The list is refreshed after every state change, so the row indicators follow
                    // the player. This uses recyclerView without a null check, since onCreate sets
                    // it.
                    RecyclerView.Adapter r = recyclerView.getAdapter();
                    if (r != null)
                    {
                        r.notifyDataSetChanged();
                    }
                }
                else if ("com.mivorio.dev889531.app1024753.broadcast.POSITION_CHANGED".equals(action))
                {
                    // The seek bar takes the raw position, and the time text gets the same value
                    // through formatTime. Without a seek bar only the text is updated.
                    if (seekBar != null)
                    {
                        int position = intent.getIntExtra(
                            "com.mivorio.dev889531.app1024753.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setTimeText(formatTime(position));
                    }
                    else if (isServiceConnected())
                    {
                        int position = intent.getIntExtra(
                            "com.mivorio.dev889531.app1024753.extra.SEEK_POSITION", 0);
                        setTimeText(formatTime(position));
                    }
                }
                else if ("com.mivorio.dev889531.app1024753.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
                {
                    String text = null;
                    if (isNowPlayingEnabled())
                    {
                        text = intent.getStringExtra(
                            "com.mivorio.dev889531.app1024753.extra.NOW_PLAYING_TEXT");
                    }
                    // A missing or empty text shows no_track. A real text is replaced by "" when
                    // the player is Stopped and the title does not already read no_track, which
                    // matches the Stopped state handler above.
                    if (text == null || text.length() == 0)
                    {
                        text = getString(R.string.no_track);
                    }
                    else
                    {
                        if (audioService != null &&
                            audioService.getState() == AudioService.PlaybackState.Stopped &&
                            statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            text = "";
                        }
                    }
                    setTitleText(text);
                }
                else if ("com.mivorio.dev889531.app1024753.broadcast.TRACK_CHANGED".equals(action))
                {
                }
                else if ("com.mivorio.dev889531.app1024753.broadcast.ERROR".equals(action))
                {
                    // The error message replaces the title only when the extra is present. A
                    // missing message leaves the current title alone.
                    String text = intent.getStringExtra("com.mivorio.dev889531.app1024753.extra.ERROR_MESSAGE");
                    if (text != null)
                    {
                        setTitleText(text);
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.mivorio.dev889531.app1024753.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.mivorio.dev889531.app1024753.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    private boolean canWriteSettings()
    {
        // Before Android M no runtime check exists, so writing settings counts as allowed.
        boolean ok = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            ok = Settings.System.canWrite(this);
        }
        return ok;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Returning from the write settings screen
        if (requestCode == 50)
        {
            // If the user granted the settings permission, the stored request continues into the
            // storage permission step. If not, both pending values are dropped.
            if (canWriteSettings())
            {
                if (pendingRingtoneType != -1 && pendingTrackIndex != -1)
                {
                    setRingtoneWithPermission(pendingRingtoneType, pendingTrackIndex);
                }
            }
            else
            {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        }
        // super is called for every request code, so results meant for the base activity still
        // reach it.
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void setRingtoneWithSettingsPermission(final int type, final int trackIndex)
    {
        // The request is stored before the dialog opens. The settings screen comes back through
        // onActivityResult, which needs both values to carry on.
        pendingRingtoneType = type;
        pendingTrackIndex = trackIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    // The positive button opens the system write-settings page for this package
                    // with request code 50. Negative, any other button and a cancel all clear the
                    // pending request.
                    switch (which)
                    {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent(
                                Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse(
                                "package:com.mivorio.dev889531.app1024753"));
                            startActivityForResult(intent, 50);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            clearPendingRingtoneType();
                            clearPendingTrackIndex();
                            break;
                    }
                }
            }, new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface dialog)
                {
                    clearPendingRingtoneType();
                    clearPendingTrackIndex();
                }
            });
    }

    private void clearPendingRingtoneType()
    {
        pendingRingtoneType = -1;
    }

    private void clearPendingTrackIndex()
    {
        pendingTrackIndex = -1;
    }

    private void showConfirmDialog(String message,
        DialogInterface.OnClickListener onClickListener,
        DialogInterface.OnCancelListener onCancelListener)
    {
        // The same listener is attached to both buttons. The listener tells them apart by the
        // which argument, BUTTON_POSITIVE or BUTTON_NEGATIVE.
        AlertDialog pendingDialog = new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, onClickListener)
            .setNegativeButton(android.R.string.cancel, onClickListener)
            .setOnCancelListener(onCancelListener)
            .create();
        pendingDialog.show();
    }

    // The type is the context menu group: 1 ringtone, 2 notification, 3 alarm
    private void setRingtoneWithPermission(final int type, final int trackIndex)
    {
        // The request is stored first because the permission result comes back asynchronously. The
        // sound type, 1 to 3, is used as the permission request code, and
        // onRequestPermissionsResult switches on that code.
        pendingRingtoneType = type;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
            PackageManager.PERMISSION_GRANTED)
        {
            // When the system says a rationale should be shown, the user confirms first.
            // Confirming requests the permission with pendingRingtoneType as the code, and
            // declining or cancelling clears the request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            switch (which)
                            {
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(
                                        Radio262722.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRingtoneType);
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    clearPendingRingtoneType();
                                    clearPendingTrackIndex();
                                    break;
                            }
                        }
                    }, new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            clearPendingRingtoneType();
                            clearPendingTrackIndex();
                        }
                    });
            }
            else
            {
                ActivityCompat.requestPermissions(
                    this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    type);
            }
        }
        else
        {
            // The permission is already held, so the type maps straight to a RingtoneManager
            // constant and the pending values are cleared right away. A type outside 1 to 3 sets
            // nothing.
            switch (type)
            {
                case 1:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRingtoneType = -1;
            pendingTrackIndex = -1;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
        String[] permissions, int[] grantResults)
    {
        // Codes 1, 2 and 3 come from setRingtoneWithPermission and map to ringtone, notification
        // and alarm; the track index comes from pendingTrackIndex. For example, code 2 with a
        // grant calls setAsRingtone(pendingTrackIndex, TYPE_NOTIFICATION). A denial or an empty
        // result array sets nothing.
        switch (requestCode)
        {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending values are cleared after every result, including denials and codes passed on
        // to super.
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    private void setAsRingtone(int trackIndex, int ringtoneType)
    {
        // Checks run in this order, each ending with a toast on failure: external storage mounted,
        // playlist present, index valid, not a live stream, and telephony when a ringtone is asked
        // for. When all pass, SetRingtoneService gets the item, its folder and the type.
        String externalStorageState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(externalStorageState))
        {
            if (playlist != null)
            {
                AudioItem item = null;
                // An index outside the playlist leaves item null, which leads to the
                // could-not-get-selected-item toast instead of an exception.
                if (playlist.isValidIndex(trackIndex))
                {
                    item = playlist.getItem(trackIndex);
                }

                if (item != null)
                {
                    if (item.type.isLiveStream())
                    {
                        // A live stream can't be used as a sound
                        Toast.makeText(Radio262722.this,
                            getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                            Toast.LENGTH_LONG).show();
                        return;
                    }

                    // hasTelephony() is false only when a TelephonyManager exists and reports
                    // PHONE_TYPE_NONE. Only the ringtone type is refused then; notification and
                    // alarm sounds are still set.
                    if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
                    {
                        // No telephony, so no ringtone
                        Toast.makeText(Radio262722.this,
                            R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                        return;
                    }

                    // The item, the playlist folder and the type travel as extras. The service's
                    // replies come back as the RINGTONE_SET and ERROR broadcasts that
                    // SetRingtoneReceiver listens for.
                    Intent setRingtoneIntent = new Intent(Radio262722.this, SetRingtoneService.class);
                    setRingtoneIntent.putExtra("com.mivorio.dev889531.app1024753.SetRingtoneService.AUDIO_ITEM", item);
                    setRingtoneIntent.putExtra("com.mivorio.dev889531.app1024753.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    setRingtoneIntent.putExtra("com.mivorio.dev889531.app1024753.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(setRingtoneIntent);
                }
                else
                {
                    Toast.makeText(Radio262722.this,
                        R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(Radio262722.this,
                    R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(Radio262722.this,
                getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
                Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor)
    {
        // A swatch of -1 leaves the control bar's background as it is. The text color is still
        // passed on, and -1 there makes applyToolbarColors take the color from the theme.
        if (swatchColor != -1)
        {
            toolbarColor = swatchColor;
            LinearLayout controlLayout = (LinearLayout)findViewById(R.id.music_controls);
            if (controlLayout != null)
            {
                controlLayout.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColors(textColor);
    }

    // -1 derives the text color from the toolbar theme
    private void applyToolbarColors(int textColor)
    {
        // With -1 the text color is the contrast color of the toolbar theme's primary color. If
        // the theme attribute does not resolve (0), this.textColor keeps its previous value.
        if (textColor == -1)
        {
            int theme = ThemeAttributes.resolveAttribute(this, R.attr.toolbar_theme);
            if (theme != 0)
            {
                textColor = ThemeAttributes.getContrastColor(ThemeAttributes.getPrimaryColor(this, theme));
                this.textColor = textColor;
            }
        }
        else
        {
            this.textColor = textColor;
        }

        // The accent starts as the text color and is replaced by one derived from the theme's
        // primary color when the theme resolves.
        accentColor = this.textColor;
        int theme = ThemeAttributes.resolveAttribute(this, R.attr.toolbar_theme);
        if (theme != 0)
        {
            accentColor =
                ThemeAttributes.getAccentColor(ThemeAttributes.getPrimaryColor(this, theme), this.textColor);
        }

        // Every control is tinted with SRC_IN, so each icon takes the text color whatever its own
        // colors are.
        ImageView playIcon = (ImageView)findViewById(R.id.play);
        if (playIcon != null)
        {
            playIcon.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseIcon = (ImageView)findViewById(R.id.pause);
        if (pauseIcon != null)
        {
            pauseIcon.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleView = (TextView)findViewById(R.id.track_title);
        if (titleView != null)
        {
            titleView.setTextColor(this.textColor);
        }

        TextView timeView = (TextView)findViewById(R.id.time_current);
        if (timeView != null)
        {
            timeView.setTextColor(this.textColor);
        }

        ImageView stopIcon = (ImageView)findViewById(R.id.stop);
        if (stopIcon != null)
        {
            stopIcon.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode mode, String text)
    {
        // The mode is written to this screen's playlist and to the service's playlist separately,
        // since they can be different objects. It is then saved by name under PLAYLIST_MODE, which
        // getShuffleMode reads first.
        if (playlist != null)
        {
            playlist.shuffleMode = mode;
        }

        Playlist p = null;
        if (audioService != null)
        {
            p = audioService.getPlaylist();
        }
        if (p != null)
        {
            p.shuffleMode = mode;
        }

        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null)
        {
            SharedPreferences.Editor e = preferences.edit();
            if (e != null)
            {
                e.putString("PLAYLIST_MODE", mode.name());
                e.commit();
            }
        }

        // The options menu passes null, so a mode picked from the menu changes quietly, while the
        // on-screen shuffle toggle shows a toast.
        if (text != null && text.length() > 0)
        {
            showToast(text);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String text)
    {
        // The service gets the mode through its setter, and the local playlist field is set
        // directly. The mode is saved by name under REPEAT_MODE.
        if (audioService != null)
        {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null)
        {
            playlist.repeatMode = mode;
        }

        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null)
        {
            SharedPreferences.Editor e = preferences.edit();
            if (e != null)
            {
                e.putString("REPEAT_MODE", mode.name());
                e.commit();
            }
        }

        if (text != null && text.length() > 0)
        {
            showToast(text);
        }
    }

    private Playlist.ShuffleMode getShuffleMode()
    {
        // Lookup order: the saved preference, then the playlist, then the service, then
        // SEQUENTIAL. A saved name that is not a ShuffleMode constant makes valueOf throw
        // IllegalArgumentException.
        String stored = getAudioPreferences().getString("PLAYLIST_MODE", null);
        Playlist.ShuffleMode mode = (stored != null) ? Playlist.ShuffleMode.valueOf(stored) : null;

        if (mode == null)
        {
            if (playlist != null)
            {
                return playlist.shuffleMode;
            }
            if (audioService != null)
            {
                return audioService.getShuffleMode();
            }
            mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    private void resetProgress()
    {
        // Puts the seek bar and the time text back to zero. The seek bar is looked up here if it
        // has not been found yet.
        if (seekBar == null)
        {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if (seekBar != null)
        {
            seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    private void updatePlaybackUi()
    {
        // Does nothing unless this screen's playlist is the one playing. The title is written only
        // while trackTitleView is null, which happens after playTrack or onStop cleared it.
        if (audioService != null && isPlayingPlaylist())
        {
            if (audioService.hasTrack())
            {
                if (trackTitleView == null)
                {
                    setTitleText(audioService.getNowPlayingText());
                }

                // A position of -1 means the service has none, and "0:00" is shown instead of
                // formatting it.
                int position = audioService.getPosition();
                setTimeText(position != -1 ? TimeFormat.format(position) : "0:00");

                // Progress ticks start only while playing. progressRunnable then posts itself
                // again every second until playback stops.
                if (audioService.isPlaying() && currentTimeView != null)
                {
                    currentTimeView.postDelayed(progressRunnable, 1000);
                }
            }
            else
            {
                setTimeText("0:00");
            }

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Takes milliseconds and formats them through TimeFormat. The position broadcast and
     * progressRunnable both use it.
     */
    static String formatTime(int milliseconds)
    {
        return TimeFormat.format(milliseconds);
    }

    private void playTrack(final int trackIndex)
    {
        // The current index is set on the playlist first, so the service starts from the chosen
        // row. The item is then read from the adapter, and nothing more happens unless the item
        // exists and the service is bound.
        if (playlist != null)
        {
            playlist.setCurrentIndex(trackIndex);
        }

        AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(trackIndex) : null;
        if (item != null && audioService != null)
        {
            // The service gets this playlist before the play intent goes out. The intent carries
            // only the track index, so the service plays from whatever playlist it holds at that
            // moment.
            audioService.setPlaylist(playlist);
            // The player type is 3 everywhere this class hands a playlist to the service, and the
            // same value is sent as the PLAYER_TYPE extra.
            audioService.playerType = 3;
            audioService.setAutoStart(false);

            Intent intent = new Intent(audioService.getPlayAction(),
                null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev889531.app1024753.extra.TRACK_INDEX", trackIndex);
            startService(intent);

            // Clearing the cached title view makes the next updatePlaybackUi write the new track's
            // title.
            trackTitleView = null;
            // If the service is not bound yet, it is bound now and onServiceConnected refreshes
            // the UI. Otherwise the UI is refreshed here.
            if (!serviceBound)
            {
                bindingPending = true;
                bindService(intent, playbackConnection,
                    Context.BIND_AUTO_CREATE);
            }
            else
            {
                updatePlaybackUi();
            }
        }
    }

    /**
     * Polls the service position once a second while it plays and reposts itself. A pause or stop
     * ends the loop, and updatePlaybackUi restarts it.
     */
    private Runnable progressRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService != null)
            {
                int position;
                // With a seek bar, both the bar and the text are updated and the seek bar posts
                // the next tick. Without one, only the time text changes and that view posts the
                // tick.
                if (seekBar != null)
                {
                    position = audioService.getPosition();
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setTimeText(formatTime(position));
                    }
                    else
                    {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
                else if (isServiceConnected())
                {
                    position = audioService.getPosition();
                    if (position != -1)
                    {
                        setTimeText(formatTime(position));
                    }
                    else
                    {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying())
                    {
                        currentTimeView.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };

    private void showToast(String text)
    {
        // Empty or null text shows nothing. A single Toast is made once and its text replaced, so
        // quick toggles do not queue several toasts.
        if (text != null && text.length() > 0)
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null)
            {
                toast.setText(text);
                toast.show();
            }
        }
    }

    private boolean isCachedFile(String fromUri)
    {
        // Turns the URI into the cache service's path and tests that the file exists. It returns
        // false while the cache service is unbound or the URI is empty.
        return audioCacheService != null &&
            fromUri != null && fromUri.length() > 0 &&
            new File(audioCacheService.getCachePath(fromUri)).exists();
    }

    /**
     * Connection for AudioService. Connecting reconciles the service's playlist with this screen's
     * and runs any pending auto-play.
     */
    private ServiceConnection playbackConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder)
        {
            // The binder is a ServiceBinder holding the service. audioService is checked again
            // below before it is used.
            audioService = (AudioService)((ServiceBinder)binder).reference.get();
            serviceBound = true;

            if (isServiceConnected())
            {
                updatePlaybackUi();
            }

            // A service found paused on this playlist starts the blink at once, so a resumed
            // screen shows the paused state.
            if (audioService != null && isPlayingPlaylist() &&
                audioService.getState() == AudioService.PlaybackState.Paused)
            {
                pauseBlink();
            }

            if (playlist != null && audioService != null)
            {
                Playlist svcPlaylist = audioService.getPlaylist();
                // If the service already holds a non-empty playlist matching this one, its object
                // is adopted. The screen, the adapter and the service then share one Playlist and
                // one current index.
                if (svcPlaylist != null && svcPlaylist.size() != 0)
                {
                    if (playlist.matches(svcPlaylist))
                    {
                        // Same playlist: use the service's copy
                        playlist = svcPlaylist;

                        audioService.playerType = 3;
                        audioService.setAutoStart(isUiRefreshNeeded());
                        isUiRefreshNeeded();

                        RecyclerView.Adapter r = recyclerView.getAdapter();
                        if (r != null)
                        {
                            ((AudioListAdapter)r).setPlaylist(svcPlaylist);
                        }
                    }
                }
                else
                {
                    audioService.setPlaylist(playlist);

                    audioService.playerType = 3;
                    audioService.setAutoStart(isUiRefreshNeeded());
                }

                isUiRefreshNeeded();

                // A requested track wins over playing the first. Both flags are cleared, so
                // auto-play happens only once per launch.
                if (autoPlayTrack >= 0)
                {
                    playTrack(autoPlayTrack);
                    clearAutoPlayTrack();
                    clearAutoPlayFirst();
                }
                else if (autoPlayFirst)
                {
                    playTrack(0);
                    clearAutoPlayFirst();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // Only the bound flag is cleared here. audioService keeps its reference until
            // onDestroy.
            serviceBound = false;
        }
    };

    private void resetTrackInfoScroll()
    {
        trackInfoScrollY = 0;
    }

    private void clearAutoPlayTrack()
    {
        autoPlayTrack = -1;
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        // The keys written here must match those read in onCreate. The scroll offset is taken from
        // the live view only while the dialog shows; otherwise no key is written and onCreate
        // defaults it to 0.
        super.onSaveInstanceState(outState);

        if (gettingTrackInfo != null)
        {
            outState.putParcelable("GettingTrackInfo", gettingTrackInfo);
        }

        // The key has to be spelled exactly as in onCreate, or the stream marked bad is forgotten
        // on recreation.
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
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
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    private void showRefreshProgress()
    {
        // Before the options menu exists, only the startProgressWhenReady flag is set, and
        // onCreateOptionsMenu calls this again once refreshItem is known.
        if (refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        }
        else
        {
            // Started once the refresh item exists
            startProgressWhenReady = true;
        }
    }

    private void hideRefreshProgress()
    {
        // The flag is cleared even without a menu item, so a later menu creation does not start a
        // spinner for a finished expansion.
        if (refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // The list scroll position is saved on every pause, so refreshPlaylistView can return to
        // it.
        saveListState();
        configChanging = false;
    }

    private void setTitleText(String text)
    {
        // statusText is recorded even when the title view is missing, so saved state still holds
        // the latest text.
        statusText = text;
        if (trackTitleView == null)
        {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null)
        {
            trackTitleView.setText(text);
        }
    }

    void pauseBlink()
    {
        // Starts the blink timer, which keeps toggling the time view until resetBlink stops it.
        if (blinkTimer != null)
        {
            blinkTimer.start();
        }
    }

    private void resetBlink()
    {
        // Stops the blink and forces the time view visible. Without this, a blink that ends
        // mid-cycle could leave the time hidden.
        if (blinkTimer != null && currentTimeView != null)
        {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Each tick sets the time view to the current titleVisible value and then flips it, so the
     * view alternates between visible and invisible.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
    {
        @Override
        public void run()
        {
            if (currentTimeView != null)
            {
                currentTimeView.setVisibility(
                    titleVisible ? View.VISIBLE : View.INVISIBLE);
                titleVisible = !titleVisible;
            }
        }
    });

    /**
     * Reconciles cache records with files and with the player on a background thread.
     * doInBackground returns whether anything changed, and onPostExecute then refreshes the list.
     */
    final class CacheSyncTask extends AsyncTask<Object, String, Object>
    {
        @Override
        protected final Object doInBackground(Object[] args)
        {
            boolean needRefresh = false;
            if (playlist != null && audioCacheService != null)
            {
                // backgroundDownloads depends on storage being available and autoDownload on the
                // network. When storage is missing, every cached record is treated as lost.
                boolean backgroundDownloads = NetworkState.isStorageAvailable();
                boolean autoDownload = NetworkState.isAvailable();

                if (audioService != null)
                {
                    boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                    // When the service is on another playlist, AudioItem.empty() is compared in
                    // place of the current item.
                    AudioItem current = samePlaylist ? audioService.getCurrentItem() : AudioItem.empty();

                    int count = playlist.size();
                    for (int i = 0; i < count; ++i)
                    {
                        // Cancellation is checked before each item, because cacheConnection and
                        // onStop cancel this task and the loop can be long.
                        if (isCancelled())
                        {
                            break;
                        }

                        AudioItem item = playlist.getItem(i);
                        if (item != null)
                        {
                            String fromUri = item.uri;
                            boolean isCurrent = item.isSameAs(current);
                            if (audioCacheService.isDownloaded(fromUri))
                            {
                                CacheItem cacheItem = audioCacheService.getItem(fromUri);
                                // A record marked cached whose file is gone, or whose storage is
                                // unavailable, is marked not cached and the list is refreshed.
                                if (cacheItem.cached)
                                {
                                    if (backgroundDownloads &&
                                        isCachedFile(cacheItem.path))
                                    {
                                        // File exists
                                    }
                                    else
                                    {
                                        audioCacheService.setCached(fromUri, false);
                                        needRefresh = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    if (backgroundDownloads &&
                                        isCachedFile(cacheItem.path))
                                    {
                                        // File exists
                                        audioCacheService.setCached(fromUri, true);
                                    }
                                    else
                                    {
                                        audioCacheService.setStatus(fromUri, CacheItem.CacheState.NONE);
                                    }
                                    needRefresh = true;
                                }

                                // itemState comes from the cacheItem fetched before the status
                                // changes above, so it reflects the state before this pass.
                                CacheItem.CacheState itemState = cacheItem.state;
                                // Queued downloads start only when the network is up, and only for
                                // downloadable items that are not live streams.
                                if (autoDownload && itemState == CacheItem.CacheState.QUEUED)
                                {
                                    // Start queued downloads
                                    if (item.isDownloadable() && !item.type.isLiveStream())
                                    {
                                        audioCacheService.download(item.uri);
                                    }
                                }
                                else if ((itemState == CacheItem.CacheState.PLAYING ||
                                    itemState == CacheItem.CacheState.STREAMING) &&
                                    (!samePlaylist || !isCurrent))
                                {
                                    // Not the current track any more
                                    audioCacheService.setStatus(fromUri, CacheItem.CacheState.STOPPED);
                                    needRefresh = true;
                                }
                            }

                            // The current track's state follows the service: STREAMING or PLAYING
                            // while it plays, PAUSED while it is paused. This runs whether or not
                            // the track is downloaded.
                            if (samePlaylist && isCurrent)
                            {
                                if (audioService.isPlaying())
                                {
                                    if (audioService.isStreaming())
                                    {
                                        audioCacheService.setStatus(fromUri, CacheItem.CacheState.STREAMING);
                                    }
                                    else
                                    {
                                        audioCacheService.setStatus(fromUri, CacheItem.CacheState.PLAYING);
                                    }
                                    needRefresh = true;
                                }
                                else if (audioService.isPaused())
                                {
                                    audioCacheService.setStatus(fromUri, CacheItem.CacheState.PAUSED);
                                    needRefresh = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without a bound player, only the cached flag and the DOWNLOADED state are
                    // reconciled, and no play states change.
                    int count = playlist.size();
                    for (int i = 0; i < count; ++i)
                    {
                        if (isCancelled())
                        {
                            break;
                        }

                        AudioItem item = playlist.getItem(i);
                        if (item != null)
                        {
                            String fromUri = item.uri;
                            if (audioCacheService.isDownloaded(fromUri))
                            {
                                CacheItem cacheItem = audioCacheService.getItem(fromUri);
                                if (cacheItem.cached)
                                {
                                    if (backgroundDownloads &&
                                        isCachedFile(cacheItem.path))
                                    {
                                        // File exists
                                    }
                                    else
                                    {
                                        audioCacheService.setCached(fromUri, false);
                                        needRefresh = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    if (backgroundDownloads && isCachedFile(cacheItem.path))
                                    {
                                        // File exists
                                        audioCacheService.setCached(fromUri, true);
                                    }
                                    else
                                    {
                                        audioCacheService.setStatus(fromUri, CacheItem.CacheState.NONE);
                                    }
                                    needRefresh = true;
                                }
                            }
                        }
                    }
                }
            }
            else if (playlist != null)
            {
                AudioCacheService service = audioCacheService;
            }
            return new Boolean(needRefresh);
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            boolean needRefresh = (Boolean)result;
            // A cancelled task never touches the adapter, even if its loop had already found
            // changes.
            if (!isCancelled() && needRefresh && recyclerView != null)
            {
                RecyclerView.Adapter r = recyclerView.getAdapter();
                if (r != null)
                {
                    r.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled()
        {
        }
    }

    private void setTrackInfo(AudioItem item, StreamMetadata source)
    {
        // Null or empty metadata shows only the item title. Otherwise the song title is put two
        // line breaks under the item title, and the station statistics are listed one per line.
        String newline = System.getProperty("line.separator");

        if (source == null || source == StreamMetadata.empty())
        {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        else
        {
            // For example, item title "R" and song title "S" give "R", two separators, then "S".
            // An empty song title keeps "R" alone.
            trackInfoTitle = source.getSongTitle().length() > 0
                ? item.title + newline + newline + source.getSongTitle()
                : item.title;

            StringBuilder description = new StringBuilder();
            // A status other than 0 reads as online, and 0 as offline.
            description.append(getString(source.status != 0
                ? R.string.metadata_status_online
                : R.string.metadata_status_offline));
            description.append(newline);
            description.append(getString(
                R.string.metadata_current_listeners,
                source.currentListeners, source.uniqueListeners));
            description.append(newline);
            description.append(getString(
                R.string.metadata_peak_listeners,
                source.peakListeners));
            description.append(newline);
            description.append(getString(
                R.string.metadata_max_listeners,
                source.maxListeners));
            description.append(newline);
            description.append(getString(
                R.string.metadata_bitrate,
                source.bitrate));
            trackInfoShoutcast = description.toString();
        }

        // Stream metadata has no artist, album or year, so those fields are blanked and
        // onPrepareDialog hides their sections.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";

        trackInfoDescription = item.description;
    }

    private void clearAutoPlayFirst()
    {
        autoPlayFirst = false;
    }

    private void clearCacheApi()
    {
        cacheApi = null;
    }

    private void clearGettingTrackInfo()
    {
        gettingTrackInfo = null;
    }

    private void clearTrackInfoTask()
    {
        trackInfoTask = null;
    }

    private boolean isNewHtml(String html)
    {
        // A null URI counts as not new, so a live stream without a URI goes straight to empty
        // metadata and is not queried.
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Connection for the cache service. It runs switchFile and mergeAndDelete, then restarts
     * CacheSyncTask so the records it left are checked against storage.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder)
        {
            audioCacheService = (AudioCacheService)((ServiceBinder)binder).reference.get();
            cacheBound = true;
            // Both file calls run before the sync task starts, so the task reads the records they
            // leave.
            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Radio262722_cache.dat");
            if (cacheSyncTask != null)
            {
                // Any earlier task is cancelled first, so two syncs never run side by side.
                cacheSyncTask.cancel(true);
            }
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.execute();
            if (isUiRefreshNeeded())
            {
                RecyclerView.Adapter r = recyclerView.getAdapter();
                if (r != null)
                {
                    r.notifyDataSetChanged();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // Only the flag and cacheApi are cleared. audioCacheService keeps its reference.
            cacheBound = false;
            clearCacheApi();
            if (isUiRefreshNeeded())
            {
                RecyclerView.Adapter r = recyclerView.getAdapter();
                if (r != null)
                {
                    r.notifyDataSetChanged();
                }
            }
        }
    };

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Any cache broadcast asks for a list refresh. isUiRefreshNeeded returns false, so the
            // adapter is not notified here.
            if (isUiRefreshNeeded())
            {
                RecyclerView.Adapter r = recyclerView.getAdapter();
                if (r != null)
                {
                    r.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Handles the playlist manager's replies: a loaded or expanded playlist replaces the current
     * one, a missing saved playlist triggers expansion, and an expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.mivorio.dev889531.app1024753.Radio262722.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // sameSource is computed before playlist is replaced, because it compares against
                // the old playlist. It is true when the service has no playlist or holds the old
                // one.
                boolean sameSource = audioService != null &&
                    (audioService.getPlaylist() == null ||
                    audioService.getPlaylist().matches(playlist));
                // Repeat is reset to OFF and shuffle comes from getShuffleMode.
                Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Radio262722_PlaylistManager.getSharedPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = mode;
                    playlist.shuffleMode = shuffleMode;
                    // The order is sync with the player, show the list, then save. The list shows
                    // the playlist the service now holds, and the saved file includes the synced
                    // index.
                    syncPlaylist(playlist);
                    refreshPlaylistView();
                    savePlaylist();

                    // Only a service already on this screen's playlist is switched to the new
                    // object, so playback of another playlist is not disturbed.
                    if (sameSource)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    if (!isTrackLoading() && isServiceConnected())
                    {
                        updatePlaybackUi();
                    }

                    if (audioService != null && isPlayingPlaylist() &&
                        audioService.getState() == AudioService.PlaybackState.Paused)
                    {
                        pauseBlink();
                    }

                    if (isUiRefreshNeeded())
                    {
                        RecyclerView.Adapter r = recyclerView.getAdapter();
                        if (r != null)
                        {
                            r.notifyDataSetChanged();
                        }
                    }
                }
            }
            else if ("com.mivorio.dev889531.app1024753.Radio262722.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No usable saved playlist, so one is built from resources.
                expandPlaylist();
            }
            else if ("com.mivorio.dev889531.app1024753.Radio262722.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.mivorio.dev889531.app1024753.Radio262722.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same steps as the LOADED branch, without savePlaylist, because expandPlaylist
                // asked the manager to save after expanding.
                boolean sameSource = audioService != null &&
                    (audioService.getPlaylist() == null ||
                    audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Radio262722_PlaylistManager.getSharedPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = mode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylist(playlist);
                    refreshPlaylistView();

                    if (sameSource)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    if (isUiRefreshNeeded())
                    {
                        RecyclerView.Adapter r = recyclerView.getAdapter();
                        if (r != null)
                        {
                            r.notifyDataSetChanged();
                        }
                    }
                }

                // The spinner is hidden even when the shared playlist is null, so a failed
                // expansion does not leave it running.
                hideRefreshProgress();
            }
            else if ("com.mivorio.dev889531.app1024753.Radio262722.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusstr = intent.getStringExtra("com.mivorio.dev889531.app1024753.PlaylistManager.extra.STATUS");
                if (statusstr != null)
                {
                    // The status extra must be a PlaylistStatus constant name, or valueOf throws.
                    // Only ERROR_EXPANDING changes the UI, by stopping the spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusstr);
                    switch (status)
                    {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    private void refreshPlaylistView()
    {
        if (recyclerView != null)
        {
            // The adapter is made once, with this activity as its click and context-menu listener;
            // later calls only pass it the new playlist.
            if (recyclerView.getAdapter() == null)
            {
                recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio262722));
            }
            else
            {
                RecyclerView.Adapter r = recyclerView.getAdapter();
                if (r != null)
                {
                    ((AudioListAdapter)r).setPlaylist(playlist);
                }
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null)
            {
                // Scrolls back to the first visible row that saveListState stored, or to row 0 on
                // a first run.
                int oldPos = prefs.getInt("listIndex", 0);
                if (layoutManager != null)
                {
                    layoutManager.scrollToPosition(oldPos);
                }
            }

            if (playlist != null && audioService != null)
            {
                if (autoPlayTrack >= 0)
                {
                    boolean sameSource = playlist.matches(audioService.getPlaylist());
                    // && binds tighter than ||, so this reads: the player is stopped, or it is
                    // paused on a different playlist. For example, a paused player on this same
                    // playlist is not interrupted.
                    if (audioService.isStopped() || audioService.isPaused() && !sameSource)
                    {
                        playTrack(autoPlayTrack);
                    }
                    // The requested track is used up even when it was not played, so it is not
                    // tried again later.
                    autoPlayTrack = -1;
                }
                else if (autoPlayFirst)
                {
                    boolean sameSource = playlist.matches(audioService.getPlaylist());
                    if (audioService.isStopped() || audioService.isPaused() && !sameSource)
                    {
                        playTrack(0);
                    }
                }
                // The first-track request is cleared whenever both the service and the playlist
                // are present, whether or not it played.
                autoPlayFirst = false;
            }
        }
    }

    private void syncPlaylist(Playlist savedPlaylist)
    {
        // Aligns the saved playlist with what the service plays: its current index and player
        // state. The result is then handed to the service. A service on an unrelated playlist
        // keeps its own.
        if (audioService != null && savedPlaylist != null)
        {
            Playlist svcPlaylist = audioService.getPlaylist();
            if (svcPlaylist != null)
            {
                Playlist.ensureInitialized();
                // When the service already holds a playlist equal to this one, no index search is
                // needed and only the state is copied.
                if (!svcPlaylist.equals(playlist))
                {
                    // A different playlist in the service returns here before setPlaylist, so the
                    // service keeps playing its own list.
                    if (!svcPlaylist.matches(savedPlaylist))
                    {
                        return;
                    }

                    // Find the service's current item in the saved playlist
                    int curIndex = svcPlaylist.getCurrentIndex();
                    // The service's index is trusted only when it points at the item the service
                    // reports as current. Otherwise the item is looked for in the saved list,
                    // first as an item and then by URI; with no current item the index becomes -1.
                    if (curIndex == -1 || !AudioItem.areSame(
                        svcPlaylist.getItem(curIndex), audioService.getCurrentItem()))
                    {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null)
                        {
                            curIndex = savedPlaylist.indexOf(current);
                            if (curIndex == -1)
                            {
                                curIndex = savedPlaylist.indexOfUri(current.uri);
                            }
                        }
                        else
                        {
                            curIndex = -1;
                        }
                    }

                    // Only a valid index is applied. An item missing from the saved list leaves
                    // its own current index as it was.
                    if (savedPlaylist.isValidIndex(curIndex))
                    {
                        savedPlaylist.setCurrentIndex(curIndex);
                    }
                }
                savedPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(savedPlaylist);
            audioService.playerType = 3;
        }
    }

    @Override
    public final void onItemClick(int position)
    {
        // A negative position is ignored, such as a click on a row that is no longer bound.
        if (position >= 0)
        {
            playTrack(position);

            String eventKey = getEventKey();
            String activity = getActivityTitleForAnalytics();
        }
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Radio262722_activity_title);
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Setup order: controls and list, restored state, playlist source, volume stream, ad,
        // rotation, then colors. The playlist step may start the manager service, whose reply
        // arrives only after onStart registers the receiver.
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio262722_activity_title);

        // The stub is replaced by the radio controls layout. An inflated id of View.NO_ID lets the
        // inflated root keep the id from its own layout.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null)
            {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        if (stopButton == null)
        {
            stopButton = (ImageButton)findViewById(R.id.stop);
        }
        if (stopButton != null)
        {
            stopButton.setOnClickListener(this);
        }

        // The list is assumed present in audio_main and is not null-checked, here or in the
        // receivers.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 means no app name yet; it is resolved once and then kept.
        if (appNameId == -1)
        {
            // AppName.getDefault resolves the default name id.
            appNameId = AppName.getDefault(this);
        }

        // Set when track info was showing or being fetched
        boolean configurationChanged;

        // configurationChanged becomes true when track info was showing or being fetched. It makes
        // loadPlaylist use a max age of 0 instead of one day.
        if (savedInstanceState != null)
        {
            configurationChanged = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = configurationChanged;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            gettingTrackInfo = savedInstanceState.getParcelable("GettingTrackInfo");
            if (gettingTrackInfo != null)
            {
                configurationChanged = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // The saved title is written back at once, so the controls show it before the player
            // reports anything.
            if (statusText != null)
            {
                setTitleText(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else
        {
            configurationChanged = false;
        }

        Intent intent = getIntent();
        // Launch extras are read only on a fresh start, so a recreated activity does not auto-play
        // again.
        if (intent != null && savedInstanceState == null)
        {
            autoPlayTrack = intent.getIntExtra(EXTRA_AUTO_PLAY_TRACK, -1);

            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayFirst = false;
        // When the manager is idle, an expandable playlist is loaded asynchronously; otherwise the
        // playlist is built from resources here and shown at once.
        if (!Radio262722_PlaylistManager.isLoading(this))
        {
            playlistExpandable =
                Playlist.isExpandable(this,
                    R.array.Radio262722_track_types,
                    R.array.Radio262722_track_files);
            if (playlistExpandable)
            {
                needRefreshAction = true;
                // 86400000 ms is 24 × 60 × 60 × 1000, one day. After a recreation with the info
                // dialog involved, 0 is passed instead.
                loadPlaylist(!showingTrackInfo && !configurationChanged
                    ? 86400000L
                    : 0L);
            }
            else
            {
                Playlist.PlaylistExpander pExpander = new Playlist.PlaylistExpander(this);

                // Configure playlist
                pExpander.path = PLAYLIST_FOLDER + "/radio_playlist_1024753_889531_262722";

                // The non-expandable path reads titles, files, descriptions and types from
                // resources, then sets the same load, shuffle, repeat and id values that
                // expandPlaylist uses.
                Playlist.PlaylistExpander loaded = pExpander.fromResources(this,
                    R.array.Radio262722_track_files,
                    R.array.Radio262722_track_titles,
                    R.array.Radio262722_track_descriptions,
                    R.array.Radio262722_track_types);

                // Configure player
                loaded.loadMode = Playlist.LoadMode.AUTOMATIC;
                loaded.shuffleMode = getShuffleMode();
                loaded.repeatMode = Playlist.RepeatMode.OFF;
                loaded.id = this.getClass().getName();

                playlist = loaded.build();
                refreshPlaylistView();
            }
        }
        else
        {
            // The manager is already busy. A fresh start works out the flags again, while a
            // recreation keeps the restored ones. A running expansion brings back the spinner.
            if (savedInstanceState == null)
            {
                playlistExpandable =
                    needRefreshAction =
                    Playlist.isExpandable(this,
                        R.array.Radio262722_track_types,
                        R.array.Radio262722_track_files);
            }
            if (Radio262722_PlaylistManager.isExpanding(this))
            {
                showRefreshProgress();
            }
        }

        // Volume keys on this screen change the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdHelper.load(this, layout);

        // The rotation is read once here.
        Display d = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (d != null)
        {
            rotation = d.getRotation();
        }

        applyToolbarColors(-1); // colors from the toolbar theme until the swatch is ready
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that the activity is being recreated for a configuration change, before the base
        // class returns its retained object.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Launch extra with a track index to play. onCreate reads it into autoPlayTrack, with -1 when
     * it is absent.
     */
    private static final String EXTRA_AUTO_PLAY_TRACK = "AutoPlayTrack";
    /**
     * Managed dialog ids for showDialog, removeDialog, onCreateDialog and onPrepareDialog. The two
     * values must stay different.
     */
    static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // menu.add in onCreateItemContextMenu passes the track position as the item id, so the id is the
        // playlist index here. -1 is left to the superclass.
        int index = item.getItemId();
        // An item with id -1 did not come from the track menu, so it goes to the base class.
        if (index == -1)
        {
            return super.onContextItemSelected(item);
        }

        Intent i = null;
        // The group decides the action and the item id is the row. Groups 11 to 19 cover download,
        // cancel, play, pause, stop, reset and delete.
        int groupId = item.getGroupId();
        // Group ids 1, 2, 3, 4 and 6 must match the groups used in onCreateItemContextMenu. Every
        // handled group returns true, even when its action is switched off or fails.
        switch (groupId)
        {
            // Both track kinds set the track to fetch and open the progress dialog.
            // onPrepareDialog picks the loader from the track type.
            case 6:
            {
                if (playlist != null)
                {
                    AudioItem track = playlist.getItem(index);
                    if (track != null)
                    {
                        if (track.type.isLiveStream())
                        {
                            // Stream
                            gettingTrackInfo = track;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                        else
                        {
                            // File
                            gettingTrackInfo = track;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                }
                return true;
            }
            case 1:
            {
                // If the app may already write settings, this goes straight to the storage
                // permission step; otherwise it asks for the settings permission first, and
                // onActivityResult continues the chain.
                if (ringtoneEnabled)
                {
                    if (canWriteSettings())
                    {
                        setRingtoneWithPermission(1, index);
                    }
                    else
                    {
                        setRingtoneWithSettingsPermission(1, index);
                    }
                }
                return true;
            }
            case 2:
            {
                if (notificationEnabled)
                {
                    if (canWriteSettings())
                    {
                        setRingtoneWithPermission(2, index);
                    }
                    else
                    {
                        setRingtoneWithSettingsPermission(2, index);
                    }
                }
                return true;
            }
            case 3:
            {
                if (alarmEnabled)
                {
                    if (canWriteSettings())
                    {
                        setRingtoneWithPermission(3, index);
                    }
                    else
                    {
                        setRingtoneWithSettingsPermission(3, index);
                    }
                }
                return true;
            }
            case 4:
            {
                // Shares nowPlayingText for the chosen row as plain text through the system
                // chooser flow. A missing playlist or item shows a toast and sends nothing.
                if (shareEnabled)
                {
                    if (playlist != null)
                    {
                        AudioItem track = playlist.getItem(index);
                        if (track != null)
                        {
                            String extra = nowPlayingText(track);
                            if (extra.length() == 0)
                            {
                                extra = getString(R.string.listening_to,
                                    AppName.getName(this, appNameId));
                            }

                            i = new Intent(Intent.ACTION_SEND);
                            i.setType("text/plain");
                            i.putExtra(Intent.EXTRA_TEXT, extra);
                        }
                        else
                        {
                            Toast.makeText(Radio262722.this,
                                R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(Radio262722.this,
                            R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (i != null)
                    {
                        startActivity(i);
                    }
                }
                return true;
            }
            case 11:
            {
                if (playlist != null)
                {
                    AudioItem track = playlist.getItem(index);
                    if (track != null && track.isDownloadable() && !track.type.isLiveStream())
                    {
                        // The play intent and the load intent get separate request codes from
                        // IdFactory.nextId(). Two PendingIntents for the same service that
                        // differ only in extras would otherwise share one identity.
                        int notificationId = IdFactory.nextId();
                        // Play intent that the cache service fires through a PendingIntent once
                        // the download finishes. It names the row, the player type, the playlist
                        // id and the manager's action prefix, so the service can find the right
                        // list.
                        Playlist source = playlist;
                        String title = track.title;

                        // Plays the track once the download is done
                        Intent playIntent = new Intent(
                            "com.mivorio.dev889531.app1024753.audio.action.PLAY",
                            null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev889531.app1024753.extra.TRACK_INDEX", index);
                        playIntent.putExtra("com.mivorio.dev889531.app1024753.extra.PLAYER_TYPE", 3);
                        if (source != null)
                        {
                            playIntent.putExtra("com.mivorio.dev889531.app1024753.extra.PLAYLIST_ID", source.id);
                        }
                        playIntent.putExtra("com.mivorio.dev889531.app1024753.extra.PLAYLIST_MANAGER_PREFIX",
                            Radio262722_PlaylistManager.getActionPrefix());

                        // The title is added only when it is not empty.
                        if (title != null && !title.isEmpty())
                        {
                            playIntent.putExtra("com.mivorio.dev889531.app1024753.extra.TITLE", title);
                        }

                        Intent loadIntent = Radio262722_PlaylistManager.newLoadIntent(this, "Radio262722_playlist.json");
                        // A PendingIntent for loading the saved playlist file is included, so the
                        // service can load the playlist when the download finishes.
                        playIntent.putExtra("com.mivorio.dev889531.app1024753.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this, IdFactory.nextId(), loadIntent, 0));
                        PendingIntent pendingIntent = PendingIntent.getService(this,
                            notificationId, playIntent, 0);
                        // A null PendingIntent ends here with a toast, before any download starts.
                        if (pendingIntent == null)
                        {
                            Toast.makeText(this,
                                R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }

                        // With the cache service bound it is called directly. Otherwise a DOWNLOAD
                        // intent starts it with AUTOPLAY true and the same PendingIntent.
                        if (audioCacheService != null)
                        {
                            audioCacheService.startDownload(track.uri, false, true, pendingIntent);
                        }
                        else
                        {
                            i = new Intent(
                                "com.mivorio.dev889531.app1024753.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                            i.putExtra(
                                "com.mivorio.dev889531.app1024753.extra.FROM_URI", track.uri);
                            i.putExtra(
                                "com.mivorio.dev889531.app1024753.extra.AUTOPLAY", true);
                            i.putExtra(
                                "com.mivorio.dev889531.app1024753.extra.AUTOPLAY_INTENT", pendingIntent);
                            startService(i);
                        }

                        String eventKey = getEventKey();
                        String activity = getActivityTitleForAnalytics();
                    }
                }
                return true;
            }
            // Download without auto-play. Live streams and non-downloadable tracks are skipped.
            case 12:
            {
                if (playlist != null)
                {
                    AudioItem track = playlist.getItem(index);
                    if (track != null && track.isDownloadable() && !track.type.isLiveStream())
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.download(track.uri);
                        }
                        else
                        {
                            i = new Intent(
                                "com.mivorio.dev889531.app1024753.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                            i.putExtra(
                                "com.mivorio.dev889531.app1024753.extra.FROM_URI", track.uri);
                            i.putExtra(
                                "com.mivorio.dev889531.app1024753.extra.AUTOPLAY", false);
                            startService(i);
                        }
                    }
                }
                return true;
            }
            // Cancelling needs a bound cache service. If it is unbound, nothing happens.
            case 13:
            {
                if (playlist != null && audioCacheService != null)
                {
                    AudioItem track = playlist.getItem(index);
                    if (track != null)
                    {
                        audioCacheService.cancelDownload(track.uri);
                    }
                }
                return true;
            }
            // Groups 14 and 15 both play the chosen row.
            case 14:
            case 15:
            {
                playTrack(index);
                String eventKey = getEventKey();
                String activity = getActivityTitleForAnalytics();
                return true;
            }
            case 16: // Pause
            {
                // Pause and stop act only when this screen's playlist is playing and the chosen
                // row is its current track, so a menu on another row cannot stop playback.
                if (audioService != null &&
                    playlist != null &&
                    isPlayingPlaylist() && playlist.isCurrentIndex(index))
                {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    i = new Intent(audioService.getPauseAction(),
                        null, this, audioService.getClass());
                    startService(i);
                }
                return true;
            }
            case 17: // Stop
            {
                if (audioService != null &&
                    playlist != null &&
                    isPlayingPlaylist() && playlist.isCurrentIndex(index))
                {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    i = new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass());
                    startService(i);
                }
                return true;
            }
            case 18:
            {
                // For the current track, the player position and the cached progress are both
                // reset. For other tracks, only the cached progress is reset. The list is
                // refreshed when either changed.
                if (audioService != null &&
                    playlist != null)
                {
                    boolean refreshNeeded = false;
                    if (isPlayingPlaylist() && playlist.isCurrentIndex(index))
                    {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        audioService.resetPosition();
                        if (audioCacheService != null)
                        {
                            audioCacheService.setProgress(playlist.getUri(index), 0);
                        }
                        refreshNeeded = true;
                    }
                    else if (audioCacheService != null)
                    {
                        audioCacheService.setProgress(playlist.getUri(index), 0);
                        refreshNeeded = true;
                    }

                    if (refreshNeeded)
                    {
                        RecyclerView.Adapter r = recyclerView.getAdapter();
                        if (r != null)
                        {
                            r.notifyDataSetChanged();
                        }
                    }
                }
                return true;
            }
            // Deletes the cached copy, directly when the cache service is bound or through a
            // DELETE intent when it is not.
            case 19:
            {
                if (playlist != null)
                {
                    AudioItem track = playlist.getItem(index);
                    if (track != null)
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.deleteCached(track.uri);
                        }
                        else
                        {
                            i = new Intent(
                                "com.mivorio.dev889531.app1024753.AudioCache.action.DELETE",
                                null, getApplicationContext(), AudioCacheService.class);
                            i.putExtra(
                                "com.mivorio.dev889531.app1024753.extra.FROM_URI", track.uri);
                            startService(i);
                        }
                    }
                }
                return true;
            }
            default:
                return super.onContextItemSelected(item);
        }
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        // Each entry uses the action as its group and the row as its item id, which
        // onContextItemSelected reads back. An invalid row adds no entries; a null item gets a
        // generic header and no track-info entry.
        if (playlist != null && playlist.isValidIndex(position))
        {
            AudioItem item = playlist.getItem(position);
            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry appears only when hasTelephony() returns true. setAsRingtone
            // applies the same test before a ringtone is set.
            if (ringtoneEnabled)
            {
                if (hasTelephony())
                {
                    menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
                }
            }
            if (notificationEnabled)
            {
                menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled)
            {
                menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled)
            {
                menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected boolean isParentReachable()
    {
        // The parent is reachable only when the "material" theme is enabled.
        return themeHelper.isThemeEnabled(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdHelper.load(this, layout);
    }

    @Override
    protected Dialog onCreateDialog(int dialogId)
    {
        // Builds the two managed dialogs. The activity caches each one until removeDialog drops
        // it, and onPrepareDialog fills them each time they are shown.
        switch (dialogId)
        {
            case DIALOG_GETTING_TRACK_INFO:
            {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(
                    getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the running loader and clears the fetch
                // state. removeDialog makes the next fetch build a fresh dialog.
                progressDialog.setOnCancelListener(
                    new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialogInterface)
                        {
                            if (trackInfoTask != null)
                            {
                                trackInfoTask.cancel(true);
                                clearTrackInfoTask();
                                clearGettingTrackInfo();
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                            }
                        }
                    });
                return progressDialog;
            }
            case DIALOG_TRACK_INFO:
            {
                // The view is kept in a field because onPrepareDialog fills it and
                // onSaveInstanceState reads its scroll offset.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton)
                        {
                            // The OK button and a cancel both clear showingTrackInfo, so a later
                            // save does not reopen the dialog.
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialogInterface)
                        {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
            }
            default:
                return super.onCreateDialog(dialogId);
        }
    }

    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog)
    {
        super.onPrepareDialog(dialogId, dialog);
        switch (dialogId)
        {
            case DIALOG_GETTING_TRACK_INFO:
            {
                // Starts the loader for the track being fetched. Without a track, the progress
                // dialog is removed through a posted runnable, so a dialog brought back after
                // recreation does not spin forever.
                final AudioItem track = gettingTrackInfo;
                if (track != null)
                {
                    if (track.type.isLiveStream())
                    {
                        // A live stream whose URL has not failed before gets an ArtworkLoader. A
                        // stream marked bad goes straight to the info dialog with empty metadata.
                        if (isNewHtml(track.uri))
                        {
                            gettingTrackInfo = track;

                            ArtworkLoader.LoadListener listener = new ArtworkLoader.LoadListener()
                            {
                                @Override
                                public void onLoaded(StreamMetadata result)
                                {
                                    showTrackInfo(track, result);
                                }

                                @Override
                                public void onError(String url, int code)
                                {
                                    // Error codes -1 and -3 mark this URL as bad, and later
                                    // requests for it skip the loader. An error does not close the
                                    // progress dialog.
                                    if (code == -1 || code == -3) lastBadHtml = url;
                                }
                            };

                            ArtworkLoader task = new ArtworkLoader(listener);
                            trackInfoTask = task;
                            task.execute(track.uri);
                        }
                        else
                        {
                            // Status page failed for this stream before
                            showTrackInfo(track, StreamMetadata.empty());
                        }
                    }
                    else
                    {
                        gettingTrackInfo = track;
                        // Listener for file tracks. Its result is posted to the main thread, where
                        // the progress dialog is swapped for the info dialog.
                        InfoListener listener = new InfoListener()
                        {
                            @Override
                            public void onTrackInfo(final TrackInfo metadata)
                            {
                                clearTrackInfoTask();
                                clearGettingTrackInfo();
                                if (handler != null)
                                {
                                    handler.post(new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            removeDialog(DIALOG_GETTING_TRACK_INFO);

                                            // The file's own title is used when present; otherwise
                                            // the playlist title is used.
                                            trackInfoTitle = metadata.title != null && metadata.title.length() > 0
                                                ? metadata.title
                                                : track.title;
                                            trackInfoAlbum = metadata.album;
                                            trackInfoArtist = metadata.artist;
                                            trackInfoYear = metadata.year;
                                            trackInfoShoutcast = "";
                                            trackInfoDescription = track.description;

                                            resetTrackInfoScroll();
                                            showingTrackInfo = true;
                                            showDialog(DIALOG_TRACK_INFO);
                                        }
                                    });
                                }
                            }

                        };
                        // Asset tracks are read from the APK. The playlist folder is put in front,
                        // so folder "f" and URI "a.mp3" open "f/a.mp3".
                        if (track.isAsset())
                        {
                            MetadataLoadTask task = new MetadataLoadTask(listener);
                            trackInfoTask = task;

                            try
                            {
                                String fileName = track.uri;
                                String folder = (playlist != null) ? playlist.folder : null;
                                if (folder != null && !"".equals(folder))
                                {
                                    fileName = folder + "/" + fileName;
                                }
                                task.execute(new AssetFileDescriptor[]{ getAssets().openFd(fileName) });
                            }
                            catch (IOException e)
                            {
                                // An asset that cannot be opened still shows the info dialog,
                                // using only the playlist item's fields.
                                e.printStackTrace();
                                trackInfoTask = null;
                                clearGettingTrackInfo();
                                if (handler != null)
                                {
                                    handler.post(new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                                            setTrackInfo(track, null);
                                            resetTrackInfoScroll();
                                            showingTrackInfo = true;
                                            showDialog(DIALOG_TRACK_INFO);
                                        }
                                    });
                                }
                            }
                        }
                        else
                        {
                            // Tracks that are not assets are read from their URI by
                            // NowPlayingLoader.
                            NowPlayingLoader task = new NowPlayingLoader(listener);
                            trackInfoTask = task;
                            task.execute(track.uri);
                        }
                    }
                }
                else if (handler != null)
                {
                    handler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    });
                }
            }
            break;
            case DIALOG_TRACK_INFO:
            {
                // The dialog is filled only while showingTrackInfo is set. Each section's heading,
                // line and text show together when the field has text and hide together when it is
                // empty.
                if (showingTrackInfo && trackInfoView != null)
                {
                    TextView titleTextView = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (titleTextView != null)
                    {
                        // An empty or missing title shows the track_has_no_title string.
                        titleTextView.setText(trackInfoTitle == null || trackInfoTitle.length() == 0
                            ? getString(R.string.track_has_no_title)
                            : trackInfoTitle);
                    }

                    // Artist
                    View headerView = trackInfoView.findViewById(R.id.artist_heading);
                    View lineView = trackInfoView.findViewById(R.id.artist_line);
                    TextView textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    // Artist, album and year come only from file metadata. setTrackInfo blanks
                    // them for streams, so these sections hide there.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                    {
                        if (headerView != null)
                        {
                            headerView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null)
                        {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null)
                        {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (headerView != null)
                        {
                            headerView.setVisibility(View.GONE);
                        }
                        if (lineView != null)
                        {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null)
                        {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    // Album
                    headerView = trackInfoView.findViewById(R.id.album_heading);
                    lineView = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                    {
                        if (headerView != null)
                        {
                            headerView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null)
                        {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null)
                        {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (headerView != null)
                        {
                            headerView.setVisibility(View.GONE);
                        }
                        if (lineView != null)
                        {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null)
                        {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    // Year
                    headerView = trackInfoView.findViewById(R.id.year_heading);
                    lineView = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0)
                    {
                        if (headerView != null)
                        {
                            headerView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null)
                        {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null)
                        {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (headerView != null)
                        {
                            headerView.setVisibility(View.GONE);
                        }
                        if (lineView != null)
                        {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null)
                        {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    // Shoutcast
                    headerView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    // The station statistics built in setTrackInfo go here. File tracks set an
                    // empty string, so this section appears only for streams.
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                    {
                        if (headerView != null)
                        {
                            headerView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null)
                        {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null)
                        {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (headerView != null)
                        {
                            headerView.setVisibility(View.GONE);
                        }
                        if (lineView != null)
                        {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null)
                        {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    // Description
                    headerView = trackInfoView.findViewById(R.id.description_heading);
                    lineView = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                    {
                        if (headerView != null)
                        {
                            headerView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null)
                        {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null)
                        {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            // The saved scroll offset is applied after layout through post, and
                            // only when a description exists.
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null)
                            {
                                scrollView.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        if (headerView != null)
                        {
                            headerView.setVisibility(View.GONE);
                        }
                        if (lineView != null)
                        {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null)
                        {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
            }
            break;
            default:
                break;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        // With the share icon on, share is pinned to the toolbar with its icon; otherwise it is
        // removed from the menu.
        if (shareIconEnabled)
        {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null)
                {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }
        // refreshItem is captured only when refreshing is offered, and a spinner requested earlier
        // starts now. Otherwise the item is removed and the field nulled, so showRefreshProgress
        // keeps waiting for the flag.
        if (needRefreshAction)
        {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
            {
                showRefreshProgress();
            }
        }
        else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The three-argument base call finishes the menu setup.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onClick(View view)
    {
        if (view != null)
        {
            int id = view.getId();
            Intent i;
            // Play hands this screen's playlist to the service first and then plays its current
            // index, or 0 when there is no playlist.
            if (id == R.id.play)
            {
                if (audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    i = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());
                    i.putExtra("com.mivorio.dev889531.app1024753.extra.TRACK_INDEX",
                        playlist != null
                            ? playlist.getCurrentIndex() : 0);
                    i.putExtra("com.mivorio.dev889531.app1024753.extra.PLAYER_TYPE", 3);
                    startService(i);

                    String eventKey = getEventKey();
                    String activity = getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause)
            {
                // Pause and stop send their actions whenever the service is bound, without
                // checking which playlist it plays.
                if (audioService != null)
                {
                    i = new Intent(audioService.getPauseAction(),
                        null, this, audioService.getClass());
                    startService(i);
                }
            }
            else if (id == R.id.stop)
            {
                if (audioService != null)
                {
                    i = new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass());
                    startService(i);
                }
            }
            else if (id == R.id.prev)
            {
                // While this playlist plays, previous goes to the service as a rewind. Otherwise
                // only the local current index moves back and the list is redrawn.
                if (isPlayingPlaylist())
                {
                    i = new Intent(audioService.getRewindAction(),
                        null, this, audioService.getClass());
                    startService(i);
                }
                else if (playlist != null)
                {
                    playlist.previous();
                    RecyclerView.Adapter r = recyclerView.getAdapter();
                    if (r != null)
                    {
                        r.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(Radio262722.this,
                        R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next)
            {
                // Next mirrors previous: a skip to the service while playing, or a manual advance
                // of the local index.
                if (isPlayingPlaylist())
                {
                    i = new Intent(audioService.getSkipAction(),
                        null, this, audioService.getClass());
                    startService(i);
                }
                else if (playlist != null)
                {
                    playlist.next(Playlist.TrackAdvance.MANUAL);
                    RecyclerView.Adapter r = recyclerView.getAdapter();
                    if (r != null)
                    {
                        r.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(Radio262722.this,
                        R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle)
            {
                Playlist.ShuffleMode mode = getShuffleMode();

                // Any mode other than SEQUENTIAL switches back to SEQUENTIAL, so the toggle always
                // lands on one of the two modes.
                if (mode == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat)
            {
                // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF. With no
                // playlist it starts from OFF, so the first tap sets ONE_TRACK.
                Playlist.RepeatMode mode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;

                switch (mode)
                {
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
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Shuffle items also pass to the base class. The repeat items go there only when there is
        // no playlist to change.
        boolean result = true;
        switch (item.getItemId())
        {
            case R.id.shuffle_mode_on:
            {
                setShuffleMode(
                    Playlist.ShuffleMode.SHUFFLE, null);
                result = super.onOptionsItemSelected(item);
            }
            break;
            case R.id.shuffle_mode_off:
            {
                setShuffleMode(
                    Playlist.ShuffleMode.SEQUENTIAL, null);
                result = super.onOptionsItemSelected(item);
            }
            break;
            case R.id.repeat_mode_all:
            {
                if (playlist != null)
                {
                    setRepeatMode(
                        Playlist.RepeatMode.ALL_TRACKS, null);
                }
                else
                {
                    result = super.onOptionsItemSelected(item);
                }
            }
            break;
            case R.id.repeat_mode_single:
            {
                if (playlist != null)
                {
                    setRepeatMode(
                        Playlist.RepeatMode.ONE_TRACK, null);
                }
                else
                {
                    result = super.onOptionsItemSelected(item);
                }
            }
            break;
            case R.id.repeat_mode_off:
            {
                if (playlist != null)
                {
                    setRepeatMode(
                        Playlist.RepeatMode.OFF, null);
                }
                else
                {
                    result = super.onOptionsItemSelected(item);
                }
            }
            break;
            // This always shows the no-current-track toast.
            case R.id.goto_current_track:
            {
                Toast.makeText(Radio262722.this,
                    R.string.no_current_track, Toast.LENGTH_LONG).show();
            }
            break;
            case R.id.stop:
            {
                if (audioService != null)
                {
                    Intent stop = new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass());
                    startService(stop);
                }
            }
            break;
            case R.id.share:
            {
                // The service's now-playing text is used first when it has a track, plus the URI
                // of a remote current item. Otherwise the playlist's current item is used, and
                // finally the app name.
                String extra = "";
                if (audioService != null && audioService.hasTrack())
                {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 &&
                        !title.equals(getString(R.string.no_track)))
                    {
                        extra = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote())
                    {
                        if (extra.length() > 0)
                        {
                            extra += " ";
                        }
                        extra += currentItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    extra = nowPlayingText(playlist.getCurrentItem());
                }

                // An empty text falls back to listening_to with the app name, so the share text is
                // never blank.
                if (extra.length() == 0)
                {
                    extra = getString(R.string.listening_to,
                        AppName.getName(this, appNameId));
                }

                Intent i = new Intent(Intent.ACTION_SEND);
                i.setType("text/plain");
                i.putExtra(Intent.EXTRA_TEXT, extra);
                startActivity(i);
            }
            break;
            case R.id.refresh:
            {
                // The scroll position is saved first, so the rebuilt list returns to the same row.
                saveListState();
                expandPlaylist();
                String eventKey = getEventKey();
                String activity = getActivityTitleForAnalytics();
            }
            break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    private void saveListState()
    {
        if (layoutManager != null)
        {
            // Stores the first fully visible row, or 0 when none is fully visible, under
            // listIndex; refreshPlaylistView reads it. With a playlist, its player state name and
            // current index are saved too, so playerState must not be null then.
            int currentlyVisibleAppRowIx = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (currentlyVisibleAppRowIx == -1)
            {
                currentlyVisibleAppRowIx = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor e = prefs.edit();
                if (e != null)
                {
                    e.putInt("listIndex", currentlyVisibleAppRowIx);
                    if (playlist != null)
                    {
                        e.putString("playerState", playlist.playerState.name());
                        e.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    e.commit();
                }
            }
        }
    }

    @Override
    protected void onDestroy()
    {
        // The info loader is cancelled and the fetch state cleared, so no callback reopens a
        // dialog for a destroyed activity.
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        clearGettingTrackInfo();
        // The service reference is dropped here; the unbinding itself happens in onStop.
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        // The stream mode is read again on every start, so a changed preference takes effect on
        // return.
        playbackMode = PodcastPreferences.getStreamMode(this);

        // The player is bound only when it is neither bound nor being bound, with the START action
        // and player type 3. onServiceConnected then reconciles the playlists.
        if (!serviceBound && !bindingPending)
        {
            bindingPending = true;
            Intent localIntent = new Intent("com.mivorio.dev889531.app1024753.audio.action.START",
                null, this, AudioService.class);
            localIntent.putExtra("com.mivorio.dev889531.app1024753.extra.PLAYER_TYPE", 3);
            bindService(localIntent, playbackConnection,
                Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound on every start where it is not bound yet. onStop always
        // unbinds it.
        if (!cacheBound)
        {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection,
                Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only while its field is null. onStop unregisters
        // it and nulls the field, so repeated starts do not register it twice.
        if (audioServiceReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter(
                "com.mivorio.dev889531.app1024753.broadcast.STATE_CHANGED");
            intentFilter.addAction(
                "com.mivorio.dev889531.app1024753.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction(
                "com.mivorio.dev889531.app1024753.broadcast.POSITION_CHANGED");
            intentFilter.addAction(
                "com.mivorio.dev889531.app1024753.broadcast.TRACK_CHANGED");
            intentFilter.addAction(
                "com.mivorio.dev889531.app1024753.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (setRingtoneReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter(
                "com.mivorio.dev889531.app1024753.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction(
                "com.mivorio.dev889531.app1024753.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
            {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        if (playlistManagerReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter(
                "com.mivorio.dev889531.app1024753.Radio262722.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction(
                "com.mivorio.dev889531.app1024753.Radio262722.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction(
                "com.mivorio.dev889531.app1024753.Radio262722.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction(
                "com.mivorio.dev889531.app1024753.Radio262722.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction(
                "com.mivorio.dev889531.app1024753.Radio262722.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
            {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        if (audioCacheServiceReceiver == null)
        {
            IntentFilter intentFilter = AudioCacheService.newBroadcastFilter();
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            localBroadcastManager.registerReceiver(audioCacheServiceReceiver, intentFilter);
        }

        // The controls are refreshed at once if the service is already bound; otherwise
        // onServiceConnected does it.
        updatePlaybackUi();
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // An expandable playlist is saved when the screen stops, unless the manager is already
        // saving.
        if (playlistExpandable && !Radio262722_PlaylistManager.isSaving(this))
        {
            savePlaylist();
        }

        // The sync task is cancelled so it does not touch the list after the screen stops.
        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // The player is unbound only if a bind was made, since bindingPending stays true after
        // connecting.
        if (bindingPending)
        {
            unbindService(playbackConnection);
            serviceBound = false;
            bindingPending = false;
        }
        // onStart binds the cache service every time, so it is unbound even before it connects.
        unbindService(cacheConnection);
        cacheBound = false;
        if (audioServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        if (audioCacheServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }
        // Cached views are dropped so they are looked up again on the next start. The spinner is
        // hidden, since the receivers are gone and cannot hide it later.
        trackTitleView = null;
        seekBar = null;
        hideRefreshProgress();
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Only expandable playlists react on restart. The manager's last status decides: EXPANDED
        // expands again, and SAVED loads the saved file with a one-day max age.
        if (playlistExpandable)
        {
            AdHelper.refresh();
            PlaylistStatus status = Radio262722_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }
}

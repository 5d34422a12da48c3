/*
 * Shows a radio playlist in a list, drives playback through a bound AudioService and tracks
 * download state through a bound AudioCacheService. The playlist either comes from resource arrays
 * in onCreate or is loaded and expanded by Radio262725_PlaylistManager, which receives requests by
 * startService and answers with local broadcasts that PlaylistManagerReceiver turns into a new
 * playlist, a service update and a list refresh. onStart binds both services and registers four
 * local receivers, and onStop saves the playlist, unbinds and unregisters them, so UI updates only
 * arrive between those two calls. The playlist field, the audioService reference and the pending
 * permission fields are shared state that the menus, receivers, dialogs and permission callbacks
 * all read and change. Context menu entries carry the row index as item id and the action as group
 * id, which onContextItemSelected decodes.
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
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Acts as its own listener for the control buttons (onClick) and for list row clicks and per-row
 * context menus from AudioListAdapter.
 */
public class Radio262725 extends MivorioActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener
{
    /**
     * RecyclerView
     */

    protected RecyclerView       recyclerView;
    /**
     * Kept so savePlaybackState can record the first fully visible row and refreshPlaylistView can
     * scroll back to it.
     */
    protected LinearLayoutManager layoutManager;

    /**
     * Playlist support
     */

    private static final int          DIALOG_TRACK_INFO = 2;
    /**
     * Ids for the framework's managed dialogs: the track info dialog, and the progress dialog
     * shown while that info is fetched.
     */
    private static final int          DIALOG_GETTING_TRACK_INFO = 3;

    private static boolean            ready         = true;
    /**
     * Shared by every instance of this activity; isParentReachable asks it whether the "material"
     * theme is on.
     */
    private static MivorioActivity.ThemeHelper activityHelper = new MivorioActivity.ThemeHelper();
    /**
     * Each receiver field is non-null only while registered: onStart creates and registers it when
     * null, and onStop unregisters and nulls it, so a second onStart without onStop never
     * registers twice.
     */
    private        AudioServiceReceiver audioReceiver = null;
    private AudioService          audioService;
    /**
     * Set by playerConnection once the binder arrives and cleared on disconnect or in onStop;
     * playTrack uses it to decide whether it must bind again.
     */
    private boolean               serviceBound = false;
    private AudioCacheService audioCacheService;
    private boolean               cacheBound;
    /**
     * The activity's own copy of the playlist; replaced on PLAYLIST_LOADED or PLAYLIST_EXPANDED,
     * and swapped for the service's instance when the service already plays a matching playlist.
     */
    private Playlist              playlist;
    private SetRingtoneReceiver ringtoneReceiver = null;
    private PlaylistManagerReceiver playlistReceiver = null;
    private AudioCacheServiceReceiver audioCacheServiceReceiver = null;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * True when the resource arrays describe a playlist that must go through the playlist manager;
     * it picks load versus build in onCreate, the status check in onRestart and the save in
     * onStop, and is kept across recreation.
     */
    private boolean               playlistExpandable;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
     */
    private boolean configChanging;
    /**
     * True from the moment showTrackInfo opens the info dialog until it is dismissed or cancelled;
     * saved and restored so a recreated activity knows the dialog was up.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    /**
     * Vertical scroll offset of the info dialog's scroll view, captured in onSaveInstanceState and
     * reapplied by onPrepareDialog after layout.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings are written by showTrackInfo, read by onPrepareDialog to fill the
     * dialog and carried through the saved instance state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched; parcelled in onSaveInstanceState, and a restored
     * non-null value makes onCreate load the playlist with a maximum age of 0.
     */
    AudioItem pendingTrackItem;
    /**
     * The running loader for the track info request, cancelled when the progress dialog is
     * cancelled or the activity is destroyed.
     */
    TrackInfoTask pendingInfoTask;
    /**
     * Stream address compared by isNewBadHtml; a matching live item skips the artwork loader and
     * shows basic info. Declared volatile so a write on another thread is seen by the UI thread.
     */
    volatile String lastBadHtml;
    /**
     * Whether onCreateOptionsMenu keeps the Refresh item; set only when the playlist is
     * expandable.
     */
    private boolean needRefreshAction;
    /**
     * Set when the Refresh animation is asked for before the menu item exists; onCreateOptionsMenu
     * replays it and the flag survives recreation.
     */
    private boolean progressActionPending;
    /**
     * Held so showRefreshAction and hideRefreshAction can expand or collapse its action view; null
     * whenever the item was removed or the menu is not built yet.
     */
    private MenuItem refreshMenuItem;
    /**
     * Found lazily by setCurrentTimeText; the blink timer and progressUpdater read it and skip or
     * fail their work while it is null.
     */
    private TextView currentTimeView;
    /**
     * The control buttons are looked up once and cached; onCreate and updatePlayPauseButtons both
     * look them up again only when still null.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Ensures storage write permission before setting a sound. The type is 1, 2 or 3 for ringtone,
     * notification or alarm, the same numbers as the context menu groups. The type and row are
     * stored first because the answer to a permission request arrives later in
     * onRequestPermissionsResult, which reads them back. When permission is already held,
     * setRingtone runs at once and both fields return to -1.
     */
    private void requestRingtonePermission(final int type, int itemIndex)
    {
        // Bookkeeping
        permissionRequestCode = type;
        pendingItemIndex = itemIndex;

        // Check if permission already granted.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // After the user has refused once, the request is explained in an OK/Cancel dialog and
            // only re-issued when OK is pressed.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                // Explain why we need this and ask again.
                int id = R.string.file_save_permission_request;
                showChoiceDialog(getString(id),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // permissionRequestCode still equals type here, so the request
                                    // code maps back to the sound kind in
                                    // onRequestPermissionsResult.
                                    ActivityCompat.requestPermissions(Radio262725.this,
                                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                            permissionRequestCode);
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    // Request was canceled
                                    permissionRequestCode = -1;
                                    // Clearing both fields to -1 marks that no ringtone request is
                                    // pending, so a later settings result does not resume it.
                                    pendingItemIndex = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        public void onCancel(DialogInterface dialog) {
                            // Request was canceled
                            permissionRequestCode = -1;
                            // Back or a touch outside the dialog cancels it without any button
                            // click, so this listener clears the same state as Cancel.
                            pendingItemIndex = -1;
                        }
                    }
                );
            } else {
                // Asks directly, using the type as the request code; the stored fields stay set
                // until onRequestPermissionsResult resets them.
                ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    type);
            }
            // Returns without setting anything; the work continues only in the permission result
            // callback.
            return;
        }

        // We already have permission to write to storage.
        switch (type)
        {
            // Each type maps to a RingtoneManager constant; any other type sets nothing but still
            // clears the pending fields below.
            case 1:
                setRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
                break;
        }

        // Now that we're done, reset defaults
        permissionRequestCode = -1;
        // Reset after the synchronous path so a leftover index cannot be reused by a later result.
        pendingItemIndex = -1;
    }

    /**
     * Returns true on releases before API 23, where Settings.System.canWrite does not exist and no
     * runtime check is made.
     */
    private boolean canWriteSettings()
    {
        boolean canWrite = true;
        // From API 23 the app must hold the special write-settings access, which the user grants
        // in system settings.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * Stores the request like requestRingtonePermission, then offers to open the system
     * write-settings screen. The flow resumes in onActivityResult with request code 50, which
     * checks access again and, if granted, calls requestRingtonePermission with the stored type
     * and row.
     */
    private void requestWriteSettingsPermission(final int type, int itemIndex)
    {
        // Bookkeeping
        permissionRequestCode = type;
        pendingItemIndex = itemIndex;

        // Request permission
        String msg = getString(R.string.write_settings_permission_request);
        showChoiceDialog(msg,
            new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            // The data URI names this app's package so the settings page opens for
                            // this app.
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.mivorio.dev889531.app1024753"));
                            // Request code 50 is the value onActivityResult tests for.
                            startActivityForResult(intent, 50);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            // Request was canceled
                            permissionRequestCode = -1;
                            pendingItemIndex = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                    // Request was canceled
                    permissionRequestCode = -1;
                    pendingItemIndex = -1;
                }
            }
        );
    }

    /**
     * One OK/Cancel dialog shared by both permission flows; the same click listener gets both
     * buttons and tells them apart by the which argument, and cancelListener covers dismissal
     * without a button.
     */
    private void showChoiceDialog(String message,
                                  DialogInterface.OnClickListener listener,
                                  DialogInterface.OnCancelListener cancelListener)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // setOnCancelListener is needed because cancelling by Back or outside touch does not call
        // the click listener.
        AlertDialog dialog = builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create();
        dialog.show();
    }

    /**
     * Builds the text used for sharing. With a title, non-empty artist, album and year are
     * appended in parentheses in that order, separated by commas. Example: title Song, artist A,
     * no album, year 1999 gives Song (A, 1999). Remote items then get a space and their uri.
     * Without a title only the uri is used. The result always goes through the listening_to format
     * string, with an empty argument for a null item.
     */
    private String buildNowPlayingText(AudioItem audioItem)
    {
        String nowPlayingText = "";
        if (audioItem != null)
        {
            nowPlayingText = audioItem.title;

            // The metadata block is only added when a title exists; a title-less item falls to the
            // uri branch instead.
            if (nowPlayingText != null && nowPlayingText.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                // The three nested branches place commas only between present parts, so album and
                // year alone give Song (Album, 1999) and year alone gives Song (1999).
                if (hasArtist || hasAlbum || hasYear) {
                    nowPlayingText = nowPlayingText + " (";
                    if (hasArtist) {
                        nowPlayingText = nowPlayingText + artist;
                        if (hasAlbum) {
                            nowPlayingText = nowPlayingText + ", " + album;
                        }
                        if (hasYear) {
                            nowPlayingText = nowPlayingText + ", " + year;
                        }
                    } else {
                        if (hasAlbum) {
                            nowPlayingText = nowPlayingText + album;
                            if (hasYear) {
                                nowPlayingText = nowPlayingText + ", " + year;
                            }
                        } else {
                            if (hasYear) {
                                nowPlayingText = nowPlayingText + year;
                            }
                        }
                    }
                    nowPlayingText = nowPlayingText + ")";
                }
                // For remote items the address follows the text, so the shared message carries a
                // playable link.
                if (audioItem.isRemote()) {
                    if (nowPlayingText.length() > 0) {
                        nowPlayingText += " ";
                    }
                    nowPlayingText += audioItem.uri;
                }
            } else {
                // A null or empty uri is replaced by an empty string before formatting.
                nowPlayingText = audioItem.uri;
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = "";
                }
            }
        }
        // Wraps the text in the localized listening_to template.
        nowPlayingText = getString(R.string.listening_to, nowPlayingText);
        return nowPlayingText;
    }

    /**
     * True for a non-null address that differs from lastBadHtml; a null address is never new. It
     * only compares and does not record the address.
     */
    private boolean isNewBadHtml(String html)
    {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * False when the cache service is not bound or the path is null or empty; otherwise the path
     * is resolved through the cache service and checked on disk. CacheSyncTask calls it from its
     * worker thread.
     */
    private boolean cachedFileExists(String path)
    {
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getCachePath(path)).exists();
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist. The answer comes back as
     * a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the latter makes
     * PlaylistManagerReceiver expand the playlist instead.
     */
    private void loadPlaylistWithMaxAge(long maxAgeMillis)
    {
        // Load playlist now
        Intent intent = new Intent("com.mivorio.dev889531.app1024753.Radio262725.PlaylistManager.action.LOAD", null,
                this, Radio262725_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev889531.app1024753.PlaylistManager.extra.FILENAME", "Radio262725_playlist.json");
        // onCreate passes 0 when track info state was restored and 86,400,000 (24 × 60 × 60 ×
        // 1000) otherwise; onRestart passes the 24-hour value.
        intent.putExtra("com.mivorio.dev889531.app1024753.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Yields "radio_event" from the lower-cased prefix.
     */
    private static String getEventName()
    {
        String event = "Radio".toLowerCase() + "_event";
        return event;
    }

    /**
     * Starts a playlist expansion in the manager service and turns on the Refresh animation. The
     * playlist description goes through the static setCurrentPlaylist before the service starts,
     * since the intent itself carries only resource ids and file settings. The animation stops
     * when PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.mivorio.dev889531.app1024753.Radio262725.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio262725_PlaylistManager.class);
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.path = "Radio262725/radio_playlist_1024753_889531_262725";
        playlistExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
        // Uses the stored shuffle preference when one exists, so a refresh keeps the user's
        // choice.
        playlistExpander.shuffleMode = getPlaylistMode();
        playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
        playlistExpander.id = getClass().getName();
        // Handed over before startService so the manager already holds the description when it
        // handles the EXPAND intent.
        Radio262725_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
        intent.putExtra("com.mivorio.dev889531.app1024753.PlaylistManager.extra.FILES_RES_ID", R.array.Radio262725_track_files);
        intent.putExtra("com.mivorio.dev889531.app1024753.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio262725_track_titles );
        intent.putExtra("com.mivorio.dev889531.app1024753.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio262725_track_descriptions);
        intent.putExtra("com.mivorio.dev889531.app1024753.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio262725_track_types);
        intent.putExtra("com.mivorio.dev889531.app1024753.PlaylistManager.extra.FILENAME", "Radio262725_playlist.json");
        // Asks the manager to also write the expanded playlist to the same JSON file the load path
        // reads.
        intent.putExtra("com.mivorio.dev889531.app1024753.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // Called after startService; if the menu is not built yet this only sets the pending flag.
        showRefreshAction();
    }

    /**
     * Runs when AudioService binds. It keeps the service reference, refreshes the controls and
     * starts the pause blink if this playlist is paused. Then it reconciles playlists: a service
     * with no or an empty playlist gets this one, a matching one replaces the activity's copy so
     * both share one instance, and any other playlist is left alone. Last it consumes a pending
     * auto-play request from the launch intent.
     */
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            // The service comes from the binder's reference and may be null; the code below checks
            // audioService for null before each use.
            audioService = (AudioService) binder.reference.get();
            serviceBound = true;

            getAutoPlayAfterLoading();
            updatePlaybackUi();
            // A paused track shows by blinking the elapsed time.
            if (audioService != null && isPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist existingPlaylist = audioService.getPlaylist();
                // With no playlist in the service, this one is installed; setAutoStart receives
                // false from getAutoPlayFirstTrackAfterLoading.
                if (existingPlaylist == null || existingPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(getAutoPlayFirstTrackAfterLoading());
                } else if (playlist.matches(existingPlaylist)) {
                    playlist = existingPlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoStart(getAutoPlayFirstTrackAfterLoading());
                    getAutoPlayFirstTrackAfterLoading();
                    AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(existingPlaylist);
                    }
                }
                getAutoPlayFirstTrackAfterLoading();
                // autoPlayTrack comes from the launch intent; it is reset to -1 after use so a
                // later reconnect does not replay the track.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    // With no explicit track, a pending auto-play starts the first row.
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        // Only the flag is cleared; the audioService reference stays set until onDestroy.
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    /**
     * Runs when AudioCacheService binds: it points the service at the shared cache file, hands it
     * the per-activity file through mergeAndDelete, then starts a fresh CacheSyncTask to reconcile
     * row states with storage.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.reference.get();
            cacheBound = true;

            // Switch to new format
            audioCacheService.switchFile("audio_cache.dat");
            // Called after switchFile, so the per-activity file is merged into the shared one that
            // is now active.
            audioCacheService.mergeAndDelete("Radio262725_cache.dat");
            // Cancelling the old task first keeps only one sync writing cache state at a time.
            if (cacheSyncTask != null) {
                cacheSyncTask.cancel(true);
            }
            cacheSyncTask = new CacheSyncTask();
            // The task reads playlist and service fields through this reference from its worker
            // thread, so it must be set before execute.
            cacheSyncTask.activity = Radio262725.this;
            cacheSyncTask.execute();
            getAutoPlayFirstTrackAfterLoading();
        }

        public void onServiceDisconnected(ComponentName className)
        {
            cacheBound = false;
            // cacheApi is cleared here; audioCacheService keeps its last value.
            cacheApi = null;
            getAutoPlayFirstTrackAfterLoading();
        }
    };

    /**
     * True only when the service is bound, a playlist exists and it matches the service's
     * playlist; receivers and UI updates use it to ignore playback of other playlists.
     */
    private boolean isPlaylistPlaying()
    {
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }


    /**
     * Dialog support
     */

    private int permissionRequestCode = -1;
    /**
     * -1 means no pending request; otherwise permissionRequestCode holds type 1, 2 or 3 and
     * pendingItemIndex the playlist row waiting for permission.
     */
    private int pendingItemIndex = -1;


    /**
     * Behavior configuration
     */

    private boolean ringtoneEnabled = false;
    /**
     * These flags decide which entries onCreateItemContextMenu adds and which groups
     * onContextItemSelected acts on; with these values only sharing and track info appear among
     * the added entries.
     */
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * Fixed behavior switches returning constants; several call sites invoke them without using
     * the result.
     */
    private static boolean getAutoPlayAfterLoading()
    {
        return true;
    }

    /**
     * Always false, so every setAutoStart call that takes this value disables auto-start.
     */
    private static boolean getAutoPlayFirstTrackAfterLoading()
    {
        return false;
    }

    private static boolean isPodcastPlayer()
    {
        return false;
    }

    private static boolean loadLastTrackAfterLoading()
    {
        return true;
    }


    /**
     * Activity state
     */

    private boolean bindRequested = false;
    /**
     * One toast is reused so a new message replaces the text of the one showing instead of queuing
     * another.
     */
    private Toast toast = null;
    /**
     * Display rotation captured in onCreate; -1 until then or when no display is returned.
     */
    private int rotation = -1;
    /**
     * Track index from the launch intent's AutoPlayTrack extra, -1 when none; consumed by
     * playerConnection or refreshPlaylistView, whichever finds both playlist and service first.
     */
    private int autoPlayTrack = -1;
    /**
     * Request to start the first track; reset to false in onCreate and after each auto-play
     * attempt.
     */
    private boolean autoPlayPending;

    /**
     * Ignores null or empty messages; otherwise creates the shared toast once and shows the new
     * text.
     */
    private void showToast(String message)
    {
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
     * Background update
     */

    private final Handler uiHandler = new Handler();


    /**
     * Audio list
     */

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }


    /**
     * Base class overrides
     */

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Radio262725_activity_title);
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        // Up navigation to a parent is offered only when the helper reports the "material" theme
        // as enabled.
        return activityHelper.isThemeEnabled(this, "material");
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Candidate parent activities come from the activity_000_classes string array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }


    /**
     * Options menu
     */

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflates the radio menu, then removes or adjusts items from current state. The Refresh
        // item is kept only when needRefreshAction is set, and its reference is stored so a later
        // or earlier expansion can animate it.
        MenuInflater inflater = getMenuInflater();

        // Add the playlist options
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // Only show the 'Share' option if enabled
        if (shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                // Share is forced into the toolbar as an action with the share icon.
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // Only show the 'Refresh' option if the playlist can be expanded
        if (needRefreshAction) {
            // Stored so showRefreshAction and hideRefreshAction can reach the action view.
            refreshMenuItem = menu.findItem(R.id.refresh);
            // An expansion that started before the menu existed begins animating now.
            if (progressActionPending) {
                showRefreshAction();
            }
        } else {
            // Cleared so show and hide calls do not touch a removed item and instead only set the
            // pending flag.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Let superclass sort out the details
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles Share, playback and refresh items. Items left unhandled, including both shuffle
     * choices, fall through to the superclass, whose answer becomes the result.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem)
    {
        boolean handled;
        // The repeat items need a playlist; without one they fall through to the superclass as
        // well.
        switch (menuItem.getItemId()) {
            case R.id.share:
                String shareText = "";
                // Share text comes from the service when it has a track: its now-playing text in
                // the listening_to template, unless that text equals the no_track placeholder,
                // plus the uri for remote items. Otherwise the playlist's current item is
                // formatted by buildNowPlayingText.
                if (audioService != null && audioService.hasTrack())
                {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, title);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += audioItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    // Not currently playing - use 'now playing' from playlist
                    shareText = buildNowPlayingText(playlist.getCurrentItem());
                }
                // Falls back to a message naming the app when no track text could be built.
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, AppName.getName(this, appNameId));
                }
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(sendIntent);
                handled = true;
                break;
            case R.id.goto_current_track:
                // This item only reports that there is no current track.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                // The mode is stored without a toast, and the item still goes to the superclass.
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    // Stop is sent as a service intent built from the service's own stop action
                    // and class rather than as a direct method call.
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
            case R.id.refresh:
                // The list position is saved before expanding so the refreshed list can return to
                // it.
                savePlaybackState();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        // Returns the superclass result for unhandled items, true otherwise.
        if (!handled) {
            // Check the superclass for any options to handle
            if (super.onOptionsItemSelected(menuItem)) {
                return true;
            } else {
                return false;
            }
        }
        return true;
    }

    // Show the progress animation on the 'Refresh' action, or flag it as pending
    private void showRefreshAction()
    {
        // If the menu is not built yet, the request is remembered for onCreateOptionsMenu and
        // onSaveInstanceState.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressActionPending = false;
        } else {
            progressActionPending = true;
        }
    }

    /**
     * Clears the pending flag as well, so a finished or failed expansion is not animated when the
     * menu appears later.
     */
    private void hideRefreshAction()
    {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        // Reset even when no menu item exists.
        progressActionPending = false;
    }


    /**
     * Context menu support
     */

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Builds the long-press menu for one row. Each entry uses the row position as its item id
        // and the action as its group id (6 info, 1 ringtone, 2 notification, 3 alarm, 4 share),
        // which onContextItemSelected decodes. Invalid rows get no entries.
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }
        // A null item gets a generic header and no info entry, but the sound and share entries can
        // still be added.
        AudioItem audioItem = playlist.getItem(position);
        if (audioItem != null) {
            menu.setHeaderTitle(audioItem.title);
            menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if (ringtoneEnabled) {
            // The ringtone entry additionally needs a device that reports telephony.
            if (hasTelephony()) {
                menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
        }
        if (notificationEnabled) {
            menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled) {
            menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled) {
            // Share is the only sound-independent entry added for every valid row, given
            // shareEnabled is true.
            menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
        }
    }

    /**
     * True when no TelephonyManager is returned or its phone type is anything but PHONE_TYPE_NONE,
     * so a missing manager counts as having telephony.
     */
    private boolean hasTelephony()
    {
        TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // PHONE_TYPE_NONE is reported by devices without a cellular radio.
        return (manager == null) || (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Decodes the row index from the item id and the action from the group id. Groups 1 to 3 start
     * the permission chain for setting a sound; 4 shares; 6 fetches track info; 11 to 19 cover
     * download, cache, position and playback actions. Unknown groups go to the superclass, and a
     * known group whose conditions fail still returns true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem)
    {
        int itemIndex = menuItem.getItemId();
        // ListView.INVALID_POSITION (-1) marks an item not tied to a row, so the superclass
        // handles it.
        if (itemIndex == ListView.INVALID_POSITION) {
            return super.onContextItemSelected(menuItem);
        }

        Intent intent = null;
        switch (menuItem.getGroupId())
        {
            case 1:
            {
                if (ringtoneEnabled) {
                    // Write-settings access is settled first; requestRingtonePermission then
                    // checks storage permission before anything is set.
                    if (canWriteSettings()) {
                        requestRingtonePermission(1, itemIndex);
                        return true;
                    } else {
                        requestWriteSettingsPermission(1, itemIndex);
                        return true;
                    }
                }
                break;
            }
            case 2:
            {
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(2, itemIndex);
                        return true;
                    } else {
                        requestWriteSettingsPermission(2, itemIndex);
                        return true;
                    }
                }
                break;
            }
            case 3:
            {
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(3, itemIndex);
                        return true;
                    } else {
                        requestWriteSettingsPermission(3, itemIndex);
                        return true;
                    }
                }
                break;
            }
            case 4:
            {
                // ACTION_SEND
                if (shareEnabled)
                {
                    // Shares the formatted text of the chosen row, or shows an error toast when
                    // the playlist or item is missing.
                    if (playlist != null)
                    {
                        AudioItem item = playlist.getItem(itemIndex);
                        if (item != null)
                        {
                            String textToSend = buildNowPlayingText(item);
                            // buildNowPlayingText wraps its result in a template, so this fallback
                            // only applies when that template yields an empty string.
                            if (textToSend.length() == 0) {
                                textToSend = getString(R.string.listening_to, AppName.getName(this, appNameId));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, textToSend);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                        return true;
                    }
                }
                break;
            }
            // Remembers the row and shows the progress dialog; onPrepareDialog starts the actual
            // fetch from pendingTrackItem.
            case 6:
                // Track info
                if (playlist != null)
                {
                    AudioItem item = playlist.getItem(itemIndex);
                    if (item != null) {
                        item.type.isLiveStream();
                        pendingTrackItem = item;
                        // Returns true even when no item or playlist exists, in which case nothing
                        // is shown.
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                return true;
            // Only downloadable items that are not live streams are downloaded; the bound service
            // is called directly, otherwise an intent starts the cache service with AUTOPLAY
            // false.
            case 12:
                // Download
                if (playlist != null)
                {
                    AudioItem item = playlist.getItem(itemIndex);
                    // Unqualified items fall to break and still return true.
                    if (item != null && item.isDownloadable())
                    {
                        if (!item.type.isLiveStream())
                        {
                            if (audioCacheService != null)
                            {
                                // Download in background
                                audioCacheService.download(item.uri);
                                return true;
                            }
                            else
                            {
                                // Download in background
                                Intent downloadIntent = new Intent("com.mivorio.dev889531.app1024753.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev889531.app1024753.extra.FROM_URI", item.uri);
                                downloadIntent.putExtra("com.mivorio.dev889531.app1024753.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                                return true;
                            }
                        }
                    }
                }
                break;
            // Cancelling needs the bound cache service; there is no intent fallback here.
            case 13:
                // Cancel download
                if (playlist != null && audioCacheService != null)
                {
                    AudioItem item = playlist.getItem(itemIndex);
                    if (item != null) {
                        audioCacheService.cancelDownload(item.uri);
                        return true;
                    }
                }
                break;
            // Download and play: builds an AudioService PLAY intent for this row and playlist,
            // wraps it in a PendingIntent, and hands it to the cache service to fire after the
            // download, either directly or through a DOWNLOAD intent with AUTOPLAY true.
            case 11:
                // Download and play
                if (playlist != null)
                {
                    AudioItem item = playlist.getItem(itemIndex);
                    if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                        // Each PendingIntent gets a fresh request code from IdFactory; with flags
                        // 0 an existing PendingIntent that matches on action, component and
                        // request code would be reused with its old extras.
                        int requestCode = IdFactory.nextId();
                        Playlist currentPlaylist = playlist;
                        String title = item.title;
                        Intent serviceIntent = new Intent("com.mivorio.dev889531.app1024753.audio.action.PLAY", null, this, AudioService.class);
                        serviceIntent.putExtra("com.mivorio.dev889531.app1024753.extra.TRACK_INDEX", itemIndex);
                        serviceIntent.putExtra("com.mivorio.dev889531.app1024753.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null) {
                            serviceIntent.putExtra("com.mivorio.dev889531.app1024753.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        serviceIntent.putExtra("com.mivorio.dev889531.app1024753.extra.PLAYLIST_MANAGER_PREFIX", Radio262725_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            serviceIntent.putExtra("com.mivorio.dev889531.app1024753.extra.TITLE", title);
                        }
                        // A separate PendingIntent lets the service reload the saved playlist,
                        // using its own fresh request code for the same reason.
                        Intent loadIntent = Radio262725_PlaylistManager.createLoadIntent(this, "Radio262725_playlist.json");
                        PendingIntent pendingIntent = PendingIntent.getService(this, IdFactory.nextId(), loadIntent, 0);
                        serviceIntent.putExtra("com.mivorio.dev889531.app1024753.extra.PLAYLIST_LOAD_INTENT", pendingIntent);
                        PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, serviceIntent, 0);
                        // When no PendingIntent is returned an error toast is shown and no
                        // download starts.
                        if (autoPlayIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(item.uri, false, true, autoPlayIntent);
                            } else {
                                Intent cacheService = new Intent("com.mivorio.dev889531.app1024753.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                cacheService.putExtra("com.mivorio.dev889531.app1024753.extra.FROM_URI", item.uri);
                                cacheService.putExtra("com.mivorio.dev889531.app1024753.extra.AUTOPLAY", true);
                                cacheService.putExtra("com.mivorio.dev889531.app1024753.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                startService(cacheService);
                            }
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }

                        getEventName();
                        getActivityTitleForAnalytics();
                        return true;
                    }
                }
                break;
            // Removes the cached copy through the bound service, or through a DELETE intent when
            // it is not bound.
            case 19:
                // Remove from cache
                if (playlist != null)
                {
                    AudioItem item = playlist.getItem(itemIndex);
                    if (item != null)
                    {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCached(item.uri);
                            return true;
                        } else {
                            Intent deleteIntent = new Intent("com.mivorio.dev889531.app1024753.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.mivorio.dev889531.app1024753.extra.FROM_URI", item.uri);
                            startService(deleteIntent);
                            return true;
                        }
                    }
                }
                break;
            // Resets saved playback progress for a row. If the row is the service's current track
            // of this playlist, the service position is reset too. The cache progress is set to 0
            // whenever the cache service is bound, and the list redraws only after a change.
            case 18:
                // Reset playback position
                if (audioService != null && playlist != null) {
                    // The row counts as playing only when the service plays a matching playlist
                    // and the row is that playlist's current index.
                    boolean playlistPlaying = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex);
                    boolean needRefresh = false;
                    if (playlistPlaying) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        audioService.resetPosition();
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(itemIndex), 0);
                        }
                        needRefresh = true;
                    } else {
                        // For other rows only the cache entry changes, which needs the bound cache
                        // service.
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(itemIndex), 0);
                            needRefresh = true;
                        }
                    }
                    if (needRefresh) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;
            // Groups 14 and 15 both start the row through playTrack.
            case 14:
            case 15:
                playTrack(itemIndex);

                getEventName();
                getActivityTitleForAnalytics();
                return true;
            // Pause and Stop act only on the row the service currently plays from this playlist;
            // otherwise they fall through.
            case 16:
                // Pause
                if (audioService != null && playlist != null)
                {
                    // Auto-start is turned off before pausing so the service does not restart the
                    // track on its own.
                    boolean playlistPlaying = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex);
                    if (playlistPlaying) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pauseIntent);
                        return true;
                    }
                }
                break;
            case 17:
                // Stop
                if (audioService != null && playlist != null)
                {
                    boolean playlistPlaying = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex);
                    if (playlistPlaying) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                        return true;
                    }
                }
                break;
            // Groups not listed go to the superclass handler.
            default:
                return super.onContextItemSelected(menuItem);
        }
        // Reached by every handled group whose action did not return earlier.
        return true;
    }

    /**
     * Returns the shuffle mode in priority order: stored preference, this playlist's mode, the
     * service's mode, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaylistMode()
    {
        // Stored by setShuffleMode as the enum constant's name.
        String stored = getPrefs().getString("PLAYLIST_MODE", null);
        // valueOf throws IllegalArgumentException if the stored name matches no constant.
        Playlist.ShuffleMode shuffleMode = (stored != null) ? Playlist.ShuffleMode.valueOf(stored) : null;
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else {
                if (audioService != null) {
                    shuffleMode = audioService.getShuffleMode();
                } else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }
        return shuffleMode;
    }

    /**
     * Named preferences file for the shuffle and repeat modes; list position and track state go to
     * getPreferences instead, which is private to this activity class.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev889531.app1024753.AudioActivity", Context.MODE_PRIVATE);
    }


    /**
     * Activity lifecycle: onCreate()
     */

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Call the method on the superclass
        super.onCreate(savedInstanceState);

        // Must exist before onStart, which registers every receiver through it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // Configure the toolbar
        setToolbarTitle(R.string.Radio262725_activity_title);

        // Fill the controls
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        // Inflates the radio controls into the stub; with NO_ID the inflated view keeps its own
        // layout id, and a null result hides the stub.
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(ViewStub.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // Buttons found here are cached; a missing button is simply not wired.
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

        // The list view is required; no null check is made before configuring it.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 marks the app name id as not yet chosen.
        if (appNameId == -1) {
            appNameId = AppName.getDefault(this);
        }

        boolean restoredState = false;
        // Restores dialog and UI state written by onSaveInstanceState; the key names must match
        // there.
        if (savedInstanceState != null)
        {
            // Restore dialog state
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // The key spelling LastBad7Html must stay identical to the one used when saving.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A restored pending item means an info fetch was interrupted, which later forces a
            // playlist load with maximum age 0.
            restoredState = pendingTrackItem != null;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Restore other properties
            statusText = savedInstanceState.getString("StatusText");
            // The restored title is shown at once, before any service connects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressActionPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Check to see if we should auto-play any of the tracks in the playlist
        Intent intent = getIntent();
        // Auto-play is read only on a fresh start, so recreation after rotation does not restart
        // the track.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        // Auto-play of the first track is never requested from here.
        autoPlayPending = false;

        // When the manager is idle the playlist is loaded or built now; when it is busy, its
        // broadcast will deliver the playlist later and only the refresh state is settled here.
        if (!Radio262725_PlaylistManager.isLoadingOrExpanding(this)) {
            // Load playlist. If the playlist can be expanded, request it from the
            // playlist manager; otherwise just create the playlist.
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio262725_track_types, R.array.Radio262725_track_files);
            // Expandable playlists go through the manager's load, which may lead to an expansion;
            // the Refresh item is enabled for them.
            if (playlistExpandable) {
                needRefreshAction = true;
                // Maximum age of 24 hours, or 0 when the track info dialog state was restored
                long maxAgeMillis = (showingTrackInfo || restoredState) ? 0 : 24 * 60 * 60 * 1000L;
                // A restored info dialog or pending info fetch passes 0 here.
                loadPlaylistWithMaxAge(maxAgeMillis);
            } else {
                // Create the playlist
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                // A non-expandable playlist is built straight from the four resource arrays with
                // automatic loading, stored shuffle mode and repeat off.
                playlistExpander.path = "Radio262725/radio_playlist_1024753_889531_262725";
                Playlist.PlaylistExpander resourceExpander = playlistExpander.fromResources(this,
                        R.array.Radio262725_track_files, R.array.Radio262725_track_titles, R.array.Radio262725_track_descriptions, R.array.Radio262725_track_types);
                resourceExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
                resourceExpander.shuffleMode = getPlaylistMode();
                resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
                resourceExpander.id = this.getClass().getName();
                // The id is this class's name, the same id expandPlaylist gives the manager's
                // playlist.
                playlist = resourceExpander.build();
                // Creates the adapter for the new playlist and restores the list position.
                refreshPlaylistView();
            }
        } else {
            // We're already busy loading or expanding
            if (savedInstanceState == null) {
                // If we have no state from which to restore the fact that the
                // playlist was expandable, check now.
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio262725_track_types, R.array.Radio262725_track_files);
                // Without saved state, the expandable check is redone so the Refresh item is shown
                // correctly.
                needRefreshAction = playlistExpandable;
            }
            // An expansion already in progress gets its Refresh animation, or the pending flag if
            // the menu is not built.
            if (Radio262725_PlaylistManager.isExpanding(this)) {
                // Animate progress for 'Refresh' action
                showRefreshAction();
            }
        }

        // Hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Adjust the layout for the banner ad
        View contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        // The banner ad loads into the content ad layout.
        AdHelper.load(this, (LinearLayout)contentAdLayout);

        // Remember the screen orientation when we started
        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        // getRotation gives a Surface rotation constant; rotation stays -1 without a display.
        if (display != null) {
            rotation = display.getRotation();
        }

        // Apply the toolbar theme colors to the controls
        applyToolbarTheme(-1);
    }

    /**
     * Toolbar background color from the swatch callback; also painted on the controls bar.
     */
    private int toolbarColor;
    /**
     * Default text and tint colors used until a theme or swatch color replaces them.
     */
    private int toolbarTextColor = 0xDFFFFFFF;
    private int toolbarTint = 0xDFFFFFFF;

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor)
    {
        // A background of -1 means no color was extracted, so the controls keep their background.
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarColor);
            }
        }
        // Passes the swatch text color through; -1 makes applyToolbarTheme derive it from the
        // theme.
        applyToolbarTheme(textColor);
    }

    /**
     * Picks the text color for the controls and tints the play, pause and stop icons and colors
     * the title and time texts with it. With -1 the color is the contrast color of the toolbar
     * theme's primary color, kept unchanged if no theme resolves.
     */
    private void applyToolbarTheme(int textColor)
    {
        if (textColor == -1) {
            int themeId = ThemeAttributes.resolveAttribute(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                textColor = ThemeAttributes.getContrastColor(ThemeAttributes.getPrimaryColor(this, themeId));
                toolbarTextColor = textColor;
            }
        } else {
            toolbarTextColor = textColor;
        }

        // The tint starts as the text color and becomes the theme accent color when a toolbar
        // theme resolves; it is stored but not applied in this method.
        toolbarTint = toolbarTextColor;
        int themeId = ThemeAttributes.resolveAttribute(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            toolbarTint = ThemeAttributes.getAccentColor(ThemeAttributes.getPrimaryColor(this, themeId), toolbarTextColor);
        }

        // Icons are tinted with SRC_IN so only their shape keeps the new color.
        ImageView playImage = (ImageView)this.findViewById(R.id.play);
        if (playImage != null) {
            playImage.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseImage = (ImageView)this.findViewById(R.id.pause);
        if (pauseImage != null) {
            pauseImage.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView)findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(toolbarTextColor);
        }
        TextView currentTime = (TextView)findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(toolbarTextColor);
        }
        ImageView stopImage = (ImageView)this.findViewById(R.id.stop);
        if (stopImage != null) {
            stopImage.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }
    }


    /**
     * Layout
     */
    @Override
    protected void setContentView()
    {
        // Loads the shared audio layout, which contains the stub, list and ad container used by
        // onCreate.
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // Adjust the layout for the banner ad
        LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        // Reloads the banner into the same container after a delayed ad load.
        AdHelper.load(this, contentAdLayout);
    }

    /**
     * Creates managed dialogs, which the activity keeps and reuses until removeDialog drops them.
     * The info dialog inflates its content into trackInfoView so onPrepareDialog can fill it each
     * time it is shown. The progress dialog cancels the running fetch when the user cancels it.
     */
    @Override
    protected Dialog onCreateDialog(int dialogId) 
    {
        final Dialog dialog;
        switch (dialogId) {
            case DIALOG_TRACK_INFO:
                // The inflated view is kept in a field because onPrepareDialog and
                // onSaveInstanceState look up its children.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // OK and cancel both clear showingTrackInfo so the dialog is not
                                // marked as showing when state is saved.
                                showingTrackInfo = false;
                            }
                        }
                    )
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
                break;
            case DIALOG_GETTING_TRACK_INFO:
                // Indeterminate because the loaders report no progress.
                ProgressDialog progressDlg = new ProgressDialog(this);
                progressDlg.setMessage(getString(R.string.getting_track_info));
                progressDlg.setIndeterminate(true);
                progressDlg.setOnCancelListener(new DialogInterface.OnCancelListener(){
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // Cancelling only acts while a fetch is running; the dialog is removed so
                        // the next request builds a new one.
                        if (pendingInfoTask != null)
                        {
                            pendingInfoTask.cancel(true);
                            pendingInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                dialog = progressDlg;
                break;
            default:
                // Other ids go to the superclass.
                dialog = super.onCreateDialog(dialogId);
                break;
        }
        return dialog;
    }

    /**
     * Runs before every display of a managed dialog, including the automatic re-show after the
     * activity is recreated. The info case fills the text sections; the progress case starts the
     * fetch for pendingTrackItem, or schedules removal when no item is pending.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_TRACK_INFO:
                // Sections are only filled while showingTrackInfo is set; otherwise the dialog
                // keeps its previous content.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleTextView != null) {
                        // A missing title is replaced by the track_has_no_title text.
                        String title = (trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title);
                        titleTextView.setText(title);
                    }

                    View artistLabelView = trackInfoView.findViewById(R.id.artist_heading);
                    View artistFillerView = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistTextView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    // Each section's heading, divider and text are shown together when its value
                    // is non-empty and hidden together otherwise; showTrackInfo sets artist, album
                    // and year to empty, which hides them.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistLabelView != null)    artistLabelView.setVisibility(View.VISIBLE);
                        if (artistFillerView != null)   artistFillerView.setVisibility(View.VISIBLE);
                        if (artistTextView != null) {
                            artistTextView.setText(trackInfoArtist);
                            artistTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistLabelView != null)    artistLabelView.setVisibility(View.GONE);
                        if (artistFillerView != null)   artistFillerView.setVisibility(View.GONE);
                        if (artistTextView != null)     artistTextView.setVisibility(View.GONE);
                    }

                    View albumLabelView = trackInfoView.findViewById(R.id.album_heading);
                    View albumFillerView = trackInfoView.findViewById(R.id.album_line);
                    TextView albumTextView = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumLabelView != null)    albumLabelView.setVisibility(View.VISIBLE);
                        if (albumFillerView != null)   albumFillerView.setVisibility(View.VISIBLE);
                        if (albumTextView != null) {
                            albumTextView.setText(trackInfoAlbum);
                            albumTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumLabelView != null)     albumLabelView.setVisibility(View.GONE);
                        if (albumFillerView != null)    albumFillerView.setVisibility(View.GONE);
                        if (albumTextView != null)      albumTextView.setVisibility(View.GONE);
                    }

                    View yearLabelView = trackInfoView.findViewById(R.id.year_heading);
                    View yearFillerView = trackInfoView.findViewById(R.id.year_line);
                    TextView yearTextView = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearLabelView != null)    yearLabelView.setVisibility(View.VISIBLE);
                        if (yearFillerView != null)   yearFillerView.setVisibility(View.VISIBLE);
                        if (yearTextView != null) {
                            yearTextView.setText(trackInfoYear);
                            yearTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearLabelView != null)    yearLabelView.setVisibility(View.GONE);
                        if (yearFillerView != null)   yearFillerView.setVisibility(View.GONE);
                        if (yearTextView != null)     yearTextView.setVisibility(View.GONE);
                    }

                    View scLabelView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View scFillerView = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView scTextView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    // The stream status section holds the multi-line text built by showTrackInfo
                    // from the stream metadata.
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (scLabelView != null)    scLabelView.setVisibility(View.VISIBLE);
                        if (scFillerView != null)   scFillerView.setVisibility(View.VISIBLE);
                        if (scTextView != null) {
                            scTextView.setText(trackInfoShoutcast);
                            scTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (scLabelView != null)    scLabelView.setVisibility(View.GONE);
                        if (scFillerView != null)   scFillerView.setVisibility(View.GONE);
                        if (scTextView != null)     scTextView.setVisibility(View.GONE);
                    }

                    View descriptionLabelView = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionFillerView = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionTextView = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionLabelView != null)    descriptionLabelView.setVisibility(View.VISIBLE);
                        if (descriptionFillerView != null)   descriptionFillerView.setVisibility(View.VISIBLE);
                        if (descriptionTextView != null) {
                            descriptionTextView.setText(trackInfoDescription);
                            descriptionTextView.setVisibility(View.VISIBLE);
                            // The scroll is posted to run after the dialog lays out, when the
                            // content height lets scrollTo reach the saved offset.
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionLabelView != null)    descriptionLabelView.setVisibility(View.GONE);
                        if (descriptionFillerView != null)   descriptionFillerView.setVisibility(View.GONE);
                        if (descriptionTextView != null)     descriptionTextView.setVisibility(View.GONE);
                    }
                }
                break;
            case DIALOG_GETTING_TRACK_INFO:
                // Starts the fetch that ends in showTrackInfo: artwork for live streams, file
                // metadata for bundled assets, and the now-playing loader for everything else.
                final AudioItem item = pendingTrackItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // Live streams whose address matches lastBadHtml skip the network request
                        // and show only the basic item info.
                        if (isNewBadHtml(item.uri)) {
                            // Either there was no previous bad HTML URL or this is a new one.
                            pendingTrackItem = item;

                            // The listener receives this activity and the item so the result can
                            // reach showTrackInfo.
                            ArtworkLoader artworkLoader = new ArtworkLoader(new Radio262725ArtworkListener(this, item));
                            pendingInfoTask = artworkLoader;
                            artworkLoader.execute(new String[]{item.uri});
                        } else {
                            // This is the same bad HTML URL we saw before. Just show the basic info.
                            showTrackInfo(item, StreamMetadata.empty());
                        }
                    } else {
                        pendingTrackItem = item;
                        final AudioItem audioItem = item;

                        // Bundled assets are opened from the APK assets, under the playlist folder
                        // when one is set; example: folder music and asset a.mp3 give music/a.mp3.
                        if (item.isAsset()) {
                            MetadataLoadTask metadataTask = new MetadataLoadTask(new Radio262725TrackInfoListener(this, item));
                            pendingInfoTask = metadataTask;
                            try
                            {
                                String asset = item.uri;
                                String folderName = playlist.folder;
                                String assetPath = asset;
                                if (folderName != null && !"".equals(folderName)) {
                                    assetPath = folderName + "/" + asset;
                                }
                                // openFd throws IOException when the asset is missing or cannot be
                                // opened by descriptor.
                                AssetFileDescriptor assetFd = getAssets().openFd(assetPath);
                                metadataTask.execute(new AssetFileDescriptor[]{assetFd});
                            }
                            catch (IOException e) {
                                // On failure the pending state is cleared and the info is shown
                                // without metadata through a posted runnable.
                                e.printStackTrace();
                                pendingInfoTask = null;
                                pendingTrackItem = null;
                                if (uiHandler != null)
                                {
                                    uiHandler.post(new Radio262725ShowInfoRunnable(this, item));
                                }
                            }
                        } else {
                            // Other items are read by their uri through the now-playing loader.
                            NowPlayingLoader nowPlayingLoader = new NowPlayingLoader(new Radio262725TrackInfoListener(this, item));
                            pendingInfoTask = nowPlayingLoader;
                            nowPlayingLoader.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // With no pending item, for example after recreation without one, the progress
                    // dialog is removed in a posted runnable so removal happens after this prepare
                    // call returns.
                    if (uiHandler != null)
                    {
                        uiHandler.post(new Runnable()
                        {
                            public void run()
                            {
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                            }
                        });
                    }
                }
                break;
        }
    }

    /**
     * Ends a fetch: clears the pending task and item, then on the UI thread removes the progress
     * dialog, fills the trackInfo fields and shows the info dialog. Loader listeners can call it,
     * and all view and dialog work runs in the runnable posted to uiHandler, which was created on
     * the thread that built the activity.
     */
    void showTrackInfo(AudioItem item, StreamMetadata trackMetadata)
    {
        final AudioItem audioItem = item;
        final StreamMetadata metadata = trackMetadata;
        // Cleared before posting so onSaveInstanceState no longer records the fetch as pending.
        pendingInfoTask = null;
        pendingTrackItem = null;
        if (uiHandler != null)
        {
            uiHandler.post(new Runnable()
            {
                public void run()
                {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    // Metadata is used only when non-null and not the same object as
                    // StreamMetadata.empty(), compared by reference.
                    if (metadata != null && metadata != StreamMetadata.empty())
                    {
                        String newLine = System.getProperty("line.separator");
                        // A current song title is added under the item title after a blank line.
                        if (metadata.getSongTitle().length() > 0) {
                            trackInfoTitle = audioItem.title + newLine + newLine + metadata.getSongTitle();
                        } else {
                            trackInfoTitle = audioItem.title;
                        }
                        // Status 0 reads as offline and any other value as online, followed by
                        // listener counts, peak, maximum and bitrate lines.
                        trackInfoShoutcast = getString(metadata.status == 0 ? R.string.metadata_status_offline : R.string.metadata_status_online) + newLine +
                            getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + newLine +
                            getString(R.string.metadata_peak_listeners, metadata.peakListeners) + newLine +
                            getString(R.string.metadata_max_listeners, metadata.maxListeners) + newLine +
                            getString(R.string.metadata_bitrate, metadata.bitrate);
                    }
                    else
                    {
                        trackInfoTitle = audioItem.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are cleared, so onPrepareDialog hides those sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;
                    // Set before showDialog so onPrepareDialog fills the sections.
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewBadHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * Binds the player once, guarded by bindRequested so repeated onStart calls before the
     * connection arrives do not bind twice. The cache service is bound when not yet connected, the
     * four local receivers are registered, and the controls are refreshed from any service already
     * connected.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // The stream mode preference is reread each time the activity becomes visible.
        streamType = PodcastPreferences.getStreamMode(this);

        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent bindIntent = new Intent(
                "com.mivorio.dev889531.app1024753.audio.action.START",
                null,
                this,
                AudioService.class
            );
            // Player type 3 is the value this activity passes on every service intent and sets on
            // the service.
            bindIntent.putExtra("com.mivorio.dev889531.app1024753.extra.PLAYER_TYPE", 3);
            bindService(bindIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // onStop unbinds this connection unconditionally.
        if (!cacheBound) bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        // Broadcast Receiver
        if (audioReceiver == null)
        {
            // Receives the service's state, text, position, track and error broadcasts.
            IntentFilter filter = new IntentFilter("com.mivorio.dev889531.app1024753.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev889531.app1024753.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev889531.app1024753.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev889531.app1024753.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev889531.app1024753.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            // Register the receiver and its intent filters
            if (audioReceiver != null)
            {
                localBroadcastManager.registerReceiver(audioReceiver, filter);
            }
        }
        if (ringtoneReceiver == null)
        {
            // Receives the ringtone service's success and error broadcasts.
            IntentFilter filter = new IntentFilter("com.mivorio.dev889531.app1024753.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev889531.app1024753.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            // Register the receiver and its intent filters
            if (ringtoneReceiver != null)
            {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null)
        {
            // Receives all playlist manager outcomes; PLAYLIST_SAVED is registered but not acted
            // on by the receiver.
            IntentFilter filter = new IntentFilter("com.mivorio.dev889531.app1024753.Radio262725.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev889531.app1024753.Radio262725.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev889531.app1024753.Radio262725.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev889531.app1024753.Radio262725.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev889531.app1024753.Radio262725.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            // Register the receiver and its intent filters
            if (playlistReceiver != null)
            {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        if (audioCacheServiceReceiver == null)
        {
            // The cache service supplies its own filter.
            IntentFilter filter = AudioCacheService.newBroadcastFilter();
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            localBroadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
        }

        // Set up the UI.
        updatePlaybackUi();
    }

    /**
     * Only expandable playlists are checked on return. An EXPANDED status from the manager
     * triggers a new expansion, and SAVED triggers a load that accepts a copy up to 24 hours old.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Check for playlist changes (download or rebuild needed)
        if (playlistExpandable) {
            AdHelper.refresh();

            // Reads the status last recorded by the playlist manager.
            PlaylistStatus status = Radio262725_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                // Reload the playlist if it is older than 24 hours.
                final long maxAgeMillis = 24 * 60 * 60 * 1000L;
                // 24 × 60 × 60 × 1000 = 86,400,000 milliseconds.
                loadPlaylistWithMaxAge(maxAgeMillis);
            }
        }
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding it, cancels
     * the cache sync, unbinds both services, unregisters every receiver and drops cached views.
     */
    @Override
    protected void onStop()
    {
        // Call the superclass implementation
        super.onStop();

        // Save playlist before stopping
        if (playlistExpandable && !Radio262725_PlaylistManager.isSavingOrExpanding(this)) {
            // Skipped while the manager is busy so two writes to the same file are not started
            // together.
            savePlaylist();
        }

        // Stopped because its results would only update views that are going away.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (bindRequested)
        {
            // Unbinding only when a bind was requested; unbindService throws
            // IllegalArgumentException for a connection that was never bound.
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }
        // onStart binds the cache service every time, so it is unbound even before it connects.
        unbindService(cacheConnection);
        cacheBound = false;

        // Each receiver is nulled after unregistering so onStart creates and registers a fresh
        // one.
        if (audioReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        if (audioCacheServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }

        // Clearing the title view makes updatePlaybackUi set the now-playing title again on the
        // next start, since it only does so when this field is null.
        trackTitleView = null;

        seekBar = null;

        // Collapses the Refresh animation; an expansion still running is picked up again by
        // onCreate or onRestart.
        hideRefreshAction();
    }

    /**
     * Cancels a running info fetch so its result is not applied to a destroyed activity, and drops
     * the service reference.
     */
    @Override
    protected void onDestroy()
    {
        // The task is cancelled with interruption allowed.
        if (pendingInfoTask != null) {
            pendingInfoTask.cancel(true);
            pendingInfoTask = null;
        }
        pendingTrackItem = null;
        // Dropped before super.onDestroy.
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onUserLeaveHint()
    {
        // Nothing
    }

    /**
     * Saving here also covers the case where the activity is not stopped, such as when partly
     * covered.
     */
    @Override
    protected void onPause()
    {
        // Call the superclass implementation
        super.onPause();

        // Save playback state and listbox position
        savePlaybackState();

        // Done
        configChanging = false;
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Request code 50 is the write-settings screen; if access is now granted the stored request
     * continues to the storage permission check, otherwise it is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                // Both stored values are needed to continue; a value of -1 means the request was
                // already cleared.
                if (permissionRequestCode != -1 && pendingItemIndex != -1) {
                    requestRingtonePermission(permissionRequestCode, pendingItemIndex);
                }
            } else {
                permissionRequestCode = -1;
                pendingItemIndex = -1;
            }
        }
        // The superclass also receives every result, including code 50.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Request codes 1 to 3 are the sound types; a granted first result sets that sound for the
     * stored row. The pending fields are cleared afterwards for every code, including ones passed
     * to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode) {
            case 1:
                // An empty result array means the request was interrupted, which counts as not
                // granted.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Cleared even on refusal, so a later settings result does not retry.
        permissionRequestCode = -1;
        pendingItemIndex = -1;
    }

    /**
     * Runs only when the activity is torn down to be recreated immediately, which lets
     * configChanging mark that case until the next onPause.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Called when the activity is destroyed and recreated immediately
        // afterwards (for example, a configuration change)

        configChanging = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the first fully visible row, the player state name and the current track index to
     * this activity's preferences; nothing is written without a layout manager.
     */
    private void savePlaybackState() {
        // Remember the list index so it can be restored when restarting
        int listIndex = 0;
        if (layoutManager != null) {
            // NO_POSITION (-1) is returned when no row is fully visible, for example in an empty
            // list, and is saved as 0.
            listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            // refreshPlaylistView reads listIndex back from the same preferences.
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor prefsEditor = prefs.edit();
                if (prefsEditor != null) {
                    prefsEditor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        // Player state and track are saved only when a playlist exists.
                        prefsEditor.putString("playerState", playlist.playerState.name());
                        prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are on disk before the activity
                    // can be killed.
                    prefsEditor.commit();
                }
            }
        }
    }

    /**
     * Saves dialog and UI flags under the keys onCreate reads. The pending item is parcelled only
     * while a fetch runs, and the info dialog's scroll offset is taken from the live view at save
     * time.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);

        // Save dialog state
        if (pendingTrackItem != null) {
            // A restored non-null value later makes onCreate load the playlist with a maximum age
            // of 0.
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                // Also updates the field, so the offset is current even without recreation.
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

        // Save other properties
        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressActionPending);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        // Saved so the title text can be restored immediately in onCreate.
        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Fields are restored in onCreate; this override only lets the superclass restore views.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        // Always call the superclass so it can restore the view hierarchy
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Activity lifecycle: onResume()
     */

    @Override
    protected void onResume()
    {
        // Call the method on the superclass
        super.onResume();
    }

    /**
     * Audio support
     */

    private StreamMode streamType = StreamMode.STREAM;
    /**
     * -1 until onCreate picks the default through AppName; used for the share fallback message.
     */
    int appNameId = -1;

    /**
     * Background reconciliation of cache entries with storage and playback. On its worker thread
     * it walks the playlist, corrects cached flags and states from whether files exist, restarts
     * queued downloads when a network exists, and marks the service's current track. It returns
     * whether anything changed, and onPostExecute redraws the list only then.
     */
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Assigned before execute; the task reads the activity's fields directly from its worker
         * thread.
         */
        Radio262725 activity;

        @Override
        protected Object doInBackground(Object[] args)
        {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if (currentPlaylist != null && activity.audioCacheService != null)
            {
                // Storage and network are checked once per run; without storage every cached file
                // counts as missing.
                boolean hasExternalStorage = NetworkState.isStorageAvailable();
                boolean hasNetwork = NetworkState.isAvailable();
                // With a service bound, the loop also corrects playing states; without one, only
                // file availability is reconciled.
                if (activity.audioService != null) {
                    boolean isPlaylistPlaying = activity.playlist.matches(activity.audioService.getPlaylist());
                    // When this playlist is not playing, the current item is AudioItem.empty(),
                    // against which isSameAs is compared for each row.
                    AudioItem currentItem = isPlaylistPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = activity.playlist.size();
                    // The loop stops early once the task is cancelled.
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrentItem = item.isSameAs(currentItem);
                            // Adjust cache state if necessary
                            if (activity.audioCacheService.isDownloaded(uri)) {
                                CacheItem entry = activity.audioCacheService.getItem(uri);
                                // An entry marked cached whose file is gone is unmarked.
                                if (entry.cached) {
                                    // Reflect current state in the cache status
                                    boolean fileAvailable = hasExternalStorage && activity.cachedFileExists(entry.path);
                                    if (!fileAvailable) {
                                        activity.audioCacheService.setCached(uri, false);
                                        changed = true;
                                    }
                                } else if (entry.state == CacheItem.CacheState.DOWNLOADED) {
                                    // Reflect current state in the cache status
                                    boolean fileAvailable = hasExternalStorage && activity.cachedFileExists(entry.path);
                                    // A downloaded entry not yet marked cached is marked when its
                                    // file exists, or reset to NONE when it does not; both count
                                    // as a change.
                                    if (fileAvailable) {
                                        activity.audioCacheService.setCached(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState status = entry.state;
                                // Queued entries restart their download only with a network, and
                                // only for downloadable items that are not live streams.
                                if (hasNetwork && status == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.download(item.uri);
                                    }
                                } else if (status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) {
                                    // A PLAYING or STREAMING state on any row other than the
                                    // service's current track of this playlist is reset to
                                    // STOPPED.
                                    if (!isPlaylistPlaying || !isCurrentItem) {
                                        // The item is stuck in the 'playing' state. Reset to STOPPED.
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The service's current track is marked STREAMING or PLAYING while it
                            // plays, or PAUSED while paused; this runs even for rows not yet
                            // downloaded.
                            if (isPlaylistPlaying && isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    // If the service is paused, make sure the current track is paused
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Service-less pass: same file checks, but continue skips entries that need no
                    // correction so changed stays false for them.
                    int trackCount = activity.playlist.size();
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            // Adjust cache state if necessary
                            if (activity.audioCacheService.isDownloaded(uri)) {
                                CacheItem entry = activity.audioCacheService.getItem(uri);
                                // An entry already marked cached and still on disk needs nothing.
                                if (entry.cached) {
                                    // Reflect current state in the cache status
                                    boolean fileAvailable = hasExternalStorage && activity.cachedFileExists(entry.path);
                                    if (!fileAvailable) {
                                        activity.audioCacheService.setCached(uri, false);
                                    } else {
                                        // continue skips the changed flag below.
                                        continue;
                                    }
                                } else if (entry.state == CacheItem.CacheState.DOWNLOADED) {
                                    // Reflect current state in the cache status
                                    boolean fileAvailable = hasExternalStorage && activity.cachedFileExists(entry.path);
                                    if (fileAvailable) {
                                        activity.audioCacheService.setCached(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                } else {
                                    // Entries neither cached nor DOWNLOADED are left as they are.
                                    continue;
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.audioCacheService;
            }
            // Boxed because this AsyncTask is raw-typed; onPostExecute unboxes it.
            return new Boolean(changed);
        }

        @Override
        protected void onCancelled()
        {
        }

        /**
         * Runs on the UI thread after doInBackground finishes.
         */
        @Override
        protected void onPostExecute(Object result)
        {
            boolean changed = ((Boolean)result).booleanValue();
            // A cancelled task or a run without changes leaves the list as it is.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                // Cache sync was successful
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * At most one sync runs; a new cache connection cancels the previous one and onStop cancels
     * and clears it.
     */
    private CacheSyncTask cacheSyncTask;
    private AudioCacheApi cacheApi;

    /**
     * Shows pause instead of play only when the service is playing and that playback is this
     * playlist; in every other case play is shown.
     */
    private void updatePlayPauseButtons(boolean isPlaying)
    {
        // A playing service on another playlist shows this activity as not playing.
        boolean playing = isPlaying && isPlaylistPlaying();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Sets a list item as ringtone, notification or alarm sound through SetRingtoneService. It
     * needs mounted external storage and a valid row. Live streams are refused, and the ringtone
     * type also needs telephony; each failure shows a toast naming the sound type.
     */
    private void setRingtone(int position, int ringtoneType)
    {
        // MEDIA_MOUNTED means the external storage is present and writable.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            // We have external media as read/write
            if (playlist != null)
            {
                // Invalid rows are turned into null rather than passed to getItem.
                AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
                if (item != null) {
                    // A live stream has no fixed audio to save, so it is refused.
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else if (hasTelephony() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                        // Run as a service as it may take a while to extract the audio contents
                        Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                        // The item, its folder and the sound type go to the service, which reports
                        // back with RINGTONE_SET or ERROR broadcasts.
                        setRingtoneIntent.putExtra("com.mivorio.dev889531.app1024753.SetRingtoneService.AUDIO_ITEM", item);
                        setRingtoneIntent.putExtra("com.mivorio.dev889531.app1024753.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        setRingtoneIntent.putExtra("com.mivorio.dev889531.app1024753.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(setRingtoneIntent);
                    } else {
                        // Reached only for the ringtone type on a device without telephony.
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            // We don't have external media as read/write
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types to localized names; any other value throws
     * IllegalArgumentException, while this class only passes those three.
     */
    private String ringtoneTypeName(int ringtoneType)
    {
        int id;
        switch (ringtoneType)
        {
            case RingtoneManager.TYPE_RINGTONE:
                id = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                id = R.string.alarm_sound;
                break;
            default:
                // Callers in this class only pass the three supported types.
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(id);
    }

    private String statusText;
    private TextView trackTitleView;
    /**
     * Stores the text even when the view is missing, so onSaveInstanceState and the receivers can
     * compare against it.
     */
    private void setTrackTitle(String text)
    {
        // statusText is checked against the no_track text by the STATE_CHANGED and
        // NOW_PLAYING_TEXT_CHANGED handlers.
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Null unless found in the Stopped handler; onStop clears it.
     */
    private SeekBar  seekBar;
    /**
     * Each tick flips the elapsed time's visibility. It starts while paused and stops on
     * Preparing, Playing and Stopped, which also force the time visible again.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(
        new Runnable() {
            public void run() {
                if (currentTimeView != null) {
                    // The toggle is read and then inverted, so consecutive ticks alternate between
                    // VISIBLE and INVISIBLE.
                    currentTimeView.setVisibility(timeVisibilityToggle ? View.VISIBLE : View.INVISIBLE);
                    timeVisibilityToggle = !timeVisibilityToggle;
                }
            }
        }
    );
    /**
     * Shows the elapsed position and reposts itself every 1000 ms while the service is playing;
     * once playback stops it is not reposted.
     */
    private Runnable progressUpdater = new Runnable() {
        public void run() {
            if (audioService != null) {
                if (seekBar != null)
                {
                    int seekPosition = audioService.getPosition();
                    // A position of -1 is shown as 0:00.
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormat.format(seekPosition));
                    } else {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // The repost goes through the seek bar when it exists, otherwise through
                        // the time view.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else
                {
                    getAutoPlayAfterLoading();
                    // Without a seek bar only the time text changes.
                    int seekPosition = audioService.getPosition();
                    if (seekPosition != -1) {
                        setCurrentTimeText(TimeFormat.format(seekPosition));
                    } else {
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // Assumes currentTimeView is set here, since it is dereferenced without a
                        // null check.
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };
    /**
     * Start value for the blink toggle: the first tick makes the time invisible.
     */
    private boolean timeVisibilityToggle = false;
    /**
     * Looks up the time view once and caches it; without the view the text is dropped.
     */
    private void setCurrentTimeText(String text)
    {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Handles the control bar. Play hands this playlist to the service and plays its current
     * index; pause and stop go through service intents. Previous and next use the service only
     * when it plays this playlist, otherwise they move the local cursor. Shuffle toggles and
     * repeat cycles with a toast.
     */
    @Override
    public void onClick(View v) {
        // A null view is ignored.
        if (v == null) {
            return;
        }

        int id = v.getId();
        if (id == R.id.play)
        {
            if (audioService != null) {
                // The service always receives this playlist before playing, even if it held
                // another one.
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                // Without a playlist, index 0 is sent.
                int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                playIntent.putExtra("com.mivorio.dev889531.app1024753.extra.TRACK_INDEX", trackIndex);
                playIntent.putExtra("com.mivorio.dev889531.app1024753.extra.PLAYER_TYPE", 3);
                startService(playIntent);

                getEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause)
        {
            if (audioService != null) {
                Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(pauseIntent);
            }
        }
        else if (id == R.id.stop)
        {
            if (audioService != null) {
                Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stopIntent);
            }
        }
        else if (id == R.id.prev)
        {
            // While this playlist plays, previous becomes the service's rewind action.
            if (isPlaylistPlaying()) {
                Intent prevIntent = new Intent(audioService.getRewindAction(), null, this, audioService.getClass());
                startService(prevIntent);
            } else if (playlist != null) {
                // When not playing, only the list selection moves and the rows redraw.
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
                // Returns early after a local move.
                return;
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.next)
        {
            if (isPlaylistPlaying()) {
                Intent nextIntent = new Intent(audioService.getSkipAction(), null, this, audioService.getClass());
                startService(nextIntent);
            } else if (playlist != null) {
                playlist.next(Playlist.TrackAdvance.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
                return;
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.indicator_shuffle)
        {
            // Toggles between SEQUENTIAL and SHUFFLE based on the mode getPlaylistMode reports;
            // any other mode counts as not sequential and becomes SEQUENTIAL.
            Playlist.ShuffleMode shuffleMode = getPlaylistMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
            return;
        }
        else if (id == R.id.indicator_repeat)
        {
            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; without a playlist the cycle
            // starts from OFF.
            Playlist.RepeatMode repeatMode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (repeatMode)
            {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    return;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    return;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    return;
            }
            return;
        }
    }

    /**
     * Applies the shuffle mode to this playlist and to the service's playlist, persists its name
     * for getPlaylistMode, and shows the toast when a message is given.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage)
    {
        // The two playlists may be different objects, so each is updated.
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        if (audioService != null) {
            Playlist currentPlaylist = audioService.getPlaylist();
            if (currentPlaylist != null) {
                currentPlaylist.shuffleMode = shuffleMode;
            }
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                // The enum name is stored so valueOf can read it back.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Applies the repeat mode to the service and to this playlist, persists it, and shows the
     * toast when a message is given. The playlist receivers reset repeat to OFF on each load or
     * expansion without reading this value back.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage)
    {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                // Stored under REPEAT_MODE in the same preferences as the shuffle mode.
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Selects a row and asks the service to play it. The item comes from the adapter, so no
     * adapter or no bound service means nothing is sent. If the service is not yet bound, the play
     * intent is also used to bind; otherwise the controls refresh at once.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            // The selection changes even when playback cannot start.
            playlist.setCurrentIndex(position);
        }
        AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
        // getItem is given the raw position, so its bounds handling decides the result for invalid
        // rows.
        AudioItem selectedItem = adapter != null ? adapter.getItem(position) : null;
        // Playback needs both a selected item and the service.
        if (selectedItem != null && audioService != null) {
            // Reassign since updates are done in place and change bindings
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoStart(false);
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.mivorio.dev889531.app1024753.extra.TRACK_INDEX", position);
            startService(playIntent);
            // Forces updatePlaybackUi to set the title for the new track.
            trackTitleView = null;
            // Binding here lets playerConnection finish setup when the service was not bound yet.
            if (!serviceBound) {
                bindRequested = true;
                bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * Refreshes the controls from the service state, and does nothing unless the service is bound
     * and playing this playlist. The elapsed time is shown, progressUpdater is scheduled while
     * playing, and the play/pause buttons are set.
     */
    private void updatePlaybackUi() {
        if (audioService == null) {
            return;
        }
        // Nothing changes when the service plays another playlist.
        if (isPlaylistPlaying()) {
            if (audioService.hasTrack()) {
                // Update the UI without creating or starting the player
                if (trackTitleView == null) {
                    // The title is set only when the title view was not yet looked up, which
                    // happens after onStop or playTrack clear it.
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int seekPosition = audioService.getPosition();
                if (seekPosition != -1) {
                    setCurrentTimeText(TimeFormat.format(seekPosition));
                } else {
                    setCurrentTimeText("0:00");
                }
                // Each call while playing posts another progressUpdater run after 1000 ms.
                if (audioService.isPlaying()) {
                    if (currentTimeView != null) {
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            } else {
                setCurrentTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Hands the current playlist to the manager through the static setter, then asks it to save to
     * the JSON file used by loading.
     */
    private void savePlaylist() {
        // Start the playlist manager service to save the playlist
        Intent intent = new Intent("com.mivorio.dev889531.app1024753.Radio262725.PlaylistManager.action.SAVE", null,
                this, Radio262725_PlaylistManager.class);
        // The same file name is used by the load and expand requests.
        intent.putExtra("com.mivorio.dev889531.app1024753.PlaylistManager.extra.FILENAME", "Radio262725_playlist.json");

        // Pass the current playlist directly to the playlist manager
        Radio262725_PlaylistManager.setCurrentPlaylist(playlist);

        // The manager reads the playlist set through setCurrentPlaylist just before this start.
        startService(intent);
    }

    // Hand a newly loaded playlist to the audio service, keeping the track it is on
    private void applyServicePlaylistState(Playlist newPlaylist) {
        // Gives a new playlist to the service while keeping the service's current track. Callers
        // assign the new playlist to the field first.
        if (audioService != null && newPlaylist != null) {
            Playlist existingPlaylist = audioService.getPlaylist();
            if (existingPlaylist != null) {
                Playlist.ensureInitialized();
                // Only when the service holds a different object is the track position carried
                // over.
                if (!existingPlaylist.equals(playlist)) {
                    // A service playlist that does not match the new one is left unchanged.
                    if (!existingPlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // The old index is trusted only if it still points at the service's current
                    // item; otherwise the item is looked up in the new playlist, first as the same
                    // item and then by uri.
                    int trackIndex = existingPlaylist.getCurrentIndex();
                    if (trackIndex == -1 || !AudioItem.areSame(existingPlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            trackIndex = newPlaylist.indexOf(currentItem);
                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    // An index of -1 or one outside the new playlist leaves its current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // The service's playback state is copied so the new playlist reflects it.
                newPlaylist.playerState = audioService.getState();
            }
            // Reached either after a carried-over position or when the service had no playlist.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Shows the playlist in the list, creating the adapter once and rebinding it later, and
     * scrolls to the saved row. With a bound service it then consumes auto-play requests; a track
     * is played only when the service is stopped, or paused on a different playlist.
     */
    private void refreshPlaylistView() {
        if (recyclerView != null)
        {
            // The adapter receives this activity as row click, context menu and context listener.
            if (recyclerView.getAdapter() == null)
            {
                AudioListAdapter adapter = new AudioListAdapter(this, this, this, playlist,
                        R.layout.audio_list_row_radio262725);
                recyclerView.setAdapter(adapter);
            } else {
                AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.setPlaylist(playlist);
                }
            }

            // Returns to the row savePlaybackState recorded, 0 when none was saved.
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null)
            {
                int listIndex = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }

            if (playlist != null && audioService != null) {
                if (autoPlayTrack >= 0) {
                    // Work out if we are playing the specified playlist already
                    Playlist existingPlaylist = audioService.getPlaylist();
                    boolean samePlaylist = playlist.matches(existingPlaylist);
                    // A stopped service may always auto-play; a paused one only when it holds
                    // another playlist, so a paused track of this playlist is not overridden.
                    boolean autoplay = audioService.isStopped();
                    if (!autoplay) {
                        autoplay = audioService.isPaused() && !samePlaylist;
                    }
                    if (autoplay) {
                        playTrack(autoPlayTrack);
                    }
                    // Cleared even when no playback started, so the request is used once.
                    autoPlayTrack = -1;
                } else if (autoPlayPending) {
                    // Work out if we are playing the specified playlist already
                    Playlist existingPlaylist = audioService.getPlaylist();
                    boolean samePlaylist = playlist.matches(existingPlaylist);
                    boolean autoplay = audioService.isStopped();
                    if (!autoplay) {
                        autoplay = audioService.isPaused() && !samePlaylist;
                    }
                    if (autoplay) {
                        playTrack(0);
                    }
                }
                // Cleared after either branch so the first-track request is also used once.
                autoPlayPending = false;
            }
        }
    }


    /**
     * Broadcast receivers
     */

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        /**
         * Registered with the cache service's own filter in onStart; onReceive only calls a
         * constant getter.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            getAutoPlayFirstTrackAfterLoading();
        }
    }

    /**
     * Registered for RINGTONE_SET and ERROR from SetRingtoneService; the handler compares the
     * action strings without changing any state.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev889531.app1024753.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev889531.app1024753.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    // Broadcast receiver for receiving status updates from the PlaylistManager service
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        /**
         * Applies playlist manager results. LOADED and EXPANDED install the new playlist with
         * repeat off and the stored shuffle mode, sync it to the service and refresh the list;
         * LOADED also saves it and refreshes the controls. NOT_LOADED starts an expansion, and an
         * ERROR with status ERROR_EXPANDING stops the Refresh animation.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // The service check below runs before the playlist field is replaced, because it
            // compares the service against the old playlist.
            if ("com.mivorio.dev889531.app1024753.Radio262725.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Whether the service has no playlist or is playing this one
                boolean servicePlaylistMatches = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));

                // Repeat is reset to OFF on every load; the REPEAT_MODE preference is not read
                // here.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                // The manager hands over the playlist through its static holder; a null value
                // leaves everything unchanged.
                Playlist newPlaylist = Radio262725_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Called after assigning the field, so the service's old playlist is compared
                    // against the new one.
                    applyServicePlaylistState(playlist);
                    refreshPlaylistView();

                    // Save the playlist now
                    savePlaylist();

                    // A service that had no playlist or played the old one is switched to the new
                    // instance.
                    if (servicePlaylistMatches) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    isPodcastPlayer();
                    getAutoPlayAfterLoading();
                    updatePlaybackUi();

                    // A paused track of this playlist resumes the time blink.
                    if (audioService != null && isPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                    getAutoPlayFirstTrackAfterLoading();
                }
            }
            else if ("com.mivorio.dev889531.app1024753.Radio262725.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // If no playlist was loaded we need to expand the existing one.
                expandPlaylist();
            }
            else if ("com.mivorio.dev889531.app1024753.Radio262725.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Whether the service has no playlist or is playing this one
                boolean servicePlaylistMatches = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));

                // Set the new playlist on the activity. If we have a service, update the
                // new playlist with the state of the current playlist from the service.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                // Expansion uses the same setup as loading, but does not save or refresh the
                // controls; the manager was asked in expandPlaylist to save after expanding.
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                // A null playlist skips installation, but the Refresh animation is still hidden.
                Playlist newPlaylist = Radio262725_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    applyServicePlaylistState(playlist);
                    refreshPlaylistView();

                    if (servicePlaylistMatches) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    getAutoPlayFirstTrackAfterLoading();
                }

                // We have finished expanding
                hideRefreshAction();
            }
            else if (!"com.mivorio.dev889531.app1024753.Radio262725.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev889531.app1024753.Radio262725.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // The status name is converted with PlaylistStatus.valueOf, which throws for an
                // unknown name.
                String statusName = intent.getStringExtra("com.mivorio.dev889531.app1024753.PlaylistManager.extra.STATUS");
                if (statusName != null)
                {
                    // Only ERROR_EXPANDING has an effect: it stops the Refresh animation.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status)
                    {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        // Load and save errors leave the UI unchanged.
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Updates the controls from service broadcasts, but only while the service plays this
     * playlist. STATE_CHANGED sets buttons, blink and time for each state and redraws the list;
     * POSITION_CHANGED moves the time; NOW_PLAYING_TEXT_CHANGED sets the title; ERROR shows the
     * message as the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // TRACK_CHANGED is registered but not acted on.
            String action = intent.getAction();

            // Broadcasts about another playlist would otherwise overwrite this activity's
            // controls.
            if (!isPlaylistPlaying()) {
                // Ignore notifications from the service if this playlist is not playing any more
                return;
            }
            if ("com.mivorio.dev889531.app1024753.broadcast.STATE_CHANGED".equals(action)) {
                // The state arrives as an enum constant name.
                String stateName = intent.getStringExtra("com.mivorio.dev889531.app1024753.extra.STATE");
                intent.getIntExtra("com.mivorio.dev889531.app1024753.extra.PLAYER_TYPE", 0);
                // valueOf throws NullPointerException for a missing extra and
                // IllegalArgumentException for an unknown name.
                AudioService.PlaybackState newState = AudioService.PlaybackState.valueOf(stateName);
                switch (newState) {
                    // While preparing, the title is updated, pause is shown, blinking stops and
                    // time resets to 0:00.
                    case Preparing:
                        if (audioService != null) {
                            String title = audioService.getNowPlayingText();
                            setTrackTitle(title);
                        }
                        // Passes true, but updatePlayPauseButtons also requires this playlist to
                        // be the one playing.
                        updatePlayPauseButtons(true);
                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    // updatePlaybackUi refreshes time and schedules progressUpdater, then blinking
                    // stops with the time forced visible.
                    case Playing:
                        isPodcastPlayer();
                        getAutoPlayAfterLoading();
                        updatePlaybackUi();
                        // Change play/pause buttons
                        updatePlayPauseButtons(true);
                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    // Paused shows play and starts the time blink.
                    case Paused:
                        // Change play/pause buttons
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    // Stopped resets time and seek bar, shows play, stops blinking, and clears a
                    // title unless it is the no_track text.
                    case Stopped:
                        // Reset the progress time and slider position
                        if (seekBar == null) {
                            // The seek bar is looked up here when not cached.
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            if (currentTimeView != null) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        // A title equal to no_track is kept so the placeholder stays visible.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }
                // Refresh the list to show the current state
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                // Rows redraw after every state change so each shows the current playback state.
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev889531.app1024753.broadcast.POSITION_CHANGED".equals(action))
            {
                // The position extra defaults to 0 when absent.
                if (seekBar != null) {
                    // The seek bar and time show the same position.
                    int seekPosition = intent.getIntExtra("com.mivorio.dev889531.app1024753.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormat.format(seekPosition));
                } else {
                    getAutoPlayAfterLoading();
                    int seekPosition = intent.getIntExtra("com.mivorio.dev889531.app1024753.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormat.format(seekPosition));
                }
            }
            else if ("com.mivorio.dev889531.app1024753.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                loadLastTrackAfterLoading();
                // Update 'now playing' text
                String title = intent.getStringExtra("com.mivorio.dev889531.app1024753.extra.NOW_PLAYING_TEXT");
                // An empty or missing text becomes the no_track placeholder.
                if (title != null && title.length() != 0) {
                    // While stopped, incoming text clears the title unless the title already is
                    // the no_track text.
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        // Player is stopped - clear track title
                        title = "";
                    }
                } else {
                    // Missing text shows the localized no_track string.
                    title = getString(R.string.no_track);
                }
                setTrackTitle(title);
            } else if (!"com.mivorio.dev889531.app1024753.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev889531.app1024753.broadcast.ERROR".equals(action)) {
                // A missing message leaves the title unchanged.
                String error = intent.getStringExtra("com.mivorio.dev889531.app1024753.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }
    }

}

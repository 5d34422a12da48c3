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
import android.support.v4.view.MenuItemCompat;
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
 * The activity is its own click listener for the control buttons and its own item-click and
 * context-menu listener for AudioListAdapter, so onClick, onItemClick and onCreateItemContextMenu
 * below are called back from the inflated controls and the list rows.
 */
public class Radio262727 extends MivorioActivity implements
        View.OnClickListener,
        AudioListAdapter.ItemClickListener,
        AudioListAdapter.ContextMenuListener
{
    private static boolean enabled = true;
    /**
     * One static helper is shared by every instance of the activity; isParentReachable asks it
     * whether the "material" theme is enabled.
     */
    private static MivorioActivity.ThemeHelper themeHelper = new MivorioActivity.ThemeHelper();

    /**
     * -1 means not yet resolved; onCreate fills it from AppName.getDefault, and both share paths
     * use it for the fallback text when a track gives nothing to share.
     */
    int appNameResId = -1;

    /**
     * Context-menu action id (1 ringtone, 2 notification, 3 alarm) waiting for a permission
     * result, with permissionRequestIndex holding the playlist row. Both are -1 when nothing is
     * pending and are reset to -1 after every grant, denial or cancel.
     */
    private int permissionRequestCode = -1;
    private int permissionRequestIndex = -1;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private Playlist playlist;

    /**
     * Overwritten from PodcastPreferences.getStreamMode on every onStart, so the STREAM initial
     * value only holds before the first start.
     */
    private StreamMode playbackMode = StreamMode.STREAM;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    /**
     * Mirrors the text last put in the title label, even when the view is missing; it is saved in
     * the instance state and compared against the no_track string to decide whether to blank the
     * title.
     */
    private String statusText;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * Created lazily by showToast and reused for every later message, so successive messages
     * update one Toast instead of creating a new one each time.
     */
    private Toast toast = null;
    /**
     * Background colour from the toolbar swatch, applied to the music_controls bar in
     * onToolbarSwatchReady.
     */
    private int toolbarColor;

    /**
     * ARGB defaults for the text and icon colours; applyThemeColor replaces both when the activity
     * is created and again when a toolbar swatch arrives.
     */
    private int toolbarTextColor = 0xDFFFFFFF;
    private int toolbarIconColor = 0xDFFFFFFF;

    /**
     * Set only when the player binding connects and cleared in onDestroy; nearly every method
     * null-checks it because broadcasts, clicks and menu callbacks can arrive before the service
     * is bound.
     */
    private AudioService audioService;
    private AudioCacheApi cacheApi;

    /**
     * Set when the cache binding connects; the context-menu cache actions fall back to starting
     * AudioCacheService with an intent while this is null.
     */
    private AudioCacheService audioCacheService;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    /**
     * Obtained in onCreate and needed by onStart and onStop to register and unregister the four
     * receivers, so onCreate must run first.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * True between onServiceConnected and either onServiceDisconnected or onStop; playTrack uses
     * it to decide between binding and just refreshing the UI.
     */
    private boolean playerBound = false;
    /**
     * Set as soon as bindService is called, before the connection arrives, so onStart and
     * playTrack do not bind a second time; onStop unbinds only when it is set and then clears it.
     */
    private boolean playerStartRequested = false;
    private boolean cacheBound;

    /**
     * These four flags gate both the context-menu entries and their handlers in
     * onContextItemSelected; with the values given here only the share entry is offered.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;

    /**
     * When true, onCreateOptionsMenu pins the share item to the toolbar with its icon; when false
     * the item is removed from the menu.
     */
    private boolean shareMenuVisible = true;

    /**
     * Visibility the blinker applies on its next tick; each tick flips it, so the label alternates
     * between shown and hidden.
     */
    private boolean blinkVisible = false;

    // Toggles the time label while playback is paused
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                // The GONE value is never applied; one of the two branches below always replaces
                // it.
                int visibility = View.GONE;

                if (blinkVisible) {
                    visibility = View.VISIBLE;
                }
                else {
                    visibility = View.INVISIBLE;
                }
                currentTimeView.setVisibility(visibility);

                // Alternating VISIBLE and INVISIBLE rather than GONE keeps the label's layout
                // space, so the neighbouring controls do not shift while the time blinks.
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Whether the refresh menu item is kept; set when the playlist is expandable and saved across
     * recreation so the rebuilt menu matches.
     */
    private boolean needRefreshAction;
    /**
     * Set by updateRefreshAction when the refresh item does not exist yet, so onCreateOptionsMenu
     * starts the refresh animation once the menu is built; saved across recreation for the same
     * reason.
     */
    private boolean startProgressWhenReady;
    /**
     * The refresh menu item found in onCreateOptionsMenu, or null when the item was removed or the
     * menu is not built yet; updateRefreshAction and stopRefreshAction act on it only when
     * non-null.
     */
    private MenuItem refreshItem;

    /**
     * Created with the no-argument constructor during activity construction, so it posts to the
     * main thread's looper; showTrackInfo and onPrepareDialog use it to run dialog changes there.
     */
    private final Handler handler = new Handler();
    /**
     * At most one sync task is tracked: a new cache connection cancels the previous task before
     * starting a fresh one, and onStop cancels it and drops the reference.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Display rotation recorded at creation, -1 until onCreate reads it.
     */
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, -1 for none. It is read only on
     * a fresh start and is consumed (reset to -1) by onServiceConnected or updatePlaylistView,
     * whichever first sees both a playlist and a player.
     */
    private int autoPlayTrack = -1;

    @Override
    protected void setContentView() {
        // Hook called by the base class to inflate the layout; audio_main must contain the
        // recycler view, because onCreate dereferences it without a null check.
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode,
            String permissions[],
            int[] grantResults
    ) {
        // The request codes arriving here are the action ids passed by setRingtoneWithPermission,
        // and the row index comes from permissionRequestIndex because the callback itself carries
        // no index.
        switch (requestCode) {
            case 1:
                // If request is cancelled, result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Request codes 1, 2 and 3 are the action ids from the context menu.
                    startRingtoneService(permissionRequestIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                // If request is cancelled, result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startRingtoneService(permissionRequestIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                // If request is cancelled, result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startRingtoneService(permissionRequestIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                // Codes other than 1 to 3 belong to requests made elsewhere and are passed to the
                // base class.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // The pending request is cleared after every result, granted or not, so a later unrelated
        // result cannot reuse a stale row index.
        permissionRequestCode = -1;
        permissionRequestIndex = -1;
    }

    /**
     * Builds share text as the title, then album, artist and year in parentheses for whichever are
     * non-empty, then the URI for remote items, all wrapped by the listening_to format string.
     */
    private String describeTrack(AudioItem item) {
        String result = "";

        if (item != null) {
            String shareMessage = item.title;

            if (shareMessage != null && shareMessage.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                // Worked example: title "Song", empty album, artist "A", year "1999" skips the
                // album branch and gives "Song (A, 1999)"; with only a year it gives "Song
                // (1999)", and with no metadata at all the parentheses are omitted.
                if (hasAlbum || hasArtist || hasYear) {
                    shareMessage += " (";

                    if (hasAlbum) {
                        shareMessage += album;
                        if (hasArtist) {
                            shareMessage += ", " + artist;
                        }
                        if (hasYear) {
                            shareMessage += ", " + year;
                        }
                    }
                    else if (hasArtist) {
                        shareMessage += artist;
                        if (hasYear) {
                            shareMessage += ", " + year;
                        }
                    }
                    else if (hasYear) {
                        shareMessage += year;
                    }

                    shareMessage += ")";
                }

                // Remote items also get their URI appended after a space, so a shared remote track
                // reads, for example, "Song (A) " followed by its address.
                if (item.isRemote()) {
                    if (shareMessage.length() > 0) {
                        shareMessage += " ";
                    }

                    shareMessage += item.uri;
                }

                result = shareMessage;
            }
            else {
                // Without a title the metadata is ignored and only the URI is used, for local and
                // remote items alike; if the URI is also empty the result stays empty.
                shareMessage = item.uri;

                if (shareMessage != null && shareMessage.length() > 0) {
                    shareMessage = item.uri;
                    result = shareMessage;
                }
            }
        }

        // The result always passes through the listening_to format, even when empty, so callers
        // receive that string's text with an empty argument rather than an empty string.
        return getString(R.string.listening_to, result);
    }

    /**
     * Both values are stored first because the rationale dialog's OK button reads
     * permissionRequestCode, and onRequestPermissionsResult later reads permissionRequestIndex.
     */
    private void setRingtoneWithPermission(int actionId, int index) {
        permissionRequestCode = actionId;
        permissionRequestIndex = index;

        // The storage permission is checked first; if it is missing the method returns after
        // asking, and the action is completed later by onRequestPermissionsResult using the stored
        // fields.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED
        ) {
            // When Android says a rationale should be shown, the user sees the explanation dialog
            // first and the system request is only made from its OK button.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)
            ) {
                showPermissionDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int button) {
                                // OK and Cancel share this one listener, so the button constant
                                // decides: OK requests the permission and keeps the pending
                                // fields; anything else clears them.
                                switch (button) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        permissionRequestCode = -1;
                                        permissionRequestIndex = -1;
                                        break;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The stored action id is reused as the request code,
                                        // which is how onRequestPermissionsResult knows which
                                        // sound type to set.
                                        ActivityCompat.requestPermissions(
                                                Radio262727.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                permissionRequestCode
                                        );

                                        break;
                                    default:
                                        permissionRequestCode = -1;
                                        permissionRequestIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                // Dismissing the dialog with back or outside touch takes this path
                                // rather than the button listener, and it also clears the pending
                                // request.
                                permissionRequestCode = -1;
                                permissionRequestIndex = -1;
                            }
                        }
                );
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(
                        this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        actionId
                );
            }

            // Returning here leaves permissionRequestCode and permissionRequestIndex set, because
            // the asynchronous permission result still needs them.
            return;
        }

        // The permission is already held, so the action id maps straight to a ringtone type; an id
        // outside 1 to 3 sets nothing.
        switch (actionId) {
            case 1:
                startRingtoneService(index, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                startRingtoneService(index, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                startRingtoneService(index, RingtoneManager.TYPE_ALARM);
                break;
        }

        // The request is finished synchronously here, so the pending fields are cleared just as
        // after a permission result.
        permissionRequestCode = -1;
        permissionRequestIndex = -1;
    }

/**
 * Asks Radio262727_PlaylistManager to load the saved playlist file, with a maximum age in
 * milliseconds. The answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast handled
 * by PlaylistManagerReceiver.
 */
private void loadPlaylist(long allowedAgeMilliseconds) {
    Intent intent = new Intent("com.mivorio.dev889531.app1024753.Radio262727.PlaylistManager.action.LOAD", null, this,
        Radio262727_PlaylistManager.class);

    intent.putExtra("com.mivorio.dev889531.app1024753.PlaylistManager.extra.FILENAME",
        "Radio262727_playlist.json");

    // onCreate passes 0 here while track info is shown or being fetched and 86400000 ms (24 hours)
    // otherwise; onRestart passes 86400000 ms.
    intent.putExtra("com.mivorio.dev889531.app1024753.PlaylistManager.extra.MAX_AGE_MILLISECS",
        allowedAgeMilliseconds);

    // Started with startService, so the load runs even if the activity is stopped before it
    // finishes; the receivers registered in onStart pick up the result.
    startService(intent);
}

// Track info variables
String trackInfoTitle;
String trackInfoArtist;
String trackInfoAlbum;
String trackInfoYear;
String trackInfoShoutcast;
String trackInfoDescription;
/**
 * Scroll offset of the track info dialog's scroll view; it is saved when the dialog is showing and
 * reapplied by onPrepareDialog, so the dialog keeps its position across recreation.
 */
int trackInfoScrollY;
/**
 * True from the moment showTrackInfo opens dialog 2 until its OK button or cancel clears it; saved
 * across recreation and used by onPrepareDialog to decide whether to fill the views.
 */
boolean showingTrackInfo;
/**
 * The loader fetching metadata for pendingTrackItem; cancelling the progress dialog and onDestroy
 * both cancel it, and showTrackInfo clears it once a result is shown.
 */
TrackInfoTask trackInfoTask;
/**
 * Item whose info is being fetched. It is saved as a parcelable so that, after recreation,
 * onCreate knows a fetch was in progress and loads the playlist with age 0.
 */
AudioItem pendingTrackItem;
/**
 * Compared by isNewPage and saved under the "LastBad7Html" key; volatile so reads on one thread
 * see the latest write made on another.
 */
volatile String lastBadPage;

/**
 * These overrides answer fixed questions from the base class: the analytics title and type, the
 * parent class names, and the toolbar and window behaviour of this screen.
 */
@Override
protected String getActivityTitleForAnalytics() {
    return getString(R.string.Radio262727_activity_title);
}

@Override
protected String getActivityTypeForAnalytics() {
    return "Radio";
}

@Override
public String[] getParentClassNamesArray() {
    return getResources().getStringArray(R.array.activity_000_classes);
}

@Override
protected boolean isDetailActivity() {
    return false;
}

@Override
protected boolean isParentReachable() {
    // The up navigation to the parent screen is offered only when the shared theme helper reports
    // the "material" theme as enabled.
    return themeHelper.isThemeEnabled(this, "material");
}

@Override
protected boolean isToolbarEnabled() {
    return true;
}

@Override
protected boolean getHandleCustomWindowColor() {
    return false;
}

/**
 * Called by the base class when a toolbar colour swatch is ready.
 */
@Override
protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
    // A background of -1 means no swatch colour, so the controls bar keeps its current background.
    if (backgroundColor != -1) {
        toolbarColor = backgroundColor;

        LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);

        if (layout != null) {
            layout.setBackgroundColor(toolbarColor);
        }
    }

    // The text colour is always forwarded; applyThemeColor treats -1 as a request to derive the
    // colour from the toolbar theme.
    applyThemeColor(textColor);
}

/**
 * Displays the track info dialog for an item, adding stream statistics when metadata is given; the
 * work is posted to the handler so the dialog calls run on the main thread, whichever thread
 * delivered the result.
 */
void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
    // Clearing the task first means a later cancel of the progress dialog finds no task and does
    // nothing, and onSaveInstanceState no longer stores a pending item.
    trackInfoTask = null;
    pendingTrackItem = null;

    if (handler != null) {
        handler.post(new Runnable() {
            @Override
            public final void run() {
                // The progress dialog (id 3) is removed rather than dismissed, so the next
                // showDialog(3) builds it again and reruns onPrepareDialog's fetch.
                removeDialog(3);

                String shoutcast  = "";

                // Only real metadata adds the song title and the statistics block; null or the
                // shared empty instance shows just the item title.
                if (metadata != null && metadata != StreamMetadata.empty()) {
                    String newLine = System.getProperty("line.separator");

                    String name = metadata.getSongTitle();
                    // The song title must not be null here. Example: item title "Radio X" and song
                    // "Tune" give "Radio X", a blank line, then "Tune"; an empty song title leaves
                    // just "Radio X".
                    trackInfoTitle = (name.length() > 0 ?
                        item.title + newLine + newLine + name :
                        item.title
                    );

                    // Five lines joined with the platform line separator: online or offline from
                    // status (non-zero means online), current and unique listeners, peak, maximum
                    // and bitrate.
                    shoutcast = (
                        getString(metadata.status != 0 ?
                            R.string.metadata_status_online :
                            R.string.metadata_status_offline
                        ) + newLine +
                        getString(R.string.metadata_current_listeners,
                            metadata.currentListeners,
                            metadata.uniqueListeners
                        ) + newLine +
                        getString(R.string.metadata_peak_listeners,
                            metadata.peakListeners
                        ) + newLine +
                        getString(R.string.metadata_max_listeners,
                            metadata.maxListeners
                        ) + newLine +
                        getString(R.string.metadata_bitrate,
                            metadata.bitrate
                        )
                    );
                }
                else {
                    trackInfoTitle = item.title;
                }

                // Artist, album and year are always blank on this path, so onPrepareDialog hides
                // those three sections.
                trackInfoShoutcast = shoutcast;
                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";
                trackInfoDescription = item.description;
                trackInfoScrollY = 0;

                // The flag must be set before showDialog(2), because onPrepareDialog fills the
                // views only while it is true.
                showingTrackInfo = true;
                showDialog(2);
                isNewPage(item.uri);
            }
        });
    }
}

/**
 * Returns true for any non-null URI that differs from lastBadPage; a null URI is never new, and
 * while lastBadPage is null every non-null URI is new.
 */
private boolean isNewPage(String html) {
    boolean result = false;

    if (html != null && !html.equals(lastBadPage)) {
        result = true;
    }

    return result;
}

/**
 * Shows a two-button permission explanation with the same listener for OK and Cancel, so the
 * listener must switch on the button constant; back or outside-touch dismissal goes to
 * cancelListener instead.
 */
private void showPermissionDialog(
        String message,
        DialogInterface.OnClickListener listener,
        DialogInterface.OnCancelListener cancelListener
) {
    new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
}

/**
 * Null or empty messages are ignored; otherwise the shared Toast gets the new text and is shown
 * again.
 */
private void showToast(String msg) {
    if (msg != null && msg.length() > 0) {
        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }

        if (toast != null) {
            toast.setText(msg);
            toast.show();
        }
    }
}

/**
 * Shows exactly one of the two buttons: pause when state is true and the player is on this
 * activity's list, play in every other case, including while the player is busy with another list.
 */
private void updatePlayPauseButtons(boolean state) {
    // A playing player that belongs to another screen still counts as not playing here, so this
    // screen offers play.
    boolean playing = state && isPlayingThisPlaylist();

    if (playButton == null) {
        playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null) {
        if (playing) {
            playButton.setVisibility(View.GONE);
        }
        else {
            playButton.setVisibility(View.VISIBLE);
        }
    }

    if (pauseButton == null) {
        pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null) {
        if (playing) {
            pauseButton.setVisibility(View.VISIBLE);
        }
        else {
            pauseButton.setVisibility(View.GONE);
        }
    }
}

/**
 * Connection for the audio player binding made in onStart or playTrack; on connect it hands over
 * or adopts the playlist and runs any pending auto-play.
 */
private ServiceConnection playerConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName className, IBinder service) {
        // The binder exposes the service instance through its reference; the result can be null,
        // which the checks below allow for.
        audioService = (AudioService) ((ServiceBinder)service).reference.get();
        playerBound = true;

        // The UI is refreshed first, so the title, time and buttons reflect the player before any
        // playlist change below.
        updatePlaybackUi();

        // If the player is already paused on this list, the time label starts blinking straight
        // away, just as a Paused broadcast would do.
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }
        }

        if (playlist != null && audioService != null) {
            Playlist playerPlaylist = audioService.getPlaylist();

            // A player with no list (or an empty one) is given this activity's list with
            // auto-start off, so nothing plays until a play request arrives.
            if (playerPlaylist == null || playerPlaylist.size() == 0) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoStart(false);
            }
            else {
                // If the player already holds an equivalent list, the activity switches to the
                // player's instance so both share one current index and state, and the adapter is
                // pointed at it; a different list on the player is left alone.
                if (playlist.matches(playerPlaylist)) {
                    playlist = playerPlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        ((AudioListAdapter)adapter).setPlaylist(playerPlaylist);
                    }
                }
            }

            // A specific track request wins over autoPlayFirst, and both flags are cleared so the
            // request runs only once. With no playlist yet, the request stays pending for
            // updatePlaylistView.
            if (autoPlayTrack >= 0) {
                playTrack(autoPlayTrack);
                autoPlayTrack = -1;
                autoPlayFirst = false;
            }
            else if (autoPlayFirst) {
                playTrack(0);
                autoPlayFirst = false;
            }
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName className) {
        playerBound = false;
    }
};

/**
 * Connection for the cache service binding made in onStart.
 */
private ServiceConnection cacheConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName className, IBinder service) {
        audioCacheService = (AudioCacheService) ((ServiceBinder)service).reference.get();
        cacheBound = true;
        // The shared cache file is selected and this screen's own cache file is merged into it
        // before the sync task starts, so the task reads the cache after both calls.
        audioCacheService.switchFile("audio_cache.dat");
        audioCacheService.mergeAndDelete("Radio262727" + "_cache.dat");
        // A reconnect replaces any running sync task, cancelling the old one so two never walk the
        // playlist at the same time.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
        }
        cacheSyncTask = new CacheSyncTask(Radio262727.this);
        cacheSyncTask.execute();
    }

    @Override
    public void onServiceDisconnected(ComponentName className) {
        cacheBound = false;
        cacheApi = null;
    }
};

/**
 * False whenever the player or the playlist is missing; otherwise it defers to Playlist.matches
 * against the player's current list.
 */
private boolean isPlayingThisPlaylist() {
    boolean result = audioService != null && playlist != null &&
        playlist.matches(audioService.getPlaylist());
    return result;
}

/**
 * Asks the playlist manager to save this activity's playlist to the JSON file.
 */
private void savePlaylist() {
    Intent intent = new Intent(
        "com.mivorio.dev889531.app1024753.Radio262727.PlaylistManager.action.SAVE",
        null,
        this,
        Radio262727_PlaylistManager.class
    );

    intent.putExtra("com.mivorio.dev889531.app1024753.PlaylistManager.extra.FILENAME",
        "Radio262727_playlist.json");

    // The intent carries only the file name, so the playlist itself is handed over through the
    // manager's static holder, and that must happen before the service is started.
    Radio262727_PlaylistManager.setCurrentPlaylist(playlist);
    startService(intent);
}

/**
 * Finds the time label lazily, since the field is null until first needed; nothing happens if the
 * layout has no such view.
 */
private void setTimeText(String time) {
    if (currentTimeView == null) {
        currentTimeView = (TextView) findViewById(R.id.time_current);
    }
    if (currentTimeView != null) {
        currentTimeView.setText(time);
    }
}

private void setTrackTitle(String title) {
    // statusText is updated even when the title view is missing, so the text is still saved in the
    // instance state.
    statusText = title;

    if (trackTitleView == null) {
        trackTitleView = (TextView) findViewById(R.id.track_title);
    }
    if (trackTitleView != null) {
        trackTitleView.setText(title);
    }
}

/**
 * Receives the player's local broadcasts and turns them into UI changes for this screen.
 */
public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        // Every broadcast is ignored while the player is on another list, so this screen never
        // shows another list's state or position.
        if (!isPlayingThisPlaylist()) {
            return;
        }

        if ("com.mivorio.dev889531.app1024753.broadcast.STATE_CHANGED".equals(action)) {
            String extra = intent.getStringExtra("com.mivorio.dev889531.app1024753.extra.STATE");
            intent.getIntExtra("com.mivorio.dev889531.app1024753.extra.PLAYER_TYPE", 0);
            // The state is sent as an enum name; a missing or unknown name makes valueOf throw.
            AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(extra);

            RecyclerView.Adapter adapter;

            switch (state) {
                // A new track is starting: the title, the pause button and a reset time of 0:00
                // are shown, and the blinker is stopped.
                case Preparing:
                    if (audioService != null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    updatePlayPauseButtons(true);

                    // Stopping the blinker alone could leave the label hidden mid-blink, so it is
                    // made visible explicitly; the same step repeats in the Stopped and Playing
                    // cases.
                    if (blinker != null && currentTimeView != null) {
                        blinker.stop();
                        currentTimeView.setVisibility(View.VISIBLE);
                    }

                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setTimeText("0:00");
                    break;
                case Stopped:
                    if (seekBar == null) {
                        seekBar = (SeekBar)findViewById(R.id.seekbar);
                    }
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setTimeText("0:00");

                    updatePlayPauseButtons(false);

                    if (blinker != null && currentTimeView != null) {
                        blinker.stop();
                        currentTimeView.setVisibility(View.VISIBLE);
                    }

                    // The title is blanked on stop unless it already reads no_track, so the
                    // placeholder text stays in place.
                    if (statusText != null &&
                            !statusText.equals(getString(R.string.no_track))
                    ) {
                        setTrackTitle("");
                    }

                    break;
                // updatePlaybackUi refreshes the title and time and schedules the one-second
                // progress updates.
                case Playing:
                    updatePlaybackUi();
                    updatePlayPauseButtons(true);

                    if (blinker != null && currentTimeView != null) {
                        blinker.stop();
                        currentTimeView.setVisibility(View.VISIBLE);
                    }
                    break;
                // Paused shows the play button and makes the time label blink until another state
                // arrives.
                case Paused:
                    updatePlayPauseButtons(false);

                    if (blinker != null) {
                        blinker.start();
                    }
                    break;
                default:
                    break;
            }

            // The list is redrawn after every state change so its rows can reflect the current
            // track's new state.
            adapter = recyclerView.getAdapter();

            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
        else if ("com.mivorio.dev889531.app1024753.broadcast.POSITION_CHANGED".equals(action)) {
            // The position is read in both branches and formatted by TimeFormat.format; a missing
            // extra counts as 0 and shows that value.
            int position;

            if (seekBar != null) {
                position = intent.getIntExtra("com.mivorio.dev889531.app1024753.extra.SEEK_POSITION", 0);
                if (seekBar != null) {
                    seekBar.setProgress(position);
                }
                setTimeText(TimeFormat.format(position));
            }
            else {
                position = intent.getIntExtra("com.mivorio.dev889531.app1024753.extra.SEEK_POSITION", 0);
                setTimeText(TimeFormat.format(position));
            }
        }
        else if ("com.mivorio.dev889531.app1024753.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            // Empty or missing text becomes the no_track string. When the player is stopped,
            // non-empty text is replaced by an empty title unless the label already shows
            // no_track.
            String nowPlayingText = intent.getStringExtra("com.mivorio.dev889531.app1024753.extra.NOW_PLAYING_TEXT");
            if (nowPlayingText == null || nowPlayingText.length() == 0) {
                nowPlayingText = getString(R.string.no_track);
            }
            else if (audioService != null) {
                AudioService.PlaybackState state = audioService.getState();

                if (state == AudioService.PlaybackState.Stopped) {
                    if (statusText != null &&
                            !statusText.equals(getString(R.string.no_track))
                    ) {
                        nowPlayingText = "";
                    }
                }
            }

            setTrackTitle(nowPlayingText);
        }
        else if ("com.mivorio.dev889531.app1024753.broadcast.ERROR".equals(action)) {
            // Player errors are shown in the title slot; a broadcast without a message changes
            // nothing.
            String message = intent.getStringExtra("com.mivorio.dev889531.app1024753.extra.ERROR_MESSAGE");

            if (message != null) {
                setTrackTitle(message);
            }
        }
    }
}

public class SetRingtoneReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        if ("com.mivorio.dev889531.app1024753.SetRingtoneService.RINGTONE_SET".equals(action)) {
        }
        else if ("com.mivorio.dev889531.app1024753.SetRingtoneService.ERROR".equals(action)) {
        }
    }
}

public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
}

/**
 * Handles the playlist manager's results for load, expand and error.
 */
public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        if ("com.mivorio.dev889531.app1024753.Radio262727.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            // This is computed before the playlist field is replaced, so it compares the player's
            // list with the list the activity held before the load.
            boolean loadAndPlay = (audioService != null &&
                (audioService.getPlaylist() == null ||
                audioService.getPlaylist().matches(playlist))
            );

            // A loaded list always starts with repeat off and takes its shuffle mode from
            // getPlaylistMode, so the stored PLAYLIST_MODE preference wins over the file's
            // contents.
            Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
            Playlist.ShuffleMode shuffleMode = getPlaylistMode();
            // The manager leaves its result in its static holder; null means there is nothing to
            // show, and the current list is kept.
            Playlist loadedPlaylist = Radio262727_PlaylistManager.getCurrentPlaylist();

            if (loadedPlaylist != null) {
                playlist = loadedPlaylist;
                playlist.repeatMode = repeatMode;
                playlist.shuffleMode = shuffleMode;

                // The player's position and state are copied onto the loaded list before the view
                // is rebuilt, so the adapter shows the right current row.
                syncWithPlayer(playlist);
                updatePlaylistView();
                // The list is saved straight away, so the file picks up the repeat and shuffle
                // modes just applied.
                savePlaylist();

                if (loadAndPlay) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                }

                updatePlaybackUi();

                // As on connect, a player already paused on this list starts the blinker.
                if (audioService != null && isPlayingThisPlaylist()) {
                    if (audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            }
        }
        else if ("com.mivorio.dev889531.app1024753.Radio262727.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            // No saved list could be loaded, so the list is rebuilt from the resource arrays by an
            // expand request.
            refreshPlaylist();
        }
        else if ("com.mivorio.dev889531.app1024753.Radio262727.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            // Same handling as a load, except that the list is not saved here, since the expand
            // request asks the manager to save after expanding.
            boolean loadAndPlay = (audioService != null &&
                    (audioService.getPlaylist() == null ||
                    audioService.getPlaylist().matches(playlist))
            );

            Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
            Playlist.ShuffleMode shuffleMode = getPlaylistMode();
            Playlist loadedPlaylist = Radio262727_PlaylistManager.getCurrentPlaylist();

            if (loadedPlaylist != null) {
                playlist = loadedPlaylist;
                playlist.repeatMode = repeatMode;
                playlist.shuffleMode = shuffleMode;

                syncWithPlayer(playlist);
                updatePlaylistView();

                if (loadAndPlay) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                }
            }

            // The refresh animation stops whether or not a list came back.
            stopRefreshAction();
        }
        else if ("com.mivorio.dev889531.app1024753.Radio262727.PlaylistManager.broadcast.ERROR".equals(action)) {
            // A missing status does nothing, and an unknown status name makes valueOf throw.
            String extra = intent.getStringExtra("com.mivorio.dev889531.app1024753.PlaylistManager.extra.STATUS");
            if (extra != null) {
                PlaylistStatus status = PlaylistStatus.valueOf(extra);

                // Only an expansion error matters to the UI, because it ends the refresh
                // animation; load and save errors are ignored.
                switch (status) {
                    case ERROR_EXPANDING:
                        stopRefreshAction();
                        return;

                    case ERROR_LOADING:
                    case ERROR_SAVING:
                    default:
                        return;
                }
            }
        }
    }
}

// Carries the player's position and state over to a freshly loaded copy of the playlist
private void syncWithPlayer(Playlist loadedPlaylist) {
    // Does nothing unless both the player and a loaded list exist.
    if (audioService != null && loadedPlaylist != null) {
        Playlist playerPlaylist = audioService.getPlaylist();

        // A player with no list gets the loaded list without any index or state carried over.
        if (playerPlaylist != null) {
            Playlist.ensureInitialized();

            // When the player's list equals the activity's current list, index matching is skipped
            // and only the state is copied below.
            if (!playerPlaylist.equals(playlist)) {
                // If the player is on an unrelated list, the method returns without handing it the
                // loaded list.
                if (!playerPlaylist.matches(loadedPlaylist)) {
                    return;
                }

                // The player's index is trusted only while the item at that index is still the
                // player's current item; otherwise the current item is searched for in the loaded
                // list, first as an item and then by URI.
                int index = playerPlaylist.getCurrentIndex();

                // Example: the player is on index 4, but its current item sits at index 2 in the
                // loaded list, so index becomes 2; if the item is absent from both searches, index
                // is -1.
                if (index == -1 ||
                        !AudioItem.areSame(playerPlaylist.getItem(index), audioService.getCurrentItem())
                ) {
                    AudioItem currentItem = audioService.getCurrentItem();

                    if (currentItem != null) {
                        index = loadedPlaylist.indexOf(currentItem);

                        if (index == -1) {
                            index = loadedPlaylist.indexOfUri(currentItem.uri);
                        }
                    }
                    else {
                        index = -1;
                    }
                }

                // An index of -1 or one out of range leaves the loaded list's own current index
                // unchanged.
                if (loadedPlaylist.isValidIndex(index)) {
                    loadedPlaylist.setCurrentIndex(index);
                }
            }

            // The player's state is copied so the list's rows can show whether its track is
            // playing or paused.
            loadedPlaylist.playerState = audioService.getState();
        }

        // The player always ends up holding the loaded list object itself, so both sides share one
        // index from here on.
        audioService.setPlaylist(loadedPlaylist);
        audioService.playerType = 3;
    }
}

/**
 * Requests that the manager expand the track resources into a full playlist. The result arrives as
 * PLAYLIST_EXPANDED or an ERROR broadcast.
 */
private void refreshPlaylist() {
    Intent intent = new Intent(
        "com.mivorio.dev889531.app1024753.Radio262727.PlaylistManager.action.EXPAND",
        null,
        getApplicationContext(),
        Radio262727_PlaylistManager.class
    );

    // The stub carries the path, modes and id of this screen's list, with the id taken from the
    // activity class name.
    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

    expander.path = "Radio262727/radio_playlist_1024753_889531_262727";
    expander.loadMode = Playlist.LoadMode.AUTOMATIC;
    expander.shuffleMode = getPlaylistMode();
    expander.repeatMode = Playlist.RepeatMode.OFF;
    expander.id = getClass().getName();

    // The stub goes through the manager's static holder before the service starts, because the
    // intent carries only resource ids and a file name.
    Playlist plistStub = expander.build();
    Radio262727_PlaylistManager.setCurrentPlaylist(plistStub);

    // Four parallel string arrays describe the tracks: files, titles, descriptions and types.
    intent.putExtra(
        "com.mivorio.dev889531.app1024753.PlaylistManager.extra.FILES_RES_ID",
        R.array.Radio262727_track_files
    );
    intent.putExtra(
        "com.mivorio.dev889531.app1024753.PlaylistManager.extra.TITLES_RES_ID",
        R.array.Radio262727_track_titles
    );
    intent.putExtra(
        "com.mivorio.dev889531.app1024753.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
        R.array.Radio262727_track_descriptions
    );
    intent.putExtra(
        "com.mivorio.dev889531.app1024753.PlaylistManager.extra.TRACK_TYPES_RES_ID",
        R.array.Radio262727_track_types
    );

    intent.putExtra("com.mivorio.dev889531.app1024753.PlaylistManager.extra.FILENAME",
        "Radio262727_playlist.json");

    // The manager is asked to save after expanding, which is why the EXPANDED handler does not
    // call savePlaylist.
    intent.putExtra("com.mivorio.dev889531.app1024753.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);

    // Starts the refresh animation now, or marks it to start once the options menu exists.
    updateRefreshAction();
}

/**
 * Installs or updates the list adapter for the current playlist, restores the saved scroll
 * position and runs any pending auto-play.
 */
private void updatePlaylistView() {
    if (recyclerView == null) {
        return;
    }

    // The adapter is created once; later calls only swap its playlist, so row views are reused.
    if (recyclerView.getAdapter() == null) {
        recyclerView.setAdapter(new AudioListAdapter(this,
            this,
            this,
            playlist,
            R.layout.audio_list_row_radio262727
        ));
    }
    else {
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
            ((AudioListAdapter)adapter).setPlaylist(playlist);
        }
    }

    // Scroll position saved by savePlaybackState under "listIndex", 0 when never saved.
    SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

    if (prefs != null) {
        int scrollPosition = prefs.getInt("listIndex", 0);

        // Reset the position
        if (layoutManager != null) {
            layoutManager.scrollToPosition(scrollPosition);
        }
    }

    // Auto-play waits until both a playlist and the player exist; when the player is not yet
    // bound, onServiceConnected handles the request instead.
    if (playlist != null && audioService != null) {
        if (autoPlayTrack >= 0) {
            Playlist playerPlaylist = audioService.getPlaylist();
            boolean samePlaylist = playlist.matches(playerPlaylist);

            // While the player is stopped the requested track starts. While paused it starts only
            // if the player is on another list. In every case the request is consumed.
            if (audioService.isStopped()) {
                playTrack(autoPlayTrack);
            }
            else if (audioService.isPaused()) {
                if (!samePlaylist) {
                    playTrack(autoPlayTrack);
                }
            }

            autoPlayTrack = -1;
            autoPlayFirst = false;
        }
        else if (autoPlayFirst) {
            // Same rules as for a requested track, with index 0: a stopped player starts, a paused
            // one starts only when it holds another list, and a playing one is left alone.
            Playlist playerPlaylist = audioService.getPlaylist();
            boolean samePlaylist = playlist.matches(playerPlaylist);

            if (audioService.isStopped()) {
                playTrack(0);
            }
            else if (audioService.isPaused()) {
                if (!samePlaylist) {
                    playTrack(0);
                }
            }

            autoPlayFirst = false;
        }
    }
}

/**
 * Named preferences file holding the PLAYLIST_MODE and REPEAT_MODE values written by
 * setShuffleMode and setRepeatMode.
 */
private SharedPreferences getAudioPreferences() {
    return getSharedPreferences("com.mivorio.dev889531.app1024753.AudioActivity", Context.MODE_PRIVATE);
}

/**
 * The stored PLAYLIST_MODE when there is one (loadSuccess); otherwise this list's mode, the
 * service's, or SEQUENTIAL.
 */
private Playlist.ShuffleMode getPlaylistMode() {
    String stored = getAudioPreferences().getString("PLAYLIST_MODE", null);
    // A stored name that is not a ShuffleMode constant makes valueOf throw.
    Playlist.ShuffleMode mode = (stored != null) ? Playlist.ShuffleMode.valueOf(stored) : null;

    boolean loadSuccess = (mode != null);

    if (!loadSuccess) {
        if (playlist != null) {
            mode = playlist.shuffleMode;
        }
        else if (audioService != null) {
            mode = audioService.getShuffleMode();
        }
        else {
            mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
    }

    return mode;
}

/**
 * Makes index the current track of this list and, if the adapter has an item there and the player
 * is available, starts it on the player.
 */
private void playTrack(int index) {
    if (playlist != null) {
        playlist.setCurrentIndex(index);
    }

    // The adapter is the source of the item, so the list view must already hold an adapter for
    // playback to start; with no adapter, only the index changes.
    RecyclerView.Adapter adapter = recyclerView.getAdapter();
    AudioItem item = null;

    if (adapter != null) {
        item = ((AudioListAdapter)adapter).getItem(index);
    }

    // With no item or no player, the call only moves the list's current index.
    if (item != null && audioService != null) {
        audioService.setPlaylist(playlist);
        audioService.playerType = 3;
        // The player is handed this list with setAutoStart(false) before the play intent
        // carrying the track index is sent.
        audioService.setAutoStart(false);

        Intent intent = new Intent(audioService.getPlayAction(), null, this,
                audioService.getClass());

        // The play intent names the track by index in the list the player was just given.
        intent.putExtra("com.mivorio.dev889531.app1024753.extra.TRACK_INDEX", index);

        startService(intent);

        // Force UI change
        trackTitleView = null;

        // Clearing trackTitleView above makes updatePlaybackUi set the title again, since it only
        // does so when the view field is null. If unbound, binding with the play intent leads to
        // onServiceConnected, which refreshes the UI.
        if (!playerBound) {
            playerStartRequested = true;
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        else {
            updatePlaybackUi();
        }
    }
}

/**
 * The type must be 1, 2 or 4, or getRingtoneTypeName throws IllegalArgumentException.
 */
private void startRingtoneService(int index, int ringtoneType) {
    String externalStorageState = Environment.getExternalStorageState();

    // Writing a sound file needs mounted external storage; otherwise a toast names the sound type
    // and nothing else happens.
    if (!Environment.MEDIA_MOUNTED.equals(externalStorageState)) {
        String message = getString(R.string.unable_to_set_no_external_storage,
            getRingtoneTypeName(ringtoneType));

        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        return;
    }

    AudioItem audioItem = null;

    if (playlist != null) {
        // An invalid index leaves audioItem null, which leads to the could-not-get-item toast
        // below.
        if (playlist.isValidIndex(index)) {
            audioItem = playlist.getItem(index);
        }

        if (audioItem == null) {
            Toast.makeText(this,
                R.string.error_could_not_get_selected_item,
                Toast.LENGTH_LONG).show();
        }
        else if (audioItem.type.isLiveStream()) {
            String message = getString(R.string.unable_to_set_live_stream,
                getRingtoneTypeName(ringtoneType));

            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
        else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
            // Only the ringtone type needs telephony. Notification and alarm sounds are
            // allowed on devices without a phone radio.
            Toast.makeText(this,
                R.string.unable_to_set_ringtone_on_wifi,
                Toast.LENGTH_LONG).show();
        }
        else {
            // The service receives the item, the playlist folder and the ringtone type; its result
            // is not awaited here.
            Intent intent = new Intent(this, SetRingtoneService.class);

            intent.putExtra("com.mivorio.dev889531.app1024753.SetRingtoneService.AUDIO_ITEM", audioItem);
            intent.putExtra("com.mivorio.dev889531.app1024753.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            intent.putExtra("com.mivorio.dev889531.app1024753.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

            startService(intent);
        }
    }
    else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    }
}

/**
 * Maps a RingtoneManager type to its display name for toasts.
 */
private String getRingtoneTypeName(int ringtoneType) {
    int typeNameId = 0;

    switch (ringtoneType) {
        case RingtoneManager.TYPE_RINGTONE:
            typeNameId = R.string.ringtone;
            break;
        case RingtoneManager.TYPE_ALARM:
            typeNameId = R.string.alarm_sound;
            break;
        case RingtoneManager.TYPE_NOTIFICATION:
            typeNameId = R.string.notification_sound;
            break;
        // Any other type throws, so callers must pass one of the three constants.
        default:
            throw new IllegalArgumentException("Invalid type: " + ringtoneType);
    }

    return getString(typeNameId);
}

/**
 * "Radio" lower-cased plus a suffix gives "radio_event".
 */
private static String getAnalyticsEventName() {
    return ("Radio".toLowerCase() + "_event");
}

@Override
public final void onItemClick(int position) {
    // Negative positions, such as a row no longer in the adapter, are ignored.
    if (position < 0) {
        return;
    }

    playTrack(position);

    String eventName = getAnalyticsEventName();
    String screen = getActivityTitleForAnalytics();
}

/**
 * Each menu entry uses its group id as the action and its item id as the playlist index;
 * onContextItemSelected reads both back.
 */
@Override
public final void onCreateItemContextMenu(ContextMenu menu, int id) {
    // An invalid index produces a menu with no entries at all.
    if (playlist != null && playlist.isValidIndex(id)) {
        AudioItem audioItem = playlist.getItem(id);

        // The track info entry is offered only when the row has an item; otherwise a generic
        // header is shown.
        if (audioItem != null) {
            menu.setHeaderTitle(audioItem.title);
            menu.add(6, id, Menu.NONE,
                R.string.audio_context_menu_track_info);
        }
        else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry also requires telephony, matching the check in startRingtoneService.
        if (ringtoneEnabled && hasTelephony()) {
            menu.add(1, id, Menu.NONE,
                R.string.audio_context_menu_ringtone);
        }

        if (notificationEnabled) {
            menu.add(2, id, Menu.NONE,
                R.string.audio_context_menu_notification_sound);
        }

        if (alarmEnabled) {
            menu.add(3, id, Menu.NONE,
                R.string.audio_context_menu_alarm_sound);
        }

        if (shareEnabled) {
            menu.add(4, id, Menu.NONE,
                R.string.audio_context_menu_share);
        }
    }
}

@Override
public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // The broadcast manager must exist before onStart registers the receivers.
    broadcastManager = LocalBroadcastManager.getInstance(this);

    setToolbarTitle(R.string.Radio262727_activity_title);

    // The music_controls placeholder is replaced by the radio_controls layout; if the stub is
    // missing, the button lookups below find nothing and the buttons stay unwired.
    ViewStub stub = (ViewStub) findViewById(R.id.music_controls);

    if (stub != null) {
        stub.setLayoutResource(R.layout.radio_controls);
        // With NO_ID the inflated root keeps the id from its own layout instead of taking the
        // stub's id.
        stub.setInflatedId(View.NO_ID);
        View inflated = stub.inflate();

        if (inflated == null) {
            stub.setVisibility(View.GONE);
        }
    }

    // The play, pause and stop buttons all report to onClick, which tells them apart by view id.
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

    // The recycler view is required; it and its layout manager are used directly by playTrack and
    // the scroll save and restore.
    recyclerView = (RecyclerView) findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    // The app name resource is resolved once per instance, so the -1 sentinel is filled only on
    // the first pass.
    if (appNameResId == -1) {
        appNameResId = AppName.getDefault(this);
    }

    boolean getMetadata = false;

    // Restores the track info, status and refresh flags saved by onSaveInstanceState; the keys
    // must match that method exactly.
    if (savedInstanceState != null) {
        getMetadata = savedInstanceState.getBoolean("ShowingTrackInfo");
        showingTrackInfo = getMetadata;

        lastBadPage = savedInstanceState.getString("LastBad7Html");
        // A saved pending item means a metadata fetch was interrupted, so getMetadata is forced
        // true and the playlist is loaded with age 0.
        pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
        if (pendingTrackItem != null) {
            getMetadata = true;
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

        startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");

        needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
        // Restoring this flag matters when the manager is busy, because the busy branch below
        // recomputes it only on a fresh start.
        playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }

    Intent intent = getIntent();
    // The auto-play extra is read only on a fresh start, so recreating the activity, for example
    // on rotation, does not replay the track.
    if (intent != null && savedInstanceState == null) {
        autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);

        intent.getBooleanExtra("fromNotification", false);
    }

    // While the manager is already loading or expanding, no new request is sent; its result
    // arrives through the receiver registered in onStart.
    boolean pmBusy = Radio262727_PlaylistManager.isLoadingOrExpanding(this);
    autoPlayFirst = false;

    if (!pmBusy) {
        // An expandable list must go through the manager; otherwise the list is built from the
        // resource arrays right here.
        playlistExpandable = Playlist.isExpandable(this,
            R.array.Radio262727_track_types,
            R.array.Radio262727_track_files
        );

        if (playlistExpandable) {
            needRefreshAction = true;

            // 0 when track info is showing or being fetched, otherwise 86400000 ms (24 hours).
            long allowedAgeMilliseconds = (showingTrackInfo || getMetadata) ? 0 : 86400000L;
            loadPlaylist(allowedAgeMilliseconds);
        }
        else {
            // Immediately update the view
            Playlist.PlaylistExpander expander =
                    new Playlist.PlaylistExpander(this);

            // Same path, modes and id as the stub in refreshPlaylist, so lists built either way
            // carry the same settings.
            expander.path = "Radio262727/radio_playlist_1024753_889531_262727";

            Playlist.PlaylistExpander loaded = expander.fromResources(this,
                    R.array.Radio262727_track_files,
                    R.array.Radio262727_track_titles,
                    R.array.Radio262727_track_descriptions,
                    R.array.Radio262727_track_types);

            loaded.loadMode = Playlist.LoadMode.AUTOMATIC;
            loaded.shuffleMode = getPlaylistMode();
            loaded.repeatMode = Playlist.RepeatMode.OFF;
            loaded.id = getClass().getName();

            // The player may not be bound yet, so updatePlaylistView may leave auto-play pending
            // for onServiceConnected.
            playlist = loaded.build();
            updatePlaylistView();
        }
    }
    else {
        // On recreation the flags were restored from the bundle, so they are recomputed only on a
        // fresh start.
        if (savedInstanceState == null) {
            playlistExpandable = Playlist.isExpandable(this,
                R.array.Radio262727_track_types,
                R.array.Radio262727_track_files
            );

            needRefreshAction = playlistExpandable;
        }

        // If an expansion is running, the refresh animation is started or marked to start when the
        // menu exists.
        boolean expanding = Radio262727_PlaylistManager.isExpanding(this);
        if (expanding) {
            updateRefreshAction();
        }
        // Events will come in via broadcast receiver
    }

    // The volume keys adjust the music stream while this screen is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    AdHelper.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));

    // The display can be null, which leaves displayRotation at -1.
    WindowManager wm = (WindowManager)getSystemService(WINDOW_SERVICE);
    Display display = wm.getDefaultDisplay();
    if (display != null) {
        displayRotation = display.getRotation();
    }

    // -1 asks applyThemeColor to derive the text colour from the toolbar theme.
    applyThemeColor(-1);
}

private void applyThemeColor(int textColor) {
    // -1 derives the text colour as the contrast colour of the toolbar theme's primary colour; if
    // the theme attribute is not found, the previous toolbarTextColor is kept.
    if (textColor == -1) {
        int toolbarThemeResId = ThemeAttributes.resolveAttribute(this, R.attr.toolbar_theme);
        if (toolbarThemeResId != 0) {
            textColor = ThemeAttributes.getContrastColor(ThemeAttributes.getPrimaryColor(this, toolbarThemeResId));
            toolbarTextColor = textColor;
        }
    }
    else {
        toolbarTextColor = textColor;
    }

    // The icon colour starts as the text colour and becomes an accent of the primary colour when
    // the toolbar theme resolves.
    toolbarIconColor = toolbarTextColor;
    int toolbarThemeResId = ThemeAttributes.resolveAttribute(this, R.attr.toolbar_theme);
    if (toolbarThemeResId != 0) {
        toolbarIconColor = ThemeAttributes.getAccentColor(
            ThemeAttributes.getPrimaryColor(this, toolbarThemeResId),
            toolbarTextColor
        );
    }

    ImageView image = null;

    image = (ImageView)findViewById(R.id.play);
    if (image != null) {
        // SRC_IN replaces each button image's colours with the text colour while keeping its
        // alpha, so the play, pause and stop icons match the labels.
        image.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);

    }

    image = (ImageView)findViewById(R.id.pause);
    if (image != null) {
        image.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);

    }

    TextView label = (TextView)findViewById(R.id.track_title);
    if (label != null) {
        label.setTextColor(toolbarTextColor);

    }

    label = (TextView)findViewById(R.id.time_current);
    if (label != null) {
        label.setTextColor(toolbarTextColor);

    }

    image = (ImageView)findViewById(R.id.stop);
    if (image != null) {
        image.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);

    }
}

/**
 * Called by the base class once ads may load; this reloads the content ad into the same container
 * used in onCreate.
 */
@Override
public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    AdHelper.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
}

private boolean hasTelephony() {
    boolean result = true;
    TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);

    // Telephony counts as present unless the TelephonyManager exists and reports PHONE_TYPE_NONE;
    // a missing manager leaves the result true.
    if (telephonyManager != null && telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
        result = false;
    }

    return result;
}

@Override
public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);

    // The pending item is written only when present, so onCreate reads null for it otherwise.
    if (pendingTrackItem != null) {
        outState.putParcelable("GettingTrackInfo", pendingTrackItem);
    }
    outState.putString("LastBad7Html", lastBadPage);

    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

    // The scroll offset is read from the live view only while the dialog is showing; otherwise the
    // field keeps its last value but is not saved.
    if (showingTrackInfo) {
        if (trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);

            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
    }

    outState.putString("TrackInfoTitle", trackInfoTitle);
    outState.putString("TrackInfoAlbum", trackInfoAlbum);
    outState.putString("TrackInfoArtist", trackInfoArtist);
    outState.putString("TrackInfoYear", trackInfoYear);
    outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    outState.putString("TrackInfoDescription", trackInfoDescription);

    // These two flags let a recreated activity restart the refresh animation and keep the refresh
    // menu item.
    outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
    outState.putBoolean("NeedRefreshAction", needRefreshAction);
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

    outState.putString("StatusText", statusText);
}

/**
 * The inflated content of dialog 2; onPrepareDialog fills it and onSaveInstanceState reads its
 * scroll view.
 */
private View trackInfoView;

@Override
protected Dialog onCreateDialog(int id) {
    switch (id) {
        // Dialog 2 is the track info view; both OK and cancel clear showingTrackInfo so it is not
        // reopened after recreation.
        case 2:
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            return new AlertDialog.Builder(this)
                .setTitle(R.string.track_info_dialog_title)
                .setView(trackInfoView)
                .setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        }
                )
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                })
                .create();

        // Dialog 3 is an indeterminate progress dialog shown while metadata loads; onPrepareDialog
        // starts the load each time it is shown.
        case 3:
            ProgressDialog progress = new ProgressDialog(this);
            progress.setMessage(getString(R.string.getting_track_info));
            progress.setIndeterminate(true);
            progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // Cancelling stops the loader and forgets the pending item, then removes the
                    // dialog so the next request rebuilds it.
                    if (trackInfoTask != null) {
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;
                        pendingTrackItem = null;
                        removeDialog(3);
                    }
                }
            });
            return progress;

        default:
            break;
    }

    return super.onCreateDialog(id);
}

@Override
protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);

    String title = "";
    String album = "";
    String artist = "";
    String year = "";
    String shoutcast = "";
    String description = "";

    switch (id) {
        case 2:
            // The fields are filled only while showingTrackInfo is set; otherwise the dialog keeps
            // what it showed last time.
            if (showingTrackInfo) {
                if (trackInfoView != null) {
                    TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);

                    if (textView != null) {
                        title = trackInfoTitle;

                        // An empty or null title shows the track_has_no_title string instead.
                        if (title != null && title.length() > 0) {
                            textView.setText(title);
                        }
                        else {
                            textView.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.artist_text);

                    artist = trackInfoArtist;

                    // Each section's heading, divider line and text are shown or hidden together,
                    // so an empty value leaves no empty heading behind; the same pattern repeats
                    // for album, year, stream data and description.
                    if (artist != null && artist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(artist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.album_text);

                    album = trackInfoAlbum;

                    if (album != null && album.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(album);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.year_text);

                    year = trackInfoYear;

                    if (year != null && year.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(year);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

                    shoutcast = trackInfoShoutcast;

                    if (shoutcast != null && shoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(shoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.description_text);

                    description = trackInfoDescription;

                    if (description != null && description.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(description);
                            textView.setVisibility(View.VISIBLE);

                            // The saved scroll offset is applied in a posted runnable so it runs
                            // after layout; it is only applied when a description is shown.
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
            }
            break;
        case 3:
            // Get metadata of the pending item
            final AudioItem item = pendingTrackItem;

            // A null pending item means there is nothing to fetch, and the progress dialog is
            // simply removed.
            if (item != null) {
                boolean stream = (item.type.isLiveStream());

                // Live streams are queried for stream metadata; other tracks are read as assets or
                // fetched by URI.
                if (stream) {
                    if (isNewPage(item.uri)) {
                        pendingTrackItem = item;

                        ArtworkLoader task = new ArtworkLoader(new StreamMetadataListener(this, item));
                        trackInfoTask = task;
                        task.execute(item.uri);
                    }
                    else {
                        // A URI that isNewPage rejects skips the network fetch and shows the
                        // dialog without stream data.
                        showTrackInfo(item, StreamMetadata.empty());
                    }
                }
                else {
                    pendingTrackItem = item;


                    // Asset tracks are opened from the APK under the playlist folder.
                    if (item.isAsset()) {
                        MetadataLoadTask task = new MetadataLoadTask(new TrackInfoListener(this, item));
                        trackInfoTask = task;

                        try {
                            String fileName = item.uri;
                            String folder = playlist.folder;
                            // Example: folder "tracks" and URI "a.mp3" give "tracks/a.mp3"; a null
                            // or empty folder gives just "a.mp3".
                            String filePath = (folder == null || "".equals(folder) ?
                                    fileName :
                                    folder + "/" + fileName
                            );

                            task.execute(new AssetFileDescriptor[]{ getAssets().openFd(filePath) });
                        }
                        catch (IOException exc) {
                            // If the asset cannot be opened, the fetch is abandoned and the dialog
                            // is shown with the item's own fields and no stream data.
                            exc.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackItem = null;

                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                        showTrackInfo(item, StreamMetadata.empty());
                                    }
                                });
                            }
                            return;
                        }
                    }
                    else {
                        // Remote non-stream tracks are fetched from their URI by NowPlayingLoader.
                        NowPlayingLoader task = new NowPlayingLoader(new TrackInfoListener(this, item));
                        trackInfoTask = task;
                        task.execute(item.uri);
                    }
                }
            }
            else {
                // The removal is posted rather than done inline, so it runs after the current
                // showDialog call has finished preparing the dialog.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                        }
                    });
                }
            }
            break;
    }
}

@SuppressWarnings("static-access")
@Override
public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled = false;

    switch (item.getItemId()) {
        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;
        // The current scroll position and player state are saved before the list is rebuilt.
        case R.id.refresh:
            // Update list and restart
            savePlaybackState();

            // Starts a fresh expansion; the list is replaced when PLAYLIST_EXPANDED arrives.
            refreshPlaylist();

            {
                String eventName = getAnalyticsEventName();
                String screen = getActivityTitleForAnalytics();
            }
            handled = true;
            break;
        // Stopping goes through the player's stop action intent; without a bound player the item
        // does nothing but still counts as handled.
        case R.id.stop:
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this,
                        audioService.getClass());

                startService(intent);
            }
            handled = true;
            break;
        // Repeat items count as handled only when a playlist exists; otherwise the base class gets
        // them.
        case R.id.repeat_mode_off:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }
            break;
        case R.id.repeat_mode_single:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }
            break;
        case R.id.repeat_mode_all:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
            break;
        case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            break;
        case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            break;
        // Builds share text from the player's now-playing text when it has a track, otherwise from
        // this list's current item.
        case R.id.share:
            String nowPlaying = "";

            // The now-playing text is used only when it is not the no_track placeholder; a remote
            // item's URI is then appended after a space.
            if (audioService != null && audioService.hasTrack()) {
                String nowPlayingText = audioService.getNowPlayingText();

                if (nowPlayingText != null && nowPlayingText.length() > 0 &&
                        !nowPlayingText.equals(getString(R.string.no_track))
                ) {
                    nowPlaying = getString(R.string.listening_to, nowPlayingText);
                }

                AudioItem currentItem = audioService.getCurrentItem();
                if (currentItem != null && currentItem.isRemote()) {
                    if (nowPlaying.length() > 0) {
                        nowPlaying += " ";
                    }

                    nowPlaying += currentItem.uri;
                }
            }
            else {
                // With no player track, the list's current item is described, if the list has one.
                if (playlist != null &&
                        playlist.getCurrentIndex() != -1
                ) {
                    AudioItem currentItem = playlist.getCurrentItem();
                    nowPlaying = describeTrack(currentItem);
                }
            }

            // An empty result falls back to the listening_to format with the app name.
            if (nowPlaying.length() == 0) {
                nowPlaying = getString(R.string.listening_to, AppName.getName(this, appNameResId));
            }

            // The share is sent as plain text with ACTION_SEND, started directly.
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
            startActivity(intent);

            handled = true;
            break;
    }

    // Only items not handled above reach the base class.
    if (!handled && super.onOptionsItemSelected(item)) {
        handled = true;
    }

    return handled;
}

@Override
public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.radio_list_options_menu, menu);

    // The share item's visibility and the refresh item's presence both depend on flags set before
    // the menu is built.
    if (shareMenuVisible) {
        MenuItem shareOption = menu.findItem(R.id.share);

        if (shareOption != null) {
            shareOption.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

            if (shareOption != null) {
                shareOption.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareOption.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
    }
    else {
        menu.removeItem(R.id.share);
    }

    // The refresh item exists only for expandable lists.
    if (needRefreshAction) {
        refreshItem = menu.findItem(R.id.refresh);

        // An expansion requested before the menu existed starts its animation now.
        if (startProgressWhenReady) {
            updateRefreshAction();
        }
    }
    else {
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
public void onClick(View view) {
    if (view != null) {
        int id = view.getId();

        // Play gives the player this list and its current index, or index 0 when there is no list.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;

                Intent intent = new Intent(audioService.getPlayAction(), null, this,
                    audioService.getClass());

                int index = (playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.dev889531.app1024753.extra.TRACK_INDEX", index);
                intent.putExtra("com.mivorio.dev889531.app1024753.extra.PLAYER_TYPE", 3);

                startService(intent);

                String eventName = getAnalyticsEventName();
                String screen = getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause) {
            // Pause and stop are plain action intents to the bound player; without a player
            // nothing happens.
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this,
                audioService.getClass());

                startService(intent);
            }
        }
        else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this,
                    audioService.getClass());

                startService(intent);
            }
        }
        else if (id == R.id.prev) {
            // While the player is on this list, previous and next go to the player; otherwise they
            // only move this list's current index and redraw the rows.
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getRewindAction(), null, this,
                    audioService.getClass());

                startService(intent);
            }
            else if (playlist != null) {
                // Without the player, only the highlighted row changes; nothing starts playing.
                playlist.previous();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getSkipAction(), null, this,
                    audioService.getClass());

                startService(intent);
            }
            else if (playlist != null) {
                // The manual advance mode is passed for a user-driven next step.
                playlist.next(Playlist.TrackAdvance.MANUAL);

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.indicator_shuffle) {
            // Toggles between sequential and shuffle, starting from the mode getPlaylistMode
            // reports, and shows a toast naming the new mode.
            Playlist.ShuffleMode mode = getPlaylistMode();
            String message;

            if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                mode = Playlist.ShuffleMode.SHUFFLE;
                message = getString(R.string.audio_shuffle_is_on);
            }
            else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
                message = getString(R.string.audio_shuffle_is_off);
            }

            setShuffleMode(mode, message);
        }
        else if (id == R.id.indicator_repeat) {
            // Cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF; with no list it starts from
            // OFF, so the first tap selects ONE_TRACK.
            Playlist.RepeatMode mode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            String message = null;

            // Any other mode leaves the repeat mode unchanged and shows no message.
            switch (mode) {
                case OFF:
                    mode = Playlist.RepeatMode.ONE_TRACK;
                    message = getString(R.string.repeating_current_song);
                    break;
                case ONE_TRACK:
                    mode = Playlist.RepeatMode.ALL_TRACKS;
                    message = getString(R.string.repeating_all_songs);
                    break;
                case ALL_TRACKS:
                    mode = Playlist.RepeatMode.OFF;
                    message = getString(R.string.repeat_is_off);
                    break;
                default:
                    return;
            }

            setRepeatMode(mode, message);
        }
    }
}

@Override
public boolean onContextItemSelected(MenuItem item) {
    // The item id is the playlist index set in onCreateItemContextMenu.
    final int index = item.getItemId();

    // An id of -1 is not one of this activity's entries and goes straight to the base class.
    if (index != -1) {
        int groupId = item.getGroupId();

        // Each group id is an action code: 6 track info, 1 to 3 sound types, 4 share, and the
        // cache and playback actions below.
        if (groupId == 6) {
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(index);

                if (audioItem != null) {
                    audioItem.type.isLiveStream();

                    // The item is stored before showDialog(3), because onPrepareDialog reads
                    // pendingTrackItem to start the fetch.
                    pendingTrackItem = audioItem;
                    showDialog(3);
                }
            }
        }
        else if (groupId == 1) {
            if (ringtoneEnabled) {
                // Setting a sound needs the system write-settings permission first; without it the
                // user is sent to the system screen, and onActivityResult continues the same
                // action afterwards.
                if (canWriteSettings()) {
                    setRingtoneWithPermission(1, index);
                }
                else {
                    requestWriteSettingsPermission(1, index);
                }
            }
        }
        else if (groupId == 2) {
            if (notificationEnabled) {
                if (canWriteSettings()) {
                    setRingtoneWithPermission(2, index);
                }
                else {
                    requestWriteSettingsPermission(2, index);
                }
            }
        }
        else if (groupId == 3) {
            if (alarmEnabled) {
                if (canWriteSettings()) {
                    setRingtoneWithPermission(3, index);
                }
                else {
                    requestWriteSettingsPermission(3, index);
                }
            }
        }
        else if (groupId == 4) {
            if (shareEnabled) {
                Intent intent = null;

                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        // The text is built with describeTrack and sent as plain text.
                        String trackInfo = describeTrack(audioItem);

                        if (trackInfo.length() == 0) {
                            trackInfo = getString(R.string.listening_to, AppName.getName(this, appNameResId));
                        }

                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, trackInfo);
                    }
                    else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

                if (intent != null) {
                    startActivity(intent);
                }
            }
        }
        else if (groupId == 12) {
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(index);

                if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                    // The download goes through the bound cache service when there is one,
                    // otherwise through a DOWNLOAD intent with autoplay off.
                    if (audioCacheService != null) {
                        audioCacheService.download(audioItem.uri);
                    }
                    else {
                        Intent intent = new Intent("com.mivorio.dev889531.app1024753.AudioCache.action.DOWNLOAD", null, getApplicationContext(),
                            AudioCacheService.class);

                        intent.putExtra("com.mivorio.dev889531.app1024753.extra.FROM_URI", audioItem.uri);
                        intent.putExtra("com.mivorio.dev889531.app1024753.extra.AUTOPLAY", false);
                        startService(intent);
                    }
                }
            }
        }
        else if (groupId == 13) {
            // Cancelling a download needs the bound cache service; without it the entry does
            // nothing.
            if (playlist != null && audioCacheService != null) {
                AudioItem audioItem = playlist.getItem(index);
                if (audioItem != null) {
                    audioCacheService.cancelDownload(audioItem.uri);
                }
            }
        }
        else if (groupId == 19) {
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(index);
                if (audioItem != null) {
                    if (audioCacheService != null) {
                        audioCacheService.deleteCached(audioItem.uri);
                    }
                    else {
                        Intent intent = new Intent("com.mivorio.dev889531.app1024753.AudioCache.action.DELETE", null, getApplicationContext(),
                            AudioCacheService.class);

                        intent.putExtra("com.mivorio.dev889531.app1024753.extra.FROM_URI", audioItem.uri);
                        startService(intent);
                    }
                }
            }
        }
        else if (groupId == 11) {
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(index);

                // Download and play: only downloadable items that are not live streams qualify.
                if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                    Intent serviceIntent = null;
                    PendingIntent pendingServiceIntent = null;
                    // A new id from IdFactory.nextId is taken for each PendingIntent, since
                    // getService hands back an existing PendingIntent when the request code and
                    // intent match.
                    int requestCode = IdFactory.nextId();

                    Playlist plist = playlist;
                    String title = audioItem.title;

                    // This intent is fired when the download finishes and starts playback at the
                    // chosen index in this list.
                    Intent playIntent = new Intent("com.mivorio.dev889531.app1024753.audio.action.PLAY",
                        null,
                        this,
                        AudioService.class
                    );

                    playIntent.putExtra("com.mivorio.dev889531.app1024753.extra.TRACK_INDEX", index);
                    playIntent.putExtra("com.mivorio.dev889531.app1024753.extra.PLAYER_TYPE", 3);

                    if (plist != null) {
                        playIntent.putExtra("com.mivorio.dev889531.app1024753.extra.PLAYLIST_ID", plist.id);
                    }

                    playIntent.putExtra(
                        "com.mivorio.dev889531.app1024753.extra.PLAYLIST_MANAGER_PREFIX",
                        Radio262727_PlaylistManager.getActionPrefix()
                    );

                    if (title != null && !title.isEmpty()) {
                        playIntent.putExtra("com.mivorio.dev889531.app1024753.extra.TITLE", title);
                    }

                    // The load intent goes along with the play intent, so the playlist manager can
                    // load this list's file when the play intent runs.
                    Intent loadIntent = Radio262727_PlaylistManager.createLoadIntent(
                            this,
                            "Radio262727_playlist.json"
                    );

                    PendingIntent load = PendingIntent.getService(this, IdFactory.nextId(), loadIntent, 0);
                    playIntent.putExtra("com.mivorio.dev889531.app1024753.extra.PLAYLIST_LOAD_INTENT", load);

                    pendingServiceIntent = PendingIntent.getService(this,
                        requestCode,
                        playIntent,
                        0
                    );

                    if (pendingServiceIntent != null) {
                        // A bound cache service takes the play intent directly; otherwise a
                        // DOWNLOAD intent with autoplay on carries it.
                        if (audioCacheService != null) {
                            audioCacheService.startDownload(audioItem.uri, false, true, pendingServiceIntent);
                        }
                        else {
                            serviceIntent = new Intent("com.mivorio.dev889531.app1024753.AudioCache.action.DOWNLOAD", null, getApplicationContext(),
                                AudioCacheService.class);

                            serviceIntent.putExtra("com.mivorio.dev889531.app1024753.extra.FROM_URI", audioItem.uri);
                            serviceIntent.putExtra("com.mivorio.dev889531.app1024753.extra.AUTOPLAY", true);
                            serviceIntent.putExtra("com.mivorio.dev889531.app1024753.extra.AUTOPLAY_INTENT", pendingServiceIntent);
                            startService(serviceIntent);
                        }

                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                    }
                    else {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        return true;
                    }
                }
            }
        }
        else if (groupId == 14 ||
                groupId == 15) {
            // Groups 14 and 15 both start the chosen track.
            playTrack(index);

            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        }
        else if (groupId == 16) {
            if (audioService != null && playlist != null) {
                if (playlist.matches(audioService.getPlaylist())) {
                    // Pause and stop (groups 16 and 17) act only when the player is on this list
                    // and the chosen row is its current track.
                    if (playlist.isCurrentIndex(index)) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);

                        Intent intent = new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass());

                        startService(intent);
                    }
                }
            }
        }
        else if (groupId == 17) {
            if (audioService != null && playlist != null) {
                if (playlist.matches(audioService.getPlaylist())) {
                    if (playlist.isCurrentIndex(index)) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);

                        Intent intent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());

                        startService(intent);
                    }
                }
            }
        }
        else if (groupId == 18) {
            if (audioService != null && playlist != null) {
                boolean changed = false;
                // Group 18 resets the saved progress; for the player's current track it also
                // rewinds the player.
                boolean shouldHandle = playlist.matches(audioService.getPlaylist());

                if (shouldHandle) {
                    shouldHandle = playlist.isCurrentIndex(index);
                }

                if (shouldHandle) {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    // The player position is reset and the cached progress is set to 0.
                    audioService.resetPosition();

                    if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(index), 0);
                    }

                    changed = true;
                }
                else {
                    // For any other row, only the cached progress can be reset, which needs the
                    // bound cache service.
                    if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(index), 0);
                        changed = true;
                    }
                }

                if (changed) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
        else {
            // Group ids not listed above go to the base class.
            return super.onContextItemSelected(item);
        }

        return true;
    }

    // Reached only for an id of -1.
    return super.onContextItemSelected(item);
}

@Override
protected void onStart() {
    super.onStart();

    // The stream mode preference is read again on each start, so changes made while stopped take
    // effect.
    playbackMode = PodcastPreferences.getStreamMode(this);

    // The player is bound once per start cycle; playerStartRequested blocks a second bind while
    // the first is still connecting.
    if (!playerBound && !playerStartRequested) {
        playerStartRequested = true;

        // The START action and player type go with the bind intent.
        Intent intent = new Intent("com.mivorio.dev889531.app1024753.audio.action.START",
            null, this,
            AudioService.class);

        intent.putExtra("com.mivorio.dev889531.app1024753.extra.PLAYER_TYPE", 3);

        bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
    }

    // The cache service is bound on each start, and onStop always unbinds it.
    if (!cacheBound) {
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
    }

    // Each receiver is created and registered only when its field is null; onStop unregisters it
    // and nulls the field, so each start registers it exactly once.
    if (audioReceiver == null) {
        IntentFilter filter = new IntentFilter("com.mivorio.dev889531.app1024753.broadcast.STATE_CHANGED");
        filter.addAction("com.mivorio.dev889531.app1024753.broadcast.NOW_PLAYING_TEXT_CHANGED");
        filter.addAction("com.mivorio.dev889531.app1024753.broadcast.POSITION_CHANGED");
        filter.addAction("com.mivorio.dev889531.app1024753.broadcast.TRACK_CHANGED");
        filter.addAction("com.mivorio.dev889531.app1024753.broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        audioReceiver = new AudioServiceReceiver();

        if (audioReceiver != null) {
            broadcastManager.registerReceiver(audioReceiver, filter);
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
        IntentFilter filter = new IntentFilter("com.mivorio.dev889531.app1024753.Radio262727.PlaylistManager.broadcast.PLAYLIST_LOADED");
        filter.addAction("com.mivorio.dev889531.app1024753.Radio262727.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        filter.addAction("com.mivorio.dev889531.app1024753.Radio262727.PlaylistManager.broadcast.PLAYLIST_SAVED");
        filter.addAction("com.mivorio.dev889531.app1024753.Radio262727.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
        filter.addAction("com.mivorio.dev889531.app1024753.Radio262727.PlaylistManager.broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        playlistReceiver = new Radio262727.PlaylistManagerReceiver();

        if (playlistReceiver != null) {
            broadcastManager.registerReceiver(playlistReceiver, filter);
        }
    }

    // The cache receiver uses the filter supplied by AudioCacheService itself.
    if (audioCacheServiceReceiver == null) {
        IntentFilter filter = AudioCacheService.newBroadcastFilter();
        audioCacheServiceReceiver = new AudioCacheServiceReceiver();
        broadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
    }

    // Refreshes the controls from the player if it is already bound and on this list.
    updatePlaybackUi();
}

private void updatePlaybackUi() {
    // Does nothing unless the player is bound and on this list.
    if (audioService != null && isPlayingThisPlaylist()) {
        if (audioService.hasTrack()) {
            // The title is set only when no title view is cached, which is why playTrack and
            // onStop clear trackTitleView.
            if (trackTitleView == null) {
                setTrackTitle(audioService.getNowPlayingText());
            }

            final int offset = audioService.getPosition();

            // A position of -1 is invalid and shows as 0:00.
            if (offset != -1) {
                setTimeText(TimeFormat.format(offset));
            }
            else {
                setTimeText("0:00");
            }

            // While playing, the first progress tick is scheduled one second ahead;
            // progressUpdater then keeps rescheduling itself.
            if (audioService.isPlaying() && currentTimeView != null) {
                currentTimeView.postDelayed(progressUpdater, 1000);
            }
        }
        else {
            setTimeText("0:00");
        }

        updatePlayPauseButtons(audioService.isPlaying());
    }
}

private Runnable progressUpdater = new Runnable() {
    @Override
    public void run() {
        // Stops the ticking once the service reference is gone.
        if (audioService == null) return;

        int position;

        // With a seek bar, the bar and the label are updated together; without one, only the label
        // is.
        if (seekBar != null) {
            position = audioService.getPosition();
            if (position != -1) { // -1 indicates invalid
                seekBar.setProgress(position);

                setTimeText(TimeFormat.format(position));
            }
            else {
                seekBar.setProgress(position);
                setTimeText("0:00");
            }

            // Reschedules itself every 1000 ms only while playing, so ticks stop after pause or
            // stop until updatePlaybackUi starts them again.
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000);
            }
        }
        else {
            position = audioService.getPosition();
            if (position != -1) { // -1 indicates invalid
                setTimeText(TimeFormat.format(position));
            }
            else {
                setTimeText("0:00");
            }

            // This branch posts through currentTimeView, so it relies on the label having been
            // found earlier.
            if (audioService.isPlaying()) {
                currentTimeView.postDelayed(progressUpdater, 1000);
            }
        }
    }
};

// Stores the list scroll position and the playlist's playback state
private void savePlaybackState() {
    // Uses the first fully visible row as the scroll position to restore.
    if (layoutManager != null) {
        int playlistIndex = layoutManager
                .findFirstCompletelyVisibleItemPosition();

        // -1 means no row is fully visible, which is saved as 0.
        if (playlistIndex == -1) {
            playlistIndex = 0;
        }

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt("listIndex", playlistIndex);
                // With a list, its player state name and current index are saved as well;
                // playerState must be non-null here.
                if (playlist != null) {
                    editor.putString("playerState",
                            playlist.playerState.name());
                    editor.putInt("currentTrack",
                            playlist.getCurrentIndex());
                }
                // commit writes synchronously, so the values are on disk before the activity
                // continues stopping.
                editor.commit();
            }
        }
    }
}

@Override
protected void onRestart() {
    super.onRestart();

    // Only expandable lists react on restart, according to the manager's last status.
    if (playlistExpandable) {
        AdHelper.refresh();
        PlaylistStatus status = Radio262727_PlaylistManager.getStatus(this);

        // An EXPANDED status starts a new expansion and skips the load.
        if (status == PlaylistStatus.EXPANDED) {
            refreshPlaylist();
            return;
        }

        // A SAVED status reloads the file with a maximum age of 86400000 ms (24 hours).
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
protected void onUserLeaveHint() {

}

@Override
protected void onPause() {
    super.onPause();
    // Cleared on each pause and set again only when a configuration change retains the instance.
    configRetained = false;

    // The scroll position and playback state are saved on each pause, for restore by
    // updatePlaylistView.
    savePlaybackState();

}

@Override
public Object onRetainCustomNonConfigurationInstance() {
    // Set just before the base class retains the instance across a configuration change.
    configRetained = true;
    return super.onRetainCustomNonConfigurationInstance();
}

/**
 * True between onRetainCustomNonConfigurationInstance and the next onPause.
 */
private boolean configRetained;

// Reconciles the audio cache state with the playlist and the player
final class CacheSyncTask extends AsyncTask {
    /**
     * The activity whose playlist, player and cache service the task reads and updates.
     */
    Radio262727 activity;

    CacheSyncTask(Radio262727 caller) {
        activity = caller;
    }

    @Override
    protected final Object doInBackground(Object[] params) {
        boolean changed = false;

        // Needs both a playlist and the bound cache service; otherwise it reports no change.
        if (activity.playlist != null && activity.audioCacheService != null) {
            final boolean storageAvailable = NetworkState.isStorageAvailable();
            final boolean networkAvailable = NetworkState.isAvailable();
            boolean hasPlayer = activity.audioService != null;

            // With a player the walk also fixes play states and resumes queued downloads; without
            // one it only checks files.
            if (hasPlayer) {
                boolean samePlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                // When the player is on another list, the empty item is compared instead of the
                // player's item.
                AudioItem audioItem = (samePlaylist ?
                    activity.audioService.getCurrentItem() :
                    AudioItem.empty()
                );

                final int total = activity.playlist.size();

                // Each item is checked in order; a cancel stops the walk before the next item.
                for (int i = 0; i < total && !isCancelled(); i++) {
                    AudioItem item = activity.playlist.getItem(i);

                    if (item == null) {
                        continue;
                    }

                    final String url = item.uri;
                    boolean current = item.isSameAs(audioItem);

                    // Only entries the cache service reports as downloaded are checked against the
                    // file system.
                    if (activity.audioCacheService.isDownloaded(url)) {
                        final CacheItem cacheItem = activity.audioCacheService.getItem(url);
                        boolean trackExists = cacheItem.cached;

                        if (trackExists) {
                            // fileExists requires mounted storage, so without it every
                            // cached entry is marked as not cached.
                            boolean fileExists = (storageAvailable &&
                                activity.audioCacheService != null &&
                                cacheItem.path != null &&
                                cacheItem.path.length() > 0 &&
                                new File(activity.audioCacheService.getCachePath(cacheItem.path)).exists()
                            );

                            if (!fileExists) {
                                // Remove this mapping
                                activity.audioCacheService.setCached(url, false);
                                changed = true;
                            }
                        }
                        else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                            // An entry marked DOWNLOADED but not cached becomes cached if its file
                            // exists and is reset to NONE otherwise.
                            boolean fileExists = (storageAvailable && activity.audioCacheService != null &&
                                cacheItem.path != null &&
                                cacheItem.path.length() > 0 &&
                                new File(activity.audioCacheService.getCachePath(cacheItem.path)).exists()
                            );

                            if (fileExists) {
                                activity.audioCacheService.setCached(url, true);
                            }
                            else {
                                activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                            }

                            changed = true;
                        }

                        // The state is read from the entry fetched before the updates above.
                        CacheItem.CacheState state = cacheItem.state;

                        // Queued items resume downloading only when isAvailable returned true.
                        if (networkAvailable && state == CacheItem.CacheState.QUEUED) {
                            if (item.isDownloadable() && !item.type.isLiveStream()) {
                                activity.audioCacheService.download(item.uri);
                            }
                        }
                        else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                            // A PLAYING or STREAMING mark on anything but the player's current
                            // track of this list is reset to STOPPED.
                            if (!samePlaylist || !current) {
                                activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }
                    }

                    // The player's current item is marked STREAMING, PLAYING or PAUSED from the
                    // player state; a stopped player leaves its mark as is.
                    if (samePlaylist && current) {
                        if (activity.audioService.isPlaying()) {
                            if (activity.audioService.isStreaming()) {
                                activity.audioCacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                            }
                            else {
                                activity.audioCacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                            }

                            changed = true;
                        }
                        else if (activity.audioService.isPaused()) {
                            activity.audioCacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                            changed = true;
                        }
                        else {
                            // Stopped state
                        }
                    }
                }
            }
            else {
                // Without a player only the two file checks run; rows needing no fix skip the
                // changed flag through the continue statements.
                final int total = activity.playlist.size();

                for (int i = 0; i < total && !isCancelled(); i++) {
                    AudioItem item = activity.playlist.getItem(i);

                    if (item == null) {
                        continue;
                    }

                    final String url = item.uri;

                    if (activity.audioCacheService.isDownloaded(url)) {
                        final CacheItem cacheItem = activity.audioCacheService.getItem(url);
                        boolean trackExists = cacheItem.cached;

                        if (trackExists) {
                            boolean fileExists = (storageAvailable && activity.audioCacheService != null &&
                                cacheItem.path != null &&
                                cacheItem.path.length() > 0 &&
                                new File(activity.audioCacheService.getCachePath(cacheItem.path)).exists()
                            );

                            if (!fileExists) {
                                // Remove this mapping
                                activity.audioCacheService.setCached(url, false);
                            }
                            else {
                                // A cached entry whose file exists needs no change.
                                continue;
                            }
                        }
                        else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                            boolean fileExists = (storageAvailable && activity.audioCacheService != null &&
                                cacheItem.path != null &&
                                cacheItem.path.length() > 0 &&
                                new File(activity.audioCacheService.getCachePath(cacheItem.path)).exists()
                            );

                            if (fileExists) {
                                activity.audioCacheService.setCached(url, true);
                            }
                            else {
                                activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                            }
                        }
                        else {
                            // Any other state needs no file check here.
                            continue;
                        }

                        // Reached only after one of the two fixes above.
                        changed = true;
                    }
                }
            }
        }

        // The flag is returned boxed, because the task's result type is Object.
        return new Boolean(changed);
    }

    @Override
    protected final void onPostExecute(Object result) {
        // Cast back from the boxed Boolean returned by doInBackground.
        boolean changed = ((Boolean)result).booleanValue();

        // The rows are redrawn only when something changed and the task was not cancelled.
        if (!isCancelled()) {
            if (changed && activity.recyclerView != null) {
                RecyclerView.Adapter listAdapter = activity.recyclerView.getAdapter();

                if (listAdapter != null) {
                    listAdapter.notifyDataSetChanged();
                }
            }
        }
    }

    @Override
    protected final void onCancelled() {
    }
}

/**
 * Applies the shuffle mode to this list and the player's list, and stores it as PLAYLIST_MODE,
 * which getPlaylistMode prefers from then on.
 */
private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
    if (playlist != null) {
        playlist.shuffleMode = mode;
    }

    Playlist playerPlaylist;
    if (audioService != null) {
        playerPlaylist = audioService.getPlaylist();
    }
    else {
        playerPlaylist = null;
    }

    // The player's list can be a different object from this one, so both are updated.
    if (playerPlaylist != null) {
        playerPlaylist.shuffleMode = mode;
    }

    SharedPreferences prefs = getAudioPreferences();
    if (prefs != null) {
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) {
            // A later load or expand reads this value through getPlaylistMode.
            editor.putString("PLAYLIST_MODE", mode.name());
            editor.commit();
        }
    }

    if (message != null && message.length() > 0) {
        showToast(message);
    }
}

private void setRepeatMode(Playlist.RepeatMode mode, String message) {
    if (audioService != null) {
        // The repeat mode goes to the player through its setter and to this list directly, then is
        // stored as REPEAT_MODE.
        audioService.setRepeatMode(mode);
    }

    if (playlist != null) {
        playlist.repeatMode = mode;
    }

    SharedPreferences prefs = getAudioPreferences();
    if (prefs != null) {
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) {
            // Loads and expands still reset the list's repeat mode to OFF, whatever is stored
            // here.
            editor.putString("REPEAT_MODE", mode.name());
            editor.commit();
        }
    }

    if (message != null && message.length() > 0) {
        showToast(message);
    }
}

@Override
protected void onStop() {
    super.onStop();

    // An expandable list is saved on stop unless the manager is already saving or expanding.
    if (playlistExpandable && !Radio262727_PlaylistManager.isSavingOrExpanding(this)) {
        savePlaylist();
    }

    // The sync task is cancelled so it stops walking the list after the services are unbound.
    if (cacheSyncTask != null) {
        cacheSyncTask.cancel(true);
        cacheSyncTask = null;
    }

    // The player is unbound only if onStart or playTrack requested the bind, and both flags are
    // cleared so the next start binds again.
    if (playerStartRequested) {
        unbindService(playerConnection);
        playerBound = false;
        playerStartRequested = false;
    }

    // onStart binds the cache service every time, so it is unbound even before it connects.
    unbindService(cacheConnection);
    cacheBound = false;

    // Unregistering and nulling each receiver lets the next onStart register it afresh.
    if (audioReceiver != null) {
        broadcastManager.unregisterReceiver(audioReceiver);
        audioReceiver = null;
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

    // Cached views are dropped, so the next start looks them up again and updatePlaybackUi
    // rewrites the title.
    trackTitleView = null;
    seekBar = null;

    // Collapses the refresh item and clears any pending request to start its animation.
    stopRefreshAction();
}

@Override
protected void onDestroy() {
    // A running metadata loader is cancelled so it does not deliver to a destroyed activity.
    if (trackInfoTask != null) {
        trackInfoTask.cancel(true);
        trackInfoTask = null;
    }
    pendingTrackItem = null;

    // The service reference is dropped before the base class finishes destruction.
    audioService = null;

    super.onDestroy();
}

@Override
public void onBackPressed() {
    super.onBackPressed();
}

private void updateRefreshAction() {
    boolean animate = true;

    // Expands the refresh item's action view when the menu exists; otherwise the request waits for
    // onCreateOptionsMenu.
    if (refreshItem != null) {
        MenuItemCompat.expandActionView(refreshItem);
        animate = false;
    }

    // True only when the animation could not start yet.
    startProgressWhenReady = animate;
}

private void stopRefreshAction() {
    if (refreshItem != null) {
        MenuItemCompat.collapseActionView(refreshItem);
    }

    startProgressWhenReady = false;
}

/**
 * Set false in onCreate and cleared whenever an auto-play request is consumed.
 */
private boolean autoPlayFirst;

/**
 * Whether the track resources must be expanded by the playlist manager; it decides the load path
 * in onCreate, onRestart and onStop, and is saved across recreation.
 */
private boolean playlistExpandable;

// ==============================================================
// BEGIN Settings permission functions
// ==============================================================

private void requestWriteSettingsPermission(int actionId, int index) {
    // The action and row are stored first, because the grant comes back later through
    // onActivityResult.
    permissionRequestCode = actionId;
    permissionRequestIndex = index;

    // Uses the same OK/Cancel dialog as the storage permission; only OK leaves the pending fields
    // set.
    showPermissionDialog(
        getString(R.string.write_settings_permission_request),
        new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int button) {
                // Cancel and any other button clear the pending request.
                switch (button) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        permissionRequestCode = -1;
                        permissionRequestIndex = -1;
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        // Let the user grant permission to modify system settings
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI opens this app's own page in the write-settings screen.
                        intent.setData(Uri.parse("package:com.mivorio.dev889531.app1024753"));
                        // Request code 50 is what onActivityResult checks to resume the action.
                        startActivityForResult(intent, 50);
                        // Returns with the pending fields still set, so onActivityResult can
                        // resume the action.
                        return;
                    default:
                        permissionRequestCode = -1;
                        permissionRequestIndex = -1;
                        break;
                }
            }
        },
        new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                permissionRequestCode = -1;
                permissionRequestIndex = -1;
            }
        }
    );
}

private boolean canWriteSettings() {
    boolean result = true;

    // Before Android M the permission is granted at install, so the check always passes; from M
    // on, Settings.System.canWrite decides.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        result = Settings.System.canWrite(this);
    }

    return result;
}

// ==============================================================
// END Settings permission functions
// ==============================================================

@Override
protected void onActivityResult(int requestCode, int resultCode, Intent data)
{
    // The result code is not used; the permission is checked again instead, since the user may
    // grant it in the settings screen and then go back.
    if (requestCode == 50) {
        if (canWriteSettings()) {
            // When granted, the stored action continues through setRingtoneWithPermission, which
            // may still ask for the storage permission.
            if (permissionRequestCode != -1 && permissionRequestIndex != -1) {
                setRingtoneWithPermission(permissionRequestCode, permissionRequestIndex);
            }
        }
        else {
            // When not granted, the pending action is dropped.
            permissionRequestCode = -1;
            permissionRequestIndex = -1;
        }
    }

    // The base class always receives the result as well, including code 50.
    super.onActivityResult(requestCode, resultCode, data);
}

}

/*
 * Shows a radio playlist in a list with play, pause and stop controls, and drives playback through
 * a bound AudioService and cache state through a bound AudioCacheService. The playlist is either
 * built at once from resource arrays or obtained from Radio262726_PlaylistManager. The manager
 * loads or expands the list, passes it through a static shared slot and announces it by local
 * broadcast, and the receivers then adopt it and sync it with the service. Services are bound and
 * the four receivers registered in onStart, and all of them are released in onStop. Because the
 * service fields are filled in asynchronously by the connection callbacks, most methods check
 * audioService, audioCacheService and playlist for null. Long presses on a row open a context menu
 * whose group ids select track info, ringtone setting (through a permission flow), sharing,
 * download and playback actions.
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

/**
 * Activity for one radio playlist screen. It is its own click listener for the transport buttons,
 * and its own item and context-menu listener for the AudioListAdapter rows created in refreshList.
 */
public class Radio262726 extends MivorioActivity
    implements View.OnClickListener,
               AudioListAdapter.ItemClickListener,
               AudioListAdapter.ContextMenuListener
{
    // AudioServiceReceiver
    //
    // Subclass of BroadcastReceiver which receives local broadcast intents
    // from the audio player service.
    //
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        /**
         * Dispatches on the broadcast action. Anything that arrives while the service is playing
         * some other list, or while the service or the playlist is still null, is dropped by the
         * isPlayingThisPlaylist check.
         */
        @Override
        public void onReceive(Context context,
                              Intent intent)
        {
            String action = intent.getAction();
            boolean isCurrentPlayer = isPlayingThisPlaylist();

            if (!isCurrentPlayer)
                return;
            
            if ("com.mivorio.dev889531.app1024753.broadcast.STATE_CHANGED".equals(action))
            {
                String stateName = intent.getStringExtra("com.mivorio.dev889531.app1024753.extra.STATE");
                intent.getIntExtra("com.mivorio.dev889531.app1024753.extra.PLAYER_TYPE", 0);
                // Enum valueOf throws if the STATE extra is missing or names no PlaybackState
                // constant, so the service must send the exact constant name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

                switch (state)
                {
        			// Preparing shows the service's now-playing text as the title and switches the
        			// controls to the playing layout. It also resets progress to 0:00, so a newly
        			// started track does not show the old position.
        			case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
        				updatePlayControls(true);
                        // The time text may have been left invisible by a blink cycle. Stopping
                        // the timer alone would freeze it that way, so it is forced visible
                        // afterwards.
                        if (blinkTimer != null && timeCurrent != null)
                        {
                            blinkTimer.stop();
                            timeCurrent.setVisibility(View.VISIBLE);
                        }
                        
                        if (seekBar != null)
            				seekBar.setProgress(0);
                        setTimeText("0:00");
        				break;
        			case Playing:
                        isPodcast();
                        isRadio();
        				updateNowPlaying();
        				updatePlayControls(true);
                        if (blinkTimer != null && timeCurrent != null)
                        {
                            blinkTimer.stop();
                            timeCurrent.setVisibility(View.VISIBLE);
                        }
        				break;
        			case Paused:
        				updatePlayControls(false);
                        // While paused, the blink timer keeps flipping the time text between
                        // visible and invisible through the blinkTimer runnable.
                        if (blinkTimer != null)
                            blinkTimer.start();
        				break;
        			case Stopped:
                        // onStop nulls seekBar, so it is looked up again here. It stays null when
                        // the inflated controls layout has no seekbar.
                        if (seekBar == null)
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        if (seekBar != null)
            				seekBar.setProgress(0);
                        setTimeText("0:00");
        				updatePlayControls(false);
                        if (blinkTimer != null && timeCurrent != null)
                        {
                            blinkTimer.stop();
                            timeCurrent.setVisibility(View.VISIBLE);
                        }
                        // Stopping clears the title unless it already shows the no_track
                        // placeholder. That placeholder therefore survives a stop, while a station
                        // name from the finished track does not.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
        				break;
                    default:
                        break;
                }
                // The rows are redrawn so their playing indicators follow the new state.
                // recyclerView is set in onCreate before any receiver is registered in onStart.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("com.mivorio.dev889531.app1024753.broadcast.POSITION_CHANGED".equals(action))
            {
                // Without a seekbar (the radio controls layout), only the elapsed-time text
                // follows the position broadcasts. TimeFormat.format turns the position into the
                // displayed string.
                if (seekBar != null)
                {
                    int position = intent.getIntExtra("com.mivorio.dev889531.app1024753.extra.SEEK_POSITION", 0);
                    
                    seekBar.setProgress(position);
                    setTimeText(TimeFormat.format(position));
                }
                else
                {
                    isRadio();
                    int position = intent.getIntExtra("com.mivorio.dev889531.app1024753.extra.SEEK_POSITION", 0);
                    
                    setTimeText(TimeFormat.format(position));
                }
            }
            else if ("com.mivorio.dev889531.app1024753.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                showsNowPlayingText();
                String text = intent.getStringExtra("com.mivorio.dev889531.app1024753.extra.NOW_PLAYING_TEXT");

                // An empty or missing text becomes the no_track string. A real text that arrives
                // while the service is Stopped is blanked unless the title already reads no_track.
                // For example, with the service stopped, statusText "Morning Show" and an incoming
                // "Evening Show", the title becomes "".
                if (text == null || text.length() == 0)
                {
                    text = getString(R.string.no_track);
                }
                else
                {
                    if (audioService != null
                        && audioService.getState() == AudioService.PlaybackState.Stopped)
                    {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            text = "";
                    }
                }
                setTrackTitle(text);
            }
            else if ("com.mivorio.dev889531.app1024753.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.mivorio.dev889531.app1024753.broadcast.ERROR".equals(action))
            {
                // Error broadcasts replace the title with the message. A null message leaves the
                // current title in place.
                String message = intent.getStringExtra("com.mivorio.dev889531.app1024753.extra.ERROR_MESSAGE");
                
                if (message != null)
                    setTrackTitle(message);
            }
        }
    }
    
    // SetRingtoneReceiver
    //
    // Subclass of BroadcastReceiver which receives local broadcast intents
    // when ringtones are set or set fails.
    //
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context,
                              Intent intent)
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
    
    /**
     * Reacts to the playlist manager's load, expand and error broadcasts. It adopts the shared
     * playlist and keeps the service, the list view and the refresh animation in step with it.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context,
                              Intent intent)
        {
            String action = intent.getAction();
            
            if ("com.mivorio.dev889531.app1024753.Radio262726.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed before playlist is replaced, so it tests the old list. It is true when
                // the service is bound and either has no list or is on this screen's list, and in
                // that case the service is given the new list below.
                boolean wasPlaying = (audioService != null
                             && (audioService.getPlaylist() == null
                                 || audioService.getPlaylist().matches(playlist)));
                // A loaded list always starts with repeat OFF, whatever was stored in it, while
                // shuffle comes from preferences through getShuffleMode.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The manager hands the list over through a static slot. A null means there is
                // nothing to adopt, and the screen keeps its current list.
                Playlist newList = Radio262726_PlaylistManager.getSharedPlaylist();

                if (newList != null)
                {
                    playlist = newList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Done before refreshList, so the service's current track index and player
                    // state are already copied into the new list when the rows are drawn.
                    syncPlaylistWithService(playlist);

                    refreshList();
                    // Writes the adopted list straight back through the manager's SAVE action,
                    // after putting it back into the shared slot.
                    savePlaylistFile();

                    if (wasPlaying)
                    {
                        // audioService cannot be null here, because wasPlaying required it.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    isPodcast();
                    isRadio();
                    updateNowPlaying();
                    
                    // When the service is paused on this list, the time text blink is restarted,
                    // since the broadcast that would normally start it was sent before this list
                    // existed.
                    if (audioService != null && isPlayingThisPlaylist())
                    {
                        if (audioService.getState() == AudioService.PlaybackState.Paused)
                        {
                            if (blinkTimer != null)
                                blinkTimer.start();
                        }
                    }
                    isCacheEnabled();
                }
            }
            else if ("com.mivorio.dev889531.app1024753.Radio262726.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No saved playlist file, so expand the built-in resources.
                startPlaylistExpand();
            }
            else if ("com.mivorio.dev889531.app1024753.Radio262726.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same adoption steps as PLAYLIST_LOADED, but the list is not saved from here: the
                // expand request asks the manager to save after expanding.
                boolean wasPlaying = (audioService != null
                                      && (audioService.getPlaylist() == null
                                          || audioService.getPlaylist().matches(playlist)));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newList = Radio262726_PlaylistManager.getSharedPlaylist();

                if (newList != null)
                {
                    playlist = newList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylistWithService(playlist);
                
                    refreshList();

                    if (wasPlaying)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    isCacheEnabled();
                }
                // Stop the refresh animation
                stopRefreshProgress();
            }
            else if ("com.mivorio.dev889531.app1024753.Radio262726.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.mivorio.dev889531.app1024753.Radio262726.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // The status name is turned back into a PlaylistStatus with valueOf, which throws
                // for a name that is not one of its constants.
                String statusString = intent.getStringExtra("com.mivorio.dev889531.app1024753.PlaylistManager.extra.STATUS");
                
                if (statusString != null)
                {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    
                    switch (status)
                    {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            // Stop the refresh animation
                            stopRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Registered for every action in AudioCacheService.newBroadcastFilter(), from onStart until
     * onStop.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        public AudioCacheServiceReceiver()
        {
        }
        
        @Override
        public void onReceive(Context context,
                              Intent intent)
        {
            isCacheEnabled();
        }
    }

    /**
     * Reconciles the cache records of every playlist item with the files on storage and with the
     * service's playback state, off the main thread. onPostExecute redraws the list when anything
     * changed. The activity field must be set before execute, because doInBackground reads
     * everything through it.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Object>
    {
        Radio262726 activity;
        
        CacheSyncTask()
        {
        }
        
        @Override
        protected final Object doInBackground(Object[] args)
        {
            Playlist playlist = activity.playlist;
            boolean changed = false;
            
            // Nothing is reconciled until both a playlist and the bound cache service exist, and
            // the task then returns false.
            if (playlist != null && activity.audioCacheService != null)
            {
                // cacheOnPlayback reflects whether storage is usable, and downloadOnPlayback
                // whether the network is up. If storage is not usable, every cached record is
                // downgraded below.
                boolean cacheOnPlayback
                    = NetworkState.isStorageAvailable();
                boolean downloadOnPlayback
                    = NetworkState.isAvailable();

                if (activity.audioService != null)
                {
                    // When the service is on another list, AudioItem.empty() stands in for its
                    // current item, and the isCurrentPlaylist test keeps that list's items from
                    // getting playback states.
                    boolean isCurrentPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    AudioItem currentItem = (isCurrentPlaylist)
                                            ? activity.audioService.getCurrentItem()
                                            : AudioItem.empty();
                    int trackCount = activity.playlist.size();

                    // The loop checks isCancelled on every step, so cancel(true) from
                    // cacheConnection or onStop ends it between items.
                    for (int i = 0; i < trackCount && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null)
                        {
                            String filename = item.uri;
                            boolean isCurrent = item.isSameAs(currentItem);
                            
                            // Only items the cache service reports as downloaded are checked
                            // against storage, and only they can be promoted or demoted.
                            if (activity.audioCacheService.isDownloaded(filename))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getItem(filename);
                                
                                // A record flagged cached is unflagged when storage is unavailable
                                // or the file under cacheItem.path no longer exists. For example,
                                // a deleted file gives cached false, then setCached(filename,
                                // false) and changed true.
                                if (cacheItem.cached)
                                {
                                    boolean cached = cacheOnPlayback
                                                     && activity.isCachedFileAvailable(cacheItem.path);
                                    
                                    if (!cached)
                                    {
                                        activity.audioCacheService.setCached(filename, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state
                                         == CacheItem.CacheState.DOWNLOADED)
                                {
                                    // A DOWNLOADED record that is not flagged cached becomes
                                    // cached if its file exists, and is otherwise reset to NONE.
                                    // Either way the list is marked changed.
                                    boolean cached = cacheOnPlayback
                                                     && activity.isCachedFileAvailable(cacheItem.path);
                                
                                    if (cached)
                                    {
                                        activity.audioCacheService.setCached(filename, true);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setStatus(filename,
                                                                    CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                
                                CacheItem.CacheState state = cacheItem.state;
                                
                                // A QUEUED item starts downloading once the network is up, except
                                // when it is not downloadable or is a live stream.
                                if (downloadOnPlayback
                                    && state == CacheItem.CacheState.QUEUED)
                                {
                                    if (item.isDownloadable()
                                        && !item.type.isLiveStream())
                                    {
                                        activity.audioCacheService.download(item.uri);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING
                                          || state == CacheItem.CacheState.STREAMING)
                                         && (!isCurrentPlaylist
                                             || !isCurrent))
                                {
                                    // A PLAYING or STREAMING mark left on an item that is not the
                                    // service's current item of this list is turned into STOPPED.
                                    activity.audioCacheService.setStatus(filename, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            
                            // The service's current item of this list gets STREAMING, PLAYING
                            // (from cache) or PAUSED from the service's live state. A stopped
                            // service leaves the mark unchanged.
                            if (isCurrentPlaylist
                                && isCurrent)
                            {
                                if (activity.audioService.isPlaying())
                                {
                                    // Playing.
                                    if (activity.audioService.isStreaming())
                                    {
                                        // Streaming.
                                        activity.audioCacheService.setStatus(filename, CacheItem.CacheState.STREAMING);
                                    }
                                    else
                                    {
                                        // Playing cached.
                                        activity.audioCacheService.setStatus(filename, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                }
                                else if (activity.audioService.isPaused())
                                {
                                    activity.audioCacheService.setStatus(filename, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without a bound audio service only the stored-file checks run, and no
                    // playback marks are touched.
                    int trackCount = activity.playlist.size();

                    for (int i = 0; i < trackCount && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null)
                        {
                            String filename = item.uri;

                            if (activity.audioCacheService.isDownloaded(filename))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getItem(filename);
                                boolean cached = cacheOnPlayback
                                                 && activity.isCachedFileAvailable(cacheItem.path);

                                // The continue statements skip the changed flag when a record
                                // already agrees with storage, so an unchanged list is not
                                // redrawn.
                                if (cacheItem.cached)
                                {
                                    if (cached)
                                        continue;
                                    activity.audioCacheService.setCached(filename, false);
                                }
                                else
                                {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                        continue;
                                    if (cached)
                                        activity.audioCacheService.setCached(filename, true);
                                    else
                                        activity.audioCacheService.setStatus(filename, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            
            // The boxed result is unboxed in onPostExecute. It is never null, because every path
            // ends here.
            return new Boolean(changed);
        }
        
        @Override
        protected final void onPostExecute(Object result)
        {
            if (!isCancelled())
            {
                Boolean changed = (Boolean)result;
                
                // The adapter is redrawn only when at least one record changed.
                if (changed && activity.recyclerView != null)
                {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled()
        {
        }
    }

    /**
     * One day in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000. It is passed to the manager's
     * LOAD action as the maximum age of the saved playlist file.
     */
    private static final long PLAYLIST_REFRESH_MILLISECS = 86400000L;
    /**
     * Name of the preferences file that getPrefs opens for the shuffle and repeat modes. It is
     * separate from the activity's own getPreferences file used for the scroll position.
     */
    private static final String PREFS_NAME = "com.mivorio.dev889531.app1024753.AudioActivity";
    /**
     * Keys in the activity's getPreferences file, written by savePosition. Only LIST_INDEX_NAME is
     * read back here, in refreshList.
     */
    private static final String LIST_INDEX_NAME = "listIndex";
    private static final String PLAYER_STATE_NAME = "playerState";
    private static final String CURRENT_TRACK_NAME = "currentTrack";

    /**
     * Shared by every instance of this screen. isParentReachable asks it whether the material
     * theme is on.
     */
    private static MivorioActivity.ThemeHelper themeHelper = new MivorioActivity.ThemeHelper();
    
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * -1 means the app name id has not been resolved yet. onCreate fills it with
     * AppName.getDefault, and the share fallbacks format the app name with it.
     */
    int appNameId = -1;

    /**
     * Scroll offset of the track info dialog. It is saved in the bundle, reset to 0 for each new
     * lookup, and reapplied by onPrepareDialog after layout.
     */
    int trackInfoScrollY;
    /**
     * Texts shown in the track info dialog. fillTrackInfo fills them, onPrepareDialog reads them,
     * and they survive recreation through the bundle keys below.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * Item whose track info is being fetched. A non-null value marks a lookup in progress, and
     * onCreate treats that as pending track info.
     */
    AudioItem gettingTrackInfo;
    /**
     * Running metadata lookup. It is cancelled by the progress dialog's cancel and by onDestroy,
     * and cleared by showTrackInfo.
     */
    TrackInfoTask loaderTask;

    private static boolean enabled = true;

    /**
     * Ids for the legacy showDialog/onCreateDialog/onPrepareDialog mechanism.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Permission request codes, also used as action types: requestStoragePermission and
     * onRequestPermissionsResult map them to RingtoneManager types. The value 50 identifies the
     * result from the system write-settings screen.
     */
    private static final int PERMISSION_REQUEST_RINGTONE = 1;
    private static final int PERMISSION_REQUEST_NOTIFICATION = 2;
    private static final int PERMISSION_REQUEST_ALARM = 3;
    private static final int REQUEST_ACTION_MANAGE_WRITE_SETTINGS = 50;
    
    /**
     * Pending ringtone action and track while a permission dialog or the settings screen is open.
     * Both are -1 when nothing is pending.
     */
    private int permissionRequest = -1;
    private int permissionTrack = -1;

    /**
     * Bundle keys for the track info texts. onCreate reads them back with the same names.
     */
    private final static String TRACK_TITLE_NAME = "TrackInfoTitle";
    private final static String TRACK_ALBUM_NAME = "TrackInfoAlbum";
    private final static String TRACK_ARTIST_NAME = "TrackInfoArtist";
    private final static String TRACK_YEAR_NAME = "TrackInfoYear";
    private final static String TRACK_SHOUTCAST_NAME = "TrackInfoShoutcast";
    private final static String TRACK_DESCRIPTION_NAME = "TrackInfoDescription";

    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;

    /**
     * The list this screen shows. It is replaced by the manager receivers and by
     * playbackConnection when the service's matching copy is adopted.
     */
    private Playlist playlist;
    /**
     * Refresh menu item whose action view is expanded as a progress animation. It is null before
     * the menu exists or when the refresh action is removed.
     */
    private MenuItem refreshItem;

    /**
     * Set by playbackConnection when the service connects, and set to null in onDestroy. A
     * disconnect only clears serviceBound.
     */
    private AudioService audioService; 
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    private StreamMode playbackMode = StreamMode.STREAM;
    private Toast toast = null;
    private AudioCacheApi audioCacheApi; 

    /**
     * Android ARGB colors. 0xDF alpha is 223 of 255, so this is white at about 87% opacity until
     * applyToolbarColor takes a theme color.
     */
    private int textColor = 0xDFFFFFFF;
    private int secondaryColor = 0xDFFFFFFF;
    /**
     * serviceBinding is set when the bind is requested, and serviceBound when the connection
     * arrives. onStart binds only when both are false, and onStop resets both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * These flags gate the ringtone, notification and alarm entries in onCreateItemContextMenu and
     * their handling in onContextItemSelected.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    /**
     * shareEnabled gates the share entry of the row menu. shareActionEnabled decides whether the
     * toolbar share action is pinned or removed.
     */
    private boolean shareEnabled = true;
    private boolean shareActionEnabled = true;
    private CacheSyncTask cacheSyncTask;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private SeekBar seekBar;
    private TextView timeCurrent;
    private TextView trackTitleView;
    /**
     * Alternates on each blink tick, so the time text flips between visible and invisible.
     */
    private boolean blinkOn = false;
    /**
     * Created with the activity and used to post dialog swaps back to the main thread after a
     * metadata lookup.
     */
    private final Handler handler = new Handler();
    /**
     * Last title text, kept even when the title view is missing. It is saved in the bundle and
     * compared with the no_track string when the service stops.
     */
    private String statusText;
    /**
     * Content view of the track info dialog, inflated in onCreateDialog and filled in
     * onPrepareDialog.
     */
    private View trackInfoView;

    /**
     * Set when a refresh animation is requested before the menu item exists. onCreateOptionsMenu
     * starts the animation once refreshItem is found.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the menu keeps the refresh action. It is set for expandable playlists and restored
     * from the bundle.
     */
    private boolean needRefreshAction;
    /**
     * Whether the playlist comes from the manager rather than being built directly from resources.
     * It controls loading in onCreate, reconciling in onRestart and saving in onStop.
     */
    private boolean playlistExpandable;
    private boolean retainingInstance;
    boolean showingTrackInfo;
    /**
     * Uri for which the now-playing lookup is skipped and empty metadata shown, as tested by
     * isNewHtml. It is volatile so a write from another thread is seen by the main thread.
     */
    volatile String lastBadHtml;

    private int toolbarColor;
    private int rotation = -1;
    /**
     * Pending automatic playback from the launching intent. It is consumed once, either when the
     * service connects or in refreshList, and then reset.
     */
    private boolean autoPlayFirst;
    private int autoPlayTrack = -1;

    /**
     * Connects the playback service. It stores the service, refreshes the now-playing area, and
     * then either adopts the service's matching list or hands this list to the service, before
     * running any pending autoplay.
     */
    private ServiceConnection playbackConnection = new ServiceConnection()
        {
            @Override
            public void onServiceConnected(ComponentName name,
                                           IBinder service)
            {
                ServiceBinder binder = (ServiceBinder)service;

                // The binder carries the service as a reference. The null checks below cover a
                // null get() result.
                audioService = (AudioService)binder.reference.get();
                serviceBound = true;
                isRadio();
                updateNowPlaying();
                if (audioService != null  && isPlayingThisPlaylist())
                {
                    if (audioService.getState() == AudioService.PlaybackState.Paused)
                    {
                        if (blinkTimer != null)
                            blinkTimer.start();
                    }
                }
                
                // A non-empty service list that matches this screen's list replaces the local
                // copy, so shuffle state kept by the service is preserved. A null or empty service
                // list is replaced with this list. A service playing another non-empty list is
                // left alone.
                if (playlist != null && audioService != null)
                {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    
                    if (servicePlaylist != null && servicePlaylist.size() != 0)
                    {
                        if (playlist.matches(servicePlaylist))
                        {
                            // Make sure to pick up playlist state like whether shuffled.
                            playlist = servicePlaylist;
                            audioService.playerType = 3;
                            audioService.setAutoStart(isCacheEnabled());
                            isCacheEnabled();

                            AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();

                            if (adapter != null)
                                adapter.setPlaylist(servicePlaylist);
                        }
                    }
                    else
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                        audioService.setAutoStart(isCacheEnabled());
                    }
                    isCacheEnabled();
                    
                    // Autoplay waits for this connection because playTrack needs the service. The
                    // flags are cleared after one use, so reconnecting does not replay the track.
                    if (autoPlayTrack >= 0)
                    {
                        playTrack(autoPlayTrack);
                        autoPlayTrack = -1;
                        autoPlayFirst = false;
                    }
                    else if (autoPlayFirst)
                    {
                        playTrack(0);
                        autoPlayFirst = false;
                    }
                }
            }
            
            // Only serviceBound is cleared here. serviceBinding stays set, so onStart does not
            // bind again until onStop has unbound.
            @Override
            public void onServiceDisconnected(ComponentName name)
            {
                serviceBound = false;
            }
        };

    /**
     * Connects the cache service. It selects the cache data file, merges the screen's older data
     * file into it, and starts a fresh CacheSyncTask.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
        {
            @Override
            public void onServiceConnected(ComponentName name,
                                           IBinder service)
            {
                ServiceBinder binder = (ServiceBinder)service;

                audioCacheService = (AudioCacheService)binder.reference.get();
                cacheBound = true;
                // switchFile is called before mergeAndDelete, so the merge happens with
                // audio_cache.dat selected.
                audioCacheService.switchFile("audio_cache.dat");
                audioCacheService.mergeAndDelete("Radio262726_cache.dat");
                // A still-running sync from an earlier connection is cancelled, so two tasks never
                // write cache states at once.
                if (cacheSyncTask != null)
                    cacheSyncTask.cancel(true);
                cacheSyncTask = new CacheSyncTask();
                // Must be assigned before execute, because doInBackground reads the playlist and
                // services through this field.
                cacheSyncTask.activity = Radio262726.this;
                cacheSyncTask.execute();
                isCacheEnabled();
            }
            
            @Override
            public void onServiceDisconnected(ComponentName name)
            {
                // Clearing cacheBound lets the next onStart bind the cache service again.
                cacheBound = false;
                audioCacheApi = null;
                isCacheEnabled();
            }
        };
    
    /**
     * Each tick toggles the time text's visibility. Stopping the timer alone can leave the text
     * hidden, which is why callers make it visible after stop.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
        {
            @Override
            public void run()
            {
                if (timeCurrent != null)
                {
                    timeCurrent.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                    blinkOn = !blinkOn; 
                }
            }
        });
    
    /**
     * Polls the service position once a second. It reschedules itself only while the service is
     * playing, so pausing or stopping ends the loop.
     */
    private Runnable progressRunnable = new Runnable()
        {
            @Override
            public void run()
            {
                if (audioService != null)
                {
                    if (seekBar != null)
                    {
                        int position = audioService.getPosition();
                        
                        // A position of -1 means the service has none, and the text shows 0:00.
                        if (position != -1)
                        {
                            seekBar.setProgress(position);
                            setTimeText(TimeFormat.format(position));
                        }
                        else
                        {
                            seekBar.setProgress(position);
                            setTimeText("0:00");
                        }
                        
                        if (audioService.isPlaying())
                            seekBar.postDelayed(progressRunnable,  1000);
                    }
                    else
                    {
                        // Without a seekbar only the time text is updated, and the next tick is
                        // posted on timeCurrent instead.
                        isRadio();
                        int position = audioService.getPosition();
                        
                        if (position != -1)
                            setTimeText(TimeFormat.format(position));
                        else
                            setTimeText("0:00");
                        
                        if (audioService.isPlaying())
                            timeCurrent.postDelayed(progressRunnable,  1000);
                    }
                }
            }
        };

    /**
     * Inflates the radio menu, then pins or removes the share action and keeps or removes the
     * refresh action. A refresh animation requested before the menu existed is started here, once
     * refreshItem is set.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (shareActionEnabled)
        {
            MenuItem shareItem = menu.findItem(R.id.share);

            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }
        
        if (needRefreshAction)
        {
            // Kept so startRefreshProgress and stopRefreshProgress can expand and collapse its
            // action view later.
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
                startRefreshProgress();
        }
        else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        
        // Calls MivorioActivity's overload with the already inflated menu.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

/**
 * The handled flag decides whether the base class also sees the item. The shuffle entries leave it
 * false, so they reach super after their mode is set.
 */
@Override
public boolean onOptionsItemSelected(MenuItem item)
{
    int itemId;
    boolean handled = false;

    itemId = item.getItemId();
    switch (itemId)
    {
        case R.id.goto_current_track:
            // This screen has no jump-to-track behavior. The entry just shows the no_current_track
            // message.
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;
        
        case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            break;
        
        case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            break;
            
        case R.id.repeat_mode_off:
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }
            break;
        
        case R.id.repeat_mode_single:
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }
            break;
        
        case R.id.stop:
            // Stop is requested by starting the service with its own stop action, rather than by a
            // direct call.
            if (audioService != null)
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            handled = true;
            break;
            
        case R.id.repeat_mode_all:
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
            break;
            
        case R.id.share:
            // Builds the share text. When the service has a track, it is the now-playing text
            // (unless it is the no_track placeholder) plus the uri of a remote item. For example,
            // "Night Jazz" with a remote uri gives listening_to("Night Jazz"), then a space, then
            // the uri. Otherwise the text comes from the playlist's current item, and last the app
            // name is used.
            String message = "";

            if (audioService != null && audioService.hasTrack())
            {
                String temp = audioService.getNowPlayingText();
                
                if (temp != null && temp.length() > 0 && !temp.equals(getString(R.string.no_track)))
                    message += getString(R.string.listening_to, temp);

                AudioItem currentItem = audioService.getCurrentItem();

                if (currentItem != null && currentItem.isRemote())
                {
                    if (message.length() > 0)
                        message += " ";
                    message += currentItem.uri;
                }
            }
            else if (playlist != null)
            {
                // -1 means the playlist has no current track, and the message stays empty so the
                // app name fallback applies.
                int trackIndex = playlist.getCurrentIndex();
                
                if (trackIndex != -1)
                {
                    AudioItem currentItem = playlist.getCurrentItem();
                    
                    message += getListeningText(currentItem);
                }
            }
            
            if (message.length() == 0)
                message = getString(R.string.listening_to, AppName.getName(this, appNameId));
            
            Intent intent = new Intent(Intent.ACTION_SEND);
            
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, message);
            startActivity(intent);
            handled = true;
            break;
            
        case R.id.refresh:
            {
                // The scroll position is saved first, so refreshList can restore it when the
                // expanded list arrives.
                savePosition();
                startPlaylistExpand();
                getEventName();
                getActivityTitleForAnalytics();
            }
            handled = true;
            break;
    }

    // Unhandled items, and the shuffle entries, fall back to the base class, and its result is
    // returned.
    if (!handled)
    {
        if (!super.onOptionsItemSelected(item))
            return false;
        
        return true;
    }
    
    return true;
}

/**
 * Applies the mode to both this list and the service's copy, so they agree without waiting for a
 * sync. The mode is persisted under PLAYLIST_MODE, and the toast is shown only for a non-empty
 * text.
 */
private void setShuffleMode(Playlist.ShuffleMode mode,
                            String text)
{
    Playlist servicePlaylist = null;
    
    if (playlist != null)
        playlist.shuffleMode = mode;
    
    if (audioService != null)
        servicePlaylist = audioService.getPlaylist();
    
    if (servicePlaylist != null)
        servicePlaylist.shuffleMode = mode;

    SharedPreferences settings = getPrefs();

    if (settings != null)
    {
        SharedPreferences.Editor editor = settings.edit();

        if (editor != null)
        {
            // Stored by enum name, and getShuffleMode reads it back with valueOf, so the constant
            // names must stay stable.
            editor.putString("PLAYLIST_MODE", mode.name());
            editor.commit();
        }
    }

    if (text != null && text.length() > 0)
        showToast(text);
}

/**
 * Repeat goes through the service's setRepeatMode and this list's field. It is persisted under
 * REPEAT_MODE, but the receivers reset it to OFF when a list is loaded.
 */
private void setRepeatMode(Playlist.RepeatMode mode,
                           String text)
{
    if (audioService != null)
        audioService.setRepeatMode(mode);
    
    if (playlist != null)
        playlist.repeatMode = mode;
    
    SharedPreferences settings = getPrefs();

    if (settings != null)
    {
        SharedPreferences.Editor editor = settings.edit();

        if (editor != null)
        {
            editor.putString("REPEAT_MODE", mode.name());
            editor.commit();
        }
    }

    if (text != null && text.length() > 0)
        showToast(text);
}

/**
 * The list is put in the shared slot before the SAVE service starts, so the manager finds it
 * there. The file name matches the one that loadPlaylistFile and the download intents use.
 */
private void savePlaylistFile()
{
    Intent intent;

    intent = new Intent("com.mivorio.dev889531.app1024753.Radio262726.PlaylistManager.action.SAVE",
                        null, this, Radio262726_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev889531.app1024753.PlaylistManager.extra.FILENAME", "Radio262726_playlist.json");
    Radio262726_PlaylistManager.setSharedPlaylist(playlist);
    startService(intent);
}

/**
 * Checks in order that external storage is mounted, that a playlist exists, that the index is
 * valid, that the item is not a live stream, and that a phone-style ringtone is set only on a
 * phone device. Each failure shows its own toast. On success, SetRingtoneService gets the item,
 * the playlist folder and the ringtone type.
 */
private void startSetRingtone(int trackIndex,
                              int ringtoneType)
{
    String state = Environment.getExternalStorageState();

    if (Environment.MEDIA_MOUNTED.equals(state))
    {
        AudioItem setRingtoneItem = null;

        if (playlist != null)
        {
            if (playlist.isValidIndex(trackIndex))
                setRingtoneItem = playlist.getItem(trackIndex);
            
            if (setRingtoneItem != null)
            {
                if (setRingtoneItem.type.isLiveStream())
                {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                                   getRingtoneTypeName(ringtoneType)),
                                   Toast.LENGTH_LONG).show();
                }
                else
                {
                    // Devices without telephony refuse only TYPE_RINGTONE. Notification and alarm
                    // sounds still go through.
                    if (!isPhoneDevice() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        Intent intent = new Intent(this, SetRingtoneService.class);
        
                        intent.putExtra("com.mivorio.dev889531.app1024753.SetRingtoneService.AUDIO_ITEM", setRingtoneItem);
                        intent.putExtra("com.mivorio.dev889531.app1024753.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev889531.app1024753.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                }
            }
            else
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show(); 
        }
        else
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    }
    else
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                                       getRingtoneTypeName(ringtoneType)),
                       Toast.LENGTH_LONG).show();
}

/**
 * A single Toast is reused, so quick toggles replace the shown text instead of queueing several
 * toasts.
 */
private void showToast(String message)
{
    if (message != null && message.length() > 0)
    {
        if (toast == null)
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            
        if (toast != null)
        {
            toast.setText(message);
            toast.show();
        }
    }
}

    @Override
    protected void setContentView()
    {
        // Called by the base class to install the main audio layout, which holds the
        // music_controls stub and the recycler.
        setContentView(R.layout.audio_main);
    }
    
    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio262726_activity_title);

        // The generic music_controls stub is swapped for the radio controls. With the inflated id
        // set to NO_ID, the inflated view keeps the id from its own layout.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(ViewStub.NO_ID);
            if (stub.inflate() == null)
                stub.setVisibility(View.GONE);
        }

        // The buttons are looked up after inflation, so buttons from radio_controls are found. Any
        // that are missing stay null and are skipped.
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
            
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        
        if (stopButton == null)
            stopButton = (ImageButton)findViewById(R.id.stop);
        if (stopButton != null)
            stopButton.setOnClickListener(this);
        
        // recyclerView is dereferenced without a check here and in several handlers, so the layout
        // must contain R.id.recycler.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameId == -1)
            appNameId = AppName.getDefault(this);

        boolean trackInfoPending;

        // Restores dialog and title state after recreation. trackInfoPending is true when the info
        // dialog was showing or a lookup was still running, and it later disables the one-day file
        // age.
        if (savedInstanceState != null)
        {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfo = savedInstanceState.getParcelable("GettingTrackInfo");
            if (gettingTrackInfo != null)
                trackInfoPending = true;
            
            trackTitle = savedInstanceState.getString(TRACK_TITLE_NAME);
            trackAlbum = savedInstanceState.getString(TRACK_ALBUM_NAME);
            trackArtist = savedInstanceState.getString(TRACK_ARTIST_NAME);
            trackYear = savedInstanceState.getString(TRACK_YEAR_NAME);
            trackShoutcast = savedInstanceState.getString(TRACK_SHOUTCAST_NAME);
            trackDescription = savedInstanceState.getString(TRACK_DESCRIPTION_NAME);
            
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
    
            statusText = savedInstanceState.getString("StatusText");
            // The restored title is put back on screen at once, before the service reconnects.
            if (statusText != null)
                setTrackTitle(statusText);

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else
        {
            trackInfoPending = false;
        }

        Intent intent = getIntent();
        
        // Autoplay is read only on a fresh launch, so recreating the activity after rotation does
        // not start the track again.
        if (intent != null && savedInstanceState == null)
        {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        
        autoPlayFirst = false;
        // While the manager is busy, no new load is started: its broadcast will deliver the list.
        // Expandability is recomputed only on a fresh launch, since a restore already has it from
        // the bundle.
        if (Radio262726_PlaylistManager.isLoadingOrExpanding(this))
        {
            if (savedInstanceState == null)
                playlistExpandable = needRefreshAction = Playlist.isExpandable(this,
                                                                  R.array.Radio262726_track_types,
                                                                  R.array.Radio262726_track_files);              
            if (Radio262726_PlaylistManager.isExpanding(this))
                startRefreshProgress();
        }
        else
        {
            // An expandable playlist is loaded from the saved file. With no track info pending the
            // maximum age is 86,400,000 ms, and with info pending 0 is passed instead.
            playlistExpandable = Playlist.isExpandable(this,
                                            R.array.Radio262726_track_types,
                                            R.array.Radio262726_track_files);
            if (playlistExpandable)
            {
                needRefreshAction = true;
                long refreshMillis = (!showingTrackInfo && !trackInfoPending)
                                     ? PLAYLIST_REFRESH_MILLISECS : 0;
                loadPlaylistFile(refreshMillis);
            }
            else
            {
                // A non-expandable playlist is built here and now from the resource arrays, and
                // the manager is not involved.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                
                expander.path = "Radio262726/radio_playlist_1024753_889531_262726";
                Playlist.PlaylistExpander tracksExpander = expander.fromResources(this,
                             R.array.Radio262726_track_files,
                             R.array.Radio262726_track_titles,
                             R.array.Radio262726_track_descriptions,
                             R.array.Radio262726_track_types);
                tracksExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
                tracksExpander.shuffleMode = getShuffleMode();
                tracksExpander.repeatMode = Playlist.RepeatMode.OFF;
                tracksExpander.id = getClass().getName();
                // build produces the list, and refreshList attaches or updates the adapter and
                // restores the scroll position.
                playlist = tracksExpander.build();
                refreshList();
            }
        }
        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.load(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        
        if (display != null)
            rotation = display.getRotation();
            
        // -1 asks applyToolbarColor to derive the text color from the toolbar theme.
        applyToolbarColor(-1);
    }

    @Override
    protected void onDestroy()
    {
        // A running track info lookup is cancelled, and the pending item and service reference are
        // dropped, when the activity is destroyed.
        if (loaderTask != null)
        {
            loaderTask.cancel(true);
            loaderTask = null;
        }
        gettingTrackInfo = null;
        audioService = null;
        
        super.onDestroy();
    }

    /**
     * Binds the playback service (with its START action and player type 3) and the cache service,
     * registers the four local receivers, then updates the now-playing area. All of this is undone
     * in onStop.
     */
    @Override
    protected void onStart()
    {
        super.onStart();
        
        playbackMode = PodcastPreferences.getStreamMode(this);
        if (!serviceBound && !serviceBinding)
        {
            serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev889531.app1024753.audio.action.START",
                                       null,
                                       this, AudioService.class);
            intent.putExtra("com.mivorio.dev889531.app1024753.extra.PLAYER_TYPE", 3);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound again on every start unless it is still connected.
        if (!cacheBound) bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        // Each receiver is created and registered only when its field is null. onStop nulls the
        // fields, so a start/stop cycle registers each receiver once.
        if (audioServiceReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev889531.app1024753.broadcast.STATE_CHANGED");
            
            intentFilter.addAction("com.mivorio.dev889531.app1024753.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev889531.app1024753.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev889531.app1024753.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev889531.app1024753.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
        }

        if (setRingtoneReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev889531.app1024753.SetRingtoneService.RINGTONE_SET");
            
            intentFilter.addAction("com.mivorio.dev889531.app1024753.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
        }

        if (playlistManagerReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev889531.app1024753.Radio262726.PlaylistManager.broadcast.PLAYLIST_LOADED");
            
            intentFilter.addAction("com.mivorio.dev889531.app1024753.Radio262726.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev889531.app1024753.Radio262726.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev889531.app1024753.Radio262726.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev889531.app1024753.Radio262726.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
        }

        if (audioCacheServiceReceiver == null)
        {
            IntentFilter intentFilter = AudioCacheService.newBroadcastFilter();
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            localBroadcastManager.registerReceiver(audioCacheServiceReceiver, intentFilter);
        }
        
        // On a first start audioService is still null, so this does nothing until
        // playbackConnection calls it again.
        updateNowPlaying();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // The first visible row is persisted whenever the screen loses focus.
        savePosition();
        retainingInstance = false;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();
        // Returning to an expandable playlist checks the manager's last status. EXPANDED starts a
        // new expansion, SAVED reloads the file with the one-day age limit, and other statuses do
        // nothing.
        if (playlistExpandable)
        {
            AdHelper.refresh();

            PlaylistStatus plStatus = Radio262726_PlaylistManager.readStatus(this);
            
            if (plStatus == PlaylistStatus.EXPANDED)
                startPlaylistExpand();
            else if (plStatus == PlaylistStatus.SAVED)
                loadPlaylistFile(PLAYLIST_REFRESH_MILLISECS);
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that a configuration change is keeping the instance. onPause sets the flag back to
        // false.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onStop()
    {
        // Saves an expandable list unless the manager is already saving or expanding. It then
        // cancels the sync task, unbinds both services, unregisters the receivers, drops cached
        // views and stops the refresh animation.
        super.onStop();
        if (playlistExpandable && !Radio262726_PlaylistManager.isSavingOrExpanding(this))
            savePlaylistFile();
        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // The playback service is unbound only when a bind was requested. Both flags are reset, so
        // the next onStart binds again.
        if (serviceBinding)
        {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBinding = false;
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

        // Dropping these views makes setTrackTitle, updateNowPlaying and the Stopped branch look
        // them up again. updateNowPlaying also rewrites the title when trackTitleView is null.
        trackTitleView = null;
        seekBar = null;
        
        stopRefreshProgress();
    } 

    @Override
    protected void onToolbarSwatchReady(int bodyColor,
                                        int titleColor)
    {
        // A body color of -1 means no swatch color, and the controls keep their background.
        // titleColor is still applied, and -1 there falls back to the theme contrast color.
        if (bodyColor != -1)
        {
            toolbarColor = bodyColor;
            LinearLayout controlsLayout = (LinearLayout)findViewById(R.id.music_controls);
            
            if (controlsLayout != null)
                controlsLayout.setBackgroundColor(toolbarColor);
        }
        applyToolbarColor(titleColor);
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        if (gettingTrackInfo != null)
            outState.putParcelable("GettingTrackInfo", gettingTrackInfo);
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The info dialog's scroll offset is captured only while it is showing. Otherwise the
        // bundle keeps no TrackInfoScrollY and onCreate restores 0.
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollview = trackInfoView.findViewById(R.id.scrollview);
            if (scrollview != null)
            {
                trackInfoScrollY = scrollview.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString(TRACK_TITLE_NAME, trackTitle);
        outState.putString(TRACK_ALBUM_NAME, trackAlbum);
        outState.putString(TRACK_ARTIST_NAME, trackArtist);
        outState.putString(TRACK_YEAR_NAME, trackYear);
        outState.putString(TRACK_SHOUTCAST_NAME, trackShoutcast);
        outState.putString(TRACK_DESCRIPTION_NAME, trackDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }
    
    /**
     * With -1, the text color becomes the contrast color of the toolbar theme's primary color. If
     * the theme attribute is missing, the previous textColor stays. The secondary color is the
     * theme accent for that text color, and the text color tints the play, pause and stop icons
     * and colors the title and time text.
     */
    private void applyToolbarColor(int textColor)
    {
        if (textColor == -1)
        {
            int toolbarThemeId = ThemeAttributes.resolveAttribute(this, R.attr.toolbar_theme);

            if (toolbarThemeId != 0)
            {
                textColor = ThemeAttributes.getContrastColor(ThemeAttributes.getPrimaryColor(this, toolbarThemeId));
                this.textColor = textColor;
            }
        }
        else
        {
            this.textColor = textColor;
        }
        // Without a toolbar theme, the secondary color simply equals the text color.
        secondaryColor = this.textColor;
        int toolbarThemeId = ThemeAttributes.resolveAttribute(this, R.attr.toolbar_theme);

        if (toolbarThemeId != 0)
            secondaryColor = ThemeAttributes.getAccentColor(ThemeAttributes.getPrimaryColor(this, toolbarThemeId),
                                                               this.textColor);

        ImageView playButtonView = (ImageView)findViewById(R.id.play);
        if (playButtonView != null)
            playButtonView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        ImageView pauseButtonView = (ImageView)findViewById(R.id.pause);
        if (pauseButtonView != null)
            pauseButtonView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        TextView trackTitleView = (TextView)findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setTextColor(this.textColor);
        TextView timeCurrentView = (TextView)findViewById(R.id.time_current);
        if (timeCurrentView != null)
            timeCurrentView.setTextColor(this.textColor);
        ImageView stopButtonView = (ImageView)findViewById(R.id.stop);
        if (stopButtonView != null)
            stopButtonView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
    }

    /**
     * If the menu item exists, its action view is expanded now. Otherwise the request is
     * remembered in startProgressWhenReady for onCreateOptionsMenu.
     */
    private void startRefreshProgress()
    {
        if (refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        }
        else
            startProgressWhenReady = true;
    }
    
    private void stopRefreshProgress()
    {
        // Also clears a remembered request, so a menu created later does not start an animation
        // that already ended.
        if (refreshItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        startProgressWhenReady = false;
    }

    private SharedPreferences getPrefs()
    {
        // Private preferences shared by every instance of this screen, holding PLAYLIST_MODE and
        // REPEAT_MODE.
        return getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    }

    @Override
    public void onItemClick(int position)
    {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position < 0)
            return;
        
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }
    
    /**
     * Builds the share text for one item. Example: title "Song", album "A", artist "B" and no year
     * gives "Song (A, B)"; a remote item then gets a space and its uri. Without a title only the
     * uri is used, and with neither the listening_to string is formatted with an empty value.
     */
    private String getListeningText(AudioItem item)
    {
        String listeningToTrack = "";

        if (item != null)
        {
            String title = item.title;
            
            if (title != null && title.length() > 0)
            {
                String year = item.year;
                String album = item.album;
                String artist = item.artist;
                boolean hasYear = year != null && year.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                
                if (hasYear || hasAlbum || hasArtist)
                {
                    title += " (";
                    // Year leads when present. For example, year "1999", album "A" and no artist
                    // give "Song (1999, A)", and artist "B" alone gives "Song (B)".
                    if (hasYear)
                    {
                        title += year;
                        if (hasAlbum)
                            title += ", " + album;
                        if (hasArtist)
                            title += ", " + artist;
                    }
                    else if (hasAlbum)
                    {
                        title += album;
                        if (hasArtist)
                            title += ", " + artist;
                    }
                    else if (hasArtist)
                    {
                        title += artist;
                    }
                    title += ")";
                }
                
                // A remote item appends its uri after a space. The title is non-empty here, so the
                // space is always added.
                if (item.isRemote())
                {
                    if (title.length() > 0)
                        title += " ";
                    title += item.uri;
                }
                listeningToTrack = title;
            }
            else
            {
                String filename = item.uri;
                
                if (filename != null && filename.length() > 0)
                    listeningToTrack = item.uri;
            }
        }

        return getString(R.string.listening_to, listeningToTrack);
    }
    
    @Override
    public void onCreateItemContextMenu(ContextMenu menu,
                                    int position)
    {
        // Only valid positions get a menu. The item id of each entry is the list position, and the
        // group id (6 info, 1 ringtone, 2 notification, 3 alarm, 4 share) tells
        // onContextItemSelected which action to run.
        if (playlist != null)
        {
            if (playlist.isValidIndex(position))
            {
                AudioItem item = playlist.getItem(position);

                if (item != null)
                {
                    menu.setHeaderTitle(item.title);
                    // Group 6: track info.
                    menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
                }
                else
                {
                    // A null item gets the generic header and no track info entry, but the
                    // remaining entries are still offered for that position.
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                
                // The ringtone entry appears only when ringtones are allowed and the device has
                // telephony, the same test startSetRingtone repeats.
                if (ringtoneAllowed
                    && isPhoneDevice())
                {
                    menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
                }
                
                if (notificationAllowed)
                {
                    menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
                }
                
                if (alarmAllowed)
                {
                    menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
                }
    
                if (shareEnabled)
                {
                    menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
                }
            }
        }
    }

    /**
     * Records the pending action and track, then checks the storage write permission. Without it,
     * a rationale dialog or a direct request follows, with the type as request code. With it, the
     * ringtone is set at once and the pending state is cleared.
     */
    private void requestStoragePermission(int type,
                                          int track)
    {
        permissionRequest = type;
        permissionTrack = track;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
            != PackageManager.PERMISSION_GRANTED)
        {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                                                                    Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                                     new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog,
                                        int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Uses the permissionRequest field as the request code, so
                                // onRequestPermissionsResult can map the answer back to the same
                                // ringtone type.
                                ActivityCompat.requestPermissions(Radio262726.this,
                                                                  new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                                  permissionRequest);
                                break;
                            // Declining or dismissing the rationale drops the pending action, so a
                            // later grant does not act on a stale track.
                            case DialogInterface.BUTTON_NEGATIVE:
                                permissionRequest = -1;
                                permissionTrack = -1;
                                break;
                            default:
                                permissionRequest = -1;
                                permissionTrack = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                       permissionRequest = -1;
                       permissionTrack = -1;
                    }
                });
            }
            else
            {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                                                  new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                  type);
            }
        }
        else
        {
            switch (type)
            {
                case PERMISSION_REQUEST_RINGTONE:
                    startSetRingtone(track, RingtoneManager.TYPE_RINGTONE);
                    break;
                case PERMISSION_REQUEST_NOTIFICATION:
                    startSetRingtone(track, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case PERMISSION_REQUEST_ALARM:
                    startSetRingtone(track, RingtoneManager.TYPE_ALARM);
                    break;
            }
            permissionRequest = -1;
            permissionTrack = -1;
        }
    }

    /**
     * Before Android M, apps can write system settings without asking, so this returns true there.
     * From M on, it asks Settings.System.canWrite.
     */
    private boolean canWriteSettings()
    {
        boolean canWriteSystem = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            canWriteSystem = Settings.System.canWrite(this);

        return canWriteSystem;
    }
    
    private boolean isPhoneDevice()
    {
        // A missing telephony manager counts as a phone. Only PHONE_TYPE_NONE marks a device
        // without telephony.
        TelephonyManager telManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        
        return (telManager == null || telManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Explains the need, and on OK opens the system write-settings screen for this app's package.
     * onActivityResult, under REQUEST_ACTION_MANAGE_WRITE_SETTINGS, then resumes the flow with the
     * stored type and track.
     */
    private void requestWriteSettings(int type,
                                      final int track)
    {
        permissionRequest = type;
        permissionTrack = track;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                             new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog,
                                int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                    {
                        Intent settingsIntent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);

                        settingsIntent.setData(Uri.parse("package:com.mivorio.dev889531.app1024753"));
                        startActivityForResult(settingsIntent, REQUEST_ACTION_MANAGE_WRITE_SETTINGS);   
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE:
                        permissionRequest = -1;
                        permissionTrack = -1;
                        break;
                    default:
                        permissionRequest = -1;
                        permissionTrack = -1;
                        break;
                }
            }
            
        },
        new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
               permissionRequest = -1;
               permissionTrack = -1;
            }
        });
    }

/**
 * Both buttons share okListener, which tells them apart by the which argument. Back or an outside
 * touch goes to cancelListener.
 */
private void showPermissionDialog(String message,
                                     DialogInterface.OnClickListener okListener,
                                     final DialogInterface.OnCancelListener cancelListener)
{
    new android.support.v7.app.AlertDialog.Builder(this)
        .setMessage(message)
        .setPositiveButton(android.R.string.ok, okListener)
        .setNegativeButton(android.R.string.cancel, okListener)
        .setOnCancelListener(cancelListener)
        .create()
        .show();
}

/**
 * The request code is the ringtone type, and the track comes from permissionTrack, saved when the
 * request started. Pending state is cleared whatever the answer, and unknown codes go to the base
 * class.
 */
@Override
public void onRequestPermissionsResult(int type,
                                       String[] permissions,
                                       int[] grantResults)
{
    switch (type)
    {
        case PERMISSION_REQUEST_RINGTONE:
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                startSetRingtone(permissionTrack, RingtoneManager.TYPE_RINGTONE);
            }
            break;
            
        case PERMISSION_REQUEST_NOTIFICATION:
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                startSetRingtone(permissionTrack, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
            
        case PERMISSION_REQUEST_ALARM:
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                startSetRingtone(permissionTrack, RingtoneManager.TYPE_ALARM);
            }
            break;
            
        default:
            super.onRequestPermissionsResult(type, permissions, grantResults);
            break;
    }
    permissionRequest = -1;
    permissionTrack = -1;
}

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // itemGroup holds the item id, which onCreateItemContextMenu set to the list position; the
        // group id selects the action.
        int itemGroup = item.getItemId();

        // An item id of -1 has no list position and goes straight to the base class.
        if (itemGroup != -1)
        {
            int groupId = item.getGroupId();
            
            switch (groupId)
            {
                // Track info starts with the progress dialog; onPrepareDialog for
                // DIALOG_GETTING_TRACK_INFO launches the loader.
                case 6: // track info
                    if (playlist != null)
                    {
                        AudioItem trackItem = playlist.getItem(itemGroup);
                        
                        if (trackItem != null)
                        {
                            trackItem.type.isLiveStream();
                            gettingTrackInfo = trackItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;

                case 1: // ringtone
                    if (ringtoneAllowed)
                    {
                        // The write-settings permission is checked first. If it is granted the
                        // flow moves on to storage permission, and otherwise to the settings
                        // screen. Either way the menu event counts as consumed.
                        if (canWriteSettings())
                            requestStoragePermission(PERMISSION_REQUEST_RINGTONE, itemGroup);
                        else
                            requestWriteSettings(PERMISSION_REQUEST_RINGTONE, itemGroup);
                        return true;
                    }
                    break;
                    
                case 2: // notification sound
                    if (notificationAllowed)
                    {
                        if (canWriteSettings())
                            requestStoragePermission(PERMISSION_REQUEST_NOTIFICATION, itemGroup);
                        else
                            requestWriteSettings(PERMISSION_REQUEST_NOTIFICATION, itemGroup);
                        return true;
                    }
                    break;
                    
                case 3: // alarm sound
                    if (alarmAllowed)
                    {
                        if (canWriteSettings())
                            requestStoragePermission(PERMISSION_REQUEST_ALARM, itemGroup);
                        else
                            requestWriteSettings(PERMISSION_REQUEST_ALARM, itemGroup);
                        return true;
                    }
                    break;
                    
                case 4: // share
                    if (shareEnabled)
                    {
                        Intent intent = null;
                        
                        if (playlist != null)
                        {
                            AudioItem setShareItem = playlist.getItem(itemGroup);
        
                            if (setShareItem != null)
                            {
                                String message = getListeningText(setShareItem);
                                
                                if (message.length() == 0)
                                    message = getString(R.string.listening_to, AppName.getName(this, appNameId));
                                
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, message);
                            }
                            else
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                        else
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        
                        if (intent != null)
                        {
                            startActivity(intent);
                            return true;
                        }
                    }
                    break;
                    
                // Builds a PLAY intent for this track, with player type, playlist id, manager
                // prefix, optional title and a pending LOAD intent for the playlist file. That
                // intent is wrapped in a PendingIntent that the cache service fires when the
                // download finishes. Distinct IdFactory request codes keep the two PendingIntents
                // from replacing each other.
                case 11: // download and play
                    if (playlist != null)
                    {
                        AudioItem progressItem = playlist.getItem(itemGroup);
                        
                        if (progressItem != null && progressItem.isDownloadable() && !progressItem.type.isLiveStream())
                        {
                            int intentId = IdFactory.nextId();
                            String title = progressItem.title;
                            Intent intent = new Intent("com.mivorio.dev889531.app1024753.audio.action.PLAY", null, this, AudioService.class);
                            
                            intent.putExtra("com.mivorio.dev889531.app1024753.extra.TRACK_INDEX", itemGroup);
                            intent.putExtra("com.mivorio.dev889531.app1024753.extra.PLAYER_TYPE", 3);
                            if (playlist != null)
                                intent.putExtra("com.mivorio.dev889531.app1024753.extra.PLAYLIST_ID", playlist.id);
                            intent.putExtra("com.mivorio.dev889531.app1024753.extra.PLAYLIST_MANAGER_PREFIX",
                                            Radio262726_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty())
                                intent.putExtra("com.mivorio.dev889531.app1024753.extra.TITLE", title);
                            Intent loadPlaylistIntent = Radio262726_PlaylistManager.createLoadIntent(this, "Radio262726_playlist.json");
                            intent.putExtra("com.mivorio.dev889531.app1024753.extra.PLAYLIST_LOAD_INTENT",
                                            PendingIntent.getService(this,
                                                                     IdFactory.nextId(),
                                                                     loadPlaylistIntent,
                                                                     0));
                            
                            PendingIntent autoplayPendingIntent = PendingIntent.getService(this,
                                                                                           intentId,
                                                                                           intent,
                                                                                           0);
                            
                            if (autoplayPendingIntent != null)
                            {
                                // A bound cache service is called directly. Otherwise the DOWNLOAD
                                // action is sent to it as a service intent from the application
                                // context.
                                if (audioCacheService != null)
                                {
                                    audioCacheService.startDownload(
                                        progressItem.uri, false, true, autoplayPendingIntent);
                                }
                                else
                                {
                                    intent = new Intent("com.mivorio.dev889531.app1024753.AudioCache.action.DOWNLOAD",
                                                        null, this.getApplicationContext(),
                                                        AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev889531.app1024753.extra.FROM_URI", progressItem.uri);
                                    intent.putExtra("com.mivorio.dev889531.app1024753.extra.AUTOPLAY", true);
                                    intent.putExtra("com.mivorio.dev889531.app1024753.extra.AUTOPLAY_INTENT", autoplayPendingIntent);
                                    startService(intent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            }
                            else
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show(); 
                            // The event counts as consumed even when no PendingIntent could be
                            // made, after the error toast.
                            return true;
                        }
                    }
                    break;

                case 12: // download
                    if (playlist != null)
                    {
                        AudioItem downloadItem = playlist.getItem(itemGroup);

                        // Downloads without autoplay, and only for downloadable items that are not
                        // live streams.
                        if (downloadItem != null && downloadItem.isDownloadable() && !downloadItem.type.isLiveStream())
                        {
                            if (audioCacheService != null)
                            {
                                audioCacheService.download(downloadItem.uri);
                            }
                            else
                            {
                                Intent intent = new Intent("com.mivorio.dev889531.app1024753.AudioCache.action.DOWNLOAD",
                                                           null, 
                                                           this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev889531.app1024753.extra.FROM_URI", downloadItem.uri);
                                intent.putExtra("com.mivorio.dev889531.app1024753.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                            return true;
                        }
                    }
                    break;
                    
                case 13: // cancel download
                    // Cancelling needs the bound cache service, and there is no intent fallback as
                    // for download and delete.
                    if (playlist != null && audioCacheService != null)
                    {
                        AudioItem progressItem = playlist.getItem(itemGroup);

                        if (progressItem != null)
                        {
                            audioCacheService.cancelDownload(progressItem.uri);
                            return true;
                        }
                    }
                    break;
                    
                case 14: // play
                case 15:
                    // Groups 14 and 15 both play the chosen position through playTrack.
                    playTrack(itemGroup);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;

                case 16: // pause
                    // Pause and stop act only when the service is on this list and the chosen row
                    // is its current track. Both disable autostart before sending the action.
                    if (audioService != null && playlist != null)
                    {
                        boolean isCurrentPlaylist = playlist.matches(audioService.getPlaylist());
                        
                        if (isCurrentPlaylist && playlist.isCurrentIndex(itemGroup))
                        {
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);
                            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                            return true;
                        }
                    }
                    break;

                case 17: // stop
                    if (audioService != null && playlist != null)
                    {
                        boolean isCurrentPlaylist = playlist.matches(audioService.getPlaylist());
                        
                        if (isCurrentPlaylist && playlist.isCurrentIndex(itemGroup))
                        {
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);
                            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                            return true;
                        }
                    }
                    break;
                    
                case 18: // reset progress
                {
                    if (audioService != null && playlist != null)
                    {
                        boolean changed = false;
                        boolean isCurrentPlaylist = playlist.matches(audioService.getPlaylist());
                        
                        // Resetting the current track also rewinds the service. Any other row only
                        // has its stored cache progress set to 0, which needs the cache service.
                        // The rows are redrawn when something was reset.
                        if (isCurrentPlaylist && playlist.isCurrentIndex(itemGroup))
                        {
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);
                            audioService.resetPosition();
                            if (audioCacheService != null)
                                audioCacheService.setProgress(playlist.getUri(itemGroup), 0);
                            changed = true;
                        }
                        else
                        {
                            if (audioCacheService != null)
                            {
                                audioCacheService.setProgress(playlist.getUri(itemGroup), 0);
                                changed = true;
                            }
                        }
                            
                        if (changed)
                        {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                    }
                    break;
                }
                
                case 19: // delete cached file
                    if (playlist != null)
                    {
                        AudioItem progressItem = playlist.getItem(itemGroup);

                        if (progressItem != null)
                        {
                            // Deletion goes through the bound cache service when connected, and
                            // otherwise through a DELETE service intent.
                            if (audioCacheService != null)
                            {
                                audioCacheService.deleteCached(progressItem.uri);
                            }
                            else
                            {
                                Intent intent = new Intent("com.mivorio.dev889531.app1024753.AudioCache.action.DELETE", null,
                                                           this.getApplicationContext(),
                                                           AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev889531.app1024753.extra.FROM_URI", progressItem.uri);
                                startService(intent);
                            }
                            return true;
                        }
                    }
                    break;

                // Unknown groups go to the base class. Known groups that break out of the switch,
                // even after an error toast, still report the event as consumed.
                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        }
    
        return super.onContextItemSelected(item);
    }

    private void setTrackTitle(String text)
    {
        // The text is stored even when the view cannot be found, so saved state and the no_track
        // comparisons see it.
        statusText = text;
        if (trackTitleView == null)
            trackTitleView = (TextView)findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(text);
    }

    private void setTimeText(String text)
    {
        // timeCurrent is looked up lazily and then kept. Unlike trackTitleView, onStop does not
        // clear it.
        if (timeCurrent == null)
            timeCurrent = (TextView)findViewById(R.id.time_current);
        if (timeCurrent != null)
            timeCurrent.setText(text);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Radio";
    }
    
    private static String getEventName()
    {
        // Lowercasing gives "radio", so this returns "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    private static boolean isPodcast()
    {
        return false;
    }

    private static boolean isRadio()
    {
        return true;
    }

    private static boolean showsNowPlayingText()
    {
        return true;
    }

    /**
     * Fixed flag for this screen: cache support is off, so setAutoStart receives false.
     */
    private static boolean isCacheEnabled()
    {
        return false;
    }
    
    /**
     * Maps the three RingtoneManager types to display names, and throws IllegalArgumentException
     * for any other value.
     */
    private String getRingtoneTypeName(int type)
    {
        int id;
        
        switch (type)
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
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(id);
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }
    
    @Override
    public void onClick(View v)
    {
        if (v == null)
            return;
        
        int controlId = v.getId();
        
        // Play hands this list to the service and starts it at the list's current index, or 0
        // without a list. A missing service makes the click do nothing.
        if (controlId == R.id.play)
        {
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent intent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev889531.app1024753.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.dev889531.app1024753.extra.PLAYER_TYPE", 3);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
                return;
            }
        }
        else if (controlId == R.id.pause)
        {
            if (audioService != null)
            {
                Intent intent = new Intent(audioService.getPauseAction(), null, this,
                                           audioService.getClass());
                startService(intent);
                return;
            }
        }
        else if (controlId == R.id.stop)
        {
            if (audioService != null)
            {
                Intent intent = new Intent(audioService.getStopAction(), null, this,
                                           audioService.getClass());
                startService(intent);
                return;
            }
        }
        else if (controlId == R.id.prev)
        {
            // When the service is on this list, prev and next go to the service as rewind and skip
            // actions. Otherwise only the local cursor moves, and the rows are redrawn.
            if (isPlayingThisPlaylist())
            {
                Intent intent = new Intent(audioService.getRewindAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else if (playlist != null)
            {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
            
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        else if (controlId == R.id.next)
        {
            if (isPlayingThisPlaylist())
            {
                Intent intent = new Intent(audioService.getSkipAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else if (playlist != null)
            {
                playlist.next(Playlist.TrackAdvance.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
            
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        else if (controlId == R.id.indicator_shuffle)
        {
            // Shuffle toggles: SEQUENTIAL becomes SHUFFLE, and any other stored mode becomes
            // SEQUENTIAL.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                               getString(R.string.audio_shuffle_is_on));
            else
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                               getString(R.string.audio_shuffle_is_off));
        }
        else if (controlId == R.id.indicator_repeat)
        {
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again. Without a playlist the
            // mode is read as OFF, so a click still sets ONE_TRACK on the service and in
            // preferences.
            switch ((playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF)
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

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Radio262726_activity_title);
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
        // The parent screen is reachable only when the material theme is enabled.
        return themeHelper.isThemeEnabled(this, "material");
    }
    
    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Puts a playlist from an expander configured with the same path, modes and id, but no
     * resource arrays, into the shared slot. It then starts the manager's EXPAND action with the
     * resource array ids and file name, asking it to save afterwards. The PLAYLIST_EXPANDED or
     * ERROR broadcast stops the animation started here.
     */
    private void startPlaylistExpand()
    {
        Intent intent = new Intent("com.mivorio.dev889531.app1024753.Radio262726.PlaylistManager.action.EXPAND",
                                   null, getApplicationContext(), Radio262726_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

        expander.path = "Radio262726/radio_playlist_1024753_889531_262726";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();
        Radio262726_PlaylistManager.setSharedPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev889531.app1024753.PlaylistManager.extra.FILES_RES_ID", R.array.Radio262726_track_files);
        intent.putExtra("com.mivorio.dev889531.app1024753.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio262726_track_titles);
        intent.putExtra("com.mivorio.dev889531.app1024753.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio262726_track_descriptions);
        intent.putExtra("com.mivorio.dev889531.app1024753.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio262726_track_types);
        intent.putExtra("com.mivorio.dev889531.app1024753.PlaylistManager.extra.FILENAME", "Radio262726_playlist.json");
        intent.putExtra("com.mivorio.dev889531.app1024753.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshProgress();
    }

    /**
     * Creates the adapter on the first call, and later swaps the playlist into the existing
     * adapter. The saved scroll row is restored, and a pending autoplay is run once a service is
     * known.
     */
    private void refreshList()
    {
        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist,
                                    R.layout.audio_list_row_radio262726));
        }
        else
        {
            AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }
        
        SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);

        if (settings != null)
        {
            int listIndex = settings.getInt(LIST_INDEX_NAME, 0);

            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }

        if (playlist != null && audioService != null)
        {
            if (autoPlayTrack >= 0)
            {
                boolean isCurrentPlaylist = playlist.matches(audioService.getPlaylist());
                // Autoplay starts only if the service is stopped, or paused on another list. For
                // example, with the service paused on this list, nothing plays, but autoPlayTrack
                // is still reset to -1.
                if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist))
                    playTrack(autoPlayTrack);
                autoPlayTrack = -1;
            }
            else if (autoPlayFirst)
            {
                boolean isCurrentPlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist))
                    playTrack(0);
            }
            else
            {
                // Returning early leaves autoPlayFirst as it is, since no autoplay was pending.
                return;
            }
            autoPlayFirst = false;
        }
    }
    
    /**
     * The stored preference wins, then this list's mode, then the service's, and SEQUENTIAL is the
     * default. valueOf throws if the stored name is not a ShuffleMode constant.
     */
    private Playlist.ShuffleMode getShuffleMode()
{
    String stored = getPrefs().getString("PLAYLIST_MODE", null);
    Playlist.ShuffleMode shuffleMode = (stored != null) ? Playlist.ShuffleMode.valueOf(stored) : null;

    if (shuffleMode != null)
    {
        return (shuffleMode);
    }
    else
    {
        if (playlist != null)
            return (playlist.shuffleMode);
        else if (audioService != null)
            return (audioService.getShuffleMode());
    }
    return (Playlist.ShuffleMode.SEQUENTIAL);
}

    @Override
    protected void onPrepareDialog(int dialogId,
                                   Dialog dialog)
    {
        super.onPrepareDialog(dialogId, dialog);

        switch (dialogId)
        {
        	case DIALOG_TRACK_INFO:
        		// Runs each time the info dialog is shown. Every optional section (heading,
        		// divider line and text) is shown only when its field is non-empty, and hidden
        		// otherwise.
        		if (showingTrackInfo && trackInfoView != null)
        		{
	        		TextView trackTitleText = (TextView)trackInfoView.findViewById(R.id.title_text);
	        		if (trackTitleText != null)
	        		{
                        // An empty or missing title shows the track_has_no_title string instead.
                        String title = trackTitle != null && trackTitle.length() > 0 
                                        ? trackTitle : getString(R.string.track_has_no_title);
	        			trackTitleText.setText(title);
	        		}
	        		View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
        			View artistLine = trackInfoView.findViewById(R.id.artist_line);
	        		TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
	        		if (trackArtist != null && trackArtist.length() > 0)
	        		{
	        			if (artistHeading != null)
	        				artistHeading.setVisibility(View.VISIBLE);
	        			if (artistLine != null)
	        				artistLine.setVisibility(View.VISIBLE);
	        			if (artistText != null)
	        			{
	        				artistText.setText(trackArtist);
            				artistText.setVisibility(View.VISIBLE);
            			}
	        		}
	        		else
	        		{
	        			if (artistHeading != null)
	        				artistHeading.setVisibility(View.GONE);
	        			if (artistLine != null)
	        				artistLine.setVisibility(View.GONE);
	        			if (artistText != null)
	        				artistText.setVisibility(View.GONE);
	        		}
	        		View albumHeading = trackInfoView.findViewById(R.id.album_heading);
        			View albumLine = trackInfoView.findViewById(R.id.album_line);
	        		TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
	        		if (trackAlbum != null && trackAlbum.length() > 0)
	        		{
	        			if (albumHeading != null)
	        				albumHeading.setVisibility(View.VISIBLE);
	        			if (albumLine != null)
	        				albumLine.setVisibility(View.VISIBLE);
	        			if (albumText != null)
	        			{
	        				albumText.setText(trackAlbum);
	        				albumText.setVisibility(View.VISIBLE);
	        			}
	        		}
	        		else
	        		{
	        			if (albumHeading != null)
	        				albumHeading.setVisibility(View.GONE);
	        			if (albumLine != null)
	        				albumLine.setVisibility(View.GONE);
	        			if (albumText != null)
	        				albumText.setVisibility(View.GONE);
	        		}
	        		View yearHeading = trackInfoView.findViewById(R.id.year_heading);
        			View yearLine = trackInfoView.findViewById(R.id.year_line);
	        		TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
	        		if (trackYear != null && trackYear.length() > 0)
	        		{
	        			if (yearHeading != null)
	        				yearHeading.setVisibility(View.VISIBLE);
	        			if (yearLine != null)
	        				yearLine.setVisibility(View.VISIBLE);
	        			if (yearText != null)
	        			{
	        				yearText.setText(trackYear);
	        				yearText.setVisibility(View.VISIBLE);
	        			}
	        		}
	        		else
	        		{
	        			if (yearHeading != null)
	        				yearHeading.setVisibility(View.GONE);
	        			if (yearLine != null)
	        				yearLine.setVisibility(View.GONE);
	        			if (yearText != null)
	        				yearText.setVisibility(View.GONE);
	        		}
	        		View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
        			View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
	        		TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
	        		if (trackShoutcast != null && trackShoutcast.length() > 0)
	        		{
	        			if (shoutcastHeading != null)
	        				shoutcastHeading.setVisibility(View.VISIBLE);
	        			if (shoutcastLine != null)
	        				shoutcastLine.setVisibility(View.VISIBLE);
	        			if (shoutcastText != null)
	        			{
	        				shoutcastText.setText(trackShoutcast);
	        				shoutcastText.setVisibility(View.VISIBLE);
	        			}
	        		}
	        		else
	        		{
	        			if (shoutcastHeading != null)
	        				shoutcastHeading.setVisibility(View.GONE);
	        			if (shoutcastLine != null)
	        				shoutcastLine.setVisibility(View.GONE);
	        			if (shoutcastText != null)
	        				shoutcastText.setVisibility(View.GONE);
	        		}
	        		View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
        			View descriptionLine = trackInfoView.findViewById(R.id.description_line);
	        		TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
	        		if (trackDescription != null && trackDescription.length() > 0)
	        		{
	        			if (descriptionHeading != null)
	        				descriptionHeading.setVisibility(View.VISIBLE);
	        			if (descriptionLine != null)
	        				descriptionLine.setVisibility(View.VISIBLE);
	        			if (descriptionText != null)
	        			{
	        				descriptionText.setText(trackDescription);
	        				descriptionText.setVisibility(View.VISIBLE);
                            // The scroll is posted so it runs after the dialog lays out, and it
                            // reapplies trackInfoScrollY, which is restored from the bundle or
                            // reset to 0 for a new lookup.
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null)
                                scrollView.post(new Runnable() { public void run() { scrollView.scrollTo(0, trackInfoScrollY); } } );
	        			}
	        		}
	        		else
	        		{
	        			if (descriptionHeading != null)
	        				descriptionHeading.setVisibility(View.GONE);
	        			if (descriptionLine != null)
	        				descriptionLine.setVisibility(View.GONE);
	        			if (descriptionText != null)
	        				descriptionText.setVisibility(View.GONE);
	        		}
        		}
        		break;
            // Preparing the progress dialog starts the lookup. A live stream queries now-playing
            // metadata unless its uri equals lastBadHtml, in which case empty metadata is shown at
            // once. Assets are read through the playlist folder, and other tracks through
            // NowPlayingLoader.
            case DIALOG_GETTING_TRACK_INFO:
            {
                final AudioItem item = gettingTrackInfo;
                if (item != null)
                {
                    if (item.type.isLiveStream())
                    {
                        if (isNewHtml(item.uri))
                        {
                            gettingTrackInfo = item;
                            ArtworkLoader nowPlayingLoader = new ArtworkLoader(new Radio262726ArtworkListener(this, item));
                            loaderTask = nowPlayingLoader;
                            nowPlayingLoader.execute(new String[] { item.uri } );
                        }
                        else
                        {
                            showTrackInfo(item, StreamMetadata.empty());
                        }
                    }
                    else
                    {
                        gettingTrackInfo = item;
                        if (item.isAsset())
                        {
                            MetadataLoadTask metadataTask = new MetadataLoadTask(new Radio262726TrackInfoListener(this, item));
                            loaderTask = metadataTask;
                            try
                            {
                                String url = item.uri;
                                // Asset paths are relative to the playlist folder. For example,
                                // folder "music" and uri "a.mp3" open "music/a.mp3".
                                String subFolderName = (playlist != null) ? playlist.folder : null;
        
                                if (subFolderName != null && !"".equals(subFolderName))
                                    url = subFolderName + "/" + url;
                                // openFd throws IOException when the asset cannot be opened as a
                                // file descriptor. The catch then shows the dialog built from the
                                // item alone.
                                AssetFileDescriptor afd = getAssets().openFd(url);
                    
                                metadataTask.execute(new AssetFileDescriptor[] { afd } );
                            }
                            catch (IOException e)
                            {
                                e.printStackTrace();
                                loaderTask = null;
                                gettingTrackInfo = null;
                                if (handler != null)
                                    handler.post(new Runnable() { public void run() {
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                                        fillTrackInfo(item, null);
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(DIALOG_TRACK_INFO); } });
                            }
                        }
                        else
                        {
                            NowPlayingLoader remoteTask = new NowPlayingLoader(new Radio262726TrackInfoListener(this, item));
                            loaderTask = remoteTask;
                            remoteTask.execute(new String[] { item.uri } );
                        }
                    }
                }
                else if (handler != null)
                    handler.post(new Runnable() { public void run() { removeDialog(DIALOG_GETTING_TRACK_INFO); } });
                break;
            }
        }
    }

    /**
     * Called with the lookup result, possibly from another thread. It clears the lookup state,
     * then swaps the progress dialog for the info dialog on the main thread through handler.
     */
    void showTrackInfo(final AudioItem item, final StreamMetadata streamMetadata)
    {
        loaderTask = null;
        gettingTrackInfo = null;
        if (handler != null)
        {
            final Runnable updateTask = new Runnable() { public void run() {

                removeDialog(DIALOG_GETTING_TRACK_INFO);
                fillTrackInfo(item, streamMetadata);
                trackInfoScrollY = 0;
                showingTrackInfo = true;
                showDialog(DIALOG_TRACK_INFO);
                isNewHtml(item.uri);
            } };
            handler.post(updateTask);
        }
    }

    private void fillTrackInfo(AudioItem item, StreamMetadata streamMetadata)
    {
        String shoutcastText;

        // StreamMetadata.empty() is compared by reference, so only that shared instance counts as
        // no metadata. With a song title, the title reads as the item title, a blank line, then
        // the song.
        if (streamMetadata != null && streamMetadata != StreamMetadata.empty())
        {
            String lineSeparator = System.getProperty("line.separator");
            trackTitle = streamMetadata.getSongTitle().length() > 0 
                         ? item.title + lineSeparator
                           + lineSeparator
                           + streamMetadata.getSongTitle()
                         : item.title;
            // The stream status picks online or offline. The block then lists current and unique
            // listeners, peak, maximum and bitrate, one per line.
            shoutcastText = getString((streamMetadata.status != 0 
                                       ? R.string.metadata_status_online
                                       : R.string.metadata_status_offline))
                            + lineSeparator
                            + getString(R.string.metadata_current_listeners,
                                        streamMetadata.currentListeners,
                                        streamMetadata.uniqueListeners)
                            + lineSeparator
                            + getString(R.string.metadata_peak_listeners,
                                        streamMetadata.peakListeners)
                            + lineSeparator
                            + getString(R.string.metadata_max_listeners,
                                        streamMetadata.maxListeners)
                            + lineSeparator
                            + getString(R.string.metadata_bitrate,
                                        streamMetadata.bitrate);
        }
        else
        {
            trackTitle = item.title;
            shoutcastText = "";
        }
        trackShoutcast = shoutcastText;
        
        // Artist, album and year are cleared, so their sections stay hidden. The description comes
        // from the item.
        trackArtist = "";
        trackAlbum = "";
        trackYear = "";
        trackDescription = item.description;
    }
    
    private boolean isNewHtml(String uri)
    {
        // A null lastBadHtml makes any non-null uri new. A null uri is never new.
        return uri != null && !uri.equals(lastBadHtml);
    }

    private boolean isCachedFileAvailable(String fileName)
    {
        // Requires a bound cache service and a non-empty name, then checks that the file at the
        // service's cache path exists.
        return audioCacheService != null
               && fileName != null
               && fileName.length() > 0
               && new File(audioCacheService.getCachePath(fileName)).exists();
    }

    @Override
    protected void onActivityResult(int requestCode,
                                    int resultCode,
                                    Intent resultIntent)
    {
        // After the settings screen, a granted write permission resumes the pending action with
        // storage permission. A refused one drops it. Every result is still passed to the base
        // class.
        if (requestCode == REQUEST_ACTION_MANAGE_WRITE_SETTINGS)
        {
            if (canWriteSettings())
            {
                if (permissionRequest != -1 && permissionTrack != -1)
                    requestStoragePermission(permissionRequest, permissionTrack);
            }
            else
            {
                permissionRequest = -1;
                permissionTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, resultIntent);
    }

    private boolean isPlayingThisPlaylist()
    {
        // False while either the service or the playlist is missing.
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }
    
    @Override
    protected Dialog onCreateDialog(final int id)
    {
        switch (id)
        {
            case DIALOG_TRACK_INFO:
                // trackInfoView is kept for onPrepareDialog and onSaveInstanceState. OK and cancel
                // clear showingTrackInfo, so a later restore does not reopen the dialog.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                
                return new android.support.v7.app.AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which)
                            {
                            	showingTrackInfo = false;
                            }
                        })
                    .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
							@Override
							public void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
							}
                        })
                   .create();
               
            case DIALOG_GETTING_TRACK_INFO:
                {
                    String message = getString(R.string.getting_track_info);
                    ProgressDialog dialog = new ProgressDialog(this);
    
                    dialog.setMessage(message);
                    dialog.setIndeterminate(true);
                    // Cancelling the progress dialog stops the lookup and clears its item. If no
                    // loader is running, the cancel changes nothing here.
                    dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            if (loaderTask != null)
                            {
                                loaderTask.cancel(true);
                                loaderTask = null;
                                gettingTrackInfo = null;
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                            }
                        }
                    });
                    return dialog;
                }
            default:
                return super.onCreateDialog(id);
        }
    }

    private void playTrack(int trackId)
    {
        // The list index is set first. The adapter's item for the position is then checked, and
        // nothing is played when it is null.
        if (playlist != null)
            playlist.setCurrentIndex(trackId);
        
        AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter(); 
        AudioItem item = adapter != null ? adapter.getItem(trackId) : null;

        if (item != null)
        {
        	if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoStart(false);
                Intent intent = new Intent(audioService.getPlayAction(),
                                           null,
                                           this, audioService.getClass());
                intent.putExtra("com.mivorio.dev889531.app1024753.extra.TRACK_INDEX", trackId);
                startService(intent);
                // Clearing the title view makes updateNowPlaying rewrite the title with the new
                // track's text.
                trackTitleView = null;
                // If the connection is not up yet, the play intent is also used to bind, and
                // playbackConnection refreshes the screen when it arrives.
                if (!serviceBound)
                {
                    serviceBinding = true;
                    bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
                }
                else
                {
                    updateNowPlaying();
                }
            }
        }
    }
    
    private void updateNowPlaying()
    {
        // Does nothing unless the service is on this list. The title is rewritten only when
        // trackTitleView is null, the time shows the service position or 0:00, and the one-second
        // progress loop starts while playing.
        if (audioService != null && isPlayingThisPlaylist())
        {
            if ((audioService.hasTrack()))
            {
                if (trackTitleView == null)
                    setTrackTitle(audioService.getNowPlayingText());
                {
                    int position = audioService.getPosition();
                    
                    if (position != -1)
                        setTimeText(TimeFormat.format(position));
                    else
                        setTimeText("0:00");
                }
                if (audioService.isPlaying())
                {
                    if (timeCurrent != null)
                        timeCurrent.postDelayed(progressRunnable,  1000);
                }
            }
            else
            {
                setTimeText("0:00");
            }
            updatePlayControls(audioService.isPlaying());
        }
    }
    
    private void updatePlayControls(boolean playing)
    {
    	// The pause button replaces play only when the service is both playing and on this list.
    	playing = playing && isPlayingThisPlaylist();

        if (playButton == null)
	        playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
        {
            if (playing)
        		playButton.setVisibility(View.GONE);
        	else
        		playButton.setVisibility(View.VISIBLE);
        }
        
        if (pauseButton == null)
        	pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
        {
            if (playing)
        		pauseButton.setVisibility(View.VISIBLE);
        	else
        		pauseButton.setVisibility(View.GONE);
        }
    }

    private void savePosition()
    {
        if (layoutManager != null)
        {
            // The first fully visible row is saved, or 0 when none is fully visible. The list's
            // player state and current index are saved with it, and commit writes everything
            // synchronously.
            int scrollPos = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (scrollPos == RecyclerView.NO_POSITION)
                scrollPos = 0;

            SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);

            if (settings != null)
            {
                SharedPreferences.Editor editor = settings.edit();

                if (editor != null)
                {
                    editor.putInt(LIST_INDEX_NAME, scrollPos);
                    if (playlist != null)
                    {
                        editor.putString(PLAYER_STATE_NAME, playlist.playerState.name());
                        editor.putInt(CURRENT_TRACK_NAME, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private void loadPlaylistFile(long refreshMillis)
    {
        Intent intent;

        // The manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which makes the
        // receiver expand the resources instead.
        intent = new Intent("com.mivorio.dev889531.app1024753.Radio262726.PlaylistManager.action.LOAD", null, this,
                            Radio262726_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev889531.app1024753.PlaylistManager.extra.FILENAME", "Radio262726_playlist.json");
        intent.putExtra("com.mivorio.dev889531.app1024753.PlaylistManager.extra.MAX_AGE_MILLISECS", refreshMillis);
        startService(intent);
    }

    /**
     * Hands a freshly loaded or expanded playlist to the audio service without losing what the
     * service is doing. Callers assign the field playlist to newPlaylist before calling, so the
     * equals test below compares the service's list with the new list. If the service holds a
     * different list that is not the same as newPlaylist, the method returns early: the service
     * keeps its own list and newPlaylist gets neither the service's track nor its state.
     */
    private void syncPlaylistWithService(Playlist newPlaylist)
    {
        if (audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null)
            {
                Playlist.ensureInitialized();
                if (!servicePlaylist.equals(playlist))
                {
                    if (!servicePlaylist.matches(newPlaylist))
                        return;

                    // Carry the service's current track over to the new playlist.
                    int index = servicePlaylist.getCurrentIndex();

                    // If the service's own index still points at its current item, that index is
                    // reused. Otherwise the item is searched in the new list, first as an item and
                    // then by uri. For example, a current item found only by uri at position 5
                    // makes 5 the new index.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();

                        if (currentItem != null)
                        {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1)
                                index = newPlaylist.indexOfUri(currentItem.uri);
                        }
                        else
                        {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }
                // The service's playback state is copied whenever the service has a list,
                // including when that list equals this one.
                newPlaylist.playerState = audioService.getState();
            }
            // The new list goes to the service even when the service had none before.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }
    
    @Override
    public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		// After the base class's delayed ad load, the ad is loaded into the content ad layout
		// again, as in onCreate.
		AdHelper.load(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}
    
}

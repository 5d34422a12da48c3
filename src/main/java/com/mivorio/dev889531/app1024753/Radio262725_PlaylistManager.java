/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome through local broadcasts. LOAD reads a named file, turns it away when older
 * than a max age, and publishes the result in the static currentPlaylist. EXPAND builds a larger
 * playlist from the current one plus four string-array resources and can chain into a save, while
 * SAVE writes the current playlist to a file. Each step records a PlaylistStatus both in a
 * volatile field and in private SharedPreferences, so static helpers can query progress without a
 * service instance. A CANCEL intent is acted on in onStartCommand, on the main thread, by flagging
 * the service and cancelling the active loader or expander, which the worker checks after its long
 * steps.
 */
package com.mivorio.dev889531.app1024753;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio262725_PlaylistManager extends IntentService {

    public static final String ACTION_PREFIX = "com.mivorio.dev889531.app1024753.Radio262725.PlaylistManager.";
    public static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
    public static final String EXTRA_PREFIX = "com.mivorio.dev889531.app1024753.PlaylistManager.extra.";
    public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECONDS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    /**
     * This applies only when a LOAD intent has no max-age extra.
     */
    public static final long DEFAULT_MAX_AGE = DateUtils.DAY_IN_MILLIS; 

    /**
     * Loader and expander of the job in progress, kept in volatile fields so the main thread can
     * cancel them from onStartCommand or onDestroy while the worker thread uses them; savePlaylist
     * also replaces the loader with one wrapping the playlist being written.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private LocalBroadcastManager broadcastManager;
    /**
     * Set only by a CANCEL intent and never cleared, so once true it stays true for this service
     * instance.
     */
    private volatile boolean cancelled;
    /**
     * Mirrors the persisted status; broadcastError and broadcastPlaylistNotLoaded copy its name
     * into EXTRA_STATUS so receivers can tell which failure happened.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static, so it outlives each service instance and is shared with callers of
     * getCurrentPlaylist and setCurrentPlaylist; EXPAND and SAVE both start from it.
     */
    private static Playlist currentPlaylist;

    private static final String PREFERENCES_NAME = "com.mivorio.dev889531.app1024753.Radio262725.PlaylistManager";
    /**
     * The value stored under this key is an enum constant name, parsed back by readStatus.
     */
    private static final String STATUS_KEY = "STATUS";
        
    /**
     * Putting 0 as the max age turns off the age check in loadPlaylist, so a file of any age
     * loads; only an intent without the extra gets DEFAULT_MAX_AGE.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio262725_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECONDS, 0L);
        return intent;
    }
    
    public static String getActionPrefix()
    {
        return ACTION_PREFIX;
    }
    
    public Radio262725_PlaylistManager()
    {
        super("Radio262725_PlaylistManager");
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // CANCEL is handled here rather than in onHandleIntent because the worker thread runs
        // intents one after another and would reach the cancel only after the job it is meant to
        // stop.
        if ((intent != null) && 
            (ACTION_CANCEL.equals(intent.getAction()))) {
            cancelled = true;
            if (loader != null)
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            if (expander != null)
                expander.cancel();
            // Asks the service to stop; onDestroy then cancels whatever the loader or expander is
            // still doing.
            stopSelf(); 
        }
        // The CANCEL intent is still queued, so the worker later reaches the empty CANCEL branch
        // of onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }
    
    @Override
    public void onDestroy()
    {
        // The loader is left alone while status is SAVING, so teardown cancels a pending or
        // running load but not a save.
        if (status != PlaylistStatus.SAVING)
            if (loader != null)
                if (loader.isPending() || loader.isRunning())
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        if (expander != null)
            if (expander.isRunning() || expander.isPending())
                expander.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null) {

            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECONDS, DEFAULT_MAX_AGE);
                Playlist playlist = null;
                // A null or empty filename skips loading and is reported as ERROR_LOADING, with no
                // filename extra in the error broadcast when it is null.
                if ((filename != null) && !("".equals(filename))) {
                    playlist = loadPlaylist(filename, maxAgeMilliseconds);
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // Checked after loading, since a CANCEL can arrive on the main thread at any time
                // during the load.
                if (cancelled || ((loader != null) && loader.isCancelled()) || 
                    ((expander != null) && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // A null playlist here means NOT_FOUND, STALE or ERROR_LOADING, and the not-loaded
                // broadcast carries that status name.
                if (playlist != null) {
                    broadcastPlaylistLoaded(filename, playlist);
                } else {
                    broadcastPlaylistNotLoaded(filename);
                }
                
            } else if (ACTION_EXPAND.equals(action)) {
                // Expands the static currentPlaylist; if none is set, the branch ends with
                // ERROR_EXPANDING and an error broadcast with neither filename nor id.
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist playlist = currentPlaylist;
                String playlistId = null;
                Playlist newPlaylist = null;
                if (playlist != null) {
                    playlistId = playlist.id;
                    // All four ids must name string-array resources; the default 0 names none, and
                    // getStringArray throws Resources.NotFoundException for it.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    boolean save = false;
                    // A null filename also passes this test and reads the flag, but savePlaylist
                    // then turns the null name into ERROR_SAVING.
                    if (!("".equals(filename))) {
                        save = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, 
                                save);
                    }
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            // The expander is stored in the field before the long expand call so a
                            // CANCEL can reach it mid-run.
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            if (expander != null) {
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);
                                // The source playlist's URL, title format, extension, media type
                                // and folder are copied in so that expand and build can use them
                                // for the new playlist.
                                expander.baseUrl = playlist.baseUrl;
                                expander.titleFormat = playlist.titleFormat;
                                expander.fileExtension = playlist.fileExtension;
                                expander.mediaType = playlist.mediaType;
                                expander.path = playlist.folder;
                                newPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // A cancel during expand discards any result and is reported as
                    // CANCELLED_EXPANDING with the old playlist's id.
                    if ((expander != null) && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(playlistId);
                        return;
                    }
                    if (newPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told before the broadcast, and broadcastPlaylistExpanded
                        // makes the new playlist current before receivers hear of it.
                        AudioService.onPlaylistExpanded(newPlaylist);
                        broadcastPlaylistExpanded(newPlaylist);
                        if (save) 
                            savePlaylist(newPlaylist, filename);
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Writes the static currentPlaylist; savePlaylist reports ERROR_SAVING if it is
                // null or the filename is null or empty.
                setStatus(PlaylistStatus.SAVING);
                final Playlist playlist = currentPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {

            }
        }
    }
    
    /**
     * Returns the loaded playlist only when it loaded, was not cancelled and is fresh enough,
     * setting the status to say why otherwise.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis)
    {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                final long currentTimeMillis;
                // Taken before the load starts, so the file age is measured from the time of the
                // request.
                currentTimeMillis = System.currentTimeMillis();
                loader.load(this, filename);
                // A failure sets ERROR_LOADING. A cancel returns null without changing the
                // status, which stays LOADING.
                if (loader.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
                if (loader.isCancelled() || loader.hasFailed()) return null;
                // With maxAgeMillis at one day (86,400,000) and a file modified two days before,
                // fileAge is 172,800,000, which is too old, so STALE and null; a negative age, a
                // file stamped in the future, is also treated as STALE.
                long fileAge = currentTimeMillis - loader.lastModified;
                if ((maxAgeMillis > 0L) && ((fileAge < 0L) || (fileAge > maxAgeMillis))) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
                // Only a fresh playlist is converted and handed to AudioService; it becomes
                // currentPlaylist later in broadcastPlaylistLoaded.
                playlist = loader.toPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(playlist);
            } catch (final FileNotFoundException fnf) { 
                //Not an error
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (final IOException ioe) {
                // FileNotFoundException is a subclass of IOException and is caught first, so only
                // other I/O failures get ERROR_LOADING here.
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }    
    
    /**
     * Sets SAVING itself because the EXPAND path calls it without going through the SAVE branch;
     * every path that does not return after a successful save falls through to ERROR_SAVING and an
     * error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        if ((playlist != null) && (filename != null) && !("".equals(filename))) {
            setStatus(PlaylistStatus.SAVING);
            // Replacing the loader field means onDestroy sees a saving loader, which it skips
            // because status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(playlist, filename);
                    return;
                } catch (final IOException ioe) {
                    ioe.printStackTrace();
                }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }
    
    /**
     * The field and the preference are written together so the worker's broadcasts and the static
     * readers agree.
     */
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;
        final SharedPreferences preferences = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (preferences != null) {
            final SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(STATUS_KEY, status.name());
                // commit writes synchronously, so a readStatus call made after setStatus returns
                // sees the new value.
                editor.commit();
            }
        }
    }
    
    static PlaylistStatus readStatus(ContextWrapper context)
    {
        PlaylistStatus readStatus = PlaylistStatus.UNKNOWN;
        final SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        // Without the key the result stays UNKNOWN; a stored string that names no constant makes
        // valueOf throw IllegalArgumentException.
        if ((preferences != null) && preferences.contains(STATUS_KEY))
            readStatus = PlaylistStatus.valueOf(preferences.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        return readStatus;
    }
    
    /**
     * Plain static access with no locking; the worker thread writes it in the broadcast methods.
     */
    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }
    
    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }
    
    /**
     * Reads the persisted status rather than the service field, so it works from any context
     * without a running service.
     */
    static boolean isExpanding(ContextWrapper context)
    {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
        final PlaylistStatus currentStatus = readStatus(context);
        // True while a load or expand is underway, that is, before either branch reaches its final
        // status.
        return (currentStatus == PlaylistStatus.LOADING) || 
               (currentStatus == PlaylistStatus.EXPANDING);
    }
    
    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        final PlaylistStatus currentStatus = readStatus(context);
        // SAVING and EXPANDING are grouped here because an expand may go on to save its result.
        return (currentStatus == PlaylistStatus.SAVING) || 
               (currentStatus == PlaylistStatus.EXPANDING);
    }

    private void broadcastPlaylistLoaded(String filename, Playlist playlist)
    {
        if (playlist != null) {
            final Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // Publishing the playlist as current here, before sending, lets receivers fetch it
            // with getCurrentPlaylist when the broadcast arrives.
            if (playlist != null) currentPlaylist = playlist;
            intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }
    
    private void broadcastPlaylistExpanded(Playlist playlist)
    {
        if (playlist != null) {
            final Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // Replaces the playlist that was expanded with the expanded one, so a later SAVE or
            // EXPAND starts from the new playlist.
            if (playlist != null) currentPlaylist = playlist;
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }
    
    /**
     * Carries only the filename, with no playlist id or status.
     */
    private void broadcastPlaylistSaved(Playlist playlist, String filename)
    {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }
    
    /**
     * Convenience for expand errors, which have a playlist id but no filename.
     */
    private void broadcastError(String playlistId)
    {
        broadcastError(null, playlistId);
    }
    
    private void broadcastError(String filename, String playlistId)
    {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status must already be set by the caller, since its name is what tells receivers the
        // kind of failure, for example CANCELLED_LOADING or ERROR_SAVING.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(intent);
    }
    
    /**
     * Sent when loading finished without a playlist; EXTRA_STATUS gives the reason, such as STALE
     * or NOT_FOUND.
     */
    private void broadcastPlaylistNotLoaded(String filename)
    {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }
}

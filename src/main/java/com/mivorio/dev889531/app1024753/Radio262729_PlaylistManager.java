/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through local broadcasts. Clients build intents such as
 * createLoadIntent, and onHandleIntent dispatches on the action. loadPlaylist and savePlaylist do
 * the file work through Playlist.PlaylistLoader, and the expand branch rebuilds the loaded
 * playlist from string-array resources with Playlist.PlaylistExpander. The static loadedPlaylist
 * carries the result of a load or expand into later expand and save requests. setStatus persists
 * each step to shared preferences, so the static getStatus, isLoading, isSaving and isExpanding
 * queries can read it from other components, while ACTION_CANCEL is acted on in onStartCommand on
 * the main thread.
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

/**
 * This class provides asynchronous file I/O for playlist serialization and deserialization
 */
public class Radio262729_PlaylistManager extends IntentService
{
    /**
     * Action names are getPrefix() plus "action." and a suffix, and the broadcast names below use
     * "broadcast." the same way, so both sets share one namespace.
     */
    private static final String BASE_ACTION_NAME = getPrefix() +
            "action.";

    public static final String ACTION_LOAD = BASE_ACTION_NAME +
            "LOAD";

    public static final String ACTION_SAVE = BASE_ACTION_NAME +
            "SAVE";

    public static final String ACTION_EXPAND = BASE_ACTION_NAME +
            "EXPAND";

    public static final String ACTION_CANCEL = BASE_ACTION_NAME +
            "CANCEL";

    private static final String BASE_BROADCAST_NAME = getPrefix() +
            "broadcast.";

    /**
     * Every broadcast sent here carries CATEGORY_DEFAULT, and an IntentFilter only matches an
     * intent if the filter contains all of that intent's categories, so receivers must register
     * with that category.
     */
    public static final String BROADCAST_ERROR = BASE_BROADCAST_NAME +
            "ERROR";

    public static final String BROADCAST_PLAYLIST_EXPANDED = BASE_BROADCAST_NAME +
            "PLAYLIST_EXPANDED";

    public static final String BROADCAST_PLAYLIST_LOADED = BASE_BROADCAST_NAME +
            "PLAYLIST_LOADED";

    public static final String BROADCAST_PLAYLIST_NOT_LOADED = BASE_BROADCAST_NAME +
            "PLAYLIST_NOT_LOADED";

    public static final String BROADCAST_PLAYLIST_SAVED = BASE_BROADCAST_NAME +
            "PLAYLIST_SAVED";

    /**
     * Extra keys use their own literal base rather than getPrefix(), so senders and this service
     * must both use these constants for the keys to match.
     */
    private static final String BASE_EXTRA_NAME = "com.mivorio.dev889531.app1024753.PlaylistManager" +
            ".extra.";

    private static final String EXTRA_FILENAME = BASE_EXTRA_NAME +
            "FILENAME";

    private static final String EXTRA_PLAYLIST_ID = BASE_EXTRA_NAME +
            "PLAYLIST_ID";

    private static final String EXTRA_STATUS = BASE_EXTRA_NAME +
            "STATUS";

    private static final String EXTRA_SAVE_AFTER_EXPANDING = BASE_EXTRA_NAME +
            "SAVE_AFTER_EXPANDING";

    /**
     * The load branch reads this value. Zero or a negative value turns off the age check, and if
     * the extra is absent the limit is one day.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = BASE_EXTRA_NAME +
            "MAX_AGE_MILLISECS";

    /**
     * The four resource ids name the string arrays passed to the expander, and an absent extra
     * reads as 0.
     */
    private static final String EXTRA_FILES_RES_ID = BASE_EXTRA_NAME +
            "FILES_RES_ID";

    private static final String EXTRA_TITLES_RES_ID = BASE_EXTRA_NAME +
            "TITLES_RES_ID";

    private static final String EXTRA_DESCRIPTIONS_RES_ID = BASE_EXTRA_NAME +
            "DESCRIPTIONS_RES_ID";

    private static final String EXTRA_TRACK_TYPES_RES_ID = BASE_EXTRA_NAME +
            "TRACK_TYPES_RES_ID";

    /**
     * Status is stored under one key in this file, so it outlives the service instance and
     * getStatus can read it from any ContextWrapper.
     */
    private static final String PREFERENCES_NAME = "com.mivorio.dev889531.app1024753.Radio262729.PlaylistManager";

    private static final String PREF_STATUS = "STATUS";

    /**
     * It is static, so it survives between intents and service instances. It is the input of
     * EXPAND and SAVE, and it is replaced after each successful load or expand, or by
     * setLoadedPlaylist.
     */
    private static Playlist loadedPlaylist = null;

    /**
     * The loader, expander, cancel flag and status are written on the worker thread and read on
     * the main thread in onStartCommand and onDestroy, so they are volatile for cross-thread
     * visibility.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;

    private volatile Playlist.PlaylistExpander playlistExpander;

    private volatile boolean cancelled;

    /**
     * Holds an in-memory copy of the last setStatus value, which supplies EXTRA_STATUS on outgoing
     * broadcasts.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private LocalBroadcastManager broadcastManager;

    public Radio262729_PlaylistManager()
    {
        // IntentService uses this name for its worker thread.
        super("Radio262729_PlaylistManager");
    }

    static Intent createLoadIntent(Context context, String filename)
    {
        Intent result = new Intent(ACTION_LOAD, null, context,
                Radio262729_PlaylistManager.class);

        result.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 makes loadPlaylist accept the file however old it is.
        result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return result;
    }

    /**
     * Returns null when the file is stale, missing, unreadable, cancelled or failed. On cancel
     * the status is not changed here, so it stays LOADING. A failure sets ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis)
    {
        Playlist result = null;

        // The loader is stored in the field before loading, so onStartCommand or onDestroy can
        // mark it cancelled while load() runs.
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null)
        {
            try
            {
                // Age is measured from the moment before load() starts.
                final long currentTime = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed())
                {
                    // For example, with the one-day default of 86,400,000 ms, a file modified
                    // 90,000,000 ms ago gives STALE and a null result. A negative age, from a
                    // modification time after currentTime, also counts as stale unless
                    // maxAgeMillis is 0 or less.
                    long playlistAge = currentTime - playlistLoader
                            .lastModified;
                    if ((maxAgeMillis <= 0) || ((playlistAge >= 0) &&
                            (playlistAge <= maxAgeMillis)))
                    {
                        result = playlistLoader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);

                        // The service is told about the playlist here, before onHandleIntent
                        // stores it in loadedPlaylist and broadcasts it.
                        AudioService.onPlaylistLoaded(result);
                    }
                    else
                    {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
                else if (playlistLoader.hasFailed())
                {
                    // A loader that was cancelled without failing sets no status, and
                    // onHandleIntent then sees the cancel and records CANCELLED_LOADING.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException fnf)
            {
                // A missing file is reported as NOT_FOUND rather than ERROR_LOADING. This catch
                // must come before the one for its superclass IOException.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException ioe)
            {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return result;
    }

    /**
     * Gets the status of the most recently completed or in progress action
     *
     * @param context The context where the IntentService was running (typically us)
     * @return The most recent status
     */
    static PlaylistStatus getStatus(ContextWrapper context)
    {
        // UNKNOWN is returned when nothing has been stored yet. A stored string that names no
        // PlaylistStatus constant makes valueOf throw IllegalArgumentException.
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        final SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME,
                Context.MODE_PRIVATE);
        if ((preferences != null) && preferences.contains(PREF_STATUS))
        {
            result = PlaylistStatus.valueOf(preferences.getString(PREF_STATUS,
                    PlaylistStatus.UNKNOWN.name()));
        }

        return result;
    }

    public static String getPrefix()
    {
        return "com.mivorio.dev889531.app1024753.Radio262729.PlaylistManager.";
    }

    static void setLoadedPlaylist(Playlist playlist)
    {
        // Replaces the playlist that later EXPAND and SAVE requests act on.
        loadedPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String filename)
    {
        // A null playlist, or a null or empty filename, skips saving and falls through to
        // ERROR_SAVING with an error broadcast.
        if ((playlist != null) && (filename != null) && !"".equals(filename))
        {
            setStatus(PlaylistStatus.SAVING);
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader == null)
            {
                return;
            }

            try
            {
                playlistLoader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);

                Intent broadcast = new Intent();
                broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                broadcast.putExtra(EXTRA_FILENAME, filename);

                broadcastManager.sendBroadcast(broadcast);
                // Returning here keeps a successful save out of the error path below, while an
                // IOException falls through to it.
                return;
            }
            catch (IOException ioe)
            {
                ioe.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void setStatus(PlaylistStatus status)
    {
        // The field is updated first, so a broadcastError sent right after this call reports the
        // new status.
        this.status = status;

        final SharedPreferences preferences = getSharedPreferences(PREFERENCES_NAME,
                Context.MODE_PRIVATE);
        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                editor.putString(PREF_STATUS, status.name());
                // commit writes synchronously on the worker thread, so the stored status is in
                // place before the broadcast that usually follows.
                editor.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId)
    {
        Intent broadcast = new Intent();

        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);

        // The extra is read from the status field at this point, so callers must call setStatus
        // before calling this method.
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
        {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }

        if (playlistId != null)
        {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(broadcast);
    }

    static Playlist getLoadedPlaylist()
    {
        return loadedPlaylist;
    }

    static boolean isExpanding(ContextWrapper context)
    {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper context)
    {
        PlaylistStatus status = getStatus(context);

        // EXPANDING counts as loading here and as saving in isSaving, since an expand request can
        // end with a save.
        return (status == PlaylistStatus.LOADING) ||
               (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper context)
    {
        PlaylistStatus status = getStatus(context);

        return (status == PlaylistStatus.SAVING) ||
               (status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        // The manager is created once per service instance, and every broadcast goes through this
        // process-local manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // A loader that is saving is left alone, so destroying the service does not mark a save as
        // cancelled. A running or pending load is marked by setting its state directly.
        if ((status != PlaylistStatus.SAVING) && (playlistLoader != null) &&
            (playlistLoader.isRunning() || playlistLoader.isPending()))
        {
            playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if ((playlistExpander != null) && (playlistExpander.isRunning() || playlistExpander.isPending()))
        {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // IntentService can deliver a null intent, which is ignored.
        if (intent == null)
        {
            return;
        }

        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action))
        {
            // LOADING is set before validation, so isLoading reports true as soon as the request
            // starts.
            setStatus(PlaylistStatus.LOADING);

            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Without the extra the age limit is one day, while createLoadIntent passes 0, which
            // turns the check off.
            long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
            if ((filename == null) || "".equals(filename))
            {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            Playlist playlist = loadPlaylist(filename, maxAgeMillis);
            // Cancellation is checked after the load returns, which catches a cancel that arrived
            // from onStartCommand while loadPlaylist ran. A cancel wins over a loaded playlist,
            // which is then neither stored nor broadcast.
            if (cancelled ||
                (((playlistLoader != null) && playlistLoader.isCancelled()) ||
                 ((playlistExpander != null) && playlistExpander.isCancelled())))
            {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }

            if (playlist != null)
            {
                // Broadcast an intent to let the listener know that  method has
                // completed, and include the playlist id as part of the Intent

                Intent broadcast = new Intent();

                broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                // The static playlist is replaced before the broadcast is sent, so receivers can
                // read it through getLoadedPlaylist.
                loadedPlaylist = playlist;
                broadcast.putExtra(EXTRA_FILENAME, filename);
                broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                broadcastManager.sendBroadcast(broadcast);
            }
            else
            {
                // Broadcast an intent to let the listener know that method has
                // completed, but failed to load a playlist

                Intent broadcast = new Intent();

                broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                // This carries the status that loadPlaylist set, such as STALE, NOT_FOUND or
                // ERROR_LOADING.
                broadcast.putExtra(EXTRA_STATUS, status.name());
                broadcast.putExtra(EXTRA_FILENAME, filename);

                broadcastManager.sendBroadcast(broadcast);
            }
        }
        else if (ACTION_EXPAND.equals(action))
        {
            setStatus(PlaylistStatus.EXPANDING);

            // Expansion needs a playlist from an earlier load, expand or setLoadedPlaylist call.
            // Without one the request fails with neither a filename nor an id in the broadcast.
            Playlist sourcePlaylist = loadedPlaylist;
            if (sourcePlaylist == null)
            {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }

            String playlistId = sourcePlaylist.id;

            int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);

            int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);

            int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);

            int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

            String filename = intent.getStringExtra(EXTRA_FILENAME);

            // Saving needs both the boolean extra and a filename other than the empty string. A
            // null filename passes this test, and savePlaylist then reports ERROR_SAVING.
            boolean saveAfterExpanding = !"".equals(filename) &&
                    intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

            Playlist playlist = null;
            // A cancel that arrived before this request started stops it before any resources are
            // read.
            if (cancelled)
            {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, sourcePlaylist.id);
                return;
            }
            else if (sourcePlaylist != null)
            {
                Resources resources = getResources();
                if (resources != null)
                {
                    // The expander is stored in the field before expanding, so a cancel from
                    // onStartCommand or onDestroy can reach it.
                    playlistExpander = new Playlist.PlaylistExpander(sourcePlaylist.id,
                                                                     sourcePlaylist.title);
                    if (playlistExpander != null)
                    {
                        String[] files = resources.getStringArray(filesResId);
                        String[] titles = resources.getStringArray(titlesResId);
                        String[] descriptions = resources.getStringArray(descriptionsResId);
                        String[] trackTypes = resources.getStringArray(trackTypesResId);

                        Playlist.PlaylistExpander expander = playlistExpander;
                        // Shuffle and repeat modes, current index and position, and folder are
                        // copied, so the expanded playlist keeps the source's playback state.
                        expander.shuffleMode = sourcePlaylist.shuffleMode;
                        expander.currentIndex = sourcePlaylist.getCurrentIndex();
                        expander.repeatMode = sourcePlaylist.repeatMode;
                        expander.currentPosition = sourcePlaylist.currentPosition;
                        expander.path = sourcePlaylist.folder;

                        playlist = expander.expand(files, titles, descriptions, trackTypes)
                                .build();
                    }
                }
            }

            // A cancel during expand() is checked before the result is used, so a cancelled
            // expansion is never stored or handed to AudioService.
            if ((playlistExpander != null) && playlistExpander.isCancelled())
            {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }

            if (playlist != null)
            {
                setStatus(PlaylistStatus.EXPANDED);
                // AudioService receives the expanded playlist, not the source one.
                AudioService.onPlaylistExpanded(playlist);

                if (playlist != null)
                {
                    // Broadcast an intent to let the listener know that  method has
                    // completed, and include the playlist id as part of the Intent

                    Intent broadcast = new Intent();

                    broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                    // The expanded playlist replaces the source, so a following SAVE or EXPAND
                    // works on it.
                    loadedPlaylist = playlist;
                    broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                    broadcastManager.sendBroadcast(broadcast);
                }

                // The save runs after the EXPANDED broadcast and moves the status on to SAVED or
                // ERROR_SAVING.
                if (saveAfterExpanding)
                {
                    savePlaylist(playlist, filename);
                }
            }
            else
            {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
        }
        else if (ACTION_SAVE.equals(action))
        {
            // Saves whatever loadedPlaylist holds, and if it is null, savePlaylist reports
            // ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);

            String filename = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(loadedPlaylist, filename);
        }
        else if (ACTION_CANCEL.equals(action))
        {
            // Cancelling is handled in onStartCommand
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // This runs on the main thread before the intent is queued, so a cancel takes effect at
        // once instead of waiting behind requests already in the queue.
        if (intent != null)
        {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action))
            {
                // The flag is checked by the load and expand branches, and any running loader and
                // expander are marked cancelled as well.
                cancelled = true;

                if (playlistLoader != null)
                {
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }

                if (playlistExpander != null)
                {
                    playlistExpander.cancel();
                }

                // The intent is still passed to super.onStartCommand below, and onHandleIntent has
                // no work for ACTION_CANCEL.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

}

/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast carrying the status name. The current playlist
 * lives in a static field, so EXPAND and SAVE work on whatever an earlier LOAD or
 * setLoadedPlaylist left there. Each status change is also written to shared preferences, which
 * the static predicates read so other components can ask what the manager is doing. Cancel
 * requests are caught in onStartCommand on the main thread and reach running work through volatile
 * fields shared with the worker.
 */
package com.mivorio.dev889531.app1024753;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio262724_PlaylistManager extends IntentService
{
    static final private String ACTION_PREFIX = "com.mivorio.dev889531.app1024753.Radio262724.PlaylistManager.";
    static final private String EXTRA_PREFIX = "com.mivorio.dev889531.app1024753.PlaylistManager.";
    static final public String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    static final public String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    static final public String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    static final public String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    static final public String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX
                    + "broadcast.PLAYLIST_LOADED";
    static final public String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX
                    + "broadcast.PLAYLIST_EXPANDED";
    static final public String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX
                    + "broadcast.PLAYLIST_NOT_LOADED";
    static final public String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX
                    + "broadcast.PLAYLIST_SAVED";
    static final public String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
    static final public String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    /**
     * Private, so within this class only newLoadIntent sets it, to 0, which turns the staleness
     * check in loadPlaylist off. An intent without it gets ONE_DAY_IN_MILLISECS.
     */
    static final private String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    static final public String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    static final public String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    static final public String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    static final public String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    static final public String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    static final public String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    static final public String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    static final private String PLAYLIST_MANAGER_PREFS_NAME = "com.mivorio.dev889531.app1024753.Radio262724.PlaylistManager";
    static final private String STATUS_KEY = "STATUS";
    static final public long ONE_DAY_IN_MILLISECS = 24 * 60 * 60 * 1000;

    private LocalBroadcastManager broadcastManager;
    /**
     * Written on the worker thread and read by onStartCommand and onDestroy on the main thread,
     * hence volatile. Each load or save replaces it, and the last one stays reachable after its
     * work ends.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Set to true by a CANCEL and never reset in this class, so for the rest of this instance
     * every later LOAD reports CANCELLED_LOADING and every later EXPAND stops early.
     */
    private volatile boolean cancelled;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static, so it outlives one service instance while the process lives. LOAD and EXPAND replace
     * it only on success, and before their broadcast, so receivers calling getLoadedPlaylist see
     * the new playlist.
     */
    static private Playlist loadedPlaylist;

    public Radio262724_PlaylistManager()
    {
        super("Radio262724_PlaylistManager");
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action))
            {
                // LOADING is set before the filename is checked, so a rejected request still
                // passes through LOADING before it becomes ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                long maxAgeMSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, ONE_DAY_IN_MILLISECS);

                if ((filename == null) || "".equals(filename))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                Playlist playlist = loadPlaylist(filename, maxAgeMSecs);

                // loadPlaylist returns null on cancel without changing the status, so this test
                // must come before the null test to report CANCELLED_LOADING. The expander test
                // also fires after an earlier cancelled EXPAND, since playlistExpander keeps its
                // last value.
                if (cancelled || ((playlistLoader != null) && playlistLoader.isCancelled()) || ((playlistExpander != null) && playlistExpander.isCancelled()))
                {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // For its failure cases loadPlaylist has already set STALE, NOT_FOUND or
                // ERROR_LOADING, and that status travels in EXTRA_STATUS rather than in an error
                // broadcast.
                if (playlist == null)
                {
                    Intent notLoadedIntent = new Intent();
                    notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                    notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(notLoadedIntent);
                    return;
                }

                if (playlist != null)
                {
                    Intent loadedIntent = new Intent();
                    loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                    loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    loadedPlaylist = playlist;
                    loadedIntent.putExtra(EXTRA_FILENAME, filename);
                    loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(loadedIntent);
                }
                return;
            }

            if (ACTION_EXPAND.equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);
                // Read once into a local so the rest of the branch works on one playlist even if
                // setLoadedPlaylist replaces the static field meanwhile.
                Playlist existingPlaylist = loadedPlaylist;

                if (existingPlaylist == null)
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                String existingPlaylistId = existingPlaylist.id;
                // Each id must name a string-array resource: the default 0 is not a valid id, and
                // Resources.getStringArray throws Resources.NotFoundException for it, which
                // nothing here catches.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename passes the empty-string test, so with filename null and the flag
                // true a save is still attempted and savePlaylist reports ERROR_SAVING. An empty
                // filename skips saving.
                boolean saveAfterExpanding = (("".equals(filename) == false)
                                && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                Playlist expandedPlaylist = null;

                if (cancelled)
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, existingPlaylist.id);
                    return;
                }
                else
                {
                    Resources resources = getResources();

                    if (resources != null)
                    {
                        // Stored in the field before expanding so a CANCEL handled on the main
                        // thread can call cancel() on this expander while expand() runs.
                        playlistExpander = new Playlist.PlaylistExpander(existingPlaylist.id, existingPlaylist.title);

                        if (playlistExpander != null)
                        {
                            String[] filenames = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            Playlist.PlaylistExpander expander = playlistExpander;
                            expander.artist = existingPlaylist.artist;
                            expander.artwork = existingPlaylist.artwork;
                            expander.album = existingPlaylist.album;
                            expander.genre = existingPlaylist.genre;
                            expander.path = existingPlaylist.folder;

                            expandedPlaylist = expander.expand(filenames, titles, descriptions, trackTypes).build();
                        }
                    }
                }

                // A cancel during expand() wins even if a playlist came back, and that result is
                // dropped.
                if ((playlistExpander != null) && playlistExpander.isCancelled())
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, existingPlaylistId);
                    return;
                }

                if (expandedPlaylist == null)
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, existingPlaylistId);
                    return;
                }

                setStatus(PlaylistStatus.EXPANDED);
                // AudioService receives the expanded playlist. loadedPlaylist switches to it just
                // below.
                AudioService.onPlaylistExpanded(expandedPlaylist);

                if (expandedPlaylist != null)
                {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    loadedPlaylist = expandedPlaylist;
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }

                // Saving overwrites the EXPANDED status with SAVING and then SAVED or
                // ERROR_SAVING, and sends its own broadcast after BROADCAST_PLAYLIST_EXPANDED.
                if (saveAfterExpanding)
                    savePlaylist(expandedPlaylist, filename);
                return;
            }

            if (ACTION_SAVE.equals(action))
            {
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever the static field holds. With nothing loaded, savePlaylist reports
                // ERROR_SAVING.
                savePlaylist(loadedPlaylist, filename);
                return;
            }

            if (ACTION_CANCEL.equals(action))
            {
                return;
            }
        }
    }

    /**
     * Returns null when the load is cancelled, fails, is stale or the file is missing. On cancel
     * the status is left unchanged; a failure sets ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMSecs)
    {
        Playlist playlist = null;
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null)
        {
            try
            {
                // Taken before load() so the age is measured from when the request started, not
                // from when reading finished.
                long timeNow = System.currentTimeMillis();
                playlistLoader.load(this, filename);

                if (playlistLoader.hasFailed())
                    setStatus(PlaylistStatus.ERROR_LOADING);
                if (playlistLoader.isCancelled() || playlistLoader.hasFailed())
                    return playlist;

                // Example: maxAgeMSecs 86,400,000 and a file modified two days before timeNow
                // gives age 172,800,000, so STALE. A lastModified after timeNow gives a negative
                // age, also STALE. A maxAgeMSecs of 0 or less skips the test.
                long age = timeNow - playlistLoader.lastModified;
                if ((maxAgeMSecs > 0) && ((age < 0) || (age > maxAgeMSecs)))
                {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }

                playlist = playlistLoader.toPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                // AudioService is told about the fresh playlist here, on the worker thread, before
                // the caller checks for cancellation or broadcasts.
                AudioService.onPlaylistLoaded(playlist);
            }
            catch (FileNotFoundException e)
            {
                // FileNotFoundException is a subclass of IOException, so its catch must come first
                // to report NOT_FOUND instead of ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Rejects a null playlist, then a null or empty filename, with ERROR_SAVING and an error
     * broadcast. Otherwise it wraps the playlist in a new loader and writes it, broadcasting SAVED
     * or reporting ERROR_SAVING.
     */
    private void savePlaylist(Playlist playlistToSave, String filename)
    {
        if (playlistToSave == null)
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        if ((filename == null) || "".equals(filename))
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        // Set again because an EXPAND with save-after-expanding arrives with status EXPANDED.
        // onDestroy reads this status to leave the save loader alone.
        setStatus(PlaylistStatus.SAVING);
        // Held in the shared field so onStartCommand can still mark it cancelled during a save.
        playlistLoader = new Playlist.PlaylistLoader(playlistToSave);
        if (playlistLoader == null)
            return;

        try
        {
            playlistLoader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            Intent savedIntent = new Intent();
            savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
            savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            savedIntent.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(savedIntent);
        }
        catch (IOException e)
        {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Updates the in-memory status and persists its enum name with commit(), which writes
     * synchronously. Every caller in this class runs on the worker thread.
     */
    private void setStatus(PlaylistStatus newStatus)
    {
        status = newStatus;

        SharedPreferences prefs = getSharedPreferences(
                        PLAYLIST_MANAGER_PREFS_NAME, MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null)
            {
                prefsEditor.putString(STATUS_KEY, newStatus.name());
                prefsEditor.commit();
            }
        }
    }

    /**
     * Sends the current status name, so callers set the status first. Filename and playlist id are
     * added only when non-null, so a receiver may get neither.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
        {
            errorIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null)
        {
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(errorIntent);
    }

    static public String getActionPrefix()
    {
        return ACTION_PREFIX;
    }

    /**
     * Returns UNKNOWN when no status was ever stored. Otherwise it returns the last name setStatus
     * wrote, which outlasts the service. valueOf throws IllegalArgumentException for a name that
     * matches no constant.
     */
    static PlaylistStatus getStoredStatus(ContextWrapper contextWrapper)
    {
        PlaylistStatus ps = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(
                        PLAYLIST_MANAGER_PREFS_NAME, MODE_PRIVATE);
        if ((prefs != null) && prefs.contains(STATUS_KEY))
        {
            String statusName = prefs.getString(STATUS_KEY,
                            PlaylistStatus.UNKNOWN.name());
            ps = PlaylistStatus.valueOf(statusName);
        }

        return ps;
    }

    /**
     * These predicates read the persisted status, not the in-memory field, so any component with a
     * context can call them without a service instance.
     */
    static boolean isExpanding(ContextWrapper contextWrapper)
    {
        return (getStoredStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
    {
        PlaylistStatus ps = getStoredStatus(contextWrapper);
        return ((ps == PlaylistStatus.LOADING) || (ps == PlaylistStatus.EXPANDING));
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
    {
        PlaylistStatus ps = getStoredStatus(contextWrapper);
        return ((ps == PlaylistStatus.SAVING) || (ps == PlaylistStatus.EXPANDING));
    }

    /**
     * CANCEL is acted on here, on the main thread, because onHandleIntent runs requests one at a
     * time, and a cancel queued there would wait behind the work it should stop. The flags and
     * loader state let that running work see the cancel. The intent is still passed to the
     * superclass.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action))
            {
                cancelled = true;
                if (playlistLoader != null)
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (playlistExpander != null)
                    playlistExpander.cancel();
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * On shutdown, a pending or running loader is marked cancelled unless a save is in progress. A
     * pending or running expander is cancelled.
     */
    @Override
    public void onDestroy()
    {
        if ((status != PlaylistStatus.SAVING) && 
        		(playlistLoader != null) &&
        		(playlistLoader.isPending() || playlistLoader.isRunning()))
        {
            playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if ((playlistExpander != null) &&
        		(playlistExpander.isPending() || playlistExpander.isRunning()))
        {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    /**
     * A max age of 0 turns the staleness check off, so a file of any age can load from this
     * intent.
     */
    static Intent newLoadIntent(Context context, String filename)
    {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio262724_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    static Playlist getLoadedPlaylist()
    {
        return loadedPlaylist;
    }

    static void setLoadedPlaylist(Playlist playlist)
    {
        loadedPlaylist = playlist;
    }
}

/*
 * Runs playlist jobs on the IntentService worker thread: it loads a playlist from a file, expands
 * the current playlist from four string-array resources, and saves the current playlist to a file.
 * Each job records its progress in a status that setStatus also writes to private
 * SharedPreferences, so other components can query it through the static helpers without binding
 * to the service. Outcomes go out as local broadcasts that carry the file name, the playlist id or
 * the status. A CANCEL intent is handled in onStartCommand on the calling thread, which flags the
 * service and cancels the loader and expander that the worker may be using. The static
 * currentPlaylist is shared by every job and by the static getter and setter; LOAD and EXPAND
 * replace it, and EXPAND and SAVE read it.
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
import java.util.concurrent.TimeUnit;

public class Radio262727_PlaylistManager extends IntentService
{
    /**
     * Static, so it outlives each service instance; LOAD, EXPAND and setCurrentPlaylist replace
     * it, and EXPAND and SAVE use it as their input.
     */
    private static Playlist currentPlaylist = null;
    /**
     * Volatile because onStartCommand and onDestroy read this on the main thread to cancel the
     * loader that onHandleIntent is using on the worker thread.
     */
    private volatile Playlist.PlaylistLoader playlistStore = null;
    private volatile Playlist.PlaylistExpander playlistExpander = null;
    /**
     * Set only by a CANCEL intent and never cleared on this instance; LOAD checks it after loading
     * and EXPAND checks it before building.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcaster;
    /**
     * In-memory copy of the persisted status; broadcastError and the not-loaded broadcast send
     * this value, so each caller sets it first.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Radio262727_PlaylistManager()
    {
        super("Radio262727_PlaylistManager");
    }

    /**
     * Builds a LOAD intent with a maximum age of 0, which loadPlaylist treats as accepting a file
     * of any age; an intent without that extra gets a one-day limit instead.
     */
    static Intent createLoadIntent(final Context packageContext, final String fileName)
    {
        final Intent loadCurrent =
                new Intent("com.mivorio.dev889531.app1024753.Radio262727.PlaylistManager.action.LOAD",
                        null, packageContext, Radio262727_PlaylistManager.class);
        loadCurrent.putExtra("com.mivorio.dev889531.app1024753.PlaylistManager.extra.FILENAME", fileName);
        loadCurrent.putExtra("com.mivorio.dev889531.app1024753.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return loadCurrent;
    }

    /**
     * Returns a playlist only when the loader finished without being cancelled or failing and the
     * file is young enough, and sets status to FRESH. It sets STALE, NOT_FOUND or ERROR_LOADING
     * when nothing is returned; after a cancel it returns null and leaves the status unchanged.
     */
    private Playlist loadPlaylist(final String fileName, final long maxAgeMillis)
    {
        Playlist playlist = null;

        // Kept in a field rather than a local so that CANCEL and onDestroy can mark this loader
        // cancelled while load runs.
        this.playlistStore = new Playlist.PlaylistLoader();
        if (this.playlistStore != null)
        {
            try
            {
                // The time is read before load, so the time spent loading is not counted in the
                // file's age.
                final long now = System.currentTimeMillis();
                this.playlistStore.load(this, fileName);
                // If the store was cancelled, this returns null and the status stays LOADING. If
                // it reported an error, the status becomes ERROR_LOADING.
                if (!this.playlistStore.isCancelled() && !this.playlistStore.hasFailed())
                {
                    final long age = now - this.playlistStore.lastModified;
                    // With a positive limit, age must lie in 0..maxAgeMillis. For example, a file
                    // modified two hours ago gives 7,200,000 ms, which is within a one-day limit
                    // of 86,400,000 and yields FRESH. A modification time later than now gives a
                    // negative age and yields STALE.
                    if ((maxAgeMillis <= 0) || ((age >= 0) && (age <= maxAgeMillis)))
                    {
                        playlist = this.playlistStore.toPlaylist(this);
                        this.setStatus(PlaylistStatus.FRESH);
                        // AudioService is told about the loaded playlist here, before
                        // onHandleIntent checks for cancellation or publishes it as
                        // currentPlaylist.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                    else
                        this.setStatus(PlaylistStatus.STALE);
                }
                else if (this.playlistStore.hasFailed())
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
            catch (final FileNotFoundException ignored)
            {
                this.setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (final IOException ioe)
            {
                ioe.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Reads the persisted status, so it works whether or not the service is running; it returns
     * UNKNOWN when no status has been written yet.
     */
    static PlaylistStatus getStatus(final ContextWrapper context)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences sp = context.getSharedPreferences(
                "com.mivorio.dev889531.app1024753.Radio262727.PlaylistManager",
                Context.MODE_PRIVATE);
        if (sp != null)
        {
            if (sp.contains("STATUS"))
                status = PlaylistStatus.valueOf(sp.getString("STATUS",
                        PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    /**
     * Returns the prefix shared by every action and broadcast name used here, so callers can match
     * them.
     */
    public static String getActionPrefix()
    {
        return "com.mivorio.dev889531.app1024753.Radio262727.PlaylistManager.";
    }

    static void setCurrentPlaylist(final Playlist playlist)
    {
        Radio262727_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty file name skips the write and reports ERROR_SAVING
     * through an error broadcast. A successful save sets SAVED and broadcasts PLAYLIST_SAVED with
     * the file name.
     */
    private void savePlaylist(final Playlist playlist, final String fileName)
    {
        if ((playlist != null) && (fileName != null) && !"".equals(fileName))
        {
            this.setStatus(PlaylistStatus.SAVING);

            // Stored in the field as well; onDestroy does not mark it cancelled while the status
            // is SAVING.
            this.playlistStore = new Playlist.PlaylistLoader(playlist);
            if (this.playlistStore != null)
            {
                try
                {
                    this.playlistStore.save(this, fileName);
                    this.setStatus(PlaylistStatus.SAVED);
                    final Intent playlistSavedIntent = new Intent();
                    playlistSavedIntent.setAction("com.mivorio.dev889531.app1024753.Radio262727.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    playlistSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    playlistSavedIntent.putExtra("com.mivorio.dev889531.app1024753.PlaylistManager.extra.FILENAME", fileName);
                    this.broadcaster.sendBroadcast(playlistSavedIntent);
                }
                catch (final IOException ioe)
                {
                    ioe.printStackTrace();
                    this.setStatus(PlaylistStatus.ERROR_SAVING);
                    this.broadcastError(fileName, null);
                }
            }
        }
        else
        {
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(fileName, null);
        }
    }

    /**
     * Updates the field and the preference together. commit writes synchronously, so a receiver of
     * a broadcast sent after this call already sees the new value through getStatus.
     */
    private void setStatus(final PlaylistStatus newStatus)
    {
        this.status = newStatus;
        final SharedPreferences sp = this.getSharedPreferences("com.mivorio.dev889531.app1024753.Radio262727.PlaylistManager", Context.MODE_PRIVATE);
        if (sp != null)
        {
            final SharedPreferences.Editor spe = sp.edit();
            if (spe != null)
            {
                spe.putString("STATUS", newStatus.name());
                spe.commit();
            }
        }
    }

    /**
     * Sends the ERROR broadcast with the current status. It adds the file name and playlist id
     * extras only when they are non-null, so receivers must handle either one being absent.
     */
    private void broadcastError(final String fileName, final String playlistId)
    {
        final Intent errorIntent = new Intent();
        errorIntent.setAction(
                "com.mivorio.dev889531.app1024753.Radio262727.PlaylistManager.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(
                "com.mivorio.dev889531.app1024753.PlaylistManager.extra.STATUS",
                this.status.name()
        );
        if (fileName != null)
            errorIntent.putExtra(
                    "com.mivorio.dev889531.app1024753.PlaylistManager.extra.FILENAME",
                    fileName
            );
        if (playlistId != null)
            errorIntent.putExtra(
                    "com.mivorio.dev889531.app1024753.PlaylistManager.extra.PLAYLIST_ID",
                    playlistId
            );
        this.broadcaster.sendBroadcast(errorIntent);
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    /**
     * This check and the next two read the persisted status, so they reflect the last job of any
     * service instance.
     */
    static boolean isExpanding(final ContextWrapper context)
    {
        return Radio262727_PlaylistManager.getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(final ContextWrapper context)
    {
        final PlaylistStatus currentStatus = Radio262727_PlaylistManager.getStatus(context);
        return (currentStatus == PlaylistStatus.LOADING)
                || (currentStatus == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(final ContextWrapper context)
    {
        final PlaylistStatus currentStatus = Radio262727_PlaylistManager.getStatus(context);
        return (currentStatus == PlaylistStatus.SAVING)
                || (currentStatus == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Every broadcast below goes through this manager, so it must exist before any intent is
        // handled.
        this.broadcaster = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Marks a running or pending loader cancelled unless a save is in progress, and always cancels
     * a running or pending expander, so that queued work stops when the service is destroyed.
     */
    @Override
    public void onDestroy()
    {
        if (this.status != PlaylistStatus.SAVING)
        {
            if (this.playlistStore != null)
            {
                if (this.playlistStore.isRunning() || this.playlistStore.isPending())
                {
                    this.playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        if (this.playlistExpander != null)
        {
            if (this.playlistExpander.isRunning() || this.playlistExpander.isPending())
                this.playlistExpander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Runs on the worker thread, one intent at a time in arrival order; a CANCEL intent reaches
     * this method too but has no effect here.
     */
    @Override
    protected void onHandleIntent(final Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            if ("com.mivorio.dev889531.app1024753.Radio262727.PlaylistManager.action.LOAD".equals(action))
            {
                /*
                 * LOAD
                 */

                this.setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra("com.mivorio.dev889531.app1024753.PlaylistManager.extra.FILENAME");
                // An absent extra defaults to one day; createLoadIntent always sets 0, which means
                // no age limit.
                final long maxAge = intent.getLongExtra(
                        "com.mivorio.dev889531.app1024753.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        TimeUnit.DAYS.toMillis(1)
                );
                if ((filename != null) && !"".equals(filename))
                {
                    final Playlist playlist = this.loadPlaylist(filename, maxAge);
                    // Cancellation is checked after the load returns, so a playlist that loaded
                    // but was cancelled is dropped and reported as CANCELLED_LOADING instead.
                    if (this.cancelled
                            || ((this.playlistStore != null) && this.playlistStore.isCancelled())
                            || ((this.playlistExpander != null) && this.playlistExpander.isCancelled()))
                    {
                        this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                        this.broadcastError(filename, null);
                        return;
                    }
                    if (playlist != null)
                    {
                        if (playlist != null)
                        {
                            final Intent playlistLoadedIntent = new Intent();
                            playlistLoadedIntent.setAction("com.mivorio.dev889531.app1024753.Radio262727.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is assigned before the broadcast, so a receiver
                            // calling getCurrentPlaylist gets the new playlist.
                            currentPlaylist = playlist;
                            playlistLoadedIntent.putExtra("com.mivorio.dev889531.app1024753.PlaylistManager.extra.FILENAME", filename);
                            playlistLoadedIntent.putExtra("com.mivorio.dev889531.app1024753.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            this.broadcaster.sendBroadcast(playlistLoadedIntent);
                        }
                    }
                    else
                    {
                        final Intent playlistNotLoadedIntent = new Intent();
                        playlistNotLoadedIntent.setAction("com.mivorio.dev889531.app1024753.Radio262727.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status tells receivers why nothing loaded: STALE, NOT_FOUND or
                        // ERROR_LOADING.
                        playlistNotLoadedIntent.putExtra("com.mivorio.dev889531.app1024753.PlaylistManager.extra.STATUS", this.status.name());
                        playlistNotLoadedIntent.putExtra("com.mivorio.dev889531.app1024753.PlaylistManager.extra.FILENAME", filename);
                        this.broadcaster.sendBroadcast(playlistNotLoadedIntent);
                    }
                }
                else
                {
                    // A missing or empty file name fails without touching the loader.
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    this.broadcastError(filename, null);
                }
            }
            else if ("com.mivorio.dev889531.app1024753.Radio262727.PlaylistManager.action.EXPAND".equals(action))
            {
                /*
                 * EXPAND
                 */

                this.setStatus(PlaylistStatus.EXPANDING);
                // The job expands a snapshot of currentPlaylist; if there is none, it reports
                // ERROR_EXPANDING with no file name or id.
                final Playlist original = Radio262727_PlaylistManager.currentPlaylist;
                if (original != null)
                {
                    final String playlistId = original.id;
                    // Each resource id defaults to 0 when the extra is absent, and all four are
                    // passed to getStringArray.
                    final int filesResid = intent.getIntExtra(
                            "com.mivorio.dev889531.app1024753.PlaylistManager.extra.FILES_RES_ID",
                            0
                    );
                    final int titlesResid = intent.getIntExtra(
                            "com.mivorio.dev889531.app1024753.PlaylistManager.extra.TITLES_RES_ID",
                            0
                    );
                    final int descriptionsResid = intent.getIntExtra(
                            "com.mivorio.dev889531.app1024753.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                            0
                    );
                    final int trackTypesResid = intent.getIntExtra(
                            "com.mivorio.dev889531.app1024753.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                            0
                    );
                    final String filename = intent.getStringExtra(
                            "com.mivorio.dev889531.app1024753.PlaylistManager.extra.FILENAME"
                    );
                    // Only an empty file name turns saving off. For example, a null file name with
                    // SAVE_AFTER_EXPANDING true gives true here, and savePlaylist then reports
                    // ERROR_SAVING.
                    final boolean saveAfterExpanding = !("".equals(filename))
                            && intent.getBooleanExtra(
                            "com.mivorio.dev889531.app1024753.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                            false
                    );
                    Playlist playlist = null;
                    // A CANCEL that arrived before this job started stops it before any resources
                    // are read.
                    if (this.cancelled)
                    {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, original.id);
                        return;
                    }
                    else if (original != null)
                    {
                        final Resources resources = this.getResources();
                        if (resources != null)
                        {
                            this.playlistExpander = new Playlist.PlaylistExpander(
                                    original.id,
                                    original.title
                            );
                            if (this.playlistExpander != null)
                            {
                                final String[] files = resources.getStringArray(filesResid);
                                final String[] titles = resources.getStringArray(titlesResid);
                                final String[] descriptions = resources.getStringArray(descriptionsResid);
                                final String[] trackTypes = resources.getStringArray(trackTypesResid);

                                // The expanded playlist takes the original's metadata; the
                                // original's folder becomes the expander's path.
                                this.playlistExpander.description = original.description;
                                this.playlistExpander.imageUrl = original.imageUrl;
                                this.playlistExpander.author = original.author;
                                this.playlistExpander.link = original.link;
                                this.playlistExpander.path = original.folder;

                                playlist = this.playlistExpander.expand(
                                        files, titles, descriptions, trackTypes
                                ).build();
                            }
                        }
                    }
                    // A cancel during expansion is reported as CANCELLED_EXPANDING even if build
                    // returned a playlist.
                    if ((this.playlistExpander != null) && this.playlistExpander.isCancelled())
                    {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, playlistId);
                        return;
                    }
                    if (playlist != null)
                    {
                        this.setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the expanded playlist, which also becomes
                        // currentPlaylist below.
                        AudioService.onPlaylistExpanded(playlist);
                        if (playlist != null)
                        {
                            final Intent playlistExpandedIntent = new Intent();
                            playlistExpandedIntent.setAction("com.mivorio.dev889531.app1024753.Radio262727.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            playlistExpandedIntent.putExtra("com.mivorio.dev889531.app1024753.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            this.broadcaster.sendBroadcast(playlistExpandedIntent);
                        }
                        // The status then moves from EXPANDED to SAVING and on to SAVED or
                        // ERROR_SAVING, and a second broadcast follows the PLAYLIST_EXPANDED one.
                        if (saveAfterExpanding)
                        {
                            this.savePlaylist(playlist, filename);
                        }
                    }
                    else
                    {
                        this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                        this.broadcastError(null, playlistId);
                    }
                }
                else
                {
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, null);
                }
            }
            else if ("com.mivorio.dev889531.app1024753.Radio262727.PlaylistManager.action.SAVE".equals(action))
            {
                /*
                 * SAVE
                 */

                this.setStatus(PlaylistStatus.SAVING);
                // Saves whatever currentPlaylist holds at this moment; a null playlist ends in
                // ERROR_SAVING.
                final Playlist playlist = Radio262727_PlaylistManager.currentPlaylist;
                final String filename = intent.getStringExtra(
                        "com.mivorio.dev889531.app1024753.PlaylistManager.extra.FILENAME"
                );
                this.savePlaylist(playlist, filename);
            }
            else if ("com.mivorio.dev889531.app1024753.Radio262727.PlaylistManager.action.CANCEL".equals(action))
            {
                /*
                 * CANCEL is handled in onStartCommand
                 */
            }
        }
    }

    /**
     * Runs on the main thread before super queues the intent for onHandleIntent, so CANCEL takes
     * effect at once even while the worker is busy. stopSelf then leads to onDestroy, which
     * cancels the loader and expander a second time.
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            if ("com.mivorio.dev889531.app1024753.Radio262727.PlaylistManager.action.CANCEL".equals(action))
            {
                this.cancelled = true;
                if (this.playlistStore != null)
                {
                    this.playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (this.playlistExpander != null)
                    this.playlistExpander.cancel();

                this.stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}

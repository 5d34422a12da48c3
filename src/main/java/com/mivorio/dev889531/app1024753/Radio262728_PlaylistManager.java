/*
 * Runs playlist load, expand and save jobs on the IntentService worker thread, one queued intent
 * at a time, and reports each outcome as a local broadcast. A status value is kept both in a field
 * and in private SharedPreferences, so other components can query it through the static helpers
 * without a service instance. The latest loaded or expanded playlist is kept in a static field,
 * and the expand and save jobs read their input from it. Cancel intents are handled in
 * onStartCommand on the main thread, which sets a flag and cancels the active loader or expander
 * while the worker may still be busy.
 */
package com.mivorio.dev889531.app1024753;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio262728_PlaylistManager extends IntentService {
	/**
	 * Volatile because onStartCommand and onDestroy read and cancel these on the main thread while
	 * onHandleIntent creates and runs them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	
	public static String getActionPrefix() {
		return "com.mivorio.dev889531.app1024753.Radio262728.PlaylistManager.";
	}

	
	/**
	 * Set only after a successful load or expand; expand and save take their input from here, so
	 * one of them needs an earlier successful load or a call to setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;

	private static final String PREFS_NAME = "com.mivorio.dev889531.app1024753.Radio262728.PlaylistManager";

	private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
	private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
	private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
	private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
	
	private static final String EXTRA_FILENAME = "com.mivorio.dev889531.app1024753.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev889531.app1024753.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev889531.app1024753.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev889531.app1024753.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev889531.app1024753.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev889531.app1024753.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev889531.app1024753.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev889531.app1024753.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = "com.mivorio.dev889531.app1024753.PlaylistManager.extra.STATUS";

	private static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";
	private static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	
	static final String STATUS_PREF = "STATUS";
	
	/**
	 * Holds the last value passed to setStatus; broadcastError and the not-loaded broadcast send
	 * its name, so the status must be set before either is sent.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
   	}
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
   	}
    /**
     * These helpers read the persisted status rather than the field, so they work from any
     * ContextWrapper even when no service instance exists.
     */
    static boolean isLoadingOrExpanding(ContextWrapper cw) {
    	PlaylistStatus status = getStoredStatus(cw);
    	return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
   	}
    static boolean isExpanding(ContextWrapper cw) {
    	PlaylistStatus status = getStoredStatus(cw);
    	return status == PlaylistStatus.EXPANDING;
   	}
    static boolean isSavingOrExpanding(ContextWrapper cw) {
    	PlaylistStatus status = getStoredStatus(cw);
    	return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
   	}
    static PlaylistStatus getStoredStatus(ContextWrapper cw) {
    	// Stays UNKNOWN when nothing has been stored under STATUS_PREF yet.
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
    	
	    SharedPreferences preferences = cw.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
	    if (preferences != null && preferences.contains(STATUS_PREF)) {
	    	String statusString = preferences.getString(STATUS_PREF, PlaylistStatus.UNKNOWN.name());
	    	status = PlaylistStatus.valueOf(statusString);
	    }
	    return status;
   	}

	/**
	 * Once set, it stays true for the rest of this service instance's life, so any later load or
	 * expand queued on the same instance also ends as cancelled.
	 */
	private volatile boolean cancelRequested;

    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD,null,context,Radio262728_PlaylistManager.class);
    	intent.putExtra(EXTRA_FILENAME, filename);
    	// A max age of 0 turns off the staleness check in loadPlaylist; a load intent without this
    	// extra falls back to one day instead.
    	intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
    }
	
	public Radio262728_PlaylistManager() {
		super("Radio262728_PlaylistManager");
	}

	@Override
    public void onCreate() {
        super.onCreate();
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

	@Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	// onStartCommand runs on the main thread before the intent is queued, so a cancel takes
    	// effect at once instead of waiting behind the running job; super still queues the cancel
    	// intent, and onHandleIntent ignores it.
    	if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {

        	cancelRequested = true;
			if (loader != null) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			if (expander != null) expander.cancel();

        	stopSelf();
    	}   
    	return super.onStartCommand(intent, flags, startId);
    }

	@Override
    public void onDestroy() {

    	// During a save the loader is left alone, so a write in progress is not marked cancelled;
    	// a pending or running load or expansion is cancelled.
    	if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isPending() || loader.isRunning())) 
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null) if (expander.isPending()|| expander.isRunning()) expander.cancel();

		super.onDestroy();
    }


	
	@Override
	protected void onHandleIntent(Intent intent) {

		if (intent == null) return;

		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Defaults to one day when the extra is absent; 0 disables the age check.
			long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
			// This check covers a cancel that arrived during the load; loadPlaylist returns null
			// on cancel without changing status, so the status becomes CANCELLED_LOADING here.
			if (cancelRequested || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
		    }
			if (playlist != null) {
				Intent successIntent = new Intent();
				successIntent.setAction(BROADCAST_PLAYLIST_LOADED);
				successIntent.addCategory(Intent.CATEGORY_DEFAULT);
				currentPlaylist = playlist;
				successIntent.putExtra(EXTRA_FILENAME, filename);
				successIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
				broadcastManager.sendBroadcast(successIntent);
			}
			else {
				Intent notLoadedIntent = new Intent();
				notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// Carries the reason loadPlaylist recorded, such as STALE, NOT_FOUND or
				// ERROR_LOADING.
				notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
				notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(notLoadedIntent);
			}
		}
		else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			// Callers must supply all four array ids; a missing one leaves 0, for which
			// getStringArray throws Resources.NotFoundException.
			final int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			final int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			final int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			final int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			final Playlist originalPlaylist = getCurrentPlaylist();
			if (originalPlaylist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			final String playlistId = originalPlaylist.id;
	    	
			Playlist expandedPlaylist = null;
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// An empty filename forces no save; a null filename passes the flag through, and
			// savePlaylist then reports ERROR_SAVING.
			boolean saveAfterExpanding = "".equals(filename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
			if (cancelRequested) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}
			else if (originalPlaylist != null) {

				Resources resources = getResources();
				if (resources != null) {

					expander = new Playlist.PlaylistExpander(originalPlaylist.id, originalPlaylist.title);
					if (expander != null) {
						String[] filenames = resources.getStringArray(filesId);
						String[] titles = resources.getStringArray(titlesId);
						String[] descriptions = resources.getStringArray(descriptionsId);
						String[] types = resources.getStringArray(trackTypesId);

						expander.title = originalPlaylist.title;
						expander.description = originalPlaylist.description;
						expander.type = originalPlaylist.type;
						expander.tag = originalPlaylist.tag;
						expander.path = originalPlaylist.folder;
						// The four arrays are passed to expand as parallel lists, one entry per
						// track.
						expandedPlaylist = expander.expand(filenames, titles, descriptions, types).build();
					}
				}
			}
			// The cancel check comes before the null check, so a cancelled expansion reports
			// CANCELLED_EXPANDING rather than ERROR_EXPANDING.
			if (expander != null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
		    }
			if (expandedPlaylist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}
			else {
				setStatus(PlaylistStatus.EXPANDED);
				// AudioService receives the expanded playlist before it becomes the current one
				// and the EXPANDED broadcast goes out.
				AudioService.onPlaylistExpanded(expandedPlaylist);
			}

			if (expandedPlaylist != null) {
				Intent successIntent = new Intent();
				successIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
				successIntent.addCategory(Intent.CATEGORY_DEFAULT);
				currentPlaylist = expandedPlaylist;
				successIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
				broadcastManager.sendBroadcast(successIntent);
			}
			// Saving runs after the EXPANDED broadcast, so the status then moves on to SAVING and
			// then SAVED or ERROR_SAVING.
			if (saveAfterExpanding) savePlaylist(expandedPlaylist, filename);
		}
		else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			Playlist playlist = getCurrentPlaylist();
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Saves whatever playlist is current; if none is set, savePlaylist broadcasts
			// ERROR_SAVING.
			savePlaylist(playlist, filename);
		}
		else if (ACTION_CANCEL.equals(action)) {
			// cancelling is handled in onStartCommand
		}
	}

	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader == null) {
			return playlist;
		}
		try {
			// The time is taken before loading, so the age is measured from the start of the
			// request.
			long now = System.currentTimeMillis();
			loader.load(this, filename);
			// A failure sets ERROR_LOADING. A cancel returns without setting a status, so the
			// status stays LOADING.
			if (loader.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
			if (loader.isCancelled() || loader.hasFailed()) return null;
			// Example: now 1,000,000 and lastModified 900,000 give age 100,000, well under the
			// one-day limit of 86,400,000, so the playlist is fresh; a negative age (a future
			// timestamp) also counts as stale.
			long age = now - loader.lastModified;
			if (maxAgeMillisecs > 0L && (age < 0L || age > maxAgeMillisecs)) {
				setStatus(PlaylistStatus.STALE);
				return null;
			}
			// toPlaylist is reached only when the load neither failed nor was cancelled and passed
			// the age check.
			playlist = loader.toPlaylist(this);
			setStatus(PlaylistStatus.FRESH);
			AudioService.onPlaylistLoaded(playlist);
		} catch (FileNotFoundException e) {
			// Caught before IOException because it is a subclass; the playlist stays null and the
			// caller sends the not-loaded broadcast.
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// Replaces any previous loader with one wrapping the playlist; onDestroy sees this loader
		// and, while the status is SAVING, does not cancel it.
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) return;
		try {
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			Intent successIntent = new Intent();
			successIntent.setAction(BROADCAST_PLAYLIST_SAVED);
			successIntent.addCategory(Intent.CATEGORY_DEFAULT);
			successIntent.putExtra(EXTRA_FILENAME, filename);
			broadcastManager.sendBroadcast(successIntent);
		} 
		catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	/**
	 * Sends the current status name along with whichever of filename and playlist id is non-null,
	 * so receivers can tell load or save errors (filename) from expand errors (playlist id).
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent errorIntent = new Intent();
		errorIntent.setAction(BROADCAST_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) errorIntent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null) errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(errorIntent);
	}
	
	/**
	 * The field is updated first, then the name is written with commit, which returns after the
	 * value is persisted, so the static status helpers see the new value at once.
	 */
	private void setStatus(PlaylistStatus status) {
    	this.status = status;
        SharedPreferences preferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (preferences != null) { 
        	SharedPreferences.Editor editor = preferences.edit();
        	if (editor != null) {
				editor.putString(STATUS_PREF, status.name());
				editor.commit();
        	}
        }
	}
}

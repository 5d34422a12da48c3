/*
 * Runs playlist load, expand and save requests in the background, one intent at a time on the
 * IntentService worker thread. Each step records a PlaylistStatus both in a volatile field and in
 * private shared preferences, so other components can poll progress through readStatus and the
 * is... helpers without holding the service. A successful load or expand puts its result into the
 * static shared playlist, which later SAVE and EXPAND requests read. Each outcome is reported as a
 * local broadcast carrying filename, status or playlist id extras. CANCEL requests are caught in
 * onStartCommand on the main thread and flag the running tasks, which onHandleIntent checks once
 * the work returns.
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

public class Radio262726_PlaylistManager extends IntentService {

	private LocalBroadcastManager broadcastManager;
	/**
	 * Written on the worker thread and read in onDestroy on the main thread, hence volatile.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by a CANCEL request and never cleared, so once set it makes every later LOAD and
	 * EXPAND handled by this instance report cancellation.
	 */
	private volatile boolean cancelled;
	/**
	 * Holds the loader for both loads and saves, because savePlaylist replaces it with a loader
	 * that wraps the playlist being written.
	 */
	private volatile Playlist.PlaylistLoader loadTask;
	private volatile Playlist.PlaylistExpander expandTask;

	/* SHARED PLAYLIST */
	private static Playlist sharedPlaylist;

	public Radio262726_PlaylistManager() {
		super("Radio262726_PlaylistManager");
	}

	/**
	 * A max age of 0 disables the age check in loadPlaylist, so any readable file counts as fresh;
	 * an intent without this extra gets one day instead.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		final Intent intent = new Intent("com.mivorio.dev889531.app1024753.Radio262726.PlaylistManager.action.LOAD", null, context, Radio262726_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev889531.app1024753.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.mivorio.dev889531.app1024753.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	/**
	 * Returns null unless a file was read and passed the age check. The status is then STALE,
	 * NOT_FOUND or ERROR_LOADING, or stays LOADING if the loader was cancelled.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;

        /* Load playlist */
		loadTask = new Playlist.PlaylistLoader();
		if (loadTask != null) {
			try {
				// The start time is taken before loading, so the age is measured from when the
				// request began.
				long startTimeMillis = System.currentTimeMillis();
				loadTask.load(this, filename);
				if (!loadTask.isCancelled() && !loadTask.hasFailed()) {
					long playlistAgeMillis = startTimeMillis - loadTask.lastModified;
					// With a one-day limit (86,400,000 ms) and a file changed two hours earlier,
					// the age is 7,200,000 ms and the playlist is fresh; a modification time later
					// than the start gives a negative age and counts as stale.
					if (maxAgeMillis <= 0L || (0L <= playlistAgeMillis && playlistAgeMillis <= maxAgeMillis)) {
						playlist = loadTask.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// The audio service hears about the playlist before onHandleIntent stores
						// it as the shared playlist and broadcasts PLAYLIST_LOADED.
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (loadTask.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException ex) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ex) {
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences preferences = context.getSharedPreferences("com.mivorio.dev889531.app1024753.Radio262726.PlaylistManager", Context.MODE_PRIVATE);
		if (preferences != null && preferences.contains("STATUS")) {
			// valueOf throws IllegalArgumentException if the stored text is not the name of a
			// PlaylistStatus constant.
			status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * Loading, expanding, saving and cancelling are requested with this prefix plus "action." and
	 * the verb, and results are broadcast with this prefix plus "broadcast." and the event.
	 */
	public static String getActionPrefix() {
		return "com.mivorio.dev889531.app1024753.Radio262726.PlaylistManager.";
	}

	/**
	 * Static, so the playlist outlives any single service instance and is what the next EXPAND or
	 * SAVE request works on.
	 */
	static void setSharedPlaylist(Playlist newPlaylist) {
		sharedPlaylist = newPlaylist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist or a null or empty filename skips straight to ERROR_SAVING and an error
		// broadcast.
		if (playlist != null && filename != null && !"".equals(filename)) {
			/* Save playlist */
			setStatus(PlaylistStatus.SAVING);
			loadTask = new Playlist.PlaylistLoader(playlist);
			if (loadTask == null) {
				return;
			}
			try {
				// An IOException here falls through to the ERROR_SAVING path below; only success
				// returns early.
				loadTask.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				final Intent saved = new Intent();
				saved.setAction("com.mivorio.dev889531.app1024753.Radio262726.PlaylistManager.broadcast.PLAYLIST_SAVED");
				saved.addCategory(Intent.CATEGORY_DEFAULT);
				saved.putExtra("com.mivorio.dev889531.app1024753.PlaylistManager.extra.FILENAME", filename);
				broadcastManager.sendBroadcast(saved);
				return;
			} catch (IOException ex) {
				ex.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;

        /* Update shared preference */
		final SharedPreferences preferences = this.getSharedPreferences("com.mivorio.dev889531.app1024753.Radio262726.PlaylistManager", Context.MODE_PRIVATE);
		if (preferences != null) {
			final SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("STATUS", newStatus.name());
				// commit writes synchronously, so the new status is stored before the request
				// moves on.
				editor.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId) {
		final Intent errorIntent = new Intent();
		errorIntent.setAction("com.mivorio.dev889531.app1024753.Radio262726.PlaylistManager.broadcast.ERROR");
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status set just before this call is included, so receivers can tell which failure
		// occurred.
		errorIntent.putExtra("com.mivorio.dev889531.app1024753.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			errorIntent.putExtra("com.mivorio.dev889531.app1024753.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			errorIntent.putExtra("com.mivorio.dev889531.app1024753.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(errorIntent);
	}

	static Playlist getSharedPlaylist() {
		return sharedPlaylist;
	}

	/**
	 * These helpers read the stored status rather than the field, so they work without a running
	 * service instance.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast sent by this service goes through this manager, so it must be set before
		// any intent is handled.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader running while the status is SAVING is a save in progress, so it is left to
		// finish rather than marked cancelled.
		if (status != PlaylistStatus.SAVING && loadTask != null && (loadTask.isPending() || loadTask.isRunning())) {
			loadTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expandTask != null && (expandTask.isRunning() || expandTask.isPending())) {
			expandTask.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.mivorio.dev889531.app1024753.Radio262726.PlaylistManager.action.LOAD".equals(action)) {
				// LOADING is stored before the extras are read, so pollers see the request at
				// once.
				setStatus(PlaylistStatus.LOADING);
				/* LOAD action */
				final String filename = intent.getStringExtra("com.mivorio.dev889531.app1024753.PlaylistManager.extra.FILENAME");
				final long maxAgeMillis = intent.getLongExtra("com.mivorio.dev889531.app1024753.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);

				Playlist playlist = null;
				if (filename != null && !"".equals(filename)) {
					/* Load playlist */
					playlist = loadPlaylist(filename, maxAgeMillis);
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				// A cancelled expander left over from an earlier request in this instance also
				// makes the load count as cancelled.
				if (cancelled || (loadTask != null && loadTask.isCancelled()) || (expandTask != null && expandTask.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}

				// The status extra tells receivers why nothing loaded: STALE, NOT_FOUND,
				// ERROR_LOADING, or LOADING when the loader was cancelled.
				if (playlist == null) {
        			/* Broadcast not-loaded */
					final Intent notLoaded = new Intent();
					notLoaded.setAction("com.mivorio.dev889531.app1024753.Radio262726.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					notLoaded.addCategory(Intent.CATEGORY_DEFAULT);
					notLoaded.putExtra("com.mivorio.dev889531.app1024753.PlaylistManager.extra.STATUS", status.name());
					notLoaded.putExtra("com.mivorio.dev889531.app1024753.PlaylistManager.extra.FILENAME", filename);
					broadcastManager.sendBroadcast(notLoaded);
					return;
				} else {
        			/* Broadcast loaded */
					if (playlist != null) {
						final Intent loaded = new Intent();
						loaded.setAction("com.mivorio.dev889531.app1024753.Radio262726.PlaylistManager.broadcast.PLAYLIST_LOADED");
						loaded.addCategory(Intent.CATEGORY_DEFAULT);
						// The shared playlist is replaced only after a successful load.
						sharedPlaylist = playlist;
						loaded.putExtra("com.mivorio.dev889531.app1024753.PlaylistManager.extra.FILENAME", filename);
						loaded.putExtra("com.mivorio.dev889531.app1024753.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
						broadcastManager.sendBroadcast(loaded);
						return;
					}
				}
			} else if ("com.mivorio.dev889531.app1024753.Radio262726.PlaylistManager.action.EXPAND".equals(action)) {
				/* EXPAND action */
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion works from whatever playlist was last loaded, expanded or set; without
				// one it ends in ERROR_EXPANDING.
				final Playlist playlist = sharedPlaylist;
				Playlist expandedPlaylist = null;
				int filesId = 0;
				int titlesId = 0;
				int descriptionsId = 0;
				int trackTypesId = 0;
				String filename;
				boolean saveAfterExpanding = false;
				final String playlistId;
				if (playlist != null) {
					playlistId = playlist.id;
				} else {
					playlistId = null;
				}

				if (playlist != null) {
					// The four ids name string array resources that are read with getStringArray
					// below and handed to the expander.
					filesId = intent.getIntExtra("com.mivorio.dev889531.app1024753.PlaylistManager.extra.FILES_RES_ID", 0);
					titlesId = intent.getIntExtra("com.mivorio.dev889531.app1024753.PlaylistManager.extra.TITLES_RES_ID", 0);
					descriptionsId = intent.getIntExtra("com.mivorio.dev889531.app1024753.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					trackTypesId = intent.getIntExtra("com.mivorio.dev889531.app1024753.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					filename = intent.getStringExtra("com.mivorio.dev889531.app1024753.PlaylistManager.extra.FILENAME");
					// A null filename passes this test and may enable saving, which savePlaylist
					// then rejects with ERROR_SAVING; an empty filename leaves saving off.
					if (!"".equals(filename)) {
						saveAfterExpanding = intent.getBooleanExtra("com.mivorio.dev889531.app1024753.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}

				String[] files = null;
				String[] titles = null;
				String[] descriptions = null;
				String[] trackTypes = null;

				// A cancel that arrived before expansion starts stops it before any resources are
				// read.
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;
				} else if (playlist != null) {
					/* Expand playlist */
					Resources resources = getResources();
					if (resources != null) {
						expandTask = new Playlist.PlaylistExpander(playlist.id, playlist.title);
						if (expandTask != null) {
							files = resources.getStringArray(filesId);
							titles = resources.getStringArray(titlesId);
							descriptions = resources.getStringArray(descriptionsId);
							trackTypes = resources.getStringArray(trackTypesId);
							final Playlist.PlaylistExpander expander = expandTask;
							// The expanded playlist is built with the base URL, prefixes,
							// description and folder of the source playlist.
							expander.baseUrl = playlist.baseUrl;
							expander.trackPrefix = playlist.trackPrefix;
							expander.titleSuffix = playlist.titleSuffix;
							expander.description = playlist.description;
							expander.path = playlist.folder;
							expandedPlaylist = expander
									.expand(files, titles, descriptions, trackTypes)
									.build();
						}
					}
				}

				// Cancellation during expansion is reported even if the expander still returned a
				// playlist.
				if (expandTask != null && expandTask.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				if (expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// The audio service is told before the shared playlist is replaced and
					// PLAYLIST_EXPANDED is broadcast.
					AudioService.onPlaylistExpanded(expandedPlaylist);
        			/* Broadcast expanded */
					if (expandedPlaylist != null) {
						final Intent expanded = new Intent();
						expanded.setAction("com.mivorio.dev889531.app1024753.Radio262726.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						expanded.addCategory(Intent.CATEGORY_DEFAULT);
						sharedPlaylist = expandedPlaylist;
						expanded.putExtra("com.mivorio.dev889531.app1024753.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
						broadcastManager.sendBroadcast(expanded);
					}
					if (saveAfterExpanding) {
						// The save runs on the same worker thread, so the status moves from
						// EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
						savePlaylist(expandedPlaylist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
				return;
			}
			if ("com.mivorio.dev889531.app1024753.Radio262726.PlaylistManager.action.SAVE".equals(action)) {
				/* SAVE action */
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra("com.mivorio.dev889531.app1024753.PlaylistManager.extra.FILENAME");
				// Saves the current shared playlist; with none, savePlaylist reports ERROR_SAVING.
				savePlaylist(sharedPlaylist, filename);
			} else if ("com.mivorio.dev889531.app1024753.Radio262726.PlaylistManager.action.CANCEL".equals(action)) {
				/* CANCEL action */
				// Handled by onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread when the intent arrives, so a CANCEL can reach a load or
		// expansion that is already running instead of waiting in the queue behind it.
		if (intent != null && "com.mivorio.dev889531.app1024753.Radio262726.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			cancelled = true;
			if (loadTask != null) {
				loadTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expandTask != null) {
				expandTask.cancel();
			}
			this.stopSelf();
		}
		// The CANCEL intent is still queued here, and onHandleIntent does nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}
}

/*
 * Keeps one audio cache map in memory as the current file and drives its downloads, loads and
 * saves by starting other services and listening for their local broadcasts. Clients use it
 * through the binder or through start intents handled in onStartCommand. The four inner receivers
 * turn downloader, loader, saver and updater results into status changes on cacheMap and into
 * AudioCache broadcasts, which newBroadcastFilter matches. The static cacheMaps registry shares
 * maps by cache filename across service instances. savingFile, loadingFile, nextFile,
 * pendingDownloads and activeDownloads track work in flight. The service runs in the foreground
 * from the first queued download until activeDownloads falls back to zero, and then saves any
 * unsaved changes.
 */
package com.mivorio.dev889531.app1024753;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

// The AudioCacheService holds the audio cache contents and provides access to the cache.
// It also starts and tracks the downloads of cached files.
public class AudioCacheService extends Service implements AudioCacheApi
{
	/**
	 * Static, so it outlives any one service instance. It stays null until the first registerMap
	 * call with a non-empty name, and until then findMap returns null for every name.
	 */
	private static Map<String, AudioCacheMap> cacheMaps;	// map of audio cache map data keyed by filename
	/**
	 * Set in onCreate. Every broadcast and receiver registration in this class goes through it, so
	 * these messages stay inside the app's process.
	 */
	LocalBroadcastManager localBroadcastManager;
	/**
	 * An empty value means no file has been chosen yet, and switchFile then merges the map built
	 * so far into the first file it switches to.
	 */
	private String currentFile = "";					// the current file loaded into cacheMap
	/**
	 * When non-empty, any saver result for savingFile (saved, cancelled or error) starts its
	 * loader and clears it, so a load waits for a save to finish.
	 */
	private String nextFile = "";						// the next file to be loaded into the cacheMap
	/**
	 * Lets startSaver skip a second save of the same name while one is running. Only one name is
	 * held, so starting a save of another file replaces it, and saver results for the earlier name
	 * are then ignored.
	 */
	private String savingFile;							// the file being saved
	/**
	 * Lets startLoader skip a repeat load of the same name. It is cleared by the loader's
	 * cancelled, not-found and error results when their name matches, and by LOADED for the
	 * current file.
	 */
	private String loadingFile;							// the file being loaded
	/**
	 * Built once by getNotificationBuilder and shared by the start and progress notifications, so
	 * values set on it earlier carry into later builds unless they are set again.
	 */
	private NotificationCompat.Builder notificationBuilder;
	private NotificationManager notificationManager;
	/**
	 * Holds the fromUri keys of downloads in flight. Every removal site sets it back to null once
	 * it is empty, and addPending recreates it, so null and empty mean the same thing.
	 */
	private Set<String> pendingDownloads;

	/**
	 * Raised once per download that startDownload starts, and lowered by each finished, cancelled
	 * or failed pending download. It is clamped at zero, and reaching zero saves unsaved changes
	 * and leaves the foreground.
	 */
	private int activeDownloads;

	// This receives the results of file deletions from the cache map
	private AudioCacheMap.DeleteListener mapListener = new AudioCacheMap.DeleteListener()
	{
		@Override
		public final void onDeleteResult(String toPath, String fromUri, boolean error)
		{
			// error false means the map removed the file, so the UI gets DELETED with both the uri
			// and the path; otherwise an ERROR broadcast carries a message naming the path.
			if (!error)
			{
				broadcastDeleted(fromUri, toPath);
			}
			else
			{
				broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, toPath));
			}
		}
	};

	// The cache map of the current file
	AudioCacheMap cacheMap = new AudioCacheMap(this.mapListener);
	/**
	 * hasUnsavedChanges compares these two. Each status change and each completed load stamps
	 * lastUpdateTime, and a SAVED result for savingFile stamps lastSaveTime. Example: a change at
	 * 1000 ms after a save at 900 ms counts as unsaved.
	 */
	private long lastUpdateTime;
	private long lastSaveTime;

	/**
	 * Created and registered in onCreate, then unregistered and nulled in onDestroy.
	 */
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;

	// This is the serviceListener for the cache map to receive callbacks when the status of an item changes
	private StatusListener serviceListener = new StatusListener()
	{
		@Override
		public final void onStatusChanged(String key, CacheItem.CacheState status)
		{
			// Stamping the time here is what makes hasUnsavedChanges true, so any status change
			// after the last save is written out when downloads end or the service is destroyed.
			AudioCacheService.this.lastUpdateTime = System.currentTimeMillis();

			// The status goes out as its enum name and the key under the FILE extra, so receivers
			// must compare strings and not enum values.
			Intent intent = new Intent();
			intent.setAction("com.mivorio.dev889531.app1024753.AudioCache.broadcast.STATUS_CHANGE");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra("com.mivorio.dev889531.app1024753.extra.STATUS", status.name());
			intent.putExtra("com.mivorio.dev889531.app1024753.extra.FILE", key);
			AudioCacheService.this.localBroadcastManager.sendBroadcast(intent);

			// The broadcast is sent first and the optional listener is called after it; a null
			// listener means only the broadcast goes out.
			if (AudioCacheService.this.listener != null)
			{
				AudioCacheService.this.listener.onStatusChanged(key, status);
			}
		}
	};
	/**
	 * An optional second receiver of status changes. serviceListener calls it only when it is
	 * non-null.
	 */
	private StatusListener listener;

	// The broadcasts this service sends, for the screens' receivers
	public static IntentFilter newBroadcastFilter()
	{
		// Lists every AudioCache action sent by this class so that one filter serves a screen's
		// receiver for all of them.
		IntentFilter filter = new IntentFilter();
		for (String action : new String[] {
				"com.mivorio.dev889531.app1024753.AudioCache.broadcast.STATUS_CHANGE",
				"com.mivorio.dev889531.app1024753.AudioCache.broadcast.DOWNLOADING",
				"com.mivorio.dev889531.app1024753.AudioCache.broadcast.DOWNLOADED",
				"com.mivorio.dev889531.app1024753.AudioCache.broadcast.DELETED",
				"com.mivorio.dev889531.app1024753.AudioCache.broadcast.ALREADY_IN_CACHE",
				"com.mivorio.dev889531.app1024753.AudioCache.broadcast.CANCELLED",
				"com.mivorio.dev889531.app1024753.AudioCache.broadcast.ERROR",
				"com.mivorio.dev889531.app1024753.AudioCache.broadcast.LOADED",
				"com.mivorio.dev889531.app1024753.AudioCache.broadcast.SAVED"})
		{
			filter.addAction(action);
		}
		// Every broadcast here adds CATEGORY_DEFAULT, and an intent matches only if each of its
		// categories is in the filter, so the filter needs it too.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		return filter;
	}

	// Registers a cache map with the specified filename within the cacheMaps map so the AudioCacheLoader and AudioCacheSaver services can find it
	public static void registerMap(String filename, AudioCacheMap map)
	{
		// A null or empty name is ignored. A null map unregisters the name instead, since
		// ConcurrentHashMap rejects null values.
		if (filename != null && filename.length() > 0)
		{
			if (AudioCacheService.cacheMaps == null)
			{
				AudioCacheService.cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
			}

			if (AudioCacheService.cacheMaps != null)
			{
				if (map != null)
				{
					AudioCacheService.cacheMaps.put(filename, map);
				}
				else
				{
					AudioCacheService.cacheMaps.remove(filename);
				}
			}
		}
	}

	// Finds the cache map associated with the specified filename
	public static AudioCacheMap findMap(String filename)
	{
		// Returns null for a null or empty name, before any map has been registered, or when
		// nothing is registered under that name.
		AudioCacheMap map = null;

		if (filename != null && filename.length() > 0)
		{
			if (AudioCacheService.cacheMaps != null)
			{
				map = AudioCacheService.cacheMaps.get(filename);
			}
		}

		return map;
	}

	// This saves the map if it has changed since the last save
	private void saveIfChanged()
	{
		// The map is always saved under currentFile. startSaver ignores an empty name, so nothing
		// is saved while no file is current.
		if (hasUnsavedChanges())
		{
			this.startSaver(currentFile, cacheMap);
		}
	}

	/**
	 * Writes the flag "notfound_" plus the filename to the "AudioCacheService" preferences, and
	 * mergeAndDelete reads it to skip that file from then on. apply updates the in-memory
	 * preferences at once and writes to disk in the background.
	 */
	private static void markNotFound(Context context, String filename)
	{
		if (filename != null && filename.length() > 0)
		{
			SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);

			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					editor.putBoolean("notfound_" + filename, true);
					editor.apply();
				}
			}
		}
	}

	// This starts the saver service to save the current cacheMap
	private void startSaver(String filename, AudioCacheMap map)
	{
		if (filename != null && filename.length() > 0)
		{
			if (map != null)
			{
				// A save already running under this name is not started twice; the saver receiver
				// clears savingFile on any result.
				if (!filename.equals(savingFile))
				{
					Intent intent = new Intent(AudioCacheService.this, AudioCacheSaver.class);
					// The map is registered before the saver starts so that the saver can look it
					// up by the filename extra.
					registerMap(filename, map);
					intent.putExtra("com.mivorio.dev889531.app1024753.extra.FILENAME", filename);
					savingFile = filename;
					// On Android 8 and later this uses startForegroundService, which a background
					// app needs for starting services; on older versions it falls back to
					// startService.
					ContextCompat.startForegroundService(this, intent);
				}
			}
		}
	}

	// This makes the specified file current, using its map from memory if it is registered
	// and loading it from its file otherwise.
	private void setCurrentFile(String filename, boolean mergeWithCurrent)
	{
		AudioCacheMap map = AudioCacheService.findMap(filename);

		// When no map is registered, a new empty map becomes current and is registered at once
		// while the loader runs. The LOADED handler then calls this again for the same name, and
		// that call takes the registered branch.
		if (map == null)
		{
			cacheMap = new AudioCacheMap(mapListener);
			cacheMap.statusListener = serviceListener;
			registerMap(filename, cacheMap);

			startLoader(filename);
		}
		else
		{
			// Listeners are attached again because a map from the static registry may have had
			// them cleared by an earlier onDestroy.
			map.deleteListener = this.mapListener;
			map.statusListener = this.serviceListener;

			// The incoming map is the one merged into, with the current map as the argument.
			// Merging is skipped when both are the same object.
			if (mergeWithCurrent)
			{
				if (cacheMap != null && map != cacheMap)
				{
					map.merge(cacheMap);
				}
			}

			cacheMap = map;
		}

		// currentFile changes at once, even when only a load has been started; the LOADED handler
		// accepts results only for this name.
		currentFile = filename;
	}

	private boolean hasUnsavedChanges()
	{
		// Equal times count as saved. Both start at 0, so a new service reports no changes until a
		// status changes.
		return lastUpdateTime > lastSaveTime;
	}

	// This gets the NotificationBuilder for creating notifications for downloads
	private NotificationCompat.Builder getNotificationBuilder()
	{
		// The channel id "audio_cache" must match the channel created in onCreate, or on Android 8
		// and later the notification is not shown. setOngoing keeps the user from swiping it away
		// while downloads run.
		if (notificationBuilder == null)
		{
			Context context = getApplicationContext();
			notificationBuilder = new NotificationCompat.Builder(context, "audio_cache")
				.setContentTitle(getString(R.string.status_downloading))
				.setCategory(Notification.CATEGORY_SERVICE)
				.setSmallIcon(android.R.drawable.stat_sys_download)
				.setTicker("")
				.setOnlyAlertOnce(true)
				.setOngoing(true)
				.setShowWhen(false);
		}
		return notificationBuilder;
	}

	// This saves the current cacheMap under the specified filename
	private void saveFile(String filename)
	{
		// Always saves the current map, whatever name is given. switchFile passes currentFile, and
		// SAVE_CACHE may pass another name, which then gets the current map's contents.
		startSaver(filename, cacheMap);
	}

	// This adds an item to the pending list
	private void addPending(String key)
	{
		// ArraySet ignores duplicates, so repeated DOWNLOADING broadcasts for one uri keep a
		// single entry.
		if (pendingDownloads == null)
		{
			pendingDownloads = new ArraySet<String>();
		}
		pendingDownloads.add(key);
	}

	// This returns the binder through which clients access the service
	@Override
	public IBinder onBind(Intent intent)
	{
		// Each bind gets a new ServiceBinder that wraps this instance.
		return new ServiceBinder<>(this);
	}

	// This is called when the AudioCacheService is created
	@Override
	public void onCreate()
	{
		super.onCreate();
		// Must run before any NetworkState.isAvailable check in deleteCached or startDownload.
		NetworkState.init(this);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

		// From Android 8, we need to create a notification channel for the optional service notifications
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			// IMPORTANCE_LOW shows the notification without sound. Creating a channel whose id
			// already exists does not change its importance, so this is harmless on later starts.
			NotificationChannel notificationChannel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
			notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			notificationChannel.setShowBadge(false);
			notificationChannel.enableLights(false);
			notificationChannel.enableVibration(false);
			notificationManager.createNotificationChannel(notificationChannel);
		}

		// The field initializer has already made a map; this replaces null or the shared EMPTY
		// instance so that the status listener is never set on EMPTY.
		if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY)
		{
			cacheMap = new AudioCacheMap(this.mapListener);
		}
		cacheMap.statusListener = this.serviceListener;

		// All five downloader actions go to FileDownloaderReceiver. It is registered only when the
		// field is null, so it is never registered twice.
		if (downloaderReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev889531.app1024753.FileDownloader.broadcast.DOWNLOADED");
			intentFilter.addAction("com.mivorio.dev889531.app1024753.FileDownloader.broadcast.DOWNLOADING");
			intentFilter.addAction("com.mivorio.dev889531.app1024753.FileDownloader.broadcast.PROGRESS");
			intentFilter.addAction("com.mivorio.dev889531.app1024753.FileDownloader.broadcast.CANCELLED");
			intentFilter.addAction("com.mivorio.dev889531.app1024753.FileDownloader.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null)
			{
				localBroadcastManager.registerReceiver(downloaderReceiver, intentFilter);
			}
		}

		if (saverReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev889531.app1024753.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.mivorio.dev889531.app1024753.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev889531.app1024753.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null)
			{
				localBroadcastManager.registerReceiver(saverReceiver, filter);
				// Setting savingFile to empty (it starts as null) means no save is in progress
				// when the receiver starts listening.
				savingFile = "";
			}
		}

		if (loaderReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev889531.app1024753.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.mivorio.dev889531.app1024753.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			filter.addAction("com.mivorio.dev889531.app1024753.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev889531.app1024753.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null)
			{
				localBroadcastManager.registerReceiver(loaderReceiver, filter);
				// Setting loadingFile to empty means no load is in progress, so the first
				// startLoader call goes ahead.
				loadingFile = "";
			}
		}

		// AudioCacheUpdater reports here about downloads it recorded into a cache file that was
		// not current when they finished.
		if (updaterReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev889531.app1024753.AudioCacheUpdater.broadcast.SAVED");
			filter.addAction("com.mivorio.dev889531.app1024753.AudioCacheUpdater.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev889531.app1024753.AudioCacheUpdater.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (updaterReceiver != null)
			{
				localBroadcastManager.registerReceiver(updaterReceiver, filter);
			}
		}
	}

	// This is called when the AudioCacheService is cleaned up
	@Override
	public void onDestroy()
	{
		// Receivers are removed first so that no broadcast reaches the service while cacheMap is
		// being detached and set to null.
		if (downloaderReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}

		if (saverReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFile = "";
		}

		if (loaderReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFile = "";
		}

		if (updaterReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}

		// Save any unsaved changes of the current cache
		this.saveIfChanged();

		// The save started just above registers the map, and the static registry keeps it after
		// this instance is gone. Clearing the listeners stops that map from calling back into the
		// destroyed service.
		if (cacheMap != null)
		{
			cacheMap.statusListener = null;
			cacheMap.deleteListener = null;
		}
		cacheMap = null;

		super.onDestroy();
	}

	// This is called when low memory is detected
	@Override
	public void onLowMemory()
	{
		super.onLowMemory();
	}

	// This is called whenever the service is started
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// The intent and its action are dereferenced without null checks; each action string is
		// matched exactly.
		String action = intent.getAction();
		if (action.equals("com.mivorio.dev889531.app1024753.AudioCache.action.START"))
		{
			// Starting the service needs no further work
		}
		else if (action.equals("com.mivorio.dev889531.app1024753.AudioCache.action.SAVE_CACHE"))
		{
			String filename = intent.getStringExtra("com.mivorio.dev889531.app1024753.extra.FILENAME");
			// A missing or empty FILENAME falls back to currentFile. If both are empty, saveFile
			// gets that empty or null name and startSaver does nothing.
			if ((filename == null || filename.length() == 0) && currentFile != null)
			{
				if (currentFile.length() > 0)
				{
					filename = this.currentFile;
				}
			}

			// ONLY_IF_CHANGED defaults to false, which saves every time; true saves only when
			// hasUnsavedChanges reports a change since the last SAVED result.
			boolean changed = intent.getBooleanExtra("com.mivorio.dev889531.app1024753.extra.ONLY_IF_CHANGED", false);
			if (!changed || this.hasUnsavedChanges())
			{
				this.saveFile(filename);
			}
		}
		else if (action.equals("com.mivorio.dev889531.app1024753.AudioCache.action.LOAD_CACHE"))
		{
			String filename = intent.getStringExtra("com.mivorio.dev889531.app1024753.extra.FILENAME");
			if ((filename == null || filename.length() == 0) && currentFile != null)
			{
				if (currentFile.length() > 0)
				{
					filename = this.currentFile;
				}
			}

			// startLoader drops empty names and a name that is already loading.
			this.startLoader(filename);
		}
		else if (action.equals("com.mivorio.dev889531.app1024753.AudioCache.action.SET_ITEM"))
		{
			// Nothing to do for this action
		}
		else if (action.equals("com.mivorio.dev889531.app1024753.AudioCache.action.DOWNLOAD"))
		{
			String fromUri = intent.getStringExtra("com.mivorio.dev889531.app1024753.extra.FROM_URI");
			boolean overwrite = intent.getBooleanExtra("com.mivorio.dev889531.app1024753.extra.OVERWRITE", false);
			boolean autoplay = intent.getBooleanExtra("com.mivorio.dev889531.app1024753.extra.AUTOPLAY", false);
			// AUTOPLAY_INTENT may be absent; startDownload passes it to the downloader only when
			// it is non-null.
			PendingIntent afterPlay = intent.getParcelableExtra("com.mivorio.dev889531.app1024753.extra.AUTOPLAY_INTENT");
			this.startDownload(fromUri, overwrite, autoplay, afterPlay);
		}
		else if (action.equals("com.mivorio.dev889531.app1024753.AudioCache.action.DELETE"))
		{
			String fromUri = intent.getStringExtra("com.mivorio.dev889531.app1024753.extra.FROM_URI");
			this.deleteCached(fromUri);
		}

		// With START_NOT_STICKY, the system does not recreate the service after killing its
		// process until something starts it again.
		return START_NOT_STICKY;
	}

	// This is called if the task is removed (swiped from recents)
	@Override
	public void onTaskRemoved(Intent rootIntent)
	{
		super.onTaskRemoved(rootIntent);
	}

	// This is called when the service is unbound
	@Override
	public boolean onUnbind(Intent intent)
	{
		// Returning true makes the system call onRebind instead of onBind when clients bind again
		// after all have unbound.
		return true;
	}

	@Override
	public final void setStatus(String fromUri, CacheItem.CacheState status)
	{
		// Calls made after onDestroy, when cacheMap is null, are silently ignored.
		if (this.cacheMap != null)
		{
			this.cacheMap.setStatus(fromUri, status);
		}
	}

	@Override
	public final boolean deleteCached(String fromUri)
	{
		// Returns false when there is no map, the uri is empty, the network is unavailable or the
		// uri is not cached. A cached uri returns true even when the deletion is still running,
		// because the outcome arrives later as a DELETED or ERROR broadcast.
		if (this.cacheMap != null && fromUri != null && fromUri.length() > 0  && NetworkState.isAvailable())
		{
			if (cacheMap.isCached(fromUri))
			{
				// Final copies are taken so the callback can use them after this method has
				// returned.
				final String key = fromUri;
				final String file = this.cacheMap.getPath(fromUri);
				if (file != null && file.length() > 0)
				{
					File deleted = new File(file);

					if (deleted.exists())
					{
						FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.FileDeleteCallback()
						{
							@Override
							public final void onDeleted(boolean deleted)
							{
								if (deleted)
								{
									// The callback reads the cacheMap field when it runs, so the
									// update goes to whichever map is current at that time. READY
									// lets the uri be downloaded again.
									cacheMap.setCached(key, false);
									cacheMap.setStatus(key, CacheItem.CacheState.READY);

									AudioCacheService.this.broadcastDeleted(key, file);
								}
								else
								{
									AudioCacheService.this.broadcastErrorMessage(key, AudioCacheService.this.getString(R.string.unable_to_delete_file, file));
								}
							}
						});
						task.execute(file);
					}
					else
					{
						// The file is already gone, so only the map is reset and no DELETED
						// broadcast is sent.
						this.cacheMap.setCached(key, false);
						this.cacheMap.setStatus(key, CacheItem.CacheState.READY);
					}
				}
				return true;
			}
		}
		return false;
	}

	// This checks to see if a file is currently being downloaded
	final boolean isPending(String fromUri)
	{
		// Stays false for a null uri and while pendingDownloads is null, which happens whenever it
		// is empty.
		return (this.pendingDownloads != null && fromUri != null && this.pendingDownloads.contains(fromUri));
	}

	// This starts the loader service to load the specified cache file
	final void startLoader(String filename)
	{
		if (filename != null && filename.length() > 0)
		{
			// Only one load is tracked. A request for the name already loading is dropped until a
			// loader result clears loadingFile.
			if (!filename.equals(this.loadingFile))
			{
				Intent intent = new Intent(this, AudioCacheLoader.class);
				intent.putExtra("com.mivorio.dev889531.app1024753.extra.FILENAME", filename);
				loadingFile = filename;
				// A plain startService, unlike the saver, which is started with
				// startForegroundService.
				startService(intent);

				// A queued next file that is now loading no longer has to wait for a save.
				if (filename.equals(nextFile))
				{
					nextFile = "";
				}
			}
		}
	}

	// This downloads the specified fromUri unless it is already cached and overwrite is false
	@Override
	public final boolean startDownload(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent)
	{
		// A download already in flight returns true without a second start or another
		// activeDownloads increment, so each uri is counted once.
		if (isPending(fromUri))
		{
			return true;
		}

		if (this.cacheMap != null && fromUri != null && fromUri.length() > 0)
		{
			// A cached file that still exists does not need to be downloaded again
			if (!overwrite && cacheMap.isCached(fromUri))
			{
				String file = cacheMap.getPath(fromUri);
				if (new File(file).exists())
				{
					// The file is still on disk, so READY plus ALREADY_IN_CACHE replaces a
					// download. A cached entry whose file is missing falls through to a new
					// download.
					cacheMap.setStatus(fromUri, CacheItem.CacheState.READY);

					Intent msgIntent = new Intent();
					msgIntent.setAction("com.mivorio.dev889531.app1024753.AudioCache.broadcast.ALREADY_IN_CACHE");
					msgIntent.addCategory(Intent.CATEGORY_DEFAULT);
					msgIntent.putExtra("com.mivorio.dev889531.app1024753.extra.FROM_URI", fromUri);
					msgIntent.putExtra("com.mivorio.dev889531.app1024753.extra.TO_PATH", file);
					AudioCacheService.this.localBroadcastManager.sendBroadcast(msgIntent);

					return true;
				}
			}

			// Without a network the method returns false and nothing is queued or counted.
			if (NetworkState.isAvailable())
			{
				cacheMap.setStatus(fromUri, CacheItem.CacheState.QUEUED);

				new File(cacheMap.getDirectory()).mkdirs();
				// A new filename is stored before TO_PATH is read, so the downloader writes to the
				// path that the map now returns.
				String filename = cacheMap.createFilename(fromUri);
				cacheMap.setFilename(fromUri, filename);

				Intent startIntent = new Intent(this, FileDownloader.class);
				startIntent.putExtra("com.mivorio.dev889531.app1024753.extra.FROM_URI", fromUri);
				startIntent.putExtra("com.mivorio.dev889531.app1024753.extra.TO_PATH", cacheMap.getPath(fromUri));
				startIntent.putExtra("com.mivorio.dev889531.app1024753.extra.ACCEPT_HEADER", "audio/*");
				startIntent.putExtra("com.mivorio.dev889531.app1024753.extra.AUTOPLAY", autoplay);
				// Tags the download with the current cache file. FileDownloaderReceiver compares
				// this tag with currentFile to decide whether the result belongs to this map or
				// has to go to AudioCacheUpdater.
				startIntent.putExtra("com.mivorio.dev889531.app1024753.extra.AUDIO_CACHE_FILENAME", this.currentFile);
				startIntent.putExtra("com.mivorio.dev889531.app1024753.extra.TIMESTAMP", System.currentTimeMillis());

				if (autoplayIntent != null)
				{
					startIntent.putExtra("com.mivorio.dev889531.app1024753.extra.AUTOPLAY_INTENT", autoplayIntent);
				}

				// Always false here. The overwrite argument only decides whether the cache check
				// above is skipped.
				startIntent.putExtra("com.mivorio.dev889531.app1024753.extra.OVERWRITE", false);
				ArrayList<String> types = new ArrayList<String>();
				types.add("text/html");
				// Lists text/html as a MIME type the downloader must not accept.
				startIntent.putStringArrayListExtra("com.mivorio.dev889531.app1024753.extra.UNACCEPTABLE_MIME_TYPES", types);
				Notification notification = getNotificationBuilder()
					.setContentText("")
					.build();
				// Counted before startForeground. Every download reuses the same notification id,
				// so later downloads only replace the shown notification.
				activeDownloads++;
				startForeground(R.id.audio_download_notification, notification);
				startService(startIntent);

				// Marked pending only after the downloader has been started, so a repeat call
				// before this point would start a second download.
				this.addPending(fromUri);

				return true;
			}
		}

		return false;
	}

	// This cancels the specified download if it is queued or downloading
	@Override
	public final void cancelDownload(String fromUri)
	{
		if (this.cacheMap != null)
		{
			if (fromUri != null && fromUri.length() > 0)
			{
				// Only QUEUED or DOWNLOADING items are cancelled. The pending set and
				// activeDownloads change later, when the downloader's CANCELLED broadcast arrives.
				CacheItem.CacheState status = cacheMap.getStatus(fromUri);

				if (status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING)
				{
					Intent intent = new Intent("com.mivorio.dev889531.app1024753.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
					intent.putExtra("com.mivorio.dev889531.app1024753.extra.FROM_URI", fromUri);
					intent.putExtra("com.mivorio.dev889531.app1024753.extra.TIMESTAMP", System.currentTimeMillis());
					intent.putExtra("com.mivorio.dev889531.app1024753.extra.AUDIO_CACHE_FILENAME", this.currentFile);
					startService(intent);
				}
			}
		}
	}

	// This get the cached filePath for the specified uri
	@Override
	public final String getCachePath(String fromUri)
	{
		if (this.cacheMap != null)
		{
			return this.cacheMap.getPath(fromUri);
		}
		// Returns an empty path instead of null when the service has no map.
		return "";
	}

	// This checks the state of the cache map to determine if uri is currently cached
	@Override
	public final boolean isCached(String fromUri)
	{
		if (this.cacheMap != null)
		{
			return this.cacheMap.isCached(fromUri);
		}
		return false;
	}

	@Override
	public final boolean isDownloaded(String key)
	{
		if (this.cacheMap != null)
		{
			// Reports whether the map has an entry for the key, where isCached checks the cached
			// state.
			return this.cacheMap.hasItem(key);
		}
		return false;
	}

	@Override
	public final CacheItem getItem(String fromUri)
	{
		if (this.cacheMap != null)
		{
			return this.cacheMap.getItem(fromUri);
		}
		// CacheItem.empty() stands in when there is no map, so this method never passes on a null
		// from that case.
		return CacheItem.empty();
	}

	// This sets the cached state of a uri in the audio cache map
	@Override
	public final void setCached(String fromUri, boolean cached)
	{
		if (this.cacheMap != null)
		{
			this.cacheMap.setCached(fromUri, cached);
		}
	}

	@Override
	public final void setProgress(String fromUri, int progress)
	{
		if (this.cacheMap != null)
		{
			this.cacheMap.setProgress(fromUri, progress);
		}
	}

	// This broadcasts a message that a cache file has been loaded
	final void broadcastLoaded(String filename)
	{
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev889531.app1024753.AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The filename lets screens tell which cache file finished loading.
		intent.putExtra("com.mivorio.dev889531.app1024753.extra.FILENAME", filename);
		AudioCacheService.this.localBroadcastManager.sendBroadcast(intent);
	}

	// This broadcasts a cancelled message
	final void broadcastCancelled(String filename)
	{
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev889531.app1024753.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev889531.app1024753.extra.FILENAME", filename);
		AudioCacheService.this.localBroadcastManager.sendBroadcast(intent);
	}

	// This broadcasts a message that a download has been completed
	final void broadcastDownloaded(String fromUri, String toPath)
	{
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev889531.app1024753.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev889531.app1024753.extra.FROM_URI", fromUri);
		intent.putExtra("com.mivorio.dev889531.app1024753.extra.TO_PATH", toPath);
		AudioCacheService.this.localBroadcastManager.sendBroadcast(intent);
	}

	// This broadcasts a message that a download has been deleted
	final void broadcastDeleted(String fromUri, String toPath)
	{
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev889531.app1024753.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev889531.app1024753.extra.FROM_URI", fromUri);
		intent.putExtra("com.mivorio.dev889531.app1024753.extra.TO_PATH", toPath);
		AudioCacheService.this.localBroadcastManager.sendBroadcast(intent);
	}

	// This broadcasts a message that an error has occurred
	final void broadcastError()
	{
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev889531.app1024753.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The generic error has no source, so FILE is sent as an empty string and no ERROR_MESSAGE
		// is added.
		intent.putExtra("com.mivorio.dev889531.app1024753.extra.FILE", "");
		AudioCacheService.this.localBroadcastManager.sendBroadcast(intent);
	}

	// This broadcasts a message that an error has occurred
	final void broadcastErrorMessage(String fromUri, String message)
	{
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev889531.app1024753.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Unlike broadcastError, this carries the uri in FILE and a readable text in
		// ERROR_MESSAGE.
		intent.putExtra("com.mivorio.dev889531.app1024753.extra.ERROR_MESSAGE", message);
		intent.putExtra("com.mivorio.dev889531.app1024753.extra.FILE", fromUri);
		AudioCacheService.this.localBroadcastManager.sendBroadcast(intent);
	}

	// This merges changes from the specified filename to the current filename and deletes the file
	public final void mergeAndDelete(String filename)
	{
		if (filename.length() > 0)
		{
			boolean ignore = false;

			if (filename.length() > 0)
			{
				SharedPreferences prefs = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
				if (prefs != null)
				{
					// A file marked not found, after an earlier merge or a failed merge load, is
					// skipped for good.
					ignore = prefs.getBoolean("notfound_" + filename, false);
				}
			}

			if (!ignore)
			{
				// The current file is never merged into itself.
				if (!filename.equals(currentFile))
				{
					Intent intent = new Intent(this, AudioCacheLoader.class);
					intent.putExtra("com.mivorio.dev889531.app1024753.extra.FILENAME", filename);
					// MERGE_AND_DELETE sends the LOADED result to the merge branch of
					// AudioCacheLoaderReceiver. loadingFile is not set here, so this load does not
					// block startLoader.
					intent.putExtra("com.mivorio.dev889531.app1024753.extra.MERGE_AND_DELETE", true);
					startService(intent);
				}
			}
		}
	}

	// This switches the current cache file, saving the previous one first
	@Override
	public final void switchFile(String filename)
	{
		if (filename.length() > 0)
		{
			if (this.cacheMap != null)
			{
				// Switching to the file that is already current does nothing.
				if (filename.equals(currentFile))
				{
					return;
				}

				// No file is current yet, so the map built so far, for example from downloads
				// started earlier, is merged into the new file's map instead of being saved.
				if (currentFile == null || currentFile.length() <= 0)
				{
					setCurrentFile(filename, true);
					return;
				}

				// Example: switching from "a" to "b" registers and saves "a" first, then makes "b"
				// current from the registry or by starting its load.
				registerMap(currentFile, cacheMap);
				this.saveFile(currentFile);
			}

			setCurrentFile(filename, false);
		}
	}

	public final boolean download(String fromUri)
	{
		// Shorthand for a download with no overwrite and no autoplay.
		return this.startDownload(fromUri, false, false, null);
	}

	// This receives messages from the AudioCacheSaver and re-broadcasts them for the UI.
	// It also notifies the AudioCacheService that saving has been completed or failed so
	// it can then load any pending file.
	public class AudioCacheSaverReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			// Results for any name other than savingFile are ignored, and savingFile is cleared
			// only by a matching result.
			if ("com.mivorio.dev889531.app1024753.AudioCacheSaver.broadcast.SAVED".equals(action))
			{
				String filename = intent.getStringExtra("com.mivorio.dev889531.app1024753.extra.FILENAME");

				if (filename != null)
				{
					if (filename.equals(savingFile))
					{
						// Stamped when the result arrives, so hasUnsavedChanges turns true again
						// only after a status change that comes later.
						lastSaveTime = System.currentTimeMillis();

						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("com.mivorio.dev889531.app1024753.AudioCache.broadcast.SAVED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra("com.mivorio.dev889531.app1024753.extra.FILENAME", filename);
						AudioCacheService.this.localBroadcastManager.sendBroadcast(broadcastIntent);

						savingFile = "";

						// A file waiting for this save is loaded now, whatever the save's outcome.
						if (nextFile != null && nextFile.length() > 0)
						{
							startLoader(nextFile);
							nextFile = "";
						}
					}
				}
			}
			else if ("com.mivorio.dev889531.app1024753.AudioCacheSaver.broadcast.CANCELLED".equals(action))
			{
				String filename = intent.getStringExtra("com.mivorio.dev889531.app1024753.extra.FILENAME");

				if (filename != null)
				{
					if (filename.equals(savingFile))
					{
						// A cancelled save leaves lastSaveTime unchanged, so the changes still
						// count as unsaved.
						broadcastCancelled(filename);
						savingFile = "";

						if (nextFile != null && nextFile.length() > 0)
						{
							startLoader(nextFile);
							nextFile = "";
						}
					}
				}
			}
			else if ("com.mivorio.dev889531.app1024753.AudioCacheSaver.broadcast.ERROR".equals(action))
			{
				String filename = intent.getStringExtra("com.mivorio.dev889531.app1024753.extra.FILENAME");

				if (filename != null)
				{
					if (filename.equals(savingFile))
					{
						// A failed save also leaves lastSaveTime unchanged and sends only the
						// generic error.
						AudioCacheService.this.broadcastError();
						savingFile = "";

						if (nextFile != null && nextFile.length() > 0)
						{
							startLoader(nextFile);
							nextFile = "";
						}
					}
				}
			}
		}
	}

	// This receives messages from the AudioCacheLoader and re-broadcasts them for the UI.
	// It also makes a loaded file current or merges it into the current cacheMap.
	public class AudioCacheLoaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.mivorio.dev889531.app1024753.AudioCacheLoader.broadcast.LOADED".equals(action))
			{
				String filename = intent.getStringExtra("com.mivorio.dev889531.app1024753.extra.FILENAME");

				if (filename != null && filename.length() > 0)
				{
					boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev889531.app1024753.extra.MERGE_AND_DELETE", false);
					if (mergeAndDelete)
					{
						// Loading updates from another file and deleting the updated file.
						boolean deleted = false;

						if (filename.length() > 0)
						{
							// A merge load is ignored when its file has become current in the
							// meantime.
							if (!filename.equals(currentFile))
							{
								// Nothing is merged when no map is registered under the loaded
								// name, and no LOADED broadcast goes out in that case.
								AudioCacheMap map = AudioCacheService.findMap(filename);
								if (map != null)
								{
									map.deleteListener = mapListener;
									map.statusListener = serviceListener;
									// The current map is merged into the loaded one, which then
									// becomes cacheMap and is registered under currentFile, so the
									// current name now points to the merged map.
									if (map != cacheMap && cacheMap != null)
									{
										map.merge(cacheMap);
									}
									cacheMap = map;
									registerMap(currentFile, cacheMap);
									deleted = true;

									// getFileStreamPath resolves the name inside the app's private
									// files directory. The delete runs with an empty callback, so
									// its outcome is not checked.
									File file = getFileStreamPath(filename);
									String path = file.getAbsolutePath();
									if (file.exists())
									{
										FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.FileDeleteCallback()
										{
											@Override
											public final void onDeleted(boolean deleted)
											{
											}
										});
										task.execute(path);
									}

									// The flag stops mergeAndDelete from loading this file again,
									// and removing the name from the registry keeps findMap from
									// returning the merged map under it.
									markNotFound(AudioCacheService.this, filename);

									if (AudioCacheService.cacheMaps != null)
									{
										AudioCacheService.cacheMaps.remove(filename);
									}
								}
							}
						}

						if (deleted)
						{
							// Stamping the time makes the merged result count as unsaved, so it is
							// saved when the next save runs.
							lastUpdateTime = System.currentTimeMillis();
							broadcastLoaded(filename);
						}
					}
					else
					{
						// A plain load is accepted only while its file is still current; a load
						// for a file that was switched away from is ignored.
						if (filename.equals(currentFile))
						{
							// The registered map is usually the same object as cacheMap, left
							// there by setCurrentFile, so no merge happens and only the listeners
							// are attached again.
							setCurrentFile(filename, true);

							if (filename.equals(nextFile))
							{
								nextFile = "";
							}

							lastUpdateTime = System.currentTimeMillis();
							broadcastLoaded(filename);
							loadingFile = "";
						}
					}
				}
			}
			else if ("com.mivorio.dev889531.app1024753.AudioCacheLoader.broadcast.CANCELLED".equals(action))
			{
				String filename = intent.getStringExtra("com.mivorio.dev889531.app1024753.extra.FILENAME");

				if (filename != null)
				{
					// Only the load being tracked is reported, so a stale cancel for another name
					// is ignored.
					if (filename.equals(loadingFile))
					{
						broadcastCancelled(filename);
						loadingFile = "";
					}
				}
			}
			else if ("com.mivorio.dev889531.app1024753.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
			{
				String filename = intent.getStringExtra("com.mivorio.dev889531.app1024753.extra.FILENAME");
				boolean removeMissing = intent.getBooleanExtra("com.mivorio.dev889531.app1024753.extra.MERGE_AND_DELETE", false);
				// A missing file during a merge is only marked as not found, so mergeAndDelete
				// skips it later; for a normal load it is reported as an error.
				if (removeMissing)
				{
					markNotFound(AudioCacheService.this, filename);
				}
				else
				{
					if (filename != null)
					{
						if (filename.equals(loadingFile))
						{
							AudioCacheService.this.broadcastError();
							loadingFile = "";
						}
					}
				}
			}
			else if ("com.mivorio.dev889531.app1024753.AudioCacheLoader.broadcast.ERROR".equals(action))
			{
				String filename = intent.getStringExtra("com.mivorio.dev889531.app1024753.extra.FILENAME");
				boolean removeMissing = intent.getBooleanExtra("com.mivorio.dev889531.app1024753.extra.MERGE_AND_DELETE", false);
				// Errors during a merge load are dropped without any broadcast.
				if (!removeMissing)
				{
					if (filename != null)
					{
						if (filename.equals(loadingFile))
						{
							AudioCacheService.this.broadcastError();
							loadingFile = "";
						}
					}
				}
			}
		}
	}

	/**
	 * Handles AudioCacheUpdater results. KEY carries the uri and PATH the saved path of a download
	 * recorded into another cache file.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.mivorio.dev889531.app1024753.AudioCacheUpdater.broadcast.SAVED".equals(action))
			{
				String fromUri = intent.getStringExtra("com.mivorio.dev889531.app1024753.extra.KEY");
				if (fromUri != null && fromUri.length() > 0)
				{
					String toPath = intent.getStringExtra("com.mivorio.dev889531.app1024753.extra.PATH");

					boolean autoPlay = intent.getBooleanExtra("com.mivorio.dev889531.app1024753.extra.AUTOPLAY", false);
					// FileDownloaderReceiver removes AUTOPLAY from what it forwards when the
					// current map already fired autoplay, so playback starts only once.
					if (autoPlay)
					{
						PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev889531.app1024753.extra.AUTOPLAY_INTENT");
						if (autoplayIntent != null)
						{
							// A cancelled PendingIntent has no target left, so the exception is
							// ignored and playback is skipped.
							try
							{
								autoplayIntent.send();
							}
							catch (PendingIntent.CanceledException ex)
							{
							}
						}
					}

					// Only downloads counted by this service lower activeDownloads; any other uri
					// just gets a DOWNLOADED broadcast.
					if (isPending(fromUri))
					{
						if (pendingDownloads != null)
						{
							pendingDownloads.remove(fromUri);
							if (pendingDownloads.isEmpty())
							{
								pendingDownloads = null;
							}
						}
						AudioCacheService.this.broadcastDownloaded(fromUri, toPath);

						activeDownloads--;

						// Example: with two downloads active, the first result leaves 1 and the
						// notification stays, and the second gives 0, saves and removes the
						// notification with stopForeground(true).
						if (activeDownloads <= 0)
						{
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
					else
					{
						AudioCacheService.this.broadcastDownloaded(fromUri, toPath);
					}
				}
			}
			else if ("com.mivorio.dev889531.app1024753.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
			{
				String fromUri = intent.getStringExtra("com.mivorio.dev889531.app1024753.extra.KEY");

				// A cancelled update only settles the counters and sends no broadcast.
				if (fromUri != null && fromUri.length() > 0 && isPending(fromUri))
				{
					if (pendingDownloads != null)
					{
						pendingDownloads.remove(fromUri);
						if (pendingDownloads.isEmpty())
						{
							pendingDownloads = null;
						}
					}

					activeDownloads--;

					if (activeDownloads <= 0)
					{
						activeDownloads = 0;
						saveIfChanged();
						stopForeground(true);
					}
				}
			}
			else if ("com.mivorio.dev889531.app1024753.AudioCacheUpdater.broadcast.ERROR".equals(action))
			{
				String fromUri = intent.getStringExtra("com.mivorio.dev889531.app1024753.extra.KEY");

				// A failed update likewise only settles the counters, without an error broadcast.
				if (fromUri != null && fromUri.length() > 0 && isPending(fromUri))
				{
					if (pendingDownloads != null)
					{
						pendingDownloads.remove(fromUri);
						if (pendingDownloads.isEmpty())
						{
							pendingDownloads = null;
						}
					}

					activeDownloads--;

					if (activeDownloads <= 0)
					{
						activeDownloads = 0;
						saveIfChanged();
						stopForeground(true);
					}
				}
			}
		}
	}

	/**
	 * Applies downloader results to cacheMap, updates the progress notification and sends results
	 * for other cache files on to AudioCacheUpdater.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			boolean acceptItem = false;
			final String audioCacheFilename = intent.getStringExtra("com.mivorio.dev889531.app1024753.extra.AUDIO_CACHE_FILENAME");
			// True only when the download was tagged with the current file. Untagged or other-file
			// results are still applied when the current map has an entry for the uri.
			if (audioCacheFilename != null && audioCacheFilename.equals(currentFile))
			{
				// This broadcast is from the current file so continue
				acceptItem = true;
			}

			if ("com.mivorio.dev889531.app1024753.FileDownloader.broadcast.DOWNLOADING".equals(action))
			{
				String fromUri = intent.getStringExtra("com.mivorio.dev889531.app1024753.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0)
				{
					if (acceptItem || cacheMap.hasItem(fromUri))
					{
						String toPath = intent.getStringExtra("com.mivorio.dev889531.app1024753.extra.TO_PATH");
						cacheMap.setStatus(fromUri, CacheItem.CacheState.DOWNLOADING);
						// A download announced by the downloader is tracked even if startDownload
						// did not add it. activeDownloads is not raised here, and the clamp at
						// zero in the result handlers keeps it from going negative.
						addPending(fromUri);

						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("com.mivorio.dev889531.app1024753.AudioCache.broadcast.DOWNLOADING");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra("com.mivorio.dev889531.app1024753.extra.FROM_URI", fromUri);
						broadcastIntent.putExtra("com.mivorio.dev889531.app1024753.extra.TO_PATH", toPath);
						AudioCacheService.this.localBroadcastManager.sendBroadcast(broadcastIntent);
					}
				}
			}

			if ("com.mivorio.dev889531.app1024753.FileDownloader.broadcast.DOWNLOADED".equals(action))
			{
				String fromUri = intent.getStringExtra("com.mivorio.dev889531.app1024753.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0)
				{
					if (acceptItem || cacheMap.hasItem(fromUri))
					{
						String toPath = intent.getStringExtra("com.mivorio.dev889531.app1024753.extra.TO_PATH");
						// The entry becomes cached before its status changes, so STATUS_CHANGE
						// receivers already see the file as cached.
						cacheMap.setCached(fromUri, true);
						cacheMap.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);

						boolean autoPlay = intent.getBooleanExtra("com.mivorio.dev889531.app1024753.extra.AUTOPLAY", false);
						if (autoPlay)
						{
							PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev889531.app1024753.extra.AUTOPLAY_INTENT");
							if (autoplayIntent != null)
							{
								try
								{
									autoplayIntent.send();
								}
								catch (PendingIntent.CanceledException ex)
								{
								}
							}
						}

						// A download tagged with the current file counts as pending even if
						// pendingDownloads lacks it, so it still lowers activeDownloads.
						boolean pending = acceptItem;
						if (!pending)
						{
							pending = AudioCacheService.this.isPending(fromUri);
						}

						if (pending)
						{
							if (pendingDownloads != null)
							{
								pendingDownloads.remove(fromUri);
								if (pendingDownloads.isEmpty())
								{
									pendingDownloads = null;
								}
							}
							AudioCacheService.this.broadcastDownloaded(fromUri, toPath);

							activeDownloads--;

							if (activeDownloads <= 0)
							{
								activeDownloads = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
						else
						{
							AudioCacheService.this.broadcastDownloaded(fromUri, toPath);
						}
					}

					// This runs even when the branch above also updated the current map because it
					// had the uri; the other file is then updated as well.
					if (!acceptItem)
					{
						// The download belongs to another cache file, so the AudioCacheUpdater records it there
						String toPath = intent.getStringExtra("com.mivorio.dev889531.app1024753.extra.TO_PATH");
						if (audioCacheFilename != null && audioCacheFilename.length() > 0 && fromUri != null && fromUri.length() > 0 && toPath != null && toPath.length() > 0)
						{
							// Started as a foreground service so that it can be started from the
							// background on Android 8 and later.
							Intent startIntent = new Intent("com.mivorio.dev889531.app1024753.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
							if (intent != null)
							{
								// All the downloader's extras are copied, including AUTOPLAY and
								// AUTOPLAY_INTENT. This lets AudioCacheUpdaterReceiver fire
								// autoplay once the other file has been updated, unless the
								// branch above has already fired it for the current map.
								startIntent.putExtras(intent.getExtras());
								if (cacheMap.hasItem(fromUri))
								{
									startIntent.removeExtra("com.mivorio.dev889531.app1024753.extra.AUTOPLAY");
								}
							}

							// Set after putExtras so these values replace any extras of the same
							// name copied from the downloader broadcast.
							startIntent.putExtra("com.mivorio.dev889531.app1024753.extra.AUDIO_CACHE_FILENAME", audioCacheFilename);
							startIntent.putExtra("com.mivorio.dev889531.app1024753.extra.KEY", fromUri);
							startIntent.putExtra("com.mivorio.dev889531.app1024753.extra.PATH", toPath);
							ContextCompat.startForegroundService(AudioCacheService.this, startIntent);
						}
					}
				}
			}

			if ("com.mivorio.dev889531.app1024753.FileDownloader.broadcast.PROGRESS".equals(action))
			{
				String fromUri = intent.getStringExtra("com.mivorio.dev889531.app1024753.extra.FROM_URI");

				if (fromUri != null && fromUri.length() > 0)
				{
					if (acceptItem || cacheMap.hasItem(fromUri))
					{
						long progressBytes = intent.getLongExtra("com.mivorio.dev889531.app1024753.extra.PROGRESS_BYTES", 0);
						long totalBytes = intent.getLongExtra("com.mivorio.dev889531.app1024753.extra.TOTAL_BYTES", 0);

						String toPath = intent.getStringExtra("com.mivorio.dev889531.app1024753.extra.TO_PATH");
						String title = "";
						if (toPath != null)
						{
							// The title is the last path segment, split on '/' and then on '\\'.
							// Example: "/cache/a/b.mp3" gives "b.mp3", and a path with no
							// separator is used whole.
							int index = toPath.lastIndexOf('/');

							if (index < 0)
							{
								index = toPath.lastIndexOf('\\');
							}

							if (index >= 0)
							{
								title = toPath.substring(index + 1);
							}
							else
							{
								title = toPath;
							}
						}

						// Sizes are cast to int for setProgress(max, progress, indeterminate).
						// Example: 500 of 2000 bytes shows a bar one quarter full.
						Notification notification = getNotificationBuilder()
								.setContentText(title)
								.setProgress((int) totalBytes, (int) progressBytes, false)
								.build();

						// Reuses the startForeground id, so this updates the foreground
						// notification instead of adding a new one.
						notificationManager.notify(R.id.audio_download_notification, notification);
					}
				}
			}

			if ("com.mivorio.dev889531.app1024753.FileDownloader.broadcast.CANCELLED".equals(action))
			{
				String fromUri = intent.getStringExtra("com.mivorio.dev889531.app1024753.extra.FROM_URI");

				if (fromUri != null && fromUri.length() > 0)
				{
					if (acceptItem || cacheMap.hasItem(fromUri))
					{
						// The cancel reaches the UI only through the STATUS_CHANGE broadcast that
						// follows this status change.
						cacheMap.setStatus(fromUri, CacheItem.CacheState.CANCELLED);

						boolean pending = acceptItem;
						if (!pending)
						{
							pending = AudioCacheService.this.isPending(fromUri);
						}

						if (pending)
						{
							if (pendingDownloads != null)
							{
								pendingDownloads.remove(fromUri);
								if (pendingDownloads.isEmpty())
								{
									pendingDownloads = null;
								}
							}

							activeDownloads--;

							if (activeDownloads <= 0)
							{
								activeDownloads = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
				}
			}

			if ("com.mivorio.dev889531.app1024753.FileDownloader.broadcast.ERROR".equals(action))
			{
				String fromUri = intent.getStringExtra("com.mivorio.dev889531.app1024753.extra.FROM_URI");

				if (fromUri != null && fromUri.length() > 0)
				{
					if (acceptItem || cacheMap.hasItem(fromUri))
					{
						cacheMap.setStatus(fromUri, CacheItem.CacheState.ERROR);

						String error = intent.getStringExtra("com.mivorio.dev889531.app1024753.extra.ERROR_MESSAGE");
						// A non-empty downloader message is sent in the FILE extra of the ERROR
						// broadcast; without one, broadcastError sends an empty FILE.
						if (error != null && error.length() > 0)
						{
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.mivorio.dev889531.app1024753.AudioCache.broadcast.ERROR");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							broadcastIntent.putExtra("com.mivorio.dev889531.app1024753.extra.FILE", error);
							AudioCacheService.this.localBroadcastManager.sendBroadcast(broadcastIntent);
						}
						else
						{
							AudioCacheService.this.broadcastError();
						}

						boolean pending = acceptItem;
						if (!pending)
						{
							pending = AudioCacheService.this.isPending(fromUri);
						}

						// As with downloaded and cancelled results, a failure lowers the counter,
						// and at zero the map is saved and the service leaves the foreground.
						if (pending)
						{
							if (pendingDownloads != null)
							{
								pendingDownloads.remove(fromUri);
								if (pendingDownloads.isEmpty())
								{
									pendingDownloads = null;
								}
							}

							activeDownloads--;

							if (activeDownloads <= 0)
							{
								activeDownloads = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
				}
			}
		}
	}
}

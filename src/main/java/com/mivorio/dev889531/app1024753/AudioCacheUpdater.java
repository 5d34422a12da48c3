/*
 * Handles SET_DOWNLOADED on a worker thread as a foreground service. It takes the map registered
 * for AUDIO_CACHE_FILENAME, else loads that file, else starts an empty map, then marks KEY cached
 * and DOWNLOADED with the file name from PATH and saves the map with AudioCacheSaver.save. The
 * result broadcast ends in SAVED or ERROR.
 */
package com.mivorio.dev889531.app1024753;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

// Records a finished download in a cache file other than the service's current one
public class AudioCacheUpdater extends IntentService
{
	public AudioCacheUpdater()
	{
		super("AudioCacheUpdater");
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		startForeground(R.id.audio_cache_notification, AudioCacheSaver.buildNotification(this));
	}

	@Override
	public void onDestroy()
	{
		stopForeground(true);
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (!"com.mivorio.dev889531.app1024753.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction()))
		{
			// Other actions are dropped without any broadcast.
			return;
		}
		String filename = intent.getStringExtra("com.mivorio.dev889531.app1024753.extra.AUDIO_CACHE_FILENAME");
		String key = intent.getStringExtra("com.mivorio.dev889531.app1024753.extra.KEY");
		String path = intent.getStringExtra("com.mivorio.dev889531.app1024753.extra.PATH");
		String result = "SAVED";
		if (filename == null || filename.length() == 0 || key == null || path == null)
		{
			result = "ERROR";
		}
		else
		{
			try
			{
				// The registered map if that file is in memory, else the file's, else a new one
				AudioCacheMap map = AudioCacheService.findMap(filename);
				if (map == null)
				{
					map = AudioCacheLoader.load(this, filename);
				}
				if (map == null)
				{
					map = new AudioCacheMap(null);
				}
				map.setCached(key, true);
				// Only the last path segment is kept, because getPath resolves names against the
				// cache directory: "/.../audio_cache/1f3a.mp3" is stored as "1f3a.mp3".
				map.setFilename(key, new File(path).getName());
				// On a registered map this also reaches its status listener, if one is set.
				map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
				AudioCacheSaver.save(this, filename, map);
			}
			catch (IOException e)
			{
				result = "ERROR";
			}
		}

		Intent broadcast = new Intent("com.mivorio.dev889531.app1024753.AudioCacheUpdater.broadcast." + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// The broadcast carries every extra of the request, so the receiver sees the key and path
		// it asked about.
		broadcast.putExtras(intent);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}

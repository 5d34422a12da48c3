/*
 * Persists a registered cache map on a worker thread while running as a foreground service.
 * onHandleIntent looks up the map that AudioCacheService registered under the FILENAME extra,
 * calls save, and broadcasts an action ending in SAVED, CANCELLED or ERROR, with the file name.
 * save and buildNotification are also used by AudioCacheUpdater.
 */
package com.mivorio.dev889531.app1024753;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

// Writes the cache map registered under FILENAME to that private file
public class AudioCacheSaver extends IntentService
{
	public AudioCacheSaver()
	{
		super("AudioCacheSaver");
	}

	// The notification of the foreground cache workers, on the channel the AudioCacheService creates
	static Notification buildNotification(Context context)
	{
		return new NotificationCompat.Builder(context, "audio_cache")
			.setContentTitle(context.getString(R.string.status_updating_cache))
			.setCategory(Notification.CATEGORY_SERVICE)
			.setSmallIcon(android.R.drawable.stat_notify_sync)
			.setOnlyAlertOnce(true)
			.setShowWhen(false)
			.build();
	}

	// Writes the map to a temporary file first, so an interrupted save leaves the old file intact
	static void save(Context context, String filename, AudioCacheMap map) throws IOException
	{
		File temp = context.getFileStreamPath(filename + ".tmp");
		FileOutputStream out = context.openFileOutput(filename + ".tmp", Context.MODE_PRIVATE);
		try
		{
			map.writeTo(out);
		}
		finally
		{
			out.close();
		}
		// When the rename fails, the temporary file is removed and the IOException makes
		// onHandleIntent report ERROR.
		if (!temp.renameTo(context.getFileStreamPath(filename)))
		{
			temp.delete();
			throw new IOException("Unable to write " + filename);
		}
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		// Started with startForegroundService, so it must go foreground at once
		startForeground(R.id.audio_cache_notification, buildNotification(this));
	}

	@Override
	public void onDestroy()
	{
		// Removes the foreground notification once the queue of intents is done.
		stopForeground(true);
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		String filename = intent.getStringExtra("com.mivorio.dev889531.app1024753.extra.FILENAME");
		AudioCacheMap map = AudioCacheService.findMap(filename);
		String result = "SAVED";
		if (filename == null || filename.length() == 0)
		{
			result = "ERROR";
		}
		else if (map == null)
		{
			// Nothing is registered under the name, so there is nothing to save
			result = "CANCELLED";
		}
		else
		{
			try
			{
				save(this, filename, map);
			}
			catch (IOException e)
			{
				result = "ERROR";
			}
		}

		Intent broadcast = new Intent("com.mivorio.dev889531.app1024753.AudioCacheSaver.broadcast." + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.mivorio.dev889531.app1024753.extra.FILENAME", filename);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}

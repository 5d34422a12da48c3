/*
 * Loads one cache file on a worker thread and reports the outcome by local broadcast.
 * onHandleIntent reads the FILENAME extra, calls load, and on success hands the map to
 * AudioCacheService.registerMap. The broadcast action ends in LOADED, FILE_NOT_FOUND or ERROR and
 * echoes the file name and the MERGE_AND_DELETE flag for the receiver. load is also called
 * directly by AudioCacheUpdater.
 */
package com.mivorio.dev889531.app1024753;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

// Reads the private cache file FILENAME and registers its map under that name
public class AudioCacheLoader extends IntentService
{
	public AudioCacheLoader()
	{
		super("AudioCacheLoader");
	}

	// Returns the map stored in the private file, or null when there is no such file
	static AudioCacheMap load(Context context, String filename) throws IOException
	{
		File file = context.getFileStreamPath(filename);
		if (!file.exists())
		{
			return null;
		}
		FileInputStream in = new FileInputStream(file);
		try
		{
			// The map is built without a delete listener.
			return AudioCacheMap.readFrom(in, null);
		}
		finally
		{
			in.close();
		}
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		String filename = intent.getStringExtra("com.mivorio.dev889531.app1024753.extra.FILENAME");
		String result = "LOADED";
		// A missing or empty name is reported as ERROR without touching the disk.
		if (filename == null || filename.length() == 0)
		{
			result = "ERROR";
		}
		else
		{
			try
			{
				AudioCacheMap map = load(this, filename);
				if (map == null)
				{
					result = "FILE_NOT_FOUND";
				}
				else
				{
					AudioCacheService.registerMap(filename, map);
				}
			}
			catch (IOException e)
			{
				result = "ERROR";
			}
		}

		Intent broadcast = new Intent("com.mivorio.dev889531.app1024753.AudioCacheLoader.broadcast." + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.mivorio.dev889531.app1024753.extra.FILENAME", filename);
		broadcast.putExtra("com.mivorio.dev889531.app1024753.extra.MERGE_AND_DELETE", intent.getBooleanExtra("com.mivorio.dev889531.app1024753.extra.MERGE_AND_DELETE", false));
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}

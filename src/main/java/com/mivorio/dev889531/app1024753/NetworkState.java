/*
 * Static checks for an active, connected network and for mounted external storage. The network
 * check needs init, while the storage check does not.
 */
package com.mivorio.dev889531.app1024753;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

// Answers whether the network and the external storage can be used. init must be called with a
// Context first; until then no network is reported.
public final class NetworkState
{
	private static Context context;

	private NetworkState()
	{
	}

	public static void init(Context c)
	{
		// Only the application context is kept, so passing an Activity does not keep it alive in
		// this static field.
		context = c.getApplicationContext();
	}

	public static boolean isAvailable()
	{
		if (context == null)
		{
			return false;
		}
		ConnectivityManager manager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager != null ? manager.getActiveNetworkInfo() : null;
		return info != null && info.isConnected();
	}

	public static boolean isStorageAvailable()
	{
		// MEDIA_MOUNTED excludes read-only mounts, which count as unavailable.
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
}

/*
 * Lists what a bound client may do with the cache service: change an entry's state, cached flag or
 * playback progress, start or cancel a download, delete a cached file, look up entries and paths,
 * and switch to another cache file.
 */
package com.mivorio.dev889531.app1024753;

import android.app.PendingIntent;

// The operations that bound clients use on the AudioCacheService
public interface AudioCacheApi
{
	void setStatus(String uri, CacheItem.CacheState state);

	boolean deleteCached(String uri);

	boolean startDownload(String uri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

	void cancelDownload(String uri);

	String getCachePath(String uriOrFileName);

	boolean isCached(String uri);

	// True when the cache has an entry for the uri, whatever its state
	boolean isDownloaded(String uri);

	CacheItem getItem(String uri);

	void setCached(String uri, boolean cached);

	void setProgress(String uri, int positionMs);

	void switchFile(String filename);
}

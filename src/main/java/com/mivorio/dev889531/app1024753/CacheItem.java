/*
 * Holds the cached state of one audio entry: whether a downloaded file exists, its file name, a
 * transfer or playback state and a saved position. empty() hands out one shared blank instance.
 */
package com.mivorio.dev889531.app1024753;

// One entry of the audio cache
public class CacheItem
{
	public enum CacheState { NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, STOPPED, STREAMING, PLAYING, PAUSED }

	// Shared by every lookup that finds no entry, so it must not be changed
	private static final CacheItem EMPTY = new CacheItem();

	public boolean cached;				// the file is downloaded and registered
	public String path = "";			// file name of the cached copy inside AudioCacheMap.getDirectory()
	public CacheState state = CacheState.NONE;
	public int progress;				// stored playback position in ms

	public static CacheItem empty()
	{
		return EMPTY;
	}
}

/*
 * Callback with a single method, given the key and the new CacheState of the changed item.
 */
package com.mivorio.dev889531.app1024753;

// Receives the status changes of the items of an AudioCacheMap
public interface StatusListener
{
	void onStatusChanged(String key, CacheItem.CacheState status);
}

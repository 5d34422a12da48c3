/*
 * Holds, per uri and in insertion order, whether the file is cached, its file name in the cache
 * directory, its download state and its playback progress. Loaders build it with readFrom, savers
 * persist it with writeTo as one JSON object keyed by uri, and merge folds one file's map into
 * another. Writers such as setStatus create the entry on first use, while readers return defaults
 * for unknown uris.
 */
package com.mivorio.dev889531.app1024753;

import android.os.Environment;
import android.webkit.URLUtil;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

// The uri to CacheItem map of one cache file. It is shared between the service and its worker
// services, so every access is synchronized.
public class AudioCacheMap
{
	public interface DeleteListener
	{
		// error is true when the file could not be deleted
		void onDeleteResult(String toPath, String fromUri, boolean error);
	}

	/**
	 * A shared map with no delete listener.
	 */
	public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

	StatusListener statusListener;
	DeleteListener deleteListener;
	private final Map<String, CacheItem> items = new LinkedHashMap<String, CacheItem>();

	public AudioCacheMap(DeleteListener listener)
	{
		deleteListener = listener;
	}

	// Returns the entry of the uri, creating it if absent
	private CacheItem entry(String uri)
	{
		// Every caller holds this map's lock, since the LinkedHashMap is not thread safe.
		CacheItem item = items.get(uri);
		if (item == null)
		{
			item = new CacheItem();
			items.put(uri, item);
		}
		return item;
	}

	void setStatus(String uri, CacheItem.CacheState s)
	{
		synchronized (this)
		{
			entry(uri).state = s;
		}
		// The listener is called outside the lock, as it may broadcast
		StatusListener listener = statusListener;
		// The field is read once into a local, so the null check and the call use the same
		// listener even if the field changes in between.
		if (listener != null)
		{
			listener.onStatusChanged(uri, s);
		}
	}

	synchronized CacheItem.CacheState getStatus(String uri)
	{
		CacheItem item = items.get(uri);
		return item != null ? item.state : CacheItem.CacheState.NONE;
	}

	synchronized boolean isCached(String uri)
	{
		CacheItem item = items.get(uri);
		return item != null && item.cached;
	}

	synchronized void setCached(String uri, boolean c)
	{
		entry(uri).cached = c;
	}

	synchronized boolean hasItem(String uri)
	{
		return items.containsKey(uri);
	}

	/**
	 * An unknown uri gives CacheItem.empty() instead of null, so callers can read its fields
	 * directly.
	 */
	synchronized CacheItem getItem(String uri)
	{
		CacheItem item = items.get(uri);
		return item != null ? item : CacheItem.empty();
	}

	synchronized void setProgress(String uri, int ms)
	{
		entry(uri).progress = ms;
	}

	String getDirectory()
	{
		return Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/data/com.mivorio.dev889531.app1024753/files/audio_cache";
	}

	// A name unique to the uri: the hex hash of the uri plus the extension guessed from it
	String createFilename(String uri)
	{
		String guessed = URLUtil.guessFileName(uri, null, null);
		int dot = guessed.lastIndexOf('.');
		return Integer.toHexString(uri.hashCode()) + (dot >= 0 ? guessed.substring(dot) : "");
	}

	synchronized void setFilename(String uri, String filename)
	{
		entry(uri).path = filename;
	}

	// The full path of a known uri's file, of an absolute path or of a file name in the directory
	synchronized String getPath(String uriOrFileName)
	{
		if (uriOrFileName == null || uriOrFileName.length() == 0)
		{
			return "";
		}
		CacheItem item = items.get(uriOrFileName);
		if (item != null)
		{
			// A known uri whose path is still empty gives "" rather than the bare directory.
			return item.path.length() > 0 ? getDirectory() + "/" + item.path : "";
		}
		// Example: "/sdcard/x.mp3" is returned as it is, while "ab12.mp3" becomes the cache
		// directory plus "/ab12.mp3".
		if (uriOrFileName.startsWith("/"))
		{
			return uriOrFileName;
		}
		return getDirectory() + "/" + uriOrFileName;
	}

	// Takes over the entries of other that are absent here or cached only there. A uri cached in
	// both under different files keeps this map's file; the other file is deleted.
	void merge(AudioCacheMap other)
	{
		Map<String, CacheItem> others;
		// The other map's entries are copied under its lock, and each entry is then handled under
		// this map's lock alone, so the two locks are never held together.
		synchronized (other)
		{
			others = new LinkedHashMap<String, CacheItem>(other.items);
		}
		for (Map.Entry<String, CacheItem> e : others.entrySet())
		{
			String uri = e.getKey();
			CacheItem theirs = e.getValue();
			String otherPath = null;
			synchronized (this)
			{
				CacheItem mine = items.get(uri);
				// Example: if this map has the uri uncached and the other has it cached, the
				// other's item replaces it. If both are cached, under "a.mp3" here and "b.mp3"
				// there, this map keeps "a.mp3" and b.mp3 is deleted.
				if (mine == null || (!mine.cached && theirs.cached))
				{
					items.put(uri, theirs);
				}
				else if (mine.cached && theirs.cached && !mine.path.equals(theirs.path))
				{
					otherPath = getDirectory() + "/" + theirs.path;
				}
			}
			// The file is deleted and reported after the lock is released.
			if (otherPath != null)
			{
				boolean deleted = new File(otherPath).delete();
				DeleteListener listener = deleteListener;
				if (listener != null)
				{
					listener.onDeleteResult(otherPath, uri, !deleted);
				}
			}
		}
	}

	void writeTo(OutputStream out) throws IOException
	{
		// Each entry becomes an object with cached, path, state and progress under its uri key,
		// with the state stored by enum name. The JSON is built under the lock; the bytes are
		// written after the lock is released.
		JSONObject json = new JSONObject();
		try
		{
			synchronized (this)
			{
				for (Map.Entry<String, CacheItem> e : items.entrySet())
				{
					CacheItem item = e.getValue();
					JSONObject o = new JSONObject();
					o.put("cached", item.cached);
					o.put("path", item.path);
					o.put("state", item.state.name());
					o.put("progress", item.progress);
					json.put(e.getKey(), o);
				}
			}
		}
		catch (JSONException e)
		{
			throw new IOException(e);
		}
		out.write(json.toString().getBytes("UTF-8"));
		out.flush();
	}

	static AudioCacheMap readFrom(InputStream in, DeleteListener l) throws IOException
	{
		// Reads the whole stream before parsing. Missing fields default to false, "", NONE and 0,
		// while malformed JSON or a state name the enum lacks becomes an IOException.
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int n;
		while ((n = in.read(buffer)) > 0)
		{
			bytes.write(buffer, 0, n);
		}
		AudioCacheMap map = new AudioCacheMap(l);
		try
		{
			JSONObject json = new JSONObject(bytes.toString("UTF-8"));
			for (Iterator<String> keys = json.keys(); keys.hasNext(); )
			{
				String uri = keys.next();
				JSONObject o = json.getJSONObject(uri);
				CacheItem item = new CacheItem();
				item.cached = o.optBoolean("cached");
				item.path = o.optString("path");
				item.state = CacheItem.CacheState.valueOf(o.optString("state", "NONE"));
				item.progress = o.optInt("progress");
				map.items.put(uri, item);
			}
		}
		catch (JSONException | IllegalArgumentException e)
		{
			throw new IOException(e);
		}
		return map;
	}
}

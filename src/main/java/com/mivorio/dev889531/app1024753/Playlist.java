/*
 * Keeps an ordered list of AudioItems with a cursor that previous() and next() move under the
 * shuffle and repeat modes, plus template metadata that is carried along but not used by this
 * class's own logic. PlaylistExpander builds a Playlist either straight from a screen's string
 * arrays or by fetching .pls/.m3u entries and parsing them into stream items; build() returns a
 * playlist only if nothing failed and nothing was cancelled. PlaylistLoader round-trips a Playlist
 * through a JSON file in app storage, writing a temporary file first and renaming it into place.
 * Both helpers keep a volatile LoaderState that other threads poll, and their long loops check for
 * CANCELLED between steps.
 */
package com.mivorio.dev889531.app1024753;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Random;

/**
 * An ordered list of AudioItems with a current index and shuffle/repeat modes. The id names the
 * activity that owns the list; two playlists "match" when they come from the same owner.
 */
public class Playlist
{
    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum LoadMode { AUTOMATIC }

    public enum TrackAdvance { MANUAL, AUTOMATIC }

    /**
     * Created lazily by ensureInitialized and shared by every playlist; next() calls
     * ensureInitialized before drawing from it, so shuffle works even if nothing initialized it
     * earlier.
     */
    private static Random random;

    /** Application context for asset playlists expanded by a manager, which gives no context. */
    private static Context appContext;

    public String id;
    public String title;
    public String folder;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public LoadMode loadMode = LoadMode.AUTOMATIC;
    /**
     * playerState, currentPosition and loadMode are not written by PlaylistLoader.save, so a
     * reloaded playlist comes back with Stopped, 0 and AUTOMATIC.
     */
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;
    public int currentPosition;

    // Template metadata the playlist managers carry over from one playlist to its expansion
    public String description;
    public String author;
    public String imageUrl;
    public int flags;
    public String artist;
    public String artwork;
    public String album;
    public String genre;
    public String baseUrl;
    public String titleFormat;
    public String fileExtension;
    public String mediaType;
    public String trackPrefix;
    public String titleSuffix;
    public String link;
    public String type;
    public String tag;

    /**
     * Package-private so the nested builders can fill it directly before setting the current
     * index.
     */
    final List<AudioItem> items = new ArrayList<AudioItem>();
    /**
     * Either -1 (no current track) or a valid index: setCurrentIndex maps anything out of range to
     * -1, and previous() and next() only move it inside 0..size()-1.
     */
    private int currentIndex = -1;

    /**
     * Synchronized so two threads calling it at the same moment still create a single Random.
     */
    public static synchronized void ensureInitialized()
    {
        if (random == null)
        {
            random = new Random();
        }
    }

    public int size()
    {
        return items.size();
    }

    public boolean isValidIndex(int i)
    {
        return i >= 0 && i < items.size();
    }

    /**
     * Returns null for any out-of-range index, including -1, so getCurrentItem and getUri yield
     * null when there is no current track.
     */
    public AudioItem getItem(int i)
    {
        return isValidIndex(i) ? items.get(i) : null;
    }

    public int getCurrentIndex()
    {
        return currentIndex;
    }

    public void setCurrentIndex(int i)
    {
        // Example: with 3 items, setCurrentIndex(2) keeps 2, while setCurrentIndex(5) or
        // setCurrentIndex(-7) both store -1.
        currentIndex = isValidIndex(i) ? i : -1;
    }

    public AudioItem getCurrentItem()
    {
        return getItem(currentIndex);
    }

    public boolean isCurrentIndex(int i)
    {
        return i == getCurrentIndex();
    }

    public String getUri(int i)
    {
        AudioItem item = getItem(i);
        return item != null ? item.uri : null;
    }

    /**
     * Returns the first item that AudioItem.areSame matches, or -1 when none does.
     */
    public int indexOf(AudioItem item)
    {
        for (int i = 0; i < items.size(); i++)
        {
            if (AudioItem.areSame(items.get(i), item))
            {
                return i;
            }
        }
        return -1;
    }

    /**
     * Exact string comparison on the uri; a null uri never matches, and with duplicate URIs the
     * first index wins.
     */
    public int indexOfUri(String uri)
    {
        for (int i = 0; i < items.size(); i++)
        {
            if (uri != null && uri.equals(items.get(i).uri))
            {
                return i;
            }
        }
        return -1;
    }

    /** Moves to the previous track (wrapping when repeating all); false when there is none. */
    public boolean previous()
    {
        // Shuffle mode is ignored here; only ALL_TRACKS wraps from the first track (or from no
        // current track, -1) to the last one.
        if (items.isEmpty())
        {
            return false;
        }
        if (currentIndex > 0)
        {
            currentIndex--;
            return true;
        }
        if (repeatMode == RepeatMode.ALL_TRACKS)
        {
            currentIndex = items.size() - 1;
            return true;
        }
        return false;
    }

    /** Moves to the next track by the shuffle and repeat modes; false at the end of the list. */
    public boolean next(TrackAdvance advance)
    {
        int n = items.size();
        if (n == 0)
        {
            return false;
        }
        // Repeat-one holds the track only for automatic advance; a manual skip still moves on
        // through the rules below.
        if (repeatMode == RepeatMode.ONE_TRACK && advance == TrackAdvance.AUTOMATIC && isValidIndex(currentIndex))
        {
            return true;
        }
        // A one-item list skips shuffle and takes the sequential path, so it can still report the
        // end of the list.
        if (shuffleMode == ShuffleMode.SHUFFLE && n > 1)
        {
            ensureInitialized();
            if (!isValidIndex(currentIndex))
            {
                // With no current track, any of the n items may be picked.
                currentIndex = random.nextInt(n);
                return true;
            }
            // Draws from n-1 values and shifts those at or above the current index up by one, so
            // the current track is never repeated. Example: n=5, currentIndex=2, nextInt(4) gives
            // 0..3; 0 and 1 stay, 2 becomes 3, 3 becomes 4.
            int i = random.nextInt(n - 1);
            currentIndex = i >= currentIndex ? i + 1 : i;
            return true;
        }
        // From -1 this moves to the first item.
        if (currentIndex + 1 < n)
        {
            currentIndex++;
            return true;
        }
        if (repeatMode == RepeatMode.ALL_TRACKS)
        {
            currentIndex = 0;
            return true;
        }
        // At the end without repeat-all the index stays on the last track.
        return false;
    }

    public boolean matches(Playlist other)
    {
        // A null id never matches, not even another playlist whose id is also null.
        return other != null && id != null && id.equals(other.id);
    }

    /** True if any entry is a playlist file, which must be fetched and expanded before playing. */
    public static boolean isExpandable(Context c, int typesArrayRes, int filesArrayRes)
    {
        Resources res = c.getResources();
        String[] types = res.getStringArray(typesArrayRes);
        String[] files = res.getStringArray(filesArrayRes);
        // Walks to the longer of the two arrays; missing entries read as "", so a PLAYLIST type
        // with no file still counts as expandable.
        for (int i = 0; i < Math.max(types.length, files.length); i++)
        {
            if (isPlaylistEntry(at(files, i), at(types, i)))
            {
                return true;
            }
        }
        return false;
    }

    static boolean isPlaylistEntry(String file, String type)
    {
        // Locale.US keeps lowercasing independent of the device locale, so ".M3U" matches ".m3u"
        // everywhere.
        String name = file.toLowerCase(Locale.US);
        int query = name.indexOf('?');
        if (query >= 0)
        {
            name = name.substring(0, query);
        }
        return AudioItem.TrackType.fromName(type) == AudioItem.TrackType.PLAYLIST
            || name.endsWith(".pls") || name.endsWith(".m3u") || name.endsWith(".m3u8");
    }

    private static String at(String[] values, int i)
    {
        // Yields "" for a null array, an index past its end or a null element, so callers never
        // get null from it.
        return values != null && i < values.length && values[i] != null ? values[i] : "";
    }

    static AudioItem newItem(String title, String uri, String description, AudioItem.TrackType type)
    {
        AudioItem item = new AudioItem();
        item.title = title;
        item.uri = uri;
        item.description = description;
        item.type = type;
        return item;
    }

    /**
     * Builds a playlist from a screen's four track arrays (files, titles, descriptions, types).
     * fromResources takes the entries as they are; expand replaces each playlist entry (.pls,
     * .m3u, .m3u8 over HTTP, or from the assets when not a URL) by the streams it names. cancel()
     * may come from the main thread while expand runs on a manager's worker thread.
     */
    public static class PlaylistExpander
    {
        /**
         * Applied to both the connect and the read timeout of each playlist fetch.
         */
        private static final int TIMEOUT_MILLISECS = 15000;

        public String path;
        public LoadMode loadMode = LoadMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String id;
        public String title;
        public int currentIndex = -1;
        public int currentPosition;

        public String description;
        public String author;
        public String imageUrl;
        public int flags;
        public String artist;
        public String artwork;
        public String album;
        public String genre;
        public String baseUrl;
        public String titleFormat;
        public String fileExtension;
        public String mediaType;
        public String trackPrefix;
        public String titleSuffix;
        public String link;
        public String type;
        public String tag;

        /**
         * Filled by fromResources or expand and copied into the Playlist by build().
         */
        private final List<AudioItem> items = new ArrayList<AudioItem>();
        /**
         * Volatile because cancel() writes it from another thread while expand reads it in its
         * loops.
         */
        private volatile PlaylistLoader.LoaderState state = PlaylistLoader.LoaderState.PENDING;
        /**
         * Published while a fetch is open so cancel() can disconnect it and unblock the worker's
         * read.
         */
        private volatile HttpURLConnection connection;

        public PlaylistExpander(Context c)
        {
            // Keeps the application context rather than the caller's, since the field is static
            // and outlives any one screen; this constructor leaves id and title null, so the built
            // playlist never matches another.
            appContext = c.getApplicationContext();
        }

        public PlaylistExpander(String id, String title)
        {
            this.id = id;
            this.title = title;
        }

        /**
         * Missing titles, descriptions or types read as ""; this does not change state, so build()
         * after it sees PENDING and returns the playlist.
         */
        public PlaylistExpander fromResources(Context c, int filesRes, int titlesRes, int descriptionsRes, int typesRes)
        {
            Resources res = c.getResources();
            String[] files = res.getStringArray(filesRes);
            String[] titles = res.getStringArray(titlesRes);
            String[] descriptions = res.getStringArray(descriptionsRes);
            String[] types = res.getStringArray(typesRes);
            for (int i = 0; i < files.length; i++)
            {
                items.add(newItem(at(titles, i), files[i], at(descriptions, i), AudioItem.TrackType.fromName(at(types, i))));
            }
            return this;
        }

        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types)
        {
            if (isCancelled())
            {
                return this;
            }
            // State moves PENDING to RUNNING, then to FINISHED or FAILED, unless cancel() has set
            // CANCELLED in between.
            state = PlaylistLoader.LoaderState.RUNNING;
            try
            {
                for (int i = 0; i < files.length && !isCancelled(); i++)
                {
                    // Ordinary entries are kept as they are, with their declared type.
                    if (!isPlaylistEntry(files[i], at(types, i)))
                    {
                        items.add(newItem(at(titles, i), files[i], at(descriptions, i), AudioItem.TrackType.fromName(at(types, i))));
                        continue;
                    }
                    // Every stream named by a playlist file inherits that entry's title and
                    // description and is typed STREAM.
                    List<String> streams = parse(files[i], fetch(files[i]));
                    if (streams.isEmpty())
                    {
                        // An empty playlist file fails the whole expansion, so build() returns
                        // null rather than a list missing that entry.
                        throw new IOException("No streams in " + files[i]);
                    }
                    for (String uri : streams)
                    {
                        items.add(newItem(at(titles, i), uri, at(descriptions, i), AudioItem.TrackType.STREAM));
                    }
                }
            }
            // cancel() disconnects from another thread, which some HttpURLConnections report unchecked
            catch (IOException | RuntimeException e)
            {
                // After cancel(), the disconnect makes errors expected, so nothing is logged and
                // the state stays CANCELLED.
                if (!isCancelled())
                {
                    e.printStackTrace();
                    state = PlaylistLoader.LoaderState.FAILED;
                }
            }
            // Only a run still marked RUNNING becomes FINISHED; FAILED and CANCELLED are left as
            // they are.
            if (state == PlaylistLoader.LoaderState.RUNNING)
            {
                state = PlaylistLoader.LoaderState.FINISHED;
            }
            return this;
        }

        private List<String> fetch(String location) throws IOException
        {
            InputStream in;
            String lower = location.toLowerCase(Locale.US);
            // Only http and https locations are fetched over the network; anything else is read
            // from the assets.
            if (lower.startsWith("http://") || lower.startsWith("https://"))
            {
                HttpURLConnection c = (HttpURLConnection) new URL(location).openConnection();
                c.setConnectTimeout(TIMEOUT_MILLISECS);
                c.setReadTimeout(TIMEOUT_MILLISECS);
                // The connection is stored before the cancellation check, so a cancel() arriving
                // after this point can disconnect it and one arriving before it is caught by the
                // check.
                connection = c;
                if (isCancelled())
                {
                    throw new IOException("Cancelled");
                }
                int code = c.getResponseCode();
                // Any non-2xx code fails; for example 404 / 100 is 4 and 301 / 100 is 3, so
                // redirects that were not followed are errors too.
                if (code / 100 != 2)
                {
                    c.disconnect();
                    throw new IOException("HTTP " + code + " for " + location);
                }
                in = c.getInputStream();
            }
            else if (appContext != null)
            {
                in = appContext.getAssets().open(path != null ? path + "/" + location : location);
            }
            else
            {
                throw new IOException("No context to open asset " + location);
            }
            List<String> lines = new ArrayList<String>();
            // The file is read as UTF-8.
            BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
            try
            {
                // Reading stops early on cancellation; each line is trimmed, so parse never sees
                // surrounding whitespace.
                for (String line = reader.readLine(); line != null && !isCancelled(); line = reader.readLine())
                {
                    lines.add(line.trim());
                }
            }
            finally
            {
                reader.close();
                // Cleared once reading ends so a later cancel() does not disconnect a finished
                // connection.
                connection = null;
            }
            return lines;
        }

        /** .pls: the FileN= values; .m3u/.m3u8: every line that is not empty or a # comment. */
        private static List<String> parse(String location, List<String> lines)
        {
            // A file counts as .pls when its location contains ".pls" anywhere or its first line
            // is "[playlist]" in any case.
            boolean pls = location.toLowerCase(Locale.US).contains(".pls")
                || (!lines.isEmpty() && "[playlist]".equalsIgnoreCase(lines.get(0)));
            List<String> streams = new ArrayList<String>();
            for (String line : lines)
            {
                if (pls)
                {
                    int eq = line.indexOf('=');
                    if (eq > 4 && line.substring(0, 4).equalsIgnoreCase("file") && eq + 1 < line.length())
                    {
                        streams.add(line.substring(eq + 1).trim());
                    }
                }
                else if (line.length() > 0 && !line.startsWith("#"))
                {
                    streams.add(line);
                }
            }
            return streams;
        }

        /** The playlist, or null when a playlist entry could not be fetched or the expand was cancelled. */
        public Playlist build()
        {
            // A builder that only ran fromResources is still PENDING and therefore builds
            // normally.
            if (state == PlaylistLoader.LoaderState.FAILED || isCancelled())
            {
                return null;
            }
            Playlist p = new Playlist();
            p.id = id;
            p.title = title;
            p.folder = path;
            p.loadMode = loadMode;
            p.shuffleMode = shuffleMode;
            p.repeatMode = repeatMode;
            // Items must be added before setCurrentIndex, which would otherwise reject the index
            // as out of range and store -1.
            p.items.addAll(items);
            p.setCurrentIndex(currentIndex);
            p.currentPosition = currentPosition;
            p.description = description;
            p.author = author;
            p.imageUrl = imageUrl;
            p.flags = flags;
            p.artist = artist;
            p.artwork = artwork;
            p.album = album;
            p.genre = genre;
            p.baseUrl = baseUrl;
            p.titleFormat = titleFormat;
            p.fileExtension = fileExtension;
            p.mediaType = mediaType;
            p.trackPrefix = trackPrefix;
            p.titleSuffix = titleSuffix;
            p.link = link;
            p.type = type;
            p.tag = tag;
            return p;
        }

        public void cancel()
        {
            // The state is set before disconnecting so that when the worker's read fails, expand
            // already sees CANCELLED.
            state = PlaylistLoader.LoaderState.CANCELLED;
            // Read once into a local because the worker thread may set the field to null at any
            // moment.
            HttpURLConnection c = connection;
            if (c != null)
            {
                c.disconnect();
            }
        }

        public boolean isCancelled()
        {
            return state == PlaylistLoader.LoaderState.CANCELLED;
        }

        public boolean isPending()
        {
            return state == PlaylistLoader.LoaderState.PENDING;
        }

        public boolean isRunning()
        {
            return state == PlaylistLoader.LoaderState.RUNNING;
        }
    }

    /**
     * Saves a playlist as JSON in the app's files and loads it back. lastModified is the save
     * time stored in the file; the managers measure a loaded playlist's age from it.
     */
    public static class PlaylistLoader
    {
        /**
         * Shared by both helpers; CANCELLED is only ever written from outside their work methods.
         */
        public enum LoaderState { PENDING, RUNNING, FINISHED, FAILED, CANCELLED }

        /**
         * Public and volatile so another thread can poll progress or mark the loader CANCELLED.
         */
        public volatile LoaderState state = LoaderState.PENDING;
        /**
         * Save time in milliseconds since the epoch, set by save and read back by load.
         */
        public long lastModified;
        private Playlist playlist;

        public PlaylistLoader()
        {
        }

        public PlaylistLoader(Playlist toSave)
        {
            playlist = toSave;
        }

        public void load(Context c, String filename) throws IOException
        {
            if (isCancelled())
            {
                return;
            }
            state = LoaderState.RUNNING;
            StringBuilder text = new StringBuilder();
            BufferedReader reader;
            try
            {
                // Failing to open the file, for example because it does not exist yet, marks
                // FAILED and passes the exception on.
                reader = new BufferedReader(new InputStreamReader(c.openFileInput(filename), "UTF-8"));
            }
            catch (IOException e)
            {
                state = LoaderState.FAILED;
                throw e;
            }
            try
            {
                char[] buffer = new char[4096];
                // Reads in 4096-char chunks and stops early if the loader is marked cancelled.
                for (int n = reader.read(buffer); n >= 0 && !isCancelled(); n = reader.read(buffer))
                {
                    text.append(buffer, 0, n);
                }
            }
            finally
            {
                reader.close();
            }
            // A cancelled load ends here, with no playlist and the state still CANCELLED.
            if (isCancelled())
            {
                return;
            }
            try
            {
                JSONObject json = new JSONObject(text.toString());
                Playlist p = new Playlist();
                // A null default turns keys that are absent from the file back into null fields.
                p.id = json.optString("id", null);
                p.title = json.optString("title", null);
                p.folder = json.optString("folder", null);
                // An unknown mode name makes valueOf throw IllegalArgumentException, which the
                // catch below turns into FAILED.
                p.shuffleMode = ShuffleMode.valueOf(json.optString("shuffleMode", ShuffleMode.SEQUENTIAL.name()));
                p.repeatMode = RepeatMode.valueOf(json.optString("repeatMode", RepeatMode.OFF.name()));
                p.flags = json.optInt("flags");
                p.description = json.optString("description", null);
                p.author = json.optString("author", null);
                p.imageUrl = json.optString("imageUrl", null);
                p.artist = json.optString("artist", null);
                p.artwork = json.optString("artwork", null);
                p.album = json.optString("album", null);
                p.genre = json.optString("genre", null);
                p.baseUrl = json.optString("baseUrl", null);
                p.titleFormat = json.optString("titleFormat", null);
                p.fileExtension = json.optString("fileExtension", null);
                p.mediaType = json.optString("mediaType", null);
                p.trackPrefix = json.optString("trackPrefix", null);
                p.titleSuffix = json.optString("titleSuffix", null);
                p.link = json.optString("link", null);
                p.type = json.optString("type", null);
                p.tag = json.optString("tag", null);
                // "items" and each item's "uri" are required; if either is missing, a
                // JSONException fails the load.
                JSONArray items = json.getJSONArray("items");
                for (int i = 0; i < items.length(); i++)
                {
                    JSONObject o = items.getJSONObject(i);
                    AudioItem item = newItem(o.optString("title", null), o.getString("uri"),
                        o.optString("description", null), AudioItem.TrackType.fromName(o.optString("type")));
                    item.artist = o.optString("artist", null);
                    item.album = o.optString("album", null);
                    item.year = o.optString("year", null);
                    p.items.add(item);
                }
                // Runs after the items are added so a saved index is kept; a saved index beyond
                // the items becomes -1.
                p.setCurrentIndex(json.optInt("currentIndex", -1));
                // A file without lastModified fails the load.
                lastModified = json.getLong("lastModified");
                // The playlist is assigned only on full success; after a failure toPlaylist
                // returns whatever was held before.
                playlist = p;
                state = LoaderState.FINISHED;
            }
            catch (JSONException | IllegalArgumentException e)
            {
                e.printStackTrace();
                state = LoaderState.FAILED;
            }
        }

        public void save(Context c, String filename) throws IOException
        {
            state = LoaderState.RUNNING;
            try
            {
                // Taken before the JSON is built so the stored value and this field are identical.
                lastModified = System.currentTimeMillis();
                JSONObject json = new JSONObject();
                // Android's JSONObject.put with a null value removes the key, so null fields are
                // left out and load's optString(..., null) restores them as null.
                json.put("id", playlist.id);
                json.put("title", playlist.title);
                json.put("folder", playlist.folder);
                json.put("shuffleMode", playlist.shuffleMode.name());
                json.put("repeatMode", playlist.repeatMode.name());
                json.put("currentIndex", playlist.getCurrentIndex());
                json.put("lastModified", lastModified);
                json.put("flags", playlist.flags);
                json.put("description", playlist.description);
                json.put("author", playlist.author);
                json.put("imageUrl", playlist.imageUrl);
                json.put("artist", playlist.artist);
                json.put("artwork", playlist.artwork);
                json.put("album", playlist.album);
                json.put("genre", playlist.genre);
                json.put("baseUrl", playlist.baseUrl);
                json.put("titleFormat", playlist.titleFormat);
                json.put("fileExtension", playlist.fileExtension);
                json.put("mediaType", playlist.mediaType);
                json.put("trackPrefix", playlist.trackPrefix);
                json.put("titleSuffix", playlist.titleSuffix);
                json.put("link", playlist.link);
                json.put("type", playlist.type);
                json.put("tag", playlist.tag);
                JSONArray items = new JSONArray();
                for (AudioItem item : playlist.items)
                {
                    items.put(new JSONObject().put("title", item.title).put("uri", item.uri)
                        .put("description", item.description).put("type", item.type.name())
                        .put("artist", item.artist).put("album", item.album).put("year", item.year));
                }
                json.put("items", items);

                // getFileStreamPath names the same file in app storage that openFileInput reads in
                // load.
                File target = c.getFileStreamPath(filename);
                File temp = new File(target.getPath() + ".tmp");
                // The full text goes to a temporary file first; the target file is touched only by
                // the rename below.
                Writer out = new OutputStreamWriter(new FileOutputStream(temp), "UTF-8");
                try
                {
                    out.write(json.toString());
                }
                finally
                {
                    out.close();
                }
                // If the rename fails, the temporary file is deleted and the target keeps its
                // previous contents.
                if (!temp.renameTo(target))
                {
                    temp.delete();
                    throw new IOException("Cannot rename " + temp + " to " + target);
                }
                state = LoaderState.FINISHED;
            }
            catch (JSONException e)
            {
                // JSON errors are rethrown as IOException so callers handle a single exception
                // type.
                state = LoaderState.FAILED;
                throw new IOException(e);
            }
            catch (IOException e)
            {
                state = LoaderState.FAILED;
                throw e;
            }
        }

        /** The playlist read by load (or the one given to save). */
        public Playlist toPlaylist(Context c)
        {
            // The context is not used.
            return playlist;
        }

        public boolean isCancelled()
        {
            return state == LoaderState.CANCELLED;
        }

        public boolean hasFailed()
        {
            return state == LoaderState.FAILED;
        }

        public boolean isPending()
        {
            return state == LoaderState.PENDING;
        }

        public boolean isRunning()
        {
            return state == LoaderState.RUNNING;
        }
    }
}

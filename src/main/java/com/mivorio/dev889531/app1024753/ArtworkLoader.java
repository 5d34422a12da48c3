/*
 * Runs one HTTP GET per execute call on a background thread. doInBackground derives the status
 * page URL from the stream URL, reads the body as UTF-8 and passes it to StreamMetadata.parse,
 * recording an error code on any failure. onPostExecute then reports to the LoadListener on the
 * main thread. streamUri and errorCode are written in the background and read in onPostExecute,
 * which AsyncTask runs only after doInBackground has returned.
 */
package com.mivorio.dev889531.app1024753;

import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches the status page (7.html) of a live stream's server off the main thread and hands the
 * parsed StreamMetadata to the listener.
 */
public class ArtworkLoader extends AsyncTask<String, Void, StreamMetadata>
        implements TrackInfoTask {
    /**
     * Used for both connecting and reading, so a silent server fails within about ten seconds per
     * phase.
     */
    private static final int TIMEOUT_MS = 10000;

    private final LoadListener listener;
    private String streamUri;
    private int errorCode;

    public interface LoadListener {
        void onLoaded(StreamMetadata metadata);

        void onError(String url, int code);
    }

    public ArtworkLoader(LoadListener listener) {
        this.listener = listener;
    }

    @Override
    protected StreamMetadata doInBackground(String... params) {
        streamUri = params[0];
        HttpURLConnection connection = null;
        try {
            // The status page sits at the root of the stream's server, whatever the stream's path.
            URL stream = new URL(streamUri);
            URL page = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
            connection = (HttpURLConnection) page.openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            // SHOUTcast v1 serves 7.html only to browser-like clients.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0 (compatible)");
            // Any status other than 200 gets the same code as a network failure; only a page that
            // parses to null gets -1.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                errorCode = -3;
                return null;
            }
            StreamMetadata metadata = StreamMetadata.parse(read(connection.getInputStream()));
            if (metadata == null) {
                errorCode = -1;
            }
            return metadata;
        } catch (IOException e) {
            errorCode = -3;
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Reads to the end of the stream into memory and closes the stream even when a read throws.
     */
    private static String read(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }

    /**
     * Runs on the main thread; nothing is delivered once the task was cancelled, or when no
     * listener was given.
     */
    @Override
    protected void onPostExecute(StreamMetadata metadata) {
        if (!isCancelled() && listener != null) {
            if (metadata == null) {
                listener.onError(streamUri, errorCode);
            }
            listener.onLoaded(metadata);
        }
    }
}

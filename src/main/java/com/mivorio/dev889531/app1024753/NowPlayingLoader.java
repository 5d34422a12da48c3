/*
 * Runs a MediaMetadataRetriever on an AsyncTask background thread to read a track's tags,
 * preferring a locally cached copy of the file over the remote URI. The result reaches
 * onPostExecute on the main thread, which passes it to the listener unless the task was cancelled.
 */
package com.mivorio.dev889531.app1024753;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a remote (or already cached) audio file off the main thread and hands them to
 * the listener as TrackInfo.
 */
public class NowPlayingLoader extends AsyncTask<String, Void, TrackInfo>
        implements TrackInfoTask {
    private final InfoListener listener;

    public NowPlayingLoader(InfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(String... params) {
        String uri = params[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // A downloaded copy is read instead of fetching the file again.
            AudioCacheMap map = AudioCacheService.findMap("audio_cache.dat");
            String path = (map != null && map.isCached(uri)) ? map.getPath(uri) : null;
            if (path != null && new File(path).isFile()) {
                retriever.setDataSource(path);
            } else {
                // The empty header map selects the overload that accepts remote URIs rather than
                // only local paths.
                retriever.setDataSource(uri, new HashMap<String, String>());
            }

            return MetadataLoadTask.readTags(retriever);
        } catch (RuntimeException e) {
            // A source the retriever rejects yields an empty TrackInfo, so the listener still gets
            // a result.
            return TrackInfo.empty();
        } finally {
            // Runs in finally so the retriever is released on both the success and the error path.
            try {
                retriever.release();
            } catch (IOException e) {
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        if (!isCancelled() && listener != null) {
            listener.onTrackInfo(info);
        }
    }
}

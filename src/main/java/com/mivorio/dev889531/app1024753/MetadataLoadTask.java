/*
 * Reads the tags of one asset-backed media file on a background thread and hands them to an
 * InfoListener on the main thread. doInBackground passes the descriptors to extractMetadata. That
 * method opens a MediaMetadataRetriever on the first descriptor and copies its tags through
 * readTags into a TrackInfo. It returns TrackInfo.empty() when that descriptor is null or the
 * retriever throws. onPostExecute delivers the result only when the task was not cancelled.
 */
package com.mivorio.dev889531.app1024753;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

public final class MetadataLoadTask extends AsyncTask
        implements TrackInfoTask {
    private InfoListener callback;

    public MetadataLoadTask(InfoListener listener) {
        callback = listener;
    }

    /** The tags of the retriever's source; NowPlayingLoader reads remote files the same way. */
    static TrackInfo readTags(MediaMetadataRetriever retriever) {
        TrackInfo.TrackMetadataBuilder builder = new TrackInfo.TrackMetadataBuilder();
        builder.setTitle(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE));
        // Artist comes from the artist tag, or from the album-artist tag when the artist tag is
        // null; every other field is passed on as the retriever returns it, which may be null.
        builder.setArtist((retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST) != null) ? retriever.extractMetadata(
                MediaMetadataRetriever.METADATA_KEY_ARTIST) : retriever.extractMetadata(
                MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST));
        builder.setAlbum(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM));
        builder.setGenre(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE));
        builder.setYear(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR));
        builder.setDuration(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
        return builder.build();
    }

    private static TrackInfo extractMetadata(AssetFileDescriptor... desc) {
        if (desc[0] != null) {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                AssetFileDescriptor d = desc[0];

                // Offset and length limit the retriever to this asset's bytes, since an asset
                // descriptor can point into a larger file.
                retriever.setDataSource(d.getFileDescriptor(), d.getStartOffset(), d.getLength());

                return readTags(retriever);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (RuntimeException e) {
                e.printStackTrace();
            } finally {
                // This runs on every path, so the retriever is released even after the successful
                // return above.
                try {
                    retriever.release();
                } catch (IOException e) {
                }
            }
        }

        return TrackInfo.empty();
    }

    @Override
    protected Object doInBackground(Object[] params) {
        AssetFileDescriptor[] desc = (AssetFileDescriptor[]) params;
        return extractMetadata(desc);
    }

    @Override
    protected void onCancelled() {
        // Clearing the listener means a cancelled task keeps no reference to it, and onPostExecute
        // then has no one to call.
        callback = null;
    }

    @Override
    protected void onPostExecute(Object result) {
        if (!isCancelled()) {
            if (callback != null) {
                callback.onTrackInfo((TrackInfo) result);
            }
        }
    }
}

/*
 * Tests MetadataLoadTask by running it on an AssetFileDescriptor for a small temporary file whose
 * tags are registered with the shadow MediaMetadataRetriever. run executes the task, waits for its
 * background work and then idles the main looper so the result reaches the listener, which keeps
 * the TrackInfo in received. Tests then check the tag mapping, the null-descriptor result and that
 * a cancelled task reports nothing.
 */
package com.mivorio.dev889531.app1024753;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.ParcelFileDescriptor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class MetadataLoadTaskTest {
    /**
     * Stays null until the listener is called, which is how the cancelled case shows that nothing
     * was reported.
     */
    private TrackInfo received;

    private final InfoListener listener = new InfoListener() {
        @Override
        public void onTrackInfo(TrackInfo info) {
            received = info;
        }
    };

    /**
     * Writes 64 bytes to a temporary file and opens it read-only with offset 0 and length 64, the
     * same numbers the tests pass to DataSource.toDataSource so the shadow retriever finds the
     * registered tags.
     */
    private AssetFileDescriptor descriptor() throws Exception {
        File f = File.createTempFile("track", ".mp3");
        FileOutputStream out = new FileOutputStream(f);
        out.write(new byte[64]);
        out.close();
        return new AssetFileDescriptor(ParcelFileDescriptor.open(f, ParcelFileDescriptor.MODE_READ_ONLY), 0, 64);
    }

    private void run(MetadataLoadTask task, AssetFileDescriptor d) throws Exception {
        // Explicit array argument for the varargs execute.
        task.execute(new AssetFileDescriptor[]{d});
        // get on a cancelled task would throw CancellationException, so it is skipped; the idle
        // afterwards still runs anything the task posted to the main thread.
        if (!task.isCancelled()) {
            task.get();
        }
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void assetTagsReachListenerWithAlbumArtistFallback() throws Exception {
        AssetFileDescriptor d = descriptor();
        DataSource ds = DataSource.toDataSource(d.getFileDescriptor(), 0, 64);
        ShadowMediaMetadataRetriever.addMetadata(ds, MediaMetadataRetriever.METADATA_KEY_TITLE, "Song");
        ShadowMediaMetadataRetriever.addMetadata(ds, MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST, "Band");
        ShadowMediaMetadataRetriever.addMetadata(ds, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        run(new MetadataLoadTask(listener), d);
        assertEquals("Song", received.title);
        // Only ALBUMARTIST is registered, yet the listener gets "Band" as artist; the album, never
        // registered, is expected as an empty string, not null.
        assertEquals("Band", received.artist);
        assertEquals("1999", received.year);
        assertEquals("", received.album);
    }

    @Test
    public void nullDescriptorGivesEmptyInfo() throws Exception {
        run(new MetadataLoadTask(listener), null);
        // A null descriptor is expected to give the shared TrackInfo.empty() instance itself, so
        // assertSame is used.
        assertSame(TrackInfo.empty(), received);
    }

    @Test
    public void cancelledTaskReportsNothing() throws Exception {
        MetadataLoadTask task = new MetadataLoadTask(listener);
        // The task is cancelled before it executes, so received must remain null.
        task.cancel(true);
        run(task, descriptor());
        assertNull(received);
    }
}

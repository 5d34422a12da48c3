/*
 * Checks how a three-track Playlist moves through next and previous under each repeat mode, and
 * that shuffle never repeats the current track on an automatic advance.
 */
package com.mivorio.dev889531.app1024753;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest
{
    /**
     * Each URI also serves as title and description, and the track types are all null.
     */
    private static Playlist playlist(int size)
    {
        Playlist.PlaylistExpander e = new Playlist.PlaylistExpander("id", "title");
        String[] files = new String[size];
        for (int i = 0; i < size; i++)
        {
            files[i] = "http://127.0.0.1/" + i;
        }
        return e.expand(files, files, files, new String[size]).build();
    }

    @Test
    public void nextAndPreviousFollowRepeatAndShuffleModes()
    {
        Playlist p = playlist(3);
        p.setCurrentIndex(2);
        // At the last index with repeat off, an automatic next returns false; ONE_TRACK keeps
        // index 2, and ALL_TRACKS wraps a manual next to 0 and previous back to 2.
        assertFalse(p.next(Playlist.TrackAdvance.AUTOMATIC));
        p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        assertTrue(p.next(Playlist.TrackAdvance.AUTOMATIC));
        assertEquals(2, p.getCurrentIndex());
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        assertTrue(p.next(Playlist.TrackAdvance.MANUAL));
        assertEquals(0, p.getCurrentIndex());
        assertTrue(p.previous());
        assertEquals(2, p.getCurrentIndex());
        p.repeatMode = Playlist.RepeatMode.OFF;
        p.setCurrentIndex(0);
        // At index 0 with repeat off there is no previous track.
        assertFalse(p.previous());
        p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // Twenty shuffled advances must each return true and move away from the index they started
        // from.
        for (int i = 0; i < 20; i++)
        {
            int before = p.getCurrentIndex();
            assertTrue(p.next(Playlist.TrackAdvance.AUTOMATIC));
            assertNotEquals(before, p.getCurrentIndex());
        }
    }
}

/*
 * Runs every test once for each radio screen listed in screens(), opening that screen through a
 * ScreenHost before each test. A single StreamServer is started by the first test and shared by
 * all runs until the class ends. The helpers find per-screen resources by prefixing the screen
 * name, reach rows of the RecyclerView, build a row's context menu and pick items from it. Every
 * action is followed by host.settle() before anything is asserted. Tests then check the
 * AudioService state, the adapter, toasts, dialogs and the starts the host records.
 */
package com.mivorio.dev889531.app1024753;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.mivorio.dev889531.app1024753.server.StreamServer;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;
import java.util.List;

/** The jobs of a radio screen, driven as the Launcher starts it. */
@RunWith(ParameterizedRobolectricTestRunner.class)
@Config(shadows = ScreenHost.BindRecorder.class)
public class ScreenTest
{
    /**
     * Package prefix used to build the preference file name and the intent action and extra names
     * that the assertions compare against.
     */
    private static final String P = "com.mivorio.dev889531.app1024753.";

    /**
     * The "{0}" pattern labels each run with its screen name, so a failure report names the
     * screen.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens()
    {
        // Each inner array is one constructor argument, so seven screens give seven runs of every
        // test.
        return Arrays.asList(new Object[][] { { "Radio262722" }, { "Radio262724" }, { "Radio262725" },
            { "Radio262726" }, { "Radio262727" }, { "Radio262728" }, { "Radio262729" } });
    }

    /**
     * Static so one server serves every test and every parameter run; open() starts it lazily and
     * stopServer() stops it after the class.
     */
    private static StreamServer server;
    private final String name;
    private ScreenHost host;
    /**
     * Replaced whenever a test reopens or recreates the screen, so helpers always act on the
     * current one.
     */
    private Activity activity;

    public ScreenTest(String name)
    {
        this.name = name;
    }

    @AfterClass
    public static void stopServer()
    {
        // Guards the case where open() never ran, so there is no server to stop.
        if (server != null)
        {
            server.stop();
            // Cleared so a later class run in the same JVM starts a new server.
            server = null;
        }
    }

    @Before
    public void open() throws Exception
    {
        // Only the first test of the class pays for starting the server.
        if (server == null)
        {
            server = ScreenHost.startServer();
        }
        host = new ScreenHost();
        activity = host.open(name, null);
    }

    // --- helpers ---

    private int res(String type, String suffix)
    {
        // Resolves a screen-specific resource: for the screen "Radio262722" with suffix
        // "_track_types" and type "array" it looks up Radio262722_track_types; getIdentifier gives
        // 0 when no such resource exists.
        return activity.getResources().getIdentifier(name + suffix, type, activity.getPackageName());
    }

    private AudioListAdapter adapter()
    {
        return (AudioListAdapter)((RecyclerView)activity.findViewById(R.id.recycler)).getAdapter();
    }

    private int indexOf(AudioItem.TrackType type)
    {
        // The track-types array runs parallel to the list rows and holds lowercase enum names.
        String[] types = activity.getResources().getStringArray(res("array", "_track_types"));
        // Gives the row holding the first track of that type, or -1 when the screen has none; for
        // {"asset", "stream"}, STREAM yields 1.
        return Arrays.asList(types).indexOf(type.name().toLowerCase());
    }

    private View row(int index)
    {
        RecyclerView list = (RecyclerView)activity.findViewById(R.id.recycler);
        // Scrolling first and idling the main looper lets the list lay the row out; without it the
        // view holder lookup can return null and the next line fails.
        list.scrollToPosition(index);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return list.findViewHolderForAdapterPosition(index).itemView;
    }

    private ContextMenuBuilder contextMenu(int index)
    {
        // Fills a fresh menu exactly as a long-press on the row would, so tests see the entries
        // the screen offers for that row.
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        row(index).createContextMenu(menu);
        return menu;
    }

    private MenuItem menuItem(int index, int group)
    {
        ContextMenuBuilder menu = contextMenu(index);
        // Returns the first entry of the group, or null; tests rely on null to prove that an entry
        // is not offered.
        for (int i = 0; i < menu.size(); i++)
        {
            if (menu.getItem(i).getGroupId() == group)
            {
                return menu.getItem(i);
            }
        }
        return null;
    }

    private void select(int index, int group)
    {
        MenuItem item = menuItem(index, group);
        // The message names group and row, so a failure shows which entry was missing.
        assertNotNull("group " + group + " on row " + index, item);
        // Hands the item to the activity as if the user chose it, then settles so the resulting
        // work finishes before asserting.
        activity.onContextItemSelected(item);
        host.settle();
    }

    private void click(int id)
    {
        activity.findViewById(id).performClick();
        host.settle();
    }

    private void option(int id)
    {
        // Goes through the activity's options menu, as a toolbar tap would.
        shadowOf(activity).clickMenuItem(id);
        host.settle();
    }

    private String text(int id)
    {
        return ((TextView)activity.findViewById(id)).getText().toString();
    }

    private String dialogText(int id)
    {
        // Reads from the most recent dialog; a hidden field reads as "", which lets tests assert
        // that a tag is absent.
        View v = ShadowDialog.getLatestDialog().findViewById(id);
        return v.getVisibility() == View.VISIBLE ? ((TextView)v).getText().toString() : "";
    }

    private AudioService audio()
    {
        return host.service(AudioService.class);
    }

    private CacheItem cache(int index)
    {
        // Looks up the cache entry kept in "audio_cache.dat" under the uri of the row.
        return AudioCacheService.findMap("audio_cache.dat").getItem(adapter().getItem(index).uri);
    }

    private boolean started(String actionSuffix)
    {
        // Matches on the suffix only, because recorded actions carry the package prefix.
        for (String s : host.starts)
        {
            if (s.endsWith(actionSuffix))
            {
                return true;
            }
        }
        return false;
    }

    private void play(int index)
    {
        // Tapping a row is what starts its track.
        row(index).performClick();
        host.settle();
    }

    // --- the jobs ---

    @Test
    public void opensWithTitleTracksAndControls()
    {
        // The toolbar title must come from the screen's own "_activity_title" string.
        assertEquals(activity.getString(res("string", "_activity_title")),
            ((AppCompatActivity)activity).getSupportActionBar().getTitle().toString());
        // Titles are parallel to the rows, so the count and every row title must match.
        String[] titles = activity.getResources().getStringArray(res("array", "_track_titles"));
        assertEquals(titles.length, adapter().getItemCount());
        for (int i = 0; i < titles.length; i++)
        {
            assertEquals(titles[i], ((TextView)row(i).findViewById(R.id.row_title)).getText().toString());
        }
        // Before anything plays, Play is shown and Pause is hidden.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.pause).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.stop).getVisibility());
    }

    @Test
    public void tappingRowPlaysTrackAndShowsServiceState()
    {
        int stream = indexOf(AudioItem.TrackType.STREAM);
        // A stream row is used so playback has no end that could stop it during the check.
        play(stream);
        assertEquals(AudioService.PlaybackState.Playing, audio().getState());
        assertEquals(stream, audio().getPlaylist().getCurrentIndex());
        assertEquals(adapter().getItem(stream).title, text(R.id.track_title));
        // While playing, Pause replaces Play.
        assertEquals(View.GONE, activity.findViewById(R.id.play).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
        // Advancing the looper clock by three seconds must move the elapsed-time label to minutes
        // and seconds, "0:03".
        ShadowLooper.idleMainLooper(3, java.util.concurrent.TimeUnit.SECONDS);
        assertEquals("0:03", text(R.id.time_current));
    }

    @Test
    public void launchExtraAutoPlaysTrackOnceReady() throws Exception
    {
        int asset = indexOf(AudioItem.TrackType.ASSET);
        // Closes the screen opened in open() so the launch intent below applies to a fresh screen.
        host.screen.pause().stop().destroy();
        // The extra carries the row index of the track to start.
        host.launch = new Intent().putExtra("AutoPlayTrack", asset);
        activity = host.open(name, null);
        // Playback of the asset row begins on open, with no tap.
        assertEquals(AudioService.PlaybackState.Playing, audio().getState());
        assertEquals(asset, audio().getPlaylist().getCurrentIndex());

        int stream = indexOf(AudioItem.TrackType.STREAM);
        play(stream);
        // After the user picks another track, the screen is recreated; the launch extra must not
        // start the asset again, so the stream stays current.
        host.screen.configurationChange(new android.content.res.Configuration(activity.getResources().getConfiguration()));
        host.screen.recreate();
        host.settle();
        assertEquals(stream, audio().getPlaylist().getCurrentIndex());
        assertEquals(AudioService.PlaybackState.Playing, audio().getState());
    }

    @Test
    public void pausePlayAndStop()
    {
        play(indexOf(AudioItem.TrackType.ASSET));
        click(R.id.pause);
        assertEquals(AudioService.PlaybackState.Paused, audio().getState());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        click(R.id.play);
        assertEquals(AudioService.PlaybackState.Playing, audio().getState());
        click(R.id.stop);
        assertEquals(AudioService.PlaybackState.Stopped, audio().getState());
        // Stopping also clears the now-playing title.
        assertEquals("", text(R.id.track_title));
    }

    @Test
    public void nextPreviousShuffleAndRepeat()
    {
        // Next and previous move one row from row 0 and back.
        play(0);
        click(R.id.next);
        assertEquals(1, audio().getPlaylist().getCurrentIndex());
        click(R.id.prev);
        assertEquals(0, audio().getPlaylist().getCurrentIndex());

        // From the initial state, one tap on the indicator turns shuffle on and announces it in a
        // toast.
        click(R.id.indicator_shuffle);
        assertEquals(activity.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, audio().getPlaylist().shuffleMode);
        // The options menu can set the mode directly, overriding the indicator.
        option(R.id.shuffle_mode_off);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, audio().getPlaylist().shuffleMode);

        // The first tap on the repeat indicator gives ONE_TRACK.
        click(R.id.indicator_repeat);
        assertEquals(activity.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, audio().getPlaylist().repeatMode);
        option(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio().getPlaylist().repeatMode);
        // The repeat mode is persisted by enum name under REPEAT_MODE in the "AudioActivity"
        // preference file.
        assertEquals("ALL_TRACKS", activity.getSharedPreferences(P + "AudioActivity", 0).getString("REPEAT_MODE", null));
    }

    @Test
    public void shuffleAndRepeatIndicatorsStepThroughTheirModes()
    {
        play(0);
        // A second tap returns shuffle to sequential, so the shuffle indicator alternates between
        // two modes.
        click(R.id.indicator_shuffle);
        click(R.id.indicator_shuffle);
        assertEquals(activity.getString(R.string.audio_shuffle_is_off), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, audio().getPlaylist().shuffleMode);

        // The repeat indicator cycles ONE_TRACK, ALL_TRACKS, OFF on successive taps.
        click(R.id.indicator_repeat);
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio().getPlaylist().repeatMode);
        click(R.id.indicator_repeat);
        assertEquals(activity.getString(R.string.repeat_is_off), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.OFF, audio().getPlaylist().repeatMode);
    }

    @Test
    public void refreshExpandsListThroughPlaylistManager()
    {
        MenuItem refresh = ((Toolbar)activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
        int entry = indexOf(AudioItem.TrackType.PLAYLIST);
        // Screens without a playlist entry must not offer Refresh at all.
        if (entry < 0)
        {
            assertNull("no playlist entry, nothing to refresh", refresh);
            return;
        }
        // Cleared so only the starts caused by this refresh are inspected.
        host.starts.clear();
        option(R.id.refresh);
        // The recorded starts are printed as the message if the expected one is missing.
        assertTrue(host.starts.toString(), started(".PlaylistManager.action.EXPAND"));
        // After expansion the playlist row is replaced by the server's stream at the same index.
        AudioItem expanded = adapter().getItem(entry);
        assertEquals("http://127.0.0.1:" + ScreenHost.SERVER_PORT + "/stream", expanded.uri);
        assertEquals(AudioItem.TrackType.STREAM, expanded.type);
    }

    @Test
    public void restartLoadsSavedList() throws Exception
    {
        // Only screens with a playlist entry are expected to load a saved list.
        boolean expandable = indexOf(AudioItem.TrackType.PLAYLIST) >= 0;
        int count = adapter().getItemCount();
        host.screen.pause().stop();
        host.settle();
        host.starts.clear();
        // Restarting and resuming the same screen must request LOAD exactly when a playlist entry
        // exists.
        host.screen.restart().resume();
        host.settle();
        assertEquals(host.starts.toString(), expandable, started(".PlaylistManager.action.LOAD"));
        host.screen.pause().stop().destroy();
        host.starts.clear();
        // A fresh screen must also LOAD, must not EXPAND again, and must end with the same row
        // count as before.
        activity = host.open(name, null);
        assertEquals(host.starts.toString(), expandable, started(".PlaylistManager.action.LOAD"));
        assertFalse(host.starts.toString(), started(".PlaylistManager.action.EXPAND"));
        assertEquals(count, adapter().getItemCount());
    }

    @Test
    public void trackInfoOfLiveStreamShowsStatusPage()
    {
        // Group 6 on the stream row opens a dialog whose status section must report online and the
        // server's bitrate.
        select(indexOf(AudioItem.TrackType.STREAM), 6);
        String status = dialogText(R.id.shoutcast_text);
        assertTrue(status, status.contains(activity.getString(R.string.metadata_status_online)));
        assertTrue(status, status.contains(activity.getString(R.string.metadata_bitrate, StreamServer.BITRATE_KBPS)));
        assertTrue(dialogText(R.id.title_text), dialogText(R.id.title_text).contains(StreamServer.TITLE));
    }

    @Test
    public void trackInfoOfAssetShowsItsTags()
    {
        // The device's decoder reads the asset; Robolectric's retriever is told what it holds.
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Asset Artist");
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_ALBUM, "Asset Album");
        // The dialog must show the tags registered for "asset" just above.
        select(indexOf(AudioItem.TrackType.ASSET), 6);
        assertEquals("Asset Artist", dialogText(R.id.artist_text));
        assertEquals("Asset Album", dialogText(R.id.album_text));
    }

    @Test
    public void trackInfoOfAssetThatCannotBeOpenedShowsBasicDialog()
    {
        int asset = indexOf(AudioItem.TrackType.ASSET);
        // Pointing the row at a file that does not exist makes reading its tags fail.
        adapter().getItem(asset).uri = "missing.mp3";
        select(asset, 6);
        // The dialog still opens with the title, and the artist field stays hidden and reads as
        // "".
        assertTrue(dialogText(R.id.title_text).contains(adapter().getItem(asset).title));
        assertEquals("", dialogText(R.id.artist_text));
    }

    @Test
    public void trackInfoOfRemoteFileShowsItsTags()
    {
        int remote = indexOf(AudioItem.TrackType.REMOTE);
        String uri = adapter().getItem(remote).uri;
        // Tags are registered under the row's own uri, so they are found when that uri is opened.
        ShadowMediaMetadataRetriever.addMetadata(uri, MediaMetadataRetriever.METADATA_KEY_ARTIST, StreamServer.ARTIST);
        ShadowMediaMetadataRetriever.addMetadata(uri, MediaMetadataRetriever.METADATA_KEY_YEAR, StreamServer.YEAR);
        select(remote, 6);
        assertEquals(StreamServer.ARTIST, dialogText(R.id.artist_text));
        assertEquals(StreamServer.YEAR, dialogText(R.id.year_text));
    }

    @Test
    public void failedStatusPageIsRememberedAndSkippedNextTime() throws Exception
    {
        int stream = indexOf(AudioItem.TrackType.STREAM);
        String uri = adapter().getItem(stream).uri;
        adapter().getItem(stream).uri = "http://127.0.0.1:1/stream"; // nothing listens there
        select(stream, 6);
        Bundle state = new Bundle();
        // The uri whose status page failed is kept in the saved state under "LastBad7Html".
        host.screen.saveInstanceState(state);
        assertEquals("http://127.0.0.1:1/stream", state.getString("LastBad7Html"));
        // Replacing it with the working uri makes the next screen treat the live stream as failed.
        state.putString("LastBad7Html", uri);
        host.screen.pause().stop().destroy();
        // The screen is opened with that saved state, as after a process restart.
        activity = host.open(name, state);
        select(stream, 6);
        // The status section stays empty although the server is up, which shows the saved uri is
        // skipped rather than fetched again.
        assertEquals("", dialogText(R.id.shoutcast_text));
        assertTrue(dialogText(R.id.title_text).contains(adapter().getItem(stream).title));
    }

    @Test
    public void contextMenuSharesTrack()
    {
        int stream = indexOf(AudioItem.TrackType.STREAM);
        // Group 4 shares the row, and the shared text must contain its title.
        select(stream, 4);
        assertTrue(sharedText().contains(adapter().getItem(stream).title));
    }

    @Test
    public void optionsMenuSharesWhatIsPlaying()
    {
        int remote = indexOf(AudioItem.TrackType.REMOTE);
        play(remote);
        option(R.id.share);
        String text = sharedText();
        // The text shared from the options menu must carry both the title and the uri of the
        // playing track.
        assertTrue(text, text.contains(adapter().getItem(remote).title) && text.contains(adapter().getItem(remote).uri));
    }

    private String sharedText()
    {
        Intent share = shadowOf(activity).getNextStartedActivity();
        // Unwraps a chooser intent to reach the send intent inside it; a bare send intent is used
        // as it is.
        Intent send = Intent.ACTION_CHOOSER.equals(share.getAction())
            ? (Intent)share.getParcelableExtra(Intent.EXTRA_INTENT) : share;
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void playerErrorShowsInTheControls()
    {
        // Every player created from now on reports a 600000 ms track that raises an error 100 ms
        // into playback.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(600000, 0);
            info.scheduleErrorAtOffset(100, 1, 0);
            return info;
        });
        int remote = indexOf(AudioItem.TrackType.REMOTE);
        play(remote);
        // One second of looper time is past the scheduled error, so it has fired.
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        host.settle();
        assertTrue(audio().isStopped());
        // After the error the service is stopped and the title area shows the error text naming
        // the track.
        assertEquals(activity.getString(R.string.audio_playback_error, adapter().getItem(remote).title), text(R.id.track_title));
    }

    @Test
    public void contextMenuDownloadsPlaysAndDeletesCachedFile()
    {
        int remote = indexOf(AudioItem.TrackType.REMOTE);
        // Before any download, group 19 is not offered on the row.
        assertNull(menuItem(remote, 19));
        // Group 11 must leave the track cached and playing, with the row's original uri as the
        // current item.
        select(remote, 11);
        assertTrue(cache(remote).cached);
        assertTrue(audio().isPlaying());
        assertEquals(adapter().getItem(remote).uri, audio().getCurrentItem().uri);
        // The cache map gives the local file path for the uri, and the file must exist.
        File file = new File(AudioCacheService.findMap("audio_cache.dat").getPath(adapter().getItem(remote).uri));
        assertTrue(file.isFile());
        // Once cached, group 14 is offered.
        assertNotNull(menuItem(remote, 14));

        // Group 19 removes the file and clears the cached flag.
        select(remote, 19);
        assertFalse(file.exists());
        assertFalse(cache(remote).cached);
    }

    @Test
    public void contextMenuCancelsDownload()
    {
        int remote = indexOf(AudioItem.TrackType.REMOTE);
        // Adding FileDownloader to host.held keeps its requests in host.heldIntents, where the
        // test reads the cancel request.
        host.held.add(FileDownloader.class);
        select(remote, 12);
        // While the download is pending, group 12 is no longer offered on the row.
        assertNull(menuItem(remote, 12));
        select(remote, 13);
        // The newest held intent must be the cancel request, carrying the row's uri as its source.
        Intent cancel = host.heldIntents.get(host.heldIntents.size() - 1);
        assertEquals(P + "FileDownloader.action.CANCEL", cancel.getAction());
        assertEquals(adapter().getItem(remote).uri, cancel.getStringExtra(P + "extra.FROM_URI"));
    }

    @Test
    public void contextMenuResetsStoredPosition()
    {
        int remote = indexOf(AudioItem.TrackType.REMOTE);
        // Group 12 runs before playing so the row has a cache entry in which progress can be
        // stored.
        select(remote, 12);
        play(remote);
        ShadowLooper.idleMainLooper(3, java.util.concurrent.TimeUnit.SECONDS);
        // Three seconds of playback must leave a stored position above zero.
        assertTrue(cache(remote).progress > 0);
        select(remote, 18);
        assertEquals(0, cache(remote).progress);
        // Integer division by 1000 means the player must be back under one second.
        assertEquals(0, audio().getPosition() / 1000);
    }

    @Test
    public void gotoCurrentTrackAndStopFromMenu()
    {
        // With nothing playing, the menu item reports that there is no current track.
        option(R.id.goto_current_track);
        assertEquals(activity.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
        play(indexOf(AudioItem.TrackType.STREAM));
        // The options-menu Stop item stops playback the same way the button does.
        option(R.id.stop);
        assertEquals(AudioService.PlaybackState.Stopped, audio().getState());
    }

    @Test
    public void stateKeptAcrossRotation()
    {
        int stream = indexOf(AudioItem.TrackType.STREAM);
        play(stream);
        int count = adapter().getItemCount();
        // A configuration change followed by recreate replaces the activity, so the new one is
        // fetched from host.screen before checking.
        host.screen.configurationChange(new android.content.res.Configuration(activity.getResources().getConfiguration()));
        host.screen.recreate();
        host.settle();
        activity = host.screen.get();
        assertEquals(count, adapter().getItemCount());
        // The new activity must show the same rows, the same title and Pause, since playback went
        // on.
        assertEquals(adapter().getItem(stream).title, text(R.id.track_title));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
    }

    @Test
    public void rowNoLongerInListGivesErrorToast()
    {
        // The item id equals the row count, one past the last row, so no row matches it.
        RoboMenuItem gone = new RoboMenuItem(adapter().getItemCount());
        // Group 4 is a row action, so the activity must look up the row and fail.
        gone.setGroupId(4);
        activity.onContextItemSelected(gone);
        assertEquals(activity.getString(R.string.error_could_not_get_selected_item), ShadowToast.getTextOfLatestToast());
    }
}

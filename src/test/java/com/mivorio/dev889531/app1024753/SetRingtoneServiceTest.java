/*
 * Checks that SetRingtoneService copies a remote track, registers it with the media store and
 * makes it the default for each ringtone type, or reports an error. A fake MediaStore provider
 * records the last inserted values and counts rows, using the count as the new row id. setAs
 * starts the service with an item and a type and then waits for a local broadcast. The test runs
 * the three types in turn against a local StreamServer, then a missing file, and checks which
 * action arrived along with the provider's records.
 */
package com.mivorio.dev889531.app1024753;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev889531.app1024753.server.StreamServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    /**
     * Prefix of the service's extras and broadcast actions.
     */
    private static final String P = "com.mivorio.dev889531.app1024753.SetRingtoneService.";

    /** The MediaStore as far as the service and RingtoneManager use it. */
    public static class Media extends ContentProvider {
        /**
         * Values of the most recent insert, which the test inspects after each call.
         */
        ContentValues last;
        /**
         * Counts inserts; it also serves as the newest row id.
         */
        long rows;

        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return "audio/mpeg"; }
        @Override public Uri insert(Uri uri, ContentValues values) {
            last = values;
            // Ids run 1, 2, 3 in insert order, so after each call rows equals the id of the row
            // just added.
            return ContentUris.withAppendedId(uri, ++rows);
        }
        /**
         * Delete, update and query do nothing, and query gives no cursor.
         */
        @Override public int delete(Uri uri, String where, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String where, String[] args) { return 0; }
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) { return null; }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Action of the broadcast received; null until one arrives.
     */
    private String result;

    private void setAs(String uri, int type) throws Exception {
        AudioItem item = new AudioItem();
        item.uri = uri;
        item.title = "Sample";
        item.type = AudioItem.TrackType.REMOTE;
        Intent intent = new Intent(app, SetRingtoneService.class)
                .putExtra(P + "AUDIO_ITEM", item)
                .putExtra(P + "AUDIO_FOLDER", "Radio262722/radio_playlist_1024753_889531_262722")
                .putExtra(P + "RINGTONE_TYPE", type);
        // Reset so a result left by the previous call is not taken as this one's.
        result = null;
        Robolectric.buildService(SetRingtoneService.class, intent).create().startCommand(0, 1);
        // Polls up to 500 times, 20 ms apart, for about ten seconds, and stops as soon as a result
        // is set. Each round idles the main looper so a broadcast posted to it is delivered.
        for (int i = 0; i < 500 && result == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void makesTrackDefaultRingtoneNotificationAndAlarmOrReportsError() throws Exception {
        // Registered under the MediaStore authority so MediaStore uris reach this fake.
        Media media = Robolectric.setupContentProvider(Media.class, MediaStore.AUTHORITY);
        // One receiver catches both success and error, and stores whichever arrives.
        IntentFilter filter = new IntentFilter(P + "RINGTONE_SET");
        filter.addAction(P + "ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                result = intent.getAction();
            }
        }, filter);
        StreamServer server = new StreamServer(0);
        server.start();
        try {
            // The URL uses the port the server reports, not the constructor argument.
            String files = "http://127.0.0.1:" + server.getPort() + "/files/";
            int[] types = { RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM };
            String[] dirs = { Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS };
            String[] flags = { MediaStore.Audio.AudioColumns.IS_RINGTONE, MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
                    MediaStore.Audio.AudioColumns.IS_ALARM };
            for (int i = 0; i < types.length; i++) {
                setAs(files + "sample.mp3", types[i]);
                assertEquals(P + "RINGTONE_SET", result);
                // The default for this type must point at the row just inserted.
                assertEquals(media.rows, ContentUris.parseId(RingtoneManager.getActualDefaultRingtoneUri(app, types[i])));
                // The flag column matching the type must be set in the inserted values.
                assertTrue(media.last.getAsBoolean(flags[i]));
                File copy = new File(media.last.getAsString(MediaStore.MediaColumns.DATA));
                // The copy must sit in the public directory that matches the type.
                assertEquals(Environment.getExternalStoragePublicDirectory(dirs[i]), copy.getParentFile());
                // More than 1000 bytes shows the file's content was actually downloaded, not just
                // created.
                assertTrue(copy.length() > 1000);
            }

            // A file the server lacks must yield ERROR.
            setAs(files + "missing.mp3", RingtoneManager.TYPE_RINGTONE);
            assertEquals(P + "ERROR", result);
            // Three rows means this failed call inserted nothing.
            assertEquals(3, media.rows);
        } finally {
            // The server is stopped even when an assertion fails.
            server.stop();
        }
    }
}

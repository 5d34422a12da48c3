/*
 * Each request runs on the IntentService worker thread. onHandleIntent reads the item, asset
 * folder and ringtone type from extras, picks the shared folder with directoryFor, copies the
 * bytes with copy, and inserts a MediaStore row with register. It then makes the returned Uri the
 * default sound. An IOException or RuntimeException at any step deletes the target file and leads
 * to ERROR. Exactly one result broadcast is sent per intent, through LocalBroadcastManager.
 */
package com.mivorio.dev889531.app1024753;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Copies a track (asset, cached file or remote file) into the shared ringtones, notifications or
 * alarms folder, registers it with the MediaStore and makes it the default sound of that type.
 * Broadcasts RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {
    /**
     * Prefix of every extra name and result action; senders and receivers must build names from
     * the same string.
     */
    private static final String PREFIX = "com.mivorio.dev889531.app1024753.SetRingtoneService.";
    /**
     * Used for both the connect timeout and the read timeout of a remote copy.
     */
    private static final int TIMEOUT_MS = 10000;

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // When the extra is missing the type is TYPE_RINGTONE, so the file lands in the ringtones
        // folder.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);

        boolean set = false;
        // Live streams and items without a uri skip the copy entirely and end in ERROR.
        if (item != null && item.uri != null && !item.type.isLiveStream()) {
            // The copy keeps the uri's last path segment as its name, e.g. a uri ending in
            // /dir/song.mp3 gives song.mp3; an empty or missing segment also ends in ERROR.
            String name = Uri.parse(item.uri).getLastPathSegment();
            if (name != null && name.length() > 0) {
                File dir = Environment.getExternalStoragePublicDirectory(directoryFor(type));
                File target = new File(dir, name);
                try {
                    // The mkdirs result is not checked; if the folder cannot be made, the copy
                    // throws and the catch below handles it.
                    dir.mkdirs();
                    copy(item, folder, target);
                    Uri uri = register(item, target, type);
                    // A null from the insert leaves the current default unchanged and the
                    // broadcast reports ERROR.
                    if (uri != null) {
                        RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
                        set = true;
                    }
                } catch (IOException | RuntimeException e) {
                    // The partial or complete copy is removed so a failed request leaves no file
                    // under that name in the shared folder.
                    target.delete();
                }
            }
        }

        // The action is PREFIX plus RINGTONE_SET or ERROR; CATEGORY_DEFAULT is added so filters
        // that list that category match.
        Intent result = new Intent(PREFIX + (set ? "RINGTONE_SET" : "ERROR"));
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    /**
     * Maps a RingtoneManager type to a public folder name; any value other than notification or
     * alarm falls back to ringtones.
     */
    private static String directoryFor(int type) {
        switch (type) {
        case RingtoneManager.TYPE_NOTIFICATION:
            return Environment.DIRECTORY_NOTIFICATIONS;
        case RingtoneManager.TYPE_ALARM:
            return Environment.DIRECTORY_ALARMS;
        default:
            return Environment.DIRECTORY_RINGTONES;
        }
    }

    /**
     * Tries sources in a fixed order: the bundled asset under folder, then the audio_cache.dat
     * cache file if the map lists the uri and the file still exists, then HTTP for remote items,
     * and finally item.uri read as a local path. An existing target is overwritten.
     */
    private void copy(AudioItem item, String folder, File target) throws IOException {
        InputStream in;
        HttpURLConnection connection = null;
        // findMap can return null when no map is registered under that name, which skips the cache
        // branch.
        AudioCacheMap map = AudioCacheService.findMap("audio_cache.dat");
        if (item.isAsset()) {
            in = getAssets().open(folder + "/" + item.uri);
        } else if (map != null && map.isCached(item.uri) && new File(map.getPath(item.uri)).isFile()) {
            in = new FileInputStream(map.getPath(item.uri));
        } else if (item.isRemote()) {
            connection = (HttpURLConnection) new URL(item.uri).openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            int code = connection.getResponseCode();
            // Any status other than 200 is a failure. The connection is closed here because the
            // finally below does not yet cover this point.
            if (code != HttpURLConnection.HTTP_OK) {
                connection.disconnect();
                throw new IOException("HTTP " + code + " for " + item.uri);
            }
            in = connection.getInputStream();
        } else {
            in = new FileInputStream(item.uri);
        }
        // The nested finally blocks close the output, then the input, then the connection, even
        // when a read or write throws.
        try {
            OutputStream out = new FileOutputStream(target);
            try {
                byte[] buffer = new byte[8192];
                int n;
                // read returns -1 at end of stream; a read may fill only part of the buffer, so
                // only n bytes are written each time.
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Deletes any earlier row for the same path, then inserts one flagged for the chosen type
     * only, and returns the Uri that insert gives back.
     */
    private Uri register(AudioItem item, File file, int type) {
        String path = file.getAbsolutePath();
        // getContentUriForPath chooses the internal or the external audio table based on where the
        // path lies.
        Uri table = MediaStore.Audio.Media.getContentUriForPath(path);
        // A copy made before under the same name is replaced.
        getContentResolver().delete(table, MediaStore.MediaColumns.DATA + "=?", new String[] { path });

        // The MIME type is looked up from the file extension, e.g. song.mp3 gives audio/mpeg; an
        // unknown extension falls back to audio/mpeg.
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                MimeTypeMap.getFileExtensionFromUrl(file.getName()));
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, path);
        // A null or empty item title uses the file name as the title instead.
        values.put(MediaStore.MediaColumns.TITLE,
                item.title != null && item.title.length() > 0 ? item.title : file.getName());
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/mpeg");
        values.put(MediaStore.MediaColumns.SIZE, file.length());
        // For the three known types exactly one of these flags is true; for any other type value
        // all three are false.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        return getContentResolver().insert(table, values);
    }
}

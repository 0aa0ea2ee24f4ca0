/*
 * Runs on IntentService's worker thread, one intent at a time. onHandleIntent reads the track, its
 * asset folder and the sound type from the extras, then picks the shared folder and the type's
 * display name. It gets the bytes from open, adds a MediaStore row and copies the bytes into it,
 * and only after that makes the row the default. The type's name is chosen before any step can
 * fail because the error message names it.
 */
package com.bradetec.azzalzalah;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Makes a track the device's ringtone, notification sound or alarm sound: copies it into shared
 * storage's Ringtones, Notifications or Alarms folder, registers the copy with MediaStore as that
 * kind of sound and sets it as the default of that type. Broadcasts RINGTONE_SET when done, ERROR
 * (with a message) when any step fails.
 */
public class SetRingtoneService extends IntentService {
    private static final String EXTRA_AUDIO_ITEM = "com.bradetec.azzalzalah.SetRingtoneService.AUDIO_ITEM";
    private static final String EXTRA_AUDIO_FOLDER = "com.bradetec.azzalzalah.SetRingtoneService.AUDIO_FOLDER";
    /** RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM. */
    private static final String EXTRA_RINGTONE_TYPE = "com.bradetec.azzalzalah.SetRingtoneService.RINGTONE_TYPE";
    private static final String ACTION_RINGTONE_SET = "com.bradetec.azzalzalah.SetRingtoneService.RINGTONE_SET";
    private static final String ACTION_ERROR = "com.bradetec.azzalzalah.SetRingtoneService.ERROR";
    private static final String EXTRA_ERROR_MESSAGE = "com.bradetec.azzalzalah.extra.ERROR_MESSAGE";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // With no type extra, the track becomes the ringtone.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        String directory;
        String typeName;
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                directory = Environment.DIRECTORY_NOTIFICATIONS;
                typeName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                directory = Environment.DIRECTORY_ALARMS;
                typeName = getString(R.string.alarm_sound);
                break;
            default:
                directory = Environment.DIRECTORY_RINGTONES;
                typeName = getString(R.string.ringtone);
                break;
        }
        try (InputStream in = open(item, folder)) {
            // The uri's last segment names the copy and gives its MIME type by extension, as in
            // "evening_chime.ogg" with the extension "ogg".
            String name = Uri.parse(item.uri).getLastPathSegment();
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            values.put(MediaStore.MediaColumns.MIME_TYPE, MimeTypeMap.getSingleton()
                    .getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(name)));
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
            File file = null;
            Uri contentUri;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Shared storage is MediaStore's from Android 10: it makes the file in the folder.
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
            } else {
                // Before Android 10 the app writes the file itself, so the folder is created first
                // and the DATA column tells MediaStore where the file is.
                File dir = Environment.getExternalStoragePublicDirectory(directory);
                dir.mkdirs();
                file = new File(dir, name);
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                contentUri = MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath());
            }
            // The row is inserted before any byte is written, because on Android 10 and later the
            // output stream is opened on the uri this returns.
            Uri soundUri = getContentResolver().insert(contentUri, values);
            // A refused insert becomes an IOException so that it reaches the error broadcast
            // below.
            if (soundUri == null) {
                throw new IOException("MediaStore refused " + name);
            }
            // Before Android 10, file is set and the bytes go straight to it; otherwise they go
            // through the content resolver into the new row.
            try (OutputStream out = file != null ? new FileOutputStream(file)
                    : getContentResolver().openOutputStream(soundUri)) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                }
            }
            // Reached only when every byte was copied, so the default never points at a partial
            // copy.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, soundUri);
            sendBroadcast(new Intent(ACTION_RINGTONE_SET).addCategory(Intent.CATEGORY_DEFAULT));
        } catch (IOException | RuntimeException e) {
            Intent error = new Intent(ACTION_ERROR).addCategory(Intent.CATEGORY_DEFAULT);
            error.putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.unable_to_set_ringtone, typeName,
                    e.getMessage() != null ? e.getMessage() : e.toString()));
            sendBroadcast(error);
        }
    }

    /** The track's bytes: a bundled asset, from the playlist's folder when it has one, or a download. */
    private InputStream open(AudioItem item, String folder) throws IOException {
        // An asset is looked up under the folder when one is given: folder "tones" and uri "a.ogg"
        // open "tones/a.ogg". A null or empty folder opens the uri as it is.
        if (item.isAsset()) {
            return getAssets().open(folder != null && !"".equals(folder)
                    ? folder + "/" + item.uri : item.uri);
        }
        // Anything that is not an asset is treated as a URL and read directly.
        return new URL(item.uri).openStream();
    }
}

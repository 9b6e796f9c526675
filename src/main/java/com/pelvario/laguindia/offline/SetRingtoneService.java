/*
 * onHandleIntent reads the extras, opens the source stream and hands it to store, which writes the
 * copy and returns its MediaStore Uri. The default changes and success is broadcast only after
 * store returns, so a failure before that leaves the old default and sends ERROR.
 */
package com.pelvario.laguindia.offline;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Makes a track the default ringtone, notification sound or alarm sound, one intent at a time
 * on a worker thread. It copies the track's audio (an asset under AUDIO_FOLDER, or the file at
 * the item's address) into the shared storage folder for the sound type (Ringtones,
 * Notifications or Alarms), adds the copy to MediaStore and sets it with
 * RingtoneManager.setActualDefaultRingtoneUri, which needs the WRITE_SETTINGS permission. It
 * broadcasts RINGTONE_SET, or ERROR with ERROR_MESSAGE, in CATEGORY_DEFAULT.
 */
public class SetRingtoneService extends IntentService {

    /** The AudioItem to set. */
    public static final String EXTRA_AUDIO_ITEM = "com.pelvario.laguindia.offline.SetRingtoneService.AUDIO_ITEM";
    /** The playlist folder of an asset item; null or empty for the assets root. */
    public static final String EXTRA_AUDIO_FOLDER = "com.pelvario.laguindia.offline.SetRingtoneService.AUDIO_FOLDER";
    /** RingtoneManager.TYPE_RINGTONE (1), TYPE_NOTIFICATION (2) or TYPE_ALARM (4). */
    public static final String EXTRA_RINGTONE_TYPE = "com.pelvario.laguindia.offline.SetRingtoneService.RINGTONE_TYPE";

    public static final String BROADCAST_RINGTONE_SET = "com.pelvario.laguindia.offline.SetRingtoneService.RINGTONE_SET";
    public static final String BROADCAST_ERROR = "com.pelvario.laguindia.offline.SetRingtoneService.ERROR";
    public static final String EXTRA_ERROR_MESSAGE = "com.pelvario.laguindia.offline.extra.ERROR_MESSAGE";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // A missing type extra means TYPE_RINGTONE; any other value is passed to RingtoneManager
        // unchanged.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        // Folder "tones" and uri "a.mp3" give "tones/a.mp3"; a null or empty folder leaves the uri
        // as is. The path is used only for assets; the network branch opens item.uri.
        String path = folder != null && !"".equals(folder) ? folder + "/" + item.uri : item.uri;
        // Try-with-resources closes the source stream after the default is set, and also when
        // opening, copying or setting fails.
        try (InputStream in = item.isAsset() ? getAssets().open(path) : new URL(item.uri).openStream()) {
            Uri sound = store(in, item, type);
            RingtoneManager.setActualDefaultRingtoneUri(this, type, sound);
            sendBroadcast(new Intent(BROADCAST_RINGTONE_SET).addCategory(Intent.CATEGORY_DEFAULT));
        } catch (IOException | SecurityException e) {
            sendBroadcast(new Intent(BROADCAST_ERROR).addCategory(Intent.CATEGORY_DEFAULT)
                    .putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.unable_to_set_sound, item.title)));
        }
    }

    /**
     * Copies the audio into the shared folder for the type, named after the last segment of the
     * item's uri ("music/a.mp3" and "http://host/a.mp3" both give "a.mp3"), and returns its
     * MediaStore Uri. From Android 10 MediaStore creates the file; before, the file is written
     * directly and a MediaStore row for it replaces any older one.
     */
    private Uri store(InputStream in, AudioItem item, int type) throws IOException {
        // Only the last path segment is kept, so two items with the same file name in different
        // folders get the same name.
        String name = Uri.parse(item.uri).getLastPathSegment();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        // Exactly one flag is true for the three known types; any other type sets all three false
        // while getDirectory still files it under Ringtones.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        ContentResolver resolver = getContentResolver();
        Uri sound;
        // From Android 10 the row is inserted first and the audio written into the Uri it returns;
        // a null Uri skips the copy and reaches the exception below.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, getDirectory(type));
            sound = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            if (sound != null) {
                copy(in, resolver.openOutputStream(sound));
            }
        } else {
            File directory = Environment.getExternalStoragePublicDirectory(getDirectory(type));
            // isDirectory is checked first because mkdirs returns false for a directory that
            // already exists.
            if (!directory.isDirectory() && !directory.mkdirs()) {
                throw new IOException("Cannot create " + directory);
            }
            String file = new File(directory, name).getAbsolutePath();
            copy(in, new FileOutputStream(file));
            values.put(MediaStore.MediaColumns.DATA, file);
            Uri table = MediaStore.Audio.Media.getContentUriForPath(file);
            // Deleting any row with the same DATA path before inserting keeps one MediaStore row
            // per copied file when the same track is set again.
            resolver.delete(table, MediaStore.MediaColumns.DATA + "=?", new String[]{file});
            sound = resolver.insert(table, values);
        }
        // Both branches end here; a null Uri from either insert fails the whole request as an
        // IOException.
        if (sound == null) {
            throw new IOException("MediaStore did not add " + name);
        }
        return sound;
    }

    /**
     * Closes only the output stream; the input belongs to the caller. read returns -1 at end of
     * stream, and each chunk of up to 8192 bytes is written as read.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        } finally {
            out.close();
        }
    }

    private static String getDirectory(int type) {
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                return Environment.DIRECTORY_NOTIFICATIONS;
            case RingtoneManager.TYPE_ALARM:
                return Environment.DIRECTORY_ALARMS;
            default:
                return Environment.DIRECTORY_RINGTONES;
        }
    }
}

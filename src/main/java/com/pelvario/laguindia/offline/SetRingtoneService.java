package com.pelvario.laguindia.offline;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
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
 * the item's address) into the shared storage folder for the sound type, adds the copy to
 * MediaStore and sets it with RingtoneManager.setActualDefaultRingtoneUri, which needs the
 * WRITE_SETTINGS permission. It broadcasts RINGTONE_SET, or ERROR with ERROR_MESSAGE, in
 * CATEGORY_DEFAULT.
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
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        try {
            Uri sound = addToMediaStore(copy(item, folder, type), item, type);
            RingtoneManager.setActualDefaultRingtoneUri(this, type, sound);
            sendBroadcast(new Intent(BROADCAST_RINGTONE_SET).addCategory(Intent.CATEGORY_DEFAULT));
        } catch (IOException | SecurityException e) {
            sendBroadcast(new Intent(BROADCAST_ERROR).addCategory(Intent.CATEGORY_DEFAULT)
                    .putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.unable_to_set_sound, item.title)));
        }
    }

    /**
     * Copies the item's audio into the shared folder for the type, under the last segment of
     * its uri ("music/a.mp3" and "http://host/a.mp3" both give "a.mp3"), replacing an older copy.
     */
    private File copy(AudioItem item, String folder, int type) throws IOException {
        File directory = Environment.getExternalStoragePublicDirectory(getDirectory(type));
        if (!directory.isDirectory() && !directory.mkdirs()) {
            throw new IOException("Cannot create " + directory);
        }
        File file = new File(directory, Uri.parse(item.uri).getLastPathSegment());
        String path = folder != null && !"".equals(folder) ? folder + "/" + item.uri : item.uri;
        try (InputStream in = item.isAsset() ? getAssets().open(path) : new URL(item.uri).openStream();
             OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        }
        return file;
    }

    /**
     * Adds the file to MediaStore as a sound of the type, after removing an older row for the
     * same path, and returns its content Uri.
     */
    private Uri addToMediaStore(File file, AudioItem item, int type) throws IOException {
        String path = file.getAbsolutePath();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, path);
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        Uri table = MediaStore.Audio.Media.getContentUriForPath(path);
        getContentResolver().delete(table, MediaStore.MediaColumns.DATA + "=?", new String[]{path});
        Uri sound = getContentResolver().insert(table, values);
        if (sound == null) {
            throw new IOException("MediaStore did not add " + path);
        }
        return sound;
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

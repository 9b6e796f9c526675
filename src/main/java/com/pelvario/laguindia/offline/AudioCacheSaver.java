/*
 * Persists the audio cache in the background. A caller sends the map as a Parcelable extra
 * together with a file name. The service writes the map with AudioCacheMap.write into a private
 * file in the app's files dir, which is the file AudioCacheLoader reads back, and then announces
 * the outcome by broadcast.
 */
package com.pelvario.laguindia.offline;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * IntentService that writes the AudioCacheMap of EXTRA_AUDIO_CACHE to the file EXTRA_FILENAME in
 * the app's files dir, then broadcasts SAVED, or ERROR if the file could not be written, with the
 * file name. Broadcasts are in CATEGORY_DEFAULT.
 */
public class AudioCacheSaver extends IntentService {

    public static final String EXTRA_AUDIO_CACHE = "com.pelvario.laguindia.offline.extra.AUDIO_CACHE";

    public static final String EXTRA_FILENAME = "com.pelvario.laguindia.offline.extra.FILENAME";

    public static final String BROADCAST_SAVED = "com.pelvario.laguindia.offline.AudioCacheSaver.broadcast.SAVED";

    public static final String BROADCAST_ERROR = "com.pelvario.laguindia.offline.AudioCacheSaver.broadcast.ERROR";


    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }


    @Override
    protected void onHandleIntent(Intent intent) {
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        final AudioCacheMap cache = intent.getParcelableExtra(EXTRA_AUDIO_CACHE);

        String action = BROADCAST_SAVED;
        // MODE_PRIVATE replaces any earlier contents of the file instead of appending, and
        // try-with-resources closes the stream on both success and failure.
        try (DataOutputStream out = new DataOutputStream(
                new BufferedOutputStream(openFileOutput(filename, MODE_PRIVATE)))) {
            cache.write(out);
        } catch (IOException e) {
            // Only IOException switches the reply to ERROR. The file name still goes back, so the
            // sender can tell which save failed.
            action = BROADCAST_ERROR;
        }

        // The action is settled before the intent is built, so both outcomes share the same
        // category and extra.
        final Intent broadcast = new Intent(action);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        sendBroadcast(broadcast);
    }
}

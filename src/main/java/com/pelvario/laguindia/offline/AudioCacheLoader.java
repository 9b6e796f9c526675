/*
 * Loads the saved audio cache off the main thread and reports the result by broadcast, the
 * counterpart of AudioCacheSaver. The caller starts it with an intent carrying EXTRA_FILENAME. The
 * reply always echoes that file name, so a receiver can match the reply to its request.
 */
package com.pelvario.laguindia.offline;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService that reads the AudioCacheMap AudioCacheSaver wrote to the file EXTRA_FILENAME and
 * broadcasts LOADED with the file name and the map in EXTRA_AUDIO_CACHE, or ERROR with the file
 * name if the file cannot be read. Broadcasts are in CATEGORY_DEFAULT.
 */
public class AudioCacheLoader extends IntentService {

    public static final String EXTRA_AUDIO_CACHE = "com.pelvario.laguindia.offline.extra.AUDIO_CACHE";

    public static final String EXTRA_FILENAME = "com.pelvario.laguindia.offline.extra.FILENAME";

    public static final String BROADCAST_LOADED = "com.pelvario.laguindia.offline.AudioCacheLoader.broadcast.LOADED";

    public static final String BROADCAST_ERROR = "com.pelvario.laguindia.offline.AudioCacheLoader.broadcast.ERROR";


    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }


    /**
     * A file that does not exist yet (the first run) loads as an empty cache: AudioCacheService
     * then takes the file name as its loaded file and saves its cache there later.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        final String filename = intent.getStringExtra(EXTRA_FILENAME);

        // The intent starts as LOADED, and only an unreadable file switches its action. Every
        // request therefore sends exactly one broadcast.
        final Intent broadcast = new Intent(BROADCAST_LOADED);
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(openFileInput(filename)))) {
            broadcast.putExtra(EXTRA_AUDIO_CACHE, AudioCacheMap.read(in));
        } catch (FileNotFoundException e) {
            broadcast.putExtra(EXTRA_AUDIO_CACHE, new AudioCacheMap());
        } catch (IOException | IllegalArgumentException e) {
            // IllegalArgumentException comes from AudioCacheMap.read meeting an unknown status
            // name. Because read throws before putExtra runs, the ERROR broadcast carries no map.
            broadcast.setAction(BROADCAST_ERROR);
        }
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // The file name is added on both paths after the try, so LOADED and ERROR replies both
        // carry it.
        broadcast.putExtra(EXTRA_FILENAME, filename);
        sendBroadcast(broadcast);
    }
}

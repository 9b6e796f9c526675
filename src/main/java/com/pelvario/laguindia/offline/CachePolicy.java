/*
 * Static-only holder of two compile-time switches and one live query of the external storage
 * state, so storage availability is the only answer here that can change while the app runs.
 */
package com.pelvario.laguindia.offline;

import android.os.Environment;

/**
 * The cache's global switches. Caching and auto-download are fixed for this build.
 */
public final class CachePolicy {

    /**
     * Downloaded files are kept and played from the cache.
     */
    private static final boolean CACHE_ENABLED = true;

    /**
     * Queued downloads are not restarted by themselves: files are downloaded when the user asks.
     */
    private static final boolean AUTO_DOWNLOAD_ENABLED = false;


    /**
     * Private, so the class is never instantiated; every member is static.
     */
    private CachePolicy() {
    }


    /**
     * Whether the external storage holding the cache folder is mounted for reading and writing.
     */
    static boolean isStorageAvailable() {
        // Any other state, MEDIA_MOUNTED_READ_ONLY included, yields false.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Whether a completed download stays marked as cached (while its file exists).
     */
    static boolean isCacheEnabled() {
        return CACHE_ENABLED;
    }

    /**
     * Whether the screens start QUEUED downloads again when they sync their list with the cache.
     */
    static boolean isAutoDownloadEnabled() {
        return AUTO_DOWNLOAD_ENABLED;
    }
}

/*
 * Mutable per-uri record whose package-private fields are read and written directly, plus one
 * shared null object for uris that have no entry.
 */
package com.pelvario.laguindia.offline;

/**
 * One entry of the audio cache, kept per uri by AudioCacheMap: whether the uri's file has been
 * downloaded completely, its download or play status, the saved play position and the file's path.
 * The screens read the fields directly.
 */
public class CacheItem {

    /**
     * Download states, set by AudioCacheService, and play states, set by the screens. The names
     * are saved with the cache and travel in STATUS_CHANGE broadcasts.
     */
    public enum CacheStatus {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, STOPPED, PAUSED
    }

    /**
     * The fields are package-private and mutable, so any write to this shared instance would be
     * seen for every uri that has no entry.
     */
    private static final CacheItem EMPTY = new CacheItem();

    /**
     * True once the file at filePath has been downloaded completely.
     */
    boolean cached;

    /**
     * A new entry starts as NONE, with neither a download state nor a play state yet.
     */
    CacheStatus status = CacheStatus.NONE;

    /**
     * The saved play position.
     */
    int progress;

    /**
     * Path of the downloaded file, "" while there is none.
     */
    String filePath = "";

    /**
     * The null object returned for a uri without an entry: one shared instance, never changed.
     */
    static CacheItem empty() {
        return EMPTY;
    }
}

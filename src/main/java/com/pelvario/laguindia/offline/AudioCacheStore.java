/*
 * Contract for per-uri cache state (status, progress, file path, completion) plus path helpers for
 * placing downloads. Status changes are pushed to a single AudioCacheListener. AudioCacheMap
 * implements it.
 */
package com.pelvario.laguindia.offline;

/**
 * The audio cache: a CacheItem per uri and the folder that holds the downloaded files.
 * Setters create the uri's entry when it has none; getters answer for a missing entry as
 * CacheItem.empty() would.
 */
public interface AudioCacheStore {

    CacheItem getCacheItem(String uri);

    /**
     * The folder the downloaded files go into.
     */
    String getCacheDirPath();

    /**
     * AudioCacheMap holds one listener: a new call replaces the previous one, and null stops
     * notifications.
     */
    void setListener(AudioCacheListener listener);

    /**
     * Stores the uri's play position.
     */
    void setProgress(String uri, int progress);

    void setProgressAndStatus(String uri, int progress, CacheItem.CacheStatus status);

    /**
     * In AudioCacheMap, the listener hears of a call only when it actually changes the stored
     * status.
     */
    void setStatus(String uri, CacheItem.CacheStatus status);

    void setFilePath(String uri, String path);

    /**
     * Records whether the uri's file has been downloaded completely.
     */
    void setCompleted(String uri, boolean completed);

    /**
     * Whether the uri has an entry.
     */
    boolean contains(String uri);

    /**
     * Whether a completely downloaded file is recorded for the uri.
     */
    boolean isCached(String uri);

    CacheItem.CacheStatus getStatus(String uri);

    String getFilePath(String uri);

    /**
     * The second name for the uri's file in the cache folder, used when its own name is taken.
     */
    String getAlternatePath(String uri);

    /**
     * A path in the cache folder that no file uses yet, for a new download of the uri.
     */
    String createTempPath(String uri);
}

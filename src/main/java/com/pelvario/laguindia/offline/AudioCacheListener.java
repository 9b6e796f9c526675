/*
 * Single-method callback for changes to a cache entry's status, keyed by the entry's uri.
 */
package com.pelvario.laguindia.offline;

/**
 * Told by an AudioCacheStore whenever the status of one of its entries changes.
 */
public interface AudioCacheListener {

    void onStatusChanged(String uri, CacheItem.CacheStatus status);
}

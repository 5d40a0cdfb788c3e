/*
 * AudioCacheMap calls it only when setItemStatus actually changes the status.
 */
package com.teldelor.devro.ihabtawfik;

/**
 * Told of every status change of an item in an AudioCacheStore.
 */
public interface CacheListener {
    void onStatusChanged(String uri, CacheStatus status);
}

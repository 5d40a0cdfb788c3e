/*
 * A plain holder whose package-private fields AudioCacheMap sets and parcels directly; a new item
 * is an empty path, not cached, NONE, position 0 and 0 bytes.
 */
package com.teldelor.devro.ihabtawfik;

/**
 * One uri of the audio cache: where its file is, whether it is cached, its status, the playing
 * position and how many bytes have been downloaded.
 */
public class CacheItem {

    String path = "";
    boolean cached;
    CacheStatus status = CacheStatus.NONE;
    int position;
    int bytesDownloaded;

    /**
     * The value answered for a uri that the cache does not hold.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}

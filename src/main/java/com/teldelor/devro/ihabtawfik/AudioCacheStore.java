/*
 * The audio cache's operations keyed by uri: setters record an item's position, downloaded bytes,
 * status, path and cached flag, getters read them back, getCachePath and generatePath place cached
 * files, and setListener receives status changes.
 */
package com.teldelor.devro.ihabtawfik;

/**
 * The audio cache's calls, implemented by AudioCacheMap and passed on to it by AudioCacheService.
 */
public interface AudioCacheStore {

    CacheItem getItem(String uri);

    String getCachePath();

    void setListener(CacheListener listener);

    void setItemPosition(String uri, int position);

    void setItemStatusAt(String uri, int bytesDownloaded, CacheStatus status);

    void setItemStatus(String uri, CacheStatus status);

    void setItemPath(String uri, String path);

    void setItemCached(String uri, boolean cached);

    boolean hasItem(String uri);

    boolean isCached(String uri);

    CacheStatus getItemStatus(String uri);

    String getItemPath(String uri);

    String getItemName(String uri);

    String generatePath(String uri);
}

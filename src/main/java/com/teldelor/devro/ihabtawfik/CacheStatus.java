/*
 * Parcels store the name(), so renaming a constant breaks saved caches.
 */
package com.teldelor.devro.ihabtawfik;

/**
 * Status of one cached uri. Broadcast by name in BROADCAST_STATUS_CHANGE.
 */
public enum CacheStatus {
    NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
}

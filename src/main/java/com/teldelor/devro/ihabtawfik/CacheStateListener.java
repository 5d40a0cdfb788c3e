/*
 * An adapter set as a cache's listener: each status change goes straight to
 * AudioCacheService.broadcastStatusChange with the same uri and status.
 */
package com.teldelor.devro.ihabtawfik;

/**
 * Passes every status change of the service's cache on as BROADCAST_STATUS_CHANGE.
 */
public class CacheStateListener implements CacheListener {

    private final AudioCacheService service;

    public CacheStateListener(AudioCacheService service) {
        this.service = service;
    }

    @Override
    public void onStatusChanged(String uri, CacheStatus status) {
        service.broadcastStatusChange(uri, status);
    }
}

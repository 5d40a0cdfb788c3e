/*
 * Runs on the main thread after FileReadTask, so the store updates and broadcasts all happen
 * there.
 */
package com.teldelor.devro.ihabtawfik;

import java.io.File;

/**
 * Ends AudioCacheService.deleteItem: deletes the cached file of a uri, marks the item uncached and
 * READY and broadcasts DELETED, or broadcasts the error.
 */
public class FileReadCallback {

    private final AudioCacheService service;
    private final String uri;
    private final String path;

    public FileReadCallback(AudioCacheService service, String uri, String path) {
        this.service = service;
        this.uri = uri;
        this.path = path;
    }

    void onFileRead(boolean readable) {
        // && short-circuits: an unreadable file is never deleted, and a failed delete leaves the
        // item untouched and reports the error instead.
        if (readable && new File(path).delete()) {
            // Uncached is set first, so anything reacting to the READY status change already sees
            // isCached false.
            service.setItemCached(uri, false);
            service.setItemStatus(uri, CacheStatus.READY);
            service.broadcastDeleted(uri, path);
        } else {
            service.broadcastErrorMessage(uri, "cannot delete " + path);
        }
    }
}

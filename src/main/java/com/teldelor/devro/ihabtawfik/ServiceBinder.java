/*
 * A local binder: getService returns the AudioCacheService object itself, so a bound client calls
 * it directly in the same process.
 */
package com.teldelor.devro.ihabtawfik;

import android.os.Binder;

/**
 * Handed to clients that bind to AudioCacheService, so they reach its AudioCacheStore calls.
 */
public class ServiceBinder extends Binder {

    private final AudioCacheService service;

    public ServiceBinder(AudioCacheService service) {
        this.service = service;
    }

    public AudioCacheService getService() {
        return service;
    }
}

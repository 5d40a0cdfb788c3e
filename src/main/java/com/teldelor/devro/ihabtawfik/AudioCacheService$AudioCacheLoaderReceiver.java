package com.teldelor.devro.ihabtawfik;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Applies AudioCacheLoader results. A result whose file name is not the load in progress is
 * ignored, so a stale result cannot replace the map.
 */
public class AudioCacheService$AudioCacheLoaderReceiver extends BroadcastReceiver {

final AudioCacheService service;

public AudioCacheService$AudioCacheLoaderReceiver(AudioCacheService service) {
	super();
	this.service = service;
}

@Override
public void onReceive(Context context, Intent intent) {
	String action = intent.getAction();
	if ("com.teldelor.devro.ihabtawfik.AudioCacheLoader.broadcast.LOADED".equals(action)) {
		String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
		if (fileName != null && fileName.equals(service.loadingFileName)) {
			service.loadedFileName = fileName;
			// The loaded map replaces the previous one outright and does not carry over its
			// listener, so a new listener is attached before observers are told.
			service.cache = (AudioCacheMap) intent.getParcelableExtra(AudioCacheService.EXTRA_AUDIO_CACHE);
			if (fileName.equals(service.pendingFileName)) {
				service.pendingFileName = "";
			}
			
			service.cache.setListener(new CacheStateListener(service));
			service.broadcastLoaded(fileName);
			service.loading = false;
			service.loadingFileName = "";
		}
	} else if ("com.teldelor.devro.ihabtawfik.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
		String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
		if (fileName != null && fileName.equals(service.loadingFileName)) {
			service.broadcastCancelled(fileName);
			service.loading = false;
			service.loadingFileName = "";
		}
	} else if ("com.teldelor.devro.ihabtawfik.AudioCacheLoader.broadcast.ERROR".equals(action)) {
		String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
		if (fileName != null && fileName.equals(service.loadingFileName)) {
			service.broadcastError();
			service.loading = false;
			service.loadingFileName = "";
		}
	}
}
}

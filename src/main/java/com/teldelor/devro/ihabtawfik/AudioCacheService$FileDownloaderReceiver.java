package com.teldelor.devro.ihabtawfik;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Copies FileDownloader progress into the cache. A broadcast for a uri the cache has no entry for
 * is ignored, so these broadcasts never add entries.
 */
public class AudioCacheService$FileDownloaderReceiver extends BroadcastReceiver {

final AudioCacheService service;

public AudioCacheService$FileDownloaderReceiver(AudioCacheService service) {
	super();
	this.service = service;
}

@Override
public void onReceive(Context context, Intent intent) {
	String action = intent.getAction();

	if ("com.teldelor.devro.ihabtawfik.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
		String fromUri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
		if (fromUri != null && fromUri.length() > 0 && service.cache.hasItem(fromUri)) {
			String toPath = intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH);
			service.cache.setItemStatus(fromUri, CacheStatus.DOWNLOADING);
			service.broadcastDownloading(fromUri, toPath);
		}
	}

	if ("com.teldelor.devro.ihabtawfik.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
		String fromUri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
		if (fromUri != null && fromUri.length() > 0 && service.cache.hasItem(fromUri)) {
			String toPath = intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH);
			// The item is marked cached before its status changes, so anything reacting to the
			// DOWNLOADED status already finds it cached.
			service.cache.setItemCached(fromUri, true);
			service.cache.setItemStatus(fromUri, CacheStatus.DOWNLOADED);
			boolean autoplay = intent.getBooleanExtra(AudioCacheService.EXTRA_AUTOPLAY, false);
			service.broadcastDownloaded(fromUri, toPath, autoplay);
		}
	} else if ("com.teldelor.devro.ihabtawfik.FileDownloader.broadcast.CANCELLED".equals(action)) {
		String fromUri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
		if (fromUri != null && fromUri.length() > 0 && service.cache.hasItem(fromUri)) {
			// A cancelled download is only recorded in the cache; nothing is broadcast from here.
			service.cache.setItemStatus(fromUri, CacheStatus.CANCELLED);
		}
	} else if ("com.teldelor.devro.ihabtawfik.FileDownloader.broadcast.ERROR".equals(action)) {
		String fromUri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
		if (fromUri != null && fromUri.length() > 0 && service.cache.hasItem(fromUri)) {
			// ERROR is recorded first. Then one error broadcast goes out: broadcastErrorMessage with
			// the uri when the downloader supplied a message, otherwise the generic error.
			service.cache.setItemStatus(fromUri, CacheStatus.ERROR);
			String errorMessage = intent.getStringExtra(AudioCacheService.EXTRA_ERROR_MESSAGE);
			if (errorMessage != null && errorMessage.length() > 0) {
				service.broadcastErrorMessage(fromUri, errorMessage);
			} else {
				service.broadcastError();
			}
		}
	}
}
}

package com.teldelor.devro.ihabtawfik;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Applies AudioCacheSaver results for the save in progress. Saved, cancelled and failed saves all
 * end the same way: the saving state is cleared and any pending load starts.
 */
public class AudioCacheService$AudioCacheSaverReceiver extends BroadcastReceiver {

final AudioCacheService service;

public AudioCacheService$AudioCacheSaverReceiver(AudioCacheService service) {
	super();
	this.service = service;
}

@Override
public void onReceive(Context context, Intent intent) {
	String action = intent.getAction();
	if ("com.teldelor.devro.ihabtawfik.AudioCacheSaver.broadcast.SAVED".equals(action)) {
		String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
		if (fileName != null && fileName.equals(service.savingFileName)) {
			service.broadcastSaved(fileName);
			service.saving = false;
			service.savingFileName = "";
			// A file switch queued by queueLoad goes ahead only here, after the old map's save has
			// ended.
			if (service.pendingFileName != null && service.pendingFileName.length() > 0) {
				service.loadCache(service.pendingFileName);
				service.pendingFileName = "";
			}
		}
	} else if ("com.teldelor.devro.ihabtawfik.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
		String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
		if (fileName != null && fileName.equals(service.savingFileName)) {
			service.broadcastCancelled(fileName);
			service.saving = false;
			service.savingFileName = "";
			if (service.pendingFileName != null && service.pendingFileName.length() > 0) {
				service.loadCache(service.pendingFileName);
				service.pendingFileName = "";
			}
		}
	} else if ("com.teldelor.devro.ihabtawfik.AudioCacheSaver.broadcast.ERROR".equals(action)) {
		String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
		if (fileName != null && fileName.equals(service.savingFileName)) {
			service.broadcastError();
			service.saving = false;
			service.savingFileName = "";
			if (service.pendingFileName != null && service.pendingFileName.length() > 0) {
				service.loadCache(service.pendingFileName);
				service.pendingFileName = "";
			}
		}
	}
}
}

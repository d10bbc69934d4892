package com.mivorio.dev410805.app377024;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Applies AudioCacheLoader results to the service. Replies for any file other than the one being
 * loaded are ignored.
 */
public class AudioCacheService$AudioCacheLoaderReceiver extends BroadcastReceiver {
	
	final AudioCacheService service;

	public AudioCacheService$AudioCacheLoaderReceiver(AudioCacheService service) {
		this.service = service;
	}
	
    @Override
    public void onReceive(Context context, Intent intent) {
    	String action = intent.getAction();
    	if (AudioCacheService.LOADER_BROADCAST_LOADED.equals(action)) {
    		String file = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
    		if (file != null && file.equals(service.loadingFile)) {
    			
    			// assign cache to newly loaded cache
    			service.pendingLoadFile = file;
    			// The loaded map replaces the current one, so the listener has to be set on it
    			// again below. pendingLoadFile now names its source file for later saves.
    			service.cache = (AudioCacheMap) intent.getParcelableExtra
    					(AudioCacheService.EXTRA_AUDIO_CACHE);
    			
    			// clear queued file so we don't try to load it
    			if (file.equals(service.queuedFile)) {
    				service.queuedFile = "";
    			}
    			
    			// set listener on restored cache
    			service.cache.setListener
    				(new ServiceCacheCallback(service));
    			
    			// Listeners are told before the loading state clears.
    			service.broadcastLoaded(file);
    			service.loading = false;
    			service.loadingFile = "";
    		}
    	} else if (AudioCacheService.LOADER_BROADCAST_CANCELLED.equals(action)) {
    		String file = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
    		if (file != null && file.equals(service.loadingFile)) {
    			service.broadcastCancelled(file);
    			service.loading = false;
    			service.loadingFile = "";
    		}
    	} else if (AudioCacheService.LOADER_BROADCAST_ERROR.equals(action)) {
    		String file = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
    		if (file != null && file.equals(service.loadingFile)) {
    			service.broadcastErrorFile(file);
    			service.loading = false;
    			service.loadingFile = "";
    		}
    	}
    }
}

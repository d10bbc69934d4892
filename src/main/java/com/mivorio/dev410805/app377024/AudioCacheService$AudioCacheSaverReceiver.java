package com.mivorio.dev410805.app377024;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Applies AudioCacheSaver results. A saved, cancelled or error reply each ends the save and then
 * starts any queued load, so a failed save still lets the switch from setItem go ahead. Replies
 * for other files are ignored.
 */
public class AudioCacheService$AudioCacheSaverReceiver extends BroadcastReceiver {
	
	final AudioCacheService service;

	public AudioCacheService$AudioCacheSaverReceiver(AudioCacheService service) {
		this.service = service;
	}
	
    @Override
    public void onReceive(Context context, Intent intent) {
    	String action = intent.getAction();
    	if (AudioCacheService.SAVER_BROADCAST_SAVED.equals(action)) {
    		String file = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
    		if (file != null && file.equals(service.savingFile)) {
    			service.broadcastSaved(file);
    			service.saving = false;
    			service.savingFile = "";

    			// if another file was queued, load it
    			if (service.queuedFile != null && service.queuedFile.length() > 0) {
    				// startLoad clears queuedFile itself when it starts a load. The clear after it
    				// also drops a queued file that startLoad declined, such as one already
    				// loading.
    				service.startLoad(service.queuedFile);
    				service.queuedFile = "";
    			}
    		}
    	} else if (AudioCacheService.SAVER_BROADCAST_CANCELLED.equals(action)) {
    		String file = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
    		if (file != null && file.equals(service.savingFile)) {
    			service.broadcastCancelled(file);
    			service.saving = false;
    			service.savingFile = "";

    			// if another file was queued, load it
    			if (service.queuedFile != null && service.queuedFile.length() > 0) {
    				service.startLoad(service.queuedFile);
    				service.queuedFile = "";
    			}
    		}
    	} else if (AudioCacheService.SAVER_BROADCAST_ERROR.equals(action)) {
    		String file = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
    		if (file != null && file.equals(service.savingFile)) {
    			service.broadcastErrorFile(file);
    			service.saving = false;
    			service.savingFile = "";

    			// if another file was queued, load it
    			if (service.queuedFile != null && service.queuedFile.length() > 0) {
    				service.startLoad(service.queuedFile);
    				service.queuedFile = "";
    			}
    		}
    	}
    }
}

package com.mivorio.dev410805.app377024;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Maps FileDownloader broadcasts onto cache states and rebroadcasts them under this service's
 * actions. Broadcasts for URIs the map has no entry for are ignored.
 */
public class AudioCacheService$FileDownloaderReceiver extends BroadcastReceiver {
	
	final AudioCacheService service;

	public AudioCacheService$FileDownloaderReceiver(AudioCacheService service) {
		this.service = service;
	}
	
    @Override
    public void onReceive(Context context, Intent intent) {
    	
    	String action = intent.getAction();
    	// DOWNLOADING is tested with a separate if, so the downloaded, cancelled and error chain
    	// below is still checked for the same action and matches none of them.
    	if (AudioCacheService.DOWNLOADER_BROADCAST_DOWNLOADING.equals(action)) {
			// check that intent is for this service
    		String uri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
			
    		if (uri != null && uri.length() > 0 && service.cache.isCached(uri)) {
        		String path = intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH);
                service.cache.setStatus(uri, CacheState.DOWNLOADING);
            	service.broadcastDownloading(uri, path);
    		}
    	}
    	if (AudioCacheService.DOWNLOADER_BROADCAST_DOWNLOADED.equals(action)) {
			// check that intent is for this service
    		String uri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
			
    		if (uri != null && uri.length() > 0 && service.cache.isCached(uri)) {
        		String path = intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH);
                service.cache.setAutoplay(uri, true);
                service.cache.setStatus(uri, CacheState.DOWNLOADED);

            	// Autoplay in the broadcast comes from the downloader's extra and defaults to
            	// false, while the map entry's autoplay was set to true regardless.
            	boolean autoPlay = intent.getBooleanExtra(AudioCacheService.EXTRA_AUTOPLAY, false);

            	service.broadcastDownloaded(uri, path, autoPlay);
    		}
    	} else if (AudioCacheService.DOWNLOADER_BROADCAST_CANCELLED.equals(action)) {
    		String uri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
			if (uri != null && uri.length() > 0 && service.cache.isCached(uri)) {
                service.cache.setStatus(uri, CacheState.CANCELLED);
    		}
    	} else if (AudioCacheService.DOWNLOADER_BROADCAST_ERROR.equals(action)) {
    		String uri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
    		if (uri != null && uri.length() > 0 && service.cache.isCached(uri)) {
                service.cache.setStatus(uri, CacheState.ERROR);
	    		String errorMessage = intent.getStringExtra(AudioCacheService.EXTRA_ERROR_MESSAGE);
	    		if (errorMessage != null && errorMessage.length() > 0) {
	    			// The error broadcast names the URI in EXTRA_FILE, with the message if there is one.
	    			service.broadcastErrorMessage(uri, errorMessage);
	    		} else {
	            	service.broadcastErrorFile(uri);
	    		}
    		}
    		
    	}
    }
}

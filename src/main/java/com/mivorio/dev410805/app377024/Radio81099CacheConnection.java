/*
 * Tracks the cache service binding for the screen. On connect it stores the service, sets the
 * bound flag and selects the cache file. On disconnect it clears the flag and resets the cache
 * state through Radio68625.
 */
package com.mivorio.dev410805.app377024;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class Radio81099CacheConnection implements ServiceConnection {
	final Radio68625 radio;
	
	Radio81099CacheConnection(Radio68625 radio) {
		this.radio = radio;
	}
	
	@Override
	public final void onServiceConnected(ComponentName className, IBinder serviceBinder) {
		radio.cacheService = (AudioCacheService) ((ServiceBinder) serviceBinder).getService();
		radio.cacheServiceBound = true;
		// The name differs from the other connection class, so the two connections use separate
		// cache files.
		radio.cacheService.setCacheFile("Radio81099_cache.dat");
	}
	
	@Override
	public final void onServiceDisconnected(ComponentName className) {
		radio.cacheServiceBound = false;
		Radio68625.resetCacheState(radio);
	}
	
}

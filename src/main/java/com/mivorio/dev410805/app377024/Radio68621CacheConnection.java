/*
 * Receives the cache service binding for the Radio68621 screen. On connect it stores the service
 * taken from the binder, sets cacheBound, and points the service at this screen's cache file. On
 * disconnect it clears both fields.
 */
package com.mivorio.dev410805.app377024;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class Radio68621CacheConnection implements ServiceConnection
{
    final Radio68621 radio;

    Radio68621CacheConnection(Radio68621 radio)
    {
        this.radio = radio;
    }

    @Override
	public final void onServiceConnected(ComponentName className, IBinder service)
    {
        radio.cacheService = (AudioCacheService) ((ServiceBinder) service).getService();
        radio.cacheBound = true;
        // The file name differs from Radio68620's, so the two screens keep separate cache data.
        radio.cacheService.setCacheFile("Radio68621_cache.dat");
        
    }

    @Override
	public final void onServiceDisconnected(ComponentName className)
    {
        // cacheBound is cleared before the service reference is dropped.
        radio.cacheBound = false;
        radio.cacheService = null;
    }
}

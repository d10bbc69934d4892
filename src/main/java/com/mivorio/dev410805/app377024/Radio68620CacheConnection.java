/*
 * Receives the cache service binding for the Radio68620 screen. On connect it stores the service
 * taken from the binder, sets connected, and points the service at this screen's cache file. On
 * disconnect it clears both fields.
 */
package com.mivorio.dev410805.app377024;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class Radio68620CacheConnection implements ServiceConnection
{
    final Radio68620 radio;

    Radio68620CacheConnection(Radio68620 radio)
    {
        this.radio = radio;
    }

    @Override
	public final void onServiceConnected(ComponentName className, IBinder service)
    {
        radio.cacheService = (AudioCacheService) ((ServiceBinder) service).getService();
        radio.connected = true;
        // Each screen names its own cache file, so the Radio68621 connection keeps a separate one.
        radio.cacheService.setCacheFile("Radio68620_cache.dat");
    }

    @Override
	public final void onServiceDisconnected(ComponentName className)
    {
        // The connected flag is cleared before the service reference is dropped.
        radio.connected = false;
        radio.cacheService = null;
    }
}

/*
 * Tracks the binding to the audio cache service for Radio68622. On connect it takes the service
 * out of the ServiceBinder and points it at the cache file "Radio68622_cache.dat". On disconnect
 * it nulls the service reference, so code that checks audioCacheService, such as the cache refresh
 * task, skips cache work.
 */
package com.mivorio.dev410805.app377024;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class Radio68622CacheConnection implements ServiceConnection
{
    final Radio68622 radio;

    Radio68622CacheConnection(Radio68622 radio)
    {
        this.radio = radio;
    }

    @Override
    public final void onServiceConnected(ComponentName cls, IBinder binder)
    {
        this.radio.audioCacheService = (AudioCacheService) (((ServiceBinder) binder).getService());
        // cacheServiceBound follows the connection: true on connect, false on disconnect.
        this.radio.cacheServiceBound = true;
        // The file is set on every connect, so a rebound service is pointed at the same cache file
        // again.
        this.radio.audioCacheService.setCacheFile("Radio68622_cache.dat");
    }

    @Override
    public final void onServiceDisconnected(ComponentName cls)
    {
        this.radio.cacheServiceBound = false;
        this.radio.audioCacheService = null;
    }
}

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
        radio.serviceReady = true;
        // Each screen uses its own cache file name, so Radio68620 and Radio68621 keep separate
        // cache data.
        radio.cacheService.setItem("Radio68621_cache.dat");
        Radio68621.access$4600();
        
    }

    @Override
	public final void onServiceDisconnected(ComponentName className)
    {
        // serviceReady is cleared before the cleanup calls run.
        radio.serviceReady = false;
        Radio68621.access$7500(radio);
        Radio68621.access$4600();
    }
}

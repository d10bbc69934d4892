/*
 * Records the cache-service binding. On connect it stores the service, sets the bound flag and
 * gives the service this activity's cache file name; on disconnect it clears both the flag and the
 * reference.
 */
package com.mivorio.dev410805.app377024;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class Radio68623CacheConnection
  implements ServiceConnection
{
  final Radio68623 radio;

  Radio68623CacheConnection(Radio68623 radio)
  {
    this.radio = radio;
  }

  @Override
  public final void onServiceConnected(ComponentName name, IBinder binder)
  {
    radio.audioCacheService = ((AudioCacheService)((ServiceBinder)binder).getService());
    radio.cacheBindingActive = true;
    // Radio68624 passes its own file name, so the two activities keep separate cache files.
    radio.audioCacheService.setCacheFile("Radio68623_cache.dat");
  }

  @Override
  public final void onServiceDisconnected(ComponentName name)
  {
    radio.cacheBindingActive = false;
    radio.audioCacheService = null;
  }
}

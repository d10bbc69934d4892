/*
 * Broadcast receiver for audio cache broadcasts that keeps a field for the activity but takes no
 * action on any broadcast.
 */
package com.mivorio.dev410805.app377024;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Radio68621AudioCacheServiceReceiver extends BroadcastReceiver 
{
    Radio68621 radio;
    
    @Override
    public void onReceive(Context context, Intent intent)
    {
        // Cache broadcasts are not acted on here
    }

}

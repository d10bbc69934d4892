/*
 * Matches SetRingtoneService's broadcasts by action for the activity that registers it in onStart
 * and unregisters it in onStop. Both the success and the error branches are empty, so neither
 * result changes any state or shows anything.
 */
package com.mivorio.dev410805.app377024;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Radio68621SetRingtoneReceiver extends BroadcastReceiver 
{
    final Radio68621   radio;
    
    public Radio68621SetRingtoneReceiver(Radio68621 r)
    {
        super();
        radio = r;
    }
    
    @Override
    public void onReceive(Context context, Intent intent)
    {
        final String action = intent.getAction();
        
        if ("com.mivorio.dev410805.app377024.SetRingtoneService.RINGTONE_SET".equals(action))
        {
        }
        else if ("com.mivorio.dev410805.app377024.SetRingtoneService.ERROR".equals(action))
        {
        }
    }

}

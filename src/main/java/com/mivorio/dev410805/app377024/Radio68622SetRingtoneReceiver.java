/*
 * Receives SetRingtoneService broadcasts for the Radio68622 passed to its constructor. onReceive
 * reads the action and compares it with the RINGTONE_SET and ERROR action strings, without
 * changing the activity.
 */
package com.mivorio.dev410805.app377024;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Radio68622SetRingtoneReceiver extends BroadcastReceiver {
    final Radio68622 radio;

    public Radio68622SetRingtoneReceiver(final Radio68622 radio) {
        this.radio = radio;
    }

    @Override public void onReceive(final Context context,
            final Intent intent) {
        final String action = intent.getAction();
        if (!"com.mivorio.dev410805.app377024.SetRingtoneService.RINGTONE_SET".equals(action)) {
            "com.mivorio.dev410805.app377024.SetRingtoneService.ERROR".equals(action);
        }
    }
}

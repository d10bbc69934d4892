/*
 * Broadcast receiver that holds a Radio68622 in radio. onReceive copies that reference into a
 * local and does nothing else with the intent.
 */
package com.mivorio.dev410805.app377024;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Radio68622AudioCacheServiceReceiver extends BroadcastReceiver {
	Radio68622 radio;

	@Override public void onReceive(final Context context,
	        			final Intent intent) {
	    final Radio68622 activity = radio;
	}
}

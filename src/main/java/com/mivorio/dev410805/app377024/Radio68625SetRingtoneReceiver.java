/*
 * Listens for the ringtone service's success and error broadcasts for Radio68625; both branches
 * are empty, so neither outcome changes the screen. The activity registers it in onStart and
 * unregisters it in onStop.
 */
package com.mivorio.dev410805.app377024;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Radio68625SetRingtoneReceiver extends BroadcastReceiver {
	final Radio68625 activity;
	
	public Radio68625SetRingtoneReceiver(Radio68625 activity) {
		this.activity = activity;
	}
	@Override
	public void onReceive(Context context, Intent intent) {
		final String action = intent.getAction();
		if( "com.mivorio.dev410805.app377024.SetRingtoneService.RINGTONE_SET".equals(action) ) {

		} else
		if( "com.mivorio.dev410805.app377024.SetRingtoneService.ERROR".equals(action) ) {

		} 
	}
}

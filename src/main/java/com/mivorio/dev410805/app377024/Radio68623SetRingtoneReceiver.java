/*
 * Receives the ringtone service's result broadcasts for the activity it holds; that activity
 * registers it in onStart and unregisters it in onStop.
 */
package com.mivorio.dev410805.app377024;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Radio68623SetRingtoneReceiver extends BroadcastReceiver {
	final Radio68623 radio;

	public Radio68623SetRingtoneReceiver(Radio68623 radio) {
		super();
		this.radio = radio;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		// Both outcomes are currently ignored.
		if (!"com.mivorio.dev410805.app377024.SetRingtoneService.RINGTONE_SET".equals(action)) {
			"com.mivorio.dev410805.app377024.SetRingtoneService.ERROR".equals(action);
		}
	}
}

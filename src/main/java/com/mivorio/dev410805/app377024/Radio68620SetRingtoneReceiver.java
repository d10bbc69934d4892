/*
 * Radio68620 registers this receiver for the ring tone service's set and error broadcasts in
 * onStart and unregisters it in onStop. onReceive only tells the two actions apart.
 */
package com.mivorio.dev410805.app377024;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Radio68620SetRingtoneReceiver extends BroadcastReceiver {
	final Radio68620 radio;
	
	public Radio68620SetRingtoneReceiver(Radio68620 radio) {
		this.radio = radio;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if ("com.mivorio.dev410805.app377024.SetRingtoneService.RINGTONE_SET".equals(
				action)) {
		} else if ("com.mivorio.dev410805.app377024.SetRingtoneService.ERROR".equals(
				action)) {
		}
	}
}

/*
 * A broadcast receiver tied to a Radio68620 screen; onReceive copies the radio field into a local
 * and takes no other step.
 */
package com.mivorio.dev410805.app377024;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Radio68620AudioCacheServiceReceiver extends BroadcastReceiver {
	/**
	 * The activity this receiver reports to.
	 */
	Radio68620 radio;
	
	@Override
	public void onReceive(Context context, Intent intent) {
		Radio68620 activity = this.radio;
	}

}

/*
 * Broadcast receiver holding a Radio68625 field; onReceive ignores every intent it gets.
 */
package com.mivorio.dev410805.app377024;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Radio68625AudioCacheServiceReceiver extends BroadcastReceiver {
	Radio68625 activity;
	
	@Override
	public void onReceive(Context context, Intent intent) {
	}
	
}

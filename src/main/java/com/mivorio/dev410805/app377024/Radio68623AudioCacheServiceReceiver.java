/*
 * Declares a broadcast receiver whose onReceive ignores every intent it is given, so delivering a
 * broadcast to it causes no work.
 */
package com.mivorio.dev410805.app377024;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Radio68623AudioCacheServiceReceiver extends BroadcastReceiver {
	Radio68623 radio;

	@Override
	public void onReceive(Context context, Intent intent) {
		// Cache broadcasts are not acted upon.
	}
}

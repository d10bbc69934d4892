/*
 * Closes progress dialog 3 and shows a long toast saying that track info could not be fetched.
 */
package com.mivorio.dev410805.app377024;

import android.widget.Toast;

final class Radio68625ToastRunnable implements Runnable {
	final Radio68625 radio;
	
	Radio68625ToastRunnable(Radio68625 radio) {
		this.radio = radio;
	}
	
	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
	
}

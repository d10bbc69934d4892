/*
 * Restores the track-info ScrollView to the saved vertical offset, always at horizontal position
 * 0.
 */
package com.mivorio.dev410805.app377024;

import android.widget.ScrollView;

final class Radio68624ScrollRunnable implements Runnable {
	final Radio68624 radio;
	final ScrollView view;
	
	Radio68624ScrollRunnable(Radio68624 radio, ScrollView view) {
		this.radio = radio;
		this.view = view;
	}
	
	@Override
	public final void run() {
		// The offset is read when the runnable runs, not when it is built.
		view.scrollTo(0, radio.trackInfoScrollY);
	}
	
}

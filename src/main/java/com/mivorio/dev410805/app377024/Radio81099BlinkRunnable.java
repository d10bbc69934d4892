package com.mivorio.dev410805.app377024;

import android.view.View;

final class Radio81099BlinkRunnable implements Runnable {
	final Radio68625 radio;
	
	Radio81099BlinkRunnable(Radio68625 radio) {
		this.radio = radio;
	}
	
	@Override
	public final void run() {
		if (radio.currentTimeView != null) {
			// Toggle the view's visibility on each run so that it blinks
			if (radio.showTimeOnBlink) {
				radio.currentTimeView.setVisibility(View.VISIBLE);
			} else {
				radio.currentTimeView.setVisibility(View.INVISIBLE);
			}
			radio.showTimeOnBlink = !radio.showTimeOnBlink;
		}
	}
	
}

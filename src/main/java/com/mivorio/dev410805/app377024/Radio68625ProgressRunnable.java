package com.mivorio.dev410805.app377024;

final class Radio68625ProgressRunnable implements Runnable {
	final Radio68625 radio;
	
	Radio68625ProgressRunnable(Radio68625 radio) {
		this.radio = radio;
	}
	
	@Override
	public final void run() {
		if (radio.audioService != null) {
			final int pos;
			if (radio.seekBar != null) {
				pos = radio.audioService.getPosition();
				// A position of -1 shows "0:00"
				if (pos != -1) {
					radio.seekBar.setProgress(pos);
					Radio68625.setTimeText(radio, Radio68625.formatTime(pos));
				} else {
					radio.seekBar.setProgress(pos);
					Radio68625.setTimeText(radio, "0:00");
				}
				if (radio.audioService.isPlaying()) {
					radio.seekBar.postDelayed(radio.progressRunnable, 1000);
				}
			} else {
				Radio68625.checkBindingState();
				pos = radio.audioService.getPosition();
				if (pos != -1) {
					Radio68625.setTimeText(radio, Radio68625.formatTime(pos));
				} else {
					Radio68625.setTimeText(radio, "0:00");
				}
				if (radio.audioService.isPlaying()) {
					radio.currentTimeView.postDelayed(radio.progressRunnable, 1000);
				}
			}
		}
	}
	
}

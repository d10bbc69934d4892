package com.mivorio.dev410805.app377024;

final class Radio81099ProgressRunnable implements Runnable {
	final Radio81099 radio;
	
	Radio81099ProgressRunnable(Radio81099 radio) {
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
					Radio81099.setTimeText(radio, Radio81099.formatTime(pos));
				} else {
					radio.seekBar.setProgress(pos);
					Radio81099.setTimeText(radio, "0:00");
				}
				if (radio.audioService.isPlaying()) {
					radio.seekBar.postDelayed(radio.progressRunnable, 1000);
				}
			} else {
				Radio81099.checkBindingState();
				pos = radio.audioService.getPosition();
				if (pos != -1) {
					Radio81099.setTimeText(radio, Radio81099.formatTime(pos));
				} else {
					Radio81099.setTimeText(radio, "0:00");
				}
				if (radio.audioService.isPlaying()) {
					radio.currentTimeView.postDelayed(radio.progressRunnable, 1000);
				}
			}
		}
	}
	
}

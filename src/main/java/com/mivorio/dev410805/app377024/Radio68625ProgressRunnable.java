/*
 * Updates the seek bar and elapsed-time text from the player. While playback runs it reposts
 * itself every 1000 ms.
 */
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
				// A position of -1 is shown as "0:00".
				if (pos != -1) {
					radio.seekBar.setProgress(pos);
					radio.setTimeText(TimeFormat.format(pos));
				} else {
					radio.seekBar.setProgress(pos);
					radio.setTimeText("0:00");
				}
				if (radio.audioService.isPlaying()) {
					// Rescheduling happens only while playing, so the updates stop once playback
					// stops.
					radio.seekBar.postDelayed(radio.progressRunnable, 1000);
				}
			} else {
				pos = radio.audioService.getPosition();
				if (pos != -1) {
					radio.setTimeText(TimeFormat.format(pos));
				} else {
					radio.setTimeText("0:00");
				}
				if (radio.audioService.isPlaying()) {
					// With no seek bar, the time view hosts the repost, which then needs that view
					// to be non-null.
					radio.currentTimeView.postDelayed(radio.progressRunnable, 1000);
				}
			}
		}
	}
	
}

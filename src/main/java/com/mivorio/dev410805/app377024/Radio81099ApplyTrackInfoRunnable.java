/*
 * Applies loaded stream metadata for an item to the track-info state. It closes dialog 3, resets
 * the scroll and opens dialog 2 with the showing flag set.
 */
package com.mivorio.dev410805.app377024;

final class Radio81099ApplyTrackInfoRunnable implements Runnable {
	final Radio68625 radio;
	final AudioItem item;
	final IcyMetadata info;
	
	Radio81099ApplyTrackInfoRunnable(Radio68625 radio, AudioItem item, IcyMetadata info) {
		this.radio = radio;
		this.item = item;
		this.info = info;
	}
	
	@Override
	public final void run() {
		radio.removeDialog(3);
		radio.setTrackInfo(item, info);
		Radio68625.resetTrackInfoScroll(radio);
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
	
}

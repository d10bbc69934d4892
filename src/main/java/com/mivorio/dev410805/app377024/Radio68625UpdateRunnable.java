/*
 * Shows dialog 2 with only the item's own title and description. Artist, album, year and stream
 * fields are blanked, and the pending task is cleared first.
 */
package com.mivorio.dev410805.app377024;

final class Radio68625UpdateRunnable implements Runnable {
	final Radio68625 radio;
	final AudioItem item;
	
	Radio68625UpdateRunnable(Radio68625 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void run() {
		radio.removeDialog(3);
		Radio68625.resetTrackInfo(radio);
		Radio68625.clearPendingTask(radio);
		radio.trackInfoTitle = item.getTitle();
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.getDescription();
		Radio68625.resetTrackInfoScroll(radio);
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
	
}

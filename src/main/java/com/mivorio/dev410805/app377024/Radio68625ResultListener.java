/*
 * Receives the result of a track lookup and shows it in dialog 2 after closing progress dialog 3.
 */
package com.mivorio.dev410805.app377024;

final class Radio68625ResultListener implements TrackInfoListener {
	final Radio68625 radio;
	final AudioItem item;
	
	Radio68625ResultListener(Radio68625 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackMetadata trackInfo) {
		radio.removeDialog(3);
		// The fields are reset before they are set, so that the reset cannot wipe them.
		Radio68625.resetTrackInfo(radio);
		radio.trackInfoTitle = item.getTitle();
		// A null result leaves artist, album and year as empty strings, but the item's title and
		// description are still shown.
		if (trackInfo != null) {
			radio.trackInfoArtist = trackInfo.getArtist();
			radio.trackInfoAlbum = trackInfo.getAlbum();
			radio.trackInfoYear = trackInfo.getYear();
		} else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.getDescription();
		Radio68625.resetTrackInfoScroll(radio);
		radio.showingTrackInfo = true;
		Radio68625.clearPendingTask(radio);
		radio.showDialog(2);
	}
	
}

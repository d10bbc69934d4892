package com.mivorio.dev410805.app377024;

final class Radio81099PlayRunnable implements Runnable {
	final Radio81099 radio;
	final AudioItem item;
	final IcyMetadata info;
	
	Radio81099PlayRunnable(Radio81099 radio, AudioItem item, IcyMetadata info) {
		this.radio = radio;
		this.item = item;
		this.info = info;
	}
	
	@Override
	public final void run() {
		// Dialog 3 goes first; track fields are filled and views updated before dialog 2 is shown
		radio.removeDialog(3);
		Radio81099.loadTrackInfo(radio, item, info);
		Radio81099.updateTrackViews(radio);
		radio.showingTrackInfo = true;
		radio.showDialog(2);
		Radio81099.setTrackTitle(radio, item.getId());
	}
	
}

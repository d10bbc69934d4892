package com.mivorio.dev410805.app377024;

final class Radio68625LoadListener implements LoadListener {
	final Radio68625 radio;
	final AudioItem item;
	
	Radio68625LoadListener(Radio68625 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void onLoaded(IcyMetadata info) {
		radio.showTrackInfo(item, info);
	}
	
	@Override
	public final void onError(String url, int errorType) {
		// Only error types -3 and -1 store the url in lastHtml; other types are ignored
		switch (errorType) {
		case StreamInfoTask.ERROR_NOT_STATUS_PAGE:
		case StreamInfoTask.ERROR_SERVER:
			radio.lastHtml = url;
		}
	}
	
}

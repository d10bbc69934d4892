/*
 * Any dialog button, whichever was pressed, marks the track info as no longer showing.
 */
package com.mivorio.dev410805.app377024;

import android.content.DialogInterface;

final class Radio68625ClickListener implements DialogInterface.OnClickListener {
	final Radio68625 radio;
	
	Radio68625ClickListener(Radio68625 radio) {
		this.radio = radio;
	}
	
	@Override
	public final void onClick(DialogInterface dialog, int which) {
		radio.showingTrackInfo = false;
	}
	
}

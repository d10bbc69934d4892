/*
 * Cancelling the track-info dialog marks it as no longer showing.
 */
package com.mivorio.dev410805.app377024;

import android.content.DialogInterface;

final class Radio68625DismissListener implements DialogInterface.OnCancelListener {
	final Radio68625 radio;
	
	Radio68625DismissListener(Radio68625 radio) {
		this.radio = radio;
	}
	
	@Override
	public final void onCancel(DialogInterface dialog) {
		radio.showingTrackInfo = false;
	}
	
}

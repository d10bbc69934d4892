/*
 * When the progress dialog is cancelled, a pending track-info task is cancelled with interruption,
 * its reference and the track fields are cleared, and dialog 3 is closed.
 */
package com.mivorio.dev410805.app377024;

import android.content.DialogInterface;

final class Radio68625CancelListener implements DialogInterface.OnCancelListener {
	final Radio68625 radio;
	
	Radio68625CancelListener(Radio68625 radio) {
		this.radio = radio;
	}
	
	@Override
	public final void onCancel(DialogInterface dialog) {
		if (radio.pendingTask != null) {
			radio.pendingTask.cancel(true);
			Radio68625.clearPendingTask(radio);
			Radio68625.resetTrackInfo(radio);
			radio.removeDialog(3);
		}
	}
	
}

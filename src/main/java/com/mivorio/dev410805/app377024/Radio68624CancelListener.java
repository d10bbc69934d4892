/*
 * Stops an in-flight track-info task when its progress dialog is cancelled, clears the pending
 * reference and track fields, and closes dialog 3.
 */
package com.mivorio.dev410805.app377024;

import android.content.DialogInterface;

final class Radio68624CancelListener implements DialogInterface.OnCancelListener {
	final Radio68624 radio;
	
	Radio68624CancelListener(Radio68624 radio) {
		this.radio = radio;
	}
	
	@Override
	public final void onCancel(DialogInterface dialog) {
		// Nothing happens when no task is pending.
		if (radio.pendingTask != null) {
			radio.pendingTask.cancel(true);
			Radio68624.clearPendingTask(radio);
			Radio68624.resetTrackInfo(radio);
			radio.removeDialog(3);
		}
	}
	
}

/*
 * Clears the screen's track-info flag when the dialog is cancelled, so the screen no longer treats
 * the track-info dialog as showing.
 */
package com.mivorio.dev410805.app377024;

import android.content.DialogInterface;

final class Radio68620CancelListener implements DialogInterface.OnCancelListener
{
    final Radio68620 radio;

    Radio68620CancelListener(Radio68620 radio)
    {
        this.radio = radio;
    }

    @Override
	public final void onCancel(DialogInterface dialog)
    {
        radio.showingTrackInfo = false;
    }
}

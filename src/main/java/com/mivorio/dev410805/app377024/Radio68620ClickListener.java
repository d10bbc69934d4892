/*
 * Clears the screen's track-info flag when any dialog button is pressed; which button was pressed
 * makes no difference.
 */
package com.mivorio.dev410805.app377024;

import android.content.DialogInterface;

final class Radio68620ClickListener implements DialogInterface.OnClickListener
{
    final Radio68620 radio;

    Radio68620ClickListener(Radio68620 radio)
    {
        this.radio = radio;
    }

    @Override
	public final void onClick(DialogInterface dialog, int which)
    {
        radio.showingTrackInfo = false;
    }
}

/*
 * Clears Radio68621's showingTrackInfo on any button click of its dialog, whichever button was
 * pressed.
 */
package com.mivorio.dev410805.app377024;

import android.content.DialogInterface;

final class DialogClickListener implements DialogInterface.OnClickListener
{
    final Radio68621 radio;

    DialogClickListener(Radio68621 radio)
    {
        this.radio = radio;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which)
    {
        radio.showingTrackInfo = false;
    }
}

/*
 * Clears Radio68622's showingTrackInfo when any button of its dialog is clicked, whichever button
 * it is.
 */
package com.mivorio.dev410805.app377024;

import android.content.DialogInterface;

final class Radio68622DialogClickListener implements DialogInterface.OnClickListener
{
    final Radio68622 radio;

    Radio68622DialogClickListener(Radio68622 radio)
    {
        this.radio = radio;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which)
    {
        radio.showingTrackInfo = false;
    }
}

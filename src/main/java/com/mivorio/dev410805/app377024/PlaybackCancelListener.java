/*
 * Clears Radio68621's showingTrackInfo when its dialog is cancelled, for example by the back key.
 */
package com.mivorio.dev410805.app377024;

import android.content.DialogInterface;

final class PlaybackCancelListener implements DialogInterface.OnCancelListener
{
    final Radio68621 radio;

    PlaybackCancelListener(Radio68621 radio)
    {
        this.radio = radio;
    }

    @Override
    public final void onCancel(DialogInterface dialog)
    {
        radio.showingTrackInfo = false;
    }
}

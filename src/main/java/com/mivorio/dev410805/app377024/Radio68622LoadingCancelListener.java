/*
 * When a track-info load task exists, it is cancelled with interruption allowed, dropped with its
 * pending item, and dialog id 3 is removed. With no task, the cancel does nothing further here.
 */
package com.mivorio.dev410805.app377024;

import android.content.DialogInterface;

/**
 ** Cancels the running load task when the loading dialog is cancelled.
 */

final class Radio68622LoadingCancelListener implements DialogInterface.OnCancelListener
{
    final Radio68622 radio;

    Radio68622LoadingCancelListener(Radio68622 radio)
    {
        this.radio = radio;
    }

    @Override
    public final void onCancel(DialogInterface dialog)
    {
        if (radio.trackInfoLoadTask != null)
        {
            radio.trackInfoLoadTask.cancel(true);

            radio.trackInfoLoadTask = null;

            radio.pendingTrackInfoItem = null;

            radio.removeDialog(3);
        }
    }
}

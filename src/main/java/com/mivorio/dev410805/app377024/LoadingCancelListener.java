/*
 * If a load task exists, it is cancelled with interruption allowed. The task and pending item are
 * then dropped and dialog id 3 is removed. With no task running, nothing happens, and the dialog
 * is not removed here.
 */
package com.mivorio.dev410805.app377024;

import android.content.DialogInterface;

/**
 ** Cancels the running load task when the loading dialog is cancelled.
 */

final class LoadingCancelListener implements DialogInterface.OnCancelListener
{
    final Radio68621 radio;

    LoadingCancelListener(Radio68621 radio)
    {
        this.radio = radio;
    }

    @Override
    public final void onCancel(DialogInterface dialog)
    {
        if (radio.loadTask != null)
        {
            radio.loadTask.cancel(true);

            radio.loadTask = null;

            radio.pendingItem = null;

            radio.removeDialog(3);
        }
    }
}

/*
 * When the loading dialog is cancelled, cancels the running info task with interruption allowed,
 * forgets it and the pending item, and removes dialog 3. If no task is running, nothing happens.
 */
package com.mivorio.dev410805.app377024;

import android.content.DialogInterface;

final class Radio68620StopListener implements DialogInterface.OnCancelListener
{
    final Radio68620 radio;

    Radio68620StopListener(Radio68620 radio)
    {
        this.radio = radio;
    }

    @Override
	public final void onCancel(DialogInterface dialog)
    {
        if (radio.infoTask != null)
        {
            radio.infoTask.cancel(true);
            radio.infoTask = null;
            radio.pendingItem = null;
            radio.removeDialog(3);
        }
    }
}

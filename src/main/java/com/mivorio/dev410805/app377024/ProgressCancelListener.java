/*
 * Cancelling the progress dialog cancels the pending track-info task with interruption allowed,
 * drops its item and closes dialog 3.
 */
package com.mivorio.dev410805.app377024;

import android.content.DialogInterface;

final class ProgressCancelListener
  implements DialogInterface.OnCancelListener
{
  final Radio68623 radio;

  ProgressCancelListener(Radio68623 radio)
  {
    this.radio = radio;
  }

  @Override
  public final void onCancel(DialogInterface dialog)
  {
    // With no task pending, a cancel changes nothing and leaves dialog 3 in place.
    if (radio.pendingInfoTask != null)
    {
      radio.pendingInfoTask.cancel(true);
      radio.pendingInfoTask = null;
      radio.pendingInfoItem = null;
      radio.removeDialog(3);
    }
  }
}

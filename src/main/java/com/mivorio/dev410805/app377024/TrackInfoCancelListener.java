/*
 * Clears showingTrackInfo when the track info dialog is cancelled.
 */
package com.mivorio.dev410805.app377024;

import android.content.DialogInterface;

final class TrackInfoCancelListener
  implements DialogInterface.OnCancelListener
{
  final Radio68623 radio;

  TrackInfoCancelListener(Radio68623 radio)
  {
    this.radio = radio;
  }

  @Override
  public final void onCancel(DialogInterface dialog)
  {
    radio.showingTrackInfo = false;
  }
}

/*
 * Sets showingTrackInfo back to false when the dialog it is attached to is cancelled; it keeps no
 * state besides the activity reference.
 */
package com.mivorio.dev410805.app377024;

import android.content.DialogInterface;

final class Radio68624TrackInfoCancelListener
  implements DialogInterface.OnCancelListener
{
  final Radio68624 radio;

  Radio68624TrackInfoCancelListener(Radio68624 radio)
  {
    this.radio = radio;
  }

  @Override
  public final void onCancel(DialogInterface dialog)
  {
    // Cancelling clears showingTrackInfo, the same as Radio68624TrackInfoOkListener does.
    radio.showingTrackInfo = false;
  }
}

package com.mivorio.dev410805.app377024;

import android.content.DialogInterface;

final class TrackInfoCancelListener2
  implements DialogInterface.OnCancelListener
{
  final Radio68624 radio;

  TrackInfoCancelListener2(Radio68624 radio)
  {
    this.radio = radio;
  }

  @Override
  public final void onCancel(DialogInterface dialog)
  {
    // Cancelling clears showingTrackInfo, the same as TrackInfoOkListener2 does.
    radio.showingTrackInfo = false;
  }
}

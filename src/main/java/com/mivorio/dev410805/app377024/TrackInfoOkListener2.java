package com.mivorio.dev410805.app377024;

import android.content.DialogInterface;

final class TrackInfoOkListener2
  implements DialogInterface.OnClickListener
{
  final Radio68624 radio;

  TrackInfoOkListener2(Radio68624 radio)
  {
    this.radio = radio;
  }

  @Override
  public final void onClick(DialogInterface dialog, int which)
  {
    // Any button clears the flag, since which is never checked.
    radio.showingTrackInfo = false;
  }
}

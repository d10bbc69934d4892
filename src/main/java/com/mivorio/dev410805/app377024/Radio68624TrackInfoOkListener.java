/*
 * Clears showingTrackInfo when the track info dialog's button is pressed.
 */
package com.mivorio.dev410805.app377024;

import android.content.DialogInterface;

final class Radio68624TrackInfoOkListener
  implements DialogInterface.OnClickListener
{
  final Radio68624 radio;

  Radio68624TrackInfoOkListener(Radio68624 radio)
  {
    this.radio = radio;
  }

  @Override
  public final void onClick(DialogInterface dialog, int which)
  {
    radio.showingTrackInfo = false;
  }
}

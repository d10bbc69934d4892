package com.mivorio.dev410805.app377024;

import android.view.View;

final class Radio68624TickListener
  implements Runnable
{
  final Radio68624 radio;

  Radio68624TickListener(Radio68624 radio)
  {
    this.radio = radio;
  }

  /**
   * Visibility follows showTimeOnBlink before it flips, so successive runs alternate between
   * VISIBLE and INVISIBLE. Nothing happens while currentTimeView is null.
   */
  @Override
  public final void run()
  {
    // Toggles the time view on each tick so it blinks
    if (radio.currentTimeView != null)
    {
      if (radio.showTimeOnBlink)
        radio.currentTimeView.setVisibility(View.VISIBLE);
      else
        radio.currentTimeView.setVisibility(View.INVISIBLE);
      radio.showTimeOnBlink = !radio.showTimeOnBlink;
    }
  }
}

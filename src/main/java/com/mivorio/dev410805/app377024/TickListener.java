/*
 * One blink step for the elapsed-time text.
 */
package com.mivorio.dev410805.app377024;

import android.view.View;

final class TickListener
  implements Runnable
{
  final Radio68623 radio;

  TickListener(Radio68623 radio)
  {
    this.radio = radio;
  }

  @Override
  public final void run()
  {
    // Toggles the time text on each tick so it blinks
    if (radio.timeText != null)
    {
      // The view is shown while the flag is true, and then the flag flips, so successive runs
      // alternate VISIBLE and INVISIBLE. A null timeText leaves the flag unchanged too.
      if (radio.showTimeOnBlink)
        radio.timeText.setVisibility(View.VISIBLE);
      else
        radio.timeText.setVisibility(View.INVISIBLE);
      radio.showTimeOnBlink = !radio.showTimeOnBlink;
    }
  }
}

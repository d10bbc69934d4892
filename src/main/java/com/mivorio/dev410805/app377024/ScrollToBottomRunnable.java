/*
 * Scrolls the given view to x 0 and the vertical offset saved in trackInfoScrollY.
 */
package com.mivorio.dev410805.app377024;

import android.widget.ScrollView;

final class ScrollToBottomRunnable
  implements Runnable
{
  final Radio68623 radio;
  final ScrollView scrollView;

  ScrollToBottomRunnable(Radio68623 radio, ScrollView scrollView)
  {
    this.radio = radio;
    this.scrollView = scrollView;
  }

  @Override
  public final void run()
  {
    // The offset is read when this runs, not when it was created.
    scrollView.scrollTo(0, radio.trackInfoScrollY);
  }
}

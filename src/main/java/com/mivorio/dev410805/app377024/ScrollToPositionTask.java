/*
 * Scrolls the track-info view back to the vertical offset saved in trackInfoScrollY, with the
 * horizontal offset fixed at 0.
 */
package com.mivorio.dev410805.app377024;

import android.widget.ScrollView;

final class ScrollToPositionTask implements Runnable
{
    final Radio68620 radio;
    final ScrollView scrollView;

    ScrollToPositionTask(Radio68620 radio, ScrollView scrollView)
    {
        this.radio = radio;
        this.scrollView = scrollView;
    }

    @Override
	public final void run()
    {
        scrollView.scrollTo(0, radio.trackInfoScrollY);
    }
}

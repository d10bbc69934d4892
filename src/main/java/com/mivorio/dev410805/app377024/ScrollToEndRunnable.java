package com.mivorio.dev410805.app377024;

import android.widget.ScrollView;

final class ScrollToEndRunnable implements Runnable
{
    final Radio68621 radio;
    final ScrollView scrollView;

    ScrollToEndRunnable(Radio68621 radio, ScrollView scrollView)
    {
        this.radio = radio;
        this.scrollView = scrollView;
    }

    @Override
    public final void run()
    {
        // Restores the saved vertical offset; the horizontal offset is always reset to 0.
        this.scrollView.scrollTo(0, radio.trackInfoScrollY);
    }
}

/*
 * Each run flips timeCurrentView between visible and invisible and inverts showTimeOnBlink, so
 * repeated runs make the time blink. A null view is skipped without flipping the flag.
 */
package com.mivorio.dev410805.app377024;

import android.view.View;

final class BlinkRunnable implements Runnable
{
    final Radio68622 radio;

    BlinkRunnable(Radio68622 radio)
    {
        this.radio = radio;
    }

    @Override
    public final void run()
    {
        if (this.radio.timeCurrentView != null) {

            if (this.radio.showTimeOnBlink) {
                this.radio.timeCurrentView.setVisibility(View.VISIBLE);
            } else {
                this.radio.timeCurrentView.setVisibility(View.INVISIBLE);
            }

            this.radio.showTimeOnBlink = this.radio.showTimeOnBlink ? false : true;
        }
    }
}

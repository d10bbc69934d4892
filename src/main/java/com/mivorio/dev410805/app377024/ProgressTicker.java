package com.mivorio.dev410805.app377024;

import android.os.Handler;
import android.os.Looper;

/**
 * Blinks the time display while playback is paused: runs the screen's blink runnable (which toggles the
 * time view once per run) every BLINK_INTERVAL_MS on the main thread. startBlinking() on Paused;
 * stopBlinking() on Preparing, Playing and Stopped, after which the caller makes the view visible again.
 */
final class ProgressTicker
{
    static final long BLINK_INTERVAL_MS = 500L;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable blink;
    private boolean blinking;

    private final Runnable tick = new Runnable()
    {
        @Override
        public void run()
        {
            if (blinking)
            {
                blink.run();
                handler.postDelayed(this, BLINK_INTERVAL_MS);
            }
        }
    };

    ProgressTicker(Runnable blink)
    {
        this.blink = blink;
    }

    /** Starts blinking; a second call while blinking changes nothing. */
    void startBlinking()
    {
        if (!blinking)
        {
            blinking = true;
            handler.postDelayed(tick, BLINK_INTERVAL_MS);
        }
    }

    void stopBlinking()
    {
        blinking = false;
        handler.removeCallbacks(tick);
    }
}

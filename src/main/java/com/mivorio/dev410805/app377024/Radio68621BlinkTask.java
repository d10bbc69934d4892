/*
 * Toggles the time view between visible and invisible on each run, so posting it repeatedly makes
 * the time blink. showTimeOnBlink holds the state to apply next and flips after each run. Nothing
 * happens when the view is absent.
 */
package com.mivorio.dev410805.app377024;

import android.view.View;

final class Radio68621BlinkTask implements Runnable
{
    final Radio68621 radio;

    Radio68621BlinkTask(Radio68621 radio)
    {
        this.radio = radio;
    }

    @Override
	public final void run()
    {
        if (radio.timeText != null)
        {
        	if (radio.showTimeOnBlink)
        		radio.timeText.setVisibility(View.VISIBLE);
        	else 
        		radio.timeText.setVisibility(View.INVISIBLE);
        	
        	radio.showTimeOnBlink = !radio.showTimeOnBlink;
        }
    }
}

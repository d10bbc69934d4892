/*
 * Toggles the current-time view between visible and invisible on each run, so posting it
 * repeatedly makes the time blink. showTimeOnBlink holds the state to apply next and flips after
 * each run. Nothing happens when the view is absent.
 */
package com.mivorio.dev410805.app377024;

import android.view.View;

final class Radio68620BlinkTask implements Runnable
{
    final Radio68620 radio;

    Radio68620BlinkTask(Radio68620 radio)
    {
        this.radio = radio;
    }

    @Override
	public final void run()
    {
        if (radio.timeCurrent != null)
        {
        	if (radio.showTimeOnBlink)
        		radio.timeCurrent.setVisibility(View.VISIBLE);
        	else 
        		radio.timeCurrent.setVisibility(View.INVISIBLE);
        	
        	radio.showTimeOnBlink = !radio.showTimeOnBlink;
        }
    }
}

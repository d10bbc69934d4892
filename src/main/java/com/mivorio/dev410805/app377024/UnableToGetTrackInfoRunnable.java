/*
 * Removes the loading dialog (3) and shows a long toast saying the track info could not be
 * obtained, using the screen as the toast's context.
 */
package com.mivorio.dev410805.app377024;

import android.widget.Toast;

final class UnableToGetTrackInfoRunnable implements Runnable
{
    final Radio68620 radio;

    UnableToGetTrackInfoRunnable(Radio68620 radio)
    {
        this.radio = radio;
    }

    @Override
	public final void run()
    {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}

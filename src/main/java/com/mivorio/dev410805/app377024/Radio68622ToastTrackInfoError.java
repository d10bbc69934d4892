/*
 * Removes dialog id 3 and shows a long toast saying the track info could not be fetched.
 */
package com.mivorio.dev410805.app377024;

import android.widget.Toast;

final class Radio68622ToastTrackInfoError implements Runnable
{
    final Radio68622 radio;

    Radio68622ToastTrackInfoError(Radio68622 radio)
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

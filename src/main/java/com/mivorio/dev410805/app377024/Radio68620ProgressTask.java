/*
 * Updates the playback position display once, then, while the service is playing, reposts
 * progressUpdater every second to keep it going. When playback stops the chain ends, and
 * progressUpdater must be posted again to restart it. The seek bar is updated when present;
 * otherwise only the time text changes.
 */
package com.mivorio.dev410805.app377024;

final class Radio68620ProgressTask implements Runnable
{
    final Radio68620 radio;

    Radio68620ProgressTask(Radio68620 radio)
    {
        this.radio = radio;
    }

    public final void run()
    {
        if (radio.audioService != null)
        {
            if (radio.seekBar != null)
            {
                int currentPosition = radio.audioService.getPosition();
                // -1 means the service reports no position, so the text shows 0:00 instead of a
                // formatted value.
                if (currentPosition != -1)
                {
                    radio.seekBar.setProgress(currentPosition);
                    radio.setTimeText(TimeFormat.format(currentPosition));
                }
                else
                {
                    // The seek bar still receives -1 here, while the text shows 0:00.
                    radio.seekBar.setProgress(currentPosition);
                    radio.setTimeText("0:00");
                }
                if (radio.audioService.isPlaying())
                {
                    // Posting on a view runs the next update on the UI thread after 1000 ms.
                    radio.seekBar.postDelayed(radio.progressUpdater, 1000L);
                }
            }
            else
            {
                int currentPosition = radio.audioService.getPosition();
                if (currentPosition != -1)
                    radio.setTimeText(TimeFormat.format(currentPosition));
                else
                    radio.setTimeText("0:00");
                if (radio.audioService.isPlaying())
                    radio.timeCurrent.postDelayed(radio.progressUpdater, 1000L);
            }
        }
    }
}

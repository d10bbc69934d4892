package com.mivorio.dev410805.app377024;

/**
 * Refreshes the position every second while playing. It reposts itself only while the service
 * reports playing, so after a pause or stop it ends until something posts it again.
 */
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
                int currentPosition = radio.audioService.getCurrentPosition();
                // A position of -1 shows "0:00" instead of a formatted time.
                if (currentPosition != -1)
                {
                    radio.seekBar.setProgress(currentPosition);
                    Radio68620.access$6300(radio, Radio68620.access$2800(currentPosition));
                }
                else
                {
                    radio.seekBar.setProgress(currentPosition);
                    Radio68620.access$6300(radio, "0:00");
                }
                if (radio.audioService.isPlaying())
                {
                    radio.seekBar.postDelayed(radio.progressUpdater, 1000L);
                }
            }
            else
            {
                // Without a seek bar, the text is still updated and the repost goes through
                // timeCurrent instead.
                Radio68620.access$3800();
                int currentPosition = radio.audioService.getCurrentPosition();
                if (currentPosition != -1)
                    Radio68620.access$6300(radio, Radio68620.access$2800(currentPosition));
                else
                    Radio68620.access$6300(radio, "0:00");
                if (radio.audioService.isPlaying())
                    radio.timeCurrent.postDelayed(radio.progressUpdater, 1000L);
            }
        }
    }
}

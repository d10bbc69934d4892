/*
 * Copies the audio service's playback position into Radio68622's seek bar, when there is one, and
 * into the time text. While the service is playing, it reposts radio.progressRunnable one second
 * later, so the display keeps ticking and stops once playback stops. Nothing happens while
 * audioService is null.
 */
package com.mivorio.dev410805.app377024;

final class ProgressUpdateRunnable implements Runnable
{
    final Radio68622 radio;

    ProgressUpdateRunnable(Radio68622 radio)
    {
        this.radio = radio;
    }

    @Override
    public final void run()
    {
        if (this.radio.audioService != null)
        {
            if (this.radio.seekBar != null)
            {
                int currentTime = this.radio.audioService.getPosition();
                // A position of -1 is not formatted; the text falls back to 0:00 instead.
                if (currentTime != -1)
                {
                    this.radio.seekBar.setProgress(currentTime);
                    this.radio.setTimeText(TimeFormat.format(currentTime));
                }
                else
                {
                    this.radio.seekBar.setProgress(currentTime);
                    this.radio.setTimeText("0:00");
                }

                // The repost goes through the seek bar here; only the playing state keeps the
                // one-second cycle alive.
                if (this.radio.audioService.isPlaying())
                {
                    // Update again in a second while playing
                    this.radio.seekBar.postDelayed(this.radio.progressRunnable, 1000);
                }
            }
            else
            {

                // Without a seek bar the same position rule drives only the time text, and the
                // repost goes through timeCurrentView instead.
                int currentTime = this.radio.audioService.getPosition();
                if (currentTime != -1)
                {
                    this.radio.setTimeText(TimeFormat.format(currentTime));
                }
                else
                {
                    this.radio.setTimeText("0:00");
                }

                if (this.radio.audioService.isPlaying())
                {
                    // Update again in a second while playing
                    this.radio.timeCurrentView.postDelayed(this.radio.progressRunnable, 1000);
                }
            }
        }
    }
}

/*
 * Updates the seek bar and the elapsed-time text from the audio service's position, then reposts
 * positionUpdater one second later while the service still plays. Each run therefore schedules the
 * next, and the loop ends on its own once playback stops or the service reference is null.
 */
package com.mivorio.dev410805.app377024;

final class PositionRunnable
  implements Runnable
{
  final Radio68623 radio;

  PositionRunnable(Radio68623 radio)
  {
    this.radio = radio;
  }

  @Override
  public final void run()
  {
    if (radio.audioService != null)
    {
      if (radio.seekBar != null)
      {
        int position = radio.audioService.getPosition();
        // A position of -1 is shown as the text 0:00, though the seek bar still receives the raw
        // -1.
        if (position != -1)
        {
          radio.seekBar.setProgress(position);
          radio.setTimeText(TimeFormat.format(position));
        }
        else
        {
          radio.seekBar.setProgress(position);
          radio.setTimeText("0:00");
        }
        // Reposting only while isPlaying is true ends the one-second loop when playback pauses or
        // stops.
        if (radio.audioService.isPlaying())
          radio.seekBar.postDelayed(radio.positionUpdater, 1000L);
      }
      else
      {
        // Without a seek bar only the text is refreshed, and the repeat is posted on timeText
        // instead.
        int position = radio.audioService.getPosition();
        if (position != -1)
          radio.setTimeText(TimeFormat.format(position));
        else
          radio.setTimeText("0:00");
        if (radio.audioService.isPlaying())
          radio.timeText.postDelayed(radio.positionUpdater, 1000L);
      }
    }
  }
}

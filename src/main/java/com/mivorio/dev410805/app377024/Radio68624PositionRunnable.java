/*
 * Pushes the audio service's position into the seek bar and the current-time view, then reposts
 * progressUpdater after one second while playback continues. Each run schedules the next, so
 * updates stop once isPlaying is false or audioService is null.
 */
package com.mivorio.dev410805.app377024;

final class Radio68624PositionRunnable
  implements Runnable
{
  final Radio68624 radio;

  Radio68624PositionRunnable(Radio68624 radio)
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
        // A position of -1 gives the text 0:00, while the seek bar is still set to -1.
        if (position != -1)
        {
          radio.seekBar.setProgress(position);
          radio.setCurrentTimeText(Radio68624.formatTime(position));
        }
        else
        {
          radio.seekBar.setProgress(position);
          radio.setCurrentTimeText("0:00");
        }
        // Only a playing service keeps the loop alive, and the delayed post goes through the seek
        // bar.
        if (radio.audioService.isPlaying())
          radio.seekBar.postDelayed(radio.progressUpdater, 1000L);
      }
      else
      {
        // Without a seek bar only the time text changes, and currentTimeView carries the delayed
        // repost.
        int position = radio.audioService.getPosition();
        if (position != -1)
          radio.setCurrentTimeText(Radio68624.formatTime(position));
        else
          radio.setCurrentTimeText("0:00");
        if (radio.audioService.isPlaying())
          radio.currentTimeView.postDelayed(radio.progressUpdater, 1000L);
      }
    }
  }
}

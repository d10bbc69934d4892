package com.mivorio.dev410805.app377024;

final class PositionRunnable2
  implements Runnable
{
  final Radio68624 radio;

  PositionRunnable2(Radio68624 radio)
  {
    this.radio = radio;
  }

  /**
   * Reposts itself every 1000 ms only while the service reports playing. Once playback stops,
   * updates end until something posts this again.
   */
  @Override
  public final void run()
  {
    if (radio.audioService != null)
    {
      if (radio.seekBar != null)
      {
        int position = radio.audioService.getCurrentPosition();
        // A position of -1 still goes to the seek bar, but the label shows "0:00" instead of a
        // formatted time.
        if (position != -1)
        {
          radio.seekBar.setProgress(position);
          Radio68624.access$6300(radio, Radio68624.access$2800(position));
        }
        else
        {
          radio.seekBar.setProgress(position);
          Radio68624.access$6300(radio, "0:00");
        }
        if (radio.audioService.isPlaying())
          radio.seekBar.postDelayed(radio.progressUpdater, 1000L);
      }
      else
      {
        Radio68624.access$3800();
        int position = radio.audioService.getCurrentPosition();
        if (position != -1)
          Radio68624.access$6300(radio, Radio68624.access$2800(position));
        else
          Radio68624.access$6300(radio, "0:00");
        // With no seek bar the repost goes through currentTimeView, so currentTimeView must be
        // non-null here.
        if (radio.audioService.isPlaying())
          radio.currentTimeView.postDelayed(radio.progressUpdater, 1000L);
      }
    }
  }
}

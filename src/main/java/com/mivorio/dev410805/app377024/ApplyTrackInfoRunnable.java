package com.mivorio.dev410805.app377024;

final class ApplyTrackInfoRunnable
  implements Runnable
{
  final Radio68624 radio;
  final AudioItem item;
  final IcyMetadata metadata;

  ApplyTrackInfoRunnable(Radio68624 radio, AudioItem item, IcyMetadata metadata)
  {
    this.radio = radio;
    this.item = item;
    this.metadata = metadata;
  }

  /**
   * Closes dialog 3, fills the track info fields from the item and metadata, and then shows
   * dialog 2 with showingTrackInfo set.
   */
  @Override
  public final void run()
  {
    radio.removeDialog(3);
    radio.setTrackInfo(item, metadata);
    Radio68624.resetTrackInfoScroll(radio);
    radio.showingTrackInfo = true;
    radio.showDialog(2);
  }
}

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
   * Closes dialog 3, hands the item and metadata to access$3000, and then shows dialog 2 with
   * showingTrackInfo set. The item key goes to access$3900 last.
   */
  @Override
  public final void run()
  {
    radio.removeDialog(3);
    Radio68624.access$3000(radio, item, metadata);
    Radio68624.access$4400(radio);
    radio.showingTrackInfo = true;
    radio.showDialog(2);
    Radio68624.access$3900(radio, item.getKey());
  }
}

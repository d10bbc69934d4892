/*
 * Closes dialog 3 and opens the track info dialog (2) filled only from the item. The title and
 * description come from the item, and artist, album, year and Shoutcast are blanked.
 */
package com.mivorio.dev410805.app377024;

final class Radio68624ShowTrackInfoRunnable
  implements Runnable
{
  final Radio68624 radio;
  final AudioItem item;

  Radio68624ShowTrackInfoRunnable(Radio68624 radio, AudioItem item)
  {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void run()
  {
    // The reset and the pending-task clear run before the fields are filled, so the fresh values
    // are not overwritten.
    radio.removeDialog(3);
    Radio68624.resetTrackInfo(radio);
    Radio68624.clearPendingTask(radio);
    radio.trackInfoTitle = item.getTitle();
    radio.trackInfoArtist = "";
    radio.trackInfoAlbum = "";
    radio.trackInfoYear = "";
    radio.trackInfoShoutcast = "";
    radio.trackInfoDescription = item.getDescription();
    Radio68624.resetTrackInfoScroll(radio);
    // Set just before showDialog, so the flag is already true when dialog 2 is requested.
    radio.showingTrackInfo = true;
    radio.showDialog(2);
  }
}

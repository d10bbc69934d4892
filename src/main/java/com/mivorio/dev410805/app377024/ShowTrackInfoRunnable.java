/*
 * Closes dialog 3, clears the pending track-info item and task, and opens dialog 2 with only the
 * item's title and description. The other fields are blank, and the scroll offset is 0.
 */
package com.mivorio.dev410805.app377024;

final class ShowTrackInfoRunnable
  implements Runnable
{
  final Radio68623 radio;
  final AudioItem item;

  ShowTrackInfoRunnable(Radio68623 radio, AudioItem item)
  {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void run()
  {
    radio.removeDialog(3);
    radio.pendingInfoItem = null;
    radio.pendingInfoTask = null;
    radio.trackInfoTitle = item.getTitle();
    radio.trackInfoArtist = "";
    radio.trackInfoAlbum = "";
    radio.trackInfoYear = "";
    radio.trackInfoShoutcast = "";
    radio.trackInfoDescription = item.getDescription();
    // A zero offset makes a later scroll-restore start at the top.
    radio.trackInfoScrollY = 0;
    radio.showingTrackInfo = true;
    radio.showDialog(2);
  }
}

/*
 * Fills the track info fields for one item from fetched tag metadata, then opens dialog 2 after
 * closing dialog 3.
 */
package com.mivorio.dev410805.app377024;

final class TrackInfoReadyListener
  implements TrackInfoListener
{
  final Radio68623 radio;
  final AudioItem item;

  TrackInfoReadyListener(Radio68623 radio, AudioItem item)
  {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackMetadata metadata)
  {
    radio.removeDialog(3);
    radio.pendingInfoItem = null;
    radio.trackInfoTitle = item.getTitle();
    // Null metadata leaves artist, album and year empty instead of null.
    if (metadata != null)
    {
      radio.trackInfoArtist = metadata.getArtist();
      radio.trackInfoAlbum = metadata.getAlbum();
      radio.trackInfoYear = metadata.getYear();
    }
    else
    {
      radio.trackInfoArtist = "";
      radio.trackInfoAlbum = "";
      radio.trackInfoYear = "";
    }
    radio.trackInfoShoutcast = "";
    radio.trackInfoDescription = item.getDescription();
    // A zero offset makes the restored scroll start at the top.
    radio.trackInfoScrollY = 0;
    radio.showingTrackInfo = true;
    // The pending task reference is dropped only after the fields are set, whereas pendingInfoItem
    // is cleared at the start.
    radio.pendingInfoTask = null;
    radio.showDialog(2);
  }
}

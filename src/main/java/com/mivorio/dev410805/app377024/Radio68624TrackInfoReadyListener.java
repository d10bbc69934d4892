/*
 * Called with fetched tag metadata for one item. It closes dialog 3, resets the track info state,
 * fills the fields from the item and metadata, clears the pending task and opens dialog 2.
 */
package com.mivorio.dev410805.app377024;

final class Radio68624TrackInfoReadyListener
  implements TrackInfoListener
{
  final Radio68624 radio;
  final AudioItem item;

  Radio68624TrackInfoReadyListener(Radio68624 radio, AudioItem item)
  {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackMetadata metadata)
  {
    radio.removeDialog(3);
    Radio68624.resetTrackInfo(radio);
    radio.trackInfoTitle = item.getTitle();
    // Null metadata leaves artist, album and year as empty strings rather than null.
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
    Radio68624.resetTrackInfoScroll(radio);
    radio.showingTrackInfo = true;
    // The pending task is cleared only after the fields are filled and just before dialog 2 is
    // shown.
    Radio68624.clearPendingTask(radio);
    radio.showDialog(2);
  }
}

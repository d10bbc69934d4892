/*
 * Receives looked-up tags for an item and shows them in the track-info dialog (2). It removes
 * dialog 3 and takes the title and description from the item. Artist, album and year come from the
 * metadata, or are empty strings when the metadata is null. Shoutcast is blanked and scrolling is
 * reset to the top. The pending item and info task are cleared so that no request is still treated
 * as running.
 */
package com.mivorio.dev410805.app377024;

final class TrackInfoCallback implements TrackInfoListener
{
    final Radio68620 radio;
    final AudioItem item;

    TrackInfoCallback(Radio68620 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }

    @Override
	public final void onTrackInfo(TrackMetadata metadata)
    {
        radio.removeDialog(3);
        radio.pendingItem = null;
        radio.trackInfoTitle = item.getTitle();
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
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.infoTask = null;
        radio.showDialog(2);
    }
}

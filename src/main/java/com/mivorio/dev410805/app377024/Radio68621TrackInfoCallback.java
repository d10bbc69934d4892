/*
 * Receives fetched track metadata for one Radio68621 playlist item. It removes dialog id 3, copies
 * the title and description from the item and artist, album and year from the result, then opens
 * dialog id 2. A null result leaves those three fields empty.
 */
package com.mivorio.dev410805.app377024;

/**
 ** Invoked once the track info is ready.
 */

final class Radio68621TrackInfoCallback implements TrackInfoListener
{
    final Radio68621 radio;
    final AudioItem item;

    Radio68621TrackInfoCallback(Radio68621 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackMetadata trackInfo)
    {
        // Store the new track info
        radio.removeDialog(3);

        // Clearing pendingItem and, further down, loadTask means a later cancel of the loading
        // dialog finds no task and does nothing.
        radio.pendingItem = null;
        radio.trackInfoTitle = this.item.getTitle();

        if (trackInfo != null)
        {
            radio.trackInfoArtist = trackInfo.getArtist();
            radio.trackInfoAlbum = trackInfo.getAlbum();
            radio.trackInfoYear = trackInfo.getYear();
        }
        else
        {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        // This path never fills the shoutcast field, so a value from an earlier stream lookup is
        // cleared.
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = this.item.getDescription();

        // ScrollToEndRunnable scrolls to trackInfoScrollY, so 0 opens the new info at the top.
        radio.trackInfoScrollY = 0;

        // Set before showDialog; the click and cancel listeners lower it again when the dialog
        // closes.
        radio.showingTrackInfo = true;

        radio.loadTask = null;

        radio.showDialog(2);
    }
}

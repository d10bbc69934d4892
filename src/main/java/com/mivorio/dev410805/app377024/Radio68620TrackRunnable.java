/*
 * Opens the track-info dialog (id 2) for an item using only its title and description. It first
 * removes dialog 3, clears the pending item and task, blanks artist, album, year and shoutcast,
 * and resets scrolling to the top. All fields are set before showDialog so the dialog is built
 * from this item's values.
 */
package com.mivorio.dev410805.app377024;

final class Radio68620TrackRunnable implements Runnable
{
    final Radio68620 radio;
    final AudioItem item;

    Radio68620TrackRunnable(Radio68620 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }

    @Override
	public final void run()
    {
        radio.removeDialog(3);
        radio.pendingItem = null;
        radio.infoTask = null;
        radio.trackInfoTitle = item.getTitle();
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.getDescription();
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}

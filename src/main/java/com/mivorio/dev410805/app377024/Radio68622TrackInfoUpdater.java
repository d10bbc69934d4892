/*
 * Shows an item's own title and description in dialog id 2, with artist, album, year and shoutcast
 * fields emptied. It also clears the pending item and load task, so no load counts as running
 * afterwards.
 */
package com.mivorio.dev410805.app377024;

final class Radio68622TrackInfoUpdater implements Runnable
{
    final Radio68622 radio;

    final AudioItem item;

    Radio68622TrackInfoUpdater(Radio68622 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run()
    {
        radio.removeDialog(3);

        radio.pendingTrackInfoItem = null;

        radio.trackInfoLoadTask = null;

        radio.trackInfoTitle = this.item.getTitle();

        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";

        radio.trackInfoShoutcast = "";

        radio.trackInfoDescription = this.item.getDescription();

        radio.trackInfoScrollY = 0;

        radio.showingTrackInfo = true;

        radio.showDialog(2);
    }
}

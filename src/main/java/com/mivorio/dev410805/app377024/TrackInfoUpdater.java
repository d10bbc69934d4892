package com.mivorio.dev410805.app377024;

/**
 * Opens dialog 2 for an item with no looked-up metadata: only title and description are filled,
 * the rest are empty strings.
 */
final class TrackInfoUpdater implements Runnable
{
    final Radio68621 radio;

    final AudioItem item;

    TrackInfoUpdater(Radio68621 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run()
    {
        radio.removeDialog(3);

        radio.pendingItem = null;

        radio.loadTask = null;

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

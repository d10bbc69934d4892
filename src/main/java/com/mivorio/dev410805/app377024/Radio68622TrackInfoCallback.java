package com.mivorio.dev410805.app377024;

/**
 ** Invoked once the track info is ready.
 */

final class Radio68622TrackInfoCallback implements InfoListener
{
    final Radio68622 radio;
    final AudioItem item;

    Radio68622TrackInfoCallback(Radio68622 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }

    /**
     * A null trackInfo still opens dialog 2, with artist, album and year set to empty strings.
     */
    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        // Store the new track info
        radio.removeDialog(3);

        Radio68622.access$4800(radio);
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
        // Cleared on every call, whatever trackInfo holds.
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = this.item.getDescription();

        Radio68622.access$4400(radio);

        // Set before showDialog(2), so the flag is already true while the dialog is being built.
        radio.showingTrackInfo = true;

        Radio68622.access$5200(radio);

        radio.showDialog(2);
    }
}

package com.mivorio.dev410805.app377024;

/**
 * The tags of an audio file or asset, as FileInfoTask read them. A tag the file does not have is null.
 */
final class TrackMetadata
{
    private final String artist;
    private final String album;
    private final String year;

    TrackMetadata(String artist, String album, String year)
    {
        this.artist = artist;
        this.album = album;
        this.year = year;
    }

    String getArtist()
    {
        return artist;
    }

    String getAlbum()
    {
        return album;
    }

    String getYear()
    {
        return year;
    }
}

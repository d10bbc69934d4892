package com.mivorio.dev410805.app377024;

/**
 * Receives what a FileInfoTask read, on the main thread. Null means the tags could not be read.
 */
interface TrackInfoListener
{
    void onTrackInfo(TrackMetadata trackInfo);
}

package com.mivorio.dev410805.app377024;

/**
 * How the screens play their tracks.
 */
public enum PlaybackType {
    STREAM
}

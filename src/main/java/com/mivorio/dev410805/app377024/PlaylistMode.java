package com.mivorio.dev410805.app377024;

// Order in which a playlist moves to its next track.
public enum PlaylistMode {
	SEQUENTIAL, SHUFFLE
}

package com.mivorio.dev410805.app377024;

// How a playlist's tracks are loaded.
public enum PlaylistLoadMode {
	AUTOMATIC
}

package com.mivorio.dev410805.app377024;

// State of the audio player, as broadcast by AudioService and stored in the "playerState" preference.
public enum PlaybackState {
	Stopped, Preparing, Playing, Paused
}

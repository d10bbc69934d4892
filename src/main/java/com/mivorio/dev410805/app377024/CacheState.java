package com.mivorio.dev410805.app377024;

/**
 * State of one cache entry: the download states, and the playback state of the item's row.
 */
public enum CacheState {
	NONE,
	QUEUED,
	DOWNLOADING,
	DOWNLOADED,
	READY,
	CANCELLED,
	ERROR,
	PLAYING,
	STREAMING,
	PAUSED,
	STOPPED
}

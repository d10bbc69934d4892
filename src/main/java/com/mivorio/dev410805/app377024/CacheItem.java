package com.mivorio.dev410805.app377024;

/**
 * One entry of the cache map: status, local path, playback progress and the flag set once the file
 * was downloaded. The map hands out copies, so a CacheItem does not change after it was returned.
 */
public final class CacheItem {

	CacheState status = CacheState.NONE;
	String path = "";
	int progress;
	boolean autoplay;

	static CacheItem empty() {
		return new CacheItem();
	}

	CacheItem copy() {
		CacheItem item = new CacheItem();
		item.status = status;
		item.path = path;
		item.progress = progress;
		item.autoplay = autoplay;
		return item;
	}

	public boolean isAutoplay() {
		return autoplay;
	}

	public CacheState getStatus() {
		return status;
	}
}

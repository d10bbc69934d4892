package com.mivorio.dev410805.app377024;

/**
 * Told by a cache map when the status of an entry changes.
 */
public interface AudioCacheListener {
	void onStatusChanged(String fromUri, CacheState status);
}

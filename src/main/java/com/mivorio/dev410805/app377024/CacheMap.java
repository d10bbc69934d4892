package com.mivorio.dev410805.app377024;

/**
 * Per-URI store of download status, local path, playback progress and downloaded flag. The setters
 * create the entry for an unknown URI.
 */
public interface CacheMap {
	String getPath(String fromUri);
	boolean isCached(String fromUri);
	CacheItem getItem(String fromUri);
	boolean isReady(String fromUri);
	CacheState getStatus(String fromUri);
	String getTempPath(String fromUri);
	String getFileName(String fromUri);
	void setProgress(String fromUri, int progress);
	void setStatus(String fromUri, CacheState status);
	void setPath(String fromUri, String toPath);
	void setProgressStatus(String fromUri, int progress, CacheState status);
	void setAutoplay(String fromUri, boolean autoplay);
	String getCacheDirPath();
	void setListener(AudioCacheListener listener);
}

package com.mivorio.dev410805.app377024;

/**
 * Runs once a cached file was deleted: the entry is reset as for a missing file, and DELETED is
 * broadcast.
 */
final class DownloadCompleteTask implements Runnable {

	final AudioCacheService service;
	final String fromUri;
	final String toPath;

	DownloadCompleteTask(AudioCacheService service, String fromUri, String toPath) {
		this.service = service;
		this.fromUri = fromUri;
		this.toPath = toPath;
	}

	@Override
	public void run() {
		service.setAutoplay(fromUri, false);
		service.setStatus(fromUri, CacheState.NONE);
		service.broadcastDeleted(fromUri, toPath);
	}
}

package com.mivorio.dev410805.app377024;

/**
 * The service's map listener: each status change goes out as a STATUS_CHANGE broadcast.
 */
final class ServiceCacheCallback implements AudioCacheListener {

	final AudioCacheService service;

	ServiceCacheCallback(AudioCacheService service) {
		this.service = service;
	}

	@Override
	public void onStatusChanged(String fromUri, CacheState status) {
		service.broadcastStatusChange(fromUri, status);
	}
}

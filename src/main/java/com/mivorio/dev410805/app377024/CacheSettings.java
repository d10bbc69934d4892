package com.mivorio.dev410805.app377024;

import android.os.Environment;

/**
 * Settings of the audio cache.
 */
final class CacheSettings {

	private CacheSettings() {
	}

	static boolean isStorageAvailable() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	// a downloaded flag is kept while its file is on disk
	static boolean isCacheEnabled() {
		return true;
	}

	// queued downloads are not started again by the list refresh
	static boolean isAutoCacheEnabled() {
		return false;
	}
}

/*
 * Reconciles each playlist entry's cache record with the audio service on a background thread,
 * then refreshes the list if anything was written. doInBackground clears autoplay flags, starts
 * queued downloads, stops stale playing marks and copies the current item's play state into the
 * cache. onPostExecute then notifies the adapter. The radio field must be assigned before execute,
 * since every step reads it.
 */
package com.mivorio.dev410805.app377024;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

final class Radio68624CacheTask extends AsyncTask {
	Radio68624 radio;
	@Override
	protected final Object doInBackground(Object[] noparams) {
		boolean dataChanged = false;
		if (radio.playlist != null && radio.audioCacheService != null) {
			final boolean syncAllowed = CacheSettings.isCacheEnabled();
			final boolean downloadAllowed = CacheSettings.isAutoCacheEnabled();
			if (radio.audioService != null) {
				// sameItem only matters when the service plays this same list, so for another list
				// any PLAYING or STREAMING record here is set to STOPPED.
				boolean sameList = radio.playlist.isSamePlaylist(radio.audioService.getPlaylist());
				AudioItem audioItem = sameList ? radio.audioService.getCurrentItem() : AudioItem.empty();
				final int count = radio.playlist.size();
				// isCancelled() is checked before each item, so a cancelled run stops part way and
				// keeps the writes already made.
				for (int pos = 0; pos < count && !isCancelled(); pos++) {
					AudioItem item = radio.playlist.getItem(pos);
					if (item != null) {
						final String id = item.getUri();
						final boolean sameItem = item.isSameItem(audioItem);
						if (radio.audioCacheService.isCached(id)) {
							// Reset completed items unless they are protected while syncing is allowed
							CacheItem cacheItem = radio.audioCacheService.getItem(id);
							// Autoplay survives only if syncing is enabled and the screen still
							// reports the item cached; with syncing off, each cached item with
							// autoplay loses it.
							if (cacheItem.isAutoplay() && !(syncAllowed && radio.isCached(id))) {
								radio.audioCacheService.setAutoplay(id, false);
								dataChanged = true;
							}
							CacheState state = cacheItem.getStatus();
							if (state == CacheState.QUEUED && downloadAllowed) {
								// Check state of cacheable items
								if (item.isCacheable() && !item.isAsset()) {
									// Start the download
									radio.audioCacheService.startDownload(item.getUri(), false, false);
								}
							} else if ((state == CacheState.PLAYING || state == CacheState.STREAMING) && !(sameList && sameItem)) {
								// Item was marked playing or streaming but is not the current item
								radio.audioCacheService.setStatus(id, CacheState.STOPPED);
								dataChanged = true;
							}
						}
						// This runs even for items without a cache record, and each write counts
						// as a change, so the adapter refreshes every run while playing or paused.
						if (sameList && sameItem) {
							// Synchronise the cache state with the audio service
							if (radio.audioService.isPlaying()) {
								// Current item in the playlist
								if (radio.audioService.isStreaming()) {
									radio.audioCacheService.setStatus(id, CacheState.STREAMING);
									dataChanged = true;
								} else {
									radio.audioCacheService.setStatus(id, CacheState.PLAYING);
									dataChanged = true;
								}
							} else if (radio.audioService.isPaused()) {
								radio.audioCacheService.setStatus(id, CacheState.PAUSED);
								dataChanged = true;
							}
						}
					}
				}
			} else {
				// No audio service bound: only reset completed items
				final int count = radio.playlist.size();
				for (int pos = 0; pos < count && !isCancelled(); pos++) {
					AudioItem item = radio.playlist.getItem(pos);
					if (item != null) {
						final String id = item.getUri();
						if (radio.audioCacheService.isCached(id) && radio.audioCacheService.getItem(id).isAutoplay() && !(syncAllowed && radio.isCached(id))) {
							radio.audioCacheService.setAutoplay(id, false);
							dataChanged = true;
						}
					}
				}
			}
		}
		return new Boolean(dataChanged);
	}
	
	@Override
	protected final void onCancelled() {}
	
	@Override
	protected final void onPostExecute(Object result) {
		Boolean dataChanged = (Boolean) result;
		// A cancelled task skips the refresh even if the loop changed data.
		if (!isCancelled() && dataChanged.booleanValue()) {
			BaseAdapter adapter = (BaseAdapter) radio.getListAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}
	
}

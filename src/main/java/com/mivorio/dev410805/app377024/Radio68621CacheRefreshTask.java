/*
 * Runs in the background to bring the cache service's records in line with Radio68621's playlist,
 * then redraws the list if any record changed. For each cached playlist item it does three things.
 * It clears the autoplay flag unless caching is on and the file is present. It starts queued,
 * cacheable, not-ready downloads when auto-caching is on. It resets PLAYING or STREAMING records
 * that are not the service's current item to STOPPED. The current item's status is then rewritten
 * from the service's live state. Without an audio service, only the autoplay check runs. radio
 * must be set before execute.
 */
package com.mivorio.dev410805.app377024;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

final class Radio68621CacheRefreshTask extends AsyncTask
{
    // Activity whose playlist is checked against the cache
    Radio68621 radio;

    @Override
    protected final Object doInBackground(Object[] params)
    {
        // hasChanges only decides whether the adapter is notified; starting a download does not
        // set it.
        boolean hasChanges = false;

        // Nothing to do without a playlist and the cache service.
        if ((this.radio.playlist == null) || (this.radio.cacheService == null))
        {
            hasChanges = false;
        }
        else {
            // The two cache settings: keep cached flags, and start queued downloads.
            boolean cacheEnabled = CacheSettings.isCacheEnabled();
            // autoCacheEnabled gates only the QUEUED branch below; cacheEnabled gates only the
            // autoplay check.
            boolean autoCacheEnabled = CacheSettings.isAutoCacheEnabled();

            if (this.radio.audioService != null) {
                // Find the item the service is on, if it plays this playlist
                boolean isCurrentPlaylist;

                // When the service plays another playlist, the comparison item is
                // AudioItem.empty(). The current-item writes below are skipped anyway because they
                // need isCurrentPlaylist.
                isCurrentPlaylist = this.radio.playlist.isSamePlaylist(this.radio.audioService.getPlaylist());
                AudioItem currentAudioItem = isCurrentPlaylist ? this.radio.audioService.getCurrentItem() : AudioItem.empty();

                int numItems = this.radio.playlist.size();
                for (int i = 0; i < numItems; i++)
                {
                    // Cancellation is checked once per item, so a cancel stops the scan between
                    // items. The adapter is then not refreshed.
                    if (isCancelled()) break;

                    AudioItem audioItem = this.radio.playlist.getItem(i);
                    // Null slots in the playlist are skipped.
                    if (audioItem != null)
                    {
                        String cleanPath = audioItem.getUri();
                        boolean isCurrentItem = audioItem.isSameItem(currentAudioItem);

                        if (this.radio.cacheService.isCached(cleanPath))
                        {
                            CacheItem cacheItem = this.radio.cacheService.getItem(cleanPath);

                            if (cacheItem.isAutoplay())
                            {
                                // A cached item keeps its flag only while its file is in the cache.
                                if (!(cacheEnabled && this.radio.isCached(cleanPath))) {
                                    // With the setting off, isCached is skipped and every cached
                                    // item is unmarked.
                                    this.radio.cacheService.setAutoplay(cleanPath, false);
                                    hasChanges = true;
                                }
                            }

                            CacheState cacheState = cacheItem.getStatus();
                            // With auto-caching off, a QUEUED item falls to the else-if, which
                            // does not match QUEUED, so it stays queued untouched.
                            if (autoCacheEnabled && (cacheState == CacheState.QUEUED))
                            {
                                // When the setting allows, start queued downloads that are not complete yet
                                if (audioItem.isCacheable()) {
                                    if ( !this.radio.cacheService.isReady(audioItem.getUri())) {
                                        // A download start does not mark hasChanges, so the list
                                        // is not redrawn just for it.
                                        this.radio.cacheService.startDownload(audioItem.getUri(), false, false);
                                    }
                                }
                            }
                            else if ((cacheState == CacheState.PLAYING) || (cacheState == CacheState.STREAMING))
                            {
                                // A PLAYING or STREAMING record is stale unless it is the
                                // service's current item on this playlist. For example, item 2
                                // marked PLAYING while the service plays item 5 becomes STOPPED,
                                // and item 5 is marked below.
                                if (!isCurrentPlaylist || !isCurrentItem)
                                {
                                    this.radio.cacheService.setStatus(cleanPath, CacheState.STOPPED);
                                    hasChanges = true;
                                }
                            }

                        }

                        // If the item is in the playlist and is the current item
                        if (isCurrentPlaylist)
                        {
                            // This write runs whether or not the item was cached above. It repeats
                            // on every run even if nothing changed, so a playing, streaming or
                            // paused current item always triggers a list redraw.
                            if (isCurrentItem)
                            {
                                if (this.radio.audioService.isPlaying())
                                {
                                    // Streaming is checked first, so a streaming item is recorded
                                    // as STREAMING rather than PLAYING.
                                    if (this.radio.audioService.isStreaming())
                                    {
                                        this.radio.cacheService.setStatus(cleanPath, CacheState.STREAMING);
                                        hasChanges = true;
                                    }
                                    else
                                    {
                                        this.radio.cacheService.setStatus(cleanPath, CacheState.PLAYING);
                                        hasChanges = true;
                                    }
                                }
                                else if (this.radio.audioService.isPaused())
                                {
                                    this.radio.cacheService.setStatus(cleanPath, CacheState.PAUSED);
                                    hasChanges = true;
                                }
                            }
                        }
                    }
                }
            } else {
                // Without an audio service no item counts as current, so PLAYING or STREAMING
                // records are left as they are; only stale autoplay flags are cleared.
                int numItems = this.radio.playlist.size();
                for (int i = 0; i < numItems; i++) {
                    if (isCancelled()) break;

                    AudioItem audioItem = this.radio.playlist.getItem(i);
                    if (audioItem != null) {
                        String cleanPath = audioItem.getUri();

                        if (this.radio.cacheService.isCached(cleanPath)) {
                            CacheItem cacheItem = this.radio.cacheService.getItem(cleanPath);

                            if (cacheItem.isAutoplay()) {
                                // A cached item keeps its flag only while its file is in the cache.
                                if (!(cacheEnabled && this.radio.isCached(cleanPath))) {
                                    this.radio.cacheService.setAutoplay(cleanPath, false);
                                    hasChanges = true;
                                }
                            }
                        }
                    }
                }
            }
        }

        // Boxed because this raw AsyncTask passes its result to onPostExecute as Object.
        return new Boolean(hasChanges);
    }

    @Override
    protected final void onCancelled()
    {

    }

    @Override
    protected final void onPostExecute(Object object)
    {
        Boolean hasChanges = (Boolean) object;

        // The adapter is notified only when the task was not cancelled and at least one record
        // changed.
        if (!isCancelled())
        {
            if (hasChanges)
            {
                // Refresh the list
                BaseAdapter adapter = (BaseAdapter) this.radio.getListAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        }
    }
}

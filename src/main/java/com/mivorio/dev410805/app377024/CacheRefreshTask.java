/*
 * Runs in the background to bring the cache service's per-item records in line with this screen's
 * playlist and with what the audio service is doing, then refreshes the list on the UI thread if
 * any record changed. doInBackground walks the playlist items in order. It clears autoplay flags
 * that no longer qualify, sets stale PLAYING or STREAMING states to STOPPED, and starts downloads
 * for QUEUED items when auto-cache is on. It also stamps the service's current item as STREAMING,
 * PLAYING or PAUSED. The Boolean it returns reaches onPostExecute, which notifies the adapter only
 * when the task was not cancelled.
 */
package com.mivorio.dev410805.app377024;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

final class CacheRefreshTask extends AsyncTask
{
    /**
     * Shared screen object; its playlist, cacheService and audioService fields are read from the
     * background thread, so it must be set before execute.
     */
    Radio68620 radio;

    protected final Object doInBackground(Object[] params)
    {
    	boolean modified = false;
    	
        // Without a playlist or a bound cache service there is nothing to reconcile, and the
        // result stays false.
        if ((radio.playlist != null) && (radio.cacheService != null))
        {
            // Both settings are read once per run, so a change made while the loop runs only takes
            // effect on the next run.
            boolean cacheEnabled = CacheSettings.isCacheEnabled();
            boolean autoCacheEnabled = CacheSettings.isAutoCacheEnabled();
            // With an audio service, playing state is synced as well; without one, only autoplay
            // flags are cleaned up.
            if (radio.audioService != null)
            {
                Playlist currentPlaylist = radio.audioService.getPlaylist();
                boolean samePlaylist = radio.playlist.isSamePlaylist(currentPlaylist);
                AudioItem currentAudioItem;

                // The service's current item is used only when it is playing this playlist;
                // sameItem is only acted on together with samePlaylist at the checks below.
                if (samePlaylist)
                	currentAudioItem = radio.audioService.getCurrentItem();
                else
                	currentAudioItem = AudioItem.empty();
                
                int count = radio.playlist.size();
                int index = 0;
                // Cancellation is checked before each item, so cancel() stops the walk early while
                // changes already made stay in the cache.
                while (index < count && !isCancelled())
                {
                    AudioItem audioItem = radio.playlist.getItem(index);
                    if (audioItem != null)
                    {
                        String itemKey = audioItem.getUri();
                        boolean sameItem = audioItem.isSameItem(currentAudioItem);
                        if (radio.cacheService.isCached(itemKey))
                        {
                            CacheItem cacheItem = radio.cacheService.getItem(itemKey);
                            // The cached flag is cleared unless caching is enabled and isCached
                            // accepts the key.
                            if (cacheItem.isAutoplay() && !(cacheEnabled && radio.isCached(itemKey)))
                            {
                                radio.cacheService.setAutoplay(itemKey, false);
                                modified = true;
                            }
                            CacheState cacheState = cacheItem.getStatus();
                            // The else branch runs only when auto-cache is on and the item is
                            // QUEUED; every other case goes to the stale-state check.
                            if (!autoCacheEnabled || cacheState != CacheState.QUEUED)
                            {
                                // Example: item A is recorded as PLAYING but the service now plays
                                // item B of the same playlist, so sameItem is false and A is set
                                // to STOPPED.
                                if ((cacheState == CacheState.PLAYING || cacheState == CacheState.STREAMING) && (!samePlaylist || !sameItem))
                                {
                                    radio.cacheService.setStatus(itemKey, CacheState.STOPPED);
                                    modified = true;
                                }
                            }
                            else if (audioItem.isCacheable() && !audioItem.isAsset())
                            {
                                // Starting a download does not set modified, so it alone does not
                                // refresh the list.
                                radio.cacheService.startDownload(audioItem.getUri(), false, false);
                            }
                        }
                        // This runs whether or not the item was cached, and it restamps the state
                        // on every pass, so modified is true whenever the service is playing or
                        // paused on this playlist.
                        if (samePlaylist && sameItem)
                        {
                            if (radio.audioService.isPlaying())
                            {
                                if (radio.audioService.isStreaming())
                                {
                                    radio.cacheService.setStatus(itemKey, CacheState.STREAMING);
                                    modified = true;
                                }
                                else
                                {
                                    radio.cacheService.setStatus(itemKey, CacheState.PLAYING);
                                    modified = true;
                                }
                            }
                            else if (radio.audioService.isPaused())
                            {
                                radio.cacheService.setStatus(itemKey, CacheState.PAUSED);
                                modified = true;
                            }
                        }
                    }
                    index++;
                }
            }
            else
            {
                // Same autoplay cleanup as above, without any playing-state handling.
                int count = radio.playlist.size();
                int index = 0;
                while (index < count && !isCancelled())
                {
                    AudioItem audioItem = radio.playlist.getItem(index);
                    if (audioItem != null)
                    {
                        String itemKey = audioItem.getUri();
                        if (radio.cacheService.isCached(itemKey) && radio.cacheService.getItem(itemKey).isAutoplay() && !(cacheEnabled && radio.isCached(itemKey)))
                        {
                            radio.cacheService.setAutoplay(itemKey, false);
                            modified = true;
                        }
                    }
                    index++;
                }
            }
        }
        
        // Boxed so that onPostExecute can cast the Object result back to Boolean.
        return new Boolean(modified);
    }

    /**
     * Nothing to undo when cancelled, and the list is not refreshed.
     */
    protected final void onCancelled()
    {
    }

    protected final void onPostExecute(Object result)
    {
    	Boolean modified = (Boolean)result;
    	
        // Checked again because cancel() may come after doInBackground has already returned.
        if (!isCancelled() && modified)
        {
            // The null check covers a screen that has no adapter set yet.
            BaseAdapter listAdapter = (BaseAdapter)radio.getListAdapter();
            if (listAdapter != null)
                listAdapter.notifyDataSetChanged();
        }
    }
}

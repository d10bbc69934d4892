/*
 * Background pass over the playlist that brings cache entries in line with the cache settings and
 * the service's playback state. It returns a Boolean saying whether any entry changed;
 * onPostExecute then redraws the list on the UI thread. The radio field is read throughout, so it
 * must be set before execute.
 */
package com.mivorio.dev410805.app377024;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

final class Radio68623CacheRefreshTask extends AsyncTask<Object, Integer, Object>
{
  /**
   * No constructor assigns this, so the caller sets it before starting the task.
   */
  Radio68623 radio;

  @Override
  protected final Object doInBackground(Object[] params)
  {
    boolean changed;
    // Without a playlist or a cache service, nothing is checked and the result is false.
    if ((radio.playlist != null) && (radio.audioCacheService != null))
    {
      boolean autoplayEnabled = CacheSettings.isCacheEnabled();
      boolean queueEnabled = CacheSettings.isAutoCacheEnabled();
      if (this.radio.audioService != null)
      {
        // When the activity is not on the service's playlist, currentItem is an empty item, so no
        // entry counts as current.
        boolean onServicePlaylist = this.radio.playlist.isSamePlaylist(this.radio.audioService.getPlaylist());
        AudioItem currentItem = onServicePlaylist ? this.radio.audioService.getCurrentItem() : AudioItem.empty();
        int count = this.radio.playlist.size();
        changed = false;
        // The loop stops early on cancel; the partial result is returned but ignored in
        // onPostExecute.
        for (int i = 0; i < count && !isCancelled(); i++)
        {
          AudioItem audioItem = this.radio.playlist.getItem(i);
          if (audioItem != null)
          {
            String key = audioItem.getUri();
            boolean isCurrent = audioItem.isSameItem(currentItem);
            if (this.radio.audioCacheService.isCached(key))
            {
              CacheItem cacheItem = this.radio.audioCacheService.getItem(key);
              // Autoplay is cleared unless it is enabled in settings and isCached also agrees
              // for this key.
              if (cacheItem.isAutoplay() && !(autoplayEnabled && this.radio.isCached(key)))
              {
                this.radio.audioCacheService.setAutoplay(key, false);
                changed = true;
              }
              CacheState cacheState = cacheItem.getStatus();
              // Queued entries restart their download only if auto-caching is on and the item is
              // cacheable and not an asset. A queued entry never reaches the PLAYING or STREAMING
              // reset below.
              if ((queueEnabled) && (cacheState == CacheState.QUEUED))
              {
                if ((audioItem.isCacheable()) && (!audioItem.isAsset()))
                  this.radio.audioCacheService.startDownload(audioItem.getUri(), false, false);
              }
              else if (((cacheState == CacheState.PLAYING) || (cacheState == CacheState.STREAMING)) && ((!onServicePlaylist) || (!isCurrent)))
              {
                // For example, after playback moves to another track, the old entry's PLAYING
                // status becomes STOPPED here.
                this.radio.audioCacheService.setStatus(key, CacheState.STOPPED);
                changed = true;
              }
            }
            // Runs whether or not the key is cached. Playing maps to STREAMING or PLAYING by
            // isStreaming, paused maps to PAUSED, and any other state leaves the status as set
            // above.
            if ((onServicePlaylist) && (isCurrent))
            {
              if (this.radio.audioService.isPlaying())
              {
                if (this.radio.audioService.isStreaming())
                {
                  this.radio.audioCacheService.setStatus(key, CacheState.STREAMING);
                  changed = true;
                }
                else
                {
                  this.radio.audioCacheService.setStatus(key, CacheState.PLAYING);
                  changed = true;
                }
              }
              else if (this.radio.audioService.isPaused())
              {
                this.radio.audioCacheService.setStatus(key, CacheState.PAUSED);
                changed = true;
              }
            }
          }
        }
      }
      else
      {
        // With no audio service there is no current track, so only the autoplay rule is applied
        // and no status changes.
        int count = this.radio.playlist.size();
        changed = false;
        for (int i = 0; i < count && !isCancelled(); i++)
        {
          AudioItem audioItem = this.radio.playlist.getItem(i);
          if (audioItem != null)
          {
            String key = audioItem.getUri();
            if (this.radio.audioCacheService.isCached(key) && this.radio.audioCacheService.getItem(key).isAutoplay() && !(autoplayEnabled && this.radio.isCached(key)))
            {
              this.radio.audioCacheService.setAutoplay(key, false);
              changed = true;
            }
          }
        }
      }
    }
    else
    {
      changed = false;
    }
    // Boxed so that onPostExecute can cast the Object result back to Boolean.
    return new Boolean(changed);
  }

  @Override
  protected final void onCancelled()
  {
  }

  @Override
  protected final void onPostExecute(Object result)
  {
    boolean cancelled = isCancelled();
    // A cancelled task, or a pass with no changes, skips notifyDataSetChanged.
    if ((!cancelled) && (((Boolean)result).booleanValue()))
    {
      BaseAdapter adapter = (BaseAdapter)radio.getListAdapter();
      if (adapter != null)
        adapter.notifyDataSetChanged();
    }
  }
}

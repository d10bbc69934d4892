package com.mivorio.dev410805.app377024;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Connection to AudioService for Radio68620: it marks the screen bound, brings the now-playing
 * views up to date and settles which playlist the screen and the service share.
 */
final class Radio68620AudioConnection implements ServiceConnection
{
    final Radio68620 radio;

    Radio68620AudioConnection(Radio68620 radio)
    {
        this.radio = radio;
    }

    @Override
	public final void onServiceConnected(ComponentName className, IBinder service)
    {
        radio.audioService = (AudioService) ((ServiceBinder) service).getService();
        radio.bound = true;
        radio.updateNowPlaying();
        // Paused on this screen's playlist: the time blinks as it does after a pause broadcast.
        if (radio.audioService != null && radio.isPlayingPlaylist()
        		&& radio.audioService.getState() == PlaybackState.Paused)
        {
            radio.progressTicker.startBlinking();
        }

        if (radio.playlist != null && radio.audioService != null)
        {
            Playlist servicePlaylist = radio.audioService.getPlaylist();
            // A matching, non-empty service playlist is adopted, so the screen and the service
            // share one instance. A missing or empty one is replaced with this screen's own.
            if (servicePlaylist != null && servicePlaylist.size() != 0)
            {
                if (radio.playlist.isSamePlaylist(servicePlaylist))
                {
                    radio.playlist = servicePlaylist;
                    radio.audioService.refreshPlaylist();
                    radio.audioService.setPlayOnLoad(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) radio.getListAdapter();
                    if (adapter != null)
                    	adapter.setPlaylist(servicePlaylist);
                }
            }
            else
            {
                radio.audioService.setPlaylist(radio.playlist);
                radio.audioService.refreshPlaylist();
                radio.audioService.setPlayOnLoad(false);
            }

            // The first-launch work refreshList skipped while the service was not yet connected.
            if (radio.firstLaunch)
            {
                radio.refreshList(radio.getListView());
            }
        }
    }

    @Override
	public final void onServiceDisconnected(ComponentName className)
    {
        radio.bound = false;
    }
}

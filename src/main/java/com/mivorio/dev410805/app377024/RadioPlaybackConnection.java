/*
 * Handles the audio service binding for the Radio68621 screen. On connect it stores the service,
 * refreshes the playback controls, and then reconciles playlists. If the service holds a non-empty
 * playlist equal to the screen's, the screen adopts the service's instance. If the service's
 * playlist is null or empty, the screen's playlist is handed to the service. A different non-empty
 * playlist is left alone. In the first two cases the playlist is refreshed and play-on-load is
 * turned off.
 */
package com.mivorio.dev410805.app377024;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class RadioPlaybackConnection implements ServiceConnection
{
    final Radio68621 radio;

    RadioPlaybackConnection(Radio68621 radio)
    {
        this.radio = radio;
    }

    public final void onServiceConnected(ComponentName classname, IBinder base)
    {
        radio.audioService = (AudioService)((ServiceBinder)base).getService();
        radio.serviceBound = true;
        // The playback controls are refreshed first, so they reflect the newly bound service
        // before the playlist work below.
        radio.refreshPlaybackUi();
        // When the service is paused on this screen's playlist, the time starts blinking once the
        // service is connected.
        if (radio.audioService != null && radio.isServicePlayingPlaylist() && radio.audioService.getState() == PlaybackState.Paused)
        {
        	radio.startBlinking();
        }
        
        if (radio.playlist != null && radio.audioService != null)
        {
            Playlist servicePlaylist = radio.audioService.getPlaylist();
            if (servicePlaylist != null && servicePlaylist.size() != 0)
            {
                if (radio.playlist.isSamePlaylist(servicePlaylist))
                {
                    // Adopting the service's object lets the screen, the service and the adapter
                    // share one playlist instance.
                    radio.playlist = servicePlaylist;
                    radio.audioService.refreshPlaylist();
                    radio.audioService.setPlayOnLoad(false);
                    PlaylistAdapter listAdapter = (PlaylistAdapter) radio.getListAdapter();
                    if (listAdapter != null)
                    	listAdapter.setPlaylist(servicePlaylist);
                }
            }
            else
            {
                // The screen's playlist goes to the service without starting playback, since
                // play-on-load is switched off right after.
                radio.audioService.setPlaylist(radio.playlist);
                radio.audioService.refreshPlaylist();
                radio.audioService.setPlayOnLoad(false);
            }
            
            // The first-load work updateList skipped while the service was not yet connected.
            if (radio.firstListLoad)
            {
                radio.updateList(radio.getListView());
            }
        }
    }

    @Override
	public final void onServiceDisconnected(ComponentName componentname)
    {
        // Only the flag is cleared; the audioService reference is left in place.
        radio.serviceBound = false;
    }
}

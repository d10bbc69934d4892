/*
 * Applies Radio68621_PlaylistManager broadcasts to the activity. LOADED and EXPANDED take the
 * playlist the manager holds statically, reset its repeat mode to OFF while keeping the current
 * playlist mode, sync it with the service and redraw the list. LOADED also saves it, refreshes the
 * playback UI and restarts blinking when paused; NOT_LOADED starts an expansion; EXPANDED and
 * ERROR_EXPANDING hide the spinner that createPlaylist showed.
 */
package com.mivorio.dev410805.app377024;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Radio68621PlaylistManagerReceiver extends BroadcastReceiver 
{
    final Radio68621 radio;
    
    public Radio68621PlaylistManagerReceiver(Radio68621 r)
    {
        super();
        radio = r;
    }
    
    @Override
    public void onReceive(Context context, Intent intent)
    {
        final String action = intent.getAction();
        
        if ("com.mivorio.dev410805.app377024.Radio68621.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
      {
        // Computed before the activity's playlist is replaced, so it compares the service's
        // playlist with the old one. A service without a playlist counts as a match too.
        boolean inPlaylist = 
            (radio.audioService != null)
                && 
            ((radio.audioService.getPlaylist() == null) 
                || radio.audioService.getPlaylist().isSamePlaylist(radio.playlist));

            final RepeatMode repeatMode = RepeatMode.OFF;
            // Read before the swap, so the user's current shuffle setting carries over to the
            // loaded playlist.
            final PlaylistMode playlistMode = radio.getPlaylistMode();
            
            final Playlist managerPlaylist = Radio68621_PlaylistManager.getCurrentPlaylist();
            if (managerPlaylist != null)
            {
                radio.playlist = managerPlaylist;
                
                radio.playlist.setRepeatMode(repeatMode);
                radio.playlist.setPlaylistMode(playlistMode);
                
                radio.syncServicePlaylist(radio.playlist);
                
                radio.updateList(radio.getListView());
                
                // Saving right after a load refreshes the saved file.
                radio.savePlaylist();        

                // Hand the new playlist to the service if it was running this one
                if (inPlaylist)
                {
                    // The service receives the playlist again even though syncServicePlaylist may
                    // already have handed it over.
                    radio.audioService.setPlaylist(radio.playlist);
                    radio.audioService.refreshPlaylist();
                }
                
                radio.refreshPlaybackUi();
                
                // If the service is currently paused, blink the elapsed time
                if ((radio.audioService != null) && radio.isServicePlayingPlaylist()
                    && 
                    (radio.audioService.getState() == PlaybackState.Paused))
                {
                    // Restarts the blinking time when the service is paused, since the list and UI
                    // were just refreshed.
                    radio.startBlinking();
                }
            }
        }
        else if ("com.mivorio.dev410805.app377024.Radio68621.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
      {
            // Expand the playlist
            radio.createPlaylist();
        }
        else if ("com.mivorio.dev410805.app377024.Radio68621.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
      {
          boolean inPlaylist = 
            (radio.audioService != null)
            &&
            ((radio.audioService.getPlaylist() == null) 
                || radio.audioService.getPlaylist().isSamePlaylist(radio.playlist));

            final RepeatMode repeatMode = RepeatMode.OFF;
            final PlaylistMode playlistMode = radio.getPlaylistMode();
            
            final Playlist managerPlaylist = Radio68621_PlaylistManager.getCurrentPlaylist();
            if (managerPlaylist != null)
            {
                radio.playlist = managerPlaylist;
                
                radio.playlist.setRepeatMode(repeatMode);
                radio.playlist.setPlaylistMode(playlistMode);
                
                radio.syncServicePlaylist(radio.playlist);
                
                radio.updateList(radio.getListView());
                
                // Hand the new playlist to the service if it was running this one
                if (inPlaylist)
                {
                    radio.audioService.setPlaylist(radio.playlist);
                    radio.audioService.refreshPlaylist();
                }
            }    
            
            // Hidden even when the manager had no playlist, so the spinner never outlives the
            // expansion.
            radio.hideProgressIndicator();
        }
        else if ("com.mivorio.dev410805.app377024.Radio68621.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
        {
        }
        else if ("com.mivorio.dev410805.app377024.Radio68621.PlaylistManager.broadcast.ERROR".equals(action))
        {
            final String statusName = intent.getStringExtra("com.mivorio.dev410805.app377024.PlaylistManager.extra.STATUS");
            if (statusName != null)
            {
                // valueOf throws for a STATUS name that is not a PlaylistStatus.
                final PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                switch (status)
                {
                    case ERROR_EXPANDING:
                    {
                        radio.hideProgressIndicator();
                        break;
                    }
                    
                    default:
                        break;
                }
            }
        }
    }

}

/*
 * Applies Radio68620_PlaylistManager results to a Radio68620 activity. PLAYLIST_LOADED and
 * PLAYLIST_EXPANDED replace the activity's playlist with the manager's static one, reset repeat to
 * OFF, keep the current playlist mode, pass it to the service and redraw the list. Only
 * PLAYLIST_LOADED then saves it and refreshes now-playing. PLAYLIST_NOT_LOADED starts an
 * expansion, and an ERROR with ERROR_EXPANDING hides the spinner.
 */
package com.mivorio.dev410805.app377024;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Radio68620PlaylistManagerReceiver extends BroadcastReceiver {
	final Radio68620 radio;
	
	public Radio68620PlaylistManagerReceiver(Radio68620 radio) {
		this.radio = radio;
	}
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if ("com.mivorio.dev410805.app377024.Radio68620.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        	// Computed before the playlist is replaced, so it compares the service's playlist with
        	// the old local one. A service without a playlist counts as a match.
        	boolean currentTrackFoundInPlaylist =
        			this.radio.audioService != null
        			&& ((this.radio.audioService.getPlaylist() == null) ||
        					(this.radio.audioService.getPlaylist().isSamePlaylist(this.radio.playlist)));
        	RepeatMode repeatMode = RepeatMode.OFF;
        	// Read before the replacement so the old mode carries over to the loaded playlist.
        	PlaylistMode playlistMode = this.radio.getPlaylistMode();
			Playlist savedPlaylist =
					Radio68620_PlaylistManager.getCurrentPlaylist();
			if (savedPlaylist != null) {
				this.radio.playlist = savedPlaylist;
	            this.radio.playlist.setRepeatMode(repeatMode);
	            this.radio.playlist.setPlaylistMode(playlistMode);
	            this.radio.updateServicePlaylist(this.radio.playlist);
	            this.radio.refreshList(this.radio.getListView());
            	this.radio.savePlaylist();
	            if (currentTrackFoundInPlaylist) {
					// update the current playlist
			    	this.radio.audioService.setPlaylist(this.radio.playlist);
			        this.radio.audioService.refreshPlaylist();
	    		}
				this.radio.updateNowPlaying();
	            // A paused service on this playlist starts the progress blink.
	            if (this.radio.audioService != null && this.radio.isPlayingPlaylist() &&
	            		this.radio.audioService.getState() == PlaybackState.Paused) {
					if (this.radio.progressTicker != null) {
	            		this.radio.progressTicker.startBlinking();
					}	            	
	            }
			}
		} else if ("com.mivorio.dev410805.app377024.Radio68620.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
			this.radio.expandPlaylist();
		} else if ("com.mivorio.dev410805.app377024.Radio68620.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        	boolean currentTrackFoundInPlaylist =
        			this.radio.audioService != null
        			&& ((this.radio.audioService.getPlaylist() == null) ||
        					(this.radio.audioService.getPlaylist().isSamePlaylist(this.radio.playlist)));
        	RepeatMode repeatMode = RepeatMode.OFF;
        	PlaylistMode playlistMode = this.radio.getPlaylistMode();
			Playlist savedPlaylist =
					Radio68620_PlaylistManager.getCurrentPlaylist();
			if (savedPlaylist != null) {
				this.radio.playlist = savedPlaylist;
	            this.radio.playlist.setRepeatMode(repeatMode);
	            this.radio.playlist.setPlaylistMode(playlistMode);
	            this.radio.updateServicePlaylist(this.radio.playlist);
	            this.radio.refreshList(this.radio.getListView());
	            if (currentTrackFoundInPlaylist) {
					// update the current playlist
                	this.radio.audioService.setPlaylist(this.radio.playlist);
	    	        this.radio.audioService.refreshPlaylist();
            	}
			}
        	// The spinner is hidden even when the manager returned no playlist.
        	this.radio.hideProgressAction();
		} else if ("com.mivorio.dev410805.app377024.Radio68620.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
		} else if ("com.mivorio.dev410805.app377024.Radio68620.PlaylistManager.broadcast.ERROR".equals(action)) {
			String statusText = intent.getStringExtra(
					"com.mivorio.dev410805.app377024.PlaylistManager.extra.STATUS");
			if (statusText != null) {
				// valueOf throws IllegalArgumentException for a status name the enum does not
				// define.
				PlaylistStatus status = PlaylistStatus.valueOf(statusText);
				switch (status) {
				case ERROR_EXPANDING :
					this.radio.hideProgressAction();
					break;
				default :
					break;
				}
			}
		}
	}
}

/*
 * Applies the playlist manager's results to the activity it holds. On a load or an expansion it
 * takes the manager's current playlist, resets repeat to OFF, keeps the current shuffle mode,
 * syncs it with the service and reattaches the list. A failed load starts an expansion, and an
 * ERROR_EXPANDING status hides the refresh spinner.
 */
package com.mivorio.dev410805.app377024;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Radio68623PlaylistManagerReceiver extends BroadcastReceiver {
	final Radio68623 radio;

	public Radio68623PlaylistManagerReceiver(Radio68623 radio) {
		super();
		this.radio = radio;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		boolean updateService = true;
		String action = intent.getAction();
		if ("com.mivorio.dev410805.app377024.Radio68623.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
			// Evaluated before the activity's playlist is replaced. A missing service, or a
			// service holding some other playlist, is not switched to the new one.
			if (this.radio.audioService == null || this.radio.audioService.getPlaylist() != null
					&& !this.radio.audioService.getPlaylist().isSamePlaylist(this.radio.playlist)) {
				updateService = false;
			}
			RepeatMode repeatMode = RepeatMode.OFF;
			PlaylistMode shuffleMode = this.radio.getShuffleMode();
			Playlist loadedPlaylist = Radio68623_PlaylistManager.getCurrentPlaylist();
			if (loadedPlaylist != null) {
				this.radio.playlist = loadedPlaylist;
				this.radio.playlist.setRepeatMode(repeatMode);
				this.radio.playlist.setPlaylistMode(shuffleMode);
				this.radio.syncServicePlaylist(this.radio.playlist);
				this.radio.refreshListAdapter(this.radio.getListView());
				// Only the loaded path saves here; an expansion is requested with
				// save-after-expanding, so the manager saves that result itself.
				this.radio.savePlaylist();
				if (updateService) {
					this.radio.audioService.setPlaylist(this.radio.playlist);
					this.radio.audioService.refreshPlaylist();
				}
				this.radio.updatePlaybackUi();
				if (this.radio.audioService != null && this.radio.isServiceOnThisPlaylist()
						&& this.radio.audioService.getState() == PlaybackState.Paused) {
					this.radio.startProgressBlink();
				}
			}
		} else if ("com.mivorio.dev410805.app377024.Radio68623.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
			this.radio.expandPlaylist();
		} else if ("com.mivorio.dev410805.app377024.Radio68623.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
			if (this.radio.audioService == null || this.radio.audioService.getPlaylist() != null
					&& !this.radio.audioService.getPlaylist().isSamePlaylist(this.radio.playlist)) {
				updateService = false;
			}
			RepeatMode repeatMode = RepeatMode.OFF;
			PlaylistMode shuffleMode = this.radio.getShuffleMode();
			Playlist loadedPlaylist = Radio68623_PlaylistManager.getCurrentPlaylist();
			if (loadedPlaylist != null) {
				this.radio.playlist = loadedPlaylist;
				this.radio.playlist.setRepeatMode(repeatMode);
				this.radio.playlist.setPlaylistMode(shuffleMode);
				this.radio.syncServicePlaylist(this.radio.playlist);
				this.radio.refreshListAdapter(this.radio.getListView());
				if (updateService) {
					this.radio.audioService.setPlaylist(this.radio.playlist);
					this.radio.audioService.refreshPlaylist();
				}
			}
			this.radio.hideProgress();
		} else if ("com.mivorio.dev410805.app377024.Radio68623.PlaylistManager.broadcast.ERROR".equals(action)) {
			String statusStr = intent.getStringExtra("com.mivorio.dev410805.app377024.PlaylistManager.extra.STATUS");
			if (statusStr != null) {
				// Enum valueOf throws IllegalArgumentException for a status name that is not a
				// PlaylistStatus constant.
				PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
				switch (status) {
				case ERROR_EXPANDING:
					this.radio.hideProgress();
					break;
				default:
					break;
				}
			}
		}
	}
}

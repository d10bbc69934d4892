/*
 * Applies playlist manager results to a Radio68625 screen. A loaded or expanded playlist is read
 * from Radio68625_PlaylistManager's static slot, given repeat OFF and the current playlist mode,
 * synced with the audio service and shown in the list. A missing saved playlist starts an
 * expansion, and an expansion error only hides the refresh spinner; PLAYLIST_SAVED and other
 * statuses change nothing.
 */
package com.mivorio.dev410805.app377024;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Radio68625PlaylistManagerReceiver extends BroadcastReceiver {
	final Radio68625 activity;
	
	public Radio68625PlaylistManagerReceiver(Radio68625 activity) {
		this.activity = activity;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		boolean isActiveTarget;
		final String action = intent.getAction();
		if( "com.mivorio.dev410805.app377024.Radio68625.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action) ) {
			// isActiveTarget is decided before playlist is replaced: false with no service, true
			// when the service has no playlist, otherwise whether the service plays the same
			// playlist as the old one.
			if (activity.audioService == null) {
				isActiveTarget = false;
			} else if (activity.audioService.getPlaylist() == null) {
				isActiveTarget = true;
			} else {
				isActiveTarget = activity.audioService.getPlaylist().isSamePlaylist(activity.playlist);	
			}
			final RepeatMode repeat = RepeatMode.OFF;
			// Read before the assignment, so the mode comes from the old playlist, the service or
			// SEQUENTIAL; repeat is set to OFF on every load.
			final PlaylistMode mode = activity.getPlaylistMode();
			final Playlist loaded = Radio68625_PlaylistManager.getCurrentPlaylist();
			if (loaded != null) {
				activity.playlist = loaded;
				activity.playlist.setRepeatMode(repeat);
				activity.playlist.setPlaylistMode(mode);
				// syncServicePlaylist carries the current track over to the new object before the
				// list is rebound.
				activity.syncServicePlaylist(activity.playlist);
				activity.refreshListAdapter(activity.getListView());
				// The loaded playlist is saved back to its file straight away.
				activity.savePlaylist();
				if (isActiveTarget) {
					activity.audioService.setPlaylist(activity.playlist);
					activity.audioService.refreshPlaylist();
				}
				activity.refreshPlaybackUi();
				// A service paused on this playlist starts the blink again after the reload.
				if (activity.audioService != null && activity.isPlayingPlaylist()
						&& activity.audioService.getState() == PlaybackState.Paused) {
					if (activity.progressTicker != null) {
						activity.progressTicker.startBlinking();
					}
				}
			}
		} else
		if( "com.mivorio.dev410805.app377024.Radio68625.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action) ) {
			// no saved playlist, expand it instead
			activity.expandPlaylist();
		} else
		if( "com.mivorio.dev410805.app377024.Radio68625.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action) ) {
			// Handled like PLAYLIST_LOADED, except the playlist is not saved here, since
			// expandPlaylist asks the manager to save after expanding, and the spinner is hidden
			// even when no playlist came back.
			if (activity.audioService == null) {
				isActiveTarget = false;
			} else if (activity.audioService.getPlaylist() == null) {
				isActiveTarget = true;
			} else {
				isActiveTarget = activity.audioService.getPlaylist().isSamePlaylist(activity.playlist);	
			}
			final RepeatMode repeat = RepeatMode.OFF;
			final PlaylistMode mode = activity.getPlaylistMode();
			final Playlist expanded = Radio68625_PlaylistManager.getCurrentPlaylist();
			if (expanded != null) {
				activity.playlist = expanded;
				activity.playlist.setRepeatMode(repeat);
				activity.playlist.setPlaylistMode(mode);
				activity.syncServicePlaylist(activity.playlist);
				activity.refreshListAdapter(activity.getListView());
				if (isActiveTarget) {
					activity.audioService.setPlaylist(activity.playlist);
					activity.audioService.refreshPlaylist();
				}
			}
			activity.hideProgressAction();
		} else
		if( "com.mivorio.dev410805.app377024.Radio68625.PlaylistManager.broadcast.ERROR".equals(action) ) {
			final String statusString = intent.getStringExtra("com.mivorio.dev410805.app377024.PlaylistManager.extra.STATUS");
			if (statusString != null) {
				// Only ERROR_EXPANDING changes anything, by hiding the refresh spinner.
				final PlaylistStatus status = PlaylistStatus.valueOf(statusString);
				switch (status) {
				case ERROR_EXPANDING :
					activity.hideProgressAction();
					break;
				default:
					break;
				}
			}
		}

	}
}

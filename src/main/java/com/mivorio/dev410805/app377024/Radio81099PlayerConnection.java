/*
 * On binding, stores the audio service and refreshes the playback controls, starting the time
 * blink if this screen's playlist is paused. The screen's playlist and the service's playlist are
 * then merged into one shared instance where possible.
 */
package com.mivorio.dev410805.app377024;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class Radio81099PlayerConnection implements ServiceConnection {
	final Radio68625 radio;
	
	Radio81099PlayerConnection(Radio68625 radio) {
		this.radio = radio;
	}
	
	@Override
	public final void onServiceConnected(ComponentName className, IBinder serviceBinder) {
		radio.audioService = (AudioService) ((ServiceBinder) serviceBinder).getService();
		radio.serviceBound = true;
		radio.refreshPlaybackUi();
		if (radio.audioService != null && radio.isPlayingPlaylist() && radio.audioService.getState() == PlaybackState.Paused) {
			radio.progressTicker.startBlinking();
		}
		if (radio.playlist != null && radio.audioService != null) {
			Playlist list = radio.audioService.getPlaylist();
			// A null or empty service playlist takes this screen's list
			if (list == null || list.size() == 0) {
				radio.audioService.setPlaylist(radio.playlist);
				radio.audioService.refreshPlaylist();
				radio.audioService.setPlayOnLoad(false);
			} else if (radio.playlist.isSamePlaylist(list)) {
				// For a matching list, the service's instance replaces the screen's and the
				// adapter is rebound to it. A different non-empty service list is left untouched.
				radio.playlist = list;
				radio.audioService.refreshPlaylist();
				radio.audioService.setPlayOnLoad(false);
				PlaylistAdapter adapter = (PlaylistAdapter)radio.getListAdapter();
				if (adapter != null) {
					adapter.setPlaylist(list);
				}
			}
			// The selection is restored only when this screen has a playlist
			if (radio.needsInitialSync) {
				radio.refreshListAdapter(radio.getListView());
			}
		}
	}
	
	@Override
	public final void onServiceDisconnected(ComponentName className) {
		radio.serviceBound = false;
	}
	
}

package com.mivorio.dev410805.app377024;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class Radio68625PlayerConnection implements ServiceConnection {
	final Radio68625 radio;
	
	Radio68625PlayerConnection(Radio68625 radio) {
		this.radio = radio;
	}
	
	@Override
	public final void onServiceConnected(ComponentName className, IBinder serviceBinder) {
		radio.audioService = (AudioService) ((ServiceBinder) serviceBinder).getService();
		radio.serviceBound = true;
		Radio68625.checkBindingState();
		radio.refreshPlaybackUi();
		if (radio.audioService != null && radio.isPlayingPlaylist() && radio.audioService.getState() == PlaybackState.Paused) {
			Radio68625.resumePlayback(radio);
		}
		if (radio.playlist != null && radio.audioService != null) {
			Playlist list = radio.audioService.getPlaylist();
			// A null or empty service playlist takes this screen's list and repeat mode
			if (list == null || list.size() == 0) {
				radio.audioService.setPlaylist(radio.playlist);
				radio.audioService.reloadPlaylist();
				radio.audioService.setRepeatMode(Radio68625.getRepeatMode());
			} else if (radio.playlist.isDifferent(list)) {
				radio.playlist = list;
				radio.audioService.reloadPlaylist();
				radio.audioService.setRepeatMode(Radio68625.getRepeatMode());
				Radio68625.getRepeatMode();
				PlaylistAdapter adapter = (PlaylistAdapter)radio.getListAdapter();
				if (adapter != null) {
					adapter.setPlaylist(list);
				}
			}
			Radio68625.getRepeatMode();
			// Selection and resume state are restored only when this screen has a playlist
			if (radio.needsInitialSync) {
				Radio68625.restoreSelection(radio);
				Radio68625.showResumeState(radio);
			}
		}
	}
	
	@Override
	public final void onServiceDisconnected(ComponentName arg0) {
		radio.serviceBound = false;
	}
	
}

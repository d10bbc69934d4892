package com.mivorio.dev410805.app377024;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class Radio81099PlayerConnection implements ServiceConnection {
	final Radio81099 radio;
	
	Radio81099PlayerConnection(Radio81099 radio) {
		this.radio = radio;
	}
	
	@Override
	public final void onServiceConnected(ComponentName className, IBinder serviceBinder) {
		radio.audioService = (AudioService) ((ServiceBinder) serviceBinder).getService();
		radio.serviceBound = true;
		Radio81099.checkBindingState();
		radio.refreshPlaybackUi();
		if (radio.audioService != null && radio.isPlayingPlaylist() && radio.audioService.getState() == PlaybackState.Paused) {
			Radio81099.resumePlayback(radio);
		}
		if (radio.playlist != null && radio.audioService != null) {
			Playlist list = radio.audioService.getPlaylist();
			// A null or empty service playlist takes this screen's list and repeat mode
			if (list == null || list.size() == 0) {
				radio.audioService.setPlaylist(radio.playlist);
				radio.audioService.reloadPlaylist();
				radio.audioService.setRepeatMode(Radio81099.getRepeatMode());
			} else if (radio.playlist.isDifferent(list)) {
				radio.playlist = list;
				radio.audioService.reloadPlaylist();
				radio.audioService.setRepeatMode(Radio81099.getRepeatMode());
				Radio81099.getRepeatMode();
				PlaylistAdapter adapter = (PlaylistAdapter)radio.getListAdapter();
				if (adapter != null) {
					adapter.setPlaylist(list);
				}
			}
			Radio81099.getRepeatMode();
			// Selection and resume state are restored only when this screen has a playlist
			if (radio.needsInitialSync) {
				Radio81099.restoreSelection(radio);
				Radio81099.showResumeState(radio);
			}
		}
	}
	
	@Override
	public final void onServiceDisconnected(ComponentName arg0) {
		radio.serviceBound = false;
	}
	
}

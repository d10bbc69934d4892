/*
 * Turns audio service broadcasts into screen updates: state changes set the play/pause buttons,
 * progress blink, seek bar and title; position broadcasts move the seek bar and time label;
 * now-playing text and error messages replace the title. It writes the activity's fields directly,
 * and seekBar, statusText and audioService may each be null, so each is checked before use.
 */
package com.mivorio.dev410805.app377024;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;

/**
 * Service broadcasts are ignored unless the service is playing this activity's playlist.
 */
public class Radio68623AudioServiceReceiver extends BroadcastReceiver {
	final Radio68623 radio;

	public Radio68623AudioServiceReceiver(Radio68623 radio) {
		super();
		this.radio = radio;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		// This check runs before any action is matched, so no broadcast type changes the screen
		// while the service plays another playlist.
		if (!this.radio.isServiceOnThisPlaylist()) {
			return;
		}
		if ("com.mivorio.dev410805.app377024.broadcast.STATE_CHANGED".equals(action)) {
			String stateStr = intent.getStringExtra("com.mivorio.dev410805.app377024.extra.STATE");
			intent.getIntExtra("com.mivorio.dev410805.app377024.extra.PLAYER_TYPE", 0);
			// Enum.valueOf throws on a missing or unknown state string.
			switch (PlaybackState.valueOf(stateStr)) {
			// Preparing passes true to updatePlayPauseButtons, as Playing does, and resets
			// progress to zero and the label to 0:00 before any position broadcast arrives.
			case Preparing:
				if (this.radio.audioService != null) {
					this.radio.setTitleText(this.radio.audioService.getNowPlayingText());
				}
				this.radio.updatePlayPauseButtons(true);
				this.radio.stopProgressBlink();
				if (this.radio.seekBar != null) {
					this.radio.seekBar.setProgress(0);
				}
				this.radio.setTimeText("0:00");
				break;
			case Stopped:
				this.radio.resetSeekBar();
				this.radio.updatePlayPauseButtons(false);
				this.radio.stopProgressBlink();
				// When playback stops, the title is cleared unless it already shows the no_track
				// placeholder.
				if (this.radio.statusText != null && !this.radio.statusText.equals(this.radio.getString(R.string.no_track))) {
					this.radio.setTitleText("");
				}
				break;
			case Playing:
				this.radio.updatePlaybackUi();
				this.radio.updatePlayPauseButtons(true);
				this.radio.stopProgressBlink();
				break;
			// Paused is the only state that starts the progress blink; the other three named
			// states stop it.
			case Paused:
				this.radio.updatePlayPauseButtons(false);
				this.radio.startProgressBlink();
				break;
			// Any other state changes nothing here but still reaches the list redraw below.
			default:
				break;
			}
			// The list is redrawn after every state change so row indicators follow the service.
			BaseAdapter adapter = (BaseAdapter) this.radio.getListAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		} else if ("com.mivorio.dev410805.app377024.broadcast.POSITION_CHANGED".equals(action)) {
			// A missing SEEK_POSITION extra reads as 0. Both branches set the time label, and only
			// this one also moves the seek bar.
			if (this.radio.seekBar != null) {
				int position = intent.getIntExtra("com.mivorio.dev410805.app377024.extra.SEEK_POSITION", 0);
				this.radio.seekBar.setProgress(position);
				this.radio.setTimeText(TimeFormat.format(position));
			} else {
				int position = intent.getIntExtra("com.mivorio.dev410805.app377024.extra.SEEK_POSITION", 0);
				this.radio.setTimeText(TimeFormat.format(position));
			}
		} else if ("com.mivorio.dev410805.app377024.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
			String text = intent.getStringExtra("com.mivorio.dev410805.app377024.extra.NOW_PLAYING_TEXT");
			// Empty text becomes the no_track placeholder. While stopped, other text is blanked
			// unless the placeholder is showing.
			if (text != null && text.length() != 0) {
				// Example: with the service Stopped and the title showing a track name, incoming
				// text becomes empty; with no audio service, the text is shown as sent.
				if (this.radio.audioService != null && this.radio.audioService.getState() == PlaybackState.Stopped
						&& this.radio.statusText != null
						&& !this.radio.statusText.equals(this.radio.getString(R.string.no_track))) {
					text = "";
				}
			} else {
				text = this.radio.getString(R.string.no_track);
			}
			this.radio.setTitleText(text);
		} else if ("com.mivorio.dev410805.app377024.broadcast.ERROR".equals(action)) {
			String errorMsg = intent.getStringExtra("com.mivorio.dev410805.app377024.extra.ERROR_MESSAGE");
			// A null message leaves the title unchanged.
			if (errorMsg != null) {
				this.radio.setTitleText(errorMsg);
			}
		}
	}
}

/*
 * Updates Radio68620's playback controls from the audio service's broadcasts, reading and writing
 * the screen's fields directly. A state change resets or keeps the seek bar, time text, play/pause
 * buttons and blink ticker, then redraws the list. A position update moves the seek bar and time
 * text, and now-playing text and error messages go to the track title. TRACK_CHANGED is matched
 * but changes nothing.
 */
package com.mivorio.dev410805.app377024;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.SeekBar;

public class Radio68620AudioServiceReceiver extends BroadcastReceiver {
	final Radio68620 radio;
	
	public Radio68620AudioServiceReceiver(Radio68620 radio) {
		this.radio = radio;
	}
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		// All broadcasts are ignored unless the service is on this activity's playlist. stateName
		// must name a PlaybackState constant; valueOf throws otherwise.
		if (this.radio.isPlayingPlaylist()) {
			if ("com.mivorio.dev410805.app377024.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra(
						"com.mivorio.dev410805.app377024.extra.STATE");
				int playerType = intent.getIntExtra(
						"com.mivorio.dev410805.app377024.extra.PLAYER_TYPE", 0);
				// A missing state extra gives null, which valueOf rejects with a
				// NullPointerException.
				PlaybackState state = PlaybackState.valueOf(stateName);
				switch (state) {
				case Stopped :
					// The found view is stored in the screen's field, so later position broadcasts
					// can move it too.
					if (this.radio.seekBar == null) {
						this.radio.seekBar = (SeekBar) this.radio.findViewById(R.id.seekbar);
					}
		        	if (this.radio.seekBar != null) {
		        		this.radio.seekBar.setProgress(0);
		        	}
		        	this.radio.setTimeText("0:00");
		        	this.radio.updatePlayPauseButtons(false);
			        // Stopping can leave the time view in its hidden blink phase, so it is made
			        // visible again; both steps are skipped until the ticker and the time view
			        // exist.
			        if (this.radio.progressTicker != null && this.radio.timeCurrent != null) {
			            this.radio.progressTicker.stopBlinking();
						this.radio.timeCurrent.setVisibility(View.VISIBLE);
			        }
		        	// On stop, the title is blanked, except when it already shows the no_track
		        	// placeholder.
		        	if (this.radio.statusText != null &&
	                    		!this.radio.statusText.equals(this.radio.getString(R.string.no_track))) {
                		this.radio.setTrackTitle("");
		        	}
					break;
				case Preparing :
					if (this.radio.audioService != null) {
						// Without a bound service the title stays as it was.
						this.radio.setTrackTitle(this.radio.audioService.getNowPlayingText());
					}
					// The buttons already show the playing state while the track prepares.
					this.radio.updatePlayPauseButtons(true);
			        if (this.radio.progressTicker != null && this.radio.timeCurrent != null) {
			            this.radio.progressTicker.stopBlinking();
						this.radio.timeCurrent.setVisibility(View.VISIBLE);
			        }
		        	if (this.radio.seekBar != null) {
		        		this.radio.seekBar.setProgress(0);
		        	}
		        	this.radio.setTimeText("0:00");
					break;
				case Playing :
		        	this.radio.updateNowPlaying();
					this.radio.updatePlayPauseButtons(true);
			        if (this.radio.progressTicker != null && this.radio.timeCurrent != null) {
			            this.radio.progressTicker.stopBlinking();
						this.radio.timeCurrent.setVisibility(View.VISIBLE);
			        }
					break;
				case Paused :
					// The time view's visibility is left to the ticker, which keeps toggling it
					// until a later state stops it.
					this.radio.updatePlayPauseButtons(false);
			        // While paused, the time display blinks.
			        if (this.radio.progressTicker != null) {
			            this.radio.progressTicker.startBlinking();
			        }
					break;
				// Other states change no control but still reach the row redraw below.
				default :
					break;
				}
				// Every state change redraws the rows so their per-track indicators follow the
				// player.
				BaseAdapter adapter = (BaseAdapter) this.radio.getListAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
	            }
			} else if ("com.mivorio.dev410805.app377024.broadcast.POSITION_CHANGED".equals(
					action)) {
				// The seek bar may still be null, since it is looked up only on Stopped. The time
				// text is updated either way.
				if (this.radio.seekBar != null) {
					int duration = intent.getIntExtra(
							"com.mivorio.dev410805.app377024.extra.SEEK_POSITION",
							0);
					// The value read into duration is the seek position; it sets both the bar's
					// progress and the formatted time text.
					this.radio.seekBar.setProgress(duration);
		    		String progress = TimeFormat.format(duration);
		    		this.radio.setTimeText(progress);
				} else {
					int duration = intent.getIntExtra(
							"com.mivorio.dev410805.app377024.extra.SEEK_POSITION",
							0);
		    		String progress = TimeFormat.format(duration);
		    		this.radio.setTimeText(progress);
				}
			} else if ("com.mivorio.dev410805.app377024.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(
					action)) {
				String text = intent.getStringExtra(
						"com.mivorio.dev410805.app377024.extra.NOW_PLAYING_TEXT");
	        	// Empty text shows the no_track placeholder. While stopped, other text is blanked
	        	// unless the title is that placeholder.
	        	if (text == null || text.length() == 0) {
		    	   	// A null extra is treated the same as empty text.
		    	   	text = this.radio.getString(R.string.no_track);
		    	} else if (this.radio.audioService != null &&
		    			this.radio.audioService.getState() == PlaybackState.Stopped) {
	   				if (this.radio.statusText != null &&
        	            		!this.radio.statusText.equals(this.radio.getString(R.string.no_track))) {
        		   		// E.g. while stopped with a title other than the no_track placeholder,
        		   		// incoming text becomes empty; with the placeholder showing, the new text
        		   		// is used.
        		   		text = "";
	   				}
		    	}
				this.radio.setTrackTitle(text);
			} else if ("com.mivorio.dev410805.app377024.broadcast.TRACK_CHANGED".equals(
					action)) {
			} else if ("com.mivorio.dev410805.app377024.broadcast.ERROR".equals(
					action)) {
				String message = intent.getStringExtra(
						"com.mivorio.dev410805.app377024.extra.ERROR_MESSAGE");
				if (message != null) {
					// A broadcast without a message leaves the title unchanged.
					this.radio.setTrackTitle(message);
				}
			}
		}
	}
}

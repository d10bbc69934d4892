/*
 * Applies audio service broadcasts to a Radio68625 screen. State changes update the play and pause
 * buttons, the time text, the seek bar and the blink ticker; position changes update the time;
 * now-playing text and errors replace the title. Each broadcast is dropped unless the service
 * plays the activity's own playlist. The activity registers it in onStart and unregisters it in
 * onStop.
 */
package com.mivorio.dev410805.app377024;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.SeekBar;

public class Radio68625AudioServiceReceiver extends BroadcastReceiver {
	final Radio68625 activity;
	public Radio68625AudioServiceReceiver(Radio68625 activity) {
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		final String action = intent.getAction();
        // Returns early when the service or playlist is null or the service plays another
        // playlist, so other playback never changes this screen.
        if( !activity.isPlayingPlaylist() ) {
        	return;
        }

		BaseAdapter adapter = (BaseAdapter)activity.getListAdapter();
		
		if( "com.mivorio.dev410805.app377024.broadcast.STATE_CHANGED".equals(action) ) {
			final String stateName = intent.getStringExtra("com.mivorio.dev410805.app377024.extra.STATE");
			final int playerType = intent.getIntExtra("com.mivorio.dev410805.app377024.extra.PLAYER_TYPE", 0);  
			
			final PlaybackState state = PlaybackState.valueOf(stateName);
			switch (state) {
			case Preparing :
	           	if (activity.audioService != null) {
	           		activity.setTrackTitle( activity.audioService.getNowPlayingText() );		               			        		    			
	           	}

	           	// set stop/pause/play states based on playback state
	           	activity.updatePlayPauseButtons( true );
	           	
	           	if( activity.progressTicker != null && activity.currentTimeView != null ) {
	           		activity.progressTicker.stopBlinking();
	           		activity.currentTimeView.setVisibility(View.VISIBLE);		               		
	           	}
	           	
	           	if( activity.seekBar != null ) {
	           		activity.seekBar.setProgress(0);		               		
	           	}
	           	// Preparing stops the blinking, shows the time view and sets the time and seek bar to
	           	// zero before any position broadcast arrives.
	           	activity.setTimeText("0:00");

				break;
			case Playing :
                // Playing refreshes the whole control area, which also schedules progressRunnable,
                // then shows pause and stops any blinking.
                activity.refreshPlaybackUi();
                
                activity.updatePlayPauseButtons( true );
                
            	if( activity.progressTicker != null && activity.currentTimeView != null ) {
            		activity.progressTicker.stopBlinking();
            		activity.currentTimeView.setVisibility(View.VISIBLE);		                		
            	}

				break;
			// Paused shows the play button and starts the ticker so the time blinks.
			case Paused :
		    	activity.updatePlayPauseButtons( false );
		    
		    	if( activity.progressTicker != null ) {
		    		activity.progressTicker.startBlinking();
		    	}
				break;
			case Stopped :
		    	// Stopped looks up the seek bar if needed, zeroes it and the time, and clears the
		    	// title unless it is null or already the no_track text.
		    	if (activity.seekBar == null) {
	               	activity.seekBar = (SeekBar) activity.findViewById(R.id.seekbar);    		    		
		    	}

		    	if( activity.seekBar != null ) {
		    		activity.seekBar.setProgress(0);	
		    	}
            	activity.setTimeText("0:00");

            	activity.updatePlayPauseButtons( false );

            	if( activity.progressTicker != null && activity.currentTimeView != null ) {
            		activity.progressTicker.stopBlinking();
            		activity.currentTimeView.setVisibility(View.VISIBLE);		                		
            	}

            	if( activity.statusText == null || activity.statusText.equals(activity.getString(R.string.no_track))) {
		    		// do nothing
            	} else { 
            		activity.setTrackTitle("");
            	}
				break;
			}
			
			// Notify any play button image to change or remove itself
			if (adapter != null) {
            	adapter.notifyDataSetChanged();
			}
    	} else
    	if( "com.mivorio.dev410805.app377024.broadcast.POSITION_CHANGED".equals(action) ) {
			// Update the seek bar
        	if( activity.seekBar != null ) {
            	final int positionMillis = intent.getIntExtra("com.mivorio.dev410805.app377024.extra.SEEK_POSITION", 0);
            	activity.seekBar.setProgress(positionMillis);
            	activity.setTimeText(TimeFormat.format(positionMillis));		          		
        	}
        	else {
            	final int positionMillis = intent.getIntExtra("com.mivorio.dev410805.app377024.extra.SEEK_POSITION", 0);
            	activity.setTimeText(TimeFormat.format(positionMillis));		          		
        	}
    	} else
    	if ("com.mivorio.dev410805.app377024.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action) ) {
    		String trackTitle = intent.getStringExtra("com.mivorio.dev410805.app377024.extra.NOW_PLAYING_TEXT");
    		
    		// Null or empty text becomes the no_track string.
    		if (trackTitle == null || trackTitle.length() == 0) {
    			// replace empty text with 'no track' localized message
				trackTitle = activity.getString(R.string.no_track);
			} else
			if (activity.audioService != null && activity.audioService.getState() == PlaybackState.Stopped) {
				// clear the text when stopped, unless 'no track' is shown
				if (activity.statusText == null || activity.statusText.equals(activity.getString(R.string.no_track))) {
		    		// do nothing
            	} else {
            		trackTitle = "";        				
				}
			}
    		
    		activity.setTrackTitle(trackTitle);            			
		} else
		if( "com.mivorio.dev410805.app377024.broadcast.ERROR".equals(action) ) {
    		// Error messages replace the title; a null message leaves it as it is.
    		final String message = intent.getStringExtra("com.mivorio.dev410805.app377024.extra.ERROR_MESSAGE");
    		if( message != null ) {
    			activity.setTrackTitle( message );
    		}
    	}
	}
	
}

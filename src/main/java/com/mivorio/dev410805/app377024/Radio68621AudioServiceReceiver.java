/*
 * Turns AudioService broadcasts into updates on Radio68621, but only while
 * isServicePlayingPlaylist holds, so broadcasts about another playlist change nothing. State
 * changes set the buttons, blinking, seek bar and title, then redraw the list; position broadcasts
 * move the seek bar and time; now-playing text sets the title; errors show their message as the
 * title. It reads and writes the activity's package-private fields directly, which works because
 * receivers registered without a handler run on the main thread.
 */
package com.mivorio.dev410805.app377024;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;

public class Radio68621AudioServiceReceiver extends BroadcastReceiver
{
    /**
     * Set once by the constructor; every update goes through this activity.
     */
    final Radio68621 radio;
    
    public Radio68621AudioServiceReceiver(Radio68621 r)
    {
        super();
        radio = r;
    }
    
    @Override
    public void onReceive(Context context, Intent intent)
    {
        final String action = intent.getAction();
        
        // Only react while the service is playing this playlist
        if (radio.isServicePlayingPlaylist())
        {
            // STATE_CHANGED must carry a valid state name, because PlaybackState.valueOf throws
            // for a missing or unknown one.
            if ("com.mivorio.dev410805.app377024.broadcast.STATE_CHANGED".equals(action))
            {
                final String stateExtra = intent.getStringExtra("com.mivorio.dev410805.app377024.extra.STATE");
                intent.getIntExtra("com.mivorio.dev410805.app377024.extra.PLAYER_TYPE", 0);
                
                switch (PlaybackState.valueOf(stateExtra))
                {
                    // A new track is loading: the title shows the service's text, pause is offered
                    // at once, and the time restarts at "0:00".
                    case Preparing:
                        if (radio.audioService != null) 
                        {
                            radio.setTrackTitle(radio.audioService.getNowPlayingText());
                        }
                        
                        radio.updatePlayPauseButtons(true);
                        radio.stopBlinking();
                        
                        if (radio.seekBar != null)
                        {
                            radio.seekBar.setProgress(0);
                        }
                        
                        radio.setTimeText("0:00");
                        break;
                        
                    // The title is cleared unless it already shows the no_track text.
                    case Stopped:
                        radio.resetSeekBar();
                        radio.updatePlayPauseButtons(false);
                        radio.stopBlinking();
                        
                        if ((radio.statusText != null) 
                            && !radio.statusText.equals(radio.getString(R.string.no_track)))
                        {
                            radio.setTrackTitle("");
                        }
                        break;
                        
                    case Playing:
                        radio.refreshPlaybackUi();
                        radio.updatePlayPauseButtons(true);
                        radio.stopBlinking();
                        break;
                        
                    // Paused shows play again and makes the elapsed time blink until playback
                    // resumes or stops.
                    case Paused:
                        radio.updatePlayPauseButtons(false);
                        radio.startBlinking();
                        break;
                        
                    default:
                        break;
                }
                
                // Let the list redraw the track states
                BaseAdapter adapter = (BaseAdapter) radio.getListAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev410805.app377024.broadcast.POSITION_CHANGED".equals(action))
            {
                // The same position feeds the seek bar and the formatted time; without a seek bar
                // only the time is updated.
                if (radio.seekBar != null)
                {
                    final int seekPosition = intent.getIntExtra("com.mivorio.dev410805.app377024.extra.SEEK_POSITION", 0);
                    radio.seekBar.setProgress(seekPosition);
                    radio.setTimeText(TimeFormat.format(seekPosition));
                }
                else
                {
                    final int seekPosition = intent.getIntExtra("com.mivorio.dev410805.app377024.extra.SEEK_POSITION", 0);
                    radio.setTimeText(TimeFormat.format(seekPosition));
                }
            }
            else if ("com.mivorio.dev410805.app377024.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                // An empty text becomes no_track. A real text arriving while stopped is blanked
                // unless the title already shows no_track, which keeps a stopped player from
                // showing an old title.
                String trackTitle = intent.getStringExtra("com.mivorio.dev410805.app377024.extra.NOW_PLAYING_TEXT");
                if ((trackTitle == null) || (trackTitle.length() == 0))
                {
                    trackTitle = radio.getString(R.string.no_track);
                }
                else if ((radio.audioService != null) 
                    && (radio.audioService.getState() == PlaybackState.Stopped)
                    && (radio.statusText != null) 
                    && !radio.statusText.equals(radio.getString(R.string.no_track)))
                {
                    trackTitle = "";
                }
                
                radio.setTrackTitle(trackTitle);
            }
            else if ("com.mivorio.dev410805.app377024.broadcast.TRACK_CHANGED".equals(action))
            {
                // We don't use this broadcast
            }
            else if ("com.mivorio.dev410805.app377024.broadcast.ERROR".equals(action))
            {
                // Errors without a message leave the title as it is.
                final String errorMessage = intent.getStringExtra("com.mivorio.dev410805.app377024.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                {
                    radio.setTrackTitle(errorMessage);
                }
            }
        }
    }
}

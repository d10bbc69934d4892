/*
 * Updates a Radio68622 screen from the audio service's broadcasts. State changes switch the
 * buttons, the progress blinking, the seek bar and the title; position changes move the seek bar
 * and the time; now-playing and error texts go to the track title. Every broadcast is ignored
 * unless the service holds the activity's own playlist, so events for another playlist leave this
 * screen untouched. The activity registers the receiver in onStart and removes it in onStop.
 */
package com.mivorio.dev410805.app377024;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;

public class Radio68622AudioServiceReceiver extends BroadcastReceiver {
    final Radio68622 radio;

    public Radio68622AudioServiceReceiver(final Radio68622 radio) {
        this.radio = radio;
    }

    /**
     * Updates the UI when the player broadcasts a change.
     */
    @Override public void onReceive(final Context context, final Intent intent) {
        final String action = intent.getAction();

        if (radio.isServicePlayingPlaylist()) {
            if ("com.mivorio.dev410805.app377024.broadcast.STATE_CHANGED".equals(action)) {
                final String stateName = intent.getStringExtra("com.mivorio.dev410805.app377024.extra.STATE");
                intent.getIntExtra("com.mivorio.dev410805.app377024.extra.PLAYER_TYPE", 0);
                // The STATE extra must name a PlaybackState constant, because valueOf throws for a
                // missing or unknown name.
                final PlaybackState playbackState = PlaybackState.valueOf(stateName);

                switch (playbackState) {
                // Preparing resets the time to 0:00 and shows the pause button before playback
                // begins.
                case Preparing:
                    if (radio.audioService != null) {
                        radio.setTrackTitle(radio.audioService.getNowPlayingText());
                    }
                    radio.updatePlayPauseButtons(true);
                    radio.stopProgressBlink();
                    if (radio.seekBar != null) {
                        radio.seekBar.setProgress(0);
                    }
                    radio.setTimeText("0:00");
                    break;

                case Playing:
                    radio.updatePlaybackUi();
                    radio.updatePlayPauseButtons(true);
                    radio.stopProgressBlink();
                    break;

                // Paused starts the time display blinking. The other handled states stop it.
                case Paused:
                    radio.updatePlayPauseButtons(false);
                    radio.startProgressBlink();
                    break;

                case Stopped:
                    radio.resetProgress();
                    radio.updatePlayPauseButtons(false);
                    radio.stopProgressBlink();

                    // On stop the title is blanked, unless it already shows the no_track text.
                    if ((radio.statusText != null) && !radio.statusText.equals(
                            radio.getString(R.string.no_track))) {
                        radio.setTrackTitle("");
                    }
                    break;

                default:
                    break;
                }

                // The list is redrawn after any state change so that its rows reflect the new
                // state.
                final BaseAdapter listAdapter = (BaseAdapter) radio.getListAdapter();
                if (listAdapter != null) {
                    listAdapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev410805.app377024.broadcast.POSITION_CHANGED".equals(action)) {
                // The seek bar is optional. The time text is updated from the same position either
                // way.
                if (radio.seekBar != null) {
                    final int seekPosition =
                            intent.getIntExtra("com.mivorio.dev410805.app377024.extra.SEEK_POSITION", 0);
                    radio.seekBar.setProgress(seekPosition);
                    radio.setTimeText(TimeFormat.format(seekPosition));
                } else {
                    final int seekPosition =
                            intent.getIntExtra("com.mivorio.dev410805.app377024.extra.SEEK_POSITION", 0);
                    radio.setTimeText(TimeFormat.format(seekPosition));
                }
            } else if ("com.mivorio.dev410805.app377024.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText =
                        intent.getStringExtra("com.mivorio.dev410805.app377024.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no_track string. While the service is stopped, new text
                // is blanked unless the title already shows no_track.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = radio.getString(R.string.no_track);
                } else if ((radio.audioService != null)
                        && (radio.audioService.getState() == PlaybackState.Stopped)) {
                    if ((radio.statusText != null) && !radio.statusText.equals(
                            radio.getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }
                radio.setTrackTitle(nowPlayingText);
            } else if ("com.mivorio.dev410805.app377024.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do when the track changes.
            } else if ("com.mivorio.dev410805.app377024.broadcast.ERROR".equals(action)) {
                final String message = intent
                        .getStringExtra("com.mivorio.dev410805.app377024.extra.ERROR_MESSAGE");
                if (message != null) {
                    // The error is shown in the track title.
                    radio.setTrackTitle(message);
                }
            }
        }
    }
}

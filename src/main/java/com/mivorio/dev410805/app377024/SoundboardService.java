/*
 * Plays soundboard sounds as a variant of AudioService. onStartCommand maps its own action strings
 * to the inherited play, pause, skip, stop, rewind and URL handlers, while the playback-event and
 * URL-change hooks do nothing. A play request for a sound that is already playing seeks back to
 * the start before the inherited handling. Once the media player is prepared, the state becomes
 * Playing, the notification shows the now-playing text, and playback starts.
 */
package com.mivorio.dev410805.app377024;

import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;

public class SoundboardService extends AudioService {

    /**
     * Only players that report SEEK_TO support are rewound; any other player gets just the
     * inherited play handling.
     */
    @Override
    final void processPlayRequest(Intent intent) {
        // Restart the sound from the beginning when it is already playing.
        if (state == PlaybackState.Playing && player != null && player.supports(MediaAction.SEEK_TO)) {
            player.seekTo(0);
        }
        super.processPlayRequest(intent);
    }

    @Override
    protected final void onPlayerReady() {
    }

    @Override
    final void ensureFocus() {
        // Focus is requested only when it is not already held. If the request is refused the state
        // stays as it was, so the next call asks again.
        if (audioFocus != FocusState.Focused && focusHelper != null) {
            if (focusHelper.requestFocus(AudioManager.STREAM_MUSIC)) {
                audioFocus = FocusState.Focused;
            }
        }
    }

    @Override
    final int getErrorNotificationId() {
        // This differs from getNotificationId's 1, since Android notifications that share an id
        // replace each other.
        return 2;
    }

    @Override
    public final String getPlayAction() {
        return "com.mivorio.dev410805.app377024.soundboard.action.PLAY";
    }

    @Override
    public final String getPauseAction() {
        return "com.mivorio.dev410805.app377024.soundboard.action.PAUSE";
    }

    @Override
    public final String getStopAction() {
        return "com.mivorio.dev410805.app377024.soundboard.action.STOP";
    }

    @Override
    public final String getNextAction() {
        return "com.mivorio.dev410805.app377024.soundboard.action.SKIP";
    }

    @Override
    public final String getPreviousAction() {
        return "com.mivorio.dev410805.app377024.soundboard.action.REWIND";
    }

    @Override
    protected final void onPlaybackStarted() { }

    @Override
    protected final void onPlaybackPaused() { }

    @Override
    protected final void onPlaybackStopped() { }

    @Override
    protected final void onUrlChanged(final String url) { }

    @Override
    protected final void onUrlChanged(final String url, final long timestamp) { }

    @Override
    final int getNotificationId() {
        return 1;
    }

    @Override
    public void onPrepared(final MediaPlayer mediaPlayer) {
        setState(PlaybackState.Playing);

        // The notification text is the now-playing text followed by the playing label in
        // parentheses.
        final String format = getString(R.string.audio_notification_playing);
        updateNotification(getNowPlayingText() + " (" + format + ")");

        startPlayer();
    }

    /**
     * Each action goes to exactly one inherited handler, and unknown actions or a null intent are
     * ignored. START_NOT_STICKY means the system does not recreate the service after killing it
     * unless new intents are pending.
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (getPlayAction().equals(action)) {
                processPlayRequest(intent);
            } else if (getPauseAction().equals(action)) {
                processPauseRequest(true);
            } else if (getNextAction().equals(action)) {
                processSkipRequest();
            } else if (getStopAction().equals(action)) {
                processStopRequest();
            } else if (getPreviousAction().equals(action)) {
                processRewindRequest();
            } else if ("com.mivorio.dev410805.app377024.soundboard.action.URL".equals(action)) {
                processUrlRequest(intent);
            } else if ("com.mivorio.dev410805.app377024.soundboard.action.PAUSE_IF_PLAYING".equals(action)) {
                pauseIfPlaying();
            } else if ("com.mivorio.dev410805.app377024.soundboard.action.PLAY_IF_PAUSED".equals(action)) {
                playIfPaused(intent);
            }
        }
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(final Intent intent) {
        // A new ServiceBinder wrapping this service is returned for each bind.
        return new ServiceBinder(this);
    }
}

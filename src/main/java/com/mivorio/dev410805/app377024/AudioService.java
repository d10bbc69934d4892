package com.mivorio.dev410805.app377024;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

/**
 * Plays the tracks of a playlist (or a single URL) with a MediaPlayer. Screens bind it and drive it
 * with start intents whose actions come from the get...Action methods, so a subclass can use its
 * own actions. It reports by broadcasts: STATE_CHANGED, POSITION_CHANGED, NOW_PLAYING_TEXT_CHANGED,
 * TRACK_CHANGED and ERROR.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    static final String ACTION_PREFIX = "com.mivorio.dev410805.app377024.audio.action.";
    static final String ACTION_URL = ACTION_PREFIX + "URL";
    static final String ACTION_PAUSE_IF_PLAYING = ACTION_PREFIX + "PAUSE_IF_PLAYING";
    static final String ACTION_PLAY_IF_PAUSED = ACTION_PREFIX + "PLAY_IF_PAUSED";

    static final String EXTRA_TRACK_INDEX = "com.mivorio.dev410805.app377024.extra.TRACK_INDEX";
    static final String EXTRA_PLAYER_TYPE = "com.mivorio.dev410805.app377024.extra.PLAYER_TYPE";
    static final String EXTRA_STATE = "com.mivorio.dev410805.app377024.extra.STATE";
    static final String EXTRA_SEEK_POSITION = "com.mivorio.dev410805.app377024.extra.SEEK_POSITION";
    static final String EXTRA_NOW_PLAYING_TEXT =
            "com.mivorio.dev410805.app377024.extra.NOW_PLAYING_TEXT";
    static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev410805.app377024.extra.ERROR_MESSAGE";

    static final String BROADCAST_STATE_CHANGED =
            "com.mivorio.dev410805.app377024.broadcast.STATE_CHANGED";
    static final String BROADCAST_POSITION_CHANGED =
            "com.mivorio.dev410805.app377024.broadcast.POSITION_CHANGED";
    static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED =
            "com.mivorio.dev410805.app377024.broadcast.NOW_PLAYING_TEXT_CHANGED";
    static final String BROADCAST_TRACK_CHANGED =
            "com.mivorio.dev410805.app377024.broadcast.TRACK_CHANGED";
    static final String BROADCAST_ERROR = "com.mivorio.dev410805.app377024.broadcast.ERROR";

    private static final String CHANNEL_ID = "com.mivorio.dev410805.app377024.audio";

    PlaybackState state = PlaybackState.Stopped;
    Player player;
    FocusState audioFocus = FocusState.NoFocus;
    FocusHelper focusHelper;

    private final ServiceBinder binder = new ServiceBinder(this);
    private Handler handler;
    private NotificationManager notificationManager;
    private Playlist playlist;
    private AudioItem currentItem;
    private String currentUrl;
    private String nowPlayingText = "";
    private boolean streaming;
    private boolean playOnLoad;
    private int playerType = 3;

    // Reports the position once a second while playing.
    private final Runnable positionUpdater = new Runnable() {
        @Override
        public void run() {
            if (state == PlaybackState.Playing) {
                broadcastPosition();
                handler.postDelayed(this, 1000);
            }
        }
    };

    /**
     * The MediaPlayer of the current source and whether it is prepared.
     */
    static final class Player {
        final MediaPlayer mediaPlayer;
        boolean prepared;

        Player(MediaPlayer mediaPlayer) {
            this.mediaPlayer = mediaPlayer;
        }

        // Seeking needs a prepared source with a length; live streams have none.
        boolean supports(MediaAction action) {
            return action == MediaAction.SEEK_TO && prepared && mediaPlayer.getDuration() > 0;
        }

        void seekTo(int position) {
            if (prepared) {
                mediaPlayer.seekTo(position);
            }
        }
    }

    /**
     * Requests the audio focus and pauses playback when another app takes it.
     */
    final class FocusHelper implements AudioManager.OnAudioFocusChangeListener {
        private final AudioManager audioManager;

        FocusHelper(Context context) {
            audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        }

        boolean requestFocus(int streamType) {
            return audioManager != null && audioManager.requestAudioFocus(this, streamType,
                    AudioManager.AUDIOFOCUS_GAIN) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        void abandonFocus() {
            if (audioManager != null) {
                audioManager.abandonAudioFocus(this);
            }
        }

        @Override
        public void onAudioFocusChange(int focusChange) {
            if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
                audioFocus = FocusState.Focused;
            } else if (focusChange < 0) {
                // A loss of any kind pauses, keeping the focus request for the resume.
                audioFocus = FocusState.NoFocus;
                if (state == PlaybackState.Playing) {
                    processPauseRequest(false);
                }
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        handler = new Handler();
        focusHelper = new FocusHelper(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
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
            } else if (ACTION_URL.equals(action)) {
                processUrlRequest(intent);
            } else if (ACTION_PAUSE_IF_PLAYING.equals(action)) {
                pauseIfPlaying();
            } else if (ACTION_PLAY_IF_PAUSED.equals(action)) {
                playIfPaused(intent);
            }
        }
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        handler.removeCallbacks(positionUpdater);
        releasePlayer();
        notificationManager.cancel(getNotificationId());
        focusHelper.abandonFocus();
        super.onDestroy();
    }

    // ---- actions of the start intents ----

    public String getPlayAction() {
        return ACTION_PREFIX + "PLAY";
    }

    public String getPauseAction() {
        return ACTION_PREFIX + "PAUSE";
    }

    public String getStopAction() {
        return ACTION_PREFIX + "STOP";
    }

    public String getNextAction() {
        return ACTION_PREFIX + "NEXT";
    }

    public String getPreviousAction() {
        return ACTION_PREFIX + "PREVIOUS";
    }

    // ---- bound calls ----

    public Playlist getPlaylist() {
        return playlist;
    }

    // The service shares the instance with the screen.
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    // Brings a playlist just set or changed in line with the player: it gets the player's state.
    public void refreshPlaylist() {
        if (playlist != null) {
            playlist.setPlayerState(state);
        }
    }

    // Whether a screen should start playback when it connects (see isAutoPlayForced).
    public void setPlayOnLoad(boolean playOnLoad) {
        this.playOnLoad = playOnLoad;
    }

    // A screen connecting for the first time plays its first track when this is true.
    public boolean isAutoPlayForced() {
        return playOnLoad;
    }

    // ... or, when the service is idle, when the service is on another playlist.
    public boolean isAutoPlayEnabled() {
        return state == PlaybackState.Stopped;
    }

    // The repeat mode is kept by the playlist, which chooses the next track.
    public void setRepeatMode(RepeatMode mode) {
        if (playlist != null) {
            playlist.setRepeatMode(mode);
        }
    }

    public PlaylistMode getPlaylistMode() {
        return playlist != null ? playlist.getPlaylistMode() : PlaylistMode.SEQUENTIAL;
    }

    public PlaybackState getState() {
        return state;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    // True while a track is loaded (preparing, playing or paused).
    public boolean hasCurrentTrack() {
        return currentUrl != null;
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    // Position in milliseconds, or -1 while no source is prepared.
    public int getPosition() {
        return player != null && player.prepared ? player.mediaPlayer.getCurrentPosition() : -1;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    // True when the current track comes over the network rather than from the app or a file.
    public boolean isStreaming() {
        return currentUrl != null && streaming;
    }

    // Goes back to the start of the current track.
    public void rewind() {
        if (player != null && player.prepared) {
            player.seekTo(0);
            broadcastPosition();
        }
    }

    // ---- requests ----

    /**
     * With TRACK_INDEX, plays that track of the playlist: a paused one resumes and one already
     * playing or preparing goes on. Without it, resumes a paused track or starts the playlist's
     * current one.
     */
    void processPlayRequest(Intent intent) {
        if (intent != null && intent.hasExtra(EXTRA_TRACK_INDEX)) {
            final int index = intent.getIntExtra(EXTRA_TRACK_INDEX, 0);
            if (playlist == null || !playlist.isValidIndex(index)) {
                return;
            }
            playlist.setCurrentIndex(index);
            final AudioItem item = playlist.getItem(index);
            if (state == PlaybackState.Stopped || !AudioItem.isSame(item, currentItem)) {
                playItem(item);
                return;
            }
        }
        if (state == PlaybackState.Paused) {
            resumePlayer();
        } else if (state == PlaybackState.Stopped && playlist != null && playlist.size() > 0) {
            if (!playlist.isValidIndex(playlist.getCurrentIndex())) {
                playlist.setCurrentIndex(0);
            }
            playItem(playlist.getCurrentItem());
        }
    }

    // releaseFocus is false when the pause comes from a loss of the audio focus.
    void processPauseRequest(boolean releaseFocus) {
        if (state == PlaybackState.Playing) {
            player.mediaPlayer.pause();
            setState(PlaybackState.Paused);
            notificationManager.cancel(getNotificationId());
            onPlaybackPaused();
        }
        if (releaseFocus && audioFocus == FocusState.Focused) {
            focusHelper.abandonFocus();
            audioFocus = FocusState.NoFocus;
        }
    }

    // The next track of the playlist.
    void processSkipRequest() {
        if (playlist != null && playlist.next(AdvanceReason.MANUAL)) {
            playItem(playlist.getCurrentItem());
        }
    }

    // The previous track of the playlist.
    void processRewindRequest() {
        if (playlist != null && playlist.previous()) {
            playItem(playlist.getCurrentItem());
        }
    }

    void processStopRequest() {
        stopPlayback();
        stopSelf();
    }

    // Plays the URL of the intent's data on its own, outside any playlist.
    void processUrlRequest(Intent intent) {
        final String url = intent.getDataString();
        if (url != null) {
            playSource(null, url, url);
        }
    }

    void pauseIfPlaying() {
        if (state == PlaybackState.Playing) {
            processPauseRequest(true);
        }
    }

    void playIfPaused(Intent intent) {
        if (state == PlaybackState.Paused) {
            processPlayRequest(intent);
        }
    }

    // ---- player ----

    private void playItem(AudioItem item) {
        if (item != null) {
            final String title = item.getTitle();
            playSource(item, item.getUri(),
                    title != null && title.length() > 0 ? title : item.getUri());
        }
    }

    /**
     * Opens the source and prepares it asynchronously; onPrepared starts it. An asset is read
     * from the playlist's folder, anything else is given to the player as a URL or path.
     */
    private void playSource(AudioItem item, String url, String title) {
        releasePlayer();
        handler.removeCallbacks(positionUpdater);
        currentItem = item;
        currentUrl = url;
        nowPlayingText = title;
        final boolean asset = item != null && item.isAsset();
        streaming = !asset && url.indexOf("://") > 0 && !url.startsWith("file:");

        final MediaPlayer mediaPlayer = new MediaPlayer();
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        // Marks the player prepared before onPrepared, which a subclass may replace.
        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer preparedPlayer) {
                if (player != null && player.mediaPlayer == preparedPlayer) {
                    player.prepared = true;
                    AudioService.this.onPrepared(preparedPlayer);
                }
            }
        });
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnErrorListener(this);
        player = new Player(mediaPlayer);

        broadcastNowPlayingText();
        setState(PlaybackState.Preparing);
        onUrlChanged(url);
        try {
            if (asset) {
                final String folder = playlist != null ? playlist.getFolder() : null;
                final AssetFileDescriptor descriptor = getAssets().openFd(
                        folder != null ? folder + "/" + url : url);
                try {
                    mediaPlayer.setDataSource(descriptor.getFileDescriptor(),
                            descriptor.getStartOffset(), descriptor.getLength());
                } finally {
                    descriptor.close();
                }
            } else {
                mediaPlayer.setDataSource(url);
            }
            mediaPlayer.prepareAsync();
        } catch (Exception e) {
            reportError();
        }
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        setState(PlaybackState.Playing);
        updateNotification(getNowPlayingText() + " ("
                + getString(R.string.audio_notification_playing) + ")");
        onPlayerReady();
        startPlayer();
    }

    // At the end of a track the playlist picks the next one by its repeat and playlist modes.
    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        if (player == null || player.mediaPlayer != mediaPlayer) {
            return;
        }
        if (currentItem != null && playlist != null && playlist.next(AdvanceReason.COMPLETED)) {
            playItem(playlist.getCurrentItem());
        } else {
            processStopRequest();
        }
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        if (player != null && player.mediaPlayer == mediaPlayer) {
            reportError();
        }
        return true;
    }

    void startPlayer() {
        ensureFocus();
        if (player != null && player.prepared) {
            player.mediaPlayer.start();
            onPlaybackStarted();
        }
    }

    private void resumePlayer() {
        setState(PlaybackState.Playing);
        updateNotification(getNowPlayingText() + " ("
                + getString(R.string.audio_notification_playing) + ")");
        startPlayer();
    }

    void ensureFocus() {
        if (focusHelper != null && focusHelper.requestFocus(AudioManager.STREAM_MUSIC)) {
            audioFocus = FocusState.Focused;
        }
    }

    private void releasePlayer() {
        if (player != null) {
            player.mediaPlayer.release();
            player = null;
        }
    }

    private void stopPlayback() {
        handler.removeCallbacks(positionUpdater);
        releasePlayer();
        notificationManager.cancel(getNotificationId());
        final boolean wasStopped = state == PlaybackState.Stopped;
        currentItem = null;
        currentUrl = null;
        nowPlayingText = "";
        if (!wasStopped) {
            broadcastNowPlayingText();
            setState(PlaybackState.Stopped);
            onPlaybackStopped();
        }
        if (audioFocus == FocusState.Focused) {
            focusHelper.abandonFocus();
            audioFocus = FocusState.NoFocus;
        }
    }

    // A source that fails: back to Stopped, then ERROR and an error notification.
    private void reportError() {
        final String message = getString(R.string.audio_error, nowPlayingText);
        stopPlayback();
        notificationManager.notify(getErrorNotificationId(), buildNotification(message));
        final Intent intent = new Intent(BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        sendBroadcast(intent);
        stopSelf();
    }

    // ---- events a subclass may change ----

    protected void onPlayerReady() {
        broadcastNowPlayingText();
    }

    protected void onPlaybackStarted() {
        handler.removeCallbacks(positionUpdater);
        handler.post(positionUpdater);
    }

    protected void onPlaybackPaused() {
        broadcastPosition();
    }

    protected void onPlaybackStopped() {
        final Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
        intent.putExtra(EXTRA_SEEK_POSITION, 0);
        sendBroadcast(intent);
    }

    protected void onUrlChanged(String url) {
        onUrlChanged(url, System.currentTimeMillis());
    }

    protected void onUrlChanged(String url, long timestamp) {
        sendBroadcast(new Intent(BROADCAST_TRACK_CHANGED));
    }

    int getNotificationId() {
        return 10;
    }

    int getErrorNotificationId() {
        return 11;
    }

    // ---- state, broadcasts, notifications ----

    void setState(PlaybackState state) {
        this.state = state;
        if (playlist != null) {
            playlist.setPlayerState(state);
        }
        final Intent intent = new Intent(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, state.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        sendBroadcast(intent);
    }

    private void broadcastNowPlayingText() {
        final Intent intent = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        intent.putExtra(EXTRA_NOW_PLAYING_TEXT, nowPlayingText);
        sendBroadcast(intent);
    }

    private void broadcastPosition() {
        final Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
        intent.putExtra(EXTRA_SEEK_POSITION, Math.max(getPosition(), 0));
        sendBroadcast(intent);
    }

    void updateNotification(String text) {
        notificationManager.notify(getNotificationId(), buildNotification(text));
    }

    @SuppressWarnings("deprecation")
    private Notification buildNotification(String text) {
        final Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_notification_channel),
                    NotificationManager.IMPORTANCE_LOW));
            builder = new Notification.Builder(this, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(this);
        }
        return builder.setSmallIcon(R.drawable.ic_stat_audio)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(text)
                .build();
    }
}

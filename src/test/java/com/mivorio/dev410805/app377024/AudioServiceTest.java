/*
 * Exercises the playback services under Robolectric with a shadow MediaPlayer whose every source
 * lasts LENGTH ms and takes 500 ms to prepare. Tests move the looper's virtual clock with idle and
 * read results from broadcasts, notifications and the service's getters. setUp binds an
 * AudioService as a screen does and gives it a four-track playlist. Later play, pause, next and
 * stop actions go through send, which starts the intent, hands it to the controller kept for that
 * class, then advances the clock. Because all timing is virtual, the idle amounts in a test decide
 * which state the player has reached.
 */
package com.mivorio.dev410805.app377024;

import static com.mivorio.dev410805.app377024.ScreenHarness.classOf;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

/** The playback jobs, through AudioService and SoundboardService started and bound by their intents. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    private static final String STREAM = "http://127.0.0.1:8765/stream/radio68622_0";
    private static final String FILE = "http://127.0.0.1:8765/files/radio68622_1.mp3";
    private static final String BROKEN = "http://127.0.0.1:8765/error/radio68622_3";
    private static final String FOLDER = "Radio68622/radio_playlist_377024_410805_68622";
    // Each source lasts 10 s and takes 0.5 s to prepare.
    private static final int LENGTH = 10000;

    private Application app;
    /**
     * One controller per service class, created on first use, so the AudioService bound in setUp
     * is the same object that later receives the started intents.
     */
    private final Map<Class<?>, ServiceController<? extends Service>> services =
            new HashMap<Class<?>, ServiceController<? extends Service>>();
    /**
     * Counts up from 1 so each delivered intent gets a new start id.
     */
    private int startId;
    private final List<Intent> received = new ArrayList<Intent>();
    /**
     * The four tracks handed to the service in setUp; tests address them by index: 0 stream, 1
     * file, 2 folder, 3 the failing file.
     */
    private Playlist playlist;
    private AudioService service;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Gives every data source the same duration and preparation delay; this is why the tests
        // idle 600 ms: 500 ms to prepare plus a margin.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(LENGTH, 500));
        // BROKEN fails as soon as it is set as the data source, unlike the stream in
        // failingSourceReportsErrorAndStops, which fails later while preparing.
        ShadowMediaPlayer.addException(DataSource.toDataSource(BROKEN), new IOException("HTTP 500"));
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] { AudioService.BROADCAST_STATE_CHANGED,
                AudioService.BROADCAST_POSITION_CHANGED, AudioService.BROADCAST_NOW_PLAYING_TEXT_CHANGED,
                AudioService.BROADCAST_TRACK_CHANGED, AudioService.BROADCAST_ERROR }) {
            filter.addAction(action);
        }
        ScreenHarness.collect(app, filter, received);
        playlist = new PlaylistExpander(app).setAssetFolder(FOLDER)
                .setTracks(app, new String[] { STREAM, FILE, "chimes", BROKEN },
                        new String[] { "Stream", "File", "Chime", "Broken" },
                        new String[] { "", "", "", "" }, new String[] { "stream", "file", "folder", "file" })
                .setLoadMode(PlaylistLoadMode.AUTOMATIC).setPlaylistMode(PlaylistMode.SEQUENTIAL)
                .setRepeatMode(RepeatMode.OFF).setOwner("com.mivorio.dev410805.app377024.Radio68622").build();
        // as a screen does in onStart, then in its connection
        Intent bind = new Intent("com.mivorio.dev410805.app377024.audio.action.START", null, app,
                AudioService.class);
        // This player type comes back in each state broadcast, as
        // playPreparesThenPlaysWithNotificationAndNowPlayingText checks.
        bind.putExtra(AudioService.EXTRA_PLAYER_TYPE, 3);
        // onBind is called on the created service directly, and the binder is unwrapped as a bound
        // screen would get it.
        service = (AudioService) ((ServiceBinder) controller(bind).get().onBind(bind)).getService();
        service.setPlaylist(playlist);
        service.refreshPlaylist();
        service.setPlayOnLoad(false);
    }

    // what the system does: a service the manifest declares is created once and gets each intent
    private ServiceController<? extends Service> controller(Intent intent) {
        // Fails when the intent does not resolve against the manifest, so an undeclared action or
        // component stops the test here instead of being delivered anyway.
        assertNotNull("not in the manifest: " + intent, app.getPackageManager().resolveService(intent, 0));
        // An intent without a component maps to the null key and is built as an AudioService.
        Class<?> type = intent.getComponent() == null ? null : classOf(intent.getComponent().getClassName());
        ServiceController<? extends Service> controller = services.get(type);
        if (controller == null) {
            // Only SoundboardService gets its own class; every other type is built as
            // AudioService.
            controller = type == SoundboardService.class ? Robolectric.buildService(SoundboardService.class, intent)
                    : Robolectric.buildService(AudioService.class, intent);
            services.put(type, controller.create());
        }
        return controller;
    }

    // startService as the screens call it, then the system's delivery and the given time
    private void send(String action, AudioService target, Integer index, long millis) {
        // The intent is addressed to the target's own class, so the same helper drives
        // AudioService and SoundboardService.
        Intent intent = new Intent(action, null, app, target.getClass());
        // A null index leaves EXTRA_TRACK_INDEX out, as the pause, next, previous and stop sends
        // do.
        if (index != null) {
            intent.putExtra(AudioService.EXTRA_TRACK_INDEX, index.intValue());
        }
        app.startService(intent);
        Intent next;
        while ((next = shadowOf(app).getNextStartedService()) != null) {
            controller(next).withIntent(next).startCommand(0, ++startId);
        }
        // Advances the virtual clock; with 0, only work that is already due runs.
        idle(millis);
    }

    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * State names from every state broadcast received, in order.
     */
    private List<String> states() {
        List<String> states = new ArrayList<String>();
        for (Intent intent : received) {
            if (AudioService.BROADCAST_STATE_CHANGED.equals(intent.getAction())) {
                states.add(intent.getStringExtra(AudioService.EXTRA_STATE));
            }
        }
        return states;
    }

    /**
     * The latest broadcast with this action, or null.
     */
    private Intent last(String action) {
        Intent found = null;
        for (Intent intent : received) {
            if (action.equals(intent.getAction())) {
                found = intent;
            }
        }
        return found;
    }

    private Notification notification(int id) {
        // Returns null when no notification with that id is shown.
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
    }

    /**
     * Names the current data source by comparing it with the two remote URIs; anything else, such
     * as the folder track's file, counts as asset.
     */
    private String playingUri() {
        ShadowMediaPlayer player = shadowOf(service.player.mediaPlayer);
        return player.getDataSource().equals(DataSource.toDataSource(STREAM)) ? STREAM
                : player.getDataSource().equals(DataSource.toDataSource(FILE)) ? FILE : "asset";
    }

    @Test
    public void playPreparesThenPlaysWithNotificationAndNowPlayingText() {
        // Index 1 (FILE) with no idle: the player is still preparing, yet the now-playing text and
        // the state have already been broadcast.
        send(service.getPlayAction(), service, 1, 0);
        assertEquals(PlaybackState.Preparing, service.getState());
        assertEquals("File", last(AudioService.BROADCAST_NOW_PLAYING_TEXT_CHANGED)
                .getStringExtra(AudioService.EXTRA_NOW_PLAYING_TEXT));
        assertEquals(3, last(AudioService.BROADCAST_STATE_CHANGED).getIntExtra(AudioService.EXTRA_PLAYER_TYPE, 0));
        // 600 ms is past the 500 ms preparation.
        idle(600);
        assertEquals(PlaybackState.Playing, service.getState());
        assertEquals(List.of("Preparing", "Playing"), states());
        assertTrue(shadowOf(service.player.mediaPlayer).isReallyPlaying());
        // isStreaming holds for this remote file track and fails for the asset below.
        assertTrue(service.isStreaming());
        assertEquals(PlaybackState.Playing, playlist.getPlayerState());
        // The notification text is the track title followed by " (playing)".
        assertEquals("File (playing)", notification(service.getNotificationId()).extras
                .getCharSequence(Notification.EXTRA_TEXT).toString());
        // the position is reported while playing
        idle(3000);
        int position = last(AudioService.BROADCAST_POSITION_CHANGED).getIntExtra(AudioService.EXTRA_SEEK_POSITION, -1);
        // The bound is 1000 ms below the 3000 ms that passed, so the last report need not fall at
        // the very end.
        assertTrue("position " + position, position >= 2000);

        // an asset of the playlist's folder (the "chimes" folder track expands to its files)
        send(service.getPlayAction(), service, 2, 600);
        assertEquals(PlaybackState.Playing, service.getState());
        assertEquals("chime_68622", service.getNowPlayingText());
        assertEquals("asset", playingUri());
        assertFalse(service.isStreaming());
    }

    @Test
    public void pauseResumeNextPreviousStop() {
        send(service.getPlayAction(), service, 0, 600);
        idle(2000);
        // Pausing removes the playing notification and freezes getPosition, as the 2000 ms idle
        // that follows shows.
        send(service.getPauseAction(), service, null, 1000);
        assertEquals(PlaybackState.Paused, service.getState());
        assertTrue(service.isPaused());
        assertNull(notification(service.getNotificationId()));
        int paused = service.getPosition();
        idle(2000);
        assertEquals(paused, service.getPosition());
        // the play button sends the current index: the paused track resumes where it was
        send(service.getPlayAction(), service, playlist.getCurrentIndex(), 100);
        assertEquals(PlaybackState.Playing, service.getState());
        assertTrue(service.getPosition() >= paused);
        // Next and previous carry no index and move from the playlist's current index.
        send(service.getNextAction(), service, null, 600);
        assertEquals(1, playlist.getCurrentIndex());
        assertEquals(FILE, playingUri());
        send(service.getPreviousAction(), service, null, 600);
        assertEquals(0, playlist.getCurrentIndex());
        assertEquals(STREAM, playingUri());
        assertEquals(PlaybackState.Playing, service.getState());
        // Stop with no idle: the state is Stopped at once, the current track is cleared and
        // getPosition reports -1.
        send(service.getStopAction(), service, null, 0);
        assertEquals(PlaybackState.Stopped, service.getState());
        assertEquals("Stopped", states().get(states().size() - 1));
        assertFalse(service.hasCurrentTrack());
        assertNull(service.getCurrentItem());
        assertEquals(-1, service.getPosition());
        assertNull(notification(service.getNotificationId()));
    }

    @Test
    public void boundCalls() {
        // Autoplay starts enabled and is off after an explicit play.
        assertTrue(service.isAutoPlayEnabled());
        assertFalse(service.isAutoPlayForced());
        send(service.getPlayAction(), service, 1, 600);
        assertFalse(service.isAutoPlayEnabled());
        assertTrue(service.hasCurrentTrack());
        assertTrue(service.isPlaying());
        assertTrue(AudioItem.isSame(playlist.getItem(1), service.getCurrentItem()));
        idle(3000);
        assertTrue(service.getPosition() >= 3000);
        // go to start
        service.rewind();
        // idle(0) runs the seek's posted work, after which the position must be back under 100 ms.
        idle(0);
        assertTrue(service.getPosition() < 100);
        // a reloaded playlist handed over takes the player's state
        Playlist reloaded = new PlaylistExpander(app).setAssetFolder(FOLDER)
                .setTracks(app, new String[] { STREAM }, new String[] { "Stream" }, new String[] { "" },
                        new String[] { "stream" }).build();
        // The one-track reload, once refreshed, carries the service's Playing state and counts as
        // the same playlist the service now holds; repeat mode set on the service then lands in
        // it.
        service.setPlaylist(reloaded);
        service.refreshPlaylist();
        assertEquals(PlaybackState.Playing, reloaded.getPlayerState());
        assertTrue(reloaded.isSamePlaylist(service.getPlaylist()));
        service.setRepeatMode(RepeatMode.ALL_TRACKS);
        assertEquals(RepeatMode.ALL_TRACKS, reloaded.getRepeatMode());
    }

    @Test
    public void failingSourceReportsErrorAndStops() {
        // Index 3 (BROKEN) throws when its source is set, so even with no idle the states have
        // already gone Preparing, then Stopped.
        send(service.getPlayAction(), service, 3, 0);
        assertEquals(PlaybackState.Stopped, service.getState());
        assertEquals(List.of("Preparing", "Stopped"), states());
        Intent error = last(AudioService.BROADCAST_ERROR);
        // The message is "Cannot play " plus the track title, and the error notification, under
        // its own id, shows the same text.
        assertEquals("Cannot play Broken", error.getStringExtra(AudioService.EXTRA_ERROR_MESSAGE));
        // the ERROR comes after the Stopped state, so a screen's title line keeps the message
        assertTrue(received.indexOf(error) > received.indexOf(last(AudioService.BROADCAST_STATE_CHANGED)));
        assertEquals("Cannot play Broken", notification(service.getErrorNotificationId()).extras
                .getCharSequence(Notification.EXTRA_TEXT).toString());

        // a source that opens but fails while preparing
        received.clear();
        send(service.getPlayAction(), service, 0, 0);
        // The stream's source opens, so the error is raised by hand while it prepares; idling past
        // the preparation must not start it playing.
        shadowOf(service.player.mediaPlayer).invokeErrorListener(1, -1004);
        idle(600);
        assertEquals(List.of("Preparing", "Stopped"), states());
        assertEquals("Cannot play Stream", last(AudioService.BROADCAST_ERROR)
                .getStringExtra(AudioService.EXTRA_ERROR_MESSAGE));
    }

    @Test
    public void endOfTrackAdvancesByRepeatMode() {
        Playlist two = new PlaylistExpander(app).setAssetFolder(FOLDER)
                .setTracks(app, new String[] { STREAM, FILE }, new String[] { "Stream", "File" },
                        new String[] { "", "" }, new String[] { "stream", "file" })
                .setPlaylistMode(PlaylistMode.SEQUENTIAL).setRepeatMode(RepeatMode.OFF).build();
        // Set without refreshPlaylist, unlike the playlist in setUp.
        service.setPlaylist(two);
        // OFF: the next track, then a stop after the last one
        send(service.getPlayAction(), service, 0, 600);
        // Each idle of LENGTH + 600 covers a whole track plus the next one's preparation. After
        // the first, track 1 plays. After the second, nothing follows the last track under OFF, so
        // the service stops.
        idle(LENGTH + 600);
        assertEquals(1, two.getCurrentIndex());
        assertEquals(FILE, playingUri());
        assertEquals(PlaybackState.Playing, service.getState());
        idle(LENGTH + 600);
        assertEquals(PlaybackState.Stopped, service.getState());
        // ALL_TRACKS: from the last track back to the first
        service.setRepeatMode(RepeatMode.ALL_TRACKS);
        // With ALL_TRACKS, playing index 1 (the last) wraps to index 0 when it ends.
        send(service.getPlayAction(), service, 1, 600);
        idle(LENGTH + 600);
        assertEquals(0, two.getCurrentIndex());
        assertEquals(STREAM, playingUri());
        assertEquals(PlaybackState.Playing, service.getState());
        // ONE_TRACK: the same track again
        service.setRepeatMode(RepeatMode.ONE_TRACK);
        idle(LENGTH + 600);
        assertEquals(0, two.getCurrentIndex());
        assertEquals(STREAM, playingUri());
        assertEquals(PlaybackState.Playing, service.getState());
    }

    @Test
    public void soundboardPlayRestartsAPlayingSound() {
        // The soundboard takes its sound from the intent's data URI and is playing after 600 ms;
        // its notification shows the URI itself.
        Intent url = new Intent("com.mivorio.dev410805.app377024.soundboard.action.URL", Uri.parse(FILE), app,
                SoundboardService.class);
        app.startService(url);
        Intent next = shadowOf(app).getNextStartedService();
        SoundboardService soundboard = (SoundboardService) controller(next).withIntent(next)
                .startCommand(0, ++startId).get();
        idle(600);
        assertEquals(PlaybackState.Playing, soundboard.getState());
        assertEquals(FILE + " (playing)", notification(soundboard.getNotificationId()).extras
                .getCharSequence(Notification.EXTRA_TEXT).toString());
        idle(4000);
        assertTrue(soundboard.getPosition() >= 4000);
        // Play while already playing starts the sound over from the beginning.
        send(soundboard.getPlayAction(), soundboard, null, 0);
        assertEquals(PlaybackState.Playing, soundboard.getState());
        assertTrue("restarted at " + soundboard.getPosition(), soundboard.getPosition() < 100);
        send(soundboard.getPauseAction(), soundboard, null, 0);
        assertEquals(PlaybackState.Paused, soundboard.getState());
    }
}

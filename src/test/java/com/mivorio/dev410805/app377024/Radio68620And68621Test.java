/*
 * Runs the same screen checks against Radio68620 and Radio68621, with the screen number as the one
 * parameter, through the inherited harness that opens the screen, moves its clock and reads its
 * private fields. Each test covers one job: the first open and the reload of the saved playlist,
 * the playback buttons and mode boxes, a single progress chain across redraws, the track info
 * dialogs, sharing, and state kept across recreation and restart. managerActions records what the
 * playlist manager was asked to do, and audio holds the running AudioService. screen is reassigned
 * after each recreate so that later lookups reach the live activity. A few private fields and
 * methods are named differently on the two screens, so those are chosen by id.
 */
package com.mivorio.dev410805.app377024;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.os.Message;
import android.os.MessageQueue;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.MenuBuilder;

import java.io.File;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

/**
 * The jobs of the playlist screens Radio68620 and Radio68621, each opened from its
 * dashboard button, with the real AudioService and playlist manager and the radio server stand-in.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class Radio68620And68621Test extends ScreenHarness {

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        // Each entry is a bare screen number; the name template puts it into each test's display
        // name.
        return Arrays.asList(new Object[] { "68620" }, new Object[] { "68621" });
    }

    private final String id;

    public Radio68620And68621Test(String id) {
        // The activity name is built from the number. Radio68622And68623Test passes true as the
        // second argument where this class passes false.
        super("Radio" + id, false);
        this.id = id;
    }

    private int visibility(int viewId) {
        return screen.findViewById(viewId).getVisibility();
    }

    private String row(int position) {
        // The adapter holds AudioItem objects, which the cast relies on; the row is identified by
        // its title.
        return ((AudioItem) list().getAdapter().getItem(position)).getTitle();
    }

    /**
     * Samples the visibility of the current-time view four times, one advance of 500 apart, and
     * returns the distinct values. While paused the set should hold both VISIBLE and INVISIBLE;
     * while playing it should hold VISIBLE alone.
     */
    private Set<Integer> timeVisibilityOverTwoSeconds() throws Exception {
        Set<Integer> seen = new HashSet<Integer>();
        for (int i = 0; i < 4; i++) {
            advance(500);
            seen.add(visibility(R.id.time_current));
        }
        return seen;
    }

    private AlertDialog trackInfo(int position) throws Exception {
        // The condition holds once the latest dialog is no longer a ProgressDialog, so the wait
        // ends only after the lookup's progress dialog has been replaced by the info dialog.
        return trackInfo(position, () -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
    }

    // Robolectric's showDialog prepares a managed dialog only when it creates it, so a closed
    // dialog 2 is dropped for the next lookup to fill a new one
    private void closed(AlertDialog dialog) throws Exception {
        // Lets queued main-thread work run before checking, so the dismissal has taken effect.
        advance(0);
        assertFalse(dialog.isShowing());
        // The screen's own showingTrackInfo flag must also be cleared, not only the dialog hidden.
        assertEquals(Boolean.FALSE, field("showingTrackInfo"));
        screen.removeDialog(2);
    }

    @Test
    public void job1_opensWithTitleBackgroundAndExpandedPlaylistThenLoadsItFromItsFile() throws Exception {
        assertEquals("Radio " + id, screen.getSupportActionBar().getTitle());
        assertNotNull(((ImageView) screen.findViewById(R.id.background_image)).getDrawable());
        View view = list().getAdapter().getView(0, null, list());
        assertEquals("Radio " + id + " One", ((TextView) view.findViewById(R.id.title)).getText().toString());
        assertEquals("First live stream of Radio " + id,
                ((TextView) view.findViewById(R.id.description)).getText().toString());
        assertEquals("chime_" + id, row(2)); // the folder entry became its asset
        // On a first open the manager is asked to LOAD and then to EXPAND, and the expanded
        // playlist is written to the app's files directory. The second open below asks for LOAD
        // without EXPAND, so the saved file is reused.
        assertEquals(Arrays.asList("LOAD", "EXPAND"), managerActions);
        assertTrue(new File(app.getFilesDir(), "Radio" + id + "_playlist.json").exists());

        // Tearing the activity fully down and clearing the record makes the next open start again
        // from the saved file.
        controller.pause().stop().destroy();
        managerActions.clear();
        open();
        assertTrue(managerActions.toString(), managerActions.contains("LOAD"));
        assertFalse(managerActions.toString(), managerActions.contains("EXPAND"));

        // refresh expands anew, with the spinner in the action bar until the manager is done
        MenuBuilder menu = optionsMenu(screen);
        // Share is not in the options menu; it is offered per item from the long-press menu, entry
        // 4.
        assertNull(menu.findItem(R.id.share));
        select(menu, R.id.refresh);
        // While the manager expands, the refresh item carries an action view, the spinner, and
        // waitFor polls until it is taken off.
        assertNotNull(menu.findItem(R.id.refresh).getActionView());
        waitFor("expanded", () -> menu.findItem(R.id.refresh).getActionView() == null);
        assertTrue(managerActions.toString(), managerActions.contains("EXPAND"));
        // The expanded list has four entries; the later tests use positions 0 to 3 of it.
        assertEquals(4, list().getAdapter().getCount());

        // the manager's error broadcast: only ERROR_EXPANDING takes the spinner down
        String error = PKG + "Radio" + id + ".PlaylistManager.broadcast.ERROR";
        String status = PKG + "PlaylistManager.extra.STATUS";
        // A new refresh puts the spinner back up, so the effect of each broadcast can be seen.
        screen.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(R.id.refresh));
        app.sendBroadcast(new Intent(error).putExtra(status, "CANCELLED_EXPANDING"));
        // The receiver runs on the main looper, so the looper is idled before the action view is
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        // CANCELLED_EXPANDING leaves the spinner up; the next broadcast, ERROR_EXPANDING, takes it
        // down.
        assertNotNull(menu.findItem(R.id.refresh).getActionView());
        app.sendBroadcast(new Intent(error).putExtra(status, "ERROR_EXPANDING"));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(menu.findItem(R.id.refresh).getActionView());
    }

    @Test
    public void job2_tapPlaysPauseBlinksStopResetsPrevNextAndModeBoxes() throws Exception {
        // Tapping row 0 starts playback. The play and pause views already swap while the service
        // is still Preparing.
        list().performItemClick(null, 0, 0);
        waitFor("preparing", () -> audio.get().getState() == PlaybackState.Preparing);
        assertEquals(View.GONE, visibility(R.id.play));
        assertEquals(View.VISIBLE, visibility(R.id.pause));
        assertEquals(audio.get().getNowPlayingText(), text(R.id.track_title));
        assertTrue(text(R.id.track_title), text(R.id.track_title).contains(row(0)));
        // After 600 the service is Playing; 2500 more shows as 0:02.
        advance(600);
        assertEquals(PlaybackState.Playing, audio.get().getState());
        advance(2500);
        assertEquals("0:02", text(R.id.time_current));

        click(R.id.pause);
        assertEquals(PlaybackState.Paused, audio.get().getState());
        assertEquals(View.VISIBLE, visibility(R.id.play));
        assertEquals(View.GONE, visibility(R.id.pause));
        Set<Integer> seen = timeVisibilityOverTwoSeconds();
        assertTrue("the time blinks while paused", seen.contains(View.INVISIBLE) && seen.contains(View.VISIBLE));

        click(R.id.play);
        advance(600);
        assertEquals(PlaybackState.Playing, audio.get().getState());
        assertEquals("the time stays while playing", new HashSet<Integer>(Arrays.asList(View.VISIBLE)),
                timeVisibilityOverTwoSeconds());

        // Stop resets the time to 0:00 and replaces the title with the no_track string.
        click(R.id.stop);
        assertEquals(PlaybackState.Stopped, audio.get().getState());
        assertEquals("0:00", text(R.id.time_current));
        assertEquals(screen.getString(R.string.no_track), text(R.id.track_title));

        // after the stop the seek bar runs with the time
        playRow(0);
        advance(1500);
        assertTrue(((SeekBar) screen.findViewById(R.id.seekbar)).getProgress() > 0);
        // next and prev move the service between rows 0 and 1 in list order, since the playlist is
        // still SEQUENTIAL here.
        click(R.id.next);
        advance(600);
        assertEquals(row(1), audio.get().getCurrentItem().getTitle());
        click(R.id.prev);
        advance(600);
        assertEquals(row(0), audio.get().getCurrentItem().getTitle());

        // Each tap on the shuffle box flips between SHUFFLE and SEQUENTIAL with a toast. The
        // repeat box cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each step with its own
        // toast.
        click(R.id.indicator_shuffle_box);
        assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertEquals(PlaylistMode.SHUFFLE, audio.get().getPlaylist().getPlaylistMode());
        click(R.id.indicator_shuffle_box);
        assertEquals(screen.getString(R.string.audio_shuffle_is_off), ShadowToast.getTextOfLatestToast());
        assertEquals(PlaylistMode.SEQUENTIAL, audio.get().getPlaylist().getPlaylistMode());
        click(R.id.indicator_repeat_box);
        assertEquals(screen.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        assertEquals(RepeatMode.ONE_TRACK, audio.get().getPlaylist().getRepeatMode());
        click(R.id.indicator_repeat_box);
        assertEquals(screen.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());
        assertEquals(RepeatMode.ALL_TRACKS, audio.get().getPlaylist().getRepeatMode());
        click(R.id.indicator_repeat_box);
        assertEquals(screen.getString(R.string.repeat_is_off), ShadowToast.getTextOfLatestToast());
        assertEquals(RepeatMode.OFF, audio.get().getPlaylist().getRepeatMode());
    }

    // the 1 s progress runnables waiting in the main queue
    private int progressChains() throws Exception {
        // The runnable is kept in progressUpdater on Radio68620 and in positionUpdater on
        // Radio68621.
        Runnable progress = (Runnable) field(id.equals("68620") ? "progressUpdater" : "positionUpdater");
        // Walks the main looper's MessageQueue by reflection, from its private head mMessages
        // along each Message's next link, counting the messages whose callback is that exact
        // runnable.
        java.lang.reflect.Field head = MessageQueue.class.getDeclaredField("mMessages");
        java.lang.reflect.Field next = Message.class.getDeclaredField("next");
        head.setAccessible(true);
        next.setAccessible(true);
        int count = 0;
        for (Message m = (Message) head.get(Looper.getMainLooper().getQueue()); m != null; m = (Message) next.get(m)) {
            count += m.getCallback() == progress ? 1 : 0;
        }
        return count;
    }

    @Test
    public void job2_eachRedrawWhilePlayingKeepsOneProgressChain() throws Exception {
        playRow(0);
        // what each reconnect, playlist load and state broadcast does: redraw the now-playing views
        java.lang.reflect.Method redraw = screen.getClass().getDeclaredMethod(
                id.equals("68620") ? "updateNowPlaying" : "refreshPlaybackUi");
        for (int i = 0; i < 3; i++) {
            redraw.invoke(screen);
        }
        // Three redraws in a row must still leave one chain queued, not three, and there is still
        // one after three seconds of ticks.
        assertEquals(1, progressChains());
        advance(3000);
        assertEquals(1, progressChains());
    }

    @Test
    public void job3_trackInfoShowsStreamStatusAssetAndFileTagsAndFailure() throws Exception {
        // Long-pressing row 0 offers exactly menu entries 4 and 6; job4 uses entry 4 to share.
        assertEquals(new HashSet<Integer>(Arrays.asList(4, 6)), longPress(0).keySet());

        AlertDialog dialog = trackInfo(0);
        // A stream's title is followed by a blank line. The status must report the server online
        // with listener counts and a 128 kbps bitrate; the (?s) flag lets the middle part span
        // lines.
        assertTrue(shown(dialog, R.id.title_text), shown(dialog, R.id.title_text).startsWith(row(0) + "\n\n"));
        String status = shown(dialog, R.id.shoutcast_text);
        assertTrue(status, status.matches("(?s)Server is online\nListeners: \\d+ \\(\\d+ unique\\)\n.*Bitrate: 128 kbps"));
        assertEquals("First live stream of Radio " + id, shown(dialog, R.id.description_text));
        // A stream item shows no artist.
        assertNull(shown(dialog, R.id.artist_text));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        closed(dialog);

        // Row 2, the asset, has no server status but still shows its description.
        dialog = trackInfo(2);
        assertEquals("chime_" + id, shown(dialog, R.id.title_text));
        assertNull(shown(dialog, R.id.shoutcast_text));
        assertEquals("Short chimes kept with the app", shown(dialog, R.id.description_text));
        dialog.cancel();
        closed(dialog);

        // Row 3 is a file on the server. Its artist and year are registered in the metadata shadow
        // under its uri before the lookup; album is not registered, so it shows nothing.
        String file = "http://127.0.0.1:8765/files/radio" + id + "_4.wav";
        ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tone Artist");
        ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_YEAR, "2001");
        dialog = trackInfo(3);
        assertEquals("Tone Artist", shown(dialog, R.id.artist_text));
        assertEquals("2001", shown(dialog, R.id.year_text));
        assertNull(shown(dialog, R.id.album_text));
        assertEquals("A short tone file from the server", shown(dialog, R.id.description_text));
        dialog.cancel();
        closed(dialog);

        // a lookup with no item to look up ends in a toast
        screen.showDialog(3);
        advance(0);
        assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void job4_shareSendsTheListeningToTextOfTheItem() throws Exception {
        // Long-press entry 4 on row 0 starts an ACTION_SEND whose plain text is "Listening to",
        // then the item's title, then its stream uri.
        screen.onContextItemSelected(longPress(0).get(4));
        Intent send = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertEquals("Listening to Radio " + id + " One http://127.0.0.1:8765/stream/radio" + id + "_1",
                send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void job6_rotationAndComingBackKeepPositionDialogPlaybackAndPlaylist() throws Exception {
        // With row 1 playing and the info dialog for row 2 open, the recreated screen must show
        // the dialog again with the asset's title while the service keeps playing.
        playRow(1);
        trackInfo(2);
        controller.recreate();
        screen = controller.get();
        // The recreated screen must take the service's own Playlist object, compared by identity.
        waitFor("reconnected", () -> field("playlist") != null && field("playlist") == audio.get().getPlaylist());
        assertEquals(4, list().getAdapter().getCount());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("chime_" + id, shown(dialog, R.id.title_text));
        assertEquals(audio.get().getNowPlayingText(), text(R.id.track_title));
        assertEquals(PlaybackState.Playing, audio.get().getState());
        assertEquals(View.VISIBLE, visibility(R.id.pause));

        // leaving and coming back: the list position and the service's playlist and title
        controller.pause().stop();
        // Stopping the screen saves the list position as listIndex in its preferences.
        assertTrue(screen.getPreferences(0).contains("listIndex"));
        // Sending the service its next action while the screen is away moves playback from row 1
        // to row 2. On coming back the screen must show what the service now plays, not what it
        // showed before.
        app.startService(new Intent(audio.get().getNextAction(), null, app, AudioService.class));
        controller.restart().start().resume();
        waitFor("rebound", () -> row(2).equals(audio.get().getCurrentItem().getTitle()));
        advance(600);
        assertEquals(audio.get().getNowPlayingText(), text(R.id.track_title));
        // The screen shares the service's playlist instance instead of holding a copy.
        assertSame(audio.get().getPlaylist(), field("playlist"));
    }
}

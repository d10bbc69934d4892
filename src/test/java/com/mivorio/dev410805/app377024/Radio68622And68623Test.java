/*
 * Runs the screen checks for Radio68622 and Radio68623, with the full activity name as the
 * parameter and true as the harness flag. Besides the open, playback, track info, share and
 * recreation jobs, it checks two cases. In one, an info lookup for a failing stream is remembered
 * and not fetched a second time. In the other, a fresh start takes the service off a stopped
 * playlist from elsewhere, while a recreation does not. Tests reopen the screen between dialog
 * lookups, read private fields through the harness and set the private playlist field by
 * reflection; where field names differ between the two screens, they are chosen by name.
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
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.MenuBuilder;

import java.io.File;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

/**
 * The jobs of the playlist screens Radio68622 and Radio68623, each opened from its dashboard button,
 * with the real AudioService and playlist manager and the radio server stand-in.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class Radio68622And68623Test extends ScreenHarness {

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        // These are full activity names; the screen number used in titles and uris is
        // name.substring(5), the part after "Radio".
        return Arrays.asList(new Object[] { "Radio68622" }, new Object[] { "Radio68623" });
    }

    private final String name;

    public Radio68622And68623Test(String name) {
        super(name, true);
        this.name = name;
    }

    // Robolectric prepares a managed dialog only when it creates it, so each lookup gets a new screen
    private void reopen() throws Exception {
        // Destroying the screen fully before open gives a new activity, so its first showDialog
        // creates, and therefore prepares, the dialog afresh.
        controller.pause().stop().destroy();
        open();
    }

    private AlertDialog trackInfo(int position) throws Exception {
        // The wait here also requires the latest dialog to be showing, not only to be something
        // other than the ProgressDialog.
        return trackInfo(position, () -> ShadowDialog.getLatestDialog().isShowing()
                && !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
    }

    private String title(int row) {
        // Row titles come from each screen's string array, so the checks follow the resources
        // rather than a built name.
        return screen.getResources().getStringArray(name.equals("Radio68622") ? R.array.Radio68622_track_titles
                : R.array.Radio68623_track_titles)[row];
    }

    @Test
    public void opensWithTitleBackgroundAndExpandedPlaylistThenLoadsItFromItsFile() throws Exception {
        // For Radio68622 the expected title is "Radio 68622": the number is joined to "Radio "
        // with a space.
        assertEquals("Radio " + name.substring(5), screen.getSupportActionBar().getTitle());
        assertNotNull(((ImageView) screen.findViewById(R.id.background_image)).getDrawable());
        View row = list().getAdapter().getView(0, null, list());
        assertEquals(title(0), ((TextView) row.findViewById(R.id.title)).getText().toString());
        assertEquals("First live stream of Radio " + name.substring(5),
                ((TextView) row.findViewById(R.id.description)).getText().toString());
        // the folder entry became its chime asset
        assertEquals("chime_" + name.substring(5), ((AudioItem) list().getAdapter().getItem(2)).getTitle());
        // A first open asks the manager to LOAD and then EXPAND, and saves the result to
        // <name>_playlist.json; the reopen below must LOAD only.
        assertEquals(Arrays.asList("LOAD", "EXPAND"), managerActions);
        File saved = new File(app.getFilesDir(), name + "_playlist.json");
        assertTrue(saved.exists());

        controller.pause().stop().destroy();
        managerActions.clear();
        open();
        assertTrue(managerActions.toString(), managerActions.contains("LOAD"));
        assertFalse(managerActions.toString(), managerActions.contains("EXPAND"));

        // refresh expands anew, with the spinner in the action bar until the manager is done
        MenuBuilder menu = optionsMenu(screen);
        assertNull(menu.findItem(R.id.share));
        select(menu, R.id.refresh);
        assertNotNull(menu.findItem(R.id.refresh).getActionView());
        // The refresh spinner stays in the action bar until the manager finishes expanding, which
        // leaves four rows.
        waitFor("expanded", () -> menu.findItem(R.id.refresh).getActionView() == null);
        assertTrue(managerActions.toString(), managerActions.contains("EXPAND"));
        assertEquals(4, list().getAdapter().getCount());
    }

    @Test
    public void tapPlaysPauseBlinksStopResetsPrevNextAndModeBoxes() throws Exception {
        // The views are fetched once, and every later visibility check goes through these two
        // references.
        View play = screen.findViewById(R.id.play);
        View pause = screen.findViewById(R.id.pause);
        list().performItemClick(null, 0, 0);
        // Play and pause swap while the service is still Preparing, and the title shows row 0's
        // array title.
        waitFor("preparing", () -> audio.get().getState() == PlaybackState.Preparing);
        assertEquals(View.GONE, play.getVisibility());
        assertEquals(View.VISIBLE, pause.getVisibility());
        assertEquals(title(0), text(R.id.track_title));
        assertEquals(audio.get().getNowPlayingText(), text(R.id.track_title));
        advance(600);
        assertEquals(PlaybackState.Playing, audio.get().getState());
        advance(2500);
        assertEquals("0:02", text(R.id.time_current));

        click(R.id.pause);
        assertEquals(PlaybackState.Paused, audio.get().getState());
        assertEquals(View.VISIBLE, play.getVisibility());
        assertEquals(View.GONE, pause.getVisibility());
        Set<Integer> seen = new HashSet<Integer>();
        // Four samples, one advance of 500 apart, collect the visibilities the time view takes
        // while paused; both INVISIBLE and VISIBLE must appear.
        for (int i = 0; i < 4; i++) {
            advance(500);
            seen.add(screen.findViewById(R.id.time_current).getVisibility());
        }
        assertTrue("the time blinks while paused", seen.contains(View.INVISIBLE) && seen.contains(View.VISIBLE));

        click(R.id.play);
        advance(600);
        assertEquals(PlaybackState.Playing, audio.get().getState());
        seen.clear();
        for (int i = 0; i < 4; i++) {
            advance(500);
            seen.add(screen.findViewById(R.id.time_current).getVisibility());
        }
        // While playing, the sampled set must be exactly VISIBLE.
        assertEquals("the time stays while playing", Collections.singleton(View.VISIBLE), seen);

        click(R.id.stop);
        assertEquals(PlaybackState.Stopped, audio.get().getState());
        assertEquals("0:00", text(R.id.time_current));
        assertEquals(screen.getString(R.string.no_track), text(R.id.track_title));

        playRow(0);
        advance(1500);
        // After the stop, a new play moves the seek bar along with the time.
        assertTrue("the seek bar runs", ((SeekBar) screen.findViewById(R.id.seekbar)).getProgress() > 0);
        click(R.id.next);
        advance(600);
        // next and prev step between rows 0 and 1 in list order.
        assertEquals(title(1), audio.get().getCurrentItem().getTitle());
        click(R.id.prev);
        advance(600);
        assertEquals(title(0), audio.get().getCurrentItem().getTitle());

        // The two boxes are used in turn, so each box must keep its own mode when the other one
        // changes.
        click(R.id.indicator_shuffle_box);
        assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertEquals(PlaylistMode.SHUFFLE, audio.get().getPlaylist().getPlaylistMode());
        click(R.id.indicator_repeat_box);
        assertEquals(screen.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        assertEquals(RepeatMode.ONE_TRACK, audio.get().getPlaylist().getRepeatMode());
        // a second tap turns shuffle off; repeat goes on to all tracks, then off
        click(R.id.indicator_shuffle_box);
        assertEquals(screen.getString(R.string.audio_shuffle_is_off), ShadowToast.getTextOfLatestToast());
        assertEquals(PlaylistMode.SEQUENTIAL, audio.get().getPlaylist().getPlaylistMode());
        click(R.id.indicator_repeat_box);
        assertEquals(RepeatMode.ALL_TRACKS, audio.get().getPlaylist().getRepeatMode());
        click(R.id.indicator_repeat_box);
        assertEquals(screen.getString(R.string.repeat_is_off), ShadowToast.getTextOfLatestToast());
        assertEquals(RepeatMode.OFF, audio.get().getPlaylist().getRepeatMode());
    }

    @Test
    public void trackInfoShowsStreamStatusAssetAndFileTagsAndFailures() throws Exception {
        Map<Integer, MenuItem> entries = longPress(0);
        assertEquals(new HashSet<Integer>(Arrays.asList(4, 6)), entries.keySet());

        AlertDialog dialog = trackInfo(0);
        assertTrue(shown(dialog, R.id.title_text), shown(dialog, R.id.title_text).startsWith(title(0) + "\n\n"));
        String status = shown(dialog, R.id.shoutcast_text);
        // The status is checked only by its start and end, so the listener counts between them can
        // be any text.
        assertTrue(status, status.startsWith("Server is online\nListeners: "));
        assertTrue(status, status.endsWith("Bitrate: 128 kbps"));
        assertEquals("First live stream of Radio " + name.substring(5), shown(dialog, R.id.description_text));
        assertNull(shown(dialog, R.id.artist_text));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Queued work runs first, then both the dialog and the showingTrackInfo flag must report
        // closed.
        advance(0);
        assertFalse(dialog.isShowing());
        assertEquals(Boolean.FALSE, field("showingTrackInfo"));

        // A new screen is opened for each lookup so that the managed dialog is prepared again.
        reopen();
        dialog = trackInfo(2);
        assertEquals("chime_" + name.substring(5), shown(dialog, R.id.title_text));
        assertNull(shown(dialog, R.id.shoutcast_text));
        dialog.cancel();
        advance(0);
        assertEquals(Boolean.FALSE, field("showingTrackInfo"));

        // The metadata is registered under row 3's file uri before reopening, so the new screen's
        // lookup reads the artist and year. Album is not set and shows nothing.
        String file = "http://127.0.0.1:8765/files/radio" + name.substring(5) + "_4.wav";
        ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tone Artist");
        ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_YEAR, "2001");
        reopen();
        dialog = trackInfo(3);
        assertEquals("Tone Artist", shown(dialog, R.id.artist_text));
        assertEquals("2001", shown(dialog, R.id.year_text));
        assertNull(shown(dialog, R.id.album_text));
        dialog.cancel();

        // a lookup with no item to look up ends in a toast
        screen.showDialog(3);
        advance(0);
        assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aFailingStreamShowsItsItemAloneAndIsNotAskedForAgain() throws Exception {
        // A uri under the server's error path for this screen; the lookup gets no status for it.
        String bad = "http://127.0.0.1:8765/error/radio" + name.substring(5);
        // A one-item stream playlist in the screen's own folder. It is written over the private
        // playlist field by reflection, so row 0 becomes the failing stream.
        Playlist playlist = new PlaylistExpander(app).setAssetFolder(((Playlist) field("playlist")).getFolder())
                .setTracks(app, new String[] { bad }, new String[] { "Broken" }, new String[] { "Gone" },
                        new String[] { "stream" }).build();
        java.lang.reflect.Field f = screen.getClass().getDeclaredField("playlist");
        f.setAccessible(true);
        f.set(screen, playlist);
        // The lookup task field, the field holding the failing uri and the pending item field have
        // different names on the two screens.
        String task = name.equals("Radio68622") ? "trackInfoLoadTask" : "pendingInfoTask";

        screen.onContextItemSelected(longPress(0).get(6));
        // Entry 6 starts the track info lookup, and the task field is set while it runs.
        assertNotNull(field(task));
        waitFor("track info", () -> ShadowDialog.getLatestDialog().isShowing()
                && !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Without a status, the dialog shows the item on its own: its title without the status
        // block, and its description.
        assertEquals("Broken", shown(dialog, R.id.title_text));
        assertNull(shown(dialog, R.id.shoutcast_text));
        assertEquals("Gone", shown(dialog, R.id.description_text));
        // The failing uri is kept in the screen's field for the last bad page.
        assertEquals(bad, field(name.equals("Radio68622") ? "lastBad7Html" : "lastHtml"));
        dialog.dismiss();

        // the known-bad page is not fetched again: the empty result comes at once
        screen.onContextItemSelected(longPress(0).get(6));
        // No lookup task is created the second time. After queued work the same dialog object is
        // showing again and the pending item is cleared.
        assertNull(field(task));
        advance(0);
        assertTrue(dialog.isShowing());
        assertNull(field(name.equals("Radio68622") ? "pendingTrackInfoItem" : "pendingInfoItem"));
    }

    @Test
    public void shareSendsTheListeningToTextOfTheItem() throws Exception {
        screen.onContextItemSelected(longPress(0).get(4));
        Intent send = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        // The shared text uses row 0's title from the string array, followed by its stream uri.
        assertEquals("Listening to " + title(0) + " http://127.0.0.1:8765/stream/radio" + name.substring(5) + "_1",
                send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void freshStartTakesOverAStoppedServiceLeftOnAnotherPlaylist() throws Exception {
        controller.pause().stop().destroy();
        // With the screen destroyed, the service is given a stopped one-stream playlist in another
        // folder before the screen opens.
        Playlist other = new PlaylistExpander(app).setAssetFolder("Other")
                .setTracks(app, new String[] { "http://127.0.0.1:8765/stream/other" }, new String[] { "Other" },
                        new String[] { "" }, new String[] { "stream" }).build();
        audio.get().setPlaylist(other);
        open();
        // A fresh open finds the service on a different playlist, replaces it with its own and
        // starts row 0, which reaches Preparing.
        waitFor("first track", () -> audio.get().getState() == PlaybackState.Preparing);
        assertEquals(title(0), audio.get().getCurrentItem().getTitle());
        assertSame(field("playlist"), audio.get().getPlaylist());

        // not on a recreation: the service stays stopped on the other playlist
        advance(600);
        // Playback is stopped and the other playlist is put back before the recreation.
        click(R.id.stop);
        audio.get().setPlaylist(other);
        controller.recreate();
        screen = controller.get();
        // The adapter can still be null right after recreate, so the wait checks for it before
        // counting the rows.
        waitFor("playlist shown", () -> list().getAdapter() != null && list().getAdapter().getCount() == 4);
        advance(600);
        // After a recreation the service stays Stopped and keeps the same other-playlist object.
        assertEquals(PlaybackState.Stopped, audio.get().getState());
        assertSame(other, audio.get().getPlaylist());
    }

    @Test
    public void rotationAndComingBackKeepDialogPlaybackAndPlaylist() throws Exception {
        // Row 1 plays while the info dialog for row 2 is open, then the screen is recreated.
        playRow(1);
        trackInfo(2);
        controller.recreate();
        screen = controller.get();
        waitFor("reconnected", () -> audio.get().getPlaylist() != null && field("playlist") == audio.get().getPlaylist());
        assertEquals(4, list().getAdapter().getCount());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("chime_" + name.substring(5), shown(dialog, R.id.title_text));
        // The recreated screen shows row 1's array title as the track title.
        assertEquals(title(1), text(R.id.track_title));
        assertEquals(PlaybackState.Playing, audio.get().getState());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());

        // leaving and coming back: the title is written anew from the service
        controller.pause().stop();
        // The next action moves the service from row 1 to row 2, the asset, so the wait ends once
        // the current item is an asset.
        app.startService(new Intent(audio.get().getNextAction(), null, app, AudioService.class));
        controller.restart().start().resume();
        waitFor("rebound", () -> audio.get().getCurrentItem().isAsset());
        advance(600);
        // After rebinding, the title is taken anew from the service, and the screen holds the
        // service's own playlist object.
        assertEquals(audio.get().getNowPlayingText(), text(R.id.track_title));
        assertSame(audio.get().getPlaylist(), field("playlist"));
    }
}

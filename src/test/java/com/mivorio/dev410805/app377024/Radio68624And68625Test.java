/*
 * Runs the same Robolectric tests against two playlist screens, one run per screen name. The
 * constructor fixes the screen and the action prefix of its playlist manager's intents. setUp
 * creates a real AudioService and registers its binder, so the screen's bind reaches that
 * instance. open() taps the dashboard button and builds the activity from the intent it started.
 * run() and await() then act as the system: they hand each queued service start to a controller
 * kept per class, idle the main looper, and record every delivered action for later assertions.
 */
package com.mivorio.dev410805.app377024;

import static com.mivorio.dev410805.app377024.ScreenHarness.classOf;
import static com.mivorio.dev410805.app377024.ScreenHarness.optionsMenu;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.android.internal.view.menu.MenuBuilder;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowToast;

/**
 * The jobs of the Radio68624 and Radio68625 screens, each test run once per
 * screen: the screen is opened from its dashboard button, and the services it starts (its
 * playlist manager, AudioService) are created and given its intents as the system would; the
 * streams and status pages come from the radio server stand-in.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class Radio68624And68625Test {

    /**
     * Each row becomes one constructor call, and the name pattern puts the screen name into each
     * test's display name.
     */
    @Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        return Arrays.asList(new Object[] { "Radio68624" }, new Object[] { "Radio68625" });
    }

    private final String screen;
    /**
     * managerActions strips this prefix, so an action ending in
     * "Radio68624.PlaylistManager.action.LOAD" is compared as plain "LOAD".
     */
    private final String prefix;
    private Application app;
    private ServiceController<AudioService> audio;
    /**
     * One controller per started service class other than AudioService, kept across run() calls so
     * later intents reach the same instance.
     */
    private final Map<String, ServiceController<? extends Service>> managers =
            new HashMap<String, ServiceController<? extends Service>>();
    /**
     * Every delivered action in delivery order, AudioService's included; await prints it when it
     * times out.
     */
    private final List<String> delivered = new ArrayList<String>();
    /**
     * Incremented before each delivery, so the first startCommand gets id 1 and no two share an
     * id.
     */
    private int startId;
    /**
     * Set by open() and replaced on each call, so the helpers below always act on the latest
     * activity.
     */
    private ActivityController<? extends Activity> controller;

    public Radio68624And68625Test(String screen) {
        this.screen = screen;
        this.prefix = "com.mivorio.dev410805.app377024." + screen + ".PlaylistManager.action.";
    }

    @Before
    public void setUp() {
        // The radio server must be running before the screen asks for streams or status pages.
        stubs.RadioServerStub.ensureStarted();
        app = RuntimeEnvironment.getApplication();
        // Robolectric's MediaInfo takes a duration and a preparation delay: every source here is
        // ten minutes long and is prepared after 200 ms of looper time.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(600000, 200));
        // Created before any screen exists and shared by both the bind and the started intents, so
        // audio.get() is the player the screen drives.
        audio = Robolectric.buildService(AudioService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                audio.get().onBind(null));
    }

    // ---- the host's part ----

    // The dashboard's button for this screen, and the activity it starts.
    private Activity open() {
        ActivityController<Dashboard_000> dashboard = Robolectric.buildActivity(Dashboard_000.class).setup();
        // The dashboard's position for a screen is its index in the class-name array; that index
        // is passed as both position and id.
        int position = Arrays.asList(dashboard.get().getResources().getStringArray(R.array.activity_000_classes))
                .indexOf("com.mivorio.dev410805.app377024." + screen);
        assertTrue(position >= 0);
        dashboard.get().onItemClick(null, null, position, position);
        Intent started = shadowOf(dashboard.get()).getNextStartedActivity();
        // Fails when the started intent names an activity the manifest does not declare.
        assertNotNull(app.getPackageManager().resolveActivity(started, 0));
        // Built from the started intent so the activity receives what the dashboard sent; setup()
        // takes it through create, start and resume.
        controller = Robolectric.buildActivity(classOf(started.getComponent().getClassName()).asSubclass(Activity.class),
                started).setup();
        return controller.get();
    }

    // Started services get their intents; the main looper and the background threads run.
    private void run(long millis) {
        // Because the loop is do-while, run(0) still makes exactly one pass.
        long end = System.currentTimeMillis() + millis;
        do {
            Intent next;
            // Starts issued by a startCommand join the same queue and are delivered in this pass
            // too.
            while ((next = shadowOf(app).getNextStartedService()) != null) {
                assertNotNull("not in the manifest: " + next, app.getPackageManager().resolveService(next, 0));
                delivered.add(next.getAction());
                String type = next.getComponent().getClassName();
                // AudioService intents go to the instance bound in setUp; any other class gets its
                // own controller.
                ServiceController<? extends Service> target = type.equals(AudioService.class.getName()) ? audio
                        : managers.get(type);
                if (target == null) {
                    // On a class's first intent, create() runs before startCommand, as the system
                    // does.
                    target = Robolectric.buildService(classOf(type).asSubclass(Service.class)).create();
                    managers.put(type, target);
                }
                target.withIntent(next).startCommand(0, ++startId);
            }
            // Each pass runs the messages due within 20 ms of looper time, then sleeps 2 ms of
            // wall time so background threads can progress.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            sleep(2);
        } while (System.currentTimeMillis() < end);
    }

    private void await(String what, Callable<Boolean> condition) throws Exception {
        // Wall-clock limit of 15 seconds; the condition is checked first, so one that already
        // holds returns without a pass.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.call()) {
            assertTrue("timed out waiting for " + what + "; delivered " + delivered, System.currentTimeMillis() < end);
            run(0);
        }
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // An interrupt fails the test instead of being lost.
            throw new AssertionError(e);
        }
    }

    // ---- the screen ----

    private Activity screen() {
        return controller.get();
    }

    private Object field(String name) throws Exception {
        // getDeclaredField sees only fields declared on the activity's own class, not on its
        // superclasses.
        java.lang.reflect.Field f = screen().getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(screen());
    }

    private ListView list() {
        return (ListView) screen().findViewById(android.R.id.list);
    }

    private String text(int id) {
        return ((TextView) screen().findViewById(id)).getText().toString();
    }

    private boolean shown(int id) {
        // INVISIBLE and GONE both count as not shown.
        return screen().findViewById(id).getVisibility() == View.VISIBLE;
    }

    // A screen with its playlist expanded and the service bound.
    private Activity ready() throws Exception {
        open();
        // Five rows means the expanded playlist has reached the list; audioService turns non-null
        // once the bind connects.
        await("the playlist", () -> list().getAdapter() != null && list().getAdapter().getCount() == 5);
        await("the service", () -> field("audioService") != null);
        return screen();
    }

    private AudioItem row(int position) {
        return (AudioItem) list().getAdapter().getItem(position);
    }

    private void tap(int position) {
        // A real row view from the adapter is passed so the click listener receives a view rather
        // than null.
        list().performItemClick(list().getAdapter().getView(position, null, list()), position, position);
    }

    // The long-press menu the screen builds for a row, and the entry with that title chosen.
    private void longPress(int position, String entry) {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen());
        // The context menu is built directly, as a long press would build it, with the row's
        // position in the menu info.
        screen().onCreateContextMenu(menu, list(), new AdapterView.AdapterContextMenuInfo(null, position, position));
        // Each row's menu must carry that row's title as its header.
        assertEquals(row(position).getTitle(), menu.getHeaderTitle().toString());
        for (int i = 0; i < menu.size(); i++) {
            if (entry.equals(menu.getItem(i).getTitle().toString())) {
                screen().onContextItemSelected(menu.getItem(i));
                return;
            }
        }
        throw new AssertionError("no entry " + entry);
    }

    // An item of the options menu chosen.
    private boolean option(int id) {
        // Returns the screen's own result, which is true when it handled the item.
        return screen().onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, optionsMenu(screen()).findItem(id));
    }

    private List<String> managerActions() {
        List<String> actions = new ArrayList<String>();
        for (String action : delivered) {
            // Filters by prefix, so AudioService actions drop out and the manager's actions keep
            // their delivery order.
            if (action.startsWith(prefix)) {
                actions.add(action.substring(prefix.length()));
            }
        }
        return actions;
    }

    // Android prepares a managed dialog each time it is shown; Robolectric's showDialog does so only
    // when it creates it, so this is the host's part for a dialog shown again.
    private void prepareAgain(int id) throws Exception {
        // Reached by reflection because onPrepareDialog is protected; the latest dialog is taken
        // to be the one being shown again.
        java.lang.reflect.Method prepare = Activity.class.getDeclaredMethod("onPrepareDialog", int.class, Dialog.class);
        prepare.setAccessible(true);
        prepare.invoke(screen(), id, dialog());
    }

    private Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    private boolean trackInfoShowing() {
        // ProgressDialog is a subclass of AlertDialog, so it is excluded to tell the finished info
        // dialog from the lookup spinner.
        return dialog() instanceof AlertDialog && !(dialog() instanceof ProgressDialog) && dialog().isShowing();
    }

    private String dialogText(int id) {
        return ScreenHarness.shown(dialog(), id);
    }

    // ---- one test per job ----

    @Test
    public void opensFromItsButtonExpandsThenLoadsItsPlaylist() throws Exception {
        ready();
        // The dashboard's class and title arrays run in parallel, so the screen's index in one
        // picks its title in the other.
        int index = Arrays.asList(app.getResources().getStringArray(R.array.activity_000_classes))
                .indexOf(screen().getClass().getName());
        assertEquals(app.getResources().getStringArray(R.array.activity_000_titles)[index],
                ((com.actionbarsherlock.app.SherlockListActivity) screen()).getSupportActionBar().getTitle());
        assertNotNull(((android.widget.ImageView) screen().findViewById(R.id.background_image)).getDrawable());
        // first time: LOAD finds no file, so the arrays are expanded and saved
        await("the saved file", () -> app.getFileStreamPath(screen + "_playlist.json").exists());
        assertEquals(Arrays.asList("LOAD", "EXPAND"), managerActions().subList(0, 2));
        View first = list().getAdapter().getView(0, null, list());
        // "Radio68624" becomes "Radio 68624", giving the title "Radio 68624 Stream One".
        assertEquals(screen.replace("Radio", "Radio ") + " Stream One", ((TextView) first.findViewById(R.id.title)).getText());
        assertEquals("First live stream of " + screen.replace("Radio", "Radio "),
                ((TextView) first.findViewById(R.id.description)).getText());
        // the folder entry became the asset of its chimes folder
        assertTrue(row(4).isAsset());
        // For Radio68624 the asset's title is "radio68624_chime".
        assertEquals(screen.toLowerCase() + "_chime", row(4).getTitle());

        // next time it comes from the file
        controller.pause().stop().destroy();
        // Delivers what the teardown started before the list is cleared, so managerActions counts
        // only from the second opening.
        run(0);
        delivered.clear();
        open();
        await("the loaded playlist", () -> list().getAdapter() != null && list().getAdapter().getCount() == 5);
        assertEquals("LOAD", managerActions().get(0));
        assertFalse(managerActions().contains("EXPAND"));

        // refresh expands it anew, with the spinner in the action bar meanwhile
        await("the loaded playlist saved back", () -> managerActions().contains("SAVE"));
        run(200);
        delivered.clear();
        MenuBuilder menu = optionsMenu(screen());
        assertTrue(screen().onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(R.id.refresh)));
        // The refresh item carries an action view while the expansion runs; it goes back to null
        // once the list is reloaded.
        assertNotNull(menu.findItem(R.id.refresh).getActionView());
        await("the expanded playlist", () -> menu.findItem(R.id.refresh).getActionView() == null);
        assertEquals(Arrays.asList("EXPAND"), managerActions().subList(0, 1));
        assertEquals(5, list().getAdapter().getCount());
    }

    @Test
    public void tapPlaysThroughAudioServiceWithControls() throws Exception {
        ready();
        tap(1);
        await("playing", () -> audio.get().isPlaying());
        assertEquals(row(1).getUri(), audio.get().getCurrentItem().getUri());
        await("the pause button", () -> shown(R.id.pause) && !shown(R.id.play));
        assertEquals(row(1).getTitle(), text(R.id.track_title));
        run(2500);
        // The shown time is the assertion message, so a failure prints it.
        assertFalse(text(R.id.time_current), "0:00".equals(text(R.id.time_current)));

        // pause: the time blinks
        screen().findViewById(R.id.pause).performClick();
        await("paused", () -> audio.get().isPaused() && shown(R.id.play));
        boolean hidden = false;
        // Up to 20 passes of 100 ms each; it stops at the first pass that finds the time hidden.
        for (int i = 0; i < 20 && !hidden; i++) {
            run(100);
            hidden = screen().findViewById(R.id.time_current).getVisibility() == View.INVISIBLE;
        }
        assertTrue("the time did not blink", hidden);

        // next and previous go through the service while it is on this playlist
        screen().findViewById(R.id.play).performClick();
        await("playing again", () -> audio.get().isPlaying());
        screen().findViewById(R.id.next).performClick();
        await("the next track", () -> row(2).getTitle().equals(text(R.id.track_title)));
        screen().findViewById(R.id.prev).performClick();
        await("the previous track", () -> row(1).getTitle().equals(text(R.id.track_title)));

        // stop resets the time, and the title shows that no track is loaded
        screen().findViewById(R.id.stop).performClick();
        await("stopped", () -> audio.get().getState() == PlaybackState.Stopped && shown(R.id.play));
        assertEquals("0:00", text(R.id.time_current));
        assertEquals(app.getString(R.string.no_track), text(R.id.track_title));
        assertTrue(shown(R.id.time_current));

        // the shuffle and repeat boxes: each tap moves on from the playlist's current mode
        screen().findViewById(R.id.indicator_shuffle_box).performClick();
        assertEquals(app.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertEquals(PlaylistMode.SHUFFLE, ((Playlist) field("playlist")).getPlaylistMode());
        screen().findViewById(R.id.indicator_shuffle_box).performClick();
        assertEquals(app.getString(R.string.audio_shuffle_is_off), ShadowToast.getTextOfLatestToast());
        assertEquals(PlaylistMode.SEQUENTIAL, ((Playlist) field("playlist")).getPlaylistMode());
        screen().findViewById(R.id.indicator_repeat_box).performClick();
        assertEquals(app.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        assertEquals(RepeatMode.ONE_TRACK, ((Playlist) field("playlist")).getRepeatMode());
        // The repeat mode is also stored under REPEAT_MODE in the preferences named after
        // AudioActivity.
        assertEquals("ONE_TRACK", app.getSharedPreferences("com.mivorio.dev410805.app377024.AudioActivity",
                Context.MODE_PRIVATE).getString("REPEAT_MODE", null));
        screen().findViewById(R.id.indicator_repeat_box).performClick();
        assertEquals(app.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());
        assertEquals(RepeatMode.ALL_TRACKS, ((Playlist) field("playlist")).getRepeatMode());
        screen().findViewById(R.id.indicator_repeat_box).performClick();
        assertEquals(app.getString(R.string.repeat_is_off), ShadowToast.getTextOfLatestToast());
        assertEquals(RepeatMode.OFF, ((Playlist) field("playlist")).getRepeatMode());
    }

    @Test
    public void trackInfoShowsTheStatusPageOrTheItemAndItsFailures() throws Exception {
        ready();
        longPress(0, app.getString(R.string.audio_context_menu_track_info));
        // The lookup shows a progress dialog first; the info dialog replaces it once the status
        // page is read.
        assertTrue(dialog() instanceof ProgressDialog);
        await("the track info", this::trackInfoShowing);
        // The title line holds the row's title, then the platform line separator, then more text.
        assertTrue(dialogText(R.id.title_text), dialogText(R.id.title_text).startsWith(row(0).getTitle()
                + System.getProperty("line.separator")));
        String status = dialogText(R.id.shoutcast_text);
        assertTrue(status, status.startsWith(app.getString(R.string.metadata_status_online)));
        assertTrue(status, status.contains("Bitrate: 128 kbps"));
        assertEquals(row(0).getDescription(), dialogText(R.id.description_text));
        // Null here means the artist view is not visible.
        assertNull(dialogText(R.id.artist_text));
        // Once shown, the screen no longer holds the item it looked up.
        assertNull(field("pendingItem"));
        // OK closes it
        ((AlertDialog) dialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        run(0);
        assertFalse(dialog().isShowing());
        assertFalse((Boolean) field("showingTrackInfo"));

        // the asset: its title and description (a WAV has no tags)
        longPress(4, app.getString(R.string.audio_context_menu_track_info));
        await("the asset's info", this::trackInfoShowing);
        // Dialog 2 was created for the first row, so it is prepared again here to fill it with the
        // asset.
        prepareAgain(2);
        assertEquals(row(4).getTitle(), dialogText(R.id.title_text));
        assertEquals(row(4).getDescription(), dialogText(R.id.description_text));
        assertNull(dialogText(R.id.shoutcast_text));
        dialog().cancel();
        run(0);
        assertFalse((Boolean) field("showingTrackInfo"));

        // cancelling the lookup closes dialog 3 and forgets the lookup
        longPress(2, app.getString(R.string.audio_context_menu_track_info));
        Dialog progress = dialog();
        progress.cancel();
        run(0);
        assertNull(field("pendingTask"));
        assertNull(field("pendingItem"));
        assertFalse(progress.isShowing());

        // dialog 3 with nothing to look up: the failure toast
        screen().showDialog(3);
        run(0);
        assertEquals(app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareSendsTheItemsListeningToText() throws Exception {
        ready();
        longPress(1, app.getString(R.string.audio_context_menu_share));
        Intent send = shadowOf(screen()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        // The share text fills the listening_to string with the title, a space, then the URI.
        assertEquals(app.getString(R.string.listening_to, row(1).getTitle() + " " + row(1).getUri()),
                send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void optionsMenuItems() throws Exception {
        ready();
        MenuBuilder menu = optionsMenu(screen());
        for (int id : new int[] { R.id.stop, R.id.refresh, R.id.shuffle_mode_on, R.id.shuffle_mode_off,
                R.id.repeat_mode_off, R.id.repeat_mode_single, R.id.repeat_mode_all, R.id.goto_current_track,
                R.id.about }) {
            // The resource entry name is the assertion message, so a failure names the missing
            // item.
            assertNotNull(screen().getResources().getResourceEntryName(id), menu.findItem(id));
        }
        assertNull("share is kept off", menu.findItem(R.id.share));

        Playlist playlist = (Playlist) field("playlist");
        option(R.id.shuffle_mode_on);
        assertEquals(PlaylistMode.SHUFFLE, playlist.getPlaylistMode());
        option(R.id.shuffle_mode_off);
        assertEquals(PlaylistMode.SEQUENTIAL, playlist.getPlaylistMode());
        // Each row pairs a menu item with the repeat mode it must set, and each choice must be
        // reported as handled.
        for (Object[] repeat : new Object[][] { { R.id.repeat_mode_all, RepeatMode.ALL_TRACKS },
                { R.id.repeat_mode_single, RepeatMode.ONE_TRACK }, { R.id.repeat_mode_off, RepeatMode.OFF } }) {
            assertTrue(option((Integer) repeat[0]));
            assertEquals(repeat[1], playlist.getRepeatMode());
        }
        // With nothing played yet, going to the current track only shows a toast.
        assertTrue(option(R.id.goto_current_track));
        assertEquals(app.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());

        tap(0);
        await("playing", () -> audio.get().isPlaying());
        assertTrue(option(R.id.stop));
        await("stopped", () -> audio.get().getState() == PlaybackState.Stopped);

        assertTrue(option(R.id.about));
        run(0);
        assertTrue(dialog().isShowing());
        assertEquals(app.getString(R.string.about_message),
                ((TextView) dialog().findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void rotationAndComingBackKeepListDialogAndPlayback() throws Exception {
        ready();
        tap(3);
        await("playing", () -> audio.get().isPlaying() && shown(R.id.pause));
        longPress(0, app.getString(R.string.audio_context_menu_track_info));
        await("the track info", this::trackInfoShowing);
        String title = dialogText(R.id.title_text);
        Playlist before = (Playlist) field("playlist");

        // recreate() destroys the activity and builds a new one from its saved state, as a
        // rotation would.
        controller.recreate();
        run(500);
        await("the service again", () -> field("audioService") != null && shown(R.id.pause));
        // The info dialog and its title must survive the recreation.
        assertTrue(trackInfoShowing());
        assertEquals(title, dialogText(R.id.title_text));
        assertEquals(row(3).getTitle(), text(R.id.track_title));
        assertTrue((Boolean) field("showingTrackInfo"));
        // the service's playlist, the same one, is adopted on reconnect
        assertEquals(audio.get().getPlaylist(), field("playlist"));
        // The adopted playlist is a different object from the one held before, but it must
        // describe the same list.
        assertTrue(before.isSamePlaylist((Playlist) field("playlist")));
        assertEquals(3, ((Playlist) field("playlist")).getCurrentIndex());

        // leaving and coming back: stop and restart keep what is playing
        dialog().dismiss();
        controller.pause().stop();
        // Stopping the activity saves the playing row's index 3 as currentTrack in its own
        // preferences.
        assertEquals(3, screen().getPreferences(Context.MODE_PRIVATE).getInt("currentTrack", -1));
        // A restart, rather than a new activity, brings the same instance back; it must rebind and
        // find the track still playing.
        controller.restart().start().resume();
        await("the service again", () -> field("audioService") != null && shown(R.id.pause));
        assertTrue(audio.get().isPlaying());
        assertEquals(row(3).getTitle(), audio.get().getNowPlayingText());
    }
}

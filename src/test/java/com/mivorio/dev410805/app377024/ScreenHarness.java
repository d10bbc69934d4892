/*
 * Base class for screen tests: a subclass passes a screen name and whether audio START intents are
 * skipped, and inherits setUp. setUp creates AudioService, registers its binder and opens the
 * screen until its list shows four rows. waitFor and advance act as the system: each drains queued
 * service starts into controllers kept per class in running, records the last segment of playlist
 * manager actions, and runs the main looper. One inherited test covers the options menu the
 * screens share; the static helpers need no instance.
 */
package com.mivorio.dev410805.app377024;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockListActivity;
import com.android.internal.view.menu.ContextMenuBuilder;
import com.android.internal.view.menu.MenuBuilder;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowToast;

/**
 * The host's part the screen tests share: a playlist screen opened from its dashboard button, with the
 * real AudioService, its started services created once and given their intents as the system would, the
 * main looper run, and the screen's views, fields and menus. The static helpers serve the other tests too.
 */
abstract class ScreenHarness {

    /**
     * Prefix of screen class names and of the audio START action.
     */
    static final String PKG = "com.mivorio.dev410805.app377024.";
    private final String screenClass;
    private final boolean skipBindIntents;
    Application app;
    ServiceController<AudioService> audio;
    /**
     * Keyed by class name and seeded with AudioService, so its intents reach the instance whose
     * binder was registered.
     */
    private final Map<String, ServiceController<? extends Service>> running =
            new HashMap<String, ServiceController<? extends Service>>();
    /**
     * Only the text after the last dot is kept, so an action ending ".LOAD" is recorded as "LOAD".
     */
    final List<String> managerActions = new ArrayList<String>();
    private int startId;
    ActivityController<? extends SherlockListActivity> controller;
    SherlockListActivity screen;

    // screen: the activity's simple name; skipBindIntents: the audio START intents are binds, not starts
    ScreenHarness(String screen, boolean skipBindIntents) {
        this.screenClass = PKG + screen;
        this.skipBindIntents = skipBindIntents;
    }

    @Before
    public void setUp() throws Exception {
        stubs.RadioServerStub.ensureStarted();
        // Each source lasts 10000 ms and is prepared after 500 ms of looper time, which is why
        // playRow advances 600 ms.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(10000, 500));
        app = RuntimeEnvironment.getApplication();
        audio = Robolectric.buildService(AudioService.class).create();
        running.put(AudioService.class.getName(), audio);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                audio.get().onBind(null));
        // Opening here means every test starts with the screen shown and its list filled.
        open();
    }

    // the dashboard button, then the system starting the activity it asked for
    void open() throws Exception {
        Dashboard_000 dashboard = Robolectric.buildActivity(Dashboard_000.class).setup().get();
        // The grid position of a screen is its index in the dashboard's class-name array.
        int position = Arrays.asList(dashboard.getClassNamesArray(dashboard)).indexOf(screenClass);
        assertTrue(position >= 0);
        ((GridView) dashboard.findViewById(R.id.gridview)).performItemClick(null, position, position);
        // Read from the application's shadow, where the dashboard's start lands.
        Intent intent = shadowOf(app).getNextStartedActivity();
        controller = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
                .asSubclass(SherlockListActivity.class), intent).setup();
        screen = controller.get();
        waitFor("playlist shown", () -> list().getAdapter() != null && list().getAdapter().getCount() == 4);
    }

    // the system: each started service the manifest declares is created once and gets its intents
    private void deliverStartedServices() throws Exception {
        Intent next;
        while ((next = shadowOf(app).getNextStartedService()) != null) {
            String cls = next.getComponent().getClassName();
            // A skipped intent is neither checked against the manifest, recorded nor given a start
            // id.
            if (skipBindIntents && (PKG + "audio.action.START").equals(next.getAction())) {
                continue; // a bind intent, not a start
            }
            assertNotNull("not in the manifest: " + cls, app.getPackageManager().resolveService(next, 0));
            ServiceController<? extends Service> service = running.get(cls);
            if (service == null) {
                // Created with the intent on the class's first start; later intents reuse the same
                // controller.
                service = Robolectric.buildService(Class.forName(cls).asSubclass(Service.class), next).create();
                running.put(cls, service);
            }
            // Only services whose class name ends in "_PlaylistManager" are recorded.
            if (cls.endsWith("_PlaylistManager")) {
                managerActions.add(next.getAction().substring(next.getAction().lastIndexOf('.') + 1));
            }
            service.withIntent(next).startCommand(0, ++startId);
        }
    }

    void waitFor(String what, BooleanSupplier done) throws Exception {
        // Ten seconds of wall time; each try delivers starts and runs due looper tasks before
        // checking, then sleeps 20 ms for background threads.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            deliverStartedServices();
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
            assertTrue("timed out: " + what, System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    void advance(long millis) throws Exception {
        // One delivery pass, then the looper clock moves by millis, running any delayed tasks that
        // fall due in that span.
        deliverStartedServices();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    ListView list() {
        return screen.getListView();
    }

    String text(int viewId) {
        return ((TextView) screen.findViewById(viewId)).getText().toString();
    }

    Object field(String field) {
        try {
            java.lang.reflect.Field f = screen.getClass().getDeclaredField(field);
            f.setAccessible(true);
            return f.get(screen);
        } catch (ReflectiveOperationException e) {
            // Reflection failures fail the test, so callers need not declare them.
            throw new AssertionError(e);
        }
    }

    void click(int viewId) throws Exception {
        screen.findViewById(viewId).performClick();
        // advance(0) delivers the starts the click caused and runs the tasks already due.
        advance(0);
    }

    // the options menu as the window builds it
    static MenuBuilder optionsMenu(Activity screen) {
        MenuBuilder menu = new MenuBuilder(screen);
        // The screen must return true or there is no menu to test.
        assertTrue(screen.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu));
        return menu;
    }

    void select(MenuBuilder menu, int itemId) throws Exception {
        screen.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(itemId));
        advance(0);
    }

    // the screens' shared options menu, the same job on each screen
    @Test
    public void optionsMenuStopsShufflesRepeatsAndHasTheSharedItems() throws Exception {
        playRow(1);
        MenuBuilder menu = optionsMenu(screen);
        select(menu, R.id.stop);
        assertEquals(PlaybackState.Stopped, audio.get().getState());
        Playlist playlist = (Playlist) field("playlist");
        select(menu, R.id.shuffle_mode_on);
        assertEquals(PlaylistMode.SHUFFLE, playlist.getPlaylistMode());
        select(menu, R.id.shuffle_mode_off);
        assertEquals(PlaylistMode.SEQUENTIAL, playlist.getPlaylistMode());
        select(menu, R.id.repeat_mode_single);
        assertEquals(RepeatMode.ONE_TRACK, playlist.getRepeatMode());
        select(menu, R.id.repeat_mode_all);
        // This step is checked through the service's playlist; the others through the screen's
        // field.
        assertEquals(RepeatMode.ALL_TRACKS, audio.get().getPlaylist().getRepeatMode());
        select(menu, R.id.repeat_mode_off);
        assertEquals(RepeatMode.OFF, playlist.getRepeatMode());
        select(menu, R.id.goto_current_track);
        assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
        select(menu, R.id.about);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    // a long press on a row: the entries of its context menu by group
    Map<Integer, MenuItem> longPress(int position) {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        screen.onCreateContextMenu(menu, list(), new AdapterView.AdapterContextMenuInfo(null, position, position));
        Map<Integer, MenuItem> entries = new HashMap<Integer, MenuItem>();
        for (int i = 0; i < menu.size(); i++) {
            // Keyed by group id, so when two entries share a group only the later one is kept.
            entries.put(menu.getItem(i).getGroupId(), menu.getItem(i));
        }
        return entries;
    }

    void playRow(int position) throws Exception {
        // A null view is passed; only the position and id reach the screen.
        list().performItemClick(null, position, position);
        waitFor("preparing", () -> audio.get().getState() == PlaybackState.Preparing);
        // 600 ms passes the 500 ms preparation delay set in setUp, so the player must be playing
        // afterwards.
        advance(600);
        assertEquals(PlaybackState.Playing, audio.get().getState());
    }

    // long press, "Track info": dialog 3 while reading, then, once shown holds, dialog 2
    AlertDialog trackInfo(int position, BooleanSupplier shown) throws Exception {
        // The entry in group 6 is chosen.
        screen.onContextItemSelected(longPress(position).get(6));
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        waitFor("track info", shown);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(Boolean.TRUE, field("showingTrackInfo"));
        return dialog;
    }

    // the text of a dialog's view, null while it is not shown
    static String shown(Dialog dialog, int viewId) {
        TextView view = (TextView) dialog.findViewById(viewId);
        // The cast requires a TextView; INVISIBLE and GONE both give null.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    static Class<?> classOf(String name) {
        try {
            // ClassNotFoundException becomes an AssertionError, so callers such as lambdas need no
            // throws clause.
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    // what the system does: the service of that class is created once, then gets the intent
    @SuppressWarnings({ "unchecked", "rawtypes" })
    static void startCommand(Map<Class<?>, Service> services, Class<?> type, Intent intent, int startId) {
        // The map stands for the running services: one instance per class, created on first use
        // and reused after that.
        Service service = services.get(type);
        if (service == null) {
            service = (Service) Robolectric.buildService((Class) type).create().get();
            services.put(type, service);
        }
        // Called directly with flags 0, without a controller.
        service.onStartCommand(intent, 0, startId);
    }

    // the broadcasts of the filter's actions (category DEFAULT) collected into the list
    static void collect(Context context, IntentFilter filter, List<Intent> into) {
        // Adds the category to the caller's filter itself, so broadcasts must carry DEFAULT to
        // match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Every matching broadcast is appended in arrival order; the receiver stays registered on
        // the given context.
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                into.add(intent);
            }
        }, filter, Context.RECEIVER_NOT_EXPORTED);
    }
}

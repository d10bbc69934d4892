/*
 * Runs the same expand, save, load and cancel jobs against seven playlist manager services, each
 * with its own action and broadcast prefix from prefix. send checks that the manifest declares the
 * service and delivers the intent, and await polls received for that manager's reply while the
 * work goes on in real time. A manager's current playlist is read and set through static methods
 * called by reflection in slot, so tests seed it with shell before expanding and clear it before
 * loading.
 */
package com.mivorio.dev410805.app377024;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The seven playlist managers, started with their intents as the manifest declares them. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

	private static final String PKG = "com.mivorio.dev410805.app377024.";
	/**
	 * Extra keys are shared by all managers, unlike actions and broadcasts.
	 */
	private static final String EXTRA = PKG + "PlaylistManager.extra.";
	private static final String FOLDER = "Radio68620/radio_playlist_377024_410805_68620";
	private static final Class<?>[] MANAGERS = { Radio68620_PlaylistManager.class,
			Radio68621_PlaylistManager.class, Radio68622_PlaylistManager.class,
			Radio68623_PlaylistManager.class, Radio68624_PlaylistManager.class,
			Radio68625_PlaylistManager.class, Radio81099_PlaylistManager.class };

	private Application app;
	private final List<Intent> received = new ArrayList<Intent>();
	private final Map<Class<?>, Service> services = new HashMap<Class<?>, Service>();
	private int startId;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		IntentFilter filter = new IntentFilter();
		for (Class<?> manager : MANAGERS) {
			// Five broadcasts for each of the seven managers all go into one list; find tells the
			// managers apart by prefix.
			for (String b : new String[] { "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED",
					"PLAYLIST_SAVED", "ERROR" }) {
				filter.addAction(prefix(manager) + "broadcast." + b);
			}
		}
		ScreenHarness.collect(app, filter, received);
	}

	private static String prefix(Class<?> manager) {
		// For Radio68620_PlaylistManager the prefix is PKG plus "Radio68620.PlaylistManager.", so
		// its expand action ends in "Radio68620.PlaylistManager.action.EXPAND".
		return PKG + manager.getSimpleName().replace("_PlaylistManager", "") + ".PlaylistManager.";
	}

	// What the system does: the service named by the intent, found in the manifest, is created
	// once and gets the intent.
	private void send(Class<?> manager, String action, Intent extras) {
		app.startService(new Intent(prefix(manager) + "action." + action, null, app, manager).putExtras(extras));
		// Each send queues one intent, so the next started service is the one just sent.
		Intent started = shadowOf(app).getNextStartedService();
		assertNotNull("not in the manifest: " + manager, app.getPackageManager().resolveService(started, 0));
		ScreenHarness.startCommand(services, manager, started, ++startId);
	}

	/**
	 * Returns the first broadcast with this manager's action, or null.
	 */
	private Intent find(Class<?> manager, String broadcast) {
		for (Intent intent : received) {
			if ((prefix(manager) + "broadcast." + broadcast).equals(intent.getAction())) {
				return intent;
			}
		}
		return null;
	}

	private Intent await(Class<?> manager, String broadcast) throws Exception {
		// Ten seconds of real time; each pass idles the main looper so broadcasts from the
		// manager's work get delivered.
		long end = System.currentTimeMillis() + 10000;
		while (find(manager, broadcast) == null) {
			assertTrue("no " + broadcast + ", received " + received, System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(5);
		}
		return find(manager, broadcast);
	}

	/**
	 * A call with no arguments looks up the bare method, any other looks up one taking a Playlist;
	 * both are static, hence the null receiver. Callers cast a null Playlist so that args holds
	 * one null element instead of being null.
	 */
	private static Object slot(Class<?> manager, String method, Object... args) throws Exception {
		Method m = args.length == 0 ? manager.getDeclaredMethod(method)
				: manager.getDeclaredMethod(method, Playlist.class);
		m.setAccessible(true);
		return m.invoke(null, args);
	}

	private Playlist shell() {
		// Settings but no tracks; the expand extras supply the tracks.
		return new PlaylistExpander(app).setAssetFolder(FOLDER).setLoadMode(PlaylistLoadMode.AUTOMATIC)
				.setPlaylistMode(PlaylistMode.SHUFFLE).setRepeatMode(RepeatMode.OFF).setOwner("Owner").build();
	}

	private static Intent expandExtras(String filename) {
		// Every manager gets Radio68620's track arrays, so all seven expand the same four tracks;
		// SAVE_AFTER_EXPANDING makes the job end with PLAYLIST_SAVED.
		return new Intent().putExtra(EXTRA + "FILES_RES_ID", R.array.Radio68620_track_files)
				.putExtra(EXTRA + "TITLES_RES_ID", R.array.Radio68620_track_titles)
				.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Radio68620_track_descriptions)
				.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Radio68620_track_types)
				.putExtra(EXTRA + "FILENAME", filename).putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
	}

	private static Intent file(String filename) {
		return new Intent().putExtra(EXTRA + "FILENAME", filename);
	}

	@Test
	public void eachManagerExpandsSavesAndLoadsTheSamePlaylist() throws Exception {
		for (Class<?> m : MANAGERS) {
			String filename = m.getSimpleName() + ".json";
			slot(m, "setCurrentPlaylist", shell());
			send(m, "EXPAND", expandExtras(filename));
			// The test waits for PLAYLIST_SAVED and then reads PLAYLIST_EXPANDED with a plain
			// find.
			assertEquals(filename, await(m, "PLAYLIST_SAVED").getStringExtra(EXTRA + "FILENAME"));
			assertEquals(FOLDER, find(m, "PLAYLIST_EXPANDED").getStringExtra(EXTRA + "PLAYLIST_ID"));
			Playlist expanded = (Playlist) slot(m, "getCurrentPlaylist");
			// the "folder" track became the asset in that folder
			assertEquals(4, expanded.size());
			assertEquals("chimes/chime_68620.wav", expanded.getItem(2).getUri());
			assertTrue(expanded.getItem(2).isAsset());
			// Track types survive expansion: index 0 streams and index 3 is cacheable.
			assertTrue(expanded.getItem(0).getType().isStream());
			assertTrue(expanded.getItem(3).isCacheable());

			// With the slot cleared, the loaded playlist can only come from the file.
			slot(m, "setCurrentPlaylist", (Playlist) null);
			send(m, "LOAD", file(filename));
			assertEquals(filename, await(m, "PLAYLIST_LOADED").getStringExtra(EXTRA + "FILENAME"));
			Playlist loaded = (Playlist) slot(m, "getCurrentPlaylist");
			assertTrue(loaded.isSamePlaylist(expanded));
			assertEquals("Owner", loaded.getOwner());
			assertEquals(PlaylistMode.SHUFFLE, loaded.getPlaylistMode());
			assertEquals(expanded.size(), loaded.size());
			for (int i = 0; i < expanded.size(); i++) {
				AudioItem a = expanded.getItem(i), b = loaded.getItem(i);
				// Comparing one concatenation per item checks uri, title, description and type
				// name in a single assertion.
				assertEquals(a.getUri() + a.getTitle() + a.getDescription() + a.getTypeName(),
						b.getUri() + b.getTitle() + b.getDescription() + b.getTypeName());
			}
			assertNull(find(m, "ERROR"));
		}
	}

	private void write(String filename, String text) throws Exception {
		FileOutputStream out = app.openFileOutput(filename, Context.MODE_PRIVATE);
		out.write(text.getBytes("UTF-8"));
		out.close();
	}

	@Test
	public void loadReportsMissingStaleAndUnreadableFiles() throws Exception {
		Class<?> m = Radio68620_PlaylistManager.class;
		send(m, "LOAD", file("missing.json"));
		// A file that does not exist gives NOT_FOUND.
		assertEquals("NOT_FOUND", await(m, "PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));

		new PlaylistFile(shell()).save(app, "old.json");
		JSONObject json = new JSONObject(new String(java.nio.file.Files.readAllBytes(
				app.getFileStreamPath("old.json").toPath()), "UTF-8"));
		// Sets savedTimeMillis to two days ago (2 × 86400000 ms), which the default max age
		// rejects as STALE.
		json.put("savedTimeMillis", System.currentTimeMillis() - 2 * 86400000L);
		write("old.json", json.toString());
		received.clear();
		send(m, "LOAD", file("old.json"));
		assertEquals("STALE", await(m, "PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
		// a max age of 0 turns the age check off
		received.clear();
		send(m, "LOAD", file("old.json").putExtra(EXTRA + "MAX_AGE_MILLISECS", 0L));
		await(m, "PLAYLIST_LOADED");

		// a file that is not a playlist ends the load with ERROR_LOADING, in each shape of manager
		write("bad.json", "not a playlist");
		// Four of the managers, one for each shape; after the failed load, isLoading must be false
		// again, since the screens check it before they send a LOAD.
		for (Class<?> each : new Class<?>[] { m, Radio68622_PlaylistManager.class,
				Radio68624_PlaylistManager.class, Radio81099_PlaylistManager.class }) {
			received.clear();
			send(each, "LOAD", file("bad.json"));
			assertEquals("ERROR_LOADING", await(each, "PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
			assertFalse(each.getSimpleName(), isLoading(each));
		}
	}

	// the check the screens make before they send a LOAD
	private boolean isLoading(Class<?> manager) throws Exception {
		// Calls the first declared method whose name starts with isLoading, statically, with the
		// application context.
		for (Method m : manager.getDeclaredMethods()) {
			if (m.getName().startsWith("isLoading")) {
				m.setAccessible(true);
				return (Boolean) m.invoke(null, app);
			}
		}
		throw new AssertionError("no isLoading in " + manager);
	}

	@Test
	public void cancelStopsTheNextExpansionWithOneError() throws Exception {
		Class<?> m = Radio68622_PlaylistManager.class;
		slot(m, "setCurrentPlaylist", shell());
		// CANCEL goes out before EXPAND and stops that expansion: it reports one ERROR with
		// CANCELLED_EXPANDING, sends no PLAYLIST_EXPANDED and writes no cancelled.json, while the
		// SAVE after it still completes.
		send(m, "CANCEL", new Intent());
		send(m, "EXPAND", expandExtras("cancelled.json"));
		send(m, "SAVE", file("after.json"));
		// The test waits for the later SAVE as its sign that the expand sent before it was
		// handled.
		await(m, "PLAYLIST_SAVED");
		assertNull(find(m, "PLAYLIST_EXPANDED"));
		int errors = 0;
		for (Intent intent : received) {
			if (intent.getAction().endsWith("broadcast.ERROR")) {
				errors++;
				assertEquals("CANCELLED_EXPANDING", intent.getStringExtra(EXTRA + "STATUS"));
			}
		}
		assertEquals(1, errors);
		assertTrue(!app.getFileStreamPath("cancelled.json").exists());
	}
}

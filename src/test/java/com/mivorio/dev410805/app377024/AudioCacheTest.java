/*
 * Drives AudioCacheService and SetRingtoneService the way the system would. Each test starts
 * intents, and runUntil hands every started intent to its service by hand and pumps the main
 * looper until a wanted broadcast appears in received. The filter built in setUp decides which
 * broadcasts reach received, and find and await scan that list, so tests clear it before each step
 * whose reply they wait for. Service objects are kept in services by class, so one
 * AudioCacheService keeps its state across all downloads, deletes, saves and loads within a test,
 * and cache() reads that state directly.
 */
package com.mivorio.dev410805.app377024;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import stubs.RadioServerStub;

/** The cache and ringtone jobs, through the services started by their intents, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {

	private Application app;
	private String base;
	/**
	 * One service object per class, created for the first intent of that class and reused after,
	 * which is what lets cache() see the state left by earlier intents.
	 */
	private final Map<Class<?>, Service> services = new HashMap<Class<?>, Service>();
	/**
	 * Counts up from 1 so each delivered intent gets a new start id.
	 */
	private int startId;
	/**
	 * Matching broadcasts in arrival order; tests clear it before waiting on a new reply so an
	 * older broadcast with the same action and URI is not taken for it.
	 */
	private final List<Intent> received = new ArrayList<Intent>();

	@Before
	public void setUp() {
		// The server has to be running before baseUrl is read, and every URI in these tests is
		// built from base.
		RadioServerStub.ensureStarted();
		base = RadioServerStub.baseUrl();
		// External storage reports mounted before any service runs.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		app = RuntimeEnvironment.getApplication();
		IntentFilter filter = new IntentFilter();
		// Every cache and ringtone broadcast the tests look for; an action left out here never
		// reaches received, and its await fails after the 20 s deadline.
		for (String action : new String[] { AudioCacheService.BROADCAST_DOWNLOADING, AudioCacheService.BROADCAST_DOWNLOADED,
				AudioCacheService.BROADCAST_ALREADY_IN_CACHE, AudioCacheService.BROADCAST_ERROR,
				AudioCacheService.BROADCAST_DELETED, AudioCacheService.BROADCAST_SAVED, AudioCacheService.BROADCAST_LOADED,
				SetRingtoneService.BROADCAST_RINGTONE_SET, SetRingtoneService.BROADCAST_ERROR }) {
			filter.addAction(action);
		}
		ScreenHarness.collect(app, filter, received);
	}

	// what the system does here: each started service is created once and gets its intents
	private void runUntil(BooleanSupplier done) throws Exception {
		// Twenty seconds of real time; the failure message lists what did arrive, which shows
		// which broadcast never came.
		long end = System.currentTimeMillis() + 20000;
		while (!done.getAsBoolean()) {
			assertTrue("timed out, received " + received, System.currentTimeMillis() < end);
			Intent next;
			// Drains every intent queued since the last pass, each to the class named by its
			// component, before letting posted main-thread work run.
			while ((next = shadowOf(app).getNextStartedService()) != null) {
				Class<?> type = Class.forName(next.getComponent().getClassName());
				ScreenHarness.startCommand(services, type, next, ++startId);
			}
			// Runs posted main-thread work such as broadcast delivery; the short sleep lets work
			// that runs in real time move on between checks.
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
	}

	/**
	 * Returns the first broadcast with this action whose string extra equals value, or null; value
	 * must not be null.
	 */
	private Intent find(String action, String extra, String value) {
		for (Intent intent : received) {
			if (action.equals(intent.getAction()) && value.equals(intent.getStringExtra(extra))) {
				return intent;
			}
		}
		return null;
	}

	private Intent await(final String action, final String extra, final String value) throws Exception {
		// runUntil only reports that a match exists, so the match is looked up again to return it.
		runUntil(() -> find(action, extra, value) != null);
		return find(action, extra, value);
	}

	/**
	 * Every cache intent carries the source URI and the overwrite flag, delete included.
	 */
	private void start(String action, String uri, boolean overwrite) {
		Intent intent = new Intent(action, null, app, AudioCacheService.class);
		intent.putExtra(AudioCacheService.EXTRA_FROM_URI, uri);
		intent.putExtra(AudioCacheService.EXTRA_OVERWRITE, overwrite);
		app.startService(intent);
	}

	private AudioCacheService cache() {
		return (AudioCacheService) services.get(AudioCacheService.class);
	}

	private Intent download(String uri, boolean overwrite) throws Exception {
		// Cleared first so the DOWNLOADED broadcast returned, and the DOWNLOADING one the first
		// test looks for, belong to this request.
		received.clear();
		start(AudioCacheService.ACTION_DOWNLOAD, uri, overwrite);
		return await(AudioCacheService.BROADCAST_DOWNLOADED, AudioCacheService.EXTRA_FROM_URI, uri);
	}

	@Test
	public void downloadsOnceOverwritesOnRequestAndNamesTheFailedUri() throws Exception {
		String uri = base + "/files/cache_a.mp3";
		Intent done = download(uri, false);
		assertNotNull(find(AudioCacheService.BROADCAST_DOWNLOADING, AudioCacheService.EXTRA_FROM_URI, uri));
		File file = new File(done.getStringExtra(AudioCacheService.EXTRA_TO_PATH));
		long length = file.length();
		assertTrue(length > 0);
		// The broadcast path, the service's lookup and its ready flag must all agree once a
		// download has finished.
		assertEquals(file.getAbsolutePath(), cache().getPath(uri));
		assertTrue(cache().isReady(uri));
		assertTrue(cache().getItem(uri).isAutoplay());

		received.clear();
		// The same URI without overwrite must not download again: the service answers
		// ALREADY_IN_CACHE and reports READY.
		start(AudioCacheService.ACTION_DOWNLOAD, uri, false);
		await(AudioCacheService.BROADCAST_ALREADY_IN_CACHE, AudioCacheService.EXTRA_FROM_URI, uri);
		assertEquals(CacheState.READY, cache().getStatus(uri));

		// Cuts the cached file down to one byte so the overwrite can be seen: only a fresh
		// download brings the length back to its first value.
		FileOutputStream out = new FileOutputStream(file);
		out.write('x');
		out.close();
		download(uri, true);
		assertEquals(length, file.length());

		// Each of these URIs must end in the ERROR broadcast, which names the URI under EXTRA_FILE
		// rather than EXTRA_FROM_URI, and leave the item in the ERROR state.
		for (String bad : new String[] { base + "/error/cache_e.mp3", base + "/html/cache_h.mp3" }) {
			received.clear();
			start(AudioCacheService.ACTION_DOWNLOAD, bad, false);
			await(AudioCacheService.BROADCAST_ERROR, AudioCacheService.EXTRA_FILE, bad);
			assertEquals(CacheState.ERROR, cache().getStatus(bad));
		}
	}

	@Test
	public void deleteRemovesTheFile() throws Exception {
		String uri = base + "/files/cache_d.wav";
		File file = new File(download(uri, false).getStringExtra(AudioCacheService.EXTRA_TO_PATH));
		assertTrue(file.exists());
		start(AudioCacheService.ACTION_DELETE, uri, false);
		await(AudioCacheService.BROADCAST_DELETED, AudioCacheService.EXTRA_FROM_URI, uri);
		assertFalse(file.exists());
		// Deleting also clears the autoplay flag that the download set.
		assertFalse(cache().getItem(uri).isAutoplay());
	}

	@Test
	public void cancellingOneDownloadLetsTheQueuedOneFinish() throws Exception {
		// The test relies on this download not finishing by itself, so next stays QUEUED behind it
		// until it is cancelled.
		final String endless = base + "/stream/cache_s";
		String next = base + "/files/cache_b.mp3";
		start(AudioCacheService.ACTION_DOWNLOAD, endless, false);
		start(AudioCacheService.ACTION_DOWNLOAD, next, false);
		// cache() is null until the first intent has been delivered, hence the null check.
		runUntil(() -> cache() != null && cache().getStatus(endless) == CacheState.DOWNLOADING);
		assertEquals(CacheState.QUEUED, cache().getStatus(next));
		// Cancelled by a direct call on the service object, not through an intent.
		cache().cancelDownload(endless);
		await(AudioCacheService.BROADCAST_DOWNLOADED, AudioCacheService.EXTRA_FROM_URI, next);
		assertEquals(CacheState.CANCELLED, cache().getStatus(endless));
		download(base + "/files/cache_c.mp3", false); // queued behind the cancel request
		// The later download must not bring the cancelled item back out of CANCELLED.
		assertEquals(CacheState.CANCELLED, cache().getStatus(endless));
	}

	@Test
	public void mapIsSavedAndLoadedBackAndSwitchedPerFile() throws Exception {
		String uri = base + "/files/cache_m.mp3";
		download(uri, false);
		String path = cache().getPath(uri);
		// Saves the cache's entries under Test_cache.dat; switching to Other_cache.dat then loads
		// a file without this URI.
		Intent save = new Intent(AudioCacheService.ACTION_SAVE_CACHE, null, app, AudioCacheService.class);
		app.startService(save.putExtra(AudioCacheService.EXTRA_FILENAME, "Test_cache.dat"));
		await(AudioCacheService.BROADCAST_SAVED, AudioCacheService.EXTRA_FILENAME, "Test_cache.dat");

		cache().setCacheFile("Other_cache.dat");
		await(AudioCacheService.BROADCAST_LOADED, AudioCacheService.EXTRA_FILENAME, "Other_cache.dat");
		assertFalse(cache().isCached(uri));

		received.clear();
		// Loading the saved file restores the entry with the same path and autoplay flag, but in
		// the DOWNLOADED state rather than READY.
		Intent load = new Intent(AudioCacheService.ACTION_LOAD_CACHE, null, app, AudioCacheService.class);
		app.startService(load.putExtra(AudioCacheService.EXTRA_FILENAME, "Test_cache.dat"));
		await(AudioCacheService.BROADCAST_LOADED, AudioCacheService.EXTRA_FILENAME, "Test_cache.dat");
		assertEquals(CacheState.DOWNLOADED, cache().getStatus(uri));
		assertEquals(path, cache().getPath(uri));
		assertTrue(cache().getItem(uri).isAutoplay());
	}

	/**
	 * Sends one ringtone request and returns the first broadcast after it, success or error, since
	 * received was cleared just before.
	 */
	private Intent setSound(AudioItem item, int type) throws Exception {
		received.clear();
		Intent intent = new Intent(app, SetRingtoneService.class);
		intent.putExtra(SetRingtoneService.EXTRA_AUDIO_ITEM, item);
		intent.putExtra(SetRingtoneService.EXTRA_AUDIO_FOLDER, "Radio68620/radio_playlist_377024_410805_68620");
		intent.putExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, type);
		app.startService(intent);
		runUntil(() -> !received.isEmpty());
		return received.get(0);
	}

	@Test
	public void setsAPlaylistsRemoteFileAsEachSoundAndReportsAServerError() throws Exception {
		// The fourth entry of this track array is a remote URL; its bytes are fetched directly to
		// compare with what ends up in the media store.
		String uri = app.getResources().getStringArray(R.array.Radio68622_track_files)[3];
		InputStream served = new java.net.URL(uri).openStream();
		byte[] file = served.readAllBytes();
		served.close();
		// Each of the three sound types must get an entry under the external audio URI, become the
		// system default for that type, and hold exactly the served bytes.
		for (int type : new int[] { RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM }) {
			Intent set = setSound(new AudioItem(uri, "Radio 68622 Tone", "", "file"), type);
			assertEquals(SetRingtoneService.BROADCAST_RINGTONE_SET, set.getAction());
			Uri sound = Uri.parse(set.getStringExtra(SetRingtoneService.EXTRA_RINGTONE_URI));
			assertTrue(sound.toString().startsWith(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI.toString()));
			assertEquals(sound, RingtoneManager.getActualDefaultRingtoneUri(app, type));
			InputStream copy = app.getContentResolver().openInputStream(sound);
			assertArrayEquals(file, copy.readAllBytes());
			copy.close();
		}

		// A URI the server fails on must give the ERROR broadcast with the alarm wording of
		// unable_to_set_sound.
		Intent error = setSound(new AudioItem(base + "/error/radio68622_4.wav", "Error", "", "file"), RingtoneManager.TYPE_ALARM);
		assertEquals(SetRingtoneService.BROADCAST_ERROR, error.getAction());
		assertEquals(app.getString(R.string.unable_to_set_sound, app.getString(R.string.alarm_sound)),
				error.getStringExtra(SetRingtoneService.EXTRA_ERROR_MESSAGE));
	}
}

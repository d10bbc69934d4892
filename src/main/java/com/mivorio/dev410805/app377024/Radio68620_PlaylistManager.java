/*
 * Runs playlist work on a background queue, one request at a time: the intent's action selects
 * loading a saved playlist file, expanding the current playlist with tracks from string-array
 * resources, or saving the current playlist. The static currentPlaylist links these steps. A
 * successful load or expand replaces it, and expand and save read it, so something must set it
 * first. Each step records its progress with setStatus in a private preferences file that the
 * static isLoading, isExpanding and isSaving read from any context. Results go out as broadcasts
 * carrying a filename, playlist id or status name. Cancel requests bypass the queue in
 * onStartCommand and flag the running PlaylistFile or PlaylistExpander, which onHandleIntent
 * checks once the load or build returns.
 */
package com.mivorio.dev410805.app377024;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * onHandleIntent runs on the IntentService worker thread, while onStartCommand and onDestroy run
 * on the main thread, so the fields they share are volatile.
 */
public class Radio68620_PlaylistManager extends IntentService {

	// Actions handled by this service.
	public static final String ACTION_EXPAND =
			"com.mivorio.dev410805.app377024.Radio68620.PlaylistManager.action.EXPAND";
	public static final String ACTION_LOAD =
			"com.mivorio.dev410805.app377024.Radio68620.PlaylistManager.action.LOAD";
	public static final String ACTION_SAVE =
			"com.mivorio.dev410805.app377024.Radio68620.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL =
			"com.mivorio.dev410805.app377024.Radio68620.PlaylistManager.action.CANCEL";
	// Broadcasts sent when an operation finishes or fails.
	public static final String BROADCAST_PLAYLIST_LOADED =
			"com.mivorio.dev410805.app377024.Radio68620.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED =
			"com.mivorio.dev410805.app377024.Radio68620.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED =
			"com.mivorio.dev410805.app377024.Radio68620.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED =
			"com.mivorio.dev410805.app377024.Radio68620.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_ERROR =
			"com.mivorio.dev410805.app377024.Radio68620.PlaylistManager.broadcast.ERROR";
	/**
	 * Unlike the action and broadcast names, the extra keys have no Radio68620 segment, so they
	 * are the same strings as Radio68621's keys.
	 */
	public static final String EXTRA_FILENAME =
			"com.mivorio.dev410805.app377024.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID =
			"com.mivorio.dev410805.app377024.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS =
			"com.mivorio.dev410805.app377024.PlaylistManager.extra.STATUS";

	/**
	 * Read as a long. When it is absent, DEFAULT_MAX_AGE_MILLISECS applies, and zero or a negative
	 * value turns off the age check in loadPlaylist.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS =
			"com.mivorio.dev410805.app377024.PlaylistManager.extra.MAX_AGE_MILLISECS";
	/**
	 * Each resource id extra defaults to 0 when absent and is passed straight to
	 * Resources.getStringArray.
	 */
	public static final String EXTRA_FILES_RES_ID =
			"com.mivorio.dev410805.app377024.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID =
			"com.mivorio.dev410805.app377024.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID =
			"com.mivorio.dev410805.app377024.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID =
			"com.mivorio.dev410805.app377024.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/**
	 * Key in the STATUS_FILE preferences under which setStatus stores a PlaylistStatus constant
	 * name.
	 */
	public static final String STATUS = "STATUS";
	public static final String STATUS_FILE = "com.mivorio.dev410805.app377024.Radio68620.PlaylistManager";
	/**
	 * Takes effect only together with a non-empty filename extra.
	 */
	public static final String EXTRA_SAVE_AFTER_EXPANDING =
			"com.mivorio.dev410805.app377024.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	// The current playlist shared with the rest of the app.
	private static Playlist currentPlaylist;
	/**
	 * 60 * 60 * 24 * 1000 = 86,400,000 ms, which fits in an int and is widened to long by
	 * getLongExtra.
	 */
	public static final int DEFAULT_MAX_AGE_MILLISECS = 60 * 60 * 24 * 1000; // 1 day
	private volatile PlaylistExpander expander; // Other threads need to see when this is cancelled
	private volatile PlaylistFile playlistFile; // Other threads need to see when this is cancelled.
	/**
	 * Set only by a cancel request in onStartCommand. Nothing here sets it back to false, so it
	 * stays set for the rest of this service instance.
	 */
	private volatile boolean cancelled;
	// Last status, also stored in shared preferences.
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Radio68620_PlaylistManager() {
		super("Radio68620_PlaylistManager");
	}

	// Other activities can use this to access the expanded playlist.

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	// Loads a saved playlist; returns null if it is missing, stale or unreadable.
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		// Kept in a field rather than a local so onStartCommand and onDestroy can mark this load
		// cancelled from the main thread.
		playlistFile = new PlaylistFile();
		if (playlistFile != null)
		{
			try {
				// Taken before reading, so the time the read takes does not count toward the
				// file's age.
				long now = System.currentTimeMillis();

				// A FileNotFoundException from here means NOT_FOUND. Its catch must precede the
				// IOException one because it is a subclass, and Java rejects a subclass catch
				// placed after its superclass.
				playlistFile.load(this, filename);

				// A cancelled or failed load returns null; a failed one sets ERROR_LOADING. The
				// caller then reports either the cancel or NOT_LOADED.
				if (!playlistFile.isCancelled() &&
						!playlistFile.isFailed()) {
					long age = now - playlistFile.savedTimeMillis;
					// With the one-day default, a file saved 90,000,000 ms ago gives age
					// 90,000,000 > 86,400,000 and is STALE. A negative age, meaning a save time
					// after now, is also STALE, and the playlist stays null in both cases.
					if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
						setStatus(PlaylistStatus.STALE);
					}
					else {
						playlist = playlistFile.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH); // Checked freshness by reading from file
					}
				}
				else if (playlistFile.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException fnex) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException ioex) {
				ioex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		// Non-null only on the fresh path. Otherwise the status set above tells the caller why,
		// except after a cancelled load, which leaves status at LOADING.
		return playlist;
	}

	// Sets the playlist that is used by the rest of the application
	static void setCurrentPlaylist(Playlist playlist) {
		// Lets another component seed the playlist that ACTION_EXPAND and ACTION_SAVE read when no
		// load has succeeded.
		currentPlaylist = playlist;
	}

	/**
	 * Writes playlist to filename and reports SAVED with a PLAYLIST_SAVED broadcast. It reports
	 * ERROR_SAVING with an error broadcast when the playlist is null, the filename is null or
	 * empty, or the write throws an IOException.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// "".equals(filename) is false for null without throwing, so the null test after it is
		// what rejects a null filename.
		boolean filenameOk = !("".equals(filename)) && filename != null;
		if (playlist == null || !filenameOk) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		else {
			setStatus(PlaylistStatus.SAVING);
			// Replacing the field lets onDestroy see this write; since status is SAVING, onDestroy
			// leaves it to finish.
			playlistFile = new PlaylistFile(playlist);
			if (playlistFile != null) {
				try {
					playlistFile.save(this, filename);
					// SAVED is stored before the broadcast, so a receiver calling isSaving already
					// gets false.
					setStatus(PlaylistStatus.SAVED);

					// Let everybody in the app know
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					sendBroadcast(broadcastIntent);
				}
				catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

	/**
	 * Updates the in-memory status used by broadcastError and persists its name. commit writes
	 * synchronously, so the preference is current before any broadcast that follows.
	 */
	private void setStatus(PlaylistStatus theStatus) {
		status = theStatus;
		SharedPreferences statusPrefs = getSharedPreferences(STATUS_FILE, Context.MODE_PRIVATE);
		if (statusPrefs != null) {
			SharedPreferences.Editor statusPrefsEditor = statusPrefs.edit();

			if (statusPrefsEditor != null) {
				statusPrefsEditor.putString(STATUS, theStatus.name());
				statusPrefsEditor.commit();
			}
		}
	}

	/**
	 * The status extra is the current field value, so each caller calls setStatus first. A null
	 * filename or playlistId leaves that extra out.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null) broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		sendBroadcast(broadcastIntent);
	}

	/**
	 * Reads the persisted status, so it works from any component even when this service is not
	 * running, and it may report a value left over from an earlier run.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Also true during EXPANDING.
	 */
	static boolean isLoading(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.LOADING ||
				status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Also true during EXPANDING; with saveAfterExpanding, an expand moves on to SAVING and then
	 * SAVED or ERROR_SAVING.
	 */
	static boolean isSaving(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.SAVING ||
				status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Returns UNKNOWN when the preferences or key are missing. The stored string must be a
	 * PlaylistStatus constant name, which setStatus ensures, or valueOf throws
	 * IllegalArgumentException.
	 */
	private static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;

		SharedPreferences statusPrefs =
				contextWrapper.getSharedPreferences(STATUS_FILE, Context.MODE_PRIVATE);
		if (statusPrefs != null) {
			if (statusPrefs.contains(STATUS)) {
				result =
						PlaylistStatus.valueOf(
								statusPrefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return result;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	/**
	 * May run while onHandleIntent is still working, so it only flags the shared PlaylistFile and
	 * PlaylistExpander objects.
	 */
	@Override
	public void onDestroy() {
		// A save in progress is left to finish.
		if (status != PlaylistStatus.SAVING &&
				playlistFile != null &&
				(playlistFile.isPending() || playlistFile.isRunning())) {
			playlistFile.state = CancelState.CANCELLED;
		}
		if (expander != null &&
				(expander.isPending() ||
						expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			// Only ACTION_LOAD, ACTION_EXPAND and ACTION_SAVE do work here; any other action,
			// including ACTION_CANCEL, has no effect.
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is stored before validation, so isLoading reports true from the start of
				// the request until a final status replaces it.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMillisecs =
						intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				boolean filenameOk = !("".equals(filename)) && filename != null;
				if (!filenameOk) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else {
					final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					// Checked after the load returns: any cancel flag wins even over a loaded
					// playlist, which is then dropped without replacing currentPlaylist.
					if (cancelled ||
							(playlistFile != null && playlistFile.isCancelled()) ||
							(expander != null && expander.isCancelled())) {
						// The intent service might have been cancelled or stopped.
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else {
						if (playlist != null) {
							if (playlist != null)
							{
								// Publish the playlist and tell the app it can be used from now on.
								final Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// Assigned before sendBroadcast, so receivers that call
								// getCurrentPlaylist get the new playlist.
								currentPlaylist = playlist;
								broadcastIntent.putExtra(Radio68620_PlaylistManager.EXTRA_FILENAME, filename);
								sendBroadcast(broadcastIntent);
							}
						}
						else {
							// Reached when loadPlaylist returned null without a cancel, that is,
							// for a stale, missing or unreadable file.
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Carries the reason for the failure: STALE, NOT_FOUND or ERROR_LOADING.
							broadcastIntent.putExtra(EXTRA_STATUS, status.name());
							broadcastIntent.putExtra(Radio68620_PlaylistManager.EXTRA_FILENAME, filename);
							sendBroadcast(broadcastIntent);
						}
					}
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Read once into a local, so a setCurrentPlaylist call during the build does not
				// change the source mid-expand.
				final Playlist baseline = currentPlaylist;
				if (baseline != null) {
					// Kept for the error broadcasts below, which need the id even when no expanded
					// playlist exists.
					final String baselinePlaylistId = baseline.getFolder();
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Only the empty string is rejected here. A null filename with the flag set
					// reaches savePlaylist, which reports ERROR_SAVING.
					boolean filenameOk = !("".equals(filename));
					boolean saveAfterExpanding =
							filenameOk &&
									intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					final Playlist expandedPlaylist;
					// A cancel that arrived before this request started skips the build, leaving
					// expandedPlaylist null, and the !cancelled test below avoids a second error
					// broadcast.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, baseline.getFolder());
						expandedPlaylist = null;
					}
					else if (baseline != null) {
						Resources resources = getResources();
						if (resources != null) {
							// Stored in the field before the build so a cancel from onStartCommand
							// or onDestroy can reach it while build runs.
							expander = new PlaylistExpander(baseline.getFolder(), baseline.getName());
							if (expander != null) {
								// Each id must name a string-array resource. getStringArray throws
								// Resources.NotFoundException otherwise, and nothing here catches
								// it.
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								// Folder and name go in through the constructor and the modes and
								// owner are copied from the baseline, so only the tracks come from
								// the resources.
								expandedPlaylist = expander.setLoadMode(baseline.getLoadMode())
										.setPlaylistMode(baseline.getPlaylistMode())
										.setRepeatMode(baseline.getRepeatMode())
										.setOwner(baseline.getOwner())
										.setTracks(this, files, titles, descriptions, trackTypes)
										.build();
							}
							else {
								expandedPlaylist = null;
							}
						}
						else {
							expandedPlaylist = null;
						}
					}
					else {
						expandedPlaylist = null;
					}

					// A cancelled expander takes precedence over any result that build returned,
					// so a cancelled expand never replaces currentPlaylist.
					if (
							expander != null &&
									expander.isCancelled()) {
						// The intent service might have been cancelled or stopped.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, baselinePlaylistId);
					}
					else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (expandedPlaylist != null)
						{
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expandedPlaylist;
							broadcastIntent.putExtra(Radio68620_PlaylistManager.EXTRA_PLAYLIST_ID, expandedPlaylist.getFolder());
							sendBroadcast(broadcastIntent);
						}
						// The save runs after the EXPANDED broadcast, so status goes EXPANDED,
						// SAVING, then SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, filename);
						}
					}
					else if (!cancelled) {
						// Reached only when cancelled is false, since the early-cancel branch has
						// already sent its error broadcast.
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, baselinePlaylistId);
					}
				}
				else {
					// There is no current playlist to expand from, so the error carries neither a
					// filename nor a playlist id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				// savePlaylist stores SAVING again, or replaces it with ERROR_SAVING when
				// currentPlaylist is null or the filename is null or empty.
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, filename);
			}
			else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand.
			}
		}
	}

	/**
	 * Runs on the main thread for each start request, before the intent joins the worker queue.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Cancel requests take effect at once instead of waiting in the queue.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				// These flags reach a load or build that is running on the worker thread.
				// cancelled also makes load and expand requests still in the queue report a
				// cancel.
				if (playlistFile != null) playlistFile.state = CancelState.CANCELLED;
				if (expander != null) expander.cancel();
				// stopSelf() with no start id stops the service regardless of other pending start
				// requests, which leads to onDestroy.
				stopSelf();
			}
		}

		// The cancel intent is still passed on and queued, but onHandleIntent does nothing for it.
		return super.onStartCommand(intent, flags, startId);
	}
}

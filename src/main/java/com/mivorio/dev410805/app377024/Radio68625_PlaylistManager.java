/*
 * Handles playlist LOAD, SAVE and EXPAND intents one at a time on an IntentService worker thread.
 * Each result goes out as a broadcast whose action carries this class's prefix. Every stage stores
 * a PlaylistStatus in a field and in a private SharedPreferences file. The static isLoading,
 * isExpanding and isSaving read that file, so they still answer after the service has stopped. The
 * static current playlist links the actions: LOAD and EXPAND set it on success, and SAVE and
 * EXPAND read it. A CANCEL is handled on the main thread in onStartCommand by flagging the active
 * PlaylistFile and PlaylistExpander, which the worker checks between stages.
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

public class Radio68625_PlaylistManager extends IntentService {

	/**
	 * Shared by every instance and by the static accessors, and kept after the service stops.
	 * Successful LOAD and EXPAND runs replace it.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Set from the main thread and read from the worker thread, so it is volatile. It is never
	 * cleared once set during this instance.
	 */
	private volatile boolean cancelled;
	/**
	 * Holds the latest setStatus value. The STATUS extra of the not-loaded and error broadcasts
	 * comes from here, and onDestroy checks it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * A fresh PlaylistFile for each load or save, kept in the field so a CANCEL or onDestroy can
	 * flag the one in progress.
	 */
	private volatile PlaylistFile playlistStore;
	/**
	 * Assigned only by EXPAND and never cleared, so later LOAD intents in the same instance still
	 * check this expander.
	 */
	private volatile PlaylistExpander playlistExpander;

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Uses the stored status, so it needs no running service. An EXPANDING status also makes this
	 * true.
	 */
	static boolean isLoading(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.EXPANDING;
	}

	/**
	 * True for SAVING and also for EXPANDING.
	 */
	static boolean isSaving(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Looks up STATUS in this class's own preferences file, falling back to UNKNOWN when no status
	 * has been stored. For example, a stored STALE maps to STALE, so isLoading is false.
	 */
	private static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences =
				contextWrapper.getSharedPreferences("com.mivorio.dev410805.app377024.Radio68625.PlaylistManager"
								, Context.MODE_PRIVATE);

		if (preferences != null && preferences.contains("STATUS")) {
			status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}

	public Radio68625_PlaylistManager() {
		super("Radio68625_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if ("com.mivorio.dev410805.app377024.Radio68625.PlaylistManager.action.CANCEL".equals(action)) {
				// Flags the store and the expander directly, so running work can notice the
				// cancel. stopSelf stops the service, after which onDestroy runs.
				cancelled = true;
				if (playlistStore != null) {
					playlistStore.state = CancelState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}
		// The CANCEL intent is still forwarded and queued, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			if ("com.mivorio.dev410805.app377024.Radio68625.PlaylistManager.action.LOAD".equals(action)) {

				setStatus(PlaylistStatus.LOADING);

				final String playlistFilename = intent.getStringExtra("com.mivorio.dev410805.app377024.PlaylistManager.extra.FILENAME");
				// Defaults to one day
				final long maxPlaylistAgeMillisecs = intent.getLongExtra(
						"com.mivorio.dev410805.app377024.PlaylistManager.extra.MAX_AGE_MILLISECS"
						, 86400000L);

				// Without a usable name no load is tried: the status becomes ERROR_LOADING, and
				// the error broadcast includes FILENAME only if the name was non-null.
				if (playlistFilename != null && !"".equals(playlistFilename)) {
					Playlist playlist = loadPlaylist(playlistFilename, maxPlaylistAgeMillisecs);

					// Checked after loadPlaylist returns, on both the service flag and the store's
					// state, since a CANCEL may arrive during the load. Any such cancel turns the
					// outcome into CANCELLED_LOADING.
					if (!cancelled && (playlistStore == null || !playlistStore.isCancelled())) {
						// Refers to an expander left over from an earlier EXPAND in this instance,
						// or null when there was none.
						if (playlistExpander == null || !playlistExpander.isCancelled()) {

							// Playlist could not be loaded or is stale, so let receiver know
							if (playlist == null) {
								// The status extra tells receivers why nothing loaded: STALE,
								// NOT_FOUND or ERROR_LOADING.
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction("com.mivorio.dev410805.app377024.Radio68625.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// Carries the reason that loadPlaylist recorded for returning
								// null.
								broadcastIntent.putExtra("com.mivorio.dev410805.app377024.PlaylistManager.extra.STATUS", status.name());

								broadcastIntent.putExtra("com.mivorio.dev410805.app377024.PlaylistManager.extra.FILENAME", playlistFilename);

								sendBroadcast(broadcastIntent);
							} else if (playlist != null) {

								// Playlist is valid and fresh
								broadcastPlaylistLoaded(playlist, playlistFilename);
							}
						} else {
							// Expander was cancelled
							setStatus(PlaylistStatus.CANCELLED_LOADING);
							// setStatus must come first because broadcastError reads the status
							// field into its intent.
							broadcastError(playlistFilename, null);
						}
					} else {
						// Loading was cancelled
						setStatus(PlaylistStatus.CANCELLED_LOADING);

						broadcastError(playlistFilename, null);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(playlistFilename, null);
				}
			} else if ("com.mivorio.dev410805.app377024.Radio68625.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);

				// Uses the static current playlist, which is null if nothing has been loaded or
				// expanded yet. savePlaylist then reports ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra("com.mivorio.dev410805.app377024.PlaylistManager.extra.FILENAME"));
			} else if ("com.mivorio.dev410805.app377024.Radio68625.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				Playlist playlist = null;
				Playlist playlistToExpand = currentPlaylist;

				// Expanding needs a previously loaded playlist
				if (playlistToExpand != null) {

					// Kept for the error broadcasts below
					String currentPlaylistId = playlistToExpand.getFolder();

					// These four extras identify string-array resources, which are read together
					// below and passed to setTracks.
					int playlistFilesResId = intent.getIntExtra("com.mivorio.dev410805.app377024.PlaylistManager.extra.FILES_RES_ID", 0);
					int playlistTitlesResId = intent.getIntExtra("com.mivorio.dev410805.app377024.PlaylistManager.extra.TITLES_RES_ID", 0);
					int playlistDescriptionsResId = intent.getIntExtra("com.mivorio.dev410805.app377024.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int playlistTrackTypesResId = intent.getIntExtra("com.mivorio.dev410805.app377024.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

					final String playlistFilename = intent.getStringExtra("com.mivorio.dev410805.app377024.PlaylistManager.extra.FILENAME");

					// A null filename still passes the empty-string test here. savePlaylist then
					// rejects it and reports ERROR_SAVING.
					boolean save = !"".equals(playlistFilename) && intent.getBooleanExtra("com.mivorio.dev410805.app377024.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

					// Cancellation is tested once before building. The expander is put in its
					// field before build so that a CANCEL during the build can reach it.
					if (!cancelled && playlistToExpand != null) {
						Resources resources = getResources();
						if (resources != null) {
							playlistExpander = new PlaylistExpander(playlistToExpand.getFolder(), playlistToExpand.getName());
							if (playlistExpander != null) {
								String[] files = resources.getStringArray(playlistFilesResId);
								String[] titles = resources.getStringArray(playlistTitlesResId);
								String[] descriptions = resources.getStringArray(playlistDescriptionsResId);
								String[] types = resources.getStringArray(playlistTrackTypesResId);

								// The new playlist takes its load, playlist and repeat modes and
								// its owner from the current playlist, and its tracks from the
								// resource arrays. A null result from build is handled below.
								playlist = playlistExpander.setLoadMode(playlistToExpand.getLoadMode())
										.setPlaylistMode(playlistToExpand.getPlaylistMode())
										.setRepeatMode(playlistToExpand.getRepeatMode())
										.setOwner(playlistToExpand.getOwner())
										.setTracks(this, files, titles, descriptions, types)
										.build();
							}
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						// Because cancelled is set, the later else-if on !cancelled will not add
						// an ERROR_EXPANDING report for the null playlist.
						broadcastError(null, playlistToExpand.getFolder());
					}

					// An expander cancelled during the build leads to CANCELLED_EXPANDING, even if
					// build returned a playlist.
					if (playlistExpander == null || !playlistExpander.isCancelled()) {
						if (playlist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							// Receivers hear of the expansion before any save starts. The optional
							// save then sets SAVING, and then SAVED or ERROR_SAVING.
							broadcastPlaylistExpanded(playlist);

							// If we need to, save what we have
							if (save)
								savePlaylist(playlist, playlistFilename);
						} else if (!cancelled) {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, currentPlaylistId);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylistId);
					}
				} else {
					// Nothing is loaded, so the error broadcast carries neither a filename nor a
					// playlist id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.mivorio.dev410805.app377024.Radio68625.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * Gives back the playlist only if the file loads, is neither cancelled nor failed, and lies
	 * within the age limit. In every other case it returns null, with the status naming the
	 * reason. The field is set before load so a CANCEL can reach the store.
	 */
	private Playlist loadPlaylist(String playlistFilename, long maxPlaylistAgeMillisecs) {
		Playlist playlist = null;
		playlistStore = new PlaylistFile();
		if (playlistStore != null) {

			try {
				// Get current time, then quickly make the date for comparison
				long nowMillis = System.currentTimeMillis();

				// The timestamp was captured before this call, so the time spent loading is not
				// added to the age.
				playlistStore.load(this, playlistFilename);

				// A cancel sets no status here. For an invalid file, the not-loaded broadcast then
				// carries ERROR_LOADING.
				if (playlistStore.isCancelled() || playlistStore.isFailed()) {
					// Loading was cancelled or failed
					if (playlistStore.isFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				} else {
					// Example with a limit of 86400000: an age of 7200000 ms is FRESH, and
					// 90000000 ms is STALE. A saved time later than now gives a negative age and
					// counts as STALE. A limit of zero or less accepts any age.
					long millisSinceSaved = nowMillis - playlistStore.savedTimeMillis;
					// Check for stale, and adjust for clock adjustments
					if (maxPlaylistAgeMillisecs <= 0 ||
							(millisSinceSaved >= 0
									&& millisSinceSaved <= maxPlaylistAgeMillisecs)) {

						playlist = playlistStore.getPlaylist(this);

						setStatus(PlaylistStatus.FRESH);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException e) {
				// Caught ahead of IOException because FileNotFoundException is its subclass.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Through the saved flag, a null playlist, a null or empty name, or an IOException all end in
	 * one ERROR_SAVING report.
	 */
	private void savePlaylist(Playlist playlist, String playlistFilename) {
		boolean saved = false;

		if (playlist != null && playlistFilename != null && !"".equals(playlistFilename)) {
			setStatus(PlaylistStatus.SAVING);
			// The field now points to this store for onDestroy, and the SAVING status keeps it
			// from being cancelled there.
			playlistStore = new PlaylistFile(playlist);
			if (playlistStore != null) {
				try {
					playlistStore.save(this, playlistFilename);
					saved = true;
					// Storing SAVED before the broadcast means a receiver that checks isSaving
					// sees false.
					setStatus(PlaylistStatus.SAVED);
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.mivorio.dev410805.app377024.Radio68625.PlaylistManager.broadcast.PLAYLIST_SAVED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra("com.mivorio.dev410805.app377024.PlaylistManager.extra.FILENAME", playlistFilename);
					sendBroadcast(broadcastIntent);
				} catch (IOException e) {
					e.printStackTrace();
				}
			} else {
				return;
			}
		}

		// Example: a SAVE received before any LOAD has a null playlist, so it reaches this block
		// and broadcasts ERROR_SAVING with its filename.
		if (!saved) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(playlistFilename, null);
		}
	}

	@Override
	public void onDestroy() {
		// A store that is running while the status is SAVING is left to finish, while a load in
		// progress is flagged cancelled. The expander is cancelled regardless of status.
		if (status != PlaylistStatus.SAVING) {
			if (playlistStore != null && (playlistStore.isPending() || playlistStore.isRunning())) {
				playlistStore.state = CancelState.CANCELLED;
			}
		}

		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}

		super.onDestroy();
	}

	/**
	 * The static playlist is updated before the broadcast, so receivers that read
	 * getCurrentPlaylist see this playlist.
	 */
	private void broadcastPlaylistLoaded(Playlist playlist, String playlistFilename) {

		Intent broadcastIntent = new Intent();

		broadcastIntent.setAction("com.mivorio.dev410805.app377024.Radio68625.PlaylistManager.broadcast.PLAYLIST_LOADED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

		setCurrentPlaylist(playlist);

		broadcastIntent.putExtra("com.mivorio.dev410805.app377024.PlaylistManager.extra.FILENAME", playlistFilename);

		sendBroadcast(broadcastIntent);
	}

	private void broadcastPlaylistExpanded(Playlist playlist) {
		Intent broadcastIntent = new Intent();

		broadcastIntent.setAction("com.mivorio.dev410805.app377024.Radio68625.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

		setCurrentPlaylist(playlist);

		// The playlist's folder is used as its id, matching the id sent in error broadcasts.
		broadcastIntent.putExtra("com.mivorio.dev410805.app377024.PlaylistManager.extra.PLAYLIST_ID", playlist.getFolder());

		sendBroadcast(broadcastIntent);

	}

	/**
	 * The field serves code in this instance, and the preferences serve the static queries. commit
	 * is synchronous, so the value is stored before the next step, such as a broadcast.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;

		// Save status in prefs - this is easy way to hand back status when the playlist manager service has finished
		SharedPreferences preferences = getSharedPreferences("com.mivorio.dev410805.app377024.Radio68625.PlaylistManager"
				, Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	/**
	 * STATUS is always included. FILENAME and PLAYLIST_ID are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();

		broadcastIntent.setAction("com.mivorio.dev410805.app377024.Radio68625.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.mivorio.dev410805.app377024.PlaylistManager.extra.STATUS", status.name());

		if (filename != null) {
			broadcastIntent.putExtra("com.mivorio.dev410805.app377024.PlaylistManager.extra.FILENAME", filename);
		}

		if (playlistId != null) {
			broadcastIntent.putExtra("com.mivorio.dev410805.app377024.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}

		sendBroadcast(broadcastIntent);
	}
}

/*
 * Shows a radio station playlist in a list with play, pause and stop controls, and plays audio by
 * sending action intents to a bound AudioService. onCreate either builds the playlist at once from
 * resource arrays or, when its items need expansion, asks Radio68622_PlaylistManager to load a
 * saved JSON copy, which Radio68622PlaylistManagerReceiver installs before calling
 * restoreListState. onStart binds the service and registers three broadcast receivers, and onStop
 * saves, unbinds and unregisters them, so broadcasts only update the screen between those calls.
 * Context menu group ids select per-item actions, and track info flows from dialog 3's background
 * task into the trackInfo fields that dialog 2 displays.
 */
package com.mivorio.dev410805.app377024;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Parcelable;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

import java.io.File;
import java.io.IOException;

/**
 * Radio activity showing the station playlist together with the transport
 * controls of the audio service.
 */
public class Radio68622 extends SherlockListActivity implements View.OnClickListener {

	private static boolean sPlayerEnabled = true;

	/**
	 * Helper used to read the button grid setting for the action bar.
	 */
	private static PreferenceHelper sButtonGridHelper = new PreferenceHelper();

	/**
	 * Registered in onStart only while null, then unregistered and cleared in onStop, so at most
	 * one registration exists between those calls.
	 */
	private Radio68622PlaylistManagerReceiver playlistManagerReceiver;

	/**
	 * Cancelled with interruption and cleared in onStop when set.
	 */
	private Radio68622CacheRefreshTask cacheRefreshTask;

	/**
	 * View used for showing track info.
	 */
	private View trackInfoView;

	/**
	 * Scroll position of the ScrollView in the track info dialog.
	 */
	int trackInfoScrollY;

	/**
	 * Dialog title text. When the stream metadata has a song title, setTrackInfo puts it under the
	 * item title, separated by two line separators.
	 */
	String trackInfoTitle;

	/**
	 * setTrackInfo resets it to an empty string, and an empty value makes onPrepareDialog hide the
	 * album heading, line and text.
	 */
	String trackInfoAlbum;

	/**
	 * Like the album field, setTrackInfo empties it. A non-empty value restored from the bundle
	 * makes the artist rows visible.
	 */
	String trackInfoArtist;

	/**
	 * Emptied by setTrackInfo. When it is empty, onPrepareDialog hides the three year views.
	 */
	String trackInfoYear;

	/**
	 * Multi-line station report built from stream metadata. It is empty when there is none, which
	 * hides the shoutcast rows.
	 */
	String trackInfoShoutcast;

	/**
	 * Taken from the item's description. When it is non-empty, onPrepareDialog shows it and posts
	 * a scroll runnable.
	 */
	String trackInfoDescription;

	/**
	 * Item whose track info is being requested, or null.
	 */
	AudioItem pendingTrackInfoItem;

	/**
	 * Task retrieving track info in the background.
	 */
	TrackInfoLoadTask trackInfoLoadTask;

	/**
	 * hasChangedHtml compares stream uris against this before a stream is queried again. It is
	 * kept across recreation under the LastBad7Html key, and volatile makes writes from other
	 * threads visible to readers.
	 */
	volatile String lastBad7Html;

	/**
	 * True if the playlist contains items that need expansion.
	 */
	private boolean playlistExpandable;

	/**
	 * True if the service should be started with the playlist once it is
	 * shown.
	 */
	boolean needsServiceSync;

	/**
	 * True while the activity is being recreated for a configuration change.
	 */
	private boolean retainingInstance;

	/**
	 * Saved state of the list view.
	 */
	private Parcelable listState;

	/**
	 * Reference to the menu item used for the refresh action.
	 */
	private MenuItem refreshMenuItem;

	/**
	 * Flag to indicate that a progress indicator should be started when the
	 * refresh action is ready.
	 */
	private boolean progressWhenActionReady;

	/**
	 * Flag indicating that the refresh action should be shown.
	 */
	private boolean needRefreshAction;

	/**
	 * Flag to note that a track info dialog is active.
	 */
	boolean showingTrackInfo;

	/**
	 * Offset added to list positions to get playlist indexes.
	 */
	private int contextIndexOffset;

	/**
	 * The Playlist that this activity displays.
	 */
	Playlist playlist;

	PendingLoader pendingTask;

	/**
	 * resetProgress looks it up lazily and onStop sets it to null. When it is present, the audio
	 * service receiver writes broadcast seek positions into it.
	 */
	SeekBar seekBar;

	/**
	 * View showing the elapsed time of the current track.
	 */
	TextView timeCurrentView;

	/**
	 * Cached title view. playTrackAt and onStop set it to null, and updatePlaybackUi only writes
	 * the now-playing text while it is null, so clearing it forces a title refresh on the next
	 * update.
	 */
	private TextView trackTitleView;

	/**
	 * Its drawables are released in onDestroy.
	 */
	private ImageView backgroundImage;

	/**
	 * Found lazily. updatePlayPauseButtons keeps this button or pauseButton visible and sets the
	 * other to gone.
	 */
	private ImageButton playButton;

	/**
	 * Counterpart of playButton, visible only while the service is playing and holds this
	 * activity's playlist.
	 */
	private ImageButton pauseButton;

	/**
	 * Registered for clicks in onCreate. onClick handles it by sending the service's stop action.
	 */
	private ImageButton stopButton;

	/**
	 * Text currently shown as track title.
	 */
	String statusText;

	/**
	 * Cleared in onDestroy. Callers check it for null before use because it is absent until a
	 * service is attached.
	 */
	AudioService audioService;

	/**
	 * Receives the player's state, position, now-playing, track and error broadcasts. It is
	 * registered in onStart and removed in onStop.
	 */
	private Radio68622AudioServiceReceiver audioServiceReceiver;

	boolean cacheServiceBound;

	/**
	 * When this is null, the cache actions fall back to starting AudioCacheService with an intent
	 * carrying the item uri.
	 */
	AudioCacheService audioCacheService;

	/**
	 * Listens for the SetRingtoneService RINGTONE_SET and ERROR broadcasts between onStart and
	 * onStop.
	 */
	private Radio68622SetRingtoneReceiver setRingtoneReceiver;

	/**
	 * The current theme style of the action bar.
	 */
	int navigationIndex = -1;

	/**
	 * Read again from PodcastPreferences each time onStart runs.
	 */
	private PlaybackType streamMode = PlaybackType.STREAM;

	/**
	 * Toast reused for short messages.
	 */
	private Toast toast = null;

	/**
	 * Flag indicating whether the activity is currently bound to the service.
	 */
	boolean serviceBound = false;

	/**
	 * True if binding to the service has been requested.
	 */
	private boolean bindRequested = false;

	/**
	 * Together with the notification and alarm flags, this gates both the context menu entry and
	 * its handler in onContextItemSelected. The ringtone entry also needs telephony.
	 */
	private boolean ringtoneEnabled = false;

	private boolean notificationEnabled = false;

	private boolean alarmEnabled = false;

	/**
	 * Starts true, so the context menu of a valid row offers share, plus track info when the item
	 * exists.
	 */
	private boolean shareEnabled = true;

	/**
	 * Flag to indicate if the Share action provider is shown in the action bar.
	 */
	private boolean hasShareAction = false;

	boolean showTimeOnBlink = false;

	/**
	 * Created on the thread that constructs the activity, so runnables posted from other code run
	 * on that thread.
	 */
	private final Handler handler = new Handler();

	/**
	 * Rotation of the default display, recorded at the end of onCreate.
	 */
	private int displayRotation = -1;

	/**
	 * Used for both bind calls and for the unbind in onStop, so one connection object matches
	 * every binding.
	 */
	private final ServiceConnection serviceConnection = new AudioServiceConnection(this);

	private ServiceConnection cacheServiceConnection = new Radio68622CacheConnection(this);

	/**
	 * startProgressBlink and stopProgressBlink start and stop its blink runnable, driven by the
	 * Paused state versus the other player states.
	 */
	ProgressTicker progressTicker = new ProgressTicker(new BlinkRunnable(this));

	/**
	 * Runnable to update the progress view with the elapsed play time.
	 */
	Runnable progressRunnable = new ProgressUpdateRunnable(this);

	/**
	 * Builds the "listening to" text for the given item.
	 */
	private String getListeningToText(AudioItem item) {
		// Builds "title (artist, album, year)" from whichever parts are non-empty, then appends
		// the uri for shareable items. With no title it falls back to the uri, or to an empty
		// string. For title Song, artist Band, no album and year 1999, the result is "Song (Band,
		// 1999)". A null item, or an empty title and uri, gives an empty text that listening_to
		// still wraps.
		String text;
		if (item != null) {
			text = item.getTitle();
			if (text != null && text.length() > 0) {
				String artist = item.getArtist();
				String album = item.getAlbum();
				String year = item.getYear();
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasArtist || hasAlbum || hasYear) {
					String details = text + " (";
					if (hasArtist) {
						details = details + artist;
						if (hasAlbum) {
							details = details + ", " + album;
						}
						if (hasYear) {
							details = details + ", " + year;
						}
					} else if (hasAlbum) {
						details = details + album;
						if (hasYear) {
							details = details + ", " + year;
						}
					} else if (hasYear) {
						details = details + year;
					}
					text = details + ")";
				}
				// The uri is appended only in the titled branch, because the untitled branch
				// already uses the uri as the whole text.
				if (item.hasShareableUri()) {
					if (text.length() > 0) {
						text = text + " ";
					}
					text = text + item.getUri();
				}
			} else {
				String uri = item.getUri();
				if (uri != null && uri.length() > 0) {
					text = item.getUri();
				} else {
					text = "";
				}
			}
		} else {
			text = "";
		}
		return getString(R.string.listening_to, text);
	}

	/**
	 * Sets the specified item as ringtone, notification sound or alarm sound
	 * through the SetRingtoneService.
	 */
	private void startSetRingtone(int targetIndex, int ringtoneType) {
		// Checks run in this order: external storage mounted, playlist present, index valid, item
		// not a stream, and telephony for ringtones. Each failure shows a long toast and stops.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem item;
				if (playlist.isValidIndex(targetIndex)) {
					item = playlist.getItem(targetIndex);
				} else {
					item = null;
				}
				if (item != null) {
					// Live streams are refused for all three types, with the type name filled into
					// the message.
					if (item.getType().isStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
								getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
					} else if (!hasTelephony() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
					} else {
						// The service receives the item, the playlist folder and the ringtone
						// type. setRingtoneReceiver listens for its RINGTONE_SET and ERROR
						// actions.
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.mivorio.dev410805.app377024.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.mivorio.dev410805.app377024.SetRingtoneService.AUDIO_FOLDER",
								playlist.getFolder());
						intent.putExtra("com.mivorio.dev410805.app377024.SetRingtoneService.RINGTONE_TYPE",
								ringtoneType);

						startService(intent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(
					this,
					getString(R.string.unable_to_set_no_external_storage,
							getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Shows the playlist in the list view, restores the saved scroll position
	 * and starts playback if the service is waiting for this playlist.
	 */
	void restoreListState(final ListView listView) {
		// A null list view makes the whole method do nothing, including the pending service sync.
		if (listView != null) {
			// The adapter is created on the first call and reused afterwards, with the current
			// playlist swapped in.
			if (getListAdapter() == null) {
				setListAdapter(new PlaylistAdapter(this, playlist,
						R.layout.audio_list_row_radio68622));
			} else {
				final PlaylistAdapter listAdapter = (PlaylistAdapter) getListAdapter();
				if (listAdapter != null) {
					listAdapter.setPlaylist(playlist);
				}
			}
			// listIndex and listTop come from savePlaybackState. With nothing stored, both default
			// to 0, which is the top of the list.
			SharedPreferences storedPreferences = getPreferences(MODE_PRIVATE);
			if (storedPreferences != null) {
				int listPosition = storedPreferences.getInt("listIndex", 0);
				int listOffset = storedPreferences.getInt("listTop", 0);
				ListView list = getListView();
				list.setSelectionFromTop(listPosition, listOffset);
			}

			// needsServiceSync is true only on a fresh create. If the service isn't attached yet,
			// the flag stays set and a later call tries again.
			if (needsServiceSync && playlist != null && audioService != null) {
				boolean playlistValid = playlist.isSamePlaylist(audioService.getPlaylist());
				// && binds tighter than ||, so playback starts from track 0 when the service asks
				// for it, or when it is stopped on another playlist. A service on the same
				// playlist is left alone.
				if (audioService.isAutoPlayForced() || audioService.isAutoPlayEnabled() && !playlistValid) {
					playTrackAt(0);
				}
				// Cleared after one attempt so that later playlist reloads don't restart playback.
				needsServiceSync = false;
			}
		}
	}

	/**
	 * Clears the pending track info request and posts the result.
	 *
	 * @param item
	 *            Item that the track info is being applied to.
	 * @param trackInfo
	 *            Current track info, or null if not valid.
	 */
	void applyTrackInfo(AudioItem item, IcyMetadata trackInfo) {
		// Clearing the task and item first means onSaveInstanceState no longer stores a pending
		// request, so a recreated activity won't restart the lookup.
		trackInfoLoadTask = null;
		pendingTrackInfoItem = null;

		// Posting defers the dialog update to the handler's thread instead of doing it inside the
		// caller.
		if (handler != null) {
			handler.post(new Radio68622ApplyTrackInfoRunnable(this, item, trackInfo));
		}
	}

	/**
	 * Stores the values shown in the track info dialog.
	 */
	void setTrackInfo(AudioItem item, IcyMetadata trackInfo) {
		// The empty metadata instance is compared by identity and treated like null: the title
		// stays plain and the shoutcast text is empty.
		if (trackInfo != null && trackInfo != IcyMetadata.empty()) {
			String separator = System.getProperty("line.separator");
			if (trackInfo.getSongTitle().length() > 0) {
				trackInfoTitle = item.getTitle() + separator + separator + trackInfo.getSongTitle();
			} else {
				trackInfoTitle = item.getTitle();
			}
			// Produces five lines: online or offline from the stream status (0 means offline),
			// current and unique listeners, peak listeners, maximum listeners, and bitrate.
			trackInfoShoutcast = new StringBuilder()
					.append(trackInfo.getStreamStatus() != 0
							? getString(R.string.metadata_status_online)
							: getString(R.string.metadata_status_offline))
					.append(separator)
					.append(getString(R.string.metadata_current_listeners,
							Integer.valueOf(trackInfo.getCurrentListeners()),
							Integer.valueOf(trackInfo.getUniqueListeners()))).append(separator)
					.append(getString(R.string.metadata_peak_listeners,
							Integer.valueOf(trackInfo.getPeakListeners()))).append(separator)
					.append(getString(R.string.metadata_max_listeners,
							Integer.valueOf(trackInfo.getMaxListeners()))).append(separator)
					.append(getString(R.string.metadata_bitrate,
							Integer.valueOf(trackInfo.getBitrate()))).toString();
		} else {
			trackInfoTitle = item.getTitle();
			trackInfoShoutcast = "";
		}
		// Artist, album and year are emptied on every call, so values from a previous item don't
		// remain in the dialog.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.getDescription();
	}

	/**
	 * Applies the mode to the activity's playlist and to the service's playlist separately,
	 * because syncServicePlaylist can leave them as different objects. It then stores the mode
	 * under PLAYLIST_MODE with a synchronous commit.
	 */
	private void setPlaylistMode(PlaylistMode playlistMode, String message) {
		if (playlist != null) {
			playlist.setPlaylistMode(playlistMode);
		}
		Playlist servicePlaylist;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		} else {
			servicePlaylist = null;
		}
		if (servicePlaylist != null) {
			servicePlaylist.setPlaylistMode(playlistMode);
		}
		SharedPreferences sharedPreferences =
				getSharedPreferences("com.mivorio.dev410805.app377024.AudioActivity", Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", playlistMode.name());
				editor.commit();
			}
		}
		// Menu paths pass null and show nothing. The indicator toggles in onClick pass a message
		// and show a toast.
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Same pattern as setPlaylistMode, except that the service is told directly and the value is
	 * stored under REPEAT_MODE.
	 */
	private void setRepeatMode(RepeatMode repeatMode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.setRepeatMode(repeatMode);
		}
		SharedPreferences sharedPreferences =
				getSharedPreferences("com.mivorio.dev410805.app377024.AudioActivity", Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Shows the pause button while the service plays this playlist, the play
	 * button otherwise.
	 */
	void updatePlayPauseButtons(boolean playing) {
		// A playing flag alone isn't enough. Pause appears only when the service also holds this
		// activity's playlist, so playback of another playlist shows play here.
		boolean showPause = playing && isServicePlayingPlaylist();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showPause) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (showPause) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Returns true if the given uri has a cached file.
	 */
	boolean isCachedLocally(String uri) {
		// Checks for a file at the cache service's path for the uri. Returns false when no cache
		// service is attached or the uri is null or empty.
		return audioCacheService != null && uri != null && uri.length() > 0
				&& new File(audioCacheService.getPath(uri)).exists();
	}

	/**
	 * True when html is non-null and differs from lastBad7Html. While lastBad7Html is null, every
	 * non-null value counts as changed.
	 */
	boolean hasChangedHtml(String html) {
		return html != null && !html.equals(lastBad7Html);
	}

	/**
	 * Starts playing the playlist at the given index.
	 */
	private void playTrackAt(int index) {
		// The index is set on the playlist before the service gets it, so the play intent and the
		// playlist agree on the track.
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		// Nothing is sent when the adapter has no item at the index or no service is attached,
		// although the playlist index has already moved.
		if (getListAdapter().getItem(index) != null && audioService != null) {
			// The service gets this playlist, refreshes it and is told not to play on load, and
			// only then is the explicit play intent with TRACK_INDEX started.
			audioService.setPlaylist(playlist);
			audioService.refreshPlaylist();
			audioService.setPlayOnLoad(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev410805.app377024.extra.TRACK_INDEX", index);
			startService(intent);
			trackTitleView = null;
			// When the activity is not bound yet, the same intent is used to bind. Otherwise the
			// UI is refreshed at once from the service state.
			if (!serviceBound) {
				bindRequested = true;
				bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
			} else {
				updatePlaybackUi();
			}
		}
	}

	void playFirstTrack() {
		playTrackAt(0);
	}

	/**
	 * Hands a newly loaded playlist to the service, keeping the current track
	 * and playback state where possible.
	 */
	void syncServicePlaylist(Playlist newPlaylist) {
		// Moves the service onto a reloaded copy of its playlist while keeping its track. A
		// service on some other playlist is left alone by the early return.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				// When the service's playlist equals the activity's current one, the index is not
				// remapped and only the player state is copied.
				if (!servicePlaylist.equals(playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					// The service's index is kept when its item matches the service's current
					// item. Otherwise the current item is looked up in the new list, first as an
					// item and then by uri. Example: index 3 no longer matches and the current
					// item is found at 5, so the new playlist's index becomes 5.
					int trackIndex = servicePlaylist.getCurrentIndex();
					if (trackIndex == -1
							|| !AudioItem.isSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
						AudioItem trackItem = audioService.getCurrentItem();
						if (trackItem != null) {
							trackIndex = newPlaylist.indexOf(trackItem);
							if (trackIndex == -1) {
								trackIndex = newPlaylist.indexOfUri(trackItem.getUri());
							}
						} else {
							trackIndex = -1;
						}
					}
					// An index of -1, or one out of range, leaves the new playlist's own index
					// unchanged.
					if (newPlaylist.isValidIndex(trackIndex)) {
						newPlaylist.setCurrentIndex(trackIndex);
					}
				}
				// The player state is copied whenever the service had a playlist, so the new list
				// shows the same playing or paused state.
				newPlaylist.setPlayerState(audioService.getState());
			}
			audioService.setPlaylist(newPlaylist);
			audioService.refreshPlaylist();
		}
	}

	/**
	 * One Toast is kept and its text replaced, so repeated messages reuse it instead of creating
	 * new toasts.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Maps the three RingtoneManager types to display names. Any other value throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		String name;
		switch (ringtoneType) {
		case RingtoneManager.TYPE_RINGTONE:
			name = getString(R.string.ringtone);
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			name = getString(R.string.notification_sound);
			break;
		case RingtoneManager.TYPE_ALARM:
			name = getString(R.string.alarm_sound);
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return name;
	}

	/**
	 * The view is looked up once and cached. If the layout lacks it, the text is dropped.
	 */
	void setTimeText(String text) {
		if (timeCurrentView == null) {
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(text);
		}
	}

	/**
	 * statusText is updated even when the view is missing, so the text is still saved in instance
	 * state and restored in onCreate.
	 */
	final void setTrackTitle(String title) {
		this.statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	/**
	 * Without a playlist the mode reads as OFF, so the repeat cycle in onClick starts at
	 * ONE_TRACK.
	 */
	RepeatMode getRepeatMode() {
		return playlist != null ? playlist.getRepeatMode() : RepeatMode.OFF;
	}

	/**
	 * Asks the playlist manager to expand the playlist.
	 */
	final void expandPlaylist() {
		// Builds a playlist with only the asset folder and modes set, no tracks, and hands it to
		// the manager through the static setCurrentPlaylist. It then sends the resource array ids
		// and the file name. The receiver hides the progress shown here on PLAYLIST_EXPANDED or on
		// an ERROR_EXPANDING status.
		Intent intent = new Intent("com.mivorio.dev410805.app377024.Radio68622.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Radio68622_PlaylistManager.class);
		Playlist newPlaylist = new PlaylistExpander(this).setAssetFolder("Radio68622/radio_playlist_377024_410805_68622")
				.setLoadMode(PlaylistLoadMode.AUTOMATIC).setPlaylistMode(getPlaylistMode())
				.setRepeatMode(RepeatMode.OFF).setOwner(getClass().getName()).build();
		if (newPlaylist != null) {
			Radio68622_PlaylistManager.setCurrentPlaylist(newPlaylist);
			intent.putExtra("com.mivorio.dev410805.app377024.PlaylistManager.extra.FILES_RES_ID",
					R.array.Radio68622_track_files);
			intent.putExtra("com.mivorio.dev410805.app377024.PlaylistManager.extra.TITLES_RES_ID",
					R.array.Radio68622_track_titles);
			intent.putExtra("com.mivorio.dev410805.app377024.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
					R.array.Radio68622_track_descriptions);
			intent.putExtra("com.mivorio.dev410805.app377024.PlaylistManager.extra.TRACK_TYPES_RES_ID",
					R.array.Radio68622_track_types);
			intent.putExtra("com.mivorio.dev410805.app377024.PlaylistManager.extra.FILENAME",
					"Radio68622_playlist.json");
			// Asks the manager to save the expanded playlist. The receiver's PLAYLIST_EXPANDED
			// branch does not call savePlaylist itself.
			intent.putExtra("com.mivorio.dev410805.app377024.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
			startService(intent);
			showRefreshProgress();
		} else {
			// If the builder returns null, the list is still restored with whatever playlist the
			// activity already has.
			Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
			restoreListState(getListView());
		}
	}

	final PlaylistMode getPlaylistMode() {
		PlaylistMode playlistMode = null;
		if (playlistMode == null) {
			// Falls back from the activity's playlist to the service's mode, and finally to
			// SEQUENTIAL.
			if (playlist != null) {
				playlistMode = playlist.getPlaylistMode();
			} else if (audioService != null) {
				playlistMode = audioService.getPlaylistMode();
			} else {
				playlistMode = PlaylistMode.SEQUENTIAL;
			}
		}
		return playlistMode;
	}

	/**
	 * Stores the list position and the playlist state in the preferences.
	 */
	private void savePlaybackState() {
		// The first visible position and the top offset of its view let restoreListState return
		// the list to the same pixel position. An empty list stores offset 0.
		int firstVisiblePosition = getListView().getFirstVisiblePosition();
		View firstChild = getListView().getChildAt(0);
		int top = firstChild == null ? 0 : firstChild.getTop();
		SharedPreferences preferences = getPreferences(MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putInt("listIndex", firstVisiblePosition);
				editor.putInt("listTop", top);
				// Player state and current track are stored only when a playlist exists.
				if (playlist != null) {
					editor.putString("playerState", playlist.getPlayerState().name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}
				editor.commit();
			}
		}
	}

	/**
	 * Returns true if the service is playing this activity's playlist.
	 */
	final boolean isServicePlayingPlaylist() {
		// Only compares playlists. Whether audio is actually playing is checked separately, as
		// updatePlayPauseButtons does.
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Shows the time display again after it was blinking.
	 */
	void stopProgressBlink() {
		// After the blink stops, the time view is made visible whatever visibility the blink left
		// it with. Nothing happens before the view has been found.
		if (progressTicker != null && timeCurrentView != null) {
			progressTicker.stopBlinking();
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}

	private boolean hasTelephony() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as telephony present. Only PHONE_TYPE_NONE reports no
		// phone, which removes the ringtone entry and blocks the ringtone action.
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * When the service has a current track, the text is its now-playing text (unless it is the
	 * no_track placeholder) plus the item uri if that is shareable. Otherwise the text comes from
	 * the current item of the activity's playlist. An empty result becomes listening_to with the
	 * app title.
	 */
	private Intent createShareIntent() {
		String text = "";
		if (audioService != null && audioService.hasCurrentTrack()) {
			String nowPlaying = audioService.getNowPlayingText();
			if (nowPlaying != null && nowPlaying.length() > 0
					&& !nowPlaying.equals(getString(R.string.no_track))) {
				text = getString(R.string.listening_to, nowPlaying);
			}
			AudioItem item = audioService.getCurrentItem();
			if (item != null && item.hasShareableUri()) {
				if (text.length() > 0) {
					text = text + " ";
				}
				text = text + item.getUri();
			}
		} else if (playlist != null && playlist.getCurrentIndex() != -1) {
			text = getListeningToText(playlist.getCurrentItem());
		}
		String shareText = text.length() == 0
				? getString(R.string.listening_to, ActionBarHelper.getAppTitle(this, navigationIndex)) : text;
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TEXT, shareText);
		return intent;
	}

	/**
	 * Before onCreateOptionsMenu has captured the refresh item, the request is kept in
	 * progressWhenActionReady, which instance state also preserves, and it is applied when the
	 * menu is built.
	 */
	private void showRefreshProgress() {
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
			progressWhenActionReady = false;
		} else {
			progressWhenActionReady = true;
		}
	}

	/**
	 * Resets the seek bar and the elapsed time.
	 */
	void resetProgress() {
		// Used for the Stopped state to zero the seek bar and show 0:00.
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setTimeText("0:00");
	}

	/**
	 * Also clears the pending flag, so a later menu build won't show the spinner again.
	 */
	final void hideRefreshProgress() {
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(null);
		}
		progressWhenActionReady = false;
	}

	/**
	 * Updates title, elapsed time and buttons from the service state.
	 */
	final void updatePlaybackUi() {
		// Does nothing unless the service holds this playlist. A position of -1 shows 0:00.
		if (audioService != null && isServicePlayingPlaylist()) {
			if (audioService.hasCurrentTrack()) {
				// The title is written only when the cached view is null, which happens after
				// playTrackAt or onStop cleared it. Otherwise broadcasts keep the title current.
				if (trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				int position = audioService.getPosition();
				if (position != -1) {
					setTimeText(TimeFormat.format(position));
				} else {
					setTimeText("0:00");
				}
				// Removing before posting leaves a single pending progressRunnable, which runs
				// after 1000 ms from the time view's queue.
				if (audioService.isPlaying() && timeCurrentView != null) {
					timeCurrentView.removeCallbacks(progressRunnable);
					timeCurrentView.postDelayed(progressRunnable, 1000L);
				}
			} else {
				setTimeText("0:00");
			}
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	/**
	 * Passes the playlist through the manager's static setter and asks it to write
	 * Radio68622_playlist.json, the same file onCreate asks it to load.
	 */
	final void savePlaylist() {
		Intent intent = new Intent("com.mivorio.dev410805.app377024.Radio68622.PlaylistManager.action.SAVE", null,
				this, Radio68622_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev410805.app377024.PlaylistManager.extra.FILENAME", "Radio68622_playlist.json");
		Radio68622_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Starts blinking the time display.
	 */
	void startProgressBlink() {
		if (progressTicker != null) {
			progressTicker.startBlinking();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * The hook runs before the default back handling.
	 */
	@Override
	public void onBackPressed() {
		LifecycleHooks.onBackPressed(this);
		super.onBackPressed();
	}

	@Override
	public void onClick(View view) {
		// Routes the control ids. Play, pause and stop act only when a service is attached, while
		// previous and next fall back to moving the activity's own playlist index.
		if (view != null) {
			int id = view.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					// Play starts from the playlist's current index, or 0 without a playlist,
					// after handing this playlist to the service.
					audioService.setPlaylist(playlist);
					audioService.refreshPlaylist();
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.mivorio.dev410805.app377024.extra.TRACK_INDEX",
							playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.mivorio.dev410805.app377024.extra.PLAYER_TYPE", 3);
					startService(intent);
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
			} else if (id == R.id.prev) {
				// When the service holds this playlist the step is delegated to it. Otherwise only
				// the local index moves and the list is redrawn.
				if (isServicePlayingPlaylist()) {
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
				} else if (playlist != null) {
					playlist.previous();
					BaseAdapter listAdapter = (BaseAdapter) getListAdapter();
					if (listAdapter != null) {
						listAdapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if (isServicePlayingPlaylist()) {
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				} else if (playlist != null) {
					playlist.next(AdvanceReason.MANUAL);
					BaseAdapter listAdapter = (BaseAdapter) getListAdapter();
					if (listAdapter != null) {
						listAdapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle_box) {
				// Shuffle toggles between SEQUENTIAL and SHUFFLE, with a toast naming the new
				// state.
				if (getPlaylistMode() == PlaylistMode.SEQUENTIAL) {
					setPlaylistMode(PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setPlaylistMode(PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat_box) {
				// Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast at
				// each step.
				RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode) {
				case OFF:
					setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				default:
					break;
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		// Item ids carry the list position set in onCreateContextMenu, and group ids carry the
		// action. Adding the offset turns the position into a playlist index: position 2 with
		// offset 0 targets item 2. An item id of -1 goes to the superclass.
		int itemId = item.getItemId();
		boolean handled;
		if (itemId != -1) {
			int targetIndex = contextIndexOffset + itemId;
			switch (item.getGroupId()) {
			case 1:
				if (ringtoneEnabled) {
					startSetRingtone(targetIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (notificationEnabled) {
					startSetRingtone(targetIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (alarmEnabled) {
					startSetRingtone(targetIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			// Share builds its text with getListeningToText, falling back to the app title when
			// that text is empty.
			case 4:
				if (shareEnabled) {
					Intent intent;
					if (playlist != null) {
						AudioItem trackItem = playlist.getItem(targetIndex);
						if (trackItem != null) {
							String text = getListeningToText(trackItem);
							String shareText = text.length() == 0
									? getString(R.string.listening_to, ActionBarHelper.getAppTitle(this, navigationIndex))
									: text;
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, shareText);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
							intent = null;
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						intent = null;
					}
					if (intent != null) {
						startActivity(intent);
					}
				}
				break;
			// Stores the item and opens the waiting dialog. onPrepareDialog for dialog 3 then
			// starts the lookup for pendingTrackInfoItem.
			case 6:
				if (playlist != null) {
					AudioItem trackItem = playlist.getItem(targetIndex);
					if (trackItem != null) {
						trackItem.getType().isStream();
						pendingTrackInfoItem = trackItem;
						showDialog(3);
					}
				}
				break;
			// Groups 11 and 12 download only cacheable, non-stream items, with autoplay on for 11
			// and off for 12. Without an attached cache service, the request goes to
			// AudioCacheService as an intent.
			case 11:
				if (playlist != null) {
					AudioItem trackItem = playlist.getItem(targetIndex);
					if (trackItem != null && trackItem.isCacheable() && !trackItem.getType().isStream()) {
						if (audioCacheService != null) {
							audioCacheService.startDownload(trackItem.getUri(), false, true);
						} else {
							Intent intent = new Intent("com.mivorio.dev410805.app377024.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev410805.app377024.extra.FROM_URI", trackItem.getUri());
							intent.putExtra("com.mivorio.dev410805.app377024.extra.AUTOPLAY", true);
							startService(intent);
						}
					}
				}
				break;
			case 12:
				if (playlist != null) {
					AudioItem trackItem = playlist.getItem(targetIndex);
					if (trackItem != null && trackItem.isCacheable() && !trackItem.getType().isStream()) {
						if (audioCacheService != null) {
							audioCacheService.startDownload(trackItem.getUri(), false, false);
						} else {
							Intent intent = new Intent("com.mivorio.dev410805.app377024.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev410805.app377024.extra.FROM_URI", trackItem.getUri());
							intent.putExtra("com.mivorio.dev410805.app377024.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
				break;
			// Cancelling needs an attached cache service. Without one, nothing happens.
			case 13:
				if (playlist != null && audioCacheService != null) {
					AudioItem trackItem = playlist.getItem(targetIndex);
					if (trackItem != null) {
						audioCacheService.cancelDownload(trackItem.getUri());
					}
				}
				break;
			// Groups 14 and 15 both play the target track.
			case 14:
				playTrackAt(targetIndex);
				break;
			case 15:
				playTrackAt(targetIndex);
				break;
			// Pause and stop act only when the target is the current item of the service's
			// playlist, after the playlist is refreshed and play-on-load is turned off.
			case 16:
				if (audioService != null && playlist != null
						&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(targetIndex)) {
					audioService.refreshPlaylist();
					audioService.setPlayOnLoad(false);
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
				break;
			case 17:
				if (audioService != null && playlist != null
						&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(targetIndex)) {
					audioService.refreshPlaylist();
					audioService.setPlayOnLoad(false);
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				break;
			// For the current item, rewind seeks the service back and also zeroes the cached
			// progress. For any other item only the cached progress is zeroed, which needs the
			// cache service. The list is redrawn only when something changed.
			case 18:
				if (audioService != null && playlist != null) {
					boolean changed;
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(targetIndex)) {
						audioService.refreshPlaylist();
						audioService.setPlayOnLoad(false);
						audioService.rewind();
						if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getItemUri(targetIndex), 0);
						}
						changed = true;
					} else if (audioCacheService != null) {
						audioCacheService.setProgress(playlist.getItemUri(targetIndex), 0);
						changed = true;
					} else {
						changed = false;
					}
					if (changed) {
						BaseAdapter listAdapter = (BaseAdapter) getListAdapter();
						if (listAdapter != null) {
							listAdapter.notifyDataSetChanged();
						}
					}
				}
				break;
			// Deletes the cached copy directly, or through an AudioCacheService DELETE intent when
			// no cache service is attached.
			case 19:
				if (playlist != null) {
					AudioItem trackItem = playlist.getItem(targetIndex);
					if (trackItem != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteCache(trackItem.getUri());
						} else {
							Intent intent = new Intent("com.mivorio.dev410805.app377024.AudioCache.action.DELETE",
									null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev410805.app377024.extra.FROM_URI", trackItem.getUri());
							startService(intent);
						}
					}
				}
				break;
			// Unknown groups return the superclass result directly and skip setting handled to
			// true.
			default:
				return super.onContextItemSelected(item);
			}
			handled = true;
		} else {
			handled = super.onContextItemSelected(item);
		}
		return handled;
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		// Sets up the layout and controls, restores track info and menu state, and then decides
		// how the playlist is obtained.
		super.onCreate(savedInstanceState);

		setContentView(R.layout.audio_list);

		// Inflate the radio controls into the placeholder stub.
		ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
		if (musicControls != null) {
			musicControls.setLayoutResource(R.layout.radio_controls);
			// NO_ID leaves the inflated root's own id unchanged instead of replacing it.
			musicControls.setInflatedId(View.NO_ID);
			View view = musicControls.inflate();
			if (view == null) {
				musicControls.setVisibility(View.GONE);
			} else {
				TextView trackTitle = (TextView) view.findViewById(R.id.track_title);
				if (trackTitle != null) {
					try {
						trackTitle.setTextColor(ColorParser.parseColor("#bebebe"));
					} catch (final IllegalArgumentException iae) {
						// Keep the default color if the value can't be parsed.
					}
				}
			}
		}

		// Only play, pause and stop get this activity as their click listener here.
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		if (stopButton == null) {
			stopButton = (ImageButton) findViewById(R.id.stop);
		}
		if (stopButton != null) {
			stopButton.setOnClickListener(this);
		}

		// -1 means unset, so the default navigation index is used.
		if (navigationIndex == -1) {
			navigationIndex = ActionBarHelper.getDefaultNavigationIndex(this);
		}

		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			ActionBarHelper.setDisplayOptions(actionBar, false,
					sButtonGridHelper.getBoolean(this, "button_grid"));
			ActionBarHelper.setupNavigation(this, actionBar, navigationIndex);
		}

		final ListView listView = getListView();
		registerForContextMenu(listView);

		backgroundImage = (ImageView) findViewById(R.id.background_image);
		if (backgroundImage != null) {
			ImageHelper.setImageResource(backgroundImage, getResources(),
					R.drawable.radio68622_background_image);
		}

		final View frosting = findViewById(R.id.background_frosting);
		if (frosting != null) {
			// ARGB 0x7F333333 is dark grey at about half opacity, drawn over the background image.
			frosting.setBackgroundColor(0x7F333333);
		}

		boolean needTrackInfo = false;

		// Restore the track info state after a configuration change.
		if (savedInstanceState != null) {
			// Keys match those written in onSaveInstanceState. A stored GettingTrackInfo item
			// marks a lookup that was still running.
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBad7Html = savedInstanceState.getString("LastBad7Html");
			pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackInfoItem != null) {
				needTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist =
					savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast =
					savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription =
					savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY =
					savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			progressWhenActionReady =
					savedInstanceState.getBoolean("StartProgressWhenActionReady");

			needRefreshAction =
					savedInstanceState.getBoolean("NeedRefreshAction");

			playlistExpandable =
					savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// Only a fresh start asks restoreListState to sync playback with the service. A recreation
		// leaves the service as it is.
		needsServiceSync = savedInstanceState == null;

		// When the playlist manager is idle, an expandable playlist is requested from its saved
		// file and is handled when the receiver gets PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
		// Otherwise the playlist is built here from the resource arrays and shown at once.
		if (!Radio68622_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Radio68622_track_types, R.array.Radio68622_track_files);

			if (playlistExpandable) {
				needRefreshAction = true;

				// Accept a saved playlist up to a day old unless track info is
				// being shown or restored.
				long maxAge = 0L;
				if (!showingTrackInfo && !needTrackInfo) {
					// 1000 × 60 × 60 × 24 = 86,400,000 ms, which is one day.
					maxAge = 1000L * 60 * 60 * 24;
				}
				Intent loadPlaylistIntent = new Intent(
						"com.mivorio.dev410805.app377024.Radio68622.PlaylistManager.action.LOAD", null, this,
						Radio68622_PlaylistManager.class);
				loadPlaylistIntent.putExtra("com.mivorio.dev410805.app377024.PlaylistManager.extra.FILENAME",
						"Radio68622_playlist.json");
				loadPlaylistIntent.putExtra("com.mivorio.dev410805.app377024.PlaylistManager.extra.MAX_AGE_MILLISECS",
						maxAge);
				startService(loadPlaylistIntent);
			} else {
				playlist = new PlaylistExpander(this)
					.setAssetFolder("Radio68622/radio_playlist_377024_410805_68622")
					.setTracks(this, R.array.Radio68622_track_files, R.array.Radio68622_track_titles,
							R.array.Radio68622_track_descriptions, R.array.Radio68622_track_types)
					.setLoadMode(PlaylistLoadMode.AUTOMATIC)
					.setPlaylistMode(getPlaylistMode())
					.setRepeatMode(RepeatMode.OFF)
					.setOwner(getClass().getName())
					.build();
				restoreListState(listView);
			}
		} else {
			// While the manager is busy, a fresh start recomputes expandability and a recreation
			// keeps the restored value.
			if (savedInstanceState == null) {
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
						R.array.Radio68622_track_types, R.array.Radio68622_track_files);
			}
			if (Radio68622_PlaylistManager.isExpanding(this)) {
				// The playlist is being expanded, so show the progress indicator.
				showRefreshProgress();
			}
		}

		// Route the hardware volume keys to the music stream.
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

		findViewById(R.id.contentLayout);
		LifecycleHooks.onRootViewCreated();
		AppInitializer.initialize(this);

		// The current rotation is recorded once the layout and services are set up.
		final Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		// The list position becomes the item id of each entry. onContextItemSelected adds
		// contextIndexOffset to that id to get the playlist index.
		AdapterView.AdapterContextMenuInfo adapterMenuInfo =
				(AdapterView.AdapterContextMenuInfo) menuInfo;
		int targetIndex = adapterMenuInfo.position + contextIndexOffset;

		// Rows outside the playlist get no entries at all. The track info entry (group 6) also
		// needs a non-null item.
		if (playlist != null && playlist.isValidIndex(targetIndex)) {
			AudioItem item = playlist.getItem(targetIndex);
			if (item != null) {
				menu.setHeaderTitle(item.getTitle());
				menu.add(6, adapterMenuInfo.position, 0,
						R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone entry also requires telephony, matching the check in startSetRingtone.
			if (ringtoneEnabled && hasTelephony()) {
				menu.add(1, adapterMenuInfo.position, 0,
						R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(2, adapterMenuInfo.position, 0,
						R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(3, adapterMenuInfo.position, 0,
						R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(4, adapterMenuInfo.position, 0,
						R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Dialog 0 comes from the DialogFactory, dialog 2 shows track info and
	 * dialog 3 waits for track info to be retrieved.
	 */
	@Override
	protected Dialog onCreateDialog(final int id) {
		Dialog dialog = null;
		AlertDialog.Builder builder = null;
		switch (id) {
		case 0:
			dialog = DialogFactory.create(this);
			break;

		case 2: {
			// Kept in a field because onPrepareDialog fills its children and onSaveInstanceState
			// reads its scroll view.
			trackInfoView = LayoutInflater.from(this).inflate(
					R.layout.audio_track_info, null);
			builder = new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new Radio68622DialogClickListener(this))
					.setOnCancelListener(new Radio68622PlaybackCancelListener(this));
			dialog = builder.create();
		}
			break;

		case 3: {
			// Indeterminate wait dialog, with Radio68622LoadingCancelListener attached for
			// cancellation.
			ProgressDialog waitDialog = new ProgressDialog(this);
			dialog = waitDialog;
			waitDialog.setMessage(getString(R.string.getting_track_info));
			waitDialog.setIndeterminate(true);
			waitDialog.setOnCancelListener(new Radio68622LoadingCancelListener(this));
		}
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		// hasShareAction starts false, so the share item is removed unless the flag has been set.
		// When the item is kept, its provider gets the current share intent.
		if (hasShareAction) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				ShareActionProvider shareProvider = (ShareActionProvider) shareItem
						.getActionProvider();
				if (shareProvider != null) {
					shareProvider.setShareHistoryFileName("share_history.xml");
					shareProvider.setShareIntent(createShareIntent());
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		// The default menu is inflated into the same menu after the radio items.
		inflater.inflate(R.menu.default_options_menu, menu);

		// The refresh item is captured for showRefreshProgress, and a progress request made before
		// the menu existed is applied now.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressWhenActionReady) {
				showRefreshProgress();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onDestroy() {
		LifecycleHooks.onDestroy(this);
		super.onDestroy();
		// The running track info task is cancelled with interruption, and the pending item is
		// dropped.
		if (trackInfoLoadTask != null) {
			trackInfoLoadTask.cancel(true);
			trackInfoLoadTask = null;
		}
		pendingTrackInfoItem = null;

		audioService = null;

		// Releases the background drawables and the view reference.
		if (backgroundImage != null) {
			backgroundImage.setImageDrawable(null);
			backgroundImage.setBackgroundDrawable(null);
			backgroundImage = null;
		}
	}

	@Override
	protected void onListItemClick(final ListView lv, final View view, final int position, final long id) {
		// A tap plays the matching playlist track. Negative indexes are ignored.
		int targetIndex = contextIndexOffset + position;
		if (targetIndex >= 0) {
			playTrackAt(targetIndex);
		}
		super.onListItemClick(lv, view, position, id);
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {

			case R.id.stop:
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this,
							audioService.getClass()));
				}
				handled = true;
				break;

			case R.id.refresh:
				// The list position is saved before expansion so the reloaded list can return to
				// it.
				savePlaybackState();
				expandPlaylist();
				handled = true;
				break;

			case R.id.share:
				startActivity(createShareIntent());
				handled = true;
				break;

			// The shuffle items leave handled false, so the item is still offered to
			// ActionBarHelper and to the superclass.
			case R.id.shuffle_mode_on:
				setPlaylistMode(PlaylistMode.SHUFFLE, null);
				break;

			case R.id.shuffle_mode_off:
				setPlaylistMode(PlaylistMode.SEQUENTIAL, null);
				break;

			// The repeat items count as handled only when a playlist exists.
			case R.id.repeat_mode_off: {
				if (playlist != null) {
					setRepeatMode(RepeatMode.OFF, null);
					handled = true;
				}
			}
				break;

			case R.id.repeat_mode_single: {
				if (playlist != null) {
					setRepeatMode(RepeatMode.ONE_TRACK, null);
					handled = true;
				}
			}
				break;

			case R.id.repeat_mode_all: {
				if (playlist != null) {
					setRepeatMode(RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
			}
				break;

			case R.id.goto_current_track: {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
			}
				break;

			default:
				break;
		}

		// Short-circuit order: local handling first, then ActionBarHelper, then the superclass.
		return handled || ActionBarHelper.onOptionsItemSelected(this, item) || super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		LifecycleHooks.onPause(this);
		super.onPause();
		// List position and playlist state are saved each time the activity leaves the foreground.
		// retainingInstance is reset after onRetainNonConfigurationInstance set it.
		savePlaybackState();
		retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(final int dialogNumber, final Dialog dialog) {
		super.onPrepareDialog(dialogNumber, dialog);
		// Dialog 2 is filled only while showingTrackInfo is set and its view exists.
		if (dialogNumber == 2) {
			if (showingTrackInfo) {
				if (trackInfoView != null) {
					TextView titleView = (TextView) trackInfoView
							.findViewById(R.id.title_text);
					if (titleView != null) {
						// An empty or null title shows the track_has_no_title text.
						if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
							titleView.setText(trackInfoTitle);
						} else {
							titleView.setText(getString(R.string.track_has_no_title));
						}
					}

					// Each section (artist, album, year, shoutcast, description) hides its
					// heading, divider and text together when its value is null or empty, and
					// otherwise shows all three with the text set.
					final View authorHeading = trackInfoView.findViewById(R.id.artist_heading);
					final View authorLine = trackInfoView.findViewById(R.id.artist_line);
					final TextView authorText =
							(TextView) trackInfoView.findViewById(R.id.artist_text);
					if ((trackInfoArtist == null) || (trackInfoArtist.length() <= 0)) {
						if (authorHeading != null) {
							authorHeading.setVisibility(View.GONE);
						}
						if (authorLine != null) {
							authorLine.setVisibility(View.GONE);
						}
						if (authorText != null) {
							authorText.setVisibility(View.GONE);
						}
					} else {
						if (authorHeading != null) {
							authorHeading.setVisibility(View.VISIBLE);
						}
						if (authorLine != null) {
							authorLine.setVisibility(View.VISIBLE);
						}
						if (authorText != null) {
							authorText.setText(trackInfoArtist);
							authorText.setVisibility(View.VISIBLE);
						}
					}

					final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
					final View albumLine = trackInfoView.findViewById(R.id.album_line);
					final TextView albumText =
							(TextView) trackInfoView.findViewById(R.id.album_text);
					if ((trackInfoAlbum == null) || (trackInfoAlbum.length() <= 0)) {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.GONE);
						}
						if (albumLine != null) {
							albumLine.setVisibility(View.GONE);
						}
						if (albumText != null) {
							albumText.setVisibility(View.GONE);
						}
					} else {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.VISIBLE);
						}
						if (albumLine != null) {
							albumLine.setVisibility(View.VISIBLE);
						}
						if (albumText != null) {
							albumText.setText(trackInfoAlbum);
							albumText.setVisibility(View.VISIBLE);
						}
					}

					final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
					final View yearLine = trackInfoView.findViewById(R.id.year_line);
					final TextView yearText =
							(TextView) trackInfoView.findViewById(R.id.year_text);
					if ((trackInfoYear == null) || (trackInfoYear.length() <= 0)) {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.GONE);
						}
						if (yearLine != null) {
							yearLine.setVisibility(View.GONE);
						}
						if (yearText != null) {
							yearText.setVisibility(View.GONE);
						}
					} else {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.VISIBLE);
						}
						if (yearLine != null) {
							yearLine.setVisibility(View.VISIBLE);
						}
						if (yearText != null) {
							yearText.setText(trackInfoYear);
							yearText.setVisibility(View.VISIBLE);
						}
					}

					final View shoutcastHeading =
							trackInfoView.findViewById(R.id.shoutcast_heading);
					final View shoutcastLine =
							trackInfoView.findViewById(R.id.shoutcast_line);
					final TextView shoutcastText =
							(TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if ((trackInfoShoutcast == null) || (trackInfoShoutcast.length() <= 0)) {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.GONE);
						}
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.GONE);
						}
						if (shoutcastText != null) {
							shoutcastText.setVisibility(View.GONE);
						}
					} else {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.VISIBLE);
						}
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.VISIBLE);
						}
						if (shoutcastText != null) {
							shoutcastText.setText(trackInfoShoutcast);
							shoutcastText.setVisibility(View.VISIBLE);
						}
					}

					final View descriptionHeading =
							trackInfoView.findViewById(R.id.description_heading);
					final View descriptionLine =
							trackInfoView.findViewById(R.id.description_line);
					final TextView descriptionText =
							(TextView) trackInfoView.findViewById(R.id.description_text);
					if ((trackInfoDescription == null) || (trackInfoDescription.length() <= 0)) {
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.GONE);
						}
						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.GONE);
						}
						if (descriptionText != null) {
							descriptionText.setVisibility(View.GONE);
						}
					} else {
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.VISIBLE);
						}
						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.VISIBLE);
						}
						if (descriptionText != null) {
							descriptionText.setText(trackInfoDescription);
							descriptionText.setVisibility(View.VISIBLE);

							final ScrollView scroller =
									(ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scroller != null) {
								// Posted so that it runs after the ScrollView has handled the new
								// text.
								scroller.post(new Radio68622ScrollToEndRunnable(this, scroller));
							}
						}
					}
				}
			}
		} else if (dialogNumber == 3) {
			// Start retrieving the track info for the pending item.
			final AudioItem item = pendingTrackInfoItem;
			if (item != null) {
				// Streams are queried only when hasChangedHtml accepts the uri. Otherwise empty
				// metadata is applied at once, giving a plain title and no shoutcast section.
				if (item.getType().isStream()) {
					// Only query the stream again if its status page changed.
					if (hasChangedHtml(item.getUri())) {
						pendingTrackInfoItem = item;
						final Radio68622StreamListener streamListener = new Radio68622StreamListener(this, item);
						final StreamInfoTask stationStatusTask = new StreamInfoTask(
								streamListener);
						// The task is stored so that onDestroy can cancel it.
						trackInfoLoadTask = stationStatusTask;
						stationStatusTask.execute(new String[]{item.getUri()});
					} else {
						applyTrackInfo(item, IcyMetadata.empty());
					}
				} else {
					pendingTrackInfoItem = item;
					final Radio68622TrackInfoCallback trackInfoCallback = new Radio68622TrackInfoCallback(this, item);
					// Assets are opened relative to the playlist folder: folder "a" and uri
					// "b.mp3" give "a/b.mp3". A null or empty folder uses the uri alone.
					if (item.isAsset()) {
						final FileInfoTask assetInfoTask = new FileInfoTask(trackInfoCallback);
						trackInfoLoadTask = assetInfoTask;
						try {
							String fromFile = item.getUri();
							String fromFolder = playlist.getFolder();
							String assetPath = (fromFolder != null) && (!"".equals(fromFolder))
									? fromFolder + "/" + fromFile : fromFile;
							assetInfoTask.execute(new Object[]{getAssets().openFd(assetPath)});
						} catch (IOException e) {
							e.printStackTrace();

							// The asset can't be read, so report the failure.
							trackInfoLoadTask = null;
							pendingTrackInfoItem = null;
							if (handler != null) {
								handler.post(new Radio68622TrackInfoUpdater(this, item));
							}
						}
					} else {
						// Items that are not assets pass their uri to FileInfoTask.
						final FileInfoTask fileInfoTask = new FileInfoTask(trackInfoCallback);
						trackInfoLoadTask = fileInfoTask;
						fileInfoTask.execute(new Object[]{item.getUri()});
					}
				}
			} else if (handler != null) {
				// Without a pending item, an error runnable is posted instead of starting a
				// lookup.
				handler.post(new Radio68622ToastTrackInfoError(this));
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// The hook is called only for an expandable playlist.
		if (playlistExpandable) {
			LifecycleHooks.onRestart();
		}
	}

	@Override
	protected void onRestoreInstanceState(final Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// Restored to the list view in onResume().
		listState = savedInstanceState.getParcelable("listState");
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The saved list state is applied once and then cleared, so later resumes keep the live
		// scroll position.
		if (listState != null) {
			ListView list = getListView();
			list.onRestoreInstanceState(listState);
			listState = null;
		}

		LifecycleHooks.onResume(this);
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		// Marks a recreation for a configuration change. onPause clears the flag.
		retainingInstance = true;
		return super.onRetainNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);

		// listState is also kept in the field, so onResume applies it if the activity resumes
		// without being recreated.
		listState = getListView().onSaveInstanceState();
		outState.putParcelable("listState", listState);

		// The pending item is stored only while a lookup runs. onCreate uses its presence to set
		// the saved playlist's allowed age to 0.
		if (pendingTrackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		}
		outState.putString("LastBad7Html", lastBad7Html);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll position is captured only while the dialog is showing.
		if (showingTrackInfo && (trackInfoView != null)) {
			final View descriptionScroller = trackInfoView.findViewById(R.id.scrollview);
			if (descriptionScroller != null) {
				trackInfoScrollY = descriptionScroller.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady",
				progressWhenActionReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();
		LifecycleHooks.onStart(this);

		ActionBarHelper.selectNavigationItem(getSupportActionBar(), navigationIndex);

		streamMode = PodcastPreferences.getPlaybackType(this);

		// Bind to the audio service.
		if (!serviceBound && !bindRequested) {
			// bindRequested prevents a second bind while the first is pending. onStop clears both
			// flags after unbinding.
			bindRequested = true;
			Intent serviceIntent = new Intent("com.mivorio.dev410805.app377024.audio.action.START", null, this,
					AudioService.class);
			serviceIntent.putExtra("com.mivorio.dev410805.app377024.extra.PLAYER_TYPE", 3);
			bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
		}

		// Listen for state changes of the player.
		if (audioServiceReceiver == null) {
			IntentFilter filter =
					new IntentFilter("com.mivorio.dev410805.app377024.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev410805.app377024.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev410805.app377024.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev410805.app377024.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev410805.app377024.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new Radio68622AudioServiceReceiver(this);
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, filter);
			}
		}

		// Start listening for ringtone set messages.
		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.mivorio.dev410805.app377024.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev410805.app377024.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new Radio68622SetRingtoneReceiver(this);
			if (setRingtoneReceiver != null) {
				registerReceiver(setRingtoneReceiver, filter);
			}
		}

		// Start listening for playlist manager broadcast messages.
		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.mivorio.dev410805.app377024.Radio68622.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev410805.app377024.Radio68622.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev410805.app377024.Radio68622.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev410805.app377024.Radio68622.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev410805.app377024.Radio68622.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new Radio68622PlaylistManagerReceiver(this);
			if (playlistManagerReceiver != null) {
				registerReceiver(playlistManagerReceiver, filter);
			}
		}

		// Refreshes the screen at once. If no service is attached yet, this does nothing.
		updatePlaybackUi();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// The playlist is saved only when it comes from the manager and the manager isn't already
		// saving or expanding.
		if (playlistExpandable && !Radio68622_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if (cacheRefreshTask != null) {
			cacheRefreshTask.cancel(true);
			cacheRefreshTask = null;
		}

		// Unbinds also when a bind was only requested, and resets both flags so that the next
		// onStart binds again.
		if (serviceBound || bindRequested) {
			unbindService(serviceConnection);
			serviceBound = false;
			bindRequested = false;
		}

		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Cached views are cleared so they are looked up again after the next start, which also
		// lets updatePlaybackUi rewrite the title.
		trackTitleView = null;
		seekBar = null;
		hideRefreshProgress();
		LifecycleHooks.onStop(this);
	}

	@Override
	protected void onUserLeaveHint() {
	}
}

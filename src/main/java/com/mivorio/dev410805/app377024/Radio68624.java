/*
 * Runs a list screen for a radio playlist, starting, pausing and stepping playback through
 * AudioService and mirroring that service's broadcasts in its title, time and play/pause controls.
 * onCreate either asks Radio68624_PlaylistManager to load a saved JSON playlist or builds the
 * playlist at once from resource arrays. PlaylistManagerReceiver then installs a loaded or
 * expanded playlist, syncs it into the service and restores the list's scroll position. onStart
 * binds the service and registers three receivers, which onStop unbinds and unregisters again.
 * Track info is fetched behind progress dialog 3 and shown in dialog 2, and its text is kept
 * across activity recreation.
 */
package com.mivorio.dev410805.app377024;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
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

public class Radio68624 extends SherlockListActivity implements View.OnClickListener
{
	/**
	 * Dialog id of the progress dialog shown while track info is fetched; onCreateDialog and
	 * onPrepareDialog switch on it together with the literal ids 0 and 2.
	 */
	private final static int LOADING_HTML = 3;

	private static boolean autoStart = true;
	/**
	 * Shared by every instance; onCreate reads its "button_grid" flag to set the action bar
	 * display options.
	 */
	private final static PreferenceHelper helper = new PreferenceHelper();

	private PlaylistManagerReceiver playlistManagerReceiver;
	private Radio68624CacheTask cacheTask;
	/**
	 * Inflated when dialog 2 is created and kept, so onPrepareDialog can fill its sections and
	 * onSaveInstanceState can read its scroll offset.
	 */
	private View trackInfoView;
	/**
	 * Vertical scroll offset of the track info scroll view. It is saved under "TrackInfoScrollY"
	 * only while dialog 2 is showing, and resetTrackInfoScroll sets it back to 0.
	 */
	int trackInfoScrollY;
	/**
	 * These six strings hold the text of dialog 2's sections. A null or empty value hides that
	 * section's heading, divider line and text in onPrepareDialog. All six are saved and restored
	 * with the instance state.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched. It is saved under "GettingTrackInfo" so a recreated
	 * activity treats the lookup as still open. It is cleared when the info is shown, when opening
	 * an asset fails, and in onDestroy.
	 */
	AudioItem pendingItem;
	/**
	 * The running lookup task. onDestroy cancels it with interruption, and clearPendingTask drops
	 * it once it is finished.
	 */
	TrackInfoLoadTask pendingTask;
	/**
	 * A stream URI equal to this value skips the network lookup and shows empty metadata instead.
	 * The value is saved under "LastBad7Html". Because it is volatile, a write made on any thread
	 * is seen by reads on the UI thread.
	 */
	volatile String lastBadHtml;
	/**
	 * True when the resource arrays describe an expandable playlist. It decides whether onCreate
	 * loads the JSON file, whether onStop saves the playlist and whether onRestart calls
	 * LifecycleHooks.
	 */
	private boolean playlistExpandable;
	/**
	 * True only for a create with no saved state. restoreListState uses it once to decide on auto
	 * play and then clears it, so later reloads never restart playback.
	 */
	boolean needsSelectionRestore;
	private boolean retainingInstance;
	/**
	 * ListView state carried from onRestoreInstanceState to onResume and then dropped, so it is
	 * applied once.
	 */
	private Parcelable listState;
	/**
	 * The refresh action item, or null when the menu has no refresh item or has not been created
	 * yet. The refresh spinner is set as this item's action view.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Records a spinner request made before the options menu existed; onCreateOptionsMenu applies
	 * it once refreshMenuItem is found. It survives recreation under
	 * "StartProgressWhenActionReady".
	 */
	private boolean progressPending;
	/**
	 * Keeps the refresh item in the options menu. onCreate sets it for expandable playlists.
	 */
	private boolean needRefreshAction;
	/**
	 * Whether dialog 2 is on screen. Filling that dialog and saving its scroll offset both depend
	 * on this flag.
	 */
	boolean showingTrackInfo;
	/**
	 * Added to a list row position to get the playlist index, both in list clicks and in the
	 * context menu.
	 */
	private int positionOffset;
	/**
	 * This screen's playlist, which can be a different object from the one the service plays;
	 * isServicePlayingPlaylist compares the two with isSamePlaylist.
	 */
	Playlist playlist;
	/**
	 * The seek bar and time view are looked up lazily by id. Callers null-check them because the
	 * layout may lack them; onStop clears seekBar so the next start looks it up again.
	 */
	SeekBar seekBar;
	TextView currentTimeView;
	private TextView titleView;
	private ImageView backgroundImage;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	/**
	 * Last text passed to setTrackTitle, kept even when the title view is missing. It is saved
	 * under "StatusText" and compared with the no_track string when playback stops.
	 */
	String statusText;
	/**
	 * Null until the service reference is set, and again after onDestroy; callers test for null or
	 * go through isServicePlayingPlaylist first.
	 */
	AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	boolean audioCacheServiceBound;
	/**
	 * When null, the cache menu actions send intents to AudioCacheService instead of calling it,
	 * and isCached returns false.
	 */
	AudioCacheService audioCacheService;
	private SetRingtoneReceiver ringtoneReceiver;
	/**
	 * -1 means unset; onCreate replaces it with ActionBarHelper's default index.
	 */
	int navigationIndex = -1;
	private PlaybackType sourceType = PlaybackType.STREAM;
	private Toast toast = null;
	boolean serviceBound = false;
	/**
	 * Set while a bind request is waiting for its connection callback, so onStart and playTrackAt
	 * do not bind a second time; onStop clears it together with serviceBound.
	 */
	private boolean bindPending = false;
	/**
	 * These flags gate both the context menu entries that are added and the handlers that act on
	 * them. With these values only the share entry appears.
	 */
	private boolean ringtoneMenuEnabled = false;
	private boolean notificationMenuEnabled = false;
	private boolean alarmMenuEnabled = false;
	private boolean shareMenuEnabled = true;
	private boolean showShareAction = false;
	boolean showTimeOnBlink = false;
	/**
	 * Created when the activity is constructed, which happens on the UI thread, so runnables
	 * posted to it run on that thread.
	 */
	private final Handler handler = new Handler();
	private int displayRotation = -1;
	private ServiceConnection audioServiceConnection = new Radio68624AudioConnection(this);
	private ServiceConnection audioCacheServiceConnection = new Radio68624CacheConnection(this);
	/**
	 * The ticker switches the current time view between blinking (paused) and steady (playing or
	 * stopped).
	 */
	ProgressTicker progressTicker = new ProgressTicker(new Radio68624TickListener(this));
	/**
	 * Reposted by refreshPlaybackUi one second after each refresh while the service plays.
	 */
	Runnable progressUpdater = new Radio68624PositionRunnable(this);

	/**
	 * Converts a playback position for the time view; used for POSITION_CHANGED broadcasts.
	 */
	static String formatTime(int position)
	{
		return TimeFormat.format(position);
	}

	/**
	 * Builds "title (artist, album, year)", leaving out empty parts. For example, artist "A" with
	 * year "1999" gives "Song (A, 1999)"; album "B" with year "2001" gives "Song (B, 2001)"; no
	 * extras gives just "Song". A shareable URI is appended after a space. With no title the URI
	 * alone is used, and a null item gives an empty description. The result is wrapped in the
	 * listening_to string.
	 */
	private String getItemDescription(AudioItem item)
	{
		String itemDescription = null;

		if(item != null)
		{
			String title = item.getTitle();

			if(title != null && title.length() > 0)
			{
				String artist = item.getArtist();
				String album = item.getAlbum();
				String year = item.getYear();

				// Each flag means the matching field is non-null and non-empty; only those fields
				// enter the parentheses.
				final boolean hasArtist, hasAlbum, hasYear;

				if(artist != null && artist.length() > 0)
				{
					hasArtist = true;
				}
				else
				{
					hasArtist = false;
				}

				if(album != null && album.length() > 0)
				{
					hasAlbum = true;
				}
				else
				{
					hasAlbum = false;
				}

				if(year != null && year.length() > 0)
				{
					hasYear = true;
				}
				else
				{
					hasYear = false;
				}

				if(hasArtist || hasAlbum || hasYear)
				{
					// Parentheses are opened only when at least one of the three fields is
					// present, so a bare title never gets "()" appended.
					itemDescription = title + " (";

					if(hasArtist)
					{
						itemDescription += artist;

						if(hasAlbum)
						{
							itemDescription += ", " + album;
						}

						if(hasYear)
						{
							itemDescription += ", " + year;
						}
					}
					else
					{
						if(hasAlbum)
						{
							itemDescription += album;
						}

						if(hasYear)
						{
							// The artist is absent in this branch, so a comma goes before the year
							// only when an album was written first.
							itemDescription += (hasAlbum ? ", ": "") + year;
						}
					}

					itemDescription += ")";
				}
				else
				{
					itemDescription = title;
				}

				if(item.hasShareableUri())
				{
					itemDescription += (itemDescription.length() > 0 ? " " : "") + item.getUri();
				}
			}
			else
			{
				// Without a title, an item is described by its URI, or by an empty string when the
				// URI is null or empty.
				String uri = item.getUri();

				itemDescription = (uri == null || uri.length() <= 0 ? "" : item.getUri());
			}
		}

		if(itemDescription == null)
		{
			itemDescription = "";
		}

		return getString(R.string.listening_to, itemDescription);
	}

	/**
	 * Checks run in this order: external storage mounted, playlist present, valid index, not a
	 * live stream, and telephony for TYPE_RINGTONE. Each failed check shows a long toast. When all
	 * pass, SetRingtoneService receives the item, the playlist folder and the type, and it answers
	 * with the broadcasts SetRingtoneReceiver listens for.
	 */
	private void setRingtone(int index, int ringtoneType)
	{
		if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			if(playlist != null)
			{
				// An out-of-range index yields null here and is reported as "could not get
				// selected item".
				AudioItem item = (playlist.isValidIndex(index)
						? playlist.getItem(index) : null);

				if(item != null)
				{
					// getRingtoneTypeLabel throws for anything other than the three
					// RingtoneManager types, so ringtoneType must be one of them.
					if(item.getType().isStream())
					{
						Toast.makeText(this,
								getString(R.string.unable_to_set_live_stream,
										getRingtoneTypeLabel(ringtoneType)),
										Toast.LENGTH_LONG).show();
					}
					else if(!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
					{
						Toast.makeText(this,
								R.string.unable_to_set_ringtone_on_wifi,
										Toast.LENGTH_LONG).show();
					}
					else
					{
						Intent intent = new Intent(this, SetRingtoneService.class);

						intent.putExtra("com.mivorio.dev410805.app377024.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.mivorio.dev410805.app377024.SetRingtoneService.AUDIO_FOLDER",
								playlist.getFolder());
						intent.putExtra("com.mivorio.dev410805.app377024.SetRingtoneService.RINGTONE_TYPE",
								ringtoneType);

						startService(intent);
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			Toast.makeText(this,
					getString(R.string.unable_to_set_no_external_storage,
							getRingtoneTypeLabel(ringtoneType)),
							Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Creates the adapter the first time and afterwards swaps the playlist into the existing one.
	 * It then scrolls to the row and pixel offset that savePlaybackState stored, defaulting to the
	 * top. Expanding, loading and building the playlist all end here.
	 */
	void restoreListState(ListView listView)
	{
		if(listView != null)
		{
			if(getListAdapter() == null)
			{
				setListAdapter(new PlaylistAdapter(this, playlist, R.layout.audio_list_row_radio68624));
			}
			else
			{
				PlaylistAdapter listAdapter = (PlaylistAdapter)getListAdapter();

				if(listAdapter != null)
				{
					listAdapter.setPlaylist(playlist);
				}
			}

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);

			if(prefs != null)
			{
				// listIndex is the first visible row and listTop is its pixel offset, so
				// setSelectionFromTop puts the same row back at the same place.
				int listIndex = prefs.getInt("listIndex", 0);
				int listTop = prefs.getInt("listTop", 0);

				getListView().setSelectionFromTop(listIndex, listTop);
			}

			// On a fresh start, begin playback of the first track if the service asks for it
			if(needsSelectionRestore && playlist != null && audioService != null)
			{
				boolean isServicePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

				// && binds tighter than ||, so forced auto play always starts track 0. Plain auto
				// play starts it only when the service is not already on this playlist; for
				// example, reopening the screen while this playlist plays leaves that playback
				// alone.
				if(audioService.isAutoPlayForced() || audioService.isAutoPlayEnabled() && !isServicePlaylist)
				{
					playTrackAt(0);
				}

				// Cleared whether or not playback started, so a later expand or load cannot
				// trigger auto play again.
				needsSelectionRestore = false;
			}
		}
	}

	/**
	 * Pending state is cleared before posting so that state saved in between no longer records a
	 * running lookup; the dialog update itself runs later on the handler's thread.
	 */
	void showTrackInfo(AudioItem item, IcyMetadata metadata)
	{
		pendingTask = null;
		pendingItem = null;

		if(handler != null)
		{
			handler.post(new ApplyTrackInfoRunnable(this, item, metadata));
		}
	}

	/**
	 * item must be non-null. metadata is compared by reference with what IcyMetadata.empty()
	 * returns, and that value is treated like null: only the item title shows and the empty
	 * shoutcast text hides that section. Artist, album and year are always cleared, so those
	 * sections stay hidden for data set here.
	 */
	void setTrackInfo(AudioItem item, IcyMetadata metadata)
	{
		if(metadata != null && metadata != IcyMetadata.empty())
		{
			String lineSeparator = System.getProperty("line.separator");

			if(metadata.getSongTitle().length() > 0)
			{
				// A blank line separates the station title from the song currently playing, for
				// example "Station", then an empty line, then "Song".
				trackInfoTitle = item.getTitle() + lineSeparator + lineSeparator + metadata.getSongTitle();
			}
			else
			{
				trackInfoTitle = item.getTitle();
			}

			trackInfoShoutcast = new StringBuilder()
					.append(metadata.getStreamStatus() != 0
							? getString(R.string.metadata_status_online)
							: getString(R.string.metadata_status_offline))
					.append(lineSeparator)
					.append(getString(R.string.metadata_current_listeners,
							Integer.valueOf(metadata.getCurrentListeners()),
							Integer.valueOf(metadata.getUniqueListeners())))
					.append(lineSeparator)
					.append(getString(R.string.metadata_peak_listeners,
							Integer.valueOf(metadata.getPeakListeners())))
					.append(lineSeparator)
					.append(getString(R.string.metadata_max_listeners,
							Integer.valueOf(metadata.getMaxListeners())))
					.append(lineSeparator)
					.append(getString(R.string.metadata_bitrate,
							Integer.valueOf(metadata.getBitrate())))
					.toString();
		}
		else
		{
			trackInfoTitle = item.getTitle();
			trackInfoShoutcast = "";
		}

		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.getDescription();
	}

	/**
	 * The mode is set on both this screen's playlist and the service's, because these can be
	 * separate objects. It is kept in the "AudioActivity" preferences file under PLAYLIST_MODE. A
	 * null or empty description, as the options menu passes, changes the mode without a toast.
	 */
	private void setPlaylistMode(PlaylistMode mode, String description)
	{
		if(playlist != null)
		{
			playlist.setPlaylistMode(mode);
		}

		if(audioService != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();

			if(servicePlaylist != null)
			{
				servicePlaylist.setPlaylistMode(mode);
			}
		}

		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev410805.app377024.AudioActivity", MODE_PRIVATE);

		if(prefs != null)
		{
			SharedPreferences.Editor edit = prefs.edit();

			if(edit != null)
			{
				edit.putString("PLAYLIST_MODE", mode.name());
				edit.commit();
			}
		}

		if(description != null && description.length() > 0)
		{
			showToast(description);
		}
	}

	/**
	 * Same pattern as setPlaylistMode: the service and local playlist both get the mode, it is
	 * kept under REPEAT_MODE, and a toast appears only for a non-empty description.
	 */
	private void setRepeatMode(RepeatMode mode, String description)
	{
		if(audioService != null)
		{
			audioService.setRepeatMode(mode);
		}

		if(playlist != null)
		{
			playlist.setRepeatMode(mode);
		}

		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev410805.app377024.AudioActivity", MODE_PRIVATE);

		if(prefs != null)
		{
			SharedPreferences.Editor edit = prefs.edit();

			if(edit != null)
			{
				edit.putString("REPEAT_MODE", mode.name());
				edit.commit();
			}
		}

		if(description != null && description.length() > 0)
		{
			showToast(description);
		}
	}

	/**
	 * Exactly one of the play and pause buttons is visible. Playback counts only while the service
	 * plays this playlist, so playback started from another playlist leaves the play button
	 * showing.
	 */
	private void updatePlayPauseButtons(boolean isPlaying)
	{
		isPlaying = (isPlaying && isServicePlayingPlaylist());

		if(playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}

		if(playButton != null)
		{
			if(isPlaying)
			{
				playButton.setVisibility(View.GONE);
			}
			else
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if(pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}

		if(pauseButton != null)
		{
			if(isPlaying)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private static boolean showsSeekBar()
	{
		return false;
	}

	/**
	 * True only when the cache service is set, the URI is non-empty, and a file exists at the path
	 * the service maps the URI to.
	 */
	boolean isCached(String uri)
	{
		return audioCacheService != null && uri != null && uri.length() > 0
				&& new File(audioCacheService.getPath(uri)).exists();
	}

	/**
	 * A null URI returns false, so a stream item without a URI shows empty metadata instead of
	 * starting a lookup.
	 */
	boolean isNewBadHtml(String uri)
	{
		return (uri != null && !uri.equals(lastBadHtml));
	}

	/**
	 * The list adapter must already be set, since the item is read from it. The playlist is handed
	 * to the service and a play intent carries the index. If the service is not bound yet, the
	 * same intent is used to bind, and bindPending stops a duplicate bind from onStart.
	 */
	void playTrackAt(int newIndex)
	{
		if(playlist != null)
		{
			playlist.setCurrentIndex(newIndex);
		}

		AudioItem currentItem = (AudioItem)getListAdapter().getItem(newIndex);

		if(currentItem != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.refreshPlaylist();
			audioService.setPlayOnLoad(false);

			Intent intent = new Intent(audioService.getPlayAction(),
					null, Radio68624.this, audioService.getClass());
			intent.putExtra("com.mivorio.dev410805.app377024.extra.TRACK_INDEX", newIndex);

			startService(intent);

			// refreshPlaybackUi rewrites the title only while titleView is null, so clearing it
			// makes the new track's now-playing text appear.
			titleView = null;

			if(serviceBound)
			{
				refreshPlaybackUi();
			}
			else
			{
				bindPending = true;
				bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
			}
		}
	}

	// Brings the service's playlist in line with a freshly loaded one, keeping the current track
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		if(audioService != null && newPlaylist != null)
		{
			Playlist audioServicePlaylist = audioService.getPlaylist();

			if(audioServicePlaylist != null)
			{
				// When the service already holds this screen's playlist object, the index search
				// is skipped and only the player state is copied.
				if(!audioServicePlaylist.equals(playlist))
				{
					if(!audioServicePlaylist.isSamePlaylist(newPlaylist))
					{
						return;
					}

					int index = audioServicePlaylist.getCurrentIndex();

					if(index == -1
							|| !AudioItem.isSame(audioServicePlaylist.getItem(index),
									audioService.getCurrentItem()))
					{
						AudioItem currentItem = audioService.getCurrentItem();

						if(currentItem != null)
						{
							index = newPlaylist.indexOf(currentItem);

							if(index == -1)
							{
								index = newPlaylist.indexOfUri(currentItem.getUri());
							}
						}
						else
						{
							index = -1;
						}
					}

					// An index that is -1 or out of range leaves newPlaylist's own current index
					// unchanged.
					if(newPlaylist.isValidIndex(index))
					{
						newPlaylist.setCurrentIndex(index);
					}
				}

				newPlaylist.setPlayerState(audioService.getState());
			}

			audioService.setPlaylist(newPlaylist);
			audioService.refreshPlaylist();
		}
	}

	/**
	 * A single Toast is reused, so quick mode toggles replace its text rather than queueing
	 * separate toasts; null or empty messages are ignored.
	 */
	private void showToast(String message)
	{
		if(message != null && message.length() > 0)
		{
			if(toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if(toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}

	private static boolean showsCurrentTime()
	{
		return true;
	}

	/**
	 * Throws IllegalArgumentException for any type other than ringtone, notification or alarm.
	 */
	private String getRingtoneTypeLabel(int ringtoneType)
	{
		String label;
		switch(ringtoneType)
		{
		case RingtoneManager.TYPE_RINGTONE:
			label = getString(R.string.ringtone);
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			label = getString(R.string.notification_sound);
			break;
		case RingtoneManager.TYPE_ALARM:
			label = getString(R.string.alarm_sound);
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}

		return label;
	}

	void setCurrentTimeText(String text)
	{
		if(currentTimeView == null)
		{
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}

		if(currentTimeView != null)
		{
			currentTimeView.setText(text);
		}
	}

	private static boolean showsNowPlayingText()
	{
		return true;
	}

	/**
	 * statusText is updated even when the title view cannot be found, so saved state and the
	 * Stopped handling still see the latest text.
	 */
	final void setTrackTitle(String text)
	{
		statusText = text;

		if(titleView == null)
		{
			titleView = (TextView)findViewById(R.id.track_title);
		}

		if(titleView != null)
		{
			titleView.setText(text);
		}
	}

	private static boolean usesAudioCache()
	{
		return false;
	}

	private static RepeatMode getDefaultRepeatMode()
	{
		return RepeatMode.OFF;
	}

	/**
	 * Drops the finished or cancelled track info lookup, so onSaveInstanceState no longer records
	 * it.
	 */
	static void clearPendingTask(Radio68624 radio)
	{
		radio.pendingTask = null;
	}

	/**
	 * Drops the item whose info was being fetched, so onSaveInstanceState no longer saves it and a
	 * recreated activity does not treat the lookup as open.
	 */
	static void resetTrackInfo(Radio68624 radio)
	{
		radio.pendingItem = null;
	}

	/**
	 * New track info opens at the top of dialog 2 instead of at an offset saved for earlier info.
	 */
	static void resetTrackInfoScroll(Radio68624 radio)
	{
		radio.trackInfoScrollY = 0;
	}

	/**
	 * The cache service is gone, so its reference is dropped.
	 */
	static void resetCacheState(Radio68624 radio)
	{
		radio.audioCacheService = null;
	}

	/**
	 * Builds the playlist shell (asset folder, automatic loading, current mode, repeat off, this
	 * class as owner) and hands it to the manager through the static setCurrentPlaylist.
	 * setCurrentPlaylist is called before the EXPAND intent is sent, which carries the resource
	 * array ids and the JSON file name. If no shell can be built, a toast appears and the list is
	 * rebuilt from the existing playlist.
	 */
	final void expandPlaylist()
	{
		Intent intent = new Intent("com.mivorio.dev410805.app377024.Radio68624.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Radio68624_PlaylistManager.class);

		Playlist expandedPlaylist = new PlaylistExpander(this)
				.setAssetFolder("Radio68624/radio_playlist_377024_410805_68624")
				.setLoadMode(PlaylistLoadMode.AUTOMATIC).setPlaylistMode(getPlaylistMode())
				.setRepeatMode(RepeatMode.OFF).setOwner(getClass().getName()).build();

		if(expandedPlaylist != null)
		{
			Radio68624_PlaylistManager.setCurrentPlaylist(expandedPlaylist);

			intent.putExtra("com.mivorio.dev410805.app377024.PlaylistManager.extra.FILES_RES_ID",
					R.array.Radio68624_track_files);
			intent.putExtra("com.mivorio.dev410805.app377024.PlaylistManager.extra.TITLES_RES_ID",
					R.array.Radio68624_track_titles);
			intent.putExtra("com.mivorio.dev410805.app377024.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
					R.array.Radio68624_track_descriptions);
			intent.putExtra("com.mivorio.dev410805.app377024.PlaylistManager.extra.TRACK_TYPES_RES_ID",
					R.array.Radio68624_track_types);
			intent.putExtra("com.mivorio.dev410805.app377024.PlaylistManager.extra.FILENAME",
					"Radio68624_playlist.json");
			intent.putExtra("com.mivorio.dev410805.app377024.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

			startService(intent);
			// The spinner stays up until a PLAYLIST_EXPANDED broadcast or an ERROR_EXPANDING
			// status arrives.
			showRefreshProgress();
		}
		else
		{
			Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
			restoreListState(getListView());
		}
	}

	/**
	 * The playlist's mode, else the service's, else SEQUENTIAL.
	 */
	final PlaylistMode getPlaylistMode()
	{
		PlaylistMode mode = null;

		if(mode == null)
		{
			if(playlist != null)
			{
				mode = playlist.getPlaylistMode();
			}
			else if(audioService != null)
			{
				mode = audioService.getPlaylistMode();
			}
			else
			{
				mode = PlaylistMode.SEQUENTIAL;
			}
		}

		return mode;
	}

	/**
	 * Runs in onPause and before a refresh. The first visible row and the top of its view are
	 * stored; for example, row 7 scrolled 30 px above the list edge stores 7 and -30. Player state
	 * and current index are stored only when a playlist exists.
	 */
	private void savePlaybackState()
	{
		int listIndex = getListView().getFirstVisiblePosition();
		View firstVisibleItem = getListView().getChildAt(0);

		int listTop = (firstVisibleItem == null ? 0 : firstVisibleItem.getTop());

		SharedPreferences prefs = getPreferences(MODE_PRIVATE);

		if(prefs != null)
		{
			SharedPreferences.Editor edit = prefs.edit();

			if(edit != null)
			{
				edit.putInt("listIndex", listIndex);
				edit.putInt("listTop", listTop);

				if(playlist != null)
				{
					edit.putString("playerState", playlist.getPlayerState().name());
					edit.putInt("currentTrack", playlist.getCurrentIndex());
				}

				edit.commit();
			}
		}
	}

	/**
	 * True only when the service exists and holds a playlist that isSamePlaylist matches to this
	 * screen's.
	 */
	final boolean isServicePlayingPlaylist()
	{
		boolean isServicePlayingPlaylist = (audioService != null && playlist != null
				&& playlist.isSamePlaylist(audioService.getPlaylist()));

		return isServicePlayingPlaylist;
	}

	/**
	 * Does nothing until the time view has been looked up; otherwise it stops the blinking and
	 * makes sure the time stays visible.
	 */
	private void resumeProgressTicker()
	{
		if(progressTicker != null && currentTimeView != null)
		{
			progressTicker.stopBlinking();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE returns false.
	 */
	private boolean hasTelephony()
	{
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);

		return (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	/**
	 * Uses the service's now-playing text unless it is empty or equals no_track, and appends a
	 * shareable URI. Without a current service track it describes the playlist's current item. If
	 * the text is still empty, "listening to" plus the app title is shared.
	 */
	private Intent createShareIntent()
	{
		String shareText = "";

		if(audioService != null && audioService.hasCurrentTrack())
		{
			String nowPlayingText = audioService.getNowPlayingText();

			shareText = (nowPlayingText != null && nowPlayingText.length() > 0
					&& !nowPlayingText.equals(getString(R.string.no_track))
					? getString(R.string.listening_to, nowPlayingText) : "");

			AudioItem currentItem = audioService.getCurrentItem();

			if(currentItem != null && currentItem.hasShareableUri())
			{
				shareText += (shareText.length() > 0 ? " " : "")
						+ currentItem.getUri();
			}
		}
		else
		{
			if(playlist != null && playlist.getCurrentIndex() != -1)
			{
				AudioItem item = playlist.getCurrentItem();
				shareText = getItemDescription(item);
			}
		}

		if(shareText.length() == 0)
		{
			shareText = getString(R.string.listening_to, ActionBarHelper.getAppTitle(this, navigationIndex));
		}

		Intent shareIntent = new Intent(Intent.ACTION_SEND);

		shareIntent.setType("text/plain");
		shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);

		return shareIntent;
	}

	/**
	 * Before the menu exists, the request is only recorded; onCreateOptionsMenu shows the spinner
	 * later.
	 */
	private void showRefreshProgress()
	{
		if(refreshMenuItem != null)
		{
			refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
			progressPending = false;
		}
		else
		{
			progressPending = true;
		}
	}

	private void resetProgress()
	{
		if(seekBar == null)
		{
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}

		if(seekBar != null)
		{
			seekBar.setProgress(0);
		}

		setCurrentTimeText("0:00");
	}

	/**
	 * progressPending is cleared as well, so a menu created later does not show a spinner that is
	 * already stale.
	 */
	final void hideRefreshProgress()
	{
		if(refreshMenuItem != null)
		{
			refreshMenuItem.setActionView(null);
		}

		progressPending = false;
	}

	/**
	 * Does nothing unless the service plays this playlist. A position of -1 shows "0:00". While
	 * playing, progressUpdater runs again after 1000 ms so the time keeps advancing.
	 */
	final void refreshPlaybackUi()
	{
		if(audioService != null && isServicePlayingPlaylist())
		{
			if(audioService.hasCurrentTrack())
			{
				if(titleView == null)
				{
					String text = audioService.getNowPlayingText();
					setTrackTitle(text);
				}

				int pos = audioService.getPosition();

				if(pos != -1)
				{
					setCurrentTimeText(TimeFormat.format(pos));
				}
				else
				{
					setCurrentTimeText("0:00");
				}

				if(audioService.isPlaying() && currentTimeView != null)
				{
					// Removing before posting keeps at most one pending update, even when
					// refreshPlaybackUi is called several times in a row.
					currentTimeView.removeCallbacks(progressUpdater);
					currentTimeView.postDelayed(progressUpdater, 1000);
				}
			}
			else
			{
				setCurrentTimeText("0:00");
			}
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	/**
	 * The playlist is passed through the manager's static slot before the SAVE intent is sent, so
	 * the manager can find what to write.
	 */
	final void savePlaylist()
	{
		Intent intent = new Intent("com.mivorio.dev410805.app377024.Radio68624.PlaylistManager.action.SAVE",
				null, this, Radio68624_PlaylistManager.class);

		intent.putExtra("com.mivorio.dev410805.app377024.PlaylistManager.extra.FILENAME",
				"Radio68624_playlist.json");

		Radio68624_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	void pauseProgressTicker()
	{
		if(progressTicker != null)
		{
			progressTicker.startBlinking();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed()
	{
		LifecycleHooks.onBackPressed(this);
		super.onBackPressed();
	}

	/**
	 * Play, pause and stop go to the service. Previous and next go to the service while it plays
	 * this playlist; otherwise they move the local index and redraw the rows, or show a
	 * no-playlist toast.
	 */
	@Override
	public void onClick(View view)
	{
		if(view != null)
		{
			switch(view.getId())
			{
			case R.id.play:
				if(audioService != null)
				{
					audioService.setPlaylist(playlist);
					audioService.refreshPlaylist();
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.mivorio.dev410805.app377024.extra.TRACK_INDEX",
							playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.mivorio.dev410805.app377024.extra.PLAYER_TYPE", 3);
					startService(intent);
				}
				break;
			case R.id.pause:
				if(audioService != null)
				{
					startService(new Intent(audioService.getPauseAction(),
							null, this, audioService.getClass()));
				}
				break;
			case R.id.stop:
				if(audioService != null)
				{
					startService(new Intent(audioService.getStopAction(),
							null, this, audioService.getClass()));
				}
				break;
			case R.id.prev:
				if(isServicePlayingPlaylist())
				{
					startService(new Intent(audioService.getPreviousAction(),
							null, this, audioService.getClass()));
				}
				else if(playlist != null)
				{
					playlist.previous();

					BaseAdapter listAdapter = (BaseAdapter)getListAdapter();

					if(listAdapter != null)
					{
						listAdapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
				break;
			case R.id.next:
				if(isServicePlayingPlaylist())
				{
					startService(new Intent(audioService.getNextAction(),
							null, this, audioService.getClass()));
				}
				else if(playlist != null)
				{
					playlist.next(AdvanceReason.MANUAL);

					BaseAdapter listAdapter = (BaseAdapter)getListAdapter();

					if(listAdapter != null)
					{
						listAdapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
				break;
			case R.id.indicator_shuffle_box:
				// Any mode other than SEQUENTIAL switches back to SEQUENTIAL.
				if(getPlaylistMode() == PlaylistMode.SEQUENTIAL)
				{
					setPlaylistMode(PlaylistMode.SHUFFLE,
							getString(R.string.audio_shuffle_is_on));
				}
				else
				{
					setPlaylistMode(PlaylistMode.SEQUENTIAL,
							getString(R.string.audio_shuffle_is_off));
				}
				break;
			case R.id.indicator_repeat_box:
				{
					// Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then OFF; without a playlist
					// the cycle starts from OFF.
					RepeatMode currentRepeatMode = playlist != null ? playlist.getRepeatMode() : RepeatMode.OFF;

					switch(currentRepeatMode)
					{
					case OFF:
						setRepeatMode(RepeatMode.ONE_TRACK,
								getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(RepeatMode.ALL_TRACKS,
								getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(RepeatMode.OFF,
								getString(R.string.repeat_is_off));
						break;
					default:
						break;
					}
				}
				break;
			}
		}
	}

	/**
	 * The menu item id holds the list row, so the offset is added back to get the playlist index.
	 * Group ids select the action: 1 to 3 ringtone types, 4 share, 6 track info, 11 to 13 cache
	 * download and cancel, 14 and 15 play, 16 pause, 17 stop, 18 rewind, 19 delete cache. Other
	 * groups, and item id -1, go to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(android.view.MenuItem item)
	{
		boolean isHandled;
		int itemId = item.getItemId();

		if(itemId != -1)
		{
			int index = positionOffset + itemId;

			switch(item.getGroupId())
			{
			case 1:
				if(ringtoneMenuEnabled)
				{
					setRingtone(index, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if(notificationMenuEnabled)
				{
					setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if(alarmMenuEnabled)
				{
					setRingtone(index, RingtoneManager.TYPE_ALARM);
				}
				break;
			case 4:
				if(shareMenuEnabled)
				{
					Intent intent = null;

					if(playlist != null)
					{
						AudioItem listItem = playlist.getItem(index);

						if(listItem != null)
						{
							String shareText = getItemDescription(listItem);

							if(shareText.length() == 0)
							{
								shareText = getString(R.string.listening_to,
										ActionBarHelper.getAppTitle(this, navigationIndex));
							}

							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, shareText);
						}
						else
						{
							Toast.makeText(this, R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}

					if(intent != null)
					{
						startActivity(intent);
					}
				}
				break;
			case 6:
				if(playlist != null)
				{
					AudioItem listItem = playlist.getItem(index);

					if(listItem != null)
					{
						listItem.getType().isStream();
						// pendingItem must be set before showDialog, because onPrepareDialog for
						// LOADING_HTML reads it to start the lookup.
						pendingItem = listItem;
						showDialog(LOADING_HTML);
					}
				}
				break;
			case 11:
				if(playlist != null)
				{
					AudioItem listItem = playlist.getItem(index);

					if(listItem != null && listItem.isCacheable() && !listItem.getType().isStream())
					{
						// A set cache service is called directly and the break skips the intent;
						// otherwise a DOWNLOAD intent starts AudioCacheService. Group 11 asks for
						// autoplay, group 12 does not.
						if(audioCacheService != null)
						{
							audioCacheService.startDownload(listItem.getUri(), false, true);
							break;
						}

						Intent intent = new Intent("com.mivorio.dev410805.app377024.AudioCache.action.DOWNLOAD",
								null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.mivorio.dev410805.app377024.extra.FROM_URI", listItem.getUri());
						intent.putExtra("com.mivorio.dev410805.app377024.extra.AUTOPLAY", true);

						startService(intent);
					}
				}
				break;
			case 12:
				if(playlist != null)
				{
					AudioItem listItem = playlist.getItem(index);

					if(listItem != null && listItem.isCacheable() && !listItem.getType().isStream())
					{
						if(audioCacheService != null)
						{
							audioCacheService.startDownload(listItem.getUri(), false, false);
							break;
						}

						Intent intent = new Intent("com.mivorio.dev410805.app377024.AudioCache.action.DOWNLOAD",
								null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.mivorio.dev410805.app377024.extra.FROM_URI", listItem.getUri());
						intent.putExtra("com.mivorio.dev410805.app377024.extra.AUTOPLAY", false);

						startService(intent);
					}
				}
				break;
			case 13:
				if(playlist != null && audioCacheService != null)
				{
					AudioItem listItem = playlist.getItem(index);

					if(listItem != null)
					{
						audioCacheService.cancelDownload(listItem.getUri());
					}
				}
				break;
			case 14:
				playTrackAt(index);
				break;
			case 15:
				playTrackAt(index);
				break;
			case 16:
				// Pausing, and stopping below, only act when the row is the current track of the
				// playlist the service is playing.
				if(audioService != null && playlist != null
				&& (playlist.isSamePlaylist(audioService.getPlaylist()))
				&& playlist.isCurrentIndex(index))
				{
					audioService.refreshPlaylist();
					audioService.setPlayOnLoad(false);
					startService(new Intent(audioService.getPauseAction(),
							null, this, audioService.getClass()));
				}
				break;
			case 17:
				if(audioService != null && playlist != null
				&& (playlist.isSamePlaylist(audioService.getPlaylist()))
				&& playlist.isCurrentIndex(index))
				{
					audioService.refreshPlaylist();
					audioService.setPlayOnLoad(false);
					startService(new Intent(audioService.getStopAction(),
							null, this, audioService.getClass()));
				}
				break;
			case 18:
				if(audioService != null && playlist != null)
				{
					boolean doRefresh;

					// On the playing track, both the player and the cache progress go back to 0.
					// On any other track only the cache progress resets, and only if the cache
					// service is set. The rows are redrawn only when something changed.
					if((playlist.isSamePlaylist(audioService.getPlaylist()))
							&& playlist.isCurrentIndex(index))
					{
						audioService.refreshPlaylist();
						audioService.setPlayOnLoad(false);
						audioService.rewind();

						if(audioCacheService != null)
						{
							audioCacheService.setProgress(playlist.getItemUri(index), 0);
						}

						doRefresh = true;
					}
					else if(audioCacheService != null)
					{
						audioCacheService.setProgress(playlist.getItemUri(index), 0);
						doRefresh = true;
					}
					else
					{
						doRefresh = false;
					}

					if(doRefresh)
					{
						BaseAdapter adapter = (BaseAdapter)getListAdapter();

						if(adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			case 19:
				if(playlist != null)
				{
					AudioItem listItem = playlist.getItem(index);

					if(listItem != null)
					{
						if(audioCacheService != null)
						{
							audioCacheService.deleteCache(listItem.getUri());
							break;
						}

						Intent intent = new Intent("com.mivorio.dev410805.app377024.AudioCache.action.DELETE",
								null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.mivorio.dev410805.app377024.extra.FROM_URI", listItem.getUri());

						startService(intent);
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
			}

			isHandled = true;
		}
		else
		{
			isHandled = super.onContextItemSelected(item);
		}

		return isHandled;
	}

	/**
	 * Steps run in this order: layout and controls, button listeners, action bar, context menu,
	 * background, restoring saved fields, and then loading or building the playlist. The saved
	 * fields must come first, because the playlist step reads showingTrackInfo and
	 * restoringTrackInfo.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.audio_list);

		ViewStub controls = (ViewStub)findViewById(R.id.music_controls);

		if(controls != null)
		{
			controls.setLayoutResource(R.layout.radio_controls);
			// NO_ID lets the inflated controls keep their own ids, which the findViewById calls
			// below depend on.
			controls.setInflatedId(View.NO_ID);

			View controlsView = controls.inflate();

			if(controlsView == null)
			{
				controls.setVisibility(View.GONE);
			}
			else
			{
				TextView textView = (TextView)controlsView.findViewById(R.id.track_title);

				if(textView != null)
				{
					try
					{
						// If the color cannot be parsed, the layout's color is kept.
						textView.setTextColor(ColorParser.parseColor("#bebebe"));
					}
					catch(IllegalArgumentException ex)
					{
					}
				}
			}
		}

		if(playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}

		if(playButton != null)
		{
			playButton.setOnClickListener(this);
		}

		if(pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}

		if(pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}

		if(stopButton == null)
		{
			stopButton = (ImageButton)findViewById(R.id.stop);
		}

		if(stopButton != null)
		{
			stopButton.setOnClickListener(this);
		}

		if(this.navigationIndex == -1)
		{
			navigationIndex = ActionBarHelper.getDefaultNavigationIndex(this);
		}

		ActionBar actionBar = getSupportActionBar();

		if(actionBar != null)
		{
			ActionBarHelper.setDisplayOptions(actionBar, false, helper.getBoolean(this, "button_grid"));

			ActionBarHelper.setupNavigation(this, actionBar, navigationIndex);
		}

		ListView listView = getListView();

		registerForContextMenu(listView);

		backgroundImage = (ImageView)findViewById(R.id.background_image);

		if(backgroundImage != null)
		{
			ImageHelper.setImageResource(backgroundImage, getResources(), R.drawable.radio68624_background_image);
		}

		View frosting = findViewById(R.id.background_frosting);

		if(frosting != null)
		{
			frosting.setBackgroundColor(0x7f333333);
		}

		boolean restoringTrackInfo;

		if(savedInstanceState != null)
		{
			boolean wasShowingTrackInfo = showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");

			lastBadHtml = savedInstanceState.getString("LastBad7Html");

			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");

			// A lookup that was still open counts as restoring track info even when the dialog was
			// not yet showing.
			restoringTrackInfo = (pendingItem != null ? true : wasShowingTrackInfo);

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");

			if(statusText != null)
			{
				setTrackTitle(statusText);
			}

			progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else
		{
			restoringTrackInfo = false;
		}

		needsSelectionRestore = (savedInstanceState == null);

		// The manager is not loading yet. An expandable list is loaded from the saved JSON;
		// otherwise it is built directly from the resource arrays.
		if(!Radio68624_PlaylistManager.isLoading(this))
		{
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Radio68624_track_types, R.array.Radio68624_track_files);

			if(playlistExpandable)
			{
				needRefreshAction = true;

				// A plain start accepts a saved playlist up to 86,400,000 ms (24 hours) old; while
				// track info is showing or being restored, a maximum age of 0 is sent.
				long expireTimeMillis = (!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);

				Intent intent = new Intent("com.mivorio.dev410805.app377024.Radio68624.PlaylistManager.action.LOAD",
						null, this, Radio68624_PlaylistManager.class);
				intent.putExtra("com.mivorio.dev410805.app377024.PlaylistManager.extra.FILENAME",
						"Radio68624_playlist.json");

				intent.putExtra("com.mivorio.dev410805.app377024.PlaylistManager.extra.MAX_AGE_MILLISECS",
						expireTimeMillis);

				startService(intent);
			}
			else
			{
				playlist = new PlaylistExpander(this)
					.setAssetFolder("Radio68624/radio_playlist_377024_410805_68624")
					.setTracks(this, R.array.Radio68624_track_files,
							R.array.Radio68624_track_titles,
							R.array.Radio68624_track_descriptions,
							R.array.Radio68624_track_types)
					.setLoadMode(PlaylistLoadMode.AUTOMATIC).setPlaylistMode(getPlaylistMode())
					.setRepeatMode(RepeatMode.OFF)
					.setOwner(getClass().getName()).build();

				restoreListState(listView);
			}
		}
		else
		{
			// The manager is already loading. Saved state carries these flags, so they are
			// recomputed only on a fresh start, and a running expansion gets its spinner back.
			if(savedInstanceState == null)
			{
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
						R.array.Radio68624_track_types, R.array.Radio68624_track_files);
			}

			if(Radio68624_PlaylistManager.isExpanding(this))
			{
				showRefreshProgress();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		findViewById(R.id.contentLayout);

		LifecycleHooks.onRootViewCreated();

		AppInitializer.initialize(this);

		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

		if(display != null)
		{
			displayRotation = display.getRotation();
		}
	}

	/**
	 * Each entry's item id is the list row, not the playlist index; onContextItemSelected adds
	 * positionOffset again. This method adds only groups 6, 1, 2, 3 and 4, and the ringtone entry
	 * also requires telephony.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu(menu, view, menuInfo);

		// The cast holds because the context menu is registered only for the list view, in
		// onCreate.
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
		int index = info.position + positionOffset;

		if(playlist != null && playlist.isValidIndex(index))
		{
			AudioItem item = playlist.getItem(index);

			if(item != null)
			{
				menu.setHeaderTitle(item.getTitle());
				menu.add(6, info.position, 0, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if(ringtoneMenuEnabled && hasTelephony())
			{
				menu.add(1, info.position, 0, R.string.audio_context_menu_ringtone);
			}

			if(notificationMenuEnabled)
			{
				menu.add(2, info.position, 0, R.string.audio_context_menu_notification_sound);
			}

			if(alarmMenuEnabled)
			{
				menu.add(3, info.position, 0, R.string.audio_context_menu_alarm_sound);
			}

			if(shareMenuEnabled)
			{
				menu.add(4, info.position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Dialog 2 keeps its inflated view in trackInfoView for onPrepareDialog. The progress dialog
	 * has no content of its own; onPrepareDialog starts the lookup it waits for.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;
		LayoutInflater inflater;
		AlertDialog.Builder builder;
		switch(id)
		{
		case 0:
			dialog = DialogFactory.create(this);
			break;
		case 2:
			inflater = LayoutInflater.from(this);
			trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
			builder = new AlertDialog.Builder(this);
			dialog = builder.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new Radio68624TrackInfoOkListener(this))
					.setOnCancelListener(new Radio68624TrackInfoCancelListener(this))
					.create();
			break;

		case Radio68624.LOADING_HTML:
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new Radio68624CancelListener(this));
			break;

		default:
			dialog = super.onCreateDialog(id);
			break;

		}

		return dialog;
	}

	/**
	 * The refresh item is kept only when needRefreshAction is set. A spinner requested before the
	 * menu existed is shown as soon as the item is found.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getSupportMenuInflater();

		inflater.inflate(R.menu.radio_list_options_menu, menu);

		if(showShareAction)
		{
			MenuItem shareMenuItem = menu.findItem(R.id.share);

			if(shareMenuItem != null)
			{
				ShareActionProvider provider = (ShareActionProvider)shareMenuItem.getActionProvider();

				if(provider != null)
				{
					provider.setShareHistoryFileName("share_history.xml");
					provider.setShareIntent(createShareIntent());
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		inflater.inflate(R.menu.default_options_menu, menu);

		if(needRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);

			if(progressPending)
			{
				showRefreshProgress();
			}
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Cancels a running lookup with interruption, drops references to the service and the pending
	 * item, and detaches the background drawable from its view.
	 */
	@Override
	protected void onDestroy()
	{
		LifecycleHooks.onDestroy(this);
		super.onDestroy();

		if(pendingTask != null)
		{
			pendingTask.cancel(true);
			pendingTask = null;
		}

		pendingItem = null;
		audioService = null;

		if(backgroundImage != null)
		{
			backgroundImage.setImageDrawable(null);
			backgroundImage.setBackgroundDrawable(null);
			backgroundImage = null;
		}
	}

	/**
	 * A negative playlist index is ignored; any other row starts that track.
	 */
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id)
	{
		int index = positionOffset + position;

		if(index >= 0)
		{
			playTrackAt(index);
		}

		super.onListItemClick(l, v, position, id);
	}

	/**
	 * The shuffle items return false after changing the mode, so ActionBarHelper and the
	 * superclass still see them. The repeat items count as handled only when a playlist exists.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean isHandled;

		switch(item.getItemId())
		{
		case R.id.stop:
			if(audioService != null)
			{
				startService(new Intent(audioService.getStopAction(),
						null, this, audioService.getClass()));
			}
			isHandled = true;
			break;
		case R.id.refresh:
			savePlaybackState();
			expandPlaylist();
			isHandled = true;
			break;
		case R.id.share:
			startActivity(createShareIntent());
			isHandled = true;
			break;
		case R.id.shuffle_mode_on:
			setPlaylistMode(PlaylistMode.SHUFFLE, null);
			isHandled = false;
			break;
		case R.id.shuffle_mode_off:
			setPlaylistMode(PlaylistMode.SEQUENTIAL, null);
			isHandled = false;
			break;
		case R.id.repeat_mode_off:
			if(playlist != null)
			{
				setRepeatMode(RepeatMode.OFF, null);
				isHandled = true;
				break;
			}
			isHandled = false;
			break;
		case R.id.repeat_mode_single:
			if(playlist != null)
			{
				setRepeatMode(RepeatMode.ONE_TRACK, null);
				isHandled = true;
				break;
			}
			isHandled = false;
			break;
		case R.id.repeat_mode_all:
			if(playlist != null)
			{
				setRepeatMode(RepeatMode.ALL_TRACKS, null);
				isHandled = true;
				break;
			}
			isHandled = false;
			break;
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			isHandled = true;
			break;
		default:
			isHandled = false;
			break;
		}

		return isHandled || ActionBarHelper.onOptionsItemSelected(this, item) || super.onOptionsItemSelected(item);
	}

	/**
	 * Scroll position and player state are stored on every pause, so restoreListState can return
	 * to them.
	 */
	@Override
	protected void onPause()
	{
		LifecycleHooks.onPause(this);
		super.onPause();
		savePlaybackState();
		retainingInstance = false;
	}

	/**
	 * For dialog 2, each of the artist, album, year, shoutcast and description sections shows only
	 * when its text is non-empty, and a missing title falls back to track_has_no_title. For
	 * LOADING_HTML, the lookup is picked by item kind: a stream URI, an asset file descriptor, or
	 * a plain file URI.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		if(id == 2)
		{
			if(showingTrackInfo && trackInfoView != null)
			{
				TextView tv = (TextView)trackInfoView.findViewById(R.id.title_text);

				if(tv != null)
				{
					if(trackInfoTitle != null && trackInfoTitle.length() > 0)
					{
						tv.setText(trackInfoTitle);
					}
					else
					{
						tv.setText(getString(R.string.track_has_no_title));
					}
				}

				View heading = trackInfoView.findViewById(R.id.artist_heading);
				View line = trackInfoView.findViewById(R.id.artist_line);
				tv = (TextView)trackInfoView.findViewById(R.id.artist_text);

				if(trackInfoArtist != null && trackInfoArtist.length() > 0)
				{
					if(heading != null)
					{
						heading.setVisibility(View.VISIBLE);
					}

					if(line != null)
					{
						line.setVisibility(View.VISIBLE);
					}

					if(tv != null)
					{
						tv.setText(trackInfoArtist);
						tv.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if(heading != null)
					{
						heading.setVisibility(View.GONE);
					}

					if(line != null)
					{
						line.setVisibility(View.GONE);
					}

					if(tv != null)
					{
						tv.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				tv = (TextView)trackInfoView.findViewById(R.id.album_text);

				if(trackInfoAlbum != null && trackInfoAlbum.length() > 0)
				{
					if(heading != null)
					{
						heading.setVisibility(View.VISIBLE);
					}

					if(line != null)
					{
						line.setVisibility(View.VISIBLE);
					}

					if(tv != null)
					{
						tv.setText(trackInfoAlbum);
						tv.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if(heading != null)
					{
						heading.setVisibility(View.GONE);
					}

					if(line != null)
					{
						line.setVisibility(View.GONE);
					}

					if(tv != null)
					{
						tv.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				tv = (TextView)trackInfoView.findViewById(R.id.year_text);

				if(trackInfoYear != null && trackInfoYear.length() > 0)
				{
					if(heading != null)
					{
						heading.setVisibility(View.VISIBLE);
					}

					if(line != null)
					{
						line.setVisibility(View.VISIBLE);
					}

					if(tv != null)
					{
						tv.setText(trackInfoYear);
						tv.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if(heading != null)
					{
						heading.setVisibility(View.GONE);
					}

					if(line != null)
					{
						line.setVisibility(View.GONE);
					}

					if(tv != null)
					{
						tv.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				tv = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

				if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
				{
					if(heading != null)
					{
						heading.setVisibility(View.VISIBLE);
					}

					if(line != null)
					{
						line.setVisibility(View.VISIBLE);
					}

					if(tv != null)
					{
						tv.setText(trackInfoShoutcast);
						tv.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if(heading != null)
					{
						heading.setVisibility(View.GONE);
					}

					if(line != null)
					{
						line.setVisibility(View.GONE);
					}

					if(tv != null)
					{
						tv.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				tv = (TextView)trackInfoView.findViewById(R.id.description_text);

				if(trackInfoDescription != null && trackInfoDescription.length() > 0)
				{
					if(heading != null)
					{
						heading.setVisibility(View.VISIBLE);
					}

					if(line != null)
					{
						line.setVisibility(View.VISIBLE);
					}

					if(tv != null)
					{
						tv.setText(trackInfoDescription);
						tv.setVisibility(View.VISIBLE);

						ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);

						if(scrollView != null)
						{
							// The scroll runnable is posted so it runs after the new text has been
							// laid out.
							scrollView.post(new Radio68624ScrollRunnable(this, scrollView));
						}
					}
				}
				else
				{
					if(heading != null)
					{
						heading.setVisibility(View.GONE);
					}

					if(line != null)
					{
						line.setVisibility(View.GONE);
					}

					if(tv != null)
					{
						tv.setVisibility(View.GONE);
					}
				}
			}
		}
		else if(id == LOADING_HTML)
		{
			AudioItem item = pendingItem;

			if(item != null)
			{
				if(item.getType().isStream())
				{
					// A URI equal to lastBadHtml, or a null one, skips the network lookup and
					// shows empty metadata right away.
					if(isNewBadHtml(item.getUri()))
					{
						pendingItem = item;
						StreamInfoTask task = new StreamInfoTask(new Radio68624TrackLoadListener(this, item));
						pendingTask = task;
						task.execute(new String[]{item.getUri()});
					}
					else
					{
						showTrackInfo(item, IcyMetadata.empty());
					}
				}
				else
				{
					pendingItem = item;
					Radio68624TrackInfoReadyListener listener = new Radio68624TrackInfoReadyListener(this, item);

					if(item.isAsset())
					{
						FileInfoTask task = new FileInfoTask(listener);
						pendingTask = task;

						try
						{
							String uri = item.getUri();
							String folder = playlist.getFolder();
							// The asset path is relative to the playlist folder; for example,
							// folder "f" and URI "a.mp3" give "f/a.mp3", while a null or empty
							// folder leaves the URI unchanged.
							String path = (folder != null && !"".equals(folder) ? folder + "/" + uri : uri);

							task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
						}
						catch(IOException e)
						{
							// If the asset cannot be opened, the pending state is dropped and the
							// item is shown without read metadata.
							e.printStackTrace();
							pendingTask = null;
							pendingItem = null;

							if(handler != null)
							{
								handler.post(new Radio68624ShowTrackInfoRunnable(this, item));
							}
						}
					}
					else
					{
						FileInfoTask task = new FileInfoTask(listener);
						pendingTask = task;
						task.execute(new String[]{item.getUri()});
					}
				}
			}
			else
			{
				if(handler != null)
				{
					// Opening the loading dialog without a pending item posts the failure
					// runnable.
					handler.post(new Radio68624TrackInfoFailedRunnable(this));
				}
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();

		if(playlistExpandable)
		{
			LifecycleHooks.onRestart();
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		// Always call the superclass so it can restore the view hierarchy
		super.onRestoreInstanceState(savedInstanceState);

		listState = savedInstanceState.getParcelable("listState");
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		// Applied once after a restore; clearing it stops a later resume from jumping back.
		if(listState != null)
		{
			getListView().onRestoreInstanceState(listState);
			listState = null;
		}

		LifecycleHooks.onResume(this);
	}

	@Override
	public Object onRetainNonConfigurationInstance()
	{
		retainingInstance = true;
		return super.onRetainNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		// The list state is also kept in the field, then written under "listState" for
		// onRestoreInstanceState.
		listState = getListView().onSaveInstanceState();
		outState.putParcelable("listState", listState);

		if(pendingItem != null)
		{
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}

		outState.putString("LastBad7Html", lastBadHtml);

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		View scrollView;

		// The scroll offset is saved only while dialog 2 shows; otherwise onCreate reads the
		// default of 0.
		if(showingTrackInfo && trackInfoView != null)
		{
			scrollView = trackInfoView.findViewById(R.id.scrollview);

			if(scrollView != null)
			{
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		outState.putBoolean("StartProgressWhenActionReady", progressPending);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outState.putString("StatusText", statusText);
	}

	/**
	 * Binds to AudioService unless already bound or a bind is waiting, and registers each receiver
	 * that is not yet registered. It ends with a UI refresh, because the service may have changed
	 * state while the screen was stopped.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();

		LifecycleHooks.onStart(this);

		ActionBarHelper.selectNavigationItem(getSupportActionBar(), navigationIndex);

		sourceType = PodcastPreferences.getPlaybackType(this);

		if(!serviceBound && !bindPending)
		{
			bindPending = true;

			Intent intent = new Intent("com.mivorio.dev410805.app377024.audio.action.START",
					null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev410805.app377024.extra.PLAYER_TYPE", 3);
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}

		if(audioServiceReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev410805.app377024.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev410805.app377024.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev410805.app377024.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev410805.app377024.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev410805.app377024.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver(this);

			if(audioServiceReceiver != null)
			{
				registerReceiver(audioServiceReceiver, filter);
			}
		}

		if(ringtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev410805.app377024.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev410805.app377024.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver(this);

			if(ringtoneReceiver != null)
			{
				registerReceiver(ringtoneReceiver, filter);
			}
		}

		if(playlistManagerReceiver == null)
		{
			IntentFilter filter = new IntentFilter(
					"com.mivorio.dev410805.app377024.Radio68624.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev410805.app377024.Radio68624.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev410805.app377024.Radio68624.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev410805.app377024.Radio68624.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev410805.app377024.Radio68624.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new PlaylistManagerReceiver(this);

			if(playlistManagerReceiver != null)
			{
				registerReceiver(playlistManagerReceiver, filter);
			}
		}

		refreshPlaybackUi();
	}

	/**
	 * An expandable playlist is saved unless the manager is already saving. The service is unbound
	 * and each receiver is unregistered, undoing onStart. Cached views are cleared so the next
	 * start looks them up again.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();

		if(playlistExpandable)
		{
			if(!Radio68624_PlaylistManager.isSaving(this))
			{
				savePlaylist();
			}
		}

		if(cacheTask != null)
		{
			cacheTask.cancel(true);
			cacheTask = null;
		}

		if(serviceBound)
		{
			unbindService(audioServiceConnection);
			serviceBound = false;
			bindPending = false;
		}

		if(audioServiceReceiver != null)
		{
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if(ringtoneReceiver != null)
		{
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if(playlistManagerReceiver != null)
		{
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Clearing titleView also makes the next refreshPlaybackUi rewrite the title.
		titleView = null;
		seekBar = null;

		hideRefreshProgress();

		LifecycleHooks.onStop(this);
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	public static class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		Radio68624 activity;

		@Override
		public void onReceive(Context context, Intent intent)
		{
			usesAudioCache();
		}
	}

	/**
	 * Ignores every broadcast unless the service is playing this playlist. STATE_CHANGED parses
	 * the state name and ignores null or unknown names. It updates the title, buttons, ticker and
	 * time for that state, then redraws the list rows. Other actions update the position, the
	 * now-playing text or an error message in the title.
	 */
	public static class AudioServiceReceiver extends BroadcastReceiver
	{
		final Radio68624 activity;

		public AudioServiceReceiver(Radio68624 activity)
		{
			this.activity = activity;
		}

		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();

			if(activity.isServicePlayingPlaylist())
			{
				if("com.mivorio.dev410805.app377024.broadcast.STATE_CHANGED".equals(action))
				{
					final String state = intent.getStringExtra("com.mivorio.dev410805.app377024.extra.STATE");

					intent.getIntExtra("com.mivorio.dev410805.app377024.extra.PLAYER_TYPE", 0);

					if(state == null)
					{
						return;
					}

					final PlaybackState playbackState;

					try
					{
						playbackState = PlaybackState.valueOf(state);
					}
					catch(IllegalArgumentException e)
					{
						return;
					}

					switch(playbackState)
					{
					case Preparing:
						if(activity.audioService != null)
						{
							activity.setTrackTitle(activity.audioService.getNowPlayingText());
						}

						activity.updatePlayPauseButtons(true);
						activity.resumeProgressTicker();

						if(activity.seekBar != null)
						{
							activity.seekBar.setProgress(0);
						}

						activity.setCurrentTimeText("0:00");
						break;
					case Stopped:
						activity.resetProgress();
						activity.updatePlayPauseButtons(false);
						activity.resumeProgressTicker();

						// On stop the title is blanked, unless it already shows the no_track text.
						if(activity.statusText != null && !activity.statusText.equals(activity.getString(R.string.no_track)))
						{
							activity.setTrackTitle("");
						}
						break;
					case Playing:
						showsSeekBar();
						showsCurrentTime();
						activity.refreshPlaybackUi();
						activity.updatePlayPauseButtons(true);
						activity.resumeProgressTicker();
						break;
					case Paused:
						activity.updatePlayPauseButtons(false);
						activity.pauseProgressTicker();
						break;
					default:
						break;
					}

					BaseAdapter listAdapter = (BaseAdapter)activity.getListAdapter();

					if(listAdapter != null)
					{
						listAdapter.notifyDataSetChanged();
					}
				}
				else if("com.mivorio.dev410805.app377024.broadcast.POSITION_CHANGED".equals(action))
				{
					// The seek bar is moved only when it exists; the time text is updated in both
					// branches.
					if(activity.seekBar != null)
					{
						int position = intent.getIntExtra("com.mivorio.dev410805.app377024.extra.SEEK_POSITION", 0);
						activity.seekBar.setProgress(position);
						activity.setCurrentTimeText(formatTime(position));
					}
					else
					{
						showsCurrentTime();
						int position = intent.getIntExtra("com.mivorio.dev410805.app377024.extra.SEEK_POSITION", 0);
						activity.setCurrentTimeText(formatTime(position));
					}
				}
				else if("com.mivorio.dev410805.app377024.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
				{
					showsNowPlayingText();

					String nowPlayingText = intent.getStringExtra("com.mivorio.dev410805.app377024.extra.NOW_PLAYING_TEXT");

					if(nowPlayingText != null && nowPlayingText.length() != 0)
					{
						// While the service is stopped, incoming text is blanked, so the title
						// stays empty as the Stopped case left it.
						if(activity.audioService != null
								&& activity.audioService.getState() == PlaybackState.Stopped
								&& activity.statusText != null
								&& !activity.statusText.equals(activity.getString(R.string.no_track)))
						{
							nowPlayingText = "";
						}
					}
					else
					{
						// A missing or empty text shows the no_track string.
						nowPlayingText = activity.getString(R.string.no_track);
					}

					activity.setTrackTitle(nowPlayingText);
				}
				else if("com.mivorio.dev410805.app377024.broadcast.TRACK_CHANGED".equals(action))
				{

				}
				else if("com.mivorio.dev410805.app377024.broadcast.ERROR".equals(action))
				{
					String errMsg = intent.getStringExtra("com.mivorio.dev410805.app377024.extra.ERROR_MESSAGE");

					if(errMsg != null)
					{
						activity.setTrackTitle(errMsg);
					}
				}
			}
		}
	}

	/**
	 * PLAYLIST_LOADED and PLAYLIST_EXPANDED both install the manager's current playlist with
	 * repeat off and the current mode, sync it into the service and rebuild the list. Only a
	 * loaded playlist is saved again. NOT_LOADED starts an expansion. An ERROR with status
	 * ERROR_EXPANDING hides the refresh spinner.
	 */
	public static class PlaylistManagerReceiver extends BroadcastReceiver
	{
		final Radio68624 activity;

		public PlaylistManagerReceiver(Radio68624 activity)
		{
			this.activity = activity;
		}

		@Override
		public void onReceive(Context context, Intent intent)
		{
			boolean updateService = true;
			final String action = intent.getAction();

			if("com.mivorio.dev410805.app377024.Radio68624.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// && binds tighter than ||: the service is left alone when it is missing, or when
				// it holds a different playlist. A service with no playlist keeps updateService
				// true.
				if(activity.audioService == null
						|| activity.audioService.getPlaylist() != null
						&& !activity.audioService.getPlaylist().isSamePlaylist(activity.playlist))
				{
					updateService = false;
				}

				RepeatMode repeatMode = getDefaultRepeatMode();
				// Read before activity.playlist is replaced, so the old playlist's mode carries
				// over to the new one.
				PlaylistMode playlistMode = activity.getPlaylistMode();

				Playlist newPlaylist = Radio68624_PlaylistManager.getCurrentPlaylist();

				if(newPlaylist != null)
				{
					activity.playlist = newPlaylist;
					activity.playlist.setRepeatMode(repeatMode);
					activity.playlist.setPlaylistMode(playlistMode);

					activity.syncServicePlaylist(activity.playlist);

					activity.restoreListState(activity.getListView());

					activity.savePlaylist();

					if(updateService)
					{
						activity.audioService.setPlaylist(activity.playlist);
						activity.audioService.refreshPlaylist();
					}

					showsSeekBar();
					showsCurrentTime();

					activity.refreshPlaybackUi();

					if(activity.audioService != null && activity.isServicePlayingPlaylist()
							&& activity.audioService.getState() == PlaybackState.Paused)
					{
						activity.pauseProgressTicker();
					}

					usesAudioCache();
				}
			}
			else if("com.mivorio.dev410805.app377024.Radio68624.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// No saved playlist was usable, so it is rebuilt from the resource arrays.
				activity.expandPlaylist();
			}
			else if("com.mivorio.dev410805.app377024.Radio68624.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				if(activity.audioService == null
						|| activity.audioService.getPlaylist() != null
						&& !activity.audioService.getPlaylist().isSamePlaylist(activity.playlist))
				{
					updateService = false;
				}

				RepeatMode repeatMode = getDefaultRepeatMode();
				PlaylistMode playlistMode = activity.getPlaylistMode();

				Playlist newPlaylist = Radio68624_PlaylistManager.getCurrentPlaylist();

				if(newPlaylist != null)
				{
					activity.playlist = newPlaylist;
					activity.playlist.setRepeatMode(repeatMode);
					activity.playlist.setPlaylistMode(playlistMode);

					activity.syncServicePlaylist(activity.playlist);

					activity.restoreListState(activity.getListView());

					if(updateService)
					{
						activity.audioService.setPlaylist(activity.playlist);
						activity.audioService.refreshPlaylist();
					}

					usesAudioCache();
				}

				// The spinner is hidden even when the manager had no playlist to hand over.
				activity.hideRefreshProgress();
			}
			else if("com.mivorio.dev410805.app377024.Radio68624.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{

			}
			else if("com.mivorio.dev410805.app377024.Radio68624.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String statusName = intent.getStringExtra("com.mivorio.dev410805.app377024.PlaylistManager.extra.STATUS");

				if(statusName != null)
				{
					PlaylistStatus status;

					try
					{
						status = PlaylistStatus.valueOf(statusName);
					}
					catch(IllegalArgumentException e)
					{
						// Status names that are not known PlaylistStatus values are ignored.
						return;
					}

					switch(status)
					{
					case ERROR_EXPANDING:
						activity.hideRefreshProgress();
						break;
					default:
						break;
					}
				}
			}
		}
	}

	/**
	 * Registered in onStart for SetRingtoneService's RINGTONE_SET and ERROR broadcasts, and
	 * unregistered in onStop.
	 */
	public static class SetRingtoneReceiver extends BroadcastReceiver
	{
		final Radio68624 activity;

		public SetRingtoneReceiver(Radio68624 activity)
		{
			this.activity = activity;
		}

		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();

			if(!"com.mivorio.dev410805.app377024.SetRingtoneService.RINGTONE_SET".equals(action))
			{
				"com.mivorio.dev410805.app377024.SetRingtoneService.ERROR".equals(action);
			}
		}
	}
}

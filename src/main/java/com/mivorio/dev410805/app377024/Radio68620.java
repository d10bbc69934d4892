/*
 * Drives a track list screen for one fixed radio playlist and controls playback through a bound
 * AudioService. The playlist is either loaded or expanded from a saved JSON file by
 * Radio68620_PlaylistManager, with results arriving through Radio68620PlaylistManagerReceiver, or
 * it is built straight from resource arrays when it is not expandable. List taps, button clicks,
 * options items and context menu items become calls or start intents on the audio service, the
 * playlist manager, the cache service or SetRingtoneService. onStart binds the service and
 * registers three receivers, and onStop undoes both. List position, modes and track info text are
 * kept in preferences and in the saved instance Bundle.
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
 * onClick is shared by every control view wired to this activity and branches on the view id.
 */
public class Radio68620 extends SherlockListActivity
    implements View.OnClickListener {

	private static boolean enabled = true;
    /**
     * Static, so it is shared by all instances; it is read only for the "button_grid" flag passed
     * to the action bar setup in onCreate.
     */
    private static PreferenceHelper gridHelper = new PreferenceHelper();
    
    /**
     * -1 means no navigation entry is chosen yet, and onCreate replaces it with the default. It
     * also picks the app title used as fallback share text.
     */
    int navigationIndex = -1;
    AudioService audioService;
    
    private PlaybackType playerType = PlaybackType.STREAM;
    /**
     * True only when the activity is created without saved state. refreshList uses it once for the
     * autoplay decision and then clears it.
     */
    boolean firstLaunch;
    Playlist playlist;
	/**
	 * ListView scroll state. It is stored in onSaveInstanceState, read back in
	 * onRestoreInstanceState, and applied and cleared in onResume so it is applied only once.
	 */
	private Parcelable listState;
    /**
     * True when the track arrays call for loading through the playlist manager. It also decides
     * whether onStop saves the playlist and whether onRestart runs its hook.
     */
    private boolean playlistExpandable;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; expandable playlists need it.
	 */
	private boolean needRefreshAction = false;
	/**
	 * Null until the options menu is built, or when the refresh item was removed. In that case
	 * showProgressAction only records the request in progressPending.
	 */
	private MenuItem refreshItem;
    /**
     * Holds a progress spinner request made before refreshItem existed. onCreateOptionsMenu
     * replays it, and it also survives recreation through the Bundle.
     */
    private boolean progressPending;
	/**
	 * One Toast reused by showToast, whose text is replaced on each call.
	 */
	private Toast toast = null;
    /**
     * While true, dialog 2 is filled from the trackInfo fields and the playlist load in onCreate
     * uses max age 0.
     */
    boolean showingTrackInfo;
    /**
     * Item whose info is being fetched for dialog 3. It is saved under "GettingTrackInfo", so a
     * recreated activity knows a fetch was under way.
     */
    AudioItem pendingItem;
    /**
     * Compared by isNewHtml with a stream uri, and an equal value skips the stream fetch. Being
     * volatile, a write from one thread is visible to reads on another.
     */
    volatile String lastHtml;
    PendingLoader serviceTask;
    /**
     * Added to list row positions to turn them into playlist indexes, both in the context menu and
     * in onListItemClick.
     */
    private int listOffset;
    /**
     * Scroll offset of the track info dialog, saved so its description scroll can be restored.
     */
    int trackInfoScrollY;
    /**
     * -1 until onCreate reads the default display's rotation.
     */
    private int rotation = -1;
    
    /**
     * bound and binding together guard bindService in onStart. onStop unbinds when either is set,
     * so a bind still in progress is released too.
     */
    boolean bound = false;
    private boolean binding = false;
    /**
     * Set in onRetainNonConfigurationInstance and reset in the next onPause.
     */
    private boolean retainingConfig;
    boolean connected;
    /**
     * These five flags keep their initial values in this class. With them, share is the only one
     * of groups 1 to 4 that gets a context menu entry, and the share action provider item is
     * removed from the options menu.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareProviderEnabled = false;
    boolean showTimeOnBlink = false;
    private ImageView backgroundImage;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private TextView trackTitleView;
    String statusText;
    TextView timeCurrent;
    SeekBar seekBar;
    private View trackInfoView;
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Created on the thread that builds the activity, so posted runnables run on that thread's
     * looper.
     */
    private final Handler handler = new Handler();
    /**
     * Running track info task; onDestroy cancels it.
     */
    TrackInfoLoadTask infoTask;
    private Radio68620AudioServiceReceiver audioServiceReceiver;
	private Radio68620SetRingtoneReceiver ringtoneReceiver;
    private Radio68620PlaylistManagerReceiver playlistManagerReceiver;
    private CacheRefreshTask pendingTask;

    AudioCacheService cacheService;
    
    private ServiceConnection audioConnection = new Radio68620AudioConnection(this);
    
    private ServiceConnection cacheConnection = new Radio68620CacheConnection(this);

    /**
     * Its blinking is started by the playlist manager receiver when the service is paused on this
     * playlist.
     */
    ProgressTicker progressTicker = new ProgressTicker(
    		new Radio68620BlinkTask(this));
    
    /**
     * Posted on timeCurrent with a 1000 ms delay by updateNowPlaying while the service is playing.
     */
    Runnable progressUpdater = new Radio68620ProgressTask(this);
    
    /**
     * Builds the "listening to" text for one item. For example, title "Song", album "A", year
     * "1999" and no artist give "Song (A, 1999)". If the item includes its uri, " " plus the uri is
     * appended. With no title, the uri alone is used. A null item yields the format with an empty
     * argument.
     */
    private String formatNowPlaying(AudioItem currentItem) {

    	String title = "";
    	
    	if (currentItem != null) {
    		String songTitle = currentItem.getTitle();
    		if (songTitle != null && songTitle.length() > 0) {
    			String album = currentItem.getAlbum();
    			String year = currentItem.getYear();
    			String artist = currentItem.getArtist();
    			boolean hasAlbum = album != null && album.length() > 0;
    			boolean hasYear = year != null && year.length() > 0;
    			boolean hasArtist = artist != null && artist.length() > 0;
    			if (hasAlbum || hasYear || hasArtist) {
    				// With only an artist, title "Song" and artist "B" give "Song (B)". Present
    				// parts always keep the order album, year, artist, joined by ", ".
    				title = songTitle + " (";
        			if (hasAlbum) {
        				title += album;
        				if (hasYear) {
        					title += ", " + year;
        				}
        				if (hasArtist) {
        					title += ", " + artist;
        				}
        			} else if (hasYear) {
    					title += year;
        				if (hasArtist) {
        					title += ", " + artist;
        				}
        			} else if (hasArtist) {
    					title += artist;
    				}
        			title += ")";
    			} else {
    				title = songTitle;
    			}
    			if (currentItem.hasShareableUri()) {
    				if (title.length() > 0) {
    					title += " ";
    				}
    				title += currentItem.getUri();
    			}
    		} else {
    			String uri = currentItem.getUri();
    			if (uri != null && uri.length() > 0) {
    				title = currentItem.getUri();
    			}
    		}
    	}
    	return getString(R.string.listening_to, title);
    }
    
    /**
     * Runs its checks in order: external storage mounted, a playlist present, a valid index, the
     * item not a live stream, and a phone for ringtones. The first failing check shows a long
     * toast and starts nothing. On success SetRingtoneService gets the item, the playlist folder
     * and the RingtoneManager type, and its answer arrives at ringtoneReceiver.
     */
    private void setAsSound(int index, int soundType) {
    	
    	String state = Environment.getExternalStorageState();

    	if (Environment.MEDIA_MOUNTED.equals(state)) {
    		if (playlist != null) {
    			AudioItem selectedItem = null; 
    			// An invalid index leaves selectedItem null, which is reported as "could not get
    			// selected item".
    			if (playlist.isValidIndex(index)) {
    				selectedItem = playlist.getItem(index);
    			}
    			if (selectedItem != null) {
    				if (selectedItem.getType().isStream()) {
    					Toast.makeText(Radio68620.this,
    							getString(R.string.unable_to_set_live_stream,
    									getSoundTypeLabel(soundType)),
    							Toast.LENGTH_LONG).show();
    				} else if (!hasCellularPhone() && soundType == RingtoneManager.TYPE_RINGTONE) {
    					Toast.makeText(Radio68620.this,
    							R.string.unable_to_set_ringtone_on_wifi,
    							Toast.LENGTH_LONG).show();
    				} else {
	    				Intent intent = new Intent(Radio68620.this,
	    						SetRingtoneService.class);
	    				intent.putExtra("com.mivorio.dev410805.app377024.SetRingtoneService.AUDIO_ITEM",
	    						selectedItem);
	    				intent.putExtra("com.mivorio.dev410805.app377024.SetRingtoneService.AUDIO_FOLDER",
	    						playlist.getFolder());
	    				intent.putExtra("com.mivorio.dev410805.app377024.SetRingtoneService.RINGTONE_TYPE",
	    						soundType);
	    				startService(intent);
    				}
    			} else {
    				Toast.makeText(Radio68620.this,
    						R.string.error_could_not_get_selected_item,
    						Toast.LENGTH_LONG).show();
    			}
    		} else {
    			Toast.makeText(Radio68620.this, R.string.error_no_playlist,
    					Toast.LENGTH_LONG).show();
    		}
    	} else {
    		Toast.makeText(Radio68620.this,
    				getString(R.string.unable_to_set_no_external_storage,
    						getSoundTypeLabel(soundType)),
    				Toast.LENGTH_LONG).show();
    	}
    }
    
    /**
     * On the first call it creates the PlaylistAdapter. Later calls swap the adapter's playlist in
     * place. It then restores the saved scroll position and, on first launch, decides on autoplay.
     * A null list does nothing.
     */
    void refreshList(ListView list) {
    	
    	if (list != null) {
    		
    		BaseAdapter adapter;
    		
        	if (getListAdapter() == null) {
        		adapter = new PlaylistAdapter(Radio68620.this, playlist,
    	    			R.layout.audio_list_row_radio68620);    			
    	    	setListAdapter(adapter);
        	} else {
        		// The cast assumes the adapter is the PlaylistAdapter set above; any other adapter
        		// type would throw ClassCastException.
        		adapter = (BaseAdapter) getListAdapter();
            	if (adapter != null) {
        			PlaylistAdapter audioAdapter = (PlaylistAdapter) adapter;
        			if (audioAdapter != null) {
        				audioAdapter.setPlaylist(playlist);
        			}
            	}
        	}
    		
	    	// "listIndex" and "listTop" are written by savePosition. The defaults 0 and 0 put the
	    	// first row at the top.
	    	SharedPreferences prefs = getPreferences(MODE_PRIVATE);
	        if (prefs != null) {
		    	int listIndex = prefs.getInt("listIndex", 0);
		    	int listTop = prefs.getInt("listTop", 0);
		    	getListView().setSelectionFromTop(listIndex, listTop);
	        }
    	
	    	// Index 0 plays when the service forces autoplay, or when autoplay is enabled and the
	    	// service holds a different playlist. firstLaunch is cleared only once both playlist
	    	// and service exist, so a call made before binding leaves the decision for a later
	    	// call.
	    	if (firstLaunch) {
	            if (playlist != null && audioService != null) {
	                boolean currentTrackFound = playlist.isSamePlaylist(audioService.getPlaylist());
	                if (audioService.isAutoPlayForced()  ||
	                		(audioService.isAutoPlayEnabled() && !currentTrackFound)) {
	                	playTrack(0);
	                }
	                firstLaunch = false;
	            }    		
	    	}
    	}
    }
    
    /**
     * Clears the in-progress markers first, then posts Radio68620MetadataRunnable so the result is
     * shown on the handler's thread.
     */
    void showMetadata(final AudioItem item, final IcyMetadata loadResult) {
    	
    	infoTask = null;
    	pendingItem = null;
    	if (handler != null) {
    		handler.post(new Radio68620MetadataRunnable(this, item, loadResult));
    	}
    }
    
    /**
     * item must be non-null. IcyMetadata.empty() is compared by identity, so only that exact
     * instance counts as "no stream data". A non-zero status reads as online. Artist, album and
     * year are always blanked, which hides their rows in dialog 2.
     */
    void setTrackInfo(AudioItem item, IcyMetadata loadResult) {
    	
    	if (loadResult != null && loadResult != IcyMetadata.empty()) {
    		String newline = System.getProperty("line.separator");
    		// getSongTitle must not return null. For example, item title "Station" and song title
    		// "Tune" give "Station", two line separators, then "Tune".
    		if (loadResult.getSongTitle().length() > 0) {
    			trackInfoTitle = item.getTitle() + newline + newline
    					+ loadResult.getSongTitle();
    		} else {
    			trackInfoTitle = item.getTitle();
    		}
    		// Five lines: status, current and unique listeners, peak, max and bitrate, split by
    		// the system line separator.
    		trackInfoShoutcast = new StringBuilder()
    				.append(loadResult.getStreamStatus() != 0
    						? getString(R.string.metadata_status_online)
    						: getString(R.string.metadata_status_offline))
    				.append(newline)
    				.append(getString(R.string.metadata_current_listeners,
    						Integer.valueOf(loadResult.getCurrentListeners()),
    						Integer.valueOf(loadResult.getUniqueListeners())))
    				.append(newline)
    				.append(getString(R.string.metadata_peak_listeners,
    						Integer.valueOf(loadResult.getPeakListeners())))
    				.append(newline)
    				.append(getString(R.string.metadata_max_listeners,
    						Integer.valueOf(loadResult.getMaxListeners())))
    				.append(newline)
    				.append(getString(R.string.metadata_bitrate,
    						Integer.valueOf(loadResult.getBitrate())))
    				.toString();
    	} else {
    		trackInfoTitle = item.getTitle();
    		trackInfoShoutcast = "";
    	}
    	trackInfoArtist = "";
    	trackInfoAlbum = "";
    	trackInfoYear = "";
    	// Only the description comes from the item; it is shown in dialog 2 when it is non-empty.
    	trackInfoDescription = item.getDescription();
    }
    
    /**
     * Sets the mode on the local playlist and on the service's playlist, which may be separate
     * objects. It persists the mode by name under "PLAYLIST_MODE" and shows the toast only when
     * the text is non-empty. Options menu callers pass null to stay silent.
     */
    private void setPlaylistMode(PlaylistMode mode, String toast) {
    	
    	if (playlist != null) {
    		playlist.setPlaylistMode(mode);
    	}
    	Playlist servicePlaylist = null;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		if (servicePlaylist != null) {
			servicePlaylist.setPlaylistMode(mode);
		}
    	
    	SharedPreferences prefs = getSharedPreferences(
	    		"com.mivorio.dev410805.app377024.AudioActivity",
	    		Context.MODE_PRIVATE);
        if (prefs != null) {
	    	SharedPreferences.Editor editor = prefs.edit();
	    	if (editor != null) {
	        	editor.putString("PLAYLIST_MODE", mode.name());
	        	editor.commit();
	    	}
        }
    	if (toast != null && toast.length() > 0) {
    		showToast(toast);
    	}
    }
    
    /**
     * Same pattern as setPlaylistMode, but the service gets the repeat mode directly rather than
     * through its playlist. The mode is persisted under "REPEAT_MODE".
     */
    private void setRepeatMode(RepeatMode mode, String toast) {
    	
    	if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.setRepeatMode(mode);
		}
		
    	SharedPreferences prefs = getSharedPreferences(
	    		"com.mivorio.dev410805.app377024.AudioActivity",
	    		Context.MODE_PRIVATE);
        if (prefs != null) {
	    	SharedPreferences.Editor editor = prefs.edit();
	    	if (editor != null) {
	        	editor.putString("REPEAT_MODE", mode.name());
	        	editor.commit();
	    	}
        }
    	if (toast != null && toast.length() > 0) {
    		showToast(toast);
    	}
    }
    
    /**
     * Play and pause are exclusive. Pause shows only when the service is playing and holds this
     * playlist; otherwise play shows. Both views are looked up once and cached.
     */
    void updatePlayPauseButtons(boolean playing) {
    	
    	boolean showPause = playing && isPlayingPlaylist();
    	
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
     * True only when the cache service is bound, the uri is non-empty and a file exists at the
     * cache path for that uri.
     */
    boolean isCached(String uri) {
    	return cacheService != null && uri != null && uri.length() > 0
    			&& new File(cacheService.getPath(uri)).exists();
    }
    
    /**
     * A null html gives false; a non-null html with lastHtml still null gives true.
     */
    boolean isNewHtml(String html) {
    	return html != null && !html.equals(lastHtml);
    }
    
    /**
     * Records the index as current, hands the playlist to the service and starts its play action
     * with TRACK_INDEX. The item is read from the list adapter, so refreshList must have set one
     * first. Nothing is started when the item or the service is missing.
     */
    void playTrack(int index) {

        if (playlist != null) {
        	// store the selected track index
        	playlist.setCurrentIndex(index);
        }
        AudioItem selectedItem = (AudioItem) getListAdapter().getItem(index);
        if (selectedItem != null && audioService != null) {

        	// stop current audio
        	audioService.setPlaylist(playlist);
        	audioService.refreshPlaylist();
        	audioService.setPlayOnLoad(false);

        	// play selected audio
        	Intent intent = new Intent(audioService.getPlayAction(), null,
                	Radio68620.this, audioService.getClass());
        	intent.putExtra("com.mivorio.dev410805.app377024.extra.TRACK_INDEX", index);
        	startService(intent);
        	// Clearing the cached view makes updateNowPlaying look it up again and write the new
        	// now-playing text, because it sets the title only when this field is null.
        	trackTitleView = null;
        	// Before binding completes, the same play intent is used to bind; once bound, the
        	// screen is refreshed at once.
        	if (!bound) {
        		binding = true;
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        	} else {
        		updateNowPlaying();
        	}
        }
    }
    
    /**
     * Gives newPlaylist to the service while keeping the service's current track. Null service or
     * null newPlaylist does nothing. When the service holds a different playlist object that is
     * not the same playlist as newPlaylist, it returns without handing anything over.
     */
    void updateServicePlaylist(Playlist newPlaylist) {
    	
    	if (audioService != null && newPlaylist != null) {
    		Playlist nowPlaying = audioService.getPlaylist();
    		if (nowPlaying != null) {
    			if (!nowPlaying.equals(playlist)) {
    				if (!nowPlaying.isSamePlaylist(newPlaylist)) {
    					return;
    				}
    				// find the current track in the new playlist
    				int currentIndex = nowPlaying.getCurrentIndex();
    				// The service's index is kept when it still points at the service's current
    				// item. Otherwise newPlaylist is searched by item, then by uri. Example: index
    				// -1 with the current item found at 5 sets newPlaylist's current index to 5;
    				// not found leaves -1, which is not applied.
    				if (currentIndex == -1 || !AudioItem.isSame(
    						nowPlaying.getItem(currentIndex),
    						audioService.getCurrentItem())) {
    					AudioItem currentItem = audioService.getCurrentItem();
    					if (currentItem != null) {
    						currentIndex = newPlaylist.indexOf(currentItem);
    						if (currentIndex == -1) {
    							currentIndex = newPlaylist.indexOfUri(
    									currentItem.getUri());
    						}
    					} else {
    						currentIndex = -1;
    					}
    				}
    				if (newPlaylist.isValidIndex(currentIndex)) {
    					newPlaylist.setCurrentIndex(currentIndex);
    				}
    			}
    			// Runs only when the service already had a playlist, so newPlaylist takes over its
    			// player state.
    			newPlaylist.setPlayerState(audioService.getState());
    		}
    		// update the audio service with the new playlist
    		audioService.setPlaylist(newPlaylist);
    		audioService.refreshPlaylist();
    	}
    }
    
    private void showToast(String text) {
    	
		if (text != null && text.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
    }

	/**
	 * Callers pass only the three RingtoneManager types; any other value throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeLabel(int soundType) {
        String item;
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                item = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                item = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                item = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: "
                		+ soundType);
        }
        return item;
	}

    void setTimeText(String time) {

    	if (timeCurrent == null) {
    		timeCurrent = (TextView) findViewById(R.id.time_current);
    	}
    	if (timeCurrent != null) {
    		timeCurrent.setText(time);
    	}
    }
    
	/**
	 * statusText also goes into the saved Bundle, so onCreate can restore the title after
	 * recreation.
	 */
	final void setTrackTitle(String title) {
		
		statusText = title;
		if (trackTitleView == null) {
    		trackTitleView = (TextView) findViewById(R.id.track_title);
    	}
    	if (trackTitleView != null) {
    		trackTitleView.setText(title);
    	}
	}

    /**
     * Builds a playlist from the asset folder alone and passes it through the manager's static
     * slot before starting EXPAND with the ids of the track arrays. The outcome comes back as a
     * PLAYLIST_EXPANDED or ERROR broadcast, which hides the spinner shown here. If the build
     * fails, it toasts and redraws the list with the current playlist.
     */
    final void expandPlaylist() {
    	
    	// start the playlist manager service to load the entire playlist
		Intent intent = new Intent(
				"com.mivorio.dev410805.app377024.Radio68620.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Radio68620_PlaylistManager.class);
		PlaylistExpander expander = (new PlaylistExpander(this))
			.setAssetFolder("Radio68620/radio_playlist_377024_410805_68620")
			.setLoadMode(PlaylistLoadMode.AUTOMATIC)
			.setPlaylistMode(getPlaylistMode())
			.setRepeatMode(RepeatMode.OFF)
			.setOwner(getClass().getName());
		Playlist expandedList = expander.build();
		if (expandedList != null) {
			Radio68620_PlaylistManager.setCurrentPlaylist(expandedList);
			intent.putExtra("com.mivorio.dev410805.app377024.PlaylistManager.extra.FILES_RES_ID",
					R.array.Radio68620_track_files);
			intent.putExtra("com.mivorio.dev410805.app377024.PlaylistManager.extra.TITLES_RES_ID",
					R.array.Radio68620_track_titles);
			intent.putExtra("com.mivorio.dev410805.app377024.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
					R.array.Radio68620_track_descriptions);
			intent.putExtra("com.mivorio.dev410805.app377024.PlaylistManager.extra.TRACK_TYPES_RES_ID",
					R.array.Radio68620_track_types);
			intent.putExtra("com.mivorio.dev410805.app377024.PlaylistManager.extra.FILENAME",
					"Radio68620_playlist.json");
			intent.putExtra(
					"com.mivorio.dev410805.app377024.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
					true);
			startService(intent);
			showProgressAction();
		} else {
			Toast.makeText(Radio68620.this,
					R.string.unable_to_expand_playlist,
					Toast.LENGTH_LONG)
					.show();
			refreshList(getListView());
		}
    }
    
    /**
     * Order of preference: the local playlist's mode, then the service's mode, then SEQUENTIAL
     * when neither exists.
     */
    final PlaylistMode getPlaylistMode() {
    	
    	PlaylistMode toReturn = null;
		if (toReturn == null) {
			if (playlist != null) {
				// use the mode set in the local playlist object
				toReturn = playlist.getPlaylistMode();
			} else {
				if (audioService != null) {
					toReturn = audioService.getPlaylistMode();
				} else {
					toReturn = PlaylistMode.SEQUENTIAL;
				}
			}
		}
		return toReturn;
    }

    /**
     * Stores the first visible row and its top's pixel offset. For example, row 7 with its top 20
     * px above the list is restored by refreshList as setSelectionFromTop(7, -20). An empty list
     * has no child 0, so the offset is 0. The player state and current index are saved as well.
     */
    private void savePosition() {
    	
    	int listIndex = getListView().getFirstVisiblePosition();
    	View v = getListView().getChildAt(0);
    	int listTop = (v == null) ? 0 : v.getTop();
        SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
        if (prefs != null) {
	    	SharedPreferences.Editor editor = prefs.edit();
	    	if (editor != null) {
	        	editor.putInt("listIndex", listIndex);
	        	editor.putInt("listTop", listTop);
	            if (playlist != null) {
	        		editor.putString("playerState", playlist.getPlayerState().name());
	        		editor.putInt("currentTrack", playlist.getCurrentIndex());
	        	}
	        	editor.commit();
	    	}
        }
    }

	/**
	 * Compares playlists with isSamePlaylist, so an equal playlist held as a separate object still
	 * counts.
	 */
	final boolean isPlayingPlaylist() {
		
		return audioService != null && playlist != null
				&& playlist.isSamePlaylist(audioService.getPlaylist());
	}
	
	/**
	 * Defaults to true when no TelephonyManager is returned, so the ringtone option is not hidden
	 * in that case.
	 */
	private boolean hasCellularPhone() {
		
		boolean toReturn = true;
		TelephonyManager manager = (TelephonyManager) getSystemService(
				Context.TELEPHONY_SERVICE);
		if (manager != null) {
			toReturn = manager.getPhoneType()
					!= android.telephony.TelephonyManager.PHONE_TYPE_NONE;
		}
		return toReturn;
	}

	/**
	 * Text comes from the service's now-playing text, skipped when it equals the no_track string,
	 * plus a shareable uri. Without a current service track, the local playlist's current item is
	 * used through formatNowPlaying. The app title is the last fallback.
	 */
	private Intent createShareIntent() {
		
        String nowPlaying = "";
		if (audioService != null && audioService.hasCurrentTrack()) {
			String trackTitle = audioService.getNowPlayingText();
			if (trackTitle != null && trackTitle.length() > 0 &&
					!trackTitle.equals(getString(R.string.no_track))) {
				nowPlaying = getString(R.string.listening_to, trackTitle);
			}
        	AudioItem audioItem = audioService.getCurrentItem();
        	if (audioItem != null && audioItem.hasShareableUri()) {
        		if (nowPlaying.length() > 0) {
        			nowPlaying += " ";
        		}
        		nowPlaying += audioItem.getUri();
        	}
		} else if (playlist != null) {
			// add basic info about the track
			if (playlist.getCurrentIndex() != -1) {
				nowPlaying = formatNowPlaying(playlist.getCurrentItem());
			}
		}
        // if nothing to share, give fallback text
        if (nowPlaying.length() == 0) {
        	nowPlaying = getString(R.string.listening_to,
                ActionBarHelper.getAppTitle(this, navigationIndex));
        }
        Intent intent = new Intent(Intent.ACTION_SEND);
        // can be text/plain, application/json, application/xml etc
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
        return intent;
	}
	
	/**
	 * When the menu item is not built yet, it only sets progressPending for onCreateOptionsMenu.
	 */
	private void showProgressAction() {
		
		if (refreshItem != null) {
			refreshItem.setActionView(R.layout.actionbar_indeterminate_progress);
    		progressPending = false;
		} else {
    		progressPending = true;
		}
	}

	final void hideProgressAction() {

		if (refreshItem != null) {
			refreshItem.setActionView(null);
		}
    	progressPending = false;
	}
	
    @Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		// The hook runs before super, which finishes the activity.
		LifecycleHooks.onBackPressed(this);
		super.onBackPressed();
	}

	/**
	 * Does anything only while the service plays this playlist. The title is written only when
	 * trackTitleView is null, as after playTrack or onStop. A position of -1 shows "0:00".
	 */
	final void updateNowPlaying() {
    	
       	if (audioService != null && isPlayingPlaylist()) {
        	if (audioService.hasCurrentTrack()) {
        		if (trackTitleView == null) {
	        		setTrackTitle(audioService.getNowPlayingText());
        		}
	        	int position = audioService.getPosition();
	        	if (position != -1) {
		    		String progress = TimeFormat.format(position);
		    		setTimeText(progress);
	        	} else {
	        		setTimeText("0:00");
	        	}
	        	if (audioService.isPlaying() && timeCurrent != null) {
	        		// Removing first keeps a single pending updater, so repeated calls never stack
	        		// one-second ticks.
	        		timeCurrent.removeCallbacks(progressUpdater);
	        		timeCurrent.postDelayed(progressUpdater, 1000);
	        	}
        	} else {
        		setTimeText("0:00");
        	}
       		updatePlayPauseButtons(audioService.isPlaying());
        }
    }
	
	/**
	 * The playlist goes into the manager's static slot before SAVE starts; completion arrives as
	 * PLAYLIST_SAVED.
	 */
	final void savePlaylist() {
		
		Intent intent = new Intent(
				"com.mivorio.dev410805.app377024.Radio68620.PlaylistManager.action.SAVE",
				null, this, Radio68620_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev410805.app377024.PlaylistManager.extra.FILENAME",
				"Radio68620_playlist.json");
		Radio68620_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}
	
    @Override
	public void onClick(View view) {
		
		if (view != null) {
			int id = view.getId();
			
			// Plays the playlist's current index, or 0 without a playlist. PLAYER_TYPE 3 is the
			// same value onStart binds with.
			if (id == R.id.play) {
		        if (audioService != null) {
			        audioService.setPlaylist(playlist);
			        audioService.refreshPlaylist();
					Intent intent = new Intent(audioService.getPlayAction(), null,
		        			Radio68620.this, audioService.getClass());
					if (playlist != null) {
						intent.putExtra("com.mivorio.dev410805.app377024.extra.TRACK_INDEX",
								playlist.getCurrentIndex());
					} else {
						intent.putExtra("com.mivorio.dev410805.app377024.extra.TRACK_INDEX", 0);
					}
					intent.putExtra("com.mivorio.dev410805.app377024.extra.PLAYER_TYPE",
	        				3);
		        	startService(intent);
		        }
			} else if (id == R.id.pause) {
		        if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null,
		        			Radio68620.this, audioService.getClass());
		        	startService(intent);
		        }
			} else if (id == R.id.stop) {
		        if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null,
		        			Radio68620.this, audioService.getClass());
		        	startService(intent);
		        }
			} else if (id == R.id.prev) {
				// While the service plays this playlist, prev and next go to the service.
				// Otherwise only the local current index moves and the list redraws, with no
				// playback.
				if (isPlayingPlaylist()) {
					Intent intent = new Intent(audioService.getPreviousAction(), null,
		        			Radio68620.this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
	            	playlist.previous();
	            	BaseAdapter adapter = (BaseAdapter) getListAdapter();
	            	if (adapter != null) {
	            		adapter.notifyDataSetChanged();
	            	}
				} else {
					Toast.makeText(Radio68620.this,
							R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if (isPlayingPlaylist()) {
					Intent intent = new Intent(audioService.getNextAction(), null,
		        			Radio68620.this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
	            	playlist.next(AdvanceReason.MANUAL);
	            	BaseAdapter adapter = (BaseAdapter) getListAdapter();
	            	if (adapter != null) {
	            		adapter.notifyDataSetChanged();
	            	}
				} else {
					Toast.makeText(Radio68620.this,
							R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle_box) {
	            // Toggles: SEQUENTIAL becomes SHUFFLE, and any other mode becomes SEQUENTIAL.
	            if (getPlaylistMode() == PlaylistMode.SEQUENTIAL) {
	            	setPlaylistMode(PlaylistMode.SHUFFLE,
	            			getString(R.string.audio_shuffle_is_on));
	            } else {
	            	setPlaylistMode(PlaylistMode.SEQUENTIAL,
	            			getString(R.string.audio_shuffle_is_off));
	            }
			} else if (id == R.id.indicator_repeat_box) {
	            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF. Without a playlist the
	            // mode reads as OFF, so the first press selects ONE_TRACK.
	            RepeatMode currentMode = playlist != null ? playlist.getRepeatMode() : RepeatMode.OFF;
	            switch (currentMode) {
	            case OFF :
	            	setRepeatMode(RepeatMode.ONE_TRACK,
	            			getString(R.string.repeating_current_song));
	            	break;
	            case ONE_TRACK :
	            	setRepeatMode(RepeatMode.ALL_TRACKS,
	            			getString(R.string.repeating_all_songs));
	            	break;
	            case ALL_TRACKS :
	            	setRepeatMode(RepeatMode.OFF,
	            			getString(R.string.repeat_is_off));
	            	break;
	            default :
	            	break;
	            }
			}
		}
	}
    
	/**
	 * The item id is the list row position, to which listOffset is added to get the playlist
	 * index; the group id picks the action. Known groups return true even when their flag or a
	 * null check makes them do nothing. Unknown groups and id -1 go to super.
	 */
	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		boolean toReturn = true;
		int index = item.getItemId();
		if (index != -1) {
			index += listOffset;
			int groupId = item.getGroupId();
			switch (groupId) {
	            case 1:
					if (ringtoneEnabled) {
						setAsSound(index, RingtoneManager.TYPE_RINGTONE);
					}
		        	break;
	            case 2:
					if (notificationEnabled) {
						setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
					}					
		        	break;
		        case 3:
		        	if (alarmEnabled) {
		        		setAsSound(index, RingtoneManager.TYPE_ALARM);
		        	}
		        	break;
		        case 4:
		        if (shareEnabled) {
		        Intent intent = null;
	    		if (playlist != null) {
	    			AudioItem selectedItem = playlist.getItem(index);
	    			if (selectedItem != null) {
	    		        String nowPlaying = formatNowPlaying(
	    		        		selectedItem);
	    		        if (nowPlaying.length() == 0) {
	    		        	nowPlaying = getString(R.string.listening_to,
                                    ActionBarHelper.getAppTitle(this, navigationIndex));
	    		        }
	    		        intent = new Intent(Intent.ACTION_SEND);
	    		        // can be text/plain, application/json, application/xml etc
	    		        intent.setType("text/plain");
	    		        intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
	    			} else {
	    				Toast.makeText(Radio68620.this,
	    						R.string.error_could_not_get_selected_item,
	    						Toast.LENGTH_LONG).show();
	    			}
	    		} else {
	    			Toast.makeText(Radio68620.this, R.string.error_no_playlist,
	    					Toast.LENGTH_LONG).show();
	    		}
	    		if (intent != null) {
	    			startActivity(intent);
	    		}
		        }
	        	break;
	            case 6:
	            	// track info
	            	if (playlist != null) {
		    			AudioItem selectedItem = playlist.getItem(index);
		    			if (selectedItem != null) {
		    				selectedItem.getType().isStream();
		    			    pendingItem = selectedItem;
		    			    showDialog(3);
		    			}
	            	}
	        		break;
	            case 11:
	            	// download to cache
            		if (playlist != null) {
            			AudioItem selectedItem = playlist.getItem(index);
            			// Only cacheable, non-stream items are downloaded. Groups 11 and 12 differ
            			// only in the last startDownload argument and the AUTOPLAY extra (true for
            			// 11). Without a bound cache service, a DOWNLOAD intent starts it instead.
            			if (selectedItem != null &&
            					selectedItem.isCacheable() &&
            					!selectedItem.getType().isStream()) {
    	            		if (cacheService != null) {
    	            			cacheService.startDownload(selectedItem.getUri(), false, true);
    	            		} else {
                            	Intent intent = new Intent(
                            		"com.mivorio.dev410805.app377024.AudioCache.action.DOWNLOAD",
                            		null, getApplicationContext(),
                            		AudioCacheService.class);
                            	intent.putExtra("com.mivorio.dev410805.app377024.extra.FROM_URI",
                            			selectedItem.getUri());
                            	intent.putExtra("com.mivorio.dev410805.app377024.extra.AUTOPLAY", true);
                                startService(intent);
    	            		}
            			}
            		}
	            	break;
	            case 12:
	            	if (playlist != null) {
            			AudioItem selectedItem = playlist.getItem(index);
            			if (selectedItem != null &&
            					selectedItem.isCacheable() &&
            					!selectedItem.getType().isStream()) {
    	            		if (cacheService != null) {
    	            			cacheService.startDownload(selectedItem.getUri(), false, false);
    	            		} else {
                            	Intent intent = new Intent(
                            		"com.mivorio.dev410805.app377024.AudioCache.action.DOWNLOAD",
                            		null, getApplicationContext(),
                            		AudioCacheService.class);
                            	intent.putExtra("com.mivorio.dev410805.app377024.extra.FROM_URI",
                            			selectedItem.getUri());
                            	intent.putExtra("com.mivorio.dev410805.app377024.extra.AUTOPLAY", false);
                                startService(intent);
    	            		}
            			}
	            	}
	            	break;
	            case 13:
		    		// Cancelling needs the bound cache service; there is no intent fallback.
		    		if (playlist != null && cacheService != null) {
		        		AudioItem selectedItem = playlist.getItem(index);
		        		if (selectedItem != null) {
		        			cacheService.cancelDownload(selectedItem.getUri());
		        		}
	        		}
	            	break;
		        // Groups 14 and 15 both start the selected track.
		        case 14:
		        	 // play
		        	 playTrack(index);
		        	 break;
		        case 15:
			        // play
			        playTrack(index);
		        	break;
	            case 16:
	            	// pause
	            	if (audioService != null && playlist != null &&
	            			playlist.isSamePlaylist(audioService.getPlaylist()) &&
	            			playlist.isCurrentIndex(index)) {
	            		audioService.refreshPlaylist();
	    	        	audioService.setPlayOnLoad(false);
		            	Intent intent = new Intent(audioService.getPauseAction(), null,
		        			Radio68620.this, audioService.getClass());
		            	startService(intent);	            		
	            	}
	            	break;
	            case 17:
	            	// stop
	            	if (audioService != null && playlist != null &&
	            			playlist.isSamePlaylist(audioService.getPlaylist()) &&
	            			playlist.isCurrentIndex(index)) {
	            		audioService.refreshPlaylist();
	    	        	audioService.setPlayOnLoad(false);
		            	Intent intent = new Intent(audioService.getStopAction(), null,
		        			Radio68620.this, audioService.getClass());
		            	startService(intent);
	            	}
	            	break;
	            case 18:
	            	 // go to start
	            	 if (audioService != null && playlist != null) {
	            		 boolean pleaseRefresh = false;
	            		 // For the playing row, the service rewinds and the cached progress
	            		 // resets. For any other row, only the saved progress resets, and only
	            		 // when the cache service is bound. The list redraws after either change.
	            		 if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
	            				 playlist.isCurrentIndex(index)) {
	            			 audioService.refreshPlaylist();
	            			 audioService.setPlayOnLoad(false);
	            			 audioService.rewind();
	            			 if (cacheService != null) {
	        				 	cacheService.setProgress(
	        				 			playlist.getItemUri(index), 0);
		            		 }
	            			 pleaseRefresh = true;
	            		 } else {
	            			 // reset progress
	            			 if (cacheService != null) {
	            				 cacheService.setProgress(
	            						 playlist.getItemUri(index), 0);
	            				 pleaseRefresh = true;
	            			 }
	            		 }
	            		 if (pleaseRefresh) {
	            			 BaseAdapter adapter = (BaseAdapter) getListAdapter();
	            			 if (adapter != null) {
	            				 adapter.notifyDataSetChanged();
	            			 }
	            		 }
	            	 }
	                 break;
	            case 19:
	            	// delete
            		if (playlist != null) {
            			AudioItem selectedItem = playlist.getItem(index);
            			if (selectedItem != null) {
    	            		// Deletes the cached file directly, or through a DELETE intent when
    	            		// the cache service is not bound.
    	            		if (cacheService != null) {
    	            			cacheService.deleteCache(selectedItem.getUri());
    	            		} else {
		            			Intent intent = new Intent(
		            					"com.mivorio.dev410805.app377024.AudioCache.action.DELETE",
		            					null, getApplicationContext(),
		            					AudioCacheService.class);
		            			intent.putExtra("com.mivorio.dev410805.app377024.extra.FROM_URI",
		            					selectedItem.getUri());
		                        startService(intent);
    	            		}
            			}
            		}
	            	break;
		        default :
		        	toReturn = super.onContextItemSelected(item);
		        	break;
			}
		} else {
			// wrong item
			toReturn = super.onContextItemSelected(item);
		}
		return toReturn;
	}
    
    @Override
    public void onCreate(final Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

		setContentView(R.layout.audio_list);

		ViewStub mediaControls = (ViewStub) findViewById(R.id.music_controls);
		if (mediaControls != null) {
			mediaControls.setLayoutResource(R.layout.radio_controls);
			// With NO_ID the inflated layout keeps its own id, so findViewById still finds the
			// controls inside it.
			mediaControls.setInflatedId(View.NO_ID);
			View layout = mediaControls.inflate();
			if (layout == null) {
				mediaControls.setVisibility(View.GONE);
			} else {
				TextView trackTitle = (TextView) layout.findViewById(
						R.id.track_title);
				if (trackTitle != null) {
					// If parseColor throws, the exception is ignored and the title keeps the
					// layout's color.
					try {
						int textColor = ColorParser.parseColor("#bebebe");
						trackTitle.setTextColor(textColor);
					} catch (IllegalArgumentException e) {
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

        // apply saved state, or set defaults
        if (navigationIndex == -1) {
            navigationIndex = ActionBarHelper.getDefaultNavigationIndex(this);
        }
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
	        ActionBarHelper.setDisplayOptions(actionBar, false,
        			gridHelper.getBoolean(this, "button_grid"));
            ActionBarHelper.setupNavigation(this, actionBar, navigationIndex);
        }
        
        ListView listView = getListView();
        registerForContextMenu(listView);
        
        // update the background image
        backgroundImage = (ImageView) findViewById(R.id.background_image);
        if (backgroundImage != null) {
        	ImageHelper.setImageResource(backgroundImage, getResources(),
                    R.drawable.radio68620_background_image);
        }
        
    	View frosting = findViewById(R.id.background_frosting);
    	if (frosting != null) {
    		// ARGB: alpha 0x7F is 127 of 255, so the grey frosting is about half opaque over the
    		// background image.
    		int frostingColor = 0x7F333333; 
    		frosting.setBackgroundColor(frostingColor);
    	}
        
        // Set when a saved pending item shows that a track info fetch was interrupted.
        boolean trackInfoPending = false;
        if (savedInstanceState != null) {
        	showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
        	lastHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable(
            		"GettingTrackInfo");
        	// A saved pending item means a track info load was in progress. The saved playlist
        	// is then accepted below whatever its age.
        	if (pendingItem != null) {
        		trackInfoPending = true;
        	}
            trackInfoTitle = savedInstanceState.getString(
            		"TrackInfoTitle");            
            trackInfoAlbum = savedInstanceState.getString(
            		"TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString(
            		"TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString(
            		"TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString(
            		"TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString(
            		"TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt(
            		"TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
            	setTrackTitle(statusText);
            }
            progressPending = savedInstanceState.getBoolean(
            		"StartProgressWhenActionReady");
            needRefreshAction  = savedInstanceState.getBoolean(
            		"NeedRefreshAction");
            playlistExpandable  = savedInstanceState.getBoolean(
	    			"PlaylistIsExpandable");
        }

        // Any recreation with saved state counts as not first, so autoplay in refreshList is not
        // repeated.
        firstLaunch = savedInstanceState == null;

		// With no load running, an expandable playlist is requested with LOAD and arrives later as
		// PLAYLIST_LOADED or PLAYLIST_NOT_LOADED. A non-expandable one is built from the resource
		// arrays and shown at once. While a load is already running, its broadcast delivers the
		// playlist, and only the spinner is restored.
		if (!Radio68620_PlaylistManager.isLoading(Radio68620.this)) {
			// make sure this is correctly calculated before
			// using it to calculate the max age
        	playlistExpandable = Playlist.isExpandable(Radio68620.this,
    				R.array.Radio68620_track_types,
    				R.array.Radio68620_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// 1000 * 60 * 60 * 24 * 1 = 86,400,000 ms, which is one day. The long cast makes
				// the product long arithmetic. Age 0, which turns the age check off, is sent
				// while track info is showing or pending.
				long maxAgeMs = showingTrackInfo || trackInfoPending ?
						0
						: (long) 1000 * 60 * 60 * 24 * 1;
				Intent intent = new Intent(
						"com.mivorio.dev410805.app377024.Radio68620.PlaylistManager.action.LOAD",
						null, this, Radio68620_PlaylistManager.class);
				intent.putExtra("com.mivorio.dev410805.app377024.PlaylistManager.extra.FILENAME",
						"Radio68620_playlist.json");
				intent.putExtra("com.mivorio.dev410805.app377024.PlaylistManager.extra.MAX_AGE_MILLISECS",
						maxAgeMs);
				startService(intent);
			} else {
				playlist = (new PlaylistExpander(this))
						.setAssetFolder("Radio68620/radio_playlist_377024_410805_68620")
						.setTracks(this,
								R.array.Radio68620_track_files,
								R.array.Radio68620_track_titles,
								R.array.Radio68620_track_descriptions,
								R.array.Radio68620_track_types)
						.setLoadMode(PlaylistLoadMode.AUTOMATIC)
						.setPlaylistMode(getPlaylistMode())
						.setRepeatMode(RepeatMode.OFF)
						.setOwner(getClass().getName())
						.build();
				refreshList(listView);
			}
		} else {
			if (savedInstanceState == null) {
	        	// After recreation these flags come from the Bundle, so they are recomputed only
	        	// on a fresh start.
	        	playlistExpandable = Playlist.isExpandable(Radio68620.this,
	    				R.array.Radio68620_track_types,
	    				R.array.Radio68620_track_files);
	        	needRefreshAction = playlistExpandable;
			}
			if (Radio68620_PlaylistManager.isExpanding(Radio68620.this)) {
	        	showProgressAction();
        	}
        }
        
        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        findViewById(R.id.contentLayout);
        LifecycleHooks.onRootViewCreated();
        AppInitializer.initialize(this);
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
    		rotation = display.getRotation();
        }
    }

	/**
	 * The list view supplies AdapterContextMenuInfo. Each item's id is the row position, so
	 * onContextItemSelected can add listOffset again. Nothing is added for a row outside the
	 * playlist.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo info) {
		
	    super.onCreateContextMenu(menu, v, info);
	    
	    AdapterView.AdapterContextMenuInfo betterInfo = (
	    		AdapterView.AdapterContextMenuInfo) info;
	    int index = betterInfo.position;
	    index += listOffset;
	    if (playlist != null && playlist.isValidIndex(index)) {
        	AudioItem selectedItem = playlist.getItem(index);  
		    if (selectedItem != null) {
		        menu.setHeaderTitle(selectedItem.getTitle());
		        // track info
		        menu.add(6, betterInfo.position, 0,
	        			R.string.audio_context_menu_track_info);
	        } else {
	        	menu.setHeaderTitle(R.string.audio_context_menu_title);
	        }
			// ringtone only on devices with a phone
			if (ringtoneEnabled && hasCellularPhone()) {
	 	        menu.add(1, betterInfo.position, 0,
		    			R.string.audio_context_menu_ringtone);
	 	    }
			if (notificationEnabled) {
	 	        menu.add(2, betterInfo.position, 0,
		       			R.string.audio_context_menu_notification_sound);
	 	    }
			if (alarmEnabled) {
	 	        menu.add(3, betterInfo.position, 0,
		       			R.string.audio_context_menu_alarm_sound);
	 	    }
		    if (shareEnabled) {
		        menu.add(4, betterInfo.position, 0,
		        		R.string.audio_context_menu_share);
		    }
	    }
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		
		Dialog dialog = null;

    	switch (id) {
		case 0:
			dialog = DialogFactory.create(this);
			break;
		// The track info view is inflated once and kept in trackInfoView, so onPrepareDialog can
		// fill it each time dialog 2 opens.
		case 2:	    	
	    	LayoutInflater inflater = LayoutInflater.from(this);
	    	trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
			dialog = new AlertDialog.Builder(this)
		    	.setTitle(R.string.track_info_dialog_title)
		    	.setView(trackInfoView)
		    	.setPositiveButton(android.R.string.ok,
		    			new Radio68620ClickListener(this))
		    	.setOnCancelListener(new Radio68620CancelListener(this))
		    	.create();
			break;
		// Indeterminate progress shown while onPrepareDialog's fetch runs; its cancel listener is
		// Radio68620StopListener.
		case 3:
			ProgressDialog progressDialog=new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setMessage(getString(
					R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
		    progressDialog.setOnCancelListener(new Radio68620StopListener(this));
			break;
		default:
		    dialog = super.onCreateDialog(id);
    		break;
    	}
    	return dialog;
	}

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {

        MenuInflater menuInflater = getSupportMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);        
        // Without the share provider, the share item is removed and sharing uses only the context
        // menu.
        if (shareProviderEnabled) {
        	MenuItem share = menu.findItem(R.id.share);
        	if (share != null) {
	            ShareActionProvider provider = (ShareActionProvider)
	        			share.getActionProvider();
	            if(provider != null) {
					provider.setShareHistoryFileName("share_history.xml");
	                provider.setShareIntent(createShareIntent());
	            }
        	}
        } else {
        	menu.removeItem(R.id.share);
        }
        
        menuInflater.inflate(R.menu.default_options_menu, menu);
        // The refresh item is kept only for expandable playlists, and a progress request made
        // before the menu existed is applied now.
        if (needRefreshAction) {
        	refreshItem = menu.findItem(R.id.refresh);
    		if (progressPending) {
				showProgressAction();
    		}
        } else {
        	refreshItem = null;
        	menu.removeItem(R.id.refresh);
        }
 
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        LifecycleHooks.onDestroy(this);
        super.onDestroy();
        // Cancelling stops a pending task's result from arriving after the activity is gone.
        if (infoTask != null) {
        	infoTask.cancel(true);
        	infoTask = null;
        }
        pendingItem = null;
        audioService = null;
        // Dropping the drawables lets the background bitmap be released together with the
        // activity.
        if (backgroundImage != null) {
	        backgroundImage.setImageDrawable(null);
	        backgroundImage.setBackgroundDrawable(null);
        	backgroundImage = null;
        }
    }

    @Override
    protected void onListItemClick(ListView list, View view, int position,
            long id) {
        int index = position + listOffset;

        // A negative index is ignored, but super still gets the click.
        if (index >= 0) {
        	playTrack(index);
        }
        super.onListItemClick(list, view, position, id);        
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
    	case R.id.stop :
	        if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null,
	        			Radio68620.this, audioService.getClass());
	        	startService(intent);
	        }
	        handled = true;
	        break;
    	// Saving the position first lets refreshList restore the scroll after the expanded
    	// playlist arrives.
    	case R.id.refresh :
    		savePosition();
    		expandPlaylist();
    		handled = true;
    		break;
    	case R.id.share:
    		Intent shareIntent = createShareIntent();
    		startActivity(shareIntent);
    		handled = true;
    		break;
    	// The shuffle items leave handled false, so they also reach ActionBarHelper and super.
    	case R.id.shuffle_mode_on :
        	setPlaylistMode(PlaylistMode.SHUFFLE, null);
    		break;
    	case R.id.shuffle_mode_off :
        	setPlaylistMode(PlaylistMode.SEQUENTIAL, null);
        	break;
    	case R.id.repeat_mode_off :
    		// Repeat items count as handled only when a playlist exists.
    		if (playlist != null) {
	        	setRepeatMode(RepeatMode.OFF, null);
    			handled = true;
    		}
			break;
    	case R.id.repeat_mode_single :
    		if (playlist != null) {
	        	setRepeatMode(RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;
    	case R.id.repeat_mode_all :
    		if (playlist != null) {
	        	setRepeatMode(RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;
    	case R.id.goto_current_track :
			Toast.makeText(Radio68620.this, R.string.no_current_track,
					Toast.LENGTH_LONG).show();
			handled = true;
			break;
        default :
            break;
        }
        if (!handled) {
        	handled = ActionBarHelper.onOptionsItemSelected(this, item);
        }
        if (!handled) {
        	handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }
    
    @Override
	protected void onPause() {
        LifecycleHooks.onPause(this);
		super.onPause();
        // Saving here keeps the list position when the screen leaves the foreground, not only on
        // recreation.
        savePosition();
        retainingConfig = false;
    }

	@Override
    protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		
		switch (id) {
		case 2:
			// Each section (artist, album, year, stream stats, description) shows its heading,
			// line and text only when its text is non-empty; a missing title falls back to
			// track_has_no_title.
			if (showingTrackInfo && trackInfoView != null) {    
			    TextView title = (TextView)trackInfoView.findViewById(R.id.title_text);
			    if (title != null) {
			    	if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
					    title.setText(trackInfoTitle); 
			    	} else {
			    		title.setText(getString(R.string.track_has_no_title));
			    	}
			    }
			    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
			    View artistLine = trackInfoView.findViewById(R.id.artist_line);
			    TextView artist = (TextView)trackInfoView.findViewById(R.id.artist_text);
			    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
			    	if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
			    	if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
			    	if (artist != null) {
					    artist.setText(trackInfoArtist);
					    artist.setVisibility(View.VISIBLE);
			    	}
			    } else {
			    	if (artistHeading != null) artistHeading.setVisibility(View.GONE);
			    	if (artistLine != null) artistLine.setVisibility(View.GONE);
			    	if (artist != null) {
					    artist.setVisibility(View.GONE);
			    	}
			    }
			    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
			    View albumLine = trackInfoView.findViewById(R.id.album_line);
			    TextView album = (TextView)trackInfoView.findViewById(R.id.album_text);
			    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
			    	if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
			    	if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
			    	if (album != null) {
					    album.setText(trackInfoAlbum);
					    album.setVisibility(View.VISIBLE);
			    	}
			    } else {
			    	if (albumHeading != null) albumHeading.setVisibility(View.GONE);
			    	if (albumLine != null) albumLine.setVisibility(View.GONE);
			    	if (album != null) {
					    album.setVisibility(View.GONE);
			    	}
			    }
			    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
			    View yearLine = trackInfoView.findViewById(R.id.year_line);
			    TextView year = (TextView)trackInfoView.findViewById(R.id.year_text);
			    if (trackInfoYear != null && trackInfoYear.length() > 0) {
			    	if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
			    	if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
			    	if (year != null) {
					    year.setText(trackInfoYear);
					    year.setVisibility(View.VISIBLE);
			    	}
			    } else {
			    	if (yearHeading != null) yearHeading.setVisibility(View.GONE);
			    	if (yearLine != null) yearLine.setVisibility(View.GONE);
			    	if (year != null) {
					    year.setVisibility(View.GONE);
			    	}
			    }
			    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
			    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
			    TextView shoutcast = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
			    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
			    	if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
			    	if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
			    	if (shoutcast != null) {
					    shoutcast.setText(trackInfoShoutcast);
					    shoutcast.setVisibility(View.VISIBLE);
			    	}
			    } else {
			    	if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
			    	if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
			    	if (shoutcast != null) {
					    shoutcast.setVisibility(View.GONE);
			    	}
			    }
			    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
			    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
			    TextView description = (TextView)trackInfoView.findViewById(R.id.description_text);
			    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
			    	if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
			    	if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
			    	if (description != null) {
					    description.setText(trackInfoDescription);
					    description.setVisibility(View.VISIBLE);
					    
					    final ScrollView scrollView = (ScrollView)
					    		trackInfoView.findViewById(R.id.scrollview);
					    // Posting runs ScrollToPositionTask after layout, once the restored
					    // description has its height.
					    if (scrollView != null) {
					    	scrollView.post(
					    			new ScrollToPositionTask(this, scrollView));
					    }
			    	}
			    } else {
			    	if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
			    	if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
			    	if (description != null) {
					    description.setVisibility(View.GONE);
			    	}
			    }
			}
			break;
		case 3:
			// Runs every time dialog 3 is shown, so each showing starts a new fetch for
			// pendingItem. A null pendingItem posts UnableToGetTrackInfoRunnable instead.
			AudioItem selectedItem = pendingItem;
			if (selectedItem != null) {  
				if (selectedItem.getType().isStream()) {
					// A stream whose uri equals lastHtml is not fetched again; it is shown with
					// IcyMetadata.empty(), so setTrackInfo leaves the stream stats blank.
					if (isNewHtml(selectedItem.getUri())) {
						pendingItem = selectedItem;
			    		TrackLoadCallback callback = new TrackLoadCallback(
			    				Radio68620.this, selectedItem);
						StreamInfoTask task = new StreamInfoTask(callback);
						infoTask = task;
						task.execute(selectedItem.getUri());
		            } else {
						showMetadata(selectedItem, IcyMetadata.empty());
		            }
				} else {
					pendingItem = selectedItem;
		    		TrackInfoCallback callback = new TrackInfoCallback(
		    				Radio68620.this, selectedItem);
					if (selectedItem.isAsset()) {
						FileInfoTask task = new FileInfoTask(callback);
						infoTask = task;
						try {
							String selectedUri = selectedItem.getUri();
							String folder = playlist != null ? playlist.getFolder() : null;
				    		// The asset path is prefixed with the playlist folder; for example,
				    		// folder "f" and uri "a.mp3" open "f/a.mp3". A null or empty folder
				    		// opens the uri as is.
				    		if (folder != null && !"".equals(folder)) {
				    			selectedUri = folder + "/" + selectedUri;
				    		}
				            task.execute(getAssets()
				            		.openFd(selectedUri));
						} catch (IOException e) {
							e.printStackTrace();
							infoTask = null;
			            	pendingItem = null;
			            	if (handler != null) {
			            		handler.post(new Radio68620TrackRunnable(this,
			            				selectedItem));
			            	}
						}
					} else {
						FileInfoTask task = new FileInfoTask(callback);
						infoTask = task;
						task.execute(selectedItem.getUri());
					}
				}
			} else {
				if (handler != null) {
					handler.post(new UnableToGetTrackInfoRunnable(this));
				}
			}
			break;
		default:
			break;
		}
	}

	@Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			LifecycleHooks.onRestart();
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
        // Applied to the list in onResume.
        listState = state.getParcelable("listState");
	}

	@Override
	protected void onResume() {
		super.onResume();
        if (listState != null) {
            this.getListView().onRestoreInstanceState(listState);
            listState = null;
        }
        LifecycleHooks.onResume(this);
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		retainingConfig = true;
		return super.onRetainNonConfigurationInstance();
	}

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        listState = this.getListView().onSaveInstanceState();
        outState.putParcelable("listState", listState);
        if (pendingItem != null) {
        	outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The dialog's live scroll position is read only while it shows. Otherwise no value is
        // stored, and onCreate's default of 0 applies.
        if (showingTrackInfo && trackInfoView != null) {    
		    View scrollView = trackInfoView.findViewById(R.id.scrollview);
		    if (scrollView != null) {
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

	@Override
	protected void onStart() {
		super.onStart();
        LifecycleHooks.onStart(this);
        ActionBarHelper.selectNavigationItem(getSupportActionBar(), navigationIndex);
        playerType = PodcastPreferences.getPlaybackType(this);
    	// Guards against binding twice across onStart calls; onStop clears both flags.
    	if (!bound && !binding) {
    		binding = true;
    		Intent intent = new Intent("com.mivorio.dev410805.app377024.audio.action.START",
    				null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev410805.app377024.extra.PLAYER_TYPE",
					3);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        
        // Each receiver is registered only when null, and onStop unregisters it and nulls it
        // again, keeping registrations paired.
        if (audioServiceReceiver == null) {
	        IntentFilter filter = new IntentFilter(
	        		"com.mivorio.dev410805.app377024.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev410805.app377024.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev410805.app377024.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev410805.app377024.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev410805.app377024.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new Radio68620AudioServiceReceiver(this);
            if (audioServiceReceiver != null) {
            	registerReceiver(audioServiceReceiver, filter);
            }
        }
        
        if (ringtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(
					"com.mivorio.dev410805.app377024.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.mivorio.dev410805.app377024.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new Radio68620SetRingtoneReceiver(this);
			if (ringtoneReceiver != null) {
				registerReceiver(ringtoneReceiver, intentFilter);
			}
        }

        if (playlistManagerReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(
					"com.mivorio.dev410805.app377024.Radio68620.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction(
					"com.mivorio.dev410805.app377024.Radio68620.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction(
					"com.mivorio.dev410805.app377024.Radio68620.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction(
					"com.mivorio.dev410805.app377024.Radio68620.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction(
					"com.mivorio.dev410805.app377024.Radio68620.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new Radio68620PlaylistManagerReceiver(
					this);
			if (playlistManagerReceiver != null) {
				registerReceiver(playlistManagerReceiver, intentFilter);
			}
        }

    	// Refreshes the controls from whatever state the service already holds.
    	updateNowPlaying();
	}

    @Override
	protected void onStop() {
        super.onStop();

        // A save already in progress is not requested again.
        if (playlistExpandable && !Radio68620_PlaylistManager.isSaving(Radio68620.this)) {
        	savePlaylist();
        }

        if (pendingTask != null) {
        	pendingTask.cancel(true);
        	pendingTask = null;
        }
        
        if (bound || binding) {
        	unbindService(audioConnection);
        	bound = false;
        	binding = false;
        }
        
        if (audioServiceReceiver != null) {
	    	unregisterReceiver(audioServiceReceiver);
	    	audioServiceReceiver = null;
        }
        
        if (ringtoneReceiver != null) {
        	unregisterReceiver(ringtoneReceiver);
        	ringtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
        	unregisterReceiver(playlistManagerReceiver);
        	playlistManagerReceiver = null;
        }

        // Dropping the cached views makes the next start look them up again, so updateNowPlaying
        // rewrites the title.
        trackTitleView = null;
        seekBar = null;

    	hideProgressAction();
    	LifecycleHooks.onStop(this);
    }

	@Override
	protected void onUserLeaveHint() {
	}
	
}

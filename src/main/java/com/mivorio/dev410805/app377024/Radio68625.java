/*
 * Hosts the list screen for one radio playlist and drives its playback. onCreate either builds the
 * playlist directly from resource arrays and assets or, when Playlist.isExpandable says so, asks
 * Radio68625_PlaylistManager to load a saved copy. refreshListAdapter then shows whichever
 * playlist is ready. Playback goes through AudioService: onStart binds it and registers three
 * receivers, onStop unbinds and unregisters them, and clicks and context-menu choices send it
 * play, pause, stop, previous and next intents. Track info uses managed dialogs: dialog 3 starts a
 * lookup task for pendingItem, and showTrackInfo later hands the result on for dialog 2.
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
 * Lists the tracks of the radio playlist and controls their playback.
 */
public class Radio68625 extends SherlockListActivity implements View.OnClickListener {
    /**
     * Gets the playlist manager's load, expand, save and error broadcasts; onStart creates and
     * registers it only while it is null, and onStop unregisters it and sets it back to null.
     */
    private Radio68625PlaylistManagerReceiver playlistReceiver;
    /**
     * -1 means not yet computed; onCreate fills it in once from ActionBarHelper.getDefaultNavigationIndex.
     */
    int navigationIndex = -1;

	/**
	 * Static, so every instance shares it; onCreate reads the "button_grid" boolean through it to
	 * choose the action bar display options.
	 */
	private static PreferenceHelper helper = new PreferenceHelper();
	
    private static boolean enabled = true;
    
    /**
     * Content view of dialog 2, inflated in onCreateDialog; onPrepareDialog and
     * onSaveInstanceState look up its text fields and scroll view, and both skip that work while
     * it is null.
     */
    private View trackInfoView;
    
    /**
     * True when the playlist comes from the playlist manager instead of being built in onCreate;
     * it decides whether onStop saves the playlist and whether onRestart calls
     * LifecycleHooks.onRestart, and is saved as PlaylistIsExpandable.
     */
    private boolean playlistExpandable;
    /**
     * True only after a fresh launch without saved state; refreshListAdapter uses it once to
     * decide on auto-play and then clears it.
     */
    boolean needsInitialSync;
    private boolean retainingConfig;
    /**
     * List scroll state carried from onRestoreInstanceState to onResume, which applies it once and
     * clears it so a later resume does not jump back.
     */
    private Parcelable listState;
    /**
     * The refresh menu item, or null when the options menu has not been built or the item was
     * removed; showProgressAction and hideProgressAction swap its action view.
     */
    private MenuItem refreshItem;
    /**
     * Records a progress request made while refreshItem did not exist yet, so onCreateOptionsMenu
     * can show the indicator later; saved as StartProgressWhenActionReady.
     */
    private boolean refreshInProgress;
    /**
     * Whether the options menu keeps the refresh item; set for expandable playlists and saved as
     * NeedRefreshAction.
     */
    private boolean needRefreshAction;
    
    /**
     * onPrepareDialog fills dialog 2 only while this is true, and onCreate then passes a max age
     * of zero to the playlist load.
     */
    boolean showingTrackInfo;
    /**
     * isNewTrack compares a stream URI against this value, and a stream lookup only starts when
     * they differ. It is saved under LastBad7Html. Being volatile, a write from another thread is
     * visible to the UI thread.
     */
    volatile String lastHtml;

    private Radio68625CacheTask cacheTask;
    
    /**
     * Vertical offset of the track info scroll view; onSaveInstanceState saves it while track info
     * is showing, onCreate restores it, and resetTrackInfoScroll sets it to 0.
     */
    int trackInfoScrollY;
    /**
     * Item whose track info is being fetched. It is set before showDialog(3) and read by
     * onPrepareDialog case 3. It is saved as GettingTrackInfo so a recreated activity still has
     * it, and showTrackInfo, resetTrackInfo and onDestroy clear it.
     */
    AudioItem pendingItem;
    /**
     * These six strings are the text of dialog 2: setTrackInfo fills them, onPrepareDialog hides
     * each section whose value is null or empty, and onSaveInstanceState saves all of them.
     */
    String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	
    /**
     * The running track info lookup. onDestroy cancels it, and showTrackInfo clears it when the
     * lookup finishes.
     */
    TrackInfoLoadTask pendingTask;
    
    /**
     * The playlist shown in the list; null until onCreate builds it or
     * Radio68625PlaylistManagerReceiver delivers a loaded or expanded one.
     */
    Playlist playlist;

    // added to list positions to get playlist indices
    private int positionOffset;
    
    /**
     * Looked up by the audio receiver when the player stops, and set back to null in onStop.
     */
    SeekBar seekBar;
    /**
     * Found lazily by setTimeText; refreshPlaybackUi also posts progressRunnable on this view.
     */
    TextView currentTimeView;
    /**
     * Found lazily by setTrackTitle; onStop and playTrackAt set it to null, and refreshPlaybackUi
     * fetches the now-playing text again while it is null.
     */
    private TextView trackTitleView;

    private ImageView backgroundImage;
    
    /**
     * The three buttons are found in onCreate, and updatePlayPauseButtons looks play and pause up
     * again when they are null.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    
    /**
     * Last text passed to setTrackTitle, including the no_track string and error messages; saved
     * as StatusText and shown again in onCreate.
     */
    String statusText;
    
    PendingLoader pendingLoader;
    
    private PlaybackType sourceType = PlaybackType.STREAM;
    
    /**
     * Created on first use by showToast and reused, so later messages replace the text of one
     * Toast.
     */
    private Toast toast = null;
    
    /**
     * The bound audio service, or null before a bind has connected and after onDestroy; control
     * paths test it before sending intents.
     */
    AudioService audioService;
    /**
     * onStop clears this after unbinding; bindRequested keeps onStart from binding a second time
     * while a bind is already under way.
     */
    boolean serviceBound = false;
    private boolean bindRequested = false;
	boolean cacheServiceBound;
	/**
	 * Optional cache service. When it is null, the download and delete menu actions start
	 * AudioCacheService with an intent instead. resetCacheState drops it.
	 */
	AudioCacheService cacheService;
	
	// broadcast receivers
    private Radio68625AudioServiceReceiver audioReceiver;
    private Radio68625SetRingtoneReceiver ringtoneReceiver;
    
    // app flavor options
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    	/**
    	 * When false, onCreateOptionsMenu removes the share action provider item.
    	 */
    	private boolean shareVisible = false;

    boolean showTimeOnBlink = false;
    
    /**
     * Created together with the activity, so its posts run on the main thread's message queue
     * after the current callback returns.
     */
    private final Handler uiHandler = new Handler();

    private int displayRotation = -1;
    
    private ServiceConnection audioConnection = new Radio68625PlayerConnection(this);

    private ServiceConnection cacheConnection = new Radio68625CacheConnection(this);
    
    /**
     * The audio receiver starts it on Paused and stops it on Preparing, Playing and Stopped, so
     * the time display blinks only while paused.
     */
    ProgressTicker progressTicker = new ProgressTicker(new Radio68625BlinkRunnable(this));
    
    /**
     * refreshPlaybackUi posts this on currentTimeView one second ahead while the service plays,
     * first removing any queued copy so only one stays pending.
     */
    Runnable progressRunnable = new Radio68625ProgressRunnable(this);
    
    /**
     * Handles the track context menu.
     */
    @Override
    public boolean onContextItemSelected(android.view.MenuItem item) {
    	// The item id holds the list row the menu was opened on, and the group id selects the
    	// action; onCreateContextMenu adds groups 1 to 4 and 6 with info.position as the id.
    	final int pos = item.getItemId();
    	boolean handled = false;
    	
    	// An id of -1 carries no row, so the item goes straight to the super implementation.
    	if (pos != -1) {
    		// Row positions become playlist indices by adding positionOffset; with an offset of 0,
    		// row 3 is playlist index 3.
    		final int index = positionOffset + pos;
			
			switch (item.getGroupId()) {
			// Groups 1 to 3 test their flavor flag again here, so a disabled sound type does
			// nothing even if its item is chosen; setAsSound does the storage, stream and
			// telephony checks.
			case 1 :
				// set track as ringtone
				if (ringtoneAllowed) {
					setAsSound(index, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2 :
				// set track as notification sound
				if (notificationAllowed) {
					setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3 :
				// set track as alarm sound
				if (alarmAllowed) {
					setAsSound(index, RingtoneManager.TYPE_ALARM);						}
				break;
			case 4 :
				// share track
				if (shareAllowed) {
					// Sharing sends the plain text built by describeItem through ACTION_SEND; a
					// null item only shows an error toast, because intent stays null.
					if (playlist != null) {
						final AudioItem audioItem = playlist.getItem(index);
						Intent intent = null;
						if (audioItem != null) {
							String message = describeItem(audioItem);
							if (message.length() == 0) {
	    						message = getString(R.string.listening_to, ActionBarHelper.getAppTitle(this, navigationIndex));
	    					}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, message);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
						if (intent != null) {
							startActivity(intent);
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
				break;
			case 11 :
				// download track and auto play when done
				if (playlist != null) {
					final AudioItem audioItem = playlist.getItem(index);
					// Only cacheable items that are not streams can be downloaded; any other row
					// is ignored without a message.
					if (audioItem != null && audioItem.isCacheable() &&
							!audioItem.getType().isStream()) {
						// A bound cache service takes the request directly; without one, the same
						// URI goes out as a DOWNLOAD intent to AudioCacheService. The third
						// startDownload argument and the AUTOPLAY extra are true here and false in
						// group 12.
						if (cacheService != null) {
							cacheService.startDownload(audioItem.getUri(), false, true);
						} else {
							final Intent intent = new Intent("com.mivorio.dev410805.app377024.AudioCache.action.DOWNLOAD",
									null,
									getApplicationContext(),
									AudioCacheService.class);		            			
							intent.putExtra("com.mivorio.dev410805.app377024.extra.FROM_URI", audioItem.getUri());
							intent.putExtra("com.mivorio.dev410805.app377024.extra.AUTOPLAY", true);	            			
							startService(intent);
						}
					}
				}
				break;
			case 12 :
				// download track but do not auto play when done
				if (playlist != null) {
					final AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null && audioItem.isCacheable() &&
							!audioItem.getType().isStream()) {
						if (cacheService != null) {
							cacheService.startDownload(audioItem.getUri(), false, false);
						} else {
							final Intent intent = new Intent("com.mivorio.dev410805.app377024.AudioCache.action.DOWNLOAD",
									null,
									getApplicationContext(),
									AudioCacheService.class);		            			
							intent.putExtra("com.mivorio.dev410805.app377024.extra.FROM_URI", audioItem.getUri());
							intent.putExtra("com.mivorio.dev410805.app377024.extra.AUTOPLAY", false);	            			
							startService(intent);
						}
					}
				}
				break;
			case 13 :
				// cancel track download
				if (playlist != null && cacheService != null) {
					final AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null) {
						cacheService.cancelDownload(audioItem.getUri());
					}
				}
				break;
			// Groups 14 and 15 both start the row's track through playTrackAt.
			case 14 :
				playTrackAt(index);
				break;
			case 15 :
				playTrackAt(index);
				break;
			// Pause, and stop in group 17, act only when the service plays this same playlist and
			// the row is its current track; for any other row they do nothing.
			case 16 :
				// pause track
				if (audioService != null &&
						playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && 
						playlist.isCurrentIndex(index) ) {
					audioService.refreshPlaylist();
					audioService.setPlayOnLoad(false);
					startService(new Intent(audioService.getPauseAction(), 
							null, this, audioService.getClass()));	            			
				}
				break;
			case 17 :
				// stop track
				if (audioService != null &&
						playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && 
						playlist.isCurrentIndex(index) ) {
					audioService.refreshPlaylist();
					audioService.setPlayOnLoad(false);
					startService(new Intent(audioService.getStopAction(), 
							null, this, audioService.getClass()));	            			
            	}
				break;
			case 18 :
				// reset track
				boolean modified = false;
	            // Reset has two paths. For the service's current track of this playlist it rewinds
	            // the player, and also zeroes cache progress if the cache service exists. For any
	            // other row it only zeroes cache progress, which needs the cache service; without
	            // it, modified stays false.
	            if (audioService != null && playlist != null) {
	            	if (playlist.isSamePlaylist(audioService.getPlaylist()) && 
	            			playlist.isCurrentIndex(index) ) {
					    // resets the current track
	            		audioService.refreshPlaylist();
	            		audioService.setPlayOnLoad(false);
	            		audioService.rewind();
	            		modified = true;
	            		
		            	if( cacheService != null ) {
		            		cacheService.setProgress(playlist.getItemUri(index), 0);
		            	}
        			}  else
					if( cacheService != null ) {
						cacheService.setProgress(playlist.getItemUri(index), 0);
						modified = true;
					}
				}
				// Rows are redrawn only when a reset changed something.
				if (modified) {
					BaseAdapter adapter = (BaseAdapter)getListAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}							
				}
				break;
			case 19 :
				// delete track
				if (playlist != null) {
					final AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null) {
						// Deleting uses the bound cache service when there is one, otherwise sends
						// a DELETE intent carrying the URI to AudioCacheService.
						if (cacheService != null) {
							cacheService.deleteCache(audioItem.getUri());
						} else {
							final Intent intent = new Intent("com.mivorio.dev410805.app377024.AudioCache.action.DELETE",
									null,
									getApplicationContext(),
									AudioCacheService.class);		            			
							intent.putExtra("com.mivorio.dev410805.app377024.extra.FROM_URI", audioItem.getUri());	            			
							startService(intent);
						}
					}
				}
				break;
			case 6 :
				// show track info				    				
				if (playlist != null) {
					final AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null) {
						final boolean isStream = audioItem.getType().isStream();

						// pendingItem must be set before showDialog(3), because onPrepareDialog
						// case 3 reads it to start the lookup and posts a toast runnable instead
						// when it is null.
						pendingItem = audioItem;
						showDialog(3);
					}
				}
				break;
			// Unknown groups return the super result directly, without setting handled.
			default:
				return super.onContextItemSelected(item);
			}
			// Every matched group counts as handled, even when a flavor flag or a null check made
			// it do nothing, so the super call is skipped for it.
			handled = true;
    	}
    	
        // handled is false only when the id was -1, since each group either sets it or returns
        // early.
        return handled ? true : super.onContextItemSelected(item);
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout must be set before the findViewById calls below and before getListView, which
        // ListActivity resolves from the content view.
        setContentView(R.layout.audio_list);

		// The player controls sit in a ViewStub: setLayoutResource selects radio_controls, and
		// inflate swaps the stub for that view.
		final ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			// NO_ID keeps the id the inflated controls have in their own layout.
			stub.setInflatedId(View.NO_ID);
			final View inflated = stub.inflate();
			if (inflated != null) {
				final TextView trackTitle = (TextView)inflated.findViewById(R.id.track_title);
				if (trackTitle != null) {
					// If ColorParser.parseColor throws IllegalArgumentException, the title keeps
					// the text color from its layout.
					try {
		    			trackTitle.setTextColor(ColorParser.parseColor("#bebebe"));
		    		} catch (IllegalArgumentException e) {
		    		}
				}				
			}					
			else {
				// When inflation yields no view, the stub is hidden so it takes no space.
				stub.setVisibility(View.GONE);
			}
		}
		
		// Buttons already assigned are kept, and missing ones are looked up in the inflated
		// controls; each button found sends its clicks to onClick here.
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
		
		final ActionBar actionBar = getSupportActionBar();
		
        if (navigationIndex == -1) {
        	navigationIndex = ActionBarHelper.getDefaultNavigationIndex(this);
        }

 		if (actionBar != null) {
    		ActionBarHelper.setDisplayOptions(actionBar, false,  helper.getBoolean(this, "button_grid"));

    		ActionBarHelper.setupNavigation(this, actionBar, navigationIndex);
        }
        
        final ListView list = getListView();
        
        // Long-pressing a row now calls onCreateContextMenu, and the chosen item arrives in
        // onContextItemSelected.
        registerForContextMenu(list);

		backgroundImage = (ImageView)findViewById(R.id.background_image);
        if (backgroundImage != null) {
        	ImageHelper.setImageResource(backgroundImage, 
        			getResources(), 
        			R.drawable.radio68625_background_image);
        }

        // translucent layer over the background image
        final View frostingLayer = findViewById(R.id.background_frosting);
        if( frostingLayer != null ) {
        	frostingLayer.setBackgroundColor(0x7F333333);
        }
        
        boolean restoringTrackInfo = false;
        // A non-null bundle means the activity is being recreated; the keys read below are the
        // ones written in onSaveInstanceState.
        if (savedInstanceState != null) {
        	showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
        	lastHtml = savedInstanceState.getString("LastBad7Html"); 
            
            // a pending track info lookup counts as showing track info
        	pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
        	restoringTrackInfo = pendingItem != null || showingTrackInfo;
        	
        	trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
        	trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
        	trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
        	trackInfoYear = savedInstanceState.getString("TrackInfoYear");
        	trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
        	trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
        	
        	// A missing key gives an offset of 0, as happens when onSaveInstanceState skipped it
        	// because no track info was showing.
        	trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
        	
            statusText = savedInstanceState.getString("StatusText");
          	// Puts the saved status text back on the title view straight away, without waiting for
          	// a broadcast.
          	if (statusText != null) {
          		setTrackTitle(statusText);
          	}
            
        	refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
        	needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
        	playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        
    	// Only a fresh launch lets refreshListAdapter auto-start playback; a recreated activity
    	// never does.
    	needsInitialSync = savedInstanceState == null;
    	
    	// While the manager is already loading, no second load starts; the else branch only
    	// restores the refresh flags and progress.
    	if (!Radio68625_PlaylistManager.isLoading(this)) {
    	
    		// Playlist.isExpandable decides from the type and file arrays whether the tracks come
    		// from the playlist manager or are built here.
    		playlistExpandable = Playlist.isExpandable(this, 
    				R.array.Radio68625_track_types,
    				R.array.Radio68625_track_files);

    		if (playlistExpandable) {
    			// Expandable playlists keep the refresh item and load asynchronously. playlist
    			// stays null until Radio68625PlaylistManagerReceiver gets PLAYLIST_LOADED or
    			// PLAYLIST_EXPANDED, and PLAYLIST_NOT_LOADED makes it call expandPlaylist.
    			needRefreshAction = true;

    			// the playlist manager loads the playlist; a saved copy may be up to a day old
    			// unless track info is being shown
    			long maxAge = !showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L;
    			
    			Intent intent = new Intent("com.mivorio.dev410805.app377024.Radio68625.PlaylistManager.action.LOAD", 
    					null, this, Radio68625_PlaylistManager.class);
    			intent.putExtra("com.mivorio.dev410805.app377024.PlaylistManager.extra.FILENAME", "Radio68625_playlist.json");
    			// For example, a fresh launch passes 86400000 ms, while a restore with a pending
    			// lookup or with track info showing passes 0.
    			intent.putExtra("com.mivorio.dev410805.app377024.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
    			startService(intent);
    			
    		} else {

    			// Non-expandable playlists are built synchronously here with repeat OFF; since
    			// playlist is still null, getPlaylistMode takes the service's mode, or SEQUENTIAL
    			// when there is no service.
    			playlist = new PlaylistExpander(this)
    			.setAssetFolder("Radio68625/radio_playlist_377024_410805_68625")
    			.setTracks(this, 
    					R.array.Radio68625_track_files,
    					R.array.Radio68625_track_titles,
    					R.array.Radio68625_track_descriptions,
    					R.array.Radio68625_track_types)
    			.setLoadMode( PlaylistLoadMode.AUTOMATIC)
    			.setPlaylistMode(getPlaylistMode())
    			.setRepeatMode(RepeatMode.OFF)
    			// name of the activity that uses the playlist
    			.setOwner( getClass().getName() )
    			.build();

    			// This branch sets the adapter right away; in the expandable branch the playlist
    			// receiver does it once the playlist arrives.
    			refreshListAdapter(list);
    		}
    	}
    	else {    	

    		// the playlist is being loaded by the playlist manager
    		if( savedInstanceState == null ) {
    			// Only a fresh start recomputes these flags; a restore keeps the values read from
    			// the bundle above.
    			needRefreshAction = playlistExpandable = 
    					Playlist.isExpandable(this, 
    							R.array.Radio68625_track_types,
    							R.array.Radio68625_track_files);
    		}

    		// While refreshItem is still null, showProgressAction only sets refreshInProgress, and
    		// onCreateOptionsMenu shows the indicator later.
    		if (Radio68625_PlaylistManager.isExpanding(this)) {
    			// show the refresh progress while the playlist is being expanded
    			showProgressAction();
    		}
    	}

    	
    	// The hardware volume keys on this screen adjust the music stream.
    	setVolumeControlStream(AudioManager.STREAM_MUSIC);

        final View contentView = findViewById(R.id.contentLayout);
        
		LifecycleHooks.onRootViewCreated();
        
		AppInitializer.initialize(this);
		
		final Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}	
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
    	super.onCreateContextMenu(menu, view, menuInfo);
    	// The context menu is registered only on the list view, so menuInfo is an
    	// AdapterContextMenuInfo.
    	final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
    	final int position = info.position + positionOffset;
    	// A row outside the playlist, or no playlist yet, gets neither a header nor any items.
    	if (playlist != null && playlist.isValidIndex(position)) {
    		final AudioItem audioItem = playlist.getItem(position);
    		if (audioItem != null) {
    			menu.setHeaderTitle(audioItem.getTitle());
    			// The item id is the raw row position, not the playlist index;
    			// onContextItemSelected adds positionOffset itself.
    			menu.add(6, info.position, 0, R.string.audio_context_menu_track_info);
    		} else {
    			menu.setHeaderTitle(R.string.audio_context_menu_title);
    		}
    		// The ringtone entry appears only when hasTelephony is true.
    		if (ringtoneAllowed && hasTelephony()) {
    			menu.add(1, info.position, 0, R.string.audio_context_menu_ringtone);
    		}
    		if (notificationAllowed) {
    			menu.add(2, info.position, 0, R.string.audio_context_menu_notification_sound);
    		}
    		if (alarmAllowed) {
    			menu.add(3, info.position, 0, R.string.audio_context_menu_alarm_sound);
    		}
    		if (shareAllowed) {
    			menu.add(4, info.position, 0, R.string.audio_context_menu_share);
    		}
    	}
    }
    
    /**
     * Creates the options menu with the share and refresh items as configured.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	MenuInflater inflater = getSupportMenuInflater();

    	inflater.inflate(R.menu.radio_list_options_menu, menu);
    	// shareVisible starts false, so unless it is changed the share provider item is removed
    	// and sharing goes through the context menu and the share option.
    	if (shareVisible) {
    		final MenuItem shareItem = menu.findItem(R.id.share);
    		if (shareItem != null) {
    			final ShareActionProvider shareActionProvider = 
    					(ShareActionProvider) shareItem.getActionProvider();
    			if (shareActionProvider != null) {
    				shareActionProvider.setShareHistoryFileName("share_history.xml");
    				// The provider keeps the intent built from the playback state at the time the
    				// menu is created.
    				shareActionProvider.setShareIntent(createShareIntent());
    			}
    		}    		
    	} else {
    		menu.removeItem(R.id.share); // remove share item
    	}

        // The default menu is inflated second, so its items follow the radio ones and findItem
        // below also sees them.
        inflater.inflate(R.menu.default_options_menu, menu);

        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            // Replays a progress request made while refreshItem did not exist; showProgressAction
            // then clears refreshInProgress.
            if (refreshInProgress) {
            	showProgressAction();
            }
        } else {
        	// Without the refresh action the item is removed and refreshItem stays null, so later
        	// progress requests only set the flag.
        	refreshItem = null;
        	menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menu);
    }

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
	}


    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
	}

    @Override
    protected void onPause() {
		LifecycleHooks.onPause(this);

    	super.onPause();

		// Each pause stores the scroll position and player state, which refreshListAdapter reads
		// back from the same activity preferences.
		savePlaybackState();
		
    	retainingConfig = false;
    }
    
	@Override
	public void onBackPressed() {
		LifecycleHooks.onBackPressed(this);
		super.onBackPressed();
	}
    
    @Override
    public void onClick(View view) {
    	if (view != null) {
	    	final int viewId = view.getId();
	    	if (viewId == R.id.play) {
	    	    if (audioService != null) {
	    	    	// Play first gives the service this activity's playlist, so the PLAY intent
	    	    	// starts this list at its current index, or at 0 when there is no playlist.
	    	    	audioService.setPlaylist(playlist);
	                audioService.refreshPlaylist();
	                
	                Intent intent =  new Intent(			
	                			audioService.getPlayAction(), 
	                			null, this, audioService.getClass());
	                
        			final int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
	                intent.putExtra("com.mivorio.dev410805.app377024.extra.TRACK_INDEX", trackIndex);
	                // Uses the same PLAYER_TYPE value as the bind intent in onStart.
	                intent.putExtra("com.mivorio.dev410805.app377024.extra.PLAYER_TYPE", 3);
	                
	                startService(intent);
	    	    }    		
	    	} else
	    	if (viewId == R.id.pause) {
	       	    if (audioService != null) {
	    		   startService(new Intent(audioService.getPauseAction(), 
				           null, this, audioService.getClass()));	            			
	    	    }    		
	    	} else
	    	if (viewId == R.id.stop) {
	    		if (audioService != null) {
	    			startService(new Intent(audioService.getStopAction(), 
	    					null, this, audioService.getClass()));
	    		}
	    	} else 
	    	if (viewId == R.id.prev) {
    			// Previous and next go to the service only while it plays this playlist. Otherwise
    			// they just move this playlist's current index and redraw the rows, without
    			// starting playback; next passes AdvanceReason.MANUAL.
    			if( isPlayingPlaylist() ) {
					startService(new Intent(audioService.getPreviousAction(), 
							null, this, audioService.getClass()));
				} else {
					if (playlist != null) { // if target playlist not playing
						playlist.previous(); // set target index to previous
    					BaseAdapter adapter = (BaseAdapter)getListAdapter();
    					if (adapter != null) {
    						adapter.notifyDataSetChanged();
    					}							
	    			} else {
	        			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();	    				
	    			}
			    }
	    	} else
	    	if (viewId == R.id.next) {
    			if( isPlayingPlaylist() ) {
					startService(new Intent(audioService.getNextAction(), 
							null, this, audioService.getClass()));
				} else {
					if (playlist != null) { // if target playlist not playing
						playlist.next(AdvanceReason.MANUAL); // set target index to next
    					BaseAdapter adapter = (BaseAdapter)getListAdapter();
    					if (adapter != null) {
    						adapter.notifyDataSetChanged();
    					}							
	    			} else {
	        			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();	    				
	    			}
			    }
	    		
	    	} else 
	    	if (viewId == R.id.indicator_shuffle_box) {
	    		// The shuffle box toggles: SEQUENTIAL becomes SHUFFLE and any other mode becomes
	    		// SEQUENTIAL, with a toast naming the new state.
	    		if (getPlaylistMode() == PlaylistMode.SEQUENTIAL) {
	    			applyPlaylistMode(PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
	    		} else {
	    			applyPlaylistMode(PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
	    		} 
	    	} else
	    	if (viewId == R.id.indicator_repeat_box) {
	    		// The repeat box cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; without a
	    		// playlist the mode counts as OFF, so the first tap selects ONE_TRACK.
	    		RepeatMode mode = playlist != null ? playlist.getRepeatMode() : RepeatMode.OFF;
	    		switch (mode) {
	    		case OFF : 
	    			applyRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
	    			break;
	    		case ONE_TRACK :
	    			applyRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
	    			break;
	    		case ALL_TRACKS :
	    			applyRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
	    			break;
	    		}
			} 
	    	    	
    	}
    }

    /**
     * Plays the clicked track.
     * 
     * @param l
     *            The ListView where the click happened
     * @param v
     *            The view that was clicked within the ListView
     * @param position
     *            The position of the view in the list
     * @param id
     *            The row id of the item that was clicked
     */
    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
    	final int index = positionOffset + position;
    	// A negative index can only come from a negative positionOffset; it plays nothing, but the
    	// click still reaches the super implementation.
    	if (index >= 0) {
    		playTrackAt(index);
    	}
        super.onListItemClick(l, v, position, id);
    }
    

    @Override
	protected Dialog onCreateDialog(int id) {
    	Dialog dialog = null;
    	switch (id) {
    	// Dialog 0 comes entirely from DialogFactory.
    	case 0 :
			dialog = DialogFactory.create(this);
			break;
    	case 2 : 
			// Managed dialogs are created once and reused, so trackInfoView is kept for
			// onPrepareDialog to refill on each showing; OK goes to Radio68625ClickListener and
			// cancel to Radio68625DismissListener.
			trackInfoView = LayoutInflater.from(this).inflate(
					R.layout.audio_track_info, null);
 
			dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView).setPositiveButton(
							android.R.string.ok, new Radio68625ClickListener(this)
							).setOnCancelListener(
							new Radio68625DismissListener(this)).create();
    		break;
    	case 3 : 
	    	// Dialog 3 only shows an indeterminate spinner; the lookup itself starts in
	    	// onPrepareDialog, and cancelling goes to Radio68625CancelListener.
	    	ProgressDialog trackInfoProgressDialog = new ProgressDialog(this);
	    	dialog = trackInfoProgressDialog;
	    	trackInfoProgressDialog.setMessage(getString(R.string.getting_track_info));
	    	trackInfoProgressDialog.setIndeterminate(true);
	    	trackInfoProgressDialog.setOnCancelListener(new Radio68625CancelListener(this));
	    	break;
    	default:
			dialog = super.onCreateDialog(id);
			break;
    	}
    	return dialog;
    }

    @Override
    protected void onDestroy() {
    	LifecycleHooks.onDestroy(this);
    	super.onDestroy();
    	// A lookup still running is asked to stop, with interruption, and forgotten, so it does
    	// not stay tied to the destroyed activity.
    	if (pendingTask != null) {
    		pendingTask.cancel(true);
    		pendingTask = null;
    	}
    	pendingItem = null;
    	audioService = null;
    	// The drawables are released from the background view before the reference to it is
    	// dropped.
    	if (backgroundImage != null) {
    		backgroundImage.setImageDrawable(null);
    		backgroundImage.setBackgroundDrawable(null);
    		backgroundImage = null;
    	}
    }
    
    @Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		
		switch (id) {
		// fill in the track info dialog
        case 2 :
        	// Dialog 2 is left as it is unless track info is flagged as showing and its view
        	// exists.
        	if (!showingTrackInfo || trackInfoView == null) {
        		return;
        	}
        	final TextView title = (TextView)trackInfoView.findViewById(R.id.title_text);
        	if(title != null) {
        		// A null or empty title shows the track_has_no_title string instead.
        		if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
        			title.setText(trackInfoTitle);
        		} else {
        			title.setText(getString(R.string.track_has_no_title));
        		} 
        	}
        	
        	// Artist
        	final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
        	final View artistLine = trackInfoView.findViewById(R.id.artist_line);
        	final TextView artist = (TextView)trackInfoView.findViewById(R.id.artist_text);
        	// Each optional section (heading, divider line and text) is shown only for a non-empty
        	// value and set to GONE otherwise; album, year, shoutcast and description repeat this.
        	// setTrackInfo empties artist, album and year, so those three sections are hidden for
        	// stream results.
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
        	
        	// Album
        	final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
        	final View albumLine = trackInfoView.findViewById(R.id.album_line);
        	final TextView album = (TextView)trackInfoView.findViewById(R.id.album_text);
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
        	
            // Year
        	final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
        	final View yearLine = trackInfoView.findViewById(R.id.year_line);
        	final TextView year = (TextView)trackInfoView.findViewById(R.id.year_text);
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

        	// Shout Cast
        	final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
        	final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
        	final TextView shoutcast = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
        	// For a stream with metadata, this shows the status block built by setTrackInfo, with
        	// state, listeners, peak, max and bitrate on separate lines.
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
        	
        	// Description
        	final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
        	final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
        	final TextView description = (TextView)trackInfoView.findViewById(R.id.description_text);
        	
        	if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
            	if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
            	if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
        		if (description != null) {
        			description.setText(trackInfoDescription);
        			description.setVisibility(View.VISIBLE);
        			final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
        			if (scrollView != null) {
        				// Posting to the scroll view defers the work until after this method has
        				// set the description text; Radio68625ScrollRunnable receives the activity
        				// and the scroll view.
        				scrollView.post(new Radio68625ScrollRunnable(this, scrollView));
        			}
					
        		}
        	} else {

            	if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
            	if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
        		if (description != null) {
        			description.setVisibility(View.GONE);
        		}
        	}
			break;
		case 3 :	        		
		    // Case 3 chooses a lookup by item kind. Streams use StreamInfoTask, asset files open a
		    // descriptor through AssetManager, and other files pass their URI to FileInfoTask.
		    // Each started task goes into pendingTask so onDestroy can cancel it.
		    if (pendingItem != null) {
				final boolean isStream = pendingItem.getType().isStream();
				if( isStream ) {
					// A stream lookup starts only when isNewTrack finds the URI different from
					// lastHtml; otherwise showTrackInfo gets IcyMetadata.empty(), which
					// setTrackInfo treats as no metadata.
					if( isNewTrack(pendingItem.getUri()) ) {
			    		Radio68625LoadListener listener =
			    				new Radio68625LoadListener(this, pendingItem); 
			    		StreamInfoTask task = new StreamInfoTask(listener );
			    		pendingTask = task;
			    		task.execute( pendingItem.getUri() );
					} else {
			            // tell viewer that no new track info is available
						showTrackInfo( pendingItem, IcyMetadata.empty());
					}		
				} else {	           		
			    	Radio68625ResultListener listener =
						new Radio68625ResultListener(this, pendingItem); 
					
					if (pendingItem.isAsset()) {
						FileInfoTask task = new FileInfoTask(listener);
						pendingTask = task;
						try {
							// Asset paths are relative to the playlist folder: for example, folder
							// music and URI a.mp3 open music/a.mp3, while a null or empty folder
							// uses the URI as it is.
							String path = pendingItem.getUri();
							String folder = playlist.getFolder();
							if (folder != null && !"".equals(folder)) {
								path = folder + '/' + path; 
							}
							task.execute(getAssets().openFd(path));
							
						} catch (IOException e) {
							// When the asset cannot be opened, the lookup state is cleared first
							// so a save stops recording it, and the item kept in failedItem is
							// posted to Radio68625UpdateRunnable.
							e.printStackTrace();
							final AudioItem failedItem = pendingItem;
							pendingTask = null;
							pendingItem = null;
							
				            // tell viewer that no new track info is available
							if (uiHandler != null) {
								uiHandler.post(new Radio68625UpdateRunnable(this, failedItem));							
							}
							
						}
					} else {
						FileInfoTask task = new FileInfoTask(listener);
						pendingTask = task;
						task.execute( pendingItem.getUri() );
					}
				}
			} 
	        else {
	        	// With no item to look up, Radio68625ToastRunnable is posted instead of starting a
	        	// task.
	        	if (uiHandler != null) {
	        		uiHandler.post(
	        			new Radio68625ToastRunnable(this));
	        	}
	        }
			break;
		
		}
	}

    
    @Override
    public Object onRetainNonConfigurationInstance() {
    	// Sets retainingConfig, which onPause clears again.
    	retainingConfig = true;
    	return super.onRetainNonConfigurationInstance();
    }

    /**
     * Listens for options item selection
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean actionHandled = false;
    	switch (item.getItemId()) {
        case R.id.stop:
        	if (audioService != null) {
        		Intent intent = new Intent(audioService.getStopAction(), 
					null, this, audioService.getClass());
        		startService(intent);
        	}
            actionHandled = true;
            break;
        case R.id.refresh:
        	// Refresh saves scroll and player state first, then rebuilds the playlist through
        	// expandPlaylist.
        	savePlaybackState();
	    	expandPlaylist();
	    	actionHandled = true;
            break;
        case R.id.share :
        	startActivity(createShareIntent());
        	actionHandled = true;
	    	break;
        case R.id.shuffle_mode_on :
	    	// The shuffle items leave actionHandled false, so after the mode changes they are also
	    	// passed to ActionBarHelper and then, if it does not take them, to super.
	    	applyPlaylistMode(PlaylistMode.SHUFFLE, null);
        	break;
        case R.id.shuffle_mode_off :
	    	applyPlaylistMode(PlaylistMode.SEQUENTIAL, null);
        	break;
        case R.id.repeat_mode_off:
        	// Repeat items count as handled only when a playlist exists; without one they go on to
        	// ActionBarHelper and super.
        	if (playlist != null) {
		    	applyRepeatMode(RepeatMode.OFF, null);
		    	actionHandled = true;
        	} else {
        		actionHandled = false;
        	}
        	break;
        case R.id.repeat_mode_single:
        	if (playlist != null) {
		    	applyRepeatMode(RepeatMode.ONE_TRACK, null);
		    	actionHandled = true;
        	} else {
        		actionHandled = false;
        	}
        	break;
        case R.id.repeat_mode_all:
        	if (playlist != null) {
		    	applyRepeatMode(RepeatMode.ALL_TRACKS, null);
		    	actionHandled = true;
        	} else {
        		actionHandled = false;
        	}
        	break;
        case R.id.goto_current_track :
        	// Always answers with the no_current_track toast and does not move the list.
        	Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        	actionHandled = true;
        	break;    	
       }
        // Items not handled here go first to the shared ActionBarHelper handler, then to the super
        // implementation.
        return actionHandled ? true : 
        	(ActionBarHelper.onOptionsItemSelected(this, item) ? true : 
        		super.onOptionsItemSelected(item));
    }

    /**
     * Applies the mode to this activity's playlist and to the service's playlist, which can be a
     * different object, then stores the enum name under PLAYLIST_MODE in the AudioActivity
     * preferences file.
     */
    private void applyPlaylistMode(final PlaylistMode mode, final String message) {
		if (playlist != null) {
			playlist.setPlaylistMode(mode);
		}
		final Playlist audioServicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (audioServicePlaylist != null) {
			audioServicePlaylist.setPlaylistMode(mode);
		}
		
		final SharedPreferences sharedPref = getSharedPreferences(
				"com.mivorio.dev410805.app377024.AudioActivity", Context.MODE_PRIVATE);

		if (sharedPref != null) {
			SharedPreferences.Editor editor = sharedPref.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name() );
				// commit writes on the calling thread and returns once the value is stored.
				editor.commit();
			}

		}
		// Menu callers pass null, so only the toggle buttons in onClick show a toast.
		if(message != null && message.length() > 0) {
			showToast(message); 
		}
    }

    /**
     * Works like applyPlaylistMode for repeat, except that the service gets setRepeatMode
     * directly; the enum name is stored under REPEAT_MODE.
     */
    private void applyRepeatMode(RepeatMode mode, final String message) {
    	if (audioService != null) {
    		audioService.setRepeatMode(mode);
    	}
		if (playlist != null) {
			playlist.setRepeatMode(mode);
		}
		SharedPreferences sharedPref = getSharedPreferences(
				"com.mivorio.dev410805.app377024.AudioActivity", Context.MODE_PRIVATE);
		
		if (sharedPref != null) {
			SharedPreferences.Editor editor = sharedPref.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name() );
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
    }
   
    /**
     * The passed state only counts while the service plays this playlist; for example, true while
     * the service plays another playlist still shows play and hides pause.
     */
    void updatePlayPauseButtons(boolean isPlaying) {
    	isPlaying = isPlaying && isPlayingPlaylist();
    	if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
    	}
    	if (playButton != null) {
		   	// set playing state based on playback state
		   	if (isPlaying) {
	    		playButton.setVisibility(View.GONE);        	    		
	    	} else {
	    		playButton.setVisibility(View.VISIBLE);
	    	}
    	}

    	if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
    	}

    	if( pauseButton != null ) {
	    	if (isPlaying) {
	    		pauseButton.setVisibility(View.VISIBLE);
	    	} else {
	    		pauseButton.setVisibility(View.GONE);
	    	}
    	}
    }

    /**
     * Called when the activity is restarted after having been stopped.
     */
    @Override
    protected void onRestart() {
    	super.onRestart();
    	// Only an expandable playlist calls LifecycleHooks.onRestart.
    	if (playlistExpandable) {
	    	LifecycleHooks.onRestart();
    	}
    }
    
    /**
     * Restores the saved list state.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
    	// The saved list state is only kept in listState here; onResume applies it and then clears
    	// it.
    	super.onRestoreInstanceState(savedInstanceState);
 
    	// restore list state
    	this.listState = savedInstanceState.getParcelable("listState");    
    }
    
    @Override
    protected void onResume() {
    	super.onResume();

	    // restore list state
        if (listState != null) {
            getListView().onRestoreInstanceState(listState);
            listState = null;
        }

		LifecycleHooks.onResume(this);
        
    }
    
    /**
     * Saves the list state and the track info state.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
    	super.onSaveInstanceState(outState);
    	
    	// save the state of the list so we can restore it after an orientation change
        listState = getListView().onSaveInstanceState();
        // listState now holds the current list state too; after recreation, onRestoreInstanceState
        // and onResume bring it back.
        outState.putParcelable("listState", listState);        
        
    	// GettingTrackInfo is written only while a lookup is in progress; otherwise onCreate reads
    	// null for pendingItem.
    	if (pendingItem != null) {
	    	// a track info lookup was in progress
	    	outState.putParcelable("GettingTrackInfo", pendingItem);    		
    	}

    	outState.putString("LastBad7Html", lastHtml);    	
    	outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    	
    	// The scroll offset is read and saved only while track info is showing; otherwise the key
    	// is missing and onCreate uses 0.
    	if (showingTrackInfo && trackInfoView != null) {
    		final View scrollView = trackInfoView.findViewById(R.id.scrollview);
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
    	    	
    	// These three flags let a recreated activity restore the refresh item, a pending progress
    	// request and the expandable state.
    	outState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
    	outState.putBoolean("NeedRefreshAction", needRefreshAction);
    	outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
    }

    /**
     * Binds the audio service and registers the broadcast receivers.
     */
    @Override
    protected void onStart() {	
    	super.onStart();

		LifecycleHooks.onStart(this);
		
    	// Selects this screen's entry in the action bar navigation on every start.
    	ActionBarHelper.selectNavigationItem(getSupportActionBar(), navigationIndex);
    	
    	sourceType = PodcastPreferences.getPlaybackType(this);
    	
        // bindRequested prevents a second bind while the first is still connecting; onStop clears
        // both flags after unbinding, so the next start binds again.
        if (!serviceBound && !bindRequested) {
        	bindRequested = true;
        	
			Intent intent = new Intent("com.mivorio.dev410805.app377024.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev410805.app377024.extra.PLAYER_TYPE", 3);
	        bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
	        	   
		} 
        
		
        // Each receiver is created and registered only while onStop has left it null, so a start
        // registers at most one of each.
        if( audioReceiver == null ) {                    
	            IntentFilter filter = new IntentFilter(	
	                "com.mivorio.dev410805.app377024.broadcast.STATE_CHANGED");
	            filter.addAction(	
	                "com.mivorio.dev410805.app377024.broadcast.NOW_PLAYING_TEXT_CHANGED");
	            filter.addAction(
	                "com.mivorio.dev410805.app377024.broadcast.POSITION_CHANGED");
	            filter.addAction(
		                    "com.mivorio.dev410805.app377024.broadcast.TRACK_CHANGED");
	            filter.addAction(
		                    "com.mivorio.dev410805.app377024.broadcast.ERROR");
	            filter.addCategory(Intent.CATEGORY_DEFAULT);
	            audioReceiver = new Radio68625AudioServiceReceiver(this);
	    	if( audioReceiver != null ) {
		        registerReceiver(audioReceiver, filter);
	    	}
		}
		
        if( ringtoneReceiver == null ) {                    
            IntentFilter filter = new IntentFilter(	
                "com.mivorio.dev410805.app377024.SetRingtoneService.RINGTONE_SET");
            filter.addAction(	
                "com.mivorio.dev410805.app377024.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new Radio68625SetRingtoneReceiver(this);
    		if( ringtoneReceiver != null ) {
		        registerReceiver(ringtoneReceiver, filter);
    		}
		}
		
        if( playlistReceiver == null ) {                    
            IntentFilter filter = new IntentFilter(	
                "com.mivorio.dev410805.app377024.Radio68625.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction(	
                "com.mivorio.dev410805.app377024.Radio68625.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction(	
                "com.mivorio.dev410805.app377024.Radio68625.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction(	
                "com.mivorio.dev410805.app377024.Radio68625.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction(	
                "com.mivorio.dev410805.app377024.Radio68625.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new Radio68625PlaylistManagerReceiver(this);
		    if( playlistReceiver != null ) {
	            registerReceiver(playlistReceiver, filter);
		    }
		}
		
		
		// Update the UI with current play position, but only if it's for this playlist 
		refreshPlaybackUi();
		
    }
    

    /**
     * Saves the playlist if needed, unbinds the audio service and unregisters the receivers.
     */
    @Override
    protected void onStop() {
        super.onStop();
        
        // Expandable playlists are saved on each stop unless the manager is already saving.
        if (playlistExpandable) {
        	if (!Radio68625_PlaylistManager.isSaving(this)) {
        		savePlaylist();
        	}
        }
        
        if (cacheTask != null) {
        	cacheTask.cancel(true);
        	cacheTask = null;
        }
        
        if (serviceBound ) {
        	unbindService(audioConnection);
       	 	serviceBound = false;
       	 	bindRequested = false;
        }
        
        if( audioReceiver != null ) {
            unregisterReceiver(audioReceiver);
            audioReceiver = null;
		}   
        
        if( ringtoneReceiver != null ) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
		}   
    	
        if( playlistReceiver != null ) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
		}   
		
        // The views are forgotten so that setTrackTitle and the audio receiver look them up again
        // after the next start.
        trackTitleView = null;
        seekBar = null;
        
        // Clears the spinner and refreshInProgress, so no pending progress request carries over to
        // the next menu creation.
        hideProgressAction();
        
		LifecycleHooks.onStop(this);

    }

    @Override
    protected void onUserLeaveHint() {
    }
    
    /**
     * Stores the list scroll position and the playlist state in the activity preferences.
     */
    private void savePlaybackState() {

    	// Scroll position is saved as the first visible row plus the top of its view; for example,
    	// row 5 scrolled up by 40 pixels is stored as 5 and -40, which setSelectionFromTop in
    	// refreshListAdapter restores. An empty list stores top 0.
    	final int index = getListView().getFirstVisiblePosition();
        final View v = getListView().getChildAt(0);
        final int top = (v == null) ? 0 : v.getTop();

        // getPreferences uses this activity's own preferences file, separate from the
        // AudioActivity file that holds the playlist and repeat modes.
        SharedPreferences sharedPref = getPreferences(Context.MODE_PRIVATE);

        if( sharedPref != null ) {
        	final SharedPreferences.Editor editor = sharedPref.edit();
        	if (editor != null) {   		            

	        	editor.putInt("listIndex", index);
	        	editor.putInt("listTop", top);

	        	// Player state and current track are written only when a playlist exists; with
	        	// none, the earlier values remain.
	        	if (playlist != null) {
	        		editor.putString("playerState", playlist.getPlayerState().name());
	        		editor.putInt("currentTrack", playlist.getCurrentIndex());
	        	}
	
	    		editor.commit();
        	}
        }
    }


	/**
	 * Needs both the service and this playlist; isSamePlaylist decides whether the service's
	 * playlist counts as this one, which is how the receivers and controls ignore other playback.
	 */
	final boolean isPlayingPlaylist() {
    	if( audioService == null || playlist == null ) {
    		return false;
    	} else {
        	
	    	return playlist.isSamePlaylist( 
	        		audioService.getPlaylist());

    	}
    }

    
    /**
     * Order of preference: this activity's playlist, then the service, then SEQUENTIAL when
     * neither exists.
     */
    final PlaylistMode getPlaylistMode() {
    	PlaylistMode mode = null;
    	if (mode == null) {
	    	if (playlist != null) {
	    		mode = playlist.getPlaylistMode();
	    	} else 
	    	if (audioService != null) {
	    		mode = audioService.getPlaylistMode();       		
	    	} else { 
	    		mode = PlaylistMode.SEQUENTIAL;
	    	} 
    	}
    	
    	return mode;
    }
    
    private boolean hasTelephony() {
    	final TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
    	
		// A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE returns
		// false.
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }
    
    /**
     * Shows the progress indicator on the refresh item, or remembers to show it
     * once the item exists.
     */
    private void showProgressAction() {
        // If the refresh item exists, the spinner layout replaces its icon now and the pending
        // flag is cleared; otherwise the flag waits for onCreateOptionsMenu.
        if (refreshItem != null) {
        	// Set the menu item view to an animated progress indicator 
			refreshItem.setActionView(R.layout.actionbar_indeterminate_progress);
			refreshInProgress = false;	        		        	

        } else {
        	refreshInProgress = true;
        }
    }
    
    /**
     * Starts a rebuild of the playlist by the manager; the result arrives as PLAYLIST_EXPANDED,
     * and an ERROR broadcast with ERROR_EXPANDING only hides the spinner again.
     */
    final void expandPlaylist() {
    	
    	Intent intent = new Intent("com.mivorio.dev410805.app377024.Radio68625.PlaylistManager.action.EXPAND", 
    			null, getApplicationContext(), Radio68625_PlaylistManager.class);

		// The builder gets the asset folder and modes but no tracks; the track resource ids go
		// into the intent extras instead.
		final Playlist expandedPlaylist = 
			new PlaylistExpander(this)
				.setAssetFolder("Radio68625/radio_playlist_377024_410805_68625")
				.setLoadMode(PlaylistLoadMode.AUTOMATIC)
    			.setPlaylistMode(getPlaylistMode())
    			.setRepeatMode(RepeatMode.OFF)		
				.setOwner(getClass().getName())
				.build();

		// Setting it before startService puts it in place before the EXPAND intent is handled.
		if( expandedPlaylist != null ) {
			// handed to the playlist manager through a static reference
			Radio68625_PlaylistManager.setCurrentPlaylist(
					expandedPlaylist);
	    	intent.putExtra("com.mivorio.dev410805.app377024.PlaylistManager.extra.FILES_RES_ID",
	    			R.array.Radio68625_track_files);
	    	intent.putExtra("com.mivorio.dev410805.app377024.PlaylistManager.extra.TITLES_RES_ID",
					R.array.Radio68625_track_titles);
			intent.putExtra("com.mivorio.dev410805.app377024.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
					R.array.Radio68625_track_descriptions);
			intent.putExtra("com.mivorio.dev410805.app377024.PlaylistManager.extra.TRACK_TYPES_RES_ID",
					R.array.Radio68625_track_types);
			intent.putExtra("com.mivorio.dev410805.app377024.PlaylistManager.extra.FILENAME", "Radio68625_playlist.json");
			// Asks the manager to save the expanded playlist to the same JSON file that onCreate
			// loads.
			intent.putExtra("com.mivorio.dev410805.app377024.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
			
			startService(intent);		

			showProgressAction();
        	
		} else {
			// If the builder returns nothing, a toast is shown and the list is rebound to the
			// current playlist.
			Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
    	    refreshListAdapter(getListView());
		}
    }
    
    /**
     * Attaches the playlist to the list, restores the saved scroll position and, on a fresh
     * launch, may start playback; the playlist receiver calls it again after each load or
     * expansion.
     */
    void refreshListAdapter(ListView list) {	
    	if (list != null) {

   		    // The adapter is created once; later calls only hand it the new playlist, which may be
   		    // null.
   		    if (getListAdapter() == null) {
	   		     setListAdapter(new PlaylistAdapter(
	   		    	 this, playlist, R.layout.audio_list_row_radio68625));
   		    } else {
   		    	 PlaylistAdapter adapter = (PlaylistAdapter)getListAdapter();
	   		    if (adapter != null) {
	    			adapter.setPlaylist(playlist);
	   		    }	
   		    }
   		    
   		    final SharedPreferences sharedPref = getPreferences(Context.MODE_PRIVATE);

   		    if( sharedPref != null ) {   		            
   		    	// Uses the row and offset saved by savePlaybackState, and the top of the list when
   		    	// none were saved.
   		    	final int index = sharedPref.getInt("listIndex", 0);
   		    	final int top = sharedPref.getInt("listTop", 0);
   		    	
   		    	// restore the saved scroll position
   		    	getListView().setSelectionFromTop(index, top);
   		    }  

   		    // on first start only, sync the player with this playlist
   		    if( needsInitialSync && playlist != null && audioService != null ) {
		    	final boolean thisPlaylistSelected = playlist.isSamePlaylist(audioService.getPlaylist());
		    	
		    	// && binds tighter than ||: playback starts when the service forces auto-play, or
		    	// when auto-play is enabled and the service holds a different playlist. For
		    	// example, forced auto-play starts track 0 even if this playlist is already
		    	// selected.
		    	if( audioService.isAutoPlayForced() ||
		    		audioService.isAutoPlayEnabled() && !thisPlaylistSelected ) {
	           	 playTrackAt(0);

		    	}

		    	// Cleared only once the check could run; with no service or playlist yet, a later
		    	// call, such as the one after PLAYLIST_LOADED, performs it.
		    	needsInitialSync = false;
   		    }

   		}
    	
    }
    
    /**
     * Puts the playlist in the manager's static slot and sends SAVE with the same file name used
     * for loading.
     */
    final void savePlaylist() {
    	Intent intent = new Intent("com.mivorio.dev410805.app377024.Radio68625.PlaylistManager.action.SAVE", 
    			null, this, Radio68625_PlaylistManager.class);    	
		intent.putExtra("com.mivorio.dev410805.app377024.PlaylistManager.extra.FILENAME", "Radio68625_playlist.json");
		Radio68625_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
    }
    
    /**
     * Does nothing unless the service plays this playlist, so other playback leaves the controls
     * alone.
     */
    final void refreshPlaybackUi() {
		// Update the UI with current play position
		if (audioService != null && isPlayingPlaylist()) {
			if (audioService.hasCurrentTrack()) {
	    		// The now-playing text is fetched only while the title view is unset, as after
	    		// onStop or playTrackAt.
	    		if (trackTitleView == null) {
    				setTrackTitle( audioService.getNowPlayingText()); 
	    		}

				final int seekPosition = audioService.getPosition();
				// A position of -1 shows 0:00.
				if (seekPosition != -1) {
	           		setTimeText(TimeFormat.format(seekPosition));		        	            	            
	           	} else {
	           		setTimeText("0:00");		        	            	            
	           	}
				
				// While playing, any queued progress update is removed before a new one is posted
				// one second ahead, so repeated calls keep a single pending update.
				if(audioService.isPlaying() && currentTimeView != null ) {
					currentTimeView.removeCallbacks(progressRunnable);
					currentTimeView.postDelayed(progressRunnable, 1000L);
				}
			} else {
        		setTimeText("0:00");		        	            	            
    		}
			
    		updatePlayPauseButtons( audioService.isPlaying() );
		}
    }
    
    /**
     * True for a non-null URI that differs from lastHtml; a null URI never counts as new.
     */
    boolean isNewTrack(final String uri) {
		return uri != null && 
				!uri.equals( lastHtml);
	}

    /**
     * Starts playback at a playlist index: this playlist becomes the service's playlist, then a
     * PLAY intent with TRACK_INDEX is sent.
     */
    void playTrackAt(int position) {
		
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}

		// The item comes from the adapter at the same index, so the list adapter must already be
		// set when this runs.
		AudioItem audioItem = (AudioItem)getListAdapter().getItem(position);

		if (audioItem != null && audioService != null) {
            audioService.setPlaylist( playlist );
		    audioService.refreshPlaylist();
		    audioService.setPlayOnLoad(false);

			final Intent intent = new Intent(	
					audioService.getPlayAction(), 
                    null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev410805.app377024.extra.TRACK_INDEX", position);

			startService(intent);
			
	        // Dropping the title view makes refreshPlaybackUi fetch the now-playing text again.
	        trackTitleView = null;
            				
	        // Without a bound service, the same PLAY intent is also used to bind; otherwise the
	        // controls are updated right away.
	        if (!serviceBound ) {
	        	bindRequested = true;
		        bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);		        

	        } else {
	        	refreshPlaybackUi();
	        }
	    }
	}

    /**
     * Asks SetRingtoneService to make the track at a playlist index the given RingtoneManager
     * sound type; each failed check shows a toast instead.
     */
    private void setAsSound(int position, int type) {
		String state = Environment.getExternalStorageState(); 
		// Requires mounted external storage. Streams can't become a sound, and the ringtone type
		// is refused when hasTelephony is false.
		if( Environment.MEDIA_MOUNTED.equals(state) ) {
			if (playlist != null) {
				// An index outside the playlist gives a null item and the could-not-get-item
				// toast.
				AudioItem playlistItem = playlist.isValidIndex(position) ?
						playlist.getItem(position) : null;

				if ( playlistItem != null ) {
					if (playlistItem.getType().isStream()) {
						Toast.makeText(this, 
								getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), 
								Toast.LENGTH_LONG).show();
					} else {
						
						if( !hasTelephony() && type == RingtoneManager.TYPE_RINGTONE ) {
							Toast.makeText(this, 
									R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();

						} else {
            				// The service gets the item, the playlist folder and the type;
            				// Radio68625SetRingtoneReceiver listens for its RINGTONE_SET and ERROR
            				// broadcasts.
            				Intent intent;
							// request setting the track as the chosen sound type
					        intent =
					                new Intent(this, SetRingtoneService.class);
					            intent.putExtra(
					                "com.mivorio.dev410805.app377024.SetRingtoneService.AUDIO_ITEM",
					                playlistItem);    
					            intent.putExtra(
					                    "com.mivorio.dev410805.app377024.SetRingtoneService.AUDIO_FOLDER",
					                    playlist.getFolder());    
					            intent.putExtra(
						                "com.mivorio.dev410805.app377024.SetRingtoneService.RINGTONE_TYPE",
						                type);    
					                    
					            startService(intent);
					
						}
					}
				} else {
					Toast.makeText(this, 
							R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
					Toast.makeText(this, 
							R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}			
		} else {
			Toast.makeText(this, 
					getString(R.string.unable_to_set_no_external_storage, 
							getSoundTypeName(type)), 
					Toast.LENGTH_LONG).show();
		}
	 
	}
		
    private void showToast(final String message) {
		if (message != null && message.length() > 0) {
			// One Toast is created on first use and reused, so a new message replaces the text of
			// the previous one.
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show(); 
			}
		}
    }
        
	/* package */ final void setTrackTitle(final String trackTitle) {
		// statusText is updated even when the title view cannot be found, so onSaveInstanceState
		// and the Stopped handling still see the latest text.
		statusText = trackTitle;
		if( trackTitleView == null ) {
			trackTitleView = (TextView) findViewById(R.id.track_title );
		}
		
    	if( trackTitleView != null ) {
    		trackTitleView.setText( trackTitle );
    	}
    }
    
    final void hideProgressAction() {
    	// Removes the spinner if the item exists, and clears the pending flag in either case.
    	if (refreshItem != null) {
			refreshItem.setActionView(null);
    	}
		refreshInProgress = false;	        		        	
    }

	void showTrackInfo(final AudioItem item, final IcyMetadata metadata) {
		// The lookup fields are cleared at once so a save no longer records the lookup, and the
		// result is posted to Radio68625ApplyTrackInfoRunnable to run after the current callback.
		pendingTask = null;
		pendingItem = null;
		if (uiHandler != null) {
    		uiHandler.post(
    			new Radio68625ApplyTrackInfoRunnable(this, item, metadata));
    	}
	}

	/**
	 * Fills the track info fields from a stream metadata lookup result.
	 */
	void setTrackInfo(final AudioItem item, final IcyMetadata result) {
		// IcyMetadata.empty() is compared by identity. That result, or null, leaves only the item's
		// own title with no status block.
		if (result != null && result != IcyMetadata.empty()) {
			final String separator = System.getProperty("line.separator");
			// A non-empty song title follows a blank line; for example, item title Radio One and
			// song title Tune give Radio One, an empty line, then Tune.
			if (result.getSongTitle().length() > 0) {
				trackInfoTitle = item.getTitle() + separator + separator + result.getSongTitle();
			} else {
				trackInfoTitle = item.getTitle();
			}
			// The status block reads online when getStreamStatus is non-zero and offline
			// otherwise, then current and unique listeners, peak, max and bitrate, each on its own
			// line.
			trackInfoShoutcast = new StringBuilder()
					.append(result.getStreamStatus() != 0
							? getString(R.string.metadata_status_online)
							: getString(R.string.metadata_status_offline))
					.append(separator)
					.append(getString(R.string.metadata_current_listeners,
							Integer.valueOf(result.getCurrentListeners()), Integer.valueOf(result.getUniqueListeners())))
					.append(separator)
					.append(getString(R.string.metadata_peak_listeners,
							Integer.valueOf(result.getPeakListeners())))
					.append(separator)
					.append(getString(R.string.metadata_max_listeners,
							Integer.valueOf(result.getMaxListeners())))
					.append(separator)
					.append(getString(R.string.metadata_bitrate,
							Integer.valueOf(result.getBitrate())))
					.toString();
		} else {
			trackInfoTitle = item.getTitle();
			trackInfoShoutcast = "";
		}
		// Artist, album and year are always emptied, so onPrepareDialog hides those sections; only
		// the description comes from the item itself.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.getDescription();
	}

	/**
	 * True only with a cache service, a non-empty URI and an existing file at the path the service
	 * gives for that URI.
	 */
	boolean isCached(final String uri) {
		return cacheService != null && uri != null && uri.length() > 0
				&& new File(cacheService.getPath(uri)).exists();
	}

	/**
	 * Hands the given playlist to the audio service, keeping the current track
	 * and playback state when the service plays the same playlist.
	 */
	void syncServicePlaylist(final Playlist newPlaylist) {
		// Hands newPlaylist to the service, carrying over its current track and player state when
		// the service already plays the same playlist.
		if (audioService != null && newPlaylist != null) {
			final Playlist current = audioService.getPlaylist();
			if (current != null) {
				// If the service still holds this activity's playlist object, only the player
				// state is copied and the index stays as newPlaylist has it.
				if (!current.equals(playlist)) {
					// A service playing an unrelated playlist is left unchanged.
					if (!current.isSamePlaylist(newPlaylist)) {
						return;
					}
					int index = current.getCurrentIndex();
					// The service playlist's index is kept if it points at the service's current
					// item; otherwise that item is searched in newPlaylist, first as an item, then
					// by URI. For example, an item at index 2 before reloading that sits at 5
					// afterwards gives 5.
					if (index == -1 || !AudioItem.isSame(current.getItem(index), audioService.getCurrentItem())) {
						final AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if (index == -1) {
								index = newPlaylist.indexOfUri(currentItem.getUri());
							}
						} else {
							index = -1;
						}
					}
					// An index of -1 or out of range leaves newPlaylist's own current index.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				newPlaylist.setPlayerState(audioService.getState());
			}
			// A service with no playlist gets newPlaylist as it is.
			audioService.setPlaylist(newPlaylist);
			audioService.refreshPlaylist();
		}
	}
	
	/**
	 * Builds listening_to text: the title, then album, artist and year in parentheses where
	 * present, then the URI if it is shareable. For example, title Song, album A and artist B give
	 * Song (A, B). An untitled item uses its URI, and nothing at all gives the listening_to text
	 * with an empty message.
	 */
	private String describeItem(final AudioItem item) {
		String message = "";
		if (item != null) {
			String itemTitle = item.getTitle();
			if (itemTitle != null && itemTitle.length() > 0) {
					String album = item.getAlbum();
					String artist = item.getArtist();
					String year = item.getYear();
					
					boolean hasAlbum = album != null && album.length() > 0;
					boolean hasArtist = artist != null && artist.length() > 0;
					boolean hasYear = year != null && year.length() > 0;
					
					if (hasAlbum || hasArtist || hasYear ) {
						String tail = " (";
						if (hasAlbum) {
							tail += album;
							if (hasArtist) {
								tail += ", " + artist;
							}
							if (hasYear) {
								tail += ", " + year;
							}
						} else if (hasArtist) {
							tail += artist;
							if (hasYear) {
								tail += ", " + year;
							}
						} else if(hasYear) {
							tail += year;
						}
						tail += ")";
						itemTitle += tail;
					}
					if( item.hasShareableUri() ) {
						if (itemTitle.length() > 0) {
							itemTitle += " ";
						}
						itemTitle += item.getUri();
					}
					message = itemTitle;
			} else {
				String itemUri = item.getUri();
				if (itemUri != null && itemUri.length() > 0) {
					message = item.getUri();
				}
			}
		}
		// The result is wrapped in listening_to even when message is empty.
		return getString(R.string.listening_to, message);
	}
	
	/**
	 * Share text prefers the service's now-playing text and shareable URI, then the current item
	 * of this playlist, then the app title.
	 */
	private Intent createShareIntent() {
		String message = "";
		// if target playlist playing ...
		if( audioService != null && audioService.hasCurrentTrack()) {
			final String trackTitle =  audioService.getNowPlayingText();
            // Text equal to no_track is treated as nothing playing.
            if (trackTitle != null && trackTitle.length() > 0 && 
            		!trackTitle.equals(getString(R.string.no_track))) {
            	message = getString(R.string.listening_to, trackTitle);
            }
			final AudioItem item =  audioService.getCurrentItem();
			if (item != null && item.hasShareableUri()) {
				if (message.length() > 0) {
					message += " ";
				}
				message += item.getUri();
			}
		} else if( playlist != null && playlist.getCurrentIndex() != -1 ) {
			// Reached only when the service has no current track; an index of -1 skips straight to
			// the app title.
			message = describeItem( playlist.getCurrentItem());
		}		
		if (message.length() == 0) {
			message = getString(R.string.listening_to, ActionBarHelper.getAppTitle(this, navigationIndex));
		}
		
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TEXT, message);
		return intent;
	}
	/**
	 * Names a RingtoneManager type for toasts; any other value throws IllegalArgumentException,
	 * and setAsSound only receives the three types chosen in onContextItemSelected.
	 */
	private String getSoundTypeName(final int type) {
		String title = "";
		switch (type) {
		case RingtoneManager.TYPE_ALARM:
			title = getString(R.string.alarm_sound);
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			title = getString(R.string.notification_sound);
			break;
		case RingtoneManager.TYPE_RINGTONE:
			title = getString(R.string.ringtone);
			break;
         default: 
             throw new IllegalArgumentException("Invalid type: " + type);
		}
		return title;
	}
	
	/**
	 * Drops the finished or cancelled track info lookup, so onSaveInstanceState no longer records
	 * it.
	 */
	static void clearPendingTask(final Radio68625 radio) {
		radio.pendingTask = null;
	}

	/**
	 * Drops the item awaiting lookup, so onSaveInstanceState stops writing GettingTrackInfo and
	 * onPrepareDialog case 3 posts its toast the next time.
	 */
	static void resetTrackInfo(final Radio68625 radio) {
		radio.pendingItem = null;
	}

	/**
	 * New track info opens at the top of dialog 2 instead of at an offset saved for earlier info.
	 */
	static void resetTrackInfoScroll(final Radio68625 radio) {
		radio.trackInfoScrollY = 0;
	}

	/**
	 * The cache service is gone, so its reference is dropped.
	 */
	static void resetCacheState(final Radio68625 radio) {
		radio.cacheService = null;
	}

	/**
	 * Finds the time view on first use, and drops the text if the layout has no such view.
	 */
	void setTimeText(final String text) {
		if( currentTimeView == null ) {
       		currentTimeView =(TextView) findViewById(R.id.time_current);
		}
		if( currentTimeView != null ) {
       	    currentTimeView.setText(text);
		}
	}	
	
}

/*
 * Shows a radio playlist in a list and drives playback through a bound AudioService, mirroring its
 * state in play/pause buttons, a time text, a seek bar and a title line. onCreate either asks
 * Radio68621_PlaylistManager to load a saved playlist, when the track arrays are expandable, or
 * builds the playlist at once; the manager's broadcasts then install the result in `playlist`,
 * sync it with the service and redraw the list. onStart binds the service and registers three
 * receivers, and onStop saves, unbinds and unregisters them, so broadcast-driven UI updates happen
 * only between those two calls. Track info goes through a progress dialog whose preparation starts
 * a background task, and postTrackInfo posts the result back through the UI handler.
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

public class Radio68621 extends SherlockListActivity implements View.OnClickListener
{
    /**
     * Dialog ids passed to showDialog. onCreateDialog builds the matching dialog once and
     * onPrepareDialog fills or starts it each time it is shown.
     */
    private static final int DIALOG_ABOUT = 0;
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Playlist behind the list adapter. It is null until onCreate builds it or a manager broadcast
     * installs one, which is why nearly every method checks it first.
     */
    Playlist playlist;
    /**
     * -1 means no navigation entry has been chosen yet; onCreate replaces it with the helper's
     * default before setting up the action bar.
     */
    int navigationIndex = -1;
    /**
     * Bundle keys for the menu spinner and refresh-item flags, written in onSaveInstanceState and
     * read back in onCreate so the options menu looks the same after recreation.
     */
    private static final String PROGRESS_KEY = "StartProgressWhenActionReady";
    private static final String REFRESH_ACTION_KEY = "NeedRefreshAction";
    private static final String EXPANDABLE_PLAYLIST_KEY = "PlaylistIsExpandable";
    
    /**
     * Key under which pendingItem is saved. Finding it again in onCreate marks a track info
     * request as still pending.
     */
    private static final String PROGRESS_DIA_KEY = "GettingTrackInfo"; 
    private static final String LAST_BAD_TEXT_KEY = "LastBad7Html";
    
    private static final String STATUS_TEXT_KEY = "StatusText";
    
    private static final String SHOWING_TRACK_INFO_KEY = "ShowingTrackInfo";
    private static final String TRACK_INFO_TITLE_KEY = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM_KEY = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST_KEY = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR_KEY = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION_KEY = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLL_KEY = "TrackInfoScrollY";
    
    /**
     * Static, so one helper is shared by every instance; onCreate reads its "button_grid" flag for
     * the action bar display options.
     */
    private static PreferenceHelper buttonGridHelper = new PreferenceHelper();
    
    /**
     * True when a spinner was asked for before the refresh menu item existed; onCreateOptionsMenu
     * shows the spinner once the item has been created.
     */
    private boolean progressPending;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is set only on the
     * expandable-playlist paths.
     */
    private boolean needRefreshAction;
    /**
     * Whether the track arrays need the playlist manager. onRestart and onStop only involve the
     * manager when this is true.
     */
    private boolean playlistExpandable;
    
    /**
     * Null before the menu is created and whenever the refresh item was removed; both
     * progress-indicator methods check it.
     */
    private MenuItem refreshMenuItem;
    
    private static boolean firstRun = true; 
    /**
     * One Toast is reused by showToast, so a new message replaces the one on screen instead of
     * queueing behind it.
     */
    private Toast toast = null;
    
    TextView timeText;
    private TextView trackTitleView;
    private ImageView backgroundImage;
    SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    
    // Player connection
    AudioService audioService;
    /**
     * bindRequested is set as soon as bindService is called, before the connection reports back.
     * It stops onStart and playTrack from binding twice, and onStop unbinds when either flag is
     * set.
     */
    boolean serviceBound = false;
    private boolean bindRequested = false;
    
    AudioCacheService cacheService;
    boolean cacheBound;
    
    /**
     * URL of a stream whose metadata request is skipped. isDifferentFromLast compares against it,
     * and it is kept across recreation under LAST_BAD_TEXT_KEY.
     */
    volatile String lastBadHtml;
    
    PendingLoader pendingTask;
    
    /**
     * Item whose info is being fetched and the task fetching it. postTrackInfo and onDestroy clear
     * both, and the asset-open failure path does too.
     */
    AudioItem pendingItem;
    TrackInfoLoadTask loadTask;
    
    /**
     * Inflated once in onCreateDialog. The track info strings below are filled by setTrackInfo,
     * shown by onPrepareDialog and saved in onSaveInstanceState.
     */
    private View trackInfoView;
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
    int trackInfoScrollY;
    boolean showingTrackInfo;
    
    /**
     * All three start false, and the ringtone, notification and alarm context entries and their
     * handlers are gated on them.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
  
    /**
     * Set in onRetainNonConfigurationInstance and cleared in onPause.
     */
    private boolean retainingConfig;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = false;
    /**
     * Added to an adapter position to get a playlist index. With 0, list row 3 maps to playlist
     * item 3.
     */
    private int listOffset;
    
    /**
     * List scroll state taken from the restored bundle; onResume applies it once and then clears
     * it.
     */
    private Parcelable listState;
    
    /**
     * Last text passed to setTrackTitle. It is kept even when the title view is missing, so
     * onSaveInstanceState can store it.
     */
    String statusText;
    
    private PlaybackType playerType = PlaybackType.STREAM;
    
    /**
     * True only on a fresh start, with no saved bundle. updateList uses it once to decide whether
     * to autoplay track 0.
     */
    boolean firstListLoad;
    
    /**
     * Flipped by each run of Radio68621BlinkTask.
     */
    boolean showTimeOnBlink = false;
    
    /**
     * Created while the activity is constructed on the main thread, so runnables posted here run
     * on the UI thread.
     */
    private final Handler handler = new Handler();
    
    /**
     * Display rotation recorded at the end of onCreate; it stays -1 if no display is returned.
     */
    private int rotation = -1;
    
    /**
     * Connection objects passed to bind and unbind calls. They must stay the same instances so
     * unbindService matches the earlier bindService.
     */
    private ServiceConnection playerConnection = new RadioPlaybackConnection(this);
    
    private ServiceConnection cacheConnection = new Radio68621CacheConnection(this);
    
    // Playback
    ProgressTicker progressTicker = new ProgressTicker(new Radio68621BlinkTask(this));
    
    /**
     * Posted on timeText by refreshPlaybackUi to keep the shown position moving while playing.
     */
    Runnable positionUpdater = new Radio68621ProgressTask(this);
    
    // Receiver for messages from the playlist manager
    private Radio68621PlaylistManagerReceiver playlistReceiver;
    
    /**
     * Receivers are created and registered in onStart only when null, and unregistered and nulled
     * in onStop.
     */
    private Radio68621SetRingtoneReceiver ringtoneReceiver;
    
    private Radio68621AudioServiceReceiver audioReceiver;
    
    private Radio68621CacheRefreshTask fetchTask;
    
    /**
     * Returns true only for a non-null url that differs from lastBadHtml. A null url therefore
     * gives false, so onPrepareDialog takes the empty-metadata path instead of fetching.
     */
    boolean isDifferentFromLast(String url)
    {
      boolean result = false;
      
      if ((url != null) && !url.equals(lastBadHtml))
      {
        result = true;
      }
      
      return result;
    }
    
    /**
     * True only when the cache service is bound, the uri is non-empty and a file exists at the
     * path the service maps it to.
     */
    boolean isCached(String uri)
    {
      return (cacheService != null) && (uri != null) && (uri.length() > 0)
          && new File(cacheService.getPath(uri)).exists();
    }
    
  /**
   * Builds "title (album, year, artist)" from whichever parts are non-empty, then appends the URI
   * for shareable items and wraps the result in the listening_to string. For example, title
   * "Song", no album, year "1999" and artist "X" give "Song (1999, X)". When the title is empty
   * only the URI is used, and a null item yields an empty description inside the wrapper.
   */
  private String describeTrack(AudioItem item)
  {  
    String description = "";
    if (item != null)
    {
      description = item.getTitle();
      if ((description != null) && (description.length() > 0))
      {
        String album = item.getAlbum();
        String year = item.getYear();
        String artist = item.getArtist();
        boolean haveAlbum = (album != null) && (album.length() > 0);
        boolean haveYear = (year != null) && (year.length() > 0);
        boolean haveArtist = (artist != null) && (artist.length() > 0);
        // The parenthesis is added only when at least one of album, year or artist is present; the
        // nested branches place the commas so none lead or trail.
        if (haveAlbum || haveYear || haveArtist)
        {
          description += " (";
          if (haveAlbum)
          {
            description += album;
            if (haveYear)
            {
              description += ", " + year;
            }
            
            if (haveArtist)
            {
              description += ", " + artist;
            }          
          }
          else if (haveYear)
          {
            description += year;
            if (haveArtist)
            {
              description += ", " + artist;
            }          
          }
          else if (haveArtist)
          {
            description += artist;
          }
          
          description += ")";
        }
        
        if (item.hasShareableUri())
        {
          // Append the track's address
          if (description.length() > 0)
          {
            // Separates the URI from the text before it. The check avoids a leading space when the
            // text is empty.
            description += " ";
          }
          
          description += item.getUri();
        }
      }
      else
      {
        String uri = item.getUri();
        if ((uri != null) && (uri.length() > 0))
        {
          description = item.getUri();
        }
        else
        {
          description = "";
        }
      }
    }
    
    return getString(R.string.listening_to, description);
  }
  
  /**
   * Picks the share text in priority order: the service's now-playing text plus its shareable URI,
   * then the playlist's current item through describeTrack, and finally the app title when both
   * leave the body empty.
   */
  private Intent createShareIntent()
  {
    String body = "";
    if ((audioService != null) && audioService.hasCurrentTrack())
    {
      String title = audioService.getNowPlayingText();
      // The placeholder no_track text is not worth sharing, so it leaves the body empty and the
      // URI or the app-title fallback is used.
      if ((title != null) && (title.length() > 0) 
          && !title.equals(getString(R.string.no_track)))
      {
        body = getString(R.string.listening_to, title);
      }
      
      AudioItem currentItem = audioService.getCurrentItem();
      if ((currentItem != null) && currentItem.hasShareableUri())
      {
        // Append the track's address
        if (body.length() > 0)
        {
          body += " ";
        }
        body += currentItem.getUri();
      }
    }
    else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
    {
      body = describeTrack(playlist.getCurrentItem());
    }
    
    if (body.length() == 0)
    {
      body = getString(R.string.listening_to, ActionBarHelper.getAppTitle(this, navigationIndex));
    }
    
    Intent intent = new Intent(android.content.Intent.ACTION_SEND);
    intent.setType("text/plain");
    intent.putExtra(android.content.Intent.EXTRA_TEXT, body);
    
    return intent;
  }

    /**
     * Clears the task and the pending item before posting, so anything that checks them afterwards
     * sees no request in flight. The dialog update itself runs later on the UI thread through
     * ShowTrackRunnable.
     */
    void postTrackInfo(AudioItem item, IcyMetadata result)
    {
      loadTask = null;
      pendingItem = null;
      
      if (handler != null)
      {
        handler.post(new ShowTrackRunnable(this, item, result));
      }
    }
    
    /**
     * With real metadata the title becomes the item title, two line breaks and the stream's song
     * title, and the stream section lists status, listeners, peak, max and bitrate, one per line.
     * IcyMetadata.empty() is compared by reference, so only that shared instance takes the plain
     * branch. Artist, album and year are always emptied, so onPrepareDialog hides those sections
     * for these results.
     */
    void setTrackInfo(AudioItem item, IcyMetadata info)
    {
      if ((info != null) && (info != IcyMetadata.empty()))
      {
        String newline = System.getProperty("line.separator");
        if (info.getSongTitle().length() > 0)
        {
          trackInfoTitle = item.getTitle() + newline + newline + info.getSongTitle();
        }
        else
        {
          trackInfoTitle = item.getTitle();
        }
        
        trackInfoShoutcast = new StringBuilder()
            .append(info.getStreamStatus() != 0
                ? getString(R.string.metadata_status_online)
                : getString(R.string.metadata_status_offline))
            .append(newline)
            .append(getString(R.string.metadata_current_listeners,
                Integer.valueOf(info.getCurrentListeners()), Integer.valueOf(info.getUniqueListeners())))
            .append(newline)
            .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(info.getPeakListeners())))
            .append(newline)
            .append(getString(R.string.metadata_max_listeners, Integer.valueOf(info.getMaxListeners())))
            .append(newline)
            .append(getString(R.string.metadata_bitrate, Integer.valueOf(info.getBitrate())))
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
     * Applies the mode to the activity's playlist and to the service's playlist, which may be a
     * different object, then stores it in private preferences. commit() writes synchronously
     * before the toast is shown. The menu paths pass null, so they change the mode without a
     * toast.
     */
    private void setPlaylistMode(PlaylistMode mode, String toastMessage)
    {
      if (playlist != null)
      {
        playlist.setPlaylistMode(mode);
      }
      
      Playlist servicePlaylist = null;
      if (audioService != null)
      {
          servicePlaylist = audioService.getPlaylist();
      }
      
      if (servicePlaylist != null)
      {
          servicePlaylist.setPlaylistMode(mode);
      }
      
      SharedPreferences prefs = getSharedPreferences("com.mivorio.dev410805.app377024.AudioActivity", Context.MODE_PRIVATE);
      if (prefs != null)
      {         
          SharedPreferences.Editor editor = prefs.edit();
          if (editor != null)
          {
              editor.putString("PLAYLIST_MODE", mode.name());
              editor.commit();
          }
      }
      
      if ((toastMessage != null) && (toastMessage.length() > 0))
      {
        showToast(toastMessage);
      }        
    }
    
    /**
     * Same pattern as setPlaylistMode, setting the mode on the service itself as well as on the
     * activity playlist and persisting it under REPEAT_MODE.
     */
    private void setRepeatMode(RepeatMode mode, String toastMessage)
    {
      if (audioService != null)
      {
          audioService.setRepeatMode(mode);
      }
      
      if (playlist != null)
      {
        playlist.setRepeatMode(mode);
      }
      
      SharedPreferences prefs = getSharedPreferences("com.mivorio.dev410805.app377024.AudioActivity", Context.MODE_PRIVATE);
      if (prefs != null)
      {         
          SharedPreferences.Editor editor = prefs.edit();
          if (editor != null)
          {
              editor.putString("REPEAT_MODE", mode.name());
              editor.commit();
          }
      }
      
      if ((toastMessage != null) && (toastMessage.length() > 0))
      {
        showToast(toastMessage);
      }
    }
    
    /**
     * Creates the adapter on the first call and afterwards only swaps in the current playlist,
     * then scrolls to the row and offset saved by savePlaybackState. On the first load it plays
     * track 0 when autoplay is forced, or when it is enabled and the service is not already on
     * this playlist.
     */
    void updateList(ListView listView)
    {
      if (listView != null)
      {
          PlaylistAdapter adapter = (PlaylistAdapter) this.getListAdapter();
        if (adapter == null)
        {
          final int rowResource = R.layout.audio_list_row_radio68621;
          adapter = new PlaylistAdapter(this, playlist, rowResource);
          setListAdapter(adapter);
        }
        else
        {
          if (adapter != null)
          {
            adapter.setPlaylist(playlist);
          }
        }
        
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null)
        {
          // Defaults of 0 put a first run at the top of the list.
          int position = prefs.getInt("listIndex", 0);
          int top = prefs.getInt("listTop", 0);
          getListView().setSelectionFromTop(position, top);
        }          
        
        if (firstListLoad && (playlist != null) && (audioService != null))
        {
          boolean isPlaylistLoaded = playlist.isSamePlaylist(audioService.getPlaylist());
          if (audioService.isAutoPlayForced() || 
              (audioService.isAutoPlayEnabled() && !isPlaylistLoaded))
          {
            playTrack(0);
          }
                  
          // Cleared only inside this branch, so if the service is not bound yet the autoplay
          // decision waits for a later call.
          firstListLoad = false;
        }
      }
    }
    
    // Keeps the service's current track when it was playing an equivalent playlist
    void syncServicePlaylist(Playlist newPlaylist)
    {
      // Hands newPlaylist to the service. If the service holds a different object with the same
      // content, the current index is carried over; when that index does not point at the
      // service's now-playing item, the item is searched in newPlaylist by equality and then by
      // URI. For example, a service at index 2 whose item now sits at index 5 in the new list
      // leaves newPlaylist at 5.
      if ((audioService != null) && (newPlaylist != null))
      {
        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null)
        {
          // If the service playlist is the activity's current playlist object, no index
          // remapping is done.
          if (!servicePlaylist.equals(playlist))
          {
            if (!servicePlaylist.isSamePlaylist(newPlaylist))
            {
              // A different playlist altogether: the service keeps its own, and nothing is handed
              // over.
              return;
            }
            
            int selectedTrack = servicePlaylist.getCurrentIndex();
            if ((selectedTrack == -1) 
                || !AudioItem.isSame(servicePlaylist.getItem(selectedTrack), audioService.getCurrentItem()))
            {
              AudioItem nowPlayingItem = audioService.getCurrentItem();
              if (nowPlayingItem != null)
              {
                selectedTrack = newPlaylist.indexOf(nowPlayingItem);
                if (selectedTrack == -1)
                {
                  selectedTrack = newPlaylist.indexOfUri(nowPlayingItem.getUri());
                }
              }
              else
              {
                selectedTrack = -1;
              }
            }
            
            // A failed lookup leaves -1, which is not a valid index, so the new playlist's own
            // current index is kept.
            if (newPlaylist.isValidIndex(selectedTrack))
            {
              newPlaylist.setCurrentIndex(selectedTrack);
            }
          }
          
          // Copies the player state so the list can show which row is playing.
          newPlaylist.setPlayerState(audioService.getState());
        }
        
        audioService.setPlaylist(newPlaylist);
        audioService.refreshPlaylist();
      }
    }
    
    /**
     * Used to reject ringtone requests on devices without a phone radio. An unavailable
     * TelephonyManager counts as having telephony.
     */
    private boolean hasTelephony()
    {
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (tm != null) 
        {
            return (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        }
        else 
        {
            // Can't determine telephony state, assume true
            return true;
        }
    }
    
    /**
     * Maps the three RingtoneManager types to their display names. Any other value throws, and the
     * callers in this class pass only those three.
     */
    private String ringtoneTypeName(int type)
    {
      String typeName;
      switch (type)
      {
          case RingtoneManager.TYPE_RINGTONE:
              typeName = getString(R.string.ringtone);
              break;
              
          case RingtoneManager.TYPE_NOTIFICATION:
              typeName = getString(R.string.notification_sound);
              break;
              
          case RingtoneManager.TYPE_ALARM:
              typeName = getString(R.string.alarm_sound);
              break;
              
          default:
              throw new IllegalArgumentException("Invalid type: " + type);
      }
      
      return typeName;
    }
    
    /**
     * Checks in order that storage is mounted, that there is a playlist, that the index is valid,
     * that the item is not a live stream and, for ringtones only, that the device has telephony.
     * Each failure shows its own toast; success starts SetRingtoneService with the item, its
     * folder and the type, and its outcome comes back as a broadcast.
     */
    private void setAsRingtone(int position, int type)
    {
      if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) 
      {
          Toast.makeText(this,
              getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(type)), 
              Toast.LENGTH_LONG).show();
      }
      else
      {
          if (playlist != null)
          {  
              AudioItem item = null;
              if (playlist.isValidIndex(position))
              {
                  item = playlist.getItem(position);
              }        
              
              if (item != null)
              {
                  if (item.getType().isStream())
                  {
                      Toast.makeText(this,
                          getString(R.string.unable_to_set_live_stream, ringtoneTypeName(type)),
                          Toast.LENGTH_LONG)
                          .show();
                  }
                  else if (!hasTelephony() && (type == RingtoneManager.TYPE_RINGTONE))
                  {
                      Toast.makeText(this,
                          R.string.unable_to_set_ringtone_on_wifi,
                          Toast.LENGTH_LONG)
                          .show();
                  }                
                  else
                  {
                      Intent intent = new Intent(this, SetRingtoneService.class);
                      intent.putExtra("com.mivorio.dev410805.app377024.SetRingtoneService.AUDIO_ITEM", item);
                      intent.putExtra("com.mivorio.dev410805.app377024.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
                      intent.putExtra("com.mivorio.dev410805.app377024.SetRingtoneService.RINGTONE_TYPE", type);
  
                      startService(intent);
                  }
              }
              else
              {
                  Toast.makeText(this, 
                                 R.string.error_could_not_get_selected_item,
                                 Toast.LENGTH_LONG).show();
              }
          }
          else
          {
              Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
      }        
    }
    
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    super.onActivityResult(requestCode, resultCode, data);
  }

  /**
   * Also records the text in statusText before looking up the view, so the text is saved even when
   * the controls layout has no title view.
   */
  final void setTrackTitle(String newTitle)
  {
    statusText = newTitle;
    if (trackTitleView == null)
    {
      trackTitleView = (TextView) findViewById(R.id.track_title);
    }
    
    if (trackTitleView != null)
    {
      trackTitleView.setText(newTitle);
    }      
  }

  /**
   * Builds a fresh playlist from the asset folder, parks it in the manager through the static
   * setCurrentPlaylist, and starts the manager to expand it from the resource arrays and save the
   * result. The spinner stays until a PLAYLIST_EXPANDED or ERROR_EXPANDING broadcast hides it. If
   * build returns null, the user is told and the list is redrawn with the current playlist.
   */
  final void createPlaylist()
  {
      Intent intent = new Intent("com.mivorio.dev410805.app377024.Radio68621.PlaylistManager.action.EXPAND", null,
          getApplicationContext(), Radio68621_PlaylistManager.class);
      
      Playlist newPlaylist = new PlaylistExpander(this)
        .setAssetFolder("Radio68621/radio_playlist_377024_410805_68621")
        .setLoadMode(PlaylistLoadMode.AUTOMATIC)
        .setPlaylistMode(getPlaylistMode())
        .setRepeatMode(RepeatMode.OFF)
        .setOwner(getClass().getName())
        .build();
      
      boolean expandingOkay = false;
    if (newPlaylist != null)
    {
          // Must come before startService, because the manager picks up the playlist to expand
          // through this static hand-off.
          Radio68621_PlaylistManager.setCurrentPlaylist(newPlaylist);
          
          intent.putExtra("com.mivorio.dev410805.app377024.PlaylistManager.extra.FILES_RES_ID", R.array.Radio68621_track_files);
          intent.putExtra("com.mivorio.dev410805.app377024.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio68621_track_titles);
          intent.putExtra("com.mivorio.dev410805.app377024.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio68621_track_descriptions);
          intent.putExtra("com.mivorio.dev410805.app377024.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio68621_track_types);
          intent.putExtra("com.mivorio.dev410805.app377024.PlaylistManager.extra.FILENAME", "Radio68621_playlist.json");
          intent.putExtra("com.mivorio.dev410805.app377024.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
          
          startService(intent);
          
          expandingOkay = true;
          showProgressIndicator();
      }

      if (!expandingOkay)
      {
          Toast.makeText(this, R.string.unable_to_expand_playlist, 
              Toast.LENGTH_LONG).show();
          
          updateList(getListView());    
      }
    }

  /**
   * Looks in order at the activity's playlist, then the service, then defaults to SEQUENTIAL, so
   * callers always get a non-null mode.
   */
  final PlaylistMode getPlaylistMode()
  {
      PlaylistMode mode = null;
      if (mode == null)
      {
        if (playlist != null)
        {
          mode = playlist.getPlaylistMode();
        }
        else
        {        
            if (audioService != null)
            {
                mode = audioService.getPlaylistMode();
            }
            else
            {
                mode = PlaylistMode.SEQUENTIAL;
            }
        }
      }
      
      return mode;
    }

    /**
     * Stores the first visible row and its pixel offset for updateList to restore through
     * setSelectionFromTop. For example, row 5 scrolled 30 px out of view saves 5 and -30. The
     * player state and current track are stored only when a playlist exists.
     */
    private void savePlaybackState()
    {
      int listIndex = getListView().getFirstVisiblePosition();
      View v = getListView().getChildAt(0);
      int listTop = (v == null) ? 0 : v.getTop();
      
      SharedPreferences prefs = getPreferences(MODE_PRIVATE);
      if (prefs != null)
      {         
          SharedPreferences.Editor editor = prefs.edit();
          if (editor != null)
          {
            editor.putInt("listIndex", listIndex);
            editor.putInt("listTop", listTop);
            
            if (playlist != null)
            {
              editor.putString("playerState", playlist.getPlayerState().name());
              editor.putInt("currentTrack", playlist.getCurrentIndex());
            }
            
            editor.commit();
          }
      }
    }    
    
    /**
     * True only when the service is bound, a playlist exists and the service's playlist has the
     * same content; the playback UI and the receivers use it to ignore other playlists.
     */
    final boolean isServicePlayingPlaylist()
    {
        return ((audioService != null) && (playlist != null)
            && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Removing the action view restores the normal refresh icon. Clearing progressPending stops
     * onCreateOptionsMenu from showing the spinner again.
     */
    final void hideProgressIndicator()
    {
        if (refreshMenuItem != null)
        {
            refreshMenuItem.setActionView(null);    
        }
        
        progressPending = false;
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only when playing and the service is
     * on this playlist, so a service playing some other playlist leaves the play button showing.
     */
    void updatePlayPauseButtons(boolean playing)
    {
      boolean show = playing && isServicePlayingPlaylist();
      
      if (playButton == null)
      {
        playButton = (ImageButton) findViewById(R.id.play);
      }
      
      if (playButton != null)
      {
        if (show)
        {
          playButton.setVisibility(View.GONE);
        }
        else
        {
          playButton.setVisibility(View.VISIBLE);
        }
      }
      
      if (pauseButton == null)
      {
        pauseButton = (ImageButton) findViewById(R.id.pause);
      }
      
      if (pauseButton != null)
      {
        if (show)
        {
          pauseButton.setVisibility(View.VISIBLE);
        }
        else
        {
          pauseButton.setVisibility(View.GONE);
        }
      }
    }

    /**
     * Stopping the ticker alone could leave the time hidden mid-blink, so the time is forced
     * visible again.
     */
    void stopBlinking()
    {
      if ((progressTicker != null) && (timeText != null))
      {
        progressTicker.stopBlinking();
        timeText.setVisibility(View.VISIBLE);
      }
    }

    void startBlinking()
    {
      if (progressTicker != null)
      {
        progressTicker.startBlinking();
      }
    }

    /**
     * Used when playback stops: the bar goes back to 0 and the time reads "0:00".
     */
    void resetSeekBar()
    {
      if (seekBar == null)
      {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
      }
      
      if (seekBar != null)
      {
        seekBar.setProgress(0);
      }
      
      setTimeText("0:00");
    }

    /**
     * Does nothing unless the service is on this playlist. The title is reloaded only when
     * trackTitleView is null, which playTrack and onStop arrange. A position of -1 from the
     * service is shown as "0:00".
     */
    final void refreshPlaybackUi()
    {
        if ((audioService != null) && isServicePlayingPlaylist())
        {
            if (audioService.hasCurrentTrack())
            {   
                if (trackTitleView == null)
                {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                
                int position = audioService.getPosition();
                if (position != -1)
                {
                  setTimeText(TimeFormat.format(position));
                }
                else
                {
                  setTimeText("0:00");
                }
                
                // The first position update is scheduled one second later; positionUpdater carries
                // it on from there. A chain already posted is dropped first, so only one runs.
                if (audioService.isPlaying() && (timeText != null))
                {
                  // Removing first keeps only one update chain running when this is called
                  // repeatedly.
                  timeText.removeCallbacks(positionUpdater);
                  timeText.postDelayed(positionUpdater, 1000);
                }
            }
            else
            {
                setTimeText("0:00");
            }
            
            updatePlayPauseButtons(audioService.isPlaying());
        }        
    }

    /**
     * Hands the playlist to the manager statically, then starts a SAVE request for the same file
     * name that onCreate loads from.
     */
    final void savePlaylist()
    {
      Intent intent = new Intent("com.mivorio.dev410805.app377024.Radio68621.PlaylistManager.action.SAVE", null,
          this, Radio68621_PlaylistManager.class);
      
      intent.putExtra("com.mivorio.dev410805.app377024.PlaylistManager.extra.FILENAME", "Radio68621_playlist.json");
      
      Radio68621_PlaylistManager.setCurrentPlaylist(playlist);
      startService(intent);
    }

  /**
   * Selects the row, hands the playlist to the service and starts its play action with the index.
   * The item is read from the adapter, so updateList must have set one. If the service is not
   * bound yet, the play intent is also used to bind; otherwise the UI is refreshed at once.
   */
  void playTrack(int position)
  {
    if (playlist != null)
    {
      playlist.setCurrentIndex(position);
    }
    
    AudioItem item = (AudioItem) getListAdapter().getItem(position);
    if (item != null)
    {
      if (audioService != null)
      {
        audioService.setPlaylist(playlist);
        audioService.refreshPlaylist();
        audioService.setPlayOnLoad(false);
        
        Intent intent = new Intent(audioService.getPlayAction(), null, this,
            audioService.getClass());
        
        intent.putExtra("com.mivorio.dev410805.app377024.extra.TRACK_INDEX", position);
        startService(intent);
        
        // Clearing the cached view makes refreshPlaybackUi fetch it again and write the new
        // now-playing title.
        trackTitleView = null;
        
        if (!serviceBound)
        {
          bindRequested = true;
          bindService(intent, playerConnection, BIND_AUTO_CREATE);
        }
        else
        {
          refreshPlaybackUi();
        }
      }
    }
  }
    
    /**
     * Empty or null messages are dropped without showing anything.
     */
    private void showToast(String message)
    {
        if ((message != null) && (message.length() > 0))
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            
            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }
    
    @Override
    public void onBackPressed()
    {
      LifecycleHooks.onBackPressed(this);
      super.onBackPressed();
    }

    /**
     * Looks up and caches the time view the first time; later calls reuse it until onStop clears
     * it.
     */
    void setTimeText(String text)
    {
      if (timeText == null)
      {
        timeText = (TextView) findViewById(R.id.time_current);
      }
      
      if (timeText != null)
      {
        timeText.setText(text);
      }
    }

  /**
   * Play always hands the activity's playlist to the service first and starts at the current
   * index, or 0 without a playlist. Previous and next go through the service when it is on this
   * playlist; otherwise they only move the local selection and redraw the list, without starting
   * playback.
   */
  @Override
    public void onClick(View v)
    {
      if (v != null)
      {
        int id = v.getId();
        
        if (id == R.id.play)
        {
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.refreshPlaylist();
                Intent intent = new Intent(audioService.getPlayAction(), null, this,
                    audioService.getClass());
                
                intent.putExtra("com.mivorio.dev410805.app377024.extra.TRACK_INDEX", 
                    playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.dev410805.app377024.extra.PLAYER_TYPE", 3);        
                startService(intent);
            }
        }
        else if (id == R.id.pause)
        {
            if (audioService != null)
            {
                startService(new Intent(audioService.getPauseAction(), null, this,
                    audioService.getClass()));
            }
        }
        else if (id == R.id.stop)
        {
            if (audioService != null)
            {
                startService(new Intent(audioService.getStopAction(), null, this,
                    audioService.getClass()));
            }
        }
        else if (id == R.id.prev)
        {
            if (isServicePlayingPlaylist())
            {
                startService(new Intent(audioService.getPreviousAction(), null, this,
                    audioService.getClass()));
            }
            else if (playlist != null)
            {
                playlist.previous();
                BaseAdapter  adapter = (BaseAdapter) getListAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.next)
        {
            if (isServicePlayingPlaylist())
            {
                startService(new Intent(audioService.getNextAction(), null, this,
                    audioService.getClass()));
            }        
            else if (playlist != null)
            {
                playlist.next(AdvanceReason.MANUAL);
                BaseAdapter  adapter = (BaseAdapter) getListAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.indicator_shuffle_box)
        {
          // Any mode other than SEQUENTIAL counts as shuffled, so the toggle always lands on one
          // of the two.
          if (getPlaylistMode() == PlaylistMode.SEQUENTIAL)
          {
            setPlaylistMode(PlaylistMode.SHUFFLE, 
                getString(R.string.audio_shuffle_is_on));
          }
          else
          {
            setPlaylistMode(PlaylistMode.SEQUENTIAL, 
                getString(R.string.audio_shuffle_is_off));
          }            
        }
        else if (id == R.id.indicator_repeat_box)
        {
          // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF. Without a playlist it counts
          // as OFF, so the first tap selects ONE_TRACK.
          RepeatMode currentMode = playlist != null ? playlist.getRepeatMode() : RepeatMode.OFF;
          switch (currentMode)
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
      }
    }
    
    /**
     * The item id carries the list position set in onCreateContextMenu, and the group id selects
     * the action. Every listed group returns true even when its flag blocks the action; unknown
     * groups go to the superclass. Of these groups, onCreateContextMenu here adds only 1 to 4 and
     * 6.
     */
    @Override
    public boolean onContextItemSelected(android.view.MenuItem item)
    {
        boolean result;
        
        int index = item.getItemId();
        if (index != -1)
        {
            // Apply the list offset
            index += listOffset;
            
            switch (item.getGroupId()) 
            {
                // Groups 1 to 3 share setAsRingtone and differ only in the RingtoneManager type.
                case 1:
                    if (ringtoneEnabled)
                    {
                        setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    }
                    break;
                    
                case 2:
                    if (notificationEnabled)
                    {
                        setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    }
                    break;
                    
                case 3:
                    if (alarmEnabled)
                    {
                        setAsRingtone(index, RingtoneManager.TYPE_ALARM);
                    }
                    break;
                    
                // Shares one row's description rather than the now-playing track, falling back to
                // the app title when the description is empty.
                case 4:
                    if (shareEnabled)
                    {
                        Intent intent = null;
                        
                        if (playlist != null)
                        {  
                            AudioItem trackItem = playlist.getItem(index);
                            if (trackItem != null)
                            {
                                String trackDescription = describeTrack(trackItem);
                                if (trackDescription.length() == 0)
                                {
                                    trackDescription = getString(R.string.listening_to, 
                                                ActionBarHelper.getAppTitle(this, navigationIndex));
                                }
                                
                                intent = new Intent(android.content.Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(android.content.Intent.EXTRA_TEXT, trackDescription);
                            }
                            else
                            {
                                Toast.makeText(this, 
                                               R.string.error_could_not_get_selected_item,
                                               Toast.LENGTH_LONG).show();
                            }
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        
                        if (intent != null)
                        {  
                            startActivity(intent);
                        }
                    }
                    break;
                    
                // Only records the item and opens the progress dialog; onPrepareDialog starts the
                // actual fetch for pendingItem.
                case 6:
                    if (playlist != null)
                    {  
                        AudioItem trackItem = playlist.getItem(index);
                        if (trackItem != null)
                        {
                            trackItem.getType().isStream();
                            
                            pendingItem = trackItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;
                    
                // Download with autoplay. A bound cache service is called directly; otherwise the
                // same request goes to the service as a DOWNLOAD intent. Streams and non-cacheable
                // items are skipped.
                case 11:
                    if (playlist != null)
                    {  
                        AudioItem trackItem = playlist.getItem(index);
                        if ((trackItem != null) && trackItem.isCacheable())
                        {
                            if (!trackItem.getType().isStream())
                            {
                                if (cacheService != null)
                                {
                                    cacheService.startDownload(trackItem.getUri(), 
                                                   false, 
                                                   true);
                                }
                                else
                                {
                                    Intent intent = new Intent("com.mivorio.dev410805.app377024.AudioCache.action.DOWNLOAD", null, 
                                        getApplicationContext(), AudioCacheService.class);
                                    
                                    intent.putExtra("com.mivorio.dev410805.app377024.extra.FROM_URI", trackItem.getUri());
                                    intent.putExtra("com.mivorio.dev410805.app377024.extra.AUTOPLAY", true);
                                    startService(intent);
                                }
                            } 
                        }
                    }
                    break;
                    
                // Same as group 11 but with autoplay false.
                case 12:
                    if (playlist != null)
                    {  
                        AudioItem trackItem = playlist.getItem(index);
                        if ((trackItem != null) && trackItem.isCacheable())
                        {
                            if (!trackItem.getType().isStream())
                            {
                                if (cacheService != null)
                                {
                                    cacheService.startDownload(trackItem.getUri(), 
                                                   false, 
                                                   false);
                                }
                                else
                                {
                                    Intent intent = new Intent("com.mivorio.dev410805.app377024.AudioCache.action.DOWNLOAD", null, 
                                        getApplicationContext(), AudioCacheService.class);
                                    
                                    intent.putExtra("com.mivorio.dev410805.app377024.extra.FROM_URI", trackItem.getUri());
                                    intent.putExtra("com.mivorio.dev410805.app377024.extra.AUTOPLAY", false);
                                    startService(intent);
                                }
                            } 
                        }
                    }
                    break;
                    
                // Cancelling needs the bound cache service; nothing is sent when it is not bound.
                case 13:
                    if ((playlist != null) && (cacheService != null))
                    {  
                        AudioItem trackItem = playlist.getItem(index);
                        if (trackItem != null)
                        {
                            cacheService.cancelDownload(trackItem.getUri());
                        }
                    }
                    break;
                    
                case 14:
                    playTrack(index);
                    break;
                    
                case 15:
                    playTrack(index);
                    break;
                    
                // Pause and stop act only when the row is the current track of the playlist the
                // service is running. The playlist is refreshed and play-on-load is turned off
                // first.
                case 16:
                    if ((audioService != null) && (playlist != null))
                    {
                        boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist())
                                            && playlist.isCurrentIndex(index);
                        if (isCurrent)
                        {
                            audioService.refreshPlaylist();
                            audioService.setPlayOnLoad(false);
                            startService(new Intent(audioService.getPauseAction(), null, this,
                                audioService.getClass()));
                        }
                    }
                    break;
                    
                case 17:
                    if ((audioService != null) && (playlist != null))
                    {
                        boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist())
                                            && playlist.isCurrentIndex(index);
                        if (isCurrent)
                        {
                            audioService.refreshPlaylist();
                            audioService.setPlayOnLoad(false);
                            startService(new Intent(audioService.getStopAction(), null, this,
                                audioService.getClass()));
                        }
                    }
                    break;
                    
                // Goes to the start. If the row is the one playing, the player is rewound and its
                // saved progress reset; for any other row only the saved progress is reset. The
                // list is redrawn only when something was done.
                case 18:
                    if ((audioService != null) && (playlist != null))
                    {
                        boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist())
                                            && playlist.isCurrentIndex(index);
                        boolean changed = false;
                        if (isCurrent)
                        {
                            audioService.refreshPlaylist();
                            audioService.setPlayOnLoad(false);
                            audioService.rewind();
                            if (cacheService != null)
                            {
                                cacheService.setProgress(playlist.getItemUri(index), 0);
                            }
                            changed = true;
                        }
                        else if (cacheService != null)
                        {
                            cacheService.setProgress(playlist.getItemUri(index), 0);
                            
                            changed = true;
                        }
                        
                        if (changed)
                        {
                          BaseAdapter adapter = (BaseAdapter) getListAdapter();
                          if (adapter != null)
                          {
                              adapter.notifyDataSetChanged();
                          }
                        }
                    }
                    break;
                    
                case 19:
                    if (playlist != null)
                    {  
                        AudioItem trackItem = playlist.getItem(index);
                        if (trackItem != null)
                        {
                            if (cacheService != null)
                            {
                                cacheService.deleteCache(trackItem.getUri());
                            }
                            else
                            {
                                Intent intent = new Intent("com.mivorio.dev410805.app377024.AudioCache.action.DELETE", null, 
                                    getApplicationContext(), AudioCacheService.class);
                                
                                intent.putExtra("com.mivorio.dev410805.app377024.extra.FROM_URI", trackItem.getUri());
                                startService(intent);
                            }
                        }
                    }
                    break;
                    
                default:
                    return super.onContextItemSelected(item);  
            }
            
            result = true;
        }
        else
        {
            result = super.onContextItemSelected(item);        
        }
        
        return result;
    }

    /**
     * Inflates the controls into the stub, wires the buttons, sets up the action bar and restores
     * saved fields. It then either waits for a manager load already in progress, starts a LOAD
     * request for the saved playlist file, or builds a non-expandable playlist directly and fills
     * the list.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
      setContentView(R.layout.audio_list);
        
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null)
        {
          stub.setLayoutResource(R.layout.radio_controls);
          // NO_ID makes the inflated controls keep the id from their own layout.
          stub.setInflatedId(View.NO_ID);
          // inflate replaces the stub in the layout with the controls; the returned root is used
          // only to reach the title view.
          View rootView = stub.inflate();
          if (rootView == null)
          {
            stub.setVisibility(View.GONE);
          }
          else
          {
            TextView title = (TextView) rootView.findViewById(R.id.track_title);
            if (title != null)
            {
              try
              {
                title.setTextColor(ColorParser.parseColor("#bebebe"));
              }
              catch (IllegalArgumentException e)
              {
                // Keep the default colour if the value cannot be parsed
              }
            }
          }
        }
        
        if (playButton == null)
        {
          playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
          playButton.setOnClickListener(this);
        }
        
        if (pauseButton == null)
        {
          pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
          pauseButton.setOnClickListener(this);
        }

        if (stopButton == null)
        {
          stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if (stopButton != null)
        {
          stopButton.setOnClickListener(this);
        }
        
        if (navigationIndex == -1)
        {
          navigationIndex = ActionBarHelper.getDefaultNavigationIndex(this);
        }
        
        ActionBar bar = getSupportActionBar();
        if (bar != null)
        {
          ActionBarHelper.setDisplayOptions(bar, false, 
                               buttonGridHelper.getBoolean(this, "button_grid"));

          ActionBarHelper.setupNavigation(this, bar, navigationIndex);
        }
        
        ListView listView = getListView();
        // Long-pressing a row then calls onCreateContextMenu.
        registerForContextMenu(listView);
        
        backgroundImage = (ImageView) findViewById(R.id.background_image);
        if (backgroundImage != null)
        {
          ImageHelper.setImageResource(backgroundImage, getResources(), R.drawable.radio68621_background_image);
        }
        
        View frosting = findViewById(R.id.background_frosting);
        if (frosting != null)
        {
          frosting.setBackgroundColor(0x7F333333);
        }
        
        // Set when a track info request was pending at save time. This makes the saved playlist
        // file be accepted whatever its age.
        boolean trackInfoPending = false;
        
        // Restores the track info strings, the status text and the menu flags. A saved pendingItem
        // means a track info request was interrupted.
        if (savedInstanceState != null)
        {
          showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO_KEY);
          lastBadHtml = savedInstanceState.getString(LAST_BAD_TEXT_KEY);
  
         pendingItem = savedInstanceState.getParcelable(PROGRESS_DIA_KEY);
         if (pendingItem != null)
         {
           trackInfoPending = true;
         }
           
           trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE_KEY);
           trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_KEY);
           trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_KEY);
           trackInfoYear= savedInstanceState.getString(TRACK_INFO_YEAR_KEY);
           trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_KEY);
           trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION_KEY);
           trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_KEY, 0);
            
            statusText = savedInstanceState.getString(STATUS_TEXT_KEY);
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }
          
            progressPending = savedInstanceState.getBoolean(PROGRESS_KEY);
            needRefreshAction = savedInstanceState.getBoolean(REFRESH_ACTION_KEY);
            playlistExpandable = savedInstanceState.getBoolean(EXPANDABLE_PLAYLIST_KEY);
        }
        
      // Only a fresh start is allowed to autoplay in updateList.
      firstListLoad = (savedInstanceState == null);
      
      // A load or expansion is already under way, for example across a recreation, so no new
      // request is sent and the manager's broadcast delivers the playlist. The flags are
      // recomputed only on a fresh start, since otherwise they came from the bundle.
      if (Radio68621_PlaylistManager.isLoading(this))
      {
        if (savedInstanceState == null)
        {
          needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Radio68621_track_types,
                                                                R.array.Radio68621_track_files);
        }
        
        if (Radio68621_PlaylistManager.isExpanding(this))
          {
          showProgressIndicator();
          }
      }
      else      
      {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio68621_track_types,
                                                              R.array.Radio68621_track_files);
          if (playlistExpandable)
          {
            // Accept a saved playlist up to one day old, or of any age while track info is pending
              needRefreshAction = true;
              // 24 × 60 × 60 × 1000 = 86400000 ms is one day; 0 is used while a track info request
              // is pending or showing.
              long maxAgeMillis = (!showingTrackInfo && !trackInfoPending) ? 86400000L : 0;
            
              Intent intent = new Intent("com.mivorio.dev410805.app377024.Radio68621.PlaylistManager.action.LOAD", null,
                  this, Radio68621_PlaylistManager.class);
              
              intent.putExtra("com.mivorio.dev410805.app377024.PlaylistManager.extra.FILENAME", "Radio68621_playlist.json");
              intent.putExtra("com.mivorio.dev410805.app377024.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
              startService(intent);              
          }
          else
          {
              // Not expandable, so just load
            playlist = new PlaylistExpander(this)
            .setAssetFolder("Radio68621/radio_playlist_377024_410805_68621")
            .setTracks(this,
              R.array.Radio68621_track_files,
              R.array.Radio68621_track_titles,
              R.array.Radio68621_track_descriptions,
              R.array.Radio68621_track_types)
            .setLoadMode(PlaylistLoadMode.AUTOMATIC)
            .setPlaylistMode(getPlaylistMode())
            .setRepeatMode(RepeatMode.OFF)
            .setOwner(getClass().getName())
            .build();
          
            // The non-expandable playlist was built synchronously above, so the list can be filled
            // right away without waiting for a broadcast.
            updateList(listView);
          }
      }
        
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        
        findViewById(R.id.contentLayout);
        
        LifecycleHooks.onRootViewCreated();
        AppInitializer.initialize(this);
        
      // getDefaultDisplay may return null, which leaves rotation at -1.
      Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
      if (display != null)
      {
        rotation = display.getRotation();
      }
    }
    
    /**
     * Each entry's item id is the raw list position, which onContextItemSelected adds the offset
     * to again. An invalid index adds no entries, and the track info entry appears only for a
     * non-null item. Group numbers must match those handled in onContextItemSelected.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
    {
        super.onCreateContextMenu(menu, v, menuInfo);
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
        
        // Apply the list offset
        int index = info.position + listOffset;
        
        if (playlist != null)
        {
            if (playlist.isValidIndex(index))
            {
            AudioItem item = playlist.getItem(index);
            
            if (item != null) 
            {
                menu.setHeaderTitle(item.getTitle());
                
                menu.add(6, info.position, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            
            if (ringtoneEnabled && hasTelephony())
            {
              menu.add(1, info.position, 0, R.string.audio_context_menu_ringtone);
          }
          
          if (notificationEnabled)
          {
              menu.add(2, info.position, 0, R.string.audio_context_menu_notification_sound);
          }
          
          if (alarmEnabled)
          {
            menu.add(3, info.position, 0, R.string.audio_context_menu_alarm_sound);
            }
            
            if (shareEnabled)
          {
            menu.add(4, info.position, 0, R.string.audio_context_menu_share);
          }        
            }
        }        
    }

    /**
     * Dialogs are built once per id and reused, so anything that changes per show belongs in
     * onPrepareDialog. The track info view is kept in trackInfoView so onPrepareDialog and
     * onSaveInstanceState can reach it.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;
        switch (id)
        {
            case Radio68621.DIALOG_ABOUT:
                dialog = DialogFactory.create(this);
                break;
                
            case Radio68621.DIALOG_TRACK_INFO:
            {
                final LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                
                dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogClickListener(this))
                    .setOnCancelListener(new PlaybackCancelListener(this))
                    .create();
                break;
            }
            
            case Radio68621.DIALOG_GETTING_TRACK_INFO:
            {
                ProgressDialog prog = new ProgressDialog(this);
                dialog = prog;
                prog.setMessage(getString(R.string.getting_track_info));
                prog.setIndeterminate(true);
                prog.setOnCancelListener(new LoadingCancelListener(this));
                break;
            }
            
            default:
                dialog = super.onCreateDialog(id);
        }
        
        return dialog;
    }

    /**
     * The share item is dropped unless shareMenuEnabled is set. The refresh item is kept only when
     * needRefreshAction is true, and a spinner requested earlier is applied now that the item
     * exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        
        MenuInflater menuInflater = getSupportMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);
        
        if (shareMenuEnabled)
        {
          MenuItem shareItem = menu.findItem(R.id.share);
          if (shareItem != null)
          {
              ShareActionProvider sp = (ShareActionProvider) shareItem.getActionProvider();
              if (sp != null)
              {
                  sp.setShareHistoryFileName("share_history.xml");
                  sp.setShareIntent(createShareIntent());
              }
          }
        }
        else
        {
          menu.removeItem(R.id.share);
        }
        
        menuInflater.inflate(R.menu.default_options_menu, menu);
        
        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            
            if (progressPending)
            {
                showProgressIndicator();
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
     * Cancels a running info task and drops the pending item so no result arrives for this
     * instance. The background image's drawables are cleared to release them along with the
     * activity.
     */
    @Override
    protected void onDestroy()
    {
      LifecycleHooks.onDestroy(this);
        super.onDestroy();
        
        if (loadTask != null)
        {
          loadTask.cancel(true);
          loadTask = null;
        }
        pendingItem = null;
        
      audioService = null; 
        
        if (backgroundImage != null)
        {
          backgroundImage.setImageDrawable(null);
          backgroundImage.setBackgroundDrawable(null);
            backgroundImage = null;
        }  
    }
    
    /**
     * Negative indexes, possible only with a negative offset, are ignored.
     */
    @Override
    protected void onListItemClick(ListView l, View v, int position, long id)  
    {
        int index = position + listOffset;
        if (index >= 0)
        {
            playTrack(index);
        }
        
        super.onListItemClick(l, v, position, id);
    }    
    
    /**
     * The shuffle items leave handled false, so after setting the mode they also pass through
     * ActionBarHelper and the superclass. The repeat items count as handled only when a playlist
     * exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;
        
        switch (item.getItemId())
        {
          case R.id.goto_current_track:
            if (playlist != null)
            {
              AudioService    service = audioService;
            }
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;
            
                case R.id.stop:
        if (audioService != null)
            {
            startService(new Intent(audioService.getStopAction(), null, this,
                audioService.getClass()));
            }
                    handled = true;
                    break;
                    
                case R.id.refresh:
          savePlaybackState();
          createPlaylist();
                    handled = true;
                    break;
                    
        case R.id.share:
                    startActivity(createShareIntent());
                    handled = true;
                    break;
                    
        case R.id.shuffle_mode_on:
          setPlaylistMode(PlaylistMode.SHUFFLE, null);
          break;
          
        case R.id.shuffle_mode_off:
          setPlaylistMode(PlaylistMode.SEQUENTIAL, null);
          break;
          
        case R.id.repeat_mode_off:
          if (playlist != null)
          {
           setRepeatMode(RepeatMode.OFF, null);
           handled = true;
          }
          break;
          
        case R.id.repeat_mode_single:
          if (playlist != null)
          {
           setRepeatMode(RepeatMode.ONE_TRACK, null);
           handled = true;
          }
          break;
          
        case R.id.repeat_mode_all:
          if (playlist != null)
          {
           setRepeatMode(RepeatMode.ALL_TRACKS, null);
           handled = true;
          }
          break;
          
        default:
          break;
        }
        
        if (!handled && ActionBarHelper.onOptionsItemSelected(this, item))
        {
          handled = true;
        }
        
        if (!handled)
        {
            handled = super.onOptionsItemSelected(item);
        }
        
        return handled;
    }

    /**
     * Saves the scroll position and player state on every pause, so updateList can restore them on
     * the next load.
     */
    @Override
    protected void onPause()
    {
      LifecycleHooks.onPause(this);
        super.onPause();
      savePlaybackState();
        
      retainingConfig = false;
    }

    /**
     * For the info dialog, each section of artist, album, year, stream and description shows its
     * heading, rule and text only when its string is non-empty, and the title falls back to
     * track_has_no_title. For the progress dialog it starts the fetch: streams use StreamInfoTask
     * unless their URL matches lastBadHtml, while assets and other files use FileInfoTask. Without
     * a pending item an error toast is posted instead.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        
      if (id == DIALOG_TRACK_INFO)
      {
        if (showingTrackInfo && (trackInfoView != null))
        {
          TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
          if (textView != null)
          {
            if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0))
              {
              textView.setText(trackInfoTitle);
            }
              else
              {
              textView.setText(getString(R.string.track_has_no_title));
              }
            }
            
          View heading = trackInfoView.findViewById(R.id.artist_heading);
          View line = trackInfoView.findViewById(R.id.artist_line);
          textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
          if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
              {
              if (heading != null)
              {
                heading.setVisibility(View.VISIBLE);
              }
              if (line != null)
              {
                line.setVisibility(View.VISIBLE);
              }
              if (textView != null)
              {
                  textView.setText(trackInfoArtist);
                textView.setVisibility(View.VISIBLE);
                }
              }
              else
              {
              if (heading != null)
                {
                heading.setVisibility(View.GONE);
                }
              if (line != null)
                {
                line.setVisibility(View.GONE);
                  }
              if (textView != null)
                    {
                textView.setVisibility(View.GONE);
                }
              }
            
          heading = trackInfoView.findViewById(R.id.album_heading);
          line = trackInfoView.findViewById(R.id.album_line);
          textView = (TextView) trackInfoView.findViewById(R.id.album_text);
          if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
              {
              if (heading != null)
              {
                heading.setVisibility(View.VISIBLE);
              }
              if (line != null)
              {
                line.setVisibility(View.VISIBLE);
              }
              if (textView != null)
              {
                textView.setText(trackInfoAlbum);
                textView.setVisibility(View.VISIBLE);
                }
              }
              else
              {
              if (heading != null)
                {
                heading.setVisibility(View.GONE);
                }
              if (line != null)
                {
                line.setVisibility(View.GONE);
                  }
              if (textView != null)
                {
                textView.setVisibility(View.GONE);
                }
              }
          
          heading = trackInfoView.findViewById(R.id.year_heading);
          line = trackInfoView.findViewById(R.id.year_line);
          textView = (TextView) trackInfoView.findViewById(R.id.year_text);
          if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
              {
              if (heading != null)
              {
                heading.setVisibility(View.VISIBLE);
              }
              if (line != null)
              {
                line.setVisibility(View.VISIBLE);
              }
              if (textView != null)
              {
                textView.setText(trackInfoYear);
                textView.setVisibility(View.VISIBLE);
                }
              }
              else
              {
              if (heading != null)
                {
                heading.setVisibility(View.GONE);
                }
              if (line != null)
                {
                line.setVisibility(View.GONE);
                  }
              if (textView != null)
                {
                textView.setVisibility(View.GONE);
                }
              }
        
          heading = trackInfoView.findViewById(R.id.shoutcast_heading);
          line = trackInfoView.findViewById(R.id.shoutcast_line);
          textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text); 
          if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
          {
            if (heading != null)
            {
              heading.setVisibility(View.VISIBLE);
            }
            if (line != null)
            {
              line.setVisibility(View.VISIBLE);
            }
            if (textView != null)
            {
              textView.setText(trackInfoShoutcast);
              textView.setVisibility(View.VISIBLE);
            }
          }
          else
          {
            if (heading != null)
            {
              heading.setVisibility(View.GONE);
            }
            if (line != null)
            {
              line.setVisibility(View.GONE);
            }
            if (textView != null)
            {
              textView.setVisibility(View.GONE);
              }
            }
            
          heading = trackInfoView.findViewById(R.id.description_heading);
          line = trackInfoView.findViewById(R.id.description_line);
          textView = (TextView) trackInfoView.findViewById(R.id.description_text); 
          if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
          {
            if (heading != null)
            {
              heading.setVisibility(View.VISIBLE);
            }
            if (line != null)
            {
              line.setVisibility(View.VISIBLE);
            }
            if (textView != null)
            {
              textView.setText(trackInfoDescription);
              textView.setVisibility(View.VISIBLE);
              
              final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
              if (scrollView != null)
            {  
                // Posted so the scroll runs after the new text has been laid out.
                scrollView.post(new ScrollToEndRunnable(this, scrollView));
                }
          }
          }
          else
          {
            if (heading != null)
            {
              heading.setVisibility(View.GONE);
              }
            if (line != null)
            {
              line.setVisibility(View.GONE);
            }
            if (textView != null)
            {
              textView.setVisibility(View.GONE);
            }
          }
        }
      }
      else if (id == DIALOG_GETTING_TRACK_INFO)
      {
        if (pendingItem != null)
        {
          final AudioItem item = pendingItem;
          if (item.getType().isStream())
          {
            if (isDifferentFromLast(item.getUri()))
            {
              pendingItem = item;
              
              final RadioStreamListener listener = new RadioStreamListener(this, item);
              
              StreamInfoTask task = new StreamInfoTask(listener);
              loadTask = task;
              
              task.execute(item.getUri());
            }
            else
            {
              // IcyMetadata.empty() leaves only the item's own title and description in the dialog.
              postTrackInfo(item, IcyMetadata.empty());
            }
          }
          else
          {                
            pendingItem = item;
            
            final Radio68621TrackInfoCallback callback = new Radio68621TrackInfoCallback(this,
                item);
            
            if (item.isAsset())
            {
              FileInfoTask task = new FileInfoTask(callback);
              loadTask = task;
              
              try
              {
                String path = item.getUri();
                String folder = (playlist != null) ? playlist.getFolder() : null;
                if ((folder != null) && !"".equals(folder))
                {
                  // A playlist folder is prefixed to the asset path, for example folder "a" and
                  // uri "b.mp3" open "a/b.mp3".
                  path = folder + "/" + path;
                }
                
                task.execute(getAssets().openFd(path));
              }
              catch (IOException e)
              {
                e.printStackTrace();
                
                // On failure the request state is cleared as postTrackInfo would, and
                // TrackInfoUpdater is posted to the UI thread.
                loadTask = null;
                pendingItem = null;
                
                if (handler != null)
                {
                  handler.post(new TrackInfoUpdater(this, item));
                }
              }
            }
            else
            {
              FileInfoTask task = new FileInfoTask(callback);
              loadTask = task;
              
              task.execute(item.getUri());
            }
          }          
        }
        else
        {
          if (handler != null)
          {
            handler.post(new ToastTrackInfoError(this));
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
        
        if (playlistExpandable)
        {
          LifecycleHooks.onRestart();
        }
    }

    /**
     * Only stores the list state here; onResume applies it after the list has been set up again.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
        
        listState = savedInstanceState.getParcelable("listState");
    }

    @Override
    protected void onResume()
    {
      super.onResume();      

      if (listState != null)
      {
        getListView().onRestoreInstanceState(listState);
        listState = null;
      }
      
      LifecycleHooks.onResume(this);
    }

    /**
     * Marks that the activity is being recreated for a configuration change; onPause clears the
     * flag.
     */
    @Override
    public Object onRetainNonConfigurationInstance()
    {
      retainingConfig = true;
      return super.onRetainNonConfigurationInstance();
    }

    /**
     * The scroll position is saved only while the info dialog is showing, and pendingItem only
     * when non-null, so onCreate sees null and no pending request otherwise.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        
        listState = getListView().onSaveInstanceState();
        outState.putParcelable("listState", listState);
        
        if (pendingItem != null)
        {
          outState.putParcelable(PROGRESS_DIA_KEY, pendingItem);
        }
        
      outState.putString(LAST_BAD_TEXT_KEY, lastBadHtml);
        
      outState.putBoolean(SHOWING_TRACK_INFO_KEY, showingTrackInfo);
      if (showingTrackInfo && (trackInfoView != null))
      {
        View scrollView = trackInfoView.findViewById(R.id.scrollview);
        if (scrollView != null)
        {
          trackInfoScrollY = scrollView.getScrollY();
          outState.putInt(TRACK_INFO_SCROLL_KEY, trackInfoScrollY);
        }    
      }
      outState.putString(TRACK_INFO_TITLE_KEY, trackInfoTitle);
      outState.putString(TRACK_INFO_ALBUM_KEY, trackInfoAlbum);
      outState.putString(TRACK_INFO_ARTIST_KEY, trackInfoArtist);
      outState.putString(TRACK_INFO_YEAR_KEY, trackInfoYear);
      outState.putString(TRACK_INFO_SHOUTCAST_KEY, trackInfoShoutcast);
      outState.putString(TRACK_INFO_DESCRIPTION_KEY, trackInfoDescription);
      
        outState.putBoolean(PROGRESS_KEY, progressPending);
        outState.putBoolean(REFRESH_ACTION_KEY, needRefreshAction);
        outState.putBoolean(EXPANDABLE_PLAYLIST_KEY, playlistExpandable);
        
        outState.putString(STATUS_TEXT_KEY, statusText);
    }

    /**
     * Binds to AudioService with its START action only when no bind is active or requested. The
     * receivers are registered only when null, so repeated starts do not register twice, and the
     * playback UI is refreshed last with whatever the service already reports.
     */
    @Override
    protected void onStart()
    {
      super.onStart();
    
      LifecycleHooks.onStart(this);
      
        ActionBarHelper.selectNavigationItem(getSupportActionBar(), navigationIndex);
        
        playerType = PodcastPreferences.getPlaybackType(this);
        
      if (!serviceBound && !bindRequested)
      {
            bindRequested = true;
            Intent intent = new Intent("com.mivorio.dev410805.app377024.audio.action.START", null, this,
                AudioService.class);
            
            intent.putExtra("com.mivorio.dev410805.app377024.extra.PLAYER_TYPE", 3);
            bindService(intent, playerConnection, BIND_AUTO_CREATE);
        }
        
      if (audioReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev410805.app377024.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev410805.app377024.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev410805.app377024.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev410805.app377024.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev410805.app377024.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            
            audioReceiver = new Radio68621AudioServiceReceiver(this);
            if (audioReceiver != null)
            {
                registerReceiver(audioReceiver, filter);
            }
        }
        
      if (ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev410805.app377024.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev410805.app377024.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            
            ringtoneReceiver = new Radio68621SetRingtoneReceiver(this);
            if (ringtoneReceiver != null)
            {
                registerReceiver(ringtoneReceiver, filter);
            }
        }
    
        if (playlistReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev410805.app377024.Radio68621.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev410805.app377024.Radio68621.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev410805.app377024.Radio68621.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev410805.app377024.Radio68621.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev410805.app377024.Radio68621.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            
            playlistReceiver = new Radio68621PlaylistManagerReceiver(this);
            if (playlistReceiver != null)
            {
                registerReceiver(playlistReceiver, filter);
            }
        }
        
        refreshPlaybackUi();
    }

    /**
     * Saves the playlist unless the manager is already saving, cancels the refresh task, unbinds
     * and unregisters all three receivers. The cached views are dropped so they are looked up
     * again after restart. hideProgressIndicator also clears progressPending, so a stopped
     * activity does not bring the spinner back.
     */
    @Override
    protected void onStop()
    {
      super.onStop();
      
      if (playlistExpandable)
      {
        if (!Radio68621_PlaylistManager.isSaving(this))
        {
          savePlaylist();
        }
      }
      
        if (fetchTask != null)
        {
          fetchTask.cancel(true);
          fetchTask = null;
        }        
        
        if (serviceBound || bindRequested)
        {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }
        
        if (audioReceiver != null)
        {
            unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
      if (ringtoneReceiver != null)
      {
          unregisterReceiver(ringtoneReceiver);
          ringtoneReceiver = null;
      }
    
        if (playlistReceiver != null)
        {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        
      trackTitleView = null;
      seekBar = null;
    
      hideProgressIndicator();
      LifecycleHooks.onStop(this);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }
    
    /**
     * Sets the refresh item's spinner when the item exists. Otherwise it records the request in
     * progressPending for onCreateOptionsMenu.
     */
    private void showProgressIndicator()
    {
      if (refreshMenuItem != null)
      {
          refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
          progressPending = false;
      }
      else
      {
        progressPending = true;
      }
    }
}

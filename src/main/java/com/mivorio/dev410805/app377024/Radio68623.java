/*
 * Shows a radio playlist as a list screen, binds to AudioService for playback, and turns taps and
 * menu picks into service intents. The playlist is built from resource arrays in onCreate when it
 * is not expandable. Otherwise Radio68623_PlaylistManager loads or expands it, and its broadcasts
 * hand it back through a receiver that calls syncServicePlaylist, refreshListAdapter and
 * updatePlaybackUi. onStart binds the service and registers three receivers, and onStop undoes
 * each of them. Shuffle and repeat modes are written to both the screen's playlist and the
 * service's playlist, and saved in shared preferences. Track info runs from context menu to
 * progress dialog 3, then a background task, then showTrackInfo, then dialog 2, and its fields are
 * kept in the instance bundle so a rotation does not lose them.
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
 * The screen's list rows map to playlist indices as listOffset plus the adapter position.
 * audioService is non-null only while the service connection has delivered it, so nearly every
 * action checks it first.
 */
public class Radio68623 extends SherlockListActivity implements View.OnClickListener {
    private static boolean firstRun = true;
    /**
     * Static, so every instance shares it; onCreate reads its "button_grid" flag to set the action
     * bar display options.
     */
    private static PreferenceHelper buttonGridHelper = new PreferenceHelper();
    private Radio68623PlaylistManagerReceiver playlistReceiver;
    private Radio68623CacheRefreshTask cacheRefreshTask;
    private View trackInfoView;
    /**
     * Scroll position of the track-info dialog. onSaveInstanceState captures it only while the
     * dialog is showing, and onCreate restores it, with 0 as the default.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched. Context menu group 6 sets it, onPrepareDialog(3) reads
     * it, and showTrackInfo clears it. It is saved as "GettingTrackInfo" so that a fetch cut short
     * by recreation still counts as restoring track info in onCreate.
     */
    AudioItem pendingInfoItem;
    /**
     * Cancelled in onDestroy so a finished fetch does not report to a dead activity.
     */
    TrackInfoLoadTask pendingInfoTask;
    /**
     * The stream URI last fetched for info. onPrepareDialog(3) skips a new network fetch when the
     * item's URI equals it. Declared volatile, so a write made on another thread is seen by reads
     * on the UI thread.
     */
    volatile String lastHtml;
    /**
     * True when the playlist goes through the playlist manager service rather than being built in
     * place. It decides whether onStop saves, whether onRestart calls its hook, and it survives
     * recreation in the bundle.
     */
    private boolean playlistExpandable;
    /**
     * Set only when onCreate had no saved bundle. The first refreshListAdapter that has both a
     * playlist and a bound service consumes it, so the autoplay check runs at most once per fresh
     * start.
     */
    boolean initialLoad;
    private boolean retainingInstance;
    /**
     * List scroll state carried from onRestoreInstanceState to onResume, then dropped so it is
     * applied only once.
     */
    private Parcelable listState;
    private MenuItem refreshMenuItem;
    /**
     * Records a request to show the refresh spinner made before the refresh menu item existed.
     * onCreateOptionsMenu honours it once the item is inflated.
     */
    private boolean showProgressWhenReady;
    /**
     * Keeps the refresh item in the options menu. It is set only for expandable playlists.
     */
    private boolean needRefreshAction;
    boolean showingTrackInfo;
    /**
     * Added to list positions to turn them into playlist indices, in clicks and in both
     * context-menu callbacks.
     */
    private int listOffset;
    Playlist playlist;
    PendingLoader pendingTask;
    SeekBar seekBar;
    TextView timeText;
    private TextView titleText;
    private ImageView backgroundImage;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    String statusText;
    AudioService audioService;
    private Radio68623AudioServiceReceiver audioServiceReceiver;
    boolean cacheBindingActive;
    AudioCacheService audioCacheService;
    private Radio68623SetRingtoneReceiver ringtoneReceiver;
    /**
     * -1 means no navigation entry has been chosen yet; onCreate replaces it with the helper's
     * default.
     */
    int navigationIndex = -1;
    private PlaybackType playbackType = PlaybackType.STREAM;
    private Toast toast = null;
    boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * These menu flags are checked both when the context menu is built and when an entry is
     * handled. An entry from a menu built under other settings therefore does nothing.
     */
    private boolean ringtoneMenuEnabled = false;
    private boolean notificationMenuEnabled = false;
    private boolean alarmMenuEnabled = false;
    private boolean shareMenuEnabled = true;
    private boolean shareEnabled = false;
    boolean showTimeOnBlink = false;
    private final Handler uiHandler = new Handler();
    /**
     * The display rotation captured at the end of onCreate.
     */
    private int displayRotation = -1;
    private ServiceConnection audioConnection = new Radio68623AudioConnection(this);
    private ServiceConnection cacheConnection = new Radio68623CacheConnection(this);
    /**
     * Drives the blinking time text used while playback is paused; startProgressBlink and
     * stopProgressBlink wrap it.
     */
    ProgressTicker ticker = new ProgressTicker(new TickListener(this));
    /**
     * Posted from updatePlaybackUi with a one-second delay while the service is playing.
     */
    Runnable positionUpdater = new PositionRunnable(this);

    /**
     * True only when the service is bound, this screen has a playlist, and the service's playlist
     * counts as the same playlist. Prev/next routing and the pause button depend on it.
     */
    final boolean isServiceOnThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Maps a RingtoneManager type to its label. Any other value throws IllegalArgumentException,
     * so callers must pass only TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM, as setAsRingtone's
     * callers do.
     */
    private String getRingtoneTypeName(int type) {
        String name;
        switch (type) {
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
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return name;
    }

    /**
     * A null URL returns false, so onPrepareDialog treats such a stream as already fetched and
     * shows empty metadata instead of starting a task.
     */
    boolean isDifferentFromLastHtml(String url) {
        return url != null && !url.equals(lastHtml);
    }

    /**
     * A missing TelephonyManager counts as having phone service. Only PHONE_TYPE_NONE returns
     * false, which hides or refuses the ringtone option on devices without telephony.
     */
    private boolean hasPhoneService() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Sets the mode on this screen's playlist and, separately, on whatever playlist the service
     * holds, even when that is a different playlist. The mode is then saved by enum name so later
     * builds can read it. A null or empty message shows no toast, which is how the options menu
     * changes the mode silently.
     */
    private void setShuffleMode(PlaylistMode mode, String message) {
        if (playlist != null) {
            playlist.setPlaylistMode(mode);
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.setPlaylistMode(mode);
        }
        // The preferences file is named after AudioActivity rather than this class, so the saved
        // mode lives in that shared file.
        SharedPreferences sharedPreferences = getSharedPreferences("com.mivorio.dev410805.app377024.AudioActivity", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Looks up the time view lazily, because onStop does not keep it and layouts without
     * R.id.time_current make this a no-op.
     */
    void setTimeText(String text) {
        if (timeText == null) {
            timeText = (TextView) findViewById(R.id.time_current);
        }
        if (timeText != null) {
            timeText.setText(text);
        }
    }

    /**
     * Builds "Title (album, artist, year)" with only the non-empty parts, comma-joined. For
     * example, an empty album, artist "Band" and year "1999" give "Song (Band, 1999)". A shareable
     * URI is added after a space. With no title the URI alone is used, and a null item gives an
     * empty string. The result is always passed through the listening_to format, so callers never
     * get the bare text.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String text;
        if (audioItem != null) {
            text = audioItem.getTitle();
            if (text != null && text.length() > 0) {
                String album = audioItem.getAlbum();
                String artist = audioItem.getArtist();
                String year = audioItem.getYear();
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    String details = text + " (";
                    if (hasAlbum) {
                        details = details + album;
                        if (hasArtist) {
                            details = details + ", " + artist;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasArtist) {
                        details = details + artist;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasYear) {
                        details = details + year;
                    }
                    text = details + ")";
                }
                if (audioItem.hasShareableUri()) {
                    if (text.length() > 0) {
                        text = text + " ";
                    }
                    text = text + audioItem.getUri();
                }
            } else {
                String url = audioItem.getUri();
                if (url != null && url.length() > 0) {
                    text = audioItem.getUri();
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
     * The service is updated before the playlist, and both are optional, so the mode is still
     * saved by name under REPEAT_MODE when neither exists yet.
     */
    private void setRepeatMode(RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.setRepeatMode(repeatMode);
        }
        SharedPreferences sharedPreferences = getSharedPreferences("com.mivorio.dev410805.app377024.AudioActivity", Context.MODE_PRIVATE);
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
     * Clearing showProgressWhenReady as well stops a later onCreateOptionsMenu from putting the
     * spinner back.
     */
    final void hideProgress() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(null);
        }
        showProgressWhenReady = false;
    }

    /**
     * Creates the adapter on first use and afterwards only swaps the playlist into it, so the list
     * keeps its adapter across reloads. It then restores the scroll position that
     * savePlaybackState wrote to this activity's preferences.
     */
    void refreshListAdapter(ListView listView) {
        if (listView != null) {
            if (getListAdapter() == null) {
                setListAdapter(new PlaylistAdapter(this, playlist, R.layout.audio_list_row_radio68623));
            } else {
                PlaylistAdapter playlistAdapter = (PlaylistAdapter) getListAdapter();
                if (playlistAdapter != null) {
                    playlistAdapter.setPlaylist(playlist);
                }
            }
            SharedPreferences sharedPreferences = getPreferences(MODE_PRIVATE);
            if (sharedPreferences != null) {
                int index = sharedPreferences.getInt("listIndex", 0);
                int top = sharedPreferences.getInt("listTop", 0);
                getListView().setSelectionFromTop(index, top);
            }
            // Java's && binds tighter than ||, so playback of track 0 starts when autoplay is
            // forced, or when autoplay is enabled and the service holds a different playlist. For
            // example, autoplay enabled with the service already on this playlist does not restart
            // it.
            if (initialLoad && playlist != null && audioService != null) {
                boolean matches = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isAutoPlayForced() || audioService.isAutoPlayEnabled() && !matches) {
                    playTrack(0);
                }
                // Cleared only inside this branch, so if the service was not bound yet the
                // autoplay check waits for a later call.
                initialLoad = false;
            }
        }
    }

    /**
     * IcyMetadata.empty() is a sentinel compared by identity. The stream block is five lines:
     * status, current/unique listeners, peak, max and bitrate. Artist, album and year are blanked
     * so onPrepareDialog hides those rows.
     */
    void fillTrackInfo(AudioItem item, IcyMetadata metadata) {
        if (metadata != null && metadata != IcyMetadata.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            // A song title from the stream is put under the item title after a blank line, for
            // example "Station", an empty line, then "Song".
            if (metadata.getSongTitle().length() > 0) {
                trackInfoTitle = item.getTitle() + lineSeparator + lineSeparator + metadata.getSongTitle();
            } else {
                trackInfoTitle = item.getTitle();
            }
            // Any non-zero stream status is shown as online.
            trackInfoShoutcast = new StringBuilder()
                    .append(metadata.getStreamStatus() != 0
                    ? getString(R.string.metadata_status_online)
                    : getString(R.string.metadata_status_offline))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                    Integer.valueOf(metadata.getCurrentListeners()), Integer.valueOf(metadata.getUniqueListeners())))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners,
                    Integer.valueOf(metadata.getPeakListeners()))).append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners,
                    Integer.valueOf(metadata.getMaxListeners()))).append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate,
                    Integer.valueOf(metadata.getBitrate()))).toString();
        } else {
            trackInfoTitle = item.getTitle();
            trackInfoShoutcast = "";
        }
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        // The description always comes from the item, whether or not metadata was loaded.
        trackInfoDescription = item.getDescription();
    }

    /**
     * Returns false when the cache service is not bound or the URL is empty; otherwise it checks
     * only that the cached file exists on disk.
     */
    boolean isCached(String url) {
        return audioCacheService != null && url != null && url.length() > 0
                && new File(audioCacheService.getPath(url)).exists();
    }

    /**
     * Hands a freshly loaded playlist to the service while keeping the service's place in it. If
     * the service holds no playlist, the new one is installed as it is. Otherwise the current
     * index and player state are carried over before setPlaylist and refreshPlaylist.
     */
    void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist currentPlaylist = audioService.getPlaylist();
            if (currentPlaylist != null) {
                // If the service's playlist neither is this screen's playlist nor matches
                // the new one, the method returns without replacing the service's playlist.
                if (!currentPlaylist.equals(playlist)) {
                    if (!currentPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The old index is reused only while the service's current item still sits at
                    // that index. Otherwise the item is searched for in the new playlist, first by
                    // item and then by URI. For example, an item that was at 4 and is now at 7
                    // moves the cursor to 7.
                    int index = currentPlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.isSame(currentPlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.getUri());
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index that was not found, -1, fails isValidIndex, so the new playlist's
                    // own cursor is left as it is.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The state is copied even when the index search is skipped because the service
                // already holds this screen's playlist.
                newPlaylist.setPlayerState(audioService.getState());
            }
            audioService.setPlaylist(newPlaylist);
            audioService.refreshPlaylist();
        }
    }

    /**
     * Needs the time view. Without it the blinking is not stopped at all.
     */
    void stopProgressBlink() {
        if (ticker != null && timeText != null) {
            ticker.stopBlinking();
            timeText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Resets both the seek bar and the time text to zero. The seek bar is looked up again here
     * because onStop clears the reference.
     */
    void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    void startProgressBlink() {
        if (ticker != null) {
            ticker.startBlinking();
        }
    }

    /**
     * Saves the list position and the playlist's player state and cursor each time the screen is
     * paused.
     */
    @Override
    protected void onPause() {
        LifecycleHooks.onPause(this);
        super.onPause();
        savePlaybackState();
        retainingInstance = false;
    }

    /**
     * Picks the navigation entry and the playback type, then binds and registers only what is not
     * already in place. onStop reverses each of these steps.
     */
    @Override
    protected void onStart() {
        super.onStart();
        LifecycleHooks.onStart(this);
        ActionBarHelper.selectNavigationItem(getSupportActionBar(), navigationIndex);
        playbackType = PodcastPreferences.getPlaybackType(this);
        // serviceBinding marks a bind in progress so a second onStart does not bind twice, and so
        // onStop can unbind a connection that has not finished yet.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev410805.app377024.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.mivorio.dev410805.app377024.extra.PLAYER_TYPE", 3);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is created only when its field is null, and onStop nulls each one after
        // unregistering, so registration and unregistration stay paired.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev410805.app377024.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev410805.app377024.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev410805.app377024.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev410805.app377024.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev410805.app377024.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            audioServiceReceiver = new Radio68623AudioServiceReceiver(this);
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev410805.app377024.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev410805.app377024.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            ringtoneReceiver = new Radio68623SetRingtoneReceiver(this);
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev410805.app377024.Radio68623.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev410805.app377024.Radio68623.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev410805.app377024.Radio68623.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev410805.app377024.Radio68623.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev410805.app377024.Radio68623.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            playlistReceiver = new Radio68623PlaylistManagerReceiver(this);
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }
        // Does nothing until the service connection has set audioService and that service holds
        // this playlist.
        updatePlaybackUi();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            LifecycleHooks.onRestart();
        }
    }

    /**
     * The list state is only stored here. onResume applies it after the list has been set up.
     */
    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
        listState = bundle.getParcelable("listState");
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (listState != null) {
            getListView().onRestoreInstanceState(listState);
            listState = null;
        }
        LifecycleHooks.onResume(this);
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainNonConfigurationInstance();
    }

    @Override
    protected void onUserLeaveHint() {
        // Intentionally left empty.
    }

    /**
     * Checks run in this order: external storage mounted, playlist present, valid index, not a
     * live stream, and not a ringtone on a device without phone service. Each failure shows its
     * own toast. Only when all pass does SetRingtoneService get the item, its folder and the type,
     * and its result comes back as a broadcast to ringtoneReceiver.
     */
    private void setAsRingtone(int index, int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.getType().isStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG)
                                .show();
                    } else if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev410805.app377024.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev410805.app377024.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
                        intent.putExtra("com.mivorio.dev410805.app377024.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG)
                    .show();
        }
    }

    /**
     * Clears the pending fetch first, so a later onSaveInstanceState no longer records it. The
     * dialog update itself runs from the UI handler's queue.
     */
    void showTrackInfo(AudioItem audioItem, IcyMetadata loadResult) {
        pendingInfoTask = null;
        pendingInfoItem = null;
        if (uiHandler != null) {
            uiHandler.post(new Radio68623ApplyTrackInfoRunnable(this, audioItem, loadResult));
        }
    }

    /**
     * Moves the playlist cursor even when playback cannot start. The service call needs a bound
     * service and a non-null adapter item at that index. The service gets this playlist with
     * play-on-load off and is told to play the index explicitly.
     */
    void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        if (getListAdapter().getItem(index) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.refreshPlaylist();
            audioService.setPlayOnLoad(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev410805.app377024.extra.TRACK_INDEX", index);
            startService(intent);
            // Nulling the title view makes the next updatePlaybackUi look it up again and write
            // the new now-playing text, which it skips while the reference is set.
            titleText = null;
            // If the service is not bound, binding with the same intent makes the connection
            // callback finish the UI update; otherwise the UI is refreshed here.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * Reuses a single Toast so quick successive messages replace each other instead of queueing.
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
     * Saves list scroll, the track-info dialog's text and scroll, the pending fetch, the spinner
     * and refresh flags, and the status text. onCreate reads them back under the same keys.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        listState = getListView().onSaveInstanceState();
        bundle.putParcelable("listState", listState);
        if (pendingInfoItem != null) {
            bundle.putParcelable("GettingTrackInfo", pendingInfoItem);
        }
        bundle.putString("LastBad7Html", lastHtml);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read only while the dialog is showing and its view exists;
        // otherwise the field keeps its last value.
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", showProgressWhenReady);
        bundle.putBoolean("NeedRefreshAction", needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        bundle.putString("StatusText", statusText);
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding it. It also
     * cancels the cache refresh task, unbinds, and unregisters everything registered in onStart.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable && !Radio68623_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheRefreshTask != null) {
            cacheRefreshTask.cancel(true);
            cacheRefreshTask = null;
        }
        // Unbinds when a bind is still pending too, because bindService was already called for it.
        if (serviceBound || serviceBinding) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // View references are dropped and looked up again when next needed.
        titleText = null;
        seekBar = null;
        hideProgress();
        LifecycleHooks.onStop(this);
    }

    /**
     * The shuffle items leave handled false, so they also reach
     * ActionBarHelper and super. Repeat items are only handled once a playlist is loaded.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled;
        switch (menuItem.getItemId()) {
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            case R.id.refresh:
                // Saves the list position before the playlist is replaced by expansion.
                savePlaybackState();
                expandPlaylist();
                handled = true;
                break;
            case R.id.share:
                startActivity(createShareIntent());
                handled = true;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(PlaylistMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(PlaylistMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            // Only shows a toast that there is no current track; the list is not scrolled.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        if (handled) return true;
        if (ActionBarHelper.onOptionsItemSelected(this, menuItem)) return true;
        if (super.onOptionsItemSelected(menuItem)) return true;
        return false;
    }

    /**
     * The share item either gets an action provider loaded with the current share intent or is
     * removed. The refresh item is kept only when needRefreshAction is set. A spinner requested
     * earlier by showProgress is applied here, because refreshMenuItem exists only after this
     * inflation.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getSupportMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);
        if (shareEnabled) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                ShareActionProvider shareActionProvider = (ShareActionProvider) menuItem.getActionProvider();
                if (shareActionProvider != null) {
                    shareActionProvider.setShareHistoryFileName("share_history.xml");
                    shareActionProvider.setShareIntent(createShareIntent());
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        menuInflater.inflate(R.menu.default_options_menu, menu);
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (showProgressWhenReady) {
                showProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onBackPressed() {
        LifecycleHooks.onBackPressed(this);
        super.onBackPressed();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Inflates the radio controls, wires the buttons, restores saved state, and then gets the
     * playlist in one of three ways: it asks the manager to load the saved file, builds it
     * directly from resource arrays, or, while the manager is already busy, waits for its
     * broadcast.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.audio_list);
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.radio_controls);
            // NO_ID keeps the id the inflated layout root already has, rather than giving it the
            // stub's id.
            viewStub.setInflatedId(View.NO_ID);
            View controls = viewStub.inflate();
            if (controls == null) {
                viewStub.setVisibility(View.GONE);
            } else {
                TextView trackTitle = (TextView) controls.findViewById(R.id.track_title);
                if (trackTitle != null) {
                    try {
                        // A colour that does not parse is ignored, and the title keeps the
                        // layout's colour.
                        trackTitle.setTextColor(ColorParser.parseColor("#bebebe"));
                    } catch (IllegalArgumentException e) {}
                }
            }
        }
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
        if (navigationIndex == -1) {
            navigationIndex = ActionBarHelper.getDefaultNavigationIndex(this);
        }
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            ActionBarHelper.setDisplayOptions(actionBar, false, buttonGridHelper.getBoolean(this, "button_grid"));
            ActionBarHelper.setupNavigation(this, actionBar, navigationIndex);
        }
        ListView listView = getListView();
        registerForContextMenu(listView);
        backgroundImage = (ImageView) findViewById(R.id.background_image);
        if (backgroundImage != null) {
            ImageHelper.setImageResource(backgroundImage, getResources(), R.drawable.radio68623_background_image);
        }
        View frosting = findViewById(R.id.background_frosting);
        if (frosting != null) {
            frosting.setBackgroundColor(0x7F333333);
        }
        boolean restoringTrackInfo;
        if (bundle != null) {
            boolean wasShowingTrackInfo = showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            lastHtml = bundle.getString("LastBad7Html");
            pendingInfoItem = bundle.getParcelable("GettingTrackInfo");
            // Track info counts as being restored if a fetch was in flight or the dialog was open;
            // this later sets the load's maximum age to zero.
            restoringTrackInfo = pendingInfoItem != null || wasShowingTrackInfo;
            trackInfoTitle = bundle.getString("TrackInfoTitle");
            trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            trackInfoArtist = bundle.getString("TrackInfoArtist");
            trackInfoYear = bundle.getString("TrackInfoYear");
            trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            trackInfoDescription = bundle.getString("TrackInfoDescription");
            trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            statusText = bundle.getString("StatusText");
            if (statusText != null) {
                setTitleText(statusText);
            }
            showProgressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }
        // Only a fresh start, with no bundle, allows the one-time autoplay check in
        // refreshListAdapter.
        initialLoad = bundle == null;
        // When the manager is idle, an expandable playlist is requested from it as a saved JSON
        // file and arrives later through playlistReceiver. A non-expandable one is built right
        // here and attached to the list.
        if (!Radio68623_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio68623_track_types, R.array.Radio68623_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Reuse a cached playlist for up to a day unless track info is being restored.
                long maxAge = !showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L;
                Intent intent = new Intent("com.mivorio.dev410805.app377024.Radio68623.PlaylistManager.action.LOAD",
                        null, this, Radio68623_PlaylistManager.class);
                intent.putExtra("com.mivorio.dev410805.app377024.PlaylistManager.extra.FILENAME",
                        "Radio68623_playlist.json");
                intent.putExtra("com.mivorio.dev410805.app377024.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
                startService(intent);
            } else {
                playlist = new PlaylistExpander(this).setAssetFolder("Radio68623/radio_playlist_377024_410805_68623")
                        .setTracks(this, R.array.Radio68623_track_files, R.array.Radio68623_track_titles,
                        R.array.Radio68623_track_descriptions, R.array.Radio68623_track_types)
                        .setLoadMode(PlaylistLoadMode.AUTOMATIC).setPlaylistMode(getShuffleMode())
                        .setRepeatMode(RepeatMode.OFF).setOwner(getClass().getName()).build();
                refreshListAdapter(listView);
            }
        } else {
            // While the manager is busy, a restored activity keeps its flags from the bundle, and
            // only a fresh start works them out again. No playlist is built here; the manager's
            // broadcast supplies it.
            if (bundle == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Radio68623_track_types,
                        R.array.Radio68623_track_files);
            }
            if (Radio68623_PlaylistManager.isExpanding(this)) {
                showProgress();
            }
        }
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        findViewById(R.id.contentLayout);
        LifecycleHooks.onRootViewCreated();
        AppInitializer.initialize(this);
        Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            displayRotation = defaultDisplay.getRotation();
        }
    }

    /**
     * Cancels any track-info fetch and releases the background image's drawables so the destroyed
     * activity's bitmaps are not kept alive.
     */
    @Override
    protected void onDestroy() {
        LifecycleHooks.onDestroy(this);
        super.onDestroy();
        if (pendingInfoTask != null) {
            pendingInfoTask.cancel(true);
            pendingInfoTask = null;
        }
        pendingInfoItem = null;
        audioService = null;
        if (backgroundImage != null) {
            backgroundImage.setImageDrawable(null);
            backgroundImage.setBackgroundDrawable(null);
            backgroundImage = null;
        }
    }

    /**
     * Play sends the playlist's current index, or 0 when there is no playlist. Prev/next go to the
     * service only when it is on this playlist; otherwise they move this playlist's cursor and
     * redraw the list without playing.
     */
    @Override
    public void onClick(View view) {
        if (view == null) return;
        int id = view.getId();
        if (id == R.id.play) {
            if (audioService == null) return;
            audioService.setPlaylist(playlist);
            audioService.refreshPlaylist();
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev410805.app377024.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
            intent.putExtra("com.mivorio.dev410805.app377024.extra.PLAYER_TYPE", 3);
            startService(intent);
            return;
        }
        if (id == R.id.pause) {
            if (audioService == null) return;
            startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            return;
        }
        if (id == R.id.stop) {
            if (audioService == null) return;
            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            return;
        }
        if (id == R.id.prev) {
            if (isServiceOnThisPlaylist()) {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                return;
            }
            if (playlist != null) {
                playlist.previous();
                BaseAdapter adapter = (BaseAdapter) getListAdapter();
                if (adapter == null) return;
                adapter.notifyDataSetChanged();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        if (id == R.id.next) {
            if (isServiceOnThisPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                return;
            }
            if (playlist == null) {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return;
            }
            playlist.next(AdvanceReason.MANUAL);
            BaseAdapter adapter = (BaseAdapter) getListAdapter();
            if (adapter == null) return;
            adapter.notifyDataSetChanged();
            return;
        }
        if (id == R.id.indicator_shuffle_box) {
            if (getShuffleMode() == PlaylistMode.SEQUENTIAL) {
                setShuffleMode(PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                return;
            }
            setShuffleMode(PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            return;
        }
        if (id != R.id.indicator_repeat_box) return;
        // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then OFF, starting from the
        // playlist's mode, or from OFF when there is no playlist, and a toast names each new mode.
        RepeatMode repeatMode = playlist != null ? playlist.getRepeatMode() : RepeatMode.OFF;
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

    /**
     * Id 2 is the track-info dialog and id 3 is the fetch progress dialog. The track-info view is
     * kept in a field because onPrepareDialog fills it each time the dialog is shown.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 0:
                dialog = DialogFactory.create(this);
                break;
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView).setPositiveButton(android.R.string.ok, new TrackInfoOkListener(this))
                        .setOnCancelListener(new TrackInfoCancelListener(this)).create();
                break;
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new ProgressCancelListener(this));
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Negative indices are ignored. The click still goes to super either way.
     */
    @Override
    protected void onListItemClick(ListView listView, View view, int position, long id) {
        int index = listOffset + position;
        if (index >= 0) {
            playTrack(index);
        }
        super.onListItemClick(listView, view, position, id);
    }

    /**
     * Each entry's group id selects the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4
     * share), and its item id carries the adapter position so onContextItemSelected can add
     * listOffset back.
     */
    @Override
    public void onCreateContextMenu(ContextMenu contextMenu, View view, ContextMenu.ContextMenuInfo contextMenuInfo) {
        super.onCreateContextMenu(contextMenu, view, contextMenuInfo);
        AdapterView.AdapterContextMenuInfo adapterContextMenuInfo = (AdapterView.AdapterContextMenuInfo) contextMenuInfo;
        int index = adapterContextMenuInfo.position + listOffset;
        if (playlist == null) return;
        if (!playlist.isValidIndex(index)) return;
        AudioItem audioItem = playlist.getItem(index);
        if (audioItem != null) {
            contextMenu.setHeaderTitle(audioItem.getTitle());
            contextMenu.add(6, adapterContextMenuInfo.position, 0, R.string.audio_context_menu_track_info);
        } else {
            contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if (ringtoneMenuEnabled && hasPhoneService()) {
            contextMenu.add(1, adapterContextMenuInfo.position, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationMenuEnabled) {
            contextMenu.add(2, adapterContextMenuInfo.position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmMenuEnabled) {
            contextMenu.add(3, adapterContextMenuInfo.position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (!shareMenuEnabled) return;
        contextMenu.add(4, adapterContextMenuInfo.position, 0, R.string.audio_context_menu_share);
    }

    /**
     * Turns the item id back into a playlist index and dispatches on the group id. Groups it does
     * not know go to super without being marked handled, and an item id of -1 skips the dispatch
     * entirely.
     */
    @Override
    public boolean onContextItemSelected(android.view.MenuItem menuItem) {
        int itemId = menuItem.getItemId();
        boolean handled;
        if (itemId != -1) {
            int index = listOffset + itemId;
            switch (menuItem.getGroupId()) {
                case 1:
                    if (ringtoneMenuEnabled) {
                        setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    }
                    break;
                case 2:
                    if (notificationMenuEnabled) {
                        setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    }
                    break;
                case 3:
                    if (alarmMenuEnabled) {
                        setAsRingtone(index, RingtoneManager.TYPE_ALARM);
                    }
                    break;
                case 4:
                    if (shareMenuEnabled) {
                        Intent intent;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(index);
                            if (audioItem != null) {
                                String text = buildNowPlayingText(audioItem);
                                String shareText = text.length() == 0
                                        ? getString(R.string.listening_to, ActionBarHelper.getAppTitle(this, navigationIndex))
                                        : text;
                                intent = new Intent("android.intent.action.SEND");
                                intent.setType("text/plain");
                                intent.putExtra("android.intent.extra.TEXT", shareText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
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
                // Only records the item and opens progress dialog 3; onPrepareDialog(3) starts the
                // actual fetch.
                case 6:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            audioItem.getType().isStream();
                            pendingInfoItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;
                // Groups 11 and 12 download a cacheable non-stream item, with autoplay on and off
                // respectively. They use the bound cache service directly when available, or else
                // send it a DOWNLOAD intent.
                case 11:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.getType().isStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(audioItem.getUri(), false, true);
                                break;
                            }
                            Intent intent = new Intent("com.mivorio.dev410805.app377024.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev410805.app377024.extra.FROM_URI", audioItem.getUri());
                            intent.putExtra("com.mivorio.dev410805.app377024.extra.AUTOPLAY", true);
                            startService(intent);
                        }
                    }
                    break;
                case 12:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.getType().isStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(audioItem.getUri(), false, false);
                                break;
                            }
                            Intent intent = new Intent("com.mivorio.dev410805.app377024.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev410805.app377024.extra.FROM_URI", audioItem.getUri());
                            intent.putExtra("com.mivorio.dev410805.app377024.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                    break;
                case 13:
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.getUri());
                        }
                    }
                    break;
                case 14:
                    playTrack(index);
                    break;
                case 15:
                    playTrack(index);
                    break;
                // Pause and stop act only when the chosen row is the current track of the playlist
                // the service is playing.
                case 16:
                    if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.refreshPlaylist();
                        audioService.setPlayOnLoad(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;
                case 17:
                    if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.refreshPlaylist();
                        audioService.setPlayOnLoad(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;
                // Resets the item's saved cache progress to 0. If the row is the service's current
                // track on this playlist it also rewinds the player. The list is redrawn only when
                // one of these happened.
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean changed;
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            audioService.refreshPlaylist();
                            audioService.setPlayOnLoad(false);
                            audioService.rewind();
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getItemUri(index), 0);
                            }
                            changed = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getItemUri(index), 0);
                            changed = true;
                        } else {
                            changed = false;
                        }
                        if (changed) {
                            BaseAdapter adapter = (BaseAdapter) getListAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Deletes the item's cached file, directly through the bound service or otherwise
                // with a DELETE intent.
                case 19:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCache(audioItem.getUri());
                                break;
                            }
                            Intent intent = new Intent("com.mivorio.dev410805.app377024.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev410805.app377024.extra.FROM_URI", audioItem.getUri());
                            startService(intent);
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(menuItem);
            }
            handled = true;
        } else {
            handled = super.onContextItemSelected(menuItem);
        }
        return handled;
    }

    /**
     * For dialog 2, each section shows its heading, divider and text only when its field is
     * non-empty. For dialog 3, it starts the right fetch for pendingInfoItem, or posts a failure
     * runnable when there is none.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleView.setText(trackInfoTitle);
                    } else {
                        titleView.setText(getString(R.string.track_has_no_title));
                    }
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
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
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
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
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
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
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The scroll view is handed a posted runnable only when a description is
                        // shown.
                        ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new ScrollToBottomRunnable(this, scrollView));
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            AudioItem item = pendingInfoItem;
            if (item != null) {
                if (item.getType().isStream()) {
                    // A stream is fetched only when its URI differs from lastHtml. A repeat URI
                    // shows the empty sentinel at once, so fillTrackInfo gives no stream block.
                    if (isDifferentFromLastHtml(item.getUri())) {
                        pendingInfoItem = item;
                        TrackLoadListener streamCallback = new TrackLoadListener(this, item);
                        StreamInfoTask streamTask = new StreamInfoTask(streamCallback);
                        pendingInfoTask = streamTask;
                        streamTask.execute(new String[]{item.getUri()});
                    } else {
                        showTrackInfo(item, IcyMetadata.empty());
                    }
                } else {
                    pendingInfoItem = item;
                    TrackInfoReadyListener fileCallback = new TrackInfoReadyListener(this, item);
                    if (item.isAsset()) {
                        FileInfoTask assetTask = new FileInfoTask(fileCallback);
                        pendingInfoTask = assetTask;
                        try {
                            String url = item.getUri();
                            String folder = playlist.getFolder();
                            // An asset path is the playlist folder plus "/" plus the item URI. For
                            // example, folder "Radio68623/x" and URI "a.mp3" give
                            // "Radio68623/x/a.mp3". A null or empty folder uses the URI alone.
                            String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                            // AssetManager.openFd throws IOException for a missing asset or one
                            // stored compressed. The catch then clears the pending fetch and shows
                            // the info without file metadata.
                            assetTask.execute(new Object[]{getAssets().openFd(path)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            pendingInfoTask = null;
                            pendingInfoItem = null;
                            if (uiHandler != null) {
                                uiHandler.post(new ShowTrackInfoRunnable(this, item));
                            }
                        }
                    } else {
                        FileInfoTask fileTask = new FileInfoTask(fileCallback);
                        pendingInfoTask = fileTask;
                        fileTask.execute(new Object[]{item.getUri()});
                    }
                }
            } else if (uiHandler != null) {
                uiHandler.post(new TrackInfoFailedRunnable(this));
            }
        }
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only while playing and while the
     * service is on this playlist.
     */
    void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isServiceOnThisPlaylist();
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
     * Nothing changes unless the service is on this playlist. A position of -1 shows "0:00".
     */
    final void updatePlaybackUi() {
        if (audioService != null && isServiceOnThisPlaylist()) {
            if (audioService.hasCurrentTrack()) {
                if (titleText == null) {
                    setTitleText(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                if (position != -1) {
                    setTimeText(TimeFormat.format(position));
                } else {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying() && timeText != null) {
                    // Removing before posting keeps repeated calls from stacking several
                    // one-second update loops on the time view.
                    timeText.removeCallbacks(positionUpdater);
                    timeText.postDelayed(positionUpdater, 1000L);
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * The playlist goes to the manager through its static holder before the SAVE intent starts,
     * because the intent carries only the file name.
     */
    final void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev410805.app377024.Radio68623.PlaylistManager.action.SAVE", null, this,
                Radio68623_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev410805.app377024.PlaylistManager.extra.FILENAME", "Radio68623_playlist.json");
        Radio68623_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Records the first visible row and its pixel offset, which refreshListAdapter restores with
     * setSelectionFromTop. The player state and track are written only when a playlist exists.
     */
    private void savePlaybackState() {
        int firstVisiblePosition = getListView().getFirstVisiblePosition();
        View firstChild = getListView().getChildAt(0);
        int top = firstChild == null ? 0 : firstChild.getTop();
        SharedPreferences sharedPreferences = getPreferences(MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putInt("listIndex", firstVisiblePosition);
                editor.putInt("listTop", top);
                if (playlist != null) {
                    editor.putString("playerState", playlist.getPlayerState().name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    /**
     * Unlike onCreate, this builds the playlist without tracks and sends the resource array ids
     * for the manager to expand, with saving afterwards. The result returns as PLAYLIST_EXPANDED.
     * If the build gives null, a toast is shown and the list is reattached to the current
     * playlist.
     */
    final void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev410805.app377024.Radio68623.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio68623_PlaylistManager.class);
        Playlist expanded = new PlaylistExpander(this).setAssetFolder("Radio68623/radio_playlist_377024_410805_68623")
                .setLoadMode(PlaylistLoadMode.AUTOMATIC).setPlaylistMode(getShuffleMode())
                .setRepeatMode(RepeatMode.OFF).setOwner(getClass().getName()).build();
        if (expanded != null) {
            Radio68623_PlaylistManager.setCurrentPlaylist(expanded);
            intent.putExtra("com.mivorio.dev410805.app377024.PlaylistManager.extra.FILES_RES_ID",
                    R.array.Radio68623_track_files);
            intent.putExtra("com.mivorio.dev410805.app377024.PlaylistManager.extra.TITLES_RES_ID",
                    R.array.Radio68623_track_titles);
            intent.putExtra("com.mivorio.dev410805.app377024.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                    R.array.Radio68623_track_descriptions);
            intent.putExtra("com.mivorio.dev410805.app377024.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                    R.array.Radio68623_track_types);
            intent.putExtra("com.mivorio.dev410805.app377024.PlaylistManager.extra.FILENAME", "Radio68623_playlist.json");
            intent.putExtra("com.mivorio.dev410805.app377024.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
            startService(intent);
            showProgress();
        } else {
            Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
            refreshListAdapter(getListView());
        }
    }

    /**
     * Takes the playlist's mode first, then the service's mode, and falls back to SEQUENTIAL when
     * neither exists.
     */
    final PlaylistMode getShuffleMode() {
        PlaylistMode mode = null;
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.getPlaylistMode();
            } else if (audioService != null) {
                mode = audioService.getPlaylistMode();
            } else {
                mode = PlaylistMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Without the menu item yet, the request is stored and applied in onCreateOptionsMenu.
     */
    private void showProgress() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
            showProgressWhenReady = false;
        } else {
            showProgressWhenReady = true;
        }
    }

    /**
     * Prefers the service's now-playing text, unless it is the no_track placeholder, plus any
     * shareable URI. Otherwise it uses the playlist's current item. Empty text falls back to
     * "listening to" with the app title.
     */
    private Intent createShareIntent() {
        String text = "";
        if (audioService != null && audioService.hasCurrentTrack()) {
            String trackTitle = audioService.getNowPlayingText();
            if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                text = getString(R.string.listening_to, trackTitle);
            }
            AudioItem audioItem = audioService.getCurrentItem();
            if (audioItem != null && audioItem.hasShareableUri()) {
                if (text.length() > 0) {
                    text = text + " ";
                }
                text = text + audioItem.getUri();
            }
        } else if (playlist != null && playlist.getCurrentIndex() != -1) {
            text = buildNowPlayingText(playlist.getCurrentItem());
        }
        String shareText = text.length() == 0
                ? getString(R.string.listening_to, ActionBarHelper.getAppTitle(this, navigationIndex)) : text;
        Intent intent = new Intent("android.intent.action.SEND");
        intent.setType("text/plain");
        intent.putExtra("android.intent.extra.TEXT", shareText);
        return intent;
    }

    /**
     * Keeps the text in statusText so onSaveInstanceState can restore it, even when the title view
     * is not found.
     */
    final void setTitleText(String text) {
        statusText = text;
        if (titleText == null) {
            titleText = (TextView) findViewById(R.id.track_title);
        }
        if (titleText != null) {
            titleText.setText(text);
        }
    }
}

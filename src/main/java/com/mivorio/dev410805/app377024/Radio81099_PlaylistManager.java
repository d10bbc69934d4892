/*
 * Runs playlist jobs one intent at a time on the IntentService worker thread. LOAD reads a saved
 * playlist file and checks its age. EXPAND builds a fuller playlist from four string-array
 * resources and may save it, and SAVE writes the current playlist. Each step records a
 * PlaylistStatus both in a volatile field and in private SharedPreferences, so other components
 * can poll it through the static isLoading, isSaving and isExpanding helpers. Results go out as
 * broadcasts in the default category, and a loaded or expanded playlist becomes the shared static
 * current playlist. A CANCEL intent takes effect at once in onStartCommand, which flags the
 * running PlaylistFile or PlaylistExpander.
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

public class Radio81099_PlaylistManager extends IntentService {

    /**
     * Last status set by updateStatus. broadcastError and the NOT_LOADED broadcast copy its name,
     * so it must be updated before those are sent. It is volatile because onDestroy reads it on
     * the main thread while the worker thread writes it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * The file being loaded or saved. It is replaced on each load or save and kept afterwards, and
     * onStartCommand or onDestroy may flag it cancelled from the main thread.
     */
    private volatile PlaylistFile playlistFile;

    /**
     * Expander of the latest EXPAND request, kept after it finishes. onStartCommand and onDestroy
     * cancel it from the main thread.
     */
    private volatile PlaylistExpander playlistExpander;

    /**
     * Set only by a CANCEL intent in onStartCommand, and nothing in this class clears it, so it
     * holds for every later LOAD or EXPAND handled by the same service instance.
     */
    private volatile boolean cancelled;

    /**
     * Playlist shared by every instance of this service and by other classes through the static
     * accessors. LOAD and EXPAND replace it, while EXPAND and SAVE read it.
     */
    private static Playlist currentPlaylist;

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    // Load the playlist from the filename.
    private Playlist loadPlaylist(String filename, long maxPlaylistAgeMillis) {
        Playlist playlist = null;
        playlistFile = new PlaylistFile();
        if (playlistFile != null) {
            try {
                // The clock is read before loading, so the measured age excludes the time the load
                // itself takes.
                long millis = System.currentTimeMillis();
                playlistFile.load(this, filename);  // Throws FileNotFoundException.
                // On cancellation or a file error null is returned; a file error sets
                // ERROR_LOADING. The caller then checks the cancel flags.
                if (!playlistFile.isCancelled() && !playlistFile.isFailed()) {
                    long age = millis - playlistFile.savedTimeMillis;
                    // Example with the default one-day limit of 86400000: a file saved 25 hours
                    // ago gives an age of 90000000, which is above the limit, so the result is
                    // STALE. A saved time in the future gives a negative age and is also STALE.
                    if (maxPlaylistAgeMillis>0L && (age<0L || age>maxPlaylistAgeMillis)) {
                        updateStatus(PlaylistStatus.STALE);
                    } else {
                        // Only a fresh file is turned into a playlist, and FRESH is the status a
                        // successful LOAD ends with.
                        playlist = playlistFile.getPlaylist(this);
                        updateStatus(PlaylistStatus.FRESH);
                    }
                } else if (playlistFile.isFailed()) {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fnfx) {
                // A missing file is reported as NOT_FOUND rather than as a load error. This catch
                // must stay before the IOException one, because FileNotFoundException is its
                // subclass.
                updateStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException iox) {
                iox.printStackTrace();
                updateStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    // Save the playlist to the filename.
    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, as when SAVE arrives with no current playlist, or a null or empty
        // filename, is reported without touching storage.
        if (playlist==null || filename==null || "".equals(filename)) {
            updateStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            // While the status is SAVING, onDestroy leaves this file alone, so a save is not
            // interrupted when the service stops.
            updateStatus(PlaylistStatus.SAVING);
            playlistFile = new PlaylistFile(playlist);
            if (playlistFile != null) {
                try {
                    playlistFile.save(this, filename);
                    updateStatus(PlaylistStatus.SAVED);
                    // On success, receivers get PLAYLIST_SAVED with the filename after the status
                    // has become SAVED.
                    Intent intent = new Intent();
                    intent.setAction("com.mivorio.dev410805.app377024.Radio81099.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.mivorio.dev410805.app377024.PlaylistManager.extra.FILENAME", filename);
                    sendBroadcast(intent);
                } catch (IOException iox) {
                    iox.printStackTrace();
                    updateStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * commit writes synchronously, so the stored STATUS is already updated when the broadcasts
     * that follow go out.
     */
    private void updateStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences statusPreferences = getSharedPreferences("com.mivorio.dev410805.app377024.Radio81099.PlaylistManager", Context.MODE_PRIVATE);
        if (statusPreferences != null) {
            SharedPreferences.Editor statusEditor = statusPreferences.edit();
            if (statusEditor != null) {
                statusEditor.putString("STATUS", newStatus.name());
                statusEditor.commit();
            }
        }
    }

    /**
     * Sends the ERROR broadcast with the current status name. The filename and playlist id extras
     * are added only when non-null, so receivers must treat them as optional.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev410805.app377024.Radio81099.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev410805.app377024.PlaylistManager.extra.STATUS", status.name());
        if (filename!=null)
            intent.putExtra("com.mivorio.dev410805.app377024.PlaylistManager.extra.FILENAME", filename);
        if (playlistId!=null)
            intent.putExtra("com.mivorio.dev410805.app377024.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        sendBroadcast(intent);
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING also counts as loading here, just as isSaving also counts it.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Reads the status that updateStatus persisted, returning UNKNOWN when nothing is stored.
     * valueOf throws IllegalArgumentException if the stored text names no PlaylistStatus constant.
     */
    private static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences statusPreferences = contextWrapper.getSharedPreferences("com.mivorio.dev410805.app377024.Radio81099.PlaylistManager", Context.MODE_PRIVATE);
        if (statusPreferences!=null && statusPreferences.contains("STATUS")) {
            status = PlaylistStatus.valueOf(statusPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    public Radio81099_PlaylistManager() {
        // IntentService uses this string to name its worker thread.
        super("Radio81099_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        if (status != PlaylistStatus.SAVING) {  // Don't interrupt a save in progress.
            if (playlistFile != null && (playlistFile.isPending() || playlistFile.isRunning())) {
                playlistFile.state = CancelState.CANCELLED;  // Interrupt file load or save.
            }
        }
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();  // Interrupt expansion.
        }
        super.onDestroy();
    }

    /**
     * Runs on the worker thread one intent at a time, so LOAD, EXPAND and SAVE never overlap. Only
     * onStartCommand and onDestroy touch the shared fields concurrently.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.mivorio.dev410805.app377024.Radio81099.PlaylistManager.action.LOAD".equals(action)) {
                updateStatus(PlaylistStatus.LOADING);
                Playlist playlist = null;
                String filename = intent.getStringExtra("com.mivorio.dev410805.app377024.PlaylistManager.extra.FILENAME");
                // Without a MAX_AGE_MILLISECS extra the age limit is 86400000 ms, one day. Zero or
                // less disables the check.
                long maxPlaylistAgeMillis = intent.getLongExtra("com.mivorio.dev410805.app377024.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                if (filename!=null && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxPlaylistAgeMillis);
                    // Loading was cancelled along the way.
                    if (cancelled || (playlistFile != null && playlistFile.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
                        updateStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent outgoing = new Intent();
                            outgoing.setAction("com.mivorio.dev410805.app377024.Radio81099.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            outgoing.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is set before the broadcast, so receivers that call
                            // getCurrentPlaylist already see the new playlist.
                            currentPlaylist = playlist;
                            outgoing.putExtra("com.mivorio.dev410805.app377024.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(outgoing);
                        }
                    } else {
                        // A null result without cancellation covers NOT_FOUND, STALE and
                        // ERROR_LOADING, and the STATUS extra tells receivers which one occurred.
                        Intent outgoing = new Intent();
                        outgoing.setAction("com.mivorio.dev410805.app377024.Radio81099.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        outgoing.addCategory(Intent.CATEGORY_DEFAULT);
                        outgoing.putExtra("com.mivorio.dev410805.app377024.PlaylistManager.extra.STATUS", status.name());
                        outgoing.putExtra("com.mivorio.dev410805.app377024.PlaylistManager.extra.FILENAME", filename);
                        sendBroadcast(outgoing);
                    }
                } else {
                    // A null or empty filename fails at once without opening any file.
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if ("com.mivorio.dev410805.app377024.Radio81099.PlaylistManager.action.EXPAND".equals(action)) {
                updateStatus(PlaylistStatus.EXPANDING);
                // Expansion works on the current playlist, so without one it ends in
                // ERROR_EXPANDING. Its folder serves as the playlist id in the broadcasts.
                Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    String currentPlaylistId = playlist.getFolder();
                    Playlist expandedPlaylist = null;
                    // All four resource ids are needed: a missing extra leaves 0, and
                    // getStringArray throws Resources.NotFoundException for an id that does not
                    // exist.
                    int trackFilesResId = intent.getIntExtra("com.mivorio.dev410805.app377024.PlaylistManager.extra.FILES_RES_ID", 0);
                    int trackTitlesResId = intent.getIntExtra("com.mivorio.dev410805.app377024.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int trackDescriptionsResId = intent.getIntExtra("com.mivorio.dev410805.app377024.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.mivorio.dev410805.app377024.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("com.mivorio.dev410805.app377024.PlaylistManager.extra.FILENAME");
                    // A null filename passes the empty check, so with the flag set, savePlaylist
                    // then reports ERROR_SAVING.
                    boolean saveAfterExpansion = !"".equals(filename) && intent.getBooleanExtra("com.mivorio.dev410805.app377024.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    if (cancelled) {  // The user cancelled the expansion.
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.getFolder());
                    } else if (playlist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            playlistExpander = new PlaylistExpander(playlist.getFolder(), playlist.getName());
                            if (playlistExpander != null) {
                                String[] trackFiles = resources.getStringArray(trackFilesResId);
                                String[] trackTitles = resources.getStringArray(trackTitlesResId);
                                String[] trackDescriptions = resources.getStringArray(trackDescriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                // The expander copies the load, playlist and repeat modes and the
                                // owner from the current playlist, and takes its tracks from the
                                // four arrays. build runs on this worker thread, and
                                // onStartCommand can cancel it.
                                expandedPlaylist = playlistExpander.setLoadMode(playlist.getLoadMode()).setPlaylistMode(playlist.getPlaylistMode()).setRepeatMode(playlist.getRepeatMode()).setOwner(playlist.getOwner()).setTracks(this, trackFiles, trackTitles, trackDescriptions, trackTypes).build();
                            }
                        }
                    }
                    if (playlistExpander != null && playlistExpander.isCancelled()) {  // The user cancelled the expansion.
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylistId);
                    } else if (expandedPlaylist != null) {
                        updateStatus(PlaylistStatus.EXPANDED);
                        if (expandedPlaylist != null) {
                            Intent outgoing = new Intent();
                            outgoing.setAction("com.mivorio.dev410805.app377024.Radio81099.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            outgoing.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the current one before the EXPANDED
                            // broadcast. The optional save follows, so receivers hear of the
                            // expansion before any save result.
                            currentPlaylist = expandedPlaylist;
                            outgoing.putExtra("com.mivorio.dev410805.app377024.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.getFolder());
                            sendBroadcast(outgoing);
                        }
                        if (saveAfterExpansion) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else if (!cancelled) {
                        // Reached when expansion produced nothing and the expander was not
                        // cancelled. With the flag set, CANCELLED_EXPANDING was already reported
                        // above.
                        updateStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, currentPlaylistId);
                    }
                } else {
                    // With no current playlist there is nothing to expand and no id to report.
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.mivorio.dev410805.app377024.Radio81099.PlaylistManager.action.SAVE".equals(action)) {
                // SAVE writes whatever playlist is current, so a null current playlist ends in
                // ERROR_SAVING.
                updateStatus(PlaylistStatus.SAVING);
                Playlist playlist = currentPlaylist; // Save the current playlist.
                String filename = intent.getStringExtra("com.mivorio.dev410805.app377024.PlaylistManager.extra.FILENAME");
                savePlaylist(playlist, filename);
            } else if ("com.mivorio.dev410805.app377024.Radio81099.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so a CANCEL reaches a job still
        // running in onHandleIntent instead of waiting behind it.
        if (intent!=null && "com.mivorio.dev410805.app377024.Radio81099.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            cancelled = true;
            if (playlistFile != null) {
                playlistFile.state = CancelState.CANCELLED;
            }
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }
            stopSelf(); // Stop the service once cancelled.
        }
        // super still queues the CANCEL intent, and onHandleIntent does nothing for it.
        return super.onStartCommand(intent, flags, startId);
    }
}

/*
 * Serves playlist load, expand and save requests queued on its IntentService worker thread and
 * tells listeners the result through broadcasts. Load turns a PlaylistFile into a Playlist only
 * when the file is recent enough, expand builds a new Playlist from the current one plus four
 * string-array resources via PlaylistExpander, and save writes the current Playlist through a
 * PlaylistFile. The static currentPlaylist carries the result of one request into the next, and it
 * is a separate field from the one in Radio68622_PlaylistManager. Each stage records a
 * PlaylistStatus in a volatile field and in a preferences file named for this class, and the
 * static queries read that file. Cancel requests are seen on the main thread in onStartCommand
 * before queuing and act through volatile fields shared with the worker.
 */
package com.mivorio.dev410805.app377024;

import android.app.AlarmManager;
import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Radio68623_PlaylistManager extends IntentService {
    /**
     * Request actions carrying Radio68623, so they never match the other manager's intents.
     */
    private static final String ACTION_LOAD = "com.mivorio.dev410805.app377024.Radio68623.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE = "com.mivorio.dev410805.app377024.Radio68623.PlaylistManager.action.SAVE";
    private static final String ACTION_EXPAND = "com.mivorio.dev410805.app377024.Radio68623.PlaylistManager.action.EXPAND";
    private static final String ACTION_CANCEL = "com.mivorio.dev410805.app377024.Radio68623.PlaylistManager.action.CANCEL";

    /**
     * These keys have no class-specific part and are identical to those of
     * Radio68622_PlaylistManager.
     */
    private static final String EXTRA_FILENAME = "com.mivorio.dev410805.app377024.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev410805.app377024.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * Set to a PlaylistStatus name() on not-loaded and error broadcasts.
     */
    private static final String EXTRA_STATUS = "com.mivorio.dev410805.app377024.PlaylistManager.extra.STATUS";
    /**
     * Each names a string-array resource for expansion; an absent extra reads as 0.
     */
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev410805.app377024.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev410805.app377024.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev410805.app377024.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev410805.app377024.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev410805.app377024.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Outcome actions, all sent with Intent.CATEGORY_DEFAULT added.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev410805.app377024.Radio68623.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev410805.app377024.Radio68623.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev410805.app377024.Radio68623.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev410805.app377024.Radio68623.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_ERROR = "com.mivorio.dev410805.app377024.Radio68623.PlaylistManager.broadcast.ERROR";

    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev410805.app377024.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Keeps this class's status apart from the other manager's; only the STATUS key is written.
     */
    private static final String PREFS_NAME = "com.mivorio.dev410805.app377024.Radio68623.PlaylistManager";
    private static final String STATUS = "STATUS";

    /**
     * Shared by every instance of this service in the process and kept between them; it is the
     * input of expand and save requests.
     */
    private static Playlist currentPlaylist = null;
    /**
     * Mirrors the latest setStatus call; used for EXTRA_STATUS and by onDestroy.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Latest loading or saving PlaylistFile; read and cancelled from the main thread while the
     * worker may be inside load() or save().
     */
    private volatile PlaylistFile loader = null;
    private volatile PlaylistExpander expander = null;
    /**
     * Once a cancel arrives it stays true for every later request this instance handles.
     */
    private volatile boolean cancelled = false;

    public Radio68623_PlaylistManager() {
        // The given name labels the IntentService worker thread.
        super("Radio68623_PlaylistManager");
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playList) {
        currentPlaylist = playList;
    }

    /**
     * Backed by preferences, so callers need only a context and see the last stored status even
     * when the service is not running.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStoredStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStoredStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStoredStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    /**
     * Yields UNKNOWN without a stored value; setStatus only stores name(), so valueOf receives a
     * valid constant.
     */
    private static PlaylistStatus readStoredStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME,
                MODE_PRIVATE);
        if (prefs != null && prefs.contains(STATUS)) {
            String statusString = prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusString);
        }
        return status;
    }

    /**
     * The field changes first so the next broadcast reports it; commit() writes synchronously, so
     * the stored value is current when this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        // Also remember status in preferences.
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME,
                MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(STATUS, status.name());
                editor.commit();
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Each start intent passes through here on the main thread before joining the queue, which
        // lets a cancel reach work the worker thread is already doing.
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = CancelState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Stops the service, after which onDestroy cancels a loader or expander that is
                // still pending or running.
                stopSelf();
            }
        }
        // The cancel intent is queued anyway and reaches the empty cancel branch in
        // onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Playlist playlistToSave = null;
        boolean error = false;

        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day, AlarmManager.INTERVAL_DAY, which is 86,400,000 ms; a value
                // of 0 or less disables the age limit.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, AlarmManager.INTERVAL_DAY);
                // Missing or empty filename: nothing is read and ERROR_LOADING is sent, without
                // the filename extra if it was null.
                if (filename == null || "".equals(filename)) {
                    error = true;
                }
                if (!error) {
                    playlistToSave = loadPlaylist(filename, maxAgeMillis);
                }
                if (error) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    // A cancel signal overrides a loaded playlist, leaving currentPlaylist as it
                    // was.
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (playlistToSave != null) {
                    if (playlistToSave != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        setCurrentPlaylist(playlistToSave);
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        sendBroadcast(broadcastIntent);
                    }
                } else {
                    // With no playlist and no error, EXTRA_STATUS carries whatever loadPlaylist
                    // left, such as STALE, NOT_FOUND or ERROR_LOADING.
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_STATUS, status
                            .name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    sendBroadcast(broadcastIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // Stored first, so isExpanding and isSavingOrExpanding report true for the whole
                // request, even one that fails at once.
                setStatus(PlaylistStatus.EXPANDING);
                // Local variable hiding the static field; the playlist is fetched once and used
                // throughout.
                Playlist currentPlaylist = Radio68623_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    final String playlistId = currentPlaylist.getFolder();
                    final int filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Example: filename null makes "".equals(filename) false, so the test passes
                    // on the flag alone, and savePlaylist then answers ERROR_SAVING; only the
                    // empty string blocks the save here.
                    final boolean saveAfterExpanding = !("".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // Cancelled before building: the expander is never made, and the !cancelled
                    // test below prevents a second error broadcast.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.getFolder());
                    } else if (currentPlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // Kept in a field so onStartCommand and onDestroy can cancel it while
                            // build() runs.
                            expander = new PlaylistExpander(currentPlaylist.getFolder(), currentPlaylist.getName());
                            if (expander != null) {
                                // Read in this order for setTracks; a resource id that names no
                                // array, the 0 default included, makes getStringArray throw
                                // Resources.NotFoundException.
                                final String[] files = resources.getStringArray(filesResourceId);
                                final String[] titles = resources.getStringArray(titlesResourceId);
                                final String[] descriptions = resources.getStringArray(descriptionsResourceId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResourceId);
                                // Modes and owner come from the current playlist; a null from
                                // build() becomes ERROR_EXPANDING below unless cancelled is set.
                                playlistToSave = expander.setLoadMode(currentPlaylist.getLoadMode()).setPlaylistMode(currentPlaylist.getPlaylistMode()).setRepeatMode(currentPlaylist.getRepeatMode()).setOwner(currentPlaylist.getOwner()).setTracks(this, files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // A cancelled expansion reports CANCELLED_EXPANDING even when build()
                    // returned a playlist.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlistToSave != null) {
                        // Overwritten by savePlaylist when a save follows, ending as SAVED or
                        // ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);
                        if (playlistToSave != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            setCurrentPlaylist(playlistToSave);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistToSave.getFolder());
                            sendBroadcast(broadcastIntent);
                        }
                        if (saveAfterExpanding) {
                            savePlaylist(playlistToSave, filename);
                        }
                    } else if (!cancelled) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // Nothing to expand, so neither a filename nor a playlist id goes into the
                    // error.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Set before inputs are checked; savePlaylist turns it into ERROR_SAVING when
                // playlist or filename is unusable.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(Radio68623_PlaylistManager.getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancel is handled in onStartCommand, not onHandleIntent.
            }
        }
    }

    @Override
    public void onDestroy() {
        // A loader in use while status is SAVING is not touched, so only loading is cancelled on
        // destruction.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.isPending() || loader.isRunning()) {
                    loader.state = CancelState.CANCELLED;
                }
            }
        }
        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    /**
     * Gives back a Playlist only for a load that was not cancelled, not failed and not too old;
     * otherwise null, with NOT_FOUND, STALE or ERROR_LOADING stored, or LOADING left as is after a
     * cancel.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;

        // Published in the field before load() starts so onStartCommand can cancel it mid-read.
        loader = new PlaylistFile();
        if (loader != null) {
            try {
                // Captured before reading, so the age is measured from the start of the request.
                long currentTimeMillis = System.currentTimeMillis();
                loader.load(this, filename);
                // Loading can be cancelled while it runs, so check afterwards.
                if (!loader.isCancelled()) {
                    // A load error flagged without an exception returns null with ERROR_LOADING.
                    if (!loader.isFailed()) {
                        long loadTimeMillis = loader.savedTimeMillis;
                        long fileAgeMillis = currentTimeMillis - loadTimeMillis;
                        // With maxAgeMillis 86,400,000, a file saved 90,000,000 ms earlier is
                        // STALE, one stamped 1,000 ms in the future has age -1,000 and is STALE
                        // too, and any limit of 0 or less accepts it.
                        if (maxAgeMillis <= 0l || (fileAgeMillis >= 0l && fileAgeMillis <= maxAgeMillis)) {
                            // Only a fresh file is turned into a Playlist; a stale one yields null
                            // and PLAYLIST_NOT_LOADED with STALE.
                            playlist = loader.getPlaylist(this);
                            setStatus(PlaylistStatus.FRESH);
                        } else {
                            setStatus(PlaylistStatus.STALE);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                }
            } catch (FileNotFoundException e) {
                // Caught ahead of IOException, its superclass, so a missing file is reported as
                // NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Both a non-null playlist and a non-empty filename are required; success sends PLAYLIST_SAVED
     * and returns, anything else ends in ERROR_SAVING.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && (filename != null && !("".equals(filename)))) {
            setStatus(PlaylistStatus.SAVING);
            // The loader field now holds this saving PlaylistFile, which is what cancel and
            // onDestroy will see.
            loader = new PlaylistFile(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    Intent intent = new Intent();
                    intent.setAction(BROADCAST_PLAYLIST_SAVED);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(EXTRA_FILENAME, filename);
                    sendBroadcast(intent);
                    return;
                } catch (IOException e) {
                    // Execution continues to the ERROR_SAVING report below.
                    e.printStackTrace();
                }
            }
        }
        // Send an error message if we didn't return above.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Reads EXTRA_STATUS from the status field, so setStatus must come first; null filename or
     * playlist id is simply omitted.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        sendBroadcast(intent);
    }
}

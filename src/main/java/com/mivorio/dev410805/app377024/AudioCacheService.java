/*
 * Keeps an in-memory map from source URIs to cached audio files and hands the slow work to other
 * services: FileDownloader fetches files, AudioCacheSaver writes the map to a named file, and
 * AudioCacheLoader reads one back. Requests come in as intents through onStartCommand or as direct
 * calls through the CacheMap methods. Results come back as broadcasts, which the three nested
 * receivers registered in onCreate turn into map updates and this service's own BROADCAST_*
 * intents. The fields saving/savingFile, loading/loadingFile, pendingLoadFile and queuedFile are
 * shared between the service and those receivers, so a save or load can be matched to its reply
 * and a file switch can wait for a save to end. onDestroy unregisters the receivers, starts a
 * final save of pendingLoadFile while the map still exists, and only then drops the map.
 */
package com.mivorio.dev410805.app377024;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

/**
 * Each CacheMap method here delegates to the cache field and returns an empty value or does
 * nothing once onDestroy has set that field to null.
 */
public class AudioCacheService extends Service implements CacheMap {
	
	@SuppressWarnings("unused")
	private final Handler handler = new Handler();
    /**
     * Created and registered in onCreate, then unregistered and nulled in onDestroy; the null
     * checks in both methods stop a receiver from being registered or unregistered twice.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;

    @SuppressWarnings("unused")
    AudioCacheListener listener;
    
    /**
     * True from startSave until the saver replies for savingFile; onCreate and onDestroy also
     * reset it.
     */
    boolean saving;
    boolean loading;
    /**
     * Name of the file being saved. startSave refuses a second save under this name, and
     * AudioCacheSaverReceiver accepts only replies whose EXTRA_FILENAME equals it. It is null
     * until onCreate sets it to "", and equals(null) is false, so the first save is not blocked.
     */
    String savingFile;
    /**
     * Name of the file being loaded, matched against loader replies in the same way savingFile is
     * matched against saver replies.
     */
    String loadingFile;
    /**
     * File the current map was loaded from. It is set only when a load succeeds, and it stays
     * empty until then, so setCacheFile loads directly and the save in onDestroy is rejected by
     * startSave's empty-name check.
     */
    String pendingLoadFile = "";
    /**
     * File to load once the running save replies, whether it succeeded or not; an empty string
     * means no switch is waiting.
     */
    String queuedFile = "";
    
    // saves to file with specified name
	private void startSave(String fileName) {
    	// A save under a different name may still start while another is running; savingFile then
    	// names only the newest save, so replies for the earlier file no longer match and are
    	// ignored.
    	if (fileName != null && fileName.length() > 0 && cache != null && !fileName.equals(savingFile)) {
    		// The map is carried to AudioCacheSaver inside the intent, and the cast means cache
    		// must really be an AudioCacheMap, or a ClassCastException is thrown here.
    		Intent fileIntent = new Intent(AudioCacheService.this, AudioCacheSaver.class);
    		
    		// so must put cache map into intent
    		fileIntent.putExtra
				(EXTRA_AUDIO_CACHE, (AudioCacheMap)cache);
    		// and additional params
    		fileIntent.putExtra
					(EXTRA_FILENAME, fileName);
    		
    		// State is recorded before startService so that the saver's later broadcast, which
    		// names the file in EXTRA_FILENAME, finds a matching savingFile.
    		saving = true;
    		savingFile = fileName;
    		
    		startService(fileIntent);
    	}
    }

    @Override
	public int onStartCommand(Intent intent, int flags, int startId) {
    	
    	// Every start intent must carry an action, because equals is called on it directly.
    	String action = intent.getAction();
    	
    	// ACTION_START has no work of its own; sending it only creates the service, which runs
    	// onCreate and registers the receivers.
    	if (action.equals(AudioCacheService.ACTION_START)) {
    		
    	} else if (action.equals(ACTION_SAVE_CACHE)) {
    		// A missing or empty EXTRA_FILENAME falls back to DEFAULT_CACHE_FILENAME, and the load
    		// branch below does the same.
    		String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
	
    		if (fileName == null || fileName.length() == 0) {
    			// then use default
    			fileName = DEFAULT_CACHE_FILENAME;
    		}
    		
    		startSave(fileName);
    		
    	} else if (action.equals(ACTION_LOAD_CACHE)) {
    		String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
    		
    		if (fileName == null || fileName.length() == 0) {
    			// then use default
    			fileName = DEFAULT_CACHE_FILENAME;
    		}
    		
    		// Goes straight to startLoad, so unlike setCacheFile the current map is not saved back
    		// to pendingLoadFile first.
    		startLoad(fileName);
    		
    	} else if (action.equals(ACTION_SET_ITEM)) {
    		// nothing to do here

    	} else if (action.equals(ACTION_DOWNLOAD)) {
    		// Missing boolean extras default to false, so a plain download request does not
    		// overwrite an existing file and does not ask for autoplay.
    		startDownload(intent.getStringExtra(EXTRA_FROM_URI),
    				intent.getBooleanExtra(EXTRA_OVERWRITE, false),
    				intent.getBooleanExtra(EXTRA_AUTOPLAY, false));
    	} else if (action.equals(ACTION_DELETE)) {
    		// The boolean result is dropped; callers learn nothing about the outcome from this
    		// path.
    		deleteCache(intent.getStringExtra(EXTRA_FROM_URI));
    	}
    	
    	// should NOT restart automatically
    	return START_NOT_STICKY;
	}
	
	/**
	 * Every broadcast below adds CATEGORY_DEFAULT, and an intent filter only matches when it lists
	 * each category of the intent, so listeners must add that category as onCreate does for its
	 * own filters.
	 */
	final void broadcastSaved(String file) {
    	Intent broadcast = new Intent();
    	broadcast.setAction(BROADCAST_SAVED);
    	broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    	broadcast.putExtra(EXTRA_FILENAME, file);

		sendBroadcast(broadcast);
	}

    final void broadcastLoaded(String file) {
    	Intent broadcast = new Intent();
    	broadcast.setAction(BROADCAST_LOADED);
    	broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    	broadcast.putExtra(EXTRA_FILENAME, file);

		sendBroadcast(broadcast);
	}

    final void broadcastDownloading(String fromUri, String toPath) {
    	Intent broadcast = new Intent();
    	broadcast.setAction(BROADCAST_DOWNLOADING);
    	broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    	broadcast.putExtra(EXTRA_FROM_URI, fromUri);
    	broadcast.putExtra(EXTRA_TO_PATH, toPath);

		sendBroadcast(broadcast);
	}

    /**
     * The status travels as its enum name() string, and the URI goes in EXTRA_FILE rather than
     * EXTRA_FROM_URI, so a receiver needs CacheState.valueOf to rebuild the state.
     */
    final void broadcastStatusChange(String fromUri, CacheState status) {
    	Intent broadcast = new Intent();
    	broadcast.setAction(BROADCAST_STATUS_CHANGE);
    	broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    	broadcast.putExtra(EXTRA_STATUS, status.name());
    	broadcast.putExtra(EXTRA_FILE, fromUri);

		sendBroadcast(broadcast);
	}

    /**
     * Sends BROADCAST_ERROR with an empty EXTRA_FILE and no message, for an error not tied to one
     * URI or file.
     */
    final void broadcastError() {
    	Intent broadcast = new Intent();
    	broadcast.setAction(BROADCAST_ERROR);
    	broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    	broadcast.putExtra(EXTRA_FILE, "");
    	
		sendBroadcast(broadcast);
	}

	final void broadcastDeleted(String fromUri, String toPath) {
    	Intent broadcast = new Intent();
    	broadcast.setAction(BROADCAST_DELETED);
    	broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    	broadcast.putExtra(EXTRA_FROM_URI, fromUri);
    	broadcast.putExtra(EXTRA_TO_PATH, toPath);

		sendBroadcast(broadcast);
	}

	/**
	 * The autoplay flag passes through unchanged, so listeners can decide whether to start
	 * playback once the file is ready.
	 */
	final void broadcastDownloaded(String fromUri, String toPath, boolean autoplay) {
    	Intent broadcast = new Intent();
    	broadcast.setAction(BROADCAST_DOWNLOADED);
    	broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    	broadcast.putExtra(EXTRA_FROM_URI, fromUri);
    	broadcast.putExtra(EXTRA_TO_PATH, toPath);
    	broadcast.putExtra(EXTRA_AUTOPLAY, autoplay);

		sendBroadcast(broadcast);
	}

	final void broadcastAlreadyInCache(String fromUri, String toPath, boolean autoplay) {
    	Intent broadcast = new Intent();
    	broadcast.setAction(BROADCAST_ALREADY_IN_CACHE);
    	broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    	broadcast.putExtra(EXTRA_FROM_URI, fromUri);
    	broadcast.putExtra(EXTRA_TO_PATH, toPath);
    	broadcast.putExtra(EXTRA_AUTOPLAY, autoplay);

		sendBroadcast(broadcast);
	}

	/**
	 * The three error helpers share BROADCAST_ERROR. Listeners tell them apart by whether
	 * EXTRA_ERROR_MESSAGE is present, and EXTRA_FILE holds a source URI for download errors but a
	 * cache file name for saver and loader errors.
	 */
	final void broadcastErrorMessage(String fromUri, String message) {
    	Intent broadcast = new Intent();
    	broadcast.setAction(BROADCAST_ERROR);
    	broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    	broadcast.putExtra(EXTRA_ERROR_MESSAGE, message);
    	broadcast.putExtra(EXTRA_FILE, fromUri);

		sendBroadcast(broadcast);
	}

	final void broadcastErrorFile(String file) {
    	Intent broadcast = new Intent();
    	broadcast.setAction(BROADCAST_ERROR);
    	broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    	broadcast.putExtra(EXTRA_FILE, file);

		sendBroadcast(broadcast);
	}

	/**
	 * Used for cancelled saves and loads; a cancelled download only changes the item's status in
	 * FileDownloaderReceiver and sends nothing.
	 */
	final void broadcastCancelled(String file) {
    	Intent broadcast = new Intent();
    	broadcast.setAction(BROADCAST_CANCELLED);
    	broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    	broadcast.putExtra(EXTRA_FILENAME, file);

		sendBroadcast(broadcast);
	}

    
    // loads cache from specified file
	final void startLoad(String file) {
    	// The guard rejects an empty name, a destroyed service where cache is null, and a repeat
    	// of the load already running, even though a successful load replaces the map anyway.
    	if (file != null && file.length() > 0 && cache != null &&
    			!file.equals(loadingFile)) {
    		Intent fileIntent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
    		
    		fileIntent.putExtra
					(EXTRA_FILENAME, file);
    		
    		loading = true;
    		loadingFile = file;
    		
    		startService(fileIntent);
    		
    		// If the queued file is loaded directly, for example through ACTION_LOAD_CACHE,
    		// clearing queuedFile stops the saver reply from loading it a second time.
    		if (file.equals(queuedFile)) {
    			queuedFile = "";
    		}
    	}
    }

    /**
     * Each instance starts with an empty AudioCacheMap. A successful load replaces it with the map
     * from AudioCacheLoader, and onDestroy sets it to null.
     */
    CacheMap cache = new AudioCacheMap();
    
    /**
     * The getters return "", false, CacheItem.empty() or CacheState.NONE when cache is null, so
     * callers holding a binder to a destroyed service get empty answers instead of an exception.
     */
    @Override
    public final String getPath(String fromUri) {
    	return cache != null ? cache.getPath(fromUri) : "";
    }
    @Override
	public final boolean isCached(String fromUri) {
    	return cache != null ? cache.isCached(fromUri) : false;
    }
    
    @Override
	public final CacheItem getItem(String fromUri) {
    	return cache != null ? cache.getItem(fromUri) : CacheItem.empty();
    }

    @Override
	public final boolean isReady(String fromUri) {
    	return cache != null ? cache.isReady(fromUri) : false;
    }

    @Override
	public final CacheState getStatus(String fromUri) {
    	return cache != null ? cache.getStatus(fromUri) : CacheState.NONE;
    }

    @Override
	public final String getTempPath(String fromUri) {
    	return cache != null ? cache.getTempPath(fromUri) : "";
    }

    @Override
	public final String getFileName(String fromUri) {
    	return cache != null ? cache.getFileName(fromUri) : "";
    }
    
    /**
     * Switches the cache to the file named by fileName. If a map was already loaded from another file,
     * that map is first saved back to its own file, and fileName waits in queuedFile until the saver
     * replies. Example: with a map from a.dat, setCacheFile("b.dat") saves a.dat and then loads b.dat.
     * If a save of pendingLoadFile is already running, startSave does nothing, and the queued file
     * loads when that save ends.
     */
    public final void setCacheFile(String fileName) {
    	
    	if (fileName != null && fileName.length() > 0) {
    	
	    	// The current map did not come from a file, so there is nothing to save back first.
	    	// Its entries are simply replaced when the load succeeds.
	    	if (pendingLoadFile == null || pendingLoadFile.length() == 0) {
	    		// nothing loaded yet, load directly
	    		startLoad(fileName);
	    	} else if (!fileName.equals(pendingLoadFile)){
	    		// Example: the map came from a.dat and setCacheFile("b.dat") is called, so
	    		// queuedFile becomes "b.dat", a.dat is saved, and the saver's reply starts the
	    		// load of b.dat.
	    		queuedFile = fileName;
	    		// save the current cache first;
	    		// the queued file is loaded once saving has finished
	    		startSave(pendingLoadFile);
	    	} else {
	    		// The file is already the current one, so nothing loads and any earlier queued
	    		// switch is dropped. With a.dat current and b.dat queued, setCacheFile("a.dat")
	    		// means the running save of a.dat ends without loading b.dat.
	    		queuedFile = "";
	    	}
    	}
    }
	
	public final void cancelDownload(String fromUri) {
		
		if (cache != null && fromUri != null && fromUri.length() > 0) {
			
			// Only a DOWNLOADING item gets a cancel request; QUEUED, READY and every other state
			// are left alone.
			CacheState status = cache.getStatus(fromUri);
			
			
			if (status == CacheState.QUEUED) {
				// queued downloads are left as they are
			} else if (status == CacheState.DOWNLOADING) {
				// The intent pairs the cancel action with an explicit FileDownloader component.
				// The status is not changed here; FileDownloaderReceiver sets CANCELLED once the
				// downloader reports the cancel.
				Intent cancelIntent = new Intent
							(DOWNLOADER_ACTION_CANCEL, null, getApplicationContext(), FileDownloader.class);
				cancelIntent.putExtra(EXTRA_FROM_URI, fromUri);
				startService(cancelIntent);
			}
		}
	}
	
    /**
     * Returns true when the file is already cached or a download was started, and false for an
     * empty URI, a destroyed service or missing storage.
     */
    public final boolean startDownload(String fromUri, boolean overWrite, boolean autoPlay) {

    	// download the file from specified url into the cache
    	
    	if (cache == null || fromUri == null || fromUri.length() == 0) {
    		return false;
    	}
    	
    	// Reuse needs both the map's ready flag and the file on disk; a ready entry whose file was
    	// removed falls through and is downloaded again.
    	if (!overWrite && cache.isReady(fromUri)) {
    		
    		String path = cache.getPath(fromUri);
    		
    		File file = new File(path);
    		boolean exists = false;
    		if (file.exists()) {
    	    	exists = true;
    		}
    		
    		if (exists) {
    			// Rewriting READY refreshes the entry's status before listeners hear
    			// BROADCAST_ALREADY_IN_CACHE.
    			cache.setStatus(fromUri, CacheState.READY);
    			
    	    	broadcastAlreadyInCache(fromUri, path, autoPlay);
        		return true;
    		}
    	}
    	
    	// Without storage, false is returned and the entry's status is left as it was.
    	if (CacheSettings.isStorageAvailable()) {

	    	// keep track of status
	    	cache.setStatus(fromUri, CacheState.QUEUED);
	
	    	// create cache dir
	    	new File(cache.getCacheDirPath()).mkdirs();
	    	
	    	// The item is marked QUEUED and the cache directory is created, with the mkdirs result
	    	// not checked. The target name comes from getFileName and is stored with setPath, and
	    	// the intent reads it back through getPath, so the downloader writes where the map
	    	// expects the file.
	    	String toPath = cache.getFileName(fromUri);
	    	cache.setPath(fromUri, toPath);

	    	Intent fileIntent = new Intent(AudioCacheService.this, FileDownloader.class);
			
	    	fileIntent.putExtra(EXTRA_FROM_URI, fromUri);
			fileIntent.putExtra(EXTRA_TO_PATH, cache.getPath(fromUri));
			fileIntent.putExtra(EXTRA_ACCEPT_HEADER, "audio/*");
			fileIntent.putExtra(EXTRA_AUTOPLAY, autoPlay);
			fileIntent.putExtra(EXTRA_OVERWRITE, true); // we already dealt with overwrite
			
			ArrayList<String> unAcceptableMimeTypes = new ArrayList<String>();
			unAcceptableMimeTypes.add("text/html");
			fileIntent.putStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES,
					unAcceptableMimeTypes);

			// start service with FileDownloader intent
			startService(fileIntent);
			return true;
    	} else {
    		return false;
    	}
	}
    
	public final boolean deleteCache(String fromUri) {
		
    	// Only an entry the map reports as ready can be deleted. Anything else, including a
    	// download still in progress, returns false.
    	if (cache == null || fromUri == null || fromUri.length() == 0 ||
    			!CacheSettings.isStorageAvailable() ||
    			!cache.isReady(fromUri)) {
    		return false;
    	}
    	
    	String toPath = cache.getPath(fromUri);
    	
    	// if path is empty, then nothing to delete
    	if (toPath == null || toPath.length() == 0) {
    		return true; // still considered a success
    	}
    	
		File file = new File(toPath);
		// When the file is there, the work goes to a CacheFileTask built around a
		// DownloadCompleteTask, and this method does not change the map entry itself in that
		// branch.
		if (file.exists()) {
			CacheFileTask cacheFileTask = new CacheFileTask
					(new DownloadCompleteTask
											(AudioCacheService.this, fromUri, toPath));
				cacheFileTask.execute(toPath);
		} else {
			// The file is already gone, so the entry is reset to NONE with autoplay cleared right
			// away. Neither branch sends BROADCAST_DELETED from here.
			cache.setAutoplay(fromUri, false);
			cache.setStatus(fromUri, CacheState.NONE);
		}

		return true;
	}

    /**
     * The setters forward to the map and do nothing once cache is null after onDestroy.
     */
    @Override
	public final void setProgress(String fromUri, int progress) {
    	if (cache != null) {
    		cache.setProgress(fromUri, progress);
    	}
    }
    @Override
	public final void setStatus(String fromUri, CacheState status) {
    	if (cache != null) {
    		cache.setStatus(fromUri, status);
    	}
    }
    @Override
	public final void setPath(String fromUri, String toPath) {
    	if (cache != null) {
    		cache.setPath(fromUri, toPath);
    	}
	}

    @Override
	public final void setProgressStatus(String fromUri, int progress, CacheState status) {
    	if (cache != null) {
    		cache.setProgressStatus(fromUri, progress, status);
    	}
	}

    @Override
	public final void setAutoplay(String fromUri, boolean autoplay) {
    	if (cache != null) {
    		cache.setAutoplay(fromUri, autoplay);
    	}
	}

	@Override
	public final String getCacheDirPath() {
    	return cache != null ? cache.getCacheDirPath() : "";
	}

	/**
	 * Only stores the listener in this service. The map's own listener stays the
	 * ServiceCacheCallback installed in onCreate or after a load.
	 */
	@Override
	public final void setListener(AudioCacheListener listener) {
		this.listener = listener;
	}
    
    /**
     * Each bind gets a new ServiceBinder wrapping this instance.
     */
    @Override
    public IBinder onBind(Intent intent) {
    	// return new service binder
        return new ServiceBinder(this);
    }
    
    /**
     * Returning true asks the system to call onRebind, not onBind, when clients bind again after
     * all have unbound.
     */
    @Override
    public boolean onUnbind(Intent intent) {
   		return true;
    }
    
    /**
     * The order matters. Receivers are unregistered first so late replies cannot change state, and
     * savingFile is reset so the final save is not blocked. That save of pendingLoadFile has to
     * start before cache is set to null, because startSave puts the map into its intent, and its
     * reply can no longer reach this instance.
     */
    @Override
    public void onDestroy() {
    	
    	if (downloaderReceiver != null) {
    		unregisterReceiver(downloaderReceiver);
    		downloaderReceiver = null;
    	}
    	
    	if (saverReceiver != null) {
    		unregisterReceiver(saverReceiver);
    		saverReceiver = null;
    		saving = false;
    		savingFile = "";
    	}
    	
    	if (loaderReceiver != null) {
    		unregisterReceiver(loaderReceiver);
    		loaderReceiver = null;
    		loading = false;
    		loadingFile = "";
    	}
    	
    	// save cache on destroy
    	startSave(pendingLoadFile);
    	
    	// remove listener first
    	if (cache != null) {
        	// The listener is detached before the map is dropped, so a map still referenced
        	// elsewhere stops calling back into this destroyed service.
        	cache.setListener(null);
    	}
    	cache = null;
    }

    @Override
    public void onCreate() {
    	// create map if none is present with this process
    	if (cache == null || cache == AudioCacheMap.EMPTY) {
        	// The field initializer has already set cache, so this only replaces a null map or the
        	// shared AudioCacheMap.EMPTY.
        	cache = new AudioCacheMap();
    	}
    	
    	// assign local listener
    	cache.setListener(new ServiceCacheCallback(this));

    	// register the downloader receiver if not yet registered
    	if (downloaderReceiver == null) {
	    	// The filter must list CATEGORY_DEFAULT because FileDownloader's replies are expected
	    	// to carry it, as the broadcasts sent by this service do.
	    	IntentFilter filter = new IntentFilter(DOWNLOADER_BROADCAST_DOWNLOADED);
	    	filter.addAction(DOWNLOADER_BROADCAST_DOWNLOADING);
	    	filter.addAction(DOWNLOADER_BROADCAST_CANCELLED);
	    	filter.addAction(DOWNLOADER_BROADCAST_ERROR);
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver(this);
			if (downloaderReceiver != null) {
				registerAppReceiver(downloaderReceiver, filter);
			}
    	}

    	// register save receiver if not yet registered
    	if (saverReceiver == null) {
	    	IntentFilter filter = new IntentFilter(SAVER_BROADCAST_SAVED);
	    	filter.addAction(SAVER_BROADCAST_CANCELLED);
	    	filter.addAction(SAVER_BROADCAST_ERROR);
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver(this);
			if (saverReceiver != null) {
				registerAppReceiver(saverReceiver, filter);
				// The flags are reset only when the receiver is newly registered, so an already
				// registered receiver keeps its state.
				saving = false;
				savingFile = "";
			}
    	}

    	// register load receiver if not yet registered
    	if (loaderReceiver == null) {
	    	IntentFilter filter = new IntentFilter(LOADER_BROADCAST_LOADED);
	    	filter.addAction(LOADER_BROADCAST_CANCELLED);
	    	filter.addAction(LOADER_BROADCAST_ERROR);
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver(this);
			if (loaderReceiver != null) {
				registerAppReceiver(loaderReceiver, filter);
				loading = false;
				loadingFile = "";
			}
    	}
    	
    }

    // registers a receiver for broadcasts sent from within this app only
    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
    	// From API 33 the flag form marks the receiver as not exported, so broadcasts from other
    	// apps do not reach it, while the app's own downloader, saver and loader still do.
    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
    		registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
    	} else {
    		registerReceiver(receiver, filter);
    	}
    }
    
	/**
	 * ACTION_* strings are read by onStartCommand and BROADCAST_* strings are sent by this
	 * service. DOWNLOADER_ACTION_CANCEL is sent to FileDownloader, and the other DOWNLOADER_,
	 * SAVER_ and LOADER_ strings are the replies the nested receivers listen for.
	 */
	public static final String BROADCAST_DOWNLOADED = 
			"com.mivorio.dev410805.app377024.AudioCache.broadcast.DOWNLOADED";
	public static final String BROADCAST_ALREADY_IN_CACHE = 
			"com.mivorio.dev410805.app377024.AudioCache.broadcast.ALREADY_IN_CACHE";
	public static final String BROADCAST_DOWNLOADING = 
			"com.mivorio.dev410805.app377024.AudioCache.broadcast.DOWNLOADING";
	public static final String BROADCAST_DELETED = 
			"com.mivorio.dev410805.app377024.AudioCache.broadcast.DELETED";
	public static final String BROADCAST_ERROR = 
			"com.mivorio.dev410805.app377024.AudioCache.broadcast.ERROR";
	public static final String BROADCAST_CANCELLED = 
			"com.mivorio.dev410805.app377024.AudioCache.broadcast.CANCELLED";
	public static final String BROADCAST_STATUS_CHANGE = 
			"com.mivorio.dev410805.app377024.AudioCache.broadcast.STATUS_CHANGE";
	public static final String ACTION_DOWNLOAD = 
			"com.mivorio.dev410805.app377024.AudioCache.action.DOWNLOAD";
	public static final String ACTION_DELETE = 
			"com.mivorio.dev410805.app377024.AudioCache.action.DELETE";
	public static final String ACTION_SAVE_CACHE = 
			"com.mivorio.dev410805.app377024.AudioCache.action.SAVE_CACHE";
	public static final String ACTION_LOAD_CACHE = 
			"com.mivorio.dev410805.app377024.AudioCache.action.LOAD_CACHE";
	public static final String ACTION_SET_ITEM = 
			"com.mivorio.dev410805.app377024.AudioCache.action.SET_ITEM";
	public static final String ACTION_START = 
			"com.mivorio.dev410805.app377024.AudioCache.action.START";
	public static final String BROADCAST_LOADED = 
			"com.mivorio.dev410805.app377024.AudioCache.broadcast.LOADED";
	public static final String BROADCAST_SAVED = 
			"com.mivorio.dev410805.app377024.AudioCache.broadcast.SAVED";
	public static final String EXTRA_FROM_URI = 
			"com.mivorio.dev410805.app377024.extra.FROM_URI";
	public static final String EXTRA_TO_PATH = 
			"com.mivorio.dev410805.app377024.extra.TO_PATH";
	public static final String EXTRA_STATUS =
			"com.mivorio.dev410805.app377024.extra.STATUS";
	public static final String EXTRA_AUTOPLAY = "com.mivorio.dev410805.app377024.extra.AUTOPLAY";
	public static final String EXTRA_ERROR_MESSAGE = 
			"com.mivorio.dev410805.app377024.extra.ERROR_MESSAGE";
	public static final String EXTRA_FILE = 
			"com.mivorio.dev410805.app377024.extra.FILE";
	public static final String EXTRA_FILENAME = 
			"com.mivorio.dev410805.app377024.extra.FILENAME";
	public static final String EXTRA_OVERWRITE = 
			"com.mivorio.dev410805.app377024.extra.OVERWRITE";
	public static final String EXTRA_AUDIO_CACHE = 
			"com.mivorio.dev410805.app377024.extra.AUDIO_CACHE";
	public static final String EXTRA_ACCEPT_HEADER = 
			"com.mivorio.dev410805.app377024.extra.ACCEPT_HEADER";
	public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = 
			"com.mivorio.dev410805.app377024.extra.UNACCEPTABLE_MIME_TYPES";
	/**
	 * Used by the save and load actions when the intent has no EXTRA_FILENAME or an empty one.
	 */
	public static final String DEFAULT_CACHE_FILENAME = 
			"com.mivorio.dev410805.app377024_cache.dat";
	public static final String DOWNLOADER_ACTION_CANCEL = 
			"com.mivorio.dev410805.app377024.FileDownloader.action.CANCEL";
	public static final String DOWNLOADER_BROADCAST_DOWNLOADED = 
			"com.mivorio.dev410805.app377024.FileDownloader.broadcast.DOWNLOADED";
	public static final String DOWNLOADER_BROADCAST_DOWNLOADING = 
			"com.mivorio.dev410805.app377024.FileDownloader.broadcast.DOWNLOADING";
	public static final String DOWNLOADER_BROADCAST_CANCELLED = 
			"com.mivorio.dev410805.app377024.FileDownloader.broadcast.CANCELLED";
	public static final String DOWNLOADER_BROADCAST_ERROR = 
			"com.mivorio.dev410805.app377024.FileDownloader.broadcast.ERROR";
	public static final String SAVER_BROADCAST_SAVED = 
			"com.mivorio.dev410805.app377024.AudioCacheSaver.broadcast.SAVED";
	public static final String SAVER_BROADCAST_CANCELLED = 
			"com.mivorio.dev410805.app377024.AudioCacheSaver.broadcast.CANCELLED";
	public static final String SAVER_BROADCAST_ERROR = 
			"com.mivorio.dev410805.app377024.AudioCacheSaver.broadcast.ERROR";
	public static final String LOADER_BROADCAST_LOADED = 
			"com.mivorio.dev410805.app377024.AudioCacheLoader.broadcast.LOADED";
	public static final String LOADER_BROADCAST_CANCELLED = 
			"com.mivorio.dev410805.app377024.AudioCacheLoader.broadcast.CANCELLED";
	public static final String LOADER_BROADCAST_ERROR = 
			"com.mivorio.dev410805.app377024.AudioCacheLoader.broadcast.ERROR";

    public static class FileDownloaderReceiver extends BroadcastReceiver {

    	final AudioCacheService service;

    	public FileDownloaderReceiver(AudioCacheService service) {
    		this.service = service;
    	}

        @Override
        public void onReceive(Context context, Intent intent) {

        	// Each branch acts only when the URI is already in the current map. Replies for URIs
        	// the map does not know, including downloads begun before a load replaced the map, are
        	// dropped.
        	String action = intent.getAction();
        	if (AudioCacheService.DOWNLOADER_BROADCAST_DOWNLOADING.equals(action)) {
    			// check that intent is for this service
        		String uri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);

        		if (uri != null && uri.length() > 0 && service.cache.isCached(uri)) {
            		String path = intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH);
                    service.cache.setStatus(uri, CacheState.DOWNLOADING);
                	service.broadcastDownloading(uri, path);
        		}
        	}
        	if (AudioCacheService.DOWNLOADER_BROADCAST_DOWNLOADED.equals(action)) {
    			// check that intent is for this service
        		String uri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);

        		if (uri != null && uri.length() > 0 && service.cache.isCached(uri)) {
            		String path = intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH);
                    // A finished download always sets autoplay true in the map, whatever
                    // EXTRA_AUTOPLAY holds; the extra is only forwarded in BROADCAST_DOWNLOADED.
                    service.cache.setAutoplay(uri, true);
                    service.cache.setStatus(uri, CacheState.DOWNLOADED);

                	boolean autoPlay = intent.getBooleanExtra(AudioCacheService.EXTRA_AUTOPLAY, false);

                	service.broadcastDownloaded(uri, path, autoPlay);
        		}
        	} else if (AudioCacheService.DOWNLOADER_BROADCAST_CANCELLED.equals(action)) {
        		String uri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
    			if (uri != null && uri.length() > 0 && service.cache.isCached(uri)) {
                    // A cancel only changes the status; unlike the other outcomes, no broadcast is
                    // sent.
                    service.cache.setStatus(uri, CacheState.CANCELLED);
        		}
        	} else if (AudioCacheService.DOWNLOADER_BROADCAST_ERROR.equals(action)) {
        		String uri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
        		if (uri != null && uri.length() > 0 && service.cache.isCached(uri)) {
                    service.cache.setStatus(uri, CacheState.ERROR);
    	    		String errorMessage = intent.getStringExtra(AudioCacheService.EXTRA_ERROR_MESSAGE);
    	    		if (errorMessage != null && errorMessage.length() > 0) {
    	    			// The error broadcast names the URI in EXTRA_FILE, with the message if there is one.
    	    			service.broadcastErrorMessage(uri, errorMessage);
    	    		} else {
    	            	service.broadcastErrorFile(uri);
    	    		}
        		}

        	}
        }
    }

    /**
     * Applies AudioCacheSaver results. A saved, cancelled or error reply each ends the save and then
     * starts any queued load, so a failed save still lets the switch from setCacheFile go ahead. Replies
     * for other files are ignored.
     */
    public static class AudioCacheSaverReceiver extends BroadcastReceiver {

    	final AudioCacheService service;

    	public AudioCacheSaverReceiver(AudioCacheService service) {
    		this.service = service;
    	}

        @Override
        public void onReceive(Context context, Intent intent) {
        	String action = intent.getAction();
        	if (AudioCacheService.SAVER_BROADCAST_SAVED.equals(action)) {
        		String file = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        		// The reply must name the file in savingFile. A reply for an older save that a
        		// later startSave has replaced is ignored, and queuedFile stays waiting.
        		if (file != null && file.equals(service.savingFile)) {
        			service.broadcastSaved(file);
        			service.saving = false;
        			service.savingFile = "";

        			// if another file was queued, load it
        			if (service.queuedFile != null && service.queuedFile.length() > 0) {
        				service.startLoad(service.queuedFile);
        				service.queuedFile = "";
        			}
        		}
        	} else if (AudioCacheService.SAVER_BROADCAST_CANCELLED.equals(action)) {
        		String file = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        		if (file != null && file.equals(service.savingFile)) {
        			service.broadcastCancelled(file);
        			service.saving = false;
        			service.savingFile = "";

        			// if another file was queued, load it
        			if (service.queuedFile != null && service.queuedFile.length() > 0) {
        				service.startLoad(service.queuedFile);
        				service.queuedFile = "";
        			}
        		}
        	} else if (AudioCacheService.SAVER_BROADCAST_ERROR.equals(action)) {
        		String file = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        		if (file != null && file.equals(service.savingFile)) {
        			service.broadcastErrorFile(file);
        			service.saving = false;
        			service.savingFile = "";

        			// if another file was queued, load it
        			if (service.queuedFile != null && service.queuedFile.length() > 0) {
        				service.startLoad(service.queuedFile);
        				service.queuedFile = "";
        			}
        		}
        	}
        }
    }

    public static class AudioCacheLoaderReceiver extends BroadcastReceiver {

    	final AudioCacheService service;

    	public AudioCacheLoaderReceiver(AudioCacheService service) {
    		this.service = service;
    	}

        @Override
        public void onReceive(Context context, Intent intent) {
        	String action = intent.getAction();
        	if (AudioCacheService.LOADER_BROADCAST_LOADED.equals(action)) {
        		String file = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        		if (file != null && file.equals(service.loadingFile)) {

        			// assign cache to newly loaded cache
        			service.pendingLoadFile = file;
        			// pendingLoadFile becomes the loaded file, so later switches and onDestroy
        			// save back to it. The map is replaced wholesale by the one in the intent,
        			// which must be an AudioCacheMap. Entries of the old map that are missing from
        			// it disappear, and the new map gets a ServiceCacheCallback because onCreate's
        			// listener sat on the old one.
        			service.cache = (AudioCacheMap) intent.getParcelableExtra
        					(AudioCacheService.EXTRA_AUDIO_CACHE);

        			// clear queued file so we don't try to load it
        			if (file.equals(service.queuedFile)) {
        				service.queuedFile = "";
        			}

        			// set listener on restored cache
        			service.cache.setListener
        				(new ServiceCacheCallback(service));

        			// The load state is cleared only after the broadcast, so a listener reacting
        			// synchronously still sees loadingFile set.
        			service.broadcastLoaded(file);
        			service.loading = false;
        			service.loadingFile = "";
        		}
        	} else if (AudioCacheService.LOADER_BROADCAST_CANCELLED.equals(action)) {
        		String file = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        		// A cancelled or failed load leaves cache and pendingLoadFile as they were, so the
        		// previous map stays in use.
        		if (file != null && file.equals(service.loadingFile)) {
        			service.broadcastCancelled(file);
        			service.loading = false;
        			service.loadingFile = "";
        		}
        	} else if (AudioCacheService.LOADER_BROADCAST_ERROR.equals(action)) {
        		String file = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        		if (file != null && file.equals(service.loadingFile)) {
        			service.broadcastErrorFile(file);
        			service.loading = false;
        			service.loadingFile = "";
        		}
        	}
        }
    }
}

/*
 * Holds one CacheItem per source URI under the object's lock and maps each URI to a file under a
 * fixed external-storage folder. Setters create the entry on first use through entry(), so any URI
 * ever set counts as cached, while getters leave the map unchanged and fall back to NONE, "" or
 * CacheItem.empty(). A status change is reported to the single listener. The same entry fields, in
 * the same order, go through write/read for the file and writeToParcel/createFromParcel for
 * intents, so the two pairs must stay in step.
 */
package com.mivorio.dev410805.app377024;

import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * The cache map. Downloads go to the app's folder on external storage, one file per URI. The map
 * travels to the saver and back from the loader as a Parcelable, and is stored as a data stream.
 */
public class AudioCacheMap implements CacheMap, Parcelable {

	static final AudioCacheMap EMPTY = new AudioCacheMap();

	private final HashMap<String, CacheItem> items = new HashMap<String, CacheItem>();
	private AudioCacheListener listener;

	public AudioCacheMap() {
	}

	/**
	 * Callers hold the lock, except read and createFromParcel, which fill a map no other thread
	 * can see yet.
	 */
	private CacheItem entry(String fromUri) {
		CacheItem item = items.get(fromUri);
		if (item == null) {
			item = new CacheItem();
			items.put(fromUri, item);
		}
		return item;
	}

	@Override
	public synchronized String getPath(String fromUri) {
		CacheItem item = items.get(fromUri);
		return item != null ? item.path : "";
	}

	@Override
	public synchronized boolean isCached(String fromUri) {
		// True for any URI a setter has touched, whatever its status.
		return items.containsKey(fromUri);
	}

	@Override
	public synchronized CacheItem getItem(String fromUri) {
		CacheItem item = items.get(fromUri);
		return item != null ? item.copy() : CacheItem.empty();
	}

	// a finished download is ready as well
	@Override
	public synchronized boolean isReady(String fromUri) {
		CacheState status = getStatus(fromUri);
		return status == CacheState.READY || status == CacheState.DOWNLOADED;
	}

	@Override
	public synchronized CacheState getStatus(String fromUri) {
		CacheItem item = items.get(fromUri);
		return item != null ? item.status : CacheState.NONE;
	}

	@Override
	public String getTempPath(String fromUri) {
		return getFileName(fromUri) + ".tmp";
	}

	// the URI with every character unsafe in a file name replaced by '_'
	@Override
	public String getFileName(String fromUri) {
		return new File(getCacheDirPath(), fromUri.replaceAll("[^A-Za-z0-9._-]", "_")).getAbsolutePath();
	}

	@Override
	public synchronized void setProgress(String fromUri, int progress) {
		entry(fromUri).progress = progress;
	}

	@Override
	public void setStatus(String fromUri, CacheState status) {
		// The listener is picked under the lock but called after it is released, so the callback
		// runs without holding this map's monitor; setting the status an entry already has tells
		// nobody.
		AudioCacheListener changed = null;
		synchronized (this) {
			CacheItem item = entry(fromUri);
			if (item.status != status) {
				item.status = status;
				changed = listener;
			}
		}
		if (changed != null) {
			changed.onStatusChanged(fromUri, status);
		}
	}

	@Override
	public synchronized void setPath(String fromUri, String toPath) {
		entry(fromUri).path = toPath;
	}

	@Override
	public void setProgressStatus(String fromUri, int progress, CacheState status) {
		// Progress is stored first, so a listener told of the new status already reads the new
		// progress.
		setProgress(fromUri, progress);
		setStatus(fromUri, status);
	}

	@Override
	public synchronized void setAutoplay(String fromUri, boolean autoplay) {
		entry(fromUri).autoplay = autoplay;
	}

	@Override
	public String getCacheDirPath() {
		return new File(Environment.getExternalStorageDirectory(),
				"Android/data/com.mivorio.dev410805.app377024/cache/audio").getAbsolutePath();
	}

	@Override
	public synchronized void setListener(AudioCacheListener listener) {
		// Only one listener is kept; a new one replaces the last, and null stops reports.
		this.listener = listener;
	}

	synchronized void write(DataOutputStream out) throws IOException {
		// Layout: entry count, then per entry the URI, status name, path, progress and autoplay;
		// read expects exactly this order.
		out.writeInt(items.size());
		for (Map.Entry<String, CacheItem> e : items.entrySet()) {
			CacheItem item = e.getValue();
			out.writeUTF(e.getKey());
			out.writeUTF(item.status.name());
			out.writeUTF(item.path);
			out.writeInt(item.progress);
			out.writeBoolean(item.autoplay);
		}
	}

	static AudioCacheMap read(DataInputStream in) throws IOException {
		AudioCacheMap map = new AudioCacheMap();
		// A count of zero or below yields an empty map.
		for (int count = in.readInt(); count > 0; count--) {
			CacheItem item = map.entry(in.readUTF());
			// An unknown status name makes valueOf throw IllegalArgumentException, which
			// AudioCacheLoader catches and replies ERROR.
			item.status = CacheState.valueOf(in.readUTF());
			item.path = in.readUTF();
			item.progress = in.readInt();
			item.autoplay = in.readBoolean();
		}
		return map;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public synchronized void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(items.size());
		for (Map.Entry<String, CacheItem> e : items.entrySet()) {
			CacheItem item = e.getValue();
			dest.writeString(e.getKey());
			dest.writeString(item.status.name());
			dest.writeString(item.path);
			dest.writeInt(item.progress);
			// Autoplay travels as 1 or 0, and createFromParcel treats any non-zero int as true.
			dest.writeInt(item.autoplay ? 1 : 0);
		}
	}

	public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
		@Override
		public AudioCacheMap createFromParcel(Parcel source) {
			AudioCacheMap map = new AudioCacheMap();
			for (int count = source.readInt(); count > 0; count--) {
				CacheItem item = map.entry(source.readString());
				item.status = CacheState.valueOf(source.readString());
				item.path = source.readString();
				item.progress = source.readInt();
				item.autoplay = source.readInt() != 0;
			}
			return map;
		}

		@Override
		public AudioCacheMap[] newArray(int size) {
			return new AudioCacheMap[size];
		}
	};
}

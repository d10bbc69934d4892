package com.mivorio.dev410805.app377024;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: its uri (a stream or file URL, or a file name in the playlist's asset
 * folder), title, description and type, plus optional artist, album and year.
 */
public class AudioItem implements Parcelable {

	/** Kind of a track, read from its type string (R.array.RadioN_track_types). */
	public enum Type {
		STREAM, ASSET, FILE;

		// Reads a type string such as "stream", "asset" or "file"; anything else is a file.
		static Type fromString(String type) {
			if ("stream".equalsIgnoreCase(type)) return STREAM;
			if ("asset".equalsIgnoreCase(type)) return ASSET;
			return FILE;
		}

		// A live stream: it has no length and can't be cached or set as a ringtone.
		public boolean isStream() {
			return this == STREAM;
		}
	}

	private final String uri;
	private final String title;
	private final String description;
	private final String type;
	private final String artist;
	private final String album;
	private final String year;

	public AudioItem(String uri, String title, String description, String type,
			String artist, String album, String year) {
		this.uri = uri;
		this.title = title;
		this.description = description;
		this.type = type;
		this.artist = artist;
		this.album = album;
		this.year = year;
	}

	public AudioItem(String uri, String title, String description, String type) {
		this(uri, title, description, type, "", "", "");
	}

	// An item with no uri, used where a track is needed but none is known.
	public static AudioItem empty() {
		return new AudioItem("", "", "", "");
	}

	public String getUri() {
		return uri;
	}

	public String getTitle() {
		return title;
	}

	public String getDescription() {
		return description;
	}

	// The type string as given in the track types array.
	public String getTypeName() {
		return type;
	}

	public Type getType() {
		return Type.fromString(type);
	}

	public String getArtist() {
		return artist;
	}

	public String getAlbum() {
		return album;
	}

	public String getYear() {
		return year;
	}

	// A file in the playlist's asset folder, opened with getAssets().openFd(folder + "/" + uri).
	public boolean isAsset() {
		return getType() == Type.ASSET;
	}

	// A remote file, which the audio cache can download.
	public boolean isCacheable() {
		return getType() == Type.FILE;
	}

	// Whether the uri means something outside the app, so it may be added to shared text.
	public boolean hasShareableUri() {
		return !isAsset() && uri != null && uri.length() > 0;
	}

	// Same track: same uri, type and title.
	public boolean isSameItem(AudioItem other) {
		return other != null && equal(uri, other.uri) && equal(type, other.type)
				&& equal(title, other.title);
	}

	public static boolean isSame(AudioItem a, AudioItem b) {
		return a == b || (a != null && a.isSameItem(b));
	}

	private static boolean equal(String a, String b) {
		return a == null ? b == null : a.equals(b);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(uri);
		out.writeString(title);
		out.writeString(description);
		out.writeString(type);
		out.writeString(artist);
		out.writeString(album);
		out.writeString(year);
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		public AudioItem createFromParcel(Parcel in) {
			return new AudioItem(in.readString(), in.readString(), in.readString(),
					in.readString(), in.readString(), in.readString(), in.readString());
		}

		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}

package com.mivorio.dev410805.app377024;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * The tracks of one screen, built by a PlaylistExpander, with a current index that moves as the
 * repeat mode and playlist mode say. The folder is the playlist's id and the asset folder that
 * holds its asset tracks.
 */
public class Playlist {

	// Type string of a track whose file names an asset sub-folder; expanding the playlist puts
	// one asset track per file in that folder in its place.
	static final String TYPE_FOLDER = "folder";

	private static final Random random = new Random();

	private final String folder;
	private final String name;
	private final String owner;
	private final PlaylistLoadMode loadMode;
	private final List<AudioItem> items;
	private PlaylistMode playlistMode;
	private RepeatMode repeatMode;
	private PlaybackState playerState = PlaybackState.Stopped;
	private int currentIndex = -1;

	Playlist(String folder, String name, String owner, PlaylistLoadMode loadMode,
			PlaylistMode playlistMode, RepeatMode repeatMode, List<AudioItem> items) {
		this.folder = folder;
		this.name = name;
		this.owner = owner;
		this.loadMode = loadMode;
		this.playlistMode = playlistMode;
		this.repeatMode = repeatMode;
		this.items = new ArrayList<AudioItem>(items);
	}

	// True when the tracks name an asset folder to expand, which is slow enough to be left to
	// the screen's playlist manager.
	public static boolean isExpandable(Context context, int typesArrayId, int filesArrayId) {
		String[] types = context.getResources().getStringArray(typesArrayId);
		String[] files = context.getResources().getStringArray(filesArrayId);
		for (int i = 0; i < types.length && i < files.length; i++) {
			if (TYPE_FOLDER.equalsIgnoreCase(types[i])) {
				return true;
			}
		}
		return false;
	}

	// The asset folder, which is also the playlist's id.
	public String getFolder() {
		return folder;
	}

	public String getName() {
		return name;
	}

	// Class name of the activity the playlist belongs to.
	public String getOwner() {
		return owner;
	}

	public PlaylistLoadMode getLoadMode() {
		return loadMode;
	}

	public boolean isSamePlaylist(Playlist other) {
		return other != null && (folder == null ? other.folder == null : folder.equals(other.folder));
	}

	public int size() {
		return items.size();
	}

	public boolean isValidIndex(int index) {
		return index >= 0 && index < items.size();
	}

	public AudioItem getItem(int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}

	public String getItemUri(int index) {
		AudioItem item = getItem(index);
		return item == null ? null : item.getUri();
	}

	public int indexOf(AudioItem item) {
		for (int i = 0; i < items.size(); i++) {
			if (AudioItem.isSame(items.get(i), item)) {
				return i;
			}
		}
		return -1;
	}

	public int indexOfUri(String uri) {
		for (int i = 0; i < items.size(); i++) {
			if (uri != null && uri.equals(items.get(i).getUri())) {
				return i;
			}
		}
		return -1;
	}

	public int getCurrentIndex() {
		return currentIndex;
	}

	public void setCurrentIndex(int index) {
		currentIndex = index;
	}

	public boolean isCurrentIndex(int index) {
		return index == currentIndex;
	}

	public AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	public PlaylistMode getPlaylistMode() {
		return playlistMode;
	}

	public void setPlaylistMode(PlaylistMode mode) {
		playlistMode = mode;
	}

	public RepeatMode getRepeatMode() {
		return repeatMode;
	}

	public void setRepeatMode(RepeatMode mode) {
		repeatMode = mode;
	}

	public PlaybackState getPlayerState() {
		return playerState;
	}

	public void setPlayerState(PlaybackState state) {
		playerState = state;
	}

	/**
	 * Moves to the track to play next and returns false when there is none (the end of the list
	 * with repeat off). A finished track is played again with ONE_TRACK, unless the user asked
	 * for the next one; SHUFFLE picks another track at random; ALL_TRACKS wraps to the first.
	 */
	public boolean next(AdvanceReason reason) {
		int size = items.size();
		if (size == 0) {
			return false;
		}
		if (!isValidIndex(currentIndex)) {
			currentIndex = 0;
		} else if (repeatMode == RepeatMode.ONE_TRACK && reason != AdvanceReason.MANUAL) {
			// stays on the current track
		} else if (playlistMode == PlaylistMode.SHUFFLE && size > 1) {
			currentIndex = otherIndex(size);
		} else if (currentIndex + 1 < size) {
			currentIndex++;
		} else if (repeatMode == RepeatMode.ALL_TRACKS) {
			currentIndex = 0;
		} else {
			return false;
		}
		return true;
	}

	// Moves to the track before the current one, as next does the other way.
	public boolean previous() {
		int size = items.size();
		if (size == 0) {
			return false;
		}
		if (!isValidIndex(currentIndex)) {
			currentIndex = 0;
		} else if (playlistMode == PlaylistMode.SHUFFLE && size > 1) {
			currentIndex = otherIndex(size);
		} else if (currentIndex > 0) {
			currentIndex--;
		} else if (repeatMode == RepeatMode.ALL_TRACKS) {
			currentIndex = size - 1;
		} else {
			return false;
		}
		return true;
	}

	// A random index other than the current one.
	private int otherIndex(int size) {
		int index = random.nextInt(size - 1);
		return index >= currentIndex ? index + 1 : index;
	}
}

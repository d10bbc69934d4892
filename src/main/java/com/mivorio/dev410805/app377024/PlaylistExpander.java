package com.mivorio.dev410805.app377024;

import android.content.Context;
import android.content.res.Resources;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Builds a Playlist from four parallel track arrays (files, titles, descriptions, types). A track
 * of type "folder" names a sub-folder of the playlist's asset folder; it is expanded into one
 * asset track per file in that folder. A build can be cancelled from another thread.
 */
public class PlaylistExpander {

	volatile CancelState state = CancelState.PENDING;
	private Context context;
	private String folder;
	private String name;
	private String owner;
	private PlaylistLoadMode loadMode = PlaylistLoadMode.AUTOMATIC;
	private PlaylistMode playlistMode = PlaylistMode.SEQUENTIAL;
	private RepeatMode repeatMode = RepeatMode.OFF;
	private String[] files = new String[0];
	private String[] titles = new String[0];
	private String[] descriptions = new String[0];
	private String[] types = new String[0];

	public PlaylistExpander(Context context) {
		this.context = context;
	}

	public PlaylistExpander(String folder, String name) {
		this.folder = folder;
		this.name = name;
	}

	public PlaylistExpander setAssetFolder(String folder) {
		this.folder = folder;
		return this;
	}

	public PlaylistExpander setTracks(Context context, int filesArrayId, int titlesArrayId,
			int descriptionsArrayId, int typesArrayId) {
		Resources resources = context.getResources();
		return setTracks(context, resources.getStringArray(filesArrayId),
				resources.getStringArray(titlesArrayId),
				resources.getStringArray(descriptionsArrayId),
				resources.getStringArray(typesArrayId));
	}

	public PlaylistExpander setTracks(Context context, String[] files, String[] titles,
			String[] descriptions, String[] types) {
		this.context = context;
		this.files = files;
		this.titles = titles;
		this.descriptions = descriptions;
		this.types = types;
		return this;
	}

	public PlaylistExpander setLoadMode(PlaylistLoadMode loadMode) {
		this.loadMode = loadMode;
		return this;
	}

	public PlaylistExpander setPlaylistMode(PlaylistMode playlistMode) {
		this.playlistMode = playlistMode;
		return this;
	}

	public PlaylistExpander setRepeatMode(RepeatMode repeatMode) {
		this.repeatMode = repeatMode;
		return this;
	}

	// Class name of the activity the playlist belongs to.
	public PlaylistExpander setOwner(String owner) {
		this.owner = owner;
		return this;
	}

	// Returns the playlist, or null when cancelled or an asset folder can't be listed.
	public Playlist build() {
		state = CancelState.RUNNING;
		List<AudioItem> items = new ArrayList<AudioItem>();
		for (int i = 0; i < files.length; i++) {
			if (isCancelled()) {
				return null;
			}
			if (Playlist.TYPE_FOLDER.equalsIgnoreCase(types[i])) {
				String[] assets;
				try {
					assets = context.getAssets().list(folder + "/" + files[i]);
				} catch (IOException e) {
					e.printStackTrace();
					state = CancelState.FINISHED;
					return null;
				}
				for (String asset : assets) {
					int dot = asset.lastIndexOf('.');
					items.add(new AudioItem(files[i] + "/" + asset,
							dot > 0 ? asset.substring(0, dot) : asset, descriptions[i], "asset"));
				}
			} else {
				items.add(new AudioItem(files[i], titles[i], descriptions[i], types[i]));
			}
		}
		if (isCancelled()) {
			return null;
		}
		state = CancelState.FINISHED;
		return new Playlist(folder, name, owner, loadMode, playlistMode, repeatMode, items);
	}

	public void cancel() {
		state = CancelState.CANCELLED;
	}

	public boolean isCancelled() {
		return state == CancelState.CANCELLED;
	}

	public boolean isPending() {
		return state == CancelState.PENDING;
	}

	public boolean isRunning() {
		return state == CancelState.RUNNING;
	}
}

package com.mivorio.dev410805.app377024;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist saved as a JSON file in the app's private files, with the time it was saved. A load
 * or save can be cancelled from another thread by setting state to CANCELLED.
 */
public class PlaylistFile {

	volatile CancelState state = CancelState.PENDING;
	// When the file was saved, in milliseconds since the epoch; read by the managers' age check.
	long savedTimeMillis;
	private Playlist playlist;
	private boolean failed;

	// For loading.
	public PlaylistFile() {
	}

	// For saving.
	public PlaylistFile(Playlist playlist) {
		this.playlist = playlist;
	}

	/**
	 * Reads the file. A missing file throws FileNotFoundException and a read error IOException;
	 * content that is not a saved playlist sets the failed flag instead.
	 */
	public void load(Context context, String filename) throws FileNotFoundException, IOException {
		if (isCancelled()) {
			return;
		}
		state = CancelState.RUNNING;
		InputStream in = context.openFileInput(filename);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try {
			byte[] buffer = new byte[4096];
			int n;
			while ((n = in.read(buffer)) != -1 && !isCancelled()) {
				bytes.write(buffer, 0, n);
			}
		} finally {
			in.close();
		}
		if (isCancelled()) {
			return;
		}
		try {
			JSONObject json = new JSONObject(bytes.toString("UTF-8"));
			JSONArray tracks = json.getJSONArray("items");
			List<AudioItem> items = new ArrayList<AudioItem>();
			for (int i = 0; i < tracks.length() && !isCancelled(); i++) {
				JSONObject track = tracks.getJSONObject(i);
				items.add(new AudioItem(track.getString("uri"), track.optString("title"),
						track.optString("description"), track.optString("type"),
						track.optString("artist"), track.optString("album"), track.optString("year")));
			}
			savedTimeMillis = json.getLong("savedTimeMillis");
			playlist = new Playlist(json.optString("folder", null), json.optString("name", null),
					json.optString("owner", null),
					PlaylistLoadMode.valueOf(json.getString("loadMode")),
					PlaylistMode.valueOf(json.getString("playlistMode")),
					RepeatMode.valueOf(json.getString("repeatMode")), items);
		} catch (JSONException e) {
			failed = true;
		} catch (IllegalArgumentException e) {
			failed = true;
		}
		if (!isCancelled()) {
			state = CancelState.FINISHED;
		}
	}

	public void save(Context context, String filename) throws IOException {
		if (isCancelled()) {
			return;
		}
		state = CancelState.RUNNING;
		savedTimeMillis = System.currentTimeMillis();
		String text;
		try {
			JSONArray tracks = new JSONArray();
			for (int i = 0; i < playlist.size(); i++) {
				AudioItem item = playlist.getItem(i);
				tracks.put(new JSONObject().put("uri", item.getUri()).put("title", item.getTitle())
						.put("description", item.getDescription()).put("type", item.getTypeName())
						.put("artist", item.getArtist()).put("album", item.getAlbum())
						.put("year", item.getYear()));
			}
			text = new JSONObject().put("savedTimeMillis", savedTimeMillis)
					.put("folder", playlist.getFolder()).put("name", playlist.getName())
					.put("owner", playlist.getOwner()).put("loadMode", playlist.getLoadMode().name())
					.put("playlistMode", playlist.getPlaylistMode().name())
					.put("repeatMode", playlist.getRepeatMode().name())
					.put("items", tracks).toString();
		} catch (JSONException e) {
			throw new IOException(e);
		}
		OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
		try {
			out.write(text.getBytes("UTF-8"));
		} finally {
			out.close();
		}
		state = CancelState.FINISHED;
	}

	// The loaded playlist.
	public Playlist getPlaylist(Context context) {
		return playlist;
	}

	// True when the file was read but held no saved playlist.
	public boolean isFailed() {
		return failed;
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

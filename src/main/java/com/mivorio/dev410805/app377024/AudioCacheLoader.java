package com.mivorio.dev410805.app377024;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache map from the app-private file the intent names and replies LOADED with the map,
 * or ERROR. A file not written yet loads as an empty map.
 */
public class AudioCacheLoader extends IntentService {

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
		AudioCacheMap map = null;
		if (fileName != null && fileName.length() > 0) {
			try {
				DataInputStream in = new DataInputStream(new BufferedInputStream(openFileInput(fileName)));
				try {
					map = AudioCacheMap.read(in);
				} finally {
					in.close();
				}
			} catch (FileNotFoundException e) {
				map = new AudioCacheMap();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			}
		}
		Intent broadcast = new Intent(map != null ? AudioCacheService.LOADER_BROADCAST_LOADED
				: AudioCacheService.LOADER_BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(AudioCacheService.EXTRA_FILENAME, fileName);
		if (map != null) {
			broadcast.putExtra(AudioCacheService.EXTRA_AUDIO_CACHE, map);
		}
		sendBroadcast(broadcast);
	}
}

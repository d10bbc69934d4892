/*
 * Persists an AudioCacheMap received in an intent and broadcasts the outcome with the file name
 * echoed back.
 */
package com.mivorio.dev410805.app377024;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Writes the cache map of the intent to the app-private file it names, and replies SAVED or ERROR.
 */
public class AudioCacheSaver extends IntentService {

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
		AudioCacheMap map = intent.getParcelableExtra(AudioCacheService.EXTRA_AUDIO_CACHE);
		// The reply stays ERROR unless the map is written and the stream closed without an
		// IOException; a missing file name or map never opens a file.
		String result = AudioCacheService.SAVER_BROADCAST_ERROR;
		if (fileName != null && fileName.length() > 0 && map != null) {
			try {
				DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
						openFileOutput(fileName, Context.MODE_PRIVATE)));
				try {
					map.write(out);
				} finally {
					// Closing flushes the buffer, so a failed final write still lands in the catch
					// and keeps ERROR.
					out.close();
				}
				result = AudioCacheService.SAVER_BROADCAST_SAVED;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		Intent broadcast = new Intent(result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(AudioCacheService.EXTRA_FILENAME, fileName);
		sendBroadcast(broadcast);
	}
}

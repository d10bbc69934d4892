/*
 * An intent is handled on the IntentService worker thread, one at a time: onHandleIntent reads the
 * item, folder and type extras and hands them to setSound. setSound opens an input stream and file
 * name by source kind, builds the MediaStore values, gets an output either from a MediaStore
 * insert (Android 10 on) or as a file in the public folder, copies the bytes and sets the default
 * sound. The uri it returns is the only sign of success, and onHandleIntent turns it into one of
 * the two replies.
 */
package com.mivorio.dev410805.app377024;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Sets a playlist item as the default ringtone, notification or alarm sound: the sound (an asset of
 * the playlist folder, a remote file or a local file) is copied to the matching public folder, registered with
 * MediaStore and set through RingtoneManager. Replies RINGTONE_SET, or ERROR with a message.
 */
public class SetRingtoneService extends IntentService {

	/**
	 * Keys of the request and reply extras; the type extra is sent back in both replies.
	 */
	public static final String EXTRA_AUDIO_ITEM = "com.mivorio.dev410805.app377024.SetRingtoneService.AUDIO_ITEM";
	public static final String EXTRA_AUDIO_FOLDER = "com.mivorio.dev410805.app377024.SetRingtoneService.AUDIO_FOLDER";
	public static final String EXTRA_RINGTONE_TYPE = "com.mivorio.dev410805.app377024.SetRingtoneService.RINGTONE_TYPE";
	public static final String EXTRA_RINGTONE_URI = "com.mivorio.dev410805.app377024.SetRingtoneService.RINGTONE_URI";
	public static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev410805.app377024.SetRingtoneService.ERROR_MESSAGE";
	public static final String BROADCAST_RINGTONE_SET = "com.mivorio.dev410805.app377024.SetRingtoneService.RINGTONE_SET";
	public static final String BROADCAST_ERROR = "com.mivorio.dev410805.app377024.SetRingtoneService.ERROR";

	/**
	 * The name labels the IntentService worker thread.
	 */
	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// A missing item skips setSound and leads to the ERROR reply.
		AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
		String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
		// Type defaults to ringtone; it also picks the folder, the MediaStore flags and the error
		// label.
		int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);

		Uri soundUri = null;
		if (item != null) {
			// An IOException or SecurityException leaves soundUri null, so the reply is ERROR;
			// other runtime exceptions are not caught here.
			try {
				soundUri = setSound(item, folder, type);
			} catch (IOException e) {
				e.printStackTrace();
			} catch (SecurityException e) {
				e.printStackTrace();
			}
		}

		Intent broadcast = new Intent(soundUri != null ? BROADCAST_RINGTONE_SET : BROADCAST_ERROR);
		// A receiver's filter must list CATEGORY_DEFAULT, since every category of the broadcast
		// has to match it.
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_RINGTONE_TYPE, type);
		if (soundUri != null) {
			broadcast.putExtra(EXTRA_RINGTONE_URI, soundUri.toString());
		} else {
			// TYPE_ALARM picks alarm_sound, TYPE_NOTIFICATION notification_sound, and every other
			// type the ringtone label.
			int label = type == RingtoneManager.TYPE_NOTIFICATION ? R.string.notification_sound
					: type == RingtoneManager.TYPE_ALARM ? R.string.alarm_sound : R.string.ringtone;
			broadcast.putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.unable_to_set_sound, getString(label)));
		}
		sendBroadcast(broadcast);
	}

	/**
	 * Returns the MediaStore uri that was made the default for type, or null when no uri or output
	 * stream was obtained; I/O errors go to the caller.
	 */
	private Uri setSound(AudioItem item, String folder, int type) throws IOException {
		InputStream in;
		String name;
		if (item.isAsset()) {
			// assets are opened relative to the playlist folder, as the screens do
			String path = item.getUri();
			// A null or empty folder opens the uri from the asset root; folder "music" with uri
			// "a.mp3" opens "music/a.mp3".
			if (folder != null && folder.length() > 0) {
				path = folder + "/" + path;
			}
			in = getAssets().open(path);
			// The saved name drops any folder part of the asset path, so "sub/a.mp3" becomes
			// "a.mp3".
			name = new File(item.getUri()).getName();
		} else if (item.getUri().startsWith("http://") || item.getUri().startsWith("https://")) {
			// a remote file is read from its address, as the audio cache's downloader reads it
			in = HttpDownloadUtils.openConnection(item.getUri(), null, null, 30000, 60000).getInputStream();
			// The last path segment is the name; a query string is not part of it.
			name = Uri.parse(item.getUri()).getLastPathSegment();
		} else {
			// Any other uri is read as a local file; only the parsed path is kept, so a file uri
			// and a bare path both work.
			File source = new File(Uri.parse(item.getUri()).getPath());
			in = new FileInputStream(source);
			name = source.getName();
		}

		String directory = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
				: type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
		// An extension MimeTypeMap does not know leaves MIME_TYPE unset.
		String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(name));
		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.TITLE, item.getTitle());
		if (mimeType != null) {
			values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
		}
		// For the three known types exactly one flag is true; any other type value sets none.
		values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
		values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
		values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
		values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

		// from Android 10 on MediaStore places the file in the public folder and hands out its stream
		Uri soundUri;
		OutputStream out;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
			values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
			soundUri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
			// A failed insert leaves out null, so setSound returns null without copying.
			out = soundUri != null ? getContentResolver().openOutputStream(soundUri) : null;
		} else {
			// mkdirs is not checked; a folder that cannot be made shows up as an IOException from
			// FileOutputStream.
			File dir = Environment.getExternalStoragePublicDirectory(directory);
			dir.mkdirs();
			File file = new File(dir, name);
			values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
			// The file is opened before the insert, so if insert gives null the bytes are still
			// copied but null is returned and no default is set.
			out = new FileOutputStream(file);
			soundUri = getContentResolver().insert(
					MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
		}
		// The nested finally blocks close the output, then the input, on every path, the early
		// null return included.
		try {
			if (out == null) {
				return null;
			}
			try {
				// Copies in 8 KiB chunks until read returns -1.
				byte[] buffer = new byte[8192];
				int count;
				while ((count = in.read(buffer)) != -1) {
					out.write(buffer, 0, count);
				}
			} finally {
				out.close();
			}
		} finally {
			in.close();
		}

		if (soundUri != null) {
			RingtoneManager.setActualDefaultRingtoneUri(this, type, soundUri);
		}
		return soundUri;
	}
}

/*
 * IntentService runs each intent on one worker thread, in turn. onHandleIntent reads the item, the
 * optional asset folder and the sound type from extras named with PREFIX, then builds the
 * MediaStore row. It gets an output uri and stream in one of two ways, chosen by the API level,
 * copies the bytes that open returns, and sets the new default. Any IOException or
 * RuntimeException swaps the success intent for an ERROR intent, so each request ends in one
 * broadcast.
 */
package com.torbefen.fullalbum.offline;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Sets a track as the ringtone, notification or alarm sound, one request at a time: copies it to
 * the public folder for that sound on external storage, registers it in MediaStore and makes it
 * the default. Broadcasts RINGTONE_SET, or ERROR with its message.
 */
public class SetRingtoneService extends IntentService {

	/**
	 * Extras and actions are all named with this prefix, so the sender and the receivers must use
	 * the same strings.
	 */
	private static final String PREFIX = "com.torbefen.fullalbum.offline.SetRingtoneService.";

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// A missing item makes item.url throw a NullPointerException, which the catch turns into
		// an ERROR broadcast.
		AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
		String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
		// A missing type means ringtone; a type that is neither alarm nor notification also goes
		// to the ringtones folder.
		int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
		Intent result = new Intent(PREFIX + "RINGTONE_SET");
		try {
			String directory = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
					: type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS : Environment.DIRECTORY_RINGTONES;
			// The file name is what follows the last slash; for example "a/b/song.mp3" gives
			// "song.mp3", and a url with no slash is used whole.
			String name = item.url.substring(item.url.lastIndexOf('/') + 1);
			ContentValues values = new ContentValues();
			values.put(MediaStore.MediaColumns.TITLE, item.title);
			// Can be null when the extension is not known.
			values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(name));
			values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
			values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
			values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
			values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
			Uri uri;
			OutputStream out;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
				// MediaStore places the file in the public folder and takes its bytes through the uri.
				values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
				values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
				uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
				out = uri == null ? null : getContentResolver().openOutputStream(uri);
			} else {
				File dir = Environment.getExternalStoragePublicDirectory(directory);
				// The result of mkdirs is ignored; if the folder cannot be made, the
				// FileOutputStream below throws IOException.
				dir.mkdirs();
				File file = new File(dir, name);
				values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
				// The row is inserted before the bytes are copied.
				uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
				out = new FileOutputStream(file);
			}
			// The message of this exception becomes the ERROR_MESSAGE extra.
			if (uri == null || out == null) {
				throw new IOException("MediaStore refused " + name);
			}
			// Both streams are closed once the copy ends.
			try (InputStream in = open(item, folder); OutputStream copy = out) {
				byte[] buffer = new byte[65536];
				for (int n; (n = in.read(buffer)) > 0; ) {
					copy.write(buffer, 0, n);
				}
			}
			RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
		} catch (IOException | RuntimeException e) {
			// String.valueOf turns a null message into "null", so the extra is never null.
			result = new Intent(PREFIX + "ERROR").putExtra(PREFIX + "ERROR_MESSAGE", String.valueOf(e.getMessage()));
		}
		// Every category of an intent must appear in a receiver's filter, so receivers must list
		// CATEGORY_DEFAULT.
		LocalBroadcastManager.getInstance(this).sendBroadcast(result.addCategory(Intent.CATEGORY_DEFAULT));
	}

	/** The track's bytes: the bundled asset, the offline cache's copy, or the file at its url. */
	private InputStream open(AudioItem item, String folder) throws IOException {
		if (item.isLocal()) {
			// With folder "tracks" and url "a.mp3", the asset opened is "tracks/a.mp3".
			return getAssets().open(folder == null || folder.isEmpty() ? item.url : folder + "/" + item.url);
		}
		AudioCacheMap cache = AudioCacheService.getCache("audio_cache.dat");
		// The file must also exist on disk, so a cache entry whose file is gone falls through to
		// the network.
		if (cache != null && cache.isCached(item.url) && new File(cache.getPath(item.url)).exists()) {
			return new FileInputStream(cache.getPath(item.url));
		}
		return new URL(item.url).openStream();
	}
}

package com.torbefen.fullalbum.offline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a cache file into a new map, puts it into AudioCacheService's static cache under the
 * file's name, and broadcasts LOADED, FILE_NOT_FOUND or ERROR, echoing MERGE_AND_DELETE. One file
 * at a time, in the order asked.
 */
public class AudioCacheLoader extends IntentService {

	private static final String EXTRA = "com.torbefen.fullalbum.offline.extra.";

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra(EXTRA + "FILENAME");
		String result;
		try (InputStream in = openFileInput(filename)) {
			AudioCacheService.putCache(filename, AudioCacheMap.read(in));
			result = "LOADED";
		} catch (FileNotFoundException e) {
			result = "FILE_NOT_FOUND";
		} catch (IOException e) {
			e.printStackTrace();
			result = "ERROR";
		}
		LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.torbefen.fullalbum.offline.AudioCacheLoader.broadcast." + result)
				.addCategory(Intent.CATEGORY_DEFAULT).putExtra(EXTRA + "FILENAME", filename)
				.putExtra(EXTRA + "MERGE_AND_DELETE", intent.getBooleanExtra(EXTRA + "MERGE_AND_DELETE", false)));
	}
}

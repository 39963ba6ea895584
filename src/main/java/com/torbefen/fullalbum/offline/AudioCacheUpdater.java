package com.torbefen.fullalbum.offline;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Records a finished download in another cache file than the current one (SET_DOWNLOADED): the
 * url (KEY) is marked downloaded at PATH, in the file and in its map if one is held. Broadcasts
 * SAVED, with AUTOPLAY and AUTOPLAY_INTENT echoed, or ERROR.
 */
public class AudioCacheUpdater extends IntentService {

	private static final String EXTRA = "com.torbefen.fullalbum.offline.extra.";

	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		AudioCacheSaver.startForeground(this);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
		String url = intent.getStringExtra(EXTRA + "KEY");
		String path = intent.getStringExtra(EXTRA + "PATH");
		Intent result = new Intent("com.torbefen.fullalbum.offline.AudioCacheUpdater.broadcast.ERROR");
		try {
			AudioCacheMap map = AudioCacheService.getCache(filename);
			if (map == null) {
				try (InputStream in = openFileInput(filename)) {
					map = AudioCacheMap.read(in);
				} catch (FileNotFoundException e) {
					map = new AudioCacheMap(null);
				}
			}
			map.setPath(url, path);
			map.setCached(url, true);
			map.setState(url, CacheItem.CacheItemState.DOWNLOADED);
			try (OutputStream out = openFileOutput(filename, MODE_PRIVATE)) {
				map.write(out);
			}
			result = new Intent("com.torbefen.fullalbum.offline.AudioCacheUpdater.broadcast.SAVED")
					.putExtra(EXTRA + "PATH", path)
					.putExtra(EXTRA + "AUTOPLAY", intent.getBooleanExtra(EXTRA + "AUTOPLAY", false))
					.putExtra(EXTRA + "AUTOPLAY_INTENT", (PendingIntent) intent.getParcelableExtra(EXTRA + "AUTOPLAY_INTENT"));
		} catch (IOException e) {
			e.printStackTrace();
		}
		LocalBroadcastManager.getInstance(this).sendBroadcast(result.addCategory(Intent.CATEGORY_DEFAULT).putExtra(EXTRA + "KEY", url));
	}
}

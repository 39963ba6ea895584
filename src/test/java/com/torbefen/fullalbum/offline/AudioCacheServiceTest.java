/*
 * Drives AudioCacheService through its intents and direct calls, and reads the outcome from the
 * broadcasts it sends, its cache entries and the files it leaves. Downloads fetch from
 * LocalServer, so a served path succeeds and an unserved one gets a 404. Each call is followed by
 * TestApp.runStartedServices, so the service work it started has run before the checks.
 */
package com.torbefen.fullalbum.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

	/**
	 * ACTION and EXTRA are prefixes: an intent's action or extra name is the prefix plus a suffix
	 * such as DOWNLOAD or FROM_URI.
	 */
	private static final String ACTION = "com.torbefen.fullalbum.offline.AudioCache.action.";
	private static final String EXTRA = "com.torbefen.fullalbum.offline.extra.";
	private static final String URL = LocalServer.BASE + "/track.wav";
	private final Application app = RuntimeEnvironment.getApplication();
	private final List<Intent> broadcasts = new ArrayList<>();

	@Before
	public void setUp() throws Exception {
		TestApp.reset();
		LocalServer.serve("/track.wav", "audio/wav", "RIFF-sound");
		// Records the six broadcast kinds listed here into broadcasts, in the order they arrive.
		TestApp.record(broadcasts, "com.torbefen.fullalbum.offline.AudioCache.broadcast.", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR", "LOADED", "SAVED");
	}

	private AudioCacheService service(String file) throws Exception {
		AudioCacheService service = Robolectric.buildService(AudioCacheService.class).create().get();
		service.selectFile(file);
		TestApp.runStartedServices();
		// Clearing here drops whatever selecting the file broadcast, so a test sees only the
		// broadcasts of its own steps.
		broadcasts.clear();
		return service;
	}

	private String last() {
		// Strips the prefix, so a SAVED broadcast gives "SAVED". An empty list throws instead of
		// returning null.
		return broadcasts.get(broadcasts.size() - 1).getAction().replace("com.torbefen.fullalbum.offline.AudioCache.broadcast.", "");
	}

	@Test
	public void downloadsIntoTheCacheAndDeletes() throws Exception {
		AudioCacheService service = service("audio_cache.dat");
		service.onStartCommand(new Intent(ACTION + "DOWNLOAD").putExtra(EXTRA + "FROM_URI", URL), 0, 1);
		TestApp.runStartedServices();
		assertEquals("DOWNLOADED", broadcasts.get(0).getAction().replace("com.torbefen.fullalbum.offline.AudioCache.broadcast.", ""));
		assertTrue(service.isCached(URL));
		File file = new File(service.getCachePath(URL));
		assertTrue(file.exists());
		assertEquals(CacheItem.CacheItemState.DOWNLOADED, service.getCacheItem(URL).state);
		// Checks that the service left the foreground once the download was over.
		assertTrue(shadowOf(service).isForegroundStopped());

		// a track already in the cache is not fetched again, and holds no download notification
		service.startDownload(URL);
		TestApp.runStartedServices();
		assertEquals("ALREADY_IN_CACHE", last());
		assertTrue(shadowOf(service).isForegroundStopped());

		service.onStartCommand(new Intent(ACTION + "DELETE").putExtra(EXTRA + "FROM_URI", URL), 0, 2);
		TestApp.runStartedServices();
		assertEquals("DELETED", last());
		assertFalse(file.exists());
		assertFalse(service.isCached(URL));
	}

	@Test
	public void aFailingDownloadIsReported() throws Exception {
		AudioCacheService service = service("audio_cache.dat");
		// LocalServer serves nothing at /missing.wav, so this fetch gets a 404.
		service.onStartCommand(new Intent(ACTION + "DOWNLOAD").putExtra(EXTRA + "FROM_URI", LocalServer.BASE + "/missing.wav"), 0, 1);
		TestApp.runStartedServices();
		assertTrue(broadcasts.stream().anyMatch(b -> b.getAction().endsWith("ERROR")));
		assertEquals(CacheItem.CacheItemState.ERROR, service.getCacheItem(LocalServer.BASE + "/missing.wav").state);
	}

	@Test
	public void savedEntriesLoadIntoANewInstance() throws Exception {
		AudioCacheService first = service("audio_cache.dat");
		first.setItem(URL, CacheItem.CacheItemState.QUEUED);
		first.onStartCommand(new Intent(ACTION + "SAVE_CACHE").putExtra(EXTRA + "FILENAME", "audio_cache.dat"), 0, 1);
		TestApp.runStartedServices();
		assertEquals("SAVED", last());
		first.onDestroy();
		// Putting null under the file name means the second instance's entries can only come from
		// the saved file.
		AudioCacheService.putCache("audio_cache.dat", null);

		AudioCacheService second = service("audio_cache.dat");
		second.onStartCommand(new Intent(ACTION + "LOAD_CACHE"), 0, 1);
		TestApp.runStartedServices();
		assertEquals("LOADED", last());
		assertTrue(second.isTracked(URL));
		assertEquals(CacheItem.CacheItemState.QUEUED, second.getCacheItem(URL).state);
	}

	@Test
	public void aChangeWhileASaveRunsIsSavedLaterAndEntriesBeforeAFileIsSelectedAreKept() throws Exception {
		final AudioCacheService[] first = new AudioCacheService[1];
		// the second entry comes after the saver wrote the file, before the service sees its SAVED
		IntentFilter saved = new IntentFilter("com.torbefen.fullalbum.offline.AudioCacheSaver.broadcast.SAVED");
		saved.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				LocalBroadcastManager.getInstance(app).unregisterReceiver(this);
				for (long start = System.currentTimeMillis(); System.currentTimeMillis() == start; ) { }
				first[0].setItem(URL + "?2", CacheItem.CacheItemState.QUEUED);
			}
		}, saved);
		first[0] = Robolectric.buildService(AudioCacheService.class).create().get();
		// This entry is set before any file is selected, and the assertion below checks that it
		// survives the selection.
		first[0].setItem(URL, CacheItem.CacheItemState.QUEUED);
		first[0].selectFile("audio_cache.dat");
		TestApp.runStartedServices();
		assertTrue("tracked before a file was selected", first[0].isTracked(URL));

		first[0].onStartCommand(new Intent(ACTION + "SAVE_CACHE").putExtra(EXTRA + "FILENAME", "audio_cache.dat"), 0, 1);
		TestApp.runStartedServices();
		// Running started services again after onDestroy lets any work the first instance still
		// had queued finish before the file is read back.
		first[0].onDestroy();
		TestApp.runStartedServices();
		AudioCacheService.putCache("audio_cache.dat", null);

		// No LOAD_CACHE is sent here. Selecting the file is enough for the second instance to see
		// the entry added after the first save.
		AudioCacheService second = service("audio_cache.dat");
		assertTrue(second.isTracked(URL + "?2"));
	}

	@Test
	public void anotherCacheFileIsMergedAndDeleted() throws Exception {
		// Writes a second cache file with one QUEUED entry. The merge must fold that entry into
		// the selected cache and then delete the file.
		AudioCacheMap other = new AudioCacheMap(null);
		other.setState(URL, CacheItem.CacheItemState.QUEUED);
		try (OutputStream out = app.openFileOutput("Audio500566_cache.dat", Context.MODE_PRIVATE)) {
			other.write(out);
		}
		AudioCacheService service = service("audio_cache.dat");
		service.mergeFromFile("Audio500566_cache.dat");
		TestApp.runStartedServices();
		assertTrue(service.isTracked(URL));
		assertFalse(app.getFileStreamPath("Audio500566_cache.dat").exists());
	}
}

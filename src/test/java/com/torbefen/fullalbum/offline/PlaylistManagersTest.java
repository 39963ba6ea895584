/*
 * Runs each screen's PlaylistManager class, loaded by name, through EXPAND, SAVE, LOAD and CANCEL
 * intents. It checks what each manager broadcasts and what it leaves in its static playlist slot.
 * onHandleIntent is called directly on the test thread, so each intent is fully handled before
 * idling the main looper delivers its broadcasts. Feeds come from LocalServer with the two
 * episodes First and Second.
 */
package com.torbefen.fullalbum.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Each of the four playlist managers, driven by the intents its screen sends. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagersTest {

	private static final String EXTRA = "com.torbefen.fullalbum.offline.PlaylistManager.extra.";

	@Parameters(name = "{0}")
	public static List<Object[]> screens() {
		// For example, Audio500601 expands to 5 tracks with its first episode at index 1. A -1
		// marks a screen whose expanded list has no feed episode to check.
		return Arrays.asList(new Object[][] {{"Audio500566", 4, -1}, {"Audio500567", 2, -1}, {"Audio500601", 5, 1}, {"Audio500603", 4, 0}});
	}

	private final String screen;
	private final int expandedSize;
	/** Where the feed's first episode lands in the expanded list, -1 without a feed. */
	private final int firstEpisode;
	private final String prefix;
	private final String file;
	private final List<Intent> broadcasts = new ArrayList<>();
	private Class<?> manager;

	public PlaylistManagersTest(String screen, int expandedSize, int firstEpisode) {
		this.screen = screen;
		this.expandedSize = expandedSize;
		this.firstEpisode = firstEpisode;
		// Actions and broadcasts are scoped to each screen by this prefix, while the extra names
		// all share EXTRA.
		this.prefix = "com.torbefen.fullalbum.offline." + screen + ".PlaylistManager.";
		this.file = screen + "_playlist.json";
	}

	@Before
	public void setUp() throws Exception {
		manager = Class.forName("com.torbefen.fullalbum.offline." + screen + "_PlaylistManager");
		LocalServer.serve("/" + screen + "_feed.xml", "application/rss+xml", LocalServer.feed("First", "Second"));
		TestApp.record(broadcasts, prefix + "broadcast.", "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED", "PLAYLIST_EXPANDED", "ERROR");
	}

	private Intent intent(String action) {
		return new Intent(prefix + "action." + action).putExtra(EXTRA + "FILENAME", file);
	}

	private Intent expandIntent() throws Exception {
		// The array resource ids are read from R$array by reflection, because their field names
		// are built from the screen name, such as screen + "_track_files".
		Class<?> array = Class.forName("com.torbefen.fullalbum.offline.R$array");
		return intent("EXPAND")
				.putExtra(EXTRA + "FILES_RES_ID", array.getField(screen + "_track_files").getInt(null))
				.putExtra(EXTRA + "TITLES_RES_ID", array.getField(screen + "_track_titles").getInt(null))
				.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", array.getField(screen + "_track_descriptions").getInt(null))
				.putExtra(EXTRA + "TRACK_TYPES_RES_ID", array.getField(screen + "_track_types").getInt(null))
				.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
	}

	private IntentService service() {
		// The raw Class cast lets one helper build whichever manager the row names.
		return (IntentService) Robolectric.buildIntentService((Class) manager).create().get();
	}

	private Intent handle(IntentService service, Intent intent) throws Exception {
		// The method is looked up on the manager itself and made accessible. Calling it directly
		// bypasses the IntentService worker thread.
		Method m = manager.getDeclaredMethod("onHandleIntent", Intent.class);
		m.setAccessible(true);
		broadcasts.clear();
		m.invoke(service, intent);
		shadowOf(Looper.getMainLooper()).idle();
		// Returns the first broadcast the intent produced, or null when there was none.
		return broadcasts.isEmpty() ? null : broadcasts.get(0);
	}

	/** The manager's static playlist slot: its setter or its getter. */
	private Method slot(boolean setter) {
		// Takes the first static method that matches: a set… method with one Playlist parameter,
		// or a get… method with no parameters that returns Playlist.
		for (Method m : manager.getDeclaredMethods()) {
			if (Modifier.isStatic(m.getModifiers()) && m.getName().startsWith(setter ? "set" : "get")
					&& (setter ? m.getParameterCount() == 1 && m.getParameterTypes()[0] == Playlist.class
					: m.getParameterCount() == 0 && m.getReturnType() == Playlist.class)) {
				m.setAccessible(true);
				return m;
			}
		}
		throw new AssertionError("no playlist slot");
	}

	private Playlist seed() throws Exception {
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(RuntimeEnvironment.getApplication());
		builder.id = screen + "/key";
		// The shell carries only the id. The expand fills in its tracks, and the PLAYLIST_ID extra
		// of the broadcast shows which playlist was expanded.
		Playlist shell = builder.build();
		slot(true).invoke(null, shell);
		return shell;
	}

	@Test
	public void expandsSavesAndLoadsTheSavedPlaylist() throws Exception {
		seed();
		IntentService service = service();
		Intent expanded = handle(service, expandIntent());
		assertEquals(prefix + "broadcast.PLAYLIST_EXPANDED", expanded.getAction());
		assertEquals(screen + "/key", expanded.getStringExtra(EXTRA + "PLAYLIST_ID"));
		// SAVE_AFTER_EXPANDING makes a save follow the expand, so PLAYLIST_SAVED is the second
		// broadcast.
		assertEquals(prefix + "broadcast.PLAYLIST_SAVED", broadcasts.get(1).getAction());
		Playlist playlist = (Playlist) slot(false).invoke(null);
		assertEquals(expandedSize, playlist.size());
		// a PLAY that names the playlist by id finds the expanded one
		AudioService audioService = Robolectric.buildService(AudioService.class).create().get();
		// This AudioService is given no playlist directly; it finds the expanded one by its id
		// alone.
		audioService.onStartCommand(new Intent("com.torbefen.fullalbum.offline.audio.action.PLAY")
				.putExtra("com.torbefen.fullalbum.offline.extra.PLAYLIST_ID", screen + "/key"), 0, 1);
		assertEquals(expandedSize, audioService.getPlaylist().size());
		audioService.onDestroy();
		if (firstEpisode >= 0) {
			assertEquals("First", playlist.getItem(firstEpisode).title);
			assertEquals(LocalServer.BASE + "/First.wav", playlist.getItem(firstEpisode).url);
		}

		// Clearing the slot makes the LOAD below rebuild the playlist from the saved file.
		slot(true).invoke(null, (Playlist) null);
		// 86400000 ms is one day, well past the age of the file written moments before, so the
		// load is not stale.
		Intent loaded = handle(service(), intent("LOAD").putExtra(EXTRA + "MAX_AGE_MILLISECS", 86400000L));
		assertEquals(prefix + "broadcast.PLAYLIST_LOADED", loaded.getAction());
		Playlist back = (Playlist) slot(false).invoke(null);
		assertEquals(playlist.id, back.id);
		assertTrue(back.hasSameTracks(playlist));
	}

	@Test
	public void loadReportsAMissingAStaleAndABrokenFile() throws Exception {
		Intent missing = handle(service(), intent("LOAD"));
		assertEquals(prefix + "broadcast.PLAYLIST_NOT_LOADED", missing.getAction());
		assertEquals("NOT_FOUND", missing.getStringExtra(EXTRA + "STATUS"));

		slot(true).invoke(null, PlaylistTest.playlist(screen + "/key", "a"));
		handle(service(), intent("SAVE"));
		// Sleeping 20 ms makes the saved file older than the 5 ms allowed below, so it reads as
		// STALE.
		Thread.sleep(20);
		Intent stale = handle(service(), intent("LOAD").putExtra(EXTRA + "MAX_AGE_MILLISECS", 5L));
		assertEquals("STALE", stale.getStringExtra(EXTRA + "STATUS"));

		// Replacing the saved file with text that holds no playlist turns the next load into
		// ERROR_LOADING.
		try (java.io.OutputStream out = RuntimeEnvironment.getApplication().openFileOutput(file, Context.MODE_PRIVATE)) {
			out.write("no playlist".getBytes());
		}
		Intent broken = handle(service(), intent("LOAD"));
		assertEquals(prefix + "broadcast.PLAYLIST_NOT_LOADED", broken.getAction());
		assertEquals("ERROR_LOADING", broken.getStringExtra(EXTRA + "STATUS"));
	}

	@Test
	public void cancelStopsLoadAndExpand() throws Exception {
		seed();
		IntentService service = service();
		// CANCEL goes through onStartCommand, not onHandleIntent. Both later intents to the same
		// instance then come back cancelled.
		service.onStartCommand(new Intent(prefix + "action.CANCEL"), 0, 1);
		Intent load = handle(service, intent("LOAD"));
		assertEquals(prefix + "broadcast.ERROR", load.getAction());
		assertEquals("CANCELLED_LOADING", load.getStringExtra(EXTRA + "STATUS"));
		Intent expand = handle(service, expandIntent());
		assertEquals("CANCELLED_EXPANDING", expand.getStringExtra(EXTRA + "STATUS"));
	}
}

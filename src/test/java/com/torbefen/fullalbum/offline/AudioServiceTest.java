/*
 * Drives AudioService through its intents and direct calls with the shadowed media player,
 * checking playback state, position, the current track and the broadcasts. Every source reports a
 * 5000 ms length. Idling the main looper for 5100 ms therefore lets a track play to its end and
 * brings in the repeat mode.
 */
package com.torbefen.fullalbum.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Looper;

import com.torbefen.fullalbum.offline.AudioService.PlaybackState;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

	private static final String ACTION = "com.torbefen.fullalbum.offline.audio.action.";
	private static final String EXTRA = "com.torbefen.fullalbum.offline.extra.";
	private final Application app = RuntimeEnvironment.getApplication();
	private final List<Intent> broadcasts = new ArrayList<>();
	private AudioService service;

	@Before
	public void setUp() throws Exception {
		TestApp.reset();
		// MediaInfo(5000, 0) makes every data source last 5000 ms and prepare with no delay, so
		// playback starts as soon as the looper idles.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
		TestApp.record(broadcasts, "com.torbefen.fullalbum.offline.broadcast.", "STATE_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "POSITION_CHANGED", "TRACK_CHANGED", "ERROR");
		service = Robolectric.buildService(AudioService.class).create().get();
	}

	/**
	 * Two bundled tracks titled One and Two, with empty descriptions. The id is what a PLAYLIST_ID
	 * extra names.
	 */
	static Playlist samplePlaylist(String id) {
		return new Playlist.PlaylistBuilder(id, null).addTracks(new String[] {"Audio500566_1.wav", "Audio500566_2.wav"},
				new String[] {"One", "Two"}, new String[] {"", ""}, new String[] {"asset", "asset"}).build();
	}

	private void send(String action, int index) {
		service.onStartCommand(new Intent(ACTION + action).putExtra(EXTRA + "TRACK_INDEX", index), 0, 1);
		// Idling runs the work the command posted to the main thread, so state and broadcasts are
		// current when send returns.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Returns the STATE extra of the latest STATE_CHANGED broadcast, or null when none has
	 * arrived.
	 */
	private String lastState() {
		String state = null;
		for (Intent b : broadcasts) {
			if (b.getAction().endsWith("STATE_CHANGED")) {
				state = b.getStringExtra(EXTRA + "STATE");
			}
		}
		return state;
	}

	@Test
	public void playsPausesSeeksMovesAndStops() {
		Playlist playlist = samplePlaylist("k");
		service.setPlaylist(playlist);
		send("PLAY", 0);
		assertEquals("Playing", lastState());
		// Index 1 relies on the order in which the service broadcasts: the now-playing text is the
		// second recorded broadcast.
		assertEquals("One", broadcasts.get(1).getStringExtra(EXTRA + "NOW_PLAYING_TEXT"));
		assertEquals(5000, service.getDuration());
		assertEquals("One", service.getTrackTitle());

		send("PAUSE", 0);
		assertEquals(PlaybackState.Paused, service.getPlaybackState());
		service.seekTo(1500);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1500, service.getPosition());
		send("PLAY", 0);
		// Play after a pause keeps the 1500 ms seek instead of restarting the track.
		assertEquals("resumed where it paused", 1500, service.getPosition());
		assertEquals(PlaybackState.Playing, service.getPlaybackState());

		send("NEXT", 0);
		assertEquals("Two", service.getCurrentItem().title);
		send("PREV", 0);
		assertEquals(0, playlist.getCurrentIndex());
		send("STOP", 0);
		assertEquals("Stopped", lastState());
		// getPosition gives -1 once playback has stopped.
		assertEquals(-1, service.getPosition());
	}

	@Test
	public void followsTheRepeatModeAtATracksEnd() {
		Playlist playlist = samplePlaylist("k");
		service.setPlaylist(playlist);
		service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
		send("PLAY", 1);
		// 5100 ms passes the 5000 ms end of track Two, so its completion wraps to One under
		// ALL_TRACKS.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5100));
		assertEquals("ALL_TRACKS wraps", "One", service.getTrackTitle());
		assertEquals(PlaybackState.Playing, service.getPlaybackState());

		service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5100));
		assertEquals("ONE_TRACK repeats", "One", service.getTrackTitle());
		assertEquals(PlaybackState.Playing, service.getPlaybackState());

		service.setRepeatMode(Playlist.RepeatMode.OFF);
		// NEXT moves from One to Two, the last track, so under OFF its end finds nothing to
		// follow.
		send("NEXT", 0);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5100));
		assertEquals("OFF stops after the last", PlaybackState.Stopped, service.getPlaybackState());
	}

	@Test
	public void aPlayIntentFindsItsPlaylistByIdOrAsksForItsLoad() throws Exception {
		Playlist known = samplePlaylist("known");
		AudioService.addPlaylist(known);
		TestApp.audioService = service;
		PendingIntent.getService(app, 1, new Intent(ACTION + "PLAY", null, app, AudioService.class).putExtra(EXTRA + "PLAYLIST_ID", "known")
				.putExtra(EXTRA + "TRACK_INDEX", 1), PendingIntent.FLAG_IMMUTABLE).send();
		TestApp.runStartedServices();
		assertSame(known, service.getPlaylist());
		assertEquals(1, known.getCurrentIndex());

		Intent load = new Intent(app, Audio500566_PlaylistManager.class).setAction("LOAD");
		// For an unknown id the service fires the given PendingIntent, which starts the playlist
		// manager with LOAD. Meanwhile the current playlist stays in place.
		service.onStartCommand(new Intent(ACTION + "PLAY").putExtra(EXTRA + "PLAYLIST_ID", "unknown")
				.putExtra(EXTRA + "PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 0, load, PendingIntent.FLAG_IMMUTABLE)), 0, 2);
		assertEquals("LOAD", shadowOf(app).getNextStartedService().getAction());
		assertSame(known, service.getPlaylist());
	}

	@Test
	public void aTrackThatCannotBeOpenedIsReportedAsAnError() {
		// addException makes opening this url throw IOException("gone"). The error message is
		// therefore the track title, a colon and that message.
		ShadowMediaPlayer.addException(DataSource.toDataSource(LocalServer.BASE + "/gone.wav"), new IOException("gone"));
		service.setPlaylist(new Playlist.PlaylistBuilder("k", null).addTracks(new String[] {LocalServer.BASE + "/gone.wav"},
				new String[] {"Gone"}, new String[] {""}, new String[] {"file"}).build());
		send("PLAY", 0);
		assertEquals("Stopped", lastState());
		assertEquals("Gone: gone", broadcasts.get(broadcasts.size() - 1).getStringExtra(EXTRA + "ERROR_MESSAGE"));
	}
}

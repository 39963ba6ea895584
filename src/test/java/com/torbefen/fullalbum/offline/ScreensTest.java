package com.torbefen.fullalbum.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.Arrays;
import java.util.List;

/** Each of the four screens, opened as the launcher opens it, used as its user uses it. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreensTest {

	@Parameters(name = "{0}")
	public static List<Object[]> screens() {
		// screen, its list once open (feeds expanded), then the index of a bundled, a remote file and a live track
		return Arrays.asList(new Object[][] {
				{"Audio500566", "Morning Tone,Evening Tone,Remote Tone", 0, 2, -1},
				{"Audio500567", "Bundled Tone,Live Radio", 0, -1, 1},
				{"Audio500601", "Bundled Tone,First,Second,Remote Tone", 0, 3, -1},
				{"Audio500603", "First,Second,Bundled Tone,Live Radio", 2, 0, 3}});
	}

	final String name;
	final String tracks;
	final int asset, file, live;
	Activity screen;

	public ScreensTest(String name, String tracks, int asset, int file, int live) {
		this.name = name;
		this.tracks = tracks;
		this.asset = asset;
		this.file = file;
		this.live = live;
	}

	@Before
	public void open() throws Exception {
		TestApp.reset();
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
		LocalServer.serve("/" + name + "_feed.xml", "application/rss+xml", LocalServer.feed("First", "Second"));
		TestApp.createServices();
		screen = (Activity) Robolectric.buildActivity((Class) Class.forName("com.torbefen.fullalbum.offline." + name)).setup().get();
		settle();
	}

	void settle() throws Exception {
		TestApp.runStartedServices();
		RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
		list.measure(0, 0);
		list.layout(0, 0, 480, 4000);
	}

	String text(int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	String listed() {
		RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
		StringBuilder titles = new StringBuilder();
		for (int i = 0; i < list.getChildCount(); i++) {
			titles.append(i == 0 ? "" : ",").append(((TextView) list.getChildAt(i).findViewById(android.R.id.text1)).getText());
		}
		return titles.toString();
	}

	void tap(int row) throws Exception {
		((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(row).performClick();
		settle();
	}

	void click(int id) throws Exception {
		screen.findViewById(id).performClick();
		settle();
	}

	@Test
	public void opensWithItsTitleTracksAndControls() {
		assertEquals(name.replace("Audio", "Album "), screen.getTitle().toString());
		assertEquals(tracks, listed());
		assertEquals(screen.getString(R.string.no_track), text(R.id.track_title));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
	}

	@Test
	public void aTappedTrackPlaysAndTheControlsActOnTheService() throws Exception {
		AudioService service = TestApp.audioService;
		tap(asset);
		assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
		String title = tracks.split(",")[asset];
		assertEquals(title, text(R.id.track_title));
		assertEquals("0:05", text(R.id.time_total));
		assertEquals(5000, ((SeekBar) screen.findViewById(R.id.seekbar)).getMax());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());

		click(R.id.pause);
		assertEquals(AudioService.PlaybackState.Paused, service.getPlaybackState());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
		SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2000, true);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(2000, service.getPosition());
		assertEquals("0:02", text(R.id.time_current));
		click(R.id.play);
		assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());

		click(R.id.next);
		assertEquals(tracks.split(",")[asset + 1], service.getCurrentItem().title);
		click(R.id.prev);
		assertEquals(title, service.getCurrentItem().title);
		shadowOf(screen).clickMenuItem(R.id.stop);
		settle();
		assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());
	}

	@Test
	public void shuffleAndRepeatChangeTheModeItsIndicatorAndThePreference() throws Exception {
		ImageButton shuffle = (ImageButton) screen.findViewById(R.id.indicator_shuffle);
		ImageButton repeat = (ImageButton) screen.findViewById(R.id.indicator_repeat);
		PorterDuffColorFilter off = (PorterDuffColorFilter) shuffle.getColorFilter();
		android.content.SharedPreferences prefs =
				screen.getSharedPreferences("com.torbefen.fullalbum.offline.AudioActivity", Context.MODE_PRIVATE);

		click(R.id.indicator_shuffle);
		assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
		assertNotEquals(off, shuffle.getColorFilter());
		click(R.id.indicator_shuffle);
		assertEquals("SEQUENTIAL", prefs.getString("PLAYLIST_MODE", null));
		assertEquals(off, shuffle.getColorFilter());

		click(R.id.indicator_repeat);
		assertEquals("ONE_TRACK", prefs.getString("REPEAT_MODE", null));
		assertNotEquals(off, repeat.getColorFilter());
		shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
		assertEquals("ALL_TRACKS", prefs.getString("REPEAT_MODE", null));
		shadowOf(screen).clickMenuItem(R.id.repeat_mode_off);
		assertEquals("OFF", prefs.getString("REPEAT_MODE", null));
		assertEquals(off, repeat.getColorFilter());
		shadowOf(screen).clickMenuItem(R.id.shuffle_mode_on);
		assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
	}

	@Test
	public void shareSendsTheTracksText() throws Exception {
		tap(asset);
		shadowOf(screen).clickMenuItem(R.id.share);
		Intent chooser = shadowOf(screen).getNextStartedActivity();
		Intent send = Intent.ACTION_CHOOSER.equals(chooser.getAction()) ? (Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT) : chooser;
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT), send.getStringExtra(Intent.EXTRA_TEXT).contains(tracks.split(",")[asset]));
	}
}

/*
 * Opens each album screen as an activity, with its services created by TestApp, and works it
 * through its controls, menus, context menus and dialogs. It checks the list shown, the state of
 * the shared AudioService, the preferences, and the broadcasts, toasts and content inserts that
 * result. Every media source lasts 5000 ms and each feed holds the episodes First and Second, so
 * the expanded lists and the 0:05 total time are known in advance.
 */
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
import android.media.MediaMetadataRetriever;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.util.Arrays;
import java.util.List;

/** Each of the four screens, opened as the launcher opens it, used as its user uses it. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreensTest {

	/**
	 * Each row gives the screen class name, the titles listed once the screen is open (joined by
	 * commas), then the rows of a bundled track, a remote file track and a live track. A -1 means
	 * the screen has no remote file track.
	 */
	@Parameters(name = "{0}")
	public static List<Object[]> screens() {
		// screen, its list once open (feeds expanded), then the index of a bundled, a remote file and a live track
		return Arrays.asList(new Object[][] {
				{"Audio500566", "Morning Tone,Evening Tone,Remote Tone,Live Radio", 0, 2, 3},
				{"Audio500567", "Bundled Tone,Live Radio", 0, -1, 1},
				{"Audio500601", "Bundled Tone,First,Second,Remote Tone,Live Radio", 0, 3, 4},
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
		// The activity class is found by name so that one test class covers every screen.
		screen = (Activity) Robolectric.buildActivity((Class) Class.forName("com.torbefen.fullalbum.offline." + name)).setup().get();
		settle();
	}

	void settle() throws Exception {
		// Queued service work runs first and the list is laid out after it, so the rows shown
		// reflect that work.
		TestApp.runStartedServices();
		RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
		// measure(0, 0) passes UNSPECIFIED specs. The 4000 px tall layout gives every row a child
		// view, which listed, tap and contextMenu read by position.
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
			// Takes each row's text1 and joins them with commas, so the result compares directly
			// with the tracks parameter.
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
		// The title is the class name with "Audio" replaced, so Audio500566 shows "Album 500566".
		assertEquals(name.replace("Audio", "Album "), screen.getTitle().toString());
		assertEquals(tracks, listed());
		assertEquals(screen.getString(R.string.no_track), text(R.id.track_title));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
	}

	@Test
	public void aTappedTrackPlaysAndTheControlsActOnTheService() throws Exception {
		AudioService service = TestApp.audioService;
		click(R.id.play);
		// Play with no track chosen starts the first listed track.
		assertEquals("play with no track chosen starts the first", tracks.split(",")[0], service.getCurrentItem().title);
		tap(asset);
		assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
		String title = tracks.split(",")[asset];
		assertEquals(title, text(R.id.track_title));
		// A 5000 ms track shows 0:05 as its total, and the seek bar's max is the length in
		// milliseconds.
		assertEquals("0:05", text(R.id.time_total));
		assertEquals(5000, ((SeekBar) screen.findViewById(R.id.seekbar)).getMax());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());

		click(R.id.pause);
		assertEquals(AudioService.PlaybackState.Paused, service.getPlaybackState());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
		SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
		// Calls the seek bar's listener as a user drag would, with fromUser true; 2000 ms then
		// reads 0:02.
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2000, true);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(2000, service.getPosition());
		assertEquals("0:02", text(R.id.time_current));
		click(R.id.play);
		assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());

		click(R.id.next);
		// Next from the bundled track goes to the row below it in each screen's list.
		assertEquals(tracks.split(",")[asset + 1], service.getCurrentItem().title);
		click(R.id.prev);
		assertEquals(title, service.getCurrentItem().title);
		shadowOf(screen).clickMenuItem(R.id.stop);
		settle();
		assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());
	}

	@Test
	public void theLaunchIntentsAutoPlayTrackPlaysOnceNotAgainWhenTheScreenIsRecreated() throws Exception {
		org.robolectric.android.controller.ActivityController<?> controller = Robolectric.buildActivity((Class) screen.getClass(),
				new Intent(screen, screen.getClass()).putExtra("AutoPlayTrack", asset)).setup();
		screen = (Activity) controller.get();
		settle();
		AudioService service = TestApp.audioService;
		assertEquals(tracks.split(",")[asset], service.getCurrentItem().title);
		click(R.id.pause);
		// Recreating the screen keeps the launch intent, yet the paused track is not started
		// again.
		controller.recreate();
		screen = (Activity) controller.get();
		settle();
		assertEquals(AudioService.PlaybackState.Paused, service.getPlaybackState());
	}

	@Test
	public void shuffleAndRepeatChangeTheModeItsIndicatorAndThePreference() throws Exception {
		ImageButton shuffle = (ImageButton) screen.findViewById(R.id.indicator_shuffle);
		ImageButton repeat = (ImageButton) screen.findViewById(R.id.indicator_repeat);
		// The shuffle button's filter at open stands for off. The repeat button is compared
		// against the same filter.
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
		// One click of repeat, starting from OFF, gives ONE_TRACK. The menu items then set
		// ALL_TRACKS and OFF directly.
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
		// The share may come wrapped in a chooser, whose EXTRA_INTENT holds the SEND intent.
		Intent send = Intent.ACTION_CHOOSER.equals(chooser.getAction()) ? (Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT) : chooser;
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT), send.getStringExtra(Intent.EXTRA_TEXT).contains(tracks.split(",")[asset]));

		// the row's context menu shares that row's track
		contextMenu(live, 4);
		chooser = shadowOf(screen).getNextStartedActivity();
		send = Intent.ACTION_CHOOSER.equals(chooser.getAction()) ? (Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT) : chooser;
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT), send.getStringExtra(Intent.EXTRA_TEXT).contains("Live Radio"));
	}

	/** Opens the row's context menu as a long press does and picks the item of the group. */
	void contextMenu(int row, int group) throws Exception {
		ContextMenuBuilder menu = new ContextMenuBuilder(screen);
		((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(row).createContextMenu(menu);
		for (int i = 0; i < menu.size(); i++) {
			if (menu.getItem(i).getGroupId() == group) {
				// The item goes to the activity's onContextItemSelected, and settle then runs the
				// work it started.
				screen.onContextItemSelected(menu.getItem(i));
				settle();
				return;
			}
		}
		throw new AssertionError("no item of group " + group);
	}

	/** What the track-info dialog shows: title, artist, album, year, stream info. */
	String trackInfo() {
		View info = ShadowDialog.getLatestDialog().findViewById(R.id.scrollview);
		StringBuilder shown = new StringBuilder();
		for (int id : new int[] {R.id.title_text, R.id.artist_text, R.id.album_text, R.id.year_text, R.id.shoutcast_text}) {
			TextView view = (TextView) info.findViewById(id);
			// A hidden field adds nothing before its '|', so the five fields always give five
			// bars, as in "Title|The Band||1999||".
			shown.append(view.getVisibility() == View.VISIBLE ? view.getText() : "").append('|');
		}
		// closed with OK, as its user does; Robolectric prepares a managed dialog only when it
		// creates it, so it is removed for the next one to be prepared as Android does
		((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
		// Removing the managed track-info dialog makes the next showing create and prepare it
		// afresh.
		screen.removeDialog(2);
		shadowOf(Looper.getMainLooper()).idle();
		return shown.toString();
	}

	@Test
	public void trackInfoShowsTheTagsOfABundledAndARemoteTrack() throws Exception {
		// File-descriptor sources become "asset@" plus their start offset. Tags can then be
		// registered for the bundled asset, which the retriever opens by descriptor.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
		long offset;
		try (android.content.res.AssetFileDescriptor fd = screen.getAssets().openFd(name + "_1.wav")) {
			offset = fd.getStartOffset();
		}
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset@" + offset), MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Band");
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset@" + offset), MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
		contextMenu(asset, 6);
		// No title tag is registered, yet the first field holds the track's listed title. Artist
		// and year come from the tags, and album is empty.
		assertEquals(tracks.split(",")[asset] + "|The Band||1999||", trackInfo());
		if (file >= 0) {
			// Remote tracks are opened by url, so their tags are registered under the url taken
			// from the adapter's item.
			String url = ((AudioItem) ((PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter()).getItem(file)).url;
			ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Remote Album");
			contextMenu(file, 6);
			assertEquals(tracks.split(",")[file] + "||Remote Album|||", trackInfo());
		}
	}

	@Test
	public void trackInfoOfALiveStreamShowsItsStatusPageAndAFailureAToast() throws Exception {
		// The stream's status page. The expected text below takes the listener counts 12 and 9 and
		// the song title from it.
		LocalServer.serve("/7.html", "text/html", "<html><body>12,1,30,100,9,128,Song Title</body></html>");
		contextMenu(live, 6);
		String sep = System.getProperty("line.separator");
		String shown = trackInfo();
		assertTrue(shown, shown.startsWith("Live Radio" + sep + sep + "Song Title||||Stream is online" + sep + "Listeners: 12 (9 unique)"));

		// Removing the page makes the next request get a 404, which ends in a toast rather than a
		// dialog.
		LocalServer.serve("/7.html", null, null);
		contextMenu(live, 6);
		assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
		ShadowToast.reset();
		contextMenu(live, 6);
		// The third try shows only the title and does not request the url again.
		assertEquals("a url that failed is not asked again", "Live Radio|||||", trackInfo());
	}

	@Test
	public void refreshExpandsAnExpandablePlaylistAgain() throws Exception {
		if (!tracks.contains("First")) {
			// a playlist without feeds offers no refresh
			android.view.Menu menu = new com.android.internal.view.menu.MenuBuilder(screen);
			screen.onCreateOptionsMenu(menu);
			assertEquals(null, menu.findItem(R.id.refresh));
			return;
		}
		// The feed now holds a third episode, so Third is listed only if the refresh expands the
		// playlist again.
		LocalServer.serve("/" + name + "_feed.xml", "application/rss+xml", LocalServer.feed("First", "Second", "Third"));
		shadowOf(screen).clickMenuItem(R.id.refresh);
		settle();
		assertTrue(listed(), listed().contains("Second,Third"));
	}

	@Test
	public void aBundledTrackBecomesTheRingtoneNotificationAndAlarmSound() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		// Telephony and mounted external storage are set up so that setting a sound can go ahead.
		shadowOf(app.getPackageManager()).setSystemFeature(android.content.pm.PackageManager.FEATURE_TELEPHONY, true);
		org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
		final List<String> results = new java.util.ArrayList<>();
		// Both the success and failure broadcasts of SetRingtoneService are recorded in order, by
		// the last part of their action.
		android.content.IntentFilter filter = new android.content.IntentFilter("com.torbefen.fullalbum.offline.SetRingtoneService.RINGTONE_SET");
		filter.addAction("com.torbefen.fullalbum.offline.SetRingtoneService.ERROR");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		android.support.v4.content.LocalBroadcastManager.getInstance(app).registerReceiver(new android.content.BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				results.add(intent.getAction().replace("com.torbefen.fullalbum.offline.SetRingtoneService.", ""));
			}
		}, filter);

		// the storage permission is asked for first, and its grant goes on to set the sound
		contextMenu(asset, 1);
		org.robolectric.shadows.ShadowActivity.PermissionsRequest asked = shadowOf(screen).getLastRequestedPermission();
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// Grant result 0 is PackageManager.PERMISSION_GRANTED. The grant carries on with the sound
		// that was requested through group 1.
		screen.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] {0});
		settle();
		// With the permission now held, groups 2 and 3 set the notification and alarm sounds
		// without asking again.
		contextMenu(asset, 2);
		contextMenu(asset, 3);
		assertEquals(Arrays.asList("RINGTONE_SET", "RINGTONE_SET", "RINGTONE_SET"), results);
		// each type's default is the MediaStore entry made for the track with that type's flag
		String[] flags = {"is_ringtone", "is_notification", "is_alarm"};
		int[] types = {android.media.RingtoneManager.TYPE_RINGTONE, android.media.RingtoneManager.TYPE_NOTIFICATION, android.media.RingtoneManager.TYPE_ALARM};
		List<org.robolectric.shadows.ShadowContentResolver.InsertStatement> inserts = shadowOf(app.getContentResolver()).getInsertStatements();
		// Insert i matches flag i because groups 1, 2 and 3 ran in that order.
		for (int i = 0; i < 3; i++) {
			android.content.ContentValues values = inserts.get(i).getContentValues();
			assertEquals(tracks.split(",")[asset], values.getAsString("title"));
			assertTrue(flags[i], values.getAsBoolean(flags[i]));
			android.net.Uri set = android.media.RingtoneManager.getActualDefaultRingtoneUri(app, types[i]);
			assertTrue(types[i] + ": " + set, set != null && set.toString().startsWith(android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI.toString()));
		}

		// Choosing a live track for the notification sound is refused with a toast.
		contextMenu(live, 2);
		assertEquals("A live stream cannot be set as notification sound", ShadowToast.getTextOfLatestToast());
		org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_UNMOUNTED);
		// With storage unmounted, the alarm sound is refused with a toast.
		contextMenu(asset, 3);
		assertEquals("No external storage to set the alarm sound", ShadowToast.getTextOfLatestToast());
	}
}

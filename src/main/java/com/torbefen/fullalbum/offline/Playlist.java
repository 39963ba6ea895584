package com.torbefen.fullalbum.offline;

import android.content.Context;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * The fields a playlist and its builder share: its identity, its header and its modes. They are
 * copied and saved as they are.
 */
class PlaylistHeader {
	/** The storage key: the playlist's identity, as the managers, the screens and AudioService use it. */
	public String id;
	/** The class name of the screen that owns the playlist. */
	public String playlistId;
	public String name, title, description, author, category, genre, creator, location, annotation, image,
			coverArt, version, extras;
	/** Asset sub-folder of the bundled tracks; none when null or empty. */
	public String folder;
	public Playlist.PlaylistSource source;
	public Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
	public Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
	public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

	final void copyHeader(PlaylistHeader from) {
		try {
			for (Field f : PlaylistHeader.class.getDeclaredFields()) {
				f.set(this, f.get(from));
			}
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
	}

	final void writeHeader(JSONObject json) throws JSONException {
		try {
			for (Field f : PlaylistHeader.class.getDeclaredFields()) {
				Object value = f.get(this);
				if (value != null) {
					json.put(f.getName(), value instanceof Enum ? ((Enum<?>) value).name() : value);
				}
			}
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
	}

	@SuppressWarnings({"unchecked", "rawtypes"})
	final void readHeader(JSONObject json) throws JSONException {
		try {
			for (Field f : PlaylistHeader.class.getDeclaredFields()) {
				if (json.has(f.getName())) {
					String value = json.getString(f.getName());
					f.set(this, f.getType() == String.class ? value : Enum.valueOf((Class) f.getType(), value));
				}
			}
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
	}
}

/**
 * An ordered list of tracks with a current index, a shuffle order and repeat mode. getItem and the
 * list follow the resource order; previous and advance follow the shuffle order in SHUFFLE mode.
 */
public class Playlist extends PlaylistHeader {

	public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

	public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

	/** What moves the current track: the user, or the end of the track. */
	public enum PlaylistTrigger { MANUAL, COMPLETION }

	public enum PlaylistSource { AUTOMATIC }

	private final List<AudioItem> items;
	/** Play order in SHUFFLE mode: order[position] is an index of items. */
	private int[] order;
	private int currentIndex = -1;

	Playlist(List<AudioItem> items) {
		this.items = items;
		order = new int[items.size()];
		for (int i = 0; i < order.length; i++) {
			order[i] = i;
		}
	}

	/** True when a track type is a feed that a playlist manager has to expand. */
	public static boolean isExpandable(Context context, int typesRes, int filesRes) {
		for (String type : context.getResources().getStringArray(typesRes)) {
			if (sourceOf(type) == AudioItem.Source.FEED) {
				return true;
			}
		}
		return false;
	}

	/** Called by the screens before they compare their playlist with the service's; nothing to prepare. */
	public static void prepare() {
	}

	static AudioItem.Source sourceOf(String type) {
		return AudioItem.Source.valueOf(type.trim().toUpperCase(Locale.US));
	}

	public int size() {
		return items.size();
	}

	/** The item at index, or null out of range. */
	public AudioItem getItem(int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}

	public boolean isValidIndex(int index) {
		return index >= 0 && index < items.size();
	}

	/** -1 when there is no current track. */
	public int getCurrentIndex() {
		return currentIndex;
	}

	public void setCurrentIndex(int index) {
		currentIndex = index;
	}

	public AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	public boolean isCurrentTrack(int index) {
		return index >= 0 && index == currentIndex;
	}

	public String getUrl(int index) {
		AudioItem item = getItem(index);
		return item == null ? null : item.url;
	}

	public int indexOf(AudioItem item) {
		for (int i = 0; i < items.size(); i++) {
			if (items.get(i).matches(item)) {
				return i;
			}
		}
		return -1;
	}

	public int indexOf(String url) {
		for (int i = 0; i < items.size(); i++) {
			if (items.get(i).url.equals(url)) {
				return i;
			}
		}
		return -1;
	}

	/** The same playlist: the same id. False for null. */
	public boolean isSameAs(Playlist other) {
		return other != null && id != null && id.equals(other.id);
	}

	/** The same instance. */
	public boolean isEqualTo(Object other) {
		return this == other;
	}

	/** The same tracks in the same order. */
	public boolean hasSameTracks(Playlist other) {
		if (other == null || other.size() != size()) {
			return false;
		}
		for (int i = 0; i < items.size(); i++) {
			if (!items.get(i).matches(other.items.get(i))) {
				return false;
			}
		}
		return true;
	}

	/** Makes a new play order for SHUFFLE mode. */
	public void shuffle() {
		List<Integer> shuffled = new ArrayList<>();
		for (int i = 0; i < items.size(); i++) {
			shuffled.add(i);
		}
		Collections.shuffle(shuffled);
		for (int i = 0; i < order.length; i++) {
			order[i] = shuffled.get(i);
		}
	}

	/** Moves back one track; before the first, to the last under ALL_TRACKS, else stays at the first. */
	public void previous() {
		if (items.isEmpty()) {
			return;
		}
		int position = position() - 1;
		if (position < 0) {
			position = repeatMode == RepeatMode.ALL_TRACKS ? items.size() - 1 : 0;
		}
		currentIndex = trackAt(position);
	}

	/**
	 * Moves to the next track. At a track's end ONE_TRACK keeps it; past the last track only
	 * ALL_TRACKS starts again. Returns false when there is no next track (the index is kept).
	 */
	public boolean advance(PlaylistTrigger trigger) {
		if (items.isEmpty()) {
			return false;
		}
		if (trigger == PlaylistTrigger.COMPLETION && repeatMode == RepeatMode.ONE_TRACK && currentIndex >= 0) {
			return true;
		}
		int position = position() + 1;
		if (position >= items.size()) {
			if (repeatMode != RepeatMode.ALL_TRACKS) {
				return false;
			}
			position = 0;
		}
		currentIndex = trackAt(position);
		return true;
	}

	private int position() {
		if (shuffleMode != ShuffleMode.SHUFFLE) {
			return currentIndex;
		}
		for (int i = 0; i < order.length; i++) {
			if (order[i] == currentIndex) {
				return i;
			}
		}
		return -1;
	}

	private int trackAt(int position) {
		return shuffleMode == ShuffleMode.SHUFFLE ? order[position] : position;
	}

	/**
	 * Builds a playlist from the four parallel track arrays (files, titles, descriptions, types).
	 * addTracks also expands each feed entry into the episodes it lists.
	 */
	public static class PlaylistBuilder extends PlaylistHeader {

		private final List<AudioItem> items = new ArrayList<>();
		private volatile boolean started, running, cancelled;

		public PlaylistBuilder(Context context) {
		}

		public PlaylistBuilder(String id, String name) {
			this.id = id;
			this.name = name;
		}

		/** Adds the tracks of the resource arrays as they are. */
		public PlaylistBuilder withResources(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
			String[] files = context.getResources().getStringArray(filesRes);
			String[] titles = context.getResources().getStringArray(titlesRes);
			String[] descriptions = context.getResources().getStringArray(descriptionsRes);
			String[] types = context.getResources().getStringArray(typesRes);
			for (int i = 0; i < files.length; i++) {
				items.add(new AudioItem(files[i], titles[i], descriptions[i], sourceOf(types[i])));
			}
			return this;
		}

		/** Adds the tracks, each feed entry as its episodes; a feed that cannot be read adds none. */
		public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
			started = true;
			running = true;
			try {
				for (int i = 0; i < files.length && !cancelled; i++) {
					AudioItem.Source source = sourceOf(types[i]);
					if (source != AudioItem.Source.FEED) {
						items.add(new AudioItem(files[i], titles[i], descriptions[i], source));
						continue;
					}
					try {
						addFeed(files[i]);
					} catch (IOException | XmlPullParserException e) {
						e.printStackTrace();
					}
				}
			} finally {
				running = false;
			}
			return this;
		}

		/** Reads an RSS feed: each item's enclosure url with the item's title and description. */
		private void addFeed(String url) throws IOException, XmlPullParserException {
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			try (InputStream in = connection.getInputStream()) {
				XmlPullParser parser = Xml.newPullParser();
				parser.setInput(in, null);
				String title = null, description = null, enclosure = null;
				boolean inItem = false;
				for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT && !cancelled; event = parser.next()) {
					String tag = parser.getName();
					if (event == XmlPullParser.START_TAG && "item".equals(tag)) {
						inItem = true;
						title = description = enclosure = null;
					} else if (event == XmlPullParser.START_TAG && inItem && "title".equals(tag)) {
						title = parser.nextText();
					} else if (event == XmlPullParser.START_TAG && inItem && "description".equals(tag)) {
						description = parser.nextText();
					} else if (event == XmlPullParser.START_TAG && inItem && "enclosure".equals(tag)) {
						enclosure = parser.getAttributeValue(null, "url");
					} else if (event == XmlPullParser.END_TAG && "item".equals(tag)) {
						inItem = false;
						if (enclosure != null) {
							items.add(new AudioItem(enclosure, title, description, AudioItem.Source.FILE));
						}
					}
				}
			} finally {
				connection.disconnect();
			}
		}

		public Playlist build() {
			Playlist playlist = new Playlist(new ArrayList<>(items));
			playlist.copyHeader(this);
			return playlist;
		}

		/** Safe from another thread: the expansion stops at its next step. */
		public void cancel() {
			cancelled = true;
		}

		public boolean isCancelled() {
			return cancelled;
		}

		public boolean isRunning() {
			return running;
		}

		public boolean isPending() {
			return !started && !cancelled;
		}
	}

	/**
	 * A playlist saved as JSON in the app's private files, with the time it was saved.
	 */
	public static class PlaylistFile {

		public enum FileState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

		/** Set to CANCELLED from another thread to stop a load. */
		public volatile FileState state = FileState.PENDING;
		/** When the loaded copy was saved, in epoch milliseconds. */
		public long timestamp;
		private Playlist playlist;

		public PlaylistFile() {
		}

		public PlaylistFile(Playlist playlist) {
			this.playlist = playlist;
		}

		public void save(Context context, String filename) throws IOException {
			state = FileState.RUNNING;
			try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
				JSONObject json = new JSONObject();
				playlist.writeHeader(json);
				JSONArray tracks = new JSONArray();
				for (AudioItem item : playlist.items) {
					tracks.put(new JSONObject().put("url", item.url).put("title", item.title)
							.put("description", item.description).put("source", item.source.name())
							.put("album", item.album).put("artist", item.artist).put("year", item.year));
				}
				json.put("tracks", tracks).put("timestamp", System.currentTimeMillis());
				out.write(json.toString().getBytes(StandardCharsets.UTF_8));
				state = FileState.DONE;
			} catch (JSONException e) {
				state = FileState.FAILED;
				throw new IOException(e);
			}
		}

		/** Throws FileNotFoundException for a missing file; a file that is no playlist fails. */
		public void load(Context context, String filename) throws IOException {
			if (isCancelled()) {
				return;
			}
			state = FileState.RUNNING;
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			try (InputStream in = context.openFileInput(filename)) {
				byte[] buffer = new byte[8192];
				for (int n; (n = in.read(buffer)) > 0 && !isCancelled(); ) {
					bytes.write(buffer, 0, n);
				}
			}
			if (isCancelled()) {
				return;
			}
			try {
				JSONObject json = new JSONObject(bytes.toString("UTF-8"));
				JSONArray tracks = json.getJSONArray("tracks");
				List<AudioItem> items = new ArrayList<>();
				for (int i = 0; i < tracks.length(); i++) {
					JSONObject t = tracks.getJSONObject(i);
					AudioItem item = new AudioItem(t.getString("url"), t.optString("title", null),
							t.optString("description", null), AudioItem.Source.valueOf(t.getString("source")));
					item.album = t.optString("album", null);
					item.artist = t.optString("artist", null);
					item.year = t.optString("year", null);
					items.add(item);
				}
				playlist = new Playlist(items);
				playlist.readHeader(json);
				timestamp = json.getLong("timestamp");
				state = FileState.DONE;
			} catch (JSONException | IllegalArgumentException e) {
				state = FileState.FAILED;
			}
		}

		/** The loaded playlist. */
		public Playlist toPlaylist(Context context) {
			return playlist;
		}

		public boolean isCancelled() {
			return state == FileState.CANCELLED;
		}

		/** The load ended without a playlist, and without an exception. */
		public boolean hasFailed() {
			return state == FileState.FAILED;
		}

		public boolean isRunning() {
			return state == FileState.RUNNING;
		}

		public boolean isPending() {
			return state == FileState.PENDING;
		}
	}
}

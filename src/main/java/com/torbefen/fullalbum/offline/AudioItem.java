package com.torbefen.fullalbum.offline;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * One track of a playlist: where it is (url), what it is (source) and what it shows.
 */
public class AudioItem implements Parcelable {

	/** The track kinds of the track_types arrays. */
	public enum Source {
		/** bundled in the app's assets, at the playlist folder + url */
		ASSET,
		/** a remote file */
		FILE,
		/** a live stream */
		STREAM,
		/** a podcast feed, expanded by a playlist manager into its episodes */
		FEED;

		public boolean isLiveStream() {
			return this == STREAM;
		}
	}

	private static final AudioItem EMPTY = new AudioItem("", null, null, null);

	public String url;
	public String title;
	public String description;
	public Source source;
	public String album;
	public String artist;
	public String year;

	public AudioItem(String url, String title, String description, Source source) {
		this.url = url;
		this.title = title;
		this.description = description;
		this.source = source;
	}

	/** The "no current track" item: it matches no real track. */
	public static AudioItem empty() {
		return EMPTY;
	}

	/** Null-safe: false when either item is null. */
	public static boolean tracksMatch(AudioItem a, AudioItem b) {
		return a != null && a.matches(b);
	}

	/** The same track: same url, kind and title. */
	public boolean matches(AudioItem other) {
		return other != null && other.url != null && other.url.equals(url) && other.source == source
				&& TextUtils.equals(other.title, title);
	}

	public boolean isLocal() {
		return source == Source.ASSET;
	}

	/** Played from a remote url, which the share text then names. */
	public boolean isStream() {
		return source == Source.FILE || source == Source.STREAM;
	}

	/** A remote file, which the offline cache can keep. */
	public boolean canCache() {
		return source == Source.FILE;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(url);
		out.writeString(title);
		out.writeString(description);
		out.writeString(source == null ? null : source.name());
		out.writeString(album);
		out.writeString(artist);
		out.writeString(year);
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			String url = in.readString(), title = in.readString(), description = in.readString(), source = in.readString();
			AudioItem item = new AudioItem(url, title, description, source == null ? null : Source.valueOf(source));
			item.album = in.readString();
			item.artist = in.readString();
			item.year = in.readString();
			return item;
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}

package com.torbefen.fullalbum.offline;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * A track-info fetch that works off the main thread and answers on it; the base of the metadata
 * tasks, so that a screen can hold and cancel any of them.
 */
public abstract class TrackInfoTask<P, R> extends AsyncTask<P, Void, R> {

	/** The tags of a retriever that has its source; null when it has none of them. */
	static TrackMetadata readTags(MediaMetadataRetriever retriever) {
		TrackMetadata tags = new TrackMetadata();
		String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
		String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
		String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
		String year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
		if (title == null && artist == null && album == null && year == null) {
			return null;
		}
		tags.title = title == null ? "" : title;
		tags.artist = artist == null ? "" : artist;
		tags.album = album == null ? "" : album;
		tags.year = year == null ? "" : year;
		return tags;
	}
}

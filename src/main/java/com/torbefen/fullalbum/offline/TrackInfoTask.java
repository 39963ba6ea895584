package com.torbefen.fullalbum.offline;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;
import java.util.HashMap;

/**
 * A track-info fetch that works off the main thread and answers on it; the base of the metadata
 * tasks, so that a screen can hold and cancel any of them.
 */
public abstract class TrackInfoTask<P, R> extends AsyncTask<P, Void, R> {

	/** The tags of a bundled asset (its descriptor) or of a url; null when none can be read. */
	static TrackMetadata readTags(Object source) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			if (source instanceof AssetFileDescriptor) {
				try (AssetFileDescriptor asset = (AssetFileDescriptor) source) {
					retriever.setDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
				}
			} else {
				retriever.setDataSource((String) source, new HashMap<String, String>());
			}
			String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
			String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
			String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
			String year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
			if (title == null && artist == null && album == null && year == null) {
				return null;
			}
			TrackMetadata tags = new TrackMetadata();
			tags.title = title == null ? "" : title;
			tags.artist = artist == null ? "" : artist;
			tags.album = album == null ? "" : album;
			tags.year = year == null ? "" : year;
			return tags;
		} catch (IOException | RuntimeException e) {
			e.printStackTrace();
			return null;
		} finally {
			try {
				retriever.release();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}

package com.torbefen.fullalbum.offline;

/**
 * Told on the main thread of the tags LocalMetadataTask or StreamMetadataTask read: null when the
 * track's tags could not be read.
 */
public interface MetadataListener {
	void onMetadata(TrackMetadata metadata);
}

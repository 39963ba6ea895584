package com.torbefen.fullalbum.offline;

import android.content.res.AssetFileDescriptor;

/**
 * Reads the tags of a bundled asset from its file descriptor.
 */
public class LocalMetadataTask extends TrackInfoTask<AssetFileDescriptor, TrackMetadata> {

	private final MetadataListener listener;

	public LocalMetadataTask(MetadataListener listener) {
		this.listener = listener;
	}

	@Override
	protected TrackMetadata doInBackground(AssetFileDescriptor... assets) {
		return readTags(assets[0]);
	}

	@Override
	protected void onPostExecute(TrackMetadata metadata) {
		listener.onMetadata(metadata);
	}
}

package com.torbefen.fullalbum.offline;

/**
 * Reads the tags of a remote file from its url.
 */
public class StreamMetadataTask extends TrackInfoTask<String, TrackMetadata> {

	private final MetadataListener listener;

	public StreamMetadataTask(MetadataListener listener) {
		this.listener = listener;
	}

	@Override
	protected TrackMetadata doInBackground(String... urls) {
		return readTags(urls[0]);
	}

	@Override
	protected void onPostExecute(TrackMetadata metadata) {
		listener.onMetadata(metadata);
	}
}

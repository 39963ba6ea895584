package com.torbefen.fullalbum.offline;

/**
 * Receives the remote track-info result for one item and hands it to the owner.
 */
final class Audio500603TrackListener implements RemoteMetadataTask.TrackListener {
	final Audio500603 owner;
	final AudioItem item;

	Audio500603TrackListener(Audio500603 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	/**
	 * Other log levels leave the previous lastBadHtml in place.
	 */
	@Override
	public final void onError(String json, int logLevel) {
		//only the codes -3 and -1 keep the response text
		if (logLevel == -3 || logLevel == -1)
			owner.lastBadHtml = json;
	}

	@Override
	public final void onLoaded(ShoutcastInfo info) {
		owner.onRemoteTrackInfo(item, info);
	}
}

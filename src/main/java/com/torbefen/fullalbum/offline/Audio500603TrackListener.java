package com.torbefen.fullalbum.offline;

/**
 * Receives the remote track-info result for one item and hands it to the owner.
 */
final class Audio500603TrackListener implements RemoteMetadataListener {
	final Audio500603 owner;
	final AudioItem item;

	Audio500603TrackListener(Audio500603 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	/**
	 * Other codes leave the previous lastBadHtml in place. Every error closes the wait dialog with a
	 * toast.
	 */
	@Override
	public final void onError(String url, int code) {
		//only the codes -3 and -1 keep the url
		if (code == -3 || code == -1)
			owner.lastBadHtml = url;
		new Audio500603ErrorRunnable(owner).run();
	}

	@Override
	public final void onMetadataAvailable(ShoutcastInfo info) {
		owner.showTrackInfo(item, info);
	}

	@Override
	public final void onNullMetadata() {
		owner.showTrackInfo(item, ShoutcastInfo.empty());
	}
}

package com.torbefen.fullalbum.offline;

/**
 * Passes the remote lookup results for one item back to the owner.
 */
final class TrackInfoRemoteListener implements RemoteMetadataListener {

	final Audio500566 owner;
	final AudioItem item;

	TrackInfoRemoteListener(final Audio500566 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onMetadataAvailable(final ShoutcastInfo result) {
		owner.showTrackInfo(item, result);
	}

	@Override
	public final void onNullMetadata() {
		owner.showTrackInfo(item, ShoutcastInfo.empty());
	}

	@Override
	public final void onError(final String url, final int code) {
		// Only codes -3 and -1 store the url on the owner, so it is not asked again. Every error
		// closes the wait dialog with a toast.
		switch (code) {
		case -3:
		case -1:
			owner.lastHtml = url;
			break;
		}
		new TrackInfoErrorTask(owner).run();
	}
}

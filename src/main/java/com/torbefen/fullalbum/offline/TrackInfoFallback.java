/*
 * Runnable that removes dialog 3, stops blinking and updates the refresh menu. It then fills the
 * owner's track-info fields with only the item's title and description, clearing artist, album,
 * year and shoutcast, and shows dialog 2.
 */
package com.torbefen.fullalbum.offline;

final class TrackInfoFallback implements Runnable {

	final Audio500566 owner;
	final AudioItem item;

	TrackInfoFallback(final Audio500566 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.stopBlinking();
		owner.updateRefreshMenu();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.refreshPlaylistAdapter();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}

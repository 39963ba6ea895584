/*
 * Shows track info without metadata: closes dialog 3, stops the blink, starts the refresh
 * animation, keeps the item's title and description, clears artist, album, year and Shoutcast
 * fields, refreshes the list and opens dialog 2.
 */
package com.torbefen.fullalbum.offline;

final class Audio500603ShowInfoRunnable implements Runnable {
	final Audio500603 owner;
	final AudioItem item;

	Audio500603ShowInfoRunnable(Audio500603 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}


	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.stopTitleBlink();
		owner.startRefreshAnimation();

		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;

		owner.refreshList();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}

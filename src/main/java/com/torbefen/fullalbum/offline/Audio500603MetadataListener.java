/*
 * Fills the owner's track-info fields from the item and received metadata (blank artist, album and
 * year when metadata is null; Shoutcast field always blank), after closing dialog 3 and stopping
 * the title blink, then refreshes the list, marks info as showing, and opens dialog 2.
 */
package com.torbefen.fullalbum.offline;

final class Audio500603MetadataListener implements MetadataListener {
	final Audio500603 owner;
	final AudioItem item;

	Audio500603MetadataListener(Audio500603 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}


	@Override
	public final void onMetadata(final TrackMetadata metadata) {
		owner.removeDialog(3);
		owner.stopTitleBlink();

		owner.trackInfoTitle = item.title;
		if (metadata != null) {
			owner.trackInfoArtist = metadata.artist;
			owner.trackInfoAlbum = metadata.album;
			owner.trackInfoYear = metadata.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}

		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;

		owner.refreshList();
		owner.showingTrackInfo = true;
		owner.startRefreshAnimation();
		owner.showDialog(2);
	}
}

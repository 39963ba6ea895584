/*
 * Metadata callback that removes dialog 3 and fills the owner's track-info fields from the item's
 * title and description. Artist, album and year come from the result, or become empty strings when
 * the result is null. The shoutcast field is always cleared. It then refreshes the adapter and
 * menu and shows dialog 2.
 */
package com.torbefen.fullalbum.offline;

final class TrackInfoMetadataListener implements MetadataListener {

	final Audio500566 owner;
	final AudioItem item;

	TrackInfoMetadataListener(final Audio500566 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onMetadata(final TrackMetadata result) {
		owner.removeDialog(3);
		owner.stopBlinking();
		owner.trackInfoTitle = item.title;

		if (result != null) {
			owner.trackInfoArtist = result.artist;
			owner.trackInfoAlbum = result.album;
			owner.trackInfoYear = result.year;
		}
		else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}

		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.refreshPlaylistAdapter();
		owner.showingTrackInfo = true;
		owner.updateRefreshMenu();
		owner.showDialog(2);
	}
}

/*
 * Receives metadata for one AudioItem and fills the trackInfo fields of audio. Title and
 * description come from the item, and artist, album and year come from the metadata. When the
 * metadata is null those three are set to empty strings, and the Shoutcast field is always set
 * empty. It then removes the fetch dialog, refreshes the adapter, marks track info as shown and
 * opens the GETTING_TRACK_INFO_DVC dialog.
 */
package com.torbefen.fullalbum.offline;

final class Audio500567MetadataListener implements MetadataListener {
    final Audio500567 audio;
    final AudioItem item;

    Audio500567MetadataListener(Audio500567 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onMetadata(TrackMetadata metadata) {
        audio.removeDialog(Audio500567.GETTING_TRACK_INFO_DIALOG_ID);
        audio.stopTitleBlink();
        audio.trackInfoTitle = item.title;
        if (metadata != null) {
            audio.trackInfoArtist = metadata.artist;
            audio.trackInfoAlbum = metadata.album;
            audio.trackInfoYear = metadata.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.refreshAdapter();
        audio.showingTrackInfo = true;

        audio.showRefreshMenu();
        audio.showDialog(Audio500567.GETTING_TRACK_INFO_DVC_DIALOG_ID);
    }
}

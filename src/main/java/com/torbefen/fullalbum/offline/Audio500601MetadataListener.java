/*
 * Receives metadata for one AudioItem and fills the trackInfo fields of audio. It removes dialog 3
 * and starts the title blink. Artist, album and year are set to empty strings when the metadata is
 * null, and the Shoutcast field is always set empty. It then rebuilds the playlist adapter,
 * updates the refresh menu and shows dialog 2.
 */
package com.torbefen.fullalbum.offline;

final class Audio500601MetadataListener implements MetadataListener {
    final Audio500601 audio;
    final AudioItem item;

    Audio500601MetadataListener(Audio500601 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onMetadata(TrackMetadata metadata) {
        audio.removeDialog(3);
        audio.startTitleBlink();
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
        audio.setupPlaylistAdapter();
        audio.showingTrackInfo = true;
        audio.updateRefreshMenu();
        audio.showDialog(2);
    }
}

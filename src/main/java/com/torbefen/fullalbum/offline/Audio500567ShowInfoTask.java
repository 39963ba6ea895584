/*
 * Shows track info for one AudioItem when there is no metadata. It removes the GETTING_TRACK_INFO
 * dialog and sets title and description from the item. Every other trackInfo field is set to an
 * empty string. It then refreshes the adapter and opens the GETTING_TRACK_INFO_DVC dialog.
 */
package com.torbefen.fullalbum.offline;

final class Audio500567ShowInfoTask implements Runnable {
    final Audio500567 audio;
    final AudioItem item;

    Audio500567ShowInfoTask(Audio500567 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        audio.removeDialog(Audio500567.GETTING_TRACK_INFO_DIALOG_ID);
        audio.stopTitleBlink();
        audio.showRefreshMenu();
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.refreshAdapter();
        audio.showingTrackInfo = true;
        audio.showDialog(Audio500567.GETTING_TRACK_INFO_DVC_DIALOG_ID);
    }
}

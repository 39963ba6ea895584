package com.torbefen.fullalbum.offline;

/**
 * Forwards Shoutcast results for a single item to the Audio500567 screen.
 */
final class Audio500567TrackListener implements RemoteMetadataListener {
    final Audio500567 audio;
    final AudioItem item;

    Audio500567TrackListener(Audio500567 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onMetadataAvailable(ShoutcastInfo info) {
        audio.showTrackInfo(item, info);
    }

    @Override
    public final void onNullMetadata() {
        audio.showTrackInfo(item, ShoutcastInfo.empty());
    }

    @Override
    public final void onError(String url, int errorCode) {
        // Only error codes -3 and -1 keep the url in lastBadHtml, so it is not asked again. Every
        // error closes the wait dialog with a toast.
        new Audio500567ErrorToast(audio).run();
        switch(errorCode) {
            case(-3):
            case(-1):{
                audio.lastBadHtml = url;
                return;
            }
            default: return;
        }
    }
}

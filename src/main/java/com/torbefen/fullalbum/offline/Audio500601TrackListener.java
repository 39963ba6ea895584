package com.torbefen.fullalbum.offline;

/**
 * Forwards Shoutcast results for a single item to the Audio500601 screen.
 */
final class Audio500601TrackListener implements RemoteMetadataListener {
    final Audio500601 audio;
    final AudioItem item;

    Audio500601TrackListener(Audio500601 audio, AudioItem item) {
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
        new Audio500601ErrorToast(audio).run();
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

package com.torbefen.fullalbum.offline;

/**
 * Forwards Shoutcast results for a single item to the Audio500567 screen.
 */
final class Audio500567TrackListener implements ShoutcastInfoFetcher.TrackListener {
    final Audio500567 audio;
    final AudioItem item;

    Audio500567TrackListener(Audio500567 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onResult(ShoutcastInfo info) {
        Audio500567.showTrackInfo(audio, item, info);
    }

    @Override
    public final void onError(String html, int errorCode) {
        // Only error codes -3 and -1 keep the returned HTML in lastBadHtml. Every other code is
        // dropped with no effect.
        switch(errorCode) {
            case(-3):
            case(-1):{
                audio.lastBadHtml = html;
                return;
            }
            default: return;
        }
    }
}

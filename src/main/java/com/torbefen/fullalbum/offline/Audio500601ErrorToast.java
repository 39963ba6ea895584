/*
 * Removes dialog 3 from audio and shows a long toast saying track info could not be fetched;
 * Audio500601TrackListener runs it on every error.
 */
package com.torbefen.fullalbum.offline;

import android.widget.Toast;

final class Audio500601ErrorToast implements Runnable {
    final Audio500601 audio;

    Audio500601ErrorToast(Audio500601 audio) { this.audio = audio; }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}

/*
 * Removes the GETTING_TRACK_INFO_DIALOG_ID dialog from audio and shows a long toast saying track
 * info could not be fetched; Audio500567TrackListener runs it on every error.
 */
package com.torbefen.fullalbum.offline;

import android.widget.Toast;

final class Audio500567ErrorToast implements Runnable {
    final Audio500567 audio;

    Audio500567ErrorToast(Audio500567 audio) { this.audio = audio; }

    @Override
    public final void run() {
        audio.removeDialog(Audio500567.GETTING_TRACK_INFO_DIALOG_ID);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}

/*
 * Closes dialog 3 on the owner and shows a long toast saying the track info could not be fetched.
 */
package com.torbefen.fullalbum.offline;

import android.widget.Toast;

final class Audio500603ErrorRunnable implements Runnable {
	final Audio500603 owner;

	Audio500603ErrorRunnable(Audio500603 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}

/*
 * Runnable that removes the owner's dialog 3 and shows a long toast saying track info could not be
 * fetched.
 */
package com.torbefen.fullalbum.offline;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {

	final Audio500566 owner;

	TrackInfoErrorTask(final Audio500566 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}

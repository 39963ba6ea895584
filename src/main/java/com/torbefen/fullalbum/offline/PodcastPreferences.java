/*
 * Reads the player type from the default shared preferences.
 */
package com.torbefen.fullalbum.offline;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The stored player preferences.
 */
final class PodcastPreferences {

	private PodcastPreferences() {
	}

	static PlayerType getPlayerType(Context context) {
		// An unset key gives STREAM; a stored name that is no PlayerType makes valueOf throw.
		return PlayerType.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
				.getString("PLAYER_TYPE", PlayerType.STREAM.name()));
	}
}

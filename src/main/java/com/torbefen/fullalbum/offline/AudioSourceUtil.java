package com.torbefen.fullalbum.offline;

import android.content.Context;

/**
 * The default source name of the "Listening to %s" share text: the app's name.
 */
final class AudioSourceUtil {

	private AudioSourceUtil() {
	}

	static int getDefaultTitleId(Context context) {
		return R.string.app_name;
	}

	static String getName(Context context, int resId) {
		return context.getString(resId);
	}
}

package com.torbefen.fullalbum.offline;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service behind the screens' content ad: it shows no ad. The screens call it
 * to load the ad into their ad layout and to refresh it when they come back.
 */
final class AdManager {

	private AdManager() {
	}

	/** Shows no ad: the layout stays empty. */
	static void loadContentAd(Activity activity, LinearLayout layout) {
	}

	static void refresh() {
	}
}

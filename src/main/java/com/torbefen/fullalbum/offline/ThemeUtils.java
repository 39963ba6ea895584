package com.torbefen.fullalbum.offline;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Colours from the theme: an attribute's colour, and the text colours of the toolbar's theme.
 */
final class ThemeUtils {

	private ThemeUtils() {
	}

	/** The colour of a theme attribute, such as R.attr.colorPrimary. */
	static int resolveColor(Context context, int attr) {
		TypedValue value = new TypedValue();
		context.getTheme().resolveAttribute(attr, value, true);
		return value.data;
	}

	/** The theme or style an attribute refers to, 0 when none. */
	static int getThemeResource(Context context, int attr) {
		TypedValue value = new TypedValue();
		return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
	}

	static Context createThemedContext(Context context, int themeRes) {
		return new ContextThemeWrapper(context, themeRes);
	}

	/** The theme's main text colour. */
	static int getTextColor(Context themed) {
		return getInactiveColor(themed, android.R.attr.textColorPrimary, 0);
	}

	/** The theme's secondary text colour, for controls that are off; fallback when it has none. */
	static int getInactiveColor(Context themed, int fallback) {
		return getInactiveColor(themed, android.R.attr.textColorSecondary, fallback);
	}

	private static int getInactiveColor(Context themed, int attr, int fallback) {
		TypedArray a = themed.obtainStyledAttributes(new int[] {attr});
		try {
			return a.getColor(0, fallback);
		} finally {
			a.recycle();
		}
	}
}

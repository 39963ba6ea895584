package com.torbefen.fullalbum.offline;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * The base of the app's screens: lays out the screen through the setContentView() hook, sets up
 * the action bar, hands the theme's toolbar colours to onToolbarSwatchReady and loads the ad a
 * moment after the screen is shown.
 */
public class AndromoActivity extends AppCompatActivity {

	/** Tells whether a parent screen is there to navigate up to. */
	static class ParentChecker {

		/** True when one of the activity's parent classes exists; style names the screen style. */
		boolean isReachable(AndromoActivity activity, String style) {
			for (String name : activity.getParentClassNamesArray()) {
				try {
					Class.forName(name);
					return true;
				} catch (ClassNotFoundException e) {
					// not in this app
				}
			}
			return false;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView();
		ActionBar bar = getSupportActionBar();
		if (bar != null) {
			if (isToolbarEnabled()) {
				bar.setDisplayHomeAsUpEnabled(isParentReachable());
			} else {
				bar.hide();
			}
		}
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// No palette swatch: -1 asks the screen for the theme's colours.
		onToolbarSwatchReady(-1, -1);
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				if (!isFinishing()) {
					onDelayedAdLoad();
				}
			}
		}, 1000);
	}

	/** Lays out the screen. */
	protected void setContentView() {
	}

	protected void setToolbarTitle(int resId) {
		setTitle(resId);
	}

	protected boolean isDetailActivity() {
		return false;
	}

	protected boolean isToolbarEnabled() {
		return true;
	}

	protected boolean isParentReachable() {
		return false;
	}

	/** The class names of the screens this one can navigate up to. */
	public String[] getParentClassNamesArray() {
		return new String[0];
	}

	protected String getActivityTypeForAnalytics() {
		return "";
	}

	protected String getActivityTitleForAnalytics() {
		return String.valueOf(getTitle());
	}

	/** True when the screen paints its own window colours. */
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/** The toolbar's background and text colours, each -1 for the theme's. */
	protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
	}

	public void onDelayedAdLoad() {
	}

	/** Ends the screen's options-menu creation. */
	boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean shareEnabled) {
		return super.onCreateOptionsMenu(menu);
	}
}

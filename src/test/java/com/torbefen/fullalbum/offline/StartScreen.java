package com.torbefen.fullalbum.offline;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's start command: opens the launcher screen named by -Dscreen (as the launcher does,
 * with the services it starts and binds running) and prints what it shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartScreen {

	@Test
	public void start() throws Exception {
		TestApp.reset();
		TestApp.createServices();
		Class<?> type = Class.forName("com.torbefen.fullalbum.offline." + System.getProperty("screen", "Audio500566"));
		Activity screen = (Activity) Robolectric.buildActivity((Class) type).setup().get();
		TestApp.runStartedServices();
		shadowOf(Looper.getMainLooper()).idle();
		System.out.println("== " + screen.getTitle());
		RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
		list.measure(0, 0);
		list.layout(0, 0, 480, 2000);
		for (int i = 0; i < list.getChildCount(); i++) {
			System.out.println("  track " + i + ": " + texts(list.getChildAt(i)));
		}
		System.out.println("  controls: " + texts(screen.findViewById(R.id.music_controls)));
	}

	/** The texts a view shows, and the descriptions of its buttons. */
	static String texts(View view) {
		if (view instanceof TextView) {
			return "[" + ((TextView) view).getText() + "]";
		}
		StringBuilder out = new StringBuilder(view.getContentDescription() != null ? "<" + view.getContentDescription() + ">" : "");
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				if (((ViewGroup) view).getChildAt(i).getVisibility() == View.VISIBLE) {
					out.append(texts(((ViewGroup) view).getChildAt(i)));
				}
			}
		}
		return out.toString();
	}
}

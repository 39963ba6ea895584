/*
 * Checks how AspectRatioImageView sizes itself from its drawable's shape under AT_MOST limits,
 * both with and without an ancestor whose size caps it. Each view gets a 200 x 100 drawable, a 2:1
 * ratio, so every expected size follows from that ratio and the limits passed to measure.
 */
package com.torbefen.fullalbum.offline;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {

	private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

	/**
	 * Builds the view from attributes as a layout would. The three ratio attributes are added only
	 * with a ratioViewId, so a null id gives a view with no ancestor cap.
	 */
	private AspectRatioImageView view(String fit, String ratioViewId, String widthRatio, String heightRatio) {
		Robolectric.AttributeSetBuilder b = Robolectric.buildAttributeSet().addAttribute(R.attr.fit, fit);
		if (ratioViewId != null) {
			b.addAttribute(R.attr.ratioViewId, ratioViewId).addAttribute(R.attr.widthRatio, widthRatio)
					.addAttribute(R.attr.heightRatio, heightRatio);
		}
		AttributeSet attrs = b.build();
		AspectRatioImageView v = new AspectRatioImageView(activity, attrs);
		GradientDrawable d = new GradientDrawable();
		d.setSize(200, 100);
		v.setImageDrawable(d);
		return v;
	}

	private static void measure(AspectRatioImageView v, int w, int h) {
		// Both specs are AT_MOST, so the numbers are upper limits the view may stay under, not
		// exact sizes.
		v.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(h, MeasureSpec.AT_MOST));
	}

	@Test
	public void fitsWidthHeightOrBothFromTheDrawableRatio() {
		AspectRatioImageView width = view("width", null, null, null);
		measure(width, 300, 1000);
		// Fitting the width takes all 300 and derives the height as 300 / 2 = 150.
		assertEquals(150, width.getMeasuredHeight());

		AspectRatioImageView height = view("height", null, null, null);
		measure(height, 1000, 300);
		// Fitting the height takes all 300 and derives the width as 300 x 2 = 600, within the 1000
		// limit.
		assertEquals(600, height.getMeasuredWidth());

		AspectRatioImageView both = view("width|height", null, null, null);
		// Fitting both, the 400 x 400 box holds the 2:1 shape at most as 400 x 200.
		measure(both, 400, 400);
		assertEquals(400, both.getMeasuredWidth());
		assertEquals(200, both.getMeasuredHeight());
	}

	@Test
	public void anAncestorWithTheRatioViewIdCapsTheSize() {
		FrameLayout outer = new FrameLayout(activity);
		outer.setId(R.id.recycler);
		FrameLayout inner = new FrameLayout(activity);
		outer.addView(inner, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		// The outer view's 1000 x 1000 layout params are the size that the 0.5 and 0.1 ratios
		// below are applied to.
		activity.setContentView(outer, new ViewGroup.LayoutParams(1000, 1000));
		AspectRatioImageView v = view("width|height", "@id/recycler", "0.5", "0.1");
		inner.addView(v);
		measure(v, 800, 800);
		// width cap 500, height cap 100: the 2:1 drawable fits as 200x100
		assertEquals(200, v.getMeasuredWidth());
		assertEquals(100, v.getMeasuredHeight());

		// an id that no ancestor has: the walk ends at the top of the window, and nothing caps
		AspectRatioImageView free = view("width|height", "@id/seekbar", "0.5", "0.1");
		inner.addView(free);
		measure(free, 800, 800);
		assertEquals(800, free.getMeasuredWidth());
	}
}

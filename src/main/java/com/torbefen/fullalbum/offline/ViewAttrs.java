package com.torbefen.fullalbum.offline;

/**
 * The attribute arrays that the app's custom views read, in the index order their code uses.
 */
final class ViewAttrs {

	static final class styleable {

		/** 0 the fit flags, 1 height ratio, 2 the ratio view id, 3 width ratio. */
		static final int[] AspectRatioImageView = {
				R.attr.fit, R.attr.heightRatio, R.attr.ratioViewId, R.attr.widthRatio };
	}
}

/*
 * Sizes an ImageView so its drawable keeps its own aspect ratio. The view can fit to the available
 * width, the available height, or both. The constructor reads the fit mode, the ratios and an
 * ancestor id from XML once. On each measure pass, onMeasure takes the content box from the
 * parent's specs minus padding. It can shrink that box to a fraction of a matching ancestor's
 * size. It then scales the drawable's intrinsic size into the box and hands EXACTLY specs for the
 * result to ImageView.
 */
package com.torbefen.fullalbum.offline;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {

	/**
	 * Both flags on means the drawable is scaled uniformly to fit inside the box. One flag on
	 * means only that side is matched, and the other side follows from the drawable's ratio.
	 */
	private final boolean fitWidth, fitHeight;

	/**
	 * The two ratios multiply the ancestor's width and height, and both default to 1.0. A
	 * ratioViewId of -1 means no ancestor was given.
	 */
	private final double widthRatio;
	private final double heightRatio;
	private final int ratioViewId;

	public AspectRatioImageView(final Context context, final AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AspectRatioImageView(final Context context, final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);

		final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);

		// fit is a bit set: bit 1 turns on width fitting and bit 2 turns on height
		// fitting, so 3 turns on both.
		this.fitWidth = (a.getInt(R.styleable.AspectRatioImageView_fit, 0) & 1) == 1;
		this.fitHeight = (a.getInt(R.styleable.AspectRatioImageView_fit, 0) & 2) == 2;

		this.ratioViewId = a.getResourceId(R.styleable.AspectRatioImageView_ratioViewId, -1);
		this.widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
		this.heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);

		a.recycle();
	}

	@Override
	protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
		final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		final int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		final int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		final int heightSize = MeasureSpec.getSize(heightMeasureSpec);

		final int paddingW = getPaddingLeft() + getPaddingRight();
		final int paddingH = getPaddingTop() + getPaddingBottom();

		// Available content size for the drawable. This can be negative when the padding is larger
		// than the spec size.
		double bmSetW = MeasureSpec.getSize(widthMeasureSpec) - paddingW;
		double bmSetH = MeasureSpec.getSize(heightMeasureSpec) - paddingH;

		// The ancestor is only looked up when an id is set and at least one ratio differs from
		// 1.0. With both ratios left at 1.0, the cap is skipped entirely.
		if (this.ratioViewId != -1 && (this.widthRatio != 1.0 || this.heightRatio != 1.0)) {
			// Ищем родительский View с id равным указанному
			View ratioView = this.getParent() instanceof View ? (View) this.getParent() : null;

			// Walks up the parent chain until a view with the id is found or a non-View parent
			// ends the chain. Only the nearest match is used.
			while (ratioView != null) {
				if (ratioView.getId() == this.ratioViewId) {
					final ViewGroup.LayoutParams aspectWithLp = ratioView.getLayoutParams();
					if (aspectWithLp != null) {
						// Если задана ширина, то используем ее иначе берем
						// фактическую ширину, с учетом отступов слева и справа
						double ratioW = (aspectWithLp.width > 0 ? aspectWithLp.width : ratioView.getMeasuredWidth()) * this.widthRatio - paddingW;
						// Если задана высота, то используем ее иначе берем
						// фактическую высоту, с учетом отступов сверху и снизу
						double ratioH =
								aspectWithLp.height > 0
										? aspectWithLp.height * this.heightRatio - paddingH
										: ratioView.getMeasuredHeight() * this.heightRatio - paddingH;
						// A cap only ever shrinks the box. A non-positive cap, or one larger than
						// the current size, is ignored.
						if (ratioW > 0 && bmSetW > ratioW) {
							bmSetW = ratioW;
						}

						if (ratioH > 0 && bmSetH > ratioH) {
							bmSetH = ratioH;
						}
					}
					break;
				}
				ratioView = ratioView.getParent() instanceof View ? (View) ratioView.getParent() : null;
			}
		}

		final Drawable d = getDrawable();

		if (d != null) {
			if (this.fitWidth && this.fitHeight) {
				double bmW = d.getIntrinsicWidth();
				double bmH = d.getIntrinsicHeight();

				// Example: a 200x100 drawable in a 300x300 box gives sx 1.5, sy 3 and scale 1.5,
				// so the view measures 300x150 plus padding. Adding 0.5 before the int cast rounds
				// to the nearest pixel.
				if (bmW > 0 && bmH > 0) {
					final double sx = Math.abs(bmSetW / bmW);
					final double sy = Math.abs(bmSetH / bmH);
					final double scale = Math.min(sx, sy);

					bmW *= scale;
					bmH *= scale;

					final int w = (int) (bmW + 0.5) + paddingW;
					final int h = (int) (bmH + 0.5) + paddingH;

					// Both specs are forced to EXACTLY, so the parent's own modes no longer affect
					// the size.
					super.onMeasure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
				}
				else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			}
			else if (this.fitWidth) {
				double bmW = d.getIntrinsicWidth();
				double bmH = d.getIntrinsicHeight();

				// Example: a 200x100 drawable with 300 px of width gives sx 1.5 and a height of
				// 150 plus padding. The width spec is passed through unchanged.
				if (bmW > 0) {
					final double sx = bmSetW / bmW;
					bmH *= sx;

					final int h = (int) (bmH + 0.5) + paddingH;

					super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
				}
				else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			}
			else if (this.fitHeight) {
				double bmW = d.getIntrinsicWidth();
				double bmH = d.getIntrinsicHeight();

				// Mirror of the width case: the width comes from the height scale, and the height
				// spec is kept.
				if (bmH > 0) {
					final double sy = bmSetH / bmH;
					bmW *= sy;

					final int w = (int) (bmW + 0.5) + paddingW;

					super.onMeasure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), heightMeasureSpec);
				}
				else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			}
			else {
				// With neither flag set, or with no intrinsic size on the drawable, ImageView
				// measures as usual.
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
		}
		else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
}

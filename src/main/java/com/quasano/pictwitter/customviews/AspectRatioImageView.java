/*
 * Sizes an image to the width it is given and a height from a ratio. When both measure specs are
 * exact, or no usable ratio is found, sizing is left to ImageView.
 */
package com.quasano.pictwitter.customviews;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

/**
 * An ImageView that takes its width from its parent and its height from a ratio: fixRatio
 * (height over width) when the picture size is known, or the drawable's own ratio when
 * selfAdjust is set.
 */
public class AspectRatioImageView extends ImageView {
	/**
	 * When true, fixRatio is ignored and the ratio comes from the current drawable.
	 */
	public boolean selfAdjust = true;
	/**
	 * Height over width; 0 or less means no fixed ratio.
	 */
	public float fixRatio = 0;

	public AspectRatioImageView(Context context) {
		super(context);
	}

	public AspectRatioImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// a size fixed on both sides (the small stream pictures) is kept as it is
		if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.EXACTLY
				&& MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY) {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			return;
		}
		// This is the size part of the spec, which is the upper limit under AT_MOST and the exact
		// width under EXACTLY.
		int width = MeasureSpec.getSize(widthMeasureSpec);
		float ratio = fixRatio;
		if (selfAdjust) {
			Drawable d = getDrawable();
			// A drawable with no intrinsic width, such as a plain colour, gives 0, and ImageView's
			// own sizing is used instead.
			ratio = (d != null && d.getIntrinsicWidth() > 0) ? (float) d.getIntrinsicHeight() / d.getIntrinsicWidth() : 0;
		}
		if (ratio <= 0) {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			return;
		}
		// For a width of 480 and a ratio of 0.75 the wanted height is 360; resolveSize keeps it
		// within the height spec's limit, or uses the exact height if one is given.
		setMeasuredDimension(width, View.resolveSize((int) (width * ratio), heightMeasureSpec));
	}
}

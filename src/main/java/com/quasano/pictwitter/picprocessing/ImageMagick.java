/*
 * Scales bitmaps into a target box, either exactly or fitted with their shape kept, and skips the
 * copy when nothing would change.
 */
package com.quasano.pictwitter.picprocessing;

import android.graphics.Bitmap;

/**
 * Bitmap resizing for the picture screens.
 */
public class ImageMagick {

	/**
	 * Returns src scaled to width x height, or, with keepAspect, to the largest size within
	 * width x height that keeps its shape. filter smooths the scaled pixels. src itself comes back
	 * when it already has that size; src is never recycled here.
	 */
	public static Bitmap resize(Bitmap src, int width, int height, boolean filter, boolean keepAspect) {
		if (src == null) {
			return null;
		}
		int w = width;
		int h = height;
		if (keepAspect) {
			// The smaller ratio fits both sides: 800x600 into 400x400 gives min(0.5, 0.667) = 0.5,
			// so 400x300. The max with 1 stops a side from rounding to 0, which createScaledBitmap
			// rejects.
			float scale = Math.min((float) width / src.getWidth(), (float) height / src.getHeight());
			w = Math.max(1, Math.round(src.getWidth() * scale));
			h = Math.max(1, Math.round(src.getHeight() * scale));
		}
		if (w == src.getWidth() && h == src.getHeight()) {
			return src;
		}
		return Bitmap.createScaledBitmap(src, w, h, filter);
	}
}

/*
 * Turns a tap on a piece of text into a call to a plain listener that takes no arguments.
 */
package com.quasano.pictwitter.util;

import android.text.style.ClickableSpan;
import android.view.View;

/**
 * A clickable span of text that calls its listener when the text is tapped.
 */
public class ClickSpan extends ClickableSpan {
	private OnClickListener mListener;

	public ClickSpan(OnClickListener listener) {
		mListener = listener;
	}

	@Override
	public void onClick(View widget) {
		// A null listener makes the tap do nothing; the tapped view is not passed on.
		if (mListener != null) {
			mListener.onClick();
		}
	}

	public interface OnClickListener {
		void onClick();
	}
}

/*
 * Forwards the few MotionEvent reads the crop view needs, and each getter returns the wrapped
 * event's value unchanged.
 */
package com.quasano.pictwitter.picprocessing;

import android.view.MotionEvent;

/**
 * A touch event as the crop view reads it: the action and the position of the first pointer,
 * or of the pointer at an index for the two-finger zoom.
 */
public class WrapMotionEvent {
	protected MotionEvent event;

	protected WrapMotionEvent(MotionEvent event) {
		this.event = event;
	}

	public static WrapMotionEvent wrap(MotionEvent event) {
		return new WrapMotionEvent(event);
	}

	/**
	 * This is the raw action, so a second finger's down or up carries its pointer index in the
	 * high bits. Mask it with ACTION_MASK before comparing.
	 */
	public int getAction() {
		return event.getAction();
	}

	public float getX() {
		return event.getX();
	}

	public float getX(int pointerIndex) {
		return event.getX(pointerIndex);
	}

	public float getY() {
		return event.getY();
	}

	public float getY(int pointerIndex) {
		return event.getY(pointerIndex);
	}
}

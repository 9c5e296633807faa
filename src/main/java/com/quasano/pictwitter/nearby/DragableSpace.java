/*
 * Keeps one horizontal scroll offset over a row of full-height children and moves it in three
 * ways: directly with the finger, by a Scroller animation that snapToScreen starts and
 * computeScroll steps, and by onLayout when nothing is moving. onMeasure sizes each child to the
 * view's width less its fix area, and onLayout places the children edge to edge. screenScrollX
 * turns a screen index into the offset that shows it. mCurrentScreen and mTouchState are shared by
 * the touch handlers and layout. onInterceptTouchEvent takes a gesture from the children once it
 * is a sideways drag, and onTouchEvent then drags the content and ends the gesture with a snap.
 */
package com.quasano.pictwitter.nearby;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Scroller;

import com.quasano.pictwitter.R;

/**
 * Lays its children side by side, one screen each, and lets the user drag from one to the next;
 * a drag that ends between two screens snaps to the nearer one. The first and last screens can
 * be made narrower (setCenterScreenFixArea), so that the screen next to them stays partly in
 * view.
 */
public class DragableSpace extends ViewGroup {
	/**
	 * Fling speed in pixels per second, in the 1000 ms unit passed to computeCurrentVelocity. A
	 * release faster than this moves one screen in the fling's direction.
	 */
	private static final int SNAP_VELOCITY = 1000;
	private static final int TOUCH_STATE_REST = 0;
	private static final int TOUCH_STATE_SCROLLING = 1;

	private Scroller mScroller;
	private VelocityTracker mVelocityTracker;
	/**
	 * REST means no drag and no snap animation is running. onLayout moves the scroll only in this
	 * state, and onInterceptTouchEvent takes events only outside it.
	 */
	private int mTouchState = TOUCH_STATE_REST;
	private int mTouchSlop;
	private float mLastMotionX, mLastMotionY;
	private int mCurrentScreen;
	private int leftFixArea = 0, rightFixArea = 0;

	/**
	 * Optional. When set, it hears every snap, including one that lands back on the same screen.
	 */
	public SnapScreenCallback snapScreenCallback = null;

	public interface SnapScreenCallback {
		public void callbackCall(int whichScreen);
	}

	public DragableSpace(Context context) {
		super(context);
		init(context);
	}

	public DragableSpace(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.DragableSpace);
		// The starting screen from XML. The first onLayout applies it, since snapToScreen is not
		// called here.
		mCurrentScreen = a.getInteger(R.styleable.DragableSpace_default_screen, 0);
		a.recycle();
		init(context);
	}

	private void init(Context context) {
		mScroller = new Scroller(context);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	/**
	 * The first screen is left narrower by left pixels, the last by right pixels.
	 */
	public void setCenterScreenFixArea(int left, int right) {
		leftFixArea = left;
		rightFixArea = right;
		requestLayout();
	}

	public int getCurrentScreen() {
		return mCurrentScreen;
	}

	/**
	 * Worked example: a width of 480, leftFixArea 60, rightFixArea 60 and three children give
	 * widths 420, 480 and 420. With a single child, both areas come off that child.
	 */
	private int childWidth(int index, int width) {
		int w = width;
		if (index == 0)
			w -= leftFixArea;
		if (index == getChildCount() - 1)
			w -= rightFixArea;
		return w;
	}

	//the scroll position that shows a screen: its left edge, or the far right for the last one
	private int screenScrollX(int index) {
		int left = 0;
		for (int i = 0; i < index; i++)
			left += getChildAt(i).getMeasuredWidth();
		int max = 0;
		for (int i = 0; i < getChildCount(); i++)
			max += getChildAt(i).getMeasuredWidth();
		// Clamping to the total width minus the view width keeps the last screen flush right.
		// Widths 420, 480, 420 in a 480 view total 1320, so screens 0, 1 and 2 map to 0, 420 and
		// min(900, 840) = 840. At 0, screen 0 shows with 60 px of screen 1 beside it. The outer
		// max gives 0 when the children are narrower than the view.
		return Math.max(0, Math.min(left, max - getWidth()));
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		int width = MeasureSpec.getSize(widthMeasureSpec);
		// The height comes from super.onMeasure, and every child is forced to exactly that height
		// and its childWidth.
		int height = getMeasuredHeight();
		for (int i = 0; i < getChildCount(); i++) {
			getChildAt(i).measure(MeasureSpec.makeMeasureSpec(childWidth(i, width), MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int childLeft = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			child.layout(childLeft, 0, childLeft + child.getMeasuredWidth(), child.getMeasuredHeight());
			childLeft += child.getMeasuredWidth();
		}
		// Skipped during a drag or a running animation, so a relayout does not make the content
		// jump. At rest it also moves the current screen into place after a size or fix-area
		// change.
		if (mScroller.isFinished() && mTouchState == TOUCH_STATE_REST)
			scrollTo(screenScrollX(mCurrentScreen), 0);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		final float x = ev.getX();
		final float y = ev.getY();
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mLastMotionX = x;
			mLastMotionY = y;
			// A touch that lands while a snap is still animating is taken at once, so the user
			// catches the moving page and no child gets a tap.
			mTouchState = mScroller.isFinished() ? TOUCH_STATE_REST : TOUCH_STATE_SCROLLING;
			break;
		case MotionEvent.ACTION_MOVE:
			// only a mainly sideways move is taken from the children, so lists still scroll
			float dx = Math.abs(x - mLastMotionX);
			if (dx > mTouchSlop && dx > Math.abs(y - mLastMotionY)) {
				mTouchState = TOUCH_STATE_SCROLLING;
				mLastMotionX = x;
			}
			break;
		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_UP:
			mTouchState = TOUCH_STATE_REST;
			break;
		}
		// Returning true hands the rest of the gesture to onTouchEvent, and the children receive a
		// cancel.
		return mTouchState != TOUCH_STATE_REST;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// The tracker lives for one gesture: it is obtained on the first event, then recycled and
		// cleared at UP or CANCEL.
		if (mVelocityTracker == null)
			mVelocityTracker = VelocityTracker.obtain();
		mVelocityTracker.addMovement(event);
		final float x = event.getX();
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			if (!mScroller.isFinished())
				mScroller.abortAnimation();
			mLastMotionX = x;
			break;
		case MotionEvent.ACTION_MOVE:
			mTouchState = TOUCH_STATE_SCROLLING;
			// A finger moving left gives a positive delta, which scrolls toward later screens.
			int deltaX = (int) (mLastMotionX - x);
			mLastMotionX = x;
			// The drag is clamped to the range the snaps use, from 0 to the last screen's offset,
			// so it cannot overscroll.
			int max = screenScrollX(getChildCount() - 1);
			int newX = Math.max(0, Math.min(max, getScrollX() + deltaX));
			scrollTo(newX, 0);
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mVelocityTracker.computeCurrentVelocity(1000);
			int velocityX = (int) mVelocityTracker.getXVelocity();
			// A positive velocity is a finger moving right, which goes back one screen. At either
			// end, or after a slower release, the nearest screen wins instead.
			if (velocityX > SNAP_VELOCITY && mCurrentScreen > 0) {
				snapToScreen(mCurrentScreen - 1);
			} else if (velocityX < -SNAP_VELOCITY && mCurrentScreen < getChildCount() - 1) {
				snapToScreen(mCurrentScreen + 1);
			} else {
				snapToDestination();
			}
			mVelocityTracker.recycle();
			mVelocityTracker = null;
			mTouchState = TOUCH_STATE_REST;
			break;
		}
		return true;
	}

	private void snapToDestination() {
		int nearest = 0;
		for (int i = 1; i < getChildCount(); i++) {
			// The comparison is strictly less-than, so a tie stays with the lower index.
			if (Math.abs(screenScrollX(i) - getScrollX()) < Math.abs(screenScrollX(nearest) - getScrollX()))
				nearest = i;
		}
		snapToScreen(nearest);
	}

	/**
	 * Scrolls to a screen and tells snapScreenCallback, whether or not the screen changed.
	 */
	public void snapToScreen(int whichScreen) {
		whichScreen = Math.max(0, Math.min(whichScreen, getChildCount() - 1));
		mCurrentScreen = whichScreen;
		// before the first layout there is nothing to scroll: onLayout shows the screen
		if (getWidth() > 0) {
			int delta = screenScrollX(whichScreen) - getScrollX();
			// The duration is two milliseconds per pixel, so a 420 px move takes 840 ms and a zero
			// delta gives a zero duration.
			mScroller.startScroll(getScrollX(), 0, delta, 0, Math.abs(delta) * 2);
			invalidate();
		}
		if (snapScreenCallback != null)
			snapScreenCallback.callbackCall(whichScreen);
	}

	@Override
	public void computeScroll() {
		// Called while the view draws. As long as the Scroller has frames left, this moves the
		// view and asks for another draw, which keeps the animation running.
		if (mScroller.computeScrollOffset()) {
			scrollTo(mScroller.getCurrX(), 0);
			postInvalidate();
		}
	}
}

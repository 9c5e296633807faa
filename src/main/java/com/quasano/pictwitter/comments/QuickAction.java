/*
 * Builds and places a popup of action items next to an anchor view. The constructor inflates the
 * layout once and sets up the PopupWindow, and addActionItem only queues items. show() then turns
 * the queue into rows, measures the popup, works out its position and picks the arrow and
 * animation from that position. Call show() after all items are added, because rows are rebuilt
 * from actionList on every call.
 */
package com.quasano.pictwitter.comments;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.quasano.pictwitter.R;

import java.util.ArrayList;
import java.util.List;

/**
 * A small popup of action items pointing at the view it was made for. It opens above the anchor
 * when there is room there, else below it, with an arrow towards the anchor.
 */
public class QuickAction {
	/**
	 * Values for setAnimStyle. animationFor maps each one to a pop-up style when the popup sits
	 * above the anchor, or to a pop-down style when it sits below.
	 */
	public static final int ANIM_GROW_FROM_LEFT = 1;
	public static final int ANIM_GROW_FROM_RIGHT = 2;
	public static final int ANIM_GROW_FROM_CENTER = 3;
	/** Picks left, right or center from where the anchor sits on the screen. */
	public static final int ANIM_AUTO = 4;

	private final View anchor;
	private final Context context;
	private final PopupWindow window;
	private final View root;
	private final ImageView arrowUp;
	private final ImageView arrowDown;
	private final ViewGroup tracks;
	private final LayoutInflater inflater;
	/**
	 * Items are kept in the order added, and show() lays them out in that order.
	 */
	private final List<ActionItem> actionList = new ArrayList<ActionItem>();
	/**
	 * Left at ANIM_AUTO unless setAnimStyle is called; any value other than left or right gets the
	 * center animation.
	 */
	private int animStyle = ANIM_AUTO;

	public QuickAction(View anchor) {
		this.anchor = anchor;
		context = anchor.getContext();
		inflater = LayoutInflater.from(context);
		root = inflater.inflate(R.layout.quickaction, null);
		arrowUp = (ImageView) root.findViewById(R.id.arrow_up);
		arrowDown = (ImageView) root.findViewById(R.id.arrow_down);
		tracks = (ViewGroup) root.findViewById(R.id.tracks);

		window = new PopupWindow(context);
		window.setBackgroundDrawable(new BitmapDrawable(context.getResources()));
		window.setWidth(WindowManager.LayoutParams.WRAP_CONTENT);
		window.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
		window.setTouchable(true);
		window.setFocusable(true);
		// The outside-touch setting is what makes ACTION_OUTSIDE events reach the interceptor
		// below.
		window.setOutsideTouchable(true);
		window.setContentView(root);
		// A touch outside the popup closes it.
		window.setTouchInterceptor(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
					window.dismiss();
					return true;
				}
				return false;
			}
		});
	}

	public void addActionItem(ActionItem action) {
		actionList.add(action);
	}

	public void setAnimStyle(int animStyle) {
		this.animStyle = animStyle;
	}

	public void show() {
		// Clearing first keeps rows from a previous show() from being doubled.
		tracks.removeAllViews();
		for (ActionItem action : actionList) {
			View item = inflater.inflate(R.layout.action_item, null);
			ImageView icon = (ImageView) item.findViewById(R.id.icon);
			TextView title = (TextView) item.findViewById(R.id.title);
			// An item with no icon, or no title, hides that view, so a row can be text only or
			// icon only.
			if (action.getIcon() != null)
				icon.setImageDrawable(action.getIcon());
			else
				icon.setVisibility(View.GONE);
			if (action.getTitle() != null)
				title.setText(action.getTitle());
			else
				title.setVisibility(View.GONE);
			// Each row calls the item's own listener; the popup stays open unless that listener
			// dismisses it.
			item.setOnClickListener(action.getListener());
			item.setFocusable(true);
			item.setClickable(true);
			tracks.addView(item, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT));
		}

		// Screen coordinates are used because showAtLocation below places the popup in screen
		// terms.
		int[] location = new int[2];
		anchor.getLocationOnScreen(location);
		Rect anchorRect = new Rect(location[0], location[1], location[0] + anchor.getWidth(), location[1]
				+ anchor.getHeight());

		root.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		// Measuring with UNSPECIFIED gives the popup's natural size before it is shown, and the
		// arrow's measured width that showArrow reads comes from this same pass.
		root.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
		int rootWidth = root.getMeasuredWidth();
		int rootHeight = root.getMeasuredHeight();
		int screenWidth = context.getResources().getDisplayMetrics().widthPixels;

		// Centres the popup on the anchor, then clamps it to the screen. With a 480 px screen, a
		// 200 px popup and the anchor centre at 40: 40 - 100 = -60, min(-60, 280) = -60, and
		// max(0, -60) = 0.
		int xPos = Math.max(0, Math.min(anchorRect.centerX() - rootWidth / 2, screenWidth - rootWidth));
		// The popup goes above only if it fits between the screen top and the anchor. With the
		// anchor top at 300 and a popup 150 tall it opens at y 150; with the anchor top at 100 it
		// opens below, at the anchor's bottom.
		boolean onTop = anchorRect.top > rootHeight;
		int yPos = onTop ? anchorRect.top - rootHeight : anchorRect.bottom;

		// The offset is the anchor centre measured from the popup's left edge, so the arrow still
		// points at the anchor after clamping (40 - 0 = 40 in the example above). The arrow points
		// down when the popup sits above the anchor.
		showArrow(onTop ? R.id.arrow_down : R.id.arrow_up, anchorRect.centerX() - xPos);
		window.setAnimationStyle(animationFor(anchorRect.centerX(), screenWidth, onTop));
		window.showAtLocation(anchor, Gravity.NO_GRAVITY, xPos, yPos);
	}

	public void dismiss() {
		window.dismiss();
	}

	private int animationFor(int anchorX, int screenWidth, boolean onTop) {
		int style = animStyle;
		if (style == ANIM_AUTO) {
			// The screen is split into quarters: with 480 px, a centre at 120 or less grows from
			// the left, 360 or more from the right, and anything else from the centre.
			if (anchorX <= screenWidth / 4)
				style = ANIM_GROW_FROM_LEFT;
			else if (anchorX >= screenWidth * 3 / 4)
				style = ANIM_GROW_FROM_RIGHT;
			else
				style = ANIM_GROW_FROM_CENTER;
		}
		switch (style) {
		case ANIM_GROW_FROM_LEFT:
			return onTop ? R.style.Animations_PopUpMenu_Left : R.style.Animations_PopDownMenu_Left;
		case ANIM_GROW_FROM_RIGHT:
			return onTop ? R.style.Animations_PopUpMenu_Right : R.style.Animations_PopDownMenu_Right;
		default:
			return onTop ? R.style.Animations_PopUpMenu_Center : R.style.Animations_PopDownMenu_Center;
		}
	}

	/**
	 * Shows the arrow pointing at the anchor, its middle requestedX pixels into the popup.
	 */
	private void showArrow(int whichArrow, int requestedX) {
		View showArrow = whichArrow == R.id.arrow_up ? arrowUp : arrowDown;
		View hideArrow = whichArrow == R.id.arrow_up ? arrowDown : arrowUp;
		// The up arrow's width is used for both arrows, which assumes they are the same size.
		int arrowWidth = arrowUp.getMeasuredWidth();
		showArrow.setVisibility(View.VISIBLE);
		ViewGroup.MarginLayoutParams param = (ViewGroup.MarginLayoutParams) showArrow.getLayoutParams();
		// Moves the arrow's middle to requestedX, and never lets the margin go below 0: for
		// requestedX 40 and a 30 px arrow the margin is 25.
		param.leftMargin = Math.max(0, requestedX - arrowWidth / 2);
		hideArrow.setVisibility(View.INVISIBLE);
	}
}

/*
 * Binds a row position and an extra int to a click, so that one ItemOnClick can handle clicks from
 * many rows and tell them apart.
 */
package com.quasano.pictwitter.listener;

import android.view.View;

/**
 * A click listener that remembers a row position and an action value, and hands both, with the
 * clicked view, to an ItemOnClick.
 */
public class ItemOnClickListener implements View.OnClickListener {
	private int pos;
	private int add;
	private ItemOnClick itemOnClick;

	public ItemOnClickListener(int pos, int add, ItemOnClick itemOnClick) {
		this.pos = pos;
		this.add = add;
		this.itemOnClick = itemOnClick;
	}

	public void onClick(View v) {
		// A listener made with a null ItemOnClick ignores clicks.
		if (itemOnClick != null) {
			itemOnClick.doIt(pos, add, v);
		}
	}

	public interface ItemOnClick {
		public void doIt(int pos, int add, View view);
	}
}

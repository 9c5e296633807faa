/*
 * A plain holder with no logic: all three fields start null and are filled through setters, so
 * anything reading an item must allow for a title, icon or listener that was never set.
 */
package com.quasano.pictwitter.comments;

import android.graphics.drawable.Drawable;
import android.view.View;

/**
 * One entry of a QuickAction: a title, an icon and what a tap on it does.
 */
public class ActionItem {
	private String title;
	private Drawable icon;
	private View.OnClickListener listener;

	public ActionItem() {
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public Drawable getIcon() {
		return icon;
	}

	public void setIcon(Drawable icon) {
		this.icon = icon;
	}

	public View.OnClickListener getListener() {
		return listener;
	}

	public void setOnClickListener(View.OnClickListener listener) {
		this.listener = listener;
	}
}

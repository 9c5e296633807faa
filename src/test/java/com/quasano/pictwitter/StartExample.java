/*
 * Prints, for a manual check, what the launcher screen shows after its first few seconds against a
 * running server. If WorldView finishes itself, the activity it asked to start is built as a
 * PicStream and printed instead.
 */
package com.quasano.pictwitter;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * The app's start, as README gives it: the host's part only. It creates the launcher activity under
 * Robolectric against the server that -Dpictwitter.url names, lets its work run a few seconds, and
 * prints what the screen shows. Not part of the test run.
 */
@org.junit.runner.RunWith(org.robolectric.RobolectricTestRunner.class)
public class StartExample {

	@Test
	public void start() throws Exception {
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClass(RuntimeEnvironment.getApplication(), WorldView.class);
		Activity launcher = Robolectric.buildActivity(WorldView.class, main).setup().get();
		// a logged-on user's start goes on to the stream
		if (launcher.isFinishing())
			launcher = Robolectric.buildActivity(PicStream.class, shadowOf(launcher).getNextStartedActivity()).setup().get();
		// Thirty rounds of idle plus 100 ms give background work about three seconds; anything
		// that lands later is not printed.
		for (int i = 0; i < 30; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(100);
		}
		System.out.println("== " + launcher.getClass().getSimpleName());
		print(launcher.getWindow().getDecorView(), "");
	}

	/**
	 * Walks depth-first and stops at any view that is not visible, so a hidden view hides its
	 * whole subtree. An AdapterView prints its item count, but its children are not walked. Each
	 * level indents one more space.
	 */
	private static void print(View view, String indent) {
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			System.out.println(indent + ((TextView) view).getText());
		if (view instanceof AdapterView && ((AdapterView<?>) view).getAdapter() != null)
			System.out.println(indent + "[" + ((AdapterView<?>) view).getAdapter().getCount() + " items]");
		if (view instanceof ViewGroup && !(view instanceof AdapterView))
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				print(((ViewGroup) view).getChildAt(i), indent + " ");
	}
}

/*
 * Two small input helpers: one puts an EditText's cursor before its first character, the other
 * hides the soft keyboard for whichever view has focus in an Activity.
 */
package com.quasano.pictwitter.util;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

//Small helpers for text input in dialogs
public class TextEditUtils {

	public static void moveCursorToStart(EditText et) {
		et.setSelection(0);
	}

	//hides the soft keyboard of the activity's focused view, if any
	public static void hideKeyboard(Context context) {
		// Only an Activity has a focused view, so any other Context leaves the keyboard as it is.
		if (!(context instanceof Activity)) {
			return;
		}
		View v = ((Activity) context).getCurrentFocus();
		if (v != null) {
			InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}
}

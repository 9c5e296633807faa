/*
 * Handles the result of a Renren sign-in. On success it stores the signed-in Renren id and checks
 * the checkbox; on error it shows a toast; a cancel does nothing.
 */
package com.quasano.pictwitter.listener;

import android.app.Activity;
import android.os.Bundle;
import android.widget.CheckBox;

import com.quasano.pictwitter.R;
import com.quasano.pictwitter.beans.User;
import com.quasano.pictwitter.util.HttpUtils;
import com.renren.api.connect.android.Renren;
import com.renren.api.connect.android.exception.RenrenAuthError;
import com.renren.api.connect.android.view.RenrenAuthListener;

//Renren sign-in started from a sync checkbox: once signed in, the Renren id is kept and the box checked again
public class LoginListener implements RenrenAuthListener {
	private Renren renren;
	private CheckBox check;
	private Activity activity;

	public LoginListener(Renren renren, CheckBox check, Activity activity) {
		this.renren = renren;
		this.check = check;
		this.activity = activity;
	}

	public Activity getActivity() {
		return activity;
	}

	@Override
	public void onComplete(Bundle values) {
		// The id comes from the Renren object that was signed in, which is why the same Renren
		// object has to be passed in.
		User.getInstance(null, null).setRenrenUID(renren.getCurrentUid());
		// Checking the box runs its listener again, which now finds the session valid
		check.setChecked(true);
	}

	@Override
	public void onRenrenAuthError(RenrenAuthError renrenAuthError) {
		// A failed sign-in leaves the checkbox as it was.
		HttpUtils.toastMsg(activity.getString(R.string.share_twitter_auth_fail), activity);
	}

	@Override
	public void onCancelAuth(Bundle values) {
	}
}

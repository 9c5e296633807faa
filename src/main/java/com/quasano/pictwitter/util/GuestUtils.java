/*
 * Shows a guest a dialog whose items open either the registration screen or the login screen.
 */
package com.quasano.pictwitter.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;

import com.quasano.pictwitter.Logon;
import com.quasano.pictwitter.R;
import com.quasano.pictwitter.Register;

public class GuestUtils {
	/**
	 * This field is static, so each new GuestUtils replaces it for every instance; the click
	 * listener reads it when clicked and uses whichever context was set last.
	 */
	public static Context context;

	public GuestUtils(Context con) {
		context = con;
	}

	public void guestAlertDialog() {
		View text = LayoutInflater.from(context).inflate(
				R.layout.guest_alert_dialog, null);
		final String[] ss = { context.getString(R.string.guest_alert_register),
				context.getString(R.string.guest_alert_login) };
		new AlertDialog.Builder(context)
				.setCustomTitle(text)
				.setItems(ss, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int index) {
						Intent intent = null;
						// The index follows the order of ss: 0 opens Register and 1 opens Logon.
						switch (index) {
						case 0:// register
							intent = new Intent().setClass(context,
									Register.class);
							context.startActivity(intent);
							break;
						case 1:// logon
							intent = new Intent().setClass(context,
									Logon.class);
							context.startActivity(intent);
							break;
						default:
							break;

						}
					}
				})
				.setNegativeButton(context.getString(R.string.cancel),
						new DialogInterface.OnClickListener() {
							// Cancel does nothing beyond the dialog's own closing, so the guest
							// stays on the current screen.
							public void onClick(DialogInterface dialog,
									int whichButton) {
							}})
											.show();
	}
}

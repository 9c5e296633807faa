/*
 * Posts a picture row to Tumblr as a photo through its form API, using an email and password that
 * are asked for once in a dialog and kept in the "UserInfo" preferences. When no account is kept,
 * configDialog asks for one and AuthTask checks it against /api/authenticate, keeping it only on
 * status 200. AuthTask then starts WriteTask if a row is held, and WriteTask posts to /api/write.
 * Both tasks go through the static post helper. The PostDo callback runs once the chain ends in
 * success, failure or cancel.
 */
package com.quasano.pictwitter.share;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import com.quasano.pictwitter.R;
import com.quasano.pictwitter.beans.PicStreamRow;
import com.quasano.pictwitter.beans.User;
import com.quasano.pictwitter.util.HttpUtils;
import com.quasano.pictwitter.util.Share2Renren;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.message.BasicNameValuePair;

//Tumblr: the account's email and password are asked once (kept in "UserInfo"), then photos are posted with them
public class Tumblr {
	/**
	 * Status that both tasks treat as a refused email or password; it selects the wrong-account
	 * message and, after a post, drops the kept account.
	 */
	private static final int AUTH_WRONG = 403;
	private Context context;
	/**
	 * Null when the object only asks for the account; every branch that posts checks it first, and
	 * WriteTask reads its description, original URL and short URL.
	 */
	private PicStreamRow picRow;

	/**
	 * picRow null only asks for the account, as the posting page's checkbox does.
	 */
	public Tumblr(Context con, PicStreamRow pr) {
		context = con;
		picRow = pr;
	}

	//the network's address, a setting
	private static String url() {
		return System.getProperty("tumblr.url", "http://www.tumblr.com");
	}

	private SharedPreferences prefs() {
		return context.getSharedPreferences("UserInfo", Context.MODE_PRIVATE);
	}

	//asks for the account when none is kept; a refused or cancelled account turns the sync off
	public void syncSharing() {
		if (prefs().getString("TumblrEmail", null) == null) {
			configDialog(null);
		}
	}

	//posts the picture, asking for the account first when none is kept; pd runs when done
	public void sharePhoto(final Share2Renren.PostDo pd) {
		if (prefs().getString("TumblrEmail", null) == null) {
			configDialog(pd);
		} else {
			new WriteTask(pd).execute(prefs().getString("TumblrEmail", ""), prefs().getString("TumblrPassword", ""));
		}
	}

	private void configDialog(final Share2Renren.PostDo pd) {
		final View view = LayoutInflater.from(context).inflate(R.layout.share_tumblr_config_dialog, null);
		new AlertDialog.Builder(context)
			.setTitle(context.getString(R.string.share_tumblr))
			.setView(view)
			.setPositiveButton(context.getString(R.string.ok), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					// Only the email is trimmed; the password is sent exactly as typed.
					String email = ((EditText) view.findViewById(R.id.share_config_email)).getText().toString().trim();
					String password = ((EditText) view.findViewById(R.id.share_config_password)).getText().toString();
					new AuthTask(pd).execute(email, password);
				}
			})
			.setNegativeButton(context.getString(R.string.cancel), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					// Cancelling from the sync checkbox turns Tumblr sync off; cancelling a share
					// still runs pd, so the caller's chain goes on.
					if (picRow == null) {
						User.getInstance(null, null).setIsSyncTumblr(false);
					} else if (pd != null) {
						pd.postdoit();
					}
				}
			})
			.show();
	}

	//posts the fields to the path; the HTTP status, or -1 when there is no answer
	private static int post(String path, String... fields) {
		List<NameValuePair> pairs = new ArrayList<NameValuePair>();
		// Fields are read as name, value pairs, and an odd last field has no value and is dropped:
		// with five fields, i reaches 4 and 4 + 1 < 5 fails, so only two pairs are sent.
		for (int i = 0; i + 1 < fields.length; i += 2) {
			pairs.add(new BasicNameValuePair(fields[i], fields[i + 1]));
		}
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(url() + path).openConnection();
			try {
				connection.setDoOutput(true);
				connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				OutputStream out = connection.getOutputStream();
				new UrlEncodedFormEntity(pairs, "UTF-8").writeTo(out);
				out.close();
				// Any failure to connect, write or read the status falls to the catch, so callers
				// get -1 instead of an exception; the finally still disconnects.
				return connection.getResponseCode();
			} finally {
				connection.disconnect();
			}
		} catch (Exception e) {
			e.printStackTrace();
			return -1;
		}
	}

	private class AuthTask extends AsyncTask<String, Void, Integer> {
		private Share2Renren.PostDo pd;
		private String email;
		private String password;

		AuthTask(Share2Renren.PostDo pd) {
			this.pd = pd;
		}

		@Override
		protected Integer doInBackground(String... params) {
			email = params[0];
			password = params[1];
			return post("/api/authenticate", "email", email, "password", password);
		}

		@Override
		protected void onPostExecute(Integer status) {
			// The status is unboxed and compared; only 200 keeps the account, and that is what
			// lets the next sharePhoto skip the dialog.
			if (status == 200) {
				SharedPreferences.Editor editor = prefs().edit();
				editor.putString("TumblrEmail", email);
				editor.putString("TumblrPassword", password);
				editor.commit();
				if (picRow != null) {
					new WriteTask(pd).execute(email, password);
				}
				return;
			}
			// 403 gives the wrong-account message; anything else, -1 included, gives the general
			// failure message. The row decides the follow-up, as in the dialog's cancel button.
			HttpUtils.toastMsg(context.getString(status == AUTH_WRONG ? R.string.share_tumblr_wrong_auth : R.string.share_tumblr_failed), context);
			if (picRow == null) {
				User.getInstance(null, null).setIsSyncTumblr(false);
			} else if (pd != null) {
				pd.postdoit();
			}
		}
	}

	private class WriteTask extends AsyncTask<String, Void, Integer> {
		private Share2Renren.PostDo pd;

		WriteTask(Share2Renren.PostDo pd) {
			this.pd = pd;
		}

		@Override
		protected Integer doInBackground(String... params) {
			// A missing description posts an empty caption; click-through-url points at the
			// picture's short URL.
			String caption = picRow.getDescription() == null ? "" : picRow.getDescription();
			return post("/api/write", "email", params[0], "password", params[1], "type", "photo",
					"source", picRow.getOriURL(), "caption", caption, "click-through-url", picRow.getShortURL(),
					"generator", context.getString(R.string.app_name));
		}

		@Override
		protected void onPostExecute(Integer status) {
			// Only 201 counts as shared; 200 or any other status gets a failure message.
			if (status == 201) {
				HttpUtils.toastMsg(context.getString(R.string.shared_tumblr), context);
			} else if (status == AUTH_WRONG) {
				// The kept account no longer works: it is asked again next time
				prefs().edit().remove("TumblrEmail").remove("TumblrPassword").commit();
				HttpUtils.toastMsg(context.getString(R.string.share_tumblr_wrong_auth), context);
			} else {
				HttpUtils.toastMsg(context.getString(R.string.share_tumblr_failed), context);
			}
			// Runs after every outcome of the post, so a waiting caller goes on even after a
			// failure.
			if (pd != null) {
				pd.postdoit();
			}
		}
	}
}

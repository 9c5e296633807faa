/*
 * Starts Sina Weibo work through SWeiboMain. Each entry point passes a PostDo to syncRequest, and
 * that PostDo logs on to the app, uploads a local picture or ticks the sync checkbox.
 * getAccessToken handles the other end: it takes the sign-in redirect and starts SWeiboMain's
 * access-token task.
 */
package com.quasano.pictwitter.sina;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.quasano.pictwitter.R;
import com.quasano.pictwitter.beans.PicStreamRow;
import com.quasano.pictwitter.beans.User;
import com.quasano.pictwitter.share.SocialAccntLogin;
import com.quasano.pictwitter.util.HttpUtils;
import com.quasano.pictwitter.util.Share2Renren;

import java.io.File;
import java.net.URLEncoder;

import weibo4android.WeiboException;

//Entry points for Sina Weibo: logging on with a Weibo account, sharing, and the posting page's sync checkbox
public class WeiboUtils {
	private Context context;

	public WeiboUtils(Context con) {
		context = con;
	}

	//signs in to Sina Weibo when needed, then logs on to the app with that account; doit runs when logged on
	public void startLoginWeibo(final Share2Renren.PostDo doit) {
		// SocialAccntLogin is created only inside the callback, so the app log-on starts after the
		// Weibo step; doit is passed on to it.
		new SWeiboMain(context).syncRequest(new Share2Renren.PostDo() {
			public void postdoit() {
				new SocialAccntLogin(context, doit).loginSina();
			}
		});
	}

	public void startWeiboShare(PicStreamRow picRow, String desc) {
		new SWeiboMain(context).syncPicToSina(picRow, desc);
	}

	//shares a picture file from the device, with the place it was taken when known
	public void startWeiboShare(final String path, final String msg, final double lat, final double lon) {
		new SWeiboMain(context).syncRequest(new Share2Renren.PostDo() {
			public void postdoit() {
				new UploadTask(lat, lon).execute(path, msg);
			}
		});
	}

	/**
	 * The box starts from the user's saved sync flag, and the listener always changes the box and
	 * the flag together.
	 */
	public void setupWeiboCheck(final CheckBox check) {
		final User u = User.getInstance(null, null);
		check.setChecked(u.isIsSyncToSina());
		check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Checked again only once Sina Weibo is signed in
				check.setChecked(false);
				u.setIsSyncToSina(false);
				if (isChecked) {
					new SWeiboMain(context).syncRequest(new Share2Renren.PostDo() {
						public void postdoit() {
							check.setChecked(true);
							u.setIsSyncToSina(true);
						}
					});
				}
			}
		});
	}

	//called by OAuthCallback with the confirmed sign-in's redirect
	public static void getAccessToken(Activity activity, Uri uri, Share2Renren.PostDo pd) {
		// Without oauth_verifier only a message is shown and pd is not run.
		String verifier = uri.getQueryParameter("oauth_verifier");
		if (verifier == null) {
			HttpUtils.toastMsg(activity.getString(R.string.share_twitter_auth_fail), activity);
			return;
		}
		// The verifier is stored in SWeiboMain's static field before the task starts.
		SWeiboMain.verify = verifier;
		new SWeiboMain(activity).new GetAccessTask(activity, pd).execute(verifier);
	}

	private class UploadTask extends AsyncTask<String, Void, String> {
		private double lat;
		private double lon;

		UploadTask(double lat, double lon) {
			this.lat = lat;
			this.lon = lon;
		}

		@Override
		protected String doInBackground(String... params) {
			try {
				// The message is URL-encoded before it goes to uploadStatus, together with the
				// file at the path and the given coordinates.
				weibo4android.Status status = OAuthConstant.getInstance().getWeibo()
						.uploadStatus(URLEncoder.encode(params[1]), new File(params[0]), lat, lon);
				// A status id above zero counts as posted; a WeiboException gives "fail", and so
				// the failure message.
				return status.getId() > 0 ? "suc" : "fail";
			} catch (WeiboException e) {
				e.printStackTrace();
				return "fail";
			}
		}

		@Override
		protected void onPostExecute(String result) {
			if (result.equals("suc")) {
				HttpUtils.toastMsg(context.getString(R.string.sina_share_done), context);
			} else {
				HttpUtils.toastMsg(context.getString(R.string.sina_share_failed), context);
			}
		}
	}
}

/*
 * Shares a picture to Kaixin001 through the app's server after an OAuth2 sign-in. checkAuth opens
 * the sign-in page in WebViewActivity, leaving the success callback in OAuthCallback.postAuthDo
 * and the failure callback in noAuthDo. The redirect comes back to getAccessToken, whose
 * AccessTokenTask trades the code for an access token and stores it on the User. upload wraps all
 * of this so that UploadTask runs only once a key is held; a key the server reports as refused is
 * marked invalid on the User.
 */
package com.quasano.pictwitter.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;

import com.quasano.pictwitter.R;
import com.quasano.pictwitter.beans.User;
import com.quasano.pictwitter.share.OAuthCallback;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

//Kaixin001: sign-in on first use gives the session key kept with the user; the server posts the picture with it
public class SKaixinMain {
	//the server's errnum for a session key that Kaixin001 refuses
	public static final int SESSION_INVALID = -3001;
	private static final String APP_KEY = "YOUR_KAIXIN_APP_KEY";
	private static final String CALLBACK = "com.quasano.pictwitter.oauthcallback://kaixin";
	/**
	 * Only one failure callback can be pending: a second checkAuth before the redirect arrives
	 * replaces the first one's.
	 */
	private static Share2Renren.PostDo noAuthDo = null;

	//the network's address, a setting
	private static String url() {
		return System.getProperty("kaixin.url", "http://api.kaixin001.com");
	}

	//runs authpd when a valid session key is held, else after the user confirms the sign-in page; noAuthpd when refused
	public static void checkAuth(Context con, Share2Renren.PostDo authpd, Share2Renren.PostDo noAuthpd) {
		User u = User.getInstance(null, null);
		// A null User falls through to the sign-in rather than failing.
		if (u != null && u.isKaixinAuth()) {
			if (authpd != null) {
				authpd.postdoit();
			}
			return;
		}
		noAuthDo = noAuthpd;
		OAuthCallback.postAuthDo = authpd;
		Intent intent = new Intent().setClass(con, WebViewActivity.class);
		// The callback is URI-encoded here as a query value, while the token request sends it as a
		// plain form field that the form encoding escapes.
		intent.putExtra("url", url() + "/oauth2/authorize?response_type=code&client_id=" + APP_KEY + "&redirect_uri="
				+ Uri.encode(CALLBACK));
		con.startActivity(intent);
	}

	//called by OAuthCallback with the sign-in's redirect
	public static void getAccessToken(Activity act, Uri uri, Share2Renren.PostDo pd) {
		String code = uri.getQueryParameter("code");
		// The failure callback is taken and cleared before either branch, so it runs at most once
		// and a later sign-in starts without it.
		Share2Renren.PostDo failed = noAuthDo;
		noAuthDo = null;
		if (code == null) {
			HttpUtils.toastMsg(act.getString(R.string.share_twitter_auth_fail), act);
			if (failed != null) {
				failed.postdoit();
			}
		} else {
			// pd runs only when the token arrives.
			new AccessTokenTask(act, pd, failed).execute(code);
		}
	}

	//has the server share the picture to Kaixin001, signing in first when needed
	public static void upload(final Context con, final String picID) {
		// No failure callback is given: a refused sign-in only shows the message and uploads
		// nothing.
		checkAuth(con, new Share2Renren.PostDo() {
			public void postdoit() {
				new UploadTask(con).execute(picID);
			}
		}, null);
	}

	private static class AccessTokenTask extends AsyncTask<String, Void, String> {
		private Context con;
		private Share2Renren.PostDo pd;
		private Share2Renren.PostDo failed;

		AccessTokenTask(Context con, Share2Renren.PostDo pd, Share2Renren.PostDo failed) {
			this.con = con;
			this.pd = pd;
			this.failed = failed;
		}

		@Override
		protected String doInBackground(String... params) {
			List<NameValuePair> pairs = new ArrayList<NameValuePair>();
			pairs.add(new BasicNameValuePair("grant_type", "authorization_code"));
			pairs.add(new BasicNameValuePair("code", params[0]));
			pairs.add(new BasicNameValuePair("client_id", APP_KEY));
			pairs.add(new BasicNameValuePair("redirect_uri", CALLBACK));
			return HttpUtils.requestData(url() + "/oauth2/access_token", pairs);
		}

		@Override
		protected void onPostExecute(String data) {
			String key = null;
			try {
				// A null body from a failed request, malformed JSON or a missing access_token all
				// land in the catch and leave key null.
				key = new JSONObject(data).getString("access_token");
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (key == null) {
				HttpUtils.toastMsg(con.getString(R.string.share_twitter_auth_fail), con);
				if (failed != null) {
					failed.postdoit();
				}
			} else {
				User u = User.getInstance(null, null);
				u.setKaixinSKey(key);
				// The new key clears the invalid mark that UploadTask may have set.
				u.setSessionkeyInvalid(false);
				if (pd != null) {
					pd.postdoit();
				}
			}
		}
	}

	private static class UploadTask extends AsyncTask<String, Void, String> {
		private Context con;

		UploadTask(Context con) {
			this.con = con;
		}

		@Override
		protected String doInBackground(String... params) {
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			nameValuePairs.add(new BasicNameValuePair("action", "shareKaixin"));
			nameValuePairs.add(new BasicNameValuePair("PicID", params[0]));
			nameValuePairs.add(new BasicNameValuePair("SKey", User.getInstance(null, null).getKaixinSKey()));
			// The server, not the app, posts to Kaixin001, using the picture ID, the key, and the
			// user's id and token.
			return HttpUtils.requestData(HttpUtils.BasicURl, HttpUtils.addCommentParmeter(nameValuePairs));
		}

		@Override
		protected void onPostExecute(String data) {
			// Only a non-null result counts as shared; the error number is read only when a body
			// came back at all.
			JSONObject result = ErrorHandling.handleJObjResponse(data, con);
			if (result != null) {
				HttpUtils.toastMsg(con.getString(R.string.kaixin_share_done), con);
			} else {
				// The server refuses a session key that Kaixin001 no longer takes: sign in again next time
				if (data != null && ErrorHandling.getErrorNumber(data) == SESSION_INVALID) {
					User.getInstance(null, null).setSessionkeyInvalid(true);
				}
				HttpUtils.toastMsg(con.getString(R.string.kaixin_share_failed), con);
			}
		}
	}

}

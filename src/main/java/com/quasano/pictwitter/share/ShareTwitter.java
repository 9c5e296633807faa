/*
 * Posts a picture's description and short link to Twitter through twitter4j, signing in first when
 * no access token is stored. The sign-in spans two activities. RequestTokenTask gets a request
 * token, keeps it in the static requestToken, parks the follow-up in OAuthCallback.postAuthDo and
 * opens the authorize page in WebViewActivity. The redirect to CALLBACK reaches OAuthCallback,
 * which calls getAccessToken. AccessTokenTask then trades the verifier for a token, saves it and
 * runs the follow-up, which starts UpdateStatusTask. getTwitter builds every client fresh from the
 * same base address.
 */
package com.quasano.pictwitter.share;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;

import com.quasano.pictwitter.R;
import com.quasano.pictwitter.beans.PicStreamRow;
import com.quasano.pictwitter.util.HttpUtils;
import com.quasano.pictwitter.util.Share2Renren;
import com.quasano.pictwitter.util.WebViewActivity;

import twitter4j.Twitter;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;
import twitter4j.conf.ConfigurationBuilder;

//Twitter: OAuth sign-in on first use (the token kept in "UserInfo"), then a tweet with the picture's text and link
public class ShareTwitter {
	private static final String CONSUMER_KEY = "YOUR_TWITTER_CONSUMER_KEY";
	private static final String CONSUMER_SECRET = "YOUR_TWITTER_CONSUMER_SECRET";
	/**
	 * The scheme and host must match what OAuthCallback dispatches on; the host twitter routes the
	 * redirect back to getAccessToken here.
	 */
	private static final String CALLBACK = "com.quasano.pictwitter.oauthcallback://twitter";
	/**
	 * Static so the token outlives this instance. RequestTokenTask sets it, and the static
	 * getAccessToken reads it after the browser round trip. Null there means no sign-in was
	 * started in this process.
	 */
	private static RequestToken requestToken = null;

	private Context context;
	private PicStreamRow picRow;

	/**
	 * picRow null only signs in, as the posting page's checkbox does.
	 */
	public ShareTwitter(Context con, PicStreamRow pr) {
		context = con;
		picRow = pr;
	}

	//the Twitter client, its address a setting
	private static String url() {
		// A twitter.url system property overrides the base address. Every endpoint in getTwitter
		// and the authorize link are built from it.
		return System.getProperty("twitter.url", "https://api.twitter.com");
	}

	private static Twitter getTwitter(AccessToken accessToken) {
		String base = url();
		ConfigurationBuilder cb = new ConfigurationBuilder()
			.setOAuthConsumerKey(CONSUMER_KEY)
			.setOAuthConsumerSecret(CONSUMER_SECRET)
			.setRestBaseURL(base + "/1.1/")
			.setOAuthRequestTokenURL(base + "/oauth/request_token")
			.setOAuthAuthorizationURL(base + "/oauth/authorize")
			.setOAuthAuthenticationURL(base + "/oauth/authenticate")
			.setOAuthAccessTokenURL(base + "/oauth/access_token");
		TwitterFactory factory = new TwitterFactory(cb.build());
		// Without a token the client can only run the OAuth handshake; with one it acts for the
		// signed-in user.
		return accessToken == null ? factory.getInstance() : factory.getInstance(accessToken);
	}

	private static AccessToken getStoredToken(Context con) {
		SharedPreferences prefs = con.getSharedPreferences("UserInfo", Context.MODE_PRIVATE);
		String token = prefs.getString("TwitterToken", null);
		String secret = prefs.getString("TwitterTokenSecret", null);
		// Only the token's presence decides whether a user counts as signed in; the secret is
		// returned as stored.
		return token == null ? null : new AccessToken(token, secret);
	}

	public void startSharing() {
		startSharing(null);
	}

	//tweets the picture, signing in first when no token is kept; pd runs once the tweet is answered
	public void startSharing(final Share2Renren.PostDo pd) {
		// The same follow-up serves both paths: it runs now when a token is stored, or later from
		// AccessTokenTask after sign-in.
		Share2Renren.PostDo share = new Share2Renren.PostDo() {
			public void postdoit() {
				if (picRow != null) {
					new UpdateStatusTask(pd).execute();
				} else if (pd != null) {
					pd.postdoit();
				}
			}
		};
		if (getStoredToken(context) != null) {
			share.postdoit();
		} else {
			// Nothing is posted yet. The tweet waits until the redirect comes back through
			// OAuthCallback.
			HttpUtils.toastMsg(context.getString(R.string.share_twitter_authorizing), context);
			new RequestTokenTask(share).execute();
		}
	}

	//called by OAuthCallback with the confirmed sign-in's redirect
	public static void getAccessToken(Activity act, Uri uri, Share2Renren.PostDo pd) {
		String verifier = uri.getQueryParameter("oauth_verifier");
		// Fails when the redirect carries no verifier or this process holds no request token.
		if (verifier == null || requestToken == null) {
			HttpUtils.toastMsg(act.getString(R.string.share_twitter_auth_fail), act);
		} else {
			new AccessTokenTask(act, pd).execute(verifier);
		}
	}

	private class RequestTokenTask extends AsyncTask<String, Void, RequestToken> {
		private Share2Renren.PostDo pd;

		RequestTokenTask(Share2Renren.PostDo pd) {
			this.pd = pd;
		}

		@Override
		protected RequestToken doInBackground(String... params) {
			try {
				// Any exception becomes null, which onPostExecute reports as a connection failure.
				return getTwitter(null).getOAuthRequestToken(CALLBACK);
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
		}

		@Override
		protected void onPostExecute(RequestToken token) {
			if (token == null) {
				HttpUtils.toastMsg(context.getString(R.string.share_twitter_connect_fail), context);
			} else {
				requestToken = token;
				OAuthCallback.postAuthDo = pd;
				Intent intent = new Intent().setClass(context, WebViewActivity.class);
				// Built here, as the token's own URL ignores the client's configuration
				intent.putExtra("url", url() + "/oauth/authorize?oauth_token=" + token.getToken());
				context.startActivity(intent);
			}
		}
	}

	/**
	 * Static because it is started from the static getAccessToken, which has no ShareTwitter
	 * instance; it takes its context from the redirect's activity.
	 */
	private static class AccessTokenTask extends AsyncTask<String, Void, AccessToken> {
		private Context con;
		private Share2Renren.PostDo pd;

		AccessTokenTask(Context con, Share2Renren.PostDo pd) {
			this.con = con;
			this.pd = pd;
		}

		@Override
		protected AccessToken doInBackground(String... params) {
			try {
				return getTwitter(null).getOAuthAccessToken(requestToken, params[0]);
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
		}

		@Override
		protected void onPostExecute(AccessToken token) {
			if (token == null) {
				HttpUtils.toastMsg(con.getString(R.string.share_twitter_auth_fail), con);
			} else {
				// Saved under the keys getStoredToken reads, so later shares skip sign-in. The
				// follow-up runs only after a successful exchange.
				SharedPreferences.Editor editor = con.getSharedPreferences("UserInfo", Context.MODE_PRIVATE).edit();
				editor.putString("TwitterToken", token.getToken());
				editor.putString("TwitterTokenSecret", token.getTokenSecret());
				editor.commit();
				if (pd != null) {
					pd.postdoit();
				}
			}
		}
	}

	private class UpdateStatusTask extends AsyncTask<String, Void, Boolean> {
		private Share2Renren.PostDo pd;

		UpdateStatusTask(Share2Renren.PostDo pd) {
			this.pd = pd;
		}

		@Override
		protected Boolean doInBackground(String... params) {
			String text = picRow.getDescription() == null ? "" : picRow.getDescription();
			if (picRow.getShortURL() != null) {
				// The description and link are joined by one space and trimmed. A null description
				// with link L gives just L, and no link leaves the description alone.
				text = (text + " " + picRow.getShortURL()).trim();
			}
			try {
				// A posted status has a positive id, which counts as success; any exception counts
				// as failure.
				return getTwitter(getStoredToken(context)).updateStatus(text).getId() > 0;
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
		}

		@Override
		protected void onPostExecute(Boolean done) {
			// The follow-up runs after the toast, whether the tweet succeeded or not.
			HttpUtils.toastMsg(context.getString(done ? R.string.share_twitter_success : R.string.share_twitter_fail), context);
			if (pd != null) {
				pd.postdoit();
			}
		}
	}
}

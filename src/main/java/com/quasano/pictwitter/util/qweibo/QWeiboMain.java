/*
 * Signs in to QQ Weibo with three-legged OAuth, then posts text with an optional picture or
 * fetches the names of followed accounts. syncRequest runs the wanted action at once when a token
 * is in memory or in the "UserInfo" preferences. Otherwise RequestTokenTask gets a request token
 * into static fields, parks the action in OAuthCallback.postAuthDo and opens the authorize page.
 * The redirect returns through OAuthCallback to getAccessToken, whose AccessTokenTask trades the
 * verifier for tokens, saves them and runs the action; all results are reported on the main
 * thread.
 */
package com.quasano.pictwitter.util.qweibo;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import com.quasano.pictwitter.R;
import com.quasano.pictwitter.beans.PicStreamRow;
import com.quasano.pictwitter.searchusers.SearchResults;
import com.quasano.pictwitter.share.OAuthCallback;
import com.quasano.pictwitter.util.DrawableManager;
import com.quasano.pictwitter.util.HttpUtils;
import com.quasano.pictwitter.util.Share2Renren;
import com.quasano.pictwitter.util.WebViewActivity;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

//Tencent QQ Weibo: OAuth sign-in on first use (tokens kept in "UserInfo"), posts and the followed accounts
public class QWeiboMain {
	private static final String LogTag = "QWeibo";
	private static final String APP_KEY = "YOUR_QQ_APP_KEY";
	private static final String CALLBACK = "com.quasano.pictwitter.oauthcallback://qweibo";

	public static String AcessToken = null;
	public static String AcessTokenSecrect = null;
	/**
	 * Written by RequestTokenTask and read by getAccessToken and AccessTokenTask, so the redirect
	 * has to reach this same process after RequestTokenTask has run.
	 */
	private static String requestToken = null;
	private static String requestTokenSecrect = null;

	//the network's address, a setting
	private static String url() {
		// The system property qweibo.url, when set, replaces the default base address; it is read
		// again on every call.
		return System.getProperty("qweibo.url", "http://open.t.qq.com");
	}

	public static void setAccessToken(SharedPreferences prefs) {
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			editor.putString("QQAcessToken", AcessToken);
			editor.putString("QQAcessTokenSecrect", AcessTokenSecrect);
			editor.commit();
		}
	}

	private static boolean hasAccessToken(Context con) {
		// Preferences are read only while no token is in memory; a stored empty string counts as
		// signed out.
		if (AcessToken == null) {
			SharedPreferences prefs = con.getSharedPreferences("UserInfo", Context.MODE_PRIVATE);
			AcessToken = prefs.getString("QQAcessToken", null);
			AcessTokenSecrect = prefs.getString("QQAcessTokenSecrect", null);
		}
		return AcessToken != null && AcessToken.length() > 0;
	}

	//runs pd at once when signed in, else after the user confirms the sign-in page
	public static void syncRequest(Activity act, Share2Renren.PostDo pd) {
		if (hasAccessToken(act)) {
			if (pd != null) {
				pd.postdoit();
			}
		} else {
			new RequestTokenTask(act, pd).execute();
		}
	}

	//called by OAuthCallback with the confirmed sign-in's redirect
	public static void getAccessToken(Activity act, Uri uri, Share2Renren.PostDo pd) {
		String verifier = uri.getQueryParameter("oauth_verifier");
		// A redirect without a verifier, or one arriving when no request token was obtained, fails
		// with a toast and the action is dropped.
		if (verifier == null || requestToken == null) {
			HttpUtils.toastMsg(act.getString(R.string.share_twitter_auth_fail), act);
		} else {
			new AccessTokenTask(act, pd).execute(verifier);
		}
	}

	//"description @place link", the text a picture is shared with
	public static String getShareMsg(PicStreamRow pr) {
		// Pieces are appended only when present: description "Sunset", location "Park" and link L
		// give "Sunset @Park L". trim runs only when a link is added, and then drops the leading
		// space left by an empty description.
		String msg = pr.getDescription() == null ? "" : pr.getDescription();
		if (pr.getLocation() != null && pr.getLocation().length() > 0) {
			msg = msg + " @" + pr.getLocation();
		}
		if (pr.getShortURL() != null && pr.getShortURL().length() > 0) {
			msg = (msg + " " + pr.getShortURL()).trim();
		}
		return msg;
	}

	//shares a picture from the stream with the text the user wrote
	public static void shareQWeibo(final PicStreamRow picRow, final Activity act, final String desc) {
		syncRequest(act, new Share2Renren.PostDo() {
			public void postdoit() {
				// Text the user wrote wins; a null or empty desc falls back to the row's own share
				// text.
				String msg = (desc != null && desc.length() > 0) ? desc : getShareMsg(picRow);
				String path = null;
				try {
					// The picture goes along when its original is in the cache
					File f = new File(DrawableManager.getExternalFolder() + "/" + DrawableManager.getUrlPath(picRow.getOriURL()));
					// Without the cached file, or on any error while building its path, path stays
					// null and a text-only post goes out.
					if (f.exists()) {
						path = f.getAbsolutePath();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				publicMsg(act, msg, path);
			}
		});
	}

	//posts msg, with the picture file at picPath unless it is null
	public static void publicMsg(Context con, String msg, String picPath) {
		new PublishTask(con).execute(msg, picPath);
	}

	//looks the followed QQ accounts up among the app's users
	public static void findFriends(Activity act) {
		ProgressDialog loadingDialog = ProgressDialog.show(act, "", act.getString(R.string.obtain_friends), true);
		new FindFriendsTask(act, loadingDialog).execute();
	}

	private static List<NameValuePair> oauthParams() {
		// A new list on each call, so callers can add their own pairs; the token pairs go in only
		// after sign-in.
		List<NameValuePair> pairs = new ArrayList<NameValuePair>();
		pairs.add(new BasicNameValuePair("oauth_consumer_key", APP_KEY));
		if (AcessToken != null) {
			pairs.add(new BasicNameValuePair("oauth_token", AcessToken));
			pairs.add(new BasicNameValuePair("oauth_token_secret", AcessTokenSecrect));
		}
		pairs.add(new BasicNameValuePair("format", "json"));
		return pairs;
	}

	private static String tokenField(String body, String name) {
		if (body == null) {
			return null;
		}
		// The reply is form-encoded, so prefixing "?" lets Uri read it as a query:
		// "oauth_token=a&oauth_token_secret=b" yields "a" for oauth_token, while a null body or a
		// missing field yields null.
		return Uri.parse("?" + body.trim()).getQueryParameter(name);
	}

	private static class RequestTokenTask extends AsyncTask<String, Void, String> {
		private Activity act;
		private Share2Renren.PostDo pd;

		RequestTokenTask(Activity act, Share2Renren.PostDo pd) {
			this.act = act;
			this.pd = pd;
		}

		@Override
		protected String doInBackground(String... params) {
			List<NameValuePair> pairs = new ArrayList<NameValuePair>();
			pairs.add(new BasicNameValuePair("oauth_consumer_key", APP_KEY));
			pairs.add(new BasicNameValuePair("oauth_callback", CALLBACK));
			return HttpUtils.requestData(url() + "/cgi-bin/request_token", pairs);
		}

		@Override
		protected void onPostExecute(String body) {
			requestToken = tokenField(body, "oauth_token");
			requestTokenSecrect = tokenField(body, "oauth_token_secret");
			if (requestToken == null) {
				HttpUtils.toastMsg(act.getString(R.string.share_twitter_connect_fail), act);
			} else {
				// Parked before the sign-in page opens so that OAuthCallback can run the action
				// after the redirect.
				OAuthCallback.postAuthDo = pd;
				Intent intent = new Intent().setClass(act, WebViewActivity.class);
				intent.putExtra("url", url() + "/cgi-bin/authorize?oauth_token=" + requestToken);
				act.startActivity(intent);
			}
		}
	}

	private static class AccessTokenTask extends AsyncTask<String, Void, String> {
		private Activity act;
		private Share2Renren.PostDo pd;

		AccessTokenTask(Activity act, Share2Renren.PostDo pd) {
			this.act = act;
			this.pd = pd;
		}

		@Override
		protected String doInBackground(String... params) {
			List<NameValuePair> pairs = new ArrayList<NameValuePair>();
			pairs.add(new BasicNameValuePair("oauth_consumer_key", APP_KEY));
			pairs.add(new BasicNameValuePair("oauth_token", requestToken));
			pairs.add(new BasicNameValuePair("oauth_token_secret", requestTokenSecrect));
			pairs.add(new BasicNameValuePair("oauth_verifier", params[0]));
			return HttpUtils.requestData(url() + "/cgi-bin/access_token", pairs);
		}

		@Override
		protected void onPostExecute(String body) {
			// Only an oauth_token in the reply counts as success. The in-memory tokens change only
			// then, and they are saved before the action runs so that oauthParams includes them.
			String token = tokenField(body, "oauth_token");
			if (token == null) {
				HttpUtils.toastMsg(act.getString(R.string.share_twitter_auth_fail), act);
			} else {
				AcessToken = token;
				AcessTokenSecrect = tokenField(body, "oauth_token_secret");
				setAccessToken(act.getSharedPreferences("UserInfo", Context.MODE_PRIVATE));
				if (pd != null) {
					pd.postdoit();
				}
			}
		}
	}

	private static class PublishTask extends AsyncTask<String, Void, String> {
		private Context con;

		PublishTask(Context con) {
			this.con = con;
		}

		@Override
		protected String doInBackground(String... params) {
			try {
				// params[0] is the text and params[1] the picture path; with no picture, a plain
				// form request goes to the text-only endpoint.
				if (params[1] == null) {
					List<NameValuePair> pairs = oauthParams();
					pairs.add(new BasicNameValuePair("content", params[0]));
					return HttpUtils.requestData(url() + "/api/t/add", pairs);
				}
				// With a picture, every OAuth pair and the text become UTF-8 text parts, and the
				// file becomes a JPEG part named "pic" under its own file name, posted to add_pic.
				MultipartEntityBuilder builder = MultipartEntityBuilder.create();
				for (NameValuePair p : oauthParams()) {
					builder.addTextBody(p.getName(), p.getValue(), ContentType.create("text/plain", "UTF-8"));
				}
				builder.addTextBody("content", params[0], ContentType.create("text/plain", "UTF-8"));
				builder.addBinaryBody("pic", new File(params[1]), ContentType.create("image/jpeg"), new File(params[1]).getName());
				HttpEntity entity = builder.build();
				HttpURLConnection connection = (HttpURLConnection) new URL(url() + "/api/t/add_pic").openConnection();
				try {
					connection.setDoOutput(true);
					// The header is taken from the entity so that it carries the multipart
					// boundary the body is written with.
					connection.setRequestProperty("Content-Type", entity.getContentType().getValue());
					OutputStream out = connection.getOutputStream();
					entity.writeTo(out);
					out.close();
					// A non-200 reply is read from the error stream so its body still reaches
					// onPostExecute to be logged; disconnect runs in finally either way.
					InputStream in = connection.getResponseCode() == 200 ? connection.getInputStream() : connection.getErrorStream();
					return in == null ? null : new String(in.readAllBytes(), "UTF-8");
				} finally {
					connection.disconnect();
				}
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
		}

		@Override
		protected void onPostExecute(String data) {
			boolean done = false;
			try {
				// Only a JSON reply whose ret is 0 counts as posted; null or unparsable data
				// throws here and is logged as a failure.
				done = new JSONObject(data).getInt("ret") == 0;
			} catch (Exception e) {
				Log.e(LogTag, "not posted: " + data);
			}
			HttpUtils.toastMsg(con.getString(done ? R.string.qq_share_done : R.string.qq_share_failed), con);
		}
	}

	private static class FindFriendsTask extends AsyncTask<String, Void, String> {
		private Activity act;
		private ProgressDialog loadingDialog;

		FindFriendsTask(Activity act, ProgressDialog loadingDialog) {
			this.act = act;
			this.loadingDialog = loadingDialog;
		}

		@Override
		protected String doInBackground(String... params) {
			StringBuilder sb = new StringBuilder();
			try {
				String data = HttpUtils.requestData(url() + "/api/friends/idollist", oauthParams());
				// The name of each data.info entry is joined with commas, giving e.g. "a,b". An
				// error part way through keeps the names gathered so far, and a total failure
				// gives an empty string, never null.
				JSONArray info = new JSONObject(data).getJSONObject("data").getJSONArray("info");
				for (int i = 0; i < info.length(); i++) {
					if (i > 0) {
						sb.append(",");
					}
					sb.append(info.getJSONObject(i).getString("name"));
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return sb.toString();
		}

		@Override
		protected void onPostExecute(String result) {
			// An empty result leaves the earlier SearchResults.QQNames in place; showFriendsFound
			// is told whether any names were found.
			if (result.length() > 0) {
				SearchResults.QQNames = result;
			}
			Share2Renren.showFriendsFound(act, loadingDialog, SearchResults.QQ_SEARCH, result.length() > 0);
		}
	}
}

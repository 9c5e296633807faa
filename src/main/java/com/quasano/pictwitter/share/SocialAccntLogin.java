/*
 * Logs a user into the app's backend with a Sina Weibo account in two background steps. loginSina
 * shows a cancellable progress dialog, checks the Weibo credentials held by OAuthConstant, and
 * passes the account ID, token, secret, screen name and avatar URL to AsyncLoginWithSina. That
 * task posts them, with the device model and locale, to HttpUtils.BasicURl. On a usable JSON reply
 * it stores the user, background prefs and session, then runs the PostDo given to the constructor.
 * The loadingDialog field is shared by both steps, and each step's failure path dismisses it and
 * shows a toast.
 */
package com.quasano.pictwitter.share;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.quasano.pictwitter.Exception.CustomExceptionHandler;
import com.quasano.pictwitter.R;
import com.quasano.pictwitter.profile.ProfileUtils;
import com.quasano.pictwitter.sina.OAuthConstant;
import com.quasano.pictwitter.util.DrawableManager;
import com.quasano.pictwitter.util.ErrorHandling;
import com.quasano.pictwitter.util.HttpUtils;
import com.quasano.pictwitter.util.Share2Renren;
import com.quasano.pictwitter.util.ShareUtils;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

import weibo4android.User;
import weibo4android.Weibo;
import weibo4android.WeiboException;

public class SocialAccntLogin {
	private Context context;
	private ProgressDialog loadingDialog;
	/**
	 * May be null, in which case nothing runs after a successful login.
	 */
	private Share2Renren.PostDo postLoginTask=null;
	
	public SocialAccntLogin(Context con,Share2Renren.PostDo post){
		context=con;
		postLoginTask=post;
	}
	public void loginSina() {

		loadingDialog = ProgressDialog.show(context, "",
				context.getString(R.string.logon_loading), true);
		loadingDialog.setCancelable(true);

		// The Weibo object carries whatever tokens OAuthConstant holds, so the OAuth flow must
		// have stored an access token before this check can succeed.
		final Weibo weibo = OAuthConstant.getInstance().getWeibo();
		// verifyCredentials goes over the network, so it runs in the background; the login goes on
		// from onPostExecute, and a failed check closes the dialog with a message.
		new AsyncTask<Void, Void, User>() {
			@Override
			protected User doInBackground(Void... params) {
				try {
					return weibo.verifyCredentials();
				} catch (WeiboException e) {
					e.printStackTrace();
					return null;
				}
			}

			@Override
			protected void onPostExecute(User user) {
				if (user == null) {
					loadingDialog.dismiss();
					HttpUtils.toastMsg(context.getString(R.string.connection_fail), context);
					return;
				}

				String sinaID = String.valueOf(user.getId());
				// Token and secret come from the OAuthConstant singleton, not from the verified
				// User.
				String sinaToken = OAuthConstant.getInstance().getToken();
				String sinaSecret = OAuthConstant.getInstance().getTokenSecret();
				String screenName = user.getScreenName();
				String profileImgURL = user.getProfileImageURL().toString();
				Log.i("Sina Profile Image", "=" + profileImgURL);

				// AsyncLoginWithSina's doInBackground reads these by position (0 ID, 1 token, 2
				// secret, 3 screen name, 4 image URL), so this argument order must stay in step with it.
				new AsyncLoginWithSina().execute(sinaID, sinaToken, sinaSecret,
						screenName, profileImgURL);
			}
		}.execute();

	}
	public class AsyncLoginWithSina extends
	AsyncTask<String, Void, String> {

@Override
protected String doInBackground(String... loginData) {

	String sinaID = loginData[0];
	String sinaToken = loginData[1];
	String sinaSecret = loginData[2];

	List<NameValuePair> nameValuePairs;
	nameValuePairs = new ArrayList<NameValuePair>();
	nameValuePairs.add(new BasicNameValuePair("action", "logonSocial"));
	nameValuePairs.add(new BasicNameValuePair("Type", "sina"));
	nameValuePairs.add(new BasicNameValuePair("TSinaID", sinaID));
	nameValuePairs.add(new BasicNameValuePair("SinaAcessToken",
			sinaToken));
	nameValuePairs.add(new BasicNameValuePair("SinaAcessTokenSecret",
			sinaSecret));
	nameValuePairs.add(new BasicNameValuePair("ScreenName",
			URLEncoder.encode(loginData[3])));
	nameValuePairs.add(new BasicNameValuePair("ProfileImg",loginData[4]));
	
	String model = CustomExceptionHandler.getModel();
	
	nameValuePairs.add(new BasicNameValuePair("Model", model));
	
	// A locale failure only drops Language and Country; the request is still sent.
	try{
	String lan = ShareUtils.getLocale().getLanguage();
	nameValuePairs.add(new BasicNameValuePair("Language", lan));
	String coun = ShareUtils.getLocale().getCountry();
	nameValuePairs.add(new BasicNameValuePair("Country", coun));
	}catch(Exception e){e.printStackTrace();}
	
	// Returns the raw response text, which may be null; onPostExecute treats null as a connection
	// failure.
	return HttpUtils.requestData(HttpUtils.BasicURl, nameValuePairs);

}

@Override
protected void onPostExecute(String data) {
	// Dismissed first, so the dialog closes on every outcome below.
	loadingDialog.dismiss();
	JSONObject datObj = ErrorHandling.handleJObjResponse(data, context);

	if (datObj != null) {

		com.quasano.pictwitter.beans.User user = com.quasano.pictwitter.beans.User
				.getInstance(datObj, null);
		new ProfileUtils(context).setupUserBackgroundPrefs(datObj);
		// The session string is "userID,token", e.g. user 42 with token abc gives "42,abc".
		String loginStr = user.getUserID() + "," + user.getToken();
		DrawableManager.setLogonedSession(context, loginStr);
		user.setIsSyncToSina(true);
		
		if(postLoginTask!=null){
			postLoginTask.postdoit();
		}
	} else if (data == null) {
		HttpUtils.toastMsg(
				context.getString(R.string.connection_fail),
				context);
	} else {
		try {
			// A non-null reply that handleJObjResponse rejected is parsed again for an "errmsg"
			// field; a missing field or non-JSON text falls back to the generic connection
			// message.
			JSONObject jobj = new JSONObject(data);
			String errmsg = jobj.getString("errmsg");
			HttpUtils.toastMsg(errmsg, context);

		} catch (JSONException e) {
			e.printStackTrace();
			HttpUtils.toastMsg(
					context.getString(R.string.connection_fail),
					context);
		}
	}

}

}
}

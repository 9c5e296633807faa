/*
 * Holds one shared Sina Weibo client and its OAuth tokens. getAccessToken loads the access token
 * from the "UserInfo" preferences the first time it is needed, setAccessToken stores a new one
 * there, and getWeibo hands back the client carrying whatever token is held at that moment.
 */
package com.quasano.pictwitter.sina;

import android.app.Activity;
import android.content.SharedPreferences;

import weibo4android.Weibo;
import weibo4android.http.AccessToken;
import weibo4android.http.RequestToken;

//Holds the Sina Weibo handle and its OAuth tokens; the access token is kept in the "UserInfo" preferences
public class OAuthConstant {
	private static OAuthConstant instance = null;
	private Weibo weibo;
	private RequestToken requestToken;
	private String token;
	private String tokenSecret;

	private OAuthConstant() {
	}

	/**
	 * Synchronized, so two threads asking at once still get the same instance.
	 */
	public static synchronized OAuthConstant getInstance() {
		if (instance == null) {
			instance = new OAuthConstant();
		}
		return instance;
	}

	public Weibo getWeibo() {
		if (weibo == null) {
			weibo = new Weibo();
			weibo.setOAuthConsumer(Weibo.CONSUMER_KEY, Weibo.CONSUMER_SECRET);
		}
		// Applied on every call, not only when the client is created, so a token set or loaded
		// later reaches the cached client; before any token is held, both values are null.
		weibo.setToken(token, tokenSecret);
		return weibo;
	}

	public RequestToken getRequestToken() {
		return requestToken;
	}

	public void setRequestToken(RequestToken requestToken) {
		this.requestToken = requestToken;
	}

	public String getToken() {
		return token;
	}

	public String getTokenSecret() {
		return tokenSecret;
	}

	//true when an access token is held or stored, which is then used for the calls
	public boolean getAccessToken(Activity activity) {
		if (token == null) {
			SharedPreferences prefs = activity.getSharedPreferences("UserInfo", Activity.MODE_PRIVATE);
			token = prefs.getString("SinaAcessToken", null);
			tokenSecret = prefs.getString("SinaAcessTokenSecret", null);
		}
		// An empty stored token counts as none; once any token is held, even an empty one, the
		// preferences are not read again.
		return token != null && token.length() > 0;
	}

	public void setAccessToken(AccessToken accessToken, SharedPreferences prefs) {
		setAccessToken(accessToken.getToken(), accessToken.getTokenSecret(), prefs);
	}

	public void setAccessToken(String token, String tokenSecret, SharedPreferences prefs) {
		this.token = token;
		this.tokenSecret = tokenSecret;
		// With null prefs the token is held only in memory and is lost with the process.
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			editor.putString("SinaAcessToken", token);
			editor.putString("SinaAcessTokenSecret", tokenSecret);
			editor.commit();
		}
	}
}

/*
 * Stand-in for the old Facebook Android SDK (com.facebook.android), which no registry serves. The
 * sign-in asks the user to allow or cancel, then gets an access token from the network at the
 * "facebook.url" setting (a system property); Graph requests go over HTTP to the same place, so that
 * a post reaches whatever answers there (the Networks stand-in in tests).
 */
package com.facebook.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.EditText;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONObject;

public class Facebook {

	public interface DialogListener {
		void onComplete(Bundle values);

		void onFacebookError(FacebookError e);

		void onError(DialogError e);

		void onCancel();
	}

	private final String appId;
	private String accessToken = null;
	private long accessExpires = 0;

	public Facebook(String appId) {
		this.appId = appId;
	}

	public static String url() {
		return System.getProperty("facebook.url", "https://graph.facebook.com");
	}

	public boolean isSessionValid() {
		return accessToken != null && (accessExpires == 0 || System.currentTimeMillis() < accessExpires);
	}

	public String getAccessToken() {
		return accessToken;
	}

	public void setAccessToken(String token) {
		accessToken = token;
	}

	public long getAccessExpires() {
		return accessExpires;
	}

	public void setAccessExpires(long time) {
		accessExpires = time;
	}

	/** Asks the user to sign in (an account name) and allow the permissions, or cancel. */
	public void authorize(Activity activity, final String[] permissions, final DialogListener listener) {
		final EditText account = new EditText(activity);
		account.setHint("Facebook account");
		new AlertDialog.Builder(activity).setTitle("Facebook: allow this app to post for you?").setView(account)
				.setPositiveButton("Allow", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						try {
							JSONObject o = Util.parseJson(post("/oauth/access_token", "client_id", appId, "scope",
									String.join(",", permissions), "account", account.getText().toString()));
							accessToken = o.getString("access_token");
							long expires = o.optLong("expires_in", 0);
							accessExpires = expires == 0 ? 0 : System.currentTimeMillis() + expires * 1000;
							Bundle values = new Bundle();
							values.putString("access_token", accessToken);
							listener.onComplete(values);
						} catch (FacebookError e) {
							listener.onFacebookError(e);
						} catch (Exception e) {
							listener.onError(new DialogError(String.valueOf(e.getMessage())));
						}
					}
				}).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						listener.onCancel();
					}
				}).show();
	}

	/** A Graph request with the session's token; the answer's body, an error's too. */
	public String request(String graphPath, Bundle parameters, String httpMethod) throws Exception {
		String[] fields = new String[parameters.size() * 2 + 2];
		int i = 0;
		for (String key : parameters.keySet()) {
			fields[i++] = key;
			fields[i++] = parameters.getString(key);
		}
		fields[i++] = "access_token";
		fields[i++] = accessToken;
		// httpMethod is ignored and every request is a POST here, while the SDK sends it with the
		// given method, putting GET parameters in the URL.
		return post("/" + graphPath, fields);
	}

	private static String post(String path, String... fields) throws Exception {
		StringBuilder form = new StringBuilder();
		for (int i = 0; i + 1 < fields.length; i += 2)
			if (fields[i + 1] != null)
				form.append(form.length() > 0 ? "&" : "").append(fields[i]).append('=')
						.append(URLEncoder.encode(fields[i + 1], "UTF-8"));
		HttpURLConnection c = (HttpURLConnection) new URL(url() + path).openConnection();
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		OutputStream out = c.getOutputStream();
		out.write(form.toString().getBytes("UTF-8"));
		out.close();
		InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
		return in == null ? "" : new String(in.readAllBytes(), "UTF-8");
	}
}

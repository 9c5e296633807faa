/*
 * Stand-in for the Renren Connect Android SDK, which no registry serves. The sign-in asks the user
 * to allow or cancel, then gets a session from the network at the "renren.url" setting (a system
 * property); calls go over HTTP to the same place, so that a feed post reaches whatever answers
 * there (the Networks stand-in in tests). The session is kept in the "renren" preferences.
 */
package com.renren.api.connect.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.EditText;

import com.renren.api.connect.android.exception.RenrenAuthError;
import com.renren.api.connect.android.view.RenrenAuthListener;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONObject;

public class Renren {
	private final String apiKey;
	private final SharedPreferences session;

	public Renren(Context context, String apiKey, String secret) {
		this.apiKey = apiKey;
		session = context.getSharedPreferences("renren", 0);
	}

	public static String url() {
		return System.getProperty("renren.url", "http://api.renren.com");
	}

	public boolean isSessionKeyValid() {
		return session.getString("session_key", null) != null;
	}

	public long getCurrentUid() {
		return session.getLong("uid", 0);
	}

	/** Asks the user to sign in (an account name) and allow the app, or cancel. */
	public void authorize(Activity activity, String[] permissions, final RenrenAuthListener listener) {
		final EditText account = new EditText(activity);
		account.setHint("Renren account");
		new AlertDialog.Builder(activity).setTitle("Renren: allow this app to use your account?").setView(account)
				.setPositiveButton("Allow", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						try {
							JSONObject o = new JSONObject(post("/oauth/token", "client_id", apiKey, "account",
									account.getText().toString()));
							session.edit().putString("session_key", o.getString("session_key"))
									.putLong("uid", o.getLong("uid")).commit();
							Bundle values = new Bundle();
							values.putString("session_key", o.getString("session_key"));
							listener.onComplete(values);
						} catch (Exception e) {
							listener.onRenrenAuthError(new RenrenAuthError(String.valueOf(e.getMessage())));
						}
					}
				}).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						listener.onCancelAuth(new Bundle());
					}
				}).show();
	}

	/** Calls the REST method named by the "method" parameter; the JSON answer as text. */
	public String requestJSON(Bundle params) {
		String[] fields = new String[params.size() * 2 + 4];
		int i = 0;
		for (String key : params.keySet()) {
			fields[i++] = key;
			fields[i++] = params.getString(key);
		}
		fields[i++] = "session_key";
		fields[i++] = session.getString("session_key", "");
		fields[i++] = "format";
		fields[i++] = "JSON";
		try {
			return post("/restserver.do", fields);
		} catch (Exception e) {
			return "{\"error_code\":1,\"error_msg\":\"" + e.getMessage() + "\"}";
		}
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
		int status = c.getResponseCode();
		InputStream in = status == 200 ? c.getInputStream() : c.getErrorStream();
		String body = in == null ? "" : new String(in.readAllBytes(), "UTF-8");
		if (status != 200)
			throw new Exception(status + " " + body);
		return body;
	}
}

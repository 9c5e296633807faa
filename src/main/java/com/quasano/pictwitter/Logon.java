/*
 * Login screen. It fills in the email from any cached User, sends the hashed password with email,
 * language and device model on a background task, and on success stores the user, background
 * preferences and a session string, then returns RESULT_OK. A successful registration from
 * Register is passed back with a "Register" extra. For Chinese locales a Sina Weibo login is
 * offered, which also ends with RESULT_OK.
 */
package com.quasano.pictwitter;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;

import com.quasano.pictwitter.Exception.CustomExceptionHandler;
import com.quasano.pictwitter.beans.User;
import com.quasano.pictwitter.login.ForgotPassword;
import com.quasano.pictwitter.profile.ProfileUtils;
import com.quasano.pictwitter.sina.WeiboUtils;
import com.quasano.pictwitter.util.DrawableManager;
import com.quasano.pictwitter.util.ErrorHandling;
import com.quasano.pictwitter.util.HttpUtils;
import com.quasano.pictwitter.util.Share2Renren;
import com.quasano.pictwitter.util.ShareUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class Logon extends Activity {
	/**
	 * Request code for Register, matched in onActivityResult.
	 */
	private static final int	REGISTER_ACTIVITY	= 0;
	private static final int	SINA_LOGON_WEB		= 2;
	private WeiboUtils			weiboUtils;

	private ProgressDialog		loadingDialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.logon);

		User user = User.getInstance(null, null);
		if (user != null) {
			String userMail = user.getLogonName();
			if (userMail != null) {
				char[] mail = userMail.toCharArray();
				((EditText) findViewById(R.id.email)).setText(mail, 0, mail.length);
			}
		}

		View.OnClickListener ok = new View.OnClickListener() {
			public void onClick(View v) {
				String password = ((EditText) findViewById(R.id.password)).getText().toString();
				String email = ((EditText) findViewById(R.id.email)).getText().toString();
				// Only the HttpUtils.toMd5 value is sent, never the typed text; getBytes uses the
				// platform default charset.
				String md5Password = HttpUtils.toMd5(password.getBytes());

				// Kept in a field so onPostExecute can dismiss it; it can be cancelled, which
				// closes the dialog but not the running task.
				loadingDialog = ProgressDialog.show(Logon.this, "", Logon.this.getString(R.string.logon_loading), true);
				loadingDialog.setCancelable(true);

				// The order matters: LogonTask reads inputs[0] as the password and inputs[1] as
				// the email.
				new LogonTask().execute(md5Password, email);
			}
		};

		View.OnClickListener onforgot = new View.OnClickListener() {
			public void onClick(View v) {
				Intent in = new Intent().setClass(Logon.this, ForgotPassword.class);
				startActivity(in);
			}
		};
		findViewById(R.id.forget).setOnClickListener(onforgot);
		findViewById(R.id.ok).setOnClickListener(ok);

		Button registerBT = (Button) findViewById(R.id.register);

		registerBT.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent in = new Intent().setClass(Logon.this, Register.class);
				startActivityForResult(in, REGISTER_ACTIVITY);
			}
		});

		weiboUtils = new WeiboUtils(this);
		RelativeLayout loginOthers = (RelativeLayout) findViewById(R.id.login_others);
		Button logonSinaBt = (Button) findViewById(R.id.logon_sina);
		// Sina Weibo login is only offered for Chinese locales
		String lan = ShareUtils.getLocale().getLanguage();
		if (lan != null && lan.equals("zh")) {
			loginOthers.setVisibility(View.VISIBLE);
			logonSinaBt.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Share2Renren.PostDo postDo = new Share2Renren.PostDo() {

						@Override
						public void postdoit() {
							// When WeiboUtils runs this callback, the screen ends with the same
							// RESULT_OK as a normal login.
							Logon.this.setResult(RESULT_OK);

							finish();
						}

					};
					weiboUtils.startLoginWeibo(postDo);
				}
			});

		} else {
			loginOthers.setVisibility(View.GONE);
		}

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.i("Startpage", "return back requestcode : " + requestCode);
		switch (requestCode) {
		case REGISTER_ACTIVITY:
			// Only a successful registration closes this screen; a cancelled Register leaves the
			// login form open.
			if (resultCode == RESULT_OK) {
				Intent resultIntent = new Intent();
				// "Register"=1 lets the caller tell a new registration from a plain login.
				resultIntent.putExtra("Register", 1);
				Logon.this.setResult(RESULT_OK, resultIntent);
				finish();
			}
			break;
		}

	}

	/**
	 * Returns true if a user is stored in the "UserInfo" preferences, or else if a session string
	 * exists, in which case User.getInstance rebuilds the user from it; returns false only when
	 * both are missing.
	 */
	public static boolean checkUserlogoned(Context context) {
		boolean logoned = true;

		SharedPreferences settings = context.getSharedPreferences("UserInfo", Context.MODE_PRIVATE);
		User user = User.getUserFromPreference(settings);
		if (user == null) {
			String loginstr = DrawableManager.getLogonedSession(context);
			if (loginstr != null)
				user = User.getInstance(loginstr);
			else
				logoned = false;
		}

		return logoned;
	}

	private class LogonTask extends AsyncTask<String, Void, String> {

		@Override
		protected String doInBackground(String... inputs) {

			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			nameValuePairs.add(new BasicNameValuePair("Password", inputs[0]));
			nameValuePairs.add(new BasicNameValuePair("action", "logon"));
			nameValuePairs.add(new BasicNameValuePair("Email", inputs[1]));
			nameValuePairs.add(new BasicNameValuePair("Language", ShareUtils.getLocale().getLanguage()));
			nameValuePairs.add(new BasicNameValuePair("Model", CustomExceptionHandler.getModel()));
			return HttpUtils.requestData(HttpUtils.BasicURl, nameValuePairs);
		}

		@Override
		protected void onPostExecute(String data) {
			User user = null;
			// The dialog is dismissed first so it closes on every outcome.
			loadingDialog.dismiss();
			// Null here means no usable success reply: null data shows the connection error,
			// otherwise the server's "errmsg" is shown, and unparsable JSON falls back to the
			// connection error.
			JSONObject result = ErrorHandling.handleJObjResponse(data, Logon.this);
			if (result != null) {
				user = User.updateUserWithJSONObject(result);

				ProfileUtils pu = new ProfileUtils(Logon.this);
				pu.setupUserBackgroundPrefs(result);

				// Comma-joined session string: user ID 42, token t1 and email e give "42,t1,e".
				String loginStr = user.getUserID() + "," + user.getToken() + "," + user.getEmail();
				DrawableManager.setLogonedSession(Logon.this, loginStr);
				Logon.this.setResult(RESULT_OK);
				finish();
			} else {
				if (data == null) {
					HttpUtils.toastMsg(getString(R.string.connection_fail), Logon.this);
				} else {
					try {
						JSONObject jsonData = new JSONObject(data);
						String errmsg = jsonData.getString("errmsg");
						HttpUtils.toastMsg(errmsg, Logon.this);
					} catch (JSONException e) {
						e.printStackTrace();
						HttpUtils.toastMsg(getString(R.string.connection_fail), Logon.this);
					}
				}
			}

		}
	}

}

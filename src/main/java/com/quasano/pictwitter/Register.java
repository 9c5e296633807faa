/*
 * Registers a new account from an email, a nickname and a password. The OK button runs checkInput,
 * which stops at the first problem and toasts it. Otherwise the fields go to RegisterTask behind a
 * cancelable progress dialog, and the password is sent only as the result of HttpUtils.toMd5. On
 * success the answer becomes the current User, the session string is stored, and the page finishes
 * with RESULT_OK. The format checks and the contacts reader are public and static, so they need no
 * instance of the page.
 */
package com.quasano.pictwitter;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.quasano.pictwitter.Exception.CustomExceptionHandler;
import com.quasano.pictwitter.beans.User;
import com.quasano.pictwitter.util.DrawableManager;
import com.quasano.pictwitter.util.ErrorHandling;
import com.quasano.pictwitter.util.HttpUtils;
import com.quasano.pictwitter.util.RegisterUtils;
import com.quasano.pictwitter.util.ShareUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class Register extends Activity {

	/**
	 * Shown while RegisterTask runs and dismissed in its onPostExecute.
	 */
	private ProgressDialog loadingDialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.register);

		new RegisterUtils(this, (LinearLayout) findViewById(R.id.inputline)).setupOnFocusChangeListeners();

		findViewById(R.id.ok).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Email and nickname are trimmed, but the password is taken as typed, so its
				// spaces count.
				String email = ((EditText) findViewById(R.id.email)).getText().toString().trim();
				String nickName = ((EditText) findViewById(R.id.nickName)).getText().toString().trim();
				String password = ((EditText) findViewById(R.id.password)).getText().toString();

				String warn = checkInput(email, nickName, password);
				if (warn != null) {
					HttpUtils.toastMsg(warn, Register.this);
					return;
				}
				loadingDialog = ProgressDialog.show(Register.this, "", getString(R.string.register_loading), true);
				loadingDialog.setCancelable(true);
				new RegisterTask().execute(email, nickName, HttpUtils.toMd5(password.getBytes()));
			}
		});
	}

	/**
	 * The same checks as RegisterUtils makes when a field loses focus; null when all is well.
	 */
	private String checkInput(String email, String nickName, String password) {
		// Missing fields are reported first, in the order email, nickname, password, and only then
		// formats and lengths. For example, a malformed email with an empty nickname reports the
		// missing nickname.
		if (email.length() == 0)
			return getString(R.string.register_info_missing_prefix) + getString(R.string.email_label);
		if (nickName.length() == 0)
			return getString(R.string.register_info_missing_prefix) + getString(R.string.nickname_label);
		if (password.length() == 0)
			return getString(R.string.register_info_missing_prefix) + getString(R.string.password_label);
		if (!checkEmail(email))
			return getString(R.string.invalid_email);
		if (email.length() > RegisterUtils.EMAIL_LIMIT)
			return getString(R.string.invalid_email_overlimit);
		if (!checkNickName(nickName))
			return getString(R.string.invalid_nickname);
		if (nickName.length() > RegisterUtils.NICKNAME_LIMIT)
			return getString(R.string.invalid_nickname_overlimit);
		// A password needs at least 4 characters.
		if (password.length() < 4)
			return getString(R.string.invalid_password);
		if (password.length() > RegisterUtils.PASSWORD_LIMIT)
			return getString(R.string.password_overlimit);
		return null;
	}

	public static boolean checkEmail(String email) {
		return email != null && email.matches("[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+");
	}

	/**
	 * Letters of any language, digits, '_' and '-'.
	 */
	public static boolean checkNickName(String nickName) {
		// Sets no length limit; checkInput applies NICKNAME_LIMIT separately. An empty string
		// fails because of the '+'.
		return nickName != null && nickName.matches("[\\p{L}\\p{N}_-]+");
	}

	/**
	 * Latin letters, digits, '_' and '.', as logon names are made.
	 */
	public static boolean checkLogonName(String logonName) {
		return logonName != null && logonName.matches("[A-Za-z0-9_.]+");
	}

	/**
	 * The phone numbers ([0]) and email addresses ([1]) of the contacts, each joined by commas,
	 * or null where there are none.
	 */
	public static String[] getContactsPhonesEmails(Context context) {
		return new String[] {
				join(context, ContactsContract.CommonDataKinds.Phone.CONTENT_URI, ContactsContract.CommonDataKinds.Phone.NUMBER),
				join(context, ContactsContract.CommonDataKinds.Email.CONTENT_URI, ContactsContract.CommonDataKinds.Email.DATA) };
	}

	/**
	 * Comma-joins one column across every row of uri and skips null or empty values, so the
	 * numbers 123 and 456 give "123,456". Returns null when the query gives no cursor or no value
	 * was found.
	 */
	private static String join(Context context, android.net.Uri uri, String column) {
		StringBuilder all = new StringBuilder();
		// The projection holds only the requested column, so getString(0) reads it.
		Cursor cursor = context.getContentResolver().query(uri, new String[] { column }, null, null, null);
		if (cursor == null)
			return null;
		while (cursor.moveToNext()) {
			String value = cursor.getString(0);
			if (value == null || value.length() == 0)
				continue;
			if (all.length() > 0)
				all.append(",");
			all.append(value);
		}
		cursor.close();
		return all.length() > 0 ? all.toString() : null;
	}

	private class RegisterTask extends AsyncTask<String, Void, String> {

		@Override
		protected String doInBackground(String... inputs) {
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			nameValuePairs.add(new BasicNameValuePair("action", "register"));
			nameValuePairs.add(new BasicNameValuePair("Email", inputs[0]));
			nameValuePairs.add(new BasicNameValuePair("NickName", inputs[1]));
			nameValuePairs.add(new BasicNameValuePair("Password", inputs[2]));
			nameValuePairs.add(new BasicNameValuePair("Language", ShareUtils.getLocale().getLanguage()));
			nameValuePairs.add(new BasicNameValuePair("Model", CustomExceptionHandler.getModel()));
			return HttpUtils.requestData(HttpUtils.BasicURl, nameValuePairs);
		}

		@Override
		protected void onPostExecute(String data) {
			// Dismissed first, so every outcome below leaves the dialog closed.
			loadingDialog.dismiss();
			JSONObject result = ErrorHandling.handleJObjResponse(data, Register.this);
			if (result != null) {
				// The answer and the UserInfo preferences go to User.getInstance; the user it
				// returns supplies the session string "id,token,email".
				User user = User.getInstance(result, getSharedPreferences("UserInfo", Context.MODE_PRIVATE));
				DrawableManager.setLogonedSession(Register.this, user.getUserID() + "," + user.getToken() + "," + user.getEmail());
				HttpUtils.toastMsg(getString(R.string.register_done), Register.this);
				setResult(RESULT_OK);
				finish();
			} else if (data == null) {
				HttpUtils.toastMsg(getString(R.string.connection_fail), Register.this);
			} else {
				// A server error answer carries its own errmsg; an answer that is not JSON or has
				// no errmsg falls back to connection_fail.
				try {
					HttpUtils.toastMsg(new JSONObject(data).getString("errmsg"), Register.this);
				} catch (JSONException e) {
					HttpUtils.toastMsg(getString(R.string.connection_fail), Register.this);
				}
			}
		}
	}
}

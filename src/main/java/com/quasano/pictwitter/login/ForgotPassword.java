/*
 * Lets a user ask the server to send their password to an entered email address. A tap on the ok
 * button reads the address field and, if it is not empty, shows a blocking progress dialog, stored
 * in loadingDialog, and starts ForgetTask. The task posts a sendPassword request in the
 * background. It returns null on success or an error text otherwise. onPostExecute then closes
 * that same dialog and shows the result as a toast.
 */
package com.quasano.pictwitter.login;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.quasano.pictwitter.R;
import com.quasano.pictwitter.util.ErrorHandling;
import com.quasano.pictwitter.util.HttpUtils;
import com.quasano.pictwitter.util.ShareUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class ForgotPassword extends Activity{
	ProgressDialog loadingDialog;
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.forgot_password);
		
		View.OnClickListener ok = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String email = ((EditText)findViewById(R.id.login_name)).getText().toString();
				// An empty field does nothing: no dialog is shown and no request is sent.
				if(email != null && email.length()>0) {
					// The dialog must be assigned before the task starts, because onPostExecute
					// dismisses it without a null check.
					loadingDialog = ProgressDialog.show(ForgotPassword.this, "", getString(R.string.sending_password), true);
					new ForgetTask().execute(email);
				}
			}
		};
		findViewById(R.id.ok).setOnClickListener(ok);					
	}
	
	private class ForgetTask extends AsyncTask<String, Void, String> {
		@Override
		protected String doInBackground(String... emails) {
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			nameValuePairs.add(new BasicNameValuePair("action", "sendPassword"));
			nameValuePairs.add(new BasicNameValuePair("Language", ShareUtils.getLocale().getLanguage()));
			// Only the first vararg is used; the click handler passes exactly one address.
			nameValuePairs.add(new BasicNameValuePair("Email", emails[0]));			
			
			String data = HttpUtils.requestData(HttpUtils.BasicURl, nameValuePairs);
			
			try {
		    	// A non-null array counts as success and falls through to return null. On null,
		    	// the same raw response is parsed again as an object so that its errmsg text can
		    	// be shown.
		    	JSONArray result = ErrorHandling.handleJArrayResponse(data, ForgotPassword.this);
		    	if (result == null) {
			    	JSONObject stRow = new JSONObject(data);
	                return stRow.getString("errmsg");	                
		    	}
			} catch (Exception e) {
                Log.e("JSON", "There was an error parsing the JSON", e);
                return getString(R.string.connection_fail); // no answer, or not one that can be read
            }
			
			return null;
		}
		
		@Override
		protected void onPostExecute(String result) {
			loadingDialog.dismiss();
			// A null result is the success signal from doInBackground; any string is a message to
			// show as is.
			if (result!=null){
				Toast toast = Toast.makeText(getApplicationContext(), result, Toast.LENGTH_LONG);
				// Both toasts sit at the top of the screen, 80 pixels down, so the two outcomes
				// look the same apart from their text.
				toast.setGravity(Gravity.TOP, 0, 80);
				toast.show();
			}
			else {
				Toast toast = Toast.makeText(getApplicationContext(), getString(R.string.password_sent), Toast.LENGTH_LONG);
				toast.setGravity(Gravity.TOP, 0, 80);
				toast.show();
				
			}
			
		}		
	}	
}

/*
 * Validates registration fields when they lose focus and shows a warning line for each field under
 * the inputs in the parent layout. setupOnFocusChangeListeners attaches listeners to the email,
 * nickname and password fields. Each listener hides that field's previous warning, then runs an
 * AsyncTask for any non-empty input. The email and nickname tasks check format and length locally
 * and then ask the server, sending the locale language with the request. The password task checks
 * only length. Warning TextViews are looked up on first use and cached in fields.
 */
package com.quasano.pictwitter.util;

import android.content.Context;
import android.os.AsyncTask;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quasano.pictwitter.R;
import com.quasano.pictwitter.Register;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class RegisterUtils {
	private Context context;
	private LinearLayout inputLines;
	/**
	 * Limits are compared against String.length(), so they count UTF-16 chars.
	 */
	public final static int NICKNAME_LIMIT = 20;
	public final static int USERNAME_LIMIT = 20;
	public final static int PASSWORD_LIMIT = 20;
	public final static int EMAIL_LIMIT = 100;
	/**
	 * Each stays null until that field first gets a warning, so the focus listeners only hide a
	 * row that has already been found.
	 */
	private TextView warnRow_email = null;	
	private TextView warnRow_nickName = null;
	private TextView warnRow_password = null;
	private String lan;
	public RegisterUtils(Context con, LinearLayout parent){
		this.context=con;
		this.inputLines = parent;
		// Read once at construction; a locale change afterwards is not picked up by this instance.
		lan = ShareUtils.getLocale().getLanguage();
	}
	public void setupOnFocusChangeListeners(){
		EditText email = (EditText)inputLines.findViewById(R.id.email);
		 email.setOnFocusChangeListener(new View.OnFocusChangeListener() {				
			public void onFocusChange(View v,boolean hasFocus)
			 {
			    // Validation runs only when focus leaves the field. Empty input skips the task, so
			    // leaving a blank field shows no warning.
			    if(!hasFocus){
			     try{
			      if(warnRow_email != null)
			      	warnRow_email.setVisibility(View.GONE);
			      String input = ((EditText)v).getText().toString();
			      if(input != null && input.length() > 0)
			    	    new AsyncValidateEmail().execute(new String[]{input});		
			    	    
			     }catch(Exception e){
			      e.printStackTrace();
			     }
			    }
			   
			 }
			});
		 
		 EditText nickname = (EditText)inputLines.findViewById(R.id.nickName);
		 nickname.setOnFocusChangeListener(new View.OnFocusChangeListener() {				
			public void onFocusChange(View v,boolean hasFocus)
			 {
			    if(!hasFocus){
			     try{
			      if(warnRow_nickName != null)
			      	 warnRow_nickName.setVisibility(View.GONE);
			      String input = ((EditText)v).getText().toString();
			      if(input != null && input.length() > 0)
			    	    new AsyncValidateNickname().execute(new String[]{input});    
			     }catch(Exception e){
			      e.printStackTrace();
			     }
			    }
			   
			 }
			});
		 EditText password=(EditText)inputLines.findViewById(R.id.password);
		 password.setOnFocusChangeListener(new View.OnFocusChangeListener() {				
				public void onFocusChange(View v,boolean hasFocus)
				 {
				    if(!hasFocus){
				     try{
				      if(warnRow_password != null)
				      	warnRow_password.setVisibility(View.GONE);
				      String input = ((EditText)v).getText().toString();
				      if(input != null && input.length() > 0)
				    	    new AsyncValidatePassword().execute(new String[]{input});    
				     }catch(Exception e){
				      e.printStackTrace();
				     }
				    }
				   
				 }
				});
	}
	private class AsyncValidateEmail extends AsyncTask<String, Void, String>{
		
		/**
		 * The format check comes first, so an over-long malformed address reports invalid_email
		 * rather than the limit warning. The server is asked only when both local checks pass, and
		 * its "errmsg" string becomes the warning. A null response, unparsable JSON or a missing
		 * key leaves warn null, and no warning is shown.
		 */
		protected String doInBackground(String... names) {
			String warn=null;
			if(!Register.checkEmail(names[0]))
				warn = context.getString(R.string.invalid_email);
			else if(names[0].length()>EMAIL_LIMIT)
				warn = context.getString(R.string.invalid_email_overlimit);
			else{
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
				nameValuePairs.add(new BasicNameValuePair("action", "validateRegisterInput"));
				nameValuePairs.add(new BasicNameValuePair("Email", URLEncoder.encode(names[0])));
				nameValuePairs.add(new BasicNameValuePair("Language", lan));
				String data = HttpUtils.requestData(HttpUtils.BasicURl, nameValuePairs);
				if(data != null){
					try {
						JSONObject result = new JSONObject(data);
						warn = result.getString("errmsg");
					} catch (Exception e) {
						warn = null;
						e.printStackTrace();
					}
				}
			}
			return warn;
		}                                                               
		
		/**
		 * Only a non-empty warning is shown, so an empty errmsg from the server leaves the row
		 * hidden.
		 */
		protected void onPostExecute(String warn) {
			if(warn != null && warn.length() > 0){
				if(warnRow_email == null)
					warnRow_email = (TextView)inputLines.findViewById(R.id.register_warn_text_email);
				warnRow_email.setVisibility(View.VISIBLE);
				warnRow_email.setText(warn);
			}
	   }

	}
	
	private class AsyncValidateNickname extends AsyncTask<String, Void, String>{
		
		/**
		 * Follows the same order as the email task: format check, then the 20-char limit, then the
		 * server's errmsg for the NickName parameter.
		 */
		protected String doInBackground(String... names) {
			String warn=null;
			if(!Register.checkNickName(names[0]))
				warn = context.getString(R.string.invalid_nickname);
			else if(names[0].length()>NICKNAME_LIMIT)
				warn = context.getString(R.string.invalid_nickname_overlimit);
			else{
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
				nameValuePairs.add(new BasicNameValuePair("action", "validateRegisterInput"));
				nameValuePairs.add(new BasicNameValuePair("NickName", URLEncoder.encode(names[0])));
				nameValuePairs.add(new BasicNameValuePair("Language", lan));
				String data = HttpUtils.requestData(HttpUtils.BasicURl, nameValuePairs);
				if(data != null){
					try {
						JSONObject result = new JSONObject(data);
						warn = result.getString("errmsg");
					} catch (Exception e) {
						warn = null;
						e.printStackTrace();
					}
				}
			}
			return warn;
		}                                                      
		
		protected void onPostExecute(String warn) {
			if(warn != null && warn.length() > 0){
				if(warnRow_nickName==null)
					warnRow_nickName = (TextView)inputLines.findViewById(R.id.register_warn_text_nickname);
				warnRow_nickName.setVisibility(View.VISIBLE);
				warnRow_nickName.setText(warn);
			}			
	   }

	}
	//this is client side only validation, i.e. no need to interact with server
	private class AsyncValidatePassword extends AsyncTask<String, Void, String>{
		
		/**
		 * Accepts lengths 4 to 20. For example, "abc" (3) gives invalid_password, a 21-char input
		 * gives password_overlimit, and an 8-char input returns null.
		 */
		protected String doInBackground(String... names) {
			String warn=null;
			if(names[0].length() < 4)
				warn = context.getString(R.string.invalid_password);
			else if(names[0].length()>PASSWORD_LIMIT)
				warn = context.getString(R.string.password_overlimit);
			return warn;
		}


		
		/**
		 * The password row is looked up on the first warning and then reused; a null result leaves
		 * it as the focus listener left it.
		 */
		protected void onPostExecute(String warn) {
			if(warn != null && warn.length() > 0){
				if(warnRow_password==null)
					warnRow_password = (TextView)inputLines.findViewById(R.id.register_warn_text_password);
				warnRow_password.setVisibility(View.VISIBLE);
				warnRow_password.setText(warn);
			}			
	   }

	}
}

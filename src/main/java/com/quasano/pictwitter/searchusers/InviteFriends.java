/*
 * Form that collects a mailbox user name, its password and a mail domain choice, then opens
 * InviteFriendsResults with all three as extras. The spinner sets EmailOption to its position plus
 * one. The OK handler hides the keyboard and checks both text fields before launching, toasting
 * about the first one that is missing.
 */
package com.quasano.pictwitter.searchusers;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.quasano.pictwitter.R;

public class InviteFriends extends Activity{

	ProgressDialog loadingDialog;
	/**
	 * 0 until the spinner reports a selection; values 1 to 4 match the suffix cases
	 * InviteFriendsResults appends, so the adapter order here and those cases must change
	 * together.
	 */
	private int EmailOption = 0;
	private String username = null;
	private String password = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.invite_friends);

		setupSpinners();
		Button searchOKBt = (Button)findViewById(R.id.search_ok_bt);
		searchOKBt.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				
				//close input method
				InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE); 
			    inputManager.hideSoftInputFromWindow(InviteFriends.this.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS); 
			    
				username =((EditText)findViewById(R.id.mailaddress)).getText().toString();
				password =((EditText)findViewById(R.id.password)).getText().toString();
				// The user name is checked before the password, so with both empty only the
				// missing-address message shows.
				if(username == null || username.length()<=0){
					toastMsg(getString(R.string.email_invite_email_missing));
				}else if(password == null || password.length() <=0){
					toastMsg(getString(R.string.email_invite_pw_missing));	
				}else{	
					Intent intent = new Intent().setClass(InviteFriends.this,InviteFriendsResults.class);
					intent.putExtra("emailOption", EmailOption);
					intent.putExtra("username", username);
					intent.putExtra("password", password);
					startActivity(intent);
				}
			}
		});
		
	}


	private void setupSpinners() {
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		adapter.add("@126.com");
		adapter.add("@hotmail.com");
		adapter.add("@yahoo.cn");
		adapter.add("@yahoo.com");

		Spinner s = (Spinner) findViewById(R.id.mailbox);
		s.setAdapter(adapter);
		s.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View v,
					int position, long id) {
				// Positions start at 0, so the first suffix becomes option 1; picking the third
				// entry, for example, yields 3.
				EmailOption = position+1;
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		// Selecting the first entry up front makes the spinner report a selection, so EmailOption
		// normally becomes 1 without any user action.
		s.setSelection(0);
	}

	private void toastMsg(String msg) {
		Toast toast = Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG);
		toast.setGravity(Gravity.TOP, 0, 80);
		toast.show();
	}


}

/*
 * Shows three privacy choices (who may comment, who may share and who may message), each as a
 * spinner offering anyone, my following and no one. A spinner's position is the stored setting
 * itself: position 0, 1 or 2 is compared with the User value and sent as that same number. Changes
 * go through AsyncProfile as a single editprofile field, and a successful reply refreshes the
 * shared User. Every outcome is reported by toast.
 */
package com.quasano.pictwitter.settings;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.Toast;

import com.quasano.pictwitter.R;
import com.quasano.pictwitter.beans.User;
import com.quasano.pictwitter.util.ErrorHandling;
import com.quasano.pictwitter.util.HttpUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class PrivacySettings extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.usersettings_privacy);

		setupSpinners();
	}

	/**
	 * Each spinner gets its own adapter with the same three entries in the same order. That order
	 * defines the number sent for each choice, so reordering the entries changes what the server
	 * receives.
	 */
	private void setupSpinners() {

		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		adapter.add(getString(R.string.anyone));
		adapter.add(getString(R.string.my_following));
		adapter.add(getString(R.string.no_one));

		Spinner commentSpinner = (Spinner) findViewById(R.id.whocancomment);
		commentSpinner.setAdapter(adapter);
		commentSpinner
				.setOnItemSelectedListener(new OnItemSelectedListener() {
					@Override
					public void onItemSelected(AdapterView<?> arg0, View arg1,
							int position, long arg3) {
						// Selecting the value already stored sends nothing. This also covers the
						// selection callback that follows setSelection below. For example,
						// choosing no one when the stored value is 0 sends CanComment=2.
						if (position != User.getInstance(null, null)
								.getCanComment()) {
							(new PrivacySettings.AsyncProfile()).execute(
									"CanComment", String.valueOf(position));
						}
					}

					@Override
					public void onNothingSelected(AdapterView<?> arg0) {
					}
				});
		// Applied after the listener is attached, so the resulting callback sees the stored value
		// and is skipped by the check above.
		commentSpinner.setSelection(User.getInstance(null, null)
				.getCanComment());

		ArrayAdapter<String> adapter2 = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item);
		adapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		adapter2.add(getString(R.string.anyone));
		adapter2.add(getString(R.string.my_following));
		adapter2.add(getString(R.string.no_one));

		Spinner shareSpinner = (Spinner) findViewById(R.id.whocanshare);
		shareSpinner.setAdapter(adapter2);
		shareSpinner
				.setOnItemSelectedListener(new OnItemSelectedListener() {
					@Override
					public void onItemSelected(AdapterView<?> arg0, View arg1,
							int position, long arg3) {
						// Same rule for CanBeShared: a request is sent only when the position
						// differs from the stored value.
						if (position != User.getInstance(null, null)
								.getCanBeShared()) {
							(new PrivacySettings.AsyncProfile()).execute(
									"CanBeShared", String.valueOf(position));
						}
					}

					@Override
					public void onNothingSelected(AdapterView<?> arg0) {
					}
				});
		shareSpinner.setSelection(User.getInstance(null, null)
				.getCanBeShared());

		ArrayAdapter<String> adapter3 = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item);
		adapter3.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		adapter3.add(getString(R.string.anyone));
		adapter3.add(getString(R.string.my_following));
		adapter3.add(getString(R.string.no_one));
		
		Spinner messageEditSpinner = (Spinner) findViewById(R.id.who_can_meow_spin);
		messageEditSpinner.setAdapter(adapter3);
		messageEditSpinner
				.setOnItemSelectedListener(new OnItemSelectedListener() {
					@Override
					public void onItemSelected(AdapterView<?> arg0, View arg1,
							int position, long arg3) {
						// CanMessage follows the same pattern for the spinner with id
						// who_can_meow_spin.
						if (position != User.getInstance(null, null)
								.getCanMessage()) {
							(new PrivacySettings.AsyncProfile()).execute(
									"CanMessage", String.valueOf(position));
						}

					}

					@Override
					public void onNothingSelected(AdapterView<?> arg0) {
					}
				});
		messageEditSpinner.setSelection(User.getInstance(null, null)
				.getCanMessage());
	}

	/**
	 * Posts action=editprofile with one name and value pair. When handleJObjResponse returns an
	 * object, it is passed to User.getInstance, so later position checks compare against the
	 * server's value.
	 */
	private class AsyncProfile extends AsyncTask<String, Void, String> {
		@Override
		protected String doInBackground(String... infos) {
			String name = infos[0];
			String value = infos[1];
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(3);
			nameValuePairs.add(new BasicNameValuePair("action", "editprofile"));
			nameValuePairs.add(new BasicNameValuePair(name, value));
			return HttpUtils.requestData(HttpUtils.BasicURl,
					HttpUtils.addCommentParmeter(nameValuePairs));
		}

		protected void onPostExecute(String data) {
			JSONObject jObject = ErrorHandling.handleJObjResponse(data,
					PrivacySettings.this);
			// On failure only a toast is shown, and User keeps its previous value.
			if (jObject == null) {
				// handle error
				toastMsg(getString(R.string.setting_failed));
				return;
			} else {
				toastMsg(getString(R.string.setting_done));
				User.getInstance(jObject, null);
				return;
			}

		}

	}

	/**
	 * Long toast placed 80 pixels below the top, using the application context.
	 */
	private void toastMsg(String msg) {
		Toast toast = Toast.makeText(getApplicationContext(), msg,
				Toast.LENGTH_LONG);
		toast.setGravity(Gravity.TOP, 0, 80);
		toast.show();
	}

}

/*
 * Shows notification settings as checkboxes and keeps them in step with the shared User. The
 * comment, follow, like and upload boxes each send one editprofile field with value 1 or 0 through
 * AsyncProfile, which toasts the outcome and refreshes User from the reply. The status bar, sound
 * and vibrate boxes only set flags on the local User and send nothing to the server. Sound and
 * vibrate can be toggled only while status bar notification is on.
 */
package com.quasano.pictwitter.settings;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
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

public class NotifySettings extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.usersettings_notify);

		setup();
	}

	/**
	 * Each box gets its stored state through setChecked before its listener is attached, so
	 * filling in the form fires no requests.
	 */
	private void setup() {

		User u = User.getInstance(null, null);

		CheckBox iscommentedCheckbox = (CheckBox) findViewById(R.id.iscommented);
		CheckBox isfollowedCheckbox = (CheckBox) findViewById(R.id.isfollowed);
		CheckBox isliked = (CheckBox) findViewById(R.id.isliked);

		CheckBox uploadNotiCheck = (CheckBox) findViewById(R.id.setting_upload_notify_check);
		CheckBox statusBarNotiCheck = (CheckBox) findViewById(R.id.setting_status_bar_notify_check);
		final CheckBox notiSoundCheck = (CheckBox) findViewById(R.id.setting_status_bar_notify_sound_check);
		final CheckBox notiVibrateCheck = (CheckBox) findViewById(R.id.setting_status_bar_notify_vibrate_check);
		// Checking sends IsCommentNotify=1 and unchecking sends 0. The box is not reverted if the
		// request fails.
		iscommentedCheckbox.setChecked(u.isIsCommentNotify());
		iscommentedCheckbox
				.setOnCheckedChangeListener(new OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						if (isChecked) {
							(new NotifySettings.AsyncProfile()).execute(
									"IsCommentNotify", "1");
						} else
							(new NotifySettings.AsyncProfile()).execute(
									"IsCommentNotify", "0");
					}

				});

		isfollowedCheckbox.setChecked(u.isIsFollowNotify());
		isfollowedCheckbox
				.setOnCheckedChangeListener(new OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						if (isChecked) {
							(new NotifySettings.AsyncProfile()).execute(
									"IsFollowNotify", "1");
						} else
							(new NotifySettings.AsyncProfile()).execute(
									"IsFollowNotify", "0");
					}

				});

		isliked.setChecked(u.isIsLikeNotify());
		isliked.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (isChecked) {
					(new NotifySettings.AsyncProfile()).execute(
							"IsLikeNotify", "1");
				} else
					(new NotifySettings.AsyncProfile()).execute(
							"IsLikeNotify", "0");
			}

		});

		uploadNotiCheck.setChecked(u.isIsUploadNotify());
		uploadNotiCheck.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (isChecked) {
					(new NotifySettings.AsyncProfile()).execute(
							"IsUploadNotify", "1");
				} else
					(new NotifySettings.AsyncProfile()).execute(
							"IsUploadNotify", "0");
			}

		});

		// The two sub-options start enabled only when status bar notification is on. The listener
		// below enables or disables them on every toggle.
		statusBarNotiCheck.setChecked(u.getIsStatusBarNotify());
		notiSoundCheck.setEnabled(u.getIsStatusBarNotify());
		notiVibrateCheck.setEnabled(u.getIsStatusBarNotify());
		statusBarNotiCheck.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				// Stored only on the local User object. No request is sent for this flag or for
				// the sound and vibrate flags.
				User.getInstance(null, null).setIsStatusBarNotify(isChecked);
				notiSoundCheck.setEnabled(isChecked);
				notiVibrateCheck.setEnabled(isChecked);
			}
		});

		notiSoundCheck.setChecked(u.getIsStatusBarNotifySound());
		notiSoundCheck.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				User.getInstance(null, null).setIsStatusBarNotifySound(isChecked);
			}
		});

		notiVibrateCheck.setChecked(u.getIsStatusBarNotifyVibrate());
		notiVibrateCheck.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				User.getInstance(null, null).setIsStatusBarNotifyVibrate(isChecked);
			}
		});

	}

	/**
	 * Takes a field name and a value, for example ("IsLikeNotify", "0"), and posts
	 * action=editprofile with that one pair.
	 */
	private class AsyncProfile extends AsyncTask<String, Void, String> {

		@Override
		protected String doInBackground(String... infos) {
			String name = infos[0];
			String value = infos[1];
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(3);
			nameValuePairs.add(new BasicNameValuePair("action", "editprofile"));
			nameValuePairs.add(new BasicNameValuePair(name, value));
			String data = HttpUtils.requestData(HttpUtils.BasicURl,
					HttpUtils.addCommentParmeter(nameValuePairs));
			// String.valueOf turns a null response into the text "null", so Log.i is never passed
			// null.
			Log.i("sina config response", String.valueOf(data)); // data is null when the request fails
			return data;
		}

		protected void onPostExecute(String data) {
			JSONObject jObject = ErrorHandling.handleJObjResponse(data,
					NotifySettings.this);
			// A null object from handleJObjResponse counts as failure. Otherwise the reply is
			// passed to User.getInstance, so the stored flags follow the server.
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
	 * Long toast placed 80 pixels below the top, used for every result message on this screen.
	 */
	private void toastMsg(String msg) {
		Toast toast = Toast.makeText(getApplicationContext(), msg,
				Toast.LENGTH_LONG);
		toast.setGravity(Gravity.TOP, 0, 80);
		toast.show();
	}

}

/*
 * Lets the signed-in user edit email and display name, change the password, and replace or delete
 * the avatar, working against the shared User instance. onCreate fills the form from
 * User.getInstance, and one click listener handles the save button, the password button and the
 * avatar image. Saving and changing the password run as AsyncTasks that post to HttpUtils.BasicURl
 * and report through toasts. Replacing the avatar is a chain of activity results: gallery pick,
 * then crop, then ApplyEffects, then UploadTask, which refreshes User from the response and
 * reloads the image.
 */
package com.quasano.pictwitter.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.quasano.pictwitter.ApplyEffects;
import com.quasano.pictwitter.R;
import com.quasano.pictwitter.Register;
import com.quasano.pictwitter.beans.User;
import com.quasano.pictwitter.profile.ProfileUtils;
import com.quasano.pictwitter.util.DrawableManager;
import com.quasano.pictwitter.util.ErrorHandling;
import com.quasano.pictwitter.util.HttpUtils;
import com.quasano.pictwitter.util.ShareUtils;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class InfoSettings extends Activity {
	private ImageView avatarView;
	/**
	 * Request codes for startActivityForResult, handled in onActivityResult in the order pick,
	 * crop, effects. CHANGE_PW_ENTRY is instead a dialog id for showDialog.
	 */
	private static final int PICK_FROM_FOLDER = 0;
	private static final int CHANGE_PW_ENTRY = 1;
	private final int AVATAR_CROP_VIEW = 2;
	private final int AVATAR_APPLY_EFFECTS = 3;
	/**
	 * Shown by uploadAvatar and dismissed in UploadTask.onPostExecute. It is cancelable, so the
	 * user can hide it while the upload keeps running.
	 */
	ProgressDialog loadingDialog;

	private View.OnClickListener onClickLis = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (v.getId() == R.id.right_bt) {
				// send request
				String email = ((EditText) findViewById(R.id.email)).getText()
						.toString();
				String name = ((EditText) findViewById(R.id.name)).getText()
						.toString();

				// Returns the message of the first failing rule, or null when every check passes.
				// Only null starts the save request.
				String result = CheckUserInfoInput(email, name);
				if (result != null) {
					HttpUtils.toastMsg(result, InfoSettings.this);
				} else {
					(new InfoSettings.AsyncSaveInfo()).execute(email, name);
				}
				return;
			} else if (v.getId() == R.id.change_pw_bt) {
				showDialog(CHANGE_PW_ENTRY);
			} else if (v.getId() == R.id.setting_profile_avatar) {
				// Item index 0 opens a gallery pick. Index 1 deletes the avatar through
				// ShareUtils.HeadDelete, which is handed avatarView.
				final String[] items = new String[] {
						getString(R.string.select_from_folder),
						getString(R.string.delete_avatar) };
				new AlertDialog.Builder(InfoSettings.this)
						.setTitle(getString(R.string.avatar_pic))
						.setItems(items, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int item) {
								switch (item) {
								case 0:
									Intent intent = new Intent(
											Intent.ACTION_GET_CONTENT);
									intent.setType("image/*");
									startActivityForResult(intent,
											PICK_FROM_FOLDER);
									break;
								case 1:
									ShareUtils su = new ShareUtils(InfoSettings.this);
									su.new HeadDelete().execute(avatarView);
									break;
								}
							}
						})
						.setNegativeButton(getString(R.string.cancel),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
										dialog.dismiss();
									}
								}).show();

			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.usersettings_info);

		Button rightBt = (Button) findViewById(R.id.right_bt);
		rightBt.setOnClickListener(onClickLis);

		Button change_pw_bt = (Button) findViewById(R.id.change_pw_bt);
		change_pw_bt.setOnClickListener(onClickLis);

		// With null arguments this reads the shared user. The tasks below pass a server JSONObject
		// to the same method after a successful response.
		User u = User.getInstance(null, null);

		avatarView = (ImageView) findViewById(R.id.setting_profile_avatar);
		avatarView.setOnClickListener(onClickLis);
		DrawableManager.fetchDrawableOnThread(u.getProfileUrl(), avatarView);

		((TextView) findViewById(R.id.username)).setText(u.getLogonName());
		((EditText) findViewById(R.id.email)).setText(u.getEmail());
		((EditText) findViewById(R.id.name)).setText(u.getName());

	}

	/**
	 * The framework calls this on the first showDialog(CHANGE_PW_ENTRY) and reuses the managed
	 * dialog on later calls. Any other id yields null.
	 */
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;

		switch (id) {

		case CHANGE_PW_ENTRY:
			LayoutInflater factory = LayoutInflater.from(this);
			final View textEntryView = factory.inflate(
					R.layout.change_password_entry_dialog, null);
			dialog = new AlertDialog.Builder(InfoSettings.this)
					.setTitle(getString(R.string.change_password))
					.setView(textEntryView)
					.setPositiveButton(getString(R.string.ok),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									// Both fields are read only when OK is pressed and are passed
									// to AsyncChangePw in the order old, new. No local check is
									// made on them.
									String oldPw = ((EditText) textEntryView
											.findViewById(R.id.old_pw))
											.getText().toString();
									String pw = ((EditText) textEntryView
											.findViewById(R.id.new_pw))
											.getText().toString();
									(new InfoSettings.AsyncChangePw())
											.execute(oldPw, pw);

								}
							})
					.setNegativeButton(getString(R.string.cancel),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
								}
							}).create();

		}

		return dialog;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case PICK_FROM_FOLDER:
			// If the gallery is cancelled silently return
			if (resultCode == RESULT_OK) {
				// A null data Uri is reported as a crop failure instead of starting the crop.
				Uri selectedImageUri = data.getData();
				if (selectedImageUri != null) {
					ProfileUtils.startAvatarCropView(selectedImageUri, this,
							AVATAR_CROP_VIEW);
				} else
					HttpUtils.toastMsg(getString(R.string.avatar_crop_fail),
							this);
			}
			break;
		case AVATAR_CROP_VIEW:
			if (resultCode == RESULT_OK) {
				// Cropping succeeded, so ApplyEffects is started next with isDepictPic set to 1.
				// Its result comes back under AVATAR_APPLY_EFFECTS.
				Intent intent = new Intent().setClass(this, ApplyEffects.class);
				intent.putExtra("isDepictPic", 1);
				startActivityForResult(intent, AVATAR_APPLY_EFFECTS);
			}
			break;

		case AVATAR_APPLY_EFFECTS:
			if (resultCode == RESULT_OK) {
				// The processed image is read from the static ApplyEffects.resultImageUri, not
				// from the result Intent, so data is not used here.
				uploadAvatar(ApplyEffects.resultImageUri);
			}
			break;
		}
	}

	/**
	 * Shows the progress dialog, converts the content Uri to a filesystem path, and hands that
	 * path to UploadTask, which dismisses the dialog when it finishes.
	 */
	private void uploadAvatar(Uri uri) {
		loadingDialog = ProgressDialog.show(InfoSettings.this, "",
				getString(R.string.avatar_uploading), true);
		loadingDialog.setCancelable(true);
		String path = getRealPathFromURI(uri);
		Log.i("select pictrues ", "url:" + path);
		(new InfoSettings.UploadTask()).execute(path);
	}

	private class UploadTask extends AsyncTask<String, Void, String> {
		/**
		 * Returns null on success or a message to toast. When handleJObjResponse returns null, the
		 * server's errmsg is read from the raw body. A body that fails to parse, or any other
		 * exception, becomes connection_fail.
		 */
		protected String doInBackground(String... paths) {
			JSONObject jObject = null;
			String errorMessage = null;
			String data = HttpUtils.uploadHeadPic(paths[0], HttpUtils.BasicURl
					+ "?action=editprofile");
			try {
				jObject = ErrorHandling
						.handleJObjResponse(data, InfoSettings.this);
				if (jObject == null) {
					errorMessage = new JSONObject(data).getString("errmsg");
				} else
					User.getInstance(jObject, null);
			} catch (Exception e) {
				Log.e("JSON", "There was an error parsing the JSON", e);
				errorMessage = getString(R.string.connection_fail);
			}
			return errorMessage;
		}

		protected void onPostExecute(String result) {
			loadingDialog.dismiss();
			// On success, doInBackground has already refreshed User, so the avatar is reloaded
			// from the new profile URL.
			if (result != null) {
				Toast toast = Toast.makeText(getApplicationContext(), result,
						Toast.LENGTH_LONG);
				toast.setGravity(Gravity.TOP, 0, 80);
				toast.show();
			} else {
				// change headView
				DrawableManager.fetchDrawableOnThread(User.getInstance(null,
						null).getProfileUrl(), avatarView);
			}
		}
	}

	/**
	 * Checks run in a fixed order and the first failure wins: email format, email over 100
	 * characters, nickname over 20 characters, then nickname format. For example, a valid email
	 * with a 25-character nickname returns invalid_nickname_overlimit without reaching
	 * checkNickName. A null nickname skips both nickname checks.
	 */
	private String CheckUserInfoInput(String email, String nickname) {
		if (email == null || Register.checkEmail(email) == false) {
			return getString(R.string.invalid_email);
		}

		if (email.length() > 100) {
			return getString(R.string.invalid_email_overlimit);
		}

		if (nickname != null && nickname.length() > 20) {
			return getString(R.string.invalid_nickname_overlimit);
		}
		if (nickname != null && Register.checkNickName(nickname) == false) {
			return getString(R.string.invalid_nickname);
		}
		return null;
	}

	/**
	 * Queries the DATA column for the Uri and returns the value from the first row. When the
	 * resolver returns no cursor, the Uri's own path is returned instead.
	 */
	public String getRealPathFromURI(Uri contentUri) {
		String[] proj = { MediaStore.Images.Media.DATA };
		Cursor cursor = getContentResolver().query(contentUri, proj, null, null, null);
		if (cursor == null) return contentUri.getPath();  // a file URI, not in the media store
		int column_index = cursor
				.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
		cursor.moveToFirst();
		String ret = cursor.getString(column_index);
		cursor.close();
		return ret;
	}

	private class AsyncChangePw extends AsyncTask<String, Void, String> {
		protected String doInBackground(String... pws) {
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			nameValuePairs.add(new BasicNameValuePair("action",
					"changepassword"));
			// Only the old password goes through HttpUtils.toMd5. The new one is sent as typed,
			// together with the language from ShareUtils.getLocale.
			String Md5password = HttpUtils.toMd5(pws[0].getBytes());
			nameValuePairs
					.add(new BasicNameValuePair("OldPassword", Md5password));
			nameValuePairs.add(new BasicNameValuePair("NewPassword", pws[1]));
			nameValuePairs.add(new BasicNameValuePair("Language", ShareUtils.getLocale().getLanguage()));

			return HttpUtils.requestData(HttpUtils.BasicURl,
					HttpUtils.addCommentParmeter(nameValuePairs));
		}

		protected void onPostExecute(String data) {
			// Any non-null object from handleJObjResponse counts as success. Unlike the profile
			// save, this does not refresh User.
			JSONObject jObject = ErrorHandling.handleJObjResponse(data,
					InfoSettings.this);
			if (jObject == null) {
				toastMsg(getString(R.string.change_pw_failed));
				return;
			} else {
				toastMsg(getString(R.string.password_changed));
				return;
			}
		}

	}

	private class AsyncSaveInfo extends AsyncTask<String, Void, String> {
		protected String doInBackground(String... infos) {
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			nameValuePairs.add(new BasicNameValuePair("action", "editprofile"));
			// The name is URL-encoded before it is added, but the email is not.
			// HttpUtils.addCommentParmeter then processes the whole list before the request.
			nameValuePairs.add(new BasicNameValuePair("NewEmail", infos[0]));
			nameValuePairs.add(new BasicNameValuePair("Name", URLEncoder
					.encode(infos[1])));

			return HttpUtils.requestData(HttpUtils.BasicURl,
					HttpUtils.addCommentParmeter(nameValuePairs));
		}

		protected void onPostExecute(String data) {
			JSONObject jObject = ErrorHandling.handleJObjResponse(data,
					InfoSettings.this);
			// On failure the server's errmsg is shown. If the body cannot be parsed as JSON
			// containing errmsg, the generic info_setting_failed message is shown instead.
			if (jObject == null) {
				try {
					String r = new JSONObject(data).getString("errmsg");
					toastMsg(r);
				} catch (JSONException e) {
					e.printStackTrace();
					toastMsg(getString(R.string.info_setting_failed));
				}
			} else {
				toastMsg(getString(R.string.info_setting_saved));
				// Stores the returned profile in the shared User, then closes this screen.
				User.getInstance(jObject, null);
				InfoSettings.super.finish();
			}
		}

	}

	/**
	 * Long toast placed at the top, 80 pixels down. It uses the application context, so it stays
	 * visible after AsyncSaveInfo calls finish().
	 */
	private void toastMsg(String msg) {
		Toast toast = Toast.makeText(getApplicationContext(), msg,
				Toast.LENGTH_LONG);
		toast.setGravity(Gravity.TOP, 0, 80);
		toast.show();
	}
}

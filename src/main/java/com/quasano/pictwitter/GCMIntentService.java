/*
 * Handles Google Cloud Messaging callbacks. On registration the ID is kept in a static field and,
 * when a current User exists, sent to the server on a background task. On a message, a status bar
 * notification opening PicStream is shown, but only if notifications are enabled and the app is
 * not in the foreground. Errors and unregistration are only logged.
 */
package com.quasano.pictwitter;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;

import com.google.android.gcm.GCMBaseIntentService;
import com.quasano.pictwitter.beans.User;
import com.quasano.pictwitter.notifications.NotificationUtils;
import com.quasano.pictwitter.util.HttpUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * This class extends GCMBaseIntentService, which abstracts most of the details of listening to Google Cloud Messaging messages.
 */
public class GCMIntentService extends GCMBaseIntentService {

	/**
	 * Static and set by rememberRegId; it holds the latest ID even when no upload happened.
	 */
	public static String			GCMRegistrationId;

	// The sender id must match the sender id of the GCM account, otherwise GCM will refuse to send messages to this app.
	public static final String	GCM_SENDER_ID	= "YOUR_GCM_SENDER_ID";

	private static final String	LOG_TAG			= "GetAClue::GCMIntentService";

	/**
	 * Registers this service with the GCM sender id.
	 */
	public GCMIntentService() {
		super(GCM_SENDER_ID);
		Log.i(LOG_TAG, "GCMIntentService constructor called");
	}

	/**
	 * If GCM hits an error -- print it to the log file.
	 */
	@Override
	protected void onError(Context context, String errorId) {
		Log.i(LOG_TAG, "GCMIntentService onError called: " + errorId);
	}

	/**
	 * Called when GCM notices a message. Shows a status bar notification if enabled and the app is not in the foreground.
	 */
	@Override
	protected void onMessage(Context context, Intent intent) {

		// The "message" extra may be absent, giving null, which is logged and passed into the
		// notification unchanged.
		String message = intent.getStringExtra("message");

		Log.i(LOG_TAG, "GCMIntentService onMessage called");
		Log.i(LOG_TAG, "Message is: " + message);
		// The enable check is made here and the foreground check in statusBarNotification, each
		// with its own NotificationUtils.
		NotificationUtils notiUtil = new NotificationUtils(context);
		if (notiUtil.getIsStatusBarNotify()) {
			statusBarNotification(context, message);
		}

	}

	/**
	 * When the device connects to GCM, it's provided with a registration id for that device/application combination. The id is remembered
	 * and transmitted to the server.
	 */
	@Override
	protected void onRegistered(Context context, String registrationId) {
		Log.i(LOG_TAG, "GCMIntentService onRegistered called");
		Log.i(LOG_TAG, "Registration id is: " + registrationId);
		rememberRegId(registrationId);
	}

	/**
	 * Called when device unregisters with GCM.
	 */
	@Override
	protected void onUnregistered(Context context, String registrationId) {
		Log.i(LOG_TAG, "GCMIntentService onUnregistered called");
		Log.i(LOG_TAG, "Registration id is: " + registrationId);

	}

	/**
	 * The ID is always stored, but the upload happens only when User.getInstance(null, null)
	 * returns a user.
	 */
	public static void rememberRegId(String registrationId) {
		GCMRegistrationId = registrationId;
		User cuser = User.getInstance(null, null);
		if (cuser != null) {
			new UploadRegId().execute(registrationId);
		}

	}

	private void statusBarNotification(Context con, String message) {
		NotificationUtils notiUtil = new NotificationUtils(con);
		if (!notiUtil.appInForeground()) {
			Intent notificationIntent = new Intent(con, PicStream.class);
			// CLEAR_TOP brings an existing PicStream to the top and removes activities above it;
			// fromGCM=1 marks where it was launched from.
			notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			notificationIntent.putExtra("fromGCM", 1);
			String title = getString(R.string.gcm_noti_title);
			Notification notification = notiUtil.buildStatusNotification(NotificationUtils.GCM_NOTIFICATION_ID, title, message, notificationIntent);
			NotificationManager mNotificationManager = (NotificationManager) con.getSystemService(Context.NOTIFICATION_SERVICE);
			// Every message uses the same notification ID, so a new message replaces the previous
			// notification instead of adding another.
			mNotificationManager.notify(NotificationUtils.GCM_NOTIFICATION_ID, notification);
		}
	}

	/**
	 * Runs on a background thread and uses only the first argument as the ID; without
	 * onPostExecute the response is logged and then dropped.
	 */
	public static class UploadRegId extends AsyncTask<String, Void, String> {

		@Override
		protected String doInBackground(String... regIds) {
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			nameValuePairs.add(new BasicNameValuePair("GCMRegId", regIds[0]));
			nameValuePairs.add(new BasicNameValuePair("action", "gcmRegId"));
			String data = HttpUtils.requestData(HttpUtils.BasicURl, HttpUtils.addCommentParmeter(nameValuePairs));
			Log.i("Upload GCMRegId response:", "data = " + data);
			return data;
		}
	}

}

/*
 * Polls the server for new notification events while the app is in the foreground. It sorts the
 * events into picture rows, message rows and follower counts, merges the rows into lists held on
 * NotificationsPage and the local database, and posts status bar entries. pollNotification starts
 * AsyncGetNotification, whose onPostExecute schedules the next poll through the Handler and then
 * passes the parsed array to handleNewNotiData. The counters and the highest event ID are static,
 * so every instance shares them. The constructor loads the stored lists first, so merges can find
 * earlier rows.
 */
package com.quasano.pictwitter.notifications;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;

import com.quasano.pictwitter.PicStream;
import com.quasano.pictwitter.R;
import com.quasano.pictwitter.beans.User;
import com.quasano.pictwitter.profile.Followers;
import com.quasano.pictwitter.util.DBHelper;
import com.quasano.pictwitter.util.ErrorHandling;
import com.quasano.pictwitter.util.HttpUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class NotificationUtils {

	/**
	 * static values
	 */
	public static final int COMMENT_NOTIFICATION_ID = 1;
	public static final int FANS_NOTIFICATION_ID = 2;
	public static final int MAIL_NOTIFICATION_ID = 3;
	public static final int GCM_NOTIFICATION_ID = 4;

	/**
	 * Static running totals, incremented once per event. Nothing in this class resets them, so
	 * status texts and the badge show accumulated counts.
	 */
	public static int newPicNotiCnt = 0;
	public static int newMeowNotiCnt = 0;
	public static int newFansNotiCnt = 0;

	/**
	 * Highest event ID parsed so far, -1 before any. Each poll sends it as MaxNotiID.
	 */
	public static int maxNotificationID = -1;

	/**
	 * Holding lists for the current batch. The merge steps clear them once their rows are stored.
	 */
	public List<PicNotifyRow> NewNotifyList = null;
	public List<MessageRow> NewMessageList = null;

	private Handler handler;
	private Runnable task;
	private Context context;
	private DBHelper dbhelp = null;

	public NotificationUtils(Context con) {
		context = con;
		dbhelp = new DBHelper(con);
		if (handler == null) {
			// new Handler() binds to the constructing thread's Looper, so polls are posted back to
			// that thread. Construct this on a thread that has a Looper, such as the main thread.
			handler = new Handler();
		}

		if (task == null) {
			task = new Runnable() {
				public void run() {
					pollNotification();
				}
			};
		}
		// Stored lists are loaded only when NotificationsPage does not already hold them, so a new
		// instance keeps existing in-memory rows.
		initFromSQL();
	}

	public void pollNotification() {
		AsyncGetNotification getNoti = new AsyncGetNotification();
		getNoti.execute(new String[] {});
	}

	private void postDelayedPollNoti() {
		// Once the app is no longer in the foreground, no next poll is scheduled and the chain
		// stops until pollNotification is called again.
		if (appInForeground()) {
			long interval = 10000;
			handler.postDelayed(task, interval);
		}
	}

	/**
	 * Cancels only a pending poll. A request already running still calls postDelayedPollNoti when
	 * it finishes.
	 */
	public void removePollTask() {
		handler.removeCallbacks(task);
	}

	/**
	 * NotiType 4 only raises the follower count, and 5 becomes a MessageRow. Any other type
	 * becomes a PicNotifyRow, which sets picNoti when its getNotiType is 0 and instanceNoti
	 * otherwise. For example, types 5, 5 and 1 add two message rows and one picture row, raising
	 * the counts by 2 and 1.
	 */
	private void handleNewNotiData(JSONArray newNotiArray) {
		int count = newNotiArray.length();
		if (count == 0) {
			return;
		}
		boolean fanNoti = false;
		boolean picNoti = false;
		boolean instanceNoti = false;
		boolean meowNoti = false;

		if (NewNotifyList == null) {
			NewNotifyList = new ArrayList<PicNotifyRow>();
		}

		if (NewMessageList == null) {
			NewMessageList = new ArrayList<MessageRow>();
		}

		for (int i = 0; i < count; i++) {
			try {
				JSONObject notiObj = newNotiArray.getJSONObject(i);
				int type = notiObj.getInt("NotiType");
				PicNotifyRow picrow;
				MessageRow meowrow;
				switch (type) {
				case 4:
					fanNoti = true;
					newFansNotiCnt++;
					break;
				case 5:
					meowNoti = true;
					meowrow = new MessageRow(notiObj);
					NewMessageList.add(meowrow);
					newMeowNotiCnt++;
					break;
				default:
					picrow = new PicNotifyRow(notiObj, context);
					if (picrow.getNotiType() == 0) {
						picNoti = true;
					} else {
						instanceNoti = true;
					}
					NewNotifyList.add(picrow);
					newPicNotiCnt++;
					break;
				}
				// This runs after the switch, so an element that throws earlier does not advance
				// the maximum.
				if (notiObj.getInt("ID") > maxNotificationID) {
					maxNotificationID = notiObj.getInt("ID");
				}
			} catch (Exception e) {
				e.printStackTrace();
				// An element that throws ends the loop, but rows already collected are still
				// merged and counted below.
				break;
			}
		}

		// Merging first means the NotificationsPage lists already hold the new rows when the badge
		// or a status entry is shown.
		mergePicNoti();
		mergeMeowNoti();

		// The badge sums picture and message totals only, so follower events alone do not update
		// it.
		if (picNoti || instanceNoti || meowNoti) {
			PicStream.showNotiMarkNumber(newPicNotiCnt + newMeowNotiCnt);
		}
		if (getIsStatusBarNotify()) {
			statusBarNotification(picNoti, instanceNoti, fanNoti, meowNoti);
		}
	}

	public void initFromSQL() {
		SQLiteDatabase db = null;
		try {
			// One connection serves both selects and is closed in finally. A failing select leaves
			// its list null, and the merge methods later create it empty.
			db = dbhelp.getWritableDatabase();
			if (NotificationsPage.oldItemList == null) {
				NotificationsPage.oldItemList = DBHelper.selectNotify(db);
			}

			if (NotificationsPage.oldMessageList == null) {
				NotificationsPage.oldMessageList = DBHelper.selectMsgNotify(db);
			}
		} catch (Exception e) {
			Log.w("sql db picstream", "sql db" + e.getMessage());
		} finally {
			if (db != null) {
				db.close();
			}

		}

	}

	private void mergePicNoti() {
		if (NewNotifyList != null) {
			SQLiteDatabase db = null;
			try {
				db = dbhelp.getWritableDatabase();

				for (PicNotifyRow row : NewNotifyList) {
					// find same picID
					mergeOneRow(db, row);
				}
			} catch (Exception e) {
				Log.w("sql db picstream", "sql db" + e.getMessage());
			} finally {
				if (db != null) {
					db.close();
				}
			}
			NewNotifyList.clear();
		}
	}

	/**
	 * Rows are matched on picture ID. A match absorbs the new row, is marked unread and is
	 * rewritten with delInsert, and the new row itself is dropped. With no match, the new row is
	 * appended and inserted. For example, two events for picture 12 in one batch: the first is
	 * appended and the second merges into it.
	 */
	private void mergeOneRow(SQLiteDatabase db, PicNotifyRow row) {

		if (NotificationsPage.oldItemList != null
				&& NotificationsPage.oldItemList.size() > 0) {
			Iterator<PicNotifyRow> iterator = NotificationsPage.oldItemList.iterator();
			while (iterator.hasNext()) {
				PicNotifyRow prow = iterator.next();
				if (prow.getPicID() == row.getPicID()) {
					prow.mergeAnother(row);

					prow.setReaded(false);
					DBHelper.delInsert(db, prow);
					return;
				}
			}
		} else {
			NotificationsPage.oldItemList = new ArrayList<PicNotifyRow>();
		}
		{
			// Reached when the list was null, empty or had no matching picture ID.
			NotificationsPage.oldItemList.add(row);
			DBHelper.insert(db, row);
		}
	}

	private void mergeMeowNoti() {
		if (NewMessageList != null) {
			SQLiteDatabase db = null;
			try {
				db = dbhelp.getWritableDatabase();

				for (MessageRow row : NewMessageList) {
					// find same userID
					mergeOneRow(db, row);
				}
			} catch (Exception e) {
				Log.w("load  new message", "sql db" + e.getMessage());
			} finally {
				if (db != null) {
					db.close();
				}
			}
			NewMessageList.clear();
		}
	}

	/**
	 * Message rows are grouped by sender user ID, so each sender keeps a single row. Unlike
	 * picture rows, no read flag is changed here.
	 */
	private void mergeOneRow(SQLiteDatabase db, MessageRow row) {
		if (NotificationsPage.oldMessageList != null
				&& NotificationsPage.oldMessageList.size() > 0) {
			for (int i = 0; i < NotificationsPage.oldMessageList.size(); i++) {
				MessageRow prow = NotificationsPage.oldMessageList.get(i);
				if (prow.getUserID() == row.getUserID()) {
					prow.mergeAnother(row);
					DBHelper.delInsert(db, prow);
					return;
				}
			}
		} else {
			NotificationsPage.oldMessageList = new ArrayList<MessageRow>();
		}
		NotificationsPage.oldMessageList.add(row);
		DBHelper.insert(db, row);
	}

	private void statusBarNotification(boolean picNoti, boolean instanceNoti,
			boolean fanNoti, boolean meowNoti) {
		NotificationManager mNotificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		// All non-message, non-follower events share COMMENT_NOTIFICATION_ID. A later batch
		// therefore replaces the earlier status entry with the new total.
		if (picNoti || instanceNoti) {
			String cmsg = newPicNotiCnt
					+ context.getString(R.string.new_pic_noti_cnt);
			Intent notificationIntent = new Intent(context,
					NotificationsPage.class);
			// The picture entry sends targetTab 0 to NotificationsPage, and the message entry
			// below sends 1.
			notificationIntent.putExtra("targetTab", 0);
			notificationIntent
					.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			Notification notification = buildStatusNotification(COMMENT_NOTIFICATION_ID,
					context.getString(R.string.new_pic_noti_title), cmsg,
					notificationIntent);

			mNotificationManager.notify(COMMENT_NOTIFICATION_ID, notification);

		}
		if (fanNoti) {
			String msg = newFansNotiCnt
					+ context.getString(R.string.new_fans_noti_cnt);
			// The follower entry opens Followers with the current user's ID and the accumulated
			// newFansNotiCnt as extras.
			Intent intent = new Intent(context, Followers.class);
			intent.putExtra("action", "follow");
			intent.putExtra("userName",
					context.getString(R.string.new_fans_noti_username));
			intent.putExtra("add", "0");
			intent.putExtra("userID", User.getInstance(null, null).getUserID());
			intent.putExtra("count", newFansNotiCnt);

			Notification notification = buildStatusNotification(FANS_NOTIFICATION_ID,
					context.getString(R.string.new_fans_noti_title), msg,
					intent);

			mNotificationManager.notify(FANS_NOTIFICATION_ID, notification);
		}

		if (meowNoti) {
			String cmsg = newMeowNotiCnt
					+ context.getString(R.string.new_mail_noti_cnt);
			Intent notificationIntent = new Intent(context,
					NotificationsPage.class);
			notificationIntent.putExtra("targetTab", 1);
			notificationIntent
					.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			Notification notification = buildStatusNotification(MAIL_NOTIFICATION_ID,
					context.getString(R.string.new_mail_noti_title), cmsg,
					notificationIntent);

			mNotificationManager.notify(MAIL_NOTIFICATION_ID, notification);

		}

	}

	public Notification buildStatusNotification(int id, String titile, String msg,
			Intent intent) {
		// The given title is used for both the ticker and the content title. Sound and vibration
		// defaults are added only when their preferences are on.
		int icon = R.drawable.launcher;
		CharSequence tickerText = titile;
		long when = System.currentTimeMillis();

		Notification notification = new Notification(icon, tickerText, when);
		Context appcontext = context.getApplicationContext();
		CharSequence contentTitle = titile;
		CharSequence contentText = msg;
		// Each entry's own request code keeps its own extras; FLAG_UPDATE_CURRENT gives it the newest.
		PendingIntent contentIntent = PendingIntent.getActivity(context, id,
				intent, PendingIntent.FLAG_UPDATE_CURRENT);
		notification.setLatestEventInfo(appcontext, contentTitle, contentText,
				contentIntent);

		if (getIsStatusBarNotifySound()) {
			notification.defaults |= Notification.DEFAULT_SOUND;
		}

		if (getIsStatusBarNotifyVibrate()) {
			notification.defaults |= Notification.DEFAULT_VIBRATE;
		}
		return notification;
	}

	public boolean appInForeground() {
		// Counts the app as foreground when any running process whose name contains the package
		// name has foreground importance.
		boolean result = false;
		ActivityManager activityManager = (ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager
				.getRunningAppProcesses();
		for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
			if (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
					&& appProcess.processName
							.contains("com.quasano.pictwitter")) {
				result = true;
				break;
			}
		}
		return result;
	}

	/**
	 * All three switches read the UserInfo preferences and default to true when never stored.
	 */
	public boolean getIsStatusBarNotify() {
		return context.getSharedPreferences("UserInfo", Context.MODE_PRIVATE).getBoolean(
				"IsStatusBarNotify", true);
	}

	public boolean getIsStatusBarNotifySound() {
		return context.getSharedPreferences("UserInfo", Context.MODE_PRIVATE).getBoolean(
				"IsStatusBarNotifySound", true);
	}

	public boolean getIsStatusBarNotifyVibrate() {
		return context.getSharedPreferences("UserInfo", Context.MODE_PRIVATE).getBoolean(
				"IsStatusBarNotifyVibrate", true);
	}

	public class AsyncGetNotification extends AsyncTask<String, Void, String> {

		// doInBackground method does the actual loading - calls web service
		@Override
		protected String doInBackground(String... urls) {
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
			nameValuePairs.add(new BasicNameValuePair("action",
					"getNotificationEvent"));
			// On the first poll, maxNotificationID is still -1, so that value is sent.
			nameValuePairs.add(new BasicNameValuePair("MaxNotiID", String
					.valueOf(maxNotificationID)));
			return HttpUtils.requestData(HttpUtils.BasicURl,
					HttpUtils.addCommentParmeter(nameValuePairs));

		}

		// onPostExecute displays the results of the AsyncTask.
		@Override
		protected void onPostExecute(String result) {
			// Scheduling before parsing keeps polling alive even when the response is null or
			// fails to parse.
			postDelayedPollNoti();
			Log.i("notification data", "data:" + result);
			JSONArray newNoti = ErrorHandling.handleJArrayResponse(result,
					context);
			if (newNoti != null) {
				handleNewNotiData(newNoti);
			}
		}
	}

}

/*
 * Tests the notification side of the app: polling the server for comments, likes, follows and
 * messages, and turning them into list rows, a badge count and status-bar entries. Also covers the
 * notifications page and the one-to-one message page, push registration and delivery through
 * GCMIntentService, the update dialog, and how many rows the local database keeps. Polled rows
 * live in static lists on NotificationsPage and counters on NotificationUtils, which outlive each
 * test, so annHasAPicture clears them first. Most tests get their data by having bob act through
 * the server before PicStream opens and runs a poll.
 */
package com.quasano.pictwitter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gcm.GCMRegistrar;
import com.quasano.pictwitter.comments.CommentsPage;
import com.quasano.pictwitter.instance.InstancePage;
import com.quasano.pictwitter.notifications.MessageRow;
import com.quasano.pictwitter.notifications.NotificationUtils;
import com.quasano.pictwitter.notifications.NotificationsPage;
import com.quasano.pictwitter.notifications.PersonalMessagePage;
import com.quasano.pictwitter.notifications.PicNotifyRow;
import com.quasano.pictwitter.util.DBHelper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.Store;

public class MessagesTest extends StandInTest {
	private Store.User ann, bob;

	@Before
	public void annHasAPicture() throws Exception {
		// These counters and lists are static, so without this reset one test's poll results would
		// leak into the next.
		NotificationUtils.newPicNotiCnt = NotificationUtils.newMeowNotiCnt = NotificationUtils.newFansNotiCnt = 0;
		NotificationUtils.maxNotificationID = -1;
		NotificationsPage.oldItemList = null;
		NotificationsPage.oldMessageList = null;
		ann = user("ann@example.com", "ann", "secret");
		bob = user("bob@example.com", "bob", "secret");
		logOn(ann);
		// Picture 7 belongs to ann, which makes bob's comment and like on it notifications for
		// her. Its URL is built from the server's own address so the image can be fetched locally.
		Store.Pic pic = new Store.Pic();
		pic.id = 7;
		pic.userId = ann.id;
		pic.url = server.url().replace("api", "files/7.jpg");
		pic.created = Store.now();
		server.store.pics.put(pic.id, pic);
	}

	/**
	 * Four server requests made as bob: a comment and a like on picture 7, a follow of ann, and a
	 * message to her.
	 */
	private void bobCommentsLikesFollowsAndWrites() {
		as(bob, "action", "comments", "PicID", "7", "Add", "1", "Comments", "nice one");
		as(bob, "action", "pictures", "PicID", "7", "Add", "1");
		as(bob, "action", "follow", "TargetID", String.valueOf(ann.id), "Add", "1");
		as(bob, "action", "message", "To", String.valueOf(ann.id), "Add", "1", "Content", "hi ann");
	}

	private PicStream openStream() {
		// Opening the stream starts a poll, and idle() lets it finish.
		PicStream stream = Robolectric.buildActivity(PicStream.class).setup().get();
		idle();
		return stream;
	}

	private static NotificationManager notifications() {
		return (NotificationManager) context().getSystemService(Context.NOTIFICATION_SERVICE);
	}

	private static int tabOpenedBy(int notificationId) {
		Notification n = shadowOf(notifications()).getNotification(notificationId);
		// Reads the tab index the notification's pending intent would open. The result is -1 when
		// the intent has no "targetTab".
		return shadowOf(n.contentIntent).getSavedIntent().getIntExtra("targetTab", -1);
	}

	@Test
	public void pollingTurnsOthersDoingsIntoRowsBadgeAndStatusBar() {
		bobCommentsLikesFollowsAndWrites();
		PicStream stream = openStream();
		// The badge shows 3: the comment and like share one picture row, and the follow and the
		// message account for the rest.
		assertEquals("3", ((TextView) stream.findViewById(R.id.noti_mark)).getText().toString());
		// The comment and the like on picture 7 merge into a single row with one of each.
		assertEquals(1, NotificationsPage.oldItemList.size());
		assertEquals(1, NotificationsPage.oldItemList.get(0).getNewCommentsCnt());
		assertEquals(1, NotificationsPage.oldItemList.get(0).getNewLikesCnt());
		assertEquals("hi ann", NotificationsPage.oldMessageList.get(0).getMsg());
		for (int id = 1; id <= 3; id++)
			assertNotNull(shadowOf(notifications()).getNotification(id));
		// each entry opens its own tab
		assertEquals(0, tabOpenedBy(NotificationUtils.COMMENT_NOTIFICATION_ID));
		assertEquals(1, tabOpenedBy(NotificationUtils.MAIL_NOTIFICATION_ID));
		// the next poll asks only for what is newer
		new NotificationUtils(stream).pollNotification();
		idle();
		// A second poll leaves the counts at 1, so the same events are not counted twice.
		assertEquals(1, NotificationsPage.oldItemList.get(0).getNewCommentsCnt());
		assertEquals(1, NotificationsPage.oldMessageList.get(0).getNewCnt());
	}

	@Test
	public void notificationsPageOpensEachRowAndDeletesAThread() throws Exception {
		// Group 50 holds bob and ann, which gives the poll a group to report and the page a row
		// that opens InstancePage.
		Store.Group group = new Store.Group();
		group.id = 50;
		group.ownerId = bob.id;
		group.title = "trip";
		group.created = Store.now();
		group.members.add(bob.id);
		group.members.add(ann.id);
		server.store.groups.put(group.id, group);
		bobCommentsLikesFollowsAndWrites();
		openStream();
		NotificationsPage page = Robolectric.buildActivity(NotificationsPage.class).setup().get();
		ListView pics = page.findViewById(R.id.noti_listview);
		// The adapter holds two rows, the group row and the row for picture 7.
		assertEquals(2, pics.getAdapter().getCount());
		assertFalse(NotificationsPage.oldItemList.get(0).isReaded() || NotificationsPage.oldItemList.get(1).isReaded());
		// Menu item 1 marks every row as read.
		shadowOf(page).clickMenuItem(1);
		assertTrue(NotificationsPage.oldItemList.get(0).isReaded() && NotificationsPage.oldItemList.get(1).isReaded());
		pics.getAdapter().getView(0, null, pics).performClick();
		Intent next = shadowOf(page).getNextStartedActivity();
		assertEquals(InstancePage.class.getName(), next.getComponent().getClassName());
		assertEquals(50, next.getIntExtra("InstanceID", -1));
		pics.getAdapter().getView(1, null, pics).performClick();
		next = shadowOf(page).getNextStartedActivity();
		assertEquals(CommentsPage.class.getName(), next.getComponent().getClassName());
		assertEquals(7, next.getIntExtra("PicID", -1));

		// after a restart the rows come back from the database
		NotificationsPage.oldItemList = null;
		NotificationsPage.oldMessageList = null;
		page = Robolectric.buildActivity(NotificationsPage.class).setup().get();
		assertEquals(2, ((ListView) page.findViewById(R.id.noti_listview)).getAdapter().getCount());
		// Switching to the personal-message tab loads the message threads into a second list.
		page.findViewById(R.id.noti_tab_personalmsg).performClick();
		idle();
		ListView msgs = page.findViewById(R.id.noti_listview2);
		msgs.getChildAt(0).performClick();
		next = shadowOf(page).getNextStartedActivity();
		assertEquals(PersonalMessagePage.class.getName(), next.getComponent().getClassName());
		assertEquals(bob.id, next.getIntExtra("toID", -1));

		// A long click opens a popup whose first entry deletes the whole thread once the dialog is
		// confirmed.
		msgs.getChildAt(0).performLongClick();
		ViewGroup tracks = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
				.findViewById(R.id.tracks);
		tracks.getChildAt(0).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(page.getString(R.string.msg_all_delete_done), lastToast());
		assertEquals(0, msgs.getAdapter().getCount());
		// After the delete ann's side of the thread is empty, while bob still has his one message,
		// so deleting removes it for her alone.
		assertEquals("[]", new JSONObject(as(ann, "action", "message", "To", String.valueOf(bob.id))).get("data").toString());
		assertEquals(1, new JSONObject(as(bob, "action", "message", "To", String.valueOf(ann.id))).getJSONArray("data").length());
	}

	private PersonalMessagePage conversationWithBob() {
		Intent intent = new Intent(context(), PersonalMessagePage.class).putExtra("toID", bob.id).putExtra("userName", "bob");
		PersonalMessagePage page = Robolectric.buildActivity(PersonalMessagePage.class, intent).setup().get();
		idle();
		return page;
	}

	/**
	 * Types the text, presses send and waits for the server's answer and the toast it produces.
	 */
	private void send(PersonalMessagePage page, String text) {
		((EditText) page.findViewById(R.id.msg_input)).setText(text);
		page.findViewById(R.id.msg_ok_bt).performClick();
		idle();
	}

	/**
	 * Walks a conversation through loading, input checks, sending, a refusal after being blocked,
	 * a reload, and deleting one message.
	 */
	@Test
	public void conversationReadsSendsAndRefuses() throws Exception {
		as(bob, "action", "message", "To", String.valueOf(ann.id), "Add", "1", "Content", "hi ann");
		PersonalMessagePage page = conversationWithBob();
		ListView list = page.findViewById(R.id.msgs_list);
		assertEquals(1, list.getAdapter().getCount() - list.getHeaderViewsCount());
		// Text made only of spaces counts as empty and is never sent.
		send(page, "  ");
		assertEquals(page.getString(R.string.msg_content_missing), lastToast());
		// Builds 141 'x' characters, one over the 140 limit that the toast quotes back.
		send(page, new String(new char[141]).replace('\0', 'x'));
		assertEquals(page.getString(R.string.msg_over_limit_prefix) + 140 + page.getString(R.string.msg_over_limit_postfix), lastToast());
		send(page, "hello bob");
		assertEquals(page.getString(R.string.msg_sent), lastToast());
		assertEquals("", ((EditText) page.findViewById(R.id.msg_input)).getText().toString());
		// Bob now sees two messages in the thread, his own and ann's reply.
		assertEquals(2, new JSONObject(as(bob, "action", "message", "To", String.valueOf(ann.id))).getJSONArray("data").length());

		// Once bob blocks ann her send fails with the blocked toast, and the list stays at the two
		// messages it had.
		as(bob, "action", "blockUser", "TargetID", String.valueOf(ann.id), "Add", "1");
		send(page, "still there?");
		assertEquals(page.getString(R.string.meow_fail_be_blocked), lastToast());
		assertEquals(2, list.getAdapter().getCount() - list.getHeaderViewsCount());

		// brought to the front again, the page reloads; a message deleted here is gone for ann alone
		page.onNewIntent(page.getIntent());
		// onNewIntent makes the page reload, standing in for the page being brought back to the
		// front.
		idle();
		list.getAdapter().getView(1, null, list).findViewById(R.id.msg_delete_bt).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(page.getString(R.string.msg_deleted), lastToast());
		// Position 1 now shows "hello bob", so the deleted message was "hi ann". Bob's count
		// staying at 2 shows that the delete touched ann's copy only.
		assertEquals("hello bob", ((TextView) list.getAdapter().getView(1, null, list).findViewById(R.id.content_text)).getText().toString());
		assertEquals(2, new JSONObject(as(bob, "action", "message", "To", String.valueOf(ann.id))).getJSONArray("data").length());
	}

	@Test
	public void streamRegistersForPushAndAPushShowsTheNotificationThatOpensTheStream() throws Exception {
		openStream();
		// Opening the stream starts the push registration service. Handling its intent stores
		// ann's registration id on the server.
		handle(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
		assertEquals(GCMRegistrar.getRegistrationId(context()), server.store.gcmRegIds.get(ann.id));

		// An IMPORTANCE_CACHED process entry makes the app look as if it were in the background,
		// which is the case where a push becomes a status-bar notification.
		ActivityManager.RunningAppProcessInfo background = new ActivityManager.RunningAppProcessInfo(
				context().getPackageName(), 1, null);
		background.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
		List<ActivityManager.RunningAppProcessInfo> processes = new ArrayList<ActivityManager.RunningAppProcessInfo>();
		processes.add(background);
		shadowOf((ActivityManager) context().getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(processes);
		handle(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("message", "bob posted"));
		// The notification opens PicStream and shows the push's "message" extra as its text.
		Notification shown = shadowOf(notifications()).getNotification(NotificationUtils.GCM_NOTIFICATION_ID);
		Intent opens = shadowOf(shown.contentIntent).getSavedIntent();
		assertEquals(PicStream.class.getName(), opens.getComponent().getClassName());
		assertEquals("bob posted", shadowOf(shown).getContentText().toString());
	}

	/** GCM hands the intent to the service, which works it off on its own thread. */
	private static void handle(Intent intent) throws Exception {
		// startCommand hands the intent to the IntentService, but its work runs on the service's
		// own looper. That looper is idled next, and then the main one.
		GCMIntentService service = Robolectric.buildService(GCMIntentService.class, intent).create().startCommand(0, 1).get();
		// The looper sits in a private field of IntentService and is reached through reflection,
		// so this depends on that field's name in the Android build under test.
		Field looper = IntentService.class.getDeclaredField("mServiceLooper");
		looper.setAccessible(true);
		shadowOf((Looper) looper.get(service)).idle();
		idle();
	}

	@Test
	public void anOfferedUpdateShowsItsDialog() {
		// The server reports version 2, which the app treats as newer and offers in a dialog.
		server.store.latestVersion = 2;
		openStream();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(context().getString(R.string.update_title), shadowOf(dialog).getTitle().toString());
		assertTrue(shadowOf(dialog).getMessage().toString().contains("Version 2"));
	}

	@Test
	public void anUpdateOnAPhoneWithoutAnAppStoreLeavesTheStreamOpen() {
		server.store.latestVersion = 2;
		PicStream stream = openStream();
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true); // nothing opens market: links
		// With market links unresolvable, confirming the update must not finish the stream.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertFalse(stream.isFinishing());
	}

	/**
	 * Fills the database with ids 5 to 35, 31 rows of each kind. Picture rows come back newest
	 * first and are capped at 30: 35 down to 6, so 5 goes. Message rows are capped at 20: 35 down
	 * to 16.
	 */
	@Test
	public void keptNotificationsAreTheNewestByNumber() {
		SQLiteDatabase db = new DBHelper(context()).getWritableDatabase();
		for (int id = 5; id <= 35; id++) { // ids of one and of two digits
			PicNotifyRow row = new PicNotifyRow();
			row.setLatestNotiID(id);
			row.setPicID(id);
			DBHelper.delInsert(db, row);
			MessageRow msg = new MessageRow();
			msg.setLatestID(id);
			msg.setUserID(id);
			DBHelper.delInsert(db, msg);
		}
		List<PicNotifyRow> pics = DBHelper.selectNotify(db);
		// Ordering by number puts 35 first. Ordering as text would put "9" ahead of "35", which is
		// why the ids start with one digit.
		assertEquals(35, pics.get(0).getLatestNotiID());
		assertEquals(6, pics.get(29).getLatestNotiID());
		assertEquals(30, DBHelper.selectNotify(db).size()); // the oldest went
		assertEquals(35, DBHelper.selectMsgNotify(db).get(0).getLatestID());
		assertEquals(16, DBHelper.selectMsgNotify(db).get(19).getLatestID());
	}
}

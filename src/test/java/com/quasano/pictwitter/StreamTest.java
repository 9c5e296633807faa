/*
 * Robolectric tests of the picture stream, the world start page, comments, editing, deleting,
 * zoom, reporting, following and the home-screen widget, each against the per-test server. A test
 * builds users and pictures straight into the server's store, logs a viewer on and builds the
 * activity. It then idles the main looper and reads rows from adapters or checks the store for
 * what the app sent. Widget tests start the update service and poll until its thread has filled a
 * slot. The widget's statics are reset after every test, since they outlive any activity.
 */
package com.quasano.pictwitter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.quasano.pictwitter.beans.User;
import com.quasano.pictwitter.comments.CommentsPage;
import com.quasano.pictwitter.profile.UsersListRow;
import com.quasano.pictwitter.util.DrawableManager;
import com.quasano.pictwitter.widget.PicTwitterWidget;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.Store;

public class StreamTest extends StandInTest {

	/**
	 * Undoes both halves of logOn as well as the UserInfo preferences, so the next WorldView
	 * starts as a guest. commit writes the clear before returning.
	 */
	private void logOff() throws Exception {
		context().getSharedPreferences("UserInfo", 0).edit().clear().commit();
		DrawableManager.clearLogonedSession(context());
		setStatic(User.class, "_instance", null);
	}

	/**
	 * Idles once after building, so the first page's request has answered and the list is filled
	 * before the stream is returned.
	 */
	private PicStream stream(Store.User viewer) throws Exception {
		logOn(viewer);
		PicStream stream = Robolectric.buildActivity(PicStream.class).setup().get();
		idle();
		return stream;
	}

	/**
	 * Asks the adapter for a new view at position instead of reading the ListView's children, so
	 * it works whether or not the list has laid anything out. Clicks on this view still reach the
	 * listeners the adapter set.
	 */
	private static View row(Activity a, int listId, int position) {
		ListView list = a.findViewById(listId);
		return list.getAdapter().getView(position, null, list);
	}

	private static void click(Activity a, int id) {
		a.findViewById(id).performClick();
		idle();
	}

	@Test
	public void guestStartPageShowsTheWorldAndLogsOnToTheStream() throws Exception {
		Store.User ann = user("ann@example.com", "ann", "secret"), bob = user("bob@example.com", "bob", "secret");
		post(ann, "quiet");
		Store.Pic hot = post(bob, "hot");
		// One like makes bob's picture the hot one: it comes first in the grid, and bob heads the
		// hot users.
		hot.likes.add(ann.id);
		logOff();
		WorldView world = Robolectric.buildActivity(WorldView.class).setup().get();
		idle();
		assertEquals(View.VISIBLE, world.findViewById(R.id.start_page_pane).getVisibility());
		GridView hotPics = world.findViewById(R.id.gridview);
		assertEquals(2, hotPics.getAdapter().getCount());
		hotPics.getAdapter().getView(0, null, hotPics).performClick();
		assertEquals(hot.id, shadowOf(world).getNextStartedActivity().getIntExtra("PicID", 0));
		click(world, R.id.world_hot_user_bt);
		ListView users = world.findViewById(R.id.hot_users_listview);
		assertEquals("bob", ((UsersListRow) users.getAdapter().getItem(0)).getUserName());
		click(world, R.id.world_new_pic_bt);
		assertEquals(2, ((GridView) world.findViewById(R.id.newpic_gridview)).getAdapter().getCount());

		click(world, R.id.logon);
		Intent toLogon = shadowOf(world).getNextStartedActivityForResult().intent;
		Logon logon = Robolectric.buildActivity(Logon.class, toLogon).setup().get();
		((EditText) logon.findViewById(R.id.email)).setText("ann@example.com");
		((EditText) logon.findViewById(R.id.password)).setText("secret");
		click(logon, R.id.ok);
		// Robolectric does not hand results back by itself, so Logon's result code is passed to
		// world, which then starts PicStream and finishes.
		shadowOf(world).receiveResult(toLogon, shadowOf(logon).getResultCode(), null);
		assertEquals(PicStream.class.getName(), shadowOf(world).getNextStartedActivity().getComponent().getClassName());
		assertTrue(world.isFinishing());
	}

	@Test
	public void streamShowsOwnAndFollowedPicturesNewestFirstAndLoadsMore() throws Exception {
		Store.User ann = user("ann@example.com", "ann", "secret"), bob = user("bob@example.com", "bob", "secret");
		// ann follows bob but not cy, so cy's picture must never show in ann's stream.
		ann.following.add(bob.id);
		post(user("cy@example.com", "cy", "secret"), "not followed");
		// pic 0 is the oldest and pic 20 the newest. A page holds 20, newest first, so it runs pic
		// 20 down to pic 1, and row 20 is the load-more row; tapping it brings pic 0 as the 21st.
		for (int i = 0; i < 21; i++)
			post(i % 2 == 0 ? ann : bob, "pic " + i);
		PicStream stream = stream(ann);
		assertEquals(20, PicStream.totalRecord);
		assertEquals("pic 1", PicStream.itemList.get(19).getDescription());
		assertEquals("pic 20", ((TextView) row(stream, R.id.pic_stream_list, 0).findViewById(R.id.pic_title)).getText().toString());
		assertEquals("bob", ((TextView) row(stream, R.id.pic_stream_list, 1).findViewById(R.id.user_name)).getText().toString());
		row(stream, R.id.pic_stream_list, 20).performClick();
		idle();
		assertEquals(21, PicStream.totalRecord);
		assertEquals("pic 0", PicStream.itemList.get(20).getDescription());
	}

	@Test
	public void refreshAddsTheNewPicturesAndCountsThem() throws Exception {
		Store.User ann = user("ann@example.com", "ann", "secret");
		post(ann, "first");
		PicStream stream = stream(ann);
		post(ann, "second");
		logOn(ann);
		click(stream, R.id.refresh_bt);
		assertEquals(2, PicStream.totalRecord);
		assertEquals("second", PicStream.itemList.get(1).getDescription());
		// Row 0 is the new-pictures notice, not a picture: the count 1 followed by the
		// new_pics_noti text.
		assertEquals("1" + stream.getString(R.string.new_pics_noti),
				((TextView) row(stream, R.id.pic_stream_list, 0).findViewById(R.id.load_new_text)).getText().toString());
	}

	@Test
	public void streamShowsTheRowsKeptFromBeforeWhenTheServerIsDown() throws Exception {
		Store.User ann = user("ann@example.com", "ann", "secret");
		post(ann, "kept");
		stream(ann);
		// The second stream finds the server gone. It toasts connection_fail, yet still lists the
		// one row kept from the first load.
		server.stop();
		stream(ann);
		assertEquals(context().getString(R.string.connection_fail), lastToast());
		assertEquals(1, PicStream.totalRecord);
		assertEquals("kept", PicStream.itemList.get(0).getDescription());
	}

	@Test
	public void commentsPageShowsAddsAndRefusesEmptyComments() throws Exception {
		Store.User ann = user("ann@example.com", "ann", "secret"), bob = user("bob@example.com", "bob", "secret");
		ann.following.add(bob.id);
		Store.Pic sunset = post(bob, "sunset");
		PicStream stream = stream(ann);
		row(stream, R.id.pic_stream_list, 0).findViewById(R.id.comment_button).performClick();
		// The comment button only starts CommentsPage, so its intent is replayed by hand.
		CommentsPage page = Robolectric.buildActivity(CommentsPage.class, shadowOf(stream).getNextStartedActivity()).setup().get();
		idle();
		EditText input = page.findViewById(R.id.comment_input);
		// Whitespace alone counts as empty: the toast appears and nothing reaches the store.
		input.setText("  ");
		click(page, R.id.comment_ok_bt);
		assertEquals(page.getString(R.string.comment_content_missing), lastToast());
		assertEquals(0, sunset.comments.size());
		input.setText("nice light");
		click(page, R.id.comment_ok_bt);
		assertEquals("nice light", sunset.comments.get(0).content);

		// opened again, from the picture alone, it shows the comment under the picture
		CommentsPage again = Robolectric.buildActivity(CommentsPage.class,
				new Intent(context(), CommentsPage.class).putExtra("PicID", sunset.id)).setup().get();
		idle();
		// The picture is row 0 and the comment row 2. Row 1 is the earlier-comments row, as the
		// long-press test also assumes.
		assertEquals("sunset", ((TextView) row(again, R.id.comments_list, 0).findViewById(R.id.pic_title)).getText().toString());
		assertEquals("nice light", ((TextView) row(again, R.id.comments_list, 2).findViewById(R.id.comment_content_text)).getText().toString());
	}

	@Test
	public void ownPictureDescriptionIsEditedAndThePictureDeleted() throws Exception {
		Store.User ann = user("ann@example.com", "ann", "secret");
		Store.Pic pic = post(ann, "old words");
		PicStream stream = stream(ann);
		// Tapping the title of one's own picture opens a dialog whose view is the EditText.
		row(stream, R.id.pic_stream_list, 0).findViewById(R.id.pic_title).performClick();
		AlertDialog edit = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(edit).getView()).setText("new words");
		edit.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals("new words", pic.title);
		assertEquals("new words", PicStream.itemList.get(0).getDescription());

		// Delete asks first; only the dialog's positive button sends it.
		row(stream, R.id.pic_stream_list, 0).findViewById(R.id.delete_button).performClick();
		((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertFalse(server.store.pics.containsKey(pic.id));
		assertEquals(0, PicStream.totalRecord);
		assertEquals(stream.getString(R.string.pic_deleted), lastToast());
	}

	@Test
	public void zoomShowsTheOriginalAndATapClosesIt() throws Exception {
		Store.User ann = user("ann@example.com", "ann", "secret");
		Store.Pic pic = post(ann, "wide");
		PicStream stream = stream(ann);
		row(stream, R.id.pic_stream_list, 0).findViewById(R.id.feedUrl).performClick();
		Intent toZoom = shadowOf(stream).getNextStartedActivityForResult().intent;
		// The image row starts the zoom for a result, carrying the picture's original URL as
		// OriURL.
		assertEquals(pic.url, toZoom.getStringExtra("OriURL"));
		PicZoomView zoom = Robolectric.buildActivity(PicZoomView.class, toZoom).setup().get();
		idle();
		ImageView image = zoom.findViewById(R.id.imageview);
		assertNotNull(image.getDrawable());
		long now = SystemClock.uptimeMillis();
		// A down and an up at the same point 50 ms apart make a tap, which must finish
		// PicZoomView.
		image.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
		image.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 5, 5, 0));
		assertTrue(zoom.isFinishing());
	}

	@Test
	public void widgetFillsTheSlotsThatThereArePicturesFor() throws Exception {
		Store.User ann = user("ann@example.com", "ann", "secret"); // no avatar, as every new user
		post(ann, "first");
		post(ann, "second");
		logOn(ann);
		AppWidgetManager widgets = AppWidgetManager.getInstance(context());
		int id = shadowOf(widgets).createWidget(PicTwitterWidget.class, R.layout.widget_layout);
		// Two pictures fill two slots; the wait is on the second slot's time text.
		refreshWidget(widgets, id, R.id.widget_title_image2);
		assertNotNull(((ImageView) shadowOf(widgets).getViewFor(id).findViewById(R.id.widget_item_image1)).getDrawable());
	}

	/** The widget's statics as a new process has them: the app was killed after the last update. */
	private static void newWidgetProcess() throws Exception {
		for (String f : new String[] { "Widget", "context", "appWidgetManager", "appWidgetIds", "itemList" })
			setStatic(PicTwitterWidget.class, f, null);
		setStatic(PicTwitterWidget.class, "maxPicId", Integer.MIN_VALUE);
		setStatic(PicTwitterWidget.class, "maxTagPicId", Integer.MIN_VALUE);
		setStatic(PicTwitterWidget.class, "latestPicTime", "2010-12-01 00:00:00");
		setStatic(PicTwitterWidget.class, "userIcons", new Bitmap[4]);
		setStatic(PicTwitterWidget.class, "imageFeeds", new Bitmap[4]);
		setStatic(PicTwitterWidget.class, "lastUpdateTimeStrings", new String[4]);
		// totalRecord is reachable, so it is set directly rather than by reflection.
		PicTwitterWidget.totalRecord = 0;
	}

	@After
	public void noWidgetDataLeftForTheNextTest() throws Exception {
		// The widget's statics stay in the JVM between tests, so they are reset after every test,
		// not just the widget tests.
		newWidgetProcess();
	}

	/** Starts the widget's service and waits for its thread to fill the given slot's time. */
	private static View refreshWidget(AppWidgetManager widgets, int id, int slotTime) throws Exception {
		// The service's work runs on its own thread. The loop therefore sleeps 50 ms and idles up
		// to 100 times, about five seconds, until the slot's TextView has text.
		Robolectric.buildService(PicTwitterWidget.UpdateService.class).create().startCommand(0, 1);
		TextView slot = null;
		for (int wait = 0; wait < 100 && (slot == null || slot.getText().length() == 0); wait++) {
			Thread.sleep(50);
			idle();
			slot = shadowOf(widgets).getViewFor(id).findViewById(slotTime);
		}
		// A picture posted moments ago reads as one minute ago, built from ago_prefix, minutes and
		// ago. If the wait ran out with no view found, slot is null and this throws.
		assertEquals(context().getString(R.string.ago_prefix) + "1" + context().getString(R.string.minutes)
				+ context().getString(R.string.ago), slot.getText().toString());
		return shadowOf(widgets).getViewFor(id);
	}

	@Test
	public void widgetRefreshedInANewProcessFindsItsWidgets() throws Exception {
		post(user("ann@example.com", "ann", "secret"), "first");
		AppWidgetManager widgets = AppWidgetManager.getInstance(context());
		int id = shadowOf(widgets).createWidget(PicTwitterWidget.class, R.layout.widget_layout);
		newWidgetProcess(); // the refresh button is tapped before any onUpdate in the new process
		View widget = refreshWidget(widgets, id, R.id.widget_title_image1);
		assertNotNull(((ImageView) widget.findViewById(R.id.widget_item_image1)).getDrawable());
	}

	@Test
	public void widgetLeavesAPictureThatCannotBeFetchedEmpty() throws Exception {
		Store.User ann = user("ann@example.com", "ann", "secret");
		post(ann, "first").url = server.url().replace("api", "files/gone.jpg"); // since deleted
		AppWidgetManager widgets = AppWidgetManager.getInstance(context());
		int id = shadowOf(widgets).createWidget(PicTwitterWidget.class, R.layout.widget_layout);
		View widget = refreshWidget(widgets, id, R.id.widget_title_image1);
		assertNull(((ImageView) widget.findViewById(R.id.widget_item_image1)).getDrawable());
	}

	@Test
	public void longPressOnACommentReportsIt() throws Exception {
		Store.User ann = user("ann@example.com", "ann", "secret"), bob = user("bob@example.com", "bob", "secret");
		Store.Pic sunset = post(bob, "sunset");
		// bob adds the spam comment with a raw request, without the app; ann is then logged on as
		// the one who reports it.
		as(bob, "action", "comments", "PicID", String.valueOf(sunset.id), "Add", "1", "Comments", "buy cheap pills");
		logOn(ann);
		CommentsPage page = Robolectric.buildActivity(CommentsPage.class,
				new Intent(context(), CommentsPage.class).putExtra("PicID", sunset.id)).setup().get();
		idle();
		ListView comments = page.findViewById(R.id.comments_list);
		// The listener is called directly with a null view; position 2 is the first comment.
		comments.getOnItemLongClickListener().onItemLongClick(comments, null, 2, 0); // below the picture and "earlier"
		// Item 0 of the long-press menu opens the report dialog, which is then the latest one.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		AlertDialog report = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		((EditText) report.findViewById(R.id.fwd_desc)).setText("spam");
		report.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(page.getString(R.string.report_sent), lastToast());
		// Feedback records are JSON, and the report carries the comment's id as a string.
		assertEquals(String.valueOf(sunset.comments.get(0).id), server.store.feedback.get(0).getString("CommentID"));
	}

	@Test
	public void hotUserIsFollowedAndUnfollowedFromTheWorld() throws Exception {
		Store.User ann = user("ann@example.com", "ann", "secret"), bob = user("bob@example.com", "bob", "secret");
		// One like by ann makes bob a hot user, so he is row 0 of the hot users.
		post(bob, "liked").likes.add(ann.id);
		logOn(ann);
		WorldView world = Robolectric.buildActivity(WorldView.class).setup().get();
		idle();
		click(world, R.id.world_hot_user_bt);
		row(world, R.id.hot_users_listview, 0).findViewById(R.id.user_follow_bt).performClick();
		idle();
		assertTrue(ann.following.contains(bob.id));
		// The same button toggles, so a second tap unfollows.
		row(world, R.id.hot_users_listview, 0).findViewById(R.id.user_follow_bt).performClick();
		idle();
		assertFalse(ann.following.contains(bob.id));
	}
}

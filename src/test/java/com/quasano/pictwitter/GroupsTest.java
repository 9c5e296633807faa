/*
 * Drives the group screens end to end against the in-process server behind StandInTest: the group
 * list, the create and modify page, the user picker, the group page, its member list and the
 * list's selection mode. Each test opens activities through open(), moves between them with
 * follow() and giveBack(), and then checks both the views and the server's store. follow() only
 * works after a click has asked for an activity with startActivityForResult. giveBack() must come
 * after the started page has set its result. All tests share the three users and follow links made
 * in annBobAndCat, with ann logged on.
 */
package com.quasano.pictwitter;

import static com.quasano.pictwitter.PeopleTest.row;
import static com.quasano.pictwitter.PeopleTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.quasano.pictwitter.comments.CommentsPage;
import com.quasano.pictwitter.instance.InstanceCreatePage;
import com.quasano.pictwitter.instance.InstanceMembersPage;
import com.quasano.pictwitter.instance.InstancePage;
import com.quasano.pictwitter.instance.InstancesList;
import com.quasano.pictwitter.instance.UserAddPage;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import standin.Store;

public class GroupsTest extends StandInTest {
	private Store.User ann, bob, cat;

	/**
	 * Runs before every test and makes fresh users each time. Ann follows bob and cat follows ann,
	 * so bob is someone ann already knows when the recent-users list is checked later.
	 */
	@Before
	public void annBobAndCat() throws Exception {
		ann = user("ann@example.com", "ann", "secret");
		bob = user("bob@example.com", "bob", "secret");
		cat = user("cat@example.com", "cat", "secret");
		ann.following.add(bob.id);
		cat.following.add(ann.id);
		logOn(ann);
	}

	/**
	 * Scans every group in the store and returns the first one whose title matches, or null.
	 * Callers use the result without a null check, so a create that never reached the server fails
	 * there with a NullPointerException.
	 */
	private Store.Group group(String title) {
		for (Store.Group g : server.store.groups.values())
			if (g.title.equals(title))
				return g;
		return null;
	}

	private static <T extends Activity> T open(Class<T> c, Intent in) {
		// setup() runs the activity through create, start and resume. idle() then lets the loads
		// it started finish before the caller inspects any view.
		T a = Robolectric.buildActivity(c, in).setup().get();
		idle();
		return a;
	}

	/** Starts what the activity asked for, gives its result back, and returns the started one. */
	private static <T extends Activity> T follow(Activity from, Class<T> c) {
		// The class-name check makes a click that opened the wrong page fail here. The requested
		// intent is reused unchanged, so the new activity sees the extras the caller put on it.
		ShadowActivity.IntentForResult asked = shadowOf(from).getNextStartedActivityForResult();
		assertEquals(c.getName(), asked.intent.getComponent().getClassName());
		return open(c, asked.intent);
	}

	/** Hands the finished activity's result to the one that started it. */
	private static void giveBack(Activity from, Activity to) {
		// The started page's own intent serves as the request intent, which lets the shadow match
		// it to the pending startActivityForResult call. idle() then runs whatever reload the
		// result triggers.
		shadowOf(from).receiveResult(to.getIntent(), shadowOf(to).getResultCode(), shadowOf(to).getResultIntent());
		idle();
	}

	private static View memberRow(Activity create) {
		// Row 2 of the create list holds the member strip.
		return row((ListView) create.findViewById(R.id.instance_create_list), 2);
	}

	/**
	 * Creates a group, picks two members through the user search and checks the member order on
	 * the server. A second create then shows that the picker remembers the users picked before.
	 */
	@Test
	public void createWithPickedMembersAndRecentUsers() throws Exception {
		InstancesList list = open(InstancesList.class, new Intent().putExtra("UserID", ann.id).putExtra("UserName", "ann"));
		list.findViewById(R.id.instance_create_bt).performClick();
		InstanceCreatePage create = follow(list, InstanceCreatePage.class);
		EditText title = row((ListView) create.findViewById(R.id.instance_create_list), 0).findViewById(R.id.instance_edit);
		assertFalse(create.findViewById(R.id.instance_create_bt).isClickable()); // an empty title can't be sent
		title.setText("Trip");
		assertTrue(create.findViewById(R.id.instance_create_bt).isClickable());

		// The strip's first child is a line of member views, and its last child is the add button
		// that opens the picker.
		ViewGroup line = (ViewGroup) ((ViewGroup) memberRow(create).findViewById(R.id.instance_create_member)).getChildAt(0);
		line.getChildAt(line.getChildCount() - 1).performClick();
		UserAddPage add = follow(create, UserAddPage.class);
		((EditText) add.findViewById(R.id.search_text)).setText("ca");
		// The search "ca" matches cat alone among ann, bob and cat, which is what the count of 1
		// proves. The later search "b" leaves bob as row 0.
		ListView users = add.findViewById(R.id.user_list);
		assertEquals(1, users.getCount());
		users.performItemClick(row(users, 0), 0, 0);
		((EditText) add.findViewById(R.id.search_text)).setText("b");
		users.performItemClick(row(users, 0), 0, 0);
		add.findViewById(R.id.user_add_bt).performClick();
		giveBack(create, add);

		create.findViewById(R.id.instance_create_bt).performClick();
		idle();
		Store.Group g = group("Trip");
		// The creator comes first, then the picked users in click order: ann, cat, bob.
		assertEquals(java.util.List.of(ann.id, cat.id, bob.id), new java.util.ArrayList<Integer>(g.members));
		// Giving the result back makes the list reload, so the new group appears in row 0.
		giveBack(list, create);
		assertEquals("Trip", text(row((ListView) list.findViewById(R.id.instances_list), 0), R.id.instance_title));

		list.findViewById(R.id.instance_create_bt).performClick();
		create = follow(list, InstanceCreatePage.class);
		line = (ViewGroup) ((ViewGroup) memberRow(create).findViewById(R.id.instance_create_member)).getChildAt(0);
		line.getChildAt(line.getChildCount() - 1).performClick();
		add = follow(create, UserAddPage.class);
		ListView recent = add.findViewById(R.id.user_list);
		assertEquals(5, recent.getCount()); // chosen: header, ann; recent: header, bob, cat
	}

	/**
	 * Builds a group titled Trip with two members and three posts. The post made with -1 falls
	 * outside the group, so the group page counts only 2 pictures. Bob is added straight to the
	 * store's member set rather than through the picker.
	 */
	private Store.Group tripWithPictures() throws Exception {
		// IsModify false opens the page in create mode, without going through the list.
		InstanceCreatePage create = open(InstanceCreatePage.class, new Intent().putExtra("IsModify", false));
		((EditText) row((ListView) create.findViewById(R.id.instance_create_list), 0).findViewById(R.id.instance_edit))
				.setText("Trip");
		create.findViewById(R.id.instance_create_bt).performClick();
		idle();
		Store.Group g = group("Trip");
		g.members.add(bob.id);
		PeopleTest.post(this, bob, ann, g.id);
		PeopleTest.post(this, ann, ann, g.id);
		PeopleTest.post(this, ann, ann, -1);
		return g;
	}

	/**
	 * Checks the group page's rows in order: title, member count, picture count and picture strip.
	 * Its links lead on to comments, to the member list and to a member's profile.
	 */
	@Test
	public void pageShowsInfoMembersAndPictures() throws Exception {
		Store.Group g = tripWithPictures();
		InstancePage page = open(InstancePage.class, new Intent().putExtra("InstanceID", g.id));
		ListView rows = page.findViewById(R.id.instance_list);
		assertEquals("Trip", text(row(rows, 0), R.id.instance_title));
		assertEquals("2", text(row(rows, 1), R.id.instance_user_cnt));
		assertEquals("2", text(row(rows, 2), R.id.instance_pic_cnt));
		ViewGroup pics = row(rows, 3).findViewById(R.id.instance_pics);
		assertEquals(2, pics.getChildCount());
		pics.getChildAt(0).performClick();
		assertEquals(CommentsPage.class.getName(), shadowOf(page).getNextStartedActivity().getComponent().getClassName());

		// Row 1's "more" control starts the member list without asking for a result, so the intent
		// comes from getNextStartedActivity and is then opened by hand.
		row(rows, 1).findViewById(R.id.instance_members_more).performClick();
		Intent members = shadowOf(page).getNextStartedActivity();
		InstanceMembersPage list = open(InstanceMembersPage.class, members);
		View bobRow = row((ListView) list.findViewById(R.id.instance_member_list), 1);
		assertEquals("bob", text(bobRow, R.id.user_name));
		bobRow.findViewById(R.id.user_avatar).performClick();
		// A member's avatar starts an activity that carries that member's id as "userID".
		assertEquals(bob.id, shadowOf(list).getNextStartedActivity().getIntExtra("userID", 0));
	}

	/**
	 * The config button behaves by role. For the owner it opens the create page in modify mode.
	 * For another member it asks to leave, and after confirmation removes them and closes the
	 * page.
	 */
	@Test
	public void ownerModifiesAndDeletesMemberQuits() throws Exception {
		Store.Group g = tripWithPictures();
		InstancePage page = open(InstancePage.class, new Intent().putExtra("InstanceID", g.id));
		page.findViewById(R.id.instance_config_bt).performClick();
		InstanceCreatePage modify = follow(page, InstanceCreatePage.class);
		ListView rows = modify.findViewById(R.id.instance_create_list);
		((EditText) row(rows, 0).findViewById(R.id.instance_edit)).setText("Trip 2");
		modify.findViewById(R.id.instance_create_bt).performClick();
		idle();
		assertEquals("Trip 2", g.title);
		// Saving the new title leaves the two members as they were.
		assertEquals(2, g.members.size());

		logOn(bob);
		InstancePage bobs = open(InstancePage.class, new Intent().putExtra("InstanceID", g.id));
		bobs.findViewById(R.id.instance_config_bt).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertFalse(g.members.contains(bob.id));
		assertTrue(bobs.isFinishing());

		logOn(ann);
		page = open(InstancePage.class, new Intent().putExtra("InstanceID", g.id));
		page.findViewById(R.id.instance_config_bt).performClick();
		modify = follow(page, InstanceCreatePage.class);
		// Row 3 of the modify list holds the delete button, which asks for confirmation before the
		// group goes.
		row((ListView) modify.findViewById(R.id.instance_create_list), 3).findViewById(R.id.instance_delete_bt).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertFalse(server.store.groups.containsKey(g.id));
		// Once the deleted group's page gets the result back, it finishes itself.
		giveBack(page, modify);
		assertTrue(page.isFinishing());
	}

	/**
	 * Checks that the list survives a scroll made while it reloads after a create, and still ends
	 * with all 13 groups, the newest first.
	 */
	@Test
	public void theListScrolledWhileItReloadsAfterACreate() throws Exception {
		for (int i = 0; i < 12; i++)
			as(ann, "action", "instance", "Add", "1", "Title", "Trip " + i);
		InstancesList list = open(InstancesList.class, new Intent().putExtra("UserID", ann.id).putExtra("UserName", "ann"));
		ListView rows = list.findViewById(R.id.instances_list);
		list.findViewById(R.id.instance_create_bt).performClick();
		InstanceCreatePage create = follow(list, InstanceCreatePage.class);
		((EditText) row((ListView) create.findViewById(R.id.instance_create_list), 0).findViewById(R.id.instance_edit))
				.setText("Walk");
		create.findViewById(R.id.instance_create_bt).performClick();
		idle();
		List<Runnable> running = new ArrayList<Runnable>();
		// Async tasks started from here on are only queued in running, which holds the list's
		// reload half done.
		ShadowPausedAsyncTask.overrideExecutor(running::add);
		giveBack(list, create);
		rows.scrollListBy(300); // the user scrolls while the list reloads
		// The real executor comes back before the queued tasks run, so any task they start runs at
		// once instead of being queued again.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		running.forEach(Runnable::run);
		idle();
		assertEquals(13, rows.getCount());
		assertEquals("Walk", text(row(rows, 0), R.id.instance_title));
	}

	/**
	 * In selection mode a tapped row ends the list with RESULT_OK, and the result carries the
	 * group's id and title.
	 */
	@Test
	public void selectionFromThePostingPageGivesTheChosenGroup() throws Exception {
		Store.Group g = tripWithPictures();
		InstancesList list = open(InstancesList.class, new Intent().putExtra("UserID", ann.id).putExtra("UserName", "ann")
				.putExtra("IsSelection", true).putExtra("InstanceID", -1).putExtra("InstanceName", ""));
		ListView rows = list.findViewById(R.id.instances_list);
		rows.performItemClick(row(rows, 0), 0, 0);
		assertTrue(list.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(list).getResultCode());
		assertEquals(g.id, shadowOf(list).getResultIntent().getIntExtra("InstanceID", 0));
		assertEquals("Trip", shadowOf(list).getResultIntent().getStringExtra("InstanceName"));
	}
}

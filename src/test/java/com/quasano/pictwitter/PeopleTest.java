/*
 * Drives the people screens through Robolectric against the store kept by StandInTest: profiles
 * with their header, day grid and paging, follow, unfollow and block, follower, following and
 * liker lists, searches by name, address, network IDs and phone contacts, and inviting friends by
 * mail or other apps. Each test builds an activity from an intent or extras and calls idle() after
 * every action that loads data. It then checks the views and reads or changes the store's users,
 * pictures and mails directly. The before-method makes ann and bob and logs ann on, so every test
 * acts as ann unless it logs someone else on.
 */
package com.quasano.pictwitter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.quasano.pictwitter.comments.CommentsPage;
import com.quasano.pictwitter.profile.Followers;
import com.quasano.pictwitter.profile.LikedPicsView;
import com.quasano.pictwitter.searchusers.EmailNameSearch;
import com.quasano.pictwitter.searchusers.InviteFriendMain;
import com.quasano.pictwitter.searchusers.InviteFriends;
import com.quasano.pictwitter.searchusers.InviteFriendsResults;
import com.quasano.pictwitter.searchusers.SearchResults;
import com.quasano.pictwitter.searchusers.UserLookUpMain;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.RuntimeEnvironment;

import standin.Server;
import standin.Store;

/**
 * The assertions read server.store from the StandInTest base and change it directly to set up each
 * case.
 */
public class PeopleTest extends StandInTest {
	/**
	 * Both are made fresh before every test with the same password.
	 */
	private Store.User ann, bob;

	@Before
	public void annAndBob() throws Exception {
		ann = user("ann@example.com", "ann", "secret");
		bob = user("bob@example.com", "bob", "secret");
		// Logging ann on last makes her the acting user; a test that needs bob's side calls
		// logOn(bob) itself.
		logOn(ann);
	}

	/** A picture that u posts as the posting page uploads it; ann is logged on again after. */
	static int post(StandInTest t, Store.User u, Store.User back, int instanceId) throws Exception {
		// The picture is posted while u is logged on, and the id comes from the posted record;
		// logging back on afterwards restores the user the test acts as, which is ann in every
		// call here.
		int id = t.post(u, "a picture", instanceId).id;
		t.logOn(back);
		return id;
	}

	/** The list laid out as on a screen, and its row at pos. */
	static View row(ListView list, int pos) {
		// The list is measured and laid out at 480 by 8000 pixels so that its rows exist as child
		// views; the height is large enough that every row these tests reach is laid out.
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(8000, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 8000);
		// getChildAt counts from the first visible row, so pos is shifted by
		// getFirstVisiblePosition; with the list at its top this is 0 and the child index equals
		// pos.
		return list.getChildAt(pos - list.getFirstVisiblePosition());
	}

	static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	private Profile profile(Store.User u, boolean self) {
		// The profile page gets the user's id and name and the self flag; test
		// profileShowsHeaderAndDayGridAndLoadsMore shows that self set to true hides the buttons
		// row.
		return profile(new Intent(context(), Profile.class).putExtra("self", self).putExtra("userID", u.id)
				.putExtra("userName", u.name));
	}

	private Profile profile(Intent in) {
		// setup takes the activity through create, start and resume, and idle() runs before the
		// page is returned, so callers see the loaded lists.
		Profile page = Robolectric.buildActivity(Profile.class, in).setup().get();
		idle();
		return page;
	}

	/** The tiny pictures of the profile's day row at pos. */
	private static ViewGroup tinyLine(Activity page, int pos) {
		// Row 0 of the list is the header, so day rows start at pos 1; each day row holds a grid
		// whose first child is the line of tiny pictures.
		View day = row((ListView) page.findViewById(R.id.profile_pic_stream_list), pos);
		return (ViewGroup) ((ViewGroup) day.findViewById(R.id.profile_pic_row_grid)).getChildAt(0);
	}

	@Test
	public void profileShowsHeaderAndDayGridAndLoadsMore() throws Exception {
		// The City field and description are what the header shows in its background and
		// description views.
		bob.fields.put("City", "Paris");
		bob.description = "I take pictures";
		int first = post(this, bob, ann, -1);
		for (int i = 0; i < 25; i++)
			post(this, bob, ann, -1);
		// Backdating the first of bob's 26 pictures gives it a day of its own, apart from the 25
		// posted today.
		server.store.pics.get(first).created = "2012-03-04 10:00:00";
		ann.following.add(bob.id);

		Profile page = profile(bob, false);
		ListView list = page.findViewById(R.id.profile_pic_stream_list);
		View header = row(list, 0);
		assertEquals("Paris", text(header, R.id.profile_background));
		assertEquals("I take pictures", text(header, R.id.profile_desc));
		// The summary starts with the picture count, 26, followed by the pictures label.
		assertTrue(text(header, R.id.profile_number_summary_text).startsWith("26" + page.getString(R.string.profile_pictures)));
		assertEquals(3, list.getCount()); // header, today's 24 pictures, load more
		row(list, 2).performClick();
		idle();
		assertEquals(4, list.getCount()); // the older day's picture joins
		assertEquals(1, tinyLine(page, 2).getChildCount());

		// The older day's only picture is the backdated one, so tapping it opens the comments page
		// with that id in PicID.
		tinyLine(page, 2).getChildAt(0).findViewById(R.id.tiny_pic).performClick();
		Intent comments = shadowOf(page).getNextStartedActivity();
		assertEquals(CommentsPage.class.getName(), comments.getComponent().getClassName());
		assertEquals(first, comments.getIntExtra("PicID", 0));

		// Tapping the count summary opens the follows screen.
		header.findViewById(R.id.profile_number_summary_text).performClick();
		assertEquals(FollowsView.class.getName(), shadowOf(page).getNextStartedActivity().getComponent().getClassName());
		// The buttons row shows on another user's profile and is gone on one's own profile, opened
		// with self set to true.
		assertEquals(View.VISIBLE, page.findViewById(R.id.profile_bts_row).getVisibility());
		assertEquals(View.GONE, profile(ann, true).findViewById(R.id.profile_bts_row).getVisibility());
	}

	@Test
	public void followUnfollowBlockAndTheBlockMessage() throws Exception {
		// as a linked @name in a title opens it
		Profile page = profile(new Intent(Intent.ACTION_VIEW, Uri.parse("com.quasano.pictwitter.profile://@bob")));
		// bob has no pictures, so row 1 is the load-more row showing the no-pictures message.
		View empty = row((ListView) page.findViewById(R.id.profile_pic_stream_list), 1);
		assertEquals(page.getString(R.string.profile_no_pic_uploaded), text(empty, R.id.load_more_text));
		assertEquals(View.VISIBLE, empty.findViewById(R.id.load_more_text).getVisibility());
		// The follow button toggles: the first tap follows and relabels the button to unfollow,
		// the second tap unfollows.
		page.findViewById(R.id.profile_follow_bt).performClick();
		idle();
		assertTrue(ann.following.contains(bob.id));
		assertEquals(page.getString(R.string.unfollow), text(page.getWindow().getDecorView(), R.id.profile_follow_bt));
		page.findViewById(R.id.profile_follow_bt).performClick();
		idle();
		assertFalse(ann.following.contains(bob.id));

		// Blocking asks for confirmation; pressing the positive button adds bob to ann's blocked
		// set and disables the block button.
		page.findViewById(R.id.profile_block_bt).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(ann.blocked.contains(bob.id));
		assertFalse(page.findViewById(R.id.profile_block_bt).isEnabled());
		// Following a user ann has blocked is refused, and the last toast carries the blocked
		// message.
		page.findViewById(R.id.profile_follow_bt).performClick();
		idle();
		assertEquals(page.getString(R.string.follow_fail_blocked), lastToast());

		// From bob's side, following ann, who blocked him, fails with the other message and leaves
		// bob's following set unchanged.
		logOn(bob);
		Profile annsPage = profile(ann, false);
		annsPage.findViewById(R.id.profile_follow_bt).performClick();
		idle();
		assertEquals(annsPage.getString(R.string.follow_fail_be_blocked), lastToast());
		assertFalse(bob.following.contains(ann.id));
	}

	@Test
	public void followersFollowingsAndLikersListsFollowAndLoadMore() throws Exception {
		// Twenty-one fans follow bob, one more than the first page of the followers list holds.
		for (int i = 0; i < 21; i++)
			user("fan" + i + "@example.com", "fan" + i, "secret").following.add(bob.id);
		bob.following.add(ann.id);
		FollowsView follows = Robolectric.buildActivity(FollowsView.class,
				new Intent().putExtra("userID", bob.id)).setup().get();
		idle();
		ListView fans = follows.findViewById(R.id.followers_listview);
		assertEquals(21, fans.getCount()); // 20 and the load-more row
		// The follow button on row 0 makes ann follow fan0.
		row(fans, 0).findViewById(R.id.user_follow_bt).performClick();
		idle();
		assertTrue(ann.following.contains(server.store.userByName("fan0").id));
		// Row 20 is the load-more row; after the second page loads the count grows to 22 and row
		// 20 holds fan20, the fan that did not fit before.
		row(fans, 20).performClick();
		idle();
		assertEquals(22, fans.getCount());
		assertEquals("fan20", text(row(fans, 20), R.id.user_name));

		// Switching to the followings tab loads bob's followings, which is only ann; tapping her
		// name starts an activity that carries her id.
		follows.findViewById(R.id.followerings_bt).performClick();
		idle();
		ListView followings = follows.findViewById(R.id.followings_listview);
		assertEquals("ann", text(row(followings, 0), R.id.user_name));
		row(followings, 0).findViewById(R.id.user_name).performClick();
		assertEquals(ann.id, shadowOf(follows).getNextStartedActivity().getIntExtra("userID", 0));

		// bob likes his own picture, so he is the one liker listed.
		int pic = post(this, bob, ann, -1);
		server.store.pics.get(pic).likes.add(bob.id);
		// The likers list is the Followers screen with action set to like; the count extra, 1,
		// shows in the title before the likes label.
		Followers likers = Robolectric.buildActivity(Followers.class, new Intent().putExtra("action", "like")
				.putExtra("add", "0").putExtra("picID", pic).putExtra("count", 1)).setup().get();
		idle();
		assertEquals("1" + likers.getString(R.string.likes_cnt), text(likers.getWindow().getDecorView(), R.id.followers_list_title));
		assertEquals("bob", text(row((ListView) likers.findViewById(R.id.followers_listview), 0), R.id.user_name));
	}

	@Test
	public void followingsTabChosenWhileFollowersLoad() throws Exception {
		// bob's only following is ann, so the followings tab should list her alone.
		bob.following.add(ann.id);
		List<Runnable> running = new ArrayList<Runnable>();
		// Queuing the async tasks instead of running them keeps the followers load pending while
		// the followings tab is chosen.
		ShadowPausedAsyncTask.overrideExecutor(running::add);
		FollowsView follows = Robolectric.buildActivity(FollowsView.class,
				new Intent().putExtra("userID", bob.id)).setup().get();
		follows.findViewById(R.id.followerings_bt).performClick(); // while the followers load
		// From here tasks run at once, then the held ones run in the order they were queued; the
		// checks below expect the followings list to hold only ann after the followers result
		// arrives late.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		running.forEach(Runnable::run);
		idle();
		ListView followings = follows.findViewById(R.id.followings_listview);
		assertEquals(1, followings.getCount());
		assertEquals("ann", text(row(followings, 0), R.id.user_name));
	}

	@Test
	public void deleteOwnPictureFromTheGrid() throws Exception {
		// ann posts and stays logged on, so the first day row on her own profile holds that one
		// picture.
		int pic = post(this, ann, ann, -1);
		Profile page = profile(ann, true);
		View tiny = tinyLine(page, 1).getChildAt(0).findViewById(R.id.tiny_pic);
		// A long press opens a popup; its first item leads to a confirmation dialog, and
		// confirming removes the picture from the store and empties the day row's grid.
		tiny.performLongClick();
		ViewGroup items = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.tracks);
		items.getChildAt(0).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertFalse(server.store.pics.containsKey(pic));
		ListView list = page.findViewById(R.id.profile_pic_stream_list);
		assertEquals(0, ((ViewGroup) row(list, 1).findViewById(R.id.profile_pic_row_grid)).getChildCount());
	}

	@Test
	public void likedPictures() throws Exception {
		// Of bob's two pictures ann likes only one, so the liked pictures screen and the profile's
		// liked tab each show exactly one.
		int pic = post(this, bob, ann, -1);
		post(this, bob, ann, -1);
		server.store.pics.get(pic).likes.add(ann.id);
		LikedPicsView liked = Robolectric.buildActivity(LikedPicsView.class).setup().get();
		idle();
		assertEquals(1, ((android.widget.GridView) liked.findViewById(R.id.liked_pics_grid)).getCount());

		Profile page = profile(ann, true);
		page.findViewById(R.id.profile_liked_tab).performClick();
		idle();
		ViewGroup line = (ViewGroup) ((ViewGroup) row((ListView) page.findViewById(R.id.profile_liked_pics_listview), 1)
				.findViewById(R.id.profile_pic_row_grid)).getChildAt(0);
		assertEquals(1, line.getChildCount());
	}

	@Test
	public void findPeopleByNameContactsAndNetworksAndFollowAll() throws Exception {
		// cat's follow gives bob one follower and cat none; the search expects this order before
		// anything is typed.
		Store.User cat = user("cat@example.com", "cat", "secret");
		cat.following.add(bob.id);
		UserLookUpMain lookup = Robolectric.buildActivity(UserLookUpMain.class).setup().get();
		ListView methods = lookup.findViewById(R.id.lookup_methods_list);
		// Row 0 of the lookup methods opens the name and address search.
		methods.performItemClick(row(methods, 0), 0, 0);
		Intent next = shadowOf(lookup).getNextStartedActivity();
		assertEquals(EmailNameSearch.class.getName(), next.getComponent().getClassName());

		EmailNameSearch search = Robolectric.buildActivity(EmailNameSearch.class, next).setup().get();
		idle();
		ListView results = search.findViewById(R.id.search_results_list);
		assertEquals("bob", text(row(results, 0), R.id.user_name)); // the most followed comes first and shows
		assertEquals("cat", text(row(results, 1), R.id.user_name));
		shadowOf(search).setCurrentFocus(search.findViewById(R.id.search_input)); // where the user types
		((TextView) search.findViewById(R.id.search_input)).setText("ca");
		// Typing ca finds only cat; typing bob's full address below finds bob.
		search.findViewById(R.id.search_ok_bt).performClick();
		idle();
		assertEquals("cat", text(row(results, 0), R.id.user_name));
		((TextView) search.findViewById(R.id.search_input)).setText("bob@example.com");
		search.findViewById(R.id.search_ok_bt).performClick();
		idle();
		assertEquals("bob", text(row(results, 0), R.id.user_name));

		// bob's TSinaID 77 is in the SinaUIDs list and 78 matches no user, so only bob shows.
		bob.fields.put("TSinaID", 77);
		SearchResults.SinaUIDs = "77,78"; // as the Sina friends lookup leaves them
		SearchResults friends = Robolectric.buildActivity(SearchResults.class,
				new Intent().putExtra("type", SearchResults.SINA_SEARCH)).setup().get();
		idle();
		assertEquals("bob", text(row((ListView) friends.findViewById(R.id.followers_listview), 0), R.id.user_name));

		// contactsPhoneEmail holds a phone and an address; cat's number and bob's address each
		// match one user, so two rows show.
		cat.mobile = "5550101";
		SearchResults.contactsPhoneEmail = new String[] { "5550101", "bob@example.com" };
		SearchResults contacts = Robolectric.buildActivity(SearchResults.class,
				new Intent().putExtra("type", SearchResults.CONTACTS_SEARCH)).setup().get();
		idle();
		assertEquals(2, ((ListView) contacts.findViewById(R.id.followers_listview)).getCount());
		// The follow button follows every result at once, bob and cat.
		contacts.findViewById(R.id.follow_bt).performClick();
		idle();
		assertTrue(ann.following.contains(bob.id) && ann.following.contains(cat.id));
	}

	@Test
	public void searchResultsLoadMoreAfterLeavingTheScreen() throws Exception {
		// Twenty-one addresses joined with commas, including a trailing comma, with no phone, make
		// one more result than the first page holds.
		StringBuilder emails = new StringBuilder();
		for (int i = 0; i < 21; i++)
			emails.append(user("pal" + i + "@example.com", "pal" + i, "secret").email).append(",");
		SearchResults.contactsPhoneEmail = new String[] { null, emails.toString() };
		org.robolectric.android.controller.ActivityController<SearchResults> c = Robolectric.buildActivity(
				SearchResults.class, new Intent().putExtra("type", SearchResults.CONTACTS_SEARCH)).setup();
		idle();
		// Pausing and resuming before loading more checks that paging still works after the screen
		// leaves and returns to the foreground.
		c.pause().resume();
		ListView list = c.get().findViewById(R.id.followers_listview);
		// Row 20 is the load-more row; the second page brings the twenty-first user.
		row(list, 20).performClick();
		idle();
		assertEquals(22, list.getCount());
	}

	@Test
	public void inviteFriendsBySmsEmailAndMore() throws Exception {
		// The mailbox holds two contacts and the password that the mail login must match.
		Store.Mailbox box = new Store.Mailbox();
		box.password = "mailpw";
		box.contacts.put("dan@example.com", "Dan");
		box.contacts.put("eve@example.com", "Eve");
		server.store.mailboxes.put("ann@126.com", box);

		PicStream stream = Robolectric.buildActivity(PicStream.class).setup().get();
		// Menu item 4 of the stream starts the invite menu, whose intent builds the next screen.
		shadowOf(stream).clickMenuItem(4);
		InviteFriendMain main = Robolectric.buildActivity(InviteFriendMain.class, shadowOf(stream).getNextStartedActivity()).setup().get();
		ListView methods = main.findViewById(R.id.lookup_methods_list);
		// In the invite methods list row 0 starts an sms: intent, row 5 a chooser whose wrapped
		// intent has text naming ann, and row 1 the mail login screen.
		methods.performItemClick(row(methods, 0), 0, 0);
		assertEquals("sms:", shadowOf(main).getNextStartedActivity().getData().toString());
		methods.performItemClick(row(methods, 5), 5, 5);
		Intent more = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertTrue(more.getStringExtra(Intent.EXTRA_TEXT).contains("ann"));
		methods.performItemClick(row(methods, 1), 1, 1);
		assertEquals(InviteFriends.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

		InviteFriends login = Robolectric.buildActivity(InviteFriends.class).setup().get();
		((TextView) login.findViewById(R.id.mailaddress)).setText("ann");
		((TextView) login.findViewById(R.id.password)).setText("wrong");
		shadowOf(login).setCurrentFocus(login.findViewById(R.id.password));
		// The login screen only starts the results screen; the password is checked there, so the
		// wrong one shows as a toast once it loads.
		login.findViewById(R.id.search_ok_bt).performClick();
		Intent results = shadowOf(login).getNextStartedActivity();
		InviteFriendsResults wrong = Robolectric.buildActivity(InviteFriendsResults.class, results).setup().get();
		idle();
		assertEquals(wrong.getString(R.string.email_invite_wrong_uname_pw), lastToast());

		// The same intent with the right password loads the mailbox's contacts.
		InviteFriendsResults page = Robolectric.buildActivity(InviteFriendsResults.class,
				results.putExtra("password", "mailpw")).setup().get();
		idle();
		ListView contacts = page.findViewById(R.id.search_results_list);
		assertEquals("Eve", text(row(contacts, 1), R.id.user_name));
		// Tapping Eve's check box leaves her out, so only one mail goes out, to Dan.
		row(contacts, 1).findViewById(R.id.selected_box).performClick();
		page.findViewById(R.id.invite).performClick();
		idle();
		assertEquals(page.getString(R.string.email_invite_success), lastToast());
		assertEquals(1, server.store.mails.size());
		assertTrue(server.store.mails.get(0).startsWith("dan@example.com"));
	}

	@Test
	@SuppressWarnings("unchecked")
	public void aBrokenContactRowInvitesNobody() throws Exception {
		Store.Mailbox box = new Store.Mailbox();
		box.password = "mailpw";
		box.contacts.put("dan@example.com", "Dan");
		server.store.mailboxes.put("ann@126.com", box);
		// Reflection swaps the server's inviteFriends action for one that appends a contact row
		// holding only an address; the finally block puts the real action back for later tests.
		Field f = Server.class.getDeclaredField("ACTIONS");
		f.setAccessible(true);
		Map<String, Server.Action> actions = (Map<String, Server.Action>) f.get(null);
		Server.Action real = actions.get("inviteFriends");
		// the address book's answer, then a row with no name
		actions.put("inviteFriends", r -> ((JSONArray) real.run(r)).put(new JSONArray().put("eve@example.com")));
		try {
			InviteFriendsResults page = Robolectric.buildActivity(InviteFriendsResults.class, new Intent()
					.putExtra("emailOption", 1).putExtra("username", "ann").putExtra("password", "mailpw")).setup().get();
			idle();
			// With the nameless row present, inviting sends no mail and shows the no-contacts
			// message.
			page.findViewById(R.id.invite).performClick();
			idle();
			assertEquals(page.getString(R.string.email_invite_no_contacts), lastToast());
			assertEquals(0, server.store.mails.size());
		} finally {
			actions.put("inviteFriends", real);
		}
	}
}

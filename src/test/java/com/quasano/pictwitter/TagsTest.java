/*
 * Robolectric tests of tags: the trending list and its picture stream, a tag's own grid page with
 * header, members and the master's edit page, joining and leaving, search, and links in picture
 * titles. A picture's #words in its title give it tags, so each test makes tags by posting. Each
 * page is built and idled so its first request has answered. It is then checked through adapter
 * rows and through the server's store. The last tests pin down paging: a repeated tap, an empty
 * next page, a failed page, and the load-more row's text.
 */
package com.quasano.pictwitter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.quasano.pictwitter.picstreamMedium.MediumStreamAdapter;
import com.quasano.pictwitter.picstreamMedium.MediumStreamRow;
import com.quasano.pictwitter.search.SearchPics;
import com.quasano.pictwitter.tags.TagMasterEdit;
import com.quasano.pictwitter.tags.TagPicsGridView;
import com.quasano.pictwitter.tags.TagsList;
import com.quasano.pictwitter.tags.TagsStream;

import org.junit.Test;
import org.robolectric.Robolectric;

import standin.Store;

public class TagsTest extends StandInTest {

	private static View row(Activity a, int listId, int position) {
		ListView list = a.findViewById(listId);
		return list.getAdapter().getView(position, null, list);
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	private static int count(Activity a, int listId) {
		return ((ListView) a.findViewById(listId)).getAdapter().getCount();
	}

	private static void click(Activity a, int id) {
		a.findViewById(id).performClick();
		idle();
	}

	/**
	 * Builds, sets up and idles, so the page's first answer is in before any check.
	 */
	private static <T extends Activity> T open(Class<T> c, Intent intent) {
		T a = Robolectric.buildActivity(c, intent).setup().get();
		idle();
		return a;
	}

	private TagPicsGridView grid(String tag) {
		return open(TagPicsGridView.class, new Intent(context(), TagPicsGridView.class).putExtra("tagName", tag));
	}

	@Test
	public void trendingTagsThenTheirPicturesPageByPage() throws Exception {
		Store.User ann = user("ann@example.com", "ann", "secret");
		post(ann, "sunset #sky");
		// One #sky picture and thirty #dog ones, so #dog leads the trending list with a count of
		// 30.
		for (int i = 0; i < 30; i++)
			post(ann, "walk " + i + " #dog");
		TagsStream page = open(TagsStream.class, new Intent(context(), TagsStream.class));
		assertEquals(3, count(page, R.id.tags_stream_tags_listview));
		assertEquals("#dog", text(row(page, R.id.tags_stream_tags_listview, 0), R.id.tag_name));
		assertEquals("30" + page.getString(R.string.tag_pic_cnt_postfix),
				text(row(page, R.id.tags_stream_tags_listview, 0), R.id.tag_pic_cnt));
		assertEquals("#sky", text(row(page, R.id.tags_stream_tags_listview, 1), R.id.tag_name));

		click(page, R.id.tags_stream_pics_bt);
		// A page holds 30, so there are 30 rows, newest first, with the load-more row at 30.
		// Tapping it brings the oldest picture, sunset, to row 30, for 32 rows.
		assertEquals(31, count(page, R.id.tags_stream_listview));
		assertEquals("walk 29 #dog", text(row(page, R.id.tags_stream_listview, 0), R.id.pic_title));
		row(page, R.id.tags_stream_listview, 30).performClick();
		idle();
		assertEquals(32, count(page, R.id.tags_stream_listview));
		assertEquals("#sky ", text(row(page, R.id.tags_stream_listview, 30), R.id.tag_name));

		// With register set, the page comes after signing up; next goes on to the stream and
		// finishes this page.
		TagsStream register = open(TagsStream.class, new Intent(context(), TagsStream.class).putExtra("register", true));
		click(register, R.id.next_bt);
		assertEquals(PicStream.class.getName(), shadowOf(register).getNextStartedActivity().getComponent().getClassName());
		assertTrue(register.isFinishing());
	}

	@Test
	public void tagGridShowsHeaderPicturesMembersAndItsMasterEditsIt() throws Exception {
		Store.User ann = user("ann@example.com", "ann", "secret"), bob = user("bob@example.com", "bob", "secret");
		for (int i = 0; i < 21; i++)
			post(i == 0 ? ann : bob, "run " + i + " #dog");
		logOn(ann);
		TagPicsGridView grid = grid("dog");
		View header = row(grid, R.id.tag_pic_listview, 0);
		assertEquals("21", text(header, R.id.tag_profile_pic_num_bt));
		assertEquals("1", text(header, R.id.tag_profile_follower_num_bt));
		assertEquals("ann", text(header, R.id.master_name));
		// Row 0 is the header, rows 1 to 20 the newest 20 pictures, and row 21 load more. Loading
		// puts run 0, the oldest, at row 21, for 23 rows.
		assertEquals(22, count(grid, R.id.tag_pic_listview));
		row(grid, R.id.tag_pic_listview, 21).performClick();
		idle();
		assertEquals(23, count(grid, R.id.tag_pic_listview));
		assertEquals("run 0 #dog", text(row(grid, R.id.tag_pic_listview, 21), R.id.pic_title));

		click(grid, R.id.tag_members_bt);
		assertEquals(2, count(grid, R.id.tag_member_listview));
		assertEquals("ann", text(row(grid, R.id.tag_member_listview, 0), R.id.user_name));

		assertEquals(View.VISIBLE, grid.findViewById(R.id.edit_bt).getVisibility());
		click(grid, R.id.edit_bt);
		Intent toEdit = shadowOf(grid).getNextStartedActivityForResult().intent;
		TagMasterEdit edit = open(TagMasterEdit.class, toEdit);
		((EditText) edit.findViewById(R.id.tag_desc_input)).setText("Dogs & walks");
		click(edit, R.id.save_bt);
		assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
		// The edit page's result is handed back by hand; the grid then shows the new text in its
		// static tagDescView.
		shadowOf(grid).receiveResult(toEdit, Activity.RESULT_OK, shadowOf(edit).getResultIntent());
		assertEquals("Dogs & walks", server.store.tags.get("dog").description);
		assertEquals("Dogs & walks", TagPicsGridView.tagDescView.getText().toString());

		// For bob, who is not master, the edit button is gone; an unknown tag toasts
		// tag_search_no_result.
		logOn(bob);
		assertEquals(View.GONE, grid("dog").findViewById(R.id.edit_bt).getVisibility());
		grid("cat");
		assertEquals(grid.getString(R.string.tag_search_no_result), lastToast());
	}

	@Test
	public void tagIsJoinedAndLeftAndListedAmongMyTags() throws Exception {
		Store.User ann = user("ann@example.com", "ann", "secret"), bob = user("bob@example.com", "bob", "secret");
		post(ann, "#dog");
		post(ann, "#cat");
		logOn(bob);
		TagsStream page = open(TagsStream.class, new Intent(context(), TagsStream.class));
		row(page, R.id.tags_stream_tags_listview, 1).findViewById(R.id.tag_follow_bt).performClick();
		idle();
		assertTrue(server.store.tags.get("dog").members.contains(bob.id));

		TagsList mine = open(TagsList.class, new Intent(context(), TagsList.class));
		assertEquals(2, count(mine, R.id.tags_list));
		assertEquals("#dog", text(row(mine, R.id.tags_list, 0), R.id.tag_name));
		// On the my-tags list the same follow button leaves the tag.
		row(mine, R.id.tags_list, 0).findViewById(R.id.tag_follow_bt).performClick();
		idle();
		assertFalse(server.store.tags.get("dog").members.contains(bob.id));

		// from the tag's own page too
		TagPicsGridView grid = grid("cat");
		// On the grid page the follow button is in the header, row 0.
		row(grid, R.id.tag_pic_listview, 0).findViewById(R.id.follow_bt).performClick();
		idle();
		assertTrue(server.store.tags.get("cat").members.contains(bob.id));
	}

	@Test
	public void searchFindsTagsByAWordOrSaysNone() throws Exception {
		Store.User ann = user("ann@example.com", "ann", "secret");
		post(ann, "#dogs #hotdog #cat");
		SearchPics search = open(SearchPics.class, new Intent(context(), SearchPics.class));
		EditText input = search.findViewById(R.id.pic_search_input);
		shadowOf(search).setCurrentFocus(input); // what the window reports; Robolectric keeps it apart
		// Upper case and a trailing space still match. The word also matches inside a tag, as
		// #hotdog shows.
		input.setText("DOG ");
		click(search, R.id.pic_search_bt);
		assertEquals(3, count(search, R.id.tags_list));
		assertEquals("#dogs", text(row(search, R.id.tags_list, 0), R.id.tag_name));
		assertEquals("#hotdog", text(row(search, R.id.tags_list, 1), R.id.tag_name));
		input.setText("zebra");
		click(search, R.id.pic_search_bt);
		// No match toasts and also empties the list left from the previous search.
		assertEquals(search.getString(R.string.pic_search_no_result), lastToast());
		assertEquals(0, count(search, R.id.tags_list));
	}

	@Test
	public void tagAndNameInATitleOpenTheTagAndTheProfile() throws Exception {
		Store.User ann = user("ann@example.com", "ann", "secret");
		user("bob@example.com", "bob", "secret");
		post(ann, "walk with @bob #dog");
		logOn(ann);
		PicStream stream = open(PicStream.class, new Intent(context(), PicStream.class));
		TextView title = row(stream, R.id.pic_stream_list, 0).findViewById(R.id.pic_title);
		Spanned text = (Spanned) title.getText();
		// The # and @ words of the title are URLSpans. The tag span is looked for from the # to
		// the end, and the name span at the @ itself.
		URLSpan tag = text.getSpans(text.toString().indexOf('#'), title.length(), URLSpan.class)[0];
		URLSpan name = text.getSpans(text.toString().indexOf('@'), text.toString().indexOf('@') + 1, URLSpan.class)[0];

		tag.onClick(title);
		Intent toTag = shadowOf(stream).getNextStartedActivity();
		// The link's intent is resolved through the package manager to find which activity it
		// reaches.
		assertEquals(TagPicsGridView.class.getName(),
				context().getPackageManager().resolveActivity(toTag, 0).activityInfo.name);
		TagPicsGridView grid = open(TagPicsGridView.class, toTag);
		assertEquals("#dog", text(grid.findViewById(android.R.id.content), R.id.tag_title));
		assertEquals("1", text(row(grid, R.id.tag_pic_listview, 0), R.id.tag_profile_pic_num_bt));

		name.onClick(title);
		Intent toProfile = shadowOf(stream).getNextStartedActivity();
		assertEquals(Profile.class.getName(),
				context().getPackageManager().resolveActivity(toProfile, 0).activityInfo.name);
		Profile profile = open(Profile.class, toProfile);
		assertEquals("bob", text(profile.findViewById(android.R.id.content), R.id.profile_title));
	}

	@Test
	public void aRowReboundToATagIMasterSendsNoFollow() throws Exception {
		Store.User ann = user("ann@example.com", "ann", "secret"), bob = user("bob@example.com", "bob", "secret");
		post(ann, "#dog");
		post(ann, "#dog again");
		post(bob, "#cat");
		TagsStream page = open(TagsStream.class, new Intent(context(), TagsStream.class));
		ListView list = page.findViewById(R.id.tags_stream_tags_listview);
		View dog = list.getAdapter().getView(0, null, list);
		assertEquals("#dog", text(dog, R.id.tag_name));
		// Passing dog's row as the view to reuse makes the adapter rebind it to #cat. bob, still
		// logged on from his post, taps follow there, and #dog must not gain him.
		View cat = list.getAdapter().getView(1, dog, list);
		assertEquals("#cat", text(cat, R.id.tag_name));
		cat.findViewById(R.id.tag_follow_bt).performClick();
		idle();
		assertFalse(server.store.tags.get("dog").members.contains(bob.id));
	}

	@Test
	public void anEmptyNextPageOfMyTagsKeepsThemAndPagingGoesOn() throws Exception {
		Store.User ann = user("ann@example.com", "ann", "secret");
		StringBuilder title = new StringBuilder();
		// One picture with 30 tags gives a full page: 30 rows plus load more at row 30.
		for (int i = 0; i < 30; i++)
			title.append(" #t").append(i);
		post(ann, title.toString());
		TagsList mine = open(TagsList.class, new Intent(context(), TagsList.class));
		assertEquals(31, count(mine, R.id.tags_list));
		View more = row(mine, R.id.tags_list, 30);
		// The work runs at once, so this tap's request answers empty, since #t30 is only posted
		// after it.
		more.performClick();
		post(ann, "#t30");
		// This second tap comes before idle and must add nothing, so the count stays 31. A later
		// tap still brings #t30, for 32.
		more.performClick(); // tapped again before the answer
		idle();
		assertEquals(31, count(mine, R.id.tags_list));
		row(mine, R.id.tags_list, 30).performClick();
		idle();
		assertEquals(32, count(mine, R.id.tags_list));
	}

	@Test
	public void aFailedNextPageOfATagStopsItsSpinner() throws Exception {
		Store.User ann = user("ann@example.com", "ann", "secret");
		for (int i = 0; i < 20; i++)
			post(ann, "run " + i + " #dog");
		TagPicsGridView grid = grid("dog");
		// 20 pictures fill a page: the header, 20 rows and load more make 22.
		assertEquals(22, count(grid, R.id.tag_pic_listview));
		View more = row(grid, R.id.tag_pic_listview, 21);
		server.stop();
		// With the server stopped this tap fails: the toast shows connection_fail, and the row's
		// spinner is set INVISIBLE again.
		more.performClick();
		idle();
		assertEquals(grid.getString(R.string.connection_fail), lastToast());
		assertEquals(View.INVISIBLE, more.findViewById(R.id.loading_more_spin).getVisibility());
	}

	@Test
	public void theLoadMoreRowSaysSoAgainAfterTheEmptyMessage() throws Exception {
		TagsStream page = open(TagsStream.class, new Intent(context(), TagsStream.class));
		click(page, R.id.tags_stream_pics_bt);
		ListView list = page.findViewById(R.id.tags_stream_listview);
		MediumStreamAdapter adapter = (MediumStreamAdapter) list.getAdapter();
		View more = adapter.getView(0, null, list);
		// With no pictures the only row is the load-more row, showing profile_no_pic_uploaded.
		assertEquals(page.getString(R.string.profile_no_pic_uploaded), text(more, R.id.load_more_text));
		adapter.insert(new MediumStreamRow(), 0);
		adapter.setIsThereMore(true);
		// After a row is inserted and more is flagged, rebinding that same view at position 1 must
		// show load_more again, not the empty message.
		assertEquals(page.getString(R.string.load_more), text(adapter.getView(1, more, list), R.id.load_more_text));
	}
}

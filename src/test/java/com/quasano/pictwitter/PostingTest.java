/*
 * Tests the picture posting page end to end: the title length limit, upload and the stream's head,
 * clickable recent tags and names, places from the location, groups, source notes and private
 * visibility, shared mail addresses, guest users, and synced posts that the server refuses or
 * never answers. Every test gets a page through page(), which writes a blank 60 by 40 JPEG and
 * points ApplyEffects.resultImageUri at it, then posts with post(), which focuses the title and
 * taps next. Results are read from the store's pictures, places and mails and from the last toast.
 */
package com.quasano.pictwitter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.text.Spanned;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.quasano.pictwitter.beans.User;
import com.quasano.pictwitter.instance.InstancesList;
import com.quasano.pictwitter.location.PlaceSelectionPage;
import com.quasano.pictwitter.util.ClickSpan;
import com.quasano.pictwitter.util.HttpUtils;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import standin.Store;

public class PostingTest extends StandInTest {

	/** The posting page for a finished picture, as ApplyEffects leaves it, with ann logged on. */
	private PicPostingPage page(Intent intent) throws Exception {
		// A real JPEG file is written so the upload has bytes; the first test compares them with
		// what the server keeps.
		File f = File.createTempFile("pic", ".jpg");
		ImageIO.write(new BufferedImage(60, 40, BufferedImage.TYPE_INT_RGB), "jpg", f);
		ApplyEffects.resultImageUri = Uri.fromFile(f);
		// ann is made and logged on only when the store has no users, so a second call within a
		// test keeps the same user.
		if (server.store.users.isEmpty())
			logOn(user("ann@example.com", "ann", "secret"));
		return Robolectric.buildActivity(PicPostingPage.class, intent).setup().get();
	}

	private static void type(PicPostingPage p, int id, String text) {
		((EditText) p.findViewById(id)).setText(text);
	}

	private static void post(PicPostingPage p) {
		shadowOf(p).setCurrentFocus(p.findViewById(R.id.pic_title_input)); // Robolectric keeps its own focus
		p.findViewById(R.id.nextBt).performClick();
		idle();
	}

	/**
	 * Returns the last picture in the store's iteration order, which these tests take as the
	 * newest post.
	 */
	private Store.Pic last() {
		Store.Pic last = null;
		for (Store.Pic p : server.store.pics.values())
			last = p;
		return last;
	}

	@Test
	public void postWithTitleUploadsThePictureAndHeadsTheStream() throws Exception {
		logOn(user("ann@example.com", "ann", "secret"));
		Robolectric.buildActivity(PicStream.class).setup();
		idle();
		PicPostingPage p = page(new Intent().putExtra("effecttype", 3));
		// 141 characters is one over the 140 limit, and the counter shows typed over limit.
		type(p, R.id.pic_title_input, "x".repeat(141));
		assertEquals("141/140", ((TextView) p.findViewById(R.id.pic_title_charcnt)).getText().toString());
		// A title over the limit is refused with a toast built around 140, and nothing is
		// uploaded.
		post(p);
		assertEquals(context().getString(R.string.title_over_limit_prefix) + 140 + context().getString(R.string.title_over_limit_postfix), lastToast());
		assertTrue(server.store.pics.isEmpty());
		type(p, R.id.pic_title_input, "sunset #sea");
		post(p);
		Store.Pic pic = last();
		assertEquals("sunset #sea", pic.title);
		// effecttype 3 from the intent is stored with the picture.
		assertEquals(3, (int) server.store.picEffects.get(pic.id));
		byte[] sent = Files.readAllBytes(new File(ApplyEffects.resultImageUri.getPath()).toPath());
		// The bytes fetched from the picture's url must equal the file that page() wrote.
		assertArrayEquals(sent, HttpUtils.getBytesFromUrl(pic.url));
		assertEquals(context().getString(R.string.uploading_done), lastToast());
		// The new picture heads the stream's static item list, and the page finishes.
		assertEquals(pic.id, PicStream.itemList.get(0).getPicID());
		assertTrue(p.isFinishing());
	}

	/** Taps the word where the page made it clickable. */
	private static void tap(PicPostingPage p, int id, String word) {
		// Calls the onClick of the ClickSpan that covers exactly the word, with the view, as a tap
		// on that word would.
		TextView v = p.findViewById(id);
		Spanned text = (Spanned) v.getText();
		for (ClickSpan span : text.getSpans(0, text.length(), ClickSpan.class))
			if (text.subSequence(text.getSpanStart(span), text.getSpanEnd(span)).toString().equals(word))
				span.onClick(v);
	}

	@Test
	public void recentTagsAndNamesInsertThemselvesAtTheCursor() throws Exception {
		PicPostingPage p = page(new Intent());
		// Posting a title with #sea and @bob lets the next page offer them as clickable words.
		type(p, R.id.pic_title_input, "sunset #sea @bob");
		post(p);
		p = page(new Intent());
		EditText title = p.findViewById(R.id.pic_title_input);
		title.setText("at  noon");
		// The cursor sits at index 3, after the first space of two; each tapped word goes in at
		// the cursor with a space after it and the cursor moves past it, so at  noon becomes at
		// #sea @bob  noon.
		title.setSelection(3);
		tap(p, R.id.pic_tags_intro, "#sea");
		tap(p, R.id.pic_ats_intro, "@bob");
		assertEquals("at #sea @bob  noon", title.getText().toString());
	}
	/** Taps the place button and opens the page it starts. */
	private static PlaceSelectionPage places(PicPostingPage p) {
		p.findViewById(R.id.pic_where_bt).performClick();
		Intent next = shadowOf(p).getNextStartedActivity();
		PlaceSelectionPage places = Robolectric.buildActivity(PlaceSelectionPage.class, next).setup().get();
		idle();
		return places;
	}

	private PicPostingPage pageAt(double latitude, double longitude) throws Exception {
		LocationManager lm = (LocationManager) context().getSystemService(Context.LOCATION_SERVICE);
		// The GPS provider is enabled before the page opens and the fix is simulated after, so the
		// page gets its location from an update.
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		PicPostingPage p = page(new Intent());
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(latitude);
		fix.setLongitude(longitude);
		shadowOf(lm).simulateLocation(fix);
		idle();
		return p;
	}

	@Test
	public void placeTypedBecomesOneThatIsListedAndChosenNearby() throws Exception {
		// No places exist yet, so the list near this fix is empty; the typed name becomes a new
		// place at these coordinates.
		PicPostingPage p = pageAt(48.8584, 2.2945);
		PlaceSelectionPage places = places(p);
		assertEquals(0, ((ListView) places.findViewById(R.id.places_list)).getCount());
		((EditText) places.findViewById(R.id.place_input)).setText("The tower");
		places.findViewById(R.id.place_ok_bt).performClick();
		assertTrue(places.isFinishing());
		assertEquals("The tower", ((TextView) p.findViewById(R.id.pic_where_bt)).getText().toString());
		post(p);
		Store.Place tower = server.store.picPlaces.get(last().id);
		assertEquals("The tower", last().location);
		assertEquals(48.8584, tower.latitude, 1e-9);

		// The second fix is about 0.0006 degrees north and 0.0005 east of the first; the test
		// expects the saved place to be listed, and choosing it reuses it, so the store still
		// holds one place.
		p = pageAt(48.8590, 2.2950);
		ListView list = places(p).findViewById(R.id.places_list);
		assertEquals(1, list.getCount());
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		assertEquals("The tower", ((TextView) p.findViewById(R.id.pic_where_bt)).getText().toString());
		post(p);
		assertEquals(tower, server.store.picPlaces.get(last().id));
		assertEquals(1, server.store.places.size());
	}

	@Test
	public void chosenGroupGoesWithThePicture() throws Exception {
		PicPostingPage p = page(new Intent());
		// A group owned by the only user, with that user as member, is stored so the group picker
		// lists it.
		Store.Group g = new Store.Group();
		g.id = 7;
		g.title = "family";
		g.ownerId = server.store.users.keySet().iterator().next();
		g.members.add(g.ownerId);
		g.created = Store.now();
		server.store.groups.put(g.id, g);
		p.findViewById(R.id.pic_instance_select_bt).performClick();
		// The picker is started for a result with IsSelection set; its result code and intent are
		// handed back to the posting page by hand.
		Intent asked = shadowOf(p).getNextStartedActivityForResult().intent;
		assertTrue(asked.getBooleanExtra("IsSelection", false));
		InstancesList list = Robolectric.buildActivity(InstancesList.class, asked).setup().get();
		idle();
		ListView rows = list.findViewById(R.id.instances_list);
		rows.performItemClick(rows.getAdapter().getView(0, null, rows), 0, 0);
		shadowOf(p).receiveResult(asked, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
		// The chosen group's title shows as the button's hint, and its id 7 goes with the post.
		assertEquals("family", ((TextView) p.findViewById(R.id.pic_instance_select_bt)).getHint().toString());
		post(p);
		assertEquals(7, last().instanceId);
	}

	@Test
	public void sourceNoteAndPrivateVisibilityAreSent() throws Exception {
		PicPostingPage p = page(new Intent());
		type(p, R.id.pic_title_input, "cat");
		((CheckBox) p.findViewById(R.id.pic_src_bt)).setChecked(true);
		type(p, R.id.pic_src_input, "a magazine");
		((CheckBox) p.findViewById(R.id.visibility_check)).setChecked(true);
		post(p);
		// With source checked and a note, the note is added to the title in brackets, and the
		// ticked visibility box gives visibility 2.
		assertEquals("cat [ Source: a magazine ]", last().title);
		assertEquals(2, last().visibility);
		p = page(new Intent());
		type(p, R.id.pic_title_input, "dog");
		((CheckBox) p.findViewById(R.id.pic_src_bt)).setChecked(true);
		post(p);
		// Source checked with no note adds a fixed phrase instead; the unticked visibility box
		// gives 0.
		assertEquals("dog [ Not my own picture ]", last().title);
		assertEquals(0, last().visibility);
	}

	@Test
	public void sharedEmailsTypedOrPickedAreCheckedThenSent() throws Exception {
		PicPostingPage p = page(new Intent());
		((CheckBox) p.findViewById(R.id.share_email_bt)).setChecked(true);
		// One invalid address in the list stops the post before any upload.
		type(p, R.id.share_email_input, "bob@example.com; not-an-address");
		post(p);
		assertEquals(context().getString(R.string.email_address_invalid), lastToast());
		assertTrue(server.store.pics.isEmpty());
		// bob's address plus the contact picked below give two mails, the second one to cy.
		type(p, R.id.share_email_input, "bob@example.com, ");
		// Registers Contacts under the contacts authority so the picked URI resolves to cy's row.
		Robolectric.setupContentProvider(Contacts.class, "com.android.contacts");
		p.findViewById(R.id.share_email_contacts_bt).performClick();
		shadowOf(p).receiveResult(shadowOf(p).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
				new Intent().setData(Uri.parse("content://com.android.contacts/contacts/1")));
		post(p);
		assertEquals(context().getString(R.string.uploading_done) + context().getString(R.string.share_email_sent), lastToast());
		assertEquals(2, server.store.mails.size());
		assertTrue(server.store.mails.get(1).startsWith("cy@example.com: ann shares "));
	}

	/** The phone's contacts: one, cy, with one address. */
	public static class Contacts extends ContentProvider {
		public boolean onCreate() { return true; }
		public Cursor query(Uri uri, String[] columns, String where, String[] args, String order) {
			MatrixCursor c = new MatrixCursor(new String[] { "_id", "display_name", "data1" });
			c.addRow(new Object[] { 1, "Cy Young", "cy@example.com" });
			return c;
		}
		public String getType(Uri uri) { return null; }
		public Uri insert(Uri uri, ContentValues values) { return null; }
		public int delete(Uri uri, String where, String[] args) { return 0; }
		public int update(Uri uri, ContentValues values, String where, String[] args) { return 0; }
	}

	@Test
	public void guestGetsTheGuestDialogInsteadOfPosting() throws Exception {
		// With a guest user, posting shows a dialog and uploads nothing.
		User.createGuestUser();
		PicPostingPage p = Robolectric.buildActivity(PicPostingPage.class).setup().get();
		post(p);
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		assertTrue(server.store.pics.isEmpty());
	}

	@Test
	public void syncedPostWithKaixinOnClosesThePage() throws Exception {
		// type 1 in the intent with syncing turned on still uploads one picture and closes the
		// page.
		PicPostingPage p = page(new Intent().putExtra("type", 1));
		User.getInstance(null, null).setIsSyncToKaixin(true);
		post(p);
		assertEquals(1, server.store.pics.size());
		assertTrue(p.isFinishing());
	}

	@Test
	public void syncedPostThatTheServerRefusesOrNeverAnswersClosesThePage() throws Exception {
		PicPostingPage p = page(new Intent().putExtra("type", 1));
		// Changing the stored token makes the page's token stale, so the server refuses; the page
		// shows the connection failure and still closes.
		server.store.users.values().iterator().next().token = "newer"; // logged on again elsewhere
		post(p);
		assertEquals(context().getString(R.string.connection_fail), lastToast());
		assertTrue(p.isFinishing());
		p = page(new Intent().putExtra("type", 1));
		// With nothing listening on that address the upload fails, the upload failure toast shows,
		// and the page still closes.
		HttpUtils.BasicURl = "http://127.0.0.1:1/api"; // nothing answers
		post(p);
		assertEquals(context().getString(R.string.uploading_fail), lastToast());
		assertTrue(p.isFinishing());
	}
}

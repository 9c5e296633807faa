/*
 * Tests the Nearby screen: pictures and people sorted by distance from the phone's location fix,
 * with a distance bucket per row and a load-more row. It also covers the follow, message, profile
 * and picture links on each person's row, and the toggle that hides ann from others. Positions
 * reach the server in two ways: at() reports a user's spot through a getNearby request, and
 * picture() stores a picture's coordinates directly. openNearby() opens the activity and then
 * feeds the GPS fix that starts its loads. The static location and time fields on Nearby are reset
 * before each test so no earlier fix carries over.
 */
package com.quasano.pictwitter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.quasano.pictwitter.comments.CommentsPage;
import com.quasano.pictwitter.nearby.Nearby;
import com.quasano.pictwitter.nearby.NearbyUsersAdapter;
import com.quasano.pictwitter.notifications.PersonalMessagePage;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import standin.Store;

public class NearbyTest extends StandInTest {
	/** Paris; bob is about 1 km away, carl 30 km. */
	private static final double LAT = 48.8566, LNG = 2.3522;
	private Store.User ann, bob, carl;

	@Before
	public void peopleAroundParis() throws Exception {
		// These fields are static, so each test starts from zero.
		Nearby.mLatitude = Nearby.mLongitude = 0.0;
		Nearby.timeStamp = 0L;
		ann = user("ann@example.com", "ann", "secret");
		bob = user("bob@example.com", "bob", "secret");
		carl = user("carl@example.com", "carl", "secret");
		logOn(ann);
		// With both location permissions granted, the activity's location requests are allowed to
		// go ahead.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
				Manifest.permission.ACCESS_COARSE_LOCATION);
		// Reporting carl and bob through getNearby is what puts them on the server's map of
		// people.
		at(carl, LAT + 0.27, LNG);
		at(bob, LAT + 0.009, LNG);
	}

	/** The user's app asks for the people near a spot, and so tells where the user is. */
	private String at(Store.User u, double lat, double lng) {
		return as(u, "action", "getNearby", "Type", "1", "Latitude", String.valueOf(lat), "Longitude", String.valueOf(lng));
	}

	/**
	 * Stores a picture owned by owner together with its coordinates, which the server uses for
	 * distance sorting.
	 */
	private void picture(int id, Store.User owner, double lat, double lng) {
		Store.Pic p = new Store.Pic();
		p.id = id;
		p.userId = owner.id;
		p.url = server.url().replace("api", "files/" + id + ".jpg");
		p.created = Store.now();
		server.store.pics.put(id, p);
		server.store.picCoords.put(id, new double[] { lat, lng });
	}

	/** Nearby, once the phone has its fix in Paris. */
	private Nearby openNearby() {
		// The activity is built before the fix arrives. The simulated GPS location then triggers
		// its loads, which idle() lets finish.
		Nearby nearby = Robolectric.buildActivity(Nearby.class).setup().get();
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(LAT);
		fix.setLongitude(LNG);
		fix.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) context().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
		idle();
		return nearby;
	}

	/**
	 * Returns the TextView itself, unlike PeopleTest.text, which returns its content.
	 */
	private static TextView text(View row, int id) {
		return row.findViewById(id);
	}

	@Test
	public void picturesAndPeopleNearestFirstWithDistanceAndMore() {
		// Picture i lies at LAT + 0.27 − i·0.01, so picture 21 is nearest at 0.06° north, about
		// 6.7 km away at roughly 111 km per degree.
		for (int i = 1; i <= 21; i++)
			picture(i, carl, LAT + 0.27 - i * 0.01, LNG);
		Nearby nearby = openNearby();
		ListView pics = nearby.findViewById(R.id.nearby_pic_listview);
		assertEquals(21, pics.getAdapter().getCount());
		// The nearest picture, at about 6.7 km, falls in the "5~25 km" bucket.
		assertEquals("5~25 km", text(pics.getAdapter().getView(0, null, pics), R.id.distance).getText().toString());
		// Tapping the last row, position 20, asks for more, and the adapter count grows from 21 to
		// 22.
		pics.getAdapter().getView(20, null, pics).performClick();
		idle();
		assertEquals(22, pics.getAdapter().getCount());

		nearby.findViewById(R.id.nearby_users_bt).performClick();
		idle();
		ListView users = nearby.findViewById(R.id.nearby_listview);
		// Three people and the load-more row: ann at distance zero, bob at about 1 km, carl at
		// about 30 km.
		assertEquals(4, users.getAdapter().getCount());
		assertEquals("ann", text(users.getAdapter().getView(0, null, users), R.id.user_name).getText().toString());
		View bobRow = users.getAdapter().getView(1, null, users);
		assertEquals("bob", text(bobRow, R.id.user_name).getText().toString());
		assertEquals("1~5 km", text(bobRow, R.id.user_distance).getText().toString());
		assertEquals("carl", text(users.getAdapter().getView(2, null, users), R.id.user_name).getText().toString());
	}

	@Test
	public void fromANearbyUserToProfileFollowMessageAndPicture() {
		picture(1, bob, LAT + 0.009, LNG);
		Nearby nearby = openNearby();
		nearby.findViewById(R.id.nearby_users_bt).performClick();
		idle();
		ListView users = nearby.findViewById(R.id.nearby_listview);
		// Row 1 is bob, the nearest other user.
		View bobRow = users.getAdapter().getView(1, null, users);
		bobRow.findViewById(R.id.user_avatar).performClick();
		Intent next = shadowOf(nearby).getNextStartedActivity();
		assertEquals(Profile.class.getName(), next.getComponent().getClassName());
		assertEquals(bob.id, next.getIntExtra("userID", -1));

		bobRow.findViewById(R.id.user_follow_bt).performClick();
		idle();
		assertTrue(ann.following.contains(bob.id));
		// Passing bobRow back as the convert view rebinds it, so the second click reaches the
		// button in its followed state and unfollows.
		users.getAdapter().getView(1, bobRow, users).findViewById(R.id.user_follow_bt).performClick();
		idle();
		assertFalse(ann.following.contains(bob.id));

		bobRow.findViewById(R.id.user_meow_bt).performClick();
		next = shadowOf(nearby).getNextStartedActivity();
		assertEquals(PersonalMessagePage.class.getName(), next.getComponent().getClassName());
		assertEquals(bob.id, next.getIntExtra("toID", -1));
		// The message button opens the message page ready for typing, flagged by "composing".
		assertTrue(next.getBooleanExtra("composing", false));

		((android.view.ViewGroup) ((android.view.ViewGroup) bobRow.findViewById(R.id.user_pictures)).getChildAt(0)).getChildAt(0).performClick();
		// The first view in the first line of bob's picture strip opens the comments for picture
		// 1.
		next = shadowOf(nearby).getNextStartedActivity();
		assertEquals(CommentsPage.class.getName(), next.getComponent().getClassName());
		assertEquals(1, next.getIntExtra("PicID", -1));
	}

	@Test
	public void aRefusedFollowPutsTheButtonBack() {
		// Bob has blocked ann, so the server refuses her follow.
		bob.blocked.add(ann.id);
		Nearby nearby = openNearby();
		nearby.findViewById(R.id.nearby_users_bt).performClick();
		idle();
		ListView users = nearby.findViewById(R.id.nearby_listview);
		PeopleTest.row(users, 1).findViewById(R.id.user_follow_bt).performClick();
		idle();
		assertEquals(nearby.getString(R.string.follow_fail_be_blocked), lastToast());
		ImageView follow = PeopleTest.row(users, 1).findViewById(R.id.user_follow_bt);
		// After the refusal the button shows the plain follow image again, not the followed one.
		assertEquals(R.drawable.users_list_follow_bt, shadowOf(follow.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void theLoadMoreRowShowsItsLabelWhenMoreComes() {
		Nearby nearby = openNearby();
		nearby.findViewById(R.id.nearby_users_bt).performClick();
		idle();
		ListView users = nearby.findViewById(R.id.nearby_listview);
		NearbyUsersAdapter adapter = (NearbyUsersAdapter) users.getAdapter();
		// Position 3 comes after the three people, so it is the load-more row.
		View more = adapter.getView(3, null, users); // three people: nothing more yet
		assertEquals(View.INVISIBLE, more.findViewById(R.id.load_more_text).getVisibility());
		adapter.setIsThereMore(true);
		// Rebinding the same view after setIsThereMore(true) shows the label.
		assertEquals(View.VISIBLE, adapter.getView(3, more, users).findViewById(R.id.load_more_text).getVisibility());
	}

	@Test
	public void theToggleHidesAndShowsOneself() {
		Nearby nearby = openNearby();
		nearby.findViewById(R.id.location_toggle_bt).performClick();
		idle();
		assertEquals(nearby.getString(R.string.location_off), lastToast());
		// Once ann is hidden, bob's nearby query at the same spot no longer names her. Turning the
		// toggle back on brings her back.
		assertFalse(at(bob, LAT, LNG).contains("\"ann\""));
		nearby.findViewById(R.id.location_toggle_bt).performClick();
		idle();
		assertEquals(nearby.getString(R.string.location_on), lastToast());
		assertTrue(at(bob, LAT, LNG).contains("\"ann\""));
	}

	@Test
	public void usersTabChosenWhileThePicturesLoad() {
		List<Runnable> running = new ArrayList<Runnable>();
		// Async tasks are queued instead of run, so the picture load is still pending when the
		// users tab is chosen.
		ShadowPausedAsyncTask.overrideExecutor(running::add);
		Nearby nearby = openNearby();
		nearby.findViewById(R.id.nearby_users_bt).performClick(); // while the pictures load
		// The real executor comes back before the queued tasks run, so anything they start runs at
		// once.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		running.forEach(Runnable::run);
		idle();
		ListView users = nearby.findViewById(R.id.nearby_listview);
		// Even after the late picture load, the users list still shows bob in row 1.
		assertEquals("bob", text(users.getAdapter().getView(1, null, users), R.id.user_name).getText().toString());
	}

	@Test
	public void noFixSaysSoAndStopsTheSpinner() {
		LocationManager lm = (LocationManager) context().getSystemService(Context.LOCATION_SERVICE);
		// With both providers off there is no way to get a fix.
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
		Nearby nearby = Robolectric.buildActivity(Nearby.class).setup().get();
		nearby.onWindowFocusChanged(true);
		// Without a location the spinner must not stay visible, and a toast tells the user the
		// location is unknown.
		assertTrue(nearby.findViewById(R.id.loading_spin).getVisibility() != View.VISIBLE);
		assertEquals(nearby.getString(R.string.location_unknown), lastToast());
	}
}

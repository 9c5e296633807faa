/*
 * Shows a user's profile, reached either with id and name in extras or through a link that carries
 * only a name. onCreate builds the picture list with a placeholder header row and starts
 * AsyncRequestProfileInfo. Its answer sets profileInfo, the real id and name, and whether this is
 * the viewer's own page. The header is filled only when both the answer and the inflated header
 * view exist; whichever arrives second calls fillHeader. Only the first answer sets up the
 * own-page tabs and requests the pictures; later answers, after a follow or block, refresh just
 * the header and buttons.
 */
package com.quasano.pictwitter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.quasano.pictwitter.beans.User;
import com.quasano.pictwitter.instance.InstancesList;
import com.quasano.pictwitter.notifications.PersonalMessagePage;
import com.quasano.pictwitter.profile.ProfilePicRow;
import com.quasano.pictwitter.profile.ProfileUtils;
import com.quasano.pictwitter.tags.TagsUtils;
import com.quasano.pictwitter.util.DrawableManager;
import com.quasano.pictwitter.util.ErrorHandling;
import com.quasano.pictwitter.util.HttpUtils;
import com.quasano.pictwitter.util.Share2Renren;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A user's page: the header row, then the user's pictures grouped by day. Callers pass "self",
 * "userID" and "userName"; a com.quasano.pictwitter.profile://@name link gives the name alone.
 * One's own page has tabs for the liked pictures and the followed tags; another user's page has
 * the follow, message and block buttons.
 */
public class Profile extends Activity {

	private static final int PICS_TAB = 0;
	private static final int LIKED_TAB = 1;
	private static final int TAGS_TAB = 2;

	/**
	 * True on the viewer's own page; it also becomes true once an answer's UserID matches the
	 * logged-on user.
	 */
	private boolean self;
	/** 0 while only the name is known, as when opened by a link. */
	private int userID;
	private String userName;
	/** The getUserProfile answer; null until it arrives. */
	private JSONObject profileInfo;
	/** The header row, once the list has inflated it. */
	private View headerView;

	private ProfileUtils profileUtils;
	private List<ProfilePicRow> picRows;
	private ProfileUtils.ProfilePicsAdapter picsAdapter;
	private ListView picsListView;

	private ProfileUtils likedUtils;
	private List<ProfilePicRow> likedRows;
	private ListView likedListView;
	private ListView tagsListView;
	private boolean likedLoaded = false;
	private boolean tagsLoaded = false;

	private ImageView loading;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// With no user instance and no stored logon, the viewer is sent to WorldView instead, and
		// the method returns before any layout is set.
		if (User.getInstance(null, null) == null && !Logon.checkUserlogoned(this)) {
			Intent intent = new Intent(this, WorldView.class);
			startActivity(intent);
			finish();
			return;
		}
		setContentView(R.layout.user_profile);

		Uri data = getIntent().getData();
		if (data != null) {
			// Linkify appends the matched "@name" to the scheme.
			int p = data.toString().indexOf("@");
			// A link with no '@' leaves userName null, so the title below falls back to
			// profile_title.
			if (p != -1)
				userName = data.toString().substring(p + 1);
		} else {
			Bundle extras = getIntent().getExtras();
			self = extras.getBoolean("self");
			// On one's own page the id comes from the logged-on user, not from the extras.
			userID = self ? User.getInstance(null, null).getUserID() : extras.getInt("userID");
			userName = extras.getString("userName");
		}

		TextView title = (TextView) findViewById(R.id.profile_title);
		title.setText(userName != null ? userName : getString(R.string.profile_title));

		profileUtils = new ProfileUtils(this);
		picRows = new ArrayList<ProfilePicRow>();
		// Position 0 is the header row.
		picRows.add(new ProfilePicRow());
		// ProfilePicsAdapter is an inner class of ProfileUtils, so it has to be built on the
		// profileUtils instance.
		picsAdapter = profileUtils.new ProfilePicsAdapter(this, picRows,
				ProfileUtils.ProfilePicsAdapter.PROFILE_PICS_STREAM);
		// Keeps the header view so a later profile answer can fill it; if the answer is already
		// here, the header is filled at once.
		picsAdapter.loadProfileInfoCallback = new ProfileUtils.ProfileAdapterCallback() {
			public void callbackCall(View v) {
				headerView = v;
				if (profileInfo != null)
					fillHeader();
			}
		};
		picsListView = (ListView) findViewById(R.id.profile_pic_stream_list);
		picsListView.setAdapter(picsAdapter);
		likedListView = (ListView) findViewById(R.id.profile_liked_pics_listview);
		tagsListView = (ListView) findViewById(R.id.profile_my_tags_listview);

		startLoadingSpin();
		new AsyncRequestProfileInfo().execute();
	}

	/**
	 * Looks up the spinner and starts its animation on the first call only; later calls just make
	 * it visible again.
	 */
	private void startLoadingSpin() {
		if (loading == null) {
			loading = (ImageView) findViewById(R.id.loading_spin);
			loading.setBackgroundResource(R.drawable.loading_spin);
			AnimationDrawable frameAnimation = (AnimationDrawable) loading.getBackground();
			frameAnimation.start();
		}
		loading.setVisibility(View.VISIBLE);
	}

	private void stopLoadingSpin() {
		if (loading != null)
			loading.setVisibility(View.GONE);
	}

	/**
	 * Handed to the picture requests as their completion callback, to hide the spinner.
	 */
	private Share2Renren.PostDo stopSpin = new Share2Renren.PostDo() {
		public void postdoit() {
			stopLoadingSpin();
		}
	};

	/**
	 * Asks for the user by id, or by name when only the name is known.
	 */
	private class AsyncRequestProfileInfo extends AsyncTask<Void, Void, String> {
		@Override
		protected String doInBackground(Void... voids) {
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(3);
			nameValuePairs.add(new BasicNameValuePair("action", "getUserProfile"));
			// userID is 0 only for a name-only link before the first answer; every later request,
			// including refreshes, asks by id.
			if (userID != 0)
				nameValuePairs.add(new BasicNameValuePair("TargetUserID", String.valueOf(userID)));
			else
				nameValuePairs.add(new BasicNameValuePair("TargetName", userName));
			return HttpUtils.requestData(HttpUtils.BasicURl, HttpUtils.addCommentParmeter(nameValuePairs));
		}

		@Override
		protected void onPostExecute(String data) {
			// A null result covers both a failed connection (data is null) and a server error
			// answer; the toast tells the two apart by data.
			JSONObject result = ErrorHandling.handleJObjResponse(data, Profile.this);
			if (result == null) {
				stopLoadingSpin();
				HttpUtils.toastMsg(getString(data == null ? R.string.connection_fail : R.string.profile_user_not_found),
						Profile.this);
				return;
			}
			try {
				// Read before profileInfo is overwritten, so only the first successful answer sets
				// up the tabs and starts the picture stream; refreshes skip both.
				boolean firstLoad = profileInfo == null;
				profileInfo = result;
				// The server's id and name replace what the caller or link gave, so a name-only
				// page learns its id here.
				userID = result.getInt("UserID");
				userName = result.getString("Name");
				((TextView) findViewById(R.id.profile_title)).setText(userName);
				// A guest is never counted as self here, whatever id comes back.
				if (!User.isGuest() && userID == User.getInstance(null, null).getUserID())
					self = true;
				if (self)
					profileUtils.setupUserBackgroundPrefs(result);
				// If the list has not inflated the header yet, the adapter callback fills it
				// later.
				if (headerView != null)
					fillHeader();
				// Runs on every answer so the buttons follow the latest Followed, Blocked and
				// CanMessage values.
				setupBottomRow();
				if (firstLoad) {
					setupSelfTabs();
					profileUtils.requestUserProfilePics(picRows, picsAdapter, userID, self, stopSpin);
				}
			} catch (JSONException e) {
				e.printStackTrace();
				stopLoadingSpin();
				HttpUtils.toastMsg(getString(R.string.profile_load_fail), Profile.this);
			}
		}
	}

	/**
	 * Avatar, background, description, the counts (to the followers and followings) and the
	 * instances summary (to the user's instances).
	 */
	private void fillHeader() {
		// fetchDrawableOnThread loads the avatar off the main thread straight into the view.
		ImageView avatar = (ImageView) headerView.findViewById(R.id.profile_avatar);
		DrawableManager.fetchDrawableOnThread(profileInfo.optString("HeadUrl"), avatar);

		profileUtils.setupProfilePageBackground((TextView) headerView.findViewById(R.id.profile_background), profileInfo);

		TextView desc = (TextView) headerView.findViewById(R.id.profile_desc);
		String d = profileInfo.optString("UserDescription");
		desc.setText(d);
		// optString gives an empty string for a missing key and the text "null" for a JSON null,
		// so both cases hide the description.
		desc.setVisibility(d.length() == 0 || d.equals("null") ? View.GONE : View.VISIBLE);

		TextView numbers = (TextView) headerView.findViewById(R.id.profile_number_summary_text);
		// A missing count shows as 0, because optInt falls back to 0.
		numbers.setText(profileInfo.optInt("PicturesCnt") + getString(R.string.profile_pictures) + "   "
				+ profileInfo.optInt("FansCnt") + getString(R.string.profile_fans) + "   "
				+ profileInfo.optInt("FollowingCnt") + getString(R.string.profile_following));
		numbers.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent().setClass(Profile.this, FollowsView.class);
				// FollowsView is given "userID", while InstancesList below is given "UserID" and
				// "UserName"; each target reads its own key spelling.
				intent.putExtra("userID", userID);
				startActivity(intent);
			}
		});

		TextView instances = (TextView) headerView.findViewById(R.id.profile_instance_summary_text);
		instances.setText(profileInfo.optInt("InstancesCnt") + getString(R.string.instances_cnt));
		instances.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent().setClass(Profile.this, InstancesList.class);
				intent.putExtra("UserID", userID);
				intent.putExtra("UserName", userName);
				startActivity(intent);
			}
		});
	}

	/**
	 * The follow, message and block buttons, for a logged-on user on another user's page.
	 */
	private void setupBottomRow() {
		View row = findViewById(R.id.profile_bts_row);
		// Guests and one's own page get no buttons; the row is hidden again on each refresh, so a
		// page that turns out to be one's own loses it.
		if (self || User.isGuest()) {
			row.setVisibility(View.GONE);
			return;
		}
		row.setVisibility(View.VISIBLE);

		TextView followedAlert = (TextView) findViewById(R.id.profile_follow_alert_text);
		followedAlert.setVisibility(profileInfo.optInt("FollowedBy") > 0 ? View.VISIBLE : View.GONE);

		// Captured per refresh; each refresh rebuilds the listeners, so a click always sends the
		// opposite of the state last loaded.
		final boolean followed = profileInfo.optInt("Followed") > 0;
		final boolean blocked = profileInfo.optInt("Blocked") > 0;

		Button followBt = (Button) findViewById(R.id.profile_follow_bt);
		followBt.setText(getString(followed ? R.string.unfollow : R.string.follow));
		followBt.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Sends -1 to unfollow when the user is followed, and 1 to follow otherwise.
				new AsyncFollowRequest().execute(followed ? -1 : 1);
			}
		});

		Button meowBt = (Button) findViewById(R.id.profile_meow_bt);
		// Messaging is enabled only when CanMessage is positive.
		meowBt.setEnabled(profileInfo.optInt("CanMessage") > 0);
		meowBt.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent().setClass(Profile.this, PersonalMessagePage.class);
				// REORDER_TO_FRONT brings an already open message page forward instead of stacking
				// a new one.
				intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				intent.putExtra("toID", userID);
				intent.putExtra("userName", userName);
				startActivity(intent);
			}
		});

		Button blockBt = (Button) findViewById(R.id.profile_block_bt);
		// The block button is enabled only while Blocked is not positive.
		blockBt.setEnabled(!blocked);
		blockBt.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				new AlertDialog.Builder(Profile.this).setTitle(getString(R.string.notice))
						.setMessage(getString(R.string.block_alert))
						.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								// Blocks with "1" and this user's id, and hands refreshInfo to the
								// task as its callback.
								profileUtils.new AsyncBlockRequest(refreshInfo).execute("1", String.valueOf(userID));
							}
						}).setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
							}
						}).show();
			}
		});
	}

	/**
	 * Reloads the header and buttons after a follow or block has changed them.
	 */
	private Share2Renren.PostDo refreshInfo = new Share2Renren.PostDo() {
		public void postdoit() {
			// A new request rather than a re-run, since an AsyncTask runs only once; with
			// profileInfo already set, its answer counts as a refresh.
			new AsyncRequestProfileInfo().execute();
		}
	};

	/**
	 * Parameter 1 follows and -1 unfollows. A blocked follow gets the block message.
	 */
	private class AsyncFollowRequest extends AsyncTask<Integer, Void, String> {
		@Override
		protected String doInBackground(Integer... adds) {
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(4);
			nameValuePairs.add(new BasicNameValuePair("action", "follow"));
			nameValuePairs.add(new BasicNameValuePair("Add", String.valueOf(adds[0])));
			nameValuePairs.add(new BasicNameValuePair("TargetID", String.valueOf(userID)));
			return HttpUtils.requestData(HttpUtils.BasicURl, HttpUtils.addCommentParmeter(nameValuePairs));
		}

		@Override
		protected void onPostExecute(String data) {
			// A JSON array answer means success; the profile is then reloaded so the follow button
			// flips.
			if (ErrorHandling.handleJArrayResponse(data, Profile.this) != null) {
				refreshInfo.postdoit();
			} else if (data == null) {
				HttpUtils.toastMsg(getString(R.string.connection_fail), Profile.this);
			} else {
				// Error numbers -5002 and -5003 each get their own blocked message; any other
				// error is shown as a connection failure.
				int errorNum = ErrorHandling.getErrorNumber(data);
				if (errorNum == -5002)
					HttpUtils.toastMsg(getString(R.string.follow_fail_blocked), Profile.this);
				else if (errorNum == -5003)
					HttpUtils.toastMsg(getString(R.string.follow_fail_be_blocked), Profile.this);
				else
					HttpUtils.toastMsg(getString(R.string.connection_fail), Profile.this);
			}
		}
	}

	/**
	 * One's own page shows three tabs: the pictures, the liked pictures (loaded on the first
	 * visit) and the followed tags.
	 */
	private void setupSelfTabs() {
		// Called only on the first answer; on another user's page the tab bar stays hidden.
		if (!self)
			return;
		findViewById(R.id.profile_self_view_tabs).setVisibility(View.VISIBLE);
		findViewById(R.id.profile_self_tab).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				switchTab(PICS_TAB);
			}
		});
		findViewById(R.id.profile_liked_tab).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				switchTab(LIKED_TAB);
				// The liked list is built and requested on its first visit only; later visits just
				// show it. It uses its own ProfileUtils, separate from the picture stream's.
				if (!likedLoaded) {
					likedLoaded = true;
					likedUtils = new ProfileUtils(Profile.this);
					likedRows = new ArrayList<ProfilePicRow>();
					// As in the pictures list, position 0 is the header row.
					likedRows.add(new ProfilePicRow());
					ProfileUtils.ProfilePicsAdapter likedAdapter = likedUtils.new ProfilePicsAdapter(Profile.this,
							likedRows, ProfileUtils.ProfilePicsAdapter.PROFILE_LIKED_STREAM);
					likedListView.setAdapter(likedAdapter);
					startLoadingSpin();
					likedUtils.requestUserLikedPics(likedRows, likedAdapter, stopSpin);
				}
			}
		});
		findViewById(R.id.profile_squad_tab).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				switchTab(TAGS_TAB);
				// Same once-only load for the followed tags, which TagsUtils puts into
				// tagsListView.
				if (!tagsLoaded) {
					tagsLoaded = true;
					new TagsUtils(Profile.this, tagsListView).getTagsFollowed();
				}
			}
		});
	}

	/**
	 * Shows exactly one of the three lists and marks its tab as pressed; the other two tabs get
	 * the plain line.
	 */
	private void switchTab(int tab) {
		picsListView.setVisibility(tab == PICS_TAB ? View.VISIBLE : View.GONE);
		likedListView.setVisibility(tab == LIKED_TAB ? View.VISIBLE : View.GONE);
		tagsListView.setVisibility(tab == TAGS_TAB ? View.VISIBLE : View.GONE);
		findViewById(R.id.profile_self_tab).setBackgroundResource(
				tab == PICS_TAB ? R.drawable.world_tab_line_pressed : R.drawable.world_tab_line);
		findViewById(R.id.profile_liked_tab).setBackgroundResource(
				tab == LIKED_TAB ? R.drawable.world_tab_line_pressed : R.drawable.world_tab_line);
		findViewById(R.id.profile_squad_tab).setBackgroundResource(
				tab == TAGS_TAB ? R.drawable.world_tab_line_pressed : R.drawable.world_tab_line);
	}
}

/*
 * Shows two swipeable lists of users tied to the user whose ID arrives in the "userID" extra: the
 * followers list is requested with Add=0 and the followings list with Add=2, both with TargetID
 * set to that ID. onCreate loads the followers list at once. The followings list loads only when
 * the DragableSpace snaps to it, by button or by drag, through switchView. The flag isLoading is
 * shared by both lists and keeps a second full load from starting while one runs. Each list owns a
 * UserAsyncSearch that its "load more" row runs again.
 */
package com.quasano.pictwitter;

import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import com.quasano.pictwitter.listener.ItemOnClickListener;
import com.quasano.pictwitter.nearby.DragableSpace;
import com.quasano.pictwitter.profile.UsersListRow;
import com.quasano.pictwitter.searchusers.UserAsyncSearch;
import com.quasano.pictwitter.searchusers.UserSearcherBase;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class FollowsView extends UserSearcherBase {
	/**
	 * Screen indexes inside the DragableSpace; they are passed to snapToScreen, come back through
	 * the snap callback, and are stored in currentView.
	 */
	private static final int			FOLLOWERS_VIEW			= 0;
	private static final int			FOLLOWINGS_VIEW			= 1;

	private Button						followersBt;
	private Button						followingsBt;

	/**
	 * Sent as TargetID in both list requests; if the extra has no "userID" key, getInt gives 0.
	 */
	private int							userID;

	private ListView					followersListView;
	private ArrayList<UsersListRow>	followersList;
	private DragableSpace				dspace;
	/**
	 * The screen that is currently highlighted; switchView ignores snaps to this same index.
	 */
	private int							currentView;
	/**
	 * Replaced on every getSync call; the load-more listener runs whichever instance is current.
	 */
	private UserAsyncSearch			followerSearch;
	private boolean					followersLoaded;
	private ImageView					followersLoadingMoreSpin;

	private ListView					followingsListView;
	private ArrayList<UsersListRow>	followingsList;
	private UserAsyncSearch			followingSearch;
	private boolean					followingsLoaded;
	private ImageView					followingsLoadingMoreSpin;

	private ImageView					loading;
	/**
	 * Shared by both lists: it is true from onCreate until the first callback, and while it is set
	 * switchView starts no other list load.
	 */
	private boolean					isLoading;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.follows_view);

		Intent in = this.getIntent();
		userID = in.getExtras().getInt("userID");

		dspace = (DragableSpace) findViewById(R.id.space);
		setupViewBts();

		followersListView = (ListView) findViewById(R.id.followers_listview);
		followersList = new ArrayList<UsersListRow>();
		followersLoaded = false;

		followingsListView = (ListView) findViewById(R.id.followings_listview);
		followingsList = new ArrayList<UsersListRow>();
		followingsLoaded = false;
		// The spinner is not started here; onWindowFocusChanged shows it once the window gains
		// focus, because isLoading is already true.
		isLoading = true;

		getSync().execute();

	}

	private void setupViewBts() {
		// Starts on the followers screen, so a snap back to index 0 before any switch changes
		// nothing.
		currentView = FOLLOWERS_VIEW;
		followersBt = (Button) findViewById(R.id.followers_bt);
		followersBt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dspace.snapToScreen(FOLLOWERS_VIEW);
			}
		});

		followingsBt = (Button) findViewById(R.id.followerings_bt);
		followingsBt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dspace.snapToScreen(FOLLOWINGS_VIEW);
			}
		});

		// Runs for every snap, whether it came from the buttons above or from dragging, so tabs
		// and lazy loading stay in step with the visible screen.
		dspace.snapScreenCallback = new DragableSpace.SnapScreenCallback() {
			@Override
			public void callbackCall(int whichScreen) {
				switchView(whichScreen);
			}
		};

	}

	private void switchView(int viewId) {
		// A snap to the screen already shown does nothing, so repeated snaps never restart a load.
		if (viewId != currentView) {
			switch (viewId) {
			case FOLLOWERS_VIEW:
				followersBt.setBackgroundResource(R.drawable.world_tab_line_pressed);
				followingsBt.setBackgroundResource(R.drawable.world_tab_line);
				currentView = viewId;
				// When the followings list is loading, this switch starts nothing; the followers
				// list was already loaded first in onCreate.
				if (!followersLoaded && !isLoading) {
					startLoadingSpin();
					getSync().execute();
				}
				break;
			case FOLLOWINGS_VIEW:
				followersBt.setBackgroundResource(R.drawable.world_tab_line);
				followingsBt.setBackgroundResource(R.drawable.world_tab_line_pressed);
				currentView = viewId;
				// If the followers load is still running, this is skipped; followerCallBack then
				// starts it because followingSearch is still null.
				if(!followingsLoaded && !isLoading){
					startLoadingSpin();
					getFollowingSync().execute();
				}
				break;
			default:
				break;
			}
		}

	}

	private void toastMsg(String msg) {
		Toast toast = Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG);
		toast.setGravity(Gravity.TOP, 0, 80);
		toast.show();
	}

	/**
	 * The spinner view is looked up and its frame animation started only once; later calls just
	 * make it visible again.
	 */
	private void startLoadingSpin() {
		isLoading = true;
		if (loading == null) {
			loading = (ImageView) findViewById(R.id.loading_spin);
			loading.setBackgroundResource(R.drawable.loading_spin);
			AnimationDrawable frameAnimation = (AnimationDrawable) loading.getBackground();
			frameAnimation.start();
		}
		loading.setVisibility(View.VISIBLE);
	}

	/**
	 * Clears isLoading even when the spinner was never created, so switchView can start the next
	 * load.
	 */
	private void stopLoadingSpin() {
		if (loading != null)
			loading.setVisibility(View.GONE);
		isLoading = false;
	}

	/**
	 * The clicked view is the list's load-more row: its spinner is shown, then the current
	 * followerSearch runs again for more rows.
	 */
	private View.OnClickListener	followersLoadMore	= new View.OnClickListener() {
														@Override
														public void onClick(View v) {
															startFollowersLoadingMoreSpin(v);
															followerSearch.execute();
														}
													};
	/**
	 * pos indexes followersList, the list the search fills, and the chosen user's profile opens
	 * with self=false.
	 */
	private ItemOnClickListener.ItemOnClick		followerCl			= new ItemOnClickListener.ItemOnClick() {

														@Override
														public void doIt(int pos, int add, View v) {
															Intent in = new Intent().setClass(FollowsView.this, Profile.class);
															in.putExtra("self", false);
															in.putExtra("userID", followersList.get(pos).getUserID());
															startActivity(in);
														}
													};
	private UserAsyncSearch.AsyncSearchCallBack	followerCallBack	= new UserAsyncSearch.AsyncSearchCallBack() {
														@Override
														public void sortData() {
														}

														@Override
														public void doIt() {
															// isLoading is cleared before the check below, so
															// the deferred followings load can set it again.
															stopLoadingSpin();
															followersLoaded = true;
															stopFollowersLoadingMoreSpin();
															// A switch to the followings tab during this load was skipped: start it now.
															if (currentView == FOLLOWINGS_VIEW && followingSearch == null) {
																startLoadingSpin();
																getFollowingSync().execute();
															}
														}

														@Override
														public void onError() {
														}

													};

	/**
	 * The spinner is looked up inside the clicked row; its animation is restarted only when a
	 * different view instance is clicked.
	 */
	private void startFollowersLoadingMoreSpin(View v) {
		ImageView spin = (ImageView) v.findViewById(R.id.loading_more_spin);
		if (followersLoadingMoreSpin != spin) {
			followersLoadingMoreSpin = spin;
			followersLoadingMoreSpin.setBackgroundResource(R.drawable.loading_spin);
			AnimationDrawable frameAnimation = (AnimationDrawable) followersLoadingMoreSpin.getBackground();
			frameAnimation.start();
		}

		followersLoadingMoreSpin.setVisibility(View.VISIBLE);
	}

	/**
	 * INVISIBLE keeps the spinner's space in the row, so the row does not change size between
	 * loads.
	 */
	private void stopFollowersLoadingMoreSpin() {
		if (followersLoadingMoreSpin != null) {
			followersLoadingMoreSpin.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Called from onCreate and switchView; each call builds a new search bound to the followers
	 * view, list, load-more listener and row listener, and sends action=follow, Add=0 and
	 * TargetID.
	 */
	@Override
	protected UserAsyncSearch getSync() {
		followerSearch = new UserAsyncSearch(this, 20, followersListView, followersList, followersLoadMore, followerCl);
		followerSearch.SetCallBack(followerCallBack);

		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);

		nameValuePairs.add(new BasicNameValuePair("action", "follow"));
		nameValuePairs.add(new BasicNameValuePair("Add", "0"));
		nameValuePairs.add(new BasicNameValuePair("TargetID", String.valueOf(userID)));
		followerSearch.nameValuePairs = nameValuePairs;
		return followerSearch;
	}
	/**
	 * Same as followersLoadMore, but it runs followingSearch and uses the followings row spinner.
	 */
	private View.OnClickListener	followingsLoadMore	= new View.OnClickListener() {
														@Override
														public void onClick(View v) {
															startFollowingsLoadingMoreSpin(v);
															followingSearch.execute();
														}
													};

	private ItemOnClickListener.ItemOnClick		followingCl			= new ItemOnClickListener.ItemOnClick() {

														@Override
														public void doIt(int pos, int add, View v) {
															Intent in = new Intent().setClass(FollowsView.this, Profile.class);
															in.putExtra("self", false);
															// pos indexes followingsList, so the row opens the
															// profile of the matching user from that list.
															in.putExtra("userID", followingsList.get(pos).getUserID());
															startActivity(in);
														}
													};
	private UserAsyncSearch.AsyncSearchCallBack	followingCallBack	= new UserAsyncSearch.AsyncSearchCallBack() {
														@Override
														public void sortData() {
														}

														@Override
														public void doIt() {
															// No deferred load is started from here, because the
															// followers list is always loaded before the
															// followings list.
															stopLoadingSpin();
															followingsLoaded = true;
															stopFollowingsLoadingMoreSpin();
														}

														@Override
														public void onError() {
														}

													};

	private void startFollowingsLoadingMoreSpin(View v) {
		ImageView spin = (ImageView) v.findViewById(R.id.loading_more_spin);
		if (followingsLoadingMoreSpin != spin) {
			followingsLoadingMoreSpin = spin;
			followingsLoadingMoreSpin.setBackgroundResource(R.drawable.loading_spin);
			AnimationDrawable frameAnimation = (AnimationDrawable) followingsLoadingMoreSpin.getBackground();
			frameAnimation.start();
		}
		followingsLoadingMoreSpin.setVisibility(View.VISIBLE);
	}

	private void stopFollowingsLoadingMoreSpin() {
		if (followingsLoadingMoreSpin != null) {
			followingsLoadingMoreSpin.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Not an override: the same as getSync, but it fills the followings view and list and sends
	 * Add=2.
	 */
	protected UserAsyncSearch getFollowingSync() {
		followingSearch = new UserAsyncSearch(this, 20, followingsListView, followingsList, followingsLoadMore, followingCl);
		followingSearch.SetCallBack(followingCallBack);

		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
		nameValuePairs.add(new BasicNameValuePair("action", "follow"));
		nameValuePairs.add(new BasicNameValuePair("Add", "2"));
		nameValuePairs.add(new BasicNameValuePair("TargetID", String.valueOf(userID)));
		followingSearch.nameValuePairs = nameValuePairs;
		return followingSearch;
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		// When focus returns during a load, the spinner is shown again; startLoadingSpin sets
		// isLoading, which is already true.
		if (hasFocus) {
			if(isLoading)
				startLoadingSpin();
		} else {
			// Only the spinner is hidden: isLoading stays set until the load ends.
			if (loading != null)
				loading.setVisibility(View.GONE);
		}
	}
	

}

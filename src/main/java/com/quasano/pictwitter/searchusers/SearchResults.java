/*
 * Shows the users found by one of several search types and loads further pages on request. The
 * type comes from the intent extra "type". onSearch builds the request parameters for that type
 * from static fields or extras, then runs one UserAsyncSearch that getSync creates lazily and
 * reuses, sharing userList and the listeners with it. The calling flag blocks overlapping requests
 * until the callback's doIt clears it, and active blocks searches while the activity is paused.
 * For contact searches with nothing cached, a background task reads the contacts first and then
 * calls onSearch again.
 */
package com.quasano.pictwitter.searchusers;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.quasano.pictwitter.Profile;
import com.quasano.pictwitter.R;
import com.quasano.pictwitter.Register;
import com.quasano.pictwitter.beans.User;
import com.quasano.pictwitter.listener.ItemOnClickListener;
import com.quasano.pictwitter.profile.UsersListRow;
import com.quasano.pictwitter.tags.TagsStream;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class SearchResults extends UserSearcherBase {
	
	/**
	 * Page size handed to UserAsyncSearch.
	 */
	public static final int Limit = 20;
	
	/**
	 * Sent unchanged by onSearch as the SinaUIDs parameter when the type is SINA_SEARCH;
	 * RenrenUIDs and QQNames are used the same way for their types.
	 */
	public static String SinaUIDs;
	
	public static String RenrenUIDs;
	
	/**
	 * Values expected in the "type" extra; the chosen value is also sent to the server as the Type
	 * parameter.
	 */
	public static final int SINA_SEARCH = 1;
	public static final int RENREN_SEARCH = 2;
	public static final int MSN_SEARCH = 3;
	
	public static final int CONTACTS_SEARCH = 4;
	public static final int REGISTER_CONTACTS_SEARCH = 5;
	/**
	 * Index 0 holds the mobile numbers and index 1 the emails, each added to the request only when
	 * non-null. Because the field is static, once it is filled later contact searches reuse it
	 * without reading contacts again.
	 */
	public static String[] contactsPhoneEmail = null;
	
	public static String QQNames ;
	public static final int QQ_SEARCH = 6;
	public static final int kaixin_SEARCH = 7 ;

	private List<UsersListRow> userList;
	private ListView userListView;
	private ProgressDialog loadingDialog;
	private UserAsyncSearch search;
	private ImageView loadingMoreSpin;
	private boolean active = true;
	private Bundle extras = null;
	private int searchType;

	/**
	 * Set when the activity is launched with the "first" extra; it makes the back key ask before
	 * quitting.
	 */
	private boolean ActivityOnTopStack = false;

	ItemOnClickListener.ItemOnClick cl = new ItemOnClickListener.ItemOnClick() {

		@Override
		public void doIt(int pos, int add, View v) {

			Intent intent = new Intent().setClass(SearchResults.this,
					Profile.class);
			intent.putExtra("self", false);
			// pos is used directly as an index into userList, so it relies on the list rows
			// matching userList order.
			intent.putExtra("userID", userList.get(pos).getUserID());
			startActivity(intent);
		}
	};

	View.OnClickListener loadMore = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			// onSearch ignores this tap while a request is still pending, though the spinner is
			// shown anyway.
			startLoadingMoreSpin(v);

			onSearch();
		}
	};

	private UserAsyncSearch.AsyncSearchCallBack callBack = new UserAsyncSearch.AsyncSearchCallBack() {

		@Override
		public void onError() {
			// A failed Sina search clears the stored Sina account.
			if (searchType == SINA_SEARCH)
				User.getInstance(null, null).clearSinaAccount();
		}

		@Override
		public void doIt() {
			// Any exception from dismissing is printed and ignored, so the spinner and the calling
			// flag below are still reset.
			try {
				if (loadingDialog != null)
					loadingDialog.dismiss();
			} catch (Exception e) {
				e.printStackTrace();
			}

			stopLoadingMoreSpin();
			// Within this activity, only doIt clears this flag; until it runs, every later
			// onSearch returns at once.
			calling = false;
		}
		
        public void sortData() {
			
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.followers_list);

		userListView = (ListView) this.findViewById(R.id.followers_listview);
		userList = new ArrayList<UsersListRow>();
		findViewById(R.id.follow_bt).setOnClickListener(followAllListener);
		findViewById(R.id.follow_bt).setVisibility(View.VISIBLE);

		extras = getIntent().getExtras();

		if (extras != null && extras.containsKey("first")) {
			ActivityOnTopStack = true;
		}

		// Runs the first search straight away. extras must be non-null, because onSearch reads the
		// type from it.
		onSearch();

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret = false;
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			if (ActivityOnTopStack) {
				new AlertDialog.Builder(this)
						.setTitle(getString(R.string.notice))
						.setMessage(getString(R.string.quit_app_alert))
						.setNegativeButton(getString(R.string.cancel),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {

									}
								})
						.setPositiveButton(getString(R.string.quit),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int whichButton) {
										SearchResults.this.finish();
									}
								}).show();
				ret = true;
			} else {
				ret = super.onKeyDown(keyCode, event);
			}
			break;

		default:
			ret = super.onKeyDown(keyCode, event);
			break;
		}

		return ret;
	}

	@Override
	protected UserAsyncSearch getSync() {
		// Built once and kept, so every later page request goes through the same search object,
		// list and callback.
		if (search == null) {
			search = new UserAsyncSearch(this, Limit, userListView, userList,
					loadMore, cl);
			search.SetCallBack(callBack);
		}
		return search;
	}

	@Override
	protected void onPause() {
		super.onPause();
		// onSearch does nothing while active is false.
		active = false;
	}

	@Override
	protected void onResume() {
		super.onResume();
		active = true;
	}

	private boolean calling = false;
	private void onSearch() {
		if(calling )
			return;
		if (!active)
			return;
		// Throws NullPointerException if the activity was started without extras.
		this.searchType = extras.getInt("type");

		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();

		nameValuePairs.add(new BasicNameValuePair("action", "finduser"));
		nameValuePairs.add(new BasicNameValuePair("Type", String
				.valueOf(searchType)));

		switch (searchType) {

		case SINA_SEARCH:
			nameValuePairs.add(new BasicNameValuePair("SinaUIDs", SinaUIDs));
			break;

		case RENREN_SEARCH:
			nameValuePairs
					.add(new BasicNameValuePair("RenRenIDs", RenrenUIDs));
			break;

		case MSN_SEARCH:

			String muserName = extras.getString("userName");
			String mpassword = extras.getString("passWord");
			nameValuePairs.add(new BasicNameValuePair("UserName", muserName));
			nameValuePairs.add(new BasicNameValuePair("Password", mpassword));
			break;

		case CONTACTS_SEARCH:
		case REGISTER_CONTACTS_SEARCH:
			// With no contacts cached, shows a cancelable dialog, starts the contacts task and
			// returns without setting calling. That task calls onSearch again once the array is
			// filled.
			if (contactsPhoneEmail == null) {
				this.loadingDialog = ProgressDialog.show(SearchResults.this,
						"", getString(R.string.getting_contacts), true);
				this.loadingDialog.setCancelable(true);
				new GetContactsInBackground().execute();
				return;
			}			
			if(extras.containsKey("first")){
				nameValuePairs.add(new BasicNameValuePair("first", "1"));
			}
			
			if (contactsPhoneEmail[0] != null)
				nameValuePairs.add(new BasicNameValuePair("Mobile",
						contactsPhoneEmail[0]));
			if (contactsPhoneEmail[1] != null)
				nameValuePairs.add(new BasicNameValuePair("CEmails",
						contactsPhoneEmail[1]));
			break;
			case QQ_SEARCH:
		    	nameValuePairs.add(new BasicNameValuePair("QQNames", QQNames));
		    	break;
			case kaixin_SEARCH:
				nameValuePairs.add(new BasicNameValuePair("SKey", (User.getInstance(null,null)).getKaixinSKey()));
			break;
		}

		setupTitle();
		UserAsyncSearch us = getSync();

		us.nameValuePairs = nameValuePairs;

		// The blocking dialog appears only while getAddedLoadMore is false; otherwise the
		// load-more spinner is the only sign of progress.
		if (!us.getAddedLoadMore()) {
			loadingDialog = ProgressDialog.show(SearchResults.this, "",
					getString(R.string.searching_friends), true);
			loadingDialog.setCancelable(true);
		}

		// Hands over the current dialog field, which may still be the dialog from an earlier call.
		us.loadingDialog = loadingDialog;

		us.execute();
		// Set after execute so that no further search starts until the callback's doIt clears it.
		calling = true ;
	}

	private void startLoadingMoreSpin(View v) {
		// The animation is set up on the first tap of a row; later taps on it just show the same
		// view again.
		ImageView spin = (ImageView) v.findViewById(R.id.loading_more_spin);
		// Compares references: the animation starts only when a different view is tapped, and a
		// repeat tap on the same row just makes it visible again.
		if (loadingMoreSpin != spin) {
			loadingMoreSpin = spin;
			loadingMoreSpin.setBackgroundResource(R.drawable.loading_spin);
			AnimationDrawable frameAnimation = (AnimationDrawable) loadingMoreSpin
					.getBackground();
			frameAnimation.start();
		}

		loadingMoreSpin.setVisibility(View.VISIBLE);
	}

	private void stopLoadingMoreSpin() {
		if (loadingMoreSpin != null)
			loadingMoreSpin.setVisibility(View.INVISIBLE);
	}

	private void setupTitle() {
		TextView title = (TextView) this.findViewById(R.id.followers_list_title);
		switch (searchType) {
		case SINA_SEARCH:
			title.setText(getString(R.string.sina_search_title));
			break;
		case RENREN_SEARCH:
			title.setText(getString(R.string.renren_search_title));
			break;
		case QQ_SEARCH:
			title.setText(getString(R.string.tqq_search_title));
			break;
		case MSN_SEARCH:
			title.setText(getString(R.string.msn_search_title));
			break;
		case CONTACTS_SEARCH:
			title.setText(getString(R.string.contacts_search_title));
			break;
		// Only the register flow also shows a Next button, which opens TagsStream with "register"
		// true and finishes this activity.
		case REGISTER_CONTACTS_SEARCH:
			title.setText(getString(R.string.register_search));
			Button nextBt = (Button) this.findViewById(R.id.nextBt);
			nextBt.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent().setClass(SearchResults.this,
							TagsStream.class);
					intent.putExtra("register", true);
					startActivity(intent);
					
					finish();
					
				}
			});
			nextBt.setVisibility(View.VISIBLE);

			break;
		}

	}

	private class GetContactsInBackground extends
			AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... voids) {
			// Runs off the UI thread and stores the result in the static field that onSearch
			// checks.
			contactsPhoneEmail = Register.getContactsPhonesEmails(SearchResults.this);

			return null;
		}

		@Override
		protected void onPostExecute(Void ss) {

			// Dismisses the dialog shown in onSearch and retries the search, which now finds the
			// cached contacts. If the activity paused in the meantime, active is false and no
			// search runs.
			loadingDialog.dismiss();

			onSearch();
			
		}

	}
}

/*
 * Lists the members of one instance, taking the instance id from the launching intent. After a
 * logon check, onCreate prepares the row list and the ListView and then calls onSearch. onSearch
 * fills the shared UserAsyncSearch with request parameters and starts it. getSync creates that
 * search once and wires in the row-click listener and the callback. The callback closes the
 * progress dialog when loading is done and shows a connection-failure toast on error, and tapping
 * a row opens that user's profile.
 */
package com.quasano.pictwitter.instance;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.quasano.pictwitter.Logon;
import com.quasano.pictwitter.Profile;
import com.quasano.pictwitter.R;
import com.quasano.pictwitter.WorldView;
import com.quasano.pictwitter.beans.User;
import com.quasano.pictwitter.listener.ItemOnClickListener;
import com.quasano.pictwitter.profile.UsersListRow;
import com.quasano.pictwitter.searchusers.UserAsyncSearch;
import com.quasano.pictwitter.searchusers.UserSearcherBase;
import com.quasano.pictwitter.util.HttpUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class InstanceMembersPage extends UserSearcherBase {

	private ListView streamList;
	private ArrayList<UsersListRow> itemList;
	private UserAsyncSearch search;
	private int instanceID;
	private ProgressDialog loadingDialog;
	/**
	 * Passed as the search's limit argument and set to the largest int rather than to a page size.
	 */
	private final int Limit = Integer.MAX_VALUE;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.instance_members);
		
		// With no cached user and no stored logon, this hands off to WorldView and skips all
		// loading.
		if (User.getInstance(null, null) == null && !Logon.checkUserlogoned(this)) {
			Intent intent = new Intent(this, WorldView.class);
			startActivity(intent);
			finish();
		}
		else {
			// getExtras() must be non-null. If "InstanceID" is missing, getInt returns 0.
			instanceID = getIntent().getExtras().getInt("InstanceID");
			itemList = new ArrayList<UsersListRow>();
			// itemList and streamList must exist before onSearch, because getSync hands both of
			// them to the search on its first call.
			streamList = (ListView) findViewById(R.id.instance_member_list);
			onSearch();
		}
	}

	private void onSearch() {
		UserAsyncSearch userSearch = getSync();
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
		nameValuePairs.add(new BasicNameValuePair("action", "instance"));
		// The request is the "instance" action with Add set to 5 plus this instance id.
		// InstancePage uses other Add values on the same action.
		nameValuePairs.add(new BasicNameValuePair("Add", "5"));
		nameValuePairs.add(new BasicNameValuePair("InstanceID",
				String.valueOf(instanceID)));
		userSearch.nameValuePairs = nameValuePairs;
		// The dialog is shown only when getAddedLoadMore reports false. The reference is kept so
		// the callback can dismiss it, and setCancelable lets the back key close it.
		if (!userSearch.getAddedLoadMore()) {
			loadingDialog = ProgressDialog
					.show(this, "", getString(R.string.instance_member_loading),
							true);
			loadingDialog.setCancelable(true);
		}
		userSearch.execute();
	}

	@Override
	protected UserAsyncSearch getSync() {
		// The search is created lazily and cached, so onSearch and any base-class caller get the
		// same object with its callback already set.
		if (search == null) {
			search = new UserAsyncSearch(this, Limit, streamList, itemList,
					null, cl);
			search.setBgColor("#dddddd");
			search.SetCallBack(callBack);
		}
		return search;
	}

	ItemOnClickListener.ItemOnClick cl = new ItemOnClickListener.ItemOnClick() {

		@Override
		public void doIt(int pos, int add, View v) {
			Intent intent = new Intent().setClass(InstanceMembersPage.this,
					Profile.class);
			intent.putExtra("self", false);
			// pos indexes itemList, which the search fills, so the tapped position maps straight
			// to that list's UsersListRow.
			intent.putExtra("userID", itemList.get(pos).getUserID());
			startActivity(intent);
		}
	};
	
	private UserAsyncSearch.AsyncSearchCallBack callBack = new UserAsyncSearch.AsyncSearchCallBack() {
		@Override
		public void doIt() {
			try {
				// loadingDialog stays null when no dialog was shown. Any failure in dismiss is
				// caught and only printed.
				if (loadingDialog != null) {
					loadingDialog.dismiss();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		public void sortData() {

		}

		@Override
		public void onError() {
			// Shows a toast only.
			HttpUtils.toastMsg(getString(R.string.connection_fail), InstanceMembersPage.this);
		}

	};
}

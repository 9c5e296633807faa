/*
 * Runs a paged user search against the server and keeps the results in a shared row list shown in
 * a ListView through ResultsUsersAdapter. The caller fills nameValuePairs, can set a callback, and
 * then calls execute(). Each reply that parses as a JSON array adds its rows, advances Page and
 * decides whether a trailing load-more row is added. Follow buttons change their image at once and
 * send a follow request, and the reply sets the row's status. loadRecommadUsers instead shows a
 * ready-made list with no paging.
 */
package com.quasano.pictwitter.searchusers;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.quasano.pictwitter.R;
import com.quasano.pictwitter.beans.User;
import com.quasano.pictwitter.listener.ItemOnClickListener;
import com.quasano.pictwitter.profile.UsersListRow;
import com.quasano.pictwitter.util.ErrorHandling;
import com.quasano.pictwitter.util.HttpUtils;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserAsyncSearch {

	/**
	 * Must be non-null and hold the search parameters before execute(), because each run appends
	 * its Page pair to this list.
	 */
	public List<NameValuePair> nameValuePairs = null;
	public ProgressDialog loadingDialog = null;
	private AsyncSearchCallBack callBack = null;
	private ResultsUsersAdapter userListAdapter = null;
	/**
	 * Starts true and is never set back to true. An empty page, or any page shorter than Limit,
	 * ends paging for this object.
	 */
	private boolean isThereMore = true;
	private boolean AddedLoadMore = false;
	/**
	 * Counts the result rows added so far. It is also the insert index for the next row, so new
	 * rows go in before the load-more row at the end.
	 */
	private int totalRecord = 0;
	private int Page = 0;
	private List<UsersListRow> userList = null;
	private ListView userListView = null;
	private int Limit = 20;
	private Context context = null;
	private View.OnClickListener loadMoreListener = null;
	private ItemOnClickListener.ItemOnClick selfListener = null;
	private ItemOnClickListener.ItemOnClick followListener = null;
	private String bgColor = "#ffffff";

	public UserAsyncSearch() {
	}
	
	public UserAsyncSearch(Context ctx, int limit, ListView lv,
			List<UsersListRow> data_List, View.OnClickListener loadMore_li,
			ItemOnClickListener.ItemOnClick self_li) {
		Page = 0;
		this.context = ctx;
		this.Limit = limit;
		this.loadMoreListener = loadMore_li;
		this.selfListener = self_li;
		this.userList = data_List;
		this.userListView = lv;

		// Gets the row position, an add flag (1 means follow) and the tapped view, which must be
		// an ImageView.
		this.followListener = new ItemOnClickListener.ItemOnClick() {
			@Override
			public void doIt(int pos, int add, View self) {
				ImageView userFollowedBt = (ImageView) self;
				if (add == 1)
					userFollowedBt.setImageResource(R.drawable.users_list_follow_bt_pressed);
				else
					userFollowedBt.setImageResource(R.drawable.users_list_follow_bt);

				// The image changes before the server answers. On failure, AsyncFollowRequest
				// redraws the list so the row's stored status shows again.
				new AsyncFollowRequest().execute(pos, add);
			}
		};
	}

	/**
	 * A null or empty list is ignored and leaves any current adapter in place. Otherwise a new
	 * adapter replaces the old one.
	 */
	public void loadRecommadUsers(List<UsersListRow> data_List) {
		if (data_List != null && data_List.size() > 0) {
			userList = data_List;
			// Load into list view
			userListAdapter = new ResultsUsersAdapter((Activity) context,
					userList, selfListener, loadMoreListener,
					followListener, bgColor);
			// Recommended users come with no load-more row.
			userListAdapter.setTotalRecord(userList.size());
			userListAdapter.setThereMore(false);
			userListView.setAdapter(userListAdapter);
		}
	}

	public void SetCallBack(AsyncSearchCallBack call_back) {
		this.callBack = call_back;
	}

	public boolean getAddedLoadMore() {
		return this.AddedLoadMore;
	}

	public void followAll() {
		if (userListAdapter != null)
			userListAdapter.followAll();
	}

	public boolean hasLoadedData() {
		return (this.userList != null && this.userList.size() > 0);
	}

	public void execute() {
		new UserAsyncSearchTask().execute();
	}

	private class UserAsyncSearchTask extends AsyncTask<String, Void, String> {
		@Override
		protected String doInBackground(String... infos) {

			nameValuePairs.add(new BasicNameValuePair("Page", String
					.valueOf(Page)));

			return HttpUtils.requestData(HttpUtils.BasicURl,
					HttpUtils.addCommentParmeter(nameValuePairs));
		}

		@Override
		protected void onPostExecute(String data) {
			
			// Until the load-more row has been added, each reply is treated as a fresh search and
			// the list is emptied first.
			if(!AddedLoadMore && userList != null)
				userList.clear();

			if (callBack != null) {
				callBack.doIt();
			}

			JSONArray jA = ErrorHandling.handleJArrayResponse(data, context);
			if (jA != null) {

				// An empty reply before any adapter exists means the first search found nobody, so
				// a not-found toast is shown. An empty later page only ends paging.
				if (jA.length() == 0 && userListAdapter == null) {
					HttpUtils.toastMsg(context.getString(R.string.user_not_found), context);
				}else if (jA.length() == 0) {
					isThereMore = false;
				}else if (jA.length() > 0) {
					Page++;
				}

				// Example with Limit 20: a page of 20 rows keeps paging on and moves Page from 0
				// to 1, while a page of 7 rows turns isThereMore off.
				if (jA.length() != Limit)
					isThereMore = false;

				JSONObject jOb = null;
				for (int i = 0; i < jA.length(); i++) {
					try {
						jOb = jA.getJSONObject(i);
						UsersListRow row = new UsersListRow(jOb);
						// After one full page, the list holds rows 0 to 19 and the load-more row
						// at 20. The next page inserts at 20 to 39, which pushes that row to 40.
						userList.add(totalRecord++, row);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				if (callBack != null) callBack.sortData();

				if (!AddedLoadMore && isThereMore) {
					// Add load more button
					UsersListRow row = null;
					try {
						// The load-more row reuses the last parsed user object. AddedLoadMore
						// keeps it from being added more than once.
						row = new UsersListRow(jOb);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					userList.add(row);
					AddedLoadMore = true;
				}

				if (userListAdapter == null) {
					
					// Load into list view
					userListAdapter = new ResultsUsersAdapter((Activity) context,
							userList, selfListener, loadMoreListener,
							followListener, bgColor);
					userListAdapter.setTotalRecord(totalRecord);
					userListAdapter.setThereMore(isThereMore);
					userListView.setAdapter(userListAdapter);
				} else {
					userListAdapter.setTotalRecord(totalRecord);
					userListAdapter.setThereMore(isThereMore);
					userListAdapter.notifyDataSetChanged();
				}
				
			} else {
				try {
					String errMsg = null;
					if (data != null) {
						// A failed reply is read for an errmsg field. If that parse throws, only
						// the connection-failure toast appears and onError is not called.
						errMsg = new JSONObject(data).getString("errmsg");
						HttpUtils.toastMsg(errMsg, context);
					} else
						HttpUtils.toastMsg(context.getString(R.string.connection_fail), context);
					if (callBack != null) callBack.onError();
					
				} catch (JSONException e) {
					e.printStackTrace();
					HttpUtils.toastMsg(context.getString(R.string.connection_fail), context);
				}
			}
		}
	}

	public class AsyncFollowRequest extends AsyncTask<Integer, Void, String> {

		private int addType, pos;

		@Override
		protected String doInBackground(Integer... integers) {

			// Add follow
			pos = integers[0];
			// Sends action follow, the Add flag from the button, the TargetID of the user in row
			// pos, and the signed-in user's name, URL-encoded, as NickName.
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(3);
			nameValuePairs.add(new BasicNameValuePair("action", "follow"));
			addType = integers[1];
			nameValuePairs.add(new BasicNameValuePair("Add", String
					.valueOf(addType)));
			int userID = userList.get(pos).getUserID();
			nameValuePairs.add(new BasicNameValuePair("TargetID", String
					.valueOf(userID)));

			String nickName = URLEncoder.encode(User.getInstance(null, null)
					.getName());
			nameValuePairs.add(new BasicNameValuePair("NickName", nickName));

			return HttpUtils.requestData(HttpUtils.BasicURl,
					HttpUtils.addCommentParmeter(nameValuePairs));
		}

		@Override
		protected void onPostExecute(String data) {
			JSONArray jA = ErrorHandling.handleJArrayResponse(data, context);
			if (jA != null) {
				if (addType == 1)
					userList.get(pos).setFollowed(UsersListRow.FollowStatus.Followed);
				else
					userList.get(pos).setFollowed(UsersListRow.FollowStatus.NotFollowed);
				// Load into list view
				userListAdapter.notifyDataSetChanged();

			} else {
				// The rebind puts the flipped button back to the row's unchanged status.
				userListAdapter.notifyDataSetChanged();
				try {
					if (data != null) {
						JSONObject jOb = new JSONObject(data);
						// Only error numbers -5002 and -5003 get a specific toast here.
						int errorNum = jOb.getInt("errnum");
						if (errorNum != 0) {
							if (errorNum == -5002)
			        		    HttpUtils.toastMsg(context
			        		    		.getString(R.string.follow_fail_blocked), context);
							else if (errorNum == -5003)
			        		    HttpUtils.toastMsg(context
			        		    		.getString(R.string.follow_fail_be_blocked), context);
						}
					} else
						HttpUtils.toastMsg(context.getString(R.string.connection_fail), context);
				} catch (JSONException e) {
					e.printStackTrace();
					HttpUtils.toastMsg(context.getString(R.string.connection_fail), context);
				}
			}
		}
	}

	/**
	 * Hooks for the search owner: doIt runs before each reply is parsed, sortData after the new
	 * rows are added, and onError after a failed reply's message is shown.
	 */
	public interface AsyncSearchCallBack {
		public void doIt();
		public void sortData();
		public void onError();
	}

	public String getBgColor() {
		return bgColor;
	}

	public void setBgColor(String bgColor) {
		this.bgColor = bgColor;
	}

}

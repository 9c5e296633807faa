/*
 * Shows a list of users for one of three modes read from the intent extras: a user's followers or
 * followings, the users who liked a picture, or the followers of a tag. onCreate reads the extras
 * and sets the title, then setupFollowersList builds the row list and calls onSearch. onSearch
 * fills request parameters from the mode fields and runs one lazily created UserAsyncSearch, which
 * is reused for each "load more" click. Its callback dismisses the dialog and hides the spinner,
 * and tapping a row opens that user's Profile.
 */
package com.quasano.pictwitter.profile;

import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.quasano.pictwitter.Logon;
import com.quasano.pictwitter.Profile;
import com.quasano.pictwitter.R;
import com.quasano.pictwitter.WorldView;
import com.quasano.pictwitter.beans.User;
import com.quasano.pictwitter.listener.ItemOnClickListener;
import com.quasano.pictwitter.notifications.NotificationUtils;
import com.quasano.pictwitter.searchusers.UserAsyncSearch;
import com.quasano.pictwitter.searchusers.UserSearcherBase;
import com.quasano.pictwitter.util.HttpUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class Followers extends UserSearcherBase
{
	/**
	 * Page size handed to UserAsyncSearch when getSync creates it.
	 */
	private final int Limit = 20;
	/**
	 * Shared with the search object, which getSync gives this list; the row click listener reads
	 * user IDs from it by position.
	 */
	private List<UsersListRow> itemList;
	private ListView streamList;
	private UserAsyncSearch search;
	
	/**
	 * Either "follow", "like" or "followTag"; it picks the title in onCreate and the ID parameter
	 * in onSearch.
	 */
	private String action;
	/**
	 * Only the ID field that matches the action is set; the other two stay 0.
	 */
	private int tagID;
	private String tagName;
	// user add(followed) is 0, 1 for user is followeing
	private String addType;
	private int userID;
	private int picID;
	
	private ProgressDialog loadingDialog;

	private ImageView loadingMoreSpin;

	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.followers_list);
		// With no current user and no stored logon, this goes to WorldView. The list is then never
		// set up and no search runs.
		if (User.getInstance(null, null)==null && !Logon.checkUserlogoned(this))
		{
			Intent intent = new Intent(this, WorldView.class);
			this.startActivity(intent);
		}
		else
		{
			Bundle extras = this.getIntent().getExtras();
			action = extras.getString("action");
			addType = extras.getString("add");
			
			TextView title = (TextView)this.findViewById(R.id.followers_list_title);
			if (action.equals("follow")) 
			{
				userID = extras.getInt("userID");
				String userName = extras.getString("userName");
				// "0" gives the followers title, and any other value gives the followings title.
				if(addType.equals("0"))
				{
					title.setText(userName + this.getString(R.string.followers));
					// A "count" extra in the followers view clears the new-fans notification and
					// resets its counter to 0.
					if(extras.containsKey("count"))
					{
						String ns = Context.NOTIFICATION_SERVICE;
						NotificationManager mNotificationManager = (NotificationManager) this.getSystemService(ns);
						mNotificationManager.cancel(NotificationUtils.FANS_NOTIFICATION_ID);
						NotificationUtils.newFansNotiCnt = 0;
					}
						
				}
				else
					title.setText(userName + this.getString(R.string.followings));
			}
			else if(action.equals("like"))
			{
				picID = extras.getInt("picID");
				// The like count is used only for the title text.
				int cnt = extras.getInt("count");
				title.setText(cnt + this.getString(R.string.likes_cnt));
			}
			else if(action.equals("followTag"))
			{
				tagID = extras.getInt("tagID");
				tagName = extras.getString("tagName");
				title.setText("#" + tagName + this.getString(R.string.followers));
			}
			setupFollowersList();
		}
	}

	/**
	 * Passed to UserAsyncSearch; opens Profile with "self" false for the user at the tapped
	 * position, and ignores add and v.
	 */
	ItemOnClickListener.ItemOnClick cl = new ItemOnClickListener.ItemOnClick()
	{
		public void doIt(int pos, int add, View v)
		{
			Intent intent = new Intent().setClass(Followers.this, Profile.class);
			intent.putExtra("self", false);
			intent.putExtra("userID", itemList.get(pos).getUserID());
			Followers.this.startActivity(intent);
		}
	};

	/**
	 * Parameters are rebuilt on each call; "follow" and "followTag" both send TargetID and are
	 * told apart by the action value, and an unknown action sends only action and Add.
	 */
	private void onSearch()
	{
		UserAsyncSearch us = getSync();

		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
		nameValuePairs.add(new BasicNameValuePair("action", action)); 
		nameValuePairs.add(new BasicNameValuePair("Add", addType));
		if(action.equals("follow"))
			nameValuePairs.add(new BasicNameValuePair("TargetID", String.valueOf(userID)));
		else if(action.equals("like"))
			nameValuePairs.add(new BasicNameValuePair("PicID", String.valueOf(picID)));
		else if(action.equals("followTag"))
			nameValuePairs.add(new BasicNameValuePair("TargetID", String.valueOf(tagID)));

		// Overwrites the parameters on the shared search object, so every page request uses the
		// current field values.
		us.nameValuePairs = nameValuePairs;

		// The blocking dialog appears only when the search reports no load-more entry added;
		// otherwise the spinner started by loadMore shows progress.
		if (!us.getAddedLoadMore())
		{
			loadingDialog = ProgressDialog.show(Followers.this, "", this.getString(R.string.follower_loading), true);
			// The user can cancel the dialog with back; the callback still calls dismiss on it
			// afterwards.
			loadingDialog.setCancelable(true);
		}
		us.execute();
	}

	/**
	 * Given to UserAsyncSearch; shows the spinner inside the clicked view, then requests the next
	 * page through the same search object.
	 */
	View.OnClickListener loadMore = new View.OnClickListener()
	{
		public void onClick(View v)
		{
			startLoadingMoreSpin(v);
			onSearch();
		}
	};

	private void startLoadingMoreSpin(View v)
	{
        // The spinner lookup and animation start happen once, on the first click's view; later
        // calls only make it visible again.
        if (loadingMoreSpin == null)
        {  
        	loadingMoreSpin = (ImageView) v.findViewById(R.id.loading_more_spin);
       	 	loadingMoreSpin.setBackgroundResource(R.drawable.loading_spin); 
       	 	AnimationDrawable frameAnimation = (AnimationDrawable) loadingMoreSpin.getBackground();
       	 	frameAnimation.start();
        }
        
        loadingMoreSpin.setVisibility(View.VISIBLE);
	}
	
	/**
	 * doIt clears both progress indicators, sortData keeps the server order, and onError shows a
	 * connection-failure toast.
	 */
	private UserAsyncSearch.AsyncSearchCallBack callBack = new UserAsyncSearch.AsyncSearchCallBack()
	{
		public void doIt()
		{
			// A failing dismiss is only printed, so the spinner is still stopped.
			try
			{
				if (loadingDialog != null)
					loadingDialog.dismiss();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}

			stopLoadingMoreSpin();
		}

		public void sortData()
		{
		}
		public void onError()
		{
			HttpUtils.toastMsg(Followers.this.getString(R.string.connection_fail), Followers.this);
		}
	};	

	private void stopLoadingMoreSpin()
	{
		// Before any load-more click the spinner was never created, so there is nothing to hide.
		if (loadingMoreSpin != null)
		{
			loadingMoreSpin.setVisibility(View.INVISIBLE);
		}
	}

	protected UserAsyncSearch getSync()
	{
		// The search captures streamList and itemList on its first creation, so both must be set
		// before the first onSearch.
		if (search == null)
		{
			search = new UserAsyncSearch(this, Limit, streamList, itemList, loadMore, cl);
			search.SetCallBack(callBack);
		}

		return search;
	}

	private void setupFollowersList()
	{
		// This order matters: the list and the view must exist before onSearch, because getSync
		// hands them to the search.
		itemList = new ArrayList<UsersListRow>();
		streamList = (ListView)this.findViewById(R.id.followers_listview);
		onSearch();
	}

}

/*
 * Activity that shows the instances belonging to the user passed in its extras, fetched from the
 * server. It works in two modes: browsing, where tapping a row opens InstancePage, and selection,
 * where tapping a row returns that instance's ID and name to the caller as the result.
 * AsynchLoadInstances makes the request on a worker thread, and its onPostExecute refills
 * itemList. itemList is the same list that backs InstancesAdapter, so notifying the adapter
 * redraws the rows. Child screens are started with request code 0, and onActivityResult reacts to
 * their "refresh" or "createAndSelection" replies.
 */
package com.quasano.pictwitter.instance;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.quasano.pictwitter.Logon;
import com.quasano.pictwitter.R;
import com.quasano.pictwitter.WorldView;
import com.quasano.pictwitter.beans.User;
import com.quasano.pictwitter.util.DrawableManager;
import com.quasano.pictwitter.util.ErrorHandling;
import com.quasano.pictwitter.util.HttpUtils;
import com.quasano.pictwitter.util.TimeHelper;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InstancesList extends Activity {
	
	private ListView streamList;

	private ImageView loading;
	
	/**
	 * True from startLoadingSpin until stopLoadingSpin runs.
	 */
	private boolean isLoading;
	
	/**
	 * Shared backing list of streamAdapter; row clicks index into it by list position.
	 */
	private List<InstancesListRow> itemList;
	
	private InstancesAdapter streamAdapter;
	
	private int userID;
	private String userName;
	
	/**
	 * Selection mode, read from the "IsSelection" extra, changes how clicks, back presses and row
	 * backgrounds behave.
	 */
	private boolean isSelection;
	
	/**
	 * In selection mode, the currently chosen instance. It is set to -1 and "" when the user taps
	 * the chosen row again to clear it.
	 */
	private int instanceID;
	private String instanceName;
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Sends the user to WorldView and closes this screen when User.getInstance(null, null)
		// returns null and Logon.checkUserlogoned also reports false.
		if (User.getInstance(null, null) == null && 
				!Logon.checkUserlogoned(this)) {
			Intent intent = new Intent (this, WorldView.class);
			startActivity(intent);
			finish();
		} else {
			Bundle extras = getIntent().getExtras();
			userID = extras.getInt("UserID");
			userName = extras.getString("UserName");
			
			isSelection = extras.getBoolean("IsSelection");
			
			// The starting selection is read only in selection mode, so the highlight in getView
			// matches what the caller had chosen.
			if (isSelection) {
				instanceID = extras.getInt("InstanceID"); 
				instanceName = extras.getString("InstanceName");
			}
			
			setContentView(R.layout.instances_list);

			TextView titleView = (TextView) findViewById(R.id.instances_title);
			titleView.setText(userName + getString(R.string.instances_list_page_title));

			Button createBt = (Button) findViewById(R.id.instance_create_bt);
			
			createBt.setOnClickListener(new View.OnClickListener() {
	            @Override
	            public void onClick(View v) {
	                Intent intent = new Intent().setClass(InstancesList.this, InstanceCreatePage.class);
	                intent.putExtra("IsModify", false);
	                intent.putExtra("IsSelection", isSelection);
	                // Request code 0 is the only code onActivityResult acts on.
	                startActivityForResult(intent, 0);
	            }
	        });
			
			streamList = (ListView) findViewById(R.id.instances_list);
			
			itemList = new ArrayList<InstancesListRow>();
			streamAdapter = new InstancesAdapter(this, itemList);
			
			streamList.setAdapter(streamAdapter);
			
			streamList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				    
					InstancesListRow row = itemList.get(position);
					
					if (row != null) {
						
						if (isSelection) {
							
							// Tapping the already selected instance clears the selection
							if (row.getInstanceID() == instanceID) {
								// Clearing the selection keeps the screen open; refreshing the
								// adapter removes the highlight from the row.
								instanceID = -1;
								instanceName = "";
								
								streamAdapter.notifyDataSetChanged();
							} else {
								Intent intent = new Intent();
								
								instanceID = row.getInstanceID();
								instanceName = row.getTitle();
								
								intent.putExtra("InstanceID", instanceID);
								intent.putExtra("InstanceName", instanceName);
								// Choosing a different row returns it at once and closes the list.
								setResult(RESULT_OK, intent);
								finish();
							}
						} else {
							Intent intent = new Intent().setClass(InstancesList.this, InstancePage.class);
				            intent.putExtra("InstanceID", row.getInstanceID());
				            startActivityForResult(intent, 0);
						}
					}
				}
			});
			
			// The task is started before the spinner is shown. onPostExecute runs later on the UI
			// thread, so stopLoadingSpin always comes after startLoadingSpin.
			new AsynchLoadInstances().execute();
			startLoadingSpin();
		}
	}
	
	@Override
	public void onBackPressed() {
		// In selection mode, Back counts as a confirmed result, so the caller gets the current
		// selection. That may be the original one or the cleared -1 and "".
		if (isSelection) {
			Intent intent = new Intent();
			intent.putExtra("InstanceID", instanceID);
			intent.putExtra("InstanceName", instanceName);
			setResult(RESULT_OK, intent);
			finish();
		} else {
			super.onBackPressed();
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	    super.onActivityResult(requestCode, resultCode, data);
	    
	    if (requestCode == 0 &&
	    		resultCode == RESULT_OK &&
	    		data != null) {
	    	Bundle extras = data.getExtras();
	    	
	    	String info = extras.getString("info");
			
			// For "refresh", the list is emptied and redrawn first, so stale rows vanish while the
			// reload runs.
			if (info.equals("refresh")) {
				itemList.clear();
				streamAdapter.notifyDataSetChanged();
				new AsynchLoadInstances().execute();
				startLoadingSpin();
			} else if (info.equals("createAndSelection")) {
				Intent intent = new Intent();
				
				// The child screen replies with the lower-case keys "instanceID" and
				// "instanceName". They are passed on to this screen's caller under the capitalised
				// keys it expects.
				instanceID = extras.getInt("instanceID");
				instanceName = extras.getString("instanceName");
				
				intent.putExtra("InstanceID", instanceID);
				intent.putExtra("InstanceName", instanceName);
				setResult(RESULT_OK, intent);
				finish();
			}
	    }
	}
	
	private void startLoadingSpin() {
		isLoading = true;
		
		// The view is looked up and its frame animation started only on the first call. Later
		// calls just make it visible again.
		if (loading == null) {
			loading = (ImageView) findViewById(R.id.loading_spin);
			loading.setBackgroundResource(R.drawable.loading_spin);
			AnimationDrawable frameAnimation = (AnimationDrawable) loading.getBackground();
			frameAnimation.start();
		}
		loading.setVisibility(View.VISIBLE);
	}
	
	private void stopLoadingSpin() {
		if (loading != null) {
			loading.setVisibility(View.GONE);
		}
		isLoading = false;
	}
	
	/**
	 * doInBackground performs the network call off the UI thread. onPostExecute runs on the UI
	 * thread, so the list changes and adapter notifications happen where the ListView reads them.
	 */
	private class AsynchLoadInstances extends AsyncTask<Void, Void, String> {
		@Override
		protected String doInBackground(Void... arg0) {
			return requestAndloadInstances();
		}

		@Override
		protected void onPostExecute(String data) {
			
			stopLoadingSpin();
			
			try {
				
				JSONArray jsonArray = ErrorHandling.handleJArrayResponse(data, InstancesList.this);
				
				handleItemList(jsonArray, false);
				
				streamAdapter.notifyDataSetChanged();
			} catch (JSONException e) {
				Log.e("JSON", "There was an error parsing the JSON", e);
				// The adapter is still notified on a parse error. handleItemList may already have
				// cleared the list and added some rows before the failure.
				streamAdapter.notifyDataSetChanged();
			}
		}
	}
	
	private String requestAndloadInstances() {
		// Builds the request parameters action=instance, Add=0 and TargetUserID=userID.
		// HttpUtils.addCommentParmeter processes them before they are sent to HttpUtils.BasicURl.
		// The raw response string is returned.
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
		
		nameValuePairs.add(new BasicNameValuePair("action", "instance"));
		nameValuePairs.add(new BasicNameValuePair("Add", "0"));
		nameValuePairs.add(new BasicNameValuePair("TargetUserID", String.valueOf(userID)));
	
		return HttpUtils.requestData(HttpUtils.BasicURl,
				HttpUtils.addCommentParmeter(nameValuePairs));
	}
	
	private void handleItemList(JSONArray jarray, boolean updateOtherStream) throws JSONException {
		
		// A null array leaves the current rows untouched. Otherwise the list is replaced with one
		// InstancesListRow per JSON object, in array order.
		if (jarray != null) {
			itemList.clear();
			
			for (int i = 0; i < jarray.length(); i++) {
				JSONObject jo = jarray.getJSONObject(i);
				InstancesListRow row = new InstancesListRow(jo);
				itemList.add(row);
			}
		}
	}
	
	public class InstancesAdapter extends ArrayAdapter<InstancesListRow> {
		
		private static final int INSTANCE_ROW = 0;
		private LayoutInflater mInflater;

		public InstancesAdapter(Activity activity, List<InstancesListRow> itemListRows) {
			// Resource 0 is passed because getView inflates instance_list_row itself.
			super(activity, 0, itemListRows);
			mInflater = activity.getLayoutInflater();
		}
		
		@Override
		public int getViewTypeCount() {
			// All rows share one layout, so a single view type lets the ListView recycle any row
			// for any position.
			return 1;
		}

		@Override
		public int getItemViewType(int position) {
			return INSTANCE_ROW;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			ViewHolder holder = null;

			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.instance_list_row, null);
				holder = getViewHolder(convertView);
			} else {

				holder = (ViewHolder) convertView.getTag();

				// A recycled view without a ViewHolder tag is replaced by a fresh inflation, so
				// holder is never null below.
				if (holder == null) {
					convertView = mInflater.inflate(R.layout.instance_list_row, null);
					holder = getViewHolder(convertView);
				}
			}

			InstancesListRow row = getItem(position);
			
			// The default avatar is set before the async fetch, so a recycled view does not
			// briefly show the previous row's picture.
			holder.instanceImage.setImageResource(R.drawable.instance_avatar_default);
			DrawableManager.fetchDrawableOnThread(row.getFeedURL(), holder.instanceImage);
			holder.instanceTitle.setText(row.getTitle());
			
			holder.instanceTime.setText(TimeHelper.getPreviosTimeFormat(row.getCreatedTime(), InstancesList.this));
			
			holder.instancePicCnt.setText(String.valueOf(row.getPicCnt()));
			holder.instanceUserCnt.setText(String.valueOf(row.getUserCnt()));
			
			String desc = "";
			
			// The description is chosen as follows. With no pictures, it is the owner name plus
			// the create text. With pictures and an empty desc, it is the user name plus the
			// add-picture text. Otherwise it is "name: desc", for example "Ann: beach trip".
			if (row.getPicCnt() == 0) {
				desc = row.getOwnerName() +
								getString(R.string.instances_desc_create_instance);
			} else if (row.getDesc().length() == 0) {
				desc = row.getUserName() + getString(R.string.instances_desc_add_picture);
			} else {
				desc = row.getUserName() + ": " + row.getDesc();
			}
			
			holder.instanceDesc.setText(desc);
			
			// In selection mode only the chosen row gets the highlight drawable. Clearing the
			// background on the other rows removes a highlight left on a recycled view.
			if (isSelection) {
				if (row.getInstanceID() == instanceID) {
					holder.instanceFrame.setBackgroundResource(R.drawable.instance_selection_bg);
				} else {
					holder.instanceFrame.setBackgroundDrawable(null);
				}
			} else {
				// Browsing mode alternates shades by position: rows 0, 2, 4 get #d0d0d0 and rows
				// 1, 3, 5 get #dddddd.
				if (position % 2 == 0) {
					holder.instanceFrame.setBackgroundColor(Color.parseColor("#d0d0d0"));
				} else {
					holder.instanceFrame.setBackgroundColor(Color.parseColor("#dddddd"));
				}
			}

			return convertView;
		}
		
		private ViewHolder getViewHolder(View convertView) {

			ViewHolder holder = new ViewHolder();
			
			holder.instanceFrame = (LinearLayout) convertView.findViewById(R.id.instance_bg);
			holder.instanceImage = (ImageView) convertView.findViewById(R.id.instance_image);
			holder.instanceTitle = (TextView) convertView.findViewById(R.id.instance_title);
			holder.instanceTime = (TextView) convertView.findViewById(R.id.instance_time);
			holder.instanceDesc = (TextView) convertView.findViewById(R.id.instance_desc);
			holder.instanceUserCnt = (TextView) convertView.findViewById(R.id.instance_user_cnt);
			holder.instancePicCnt = (TextView) convertView.findViewById(R.id.instance_pic_cnt);
			
			// The holder is stored as the view's tag, so the child views are looked up once per
			// inflation rather than on every getView call.
			convertView.setTag(holder);

			return holder;
		}
		
		public class ViewHolder {
			LinearLayout instanceFrame;
			
			ImageView instanceImage;
			TextView instanceTitle;
			TextView instanceTime;
			TextView instanceDesc;
			TextView instanceUserCnt;
			TextView instancePicCnt;
		}
	}
}

/*
 * Binds a list of user rows to a ListView using two row kinds: user rows, and a single "load more"
 * row at the position equal to the stored total record count. Each user row shows an avatar
 * fetched on a thread, a name, a background summary, info text and a follow button. The follow
 * button's listener passes 1 or -1 depending on the row's follow status. followAll joins every
 * row's user ID into one background request and, when a JSON array comes back, marks every row
 * Followed and redraws. Callers must keep setTotalRecord and setThereMore current so the load-more
 * row lands at the right index and hides when nothing remains.
 */
package com.quasano.pictwitter.searchusers;

import android.app.Activity;
import android.graphics.Color;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quasano.pictwitter.R;
import com.quasano.pictwitter.beans.User;
import com.quasano.pictwitter.listener.ItemOnClickListener;
import com.quasano.pictwitter.profile.ProfileUtils;
import com.quasano.pictwitter.profile.UsersListRow;
import com.quasano.pictwitter.util.DrawableManager;
import com.quasano.pictwitter.util.ErrorHandling;
import com.quasano.pictwitter.util.HttpUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;

/**
 * Two view types let the ListView recycle load-more rows and user rows separately, so the
 * convertView passed to getView normally matches the kind of row being drawn.
 */
public class ResultsUsersAdapter extends ArrayAdapter<UsersListRow> {
	private final static int ROW_TYPE_CNT = 2;
	private final static int PIC_ROW = 0;
	private final static int LOAD_MORE_ROW = 1;
	private LayoutInflater mInflater;
	private String rowBgColor = "#ffffff";
	private Activity activity;
	private List<UsersListRow> itemListRows = null;
	private View.OnClickListener loadMoreListener = null; 
	private ItemOnClickListener.ItemOnClick selfListener = null;
	private ItemOnClickListener.ItemOnClick followListener = null;
	/**
	 * Decides whether the load-more row is shown and clickable; while false, getView hides that
	 * row.
	 */
	private boolean _isThereMore;
	/**
	 * Position that receives the load-more row; for example, 20 user rows at positions 0–19 put it
	 * at 20.
	 */
	private int _totalRecord;
		
	public ResultsUsersAdapter(Activity activity, List<UsersListRow> items, ItemOnClickListener.ItemOnClick itemL, View.OnClickListener loadMore, ItemOnClickListener.ItemOnClick followListener, String color) {
		super(activity, 0, items);
		itemListRows = items;
		mInflater = activity.getLayoutInflater();
		selfListener = itemL;
		loadMoreListener = loadMore;
		this.followListener = followListener ;
		this.activity = activity;
		this.rowBgColor = color;
	}
	
	public int getTotalRecord(){
		return this._totalRecord;
	}
	
	public void setTotalRecord(int total){
		this._totalRecord = total;
	}
	
	public boolean isThereMore() {
		return this._isThereMore;
	}

	public void setThereMore(boolean _isThereMore) {
		this._isThereMore = _isThereMore;
	}
	
	/**
	 * Builds a comma-separated ID list: rows with IDs 5, 9 and 12 give "5,9,12". An empty or null
	 * list still sends a request with an empty string.
	 */
	public void followAll() {
		StringBuilder stb = new StringBuilder() ;
		for(int i = 0; itemListRows != null && i < itemListRows.size(); i++) {
			if(i > 0 )
				stb.append("," + itemListRows.get(i).getUserID()) ;
			else
				stb.append(itemListRows.get(i).getUserID()) ;
		}
		new FollowAsyncTask().execute(stb.toString()) ;
	}
	
	
	@Override
	public int getViewTypeCount() {
		return ROW_TYPE_CNT;
	}

	@Override
	public int getItemViewType(int position) {
		// Only the position equal to _totalRecord gets type 1; every other position gets type 0,
		// and both values must stay below getViewTypeCount.
		return (position == _totalRecord) ? LOAD_MORE_ROW : PIC_ROW;
	}
	    
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (position == _totalRecord ) {
			if (null == convertView) {
				convertView = mInflater.inflate(R.layout.load_more_row, null);
				convertView.setOnClickListener(loadMoreListener);
			}
			// With no more data, the text and the whole row are hidden and the click listener is
			// removed, so a tap can no longer start a load.
			if (!_isThereMore) {
				((TextView) convertView.findViewById(R.id.load_more_text)).setVisibility(View.GONE);
				convertView.setOnClickListener(null);
				convertView.setVisibility(View.GONE);
			}
		} else {
			ViewHolder holder;

			// A recycled view is inflated again unless it carries a holder and has an avatar view,
			// which keeps a load-more view from being reused as a user row.
			if (convertView == null || convertView.getTag() == null || convertView.findViewById(R.id.user_avatar) == null ) {
				convertView = mInflater.inflate(R.layout.users_list_row, null);
				holder = new ViewHolder();
				holder.rowFrame = (RelativeLayout) convertView.findViewById(R.id.row_frame);
				holder.userAvatarView = (ImageView) convertView.findViewById(R.id.user_avatar);
				holder.userNameView = (TextView) convertView.findViewById(R.id.user_name);
				holder.userBackground = (TextView) convertView.findViewById(R.id.user_background);
				holder.userInfoView = (TextView) convertView.findViewById(R.id.user_info);
				holder.userFollowedBt = (ImageView) convertView.findViewById(R.id.user_follow_bt);
	
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
				// Puts the placeholder back before the async fetch, so a recycled row does not
				// show the previous user's picture while the new one loads.
				holder.userAvatarView.setImageResource(R.drawable.user_avatar_default_small);
			}
	
			UsersListRow row = getItem(position);
	
			DrawableManager.fetchDrawableOnThread(row.getAvatarUrl(), holder.userAvatarView);
	
			holder.userNameView.setText(row.getUserName());
	
			int pos = position;
			// The avatar and the name share one listener carrying the row position and 1, which
			// hands the tap to selfListener.
			ItemOnClickListener sl = new ItemOnClickListener(pos, 1,
					selfListener);
	
			// Color.parseColor throws IllegalArgumentException if the color string from the
			// constructor cannot be parsed.
			holder.rowFrame.setBackgroundColor(Color.parseColor(rowBgColor));
			holder.userAvatarView.setOnClickListener(sl);
			holder.userNameView.setOnClickListener(sl);
	
			String bg = new ProfileUtils(activity).bgInfoSummary(row
					.getGender(), row.getBirthDate(), row.getCareer(), row
					.getCity());
			holder.userBackground.setText(bg);
			// An empty summary is set to GONE so the line takes no space.
			if (bg.length() == 0)
				holder.userBackground.setVisibility(View.GONE);
			else
				holder.userBackground.setVisibility(View.VISIBLE);
	
			holder.userInfoView.setText(row.getUserInfo());
	
			// Guests and the signed-in user's own row get the button set to INVISIBLE, which keeps
			// the layout's spacing.
			if (User.isGuest()
					|| row.getUserID() == User.getInstance(null,
							null).getUserID()) {
				holder.userFollowedBt.setVisibility(View.INVISIBLE);
			} else {
				holder.userFollowedBt.setVisibility(View.VISIBLE);
				UsersListRow.FollowStatus f = row.getFollowed();
				// NotFollowed shows the follow image and passes 1, while Followed shows the
				// pressed image and passes -1. Any other status leaves whatever image and listener
				// the recycled view already had.
				switch (f) {
				case NotFollowed:
					holder.userFollowedBt
							.setImageResource(R.drawable.users_list_follow_bt);
					if (followListener != null) {
						ItemOnClickListener fl = new ItemOnClickListener(pos,
								1, followListener);
						holder.userFollowedBt.setOnClickListener(fl);
					}
	
					break;
				case Followed:
					holder.userFollowedBt
							.setImageResource(R.drawable.users_list_follow_bt_pressed);
					if (followListener != null) {
						ItemOnClickListener fl = new ItemOnClickListener(pos,
								-1, followListener);
						holder.userFollowedBt.setOnClickListener(fl);
					}
					break;
				default:
					break;
				}
			}
		}

		return convertView;
	}

	public class ViewHolder {
		RelativeLayout rowFrame;

		ImageView userAvatarView;

		TextView userNameView;
		TextView userBackground;

		TextView userInfoView;

		ImageView userFollowedBt;
	}
	
	private class FollowAsyncTask extends AsyncTask<String, Void, String> {

		@Override
		protected String doInBackground(String... ps) {
			String targetuids = ps[0] ;
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(3);
			nameValuePairs.add(new BasicNameValuePair("action", "followAll"));
			nameValuePairs.add(new BasicNameValuePair("TargetIDs", targetuids));
			return HttpUtils.requestData(HttpUtils.BasicURl, HttpUtils
					.addCommentParmeter(nameValuePairs));
		}

		@Override
		protected void onPostExecute(String data) {
			
			JSONArray jA = ErrorHandling.handleJArrayResponse(
					data, activity);
			
			// Only a non-null array from ErrorHandling counts as success. Every local row is then
			// set to Followed without reading the array's content, and notifyDataSetChanged
			// redraws the buttons.
			if (jA != null) {
				for(int i = 0; itemListRows != null && i < itemListRows.size(); i++)  {
					itemListRows.get(i).setFollowed(UsersListRow.FollowStatus.Followed) ;
				}
				ResultsUsersAdapter.this.notifyDataSetChanged() ;
			}
		}

	}
}

/*
 * Builds the list rows for a screen of users: each row shows a user's name, avatar, optional
 * distance or update time, a background summary, and tiny pictures laid out four per line, plus
 * follow and message buttons. The final list position is always drawn as a load-more footer
 * instead of a user row. Clicks on the footer start a spinner and call a registered callback, and
 * follow clicks run a background request whose result updates the shared row list and triggers a
 * rebind. The feed type chosen at construction decides which parts of a row appear and how wide
 * the tiny pictures are.
 */
package com.quasano.pictwitter.nearby;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quasano.pictwitter.R;
import com.quasano.pictwitter.beans.PicStreamRow;
import com.quasano.pictwitter.beans.User;
import com.quasano.pictwitter.notifications.PersonalMessagePage;
import com.quasano.pictwitter.profile.ProfileUtils;
import com.quasano.pictwitter.util.DrawableManager;
import com.quasano.pictwitter.util.ErrorHandling;
import com.quasano.pictwitter.util.HttpUtils;
import com.quasano.pictwitter.util.PicStreamUtils;
import com.quasano.pictwitter.util.ShareUtils;
import com.quasano.pictwitter.util.TimeHelper;
import com.quasano.pictwitter.world.GridViewUtils;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NearbyUsersAdapter extends ArrayAdapter<NearbyUserRow> {

	/**
	 * Each horizontal line under a user holds this many tiny pictures; with 6 pictures, lines
	 * start at indexes 0 and 4, giving lines of 4 and 2.
	 */
	private static final int PICS_PER_LINE = 4;
	private Activity activity;
	private LayoutInflater mInflater;
	private int picWidth;
	private PicStreamUtils picStreamUtils;
	private ProfileUtils profileUtils;
	/**
	 * The same list handed to the superclass, so the follow task reads items from it by position
	 * and marks them followed before rebinding.
	 */
	List<NearbyUserRow> itemList;
	private int feedType;
	/**
	 * Until a caller sets this, the footer text stays invisible and the footer ignores clicks.
	 */
	private boolean isThereMore = false;
	/**
	 * Set by a footer click and never cleared here, so the caller must reset it through
	 * setIsLoading(false) once loading ends or later footer clicks do nothing.
	 */
	private boolean isLoading;
	/**
	 * View types must lie in the range 0 to getViewTypeCount() - 1 so the list recycles footer and
	 * user rows separately.
	 */
	private static final int LOAD_MORE_ROW = 1;
	private static final int PIC_ROW = 0;
	private static final int ROW_TYPE_CNT = 2;
	public static final int FEEDS_TYPE_NEARBY = 0;
	public static final int FEEDS_TYPE_TAG_MEMBERS = 1;
	public static final int FEEDS_TYPE_CLOSE_FRIENDS = 2;

	public static interface LoadMoreCallback {
	    public void callbackCall();
	}
	/**
	 * When left null, a footer click still shows the spinner and sets the loading flag, but
	 * nothing loads.
	 */
	public LoadMoreCallback loadMoreCallback = null;
	
	public NearbyUsersAdapter(Activity act, List<NearbyUserRow> itemListRows, int type) {
		super(act, 0, itemListRows);

		this.activity = act;
		this.mInflater = activity.getLayoutInflater();
		// For example, a 480-pixel-wide display gives 100, and a close-friends feed takes 10 off,
		// giving 90.
		this.picWidth = getTinyPicWidth(act);
		if(type == FEEDS_TYPE_CLOSE_FRIENDS){
			this.picWidth -= 10;
		}
		this.picStreamUtils = new PicStreamUtils(activity);
		this.profileUtils = new ProfileUtils(act);
		this.itemList = itemListRows;
		this.feedType = type;
	}
	
	public void setIsThereMore(boolean more){
	    this.isThereMore = more;
	}
	public void setIsLoading(boolean loading){
	    this.isLoading = loading;
	}
	
	public int getViewTypeCount(){
        return ROW_TYPE_CNT;
    }
    /**
     * Matches the footer test in getView, so a recycled view always comes from the same kind of
     * row.
     */
    public int getItemViewType(int position){
        if(position == getCount() - 1){
            return LOAD_MORE_ROW;
        }
        else{
            return PIC_ROW;
        }
    }
    
	/**
	 * Caches the child views of a user row in the row's tag, so a recycled row skips the
	 * findViewById lookups.
	 */
	public class ViewHolder {
		public ImageView avatarView;
		public TextView nameView;
		public TextView distanceView;
		public TextView backgroundView;
		public TextView descView;
		public ImageView followBt;
		public ImageView meowBt;
		public LinearLayout picturesList;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
	    if(position == getCount() - 1){//load_more row
	        if(convertView == null){
	            convertView = mInflater.inflate(R.layout.load_more_row, null);
	        }
	        
	        // The footer keeps its place in the list; only its text is hidden and its listener
	        // removed, so a recycled footer stays inert.
	        if(isThereMore == false) {
	            TextView loadmoreText = (TextView) convertView.findViewById(R.id.load_more_text);
	            loadmoreText.setVisibility(View.INVISIBLE);
	            
	            convertView.setOnClickListener(null);
	        }else {
	            ((TextView) convertView.findViewById(R.id.load_more_text)).setVisibility(View.VISIBLE);
	            convertView.setOnClickListener(new View.OnClickListener() {
                        
                        @Override
                        public void onClick(View v) {
                            // This guard stops repeated taps from starting more than one load
                            // until the flag is cleared from outside.
                            if (isLoading == false) {
                                isLoading = true;
                                startLoadingMoreSpin(v);
                                
                                if(loadMoreCallback != null) {
                                    loadMoreCallback.callbackCall();
                                }
                            }
                        }
                    });
	        }
	        
	    }
	    else{
    		ViewHolder holder;
    		if (convertView == null) {
    
    			holder = new ViewHolder();
    
    			convertView = mInflater.inflate(R.layout.nearby_user_row, null);
    
    			holder.avatarView = (ImageView) convertView
    					.findViewById(R.id.user_avatar);
    			holder.nameView = (TextView) convertView
    					.findViewById(R.id.user_name);
    			holder.distanceView = (TextView) convertView
    					.findViewById(R.id.user_distance);
    			holder.backgroundView = (TextView) convertView
    					.findViewById(R.id.user_background);
    			holder.descView = (TextView) convertView
    					.findViewById(R.id.user_desc);
    			holder.followBt = (ImageView) convertView
    					.findViewById(R.id.user_follow_bt);
    			holder.meowBt = (ImageView) convertView
    					.findViewById(R.id.user_meow_bt);
    			holder.picturesList = (LinearLayout) convertView
    					.findViewById(R.id.user_pictures);
    
    			convertView.setTag(holder);
    		} else {
    			holder = (ViewHolder) convertView.getTag();
    		}
    		
    		final int userID;
    		final NearbyUserRow userRow = getItem(position);
    		
    		holder.nameView.setText(userRow.getNickName());
    		
    		userID = userRow.getUserID();
    		picStreamUtils.setupProfileAccess(userID, holder.avatarView, holder.nameView);
    		
    		// The feed type is fixed per adapter, so a distance view hidden here never needs to be
    		// made visible again.
    		if (feedType == FEEDS_TYPE_NEARBY) {  
    		    holder.distanceView.setText(displayDistance(
	                    activity, userRow.getDistance()));
    		}
    		else{
    		    holder.distanceView.setVisibility(View.GONE);
    		}
    
    		
    		
    		// The placeholder is set before the background fetch, so a recycled row does not keep
    		// the previous user's avatar while the new one loads.
    		holder.avatarView.setImageResource(R.drawable.user_avatar_default_small);
    
    		if(feedType == FEEDS_TYPE_CLOSE_FRIENDS){ //update time
    		    DrawableManager.fetchDrawableOnThread(userRow.getTinyAvatar(), holder.avatarView);
                LinearLayout.LayoutParams avatarParams = (LinearLayout.LayoutParams) holder.avatarView.getLayoutParams();
                // Layout parameter sizes are in pixels, so the close-friends avatar is 25 by 25
                // pixels whatever the screen density.
                avatarParams.width = 25;
                avatarParams.height = 25;
    		    holder.avatarView.setLayoutParams(avatarParams);
    		    
    		    LinearLayout avatarDiv = (LinearLayout) convertView.findViewById(R.id.user_avatar_div);
                // Resource id 0 clears the avatar container's background.
                avatarDiv.setBackgroundResource(0);
    		    
    		    holder.backgroundView.setVisibility(View.GONE);
    		    holder.descView.setVisibility(View.GONE);
    		    holder.picturesList.setPadding(5, 5, 0, 0);
    		    
    		    TextView updateTime = (TextView) convertView.findViewById(R.id.update_time);
    		    String time = TimeHelper.getPreviosTimeFormat(userRow.getUpdateTime(), activity);
    		    // When no time string comes back, the update-time view is hidden, so a recycled
    		    // row shows no earlier user's time.
    		    if(time != null){
    		        updateTime.setVisibility(View.VISIBLE);
                    updateTime.setText(time);
                }else{
                    updateTime.setVisibility(View.GONE);
                }
            } else{
    		    DrawableManager.fetchDrawableOnThread(userRow.getAvatar(), holder.avatarView);
        		
        		
        		// An empty summary hides the view, so no blank gap is left in the row.
        		String bg = profileUtils.bgInfoSummary(userRow.getGender(), userRow.getBirthDate(), userRow.getCareer(),
        				userRow.getCity());
        		holder.backgroundView.setText(bg);
        		if (bg.length() == 0)
        			holder.backgroundView.setVisibility(View.GONE);
        		else
        			holder.backgroundView.setVisibility(View.VISIBLE);
        
        		holder.descView.setText(userRow.getDesc());
    		}
    
    		// A recycled row still holds the earlier user's picture lines, so they are cleared
    		// before the new ones are built.
    		holder.picturesList.removeAllViews();
    		List<PicStreamRow> pics = userRow.getPictures();
    
    		if (pics != null) {
    			LinearLayout line = null;
    			for (int i = 0; i < pics.size(); i++) {
    				// A new horizontal line starts at every multiple of PICS_PER_LINE; line is
    				// never null when used because i starts at 0.
    				if (i % PICS_PER_LINE == 0) {
    					line = new LinearLayout(activity);
    					line.setLayoutParams(new LinearLayout.LayoutParams(
    							LinearLayout.LayoutParams.FILL_PARENT,
    							LinearLayout.LayoutParams.WRAP_CONTENT));
    					line.setOrientation(LinearLayout.HORIZONTAL);
    					holder.picturesList.addView(line);
    				}
    
    				ImageView tinyView = new ImageView(activity);
    				tinyView.setPadding(5, 5, 5, 5);
    				LinearLayout.LayoutParams tinyLayout = new LinearLayout.LayoutParams(
    						picWidth, picWidth);
    				// Each tiny picture is a square picWidth by picWidth, with 5 pixels of padding
    				// on every side inside it.
    				line.addView(tinyView, tinyLayout);
    
    				final PicStreamRow pr = pics.get(i);
    				DrawableManager.fetchDrawableOnThread(pr.getTinyURL(),
    						tinyView);
    				tinyView.setOnClickListener(new View.OnClickListener() {
    
    					public void onClick(View v) {
    						GridViewUtils.enterCommentsPage(activity,
    								0, pr, true);
    					}
    
    				});
    			}
    		}
    		final int uid = userRow.getUserID();
    		// Both buttons appear only for users other than the current one, when the current user
    		// is not a guest, and never in the close-friends feed.
    		if (uid != User.getInstance(null, null).getUserID() && !User.isGuest() && feedType != FEEDS_TYPE_CLOSE_FRIENDS) {
    			holder.followBt.setVisibility(View.VISIBLE);
    			if (userRow.getFollowed()) {
    				holder.followBt.setImageResource(R.drawable.users_list_follow_bt_pressed);
    				final ViewHolder followHolder = holder;
    				holder.followBt.setOnClickListener(new View.OnClickListener() {
    
    					// The image flips at once. The row's followed flag changes only after the
    					// server succeeds, and the rebind that follows then attaches the listener
    					// for the new state; after a failure the rebind flips the image back.
    					public void onClick(View v) {
    						followHolder.followBt
    								.setImageResource(R.drawable.users_list_follow_bt);
    						// The second argument -1 asks the server to unfollow, and 1 asks it to
    						// follow; position picks the row whose flag is updated later.
    						new AsyncFollowRequest().execute(position, -1);
    					}
    				});
    			} else {
    				holder.followBt.setImageResource(R.drawable.users_list_follow_bt);
    				final ViewHolder followHolder = holder;
    				holder.followBt.setOnClickListener(new View.OnClickListener() {
    
    					public void onClick(View v) {
    						followHolder.followBt
    								.setImageResource(R.drawable.users_list_follow_bt_pressed);
    						new AsyncFollowRequest().execute(position, 1);
    					}
    				});
    			}
    		} else {
    			holder.followBt.setVisibility(View.GONE);
    		}
    
    		if (uid != User.getInstance(null, null).getUserID() && !User.isGuest() && feedType != FEEDS_TYPE_CLOSE_FRIENDS) {
    			holder.meowBt.setVisibility(View.VISIBLE);
    
    			if (userRow.getCanMessage()) {
    				holder.meowBt.setImageResource(R.drawable.profile_meow_bts);
    				holder.meowBt.setOnClickListener(new View.OnClickListener() {
    
    					public void onClick(View v) {
    						Intent intent = new Intent().setClass(
    								activity,
    								PersonalMessagePage.class);
    						intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
    						// The message page receives the target's id and nickname and opens in
    						// compose mode, brought forward if it is already in the task.
    						intent.putExtra("toID", uid);
    						String userName = userRow.getNickName();
    						intent.putExtra("userName", userName);
    						intent.putExtra("composing", true);
    						activity.startActivity(intent);
    					}
    				});
    			} else {
    				// With messaging not allowed, a disabled image is shown and the listener is
    				// removed, so a recycled row cannot keep an old click action.
    				holder.meowBt.setImageResource(R.drawable.profile_meow_bt_disabled);
    				holder.meowBt.setOnClickListener(null);
    			}
    		} else {
    			holder.meowBt.setVisibility(View.GONE);
    		}
	     }
    
    		return convertView;
    	}

	/**
	 * Takes two integers, the row position and the follow direction (1 or -1), and sends a follow
	 * action for that row's user.
	 */
	private class AsyncFollowRequest extends AsyncTask<Integer, Void, String> {
		private int pos, add;

		@Override
		protected String doInBackground(Integer... poss) {
			// The position is read against itemList at run time, so it refers to whatever item
			// sits there when the task runs.
			pos = poss[0];
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(3);
			nameValuePairs.add(new BasicNameValuePair("action", "follow"));
			add = poss[1];
			nameValuePairs.add(new BasicNameValuePair("Add", String.valueOf(add)));
			int uid = itemList.get(pos).getUserID();
			nameValuePairs.add(new BasicNameValuePair("TargetID", String
					.valueOf(uid)));
			nameValuePairs.add(new BasicNameValuePair("NickName", URLEncoder
					.encode(User.getInstance(null, null).getName())));
			// The raw response string goes to onPostExecute, which treats a null string as a
			// connection failure.
			return HttpUtils.requestData(HttpUtils.BasicURl,
					HttpUtils.addCommentParmeter(nameValuePairs));
		}

		protected void onPostExecute(String data) {
			// A null array means the response was not a usable result, and the row's followed flag
			// is left unchanged.
			JSONArray jsonArray = ErrorHandling.handleJArrayResponse(data, activity);

			if (jsonArray == null) {
				// The rebind puts the button back to the row's unchanged state.
				notifyDataSetChanged();
				if (data != null) {
					try {
						// Codes -5002 and -5003 each show their own string resource; any other
						// code, including 0, returns with no further message.
						int errnum = new JSONObject(data).getInt("errnum");
						if(errnum != 0) {
						    if(errnum == -5002) {
						        HttpUtils.toastMsg(activity.getString(R.string.follow_fail_blocked), activity);
						    }else if(errnum == -5003) {
						        HttpUtils.toastMsg(activity.getString(R.string.follow_fail_be_blocked), activity);
						    }
						}
						return ;
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				
				HttpUtils.toastMsg(activity.getString(R.string.connection_fail), activity);
				return;
			}
			// The flag changes only after success; the rebind that follows then draws the button
			// and its listener for the new state.
			if (add == 1) {
				itemList.get(pos).setFollowed(true);
			} else {
				itemList.get(pos).setFollowed(false);
			}
			notifyDataSetChanged();
		}
	}

	/**
	 * Maps a distance to one of five bucket labels followed by the localized unit string;
	 * boundaries are exclusive above, so exactly 5 falls in "5~25".
	 */
	public static String displayDistance(Context con, double distance) {
		
		Locale locale = ShareUtils.getLocale();
		// For Chinese-language locales the value is first divided by 1.6: 3.2 becomes 2.0 and
		// gives "1~5", while the same 3.2 elsewhere gives "1~5" too, and 8 becomes 5.0 and gives
		// "5~25".
		if(locale.getLanguage().equals("zh")) {
		    distance = distance / 1.6;
		}
		
		String ret;
		if (distance < 1)
			ret = "<1" + con.getString(R.string.distance_unit);
		else if (distance < 5)
			ret = "1~5" + con.getString(R.string.distance_unit);
		else if (distance < 25)
			ret = "5~25" + con.getString(R.string.distance_unit);
		else if (distance < 100)
			ret = "25~100" + con.getString(R.string.distance_unit);
		else
			ret = ">100" + con.getString(R.string.distance_unit);

		return ret;
	}

	/**
	 * Chooses a tiny-picture side length from the display width: 480 gives 100 and 320 gives 60,
	 * while widths under 220 fall back to the starting value of 100.
	 */
	public static int getTinyPicWidth(Context con) {
		int ret = 100;
		int displayW = DrawableManager.getSystemDisplayWidth(con);
		if (displayW >= 550)
			ret = 110;
		else if (displayW >= 450)
			ret = 100;
		else if (displayW >= 300)
			ret = 60;
		else if (displayW >= 220)
			ret = 45;

		return ret;
	}
	
	/**
	 * Remembers the spinner whose animation was last started, so a click on the same footer view
	 * does not restart it.
	 */
	private ImageView loadingMoreSpin;
    /**
     * The spinner is looked up in the clicked row and its animation started when that row is new.
     * Later calls on the same row just make its view visible again.
     */
    private void startLoadingMoreSpin(View v){
        ImageView spin = (ImageView)v.findViewById(R.id.loading_more_spin);
        if(loadingMoreSpin != spin){
            loadingMoreSpin = spin;
            loadingMoreSpin.setBackgroundResource(R.drawable.loading_spin);
            AnimationDrawable frameAnimation = (AnimationDrawable) loadingMoreSpin.getBackground();
            frameAnimation.start();
        } 
        loadingMoreSpin.setVisibility(View.VISIBLE);
    }
    /**
     * Only hides the last spinner; the loading flag is separate and must be cleared through
     * setIsLoading.
     */
    public void stopLoadingMoreSpin(){
        if(loadingMoreSpin != null){
            loadingMoreSpin.setVisibility(View.INVISIBLE);
        }
    }
}

/*
 * Binds MediumStreamRow items to list rows of three layouts: a pic row, a footer at the last
 * position that offers loading more, and, for TAG_PROFILE_PIC_LIST_TYPE, a header at position 0
 * filled from tagProfileInfoJSON. The owner sets isThereMore and isLoading before the list redraws
 * and assigns loadMoreCallback. A footer click shows a spinner and calls that callback, and the
 * owner calls stopLoadingMoreSpin when done. streamType picks which optional fields each pic row
 * shows and how large its image is. getItemViewType and getView test positions in the same order,
 * so each recycled view matches its layout.
 */
package com.quasano.pictwitter.picstreamMedium;

import android.app.Activity;
import android.graphics.drawable.AnimationDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quasano.pictwitter.R;
import com.quasano.pictwitter.nearby.NearbyUsersAdapter;
import com.quasano.pictwitter.tags.TagPicsGridView;
import com.quasano.pictwitter.tags.TagsUtils;
import com.quasano.pictwitter.util.DrawableManager;
import com.quasano.pictwitter.util.PicStreamUtils;
import com.quasano.pictwitter.util.TimeHelper;
import com.quasano.pictwitter.world.GridViewUtils;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class MediumStreamAdapter extends ArrayAdapter<MediumStreamRow>{
	private PicStreamUtils picStreamUtils;
	private TagsUtils tagUtils;
	/**
	 * Values for streamType given to the constructor; they decide whether a header exists and
	 * which fields pic rows show.
	 */
	public static final int TAG_PIC_LIST_TYPE = 0;
	public static final int NEARBY_PIC_LIST_TYPE = 1;
	public static final int TAG_PROFILE_PIC_LIST_TYPE = 2;
	public static final int PIC_STREAM_FRIENDS_BRIEF = 3;
	private int streamType;
	private LayoutInflater mInflater;
    private Activity activity;
    /**
     * isThereMore decides whether the footer offers loading; isLoading makes footer clicks do
     * nothing while a load runs.
     */
    private boolean isThereMore = false;
	private boolean isLoading;
    public LoadMoreCallback loadMoreCallback = null;
    /**
     * The spinner is found in the first footer clicked and reused afterwards, so
     * stopLoadingMoreSpin can hide it.
     */
    private ImageView loadingMoreSpin;
    
    /**
     * Row type ids. ListView needs each one below getViewTypeCount, so the header id 2 is why that
     * count becomes 3 for tag-profile lists.
     */
    private static final int PIC_ROW = 0;
    private static final int LOAD_MORE_ROW = 1;
    private static final int TAG_PROFILE_INFO_ROW = 2;
    private static final int ROW_TYPE_CNT = 2;
    /**
     * Header data read by getView and updated by the follow button; it must hold every key read
     * there.
     */
    public JSONObject tagProfileInfoJSON = null;
    private View.OnClickListener followLis = null;
    private View.OnClickListener unfollowLis = null;
	
	public MediumStreamAdapter(Activity act, List<MediumStreamRow> itemListRows, int type) {
		super(act, 0, itemListRows);
		activity = act;
		mInflater = activity.getLayoutInflater();
		picStreamUtils = new PicStreamUtils(activity);
		streamType = type;
		tagUtils = new TagsUtils(activity);
	}
	
	public void setIsThereMore(boolean more) {
		isThereMore = more;
	}
	
	public void setIsLoading(boolean loading) {
		isLoading = loading;
	}
	
	public int getViewTypeCount() {
		if(streamType == TAG_PROFILE_PIC_LIST_TYPE) return ROW_TYPE_CNT+1; 
		else return ROW_TYPE_CNT;
	}
	
	public int getItemViewType(int position) {
		// The header check comes first, so in a tag-profile list with one item, position 0 is the
		// header rather than the footer. In every other case the last position is the footer, so
		// the rows list must include one item for it.
		if(streamType == TAG_PROFILE_PIC_LIST_TYPE && position==0) return TAG_PROFILE_INFO_ROW;
		else return (position == getCount() - 1) ? LOAD_MORE_ROW : PIC_ROW; 
	}
	
	/**
	 * Builds two listeners that swap in for each other on each click. Following writes Followed=1
	 * into tagProfileInfoJSON, shows the pressed background and sends (tagid, "1"); unfollowing
	 * writes 0 and sends "-1". Writing to the JSON keeps the button right when the header is bound
	 * again. Both listeners exist before either is attached, so each can set the other.
	 */
	private void setupTagFollowBt(Button follow_bt, int followed, final int tagid) {
		
		followLis = new View.OnClickListener() {
			
			public void onClick(View v) {
				try {
					tagProfileInfoJSON.put("Followed", 1);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				v.setBackgroundResource(R.drawable.join_bt_pressed);
				tagUtils.new AsyncFollowRequest().execute(String.valueOf(tagid), "1");
				v.setOnClickListener(unfollowLis);
			}
		};
		
		unfollowLis = new View.OnClickListener() {
			
			public void onClick(View v) {
				try {
					tagProfileInfoJSON.put("Followed", 0);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				v.setBackgroundResource(R.drawable.join_bt);
				tagUtils.new AsyncFollowRequest().execute(String.valueOf(tagid), "-1");
				v.setOnClickListener(followLis);
			}
		};
		
		if (followed == 0) {
			follow_bt.setBackgroundResource(R.drawable.join_bt);
			follow_bt.setOnClickListener(followLis);
		}
		else {	//followed
			follow_bt.setBackgroundResource(R.drawable.join_bt_pressed);
			follow_bt.setOnClickListener(unfollowLis);
		}
	}
	
	public View getView(int position, View convertView, ViewGroup parent) {
		
		if(streamType == TAG_PROFILE_PIC_LIST_TYPE && position == 0) {
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.tag_profile_info_row, null);
			}
			// A null tagProfileInfoJSON leaves the header as inflated or recycled. A missing key
			// throws JSONException, which is printed and skips every later field, so the order of
			// reads decides what still gets filled.
			if(tagProfileInfoJSON != null) {
				String headUrl = null;
				Button follow_bt = (Button) convertView.findViewById(R.id.follow_bt);
				try {
					setupTagFollowBt(follow_bt, tagProfileInfoJSON.getInt("Followed"), tagProfileInfoJSON.getInt("TagID")) ;
					
					String text = tagProfileInfoJSON.getString("PicsCnt");
					Button pic_num_bt = (Button) convertView.findViewById(R.id.tag_profile_pic_num_bt);
					pic_num_bt.setText(text);
					
					text = tagProfileInfoJSON.getString("FansCnt");
					Button follower_num_bt = (Button) convertView.findViewById(R.id.tag_profile_follower_num_bt);
					follower_num_bt.setText(text);
					
					TextView tag_desc = (TextView) convertView.findViewById(R.id.tag_desc);
					// The description view is stored in the static TagPicsGridView.tagDescView for
					// use outside this adapter.
					TagPicsGridView.tagDescView = tag_desc;
					text = tagProfileInfoJSON.getString("Description");
					// An empty description hides the view rather than showing a blank line.
					if(text!=null && text.length()>0) tag_desc.setText(text);
					else tag_desc.setVisibility(View.GONE);

					ImageView master_avatar = (ImageView) convertView.findViewById(R.id.master_avatar);
					headUrl = tagProfileInfoJSON.getString("HeadUrl");
					DrawableManager.fetchDrawableOnThread(headUrl, master_avatar);
					
					TextView master_name = (TextView) convertView.findViewById(R.id.master_name);
					text = tagProfileInfoJSON.getString("Name");
					master_name.setText(text);
					
					PicStreamUtils picStrmUtils = new PicStreamUtils(activity);
					
					int masterID = tagProfileInfoJSON.getInt("MasterID");
					picStrmUtils.setupProfileAccess(masterID, master_avatar, master_name);
					
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
			}
			
		}
		else if (position == getCount() - 1) {
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.load_more_row, null);
			}
			
			// With nothing more to load, the footer is not clickable. When getCount() is 1 the
			// footer is the only item, meaning there are no pictures, so the empty-list message
			// shows.
			if(!isThereMore) {
				TextView load_text=((TextView) convertView.findViewById(R.id.load_more_text));
				if(getCount()<=1) {
					load_text.setText(activity.getString(R.string.profile_no_pic_uploaded));
					load_text.setVisibility(View.VISIBLE);
				}
				else load_text.setVisibility(View.INVISIBLE);
				// Clears a listener left over from when this recycled footer offered loading.
				convertView.setOnClickListener(null);
			}
			else {
				((TextView) convertView.findViewById(R.id.load_more_text)).setText(activity.getString(R.string.load_more));
				((TextView) convertView.findViewById(R.id.load_more_text)).setVisibility(View.VISIBLE);
				convertView.setOnClickListener(new View.OnClickListener() {
		            public void onClick(View v) {
		            	
		            	// Repeat clicks are ignored while isLoading is true; the owner must clear
		            	// it through setIsLoading after the load.
		            	if(!isLoading) {
			            	startLoadingMoreSpin(v);
			            	if (loadMoreCallback != null)
			            		loadMoreCallback.callbackCall();
		            	}
		            }
		        });
			}

		}
		else {
			// The ViewHolder is stored in the view's tag on inflation, so recycled rows skip
			// findViewById.
			ViewHolder holder;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.medium_stream_row, null);
				holder.picView = (ImageView) convertView.findViewById(R.id.picture);
				holder.headView = (ImageView) convertView.findViewById(R.id.user_head);
				holder.nameView = (TextView) convertView.findViewById(R.id.user_name);
				holder.descView = (TextView) convertView.findViewById(R.id.pic_title);
				holder.tagView = (TextView) convertView.findViewById(R.id.tag_name);
				holder.distanceView = (TextView) convertView.findViewById(R.id.distance);
				holder.timeView = (TextView) convertView.findViewById(R.id.pic_date);
				convertView.setTag(holder);
			}
			else {
				holder = (ViewHolder) convertView.getTag();
			}
			
			final MediumStreamRow picRow = getItem(position);
			
			if(streamType == TAG_PIC_LIST_TYPE) {
				holder.tagView.setVisibility(View.VISIBLE);
				List<String> tags = picRow.getTagNames();
				// Builds "#a #b " from the row's tags, with a trailing space; a null list gives an
				// empty string.
				String tagStr="";
				if(tags!=null) {
					for(int p=0;p<tags.size();p++) {
						tagStr+="#"+tags.get(p)+" ";
					}
				}
				holder.tagView.setText(tagStr);
				TagsUtils.linkifyTextView(holder.tagView);
			}
			else if (streamType == NEARBY_PIC_LIST_TYPE) {
				holder.distanceView.setVisibility(View.VISIBLE);
				holder.distanceView.setText(NearbyUsersAdapter.displayDistance(activity, picRow.getDistance()));				
			}
			
			// A placeholder replaces a recycled row's old image until the asynchronous fetch
			// finishes.
			holder.picView.setImageResource(R.drawable.pic_loading_default);
			// Friends-brief rows shrink the picture to 125x125 and the avatar to 25x25 pixels and
			// load the tiny URL; other types load the feed URL.
			if(streamType==PIC_STREAM_FRIENDS_BRIEF) {
				RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)holder.picView.getLayoutParams();
				layoutParams.width = 125;
				layoutParams.height = 125;
				holder.picView.setLayoutParams(layoutParams);
				
				RelativeLayout.LayoutParams layoutParams_head = (RelativeLayout.LayoutParams)holder.headView.getLayoutParams();
				layoutParams_head.width = 25;
				layoutParams_head.height = 25;
				holder.headView.setLayoutParams(layoutParams_head);
				
				DrawableManager.fetchDrawableOnThread(picRow.getTinyUrl(), holder.picView);
			}
			else DrawableManager.fetchDrawableOnThread(picRow.getFeedUrl(), holder.picView);
			
			// Opens the comments page with this row's picID; the listener captures picRow, so each
			// binding replaces it.
			holder.picView.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					GridViewUtils.enterCommentsPage(activity, 0, picRow.getPicID());
				}});
			holder.headView.setImageResource(R.drawable.user_avatar_default_small);
			DrawableManager.fetchDrawableOnThread(picRow.getHeadUrl(), holder.headView);
			holder.nameView.setText(picRow.getUserName());
			picStreamUtils.setupProfileAccess(picRow.getUserID(), holder.headView, holder.nameView);
			holder.descView.setText(picRow.getDesc());
			holder.timeView.setText(TimeHelper.getPreviosTimeFormat(picRow.getTime(), activity));
			
		}
		
		return convertView;
	}
	
	/**
	 * The frame animation starts once, on the first call; later calls only make the cached spinner
	 * visible again.
	 */
	private void startLoadingMoreSpin(View v) {
		if (loadingMoreSpin == null) {
			loadingMoreSpin = (ImageView) v.findViewById(R.id.loading_more_spin);
			loadingMoreSpin.setBackgroundResource(R.drawable.loading_spin);
			AnimationDrawable frameAnimation = (AnimationDrawable) loadingMoreSpin.getBackground();
			frameAnimation.start(); 
		}
		
		loadingMoreSpin.setVisibility(View.VISIBLE);
	}
	
	public void stopLoadingMoreSpin() {
		if (loadingMoreSpin != null)
		loadingMoreSpin.setVisibility(View.INVISIBLE); 
	}
	
	/**
	 * Implemented by the owner to fetch the next page; called from a footer click when no load is
	 * running.
	 */
	public static interface LoadMoreCallback {
		public void callbackCall();
	}
	
	/**
	 * Caches the subviews of one pic row; tagView and distanceView are made visible only for the
	 * tag and nearby list types.
	 */
	public class ViewHolder {
		public ImageView picView;
        public ImageView headView;
        public TextView nameView;
        public TextView descView;
        public TextView tagView;
        public TextView distanceView;
        public TextView timeView;
	}
}

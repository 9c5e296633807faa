/*
 * Binds a list of tag rows to a ListView, drawing the last entry as a "load more" footer and every
 * other entry as a tag card with name, description, thumbnails, counts and a join or crown button.
 * The adapter works on the same List object the caller passes in, so the caller adds rows to that
 * list and calls notifyDataSetChanged to refresh it. A join or leave tap changes the row's
 * followed flag at once and sends a followTag request in the background. If the response is
 * unusable, the flag is restored and the list rebinds. The caller sets isThereMore and isLoading.
 * A footer tap reaches loadMoreCallback only while isLoading is false.
 */
package com.quasano.pictwitter.tags;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.AsyncTask;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quasano.pictwitter.R;
import com.quasano.pictwitter.beans.PicStreamRow;
import com.quasano.pictwitter.nearby.NearbyUsersAdapter;
import com.quasano.pictwitter.util.DrawableManager;
import com.quasano.pictwitter.util.ErrorHandling;
import com.quasano.pictwitter.util.HttpUtils;
import com.quasano.pictwitter.world.GridViewUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;

public class TagsListAdapter extends ArrayAdapter<TagsListRow> {
	private Activity activity;
	private LayoutInflater mInflater;
	/**
	 * View type ids returned by getItemViewType; they must stay below ROW_TYPE_CNT, because
	 * ListView expects type ids in 0..getViewTypeCount()-1.
	 */
	private static final int TAG_ROW = 0;
	/**
	 * Found and animated on the first footer tap, then reused; later taps only make it visible
	 * again.
	 */
	private ImageView loadingMoreSpin;
	private static final int LOAD_MORE_ROW = 1;
	private static final int ROW_TYPE_CNT = 2;

	public class ViewHolder {
		TextView introView;
		TextView tagNameView;
		TextView tagDescView;
		ImageView followBt;
		LinearLayout picturesList;
		TextView tagPicCnt;
		TextView tagUserCnt;
	}
	/**
	 * When false, the footer shows no "load more" text and ignores clicks.
	 */
	private boolean isThereMore = false;

	
	public void setIsThereMore(boolean more) {
		isThereMore = more;
	}

	private List<TagsListRow> tagsList;
	public LoadMoreCallback loadMoreCallback = null;

	/**
	 * Set by the caller while a page request is pending, so repeated footer taps do not start a
	 * second load.
	 */
	private boolean isLoading;

	public void setIsLoading(boolean loading) {
		this.isLoading = loading;
	}

	public interface LoadMoreCallback {
		public void callbackCall();
	}

	public TagsListAdapter(Activity act, List<TagsListRow> rows) {
		super(act, 0, rows);
		mInflater = act.getLayoutInflater();
		this.tagsList = rows;
		this.activity = act;
		// Side length in pixels of each square thumbnail in a tag card.
		picWidth = NearbyUsersAdapter.getTinyPicWidth(act);
	}

	/**
	 * Looks the spinner up inside the clicked footer view. The frame animation is started only on
	 * the first call, because later calls find loadingMoreSpin already set.
	 */
	private void startLoadingMoreSpin(View v) {
		if (loadingMoreSpin == null) {
			loadingMoreSpin = (ImageView)v.findViewById(R.id.loading_more_spin);
			loadingMoreSpin.setBackgroundResource(R.drawable.loading_spin);
			AnimationDrawable frameAnimation = (AnimationDrawable)loadingMoreSpin.getBackground();
			frameAnimation.start();
		}
		loadingMoreSpin.setVisibility(View.VISIBLE);

	}
	
	public void stopLoadingMoreSpin() {
		if (loadingMoreSpin != null)
			loadingMoreSpin.setVisibility(View.INVISIBLE);
	}

	@Override
	public int getViewTypeCount() {
		return ROW_TYPE_CNT;
	}

	@Override
	public int	getItemViewType(int position) {
		// The last position is the footer. With getCount() of 5, positions 0–3 are tags and 4 is
		// the footer. Separate types keep ListView from passing a footer view as convertView to a
		// tag row, where getView would cast its tag to ViewHolder.
		if (position == getCount()-1) {
			return LOAD_MORE_ROW;
		} else {
			return TAG_ROW;
		}
	}
	
	private int picWidth;

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View rowView = convertView;
		if (position == getCount()-1) {  //load more
			if (convertView == null)
				rowView = mInflater.inflate(R.layout.load_more_row, null);
			// With no further pages, a list holding only the footer shows the "no picture
			// uploaded" text, and a longer list hides the text. The listener is cleared so a
			// recycled footer that once offered loading stops responding.
			if (!isThereMore) {
				if (getCount() <= 1) {
					TextView loadMoreText = (TextView)rowView.findViewById(R.id.load_more_text);
					loadMoreText.setText(activity.getString(R.string.profile_no_pic_uploaded));
					loadMoreText.setVisibility(View.VISIBLE);
				} else {
					((TextView)rowView.findViewById(R.id.load_more_text)).setVisibility(View.INVISIBLE);
				}
				rowView.setOnClickListener(null);
			}
			else {
				((TextView)rowView.findViewById(R.id.load_more_text)).setText(activity.getString(R.string.load_more));
				((TextView)rowView.findViewById(R.id.load_more_text)).setVisibility(View.VISIBLE);
				// A new listener is attached on every bind. It shows the spinner and calls back
				// only if no load is pending.
				rowView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (!isLoading) {
							startLoadingMoreSpin(v);
							if (loadMoreCallback != null) {
								loadMoreCallback.callbackCall();
							}
						}
					}
				});
				
			}
		} else {  // tag row
			ViewHolder holder;
			if (convertView == null) {
				holder = new ViewHolder();
				
				rowView = mInflater.inflate(R.layout.tags_list_row, null);
				
				holder.introView = (TextView)rowView.findViewById(R.id.tags_intro_text);
				holder.tagNameView = (TextView)rowView.findViewById(R.id.tag_name);
				holder.tagDescView = (TextView)rowView.findViewById(R.id.tag_desc);
				holder.followBt = (ImageView)rowView.findViewById(R.id.tag_follow_bt);
				holder.picturesList = (LinearLayout)rowView.findViewById(R.id.tag_pictures);
				holder.tagPicCnt = (TextView)rowView.findViewById(R.id.tag_pic_cnt);
				holder.tagUserCnt = (TextView)rowView.findViewById(R.id.tag_user_cnt);
				rowView.setTag(holder);
			} else {
				holder = (ViewHolder)rowView.getTag();
			}
			// The intro text appears on the first row only when the host is exactly TagsStream;
			// getClass() equality does not match subclasses.
			if (position ==0 && activity.getClass() == TagsStream.class) {
				holder.introView.setVisibility(View.VISIBLE);
			} else {
				holder.introView.setVisibility(View.GONE);
			}
			TagsListRow tagRow = getItem(position);
			// Copied into finals so the click listener opens the tag bound now, not whatever the
			// recycled row shows later.
			final int tagID = tagRow.getTagID();
			final String tagName = tagRow.getTagName();
			holder.tagNameView.setText("#" + tagName);
			setupFollowBt(tagRow.getFollowed(), holder.followBt, position,
					tagRow.getIsMaster());
			
			holder.tagNameView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent intent = new Intent().setClass(activity, TagPicsGridView.class);
					intent.putExtra("tagName", tagName);
					intent.putExtra("tagID", tagID);
					activity.startActivity(intent);
				}
			});
			
			
			String tagDesc = tagRow.getTagDesc();
			if (tagDesc != null && tagDesc.length() > 0) {
				holder.tagDescView.setVisibility(View.VISIBLE);
				holder.tagDescView.setText(tagDesc);
			}
			else {
				holder.tagDescView.setVisibility(View.GONE);
			}
			
			// A recycled row still holds the previous tag's thumbnails, so they are removed before
			// the new ones are added.
			holder.picturesList.removeAllViews();
			
			List<PicStreamRow> pics = tagRow.getPictures();
			if (pics != null) {
				for (int i = 0; i < pics.size(); i++) {
					// Each thumbnail is picWidth square with 5 px horizontal padding. Its image is
					// fetched by DrawableManager, and the view is added empty first.
					ImageView tinyView = new ImageView(activity);					
					tinyView.setPadding(5, 0, 5, 0);
					LinearLayout.LayoutParams tinyLayout = new LinearLayout.LayoutParams(picWidth, picWidth);
					holder.picturesList.addView(tinyView, tinyLayout);
					final PicStreamRow pr = pics.get(i);
					DrawableManager.fetchDrawableOnThread(pr.getTinyURL(), tinyView);
					tinyView.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							GridViewUtils.enterCommentsPage(activity, 0, pr, true);
						}
					});
				}
			}
			
			// The count is concatenated with a localized suffix, so a count of 12 renders as "12"
			// followed by the tag_pic_cnt_postfix string.
			holder.tagPicCnt.setText(tagRow.getPicCnt() + activity.getString(R.string.tag_pic_cnt_postfix));
			holder.tagUserCnt.setText(tagRow.getUserCnt() + activity.getString(R.string.tag_member_cnt_postfix));
		}
		return rowView;
	}
	
	private void setupFollowBt(boolean followed, ImageView view, final int position, boolean isMaster) {
		// Masters get the crown mark instead of a join toggle, and a recycled row's toggle is cleared.
		if (isMaster) {
			view.setImageResource(R.drawable.tag_list_crown_mark);
			view.setOnClickListener(null);
		}
		else if (followed) {
			view.setImageResource(R.drawable.join_bt_pressed);
			// The listener captures the bind-time position and indexes the adapter's list with it.
			// It removes itself before sending, so a double tap sends one request. The button gets
			// a listener again only when the list rebinds.
			view.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					ImageView bt = (ImageView)v;
					bt.setOnClickListener(null);
					bt.setImageResource(R.drawable.join_bt);					
					tagsList.get(position).setFollowed(false);
					// The second argument is the Add flag: -1 asks to leave the tag and 1 to join
					// it.
					new AsyncFollowRequest().execute(tagsList.get(position).getTagID(), -1);
				}
			});
		} else {
			view.setImageResource(R.drawable.join_bt);
			view.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					ImageView bt = (ImageView)v;
					bt.setOnClickListener(null);
					bt.setImageResource(R.drawable.join_bt_pressed);
					
					tagsList.get(position).setFollowed(true);
					new AsyncFollowRequest().execute(tagsList.get(position).getTagID(), 1);
				}
			});
		}
	}

	/**
	 * Takes [tagID, addFlag]. It keeps them in sent so onPostExecute, on the UI thread, knows
	 * which rows to roll back and to which state.
	 */
	private class AsyncFollowRequest extends AsyncTask<Integer, Void, String> {
		private Integer[] sent;
		@Override
		protected String doInBackground(Integer... ids) {
			sent = ids;
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(3);
			
			nameValuePairs.add(new BasicNameValuePair("action", "followTag"));
			nameValuePairs.add(new BasicNameValuePair("TargetID", String.valueOf(ids[0])));
			nameValuePairs.add(new BasicNameValuePair("Add", String.valueOf(ids[1])));
								
			return HttpUtils.requestData(HttpUtils.BasicURl, HttpUtils.addCommentParmeter(nameValuePairs));
		}
		@Override	
		protected void onPostExecute(String data) {					
			// A null result means the response was not a usable array. A log is written and the
			// optimistic change to the model is undone; the rebind gives the button its listener back.
			JSONArray jA = ErrorHandling.handleJArrayResponse(data, activity);
			if (jA == null) {
				Log.e("tags list follow", "error");
				for (TagsListRow row : tagsList)
					if (row.getTagID() == sent[0]) row.setFollowed(sent[1] != 1);
				TagsListAdapter.this.notifyDataSetChanged();
			} else {
				// A rebind is needed on success too, so the button gets a listener matching its
				// new state.
				TagsListAdapter.this.notifyDataSetChanged();
			}
		}
	}

}

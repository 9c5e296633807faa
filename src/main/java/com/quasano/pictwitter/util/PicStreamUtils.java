/*
 * Binds one stream row's data onto list-item views and wires the clicks that open other screens.
 * setupHolder looks views up once into a ViewHolder. setupFwdOriPicInfo and setupTagTitle read
 * from that holder, or look views up in convertView when the holder, or its tag view, is null.
 * initFeedImageView sizes the feed image through setupFeedSize before starting a background fetch
 * through DrawableManager. Clicks on an avatar, a name, a tag or the link to the original start
 * Profile, TagPicsGridView or CommentsPage through the constructor's Context. AsyncUpdateImageInfo
 * sends a new description to the server and, on success, updates the row and refreshes the
 * adapter.
 */
package com.quasano.pictwitter.util;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quasano.pictwitter.Profile;
import com.quasano.pictwitter.R;
import com.quasano.pictwitter.beans.PicStreamRow;
import com.quasano.pictwitter.beans.User;
import com.quasano.pictwitter.comments.CommentsPage;
import com.quasano.pictwitter.customviews.AspectRatioImageView;
import com.quasano.pictwitter.tags.TagPicsGridView;
import com.quasano.pictwitter.tags.TagsUtils;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class PicStreamUtils{
	/**
	 * Used to start every activity, to resolve strings and to format times; its runtime class is
	 * also compared against CommentsPage in initFeedImageView.
	 */
	private Context context;
	public PicStreamUtils(Context con){
		this.context=con;
	}
	/**
	 * Acts only when the row has an OriPic, so a row without one leaves the original-pic views
	 * untouched. A null holder makes the method find each view in convertView on every call
	 * instead of reusing cached references.
	 */
	public void setupFwdOriPicInfo(ViewHolder holder, PicStreamRow picrow, View convertView) {
		PicStreamRow.OriPic oripic=picrow.getOriPic();
		if(oripic!=null){
		 ImageView oriAvatarImageView;
		 TextView oriUserNameView;
		 TextView oriTitleView;
		 TextView oriTextViewPlace;
		 TextView oriTextViewDate;
		 ImageView oriPlaceMark;
		 TextView oriTextViewLinkOri;
		 if(holder==null){
		    oriAvatarImageView = (ImageView)convertView.findViewById(R.id.ori_headUrl);        
	        oriUserNameView = (TextView)convertView.findViewById(R.id.ori_user_name);
	        oriTitleView = (TextView)convertView.findViewById(R.id.ori_pic_title);
	        oriTextViewPlace = (TextView)convertView.findViewById(R.id.ori_pic_place);
	        oriTextViewDate = (TextView)convertView.findViewById(R.id.ori_pic_date);
	        oriPlaceMark = (ImageView)convertView.findViewById(R.id.ori_pic_place_mark);
	        oriTextViewLinkOri = (TextView)convertView.findViewById(R.id.ori_fwd_link_to_ori);
		 }else{
			oriAvatarImageView=holder.oriAvatarImageView;
			oriUserNameView=holder.oriUserNameView;
			oriTitleView=holder.oriTitleView;
			oriTextViewPlace=holder.oriTextViewPlace;
			oriTextViewDate=holder.oriTextViewDate;
			oriPlaceMark=holder.oriPlaceMark;
			oriTextViewLinkOri=holder.oriTextViewLinkOri;
		}
		 
		 // The default avatar is set before the fetch starts, so a recycled view does not show the
		 // previous row's avatar while the new one loads.
		 oriAvatarImageView.setImageResource(R.drawable.user_avatar_default_small);
		 DrawableManager.fetchDrawableOnThread(oripic.getHeadUrl(), oriAvatarImageView); 		 
         oriUserNameView.setText(oripic.getUserName());
         setupProfileAccess(oripic.getUserID(), oriAvatarImageView,oriUserNameView);	
         oriTitleView.setText(oripic.getDescription());
		 TagsUtils.linkifyTextView(oriTitleView);
		 // The original poster's user name is kept as the title view's tag, alongside the
		 // linkified description text.
		 oriTitleView.setTag(oripic.getUserName());
	     oriTextViewDate.setText(TimeHelper.getPreviosTimeFormat(oripic.getCreatedDtime(), context));
		 String loc=oripic.getLocation();
		 // A null or empty location hides both the marker and the text. Otherwise both are made
		 // visible again, which matters because a recycled view may still be hidden from an
		 // earlier row.
		 if(loc==null||loc.length()==0){
			 oriPlaceMark.setVisibility(View.GONE);
			 oriTextViewPlace.setVisibility(View.GONE);
		 }else{
        	oriTextViewPlace.setText(loc);
        	oriPlaceMark.setVisibility(View.VISIBLE);
        	oriTextViewPlace.setVisibility(View.VISIBLE);
		 }
        // Copied into a final local so the anonymous click listener can capture it.
        final int pid=oripic.getPicID();
        oriTextViewLinkOri.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				enterCommentsPage(pid);					
			}
		});
		}
	}
	/**
	 * When the context is a CommentsPage, only the sizing is applied and no image is loaded. A
	 * stream pic size setting of 0 fetches the full feed URL at its own aspect ratio. Any other
	 * setting shows a fixed 120x120 thumbnail from the tiny URL with left margin 50 and top margin
	 * 10, or 150 when an original-pic section sits above it.
	 */
	public void initFeedImageView(PicStreamRow picrow,
			AspectRatioImageView feedView) {
		setupFeedSize(picrow,feedView);
		if(context.getClass()!=CommentsPage.class){
			feedView.setImageResource(R.drawable.pic_loading_default);
        if(User.getInstance(null, null).getStreamPicSize()==0)
        	DrawableManager.fetchDrawableOnThread(picrow.getFeedURL(), feedView); 
        else{
        	RelativeLayout.LayoutParams p=new RelativeLayout.LayoutParams(120,120);
        	feedView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        	if(picrow.getOriPic()==null)
            	p.setMargins(50, 10, 0, 10);
        	else
        		p.setMargins(50, 150, 0, 10);
        	feedView.setLayoutParams(p);
        	DrawableManager.fetchDrawableOnThread(picrow.getTinyURL(), feedView);
        }
		}
	}
	/**
	 * With known dimensions, a 400-wide, 300-high feed gives fixRatio 300/400 = 0.75 and FIT_XY. A
	 * width or height of 0 switches to selfAdjust with FIT_CENTER, which also avoids dividing by
	 * zero.
	 */
	private void setupFeedSize(PicStreamRow picrow,AspectRatioImageView feedView){
		int feedW=picrow.getFeedWidth();
		int feedH=picrow.getFeedHeight();
		if(feedW==0||feedH==0){
			feedView.selfAdjust=true;
			feedView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		}
		else{
			feedView.selfAdjust=false;
			feedView.setScaleType(ImageView.ScaleType.FIT_XY);
			feedView.fixRatio=(float)feedH/(float)feedW;
		}
	}
	/**
	 * FLAG_ACTIVITY_REORDER_TO_FRONT brings an existing CommentsPage forward instead of stacking a
	 * new one. The static reloadNeeded flag is set before the start, so that page can tell it must
	 * reload for the new PicID.
	 */
	private void enterCommentsPage(int pid){
		Intent intent=new Intent().setClass(context, CommentsPage.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        intent.putExtra("PicID", pid);
        intent.putExtra("purpose", 0);
        CommentsPage.reloadNeeded=true;
		context.startActivity(intent);
	}
	/**
	 * Both the avatar and the name open the same profile. The name is read from nameView when the
	 * click happens, not at setup, so it is whatever text the view holds at that moment.
	 */
	public void setupProfileAccess(final int userID, final ImageView avatarView, final TextView nameView){
		avatarView.setOnClickListener(new View.OnClickListener() {					
   			public void onClick(View v) {
   				accessProfileWithID(userID,(String)nameView.getText());					
   			}
			});
		nameView.setOnClickListener(new View.OnClickListener() {					
   			public void onClick(View v) {
   				accessProfileWithID(userID,(String)nameView.getText());					
   			}
			});
	}
	/**
	 * "self" is false because this path always opens another user's profile chosen from the
	 * stream.
	 */
	private void accessProfileWithID(int userID,String userName){
	        Intent intent=new Intent().setClass(context, Profile.class);
	        intent.putExtra("self", false);
	        intent.putExtra("userID", userID);
	        intent.putExtra("userName", userName);
	        context.startActivity(intent);
	}
	/**
	 * Cached view references for one list item. The ori* fields are assigned only when setupHolder
	 * runs for a row that has an original pic, and tagPicTitleText may be filled lazily by
	 * setupTagTitle.
	 */
	public class ViewHolder {
    	 public ImageView oriAvatarImageView;
    	 public TextView tagPicTitleText;
    	 public TextView oriUserNameView;
    	 public TextView oriTitleView;
    	 public TextView oriTextViewDate;
    	 public TextView oriTextViewPlace;
    	 public ImageView oriPlaceMark;
		 public TextView oriTextViewLinkOri;
		 
         
         public ImageView avatarImageView;
         public AspectRatioImageView imageViewfeed;
         public TextView userNameView;
         public TextView titleView;
         public TextView textViewDate;
         public TextView textViewPlace;
         public ImageView placeMark;
         public TextView likesCntView;
         public TextView commentsCntView;
         public ImageView likeBt;
         public ImageView shareBt;
         public ImageView deleteBt;
         public ImageView commentBt;
         public ImageView visibilityLock;
         public LinearLayout likeCommentCntRow;
		 public LinearLayout likeCntRow;
		 public LinearLayout commentCntRow;
	     public TextView commentsListText;
	     
    }
	/**
	 * Looks every view up once, so later binds can skip findViewById. The original-pic views are
	 * looked up only if this row has an OriPic, so a holder created for a plain row keeps them
	 * null.
	 */
	public void setupHolder(PicStreamRow picrow, ViewHolder holder, View convertView) {
		holder.tagPicTitleText=(TextView)convertView.findViewById(R.id.tag_pic_title_text);
		if(picrow.getOriPic()!=null){
		 holder.oriAvatarImageView = (ImageView)convertView.findViewById(R.id.ori_headUrl);        
         holder.oriUserNameView = (TextView)convertView.findViewById(R.id.ori_user_name);
         holder.oriTitleView = (TextView)convertView.findViewById(R.id.ori_pic_title);
         holder.oriTextViewPlace = (TextView)convertView.findViewById(R.id.ori_pic_place);
         holder.oriTextViewDate = (TextView)convertView.findViewById(R.id.ori_pic_date);
         holder.oriPlaceMark = (ImageView)convertView.findViewById(R.id.ori_pic_place_mark);
         holder.oriTextViewLinkOri = (TextView)convertView.findViewById(R.id.ori_fwd_link_to_ori);
		}
		holder.avatarImageView = (ImageView)convertView.findViewById(R.id.headUrl);
        holder.imageViewfeed = (AspectRatioImageView)convertView.findViewById(R.id.feedUrl);
        holder.userNameView = (TextView)convertView.findViewById(R.id.user_name);
        holder.titleView = (TextView)convertView.findViewById(R.id.pic_title);
        holder.textViewDate = (TextView)convertView.findViewById(R.id.pic_date);
        holder.textViewPlace = (TextView)convertView.findViewById(R.id.pic_place);
        holder.placeMark = (ImageView)convertView.findViewById(R.id.pic_place_mark);
        holder.likesCntView = (TextView)convertView.findViewById(R.id.pic_likes_cnt);
        holder.commentsCntView = (TextView)convertView.findViewById(R.id.pic_comments_cnt);
        holder.deleteBt = (ImageView)convertView.findViewById(R.id.delete_button);
        holder.likeBt = (ImageView)convertView.findViewById(R.id.like_button);
        holder.shareBt = (ImageView)convertView.findViewById(R.id.share_button); 
        holder.commentBt = (ImageView)convertView.findViewById(R.id.comment_button); 
        holder.visibilityLock = (ImageView)convertView.findViewById(R.id.visibility_lock);
        holder.likeCommentCntRow  = (LinearLayout)convertView.findViewById(R.id.pic_like_comment_cnt_row);
        holder.likeCntRow  = (LinearLayout)convertView.findViewById(R.id.pic_like_cnt_row);
        holder.commentCntRow  = (LinearLayout)convertView.findViewById(R.id.pic_comment_cnt_row);
        holder.commentsListText = (TextView)convertView.findViewById(R.id.pic_stream_comment_list);
	}
	/**
	 * A tag ID above -1 marks a tagged picture: the view shows "#" plus the tag name and opens the
	 * tag grid on click. Otherwise the view is hidden and its listener cleared, so a recycled view
	 * does not keep the previous row's tag click.
	 */
	public void setupTagTitle(ViewHolder holder, PicStreamRow picrow, View convertView) {
		if(holder.tagPicTitleText==null)
			holder.tagPicTitleText=(TextView)convertView.findViewById(R.id.tag_pic_title_text);
		if(picrow.getTagID()>-1){
			holder.tagPicTitleText.setVisibility(View.VISIBLE);
			holder.tagPicTitleText.setText("#"+picrow.getTagName());
			final int tagid = picrow.getTagID();
			final String tagname = picrow.getTagName();
			holder.tagPicTitleText.setOnClickListener(new View.OnClickListener() {
				
	           public void onClick(View v) {
	        	   enterTagView(tagid, tagname);
	               
	           }
	       });
		}else{
			holder.tagPicTitleText.setVisibility(View.GONE);
			holder.tagPicTitleText.setOnClickListener(null);
		}
	}
	private void enterTagView(int tagid, String tagname) {
		Intent intent=new Intent().setClass(context, TagPicsGridView.class);
        intent.putExtra("tagName", tagname);
        intent.putExtra("tagID", tagid);
        context.startActivity(intent);			
	}
	/**
	 * Its fields are fixed at construction, so it is executed without arguments, and as an inner
	 * class it uses the outer context for its toasts.
	 */
	public class AsyncUpdateImageInfo extends AsyncTask<String, Void, String> {
		private ArrayAdapter<PicStreamRow> streamAdapter;
		private String newTitle;
		private PicStreamRow picRow;
		public AsyncUpdateImageInfo(ArrayAdapter<PicStreamRow> streamAdapter, String newTitle, PicStreamRow picRow){
			this.streamAdapter = streamAdapter;
			this.newTitle = newTitle;
			this.picRow = picRow;
		}
		
		protected String doInBackground(String... args) {
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
            nameValuePairs.add(new BasicNameValuePair("action", "updateimageinfo"));
            nameValuePairs.add(new BasicNameValuePair("PicID", String.valueOf(picRow.getPicID())));
            // The single-argument URLEncoder.encode uses the platform default charset.
            nameValuePairs.add(new BasicNameValuePair("PicDesc",URLEncoder.encode(newTitle)));
            return HttpUtils.requestData(HttpUtils.BasicURl, HttpUtils.addCommentParmeter(nameValuePairs));
		}      

		
		/**
		 * Runs on the UI thread once the request returns. A literal "-1" response shows the
		 * say_something toast. An error number of 0 counts as success: the row's description
		 * changes locally and notifyDataSetChanged redraws the list. Any other result shows the
		 * failure toast and leaves the row unchanged.
		 */
		protected void onPostExecute(String data) {
			if(data != null && data.equals("-1")){
				HttpUtils.toastMsg(context.getString(R.string.say_something), context);
			}else if(ErrorHandling.getErrorNumber(data)==0){
				picRow.setDescription(newTitle);
				streamAdapter.notifyDataSetChanged();
				HttpUtils.toastMsg(context.getString(R.string.desc_updated), context);
			}else{
				HttpUtils.toastMsg(context.getString(R.string.desc_update_faile), context);
			}
			
	   }
	}
	
	
	
}

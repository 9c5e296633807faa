/*
 * Turns one server notification about a picture into a row of new-like and new-comment counters
 * with preview text, and folds later rows for the same picture into it. The constructor maps the
 * raw NotiType into counters, a text and a stored type of 0, 1 or 2. mergeAnother then uses that
 * stored type to choose which counters and texts to take from the other row. maxComNotiID and
 * maxLikeNotiID record which notification id the shown comment and like text came from, so only
 * newer ids replace them.
 */
package com.quasano.pictwitter.notifications;

import android.content.Context;

import com.quasano.pictwitter.R;

import org.json.JSONException;
import org.json.JSONObject;

public class PicNotifyRow {
	
	private int PicID;      
	
	private int latestNotiID;                                               //当前最新的通知ID
	
	private int newLikesCnt = 0;						//这张用户贴图的likes
	
	private int newCommentsCnt = 0;				//这张贴图新增的评论
	
	private String latestComment = "";					//最新的评论内容
	
	private String likeNames = "";						//like我用户的名字
	
	private boolean readed = false;							//是否已读
	
	private String tinyUrl;							//tiny图片的url
	
	private String createdDtime;					//通知产生的时间

	/**
	 * Starts at -1 so that the first merged row with a comment and any id of 0 or more replaces
	 * the text.
	 */
	private int maxComNotiID = -1;					//这张图片，最新的comNotificationID
	
	private int maxLikeNotiID = -1;						//这张图片，最新的likeNotificatioID
	
	/**
	 * Set to 1 by NotiType 2 and 7; mergeAnother can raise it to 1 but never lowers it.
	 */
	int isSelfPic = 0;
	
	private int notiType; //2代表创建者的评论, 1 代表加入通知，0代表普通
	
	public PicNotifyRow(){
	}
	
	
	/**
	 * A missing ID, PicID, NotiType, CreatedDtime or PicTinyURL leaves its default, but the types
	 * that read UserName or Content throw JSONException when those keys are absent.
	 */
	public PicNotifyRow(JSONObject jObject, Context context) throws JSONException{
		
		if(jObject.has("ID")){
			latestNotiID = jObject.getInt("ID");					
		}		
		
		if(jObject.has("PicID")){						
			PicID = jObject.getInt("PicID");
		}
		
		// This local shadows the field; the field gets a normalized value in each branch, and raw
		// types other than 1, 2, 3, 6 or 7 leave it 0 with both counters 0.
		int notiType = 0;
		if(jObject.has("NotiType")){						
			notiType = jObject.getInt("NotiType");
		}
		
		if(notiType == 1){
			newCommentsCnt = 1;
			maxComNotiID = latestNotiID;
			String motivatorComment = jObject.getString("Content");
			// An empty Content for type 1 still counts one new comment but leaves latestComment as
			// "".
			if(motivatorComment != null && motivatorComment.length() > 0){
				latestComment = new StringBuilder().append(jObject.getString("UserName")).append(":").append(motivatorComment).toString();	
			}
			
			this.notiType = 0;
		}else if(notiType == 2){
			
			newLikesCnt = 1;
			maxLikeNotiID = latestNotiID;
			likeNames = new StringBuilder().append(jObject.getString("UserName")).append(context.getString(R.string.pic_noti_like_cnt)).toString();
			isSelfPic = 1;	
			this.notiType = 0;
			
		}else if(notiType == 3){
			
			newLikesCnt = 1;
			maxLikeNotiID = latestNotiID;
			likeNames = new StringBuilder().append(jObject.getString("UserName")).append(context.getString(R.string.pic_noti_mention_cnt)).toString();
			isSelfPic = 0;	
			this.notiType = 0;
			
		}else if(notiType == 6){
			newCommentsCnt = 1;
			maxComNotiID = latestNotiID;
			// Unlike type 1, Content is appended even when empty.
			latestComment = new StringBuilder().append(jObject.getString("UserName")).append(" ").append(context.getString(R.string.instance_member_noti_string)).append(" ").append(jObject.getString("Content")).toString();

			this.notiType = 1;
		}else if(notiType == 7){
			newCommentsCnt = 1;
			maxComNotiID = latestNotiID;
			latestComment = new StringBuilder().append(jObject.getString("UserName")).append(" ").append(context.getString(R.string.instance_pic_noti_string)).append(" ").append(jObject.getString("Content")).toString();
			isSelfPic = 1;
			this.notiType = 2;
		}
		
		if(jObject.has("CreatedDtime")){
			createdDtime = jObject.getString("CreatedDtime");
		}
		
		if(jObject.has("PicTinyURL")){
			tinyUrl = jObject.getString("PicTinyURL");
		}				
	}
	
	/**
	 * Clears only the counters; texts, ids and the picture URL stay for display.
	 */
	public void read(){
		readed = true;
		newCommentsCnt = 0;
		newLikesCnt = 0;
	}
	
	public void mergeAnother(PicNotifyRow another){
		
		if(another.getNotiType() == 0){
			
			// Counts add up, e.g. 2 comments here plus 1 in another gives 3, whether or not the
			// text is replaced below.
			this.setNewCommentsCnt(this.newCommentsCnt + another.getNewCommentsCnt());
			this.setNewLikesCnt(this.newLikesCnt + another.getNewLikesCnt());
						
			if(another.getIsSelfPic() == 1){
				isSelfPic = 1;
			}
			
			// Text is replaced only by a strictly newer id that actually carries a comment, e.g.
			// maxComNotiID 10 and another at 12 takes its comment and sets 10 to 12, while another
			// at 8 only adds its count.
			if(another.getLatestNotiID() > maxComNotiID){
				
				if(another.getNewCommentsCnt() > 0){
					setLatestComment(another.getLatestComment());	
					maxComNotiID = another.getLatestNotiID();
				}
				
			}
			
			if(another.getLatestNotiID() > maxLikeNotiID){
				if(another.getNewLikesCnt() > 0){
					setLikeNames(another.getLikeNames());
					maxLikeNotiID = another.getLatestNotiID();
				}			
			}
			
		}else if(another.getNotiType() == 1 || another.getNotiType() == 2){
			this.setNewCommentsCnt(this.newCommentsCnt + another.getNewCommentsCnt());
			if(another.getLatestNotiID() > maxComNotiID){
				
				if(another.getNewCommentsCnt() > 0){
					setLatestComment(another.getLatestComment());
					setTinyUrl(another.getTinyUrl());
					maxComNotiID = another.getLatestNotiID();
				}
				
			}
		}
		
		// latestNotiID ends as the larger id of the two rows, even when neither text changed.
		if(another.getLatestNotiID() > this.latestNotiID){
			this.latestNotiID = another.getLatestNotiID();
		}
		
	}
	
		
	public int getIsSelfPic(){
		return isSelfPic;
	}
	
	public void setIsSelfPic(int selfPic){
		isSelfPic = selfPic;
	}


	public int getLatestNotiID() {
		return latestNotiID;
	}


	/**
	 * Only ever raises the id, so an older id passed in is ignored.
	 */
	public void setLatestNotiID(int id) {
		if(id >  latestNotiID)
			latestNotiID = id;
	}


	public int getNewLikesCnt() {
		return newLikesCnt;
	}


	public void setNewLikesCnt(int newLikesCnt) {
		this.newLikesCnt = newLikesCnt;
	}


	public int getNewCommentsCnt() {
		return newCommentsCnt;
	}


	public void setNewCommentsCnt(int newCommentsCnt) {
		this.newCommentsCnt = newCommentsCnt;
	}


	public String getLatestComment() {
		return latestComment;
	}


	public void setLatestComment(String latestComment) {
		this.latestComment = latestComment;
	}


	public String getLikeNames() {
		return likeNames;
	}


	public void setLikeNames(String likeNames) {
		this.likeNames = likeNames;
	}


	public boolean isReaded() {
		return readed;
	}


	public void setReaded(boolean readed) {
		this.readed = readed;
	}


	public int getPicID() {
		return PicID;
	}


	public void setPicID(int picID) {
		PicID = picID;
	}


	public String getTinyUrl() {
		return tinyUrl;
	}


	public void setTinyUrl(String tinyUrl) {
		this.tinyUrl = tinyUrl;
	}


	public String getCreatedDtime() {
		return createdDtime;
	}


	public void setCreatedDtime(String createdDtime) {
		this.createdDtime = createdDtime;
	}


	public int getNotiType() {
		return notiType;
	}


	public void setNotiType(int notiType) {
		this.notiType = notiType;
	}	

}

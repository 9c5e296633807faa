/*
 * Parses one picture feed item from server JSON into fields, with getters and setters for the UI.
 * Every key is optional: a missing key leaves the field at its declared default, while a present
 * key of the wrong type throws JSONException to the caller. A non-zero "Type" marks the item as a
 * forward and fills a nested OriPic from "R"-prefixed keys describing the original post. Some
 * fields, such as the tag, feed type, size and visibility values, can only be set by parsing.
 */
package com.quasano.pictwitter.beans;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PicStreamRow {
	public enum PicType {
		Ori, Fwd
	};
	/**
	 * -1 when the JSON has no "PicID" key or the row was made with the empty constructor.
	 */
	private int PicID = -1;
	private String HeadUrl;
	private String Description;
	private String FeedURL;
	private String OriURL;
	private String TinyURL;
	private String CreatedDtime;
	private String Location;
	private int UserID;
	private String UserName;
	private int Liked;
	private int LikesCnt = 0;
	private int CommentsCnt = 0;
	private JSONArray CommentsList;
	private boolean CanComment;
	private boolean CanShare;
	/**
	 * Defaults to true when the key is absent, while CanComment and CanShare default to false.
	 */
	private boolean CanForward = true;
	private int ForwardCnt;
	/**
	 * Stays null when the JSON has no "Type" key.
	 */
	private PicType type;
	/**
	 * Non-null only for forwarded items parsed with a non-zero Type.
	 */
	private OriPic oriPic;
	/**
	 * TagID and TagPicID use -1 when absent, unlike PlaceID, which falls back to 0.
	 */
	private int TagID = -1;
	private String TagName;
	private int TagPicID = -1;
	private int PlaceID;
	private String ShortURL;
	private int FeedType = 0;
	/**
	 * Absent "IsFollowed" leaves this true.
	 */
	private boolean IsFollowed = true;
	/**
	 * Feed size is 0 by 0 when the server sends no dimensions.
	 */
	private int feedWidth = 0;
	private int feedHeight = 0;
	private int visibility = 0;
	/**
	 * Never read from JSON; only setIsAds changes it.
	 */
	private boolean isAds = false;
	
	
	
	public PicStreamRow(JSONObject jObject) throws JSONException{
		
		if(jObject.has("CreatedDtime"))
			this.CreatedDtime = jObject.getString("CreatedDtime");
		if(jObject.has("Description"))
			this.Description = jObject.getString("Description");
		if(jObject.has("FeedURL"))
			this.FeedURL = jObject.getString("FeedURL");
		if(jObject.has("HeadUrl"))
			this.HeadUrl = jObject.getString("HeadUrl");
		if(jObject.has("Location"))
			this.Location = jObject.getString("Location");
		if(jObject.has("OriURL"))
			this.OriURL = jObject.getString("OriURL");
		// "TinyURL" wins when both spellings are present; "TinyUrl" is read only when "TinyURL" is
		// missing.
		if(jObject.has("TinyURL"))
			this.TinyURL = jObject.getString("TinyURL");
		else if(jObject.has("TinyUrl"))
			this.TinyURL = jObject.getString("TinyUrl");
		if(jObject.has("PicID"))
			this.PicID = jObject.getInt("PicID");
		if(jObject.has("UserID"))
			this.UserID = jObject.getInt("UserID");
		if(jObject.has("UserName"))
			this.UserName = jObject.getString("UserName");
		// The server key is lowercase "liked", stored as an int rather than a boolean.
		if(jObject.has("liked"))
			this.Liked = jObject.getInt("liked");
		if(jObject.has("LikesCnt"))
			this.LikesCnt = jObject.getInt("LikesCnt");		
		// The key is "CommentCnt", without the s used in the field name.
		if(jObject.has("CommentCnt"))
			this.CommentsCnt = jObject.getInt("CommentCnt");
		if(jObject.has("UserComments"))
			this.CommentsList = jObject.getJSONArray("UserComments");
		if(jObject.has("PlaceID"))
			this.PlaceID = jObject.getInt("PlaceID");
		if(jObject.has("ShortURL"))
			this.ShortURL = jObject.getString("ShortURL");
		if(jObject.has("CanComment"))
			this.CanComment = jObject.getBoolean("CanComment");
		// Comes from the "CanBeShared" key.
		if(jObject.has("CanBeShared"))
			this.CanShare = jObject.getBoolean("CanBeShared");
		if(jObject.has("CanForward"))
			this.CanForward = jObject.getBoolean("CanForward");
		if(jObject.has("ForwardCnt"))
			this.ForwardCnt = jObject.getInt("ForwardCnt");
		if(jObject.has("TagID"))
			this.TagID = jObject.getInt("TagID");
		if(jObject.has("TagName"))
			this.TagName = jObject.getString("TagName");
		if(jObject.has("TagPicID"))
			this.TagPicID = jObject.getInt("TagPicID");
		if(jObject.has("FeedType"))
			this.FeedType = jObject.getInt("FeedType");
		// Only 0 maps to false; any other number, such as 2 or -1, gives true.
		if(jObject.has("IsFollowed")){
			if(jObject.getInt("IsFollowed") == 0){
			  this.IsFollowed = false;	
			} else {
			  this.IsFollowed = true;
			}
		}
		if(jObject.has("FeedWidth")){
			this.feedWidth = jObject.getInt("FeedWidth");
		}
		if(jObject.has("FeedHeight")){
			this.feedHeight = jObject.getInt("FeedHeight");
		}
		if(jObject.has("Visibility")){
			this.visibility = jObject.getInt("Visibility");
		}
		// 0 means an original post with no OriPic; any other value, for example 1, builds an
		// OriPic.
		if (jObject.has("Type")) {
			int typeValue = jObject.getInt("Type");
			if (typeValue == 0) {
				this.type = PicType.Ori;
				this.oriPic = null;
			} else {
				this.type = PicType.Fwd;
				// OriPic is an inner class, so this instance belongs to this row; its missing
				// R-keys leave nulls, and picID stays 0 rather than -1.
				oriPic = new OriPic();
				if (jObject.has("RCreatedDtime"))
					oriPic.setCreatedDtime(jObject
							.getString("RCreatedDtime"));
				if (jObject.has("RDescription"))
					oriPic.setDescription(jObject.getString("RDescription"));
				if (jObject.has("RLocation"))
					oriPic.setLocation(jObject.getString("RLocation"));
				if (jObject.has("RefPicID"))
					oriPic.setPicID(jObject.getInt("RefPicID"));
				if (jObject.has("RUserID"))
					oriPic.setUserID(jObject.getInt("RUserID"));
				if (jObject.has("RUserName"))
					oriPic.setUserName(jObject.getString("RUserName"));
				if (jObject.has("RHeadUrl"))
					oriPic.setHeadUrl(jObject.getString("RHeadUrl"));
				// Same rule as IsFollowed: 0 gives false, any other number gives true, and when
				// the key is absent the OriPic keeps its default of true.
				if(jObject.has("RIsFollowed")){
					if(jObject.getInt("RIsFollowed") == 0){
						oriPic.IsFollowed = false;
					} else {
						oriPic.IsFollowed = true;
					}
				}
				
			}
		}
	
		
	}
	
	/**
	 * Leaves every field at its declared default, with type and oriPic null, for rows built up
	 * with setters.
	 */
	public PicStreamRow(){
		
	}
	public OriPic getOriPic() {
		return oriPic;
	}

	public void setOriPic(OriPic oriPic) {
		this.oriPic = oriPic;
	}

	public PicType getType() {
		return type;
	}

	public void setType(PicType type) {
		this.type = type;
	}

	public int getPlaceID() {
		return PlaceID;
	}

	public void setPlaceID(int placeID) {
		PlaceID = placeID;
	}

	public String getShortURL() {
		return ShortURL;
	}

	public void setShortURL(String shortURL) {
		ShortURL = shortURL;
	}

	public JSONArray getCommentsList() {
		return CommentsList;
	}

	public void setCommentsList(JSONArray commentsList) {
		CommentsList = commentsList;
	}

	public int getLikesCnt() {
		return LikesCnt;
	}

	public void setLikesCnt(int cnt) {
		LikesCnt = cnt;
	}
	
	public int getCommentsCnt(){
		return this.CommentsCnt;
	}

	public void setCommentsCnt(int cnt){
		this.CommentsCnt = cnt;
	}
	public int getLiked() {
		return Liked;
	}

	public void setLiked(int liked) {
		Liked = liked;
	}

	public String getUserName() {
		return UserName;
	}

	public void setUserName(String userName) {
		UserName = userName;
	}

	public String getHeadUrl() {
		return HeadUrl;
	}

	public void setHeadUrl(String headUrl) {
		HeadUrl = headUrl;
	}

	public int getUserID() {
		return UserID;
	}

	public void setUserID(int userID) {
		UserID = userID;
	}

	public int getPicID() {
		return PicID;
	}

	public void setPicID(int picID) {
		PicID = picID;
	}

	public String getFeedURL() {
		return FeedURL;
	}

	public void setFeedURL(String feedURL) {
		FeedURL = feedURL;
	}

	public String getOriURL() {
		return OriURL;
	}
	
	
	public void setTinyURL(String url) {
		this.TinyURL = url;
	}
	
	public String getTinyURL() {
		return TinyURL;
	}

	public void setOriURL(String oriURL) {
		OriURL = oriURL;
	}

	public String getDescription() {
		return Description;
	}

	public void setDescription(String description) {
		Description = description;
	}

	public String getLocation() {
		return Location;
	}

	public void setLocation(String location) {
		Location = location;
	}

	public String getCreatedDtime() {
		return CreatedDtime;
	}

	public void setCreatedDtime(String createdDtime) {
		CreatedDtime = createdDtime;
	}

	public boolean getCanComment() {
		return CanComment;
	}

	public void setCanComment(boolean canComment) {
		CanComment = canComment;
	}

	public boolean getCanShare() {
		return CanShare;
	}

	public void setCanShare(boolean canShare) {
		CanShare = canShare;
	}

	public boolean getCanForward(){
		return CanForward;
	}
	
	public int getForwardCnt() {
		return ForwardCnt;
	}

	public void setForwardCnt(int forwardCnt) {
		ForwardCnt = forwardCnt;
	}

	/**
	 * Returns -1 when the item had no tag.
	 */
	public int getTagID(){
		return TagID;
	}
	
	public String getTagName(){
		return TagName;
	}
	
	public int getTagPicID(){
		return TagPicID;
	}
	
	public int getFeedType(){
		return FeedType;
	}
	public boolean getIsFollowed(){
		return IsFollowed;
	}
	public void setIsFollowed(boolean isFollowed){
		IsFollowed = isFollowed;
	}
	public int getFeedWidth(){
		return feedWidth;
	}
	public int getFeedHeight(){
		return feedHeight;
	}

	public int getVisibility(){
		return visibility;
	}
	
	public void setIsAds(boolean ads){
		this.isAds = ads;
	}
	
	public boolean getIsAds(){
		return isAds;
	}
	/**
	 * Non-static, so creating one outside the parser needs an outer row, as in row.new OriPic().
	 */
	public class OriPic {
        private String userName;
        private int userID;
        private String headUrl;
        private String description;
        private String location;
        private String createdDtime;
        private int picID;
        /**
         * Written directly by the outer constructor; defaults to true like the outer flag.
         */
        private boolean IsFollowed = true;
        
		public String getUserName() {
			return userName;
		}
		public void setUserName(String userName) {
			this.userName = userName;
		}
		public int getUserID() {
			return userID;
		}
		public void setUserID(int userID) {
			this.userID = userID;
		}
		public String getHeadUrl() {
			return headUrl;
		}
		public void setHeadUrl(String headUrl) {
			this.headUrl = headUrl;
		}
		public String getDescription() {
			return description;
		}
		public void setDescription(String description) {
			this.description = description;
		}
		public String getLocation() {
			return location;
		}
		public void setLocation(String location) {
			this.location = location;
		}
		public String getCreatedDtime() {
			return createdDtime;
		}
		public void setCreatedDtime(String createdDtime) {
			this.createdDtime = createdDtime;
		}
		public int getPicID() {
			return picID;
		}
		public void setPicID(int picID) {
			this.picID = picID;
		}
		public boolean getIsFollowed(){
			return IsFollowed;
		}
		public void setIsFollowed(boolean isFollowed){
			IsFollowed = isFollowed;
		}
		
	}

}

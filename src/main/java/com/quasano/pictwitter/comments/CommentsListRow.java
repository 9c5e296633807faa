package com.quasano.pictwitter.comments;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Model for one row of a comment list. It is built either from the individual fields or from one
 * comment object in the server JSON.
 */
public class CommentsListRow {
	private int userID;
	private String avatarURL;
	private String userName;
	private String date;
	private String commentText;
	private Long ID;
	
	
	public Long getID() {
		return ID;
	}

	public void setID(Long iD) {
		ID = iD;
	}

	public CommentsListRow(int uID, String url, String uName, String date, String comment, Long id){
		userID = uID;
		avatarURL = url;
		userName = uName;
		this.date = date;
		this.commentText = comment;
		this.ID = id;
	}
	
	public CommentsListRow(){}
	
	/**
	 * Every key read here is required and throws JSONException when absent. The one exception is
	 * the name, which falls back from "Name" to "UserName"; if both are missing, it throws too.
	 */
	public CommentsListRow(JSONObject jObj) throws JSONException{
		userID = jObj.getInt("UserID");
		avatarURL = jObj.getString("HeadUrl");
		// the user name comes either as "Name" or as "UserName"
		if(jObj.has("Name"))
			userName = jObj.getString("Name");
		else
			userName = jObj.getString("UserName");
		date = jObj.getString("CreatedDtime");
		commentText = jObj.getString("Comments");
		// ID is a boxed Long, so the no-argument constructor leaves it null.
		ID = jObj.getLong("ID");
	}
	
	/**
	 * @return the userID
	 */
	public int getUserID() {
		return userID;
	}
	/**
	 * @param id the userID to set
	 */
	public void setUserID(int id) {
		this.userID = id;
	}
	/**
	 * @return the avatarURL
	 */
	public String getAvatarURL() {
		return avatarURL;
	}
	/**
	 * @param url the avatarURL to set
	 */
	public void setAvatarURL(String url) {
		this.avatarURL = url;
	}
	/**
	 * @return the userName
	 */
	public String getUserName() {
		return userName;
	}
	/**
	 * @param name the userName to set
	 */
	public void setUserName(String name) {
		this.userName = name;
	}
	/**
	 * @return the date
	 */
	public String getDate() {
		return date;
	}
	/**
	 * @param d the date to set
	 */
	public void setDate(String d) {
		this.date = d;
	}
	/**
	 * @return the commentText
	 */
	public String getCommentText() {
		return commentText;
	}
	/**
	 * @param comment the commentText to set
	 */
	public void setCommentText(String comment) {
		this.commentText = comment;
	}
	
}

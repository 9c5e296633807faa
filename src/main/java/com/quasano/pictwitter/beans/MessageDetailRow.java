/*
 * Holds one message row built either from a server JSON object or from explicit values. Both
 * constructors set Self only when the row's UserID equals the id of the current User singleton, so
 * that singleton must already exist when a row is created.
 */
package com.quasano.pictwitter.beans;

import org.json.JSONException;
import org.json.JSONObject;

public class MessageDetailRow {
	private int ID;
	private String Name;
	private String HeadUrl;		
	private int UserID;
	private String Content;
	private String CreatedDtime;
	private boolean Self;
	
	
	public int getID() {
		return ID;
	}
	public void setID(int iD) {
		ID = iD;
	}
	public String getName() {
		return Name;
	}
	public void setName(String name) {
		Name = name;
	}
	public String getHeadUrl() {
		return HeadUrl;
	}
	public void setHeadUrl(String headUrl) {
		HeadUrl = headUrl;
	}
	public String getContent() {
		return Content;
	}
	public void setContent(String content) {
		Content = content;
	}
	public int getUserID() {
		return UserID;
	}
	public void setUserID(int userID) {
		UserID = userID;
	}
	public String getCreatedDtime() {
		return CreatedDtime;
	}
	public void setCreatedDtime(String createdDtime) {
		CreatedDtime = createdDtime;
	}
	public boolean isSelf() {
		return Self;
	}
	public void setSelf(boolean self) {
		Self = self;
	}
	
	/**
	 * Every key is required; the first missing or mistyped key throws JSONException, which is
	 * printed and swallowed, so fields read before it keep their values, later ones keep defaults,
	 * and Self stays false because the check comes last.
	 */
	public MessageDetailRow(JSONObject obj){
		
		try {
			this.ID = obj.getInt("ID");
			this.Name = obj.getString("Name");
			this.HeadUrl = obj.getString("HeadUrl");
			this.UserID = obj.getInt("UserID");
			this.Content = obj.getString("Content");
			this.CreatedDtime = obj.getString("CreatedDtime");
			// The comparison is skipped whenever a JSON read fails, because it sits after all the
			// reads.
			if(this.UserID == User.getInstance(null, null).getUserID()){
				this.Self = true;
			} 
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
	}
	
	/**
	 * Takes the values as given, with no checks; Self follows the same current-user comparison.
	 */
	public MessageDetailRow(int id, String name,String headurl, int uid, String content, String time){
		this.ID = id;
		this.Name = name;
		this.HeadUrl = headurl;
		this.UserID = uid;
		this.Content = content;
		this.CreatedDtime = time;

		if(this.UserID == User.getInstance(null, null).getUserID()){
			this.Self = true;
		} 

	}
	

}

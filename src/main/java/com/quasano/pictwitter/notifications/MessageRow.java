/*
 * Holds one conversation entry for the message list: the sender's ID, name and avatar URL, plus
 * the latest message text, its ID and how many new messages the entry stands for. Rows built from
 * a JSON event count as one new message, and mergeAnother folds a later row for the same sender
 * into an existing one.
 */
package com.quasano.pictwitter.notifications;

import org.json.JSONException;
import org.json.JSONObject;

public class MessageRow {
	private int LatestID;
	private int UserID;
	private int newCnt;

	private String UserName;
	private String HeadUrl;
	private String Msg;

	public int getLatestID() {
		return LatestID;
	}

	public void setLatestID(int iD) {
		LatestID = iD;
	}

	public int getUserID() {
		return UserID;
	}

	public void setUserID(int toID) {
		this.UserID = toID;
	}

	public String getUserName() {
		return UserName;
	}

	public void setUserName(String name) {
		UserName = name;
	}

	public String getHeadUrl() {
		return HeadUrl;
	}

	public void setHeadUrl(String url) {
		HeadUrl = url;
	}

	public String getMsg() {
		return Msg;
	}

	public void setMsg(String inMsg) {
		Msg = inMsg;
	}

	public int getNewCnt() {
		return newCnt;
	}

	public void setNewCnt(int n) {
		this.newCnt = n;
	}

	{
		// Rows from the no-argument constructor start with zero new messages. The JSON constructor
		// sets 1 only after every field has parsed.
		newCnt = 0;
	}

	public MessageRow() {

	}

	/**
	 * If a key is missing, the fields read before it stay set and the rest keep their defaults.
	 * newCnt then stays 0, because it is assigned last.
	 */
	public MessageRow(JSONObject obj) {
		try {
			LatestID = obj.getInt("ID");
			UserID = obj.getInt("UserID");
			UserName = obj.getString("UserName");
			HeadUrl = obj.getString("UserHeadURL");
			Msg = obj.getString("Content");
			newCnt = 1;
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Counts are added, and the text and ID come from whichever row has the higher ID. For
	 * example, this (ID 7, count 2) merged with other (ID 9, count 1) gives ID 9, count 3 and
	 * other's message. Equal IDs keep this row's text.
	 */
	public void mergeAnother(MessageRow other) {
		this.setNewCnt(this.newCnt + other.getNewCnt());
		if (other.getLatestID() > this.LatestID) {
			 this.Msg = other.getMsg();
			 this.LatestID = other.getLatestID();
		}

	}
}

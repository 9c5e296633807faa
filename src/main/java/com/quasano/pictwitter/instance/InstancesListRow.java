/*
 * Reads one instance row from server JSON into read-only fields for the instance list. The
 * instance's own keys are required, while the newest picture's keys may be missing.
 */
package com.quasano.pictwitter.instance;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance in InstancesList: its title, counts and owner, with the newest picture posted to
 * it. The Feed keys are absent while the instance has no picture; getDesc is then "".
 */
public class InstancesListRow {
	private int instanceID;
	private String title;
	private String createdTime;
	private int picCnt;
	private int userCnt;
	private String ownerName;
	private String feedURL;
	private String userName;
	private String desc;

	public InstancesListRow(JSONObject jObj) throws JSONException {
		// getInt and getString throw when a key is missing, so a row missing any of these six keys
		// is not built at all.
		instanceID = jObj.getInt("InstanceID");
		title = jObj.getString("Title");
		createdTime = jObj.getString("CreatedDtime");
		// org.json's getInt also accepts a number sent as a string, such as "12".
		picCnt = jObj.getInt("picCnt");
		userCnt = jObj.getInt("userCnt");
		ownerName = jObj.getString("OwnerName");
		// The three Feed values use optString and become "" instead of failing when the instance
		// has no picture yet.
		feedURL = jObj.optString("FeedURL");
		userName = jObj.optString("FeedUserName");
		desc = jObj.optString("FeedDescription");
	}

	public int getInstanceID() {
		return instanceID;
	}

	public String getTitle() {
		return title;
	}

	public String getCreatedTime() {
		return createdTime;
	}

	public int getPicCnt() {
		return picCnt;
	}

	public int getUserCnt() {
		return userCnt;
	}

	public String getOwnerName() {
		return ownerName;
	}

	/**
	 * The newest picture's URL, "" while there is none.
	 */
	public String getFeedURL() {
		return feedURL;
	}

	/**
	 * Who posted the newest picture.
	 */
	public String getUserName() {
		// Like the other Feed values, this is "" while the instance has no picture.
		return userName;
	}

	/**
	 * The newest picture's description; never null.
	 */
	public String getDesc() {
		return desc;
	}
}

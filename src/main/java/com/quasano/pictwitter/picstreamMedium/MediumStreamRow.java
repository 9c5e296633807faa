/*
 * Holds one picture entry parsed from a JSON object, which MediumStreamAdapter reads through the
 * getters. Each field is set only when its key is present, so absent keys leave 0, 0.0 or null.
 */
package com.quasano.pictwitter.picstreamMedium;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class MediumStreamRow {
	private int ID;
	private int picID;
	private int userID;
	private String uName;
	private List<String> tagNames;
	private String feedUrl;
	private String tinyUrl;
	private String headUrl;
	private String picDesc;
	private String time;
	private double distance;
	
	
	/**
	 * A present key whose value has the wrong type throws JSONException out of the constructor.
	 * The "Tag" key yields a list of exactly one name.
	 */
	public MediumStreamRow(JSONObject jObject) throws JSONException {
		
		if (jObject.has("ID")) {
			ID = jObject.getInt("ID");
		}

		if (jObject.has("PicID")){
			picID = jObject.getInt("PicID");
		}

		if (jObject.has("UserID")){
			userID = jObject.getInt("UserID");
		}
		
		if (jObject.has("Description")){
			picDesc = jObject.getString("Description");
		}

		if (jObject.has("Name")){
			uName = jObject.getString("Name");
		}

		if (jObject.has("Tag")) {
			tagNames = new ArrayList<String>();
			String tagName = jObject.getString("Tag");
			tagNames.add(tagName);
		}

		if (jObject.has("HeadUrl")) {
			headUrl=jObject.getString("HeadUrl");
		}

		if (jObject.has("FeedURL")) {
			feedUrl = jObject.getString("FeedURL");
		}
		
		if (jObject.has("TinyURL")) {
			tinyUrl = jObject.getString("TinyURL");
		}
		
		if (jObject.has("CreatedDtime")) {
			time = jObject.getString("CreatedDtime");
		}
		
		if (jObject.has("Distance")) {
			distance = jObject.getDouble("Distance");
		}


	}
	
	/**
	 * Gives a row with picID -1 and every other field at its default, tagNames included as null.
	 */
	public MediumStreamRow() {
		picID = -1;
	}
	
	public int getID() {
		return ID;
	}
	
	public int getPicID() {
		return picID;
	}
	
	public int getUserID() {
		return userID;
	}

	public String getDesc() {
		return picDesc;
	}
	
	public String getUserName() {
		return uName;
	}
	
	public List<String> getTagNames() {
		return tagNames;
	}
	
	/**
	 * Requires tagNames to exist, that is, the JSON had a "Tag" key; otherwise this throws
	 * NullPointerException.
	 */
	public void addTagName(String tag) {
		tagNames.add(tag);
	}
	
	public String getHeadUrl() {
		return headUrl;
	}
	
	public String getFeedUrl() {
		return feedUrl;
	}
	
	public String getTinyUrl() {
		return tinyUrl;
	}
	
	/**
	 * The raw CreatedDtime string, which the adapter formats through TimeHelper.
	 */
	public String getTime() {
		return time;
	}

	public double getDistance() {
		return distance;
	}
}

/*
 * Holds one tag parsed from a JSON object. Each key is read only if present, so a missing key
 * leaves its default: null name and description, zero counts and ID, false flags and a null
 * picture list. Followed and IsMaster arrive as integers, where any non-zero value means true.
 * Each element of Pictures becomes a PicStreamRow in order. Only the followed flag can change
 * after construction.
 */
package com.quasano.pictwitter.tags;

import com.quasano.pictwitter.beans.PicStreamRow;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TagsListRow {
	/**
	 * Leaves every field at its default. TagsStream uses such a row as the trailing footer
	 * placeholder.
	 */
	public TagsListRow() {
		
	}
	
	public TagsListRow(JSONObject jObject) throws JSONException{
		if (jObject.has("Tag"))
			tagName = jObject.getString("Tag");
		if (jObject.has("Description"))
			tagDesc = jObject.getString("Description");
		if (jObject.has("PicCnt"))
			picCnt = jObject.getInt("PicCnt");
		if (jObject.has("UserCnt"))
			userCnt = jObject.getInt("UserCnt");
		if (jObject.has("TagID"))
			tagID = jObject.getInt("TagID");
		if (jObject.has("Followed")) {
			if (jObject.getInt("Followed") == 0)
				followed = false;
			else 
				followed = true;
		}
		
		if (jObject.has("IsMaster")) {
			if (jObject.getInt("IsMaster") == 0)
				master = false;
			else 
				master = true;
		}
		
		// An empty Pictures array gives an empty list rather than null.
		if (jObject.has("Pictures")) {
			pics = new ArrayList<PicStreamRow>();
			JSONArray picsJson = jObject.getJSONArray("Pictures");
			
			for (int i = 0; i < picsJson.length(); i++) {
				JSONObject pic = picsJson.getJSONObject(i);
				PicStreamRow psr = new PicStreamRow(pic);
				pics.add(psr);
			}
		}
	}
	
	private String tagName;
	private String tagDesc;
	private int picCnt;
	private int userCnt;
	private int tagID;
	private boolean followed = false;
	private List<PicStreamRow> pics = null;
	private boolean master = false;
	
	public String getTagName() { return tagName; } ;
	public String getTagDesc() { return tagDesc; } ;
	public int getPicCnt() { return picCnt; } ;
	public int getUserCnt() { return userCnt; } ;
	public int getTagID() { return tagID; } ;
	public boolean getFollowed() { return followed; };
	public void setFollowed(boolean f) { followed = f; };
	public boolean getIsMaster() { return master; };
	public List<PicStreamRow> getPictures() {return pics;};
	
	
}

/*
 * Builds one nearby-user row from a JSON object from the server. Each key is optional: a missing
 * key leaves the default, which is null for text, 0 for numbers, false for isFollowed and true for
 * canMessage. Gender, BirthDate, Career and City turn the text "null" into an empty string. The
 * follow and message flags are integers where 0 means false. Pictures become PicStreamRow objects,
 * and the first picture's creation time is kept as the update time. Nearby uses the no-argument
 * constructor for its trailing placeholder row.
 */
package com.quasano.pictwitter.nearby;

import com.quasano.pictwitter.beans.PicStreamRow;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NearbyUserRow 
{
	private String nickName;
	private String avatar;
	private String tinyAvatar;
	private String description;
	private int userID;
	private double distance;
	private String gender;
	private String birthdate;
	private String career;
	private String city;
	private boolean isFollowed;
	/**
	 * Defaults to true, so a user without a CanSendHimMessage key can be messaged.
	 */
	private boolean canMessage = true;
	private List<PicStreamRow> pics = null;
	private String updateTime = null;
	
	/**
	 * Creates an empty row with every field at its default; Nearby keeps it at the end of the list
	 * as the load-more slot.
	 */
	public NearbyUserRow(){
		
	}
	
	/**
	 * Throws JSONException when a present key has the wrong type, e.g. a UserID of "abc".
	 */
	public NearbyUserRow(JSONObject jObject) throws JSONException
	{
		if(jObject.has("UserID"))
			userID = jObject.getInt("UserID");
		
		if(jObject.has("Name"))
			nickName = jObject.getString("Name");
		
		if(jObject.has("ProfileURL"))
			avatar = jObject.getString("ProfileURL");
		
		if(jObject.has("HeadUrl"))
			tinyAvatar = jObject.getString("HeadUrl");
		
		if(jObject.has("UserDescription"))
			description = jObject.getString("UserDescription");
		
		if(jObject.has("Distance"))
			distance = jObject.getDouble("Distance");
		
		if(jObject.has("Gender")){
			gender = jObject.getString("Gender");
			// org.json's getString returns the text "null" for a JSON null, so this check is what
			// gives an empty string.
			if(gender.equals("null")){
				gender = "";
			}
		}
		
		if(jObject.has("BirthDate")){
			birthdate = jObject.getString("BirthDate");
			if(birthdate.equals("null")){
				birthdate = "";
			}
		}
		
		
		if(jObject.has("Career")){
			career = jObject.getString("Career");
			if(career.equals("null")){
				career = "";
			}
		}
		
		if(jObject.has("City")){
			city = jObject.getString("City");
			if(city.equals("null")){
				city = "";
			}
		}
		
		if(jObject.has("IsFollowed"))
		{
			int f = jObject.getInt("IsFollowed");
			// Any non-zero value counts as followed, e.g. 2 gives true.
			if(f == 0)
				isFollowed = false;
			else
				isFollowed = true;
		}
		if(jObject.has("CanSendHimMessage")){
			int cm = jObject.getInt("CanSendHimMessage");
			if(cm == 0)
				canMessage = false;
			else
				canMessage = true;
		}
		
		// An empty Pictures array gives an empty list and a null updateTime; a missing key leaves
		// pics null.
		if(jObject.has("Pictures"))
		{
			pics = new ArrayList<PicStreamRow>();
			JSONArray picsJson = jObject.getJSONArray("Pictures");
			for(int i=0;i<picsJson.length();i++)
			{
				JSONObject pic = picsJson.getJSONObject(i);
				PicStreamRow psr = new PicStreamRow(pic);
				pics.add(psr);
				// The update time comes from the first element in the server's order, not from the
				// newest time.
				if(i==0){
					updateTime = psr.getCreatedDtime();
				}
			}
		}
	}
	
	public int getUserID()
	{
		return userID;
	}
	
	public String getNickName()
	{
		return nickName;
	}
	
	public String getAvatar()
	{
		return avatar;
	}
	
	public String getTinyAvatar()
	{
		return tinyAvatar;
	}
	
	public String getDesc()
	{
		return description;
	}
	
	public double getDistance()
	{
		return distance;
	}
	
	public String getGender()
	{
		return gender;
	}
	
	public String getBirthDate()
	{
		return birthdate;
	}
	
	public String getCareer()
	{
		return career;
	}
	
	public String getCity()
	{
		return city;
	}
	
	public boolean getFollowed()
	{
		return isFollowed;
	}
	
	/**
	 * Changes only this in-memory row; nothing is sent to the server.
	 */
	public void setFollowed(boolean f)
	{
		isFollowed = f;
	}
	
	public boolean getCanMessage(){
		return canMessage;
	}
	
	/**
	 * Returns the stored list itself, so a caller's changes also change this row; it may be null.
	 */
	public List<PicStreamRow> getPictures()
	{
		return pics;
	}
	
	public String getUpdateTime(){
		return updateTime;
	}

}

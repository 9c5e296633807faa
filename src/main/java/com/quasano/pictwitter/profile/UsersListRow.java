/*
 * Builds one user list row from a server JSON object. HeadUrl, Name, UserDescription, UserID and
 * Followed are required, and a missing one throws JSONException. The count fields stay null when
 * absent or JSON null. Gender, BirthDate, Career and City stay null when absent and become "" when
 * JSON null, and the setters let callers change the parsed values later.
 */
package com.quasano.pictwitter.profile;

import org.json.JSONException;
import org.json.JSONObject;

public class UsersListRow
{

	/**
	 * The constructor yields only NotFollowed or Followed; Following can be set only through
	 * setFollowed.
	 */
	public enum FollowStatus
	{
		NotFollowed, Followed, Following;
	}

	private String avatar;
	private String gender;
	private String birthdate;
	private String career;
	private String city;
	private String userName;
	private String userInfo;
	private int userID;
	private FollowStatus followed;
	/**
	 * Stays null when the key is missing or holds JSON null.
	 */
	private String fansCnt = null; 
	private String picCnt = null; 
	private String score = null; 

	public UsersListRow(JSONObject job) throws JSONException
	{
		avatar = job.getString("HeadUrl");
		userName = job.getString("Name");
		userInfo = job.getString("UserDescription");
		userID = job.getInt("UserID");
		followed = convertFollowStatus(job.getInt("Followed"));
		// isNull is true both for a missing key and for JSON null, so either case leaves the count
		// null.
		if(!job.isNull("FansCnt"))
			fansCnt = job.getString("FansCnt"); 
		if(!job.isNull("PicturesCnt"))
			picCnt = job.getString("PicturesCnt"); 
		if(!job.isNull("score"))
			score = job.getString("score"); 

		// has is true even for JSON null, and getString then returns the text "null", which is
		// turned into "".
		if (job.has("Gender")){
			gender = job.getString("Gender");
			if(gender.equals("null"))
				gender = ""; 
		}
		if (job.has("BirthDate")){
			birthdate = job.getString("BirthDate");
			if(birthdate.equals("null"))
				birthdate = ""; 
		}
		if (job.has("Career")){		
			career = job.getString("Career");
			if(career.equals("null"))
				career = ""; 
		}
		if (job.has("City")){
			city = job.getString("City");
			if(city.equals("null"))
				city = ""; 
		}
	}
	
	public String getScore()
	{
		return score;
	}
	
	public void setScore(String score)
	{
		this.score = score;
	}

	/**
	 * For example, 0 or -3 gives NotFollowed, and 1 or 2 gives Followed.
	 */
	private FollowStatus convertFollowStatus(int f)
	{
		if(f<=0)
			return FollowStatus.NotFollowed;  
		else
			return FollowStatus.Followed;
	}

	public String getAvatarUrl()
	{
		return avatar;
	}

	public void setAvatarUrl(String avatarUrl)
	{
		this.avatar = avatarUrl;
	}

	public String getUserName()
	{
		return userName;
	}

	public void setUserName(String userName)
	{
		this.userName = userName;
	}

	public String getUserInfo()
	{
		return userInfo;
	}

	public void setUserInfo(String userInfo)
	{
		this.userInfo = userInfo;
	}

	public int getUserID()
	{
		return userID;
	}

	public void setUserID(int userID)
	{
		this.userID = userID;
	}

	public FollowStatus getFollowed()
	{
		return followed;
	}

	public void setFollowed(FollowStatus followed)
	{
		this.followed = followed;
	}
	
	public String getFansCnt()
	{
		return fansCnt;
	}
	
	public void setFansCnt(String cnt)
	{
		fansCnt = cnt;
	}
	
	public String getPicCnt()
	{
		return picCnt;
	}
	
	public void setPicCnt(String cnt)
	{
		picCnt = cnt;
	}
	
	public String getGender() {
		return gender;
	}

	public String getBirthDate() {
		return birthdate;
	}

	public String getCareer() {
		return career;
	}

	public String getCity() {
		return city;
	}

}

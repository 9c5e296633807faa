/*
 * Holds one instance's details as read from a JSON object: ids, user and picture counts, title,
 * description, creation time text and a list of members. The JSON constructor reads each field
 * with a get call, so a missing key or a wrong type throws JSONException instead of leaving a
 * default. Each entry of the "Members" array becomes an InstanceMember. The class is Serializable,
 * which lets InstancePage put it in a Bundle for the edit screen.
 */
package com.quasano.pictwitter.instance;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InstanceInfo implements Serializable {

	private static final long serialVersionUID = -6484365849844141097L;
	private int instanceID;
	private int owner;
	private int userCnt;
	private int picCnt;
	private String title;
	private String desc;
	private String createdTime;
	private ArrayList<InstanceMember> members;

	/**
	 * Leaves every field at its default, so members stays null until setMembers is called.
	 */
	public InstanceInfo() {
		
	}
	
	/**
	 * Key names are case-sensitive and mixed ("InstanceID" and "Owner" next to "userCnt" and
	 * "picCnt"). The member list keeps the array's order, and an empty array gives an empty list
	 * rather than null.
	 */
	public InstanceInfo(JSONObject jObj) throws JSONException {
		setInstanceID(jObj.getInt("InstanceID"));
		setOwner(jObj.getInt("Owner"));
		setUserCnt(jObj.getInt("userCnt"));
		setPicCnt(jObj.getInt("picCnt"));
		setTitle(jObj.getString("Title"));
		setDesc(jObj.getString("Description"));
		setCreatedTime(jObj.getString("CreatedDtime"));
		ArrayList<InstanceMember> memberList = new ArrayList<InstanceMember>();
		JSONArray memberArray = jObj.getJSONArray("Members");
		for (int i = 0; i < memberArray.length(); i ++) {
			JSONObject memberObj = memberArray.getJSONObject(i);
			InstanceMember member = new InstanceMember(memberObj);
			memberList.add(member);
		}
		setMembers(memberList);
	}
	
	public int getInstanceID() {
		return instanceID;
	}
	public void setInstanceID(int instanceID) {
		this.instanceID = instanceID;
	}
	public int getOwner() {
		return owner;
	}
	public void setOwner(int owner) {
		this.owner = owner;
	}
	public int getUserCnt() {
		return userCnt;
	}
	public void setUserCnt(int userCnt) {
		this.userCnt = userCnt;
	}
	public int getPicCnt() {
		return picCnt;
	}
	public void setPicCnt(int picCnt) {
		this.picCnt = picCnt;
	}
	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public String getDesc() {
		return desc;
	}
	public void setDesc(String desc) {
		this.desc = desc;
	}
	public String getCreatedTime() {
		return createdTime;
	}
	public void setCreatedTime(String createdTime) {
		this.createdTime = createdTime;
	}
	public ArrayList<InstanceMember> getMembers() {
		return members;
	}
	public void setMembers(ArrayList<InstanceMember> members) {
		this.members = members;
	}
	
	
	
}

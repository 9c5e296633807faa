/*
 * Holds a member's user id, name and avatar URL. It can be built from server JSON or directly, and
 * can be written back to JSON with the same keys.
 */
package com.quasano.pictwitter.instance;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A member of an instance, or a user who may be added to one. toJsonObject gives the same keys
 * that the JSON constructor reads, so members kept as JSON come back unchanged.
 */
public class InstanceMember implements Serializable {

	/**
	 * Keeping this value fixed lets members serialized earlier still be read after the class
	 * changes.
	 */
	private static final long serialVersionUID = 3318421876431907251L;
	private int uid;
	private String name;
	private String avatar;

	/**
	 * UserID is required; Name and HeadUrl are empty when absent.
	 */
	public InstanceMember(JSONObject jObj) throws JSONException {
		uid = jObj.getInt("UserID");
		// optString gives "" when the key is absent, so a member read from JSON never has a null
		// name or avatar.
		name = jObj.optString("Name");
		avatar = jObj.optString("HeadUrl");
	}

	/**
	 * Unlike the JSON constructor, this one keeps nulls as given.
	 */
	public InstanceMember(int uid, String name, String headUrl) {
		this.uid = uid;
		this.name = name;
		this.avatar = headUrl;
	}

	public int getUid() {
		return uid;
	}

	public String getName() {
		return name;
	}

	public String getAvatar() {
		return avatar;
	}

	/**
	 * org.json drops a key whose value is null, so a member built with a null name writes no Name
	 * key and reads back with "" instead.
	 */
	public JSONObject toJsonObject() {
		JSONObject jObj = new JSONObject();
		try {
			jObj.put("UserID", uid);
			jObj.put("Name", name);
			jObj.put("HeadUrl", avatar);
		} catch (JSONException e) {
			// The exception is only printed, and the caller still gets the object with whatever
			// keys were put before the failure.
			e.printStackTrace();
		}
		return jObj;
	}
}

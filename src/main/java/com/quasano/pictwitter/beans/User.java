/*
 * Holds the signed-in user's profile, sharing, notification and third-party sync settings as one
 * shared instance, and mirrors them into a static SharedPreferences store. The static getInstance
 * overloads choose the source: a server JSON object (stored to preferences afterwards),
 * preferences alone (restored), a "uid,token[,email]" login string (then refreshed by a background
 * profile request), or neither (the current instance is returned). Most setters for sync, sharing,
 * status-bar and language options write their key and commit at once, so preferences must already
 * be set before they run. Other setters only change memory until setSharedPrefrence runs on the
 * next JSON load.
 */
package com.quasano.pictwitter.beans;

import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import com.quasano.pictwitter.sina.OAuthConstant;
import com.quasano.pictwitter.util.ErrorHandling;
import com.quasano.pictwitter.util.HttpUtils;
import com.quasano.pictwitter.util.qweibo.QWeiboMain;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class User {
	/**
	 * The one current user; getInstance and createGuestUser replace it, and isGuest and getUser
	 * read it.
	 */
	private static User _instance = null;

	private int UserID;
	private String Email;
	private String Password;
	private String LogonName;
	private String Name;
	private String HeadUrl;
	/**
	 * Defaults to true; the JSON "Visible" key and the "LocationVisible" preference can both
	 * override it.
	 */
	private boolean locationVisible = true;
	
	// To Sina
	private boolean IsSyncToSina = false;
	private String Token;
	private long TSinaID = 0;
	
	//To Tencent
	private boolean IsSyncToQQ;
	
	
	//START To share
	private int CanBeShared = 0;
	private int CanMessage = 0;
	private int CanForward = 0;
	private boolean isSharedThruEmail = false;
	private String shareThruEmailList;
	private boolean isSharedThruSms = false;
	private String shareThruSmsList;
	
	//END To share
	
	//Status
	private boolean isStatusBarNotify;
	private boolean isStatusBarNotifySound;
	private boolean isStatusBarNotifyVibrate = false;
	
	// To Renren
	private long RenrenUID;
	private int streamPicSize;
	
	private boolean IsSyncToRenren = false;

	// To facebook
	private boolean IsSyncFacebook = false;

	// To Twitter
	private boolean IsSyncTwitter = false;

	// To Tumblr
	private boolean IsSyncTumblr = false;

	// To Flickr
	private boolean IsSyncFlickr = false;

	private String Mobile;

	public String getProfileUrl() {
		return ProfileUrl;
	}

	public void setProfileUrl(String profileUrl) {
		ProfileUrl = profileUrl;
	}

	private boolean IsFollowNotify = false;
	private boolean IsLikeNotify = false;
	private boolean IsCommentNotify = false;
	private int CanComment;

	private boolean IsUploadNotify = false;

	private String Description;
	private String ProfileUrl;
	public String getDescription() {
		return Description;
	}

	public void setDescription(String description) {
		Description = description;
	}

	public String getMobile() {
		return Mobile;
	}

	public void setMobile(String mobile) {
		Mobile = mobile;
	}

	private String KaixinSKey;
	private String language;
	private boolean syncToKaixin = false;
	private boolean sessionkeyInvalid = false;
	private String logonTime;
	
	/**
	 * Empty profile used by createGuestUser, getInstance(String) and the preferences-only load;
	 * every field keeps its default until set.
	 */
	private User() {
	}
	public String getLogonName() {
		return LogonName;
	}

	public void setLogonName(String logonName) {
		LogonName = logonName;
	}

	public String getKaixinSKey() {
		return KaixinSKey;
	}

	/**
	 * Writes through to preferences right away, so this throws NullPointerException if no
	 * SharedPreferences has been supplied to getInstance yet.
	 */
	public void setKaixinSKey(String kaixinSKey) {
		KaixinSKey = kaixinSKey;
		SharedPreferences.Editor editor = preferences.edit();
	    editor.putString("KaixinSKey", KaixinSKey);
	    editor.commit();
	}

	/**
	 * Reads the server profile; keys read without a has() check are required, and the first
	 * missing one throws a JSONException that is only logged, so all later fields keep their
	 * defaults.
	 */
	private User(JSONObject jObject) {
		try {
			this.HeadUrl = jObject.getString("HeadUrl");

			this.Email = jObject.getString("Email");
			this.Mobile =  jObject.getString("Mobile");
			// Token is optional here: a profile without it leaves Token null, and
			// setSharedPrefrence then stores null under the token key.
			if(jObject.has("Token"))
			this.Token = jObject.getString("Token");

			this.Name = jObject.getString("Name");

			this.UserID = jObject.getInt("UserID");
			this.ProfileUrl = jObject.getString("ProfileURL");
			this.Description = jObject.getString("UserDescription");
			
			if (jObject.has("IsFollowNotify"))
				this.IsFollowNotify = jObject.getInt("IsFollowNotify") > 0;
			if (jObject.has("IsLikeNotify"))
				this.IsLikeNotify = jObject.getInt("IsLikeNotify") > 0;
			if (jObject.has("IsCommentNotify"))
				this.IsCommentNotify = jObject.getInt("IsCommentNotify") > 0;
			if(jObject.has("CanComment"))
				this.CanComment = jObject.getInt("CanComment");

			if (jObject.has("TSinaID"))
				this.TSinaID = jObject.getLong("TSinaID");

			if (jObject.has("IsUploadNotify"))
				this.IsUploadNotify = jObject.getInt("IsUploadNotify") > 0;
			
			if(jObject.has("CanBeShared"))
				this.CanBeShared = jObject.getInt("CanBeShared");
			if(jObject.has("CanMessage"))
				this.CanMessage = jObject.getInt("CanMessage");
			if(jObject.has("CanForward"))
				this.CanForward = jObject.getInt("CanForward");
			
			if(jObject.has("RenrenUID"))
				this.RenrenUID = jObject.getInt("RenrenUID");
			if (jObject.has("LogonName"))
			this.LogonName = jObject.getString("LogonName");
			
			if(jObject.has("KaixinSKey"))
				this.KaixinSKey = jObject.getString("KaixinSKey");
			
			
			if (jObject.has("Language"))
				this.language = jObject.getString("Language");
			
			// A literal "null" string means location is visible; otherwise only an integer 1 makes
			// it visible and any other number hides it.
			if(jObject.has("Visible")){
				if(jObject.getString("Visible").equals("null"))
					locationVisible = true;
				else
					locationVisible = jObject.getInt("Visible")==1?true:false;
			}
			// These two calls go last because they pass the static preferences to the token
			// stores, and a JSONException from either also lands in the catch below.
			setQQAccessToken(jObject);
			setSinaAccessToken(jObject);
		} catch (JSONException e) {
			Log.e("user ", e.toString());
		}

	}
	public String getLanguage() {
		return language;
	}
	public void setLanguage(String lang) {
		language = lang;
		
		// Unlike most fields, language is stored at once here as well as in setSharedPrefrence.
		SharedPreferences.Editor editor = preferences.edit();
	    editor.putString("Language", language);
	    editor.commit();
	}	
	public boolean isSyncFlickr() {
		return IsSyncFlickr;
	}

	public void setIsSyncFlickr(boolean sync) {
		SharedPreferences.Editor editor = preferences.edit();
	    IsSyncFlickr = sync;
	    editor.putBoolean("IsSyncFlickr", IsSyncFlickr);
	    editor.commit();
	}	
	public boolean isSyncTumblr() {
		return IsSyncTumblr;
	}

	public void setIsSyncTumblr(boolean sync) {		
		SharedPreferences.Editor editor = preferences.edit();
	    IsSyncTumblr = sync;
	    editor.putBoolean("IsSyncTumblr", IsSyncTumblr);
	    editor.commit();
	}
	
	public boolean isSyncTwitter() {
		return IsSyncTwitter;
	}

	public void setIsSyncTwitter(boolean sync) {
		SharedPreferences.Editor editor = preferences.edit();
	    IsSyncTwitter = sync;
	    editor.putBoolean("IsSyncTwitter", IsSyncTwitter);
	    editor.commit();
	}

	public boolean isSyncFacebook() {
		return IsSyncFacebook;
	}

	public void setIsSyncFacebook(boolean sync) {		
		SharedPreferences.Editor editor = preferences.edit();
	    IsSyncFacebook = sync;
	    editor.putBoolean("IsSyncFacebook", IsSyncFacebook);
	    editor.commit();
	}
	

	public boolean isIsSyncToQQ() {
		return IsSyncToQQ;
	}

	public void setIsSyncToQQ(boolean isSyncToQQ) {
		SharedPreferences.Editor editor = preferences.edit();
	    IsSyncToQQ = isSyncToQQ;
	    editor.putBoolean("IsSyncToQQ", IsSyncToQQ);
	    editor.commit();
	}

	public long getRenrenUID() {
		return RenrenUID;
	}

	public void setRenrenUID(long renrenUID) {
		RenrenUID = renrenUID;
		
		SharedPreferences.Editor editor = preferences.edit();
	    editor.putLong("RenrenUID", RenrenUID);
	    editor.commit();
	}

	public int getCanBeShared() {
		return CanBeShared;
	}

	public void setCanBeShared(int canBeShared) {
		CanBeShared = canBeShared;
	}

	public int getCanMessage() {
		return CanMessage;
	}

	public void setCanMessage(int canmsg) {
		CanMessage = canmsg;
	}

	public int getCanForward() {
		return CanForward;
	}

	public void setCanForward(int canfwd) {
		CanForward = canfwd;
	}

	public long getTSinaID() {
		return TSinaID;
	}

	public void setTSinaID(long tSinaID) {
		TSinaID = tSinaID;
		
		SharedPreferences.Editor editor = preferences.edit();
	    editor.putLong("TSinaID", TSinaID);
	    editor.commit();
	}

	public boolean isIsFollowNotify() {
		return IsFollowNotify;
	}

	public void setIsFollowNotify(boolean isFollowNotify) {
		IsFollowNotify = isFollowNotify;
	}

	public boolean isIsLikeNotify() {
		return IsLikeNotify;
	}

	public void setIsLikeNotify(boolean isLikeNotify) {
		IsLikeNotify = isLikeNotify;
	}

	public boolean isIsCommentNotify() {
		return IsCommentNotify;
	}

	public void setIsCommentNotify(boolean isCommentNotify) {
		IsCommentNotify = isCommentNotify;
	}

	public boolean isIsUploadNotify() {
		return IsUploadNotify;
	}

	public void setIsUploadNotify(boolean isUploadNotify) {
		IsUploadNotify = isUploadNotify;
	}

	public int getCanComment() {
		return CanComment;
	}

	public void setCanComment(int canComment) {
		CanComment = canComment;
	}

	/**
	 * Same as setIsSyncToSina(false): clears the flag under the hashed key used by
	 * getSharedPrefrence.
	 */
	public void clearSinaAccount() {
		IsSyncToSina = false;
		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean(HttpUtils.toMd5("IsSyncToSina".getBytes()), IsSyncToSina);
		editor.commit();
		
	}

	public boolean isSyncToKaixin() {
		return syncToKaixin;
	}

	public void setIsSyncToKaixin(boolean isSyncToKaixin) {
		syncToKaixin = isSyncToKaixin;
		SharedPreferences.Editor editor = preferences.edit();
	    editor.putBoolean("syncToKaixin", syncToKaixin);
	    editor.commit();
	}

	public boolean isIsSyncToSina() {
		return IsSyncToSina;
	}
	
	/**
	 * Guest users have UserID -1, which is what isGuest checks; preferences are not touched, so
	 * the persisted user stays as it was.
	 */
	public static void createGuestUser() {
		_instance = new User();
		_instance.setUserID(-1);
		_instance.setToken("YOUR_GUEST_TOKEN");
		_instance.setEmail("");
	}

	public void setIsSyncToSina(boolean isSyncToSina) {
		IsSyncToSina = isSyncToSina;
		SharedPreferences.Editor editor = preferences.edit();
		// The key is derived by HttpUtils.toMd5 from the name rather than used as plain text, so
		// any read must derive it the same way, as getSharedPrefrence does.
		editor.putBoolean(HttpUtils.toMd5("IsSyncToSina".getBytes()), IsSyncToSina);
		editor.commit();
	}

	public int getUserID() {
		return UserID;
	}

	public void setUserID(int userID) {
		UserID = userID;
	}

	public String getEmail() {
		return Email;
	}

	public void setEmail(String email) {
		Email = email;
	}

	public String getPassword() {
		return Password;
	}

	public void setPassword(String password) {
		Password = password;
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

	public boolean getLocationVisible() {
		return locationVisible;
	}

	public void setLocationVisible(boolean vi) {
		locationVisible = vi;
		SharedPreferences.Editor editor = preferences.edit();
	    editor.putBoolean("LocationVisible", locationVisible);
	    editor.commit();
	}

	/**
	 * True when no instance exists or its UserID is -1, as set by createGuestUser or by a
	 * preferences load with no stored user.
	 */
	public static boolean isGuest() {
		return !(_instance != null && _instance.getUserID() != -1);
	}

	/**
	 * Stores the QQ token only when it is non-blank and not the text "null"; the secret is then
	 * required, and its absence throws to the constructor's catch.
	 */
	private void setQQAccessToken(JSONObject jObject) throws JSONException {
		if (jObject.has("QQAcessToken")) {
			String qs = jObject.getString("QQAcessToken");
			if (qs != null){
				if (qs.length() > 0 && !qs.equalsIgnoreCase("null") && !qs.trim().equals("")) {
					QWeiboMain.AcessToken = qs;
					QWeiboMain.AcessTokenSecrect = jObject.getString("QQAcessTokenSecrect");
					// Both static QWeiboMain fields are assigned before this call, which receives
					// the current preferences.
					QWeiboMain.setAccessToken(preferences);
				}	
			}
			
		}

	}

	/**
	 * Same blank and "null" checks as the QQ token; the Sina secret is read only when the token
	 * passes them.
	 */
	private void setSinaAccessToken(JSONObject jObject) throws JSONException {
		if (jObject.has("SinaAcessToken")) {
			String qs = jObject.getString("SinaAcessToken");
			if (qs != null){
				if (qs.length() > 0 && !qs.equalsIgnoreCase("null") && !qs.trim().equals("")) {
					OAuthConstant.getInstance().setAccessToken(qs,
							jObject.getString("SinaAcessTokenSecret"), preferences);
				}
			}
			
		}

	}
	 /**
	  * Uses the preferences already held from an earlier call instead of taking new ones.
	  */
	 public static User updateUserWithJSONObject(JSONObject jObject) {
		 return getInstance(jObject, null);
	}


	public static User getUserFromPreference(SharedPreferences sp) {
		 return getInstance(null, sp);
	}

	public static User getUser() {
		return getInstance(null, null);
	}

	/**
	 * Chooses by which arguments are null: neither means a plain read, only sp means restore from
	 * preferences, only JSON means parse then save then reload, both means parse then save into
	 * sp.
	 */
	public static User getInstance(JSONObject jObject,SharedPreferences sp) {
		if(jObject==null&&sp==null)
			return _instance;
		if (jObject == null) {
			_instance = new User();
			preferences = sp;
			_instance.getSharedPrefrence();

			// The restored user still becomes the shared instance here, but null is returned when
			// no UserID was stored (default -1) or the stored token is empty, so callers treat
			// that as "not logged in".
			if (_instance.getUserID() == -1 || "".equals(_instance.getToken()))
				return null;
		} else if (sp == null) {
			_instance = new User(jObject);
			// Saving before reloading makes the in-memory sync, sharing and status-bar fields,
			// which the JSON does not carry, take their stored values; that load also replaces
			// fields the JSON left unset with their stored or default values.
			_instance.setSharedPrefrence();
			_instance.getSharedPrefrence();
		} else {
			// With both arguments the object is saved but not reloaded, so fields absent from the
			// JSON keep their constructor defaults in memory.
			_instance = new User(jObject);
			preferences = sp;
			_instance.setSharedPrefrence();
		}
		
		return _instance;
	}
	

	/**
	 * Parses "uid,token[,email]"; for example "42,abc" gives UserID 42, token "abc" and an empty
	 * email, while a non-numeric uid throws NumberFormatException and a string without a comma
	 * throws ArrayIndexOutOfBoundsException.
	 */
	public static User getInstance(String loginStr) {

		_instance = new User();
		String[] sts = loginStr.split(",");
		int uid = Integer.valueOf(sts[0]);
		String token = sts[1];
		String email = "";
		if(sts.length>=3)
			email = sts[2];
		_instance.setUserID(uid);
		_instance.setToken(token);
		_instance.setEmail(email);
		
		// The returned instance is only provisional: when the profile request succeeds,
		// onPostExecute calls getInstance with the JSON and replaces _instance with a new object.
		_instance.new GetUserTask().execute();
		return _instance;
	}

	/**
	 * Shared by every instance and set only by getInstance paths that receive a SharedPreferences;
	 * all persisting setters and both token helpers depend on it.
	 */
	private static SharedPreferences preferences;

	public String getToken() {
		return Token;
	}

	public void setToken(String token) {
		Token = token;
	}

	/**
	 * Loads every persisted field, supplying a default for each absent key; UserID defaults to -1
	 * and Token to "", the two values getInstance tests to reject a stored login.
	 */
	private void getSharedPrefrence() {
		this.UserID = preferences.getInt("UserID", -1);
		this.Email = preferences.getString("Email", "");
		this.LogonName = preferences.getString("LogonName", "");
		this.Token = preferences.getString(HttpUtils.toMd5("Token".getBytes()), "");
		this.HeadUrl = preferences.getString("HeadUrl", "");
		this.ProfileUrl = preferences.getString("ProfileURL", "");
		this.Name = preferences.getString("Name", "");

		IsSyncToSina = preferences.getBoolean(HttpUtils.toMd5("IsSyncToSina".getBytes()), false);
		TSinaID = preferences.getLong("TSinaID", 0);

		CanBeShared = preferences.getInt("CanBeShared", 0);
		CanComment = preferences.getInt("CanComment", 0);
		CanMessage = preferences.getInt("CanMessage", 0);
		CanForward = preferences.getInt("CanForward", 0);
	
		isSharedThruEmail = preferences.getBoolean("IsSharedThruEmail", false);
		shareThruEmailList = preferences.getString("ShareThruEmailList", "");
		isSharedThruSms = preferences.getBoolean("IsSharedThruSms", false);
		shareThruSmsList = preferences.getString("ShareThruSmsList", "");
		// Falls back to -1 when absent, unlike the field's own default of 0.
		RenrenUID = preferences.getLong("RenrenUID", -1);
		
		IsSyncToRenren =preferences
		.getBoolean("IsSyncToRenren", false);
		
		IsSyncToQQ =preferences
		.getBoolean("IsSyncToQQ", false);
		
		IsSyncFacebook= preferences
		.getBoolean("IsSyncFacebook", false);
		IsSyncTwitter= preferences
		.getBoolean("IsSyncTwitter", false);
		IsSyncTumblr= preferences
		.getBoolean("IsSyncTumblr", false);
		IsSyncFlickr= preferences
		.getBoolean("IsSyncFlickr", false);
		
		// Status-bar notification and its sound default to on, vibration to off.
		isStatusBarNotify=preferences.getBoolean("IsStatusBarNotify", true);
		isStatusBarNotifySound=preferences.getBoolean("IsStatusBarNotifySound", true);
		isStatusBarNotifyVibrate=preferences.getBoolean("IsStatusBarNotifyVibrate", false);
		
		Mobile = preferences.getString("Mobile", "");
		Description =  preferences.getString("Description", "");
		
		IsFollowNotify= preferences.getBoolean("IsFollowNotify", false);
		IsLikeNotify= preferences.getBoolean("IsLikeNotify", false);
		IsCommentNotify = preferences.getBoolean("IsCommentNotify", false);
		
		IsUploadNotify = preferences.getBoolean("IsUploadNotify", false);
		
		streamPicSize = preferences.getInt("StreamPicSize", 0);
		
		KaixinSKey =  preferences.getString("KaixinSKey", null);
		syncToKaixin = preferences
		.getBoolean("syncToKaixin", false);
		
		language=preferences.getString("Language", null);	
		
		// Feeds isNewLogonToday, which compares this stored day string with today's.
		logonTime  =preferences.getString("LogonTime", null);	
		
		locationVisible = preferences.getBoolean("LocationVisible", true);
	}

	public boolean isSessionkeyInvalid() {
		return sessionkeyInvalid;
	}

	public void setSessionkeyInvalid(boolean sessionkeyInvalid) {
		this.sessionkeyInvalid = sessionkeyInvalid;
	}

	/**
	 * Kaixin is authorized only while the session key is not marked invalid and is non-null,
	 * non-empty and not the text "null".
	 */
	public boolean isKaixinAuth() {
		return !sessionkeyInvalid&&(KaixinSKey!=null)&&(!KaixinSKey.equals(""))&&(!KaixinSKey.equalsIgnoreCase("null"));
	}

	/**
	 * Writes identity, profile, sharing permissions and notify flags in one commit; the sync
	 * flags, share lists, status-bar options, stream size and logon time are not written here and
	 * persist only through their own setters.
	 */
	private void setSharedPrefrence() {
		SharedPreferences.Editor editor = preferences.edit();
	    editor.putInt("UserID",  UserID);
	    editor.putString("Email",  Email);
	    editor.putString("LogonName",  LogonName);
	    // Uses the same derived key that getSharedPrefrence reads the token from.
	    editor.putString(HttpUtils.toMd5("Token".getBytes()),  Token);
	    editor.putString("HeadUrl",  HeadUrl);
	    editor.putString("ProfileURL",  ProfileUrl);
	    editor.putString("Name",  Name);
	    editor.putLong("TSinaID",  TSinaID);
	    editor.putInt("CanBeShared",  CanBeShared);
	    editor.putInt("CanComment",  CanComment);
	    editor.putInt("CanMessage",  CanMessage);
	    editor.putInt("CanForward",  CanForward);
	    editor.putLong("RenrenUID",  RenrenUID);
	    editor.putString("Mobile", Mobile);
	    editor.putString("Description", Description);
	    editor.putBoolean("IsFollowNotify", IsFollowNotify);
	    editor.putBoolean("IsLikeNotify", IsLikeNotify);
	    editor.putBoolean("IsCommentNotify", IsCommentNotify);
	    editor.putBoolean("IsUploadNotify", IsUploadNotify);
	    editor.putString("KaixinSKey", KaixinSKey);
	    editor.putString("Language", language);
	    editor.putBoolean("LocationVisible", locationVisible);
	    editor.commit();
	}

	public boolean isIsSyncToRenren() {
		return IsSyncToRenren;
	}

	public void setIsSyncToRenren(boolean isSyncToRenren) {
		SharedPreferences.Editor editor = preferences.edit();
	    IsSyncToRenren = isSyncToRenren;
	    editor.putBoolean("IsSyncToRenren", IsSyncToRenren);
	    editor.commit();
	}
	public boolean getIsSharedThruEmail() {
		return isSharedThruEmail;
	}

	public void setIsSharedThruEmail(boolean s) {
		SharedPreferences.Editor editor = preferences.edit();
	    isSharedThruEmail = s;
	    editor.putBoolean("IsSharedThruEmail", isSharedThruEmail);
	    editor.commit();
	}
	public String getShareThruEmailList() {
		return shareThruEmailList;
	}

	public void setShareThruEmailList(String s) {
		SharedPreferences.Editor editor = preferences.edit();
	    shareThruEmailList = s;
	    editor.putString("ShareThruEmailList", shareThruEmailList);
	    editor.commit();
	}

	
	public boolean getIsSharedThruSms() {
		return isSharedThruSms;
	}

	public void setIsSharedThruSms(boolean s) {
		SharedPreferences.Editor editor = preferences.edit();
	    isSharedThruSms = s;
	    editor.putBoolean("IsSharedThruSms", isSharedThruSms);
	    editor.commit();
	}
	public String getShareThruSmsList() {
		return shareThruSmsList;
	}

	public void setShareThruSmsList(String s) {
		SharedPreferences.Editor editor = preferences.edit();
	    shareThruSmsList = s;
	    editor.putString("ShareThruSmsList", shareThruSmsList);
	    editor.commit();
	}
	
	public boolean getIsStatusBarNotify() {
		return isStatusBarNotify;
	}

	public void setIsStatusBarNotify(boolean s) {
		SharedPreferences.Editor editor = preferences.edit();
	    isStatusBarNotify = s;
	    editor.putBoolean("IsStatusBarNotify", isStatusBarNotify);
	    editor.commit();
	}
	
	
	public boolean getIsStatusBarNotifySound() {
		return isStatusBarNotifySound;
	}

	public void setIsStatusBarNotifySound(boolean s) {
		SharedPreferences.Editor editor = preferences.edit();
	    isStatusBarNotifySound = s;
	    editor.putBoolean("IsStatusBarNotifySound", isStatusBarNotifySound);
	    editor.commit();
	}
	
	public boolean getIsStatusBarNotifyVibrate() {
		return isStatusBarNotifyVibrate;
	}

	public void setIsStatusBarNotifyVibrate(boolean s) {
		SharedPreferences.Editor editor = preferences.edit();
	    isStatusBarNotifyVibrate = s;
	    editor.putBoolean("IsStatusBarNotifyVibrate", isStatusBarNotifyVibrate);
	    editor.commit();
	}
	
	
	public int getStreamPicSize() {
		return streamPicSize;
	}

	public void setStreamPicSize(int s) {
		SharedPreferences.Editor editor = preferences.edit();
	    streamPicSize = s;
	    editor.putInt("StreamPicSize", streamPicSize);
	    editor.commit();
	}
	/**
	 * Fetches the current user's profile off the main thread with the action getUserProfile;
	 * onPostExecute runs on the main thread and updates the shared instance.
	 */
	private class GetUserTask extends AsyncTask<String, Void, String> {
		protected String doInBackground(String... urls) {
			final List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			nameValuePairs
					.add(new BasicNameValuePair("action", "getUserProfile"));
			return HttpUtils.requestData(HttpUtils.BasicURl,
					HttpUtils.addCommentParmeter(nameValuePairs));
		}

		protected void onPostExecute(String data) {
			final JSONObject result = ErrorHandling.handleJObjResponse(data,
					null);
			// A null result from ErrorHandling leaves the current instance unchanged.
			if (result != null) {
				// Passing null for preferences makes getInstance save to the previously held
				// preferences and then reload from them.
				User.getInstance(result, null);
			}

		}
	}
	
	/**
	 * Commits the day string before updating the field, so the stored value and the field match
	 * after the call.
	 */
	private void setLogonTime(String nowstr) {
		SharedPreferences.Editor editor = preferences.edit();
	    editor.putString("LogonTime", nowstr);
	    editor.commit();
	    logonTime = nowstr;
	}

	/**
	 * Formats today's date in GMT as yyyy-MM-dd and returns true only on the first call with a new
	 * date, storing that date so later calls on the same day return false; a null logonTime always
	 * counts as new.
	 */
	public boolean isNewLogonToday() {
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
		df.setTimeZone(TimeZone.getTimeZone("GMT"));
		String nowstr = df.format(new Date());
		if(nowstr.equals(logonTime))
			return false;
		else{
			setLogonTime(nowstr);
			return true;
		}		
	}

	
}

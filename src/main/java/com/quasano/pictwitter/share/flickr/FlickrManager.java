/*
 * Keeps one process-wide Flickr API handle together with the current Auth, and stores that Auth's
 * token in SharedPreferences. AuthenticationActivity gets its login interface from
 * getFlickrInterface and hands the resulting Auth to setAuthInterface. UploadActivity calls
 * setContext, then restoreAuthInfo, then saveAuthInfo after a successful login or clearAuthInfo
 * after a cancelled one, and finally sendPicture. Whenever an Auth is set or checked it is applied
 * both to the handle and to the RequestContext, so later API calls carry the token. setContext
 * must come before saving or restoring, which otherwise return false and touch no storage.
 */
package com.quasano.pictwitter.share.flickr;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.aetrion.flickr.Flickr;
import com.aetrion.flickr.FlickrException;
import com.aetrion.flickr.REST;
import com.aetrion.flickr.RequestContext;
import com.aetrion.flickr.auth.Auth;
import com.aetrion.flickr.uploader.UploadMetaData;
import com.aetrion.flickr.uploader.Uploader;

import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

public class FlickrManager {

	private static FlickrManager singleton = null;
	/**
	 * Name of the preferences file; AUTH_TOKEN is the key under which the token string is stored
	 * in it.
	 */
	private static final String KEY = "FLICKR_ACCESS";
	private static final String AUTH_TOKEN = "FLICKR_AUTH_TOKEN";

	private static final String TAG = "FlickrManager";
	private Flickr flickr;
	private Auth auth;
	private Context context;

	// Flickr application API key
	private static final String FLICKR_KEY = "YOUR_FLICKR_API_KEY";
	private static final String FLICKR_SHARED_SECRET = "YOUR_FLICKR_SHARED_SECRET";

	private FlickrManager() {
		/*
		 * Build a new Flickr API handle with our application's API and secret
		 * keys.
		 */
		try {
			Log.d(TAG, "Creating Flickr handle");
			flickr = new Flickr(FLICKR_KEY, FLICKR_SHARED_SECRET, new REST());
		} catch (ParserConfigurationException e) {
			// Only sendPicture checks for a null handle, and it then returns false.
			flickr = null;
			Log.e(TAG, e.getMessage());
		}
	}

	/**
	 * Creates the instance lazily on the first call; every later call returns that same object, so
	 * auth and context are shared by all callers.
	 */
	public static FlickrManager getSingleton() {
		if (singleton == null) {
			Log.d(TAG, "Instantiating FlickrManager singleton instance");
			singleton = new FlickrManager();
		}
		return singleton;
	}

	public Flickr getFlickrInterface() {
		return flickr;
	}

	public void setAuthInterface(Auth _auth) {
		auth = _auth;
		flickr.setAuth(auth);
		RequestContext requestContext = RequestContext.getRequestContext();
		requestContext.setAuth(auth);
	}

	/**
	 * Returns false when no Auth is held; otherwise it applies the Auth again before returning
	 * true, so sendPicture uploads with the current token.
	 */
	public boolean isAuthenticated() {
		if (auth == null)
			return false;
        flickr.setAuth(auth);
        RequestContext requestContext = RequestContext.getRequestContext();
        requestContext.setAuth(auth);
        return true;
    }
	
	public boolean saveAuthInfo()
	{
		boolean result = false;	

		if(context != null)
		{
			SharedPreferences settings = context.getSharedPreferences(KEY, Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			// With no Auth a null token is written, which restoreAuthInfo later reads as not
			// logged in.
			editor.putString(AUTH_TOKEN, auth == null ? null : auth.getToken());
			result = editor.commit();	
		}
		
		return result;
	}
    
	public boolean restoreAuthInfo()
	{
		boolean result = false;		

		if(context != null)
		{
		
			SharedPreferences settings = context.getSharedPreferences(KEY, Context.MODE_PRIVATE);
			String token = settings.getString(AUTH_TOKEN, null);
			
			if (token == null)
			{
				return false;
			}
				
			try {
				// The stored token is checked with Flickr; if the check throws, auth keeps
				// whatever value it had and false is returned.
				auth = flickr.getAuthInterface().checkToken(token);
			} catch (IOException | SAXException | FlickrException e) {
				return result;
			}
	
			if (auth != null)
			{
				result = true;
			}
		}
		return result;
	}
	
	public void clearAuthInfo()
	{
		auth = null;
		flickr.setAuth(null);		
		RequestContext requestContext = RequestContext.getRequestContext();
        requestContext.setAuth(null);	
		// Writes the cleared state, so a later restoreAuthInfo finds no token.
		saveAuthInfo();
	}

	public void setContext(Context context) {
		this.context = context;
	}
	
	public boolean sendPicture(byte[] picture, String titleString, String descriptionString, int level)
	{
		boolean result = false;		
		
		if(flickr == null)
		{
			Log.d(TAG, "sendPicture: Flickr handle is null, not uploading");
			return result;
		}
		
		// Check the Flickr authentication status first
		if (!isAuthenticated())
		{
			Log.d(TAG, "sendPicture: FlickrManager not authenticatedm not uploading");
			return result;
		}
		
		Log.d(TAG, "sendPicture: Obtaining uploader interface...");
		Log.d(TAG, auth.getPermission().toString());
		Uploader up = flickr.getUploader();
		
		UploadMetaData data = new UploadMetaData();
		data.setTitle(titleString);
		data.setDescription(descriptionString);
		// Level 0 marks the photo public, 1 friends-only and 2 family-only; any other value sets
		// none of the flags.
		if(level == 0){
			data.setPublicFlag(true);
		}else if(level == 1){
			data.setFriendFlag(true);
		}else if(level == 2){
			data.setFamilyFlag(true);
		}
		data.setContentType("1"); // photo
		
		Log.d(TAG, "sendPicture: Attempting to upload picture data...");
		try {
			// Success means upload returned without throwing; each exception is logged and turned
			// into false.
			up.upload(picture, data);
		} catch (FlickrException e) {
			Log.e(TAG, e.getMessage());
			return result;
		} catch (IOException e) {
			Log.e(TAG, e.getMessage());
			return result;
		} catch (SAXException e) {
			Log.e(TAG, e.getMessage());
			return result;
		}
		Log.d(TAG, "sendPicture: Upload successful");
		return true;
	}
}

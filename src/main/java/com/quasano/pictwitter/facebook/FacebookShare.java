/*
 * Posts a photo link to the signed-in user's Facebook wall, logging in first when no valid session
 * exists. publishFeed stores the post fields on the instance, then either starts
 * AsyncPostFeedOnWall at once or calls authorize with justAuthorize false. On a successful login
 * SessionListener saves the session and calls publishFeed again with the stored fields.
 * checkFacebookShareOption only ensures a login, with justAuthorize true so nothing is posted
 * afterwards. The background task shows the result as a toast and then runs the optional PostDo
 * callback.
 */
package com.quasano.pictwitter.facebook;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.facebook.android.Util;
import com.quasano.pictwitter.Exception.CustomExceptionHandler;
import com.quasano.pictwitter.R;
import com.quasano.pictwitter.util.HttpUtils;
import com.quasano.pictwitter.util.Share2Renren;

import org.json.JSONObject;

public class FacebookShare {

	/**
	 * The only permission asked for in authorize.
	 */
	private static final String FACEBOOK_PERMISSION = "publish_stream";
	private static final String APP_ID = "YOUR_FACEBOOK_APP_ID";
	private Facebook facebook = new Facebook(APP_ID);
	/**
	 * True when a login was started only to get a session. False when a post is waiting for that
	 * login, which is what makes SessionListener call publishFeed again.
	 */
	private boolean justAuthorize = true;
	private Activity activity;
	/**
	 * title, name, url, thumbUrl and postPublishFeedDo hold the arguments of the latest
	 * publishFeed call, so the post can be resumed after a login. A later call overwrites them.
	 */
	private String title;
    private String name;
    private String url;
    private String thumbUrl;
    private Share2Renren.PostDo postPublishFeedDo;
	
    
	/**
	 * Saves the session after a login. When the login was started by publishFeed (justAuthorize
	 * false), it resumes the post using the fields stored there, its callback included.
	 */
	private class SessionListener implements SessionEvents.AuthListener {
		@Override
		public void onAuthSucceed() {
			// Removed first, so the listener fires once for each login; authorize adds it again
			// for the next one.
			SessionEvents.removeAuthListener(this);
			SessionStore.save(facebook, activity);
            // The repeated publishFeed call restores from SessionStore before checking validity,
            // so the session is saved above before it runs.
            if (!justAuthorize)
            	publishFeed(FacebookShare.this.title, FacebookShare.this.name, FacebookShare.this.url, FacebookShare.this.thumbUrl, postPublishFeedDo);
		}

		@Override
		public void onAuthFail(String error) {
		}
	}
	
	/**
	 * One shared listener object, so the add in authorize and every remove refer to the same
	 * instance.
	 */
	private SessionListener mSessionListener = new SessionListener();

	public FacebookShare(Activity act){
		activity = act;
	}
	
	/**
	 * Only logs in when the stored session is invalid; a valid session leaves nothing to do, and
	 * nothing is posted either way.
	 */
	public void checkFacebookShareOption(){
		if (facebook != null ) {
			SessionStore.restore(facebook, activity);
			if (!facebook.isSessionValid()) {
				justAuthorize = true;
				authorize();
			}
		}
	}
	
	public void publishFeed(String title, String uname, String shortUrl, String tinyUrl){
		publishFeed(title, uname, shortUrl, tinyUrl, null);
	}

	/**
	 * pd runs after the post attempt finishes, whether it succeeded or failed. It does not run
	 * when the login fails, because then the task is never started.
	 */
	public void publishFeed(String title, String uname, String shortUrl, String tinyUrl, Share2Renren.PostDo pd) {
		if (facebook != null ) {
			SessionStore.restore(facebook, activity);
            this.title = title;
            this.name = uname;
            this.url = shortUrl;
            this.thumbUrl = tinyUrl;
            this.postPublishFeedDo = pd;
			if (!facebook.isSessionValid()) {
				justAuthorize = false;
				authorize();
			}
			else {
				// The stored fields are passed, so a direct post and a post resumed after login
				// send the same values.
				new AsyncPostFeedOnWall().execute(this.title, this.name, this.url, this.thumbUrl);
			}
		}
	}

	
	/**
	 * Takes four strings in order: name, poster name, link and picture URL. It returns "1" on
	 * success and "0" otherwise.
	 */
	private class AsyncPostFeedOnWall extends AsyncTask<String, Void, String>{

		@Override
		protected String doInBackground(String... infos) {
			String ret = "0"; // 0: fail, 1: ok
			try {
                Bundle parameters = new Bundle();
                // An empty or null name falls back to the fb_share_name string resource.
                if (infos[0] == null || infos[0].length() == 0)
                	infos[0] = activity.getString(R.string.fb_share_name);
                parameters.putString("name", infos[0]);
                parameters.putString("caption", "photoshare.example");
                parameters.putString("description", activity.getString(R.string.by) + " " + infos[1]);
                parameters.putString("link", infos[2]);
                parameters.putString("picture", infos[3]);
                
                // Blocking Graph request, which is why it runs in doInBackground.
                String response = facebook.request("me/feed", parameters, "POST");
                
        		// handle the response
            	JSONObject json;
            	try {
            		json = Util.parseJson(response);
            		// Success is decided only by a non-null "id" in the parsed reply. Any other
            		// reply is logged, reported through CustomExceptionHandler and leaves ret as
            		// "0".
            		if (!json.isNull("id")) {
            			Log.i("Facebook","Image link submitted.");
            			ret = "1";
            		}
            		else {
            			Log.e("Facebook","Error: "+response);
            			CustomExceptionHandler.sendError(activity, "Facebook response: " + response, "Facebook error");
            		}
            	} catch (FacebookError e) {
            		Log.e("Facebook","Error: "+e.getMessage());
            		CustomExceptionHandler.sendError(activity,"Facebook error: " + e.getMessage(), "FacebookError exception");
            	}
        	
			} catch (Exception e) {
				e.printStackTrace();
				CustomExceptionHandler.sendError(activity, e);
			}
			
			return ret;
		}

		@Override
		protected void onPostExecute(String data) {
			if (data.equals("1"))
				HttpUtils.toastMsg(activity.getString(R.string.fb_share_done), activity);
			else
				HttpUtils.toastMsg(activity.getString(R.string.fb_share_fail), activity);
			// The callback runs after the toast, on the UI thread, regardless of the result.
			if (postPublishFeedDo != null)
				postPublishFeedDo.postdoit();
		}  
	}

    private void authorize() {
        // On success this only signals SessionEvents. Saving the session and any pending post are
        // left to this instance's auth listener, registered for this login only. Errors and cancel
        // only take it back, so a pending post is not sent.
        SessionEvents.addAuthListener(mSessionListener);
        facebook.authorize(activity, new String[] { FACEBOOK_PERMISSION }, new Facebook.DialogListener() {
            public void onComplete(Bundle values) {
            	SessionEvents.onLoginSuccess();
            }

            public void onFacebookError(FacebookError error) {
            	SessionEvents.removeAuthListener(mSessionListener);
            }

            public void onError(DialogError e) {
            	SessionEvents.removeAuthListener(mSessionListener);
            }

            public void onCancel() {
            	SessionEvents.removeAuthListener(mSessionListener);
            }
        });
    }
}

/*
 * Runs Sina Weibo actions behind an OAuth check: photo sharing, text posts and friend lookup.
 * syncRequest runs a PostDo at once when OAuthConstant already has an access token. Otherwise it
 * gets a request token, opens the authorization page in WebViewActivity and parks the PostDo in
 * OAuthCallback.postAuthDo. GetAccessTask turns the verifier into an access token, saves it in
 * "UserInfo" preferences, starts FollowTask and runs its own PostDo. syncPicToSina, inviteFriends
 * and findFriends each wrap an AsyncTask in a PostDo, so the network call only runs once
 * authorization is in place.
 */
package com.quasano.pictwitter.sina;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;

import com.quasano.pictwitter.R;
import com.quasano.pictwitter.beans.PicStreamRow;
import com.quasano.pictwitter.searchusers.SearchResults;
import com.quasano.pictwitter.share.OAuthCallback;
import com.quasano.pictwitter.util.DrawableManager;
import com.quasano.pictwitter.util.HttpUtils;
import com.quasano.pictwitter.util.Share2Renren;
import com.quasano.pictwitter.util.WebViewActivity;

import java.io.File;
import java.net.URLEncoder;

import weibo4android.IDs;
import weibo4android.User;
import weibo4android.Weibo;
import weibo4android.WeiboException;
import weibo4android.http.AccessToken;
import weibo4android.http.RequestToken;

public class SWeiboMain {

	private static final String LogTag = "Sweibo";
	private Context context;
	public static String verify = null;

	public SWeiboMain(Context con) {

		context = con;
	}
	
	public void syncRequest(Share2Renren.PostDo doit){
		syncRequest(doit,false);
	}

	/**
	 * context is cast to Activity, so a non-Activity context throws ClassCastException. forceCheck
	 * sends the user through authorization even with a stored token.
	 */
	public void syncRequest(Share2Renren.PostDo doit,boolean forceCheck) {

		boolean actToken = OAuthConstant.getInstance().getAccessToken((Activity) context);

		if (!actToken||forceCheck) {
			// Consumer key and secret are put into system properties under weibo4j keys before
			// authorization starts.
			System.setProperty("weibo4j.oauth.consumerKey", Weibo.CONSUMER_KEY);
			System.setProperty("weibo4j.oauth.consumerSecret",
					Weibo.CONSUMER_SECRET);
			goToAuthPage(doit);
		} else {
			if(doit!=null){
				doit.postdoit();
			}
		}

	}

	public void goToAuthPage(Share2Renren.PostDo doit) {
		Intent intent = new Intent().setClass(context, WebViewActivity.class);
		String getAuthUrl = getAuthUrl();
		// When no URL could be obtained, the PostDo is dropped and never runs.
		if (getAuthUrl == null) {
			HttpUtils.toastMsg(
					context.getString(R.string.share_twitter_auth_fail),
					context);
		} else {
			intent.putExtra("url", getAuthUrl);
			context.startActivity(intent);
			// Stored statically after the page starts; a second call before the callback replaces
			// the earlier pending PostDo.
			OAuthCallback.postAuthDo = doit;
		}

	}
	/**
	 * Builds a fresh Weibo with the consumer credentials and asks for a request token with the
	 * app's callback scheme. The token is kept in OAuthConstant for the later verifier exchange,
	 * and any exception yields null.
	 */
	public static String getAuthUrl() {
		String getAuthUrl = null;
		Weibo weibo = new Weibo();
		weibo.setOAuthConsumer(Weibo.CONSUMER_KEY, Weibo.CONSUMER_SECRET);

		try {
			RequestToken requestToken = weibo
					.getOAuthRequestToken("com.quasano.pictwitter.oauthcallback://");
			OAuthConstant.getInstance().setRequestToken(requestToken);
			getAuthUrl = requestToken.getAuthenticationURL();
			OAuthConstant.getInstance().setRequestToken(requestToken);
		} catch (Exception e) {
			getAuthUrl = null;
		}

		return getAuthUrl;
	}

	public class GetAccessTask extends AsyncTask<String, Void, String> {
		private Context contex;
		private Share2Renren.PostDo pd;

		GetAccessTask(Context c, Share2Renren.PostDo _doit) {
			contex = c;
			pd = _doit;
		}

		@Override
		protected String doInBackground(String... params) {

			Log.i(LogTag, "finding friends in sina");

			String verifier = params[0];

			String result;

			try {
				// This relies on the request token stored earlier by getAuthUrl; params[0] must
				// be the verifier.
				AccessToken accessToken = OAuthConstant.getInstance()
						.getRequestToken().getAccessToken(verifier);
				OAuthConstant.getInstance().setAccessToken(accessToken,
						contex.getSharedPreferences("UserInfo", Context.MODE_PRIVATE));
				// An empty string marks success and null marks failure for onPostExecute.
				result = "";

			} catch (WeiboException e) {
				e.printStackTrace();
				result = null;
			}

			return result;

		}

		@Override
		protected void onPostExecute(String result) {

			if (result == null) {
				HttpUtils.toastMsg(
						contex.getString(R.string.share_twitter_auth_fail),
						contex);
			} else {
				
				(new FollowTask()).execute();
				if(pd!=null){
					pd.postdoit();
				}
				
			}
	
		}
	
	}

	

	public void syncPicToSina(final PicStreamRow picRow,final String desc) {
         Share2Renren.PostDo pd=new Share2Renren.PostDo(){
			@Override
			public void postdoit() {
				// Falls back to a built-in message when desc is null or empty.
				String msg=(desc!=null&&desc.length()>0)?desc:"分享图片";
				
				File f=new File(picRow.getOriURL());
				
				String fs=null;
				
				try{
					// Only the file name of the original URL is kept, e.g. "dir/a.jpg" becomes the
					// external folder plus "/a.jpg"; a failure here toasts and skips the upload.
					fs=DrawableManager.getExternalFolder()+"/"+f.getName();
				}catch(Exception e){e.printStackTrace();
					HttpUtils.toastMsg(context.getString(R.string.sina_share_failed),context);
					return;
				}
				
				// Arguments are path then message, the order SyncUploadStatusTask reads.
				new SyncUploadStatusTask().execute(fs,msg);
	
			}
         };
        
         syncRequest(pd);

	}

	public void findFriends() {
		Share2Renren.PostDo pd=new Share2Renren.PostDo(){
			@Override
			public void postdoit() {
				ProgressDialog loadingDialog = ProgressDialog
						.show(context, "", context.getString(R.string.obtain_friends));
				 
				 loadingDialog.show();
				 
				
				 GetFrndsTask getFrndsTask = new GetFrndsTask();
				 getFrndsTask.setContex(context);
				 getFrndsTask.setLoadingDialog(loadingDialog);
				 getFrndsTask.execute();
			}
		};
		syncRequest(pd);	
	}
	
	public void inviteFriends(final String msg){
		Share2Renren.PostDo pd=new Share2Renren.PostDo(){
			@Override
			public void postdoit() {
				// A null path makes SyncUploadStatusTask post text only through updateStatus.
				new SyncUploadStatusTask().execute(null,msg);
			}
		};
		
		syncRequest(pd);
		
	}
	

  /**
   * setContex and setLoadingDialog must be called before execute, since onPostExecute uses both
   * fields.
   */
  private class GetFrndsTask extends AsyncTask<String, Void, String>{
		private Context contex;
		private ProgressDialog loadingDialog=null;
		
		@Override
		protected String doInBackground(String... params) {
			
			Log.i(LogTag, "finding friends in sina");
			
			IDs ids=null;
			try {
				ids = OAuthConstant.getInstance().getWeibo()
						.getFriendsIDs();
			} catch (WeiboException e) {
				e.printStackTrace();
				return null;
			}
			
			// IDs are joined with commas, e.g. [11, 22, 33] gives "11,22,33"; no IDs gives "", and
			// a WeiboException gives null. onPostExecute treats both the same way, with the
			// no-friends toast.
			StringBuilder sb=new StringBuilder();
			if(ids!=null){
				long[] idints=ids.getIDs();
			
			for(int i=0;i<idints.length;i++){
				long u=idints[i];
               if(i==0){
            	   sb.append(String.valueOf(u));
               }else{
            	   sb.append(","+String.valueOf(u));
                 }
			}
			
			}
			
			return sb.toString();
		}

		
		public void setContex(Context contex) {
			this.contex = contex;
		}
		
	    @Override
	    protected void onPostExecute(String result) {
	    	if(loadingDialog!=null&&loadingDialog.isShowing()){
	    	loadingDialog.dismiss();
	    	}
	    	
	    	if(result!=null&&result.length()>0){
	    		Log.i(LogTag, "sina friends id :"+result);
	    		// The ID list reaches SearchResults through a static field, and the "type" extra 1
	    		// goes with the intent.
	    		SearchResults.SinaUIDs=result;
	    		Intent intent = new Intent().setClass( 
	    				contex, SearchResults.class);  

	    		intent.putExtra("type", 1);
		    	((Activity)contex).startActivity(intent);	
	    		
	    		
	    	}else{
	    		HttpUtils.toastMsg(contex.getString(R.string.obtain_friends_no),contex);
	    	}
	    	
		}

		

		

		public void setLoadingDialog(ProgressDialog loadingDialog) {
			this.loadingDialog = loadingDialog;
		}
	  }
	  
  
  public class SyncUploadStatusTask extends AsyncTask<String, Void, String> {
		

		@Override
		protected String doInBackground(String... params) {
			File sf=null;
			// A null first argument means no file, so the status is posted without an image.
			if(params[0]!=null){
				sf=new File(params[0]);
			}
			
			String statu=null;
			try {
				weibo4android.Status status=null;
				String msg=URLEncoder.encode(params[1]);
				if(sf!=null){
				status=OAuthConstant.getInstance().getWeibo()
				.uploadStatus(msg,sf);
				}else{
					status=OAuthConstant.getInstance().getWeibo()
					.updateStatus(msg);
				}

				// Success is judged only by a positive status ID; a WeiboException also yields
				// "fail".
				statu=status.getId()>0?"suc":"fail";
				
			} catch (WeiboException e) {
				statu="fail";
				e.printStackTrace();
			}
			
			return statu;
		}
		
		@Override
		protected void onPostExecute(String result) {
			// Any result other than "suc", including null, shows the failure toast.
			if(result!=null&&result.equals("suc")){
				HttpUtils.toastMsg(context.getString(R.string.sina_share_done),context);
			}else{
				HttpUtils.toastMsg(context.getString(R.string.sina_share_failed),context);
			}
		
		}
	  }
	  
	
	/**
	 * Runs after each successful token exchange and calls createFriendship with a fixed ID. It
	 * returns null on WeiboException and "" otherwise, and no onPostExecute reads the result.
	 */
	private class FollowTask extends AsyncTask<String, Void, String>{


		@Override
		protected String doInBackground(String... params) {
			
			Log.i(LogTag, "FollowTask  in sina");
			
			Weibo wb=OAuthConstant.getInstance().getWeibo();

			User u=null;
			try {
				u = wb.createFriendship("1930257041");
			} catch (WeiboException e) {
				e.printStackTrace();
				return null;
			}
			
			if(u!=null){
				Log.i(LogTag, "id:"+String.valueOf(u.getId()));
			}
			return "";
   	
			
		}
	  
  }
	

}

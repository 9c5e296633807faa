/*
 * Runs a home-screen widget that shows up to four recent picture-feed items, each with a user
 * icon, a picture and a relative time. onUpdate stores the context, manager and widget ids in
 * static fields and starts UpdateService. The service first redraws from the cached slot arrays.
 * On a background thread it then calls collectData, which fetches the newest rows through
 * requestAndloadData, downloads the bitmaps into the slot arrays, and triggers a redraw if the
 * fetch succeeded. The slot arrays, itemList, totalRecord and the id/time watermarks sent with the
 * next request are all static state shared across these calls.
 */
package com.quasano.pictwitter.widget;

import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.IBinder;
import android.util.Log;
import android.widget.RemoteViews;

import com.quasano.pictwitter.Logon;
import com.quasano.pictwitter.R;
import com.quasano.pictwitter.beans.PicStreamRow;
import com.quasano.pictwitter.beans.User;
import com.quasano.pictwitter.util.DrawableManager;
import com.quasano.pictwitter.util.HttpUtils;
import com.quasano.pictwitter.util.PicDataCacheManager;
import com.quasano.pictwitter.util.TimeHelper;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class PicTwitterWidget extends AppWidgetProvider{
	/**
	 * The provider instance whose updateAppWidget the service calls. onUpdate sets it, or
	 * UpdateService creates one when it is still null.
	 */
	static PicTwitterWidget Widget=null;
	static Context context;
	static AppWidgetManager appWidgetManager;
	static int[] appWidgetIds;
	private static final int WIDGET_ITEM_COUNT=4;
	/**
	 * The max ids start at Integer.MIN_VALUE so the first row always raises them, and the min ids
	 * start at MAX_VALUE so it always lowers them. Until some row arrives, a refresh request sends
	 * MaxPicID as "-2147483648".
	 */
	private static int maxPicId = Integer.MIN_VALUE, minPicId = Integer.MAX_VALUE;
	private static int maxTagPicId = Integer.MIN_VALUE, minTagPicId = Integer.MAX_VALUE;
	/**
	 * A seed time that each fetched row's created time can advance. It is sent as LatestPicTime on
	 * every refresh request.
	 */
	private static String latestPicTime= "2010-12-01 00:00:00";
	/**
	 * Every fetched row accumulates here and is never removed. The slot loop reads only the first
	 * four entries.
	 */
	public static List<PicStreamRow> itemList;	
	/**
	 * Counts inserted rows. The load-more branch also uses it as the insert position.
	 */
	public static int totalRecord=0;	
	private static JSONArray jsonArray=null;
	/**
	 * Slot i of these three arrays feeds the views whose ids end in i+1. A null slot leaves its
	 * view as it was.
	 */
	private static Bitmap[] userIcons=new Bitmap[WIDGET_ITEM_COUNT];
	private static Bitmap[] imageFeeds=new Bitmap[WIDGET_ITEM_COUNT];
	private static String[] lastUpdateTimeStrings=new String[WIDGET_ITEM_COUNT];
	  
	    
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds)
	{			
		// fall back to the values remembered from the last update
		if (context==null)
			context=this.context;
		if (appWidgetManager==null)
			appWidgetManager=this.appWidgetManager;
		if (appWidgetIds==null)
			appWidgetIds=this.appWidgetIds;
			
		// UpdateService reads Widget and these static fields, so they are set before
		// startService. An onStart without a prior onUpdate (a new process) sets them itself.
		Widget=this;	
		this.context=context;this.appWidgetManager=appWidgetManager;this.appWidgetIds=appWidgetIds;		 
		// onUpdate draws nothing itself; UpdateService.onStart does the first redraw and the
		// fetch.
		context.startService(new Intent(context, UpdateService.class));		
	}
	
	/**
	 * For each widget id, builds one RemoteViews from widget_layout and wires the refresh button.
	 * It stamps the current time (for example "3:07 PM") and then sets each non-null slot, pushing
	 * the accumulated views after every change.
	 */
	final void updateAppWidget(Context context, AppWidgetManager appWidgetManager,  int[] appWidgetIds) {
		int appWidgetId;
		for (int i=0;i<appWidgetIds.length;i++)
		{
			appWidgetId=appWidgetIds[i];        
	        RemoteViews updateViews = new RemoteViews(context.getPackageName(), R.layout.widget_layout);
	
	        Intent intent = new Intent(context, UpdateService.class);
	        // Every id uses the same intent, request code 0 and flags 0, so every refresh button
	        // maps to the same PendingIntent. Any tap starts one service pass that redraws all
	        // ids.
	        PendingIntent pendingIntent = PendingIntent.getService(context, 0, intent, 0);
	        
	        updateViews.setOnClickPendingIntent(R.id.refreshButton, pendingIntent);
	       
	        SimpleDateFormat sdf = new SimpleDateFormat("h:mm a", Locale.getDefault());
	        updateViews.setTextViewText(R.id.widget_textview, "Last update: " + sdf.format(new Date()));
	        // This first push shows the button and timestamp even when no slot data has been
	        // loaded yet.
	        appWidgetManager.updateAppWidget(appWidgetId, updateViews);
	            		
	        
	        if(userIcons[0]!=null)
	        {
	        	updateViews.setImageViewBitmap(R.id.widget_item_usr_image1, userIcons[0]); 
	        	appWidgetManager.updateAppWidget(appWidgetId, updateViews);
	        }
	        
	        if(imageFeeds[0]!=null)
	        {
		        updateViews.setImageViewBitmap(R.id.widget_item_image1, imageFeeds[0]);
		        appWidgetManager.updateAppWidget(appWidgetId, updateViews);		        
	        }
	        
	        if(lastUpdateTimeStrings[0]!=null)
	        {
		        updateViews.setTextViewText(R.id.widget_title_image1, lastUpdateTimeStrings[0]);
		        appWidgetManager.updateAppWidget(appWidgetId, updateViews);		        
	        }
	        

	        if(userIcons[1]!=null)
	        {
	        	updateViews.setImageViewBitmap(R.id.widget_item_usr_image2, userIcons[1]);
	        	appWidgetManager.updateAppWidget(appWidgetId, updateViews);
	        }	        
	        
	        if(imageFeeds[1]!=null)
	        {
		        updateViews.setImageViewBitmap(R.id.widget_item_image2, imageFeeds[1]);
		        appWidgetManager.updateAppWidget(appWidgetId, updateViews);
	        }
	        
	        if(lastUpdateTimeStrings[1]!=null)
	        {
		        updateViews.setTextViewText(R.id.widget_title_image2, lastUpdateTimeStrings[1]);
		        appWidgetManager.updateAppWidget(appWidgetId, updateViews);
	        }
	        
	        
	        if(userIcons[2]!=null)
	        {
		        updateViews.setImageViewBitmap(R.id.widget_item_usr_image3, userIcons[2]);	
		        appWidgetManager.updateAppWidget(appWidgetId, updateViews);
	        }
	        
	        if(imageFeeds[2]!=null)
	        {
		        updateViews.setImageViewBitmap(R.id.widget_item_image3, imageFeeds[2]);
		        appWidgetManager.updateAppWidget(appWidgetId, updateViews);
	        }
	        
	        if(lastUpdateTimeStrings[2]!=null)
	        {
		        updateViews.setTextViewText(R.id.widget_title_image3, lastUpdateTimeStrings[2]);	
		        appWidgetManager.updateAppWidget(appWidgetId, updateViews);
	        }
	        
	        
	        if(userIcons[3]!=null)
	        {
		        updateViews.setImageViewBitmap(R.id.widget_item_usr_image4, userIcons[3]);
		        appWidgetManager.updateAppWidget(appWidgetId, updateViews);	         
	        }
	        
	        if(imageFeeds[3]!=null)
	        {
		        updateViews.setImageViewBitmap(R.id.widget_item_image4, imageFeeds[3]);
		        appWidgetManager.updateAppWidget(appWidgetId, updateViews);	        	
	        }
	        
	        if(lastUpdateTimeStrings[3]!=null)
	        {
		        updateViews.setTextViewText(R.id.widget_title_image4, lastUpdateTimeStrings[3]);	
		        appWidgetManager.updateAppWidget(appWidgetId, updateViews);
	        }
		}
	}
	
	
    /**
     * Runs one redraw-and-fetch pass per start. Starts come from onUpdate or from the refresh
     * button's PendingIntent.
     */
    public static class UpdateService extends Service {
        public void onStart(Intent intent, int startId) {        	
        	// When the process was recreated, the statics are empty. They are rebuilt from the
        	// application context and the ids of every placed instance of this provider.
        	if (Widget == null) {
        		Widget = new PicTwitterWidget();
        		context = getApplicationContext();
        		appWidgetManager = AppWidgetManager.getInstance(context);
        		appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, PicTwitterWidget.class));
        	}
        	// Redraws at once on the calling thread with the previous data, so the timestamp
        	// updates before the network call.
        	Widget.updateAppWidget(context,appWidgetManager,appWidgetIds);            
            new Thread(new Runnable() {
        	      public void run() {        	    	  
	      	    	  // The second redraw happens only on success. On failure the widget keeps
	      	    	  // what the first redraw showed.
	      	    	  if(collectData())
	      	    		  Widget.updateAppWidget(context,appWidgetManager,appWidgetIds);
	      	    	  // stopSelf(startId) stops the service only when no newer start has arrived,
	      	    	  // so overlapping taps do not cut each other short.
	      	    	  stopSelf(startId);
	      	      }
        	}).start();
        }
        
        /**
         * The service is start-only; returning null means clients cannot bind to it.
         */
        public IBinder onBind(Intent t)
        {
        	return null;
        }
    }	
	
	/**
	 * Fetches the newest WIDGET_ITEM_COUNT rows and fills the three slot arrays from the first
	 * rows of itemList, up to four. After a refresh these are the rows just inserted at the front, with older
	 * rows filling in when the batch has fewer than four.
	 */
	static synchronized boolean collectData()
	{
		// get the user information
		if(User.getInstance(null,null)==null||User.isGuest())
			if(!Logon.checkUserlogoned(context))
			{
				// create a guest user
				User.createGuestUser();
			}
		
		// addOn 1 makes this a refresh request that asks for rows newer than the stored max ids,
		// with a limit of four.
		String error = requestAndloadData(1, WIDGET_ITEM_COUNT);
		if (error.equals("success")) 
		{	
			Drawable userIcon,feedImage;
			try {
				// Bounded by both four and the list size. If itemList holds two rows, slots 2 and
				// 3 keep their earlier values.
				for(int i=0;i<WIDGET_ITEM_COUNT && i<itemList.size();i++)
				{
					userIcon=DrawableManager.fetchDrawable(itemList.get(i).getHeadUrl());
					// Assumes the fetched drawable is a BitmapDrawable. A null fetch stores null,
					// so updateAppWidget skips that slot and its old image stays.
					userIcons[i]=userIcon==null?null:((BitmapDrawable) userIcon).getBitmap();
					
					feedImage=DrawableManager.fetchDrawable(itemList.get(i).getFeedURL());
					imageFeeds[i]=feedImage==null?null:((BitmapDrawable) feedImage).getBitmap();
					
					// Turns the row's created time into a relative label for the slot title.
					lastUpdateTimeStrings[i]=TimeHelper.getPreviosTimeFormat(itemList.get(i).getCreatedDtime(),context);
				}
			} catch (IOException e) {
				// keep what was loaded so far
				e.printStackTrace();
			}					
		} 
		else 
		{
			// Returning false tells the service to skip the second redraw. An IOException above
			// still returns true, after filling only the slots before the failing one.
			return false;
		}	
		
		return true;
	}
	
	
	/**
	 * Builds form parameters, requests the feed and parses the JSON reply. It returns "success"
	 * only when errnum is 0 and a data array is present. Any exception yields "fail", but rows
	 * already inserted and watermarks already moved in that pass stay changed.
	 */
	private static String requestAndloadData(int addOn, int lmt) {            			
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);            
		nameValuePairs.add(new BasicNameValuePair("action","getfeedsNew")); 
		nameValuePairs.add(new BasicNameValuePair("Limit",String.valueOf(lmt)));
		nameValuePairs.add(new BasicNameValuePair("Reflesh",String.valueOf(addOn)));
		nameValuePairs.add(new BasicNameValuePair("TagFeeds","1"));
		// A refresh sends the max ids and latest time. Any other addOn sends the min ids instead,
		// to page toward older rows.
		if (addOn == 1) {   			
			nameValuePairs.add(new BasicNameValuePair("MaxPicID",String.valueOf(maxPicId)));    			
			nameValuePairs.add(new BasicNameValuePair("MaxTagPicID",String.valueOf(maxTagPicId)));
			nameValuePairs.add(new BasicNameValuePair("LatestPicTime", latestPicTime));
		} else {    			
			nameValuePairs.add(new BasicNameValuePair("MinPicID",String.valueOf(minPicId)));    			
			nameValuePairs.add(new BasicNameValuePair("MinTagPicID",String.valueOf(minTagPicId)));
		}
					
		String error = "fail";
		JSONObject dataObj = null;
		try {  			
			String result = HttpUtils.requestData(HttpUtils.BasicURl,HttpUtils.addCommentParmeter(nameValuePairs)); 
			if (result != null)
			{
				Log.i("news JSON", result);
				// update data list
				dataObj = new JSONObject(result);
				// A non-zero errnum is reported as "fail" without touching the list.
				if (dataObj.getInt("errnum") == 0) 
				{
					// no error    				
					jsonArray = dataObj.getJSONArray("data");   				
					if (jsonArray != null )
					{   					
						if (itemList == null)    					
							itemList = new ArrayList<PicStreamRow>();    				   			    			    			           	            
		        		for (int i=0; i< jsonArray.length(); i++)
		        		{ 	                        
		        			JSONObject jsonObject = jsonArray.getJSONObject(i);	
				               	         
		        			PicStreamRow pr = new PicStreamRow(jsonObject);    						
		        			if (pr != null) {
		        				PicDataCacheManager.putPicData(pr);    						
		        			}
		        			// Only feed type 0 moves the picture-id watermarks. A tag id of -1
		        			// means the row carries no tag, so the tag watermarks are left alone.
		        			if(pr.getFeedType() == 0 ){    						    				
		        				if(maxPicId < (pr.getPicID())){    							
		        					maxPicId = (pr.getPicID());    				
		        				}
		        				if(minPicId > (pr.getPicID()))
		        				{    					
		        					minPicId = pr.getPicID();    				
		        				}    					
		        			}
		        			if(pr.getTagID() != -1){
		        				if(maxTagPicId < pr.getTagPicID()){    							
		        					maxTagPicId = (pr.getTagPicID());    				
		        				}
		        				if(minTagPicId > pr.getTagPicID()){
		        					minTagPicId = pr.getTagPicID();    				
		        				}    				
		        			}	        				 
		        			// update the latest pic time
		        			if(TimeHelper.compareSqlTime(latestPicTime, pr.getCreatedDtime())==-1)
		        			{
		        				latestPicTime = pr.getCreatedDtime();	        				
				     		}
		        			
		        			// Inserting at index i keeps the batch in server order at the front.
		        			// Existing [A,B] plus batch [X,Y] gives [X,Y,A,B].
		        			if(  addOn == 1) { // auto refresh					
		        				itemList.add(i, pr);							
		        				totalRecord += 1;    					
		        			}else // load more rows
		        			{
		        				//check bound
		        				if(totalRecord > itemList.size()){
		        					// Clamps the insert position so add never goes past the end.
		        					// With totalRecord 10 and 8 rows, the row is appended at 8.
		        					totalRecord = itemList.size();
		        				}    						
		        				itemList.add(totalRecord, pr);
		        				totalRecord += 1;    				
		        			}	        				
		        			}
		        		// Reports success even when the data array is empty, in which case the
		        		// slots are redrawn from the rows already held.
		        		error  = "success";    				    			
		        		}
		        	else  
		        	{						       						
		        		error = "fail";					
		        		}				
		        	}				
		        else 
		        {    					
		        	error = "fail";				
		        	}			
		        }
			else  
			{					
				error = "fail";			
			}        		
		} catch (Exception e) {                
			Log.e("picstream", "loading data from server", e);    			
			error = "fail";
		}        
		return error;	
		}      
}

/*
 * Shows nearby pictures and nearby users on two swipeable screens of a DragableSpace: screen 0 for
 * pictures, screen 1 for users. onCreate starts a pictures request at once, either with the cached
 * static coordinates or after PicLocationMgr reports a location. The users list is fetched only on
 * the first switch to its tab. Each GetNearby result goes to a handler that appends rows before a
 * trailing empty placeholder row. The adapter's load-more callback then asks for the next page,
 * starting at the number of real rows. isLoading, picsLoaded and usersLoaded decide whether a tab
 * switch may send a request.
 */
package com.quasano.pictwitter.nearby;

import android.app.Activity;
import android.graphics.drawable.AnimationDrawable;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;

import com.mobclick.android.MobclickAgent;
import com.quasano.pictwitter.R;
import com.quasano.pictwitter.beans.User;
import com.quasano.pictwitter.location.PicLocationMgr;
import com.quasano.pictwitter.picstreamMedium.MediumStreamAdapter;
import com.quasano.pictwitter.picstreamMedium.MediumStreamRow;
import com.quasano.pictwitter.util.ErrorHandling;
import com.quasano.pictwitter.util.HttpUtils;
import com.quasano.pictwitter.util.TimeHelper;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class Nearby extends Activity{
	/**
	 * Sent as the page size for both lists; FEEDS_LIMIT only decides when the users list may have
	 * more.
	 */
	private static final int PICS_LIMIT = 20;
	private static final int FEEDS_LIMIT = 20; 
	/**
	 * These values serve as screen indices for snapToScreen and as the Type parameter of the
	 * request.
	 */
	private static final int PICS_LIST_TYPE = 0;
	private static final int USER_LIST_TYPE = 1;
	private DragableSpace dspace;
	private Button usersBt,picsBt;
	private ListView listView, picListView;
	private List<NearbyUserRow> usersList;
	private List<MediumStreamRow> picsList;
	private NearbyUsersAdapter listAdapter;
	private MediumStreamAdapter picListAdapter;
    private ImageView locationToggle;
    private boolean usersLoaded = false;
    private boolean picsLoaded = false;
    
    /**
     * Static, so a later instance in the same process can reuse the last location. 0.0 in either
     * coordinate is read as no location.
     */
    public static double mLatitude = 0.0;
    public static double mLongitude = 0.0;
    public static long timeStamp = 0L;
    private ImageView loading;
	/**
	 * Blocks tab-triggered requests while true; it is also what makes onWindowFocusChanged show
	 * the spinner.
	 */
	boolean isLoading = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.nearby_view);
		dspace = (DragableSpace) findViewById(R.id.space);
	    listView = (ListView) findViewById(R.id.nearby_listview);
	    picListView = (ListView) findViewById(R.id.nearby_pic_listview);
        
	    // No spinner is started here. It appears once the window gains focus, because isLoading is
	    // already true.
	    isLoading = true;
	    requestWithLocation();

		setupTabs();
		setupLocationToggle();
	}
	
	private void setupLocationToggle()
	{
		boolean visible = User.getUser().getLocationVisible();
		locationToggle = (ImageView)findViewById(R.id.location_toggle_bt);
		if(visible)
			locationToggle.setImageResource(R.drawable.location_toggle_on);
		else
			locationToggle.setImageResource(R.drawable.location_toggle_off);
		
		locationToggle.setOnClickListener(new View.OnClickListener() 
		{
			@Override
	        public void onClick(View v) {
	        	// Requests the opposite of the stored visibility. The icon and the user flag
	        	// change only after the server answers.
	        	boolean lv = User.getUser().getLocationVisible();
	        	if(lv)
	        		new AsyncSetLocationVisible().execute("0");
	        	else
	        		new AsyncSetLocationVisible().execute("1");
	        }
		});
	}
	
	private void setupTabs()
	{
		picsBt = (Button)findViewById(R.id.nearby_pics_bt);
		usersBt = (Button)findViewById(R.id.nearby_users_bt);
		picsBt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			    dspace.snapToScreen(PICS_LIST_TYPE);
			}
		});
		usersBt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dspace.snapToScreen(USER_LIST_TYPE);
			}
		});
		// Every screen snap ends in switchTabs, which updates the tab backgrounds and may load
		// that tab's list.
		dspace.snapScreenCallback = new DragableSpace.SnapScreenCallback(){
			@Override
            public void callbackCall(int whichScreen) {
	            switchTabs(whichScreen);
            }};
	}
	
	private void switchTabs(int type)
	{
		switch(type)
		{
			case PICS_LIST_TYPE:
				usersBt.setBackgroundResource(R.drawable.world_tab_line);
				picsBt.setBackgroundResource(R.drawable.world_tab_line_pressed);
				// Unlike the users case, this path starts no spinner. Example: if the first
				// pictures load is still running, isLoading is true and no second request is sent.
				if(!picsLoaded && !isLoading)
					new GetNearby().execute(String.valueOf(mLatitude), String.valueOf(mLongitude),"0",String.valueOf(PICS_LIST_TYPE));
				break;
			case USER_LIST_TYPE:
				usersBt.setBackgroundResource(R.drawable.world_tab_line_pressed);
				picsBt.setBackgroundResource(R.drawable.world_tab_line);
				// A switch during the first pictures load sends nothing here; GetNearby's
				// onPostExecute repeats the switch afterwards.
				if(!usersLoaded && !isLoading)
				{
					startLoadingSpin();
					new GetNearby().execute(String.valueOf(mLatitude), String.valueOf(mLongitude),"0",String.valueOf(USER_LIST_TYPE));
				}
				break;
			
		}
		
	}
	
	private void requestWithLocation(){
		long now = TimeHelper.getCurrentTimeStamp();
		// Cached coordinates are used only when both are non-zero and the stored timestamp is less
		// than 1,200,000 TimeHelper units old; otherwise a fresh location is requested.
		if(mLatitude != 0.0 && mLongitude != 0.0 && (now - timeStamp < 1200000)){
			new GetNearby().execute(String.valueOf(mLatitude), String.valueOf(mLongitude),"0",String.valueOf(PICS_LIST_TYPE));	
		}
		else 
			getLocation();
	}
	
	private void getLocation()
	{
		PicLocationMgr myLocation=new PicLocationMgr();
		myLocation.getLocation(this, locationResult);
	}
	
    /**
     * Receives the location result. On success it stores the coordinates and time for later
     * instances and loads pictures.
     */
    public PicLocationMgr.LocationResult locationResult=new PicLocationMgr.LocationResult(){
        @Override
        public void gotLocation(Location location){
            if(location!=null){
            	mLatitude = location.getLatitude();
            	mLongitude = location.getLongitude();
            	timeStamp = TimeHelper.getCurrentTimeStamp();
        		new GetNearby().execute(String.valueOf(mLatitude), String.valueOf(mLongitude),"0",String.valueOf(PICS_LIST_TYPE));	
            }else{
            	// Without a location no request is made, so both lists stay empty. A later switch
            	// to the users tab then sends whatever coordinates are stored.
            	stopLoadingSpin();
            	HttpUtils.toastMsg(getString(R.string.location_unknown), Nearby.this);
            }
        }
    };

    private void handleUsersData(String data)
    {
    	// Clears the adapter's loading state before anything else, so a failed page does not leave
    	// the load-more row stuck.
    	if(listAdapter != null)
		{
    		listAdapter.setIsLoading(false);
    		listAdapter.stopLoadingMoreSpin();
		}
	    JSONArray dataJSON = ErrorHandling.handleJArrayResponse(data, this);            
        if (dataJSON == null) {
    	    HttpUtils.toastMsg(getString(R.string.connection_fail), Nearby.this);
        }else {
        	try {
        		JSONObject stRow;
        		// The first successful response creates the list with one empty row. That row is
        		// kept last, as the load-more placeholder.
        		if(usersList == null)
				{
					usersList = new ArrayList<NearbyUserRow>();
					NearbyUserRow r = new NearbyUserRow();
					usersList.add(r);
				}
        		for (int i=0; i < dataJSON.length(); i++){
	    		   stRow = dataJSON.getJSONObject(i);
	    		   NearbyUserRow r = new NearbyUserRow(stRow);
	    		   // Each new row is inserted just before the placeholder. Example: [P] becomes
	    		   // [A, P], then [A, B, P].
	    		   usersList.add(usersList.size()-1,r);
        		}
				
	          	if(listAdapter == null)
	    	    {
	          		listAdapter = new NearbyUsersAdapter(Nearby.this, usersList, NearbyUsersAdapter.FEEDS_TYPE_NEARBY);
	          		listAdapter.loadMoreCallback = new NearbyUsersAdapter.LoadMoreCallback(){
					@Override
		            public void callbackCall() 
					{
		            	// size()-1 is the count of real rows: with 20 users plus the placeholder,
		            	// the next page starts at 20.
		            	new GetNearby().execute(String.valueOf(mLatitude), String.valueOf(mLongitude), String.valueOf(usersList.size()-1),String.valueOf(USER_LIST_TYPE));
		            }};
		            // setIsThereMore dereferences the adapter, so it must run only after the
		            // adapter exists.
		            setIsThereMore(dataJSON.length(),USER_LIST_TYPE);
		            listView.setAdapter(listAdapter);
	    	    }
				else{
					setIsThereMore(dataJSON.length(),USER_LIST_TYPE);
					listAdapter.notifyDataSetChanged();
				}
	          	// Set only after a response is handled; on a failed response the flag stays false,
	          	// and the next tab switch asks again.
	          	usersLoaded = true;
        	}catch(Exception e){
        		e.printStackTrace();
        	}
        }
    }
    
    private void handlePicsData(String data)
    {
    	// Same flow as handleUsersData, with picture rows and the pictures adapter.
    	if(picListAdapter != null){
    		picListAdapter.setIsLoading(false);
    		picListAdapter.stopLoadingMoreSpin();
		}
	    JSONArray dataJSON = ErrorHandling.handleJArrayResponse(data, this);            
        if (dataJSON == null) {
    	    HttpUtils.toastMsg(getString(R.string.connection_fail), Nearby.this);
        }else {
        	try {
        		JSONObject stRow ;
        		if(picsList == null)
				{
        			picsList = new ArrayList<MediumStreamRow>();
					MediumStreamRow r = new MediumStreamRow();
					picsList.add(r);
				}
        		for (int i=0; i < dataJSON.length(); i++){
	    		   stRow = dataJSON.getJSONObject(i);
	    		   MediumStreamRow r = new MediumStreamRow(stRow);
	    		   picsList.add(picsList.size()-1,r);
        		}
				
	          	if(picListAdapter == null)
	    	    {
	          		picListAdapter = new MediumStreamAdapter(Nearby.this, picsList, MediumStreamAdapter.NEARBY_PIC_LIST_TYPE);
	          		picListAdapter.loadMoreCallback = new MediumStreamAdapter.LoadMoreCallback(){
					@Override
		            public void callbackCall() 
					{
		            	// Start is the number of real picture rows, because the placeholder is
		            	// excluded.
		            	new GetNearby().execute(String.valueOf(mLatitude), String.valueOf(mLongitude), String.valueOf(picsList.size()-1),String.valueOf(PICS_LIST_TYPE));
		            }};
		            setIsThereMore(dataJSON.length(),PICS_LIST_TYPE);
		            picListView.setAdapter(picListAdapter);	
	    	    }
				else{
					setIsThereMore(dataJSON.length(),PICS_LIST_TYPE);
					picListAdapter.notifyDataSetChanged();
				}
	          	picsLoaded = true;
        	}catch(Exception e){
        		e.printStackTrace();
        	}
        }
    }
    
    /**
     * A full page may have more behind it. Example: 20 rows returned gives true, 13 gives false.
     */
    private void setIsThereMore(int dataLen,int type)
    {
    	switch(type)
    	{
    		case PICS_LIST_TYPE:
    			if(dataLen>=PICS_LIMIT)
				{
	    			picListAdapter.setIsThereMore(true);
				}
		        else{
		        	picListAdapter.setIsThereMore(false);
		        }
    			break;
    		case USER_LIST_TYPE:
    			if(dataLen>=FEEDS_LIMIT)
				{
	    			listAdapter.setIsThereMore(true);
	    			Log.i("istheremore","true");
				}
		        else{
		        	listAdapter.setIsThereMore(false);
		        	Log.i("istheremore","false");
		        }
    			break;
    	}
    }

	/**
	 * Sends the new visibility as "0" or "1" in a getNearby request with Type 2.
	 */
	private class AsyncSetLocationVisible extends AsyncTask<String,Void,String>
	{
		String targetVisibility;
    	@Override
        protected String doInBackground(String... params)
       	{
           List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
           nameValuePairs.add(new BasicNameValuePair("action", "getNearby"));
           nameValuePairs.add(new BasicNameValuePair("Type", "2"));
           nameValuePairs.add(new BasicNameValuePair("Visible", params[0]));
           // Kept so that onPostExecute knows which state was requested.
           targetVisibility = params[0];
           return HttpUtils.requestData(HttpUtils.BasicURl, HttpUtils.addCommentParmeter(nameValuePairs));
       	}
    	
		@Override
		protected void onPostExecute(String data) {
			// A null array means the change failed: the icon and the stored flag stay as they
			// were.
			JSONArray dataJSON = ErrorHandling.handleJArrayResponse(data, Nearby.this);            
	        if (dataJSON == null) {
	    	    HttpUtils.toastMsg(getString(R.string.connection_fail), Nearby.this);
	        }else {
	        	if(targetVisibility.equals("1"))
	        	{
	        		locationToggle.setImageResource(R.drawable.location_toggle_on);
					User.getUser().setLocationVisible(true);
					HttpUtils.toastMsg(getString(R.string.location_on), Nearby.this);
	        	}
	        	else
	        	{
	        		locationToggle.setImageResource(R.drawable.location_toggle_off);
					User.getUser().setLocationVisible(false);
					HttpUtils.toastMsg(getString(R.string.location_off), Nearby.this);
	        	}
	        }
		}    	
	}
    
	private class GetNearby extends AsyncTask<String,Void,String>
	{
		/**
		 * Parsed in the background and read again in onPostExecute to route the response.
		 */
		private int type;
		@Override
        protected String doInBackground(String... params)
       	{
			// params must hold latitude, longitude, start and type, in that order. A non-numeric
			// type throws here.
			type = Integer.parseInt(params[3]);
			// Marks the matching adapter as loading so that it does not trigger another page.
			if(listAdapter != null && type == USER_LIST_TYPE)
	        	listAdapter.setIsLoading(true);
			if(picListAdapter != null && type == PICS_LIST_TYPE)
	        	picListAdapter.setIsLoading(true);
           List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
           nameValuePairs.add(new BasicNameValuePair("action", "getNearby"));
           nameValuePairs.add(new BasicNameValuePair("Latitude", params[0]));
           nameValuePairs.add(new BasicNameValuePair("Longitude", params[1]));
           nameValuePairs.add(new BasicNameValuePair("Start", params[2]));
           nameValuePairs.add(new BasicNameValuePair("Limit", String.valueOf(PICS_LIMIT)));
           nameValuePairs.add(new BasicNameValuePair("Type", params[3]));
           
           // addCommentParmeter adds its own fields to this list before the request is sent.
           return HttpUtils.requestData(HttpUtils.BasicURl, HttpUtils.addCommentParmeter(nameValuePairs));
       	}
		@Override
		protected void onPostExecute(String data) {
			// Runs for either type and clears isLoading, which lets later tab switches send
			// requests.
			stopLoadingSpin();
			if(type==USER_LIST_TYPE){
				handleUsersData(data);
			}
			else if(type == PICS_LIST_TYPE){
				// Must be read before handlePicsData, which sets picsLoaded on success.
				boolean first = !picsLoaded;
				handlePicsData(data);
				// A switch to the users tab during the first pictures load sent no request: it is sent now.
				if(first && dspace.getCurrentScreen() == USER_LIST_TYPE)
					switchTabs(USER_LIST_TYPE);
			}
		}    	
	}
    //LOADING
	@Override
	public void onWindowFocusChanged(boolean hasFocus)
	{
		// Gaining focus shows the spinner again only while a load is marked running. Losing focus
		// hides it and leaves isLoading as it is.
		if(hasFocus)
		{
			if(isLoading)
				startLoadingSpin();
		}
		else
		{
			if(loading != null)
				loading.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Finds the view and starts its frame animation only on the first call. Later calls just make
	 * it visible. Every call sets isLoading.
	 */
	private void startLoadingSpin()
	{
		isLoading = true;
		if(loading == null){
			loading = (ImageView)findViewById(R.id.loading_spin);
			loading.setBackgroundResource(R.drawable.loading_spin);
			 AnimationDrawable frameAnimation = (AnimationDrawable) loading.getBackground();
		     frameAnimation.start();
		}
		loading.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Always clears isLoading, even when the spinner view was never found.
	 */
	private void stopLoadingSpin()
	{
		if(loading != null)
			loading.setVisibility(View.GONE);
		isLoading = false;
	}
	
    @Override
    public void onResume(){
        super.onResume();
        // Reports resume and pause to MobclickAgent in matching pairs.
        MobclickAgent.onResume(this);
    }
    
    @Override
    public void onPause(){
    	super.onPause();
    	MobclickAgent.onPause(this);
    	
    }
}

/*
 * Loads two side panels of a draggable screen set: friends' brief pictures and close friends'
 * updates. setupDraggable finds the views and hooks the screen-snap callback to switchScreens, so
 * it must run before any snap. On a snap to a side screen, a request is sent only if that panel
 * has not loaded or its last request is older than 600000 timestamp units. AsyncGetBrief then
 * rebuilds the matching list and adapter. clear() empties both panels and marks them unloaded, so
 * the next switch fetches again.
 */
package com.quasano.pictwitter.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.quasano.pictwitter.R;
import com.quasano.pictwitter.nearby.DragableSpace;
import com.quasano.pictwitter.nearby.NearbyUserRow;
import com.quasano.pictwitter.nearby.NearbyUsersAdapter;
import com.quasano.pictwitter.picstreamMedium.MediumStreamAdapter;
import com.quasano.pictwitter.picstreamMedium.MediumStreamRow;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class BriefUtils {
	public static final int FRIENDS_BRIEF = 0;
	public static final int PIC_STREAM = 1;
	public static final int CLOSE_FRIENDS_UPDATES = 2;
	/**
	 * These are static, so the refresh interval is shared by all BriefUtils instances, while the
	 * loaded flags below are per instance.
	 */
	private static long briefRequestTimeStamp = 0;
	private static long closeFriRequestTimeStamp = 0;
	private Context context;
	private ListView briefListView;
	private ListView closeFriendsListView;
	private ImageView briefLoadingSpin;
	private ImageView closeFriLoadingSpin;
    private List<MediumStreamRow> briefPicsList;
    private MediumStreamAdapter briefListAdapter;
    
    private List<NearbyUserRow> closeFriendsList;
    private NearbyUsersAdapter closeFriendsListAdapter;
    
    private LinearLayout picstreamOverlay;
    
    private boolean briefLoaded = false;
    private boolean closeFriLoaded = false;
    
    public BriefUtils(Context con) {
    	context = con;
    }
    
    /**
     * All view fields used by switchScreens and the spinner methods are set here.
     */
    public void setupDraggable(DragableSpace dspace, RelativeLayout mainView) {
    	briefListView = (ListView) mainView.findViewById(R.id.friends_brief_list);
    	closeFriendsListView = (ListView) mainView.findViewById(R.id.close_friends_list);
    	briefLoadingSpin = (ImageView)mainView.findViewById(R.id.brief_loading_spin);
    	closeFriLoadingSpin = (ImageView)mainView.findViewById(R.id.close_fri_loading_spin);
    	picstreamOverlay = (LinearLayout) mainView.findViewById(R.id.overlay_shade);
    	dspace.snapScreenCallback = new DragableSpace.SnapScreenCallback() {
			@Override
			public void callbackCall(int whichScreen) {
				switchScreens(whichScreen);
			}
		};
	    dspace.setCenterScreenFixArea(100, 100);

    }
    
    //which can be FRIENDS_BRIEF, PIC_STREAM or CLOSE_FRIENDS_UPDATES
    private void switchScreens(int which) {
    	long now = TimeHelper.getCurrentTimeStamp();
    	switch(which) {
    	case FRIENDS_BRIEF:
        	picstreamOverlay.setVisibility(View.VISIBLE);
    		//this sending-request step is necessary becasue data my be out of date after a little while
    	    if (!briefLoaded || (now - briefRequestTimeStamp > 600000)) {
    	    	startBriefLoadingSpin();
    	    	// "0" and "2" are the Type values sent to the server. onPostExecute uses them to
    	    	// choose the handler.
    	    	new AsyncGetBrief().execute("0");
    	    	briefRequestTimeStamp = now;
    	    }
    		break;
    	case PIC_STREAM: 
    		// The picture stream itself fetches nothing here; only the overlay is hidden.
    		picstreamOverlay.setVisibility(View.GONE);
    		break;
    	case CLOSE_FRIENDS_UPDATES:
    		picstreamOverlay.setVisibility(View.VISIBLE);
    	    if (!closeFriLoaded || (now - closeFriRequestTimeStamp > 600000)) {
    	    	startCloseFriLoadingSpin();
    	    	new AsyncGetBrief().execute("2");
    	    	closeFriRequestTimeStamp = now;
    	    }
    		break;
    	}
    }
	
	
    /**
     * Keeps the requested type so onPostExecute, which only receives the response, knows which
     * panel to fill.
     */
    private class AsyncGetBrief extends AsyncTask<String, Void, String> {
    	String type;
		@Override
		protected String doInBackground(String... types) {
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(3);
    		nameValuePairs.add(new BasicNameValuePair("action", "getBrief"));
    		nameValuePairs.add(new BasicNameValuePair("Type", types[0]));
    		type = types[0];
    		// Every brief request asks for at most 9 items.
    		nameValuePairs.add(new BasicNameValuePair("Limit", "9"));
    		return HttpUtils.requestData(HttpUtils.BasicURl, HttpUtils.addCommentParmeter(nameValuePairs));
		}

		@Override
		protected void onPostExecute(String data) { 
			// Both spinners are hidden whichever request finished, even if the other is still
			// running.
			stopLoadingSpins();
			JSONArray dataJSON = ErrorHandling
					.handleJArrayResponse(data, context);
			if (dataJSON == null)
				HttpUtils.toastMsg(context.getString(R.string.connection_fail), context);
			else {
				if (type.equals("0")) {
					handleBriefData(dataJSON);
					briefLoaded = true;
				}
				else if (type.equals("2")) {
					handleCloseFriendsData(dataJSON);
					closeFriLoaded = true;
				}
			}
		}
    }
    
    /**
     * Reuses the same list object so an existing adapter bound to it sees the new rows on
     * notifyDataSetChanged. The adapter is created only on the first successful load.
     */
    private void handleBriefData(JSONArray dataJSON) {
    	try {
        	if (briefPicsList == null)
        		briefPicsList = new ArrayList<MediumStreamRow>();
        	else
        		briefPicsList.clear();
    		for (int i = 0; i < dataJSON.length(); i++) {
	            JSONObject userJSON = dataJSON.getJSONObject(i);
	            MediumStreamRow r = new MediumStreamRow(userJSON);
	            briefPicsList.add(r);
        	}
    		//a totally blank row is at the bottom of the user list
        	MediumStreamRow r = new MediumStreamRow();
        	briefPicsList.add(r);
        	
        	if (briefListAdapter == null) {
        		briefListAdapter= new MediumStreamAdapter((Activity)context, briefPicsList, MediumStreamAdapter.PIC_STREAM_FRIENDS_BRIEF);
        		briefListView.setAdapter(briefListAdapter);
        	}
        	else
        		briefListAdapter.notifyDataSetChanged();
        	briefLoaded = true;
        	
       } catch (Exception e) {
			e.printStackTrace();
			// The next switch to this screen fetches again.
			briefRequestTimeStamp = 0;
			if (briefListAdapter != null)
				briefListAdapter.notifyDataSetChanged();
		}
    }
    
    /**
     * Mirrors handleBriefData for the close friends panel. closeFriLoaded is set by onPostExecute
     * rather than here.
     */
    private void handleCloseFriendsData(JSONArray dataJSON) {
    	try {
        	if (closeFriendsList == null)
        		closeFriendsList = new ArrayList<NearbyUserRow>();
        	else
        		closeFriendsList.clear();
    		for (int i = 0; i < dataJSON.length(); i++) {
	            JSONObject userJSON = dataJSON.getJSONObject(i);
	            NearbyUserRow r = new NearbyUserRow(userJSON);
	            closeFriendsList.add(r);
        	}
    		//a totally blank row is at the bottom of the user list
        	NearbyUserRow r = new NearbyUserRow();
        	closeFriendsList.add(r);
        	
        	if (closeFriendsListAdapter == null) {
        		closeFriendsListAdapter = new NearbyUsersAdapter((Activity)context, closeFriendsList, NearbyUsersAdapter.FEEDS_TYPE_CLOSE_FRIENDS);
        		closeFriendsListView.setAdapter(closeFriendsListAdapter);
        	}
        	else
        		closeFriendsListAdapter.notifyDataSetChanged();
        	
       } catch (Exception e) {
			e.printStackTrace();
			// Resetting to 0 makes the age check in switchScreens pass on the next switch, so the
			// panel reloads.
			closeFriRequestTimeStamp = 0;
			if (closeFriendsListAdapter != null)
				closeFriendsListAdapter.notifyDataSetChanged();
		}
    }
  
    private void startBriefLoadingSpin() {
    	briefLoadingSpin.setVisibility(View.VISIBLE);
        briefLoadingSpin.setBackgroundResource(R.drawable.loading_spin_w);
        AnimationDrawable frameAnimation =  (AnimationDrawable) briefLoadingSpin.getBackground();
        frameAnimation.start();
    }
    
    private void startCloseFriLoadingSpin() {
    	closeFriLoadingSpin.setVisibility(View.VISIBLE);
    	closeFriLoadingSpin.setBackgroundResource(R.drawable.loading_spin_w);
        AnimationDrawable frameAnimation =  (AnimationDrawable) closeFriLoadingSpin.getBackground();
        frameAnimation.start();
    }
    
    private void stopLoadingSpins() { 	
    	briefLoadingSpin.setVisibility(View.GONE);
    	closeFriLoadingSpin.setVisibility(View.GONE);
    }
    
    /**
     * Timestamps are left as they are. The false flags alone make the next switch to either side
     * screen request again.
     */
    public void clear() {
    	if (briefPicsList != null)
    		briefPicsList.clear();
    	if (briefListAdapter != null)
    		briefListAdapter.clear();
    	if (closeFriendsList != null)
    		closeFriendsList.clear();
    	if (closeFriendsListAdapter != null)
    		closeFriendsListAdapter.clear();
    	briefLoaded = false;
    	closeFriLoaded = false;
    }
    
}

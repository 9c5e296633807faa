/*
 * Start screen with three swipeable panes (hot pictures, hot users and newest pictures) that sends
 * a logged-on user who starts from the launcher straight to the picture stream. onCreate builds
 * the panes and starts loading hot pictures at once. The other two panes load the first time
 * switchView lands on them. Tab buttons only ask the draggable space to snap, and its snap
 * callback drives switchView. The isLoading flag and the one spinner are shared by every load, and
 * switchView starts a load only while isLoading is false.
 */
package com.quasano.pictwitter;

import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.mobclick.android.MobclickAgent;
import com.quasano.pictwitter.Exception.CustomExceptionHandler;
import com.quasano.pictwitter.beans.PicStreamRow;
import com.quasano.pictwitter.beans.User;
import com.quasano.pictwitter.listener.ItemOnClickListener;
import com.quasano.pictwitter.misc.AppRater;
import com.quasano.pictwitter.nearby.DragableSpace;
import com.quasano.pictwitter.picprocessing.CameraUtils;
import com.quasano.pictwitter.profile.UsersListRow;
import com.quasano.pictwitter.searchusers.UserAsyncSearch;
import com.quasano.pictwitter.searchusers.UserSearcherBase;
import com.quasano.pictwitter.settings.BackgroundSettings;
import com.quasano.pictwitter.util.ErrorHandling;
import com.quasano.pictwitter.util.HttpUtils;
import com.quasano.pictwitter.util.ShareUtils;
import com.quasano.pictwitter.world.GridViewUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;

public class WorldView extends UserSearcherBase {

	private DragableSpace dspace;
	
	//pic grid
	private GridView gridview;

	private GridViewUtils.ImageAdapter gridAdapter;

	private List<PicStreamRow> picRows;
	
	/**
	 * Set before any load starts and cleared by stopLoadingSpin. switchView reads it to avoid
	 * starting a second load while one is running.
	 */
	private boolean isLoading;
	
	private ImageView loading;
	
	//new pic grid
	private GridView newPicsGridView;

	private GridViewUtils.ImageAdapter newPicsGridAdapter;

	private List<PicStreamRow> newPicRows;

	//hot user list
	private ListView userListView;
	
	private List<UsersListRow> userList;
	
	private UserAsyncSearch search;
	
	private Button hotPic, hotUser, newPic;
	
	/**
	 * Set only after a successful load, so a failed load is tried again on the next switch to that
	 * tab.
	 */
	private boolean newPicsLoaded, hotusersLoaded;
	
	/**
	 * Holds one of the *_VIEW values. Each *_VIEW value is also the screen index passed to
	 * DragableSpace.snapToScreen.
	 */
	private int currentView;
	
	private final static int PIC_VIEW = 0;
	private final static int USER_VIEW = 1;
	private final static int NEW_PIC_VIEW = 2;

	private final static int LOGON_ACTIVITY = 0;
	private final static int REGISTER_ACTIVITY = 1;
	private final static int SYSTEM_CAMERA = 2;
	private final static int CAMERA_VIEW = 3;
	private Uri mImageCaptureUri;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CustomExceptionHandler.register(CustomExceptionHandler.getPackageInfo(this));
        new AppRater(this).app_launched();
        // a logged-on user's start from the launcher goes on to the stream
        if (Intent.ACTION_MAIN.equals(getIntent().getAction()) && Logon.checkUserlogoned(this)) {
        	enterPicStream(false);
        	return;
        }
        setContentView(R.layout.world_view);
        
        setupStartPageItems();
        
        dspace = (DragableSpace) findViewById(R.id.space);
        
        setupViewBts();
        
        // pic grid
        gridview = (GridView) findViewById(R.id.gridview);
        
        //load the hot pics from the server
        picRows = new ArrayList<PicStreamRow>();
		
        // The spinner is not started here. onWindowFocusChanged shows it once the window gains
        // focus, because isLoading is already true.
        isLoading = true;
        new AsyncRequestAndLoadGrid().execute();
        
        // user list
        userListView = (ListView) findViewById(R.id.hot_users_listview);
        userList = new ArrayList<UsersListRow>();
        hotusersLoaded = false;
        
        //new pic grid
        newPicsGridView = (GridView) findViewById(R.id.newpic_gridview);
        newPicRows = new ArrayList<PicStreamRow>();
        newPicsLoaded = false;
    }
	
	/**
	 * A logged-on user gets both start panes hidden. Anyone else becomes a guest user and gets the
	 * panes and their buttons. Logon, register and camera results come back through
	 * onActivityResult under the matching request codes.
	 */
	private void setupStartPageItems(){
		RelativeLayout startPagePane = (RelativeLayout) findViewById(R.id.start_page_pane);
		final RelativeLayout startIntro = (RelativeLayout) findViewById(R.id.start_page_intro);
		
		if (Logon.checkUserlogoned(this)) {
			startPagePane.setVisibility(View.GONE);
			startIntro.setVisibility(View.GONE);
		}else{
			User.createGuestUser();
			
			startPagePane.setVisibility(View.VISIBLE);
			startIntro.setVisibility(View.VISIBLE);
			
			((TextView) findViewById(R.id.logon)).setOnClickListener(new View.OnClickListener() {
	            public void onClick(View v) {
	            	Intent intent = new Intent().setClass(WorldView.this, Logon.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		            startActivityForResult(intent, LOGON_ACTIVITY);
	            }
	        });
	        ((TextView) findViewById(R.id.register)).setOnClickListener(new View.OnClickListener() {
	        	public void onClick(View v) {
	        		Intent intent = new Intent().setClass(WorldView.this, Register.class);
					startActivityForResult(intent, REGISTER_ACTIVITY);
	        	}
	        });
	        ((ImageView) findViewById(R.id.camera_bt)).setOnClickListener(new View.OnClickListener() {
	        	public void onClick(View v) {
	        		
	        		Intent intent = new Intent().setClass(WorldView.this, CameraView.class);
					startActivityForResult(intent, CAMERA_VIEW);
					overridePendingTransition(R.anim.zoom_enter,R.anim.zoom_exit);
	        	}
	        });
	        ((Button) findViewById(R.id.intro_ok_bt)).setOnClickListener(new View.OnClickListener(){
	        	public void onClick(View v) {
	        		startIntro.setVisibility(View.GONE);
	        	}
	        });
		}
	}
	
	/**
	 * The buttons do not change tabs themselves. They only snap the space, and its callback calls
	 * switchView, so dragging and tapping take the same path.
	 */
	private void setupViewBts(){
		currentView = PIC_VIEW;
		hotPic = (Button) findViewById(R.id.world_hot_pic_bt);
		hotPic.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dspace.snapToScreen(PIC_VIEW);
				
			}
		});
		
		hotUser = (Button) findViewById(R.id.world_hot_user_bt);
		hotUser.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dspace.snapToScreen(USER_VIEW);
			}
		});
		
		newPic = (Button) findViewById(R.id.world_new_pic_bt);
		newPic.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dspace.snapToScreen(NEW_PIC_VIEW);
			}
		});
		
		dspace.snapScreenCallback = new DragableSpace.SnapScreenCallback() {
			
			@Override
			public void callbackCall(int whichScreen) {
				switchView(whichScreen);
			}
		};
	}
	
	/**
	 * Snapping to the current screen, or to an unknown id, changes nothing. On a switch to the
	 * users or new-pics tab, a load starts only if that tab has not loaded and no other load is
	 * running. For example, switching to users while hot pictures are still loading starts
	 * nothing, and the users load waits for a later switch to that tab.
	 */
	private void switchView(int viewId){
		if (viewId != currentView) {
			switch (viewId) {
			case PIC_VIEW:
				hotPic.setBackgroundResource(R.drawable.world_tab_line_pressed);
				hotUser.setBackgroundResource(R.drawable.world_tab_line);
				newPic.setBackgroundResource(R.drawable.world_tab_line);
				currentView = viewId;
				break;
			case USER_VIEW:
				hotPic.setBackgroundResource(R.drawable.world_tab_line);
				hotUser.setBackgroundResource(R.drawable.world_tab_line_pressed);
				newPic.setBackgroundResource(R.drawable.world_tab_line);
				currentView = viewId;
				if (!hotusersLoaded && !isLoading) {
					startLoadingSpin();
	        		getSync().execute();
				}
				break;
			case NEW_PIC_VIEW:
				hotPic.setBackgroundResource(R.drawable.world_tab_line);
				hotUser.setBackgroundResource(R.drawable.world_tab_line);
				newPic.setBackgroundResource(R.drawable.world_tab_line_pressed);
				currentView = viewId;
				if (!newPicsLoaded && !isLoading) {
					startLoadingSpin();
					new AsyncRequestAndLoadNewPicsGrid().execute();
				}
				break;
			default:
				break;
			}
		}
	}
	
	/**
	 * pos indexes userList directly, so it relies on the list order matching the rows shown, which
	 * is the order after sortData.
	 */
	ItemOnClickListener.ItemOnClick itemClickListener = new ItemOnClickListener.ItemOnClick() {

		public void doIt(int pos, int add, View v) {
			Intent intent = new Intent().setClass(WorldView.this, Profile.class);
    		intent.putExtra("self", false);
	        intent.putExtra("userID", userList.get(pos).getUserID());
	        startActivity(intent);
		}
	};
	
	/**
	 * doIt marks the user list as loaded and frees the shared spinner. sortData orders userList by
	 * score before the rows are used.
	 */
	private UserAsyncSearch.AsyncSearchCallBack callBack = new UserAsyncSearch.AsyncSearchCallBack() {
		
		@Override
		public void onError() {
			
		}
		
		@Override
		public void doIt() {
			stopLoadingSpin();
			hotusersLoaded = true;
		}

		@Override
		public void sortData() {
            Collections.sort(userList, new UserComparator());
		}
	};
	
	/**
	 * Sorts by score, highest first. For example, scores 3.5 and 1 return -1, so 3.5 comes first.
	 * Equal scores return 0, and since Collections.sort is stable, ties keep their server order.
	 */
	public static class UserComparator implements Comparator<UsersListRow>{

		@Override
		public int compare(UsersListRow u1, UsersListRow u2) {
			return Double.valueOf(u1.getScore()) > Double.valueOf(u2.getScore()) ? -1 : (Double.valueOf(u1.getScore()) < Double.valueOf(u2.getScore()) ? 1 : 0);
		}
	}
	
	@Override
	protected UserAsyncSearch getSync() {
		search = new UserAsyncSearch(this, 100, userListView, userList,
				null, itemClickListener);
		search.SetCallBack(callBack);
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
		nameValuePairs.add(new BasicNameValuePair("action",
				"getTopAssets"));
		if(User.isGuest()){
			nameValuePairs.add(new BasicNameValuePair("Language",
					ShareUtils.getLocale().getLanguage()));
		}
		nameValuePairs.add(new BasicNameValuePair("Type",
				"1"));
		search.nameValuePairs = nameValuePairs;
		return search;
	}

    //show the loading spin only while the window has focus
    @Override
    public void onWindowFocusChanged (boolean hasFocus) {
    	if(hasFocus){
    		if (isLoading) {
    			startLoadingSpin();
    		}
     	}else{
     		stopLoadingSpin();
     	}
    }    

	
	/**
	 * Shows a long toast near the top of the screen, 80 pixels down.
	 */
	private void toastMsg(String msg){
		Toast toast = Toast.makeText(getApplicationContext(), msg,
				Toast.LENGTH_LONG);
		toast.setGravity(Gravity.TOP, 0, 80);
		toast.show();
	}
	
	/**
	 * The view lookup and frame animation start happen only on the first call. Later calls just
	 * make the same view visible again. The cast needs the loading_spin drawable to be an
	 * AnimationDrawable.
	 */
	private void startLoadingSpin(){
		isLoading = true;
		
		if(loading == null){
        	loading = (ImageView) findViewById(R.id.loading_spin);
        	loading.setBackgroundResource(R.drawable.loading_spin);
        	AnimationDrawable frameAnimation = (AnimationDrawable) loading.getBackground();
        	frameAnimation.start();
        }
		loading.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Safe to call before the spinner was ever shown, since the view is looked up lazily. It
	 * always clears isLoading.
	 */
	private void stopLoadingSpin(){
		if(loading != null){
			loading.setVisibility(View.GONE);
		}
		isLoading = false;
	}
	
	@Override
    public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.i("Startpage", "return back requestcode : "+ requestCode);
		switch (requestCode) {
		case LOGON_ACTIVITY:
			if (resultCode == RESULT_OK) {
				if (data != null) {
					Bundle extras = data.getExtras();
					// A logon result carrying a "Register" extra goes to background settings in
					// register mode instead of the stream. The break inside the if leaves the
					// whole switch, so enterPicStream is skipped.
					if (extras != null && extras.containsKey("Register")) {
						Intent intent = new Intent().setClass(WorldView.this, BackgroundSettings.class);
						intent.putExtra("purpose", BackgroundSettings.PURPOSE_REGISTER);
						startActivity(intent);
						finish();
						break;
					}
				}
				enterPicStream(false);
			}
			break;
		case REGISTER_ACTIVITY:
			if (resultCode == RESULT_OK) {
				Intent intent = new Intent().setClass(WorldView.this, BackgroundSettings.class);
				intent.putExtra("purpose", BackgroundSettings.PURPOSE_REGISTER);
				startActivity(intent);
				finish();
			}
			break;
		//do nothing if there is no mImageCaptureUri
		case SYSTEM_CAMERA:
			if (resultCode == RESULT_OK) {
				if (mImageCaptureUri != null) {
					new CameraUtils(this).startApplyEffect(mImageCaptureUri);
					ApplyEffects.PicFromWhere = ApplyEffects.PIC_FROM_SYS_CAM;
				}
			}
			break;
		// A guest stays on this screen after a successful camera result, and anyone else goes to
		// the stream with the JustAuthorize extra.
		case CAMERA_VIEW:
			overridePendingTransition(R.anim.zoom_enter,R.anim.zoom_exit);
			if (resultCode == RESULT_OK) {
				if (User.isGuest()) {
					break;
				}
				enterPicStream(true);
			}
			break;
		// Request code 10, which no constant here names, is handled the same way as CAMERA_VIEW.
		case 10: 
			if (resultCode == RESULT_OK) {
				if (User.isGuest()) {
					break;
				}
				enterPicStream(true);
			}
			break;
		default:
			break;
		}
	}
	
	/**
	 * CLEAR_TOP removes activities above an existing stream instance, and finish drops this
	 * screen. The JustAuthorize extra is put only when the flag is true, with value 1.
	 */
	private void enterPicStream(boolean justAuthorize){
		Intent intent = new Intent().setClass(WorldView.this, PicStream.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		if (justAuthorize) {
			intent.putExtra("JustAuthorize", 1);
		}
		startActivity(intent);
		finish();
	}
	
	/**
     * Loads the hot pics from the server into the pic grid.
     */
    private class AsyncRequestAndLoadGrid extends AsyncTask <Void, Void, String>{

		/**
		 * Runs off the UI thread, so it only builds parameters and returns the raw response. All
		 * list and view changes wait for onPostExecute.
		 */
		@Override
		protected String doInBackground(Void... arg0) {
			
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(3);
		    nameValuePairs.add(new BasicNameValuePair("action", "getTopAssets"));
		    if(User.isGuest()){
		    	nameValuePairs.add(new BasicNameValuePair("Language", ShareUtils.getLocale().getLanguage()));
		    }
		    nameValuePairs.add(new BasicNameValuePair("Type", "0"));
		    
			return HttpUtils.requestData(HttpUtils.BasicURl, HttpUtils.addCommentParmeter(nameValuePairs));
		}
		
		@Override
		protected void onPostExecute(String data){
			// onPostExecute runs on the UI thread. A null array means the response was rejected,
			// and a toast is shown. A row that fails to parse is skipped, and the rest are still
			// shown.
			JSONArray worldDataJSON = ErrorHandling.handleJArrayResponse(data, WorldView.this);
			if (worldDataJSON != null) {
			
				for (int i = 0; i < worldDataJSON.length(); i++) {
					try {
						picRows.add(new PicStreamRow(worldDataJSON.getJSONObject(i)));
					} catch (Exception e) {
						e.printStackTrace();
						continue;
					}
				}
				gridAdapter = new GridViewUtils.ImageAdapter(WorldView.this, picRows);
				gridview.setAdapter(gridAdapter);
				
			} else {
				toastMsg(getString(R.string.connection_fail));
			}
			// Runs on success and failure alike, so the shared flag is freed and the other tabs
			// can load.
			stopLoadingSpin();
		}	
    }
    
    /**
     * Loads the newest pics from the server into the new pic grid.
     */
    private class AsyncRequestAndLoadNewPicsGrid extends AsyncTask <Integer, Void, String>{

		@Override
		protected String doInBackground(Integer... arg0) {
			
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(3);
		    nameValuePairs.add(new BasicNameValuePair("action", "getNewestPics"));
		    nameValuePairs.add(new BasicNameValuePair("fromAppWorldView", "1"));
		    
			return HttpUtils.requestData(HttpUtils.BasicURl, HttpUtils.addCommentParmeter(nameValuePairs));
		}
		
		@Override
		protected void onPostExecute(String data){
			JSONArray worldDataJSON = ErrorHandling.handleJArrayResponse(data, WorldView.this);
			if (worldDataJSON != null) {
			
				for (int i = 0; i < worldDataJSON.length(); i++) {
					try {
						newPicRows.add(new PicStreamRow(worldDataJSON.getJSONObject(i)));
					} catch (Exception e) {
						e.printStackTrace();
						continue;
					}
				}
				newPicsGridAdapter = new GridViewUtils.ImageAdapter(WorldView.this, newPicRows);
				newPicsGridView.setAdapter(newPicsGridAdapter);
				// Set only here on success. After a failure the tab stays unloaded and loads again
				// on its next selection.
				newPicsLoaded = true;
			} else {
				toastMsg(getString(R.string.connection_fail));
			}
			stopLoadingSpin();
		}	
    }
}

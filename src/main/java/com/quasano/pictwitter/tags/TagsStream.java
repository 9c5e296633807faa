/*
 * Shows two swipeable screens inside a DragableSpace: trending tags at index 0 and tagged pictures
 * at index 1. Tags are requested on create. Pictures are requested the first time the picture
 * screen is shown, then paged through the adapter's load-more callback using the smallest ID seen
 * so far as a cursor. Both lists end in a placeholder row that the adapters draw as a footer, and
 * new rows are inserted before it. The isLoading flag and the loading spinner are shared by the
 * GetTagsStream requests. The onPostExecute step clears them before sending the response to the
 * tags or pictures handler. When the "register" extra is set, the normal top bar is swapped for
 * one with a next button that opens PicStream.
 */
package com.quasano.pictwitter.tags;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.mobclick.android.MobclickAgent;
import com.quasano.pictwitter.PicStream;
import com.quasano.pictwitter.R;
import com.quasano.pictwitter.nearby.DragableSpace;
import com.quasano.pictwitter.picstreamMedium.MediumStreamAdapter;
import com.quasano.pictwitter.picstreamMedium.MediumStreamRow;
import com.quasano.pictwitter.search.SearchPics;
import com.quasano.pictwitter.util.ErrorHandling;
import com.quasano.pictwitter.util.HttpUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TagsStream extends Activity{
	/**
	 * Page size for picture requests. A page of this many or more rows is taken to mean more may
	 * follow.
	 */
	private static final int FEEDS_LIMIT = 30;

	/**
	 * Each value serves both as the DragableSpace screen index and as the Type request parameter.
	 */
	private static final int TAGS_LIST_TYPE = 0;
	private static final int PICS_LIST_TYPE = 1;
	private ListView listView;
	private ListView tagsListView;
	private List<TagsListRow> tagsList;
	private List<MediumStreamRow> picsList;
	private MediumStreamAdapter listAdapter;
	private TagsListAdapter tagsListAdapter;
	private ImageView loading;
	/**
	 * Lowered by every picture added and sent as MinID. The first picture request carries
	 * Integer.MAX_VALUE.
	 */
	private int minID = Integer.MAX_VALUE;
	/**
	 * Set only after a picture response parses, so a failed load lets a later switch to that tab
	 * retry.
	 */
	private boolean picsLoaded = false;
	private Button tagsBt;
	private Button picsBt;
	private DragableSpace dspace;
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tags_stream_view);
		setupForRegister();
		dspace = (DragableSpace)findViewById(R.id.space);
		
		tagsListView = (ListView)findViewById(R.id.tags_stream_tags_listview);
		listView = (ListView)findViewById(R.id.tags_stream_listview);
		// Set before the request so switchTabs will not start a picture request at the same time.
		// The spinner itself is shown when the window gains focus.
		isLoading = true;
		new GetTagsStream().execute(TAGS_LIST_TYPE);
		setupTabs();
		
		setupSearchBt();
	}

	private void setupSearchBt() {
		ImageView searchBt = (ImageView)findViewById(R.id.tags_stream_search_bt);
		searchBt.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent().setClass(TagsStream.this, SearchPics.class);
				startActivity(intent);
			}
		});
	}

	boolean isRegister;
	private void setupForRegister() {
		Bundle extras = getIntent().getExtras();
		isRegister = false;
		if (extras != null) {
			isRegister = extras.getBoolean("register");
		}
		
		if (isRegister) {
			RelativeLayout topbar = (RelativeLayout)findViewById(R.id.top_bar);
			topbar.setVisibility(View.GONE);
			RelativeLayout regTopbar = (RelativeLayout)findViewById(R.id.register_top_bar);
			regTopbar.setVisibility(View.VISIBLE);
			Button nextBt = (Button)findViewById(R.id.next_bt);

			nextBt.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent intent = new Intent().setClass(TagsStream.this, PicStream.class);
					intent.putExtra("isRegister", true);
					// CLEAR_TOP together with finish() leaves PicStream on top instead of stacking
					// this screen under it.
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);
					TagsStream.super.finish();
				}
			});
		}
	}

	private void setupTabs() {
		tagsBt = (Button)findViewById(R.id.tags_stream_trendtags_bt);
		picsBt = (Button)findViewById(R.id.tags_stream_pics_bt);
		
		tagsBt.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dspace.snapToScreen(TAGS_LIST_TYPE);
			}
		});
		picsBt.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dspace.snapToScreen(PICS_LIST_TYPE);
			}
		});
		// Tab taps and swipes both end in this callback, so switchTabs updates the highlight for
		// either gesture.
		dspace.snapScreenCallback = new DragableSpace.SnapScreenCallback() {
			
			@Override
			public void callbackCall(int whichScreen) {
				switchTabs(whichScreen);
				
			}
		};
	}

	private void switchTabs(int type) {
		switch(type) {
		case TAGS_LIST_TYPE:
			tagsBt.setBackgroundResource(R.drawable.world_tab_line_pressed);
			picsBt.setBackgroundResource(R.drawable.world_tab_line);			
			break;
		case PICS_LIST_TYPE:
			tagsBt.setBackgroundResource(R.drawable.world_tab_line);
			picsBt.setBackgroundResource(R.drawable.world_tab_line_pressed);
			
			// The first picture request is sent only when nothing else is loading. If the tags
			// request is still running, its onPostExecute makes this call again.
			if (!picsLoaded && !isLoading) {
				startLoadingSpin();
				new GetTagsStream().execute(PICS_LIST_TYPE);
			}
				
		default:
			break;
		
		}
	}
	
	private void handleTagsData(String data) {
		JSONArray jArray = ErrorHandling.handleJArrayResponse(data, this);
		if (jArray == null) {
			HttpUtils.toastMsg(getString(R.string.connection_fail), this);
			return;
		}
		try {
			// An empty first response leaves tagsList null and sets no adapter, so a later
			// non-empty response still builds them.
			if (jArray.length() == 0) {
				return;
			}
			
			// The adapter shares this list, so adding rows and then notifying is enough to refresh
			// it.
			if (tagsList == null) {
				tagsList = new ArrayList<TagsListRow>();
				tagsList.add(new TagsListRow());
			}
			
			for (int i = 0; i < jArray.length(); i++) {
				JSONObject job = jArray.getJSONObject(i);				
				// The new row goes before the last one, keeping the footer at the end. Starting
				// from [footer], adding A then B gives [A, footer] and then [A, B, footer].
				tagsList.add(tagsList.size() - 1, new TagsListRow(job));
			}
			
			if (tagsListAdapter == null) {
				tagsListAdapter = new TagsListAdapter(this, tagsList);
				tagsListView.setAdapter(tagsListAdapter);
				
			}
			else {
				tagsListAdapter.notifyDataSetChanged();
			}
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private void handlePicsData(String data) {
		// The load-more state is reset before the response is checked, so a failed page does not
		// leave the footer spinner running or further taps blocked.
		if (listAdapter != null) {
			listAdapter.setIsLoading(false);
			listAdapter.stopLoadingMoreSpin();
		}		
		JSONArray dataJSON = ErrorHandling.handleJArrayResponse(data, this);
		if (dataJSON == null) {
			HttpUtils.toastMsg(getString(R.string.connection_fail), this);
			return;
		}
		try {
			// the list keeps a trailing placeholder row for "load more"
			if (picsList == null) {
				picsList = new ArrayList<MediumStreamRow>();
				MediumStreamRow r = new MediumStreamRow();
				picsList.add(r);
			}
				
			for (int i = 0; i < dataJSON.length(); i++) {
				JSONObject picJSON = dataJSON.getJSONObject(i);
				MediumStreamRow r = new MediumStreamRow(picJSON);
				addPicToList(r);
			}
			
			if (listAdapter == null) {
				listAdapter = new MediumStreamAdapter(this, picsList, MediumStreamAdapter.TAG_PIC_LIST_TYPE);
				listAdapter.loadMoreCallback = new MediumStreamAdapter.LoadMoreCallback() {
					
					@Override
					public void callbackCall() {
						new GetTagsStream().execute(PICS_LIST_TYPE);
						
					}
				};
				// Uses the raw page length, counted before duplicates are merged, so a full page
				// of 30 entries keeps paging on even if fewer rows were added.
				setIsThereMore(dataJSON.length());
				listView.setAdapter(listAdapter);
				
			}
			else {
				setIsThereMore(dataJSON.length());
				listAdapter.notifyDataSetChanged();
			}
			picsLoaded = true;
			
		} catch (Exception e) {
			e.printStackTrace();
		} 
	}	
	
	/**
	 * Updates minID from getID() but matches duplicates by getPicID(). If picture 7 comes back
	 * once under tag "a" and again under "b", it stays one row and gains "b" through addTagName.
	 */
	private void addPicToList(MediumStreamRow nr) {
		if (minID > nr.getID())
			minID = nr.getID();
		for (int i = 0; i < picsList.size(); i++) {
			MediumStreamRow rr = picsList.get(i);
			if (rr.getPicID() == nr.getPicID()) {
				rr.addTagName(nr.getTagNames().get(0));
				return;
			}
		}
		picsList.add(picsList.size() - 1, nr);
	}
	
	/**
	 * With the limit of 30, a page of 30 rows sets true and a page of 12 sets false.
	 */
	private void setIsThereMore(int dataLen) {
		if (dataLen >= FEEDS_LIMIT) {
			listAdapter.setIsThereMore(true);
			Log.i("istheremore", "true"); 
		}
		else {
			listAdapter.setIsThereMore(false);
			Log.i("istheremore", "false");
		}
	}

	boolean isLoading = false;
	/**
	 * Losing focus hides the spinner only; isLoading stays set while a request runs.
	 */
	public void	onWindowFocusChanged (boolean hasFocus) {
		// A request still pending when focus returns brings the spinner back.
		if (hasFocus) {
			if (isLoading)
				startLoadingSpin();
		} else if (loading != null) {
			loading.setVisibility(View.GONE);
		}
	}
	
	private void startLoadingSpin() {
		isLoading = true;
		if (loading == null) {
			loading = (ImageView)findViewById(R.id.loading_spin);
			loading.setBackgroundResource(R.drawable.loading_spin);
			AnimationDrawable frameAnimation = (AnimationDrawable)loading.getBackground();
			frameAnimation.start();
		}
		loading.setVisibility(View.VISIBLE);
		
	}
	private void stopLoadingSpin() {
		if (loading != null)
			loading.setVisibility(View.GONE);
		// Cleared here, in onPostExecute, before the handlers run; switchTabs checks this flag
		// when deciding whether to send the picture request.
		isLoading = false;
	}
	
	private class GetTagsStream extends AsyncTask<Integer, Void, String> {
		/**
		 * Recorded in doInBackground so onPostExecute knows which handler gets the response.
		 */
		private int type;
		
		@Override
		protected String doInBackground(Integer... params) {
			// Marks the picture adapter busy so footer taps are ignored until handlePicsData
			// clears the flag.
			if (listAdapter != null)
				listAdapter.setIsLoading(true);
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(3);
			nameValuePairs.add(new BasicNameValuePair("action", "getTagsStream"));
			nameValuePairs.add(new BasicNameValuePair("Type", String.valueOf(params[0])));
			type = params[0];
			if (type == PICS_LIST_TYPE) {
				// Only picture requests are paged; the tags request sends no cursor or limit.
				nameValuePairs.add(new BasicNameValuePair("MinID", String.valueOf(minID)));
				nameValuePairs.add(new BasicNameValuePair("Limit", String.valueOf(FEEDS_LIMIT)));
			}
			return HttpUtils.requestData(HttpUtils.BasicURl, HttpUtils.addCommentParmeter(nameValuePairs));
			
		}
		@Override	
		protected void onPostExecute(String data) {
			// Runs first so isLoading is already false when switchTabs below decides whether to
			// send the picture request.
			stopLoadingSpin();
			if (type == TAGS_LIST_TYPE)
				handleTagsData(data);
			else if (type == PICS_LIST_TYPE)
				handlePicsData(data);
			// A switch to the pictures tab while the tags loaded sent no request, so it is sent now.
			if (type == TAGS_LIST_TYPE && dspace.getCurrentScreen() == PICS_LIST_TYPE)
				switchTabs(PICS_LIST_TYPE);
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Reports resume and pause to MobclickAgent in step with the activity lifecycle.
		MobclickAgent.onResume(this);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

}

/*
 * Shows the pictures the user liked as a paged grid. onCreate shows a dialog and starts an
 * AsyncRequestAndLoadGrid, which asks the server for up to 96 liked pictures, sending the smallest
 * picture ID seen so far. The task appends rows to picRows and adds an empty placeholder row when
 * a full page came back. On the first page with results it creates the adapter and sets a
 * load-more callback that starts another task, so the rows and the ID cursor are shared across
 * pages.
 */
package com.quasano.pictwitter.profile;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.GridView;

import com.quasano.pictwitter.R;
import com.quasano.pictwitter.beans.PicStreamRow;
import com.quasano.pictwitter.util.ErrorHandling;
import com.quasano.pictwitter.util.HttpUtils;
import com.quasano.pictwitter.world.GridViewUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LikedPicsView extends Activity 
{
	private List<PicStreamRow> picRows;
	/**
	 * Sent as MinPicID; it starts at Integer.MAX_VALUE, so the first request sends 2147483647, and
	 * each page lowers it to the smallest ID received.
	 */
	private int minLikedPicID = Integer.MAX_VALUE;
	private ProgressDialog loading;
	private GridView gridview;
	
	private GridViewUtils.ImageAdapter gridAdapter;
	/**
	 * 24 * 4 = 96 pictures per request; a response with 96 or more counts as a sign that more
	 * exist.
	 */
	private static final int LIKED_FEEDS_LIMIT = 24 * 4;
	
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.liked_pics_view);
		
		gridview = (GridView) findViewById(R.id.liked_pics_grid);
		picRows = new ArrayList<PicStreamRow>();
		loading = ProgressDialog.show(this, "", this.getString(R.string.loading_2), true);
		loading.setCancelable(true);
		new AsyncRequestAndLoadGrid().execute();
	}
	
	/**
	 * Set once, right after the adapter is created; each load-more starts a new task instance.
	 */
	private void addLoadMoreCallback()
	{
		gridAdapter.loadMoreCallback = new GridViewUtils.LoadMoreCallback()
		{
			public void callbackCall()
			{
				new AsyncRequestAndLoadGrid().execute();
			}
		};
	}
	
	// Image Async called by Image Adapters
    private class AsyncRequestAndLoadGrid extends AsyncTask<String, Void, String>
	{
		/**
		 * Runs off the UI thread; the tags argument is unused, and Like=1 limits the feed to liked
		 * pictures.
		 */
		protected String doInBackground(String... tags)
		{	
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
			nameValuePairs.add(new BasicNameValuePair("action", "getfeedsNew"));
			nameValuePairs.add(new BasicNameValuePair("Limit", String.valueOf(LIKED_FEEDS_LIMIT)));
			nameValuePairs.add(new BasicNameValuePair("MinPicID", String.valueOf(minLikedPicID)));
			nameValuePairs.add(new BasicNameValuePair("Like", String.valueOf(1)));// get like pics
			
			return HttpUtils.requestData(HttpUtils.BasicURl, HttpUtils.addCommentParmeter(nameValuePairs));
		}

		protected void onPostExecute(String data)
		{
			// Called on every page, including pages after the first dialog was dismissed.
			loading.dismiss();
			if(gridAdapter != null)
			{
				gridAdapter.stopLoadingMoreSpin();
			}
			
			JSONArray picsJson = ErrorHandling.handleJArrayResponse(data, LikedPicsView.this);			

			if (picsJson==null)
			{
				HttpUtils.toastMsg(LikedPicsView.this.getString(R.string.connection_fail), LikedPicsView.this);
			}
			else
			{
				try
				{
					// An empty first response shows the "no liked feeds" toast; an empty later
					// page falls through, drops the placeholder and sets isThereMore to false.
					if (picsJson.length() == 0 && picRows.size() == 0)
					{
						HttpUtils.toastMsg(LikedPicsView.this.getString(R.string.no_liked_feeds), LikedPicsView.this);
					}
					else
					{
						// The last row is the empty PicStreamRow added by the previous full page,
						// so it must go before the new rows are appended.
						if (gridAdapter != null && gridAdapter.isThereMore)
						{
							// remove misleading load more data
							picRows.remove(picRows.size()-1);
						}
						
						for (int i=0; i<picsJson.length(); i++)
						{
							JSONObject picJSON = picsJson.getJSONObject(i);
							PicStreamRow r = new PicStreamRow(picJSON);
							picRows.add(r);
							
							if (minLikedPicID > r.getPicID())
							{
								minLikedPicID = r.getPicID();
							}
						}						
						
						boolean isThereMore = false;
						// For example, 96 results append a placeholder and set isThereMore, but 95
						// results end paging.
						if(picsJson.length() >= LIKED_FEEDS_LIMIT)
						{
							PicStreamRow r = new PicStreamRow();
							picRows.add(r);
							isThereMore = true;
						}
						
						if(gridAdapter == null)
						{
							gridAdapter = new GridViewUtils.ImageAdapter(LikedPicsView.this, picRows);
							addLoadMoreCallback();
							gridAdapter.isThereMore = isThereMore;
							gridview.setAdapter(gridAdapter);
						}
						else
						{
							gridAdapter.isThereMore = isThereMore;
							// refresh the gridview
							gridAdapter.notifyDataSetChanged();
						}					
					}

				}
				catch (JSONException e1)
				{
					// Rows parsed before the failing item stay in picRows, and minLikedPicID keeps
					// their smallest ID.
					e1.printStackTrace();
					HttpUtils.toastMsg(LikedPicsView.this.getString(R.string.connection_fail), LikedPicsView.this);
				}
			}
		}
	}	
}

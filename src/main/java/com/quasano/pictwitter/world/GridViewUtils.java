/*
 * Opens the comments screen for a picture, and provides a grid adapter of picture thumbnails with
 * an optional trailing "load more" cell. enterCommentsPage turns a PicStreamRow, or a bare id,
 * into Intent extras, sets CommentsPage.reloadNeeded and starts the page. ImageAdapter draws from
 * the list its owner passes in. When isThereMore is set, the last position becomes a cell that
 * shows a spinner and calls LoadMoreCallback. Tapping a thumbnail routes back through
 * enterCommentsPage.
 */
package com.quasano.pictwitter.world;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.quasano.pictwitter.R;
import com.quasano.pictwitter.beans.PicStreamRow;
import com.quasano.pictwitter.comments.CommentsPage;
import com.quasano.pictwitter.util.DrawableManager;

import java.util.List;

public class GridViewUtils {
    
	public final static int LIMIT = 96;

	/**
	 * Opens the comments page for a picture.
	 * 
	 * @param con
	 *            = Activity that call this method
	 * @param purpose
	 *            = purpose passed to CommentsPage
	 * @param pr
	 *            = PicStreamRow, the data
	 * @param isTinyFeed
	 *            = only pass the picture ID
	 */
	public static void enterCommentsPage(Context con, int purpose, PicStreamRow pr, boolean isTinyFeed) {
        
		// FLAG_ACTIVITY_REORDER_TO_FRONT brings an existing CommentsPage forward instead of
		// stacking a new one, which is why reloadNeeded is set below.
		Intent intent = new Intent().setClass(con, CommentsPage.class);

		/**
		 * Passing information of the picture to the comments activity
		 */
		intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		// A tiny feed sends only the id and forces purpose to 0, ignoring the purpose argument.
		if (isTinyFeed){
			intent.putExtra("PicID", pr.getPicID());
			intent.putExtra("purpose", 0);
		}else{
			intent.putExtra("PicID", pr.getPicID());
			intent.putExtra("purpose", purpose);
			intent.putExtra("commentscnt", pr.getCommentsCnt());
			intent.putExtra("likescnt", pr.getLikesCnt());
			intent.putExtra("title", pr.getDescription());
			intent.putExtra("place", pr.getLocation());
			intent.putExtra("date", pr.getCreatedDtime());
			intent.putExtra("picUrl", pr.getFeedURL());
			intent.putExtra("canComment", true);
			intent.putExtra("canShare", true);
			intent.putExtra("userUrl", pr.getHeadUrl());
			intent.putExtra("username", pr.getUserName());
			intent.putExtra("type", pr.getType());
			// Forwarded rows also carry the original picture's fields under keys prefixed with
			// "r".
			if (pr.getType() == PicStreamRow.PicType.Fwd) {
				intent.putExtra("rdate", pr.getOriPic().getCreatedDtime());
				intent.putExtra("rdes", pr.getOriPic().getDescription());
				intent.putExtra("rheadurl", pr.getOriPic().getHeadUrl());
				intent.putExtra("rloc", pr.getOriPic().getLocation());
				intent.putExtra("rpicid", pr.getOriPic().getPicID());
				intent.putExtra("ruserid", pr.getOriPic().getUserID());
				intent.putExtra("rusername", pr.getOriPic().getUserName());
			}
		}

		// Set before startActivity, so the page sees the flag whether it is created or reordered
		// to the front.
		CommentsPage.reloadNeeded = true;
		con.startActivity(intent);
	}
    
	/**        
	 * used when we just want the picture ID only.
	 */    
	public static void enterCommentsPage(Context con, int purpose, int picid) {
    	
		Intent intent = new Intent().setClass(con, CommentsPage.class);
    	
		/**     
		 * Passing information of the picture to the comments activity
		 * */
		intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
    	
    	// The picture-id overload passes the caller's purpose, unlike the tiny-feed branch, which
    	// forces 0.
    	intent.putExtra("PicID", picid);
    	intent.putExtra("purpose", purpose);
    	CommentsPage.reloadNeeded = true;
    	con.startActivity(intent);
    }

	/**
	 * Nested class ImageAdapter
	 */

	public static class ImageAdapter extends BaseAdapter {
		Context mContext;
		
		/**
		 * Both view types must stay within 0 to ROW_TYPE_CNT-1. This lets the grid recycle
		 * load-more views and picture views separately.
		 */
		private static final int LOAD_MORE = 1;
		private static final int PIC_ROW = 0;
		private static final int ROW_TYPE_CNT = 2;
		
		/**
		 * Stored data for my adapter to access purpose
		 */
		private List<PicStreamRow> picDataRows;
		private LayoutInflater mInflater;
		/**
		 * Set by the owner. When it is null, tapping the load-more cell does nothing.
		 */
		public LoadMoreCallback loadMoreCallback = null;
		/**
		 * When true, the last entry of picDataRows is drawn as the load-more cell instead of a
		 * picture, but getCount still counts it.
		 */
		public boolean isThereMore = false;
		/**
		 * Looked up from the first clicked load-more view and reused for every later show or hide.
		 */
		private ImageView loadingMoreSpin;
		/**
		 * Cell sizes are chosen from this width.
		 */
		private int displayW;

		/**
		 * Constructor of Imageadapter, need access to Context and take
		 * PicStreamRows as database
		 */
		public ImageAdapter(Context c, List<PicStreamRow> dataRows) {
			mContext = c;
			// use it to inflate loading more view
			mInflater = ((Activity) mContext).getLayoutInflater();
            // Keeps the owner's list reference, so rows the owner adds appear once the grid is
            // refreshed.
            picDataRows = dataRows;
			displayW = DrawableManager.getSystemDisplayWidth(mContext);			
		}

		/**
		 * Inherit methods
		 */
        
		public int getCount() {
			return picDataRows.size();
		}

		/**
		 * Returns null, so callers cannot look rows up through the adapter.
		 */
		public Object getItem(int position) {
			return null;
		}

		/**
		 * Every position reports id 0.
		 */
		public long getItemId(int position) {
			return 0;
		}
		public int getViewTypeCount()
		{
			return ROW_TYPE_CNT;
		}
		
		public int getItemViewType(int position)
		{
			// With 10 rows and isThereMore set, position 9 is LOAD_MORE and positions 0 to 8 are
			// PIC_ROW.
			if(isThereMore && position == (getCount() - 1)) 
				return LOAD_MORE;
			else 
				return PIC_ROW;
		}
		
		final void startLoadingMoreSpin(View v)
		{
			// Only the first call finds the view and starts its frame animation. Later calls just
			// make it visible again.
			if(loadingMoreSpin == null)
			{
				loadingMoreSpin = (ImageView) v.findViewById(R.id.loading_more_spin);
				loadingMoreSpin.setBackgroundResource(R.drawable.loading_spin);
				AnimationDrawable frameAnimation = (AnimationDrawable) loadingMoreSpin.getBackground();
				frameAnimation.start();
			}
			loadingMoreSpin.setVisibility(View.VISIBLE);
		}
		public void stopLoadingMoreSpin()
		{
			// Hides the spinner but leaves its animation running. It does nothing if the load-more
			// cell was never clicked.
			if(loadingMoreSpin != null)
			loadingMoreSpin.setVisibility(View.INVISIBLE);
						
		}
        
		/**
		 * The last cell is the "load more" row when more data is available,
		 * all other cells show a picture thumbnail.
		 */
		public View getView(final int position, View convertView, ViewGroup parent) {
			View view = null;
			if(isThereMore && position == (getCount() - 1) )
			{
				// The click listener and size are set only on a fresh inflate; a recycled
				// load-more view already has both.
				if(convertView == null)
				{
					convertView = mInflater.inflate(R.layout.load_more_grid_row, null);
					convertView.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							if (loadMoreCallback != null) {
								startLoadingMoreSpin(v);
								loadMoreCallback.callbackCall();
							}
						}
					});
					// set the size by display width
					if (displayW >= 550) {
						convertView.setLayoutParams(new AbsListView.LayoutParams(125, 125));
					} else if (displayW >= 450) {
						convertView.setLayoutParams(new AbsListView.LayoutParams(117, 117));
					} else if (displayW >= 300) {
						convertView.setLayoutParams(new AbsListView.LayoutParams(77, 77));
					} else if (displayW >= 220) {
						convertView.setLayoutParams(new AbsListView.LayoutParams(57, 57));
					}
				}
				view = convertView;
			}
			else
			{
            // Picture cells read their row by position, so the list must hold at least position+1
            // entries.
            final PicStreamRow row = picDataRows.get(position);
        	ImageView imageView;
			if (convertView == null) {
				imageView = new ImageView(mContext);

				if (displayW >= 550) {
					imageView.setLayoutParams(new AbsListView.LayoutParams(125, 125));
				} else if (displayW >= 450) {
					imageView.setLayoutParams(new AbsListView.LayoutParams(117, 117));
				} else if (displayW >= 300) {
					imageView.setLayoutParams(new AbsListView.LayoutParams(77, 77));
				} else if (displayW >= 220) {
					imageView.setLayoutParams(new AbsListView.LayoutParams(57, 57));
				}
				
				imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
				imageView.setPadding(2, 2, 2, 2);
			} else {
				// A recycled view here is always an ImageView, because getItemViewType keeps
				// picture and load-more views apart.
				imageView = (ImageView) convertView;
			}
			
			// set the bitmap
			view = imageView;
			// The thumbnail loads asynchronously into the view that is returned below.
			DrawableManager.fetchDrawableOnThread(row.getTinyURL(),imageView);
			Log.i("world view", "tiny url :" + row.getTinyURL());
            
			// The listener is replaced on every bind, so a recycled view opens the row it
			// currently shows.
			imageView.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// open the corresponding image
					enterCommentsPage(mContext,0, row, false);
				}
			});
			}

			return view;
		}        
    }    
    
    /**     
     * Callback invoked when the "load more" cell is clicked.
     */       
    public interface LoadMoreCallback {        
    	/**
    	 * Called on the UI click, after the load-more spinner has been made visible.
    	 */
    	public void callbackCall();    
	} 
}

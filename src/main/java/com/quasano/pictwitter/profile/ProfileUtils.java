/*
 * Loads a user's pictures, or the pictures they liked, one page at a time over HTTP and groups
 * them into one row per local calendar day for a list adapter; it also formats and stores profile
 * background details. A request method stores the shared item list, adapter and callback in
 * fields. An AsyncTask then fetches a page, processPicsData merges it into the list, and the
 * adapter is refreshed. The adapter treats position 0 as a header and the last position as a
 * load-more placeholder, and clicking that placeholder reuses the same fields and the smallest
 * picture ID seen so far to fetch the next page. isLoading and isThereMore are shared between the
 * tasks and the adapter's load-more row.
 */
package com.quasano.pictwitter.profile;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quasano.pictwitter.R;
import com.quasano.pictwitter.beans.PicStreamRow;
import com.quasano.pictwitter.comments.ActionItem;
import com.quasano.pictwitter.comments.QuickAction;
import com.quasano.pictwitter.picprocessing.ImageCropView;
import com.quasano.pictwitter.util.DrawableManager;
import com.quasano.pictwitter.util.ErrorHandling;
import com.quasano.pictwitter.util.HttpUtils;
import com.quasano.pictwitter.util.Share2Renren;
import com.quasano.pictwitter.util.ShareUtils;
import com.quasano.pictwitter.util.TimeHelper;
import com.quasano.pictwitter.world.GridViewUtils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProfileUtils
{

	/**
	 * Tiles per horizontal line in a day row; nine pictures give lines of 4, 4 and 1.
	 */
	private static final int PICS_PER_LINE = 4;
	
	private Context context;
	private boolean isSelf = false;
	/**
	 * Page size sent as Limit; the constructor replaces this default with
	 * HttpUtils.getTinyFeedsLimit().
	 */
	private int feedsLimit = 96;
	/**
	 * Smallest picture ID merged so far, sent as MinPicID for the next page; Integer.MAX_VALUE
	 * means no page has been merged yet.
	 */
	private int minPicId = Integer.MAX_VALUE;
	/**
	 * Set by processPicsData from the size of the last page; decides whether the load-more row
	 * reacts to clicks.
	 */
	private boolean isThereMore = false;
	private boolean isLoading = false;
	/**
	 * Run at the start of onPostExecute in both picture tasks, whether or not the request worked.
	 */
	private Share2Renren.PostDo postRequestPicsDo = null;
		
	/**
	 * Spinner of the load-more row last started, kept so it can be hidden when a page arrives.
	 */
	private ImageView loadingMoreSpin;
	private int userID;
	/**
	 * The same list the adapter shows, so changes made here appear after notifyDataSetChanged.
	 */
	private List<ProfilePicRow> itemList;
	
	private ProfilePicsAdapter streamAdapter;
	/**
	 * Square tile size in pixels, fixed at construction from the display width.
	 */
	private int gridPicWidth;
	private ShareUtils share_util;
	
	
	
	public ProfileUtils(Context con)
	{
		context = con;
		// getGridPicWidth reads context, so context must be assigned first.
		gridPicWidth = getGridPicWidth();
		feedsLimit = HttpUtils.getTinyFeedsLimit();
		share_util = new ShareUtils(con);
	}
	
	/**
	 * The fields set here are kept for later load-more clicks, which start new tasks without
	 * arguments.
	 */
	public void requestUserProfilePics(List<ProfilePicRow> iList, ProfilePicsAdapter sAdapter,
			int uID, boolean self, Share2Renren.PostDo pd)
	{	
		itemList = iList;
		streamAdapter = sAdapter;
		userID = uID;
		isSelf = self;
		postRequestPicsDo = pd;
		
		new AsyncRequestProfilePics().execute();
	}
	
	/**
	 * Leaves userID and isSelf unchanged; the liked request sends no target user.
	 */
	public void requestUserLikedPics(List<ProfilePicRow> iList, ProfilePicsAdapter sAdapter, Share2Renren.PostDo pd)
	{	
		itemList = iList;
		streamAdapter = sAdapter;
		postRequestPicsDo = pd;
		
		new AsyncRequestLikedPics().execute();
	}
	
	
	/**
	 * Runs from onPostExecute because it changes the adapter's list. A JSON or parse failure is
	 * thrown part-way through, when the trailing placeholder may already be removed and some rows
	 * already added.
	 */
	public void processPicsData(JSONArray picFeedsJSON) throws Exception
	{	
		
		ProfilePicRow lastRow = null;
		String lastDate = null;
		// With more than two items the list holds the header, at least one day row and the
		// trailing placeholder. The placeholder is dropped so the new page continues after the
		// last day row, and that row's date is kept so pictures from the same day join it instead
		// of opening a duplicate day.
		if(itemList != null && itemList.size() > 2)
		{
			itemList.remove( itemList.size() - 1 );
			lastRow = itemList.get( itemList.size() - 1 );
			lastDate = lastRow.getDate();
		}
		
		String preDate = null;
		ProfilePicRow profileRow = null;
		for( int i=0; i<picFeedsJSON.length(); i++ )
		{	
			JSONObject jsonOb = picFeedsJSON.getJSONObject(i);
			PicStreamRow pr = new PicStreamRow(jsonOb);
			
			String localTime = TimeHelper.toLoacalTime(pr.getCreatedDtime());
			String date = TimeHelper.getDate(localTime);
			
			// Pictures are taken in feed order. A date equal to the previous picture's extends the
			// current row, and a new date opens a row. For example, dates A, A, B make rows of 2
			// and 1, and if A was also the last loaded day, both A pictures join that existing
			// row.
			if(lastDate != null && date.equals( lastDate ))
			{
				lastRow.addPic(pr);
			}
			else if( !date.equals( preDate ) )
			{
				profileRow = new ProfilePicRow(date);
				itemList.add(profileRow);
				profileRow.addPic(pr);
			}
			else
			{
				profileRow.addPic(pr);
			}
			preDate = date;

			// Keeps the cursor for the next page at the lowest ID seen.
			if( minPicId > pr.getPicID() )
			{
				minPicId = pr.getPicID();
			}
		}

		// An empty row becomes the new trailing placeholder, which the adapter draws as the
		// load-more row.
		itemList.add(new ProfilePicRow());
		
		// A full page, such as 96 of 96, may have more behind it; a shorter page ends the stream.
		if( picFeedsJSON.length() >= feedsLimit )
		{
			isThereMore  = true;
		}else{
			isThereMore  = false;
		}
	}
	
	
	/**
	 * Called after a delete, where row is the adapter position and index is the picture within
	 * that day. The day row stays in the list even when its last picture is removed.
	 */
	private void postDeleteHandling(int row, int index)
	{
		List<PicStreamRow> picRows = itemList.get( row ).getPics();
		picRows.remove( index );
		streamAdapter.notifyDataSetChanged();
	}
	
	/**
	 * Steps the tile size down with the screen width: 480 px gives 117, 320 gives 77 and 240 gives
	 * 57. Widths under 220 keep the default of 100.
	 */
	private int getGridPicWidth()
	{
		int ret = 100;
		int displayW = DrawableManager.getSystemDisplayWidth( context );

		if( displayW >= 550 )
		{
			ret = 125;
		}
		else if( displayW >= 450 )
		{
			ret = 117;
		}
		else if( displayW >= 300 )
		{
			ret = 77;
		}
		else if( displayW >= 220 )
		{
			ret = 57;
		}
		return ret;

	}

	/**
	 * The frame animation is started on first use of a row. Later calls on it just show the view
	 * again.
	 */
	private void startLoadingMoreSpin(View v)
	{
		ImageView spin = (ImageView) v.findViewById(R.id.loading_more_spin);
		if (loadingMoreSpin != spin)
		{
			loadingMoreSpin = spin;
			loadingMoreSpin.setBackgroundResource(R.drawable.loading_spin);
			AnimationDrawable frameAnimation = (AnimationDrawable) loadingMoreSpin.getBackground();
			frameAnimation.start();
		}
		loadingMoreSpin.setVisibility(View.VISIBLE);

	}

	/**
	 * Does nothing before any spinner has been started.
	 */
	private void stopLoadingMoreSpin()
	{
		if (loadingMoreSpin != null)
		{
			loadingMoreSpin.setVisibility(View.INVISIBLE);
		}
	}
	
	
	/**
	 * Fetches one page of a given user's pictures; the load-more row of the profile stream starts
	 * it again for each further page.
	 */
	private class AsyncRequestProfilePics extends AsyncTask<Void, Void, String>
    {
		@Override
		protected String doInBackground(Void... Voids)
		{			
			// Set on the background thread, and by the load-more click before it starts this task,
			// and cleared in onPostExecute. The load-more click reads it to avoid starting a second
			// request.
			isLoading = true;
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(3);
			nameValuePairs.add(new BasicNameValuePair("action", "getTinyFeeds"));
			nameValuePairs.add(new BasicNameValuePair("TargetUserID", String.valueOf(userID)));
			nameValuePairs.add(new BasicNameValuePair("Limit", String.valueOf(feedsLimit)));
			// The first request sends no MinPicID; later ones send the smallest ID already merged.
			if (minPicId < Integer.MAX_VALUE)
			{
				nameValuePairs.add(new BasicNameValuePair("MinPicID", String.valueOf(minPicId)));
			}
			return HttpUtils.requestData(HttpUtils.BasicURl, HttpUtils.addCommentParmeter(nameValuePairs));
		}

		@Override
		protected void onPostExecute(String data)
		{
			// Called before the response is checked, so the caller's follow-up also runs on
			// failure.
			if (postRequestPicsDo != null)
			{
				postRequestPicsDo.postdoit();
			}
			// Cleared before parsing, so a load-more click is accepted again even if this page
			// failed.
			isLoading = false;
			stopLoadingMoreSpin();

			try
			{
				// A null result means the response was not a usable array. A parse error inside
				// processPicsData goes to the catch and shows a different message.
				JSONArray profileDataJSON = ErrorHandling.handleJArrayResponse(data, context);
				if (profileDataJSON == null)
				{
					HttpUtils.toastMsg(context.getString(R.string.connection_fail), context);
				}
				else
				{
					processPicsData(profileDataJSON);
					streamAdapter.notifyDataSetChanged();
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
				HttpUtils.toastMsg(context.getString(R.string.profile_load_fail), context);
			}
		}
	}
	
	
	/**
	 * Fetches one page of liked pictures with Like set to 1 and no TargetUserID.
	 */
	private class AsyncRequestLikedPics extends AsyncTask<Void, Void, String>
    {
		@Override
		protected String doInBackground(Void... Voids)
		{			
			isLoading = true;
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(3);
			nameValuePairs.add(new BasicNameValuePair("action", "getTinyFeeds"));
			nameValuePairs.add(new BasicNameValuePair("Limit", String.valueOf(feedsLimit)));
			// Sent even on the first request, when it is still Integer.MAX_VALUE.
			nameValuePairs.add(new BasicNameValuePair("MinPicID", String.valueOf(minPicId)));
			nameValuePairs.add(new BasicNameValuePair("Like", String.valueOf(1)));
			return HttpUtils.requestData(HttpUtils.BasicURl, HttpUtils.addCommentParmeter(nameValuePairs));
		}

		@Override
		protected void onPostExecute(String data)
		{
			// Same order as the profile task: callback, then the flag and spinner, then parsing.
			if (postRequestPicsDo != null)
			{
				postRequestPicsDo.postdoit();
			}
			isLoading = false;
			stopLoadingMoreSpin();

			try
			{
				JSONArray profileDataJSON = ErrorHandling.handleJArrayResponse(data, context);
				if (profileDataJSON == null)
				{
					HttpUtils.toastMsg(context.getString(R.string.connection_fail), context);
				}
				else
				{
					processPicsData( profileDataJSON );
					streamAdapter.notifyDataSetChanged();
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
				HttpUtils.toastMsg(context.getString( R.string.profile_load_fail ), context);
			}
		}
	}
	
	
	/**
	 * Lets the owner fill in the profile header row once its layout has been inflated.
	 */
	public interface ProfileAdapterCallback
	{
		public void callbackCall(View v);    
	}
	
	/**
	 * Chooses the row kind by position: header at 0, load-more at the last position, and day grids
	 * between. It shares itemList, isThereMore, isLoading and isSelf with the outer class.
	 */
	public class ProfilePicsAdapter extends ArrayAdapter<ProfilePicRow>
	{
		
		private static final int PIC_ROW = 0;
		private static final int LOAD_MORE_ROW = 1;
		private static final int PROFILE_ROW = 2;
		private static final int ROW_TYPE_CNT = 3;
		
		/**
		 * Set at construction; decides the header view and which task the load-more row starts.
		 */
		public static final int PROFILE_PICS_STREAM = 0;
		public static final int PROFILE_LIKED_STREAM = 1;

		private LayoutInflater mInflater;
		private int streamType;
		/**
		 * Invoked only when the header layout is freshly inflated, not when a recycled header is
		 * reused.
		 */
		public ProfileAdapterCallback loadProfileInfoCallback = null;
		
		public ProfilePicsAdapter(Activity act, List<ProfilePicRow> itemListRows, int stype)
		{
			super(act, 0, itemListRows);
			mInflater = act.getLayoutInflater();
			streamType = stype;
		}
		
		@Override
		public int getViewTypeCount()
		{
			return ROW_TYPE_CNT;
		}
		
		@Override
		public int getItemViewType(int position)
		{
			// Must agree with the position checks in getView so recycled views match their kind.
			// With 5 items, 0 is the header, 4 is load-more, and 1 to 3 are picture rows.
			return position == 0 ? PROFILE_ROW : position == getCount() - 1 ? LOAD_MORE_ROW : PIC_ROW;
		}
		
		@Override
		public View getView( final int position, View convertView, ViewGroup parent )
		{
			 try{
				ViewHolder holder;

				if( position == 0 )
				{	// user info row
					if( convertView == null )
					{
						// The liked stream has no profile header, so an empty layout fills
						// position 0.
						if( streamType == PROFILE_LIKED_STREAM )
						{
							convertView = new LinearLayout( context );
						}else{
							convertView = mInflater.inflate( R.layout.profile_user_info_row, null );
	
							if( loadProfileInfoCallback != null )
							{
								loadProfileInfoCallback.callbackCall(convertView);
							}
						}
					}
				}
				else if( position == getCount() - 1 )
				{	// loading more row
					
					if( convertView == null )
					{
						convertView = mInflater.inflate( R.layout.load_more_row, null );
					}
					
					// With no more pages, the text says nothing was uploaded when only the header
					// and this row exist, and is hidden otherwise. The click listener is removed
					// in both cases.
					if( !isThereMore )
					{
						if( getCount() <= 2 )
						{
							((TextView) convertView.findViewById( R.id.load_more_text )).setText( context.getString(R.string.profile_no_pic_uploaded) );
						}
						else
						{
							((TextView) convertView.findViewById( R.id.load_more_text )).setVisibility( View.INVISIBLE );
						}
						convertView.setOnClickListener( null );
					}
					else
					{
						convertView.setOnClickListener(new View.OnClickListener() 
						{
							@Override
							public void onClick(View v)
							{
								// isLoading is tested and set here on the UI thread, so repeated
								// taps start only one request.
								if( !isLoading )
								{
									isLoading = true;
									startLoadingMoreSpin(v);
									if( streamType == PROFILE_PICS_STREAM )
									{
										new AsyncRequestProfilePics().execute();
									}
									if( streamType == PROFILE_LIKED_STREAM )
									{
										new AsyncRequestLikedPics().execute();
									}
								}
							}
						});
					}
				}
				else
				{	// pic day grid row
					
					// A new picture row caches its three child views in a ViewHolder tag, and a
					// recycled row reuses them.
					if (convertView == null)
			    	{			    		
			    		holder = new ViewHolder();
	
			        	convertView = mInflater.inflate(R.layout.profile_pic_row, null);
	
			        	holder.dateView = (TextView) convertView.findViewById(R.id.profile_pic_row_date);
			        	holder.weekdayView = (TextView) convertView.findViewById(R.id.profile_pic_row_weekday);
			        	holder.gridView = (LinearLayout) convertView.findViewById(R.id.profile_pic_row_grid);
			        	
			        	convertView.setTag(holder);
			        	
			    	}
			    	else
			        {
			        	holder = (ViewHolder)convertView.getTag();
			        }
	
			    	final ProfilePicRow profileRow = getItem(position);
	
					String dispDate = TimeHelper.getProfileDisplayDate( profileRow.getDate(), context );
	
					holder.dateView.setText(dispDate);
					
					String dispWd = TimeHelper.getDisplayWeekday( profileRow.getDate(), context );
					holder.weekdayView.setText(dispWd);
	
	
					// The grid is rebuilt on every bind because a recycled view may still hold
					// another day's tiles.
					holder.gridView.removeAllViews();
					
					List<PicStreamRow> picRows = profileRow.getPics();
					
					LinearLayout line = null;
					for( int i = 0; i < profileRow.getCount(); i++ )
					{
						// Opens a new horizontal line every PICS_PER_LINE tiles; line is always
						// created at i == 0 before it is used.
						if( i % PICS_PER_LINE == 0 )
						{
							line = new LinearLayout( context);
				            line.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
							line.setOrientation( LinearLayout.HORIZONTAL );
							holder.gridView.addView( line );
						}
							
						RelativeLayout rl = (RelativeLayout)mInflater.inflate(R.layout.profile_tiny_block, null);
						
						ImageView tinyView;
						
						tinyView = (ImageView)rl.findViewById( R.id.tiny_pic );
						
						// Each tile is gridPicWidth square, so four fit on a line at the matching
						// screen width.
						RelativeLayout.LayoutParams tinyLayout = new RelativeLayout.LayoutParams(gridPicWidth,gridPicWidth);
						tinyView.setLayoutParams( tinyLayout );

						final PicStreamRow pr = picRows.get( i );

						// visibility 2 marks a private picture
						if( pr.getVisibility() == 2 )
						{
							ImageView lock = (ImageView)rl.findViewById( R.id.lock );
							lock.setVisibility( View.VISIBLE );
						}
	
						line.addView( rl );
							
						// Loads the thumbnail off the UI thread into this tile.
						DrawableManager.fetchDrawableOnThread(pr.getTinyURL(), tinyView);
						
						tinyView.setOnClickListener(new View.OnClickListener()
						{
							@Override
							public void onClick(View v)
							{
								// Tapping a tile opens the comments page for that picture.
								GridViewUtils.enterCommentsPage(context, 0, pr, true);
							}
						});
						
						// The long press, which offers delete, is attached only to one's own
						// pictures.
						if( isSelf )
						{
							final int index = i;
							tinyView.setOnLongClickListener(new View.OnLongClickListener()
							{
								@Override
								public boolean onLongClick(View v)
								{
									// position and index are captured so the delete finds the same
									// picture later.
									QuickAction qa = createTinyQuickAction( v, position, index );
									qa.show();
									return true;
								}
							
							});
						}
							
					}
				}
				
				// Any failure while binding is logged, and the row then gets null.
				return convertView;
			}catch(Exception e){e.printStackTrace();};
			return null;
		}
		
		
		/**
		 * Builds the popup for one tile, where row is the adapter position and index is the tile
		 * within that day.
		 */
		private QuickAction createTinyQuickAction(View v, final int row, final int index)
		{
			
			final ProfilePicRow pr = getItem( row );

			final QuickAction qa = new QuickAction( v );
			
			if( isSelf )
			{
				// del quick action	
				ActionItem deleteItem = new ActionItem();
				deleteItem.setTitle( context.getString( R.string.delete ) );
				deleteItem.setIcon( context.getResources().getDrawable( R.drawable.comment_delete_bt ) );
				deleteItem.setOnClickListener( new View.OnClickListener()
				{
					@Override
					public void onClick( View v )
					{	
						qa.dismiss();
						// share_util is shared by all tiles, so the picture and callback are set
						// again on each delete tap before the dialog shows.
						share_util.picRow = pr.getPics().get( index );
						share_util.picDeleteCallback = new ShareUtils.PictureDeleteCallback()
						{
							@Override
							public void callbackCall()
							{
								// Runs after ShareUtils reports the delete and removes the tile
								// from the list.
								postDeleteHandling(row, index);
							}
							
						};
						share_util.showDeleteDialog().show();
					}
				});
	
				qa.addActionItem( deleteItem );
			}
			

			qa.setAnimStyle( QuickAction.ANIM_AUTO );
			return qa;
		}
		
		/**
		 * Child views of a day row, kept in the row's tag.
		 */
		public class ViewHolder
		{
			public TextView dateView;
			public TextView weekdayView;
			public LinearLayout gridView;
		}
		
	}
	
	/**
	 * gender must be a decimal index into genderArray; a non-number or an out-of-range index
	 * throws.
	 */
	private String getGender(String gender)
	{
		String[] genders = context.getResources().getStringArray( R.array.genderArray );
		int i = Integer.parseInt( gender );
		return genders[i];
	}

	/**
	 * Maps a yyyy-MM-dd birth date to an entry of zodiacSigns, where edgeDays[m] is the last day
	 * of month m before the next entry applies. Day 25 of month index 2 is past 20 and picks
	 * signs[3], and day 25 of month 11 wraps to signs[0]. An unparseable date throws.
	 */
	private String dateToZodiac( String bdate ) throws Exception
	{	
		String[] signs = context.getResources().getStringArray( R.array.zodiacSigns );
		int edgeDays[] = { 20, 19, 20, 20, 21, 21, 22, 23, 23, 23, 22, 21 };
		
        DateFormat df = new SimpleDateFormat( "yyyy-MM-dd" );

        Date input = df.parse( bdate );    
        Calendar dob = Calendar.getInstance();
        dob.setTime( input );
        
        int month = dob.get(Calendar.MONTH);
        int day = dob.get(Calendar.DAY_OF_MONTH);

        String s = null;
        if( month >= 0 && day >= 0 )
        {
        	if( day > edgeDays[month] )
        	{
        		month++;
        	}
        	month = (month) % 12;
        	s = signs[month];
        }
        
		return s;
	}
	
	/**
	 * Counts whole years from a yyyy-MM-dd birth date to now, less one if the birthday has not yet
	 * come this year. Someone born on day 15 of the current month 24 years ago and checked on day
	 * 10 gets 24 - 1 = 23. A future date throws IllegalArgumentException.
	 */
	private int dateToAge( String bdate ) throws Exception
	{
        DateFormat df = new SimpleDateFormat( "yyyy-MM-dd" );

        Date input = df.parse( bdate );    
        Calendar now = Calendar.getInstance();
        Calendar dob = Calendar.getInstance();
        dob.setTime( input );
        if (dob.after( now ) )
        {
            throw new IllegalArgumentException( "Can't be born in the future" );
        }
        int year1 = now.get( Calendar.YEAR );
        int year2 = dob.get( Calendar.YEAR );
        int age = year1 - year2;
        
        int month1 = now.get( Calendar.MONTH );
        int month2 = dob.get( Calendar.MONTH );
        if ( month2 > month1 )
        {
            age--;
        }
        else if ( month1 == month2 )
        {
            int day1 = now.get( Calendar.DAY_OF_MONTH );
            int day2 = dob.get( Calendar.DAY_OF_MONTH );
            if ( day2 > day1 )
            {
               age--;
            }
        }
        return age;
	}
	
	public void setupProfilePageBackground( TextView backgroundView, JSONObject profileInfo )
	{
		// A field stays null when absent, and the literal string "null" becomes empty;
		// bgInfoSummary skips both.
		String g = null;
		String bd = null;
		String c = null;
		String ct = null;
		
		try
		{
			if( profileInfo.has( "Gender" ))
			{
				g = profileInfo.getString( "Gender" );
				
				if( g.equals("null") )
				{
					g = "";
				}
			}
			if( profileInfo.has( "BirthDate" ))
			{
				bd = profileInfo.getString( "BirthDate" );
				if( bd.equals("null") )
				{
					bd = "";
				}
			}
			
			if( profileInfo.has( "Career" ))
			{
				c = profileInfo.getString( "Career" );

				if( c.equals("null") )
				{
					c = "";
				}
			}
			if( profileInfo.has( "City" ))
			{
				ct = profileInfo.getString( "City" );
				if( ct.equals("null") )
				{
					ct = "";
				}
			}
		} 
		catch ( JSONException e )
		{
			// After a JSON error, the fields already read are still used.
			e.printStackTrace();
		}
		
		String bg = bgInfoSummary(g, bd, c, ct);

		backgroundView.setText( bg );
    	// The view is hidden when there is nothing to show.
    	if( bg.length() == 0 )
    	{
    		backgroundView.setVisibility( View.GONE );
    	}
    	else
    	{
    		backgroundView.setVisibility( View.VISIBLE );
    	}
	}
	
	/**
	 * Puts gender, age and sign on the first line, and career and city each on a line of their
	 * own, e.g. "<gender>, 23<postfix>, <sign>\ncareer\ncity". pre records whether anything came
	 * before, to decide on a separator. The gender value must suit getGender, which is called
	 * outside the try.
	 */
	public String bgInfoSummary( String gender, String bdate, String career, String city )
	{
		String ret = "";
		boolean pre = false;
		
		if( gender != null && gender.length() > 0 )
		{
			String g = getGender(gender);
			ret += g;
			pre = true;
		}
		try
		{
			if( bdate != null && bdate.length() > 0 )
			{
				// A bad or future birth date is caught below, before the separator, and skips the
				// age and sign.
				int age = dateToAge( bdate );
				String z = dateToZodiac( bdate );
				if( pre )
				{
					ret += ", ";
				}
				else
				{
					pre = true;
				}
				ret += age + context.getString(R.string.age_postfix) + ", " + z;
			} 
		}catch ( Exception e )
		{
			e.printStackTrace();
		};

		if( career != null && career.length() > 0 )
		{
			if( pre )
			{
				ret += "\n";
			}
			else
			{
				pre = true;
			}
			ret += career;
		}
		
		// city comes last, so it does not need to set pre.
		if( city != null && city.length() > 0 )
		{
			if( pre )
			{
				ret += "\n";
			}
			ret += city;
		}

		return ret;
	}
	
	/**
	 * Writes each of the five fields present in jObject to the default preferences under a
	 * background_ key, turning "null" into empty. Absent fields keep their stored values, and
	 * edits made before a JSONException are still committed.
	 */
	public void setupUserBackgroundPrefs( JSONObject jObject )
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences( context );
		SharedPreferences.Editor editor = prefs.edit();
		
		try
		{
			if( jObject.has( "Gender" ))
			{
				String gender = jObject.getString( "Gender" );

				if( gender.equals("null") )
				{
					gender = "";
				}
				editor.putString( "background_gender", gender );
			}
			if( jObject.has( "BirthDate" ))
			{
				String birthdate = jObject.getString( "BirthDate" );

				if( birthdate.equals("null") )
				{
					birthdate = "";
				}
				editor.putString( "background_bdate", birthdate );
			}
			if( jObject.has( "Career" ))
			{
				String career = jObject.getString( "Career" );
				
				if( career.equals("null") )
				{
					career = "";
				}
				editor.putString( "background_career", career );
			}
			if( jObject.has( "City" ))
			{
				String city = jObject.getString( "City" );
				if( city.equals("null") )
				{
					city = "";
				}
				editor.putString( "background_city", city );
			}
			
			if( jObject.has( "UserDescription" ))
			{
				String desc = jObject.getString( "UserDescription" );
				if( desc.equals("null") )
				{
					desc = "";
				}
				
				editor.putString( "background_desc", desc );
			}
		}
		catch ( JSONException e )
		{
			e.printStackTrace();
		}
		editor.commit();
	}
	
	/**
	 * True when the background_set flag is stored or any stored background field is non-empty.
	 */
	public boolean checkIfBackgroundSet()
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences( context );

		boolean backgroundSet = prefs.getBoolean( "background_set", false );
		boolean gSet = false;
		boolean bSet = false;
		boolean cSet = false;
		boolean ctSet = false;
		boolean dSet = false;
		
		String g = prefs.getString( "background_gender", null );
		if( g != null && g.length() > 0 )
			gSet = true;
		String b = prefs.getString( "background_bdate", null );
		if( b != null && b.length() > 0 )
			bSet = true;
		String c = prefs.getString( "background_career", null );
		if( c != null && c.length() > 0 )
			cSet = true;
		String ct = prefs.getString( "background_city", null );
		if( ct != null && ct.length() > 0 )
			ctSet = true;
		String desc = prefs.getString( "background_desc", null );
		if( desc != null && desc.length() > 0 )
			dSet = true;
		
		return backgroundSet || gSet || bSet || cSet || ctSet || dSet ? true:false;
	}
	

    /**
     * Sets the flag that checkIfBackgroundSet reads, even if every field is empty.
     */
    public void remmemberBackgroundSet()
    {
    	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences( context );
		SharedPreferences.Editor editor = prefs.edit();

		editor.putBoolean( "background_set", true );
		editor.commit();
    }
    
    /**
     * Removes the flag and all five fields, so checkIfBackgroundSet returns false afterwards.
     */
    public void cleanBackgroundPrefs()
    {
    	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences( context );
		SharedPreferences.Editor editor = prefs.edit();

		editor.remove( "background_set" );
		editor.remove( "background_gender" );
		editor.remove( "background_bdate" );
		editor.remove( "background_career" );
		editor.remove( "background_city" );
		editor.remove( "background_desc" );
		editor.commit();
    }
    
    
    /**
     * Starts ImageCropView for a result, which comes back to the activity's onActivityResult with
     * flag as the request code.
     */
    public static void startAvatarCropView( Uri toCropUri, Activity context, int flag )
	{
		Intent intent = new Intent().setClass( context , ImageCropView.class);
		intent.putExtra( "ImageUri", toCropUri );
		intent.putExtra( "isDepictPic", 1 );
		context.startActivityForResult( intent, flag );
	}
    
    
    /**
     * Sends a blockUser request. execute needs two strings, the Add value and then the target ID;
     * fewer throws in doInBackground.
     */
    public class AsyncBlockRequest extends AsyncTask<String, Void, String>
	{
    	private Share2Renren.PostDo postToDo = null;
    	
    	public AsyncBlockRequest(Share2Renren.PostDo toDo)
    	{
    		postToDo = toDo;
    	}
    	
		@Override
		protected String doInBackground( String... adds )
    	{		
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>( 3 );
			nameValuePairs.add( new BasicNameValuePair("action", "blockUser" ) );
			nameValuePairs.add( new BasicNameValuePair("Add", adds[0] ) );
			nameValuePairs.add( new BasicNameValuePair("TargetID", adds[1] ) );
			return HttpUtils.requestData( HttpUtils.BasicURl, HttpUtils.addCommentParmeter( nameValuePairs ));
    	}
    	
		@Override
		protected void onPostExecute( String data )
    	{
			// Unlike the picture tasks, the callback here runs only when the response is a usable
			// array.
			JSONArray jA = ErrorHandling.handleJArrayResponse( data, context );

			if( jA == null )
			{
				HttpUtils.toastMsg( context.getString( R.string.connection_fail ), context );				
			}
			else
			{
				if( postToDo != null )
				{
					postToDo.postdoit();
				}
			}
    	}
	}
    
}

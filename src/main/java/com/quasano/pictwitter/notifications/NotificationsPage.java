/*
 * Shows two tabbed lists: picture and shout notifications in one, personal message threads in the
 * other. Both lists read the static lists oldItemList and oldMessageList. onCreate asks
 * NotificationUtils to load rows from SQLite only when both lists are null. Each update method
 * then sorts its list in place and binds or refreshes its adapter. onNewIntent only sets a flag,
 * and onResume reapplies the tab and re-sorts. Choosing a tab cancels that tab's system
 * notification and zeroes the matching static unread counter in NotificationUtils.
 */
package com.quasano.pictwitter.notifications;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mobclick.android.MobclickAgent;
import com.quasano.pictwitter.Logon;
import com.quasano.pictwitter.PicStream;
import com.quasano.pictwitter.R;
import com.quasano.pictwitter.WorldView;
import com.quasano.pictwitter.beans.User;
import com.quasano.pictwitter.comments.ActionItem;
import com.quasano.pictwitter.comments.CommentsPage;
import com.quasano.pictwitter.comments.QuickAction;
import com.quasano.pictwitter.instance.InstancePage;
import com.quasano.pictwitter.util.DBHelper;
import com.quasano.pictwitter.util.DrawableManager;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class NotificationsPage extends Activity {

	/**
	 * Opened only when deleting a message thread, in postMsgDeleteHandling.
	 */
	DBHelper dbhelp=null;
	private ListView listView;
	private ListView listView2;
	private NotificationListAdapter streamAdapter;
	private MessageListAdapter messageAdapter;
	/**
	 * Static, so the rows outlive this activity and are shared with other classes. A non-null
	 * value here means no reload from SQLite is needed in onCreate.
	 */
	public static List<PicNotifyRow> oldItemList=null;
	public static List<MessageRow> oldMessageList=null;
	/**
	 * Set by onNewIntent and cleared after onResume has re-read the extras. Intent handling
	 * therefore happens once, on the next resume.
	 */
	private boolean intentChanged;
	
	
	/**
	 * Taken from the "targetTab" extra by getExtras, or 0 when that extra is absent.
	 */
	private int targetTab=0;
	public static final int TAB_PIC_MSG=0;
	public static final int TAB_PERSONAL_MSG=1;
	ImageView picMsgTab;
	ImageView personalMsgTab;
	TextView newPicMsgMark;
	TextView newPersonalMsgMark;
	/**
	 * setupTabs starts this at 0, and switchTab only restyles when the tab changes. The first
	 * switchTab(0) therefore leaves the layout's own initial tab images and list visibility in
	 * place.
	 */
	private int currentTab;
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.notifications_page);

		// The page is filled only for a known user. Otherwise WorldView is started; this activity
		// is not finished here.
		if(User.getInstance(null, null)!=null ||Logon.checkUserlogoned(this)){			
			listView = (ListView) findViewById(R.id.noti_listview);
			listView2 = (ListView) findViewById(R.id.noti_listview2);
	
			// Must run before switchTab, which uses the badge views that setupTabs looks up;
			// calling it later would hit null fields.
			setupTabs();
			dbhelp=new DBHelper(this);
			// Reads the requested tab first so that switchTab below clears the right notification.
			getExtras();
			switchTab(targetTab);
			// onCreate has already applied this intent's extras, so a following onResume must not
			// apply them again.
			intentChanged=false;
			if(oldItemList==null &&oldMessageList==null){
				NotificationUtils ntUtils=new NotificationUtils(this);
				ntUtils.initFromSQL(); //read notification rows from sqlite db
			}
			updateItemList();		
			updateMessageList();

			
		}else{
			
			Intent intent=new Intent(this,WorldView.class);
			startActivity(intent);
		}	
	}
	
	/**
	 * setIntent makes getIntent return the new intent. The tab switch and list refresh are left to
	 * onResume, which the system calls afterwards.
	 */
	public void onNewIntent(Intent newIntent) {
		setIntent(newIntent);
		intentChanged=true;
	}

	public void onResume() {
		super.onResume();
		if(intentChanged){
			getExtras();
			switchTab(targetTab);
			updateItemList();		
			updateMessageList();
			intentChanged=false;
		}
		MobclickAgent.onResume(this);
	}
	
	/**
	 * With no "targetTab" extra the page falls back to the picture tab, so a new intent without
	 * the extra also returns to tab 0.
	 */
	private void getExtras(){
		Bundle extras = getIntent().getExtras();
        if(extras!=null && extras.containsKey("targetTab")){
        	this.targetTab=extras.getInt("targetTab");
        }else{
        	targetTab=0;
        }
	}
	
	private void setupTabs(){
		currentTab=0;
		picMsgTab=(ImageView)findViewById(R.id.noti_tab_picmsg);
		picMsgTab.setOnClickListener(new View.OnClickListener(){

			public void onClick(View v) {
						
				switchTab(TAB_PIC_MSG);
			}

        });	
		personalMsgTab=(ImageView)findViewById(R.id.noti_tab_personalmsg);

		personalMsgTab.setOnClickListener(new View.OnClickListener(){

			public void onClick(View v) {
						
				switchTab(TAB_PERSONAL_MSG);
			}

        });	
		
		setupTabNewMark();
	}
	
	/**
	 * Badge numbers come from the static counters in NotificationUtils. A count of 0 or less hides
	 * the badge with GONE.
	 */
	private void setupTabNewMark(){
		newPicMsgMark=(TextView)findViewById(R.id.noti_picmsg_mark);
		if(NotificationUtils.newPicNotiCnt>0){
			newPicMsgMark.setText(String.valueOf(NotificationUtils.newPicNotiCnt));
			newPicMsgMark.setVisibility(View.VISIBLE);
		}else{
			newPicMsgMark.setVisibility(View.GONE);
		}
		
		
		newPersonalMsgMark=(TextView)findViewById(R.id.noti_personalmsg_mark);
		if(NotificationUtils.newMeowNotiCnt>0){
			newPersonalMsgMark.setText(String.valueOf(NotificationUtils.newMeowNotiCnt));
			newPersonalMsgMark.setVisibility(View.VISIBLE);
		}else{
			newPersonalMsgMark.setVisibility(View.GONE);
		}
	}
	
	/**
	 * The first switch runs even when tabID is already current, so reopening a tab still cancels
	 * its system notification and resets its counter. The second part only swaps tab images and
	 * list visibility when the tab really changes.
	 */
	private void switchTab(int tabID){
		switch(tabID){
			case TAB_PIC_MSG:
				clearNotification(this, NotificationUtils.COMMENT_NOTIFICATION_ID);
				newPicMsgMark.setVisibility(View.GONE);
				NotificationUtils.newPicNotiCnt=0;
				break;
			case TAB_PERSONAL_MSG:
				clearNotification(this, NotificationUtils.MAIL_NOTIFICATION_ID);
				newPersonalMsgMark.setVisibility(View.GONE);
				NotificationUtils.newMeowNotiCnt=0;
				break;
				
		}
		
		if(this.currentTab!=tabID){
			switch(tabID){
			case TAB_PIC_MSG:
				picMsgTab.setImageResource(R.drawable.noti_tab_picmsg_pressed);
				personalMsgTab.setImageResource(R.drawable.noti_tab_personalmsg);

				listView.setVisibility(View.VISIBLE);
				listView2.setVisibility(View.GONE);
				break;
			case TAB_PERSONAL_MSG:
				picMsgTab.setImageResource(R.drawable.noti_tab_picmsg);
				personalMsgTab.setImageResource(R.drawable.noti_tab_personalmsg_pressed);
				listView2.setVisibility(View.VISIBLE);
				listView.setVisibility(View.GONE);

				break;
		}
		this.currentTab=tabID;
		}
	}

	/**
	 * Cancels the status-bar notification that carries the given id through the system
	 * NotificationManager.
	 */
	public static void clearNotification(Context ctx, int id) {
	    NotificationManager mNotificationManager = (NotificationManager)ctx.getSystemService(Context.NOTIFICATION_SERVICE);
	    mNotificationManager.cancel(id);
	}
	
	protected void onPause() {
		super.onPause();
		// Leaving the page marks notifications as already read through PicStream.
		PicStream.notiAlreadyRead();
		MobclickAgent.onPause(this);
	}
	
	/**
	 * Sorts message threads in place. Threads with unread messages come first; within each group,
	 * the higher latest ID comes first. Example: A(newCnt 2, id 5) and B(newCnt 0, id 9) give A
	 * first. If both have newCnt 0, id 9 comes before id 5. Rows that both have new messages are
	 * also ordered by ID.
	 */
	private void updateMessageList(){
		if(oldMessageList!=null){
			Collections.sort(oldMessageList, new Comparator<MessageRow>(){

				public int compare(MessageRow a, MessageRow b) {
					int comp=-1;
				if ((a.getNewCnt()>0) && (b.getNewCnt()==0)){
					comp = -1;
				}else if(a.getNewCnt()==0 && b.getNewCnt()>0){
					comp = 1;
				}else{
					int aid=a.getLatestID();
					int bid=b.getLatestID();
				
					if(aid==bid) comp=0;
					else if(aid>bid) comp=-1;
					else comp=1;
				}
				
				return comp;
			}
				
			});
			
			// The adapter is built once on the same list object, so after an in-place sort
			// notifyDataSetChanged is enough to show the new order.
			if(messageAdapter==null){
				messageAdapter=new MessageListAdapter(this,oldMessageList);
				listView2.setAdapter(messageAdapter);
			}else{
				messageAdapter.notifyDataSetChanged();
			}
		    // Scrolls back to the top after every re-sort.
		    listView2.setSelection(0);
		}
	}
	
	/**
	 * Same scheme as the message list: unread rows before read rows, then higher getLatestNotiID
	 * first. Equal IDs compare as 0, so their order is left to the stable sort.
	 */
	private void updateItemList(){
		if(oldItemList!=null){
			Collections.sort(oldItemList, new Comparator<PicNotifyRow>(){

				public int compare(PicNotifyRow a, PicNotifyRow b) {
					int comp=-1;
				if ((!a.isReaded()) && (b.isReaded())){
					comp = -1;
				}else if(a.isReaded() && (!b.isReaded())){
					comp = 1;
				}else{
					int aid=a.getLatestNotiID();
					int bid=b.getLatestNotiID();
				
					if(aid>bid) comp=-1;
					else if(aid<bid)comp=1;
					else comp=0;
				}
				
				return comp;
			}
				
			});
			
			if(streamAdapter==null){
				streamAdapter=new NotificationListAdapter(this,oldItemList);
				listView.setAdapter(streamAdapter);
			}else{
				streamAdapter.notifyDataSetChanged();
			}
		    listView.setSelection(0);
		}
	}
	
	/**
	 * The row is removed from the shared list and the screen before the database delete. If the
	 * delete throws, it is only logged, so the row stays hidden until the lists are reloaded. pos
	 * is the position captured when the row was bound.
	 */
	private void postMsgDeleteHandling(MessageRow pr,int pos){
		oldMessageList.remove(pos);
		messageAdapter.notifyDataSetChanged();
			
		
		SQLiteDatabase dbw = null;
		// update db data
		try {
			dbw = dbhelp.getWritableDatabase();
			DBHelper.deleteMsg(dbw, pr);
		} catch (Exception e) {
			Log.w("delete messages", "sql db" + e.getMessage());
		}finally{
			if(dbw!=null)
				dbw.close();
		}
	}
	
	/**
	 * Item ids 0 and 1 must match the cases in onOptionsItemSelected.
	 */
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0, 0, 0, getString(R.string.back_to_home)).setIcon(
				R.drawable.ic_menu_home);
		menu.add(0, 1, 0, getString(R.string.notify_mark_all_read)).setIcon(
				android.R.drawable.ic_menu_agenda);

		return true;
	}
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case 0: 
				// CLEAR_TOP returns to an existing PicStream in the task. finish() also closes
				// this page.
				Intent intent = new Intent().setClass(this, PicStream.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				finish();
				return true;
				
		    case 1: 
		    	// Marks only picture and shout rows as read. Message threads and tab badges are
		    	// left unchanged.
		    	if(oldItemList!=null){
					for(PicNotifyRow prow:oldItemList){
						prow.read();
					}
					if(streamAdapter!=null)
						streamAdapter.notifyDataSetChanged();
		    	}
				return true;

			default:
				return false;
		}
	}
	
	
	
	/**
	 * isEnabled returns false for every row, so the ListView does no selection or item clicks. All
	 * taps go through the listeners set on each row view in getView.
	 */
	private class MessageListAdapter extends ArrayAdapter<MessageRow>{
	    private LayoutInflater mInflater;

		@Override
	    public boolean areAllItemsEnabled() {
	        return false;
	    }

	    @Override
	    public boolean isEnabled(int position) {
	        return false;
	    }
	    
	    /**
	     * Passes resource 0 because getView inflates its own row layout and never uses the
	     * ArrayAdapter default.
	     */
	    public MessageListAdapter(Activity context, List<MessageRow> itemListRows){
	    	super(context, 0, itemListRows);
	    	mInflater = context.getLayoutInflater();
	    }
	    
		/**
		 * Row views are recycled through ViewHolder. Every field that one row sets is therefore
		 * set again for the other case, or stale colours and badges would carry over.
		 */
		public View getView (int position, View convertView, ViewGroup parent){
			final ViewHolder holder;
			if(convertView==null){
				holder=new ViewHolder();
				convertView = mInflater.inflate(R.layout.notifications_page_msg_row, null);
				holder.tv=(TextView)convertView.findViewById(R.id.msg_txt);
				holder.iv=(ImageView)convertView.findViewById(R.id.noti_pic_thumb);
				holder.msgContainer=(RelativeLayout)convertView.findViewById(R.id.msg_txt_container);
				holder.newMsgMark=(RelativeLayout)convertView.findViewById(R.id.noti_new_msg_mark);
				holder.newMsgNum=(TextView)convertView.findViewById(R.id.noti_new_msg_number);
				convertView.setTag(holder);
				
			}else{
				holder = (ViewHolder)convertView.getTag();
			}
			
			final MessageRow nr = getItem(position);
			// The default avatar is set before the async fetch, so a recycled view does not show
			// the previous user's picture while loading.
			holder.iv.setImageResource(R.drawable.user_avatar_default_small);
			DrawableManager.fetchDrawableOnThread(nr.getHeadUrl(), holder.iv);
			String inMsg=nr.getMsg();
			// Example: user "Ann" with message "hi" shows "Ann: hi". A null or empty message shows
			// just "Ann".
			if(inMsg!=null && inMsg.length()>0){
				holder.tv.setText(nr.getUserName()+": " +nr.getMsg());
			}else{
				holder.tv.setText(nr.getUserName());
			}
			
			if(nr.getNewCnt()>0){
				holder.msgContainer.setBackgroundResource(R.drawable.noti_row_new_msg_bg);
				holder.tv.setTextColor(Color.BLACK);
				holder.newMsgMark.setVisibility(View.VISIBLE);
				holder.newMsgNum.setText(String.valueOf(nr.getNewCnt()));
			}else{
				holder.tv.setTextColor(Color.GRAY);
				holder.msgContainer.setBackgroundResource(R.drawable.noti_row_old_msg_bg);
				holder.newMsgMark.setVisibility(View.INVISIBLE);
			
			}
			
			// Copied into a final local so the long-click listener can pass it to the quick
			// action.
			final int pos=position;
			convertView.setOnClickListener(new View.OnClickListener(){
				public void onClick(View v) {
					// Clears the unread count and restyles this row directly, without notifying
					// the adapter, then opens the conversation with the thread's user ID and name.
					nr.setNewCnt(0);
					holder.tv.setTextColor(Color.GRAY);
					holder.msgContainer.setBackgroundResource(R.drawable.noti_row_old_msg_bg);
					holder.newMsgMark.setVisibility(View.GONE);
					Intent intent=new Intent().setClass(NotificationsPage.this, PersonalMessagePage.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					intent.putExtra("toID",nr.getUserID());
					intent.putExtra("userName", nr.getUserName());
					startActivity(intent);
					
				}

	        });
			
			
			// Returning true consumes the long press, so the normal click listener does not fire
			// afterwards.
			convertView.setOnLongClickListener(new View.OnLongClickListener(){

				public boolean onLongClick(View v) {
					QuickAction qa=createMessageQuickAction(v, pos);
					qa.show();
					return true;
				}

	        });	
			
			return convertView;
		}
		
		/**
		 * Builds a one-item popup. Choosing delete closes it and shows the MessageUtils
		 * confirmation dialog. Only the dialog's callback runs postMsgDeleteHandling, so nothing
		 * is removed if the user backs out.
		 */
		private QuickAction createMessageQuickAction(View v, final int pos){
			final MessageRow pr=getItem(pos);
			final QuickAction qa = new QuickAction(v);
			ActionItem delete = new ActionItem();
			
			
			delete.setTitle(getString(R.string.delete));
			delete.setIcon(getResources().getDrawable(R.drawable.comment_delete_bt));
			
			delete.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					qa.dismiss();
					MessageUtils msg_utils=new MessageUtils(NotificationsPage.this);
					msg_utils.msgDeleteCallback=new MessageUtils.MessagesDeleteCallback() {
						public void callbackCall() {
							postMsgDeleteHandling(pr,pos);
						}
					};
					msg_utils.showMsgDeleteDialog(pr.getUserID(),pr.getUserName());
				}
			});
	
			qa.addActionItem(delete);
			qa.setAnimStyle(QuickAction.ANIM_AUTO);
			return qa;
			 
		}
		
		   
	    public class ViewHolder{
	    	ImageView iv;
	    	RelativeLayout newMsgMark;
	    	RelativeLayout msgContainer;
	    	TextView newMsgNum;
	    	TextView tv;
	    }
	}

	
/**
 * Like MessageListAdapter, rows are disabled for the ListView and handle taps through their own
 * listeners.
 */
private class NotificationListAdapter extends ArrayAdapter<PicNotifyRow>{
	
	    private LayoutInflater mInflater;
		
	    @Override
	    public boolean areAllItemsEnabled() {
	        return false;
	    }

	    @Override
	    public boolean isEnabled(int position) {
	        return false;
	    }
    
    
	    public NotificationListAdapter(Activity context, List<PicNotifyRow> itemListRows){
	    	super(context, 0, itemListRows);
	    	mInflater = context.getLayoutInflater();
	    }
	    
		public View getView (int position, View convertView, ViewGroup parent){
			final ViewHolder holder;
			if(convertView==null){
				holder=new ViewHolder();
				convertView = mInflater.inflate(R.layout.notifications_page_row, null);
				holder.tv=(TextView)convertView.findViewById(R.id.comments_txt);
				holder.ltv=(TextView)convertView.findViewById(R.id.likes_txt);
				holder.iv=(ImageView)convertView.findViewById(R.id.noti_pic_thumb);
				holder.newCommentMark=(RelativeLayout)convertView.findViewById(R.id.noti_new_comment_mark);
				holder.newCommentNum=(TextView)convertView.findViewById(R.id.noti_new_comment_number);
				holder.newLikeMark=(RelativeLayout)convertView.findViewById(R.id.noti_new_like_mark);
				holder.newLikeNum=(TextView)convertView.findViewById(R.id.noti_new_like_number);
				convertView.setTag(holder);
				
			}else{
				holder = (ViewHolder)convertView.getTag();
			}
			
			final PicNotifyRow nr = getItem(position);
			
			// Picks the layout contents by type. Type 0 shows comment and like text, while types 1
			// and 2 show a default instance avatar and clear the like text.
			final int notiType=nr.getNotiType();
			
			// 0: picture comments, 1 and 2: shout notifications
			if(notiType==0){
				DrawableManager.fetchDrawableOnThread(nr.getTinyUrl(), holder.iv);
				if(nr.getLatestComment()!=null&&nr.getLatestComment().length()>0)
					holder.tv.setText(nr.getLatestComment());
				else
					holder.tv.setText("");
				if(nr.getLikeNames()!=null&&nr.getLikeNames().length()>0)
					holder.ltv.setText(nr.getLikeNames());
				else
					holder.ltv.setText("");
			}
			else if(notiType==1 || notiType==2){
				holder.iv.setImageResource(R.drawable.instance_avatar_default);
				DrawableManager.fetchDrawableOnThread(nr.getTinyUrl(), holder.iv);
				if(nr.getLatestComment()!=null&&nr.getLatestComment().length()>0)
					holder.tv.setText(nr.getLatestComment());
				else
					holder.tv.setText("");
				holder.ltv.setText("");
			}
			
			// Unread rows get the new background plus per-count badges. A count of 0 keeps the
			// badge INVISIBLE, so the row's layout space stays reserved.
			if(!nr.isReaded()){
				convertView.setBackgroundResource(R.drawable.noti_row_new_bg);
				if(nr.getNewCommentsCnt()>0){
					holder.tv.setTextColor(Color.BLACK);
					holder.newCommentMark.setVisibility(View.VISIBLE);
					holder.newCommentNum.setText(String.valueOf(nr.getNewCommentsCnt()));
				}else{
					holder.tv.setTextColor(Color.GRAY);
					holder.newCommentMark.setVisibility(View.INVISIBLE);
				}
				if(nr.getNewLikesCnt()>0){
					holder.ltv.setTextColor(Color.BLACK);
					holder.newLikeMark.setVisibility(View.VISIBLE);
					holder.newLikeNum.setText(String.valueOf(nr.getNewLikesCnt()));
					// The like badge icon depends on getIsSelfPic: 1 shows the like mark, and any
					// other value shows the mentioned mark.
					ImageView like_mark=(ImageView)holder.newLikeMark.findViewById(R.id.noti_new_like_mark_img);
					if(nr.getIsSelfPic()==1){
						like_mark.setBackgroundResource(R.drawable.noti_new_like_mark);
					}else{
						like_mark.setBackgroundResource(R.drawable.noti_new_mentioned_mark);
					}
				}else{
					holder.ltv.setTextColor(Color.GRAY);
					holder.newLikeMark.setVisibility(View.INVISIBLE);
				}
			}else{
				holder.tv.setTextColor(Color.GRAY);
				holder.ltv.setTextColor(Color.GRAY);
				convertView.setBackgroundResource(R.drawable.noti_row_old_bg);
				holder.newCommentMark.setVisibility(View.INVISIBLE);
				holder.newLikeMark.setVisibility(View.INVISIBLE);
			}
			// Used as the picture ID for type 0 and as the instance ID for every other type.
			final int picid=nr.getPicID();	
			
			convertView.setOnClickListener(new View.OnClickListener(){
				public void onClick(View v) {
					// Marks the row read and restyles it in place, then navigates. Type 0 opens
					// CommentsPage. Any other type, not just 1 or 2, opens InstancePage.
					nr.setReaded(true);
					nr.read();
					holder.tv.setTextColor(Color.GRAY);
					holder.ltv.setTextColor(Color.GRAY);
					v.setBackgroundResource(R.drawable.noti_row_old_bg);
					holder.newCommentMark.setVisibility(View.GONE);
					holder.newLikeMark.setVisibility(View.GONE);
						if(notiType==0){
							Intent intent = new Intent().setClass(NotificationsPage.this, CommentsPage.class);
							intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
							intent.putExtra("PicID", picid);
							intent.putExtra("purpose",0);
							// Set before startActivity, so a CommentsPage brought to the front by
							// REORDER_TO_FRONT knows it must reload.
							CommentsPage.reloadNeeded=true;
							startActivity(intent);
						}else{
							Intent intent = new Intent().setClass(NotificationsPage.this,  InstancePage.class);
							intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
							intent.putExtra("InstanceID", picid);
							startActivity(intent);
						}
					
				}
			});
			
			return convertView;
		}
		
		   
	    public class ViewHolder{
	    	ImageView iv;
	    	TextView tv;
	    	TextView ltv;
	    	TextView newLikeNum;
	    	RelativeLayout newCommentMark;
	    	TextView newCommentNum;
	    	RelativeLayout newLikeMark;
	    }
 }

	
}

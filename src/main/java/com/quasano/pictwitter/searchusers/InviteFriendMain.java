/*
 * Shows a list of six ways to invite friends and sends a prefilled invitation through the one
 * picked. onCreate builds the list, then fills three invitation texts by putting the logged-on
 * user's name in place of the __NAME__ marker. The list listener reads those texts when an entry
 * is tapped. The list position picks the channel: an SMS draft, an in-app email screen, one of two
 * edit-and-post dialogs built in onCreateDialog, a Renren feed post, or the system share chooser.
 */
package com.quasano.pictwitter.searchusers;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.quasano.pictwitter.R;
import com.quasano.pictwitter.beans.User;
import com.quasano.pictwitter.sina.SWeiboMain;
import com.quasano.pictwitter.util.Share2Renren;
import com.quasano.pictwitter.util.qweibo.QWeiboMain;

import java.util.ArrayList;

public class InviteFriendMain extends Activity {

	/**
	 * Long invitation text, read only by the share-chooser entry; the local EditText named content
	 * in onCreateDialog shadows this field.
	 */
	private String content = null;
	/**
	 * Short invitation text, used as the SMS body and as the starting text of both posting
	 * dialogs.
	 */
	private String contentShort = null;
	private String renrenContentShort = null;
	
	private static final String linkUrl="http://app.example/";
	private static final String imagUrl="http://app.example/img/for_renren_feed.png";
	/**
	 * Template for the Renren feed text; onCreate swaps __NAME__ for the user's logon name.
	 */
	private static final String _renrenContentShort = "我正在安卓手机上使用 【猫眼图博】,图片效果处理不错，分享方便。安装后请关注我，用户名是：__NAME__ 。推荐你下载,地址app.example，或到电子市场搜索'猫眼'。";
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.invite_friend_main);
        
        Button backBt = (Button) findViewById(R.id.backBt);
        backBt.setOnClickListener(onClickLis);
        
        setupMethodsList();
        
        // String.replace swaps every occurrence of the marker, so a template holding __NAME__
        // twice gets the name twice.
        content = getString(R.string.invitation_content).replace("__NAME__", User.getInstance(null, null).getLogonName());
        contentShort = getString(R.string.invitation_content_short).replace("__NAME__", User.getInstance(null, null).getLogonName());
        renrenContentShort = _renrenContentShort.replace("__NAME__", User.getInstance(null, null).getLogonName());
	}
	
	private View.OnClickListener onClickLis = new View.OnClickListener() {
		
		public void onClick(View v) {
			finish();
		}
	};
	
	private AdapterView.OnItemClickListener lvLis = new AdapterView.OnItemClickListener() {

		// Positions follow the order of entries added in setupMethodsList, so reordering that list
		// means reordering these cases.
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			Intent it = null;
			switch (position) {
			case 0:                 // invite phone contacts
				Intent intent = new Intent(Intent.ACTION_VIEW);
	            // An sms: URI with no number opens a message draft with no recipient, and the text
	            // goes in through the sms_body extra.
	            intent.setData(Uri.parse("sms:"));
	            intent.putExtra("sms_body", contentShort);
	            startActivity(intent);
				break;
			case 1:                 // invite email contacts
				it = new Intent().setClass(InviteFriendMain.this, InviteFriends.class);
				startActivity(it);
				break;
			case 2:                 // sina
				// Ids 1 and 2 match the branches of onCreateDialog; Android builds each id's
				// dialog once and reuses it, so text edited there stays on the next open.
				showDialog(1);
				break;
			case 3:                  // t from tencent
				showDialog(2);
				break;
			case 4:                 // post feed on renren
				Share2Renren.postFeedCheck(renrenContentShort, imagUrl, linkUrl, InviteFriendMain.this, null);
				break;
			case 5:                 // invite more contacts
				it = new Intent(android.content.Intent.ACTION_SEND);
			      
				// An empty recipient array leaves the address for the user to fill in the chosen
				// app.
				String [] tos = {};
				it.putExtra(android.content.Intent.EXTRA_EMAIL, tos); 
				it.putExtra(android.content.Intent.EXTRA_SUBJECT, getString(R.string.invite_more_subject)); 
				it.putExtra(android.content.Intent.EXTRA_TEXT, content); 
				it.setType("text/plain");
				// createChooser makes the app picker show even when the user has set a default
				// handler for text/plain.
				startActivity(Intent.createChooser(it, getString(R.string.invite_more_title)));
				break;
			}
		}
	};
	
	/**
	 * The order of these adds fixes the positions handled in lvLis.
	 */
	private void setupMethodsList(){
		ListView settingList = (ListView)findViewById(R.id.lookup_methods_list);
        ArrayList<String> listStrings = new ArrayList<String>();
        listStrings.add(getString(R.string.invite_phone_contact)); 
        listStrings.add(getString(R.string.invite_email_contact)); 
        listStrings.add("邀请新浪微博好友");
        listStrings.add("邀请腾讯微博好友");
        listStrings.add("邀请人人网好友");
        listStrings.add(getString(R.string.invite_more)); 
        ArrayAdapter<String> Adapter = new ArrayAdapter<String>(this,
        		android.R.layout.simple_list_item_1,
       			listStrings);
        settingList.setAdapter(Adapter);
        settingList.setOnItemClickListener(lvLis);
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		LayoutInflater factory = LayoutInflater.from(this);
		if(id == 1) {
			final View textEntryView = factory.inflate(R.layout.share_content_dialog, null);
			String titile = "发布到新浪微博";
			EditText content = (EditText) textEntryView.findViewById(R.id.share_content);
			content.setText(contentShort);
			dialog = new AlertDialog.Builder(this)
				.setView(textEntryView)
				.setTitle(titile)
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// The field is read again at click time, so what gets posted is the user's
						// edited text.
						String con = ((EditText) textEntryView.findViewById(R.id.share_content)).getText().toString();
						new SWeiboMain(InviteFriendMain.this).inviteFriends(con);
					}
				})
				.setNegativeButton("取消", new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int whichButton) {

					}
				})
				.create();
		} else if (id == 2) {
			final View textEntryView = factory.inflate(R.layout.share_content_dialog, null);
			String titile = "发布到腾讯微博";
			EditText content = (EditText) textEntryView.findViewById(R.id.share_content);
			content.setText(contentShort);
			dialog = new AlertDialog.Builder(this)
				.setView(textEntryView)
				.setTitle(titile)
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// con is final so the anonymous PostDo can capture it; the post runs
						// inside postdoit, which is handed to syncRequest rather than called here.
						final String con = ((EditText) textEntryView.findViewById(R.id.share_content)).getText().toString();
						
						Share2Renren.PostDo pd = new Share2Renren.PostDo() {

							public void postdoit() {
								QWeiboMain.publicMsg(InviteFriendMain.this, con, null);
							}
						};
						QWeiboMain.syncRequest(InviteFriendMain.this, pd);
						
					}
				})
				.setNegativeButton("取消", new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int whichButton) {

					}
				})
				.create();
		}
		return dialog;
    
	}
}

/*
 * Offers a list of ways to find users to follow and launches the matching search or friend lookup.
 * The screen has two modes, read from the launching intent's "register" extra. During registration
 * the back button is hidden, a next button leads on to PicStream, Back asks before quitting, and
 * the contacts entry is left out. Several entries end in enterResultActivity, which opens
 * SearchResults with a type code and, from the account dialog, the typed user name and password.
 * Other entries hand off to the Sina, Tencent, Renren and Kaixin helpers.
 */
package com.quasano.pictwitter.searchusers;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.quasano.pictwitter.PicStream;
import com.quasano.pictwitter.R;
import com.quasano.pictwitter.sina.SWeiboMain;
import com.quasano.pictwitter.util.SKaixinMain;
import com.quasano.pictwitter.util.Share2Renren;
import com.quasano.pictwitter.util.qweibo.QWeiboMain;

import java.util.ArrayList;

public class UserLookUpMain extends Activity {
	
	private static final int SHARE_CONFIG_ENTRY_SINA = 0;
	/**
	 * Dialog id passed to showDialog by list position 1; onCreateDialog switches on these ids.
	 */
	private static final int MSN_Search = 1;
	
	/**
	 * Set to false before the extras are read, so this boxed Boolean is never null when it is
	 * unboxed in the if tests.
	 */
	private Boolean isRegister;
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.user_lookup_main);
        Bundle extras = getIntent().getExtras();
        isRegister = false;
        if(extras != null) {
        	// getBoolean gives false when the "register" key is missing.
        	isRegister = extras.getBoolean("register");
        }
        Button backBt = (Button) findViewById(R.id.backBt);
        Button nextBt = (Button) findViewById(R.id.right_bt);
        // Only the button that stays visible gets the listener, so onClickLis sees backBt in
        // normal mode and right_bt in register mode.
        if(isRegister) {
        	backBt.setVisibility(View.GONE);
        	nextBt.setOnClickListener(onClickLis);
        } else {
        	backBt.setOnClickListener(onClickLis);
        	nextBt.setVisibility(View.GONE);
        }
        
        setupMethodsList();
	}
	
	private View.OnClickListener onClickLis = new View.OnClickListener() {
		
		public void onClick(View v) {
			// One listener serves both buttons and tells them apart by view id.
			if(v.getId() == R.id.backBt) {
				finish();
			} else if(v.getId() == R.id.right_bt) {
				Intent it = new Intent().setClass(UserLookUpMain.this, PicStream.class);
				it.putExtra("isRegister", true);
				// FLAG_ACTIVITY_CLEAR_TOP makes an existing PicStream in the task come forward
				// with the activities above it cleared; this screen then finishes too.
				it.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(it);
	        	finish();
			}
		}
	};
	
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// In register mode Back is consumed (returns true) and a confirm dialog opens; Quit
			// finishes only this activity. Otherwise the default Back handling runs.
			if(isRegister) {
				new AlertDialog.Builder(UserLookUpMain.this)
					.setTitle(getString(R.string.notice))
					.setMessage(getString(R.string.quit_app_alert))
					.setNegativeButton(getString(R.string.cancel),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
							}
						})
					
					.setPositiveButton(getString(R.string.quit),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								finish();
							}
						}).show();
				return true;
		    }
		}
	    return super.onKeyDown(keyCode, event);
	}
	
	private AdapterView.OnItemClickListener lvLis = new AdapterView.OnItemClickListener() {

		// In register mode the list has only six entries (positions 0 to 5), so case 6 can only be
		// reached in normal mode.
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			
			switch (position) {
			case 0:                 // search friend name
				Intent it = new Intent().setClass(UserLookUpMain.this, EmailNameSearch.class);
				startActivity(it);
				break;
			case 1:                 // search msn contacts
				showDialog(MSN_Search);
				break;
			case 2:                 // recommend user from sina
				new SWeiboMain(UserLookUpMain.this).findFriends();
				break;
			case 3:                 // recommend user from tencent
				Share2Renren.PostDo pd = new Share2Renren.PostDo() {
					
					public void postdoit() {
						QWeiboMain.findFriends(UserLookUpMain.this);
					}
				};
				QWeiboMain.syncRequest(UserLookUpMain.this, pd);
				
				break;
			case 4:                 // my friends from Renren
				Share2Renren.getFriendsCheck(UserLookUpMain.this);
				break;
			case 5:                 // my friends from kaixin001
				// An indeterminate, cancelable progress dialog; both callbacks dismiss it, so it
				// closes whether the Kaixin auth check passes or fails.
				final ProgressDialog loadingDialog = ProgressDialog.show(UserLookUpMain.this, "", getString(R.string.getting_kaixin_auth), true);
		    	loadingDialog.setCancelable(true);
		    	Share2Renren.PostDo authpd = new Share2Renren.PostDo() {
					
					public void postdoit() {
						loadingDialog.dismiss();
						// Kaixin results are opened with no credentials, so only the type extra is
						// sent.
						enterResultActivity(SearchResults.kaixin_SEARCH, null, null);
					}
				};
				Share2Renren.PostDo noAuthpd = new Share2Renren.PostDo() {
					
					public void postdoit() {
						loadingDialog.dismiss();
					}
				};
				SKaixinMain.checkAuth(UserLookUpMain.this, authpd, noAuthpd);
				break;
			case 6:                 // search by contacts
				enterResultActivity(SearchResults.CONTACTS_SEARCH, null, null);
				break;
			}
		}
	};
	
	private void setupMethodsList(){
		ListView settingList = (ListView)findViewById(R.id.lookup_methods_list);
        ArrayList<String> listStrings = new ArrayList<String>();
        listStrings.add(getString(R.string.search_by_name));
        listStrings.add(getString(R.string.search_by_msn));
        listStrings.add(getString(R.string.search_by_sina));
        listStrings.add(getString(R.string.search_by_tqq));
        listStrings.add(getString(R.string.search_by_renren));
        listStrings.add(getString(R.string.search_by_kaixin));
        // The contacts entry is added last, so positions 0 to 5 mean the same in both modes.
        if(!isRegister) {
        	listStrings.add(getString(R.string.search_by_contacts));
        }
        ArrayAdapter<String> Adapter = new ArrayAdapter<String>(this,
        		android.R.layout.simple_list_item_1,
       			listStrings);
        settingList.setAdapter(Adapter);
        settingList.setOnItemClickListener(lvLis);
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		LayoutInflater factory = LayoutInflater.from(this);
		final View textEntryView = factory.inflate(R.layout.share_config_entry_dialog, null);
		String titile = null;
		int type = SearchResults.SINA_SEARCH;
		switch(id) {
		case SHARE_CONFIG_ENTRY_SINA:
			type = SearchResults.SINA_SEARCH;
			titile = getString(R.string.sina_t);
			break;
		case MSN_Search:
			type = SearchResults.MSN_SEARCH;
			titile = getString(R.string.msn_acct);
			break;
		default:
			type = SearchResults.SINA_SEARCH;
			titile = getString(R.string.sina_t);
			break;
		}
		// A final copy is needed so the anonymous OK listener can capture the chosen type.
		final int entryType = type;
		return new AlertDialog.Builder(this)
			.setView(textEntryView)
			.setTitle(titile)
			.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					// Fields are read at click time; empty fields give empty strings, not null, so
					// enterResultActivity still attaches both extras.
					String un = ((EditText) textEntryView.findViewById(R.id.share_config_username)).getText().toString();
					String pw = ((EditText) textEntryView.findViewById(R.id.share_config_password)).getText().toString();
					enterResultActivity(entryType, un, pw);
				}
			})
			.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int whichButton) {

				}
			})
			.create();
	}
	
	/**
	 * A null uname means no credentials, and the password is attached only together with the user
	 * name. For example, the contacts entry passes (CONTACTS_SEARCH, null, null), and only "type"
	 * is sent.
	 */
	private void enterResultActivity(int type, String uname, String pword) {
		Intent it = new Intent().setClass(UserLookUpMain.this, SearchResults.class);
		it.putExtra("type", type);
		if(uname != null) {
			it.putExtra("userName", uname);
			it.putExtra("passWord", pword);
		}
		startActivity(it);
	}
}

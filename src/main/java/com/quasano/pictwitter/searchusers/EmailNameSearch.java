/*
 * Screen that finds users by e-mail or name, showing suggested users until a search has loaded. A
 * single UserAsyncSearch, created lazily by getSync and shared with the suggestion task, is given
 * the result list view and the userList rows. The OK button discards it so a new query starts
 * fresh, while the load-more row reuses it to fetch further results. The shared callback closes
 * both the modal dialog and the load-more spinner when a request finishes, and tapping a row opens
 * that user's profile.
 */
package com.quasano.pictwitter.searchusers;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.quasano.pictwitter.Profile;
import com.quasano.pictwitter.R;
import com.quasano.pictwitter.Register;
import com.quasano.pictwitter.listener.ItemOnClickListener;
import com.quasano.pictwitter.profile.UsersListRow;
import com.quasano.pictwitter.util.ErrorHandling;
import com.quasano.pictwitter.util.HttpUtils;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EmailNameSearch extends UserSearcherBase{

	/**
	 * Passed unchanged to each UserAsyncSearch this screen builds.
	 */
	private static final int Limit = 20;
	private String searchString;
	private ImageView loadingMoreSpin;
	private ListView userListView;
	private List<UsersListRow> userList;
	/**
	 * Null until getSync first runs, and reset on each OK press so the next onSearch builds a new
	 * instance for the new query.
	 */
	private UserAsyncSearch search;
	ProgressDialog loadingDialog;

	private UserAsyncSearch.AsyncSearchCallBack callBack = new UserAsyncSearch.AsyncSearchCallBack(){

		@Override
		public void doIt() {
			if(loadingDialog != null){
				loadingDialog.dismiss();
			}
			stopLoadingMoreSpin();

		}

		@Override
		public void onError() {
		}

		@Override
		public void sortData() {
		}
	};

	ItemOnClickListener.ItemOnClick cl = new ItemOnClickListener.ItemOnClick(){

		@Override
		public void doIt(int pos, int add,View v) {
			Intent intent = new Intent().setClass(EmailNameSearch.this,Profile.class);
			intent.putExtra("self", false);
			// pos indexes userList, the same list handed to UserAsyncSearch, so rows must stay in
			// list order.
			intent.putExtra("userID", userList.get(pos).getUserID());
			startActivity(intent);
		}
	};

	 View.OnClickListener loadMore = new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			startLoadingMoreSpin(v);
			onSearch();
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.user_lookup_email_name);
		// The suggestion result is handled only after onCreate returns, because onPostExecute runs
		// on the main thread, so userList and userListView below are set by then.
		new GetSuggestUsersAsyncTask().execute();
		Button searchOKBt = (Button)findViewById(R.id.search_ok_bt);
		searchOKBt.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				EditText et = (EditText)findViewById(R.id.search_input);
				searchString = et.getText().toString();
				search = null;
				onSearch();
			}
		});
		userListView = (ListView)findViewById(R.id.search_results_list);
		userList = new ArrayList<UsersListRow>();
		
		
		EditText input = (EditText)findViewById(R.id.search_input);
		input.requestFocus();
	}

	@Override
	protected UserAsyncSearch getSync() {
		if(search == null){
			search = new UserAsyncSearch(this,Limit,userListView,userList,loadMore,cl);
			search.SetCallBack(callBack);
		}
		return search;
	}

	private void onSearch() {
		if(searchString.length() == 0){
			toastMsg(getString(R.string.plz_input_name));
		}else{
			finishInput();
			UserAsyncSearch us = getSync();
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			nameValuePairs.add(new BasicNameValuePair("action", "finduser"));
			// Text that passes Register.checkEmail goes as FindEmail without encoding; text that
			// fails checkLogonName goes URL-encoded as Name; anything else is sent URL-encoded as
			// All.
			if(Register.checkEmail(searchString)){
				nameValuePairs.add(new BasicNameValuePair("FindEmail", searchString));
			}else if(!Register.checkLogonName(searchString)){
				nameValuePairs.add(new BasicNameValuePair("Name", URLEncoder.encode(searchString)));
			}else{
				nameValuePairs.add(new BasicNameValuePair("All", URLEncoder.encode(searchString)));
			}
			us.nameValuePairs = nameValuePairs;
			// The modal dialog appears only while no load-more row has been added; later pages
			// rely on the row's spinner, which loadMore starts before calling onSearch.
			if(!us.getAddedLoadMore()){
				loadingDialog = ProgressDialog.show(this, "", getString(R.string.searching), true);
				loadingDialog.setCancelable(true);
			}
			us.execute();
		}


	}

	private void startLoadingMoreSpin(View v) {
		// The spinner view is looked up and its frame animation started once, on the first
		// load-more tap; later taps only make it visible again.
		if (loadingMoreSpin == null) {
			loadingMoreSpin = (ImageView) v.findViewById(R.id.loading_more_spin);
			loadingMoreSpin.setBackgroundResource(R.drawable.loading_spin);
			AnimationDrawable frameAnimation =
				(AnimationDrawable) loadingMoreSpin.getBackground();
			frameAnimation.start();
		}
		loadingMoreSpin.setVisibility(View.VISIBLE);
	}

	private void stopLoadingMoreSpin() {
		if (loadingMoreSpin != null) {
			loadingMoreSpin.setVisibility(View.INVISIBLE);
		}
	}

	private void finishInput() {
		LinearLayout dummyFocusable = (LinearLayout) findViewById(R.id.dummy_focusable);
		dummyFocusable.requestFocus();
		InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		// Same order as in the tag search: focus leaves the input before the focused window's
		// token is taken to hide the keyboard.
		inputManager.hideSoftInputFromWindow(this.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
	}

	private void toastMsg(String msg) {
		Toast toast = Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG);
		toast.setGravity(Gravity.TOP, 0, 80);
		toast.show();
	}

	private class GetSuggestUsersAsyncTask extends AsyncTask<Integer, Void, String>{

		@Override
		protected String doInBackground(Integer... params) {
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(3);
			nameValuePairs.add(new BasicNameValuePair("action", "recommandUsers"));
			return HttpUtils.requestData(HttpUtils.BasicURl,HttpUtils.addCommentParmeter(nameValuePairs));
		}

		@Override
		protected void onPostExecute(String data) {
			JSONArray jA = ErrorHandling.handleJArrayResponse(data, EmailNameSearch.this);

			if(jA == null || jA.length() <=0){
				return;
			}
			// Suggestions are dropped when a search has already loaded data, so a late response
			// never overwrites real results; rows that fail to parse are skipped.
			if(getSync().hasLoadedData())
				return;
			for(int i=0;i<jA.length();i++){
				JSONObject jOb;
				try {
					jOb = jA.getJSONObject(i);
					UsersListRow row = new UsersListRow(jOb);
					userList.add(row);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			getSync().loadRecommadUsers(userList);
		}
	}
}

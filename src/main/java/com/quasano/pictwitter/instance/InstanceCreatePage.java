/*
 * Screen for creating an instance or, when the IsModify extra is true, editing or deleting the one
 * passed in as InstanceInfo. InstanceCreateAdapter builds the form as list rows: title,
 * description, a member avatar grid with an add button, and a delete row only when modifying. Rows
 * 0 and 1 store their EditTexts in titleText and descText, which the background tasks read. The
 * create button starts AsynchCreateInstance or AsynchModifyInstance, and the delete row starts
 * AsynchDeleteInstance after a confirmation. Each task posts to HttpUtils.BasicURl and on success
 * finishes with RESULT_OK and an "info" extra telling the caller what happened.
 */
package com.quasano.pictwitter.instance;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.quasano.pictwitter.Logon;
import com.quasano.pictwitter.Profile;
import com.quasano.pictwitter.R;
import com.quasano.pictwitter.WorldView;
import com.quasano.pictwitter.beans.User;
import com.quasano.pictwitter.util.DrawableManager;
import com.quasano.pictwitter.util.ErrorHandling;
import com.quasano.pictwitter.util.HttpUtils;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class InstanceCreatePage extends Activity {
	

	private EditText titleText;
	private EditText descText;
	private Button createBt;
	private InstanceCreateAdapter instanceCreateAdapter;
	/**
	 * Shared by the avatar grid, the tasks and UserAddPage. When creating, the owner is its first
	 * entry; onActivityResult replaces the whole list with the one UserAddPage returns.
	 */
	private ArrayList<InstanceMember> memberList;
	private ProgressDialog loadingDialog;
	/**
	 * Set only by the optional IsSelection extra. Only the create result reads it, to return the
	 * new instance ID and title.
	 */
	private boolean isSelection;
	private boolean isModify;
	/**
	 * Set only when modifying. The delete and modify tasks read its ID, and rows 0 and 1 prefill
	 * their text from it.
	 */
	private InstanceInfo instanceInfo;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// check user session expired
		if(User.getInstance(null, null) == null && !Logon.checkUserlogoned(this)){
			Intent intent = new Intent(this, WorldView.class);
			startActivity(intent);				
			finish();
		}
		else{
		
		memberList = new ArrayList<InstanceMember>();
		
		setContentView(R.layout.instance_create);
		
		// get Create Button
		createBt = (Button)findViewById(R.id.instance_create_bt);
		
		Bundle bundle = getIntent().getExtras();
		
		isSelection = false;
		// IsSelection is optional and defaults to false. IsModify is read directly, and
		// Bundle.getBoolean gives false when the key is absent, which means create mode.
		if(bundle.containsKey("IsSelection"))
			isSelection = bundle.getBoolean("IsSelection");
		isModify = bundle.getBoolean("IsModify");
		
		if(isModify){
			instanceInfo = (InstanceInfo)bundle.getSerializable("InstanceInfo");
			
			// Editing starts from the instance's existing members instead of the owner-only list.
			memberList = instanceInfo.getMembers();

			createBt.setOnClickListener(new View.OnClickListener(){

				@Override
				public void onClick(View v) {
					new AsynchModifyInstance().execute();
				}
			});
			// Starts clickable because the title is prefilled. In create mode the title watcher in
			// row 0 turns it on once text is typed.
			createBt.setClickable(true);
		}
		else{
			// add owner of instance
			InstanceMember selfInfo = new InstanceMember(User.getInstance(null,null).getUserID(), User.getInstance(null,null).getName(), User.getInstance(null,null).getHeadUrl());
			memberList.add(selfInfo);
			
			createBt.setOnClickListener(new View.OnClickListener(){
	
				@Override
				public void onClick(View v) {
					// start loading
					loadingDialog = ProgressDialog.show(InstanceCreatePage.this, "", getString(R.string.instance_create_loading), true);
					// Cancelling only hides the dialog; the request keeps running, and
					// onPostExecute still dismisses it and acts on the result.
					loadingDialog.setCancelable(true);
					
					new AsynchCreateInstance().execute();
				}
			});
			createBt.setClickable(false);
		}
		
		

		
		// getListView
		ListView streamList = (ListView)findViewById(R.id.instance_create_list);


		instanceCreateAdapter = new InstanceCreateAdapter(this);
		streamList.setAdapter(instanceCreateAdapter);

		}
	}
	
	private class AsynchCreateInstance extends AsyncTask<Void, Void, String> {

		@Override
		protected String doInBackground(Void... params) {
			// The 2 is only an initial capacity; the list grows to hold every pair added below.
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
			nameValuePairs.add(new BasicNameValuePair("action", "instance"));
			nameValuePairs.add(new BasicNameValuePair("Add", "1"));
			// Title and description are URL-encoded before being placed in the pair list.
			nameValuePairs.add(new BasicNameValuePair("Title", URLEncoder.encode(titleText.getText().toString())));
			nameValuePairs.add(new BasicNameValuePair("Description", URLEncoder.encode(descText.getText().toString())));
			
			// Builds a comma-separated list of member IDs without the owner. For example, owner 10
			// with members 10, 20 and 30 gives "20,30".
			Iterator i = memberList.iterator();
			StringBuffer sb = new StringBuffer();
			boolean hasNext = i.hasNext();
			while(hasNext)
			{
				InstanceMember im = (InstanceMember)i.next();
			    hasNext = i.hasNext();

			    if (im.getUid() != User.getInstance(null,null).getUserID()){
			    	if(sb.length() > 0) sb.append(",");
			    	sb.append(String.valueOf(im.getUid()));
			    }
			}
			// With only the owner in the list the Members pair is left out.
			if(sb.toString().length() > 0)
				nameValuePairs.add(new BasicNameValuePair("Members", sb.toString()));

			return HttpUtils.requestData(HttpUtils.BasicURl, HttpUtils.addCommentParmeter(nameValuePairs));
		}

		@Override
		protected void onPostExecute(String data) {
			// dismiss loading
			loadingDialog.dismiss();
			try {
				// handleJObjResponse returning null means an error reply and gives the failure
				// toast. Exceptions, such as while building InstanceInfo, give the same toast.
				JSONObject instanceJSON = ErrorHandling.handleJObjResponse(data, InstanceCreatePage.this);
				if (instanceJSON == null){
					toastError(getString(R.string.instance_create_fail));
				}
				else{	
					InstanceInfo info = new InstanceInfo(instanceJSON);
					Intent intent = new Intent();
					// show selection of instance when creating instance and add photo
					if(isSelection){
						intent.putExtra("info", "createAndSelection");
						intent.putExtra("instanceID", info.getInstanceID());
						intent.putExtra("instanceName", info.getTitle());
					}
					else
						intent.putExtra("info", "refresh");
					setResult(RESULT_OK, intent);
					finish();
				}
			} catch (Exception e) {
				e.printStackTrace();
				toastError(getString(R.string.instance_create_fail));
			}
			
		}
	}

	private class AsynchDeleteInstance extends AsyncTask<Void, Void, String> {

		@Override
		protected String doInBackground(Void... params) {
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
			nameValuePairs.add(new BasicNameValuePair("action", "instance"));
			// Only the action, the Add value and the instance ID are sent. Title and members are
			// not needed here.
			nameValuePairs.add(new BasicNameValuePair("Add", "-1"));
			nameValuePairs.add(new BasicNameValuePair("InstanceID", String.valueOf(instanceInfo.getInstanceID())));

			return HttpUtils.requestData(HttpUtils.BasicURl, HttpUtils.addCommentParmeter(nameValuePairs));
		}

		@Override
		protected void onPostExecute(String data) {
			// Null data means no response was received, so a connection failure is shown.
			if (data == null){
				toastError(getString(R.string.connection_fail));
			}
			else{
				try {
					JSONObject resultJSON = new JSONObject(data);
					// An errnum of 0 means success. A reply that does not parse only prints the
					// stack trace and shows no toast.
					int errnum = resultJSON.getInt("errnum");
					if(errnum != 0)
						toastError(getString(R.string.delete_instance_fail));
					else{
						Intent intent = new Intent();
						intent.putExtra("info", "delete");
						setResult(RESULT_OK, intent);
						finish();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	// modify instance information
	private class AsynchModifyInstance extends AsyncTask<Void, Void, String> {

		@Override
		protected String doInBackground(Void... params) {
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
			nameValuePairs.add(new BasicNameValuePair("action", "instance"));
			// It differs from the create request by this Add value and the InstanceID pair. Title,
			// description and members are sent the same way.
			nameValuePairs.add(new BasicNameValuePair("Add", "4"));
			nameValuePairs.add(new BasicNameValuePair("InstanceID", String.valueOf(instanceInfo.getInstanceID())));
			
			nameValuePairs.add(new BasicNameValuePair("Title", URLEncoder.encode(titleText.getText().toString())));
			nameValuePairs.add(new BasicNameValuePair("Description", URLEncoder.encode(descText.getText().toString())));

			Iterator i = memberList.iterator();
			StringBuffer sb = new StringBuffer();
			boolean hasNext = i.hasNext();
			while(hasNext)
			{
				InstanceMember im = (InstanceMember)i.next();
			    hasNext = i.hasNext();
			    
			    if (im.getUid() != User.getInstance(null,null).getUserID()){
			    	if(sb.length() > 0) sb.append(",");
			    	sb.append(String.valueOf(im.getUid()));
			    }
			}
			if(sb.toString().length() > 0)
				nameValuePairs.add(new BasicNameValuePair("Members", sb.toString()));

			return HttpUtils.requestData(HttpUtils.BasicURl, HttpUtils.addCommentParmeter(nameValuePairs));
		}

		@Override
		protected void onPostExecute(String data) {
			if (data == null){
				toastError(getString(R.string.connection_fail));
			}
			else{
				try {
					JSONObject resultJSON = new JSONObject(data);
					int errnum = resultJSON.getInt("errnum");
					if(errnum != 0)
						toastError(getString(R.string.modify_instance_fail));
					else{
						Intent intent = new Intent();
						intent.putExtra("info", "refresh");
						setResult(RESULT_OK, intent);
						finish();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	}	
	// add showing error message
	private void toastError(String msg){
		Toast toast = Toast.makeText(this.getApplicationContext(), msg, Toast.LENGTH_LONG); 
		toast.setGravity(Gravity.TOP, 0, 80);  
		toast.show(); 
	}
	
	// get friends from add members activity
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request code 0 matches the startActivityForResult call in the add-member button.
		// notifyDataSetChanged then rebuilds the grid from the new list.
		if(requestCode == 0 && resultCode == RESULT_OK && data != null){
			memberList = (ArrayList<InstanceMember>)data.getExtras().getSerializable("Users");
			instanceCreateAdapter.notifyDataSetChanged();
		}
	}
	
	
	public class InstanceCreateAdapter extends BaseAdapter {

		/**
		 * These view types equal the row positions: 0 title, 1 description, 2 members, 3 delete.
		 */
		private  static final int INSTANCE_TEXT_ROW = 0;
		private  static final int INSTANCE_TEXT_MULT_ROW = 1;
		private  static final int INSTANCE_MEMBER_ROW = 2;
		private  static final int INSTANCE_DELETE = 3;

		private LayoutInflater mInflater;
		private Context mContext;
		
		public InstanceCreateAdapter(Activity activity) {
			mInflater = activity.getLayoutInflater();
			mContext = activity;
		}
		@Override
		public int getCount() {
			// The delete row, position 3, exists only when modifying.
			if(isModify)
				return 4;
			else
				return 3;
		}

		@Override
		public int getViewTypeCount() {
			if(isModify)
				return 4;
			else
				return 3;
		}

		@Override
		public int getItemViewType(int position) {
			// Any position past 2 is treated as the delete row.
			if (position == 0)
				return INSTANCE_TEXT_ROW;
			else if(position == 1)
				return INSTANCE_TEXT_MULT_ROW;
			else if(position == 2)
				return INSTANCE_MEMBER_ROW;
			else{
					return INSTANCE_DELETE;
			}
		}
		@Override
		public Object getItem(int arg0) {
			// Rows carry no data objects; everything is built in getView from the activity's
			// fields.
			return null;
		}

		@Override
		public long getItemId(int arg0) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Rows 0 and 1 are set up only when first inflated. titleText and descText therefore
			// point at those first views, and a recycled view keeps its watcher and text.
			if (position == 0){
				if(convertView == null){
					convertView = mInflater.inflate(R.layout.instance_create_text_row, null);
					TextView t = (TextView)convertView.findViewById(R.id.row_title);
					t.setText(getString(R.string.instance_create_title));
					
					// enable the create button only while the title is not empty
					titleText = (EditText)convertView.findViewById(R.id.instance_edit);
					TextWatcher watcher = new TextWatcher(){

						@Override
						public void afterTextChanged(Editable s) {
							if (s.length() > 0){
					            createBt.setClickable(true);
							}
							else{
								createBt.setClickable(false);
							}
					          
						}

						@Override
						public void beforeTextChanged(CharSequence s, int start,
								int count, int after) {
						}

						@Override
						public void onTextChanged(CharSequence s, int start,
								int before, int count) {
						}
					};
					titleText.addTextChangedListener(watcher);
					titleText.setMaxLines(1);
					// if it is modify then load title
					if(isModify){
						titleText.setText(instanceInfo.getTitle());
					}
				}
			}
			else if(position == 1){
				if(convertView == null){
					convertView = mInflater.inflate(R.layout.instance_create_text_row, null);
					TextView t = (TextView)convertView.findViewById(R.id.row_title);
					t.setText(getString(R.string.instance_create_desc));
					descText = (EditText)convertView.findViewById(R.id.instance_edit);
					descText.setMaxLines(3);
					
					if(isModify){
						descText.setText(instanceInfo.getDesc());
					}
				}
			}
			else if(position == 2){
				if(convertView == null){
					convertView = mInflater.inflate(R.layout.instance_create_member_row, null);
					TextView t = (TextView)convertView.findViewById(R.id.row_title);
					t.setText(getString(R.string.instance_create_member));
				}
					// set members' avatar
					LinearLayout membersGrid = (LinearLayout)convertView.findViewById(R.id.instance_create_member);
					// Row 2 is rebuilt on every call, outside the null check, so it always shows
					// the current memberList.
					membersGrid.removeAllViews();
					
					LinearLayout line = null;
					// There is one cell per member plus the add button, and a new line starts
					// every 7 cells. For example, 8 members give 9 cells: one line of 7 and one
					// line of 2, with the add button last.
					for(int i=0;i<memberList.size() + 1;i++){
						if(i % 7 == 0)
						{
							line = new LinearLayout(mContext);
							line.setLayoutParams(new LinearLayout.LayoutParams(
									LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
							line.setOrientation(LinearLayout.HORIZONTAL);
							membersGrid.addView(line);
						}
						
						// seven avatars per line
						int displayW = DrawableManager.getSystemDisplayWidth(mContext);
						// The cell width is a seventh of the display width after 56 pixels are
						// taken off. For example, 480 gives 424 / 7 = 60 by integer division.
						int w = (displayW - 20 - 36) / 7;
						LinearLayout.LayoutParams tinyLayout = new LinearLayout.LayoutParams(w, w);						
						tinyLayout.setMargins(2, 5, 2, 5);
						
						// The extra cell after the last member is the add button.
						if(i == memberList.size()){
							// add member buttion
							Button bt = new Button(mContext);
							bt.setLayoutParams(tinyLayout);
							line.addView(bt);
							bt.setOnClickListener(new View.OnClickListener(){
								@Override
								public void onClick(View v) {
									Intent intent = new Intent()
									.setClass(InstanceCreatePage.this,
											UserAddPage.class);
									Bundle bundle = new Bundle();
									// UserAddPage receives the current list and returns the edited
									// one under the same "Users" key.
									bundle.putSerializable("Users", memberList);
									intent.putExtras(bundle);
									startActivityForResult(intent, 0);
								}
							});
							bt.setBackgroundResource(R.drawable.instance_member_add_bts);
						}
						else{
							ImageView tinyView = new ImageView(mContext);
							tinyView.setScaleType(ImageView.ScaleType.CENTER_CROP);
							tinyView.setLayoutParams(tinyLayout);
							line.addView(tinyView);
							final InstanceMember pr = memberList.get(i);
							tinyView.setOnClickListener(new View.OnClickListener(){
								@Override
								public void onClick(View v) {
									Intent intent = new Intent()
									.setClass(InstanceCreatePage.this,
											Profile.class);
									intent.putExtra("self", false);
									intent.putExtra("userID", pr.getUid());
									startActivity(intent);
								}
							});
							// The default avatar shows until the fetch started on the next line
							// completes.
							tinyView.setImageResource(R.drawable.user_avatar_default_small);
							DrawableManager.fetchDrawableOnThread(pr.getAvatar(), tinyView);
						}
						
					}

			}
				else{
				if(convertView == null){
					convertView = mInflater.inflate(R.layout.instance_create_delete_row, null);
					Button b = (Button)convertView.findViewById(R.id.instance_delete_bt);
					b.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							LayoutInflater factory = LayoutInflater
							.from(InstanceCreatePage.this);
							final View dialogView = factory.inflate(R.layout.delete_alert_dialog, null);
							TextView t = (TextView)dialogView.findViewById(R.id.alert_text);
							t.setText(getString(R.string.instance_delete_alert));
							new AlertDialog.Builder(InstanceCreatePage.this)
							.setView(dialogView)
							.setPositiveButton(getString(R.string.ok),
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int whichButton) {
											// Runs only after the user confirms; the negative
											// button does nothing.
											new AsynchDeleteInstance().execute();
										}
									})
									.setNegativeButton(getString(R.string.cancel),
											new DialogInterface.OnClickListener() {
												public void onClick(
														DialogInterface dialog,
														int whichButton) {
												}
											}).show();
						}
					});
				}
			}
			return convertView;
		}
		
	}
}

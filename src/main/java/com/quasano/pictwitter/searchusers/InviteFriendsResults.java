/*
 * Fetches the contacts of the mailbox whose credentials arrive as extras, lists them with check
 * boxes, and sends invitations to the checked ones. onCreate starts AsyncRequestWebEmails behind a
 * progress dialog, and its result fills the shared emails list and a ResultsUsersAdapter over it.
 * The row check boxes and the check-all box write their state into emails. The invite button
 * starts AsyncSendInviteEmail, which joins the checked addresses itself. Both tasks share the
 * loadingDialog field and build the full address from the name and emailOption in the same way.
 */
package com.quasano.pictwitter.searchusers;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import com.quasano.pictwitter.R;
import com.quasano.pictwitter.beans.NameAndEmail;
import com.quasano.pictwitter.beans.User;
import com.quasano.pictwitter.util.ErrorHandling;
import com.quasano.pictwitter.util.HttpUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;

public class InviteFriendsResults extends Activity{

	private ResultsUsersAdapter resultsUsersAdapter;
	/**
	 * Null until the first contact response is parsed; after that the adapter, the check boxes and
	 * the send task all read and write this same list.
	 */
	private List<NameAndEmail> emails = null;
	private List<NameAndEmail> selectedEmails = null;
	private ListView resultList = null;
	private String username = null;
	private String password = null;
	private int emailOption = 0;
	ProgressDialog loadingDialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.invite_friends_results);

		Bundle extras = getIntent().getExtras();
		// These keys and emailOption must match the extras InviteFriends puts on its intent.
		username = extras.getString("username");
		password = extras.getString("password");
		emailOption = extras.getInt("emailOption");

		loadingDialog = ProgressDialog.show(this, "", getString(R.string.searching), true);
		loadingDialog.setCancelable(true);
		new AsyncRequestWebEmails().execute(username,password);

		Button inviteBt = (Button)findViewById(R.id.invite);
		inviteBt.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				// emails is null or empty while the fetch is running or after it failed, so at
				// those times the button only shows a toast.
				if(emails == null || emails.size() <=0){
					HttpUtils.toastMsg(getString(R.string.email_invite_no_contacts), InviteFriendsResults.this);
					return;
				}
				selectedEmails = new ArrayList<NameAndEmail>();
				for (int i=0;i<emails.size();i++){
					if(emails.get(i).isChecked()){
						selectedEmails.add(emails.get(i));
					}
				}
				// selectedEmails is used here only to check that at least one contact is chosen;
				// the send task reads the checked flags from emails again.
				if(selectedEmails.size() <=0){
					HttpUtils.toastMsg(getString(R.string.email_invite_choose_contact), InviteFriendsResults.this);
					return;
				}else{
					loadingDialog = ProgressDialog.show(InviteFriendsResults.this, "", 
							getString(R.string.email_invite_sending), true);
					loadingDialog.setCancelable(true);
					new AsyncSendInviteEmail().execute(username,password);
				}
			}
		});

		resultList = (ListView)findViewById(R.id.search_results_list);

		setupCheckALl();
	}

	private void setupCheckALl() {
		CheckBox checkAll = (CheckBox)findViewById(R.id.check_all_box);
		checkAll.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){

			@Override
			public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {
				// nothing to (un)check before the contact list has been loaded
				if(emails == null || resultsUsersAdapter == null){
					return;
				}
				for(int i=0;i<emails.size();i++){
					emails.get(i).setChecked(isChecked);
				}
				// Row check boxes take their state when getView binds them, so the adapter must be
				// told to redraw after the flags change.
				resultsUsersAdapter.notifyDataSetChanged();
			}
		});
	}


	private void handleResultList(JSONArray result) {
		try{
			// Reusing and clearing the list keeps one list shared with any earlier adapter, and a
			// second response replaces the contacts instead of adding to them.
			if(emails == null){
				emails = new ArrayList<NameAndEmail>();
			}else{
				emails.clear();
			}
			for (int i=0; i< result.length();i++){
				// Each contact is a JSON array, not an object. A row with fewer than two elements
				// throws, and the catch below drops the contacts read so far, which were never shown.
				JSONArray jsonOb= result.getJSONArray(i);
				// The constructor gets element 1, then element 0, then true for every contact, so
				// a row [a, b] yields NameAndEmail(b, a, true).
				NameAndEmail nae = new NameAndEmail(jsonOb.getString(1),jsonOb.getString(0),true);
				emails.add(nae);
			}
			resultsUsersAdapter = new ResultsUsersAdapter(this,emails);
			resultList.setAdapter(resultsUsersAdapter);
		}catch(Exception e){
			emails.clear();
			Log.e("InviteFriendsResults",e.getMessage());
			HttpUtils.toastMsg(getString(R.string.connection_fail), InviteFriendsResults.this);
		}
	}

	//get all emails from the mail Box
	private class AsyncRequestWebEmails extends AsyncTask<String,Void,String>{

		@Override
		protected String doInBackground(String... infos) {

			String name = infos[0];  
			String psd = infos[1];

			// Options 1 to 4 append the suffix of the matching spinner entry; option 2, for
			// example, turns the name bob into bob plus the second suffix. A value of 0, or any
			// other value, sends the name as typed.
			switch(emailOption){
			case 1:
				name = name + "@126.com";
				break;
			case 2:
				name = name + "@hotmail.com";
				break;
			case 3:
				name = name + "@yahoo.cn";
				break;
			case 4:
				name = name + "@yahoo.com";
				break;
			default:
				break;
			}
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			nameValuePairs.add(new BasicNameValuePair("Password", psd));
			nameValuePairs.add(new BasicNameValuePair("action", "inviteFriends"));
			nameValuePairs.add(new BasicNameValuePair("UserName", name));
			// The server also receives the raw option, alongside the already completed address.
			nameValuePairs.add(new BasicNameValuePair("EmailOption", String.valueOf(emailOption)));
			return HttpUtils.requestData(HttpUtils.BasicURl, HttpUtils.addCommentParmeter(nameValuePairs));
		}

		@Override
		protected void onPostExecute(String data) {
			if(loadingDialog != null && loadingDialog.isShowing()){
				loadingDialog.dismiss();
			}
			// A null or empty array is treated as a credential failure, so a mailbox with no
			// contacts gets the same wrong user name or password message.
			JSONArray result = ErrorHandling.handleJArrayResponse(data, InviteFriendsResults.this);

			if (result == null || result.length()==0) {
				HttpUtils.toastMsg(getString(R.string.email_invite_wrong_uname_pw), InviteFriendsResults.this);
			} else {
				handleResultList(result);
			}
		}
	}

	private class AsyncSendInviteEmail extends AsyncTask<String,Void,String>{

		@Override
		protected String doInBackground(String... infos) {

			String name = infos[0];  
			String psd = infos[1];

			switch(emailOption){
			case 1:
				name = name + "@126.com";
				break;
			case 2:
				name = name + "@hotmail.com";
				break;
			case 3:
				name = name + "@yahoo.cn";
				break;
			case 4:
				name = name + "@yahoo.com";
				break;
			default:
				break;
			}

			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			nameValuePairs.add(new BasicNameValuePair("Password", psd));
			nameValuePairs.add(new BasicNameValuePair("action", "sendInviteEmails"));
			nameValuePairs.add(new BasicNameValuePair("UserName", name));
			// Unlike the fetch, the send request also carries the logon name of the User instance.
			nameValuePairs.add(new BasicNameValuePair("LogonName", User.getInstance(null,null).getLogonName()));
			nameValuePairs.add(new BasicNameValuePair("EmailOption", String.valueOf(emailOption)));

			StringBuilder sbd = new StringBuilder();
			int num = 0;
			// Checked addresses are joined with commas and no spaces; checked a@x and b@y, for
			// example, give a@x,b@y. Unchecked rows are skipped without leaving empty slots.
			for(int i=0;i<emails.size();i++){
				if(emails.get(i).isChecked()){
					String email = emails.get(i).getEmail();
					if(num > 0){
						sbd.append(","+email);
					}else{
						sbd.append(email);
					}
					num++;
				}

			}
			String sendemails = sbd.toString();

			nameValuePairs.add(new BasicNameValuePair("SendEmails", sendemails));
			return HttpUtils.requestData(HttpUtils.BasicURl, HttpUtils.addCommentParmeter(nameValuePairs));
		}

		@Override
		protected void onPostExecute(String data) {
			if(loadingDialog != null && loadingDialog.isShowing()){
				loadingDialog.dismiss();
			}

			JSONArray result = ErrorHandling.handleJArrayResponse(data, InviteFriendsResults.this);
			
			// Only null counts as failure; any array, even an empty one, is reported as success.
			if (result == null) {
				HttpUtils.toastMsg(getString(R.string.email_invite_failed), InviteFriendsResults.this);
			} else {
				HttpUtils.toastMsg(getString(R.string.email_invite_success), InviteFriendsResults.this);
			}
		}
	}

	private class ResultsUsersAdapter extends ArrayAdapter<NameAndEmail> {

		private LayoutInflater mInflater;

		public ResultsUsersAdapter(Activity activity, List<NameAndEmail> itemListRows) {
			// Resource id 0 is passed because getView inflates email_list_row itself and never
			// uses the adapter's default layout.
			super(activity, 0, itemListRows);
			mInflater = activity.getLayoutInflater();
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			final ViewHolder holder;

			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.email_list_row, null);
				holder = new ViewHolder();

				holder.userNameView = (TextView) convertView.findViewById(R.id.user_name);
				holder.emailView = (TextView) convertView.findViewById(R.id.email);
				holder.checkBox = (CheckBox) convertView.findViewById(R.id.selected_box);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			NameAndEmail row = getItem(position);
			holder.userNameView.setText(row.getName());
			holder.emailView.setText(row.getEmail());
			// The listener is replaced before setChecked is called, so on a recycled row the old
			// listener, still tied to its former position, never copies this row's state onto that
			// other contact.
			holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){

				@Override
				public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {
					emails.get(position).setChecked(isChecked);

				}
			});
			holder.checkBox.setChecked(emails.get(position).isChecked());
			Log.i("InviteFriendsResults","posisiont :"+position+" checked:"+emails.get(position).isChecked());
			return convertView;
		}

		public class ViewHolder {
			TextView userNameView;
			TextView emailView;
			CheckBox checkBox;
		}
	}



}

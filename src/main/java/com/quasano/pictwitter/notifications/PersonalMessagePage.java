/*
 * Shows a two-person message thread held in msgList, the list behind msgAdapter. Three AsyncTasks
 * change that list on the UI thread after their request to HttpUtils.BasicURl: AsyncGetMessages
 * puts fetched pages above the rows, AsyncSendMessage appends the sent message at the bottom, and
 * AsyncDeleteMessage removes one row. All three post action "message" and differ by Add: 0 reads,
 * 1 sends and -1 deletes. onCreate builds the views only for a signed-in user. getExtras, also run
 * from onNewIntent, sets toID and restarts the thread from Start 0.
 */
package com.quasano.pictwitter.notifications;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.mobclick.android.MobclickAgent;
import com.quasano.pictwitter.Logon;
import com.quasano.pictwitter.R;
import com.quasano.pictwitter.WorldView;
import com.quasano.pictwitter.beans.MessageDetailRow;
import com.quasano.pictwitter.beans.User;
import com.quasano.pictwitter.util.DrawableManager;
import com.quasano.pictwitter.util.ErrorHandling;
import com.quasano.pictwitter.util.HttpUtils;
import com.quasano.pictwitter.util.PicStreamUtils;
import com.quasano.pictwitter.util.TimeHelper;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The conversation with one user: the messages, oldest at the top, a row to load earlier ones, and
 * an input to write a new one. Extras: toID and userName of the other user, and composing to open
 * with the input focused.
 */
public class PersonalMessagePage extends Activity {

	/**
	 * The send limit, checked against the trimmed text. The counter shows the untrimmed length, so
	 * "  hi  " reads 6/140 while only 2 characters are sent.
	 */
	private static final int MSG_LIMIT = 140;
	/**
	 * Page size for each fetch. A page shorter than this means no earlier messages remain, which
	 * hides the load-earlier row.
	 */
	private static final int MSGS_LIMIT = 20;

	private int toID;
	private String userName;
	private TextView titleView;
	private ListView listView;
	private TextView earlierView;
	private EditText inputView;
	private TextView inputCntView;
	private List<MessageDetailRow> msgList = new ArrayList<MessageDetailRow>();
	private MessagesAdapter msgAdapter;
	/**
	 * Set in onPreExecute and cleared in onPostExecute, both on the UI thread, so a tap on the
	 * load-earlier row never starts a second fetch while one is running.
	 */
	private boolean isLoading = false;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.personal_msg_page);

		// Either a user is already held or the sign-in check succeeds. Otherwise no views are set
		// up and WorldView is opened instead.
		if (User.getInstance(null, null) != null || Logon.checkUserlogoned(this)) {
			titleView = (TextView) findViewById(R.id.msg_page_title);
			listView = (ListView) findViewById(R.id.msgs_list);
			inputView = (EditText) findViewById(R.id.msg_input);
			inputCntView = (TextView) findViewById(R.id.msg_input_cnt);

			earlierView = new TextView(this);
			earlierView.setText(getString(R.string.see_earlier_msgs));
			earlierView.setPadding(10, 10, 10, 10);
			earlierView.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Start counts the messages already shown, the sent ones included.
					if (!isLoading)
						new AsyncGetMessages().execute(msgList.size());
				}
			});
			// The header is added before setAdapter, which older ListView versions require. It
			// stays GONE until a full page arrives.
			listView.addHeaderView(earlierView);
			earlierView.setVisibility(View.GONE);
			msgAdapter = new MessagesAdapter(this, msgList);
			listView.setAdapter(msgAdapter);

			setupInput();
			getExtras();
		} else {
			Intent intent = new Intent(this, WorldView.class);
			startActivity(intent);
		}
	}

	/**
	 * The page is brought to the front for whichever user was asked for, so the conversation is
	 * loaded again from the newest message.
	 */
	public void onNewIntent(Intent newIntent) {
		super.onNewIntent(newIntent);
		setIntent(newIntent);
		// listView is null when onCreate took the signed-out branch, and getExtras would then fail
		// on the unset views.
		if (listView != null)
			getExtras();
	}

	private void getExtras() {
		Bundle extras = getIntent().getExtras();
		toID = extras.getInt("toID");
		userName = extras.getString("userName");
		titleView.setText(getString(R.string.msg_page_title_pre) + userName
				+ getString(R.string.msg_page_title_post));

		// The old thread is cleared at once, so the previous user's messages never show under the
		// new title while the first page loads.
		msgList.clear();
		msgAdapter.notifyDataSetChanged();
		earlierView.setVisibility(View.GONE);
		new AsyncGetMessages().execute(0);

		if (extras.getBoolean("composing", false))
			inputView.requestFocus();
	}

	private void setupInput() {
		inputCntView.setText("0/" + MSG_LIMIT);
		inputView.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s) {
				inputCntView.setText(s.length() + "/" + MSG_LIMIT);
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
		});

		Button okBt = (Button) findViewById(R.id.msg_ok_bt);
		okBt.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String content = inputView.getText().toString().trim();
				if (content.length() == 0) {
					// Nothing is sent for empty or whitespace-only input; a toast is shown
					// instead.
					HttpUtils.toastMsg(getString(R.string.msg_content_missing), PersonalMessagePage.this);
				} else if (content.length() > MSG_LIMIT) {
					HttpUtils.toastMsg(getString(R.string.msg_over_limit_prefix) + MSG_LIMIT
							+ getString(R.string.msg_over_limit_postfix), PersonalMessagePage.this);
				} else {
					new AsyncSendMessage().execute(content);
				}
			}
		});
	}

	private void scrollToLast() {
		// ListView positions count the header, even while it is GONE. With one header and 5
		// messages this selects position 5, the last message.
		listView.setSelection(msgAdapter.getCount() + listView.getHeaderViewsCount() - 1);
	}

	private void showDeleteDialog(final MessageDetailRow row) {
		new AlertDialog.Builder(this)
				.setMessage(getString(R.string.msg_delete_alert))
				.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// The row object itself is handed to the task, which removes that same
						// entry once the server confirms.
						new AsyncDeleteMessage().execute(row);
					}
				})
				.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
					}
				}).show();
	}

	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	/**
	 * Asks for one page of the conversation from the given start, newest first, and puts it above
	 * the messages already shown.
	 */
	private class AsyncGetMessages extends AsyncTask<Integer, Void, String> {
		private int start;
		private int forID;

		protected void onPreExecute() {
			isLoading = true;
		}

		@Override
		protected String doInBackground(Integer... params) {
			start = params[0];
			// toID is read once and kept, so onPostExecute can tell whether this page still
			// belongs to the user now shown.
			forID = toID;
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			nameValuePairs.add(new BasicNameValuePair("action", "message"));
			nameValuePairs.add(new BasicNameValuePair("To", String.valueOf(forID)));
			nameValuePairs.add(new BasicNameValuePair("Add", "0"));
			nameValuePairs.add(new BasicNameValuePair("Start", String.valueOf(start)));
			nameValuePairs.add(new BasicNameValuePair("Limit", String.valueOf(MSGS_LIMIT)));
			return HttpUtils.requestData(HttpUtils.BasicURl, HttpUtils.addCommentParmeter(nameValuePairs));
		}

		@Override
		protected void onPostExecute(String result) {
			// isLoading is cleared even when the answer is dropped, so the load-earlier row works
			// again.
			isLoading = false;
			// An answer for a user other than the one now shown is dropped.
			if (forID != toID)
				return;
			JSONArray msgs = ErrorHandling.handleJArrayResponse(result, PersonalMessagePage.this);
			if (msgs == null) {
				HttpUtils.toastMsg(getString(R.string.connection_fail), PersonalMessagePage.this);
				return;
			}
			try {
				for (int i = 0; i < msgs.length(); i++) {
					// Pages come newest first, and inserting each at index 0 reverses them. A
					// reply of m20, m19 … m1 leaves m1 at the top and m20 just above the rows
					// already shown, so an earlier page lands above the current thread.
					msgList.add(0, new MessageDetailRow(msgs.getJSONObject(i)));
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			// A full page of 20 shows the load-earlier row; fewer hides it.
			earlierView.setVisibility(msgs.length() >= MSGS_LIMIT ? View.VISIBLE : View.GONE);
			msgAdapter.notifyDataSetChanged();
			// Only the first page jumps to the newest message; an earlier page does not move the
			// selection.
			if (start == 0)
				scrollToLast();
		}
	}

	private class AsyncSendMessage extends AsyncTask<String, Void, String> {

		@Override
		protected String doInBackground(String... params) {
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			nameValuePairs.add(new BasicNameValuePair("action", "message"));
			nameValuePairs.add(new BasicNameValuePair("To", String.valueOf(toID)));
			nameValuePairs.add(new BasicNameValuePair("Add", "1"));
			nameValuePairs.add(new BasicNameValuePair("Content", params[0]));
			return HttpUtils.requestData(HttpUtils.BasicURl, HttpUtils.addCommentParmeter(nameValuePairs));
		}

		@Override
		protected void onPostExecute(String result) {
			JSONObject msg = ErrorHandling.handleJObjResponse(result, PersonalMessagePage.this);
			if (msg != null) {
				// The reply is the stored message, appended at the bottom as the newest. The input
				// is cleared only on success, so after a failed send the text is still there to
				// retry.
				msgList.add(new MessageDetailRow(msg));
				msgAdapter.notifyDataSetChanged();
				scrollToLast();
				inputView.setText("");
				HttpUtils.toastMsg(getString(R.string.msg_sent), PersonalMessagePage.this);
			} else if (result != null && ErrorHandling.getErrorNumber(result) == -5002) {
				HttpUtils.toastMsg(getString(R.string.meow_fail_blocked), PersonalMessagePage.this);
			} else if (result != null && ErrorHandling.getErrorNumber(result) == -5003) {
				HttpUtils.toastMsg(getString(R.string.meow_fail_be_blocked), PersonalMessagePage.this);
			} else {
				HttpUtils.toastMsg(getString(R.string.msg_send_fail), PersonalMessagePage.this);
			}
		}
	}

	private class AsyncDeleteMessage extends AsyncTask<MessageDetailRow, Void, String> {
		private MessageDetailRow row;

		@Override
		protected String doInBackground(MessageDetailRow... params) {
			// Kept for onPostExecute, which removes this exact row.
			row = params[0];
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			nameValuePairs.add(new BasicNameValuePair("action", "message"));
			nameValuePairs.add(new BasicNameValuePair("To", String.valueOf(toID)));
			nameValuePairs.add(new BasicNameValuePair("Add", "-1"));
			nameValuePairs.add(new BasicNameValuePair("ID", String.valueOf(row.getID())));
			return HttpUtils.requestData(HttpUtils.BasicURl, HttpUtils.addCommentParmeter(nameValuePairs));
		}

		@Override
		protected void onPostExecute(String result) {
			if (ErrorHandling.handleJObjResponse(result, PersonalMessagePage.this) != null) {
				// List.remove matches by equals, and nothing is reloaded, so the list simply loses
				// one entry.
				msgList.remove(row);
				msgAdapter.notifyDataSetChanged();
				HttpUtils.toastMsg(getString(R.string.msg_deleted), PersonalMessagePage.this);
			} else {
				HttpUtils.toastMsg(getString(R.string.msg_delete_failed), PersonalMessagePage.this);
			}
		}
	}

	private class MessagesAdapter extends ArrayAdapter<MessageDetailRow> {
		private LayoutInflater mInflater;
		private PicStreamUtils picStreamUtils;

		public MessagesAdapter(Activity context, List<MessageDetailRow> rows) {
			// Resource 0 is never used, since getView inflates msgs_list_row itself. The adapter
			// shares msgList, so changes to that list show after notifyDataSetChanged.
			super(context, 0, rows);
			mInflater = context.getLayoutInflater();
			picStreamUtils = new PicStreamUtils(context);
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// Rows are recycled. The holder caches the child views on the row's tag, so
			// findViewById runs only when a row is first inflated.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.msgs_list_row, null);
				holder.head = (ImageView) convertView.findViewById(R.id.user_head);
				holder.name = (TextView) convertView.findViewById(R.id.user_name);
				holder.date = (TextView) convertView.findViewById(R.id.date);
				holder.content = (TextView) convertView.findViewById(R.id.content_text);
				holder.deleteBt = (ImageView) convertView.findViewById(R.id.msg_delete_bt);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			final MessageDetailRow row = getItem(position);
			// The default avatar is set first, so a recycled row does not show the previous user's
			// picture until this row's fetch finishes.
			holder.head.setImageResource(R.drawable.user_avatar_default_small);
			DrawableManager.fetchDrawableOnThread(row.getHeadUrl(), holder.head);
			holder.name.setText(row.getName());
			holder.date.setText(TimeHelper.getPreviosTimeFormat(row.getCreatedDtime(), PersonalMessagePage.this));
			holder.content.setText(row.getContent());
			// One's own messages stand apart from the other user's.
			if (row.isSelf())
				convertView.setBackgroundColor(Color.WHITE);
			else
				convertView.setBackgroundResource(R.color.msgs_list_row_bg_color);
			picStreamUtils.setupProfileAccess(row.getUserID(), holder.head, holder.name);
			// The listener is replaced on every bind, so a recycled row deletes its current
			// message rather than the one it first showed.
			holder.deleteBt.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					showDeleteDialog(row);
				}
			});
			return convertView;
		}

		public class ViewHolder {
			ImageView head;
			TextView name;
			TextView date;
			TextView content;
			ImageView deleteBt;
		}
	}
}

/*
 * Asks the user to confirm deleting every message exchanged with one user, then sends the delete
 * request in the background. showMsgDeleteDialog builds the prompt by placing the user name
 * between two string resources. The OK button starts AsynchDeleteMsg, whose response is parsed
 * back on the UI thread to show a success or failure toast. On success it also invokes
 * msgDeleteCallback if one was set.
 */
package com.quasano.pictwitter.notifications;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.quasano.pictwitter.R;
import com.quasano.pictwitter.util.ErrorHandling;
import com.quasano.pictwitter.util.HttpUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class MessageUtils {

	/**
	 * Optional hook set by the caller. It runs only after a successful deletion, so leaving it
	 * null just skips any follow-up.
	 */
	public MessagesDeleteCallback msgDeleteCallback = null;
	private Context context;

	public MessageUtils(Context con) {
		context = con;
	}

	/**
	 * toUserID is captured as final so the OK listener can pass it to the task once the dialog is
	 * confirmed. Cancel only dismisses the dialog.
	 */
	public void showMsgDeleteDialog(final long toUserID, String username) {
		View text = LayoutInflater.from(context).inflate(
				R.layout.delete_message_dialog, null);
		TextView tx = (TextView) text.findViewById(R.id.delete_alert_textview);
		final String msg = context.getString(R.string.msg_all_delete_alert_prefix)
				+ username + context.getString(R.string.msg_all_delete_alert_postfix);
		tx.setText(msg);
		new AlertDialog.Builder(context)
				.setView(text)
				.setPositiveButton(
						context.getString(R.string.ok),
						new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog,
									int whichButton) {
								new AsynchDeleteMsg().execute(new Long[] { toUserID });
							}
						})
				.setNegativeButton(
						context.getString(R.string.cancel),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {

							}
						}).show();
	}

	/**
	 * Takes the target user ID as its single parameter. It returns the raw response text, or null
	 * when building or sending the request throws.
	 */
	private class AsynchDeleteMsg extends AsyncTask<Long, Void, String> {

		@Override
		protected String doInBackground(Long... params) {
			try {
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
				nameValuePairs.add(new BasicNameValuePair("action", "message"));
				nameValuePairs.add(new BasicNameValuePair("To", String.valueOf(params[0])));
				// The server chooses the operation from these values, and this request always
				// sends Add as -2 with the target in To.
				nameValuePairs.add(new BasicNameValuePair("Add", "-2"));
				return HttpUtils.requestData(HttpUtils.BasicURl,
						HttpUtils.addCommentParmeter(nameValuePairs));
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		// onPostExecute displays the results of the AsyncTask.
		@Override
		protected void onPostExecute(String result) {
			try {
				// The failure toast shows whenever handleJObjResponse yields null, which includes
				// a null result from doInBackground being passed in. The callback fires only on
				// the success path.
				JSONObject jobj = ErrorHandling.handleJObjResponse(result, context);
				if (jobj != null) {
					HttpUtils.toastMsg(context.getString(R.string.msg_all_delete_done), context);
					if (msgDeleteCallback != null) {
						msgDeleteCallback.callbackCall();						
					}
				} else {
					HttpUtils.toastMsg(context.getString(R.string.msg_all_delete_failed), context);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public interface MessagesDeleteCallback {
		void callbackCall();
	}
	
}

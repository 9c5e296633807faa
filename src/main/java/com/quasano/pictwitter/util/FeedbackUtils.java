/*
 * Shows Android dialogs for sending general feedback and for reporting a picture, then posts the
 * entered text to the server on background tasks. feedbackDialog keeps its input box in a field,
 * and Send copies the text into feedbackText before starting AsyncSendFeedback, which reads that
 * field off the UI thread. For signed-in users, a long press on a feed image opens a menu to
 * download the original picture or report it. Reporting opens reportDescDialog, which passes a
 * type code, an id and the reason to AsyncReportInappr. Both tasks build form parameters, call
 * HttpUtils.requestData and show a toast that depends on whether ErrorHandling returns a JSON
 * array.
 */
package com.quasano.pictwitter.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.quasano.pictwitter.Exception.CustomExceptionHandler;
import com.quasano.pictwitter.R;
import com.quasano.pictwitter.beans.PicStreamRow;
import com.quasano.pictwitter.beans.User;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;

public class FeedbackUtils {
	/**
	 * Used to inflate layouts, build dialogs, read strings, start keyboard hiding and show toasts,
	 * both on the UI thread and in the tasks' result callbacks.
	 */
	private Context context;
	/**
	 * Set by each feedbackDialog call; AsyncSendFeedback clears it after a successful send.
	 */
	private EditText contentInput;
	/**
	 * Must be assigned before AsyncSendFeedback runs, because doInBackground reads this field
	 * rather than a task parameter.
	 */
	private String feedbackText;

	public FeedbackUtils(Context con) {
		this.context = con;
	}

	public void feedbackDialog() {
		View text = LayoutInflater.from(context).inflate(
				R.layout.feedback_dialog, null);
		contentInput = (EditText) text.findViewById(R.id.feedback_content);
		new AlertDialog.Builder(context)
				.setTitle(context.getString(R.string.menu_feedback))
				.setView(text)
				.setPositiveButton(
						context.getString(R.string.send),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {

								feedbackText = contentInput.getText()
										.toString();
								// Empty input sends nothing, but the text is not trimmed, so input
								// made only of spaces is still sent.
								if (feedbackText.length() > 0) {
									new AsyncSendFeedback().execute();
								}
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

	public void setupFeedImgLongPress(ImageView v, final PicStreamRow pr) {
		// Guests get no long-press listener at all, so the report and download menu cannot be
		// reached.
		if (User.isGuest() == false) {
			final PicStreamRow picRow = pr;
			v.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					showLongPressDialog(picRow);
					// Returning true marks the long press as handled.
					return true;
				}
			});
		}
	}

	private void showLongPressDialog(final PicStreamRow pr) {
		// A null row shows no menu.
		if (pr != null) {
			final PicStreamRow picRow = pr;
			final String[] opt = { context.getString(R.string.download_sdcard),
					context.getString(R.string.report_inappropriate) };
			new AlertDialog.Builder(context)
					.setItems(opt, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int index) {
							// The index follows the order of opt: 0 downloads and 1 reports.
							switch (index) {
							case 0:// save
								ShareUtils mShareUtils = new ShareUtils(context);
								// DownloadTask is an inner class of ShareUtils, so it needs a
								// ShareUtils instance; it receives the original-size picture URL.
								mShareUtils.new DownloadTask()
										.execute(new String[] { picRow
												.getOriURL() });
								break;
							case 1:// report
								// Type 1 makes AsyncReportInappr send the id as PicID.
								reportDescDialog(1, picRow.getPicID());
								break;
							default:
								break;

							}
						}
					})
					.setNegativeButton(context.getString(R.string.cancel),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface d,
										int which) {
									d.dismiss();
								}
							}).show();
		}
	}

	/**
	 * type decides how the id is sent: 1 sends it as PicID, 2 as CommentID, and any other value
	 * sends no id but still sends the Type.
	 */
	public void reportDescDialog(final int type, final long id) {
		LayoutInflater factory = LayoutInflater.from(context);
		final View textEntryView = factory.inflate(R.layout.share_desc_dialog,
				null);
		final EditText et = (EditText) textEntryView
				.findViewById(R.id.fwd_desc);
		et.setHint(R.string.report_desc_hint);

		String title = context.getString(R.string.report_desc_title);
		new AlertDialog.Builder(context)
				.setView(textEntryView)
				.setTitle(title)
				.setPositiveButton(context.getString(R.string.ok),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {

								// Starting from an empty string means Content is always sent, even
								// when the box is left blank.
								String r = "";
								if (et.getText() != null) {
									r = et.getText().toString().trim();
								}
								new AsyncReportInappr().execute(
										String.valueOf(type),
										String.valueOf(id), r
										);
								// Hides the soft keyboard opened for the text box once the report
								// has been started.
								TextEditUtils.hideKeyboard(context);
							}
						})
				.setNegativeButton(context.getString(R.string.cancel),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								dialog.cancel();
								TextEditUtils.hideKeyboard(context);
							}
						}).show();
	}

	private class AsyncReportInappr extends AsyncTask<String, Void, String> {

		@Override
		protected String doInBackground(String... params) {
			// The capacity of 3 is only a starting size; the list grows to hold up to six pairs.
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(3);
			nameValuePairs.add(new BasicNameValuePair("action", "feedback"));
			nameValuePairs.add(new BasicNameValuePair("UserName",
					URLEncoder.encode(User.getInstance(null, null).getName())));
			String type = params[0];
			if (type.equals("1")) {
				nameValuePairs.add(new BasicNameValuePair("PicID", params[1]));
			} else if (type.equals("2")) {
				nameValuePairs
						.add(new BasicNameValuePair("CommentID", params[1]));
			}
			// Called from reportDescDialog, this is never null, so Content is always present.
			if (params[2] != null)
				nameValuePairs.add(new BasicNameValuePair("Content",
						URLEncoder.encode(params[2])));
			nameValuePairs.add(new BasicNameValuePair("Type", type));
			nameValuePairs.add(new BasicNameValuePair("Source", "0"));

			return HttpUtils.requestData(HttpUtils.BasicURl,
					HttpUtils.addCommentParmeter(nameValuePairs));
		}

		@Override
		protected void onPostExecute(String data) {
			// A null result counts as a failed connection, and any non-null array counts as a sent
			// report.
			JSONArray result = ErrorHandling.handleJArrayResponse(data, context);
			if (result == null) {
				HttpUtils.toastMsg(context.getString(R.string.connection_fail),
						context);
			} else {
				HttpUtils.toastMsg(context.getString(R.string.report_sent),
						context);
			}
		}
	}

	private class AsyncSendFeedback extends AsyncTask<String, Void, String> {

		@Override
		protected String doInBackground(String... infos) {
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(3);
			nameValuePairs.add(new BasicNameValuePair("action", "feedback"));
			nameValuePairs.add(new BasicNameValuePair("UserName",
					URLEncoder.encode(User.getInstance(null, null).getName())));
			nameValuePairs.add(new BasicNameValuePair("Content", URLEncoder
					.encode(feedbackText)));
			nameValuePairs.add(new BasicNameValuePair("Source", "0"));
			// Type 0 separates general feedback from the report codes 1 and 2 used by
			// AsyncReportInappr.
			nameValuePairs.add(new BasicNameValuePair("Type", "0"));
			// Device model and package details go with the feedback but are not added to reports.
			nameValuePairs.add(new BasicNameValuePair("Model", CustomExceptionHandler.getModel()));
			nameValuePairs.add(new BasicNameValuePair("Version", CustomExceptionHandler.getPackageInfo(context)));
			return HttpUtils.requestData(HttpUtils.BasicURl,
					HttpUtils.addCommentParmeter(nameValuePairs));
		}

		@Override
		protected void onPostExecute(String data) {
			JSONArray result = ErrorHandling.handleJArrayResponse(data, context);
			if (result == null) {
				HttpUtils.toastMsg(context.getString(R.string.connection_fail),
						context);
			} else {
				HttpUtils
						.toastMsg(context.getString(R.string.feedback_sent),
								context);
				// Runs only on success, so after a failure the typed text stays in the box.
				contentInput.setText("");
			}
		}

	}
}

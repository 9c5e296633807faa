/*
 * Lets a user share, forward, delete or download one picture row, using Android dialogs,
 * AsyncTasks and Intents. A caller builds ShareUtils with an Activity context, sets picRow (and
 * position when deleting from the stream), then calls a dialog method such as showSharingDialog or
 * showDeleteDialog. Menu choices either start another app through an Intent, or open a text or
 * e-mail dialog whose OK button starts an AsyncTask that posts name/value pairs to
 * HttpUtils.BasicURl and toasts the result. The e-mail dialog, the contact-picking helpers and the
 * forward/share description dialogs share state through the emailInput, emailsFromContacts,
 * nameFromContactsEmail and fwdDescCharCnt fields. The MMS, other-apps and download paths all get
 * a media Uri from getPicFileInMedia, which reuses an image already in MediaStore or downloads and
 * registers a new one.
 */
package com.quasano.pictwitter.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.quasano.pictwitter.PicStream;
import com.quasano.pictwitter.PicZoomView;
import com.quasano.pictwitter.Profile;
import com.quasano.pictwitter.R;
import com.quasano.pictwitter.beans.PicStreamRow;
import com.quasano.pictwitter.beans.User;
import com.quasano.pictwitter.facebook.FacebookShare;
import com.quasano.pictwitter.share.ShareTwitter;
import com.quasano.pictwitter.share.Tumblr;
import com.quasano.pictwitter.share.flickr.UploadActivity;
import com.quasano.pictwitter.sina.WeiboUtils;
import com.quasano.pictwitter.util.qweibo.QWeiboMain;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

//Utilities for sharing pictures to different websites: QWeibo, SinaWeibo, Facebook, Twitter, Email, SMS etc
public class ShareUtils {
	
	/**
	 * Index of picRow inside PicStream.itemList; AsyncDelete removes that index after a successful
	 * delete, so it must still point at the same row when the task finishes.
	 */
	public int position;
	/**
	 * Cast to Activity by every method that starts activities or dialogs, so it must be an
	 * Activity for those paths, not just any Context.
	 */
	private Context context;
	/**
	 * Row being acted on; nearly every method dereferences it, so it must be set before any share,
	 * forward, delete or download call.
	 */
	public PicStreamRow picRow;
	/**
	 * Running character count of the description field in the forward/share dialogs, kept by the
	 * TextWatcher from setupFwdDescCharLimit and reset to 0 each time one of those dialogs is
	 * built.
	 */
	private int fwdDescCharCnt;
	
    /**
     * Holds the media Uri computed by the most recent shareThruApps call; null if the lookup or
     * download failed.
     */
    private Uri uriSavedForShare;
	/**
	 * Set by showEmailShareDialog; backFromPickContactEmail and selectEmail append to it, so the
	 * e-mail dialog must be built before a contact pick returns.
	 */
	public EditText emailInput;
	
	/**
	 * Lets the owner react after a picture is deleted on the server, for screens other than the
	 * stream list that AsyncDelete updates itself.
	 */
	public interface PictureDeleteCallback {
		public void callbackCall();
	}
	/**
	 * Optional; AsyncDelete calls it only after a successful delete and after any PicStream list
	 * update.
	 */
	public PictureDeleteCallback picDeleteCallback = null;

	
	/**
	 * Id passed to Activity.showDialog from the share menus; the hosting Activity receives 0 in
	 * its dialog-creation callback and has to build the e-mail dialog for it.
	 */
	private static final int EMAIL_SHARE_DIALOG = 0;
	/**
	 * Together with QWEIBO_SHARE_DIALOG, used only inside this class to pick the posting branch in
	 * shareDescDialog.
	 */
	private static final int SINA_SHARE_DIALOG = 2;
	private static final int QWEIBO_SHARE_DIALOG = 3;
	/**
	 * Cached once per process by getLocale; later changes to the device locale are not picked up
	 * while the class stays loaded.
	 */
	private static Locale locale = null;
	
	//for email contact selection
	private List<String> emailsFromContacts;
	private String nameFromContactsEmail;
	
	/**
	 * Use this constructor when position is not needed, as position then stays 0 and a delete from
	 * PicStream would remove row 0.
	 */
	public ShareUtils(Context con) {
		context = con;
	}
	
	/**
	 * Constructor for stream rows, where pos is the row's index in PicStream.itemList and is used
	 * by AsyncDelete.
	 */
	public ShareUtils(Context con, int pos) {
		context = con;
		position = pos;
	}

	//display a toast message at top
    private void toastMsg(String msg ) {
    	// Uses the application context so the toast does not depend on the Activity's window; the
    	// toast is placed at the top with an 80 pixel vertical offset.
    	Toast toast = Toast.makeText(context.getApplicationContext(), msg, Toast.LENGTH_LONG);
    	toast.setGravity(Gravity.TOP, 0, 80);
        toast.show();
    }
	
    
    //for deleting a picstream
	public Dialog showDeleteDialog() {
		// The delete confirmation only shows a layout; OK starts AsyncDelete and Cancel does
		// nothing beyond the default dismiss.
		LayoutInflater factory = LayoutInflater.from(context);
		final View textEntryView = factory.inflate(R.layout.delete_alert_dialog, null);
		
		// The dialog is only created, not shown, so the caller is expected to return it from the
		// Activity's dialog callback or call show itself.
		return new AlertDialog.Builder(context)
			.setView(textEntryView)
			.setPositiveButton(context.getString(R.string.ok), 
			    new DialogInterface.OnClickListener() {
			    	public void onClick(DialogInterface dialog, int whichButton) {
			    		new AsyncDelete().execute();
			    	}
			    }
			)
			.setNegativeButton(context.getString(R.string.cancel), 
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
				    }
			    }
			)
		.create();
	}
	
	//delete a picstream
	private class AsyncDelete extends AsyncTask<String, Void, String> {
	    /**
	     * Posts the "pictures" action for picRow's PicID with Add set to -1 and returns the raw
	     * response text, or whatever HttpUtils gives on failure.
	     */
	    @Override
	    protected String doInBackground(String... infos) {
	        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(3);
	        nameValuePairs.add(new BasicNameValuePair("action", "pictures"));
	        // picRow is read on the background thread, so it must not be replaced while the task
	        // runs.
	        nameValuePairs.add(new BasicNameValuePair("PicID", String.valueOf(picRow.getPicID())));
	        nameValuePairs.add(new BasicNameValuePair("Add", "-1"));
	        return HttpUtils.requestData(HttpUtils.BasicURl, HttpUtils.addCommentParmeter(nameValuePairs));
	    }

	    @Override
	    protected void onPostExecute(String data) {
	    	// A null result from ErrorHandling is treated as a failed connection; any non-null
	    	// array counts as a successful delete.
	    	JSONArray result = ErrorHandling.handleJArrayResponse(data, context);	    	
	        if (result == null) {
	            toastMsg(context.getString(R.string.connection_fail));
	        } else {
	            toastMsg(context.getString(R.string.pic_deleted));
	            
	            // Only when the context is exactly PicStream is the shared static stream list
	            // edited; Profile and subclasses are left alone and rely on picDeleteCallback
	            // instead.
	            if (context.getClass() != Profile.class &&
	            	context.getClass() == PicStream.class) {
	                com.quasano.pictwitter.PicStream.itemList.remove(position);
	                com.quasano.pictwitter.PicStream.streamAdapter.notifyDataSetChanged();
	                com.quasano.pictwitter.PicStream.totalRecord--;  
	                // Rows before LocalAddedCount are locally added entries, so removing one of
	                // them shrinks that count too: deleting position 2 with LocalAddedCount 5
	                // leaves it at 4, while deleting position 7 leaves it unchanged.
	                if (position < com.quasano.pictwitter.PicStream.LocalAddedCount) {
	                	com.quasano.pictwitter.PicStream.LocalAddedCount--;
	                }
	            }
	            
	            if (picDeleteCallback != null) {
	            	picDeleteCallback.callbackCall();
	            }
	        }
	    } //OnPostExecute
	} //delete

	
	//dialog to input an email address for sharing
	public Dialog showEmailShareDialog() {
		// Builds the e-mail share dialog and stores its address field in emailInput so contact
		// results can be appended to it later.
		LayoutInflater factory = LayoutInflater.from(context);
		final View textEntryView = factory.inflate(R.layout.email_share_dialog, null);
		emailInput = ((EditText) textEntryView.findViewById(R.id.share_email_input));
		
		Button contactsBt =((Button) textEntryView.findViewById(R.id.share_email_contacts_bt));
		contactsBt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Opens the system contact picker with request code 6; the Activity's result
				// handler must pass the returned Intent to backFromPickContactEmail.
				Intent intentContact = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
				((Activity)context).startActivityForResult(intentContact, 6);						 
			}
		});

		return new AlertDialog.Builder(context)
			.setTitle(context.getString(R.string.email_share))
			.setView(textEntryView)
			.setPositiveButton(context.getString(R.string.ok), 
			    new DialogInterface.OnClickListener() {
			        public void onClick(DialogInterface dialog, int whichButton) {
			        	String emails = ((EditText) textEntryView.findViewById(R.id.share_email_input)).getText().toString();
			        	// sanitizeEmails has three outcomes here: null means some address was
			        	// invalid, an empty string means nothing usable was typed, and anything
			        	// else is sent as the cleaned list.
			        	String se = HttpUtils.sanitizeEmails(emails);
			        	if (se == null) {
			        		HttpUtils.toastMsg(context.getString(R.string.email_address_invalid), context);
			        	} else if (se.length() == 0) {
			        		HttpUtils.toastMsg(context.getString(R.string.plz_input_email), context);
			        	} else {
			        		// Description is read only after the addresses pass, then the address
			        		// list and the description are handed to AsyncShareEmail as infos[0]
			        		// and infos[1].
			        		String desc = ((EditText) textEntryView.findViewById(R.id.share_email_disc)).getText().toString();
			        		new AsyncShareEmail().execute(new String[] {se, desc});
			        	}
			        }
			    }
			 ).setNegativeButton(context.getString(R.string.cancel), 
					    new DialogInterface.OnClickListener() {
				            public void onClick(DialogInterface dialog, int whichButton) {
				            }
				       }
			).create();
	}
	
	//after picking contact from address book
	public void backFromPickContactEmail(Intent data) {
		// Fills emailsFromContacts and nameFromContactsEmail first, so the branches below see the
		// picked contact's data.
		getContactEmail(data);
		// One address is appended directly as "Name<address>, "; none shows a toast; two or more
		// open selectEmail so the user picks one.
		if (emailsFromContacts.size() == 1) {
			emailInput.append(nameFromContactsEmail + "<" + emailsFromContacts.get(0) + ">, ");
		} else if (emailsFromContacts.size() < 1) {
			HttpUtils.toastMsg(context.getString(R.string.contact_no_email), context);
		} else {
			selectEmail();
		}
    }
		
	//get a contact information including all email addresses
	public void getContactEmail(Intent intent) {
		// Queries the picked contact Uri through the Activity; if the cursor yields several rows,
		// each pass overwrites the name and clears the list, so the last row's data wins.
		Cursor cursor = ((Activity)context).managedQuery(intent.getData(), null, null, null, null);
		while (cursor.moveToNext()) {
			// The contact's _id is concatenated into the Email selection so only that contact's
			// addresses are returned.
			String contactId = cursor.getString(cursor.getColumnIndex("_id"));
			nameFromContactsEmail = cursor.getString(cursor.getColumnIndexOrThrow("display_name")); 
			Cursor emails = context.getContentResolver().query(
					ContactsContract.CommonDataKinds.Email.CONTENT_URI,
					null,
					ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = "
					+ contactId, null, null);
			// The list is reused across picks and cleared, so addresses from an earlier contact
			// never mix with the current one.
			if (emailsFromContacts == null) {
				emailsFromContacts = new ArrayList<String>();
			}else {
				emailsFromContacts.clear();
			}
			// Collects every Email.DATA value, including duplicates, in the order the provider
			// returns them.
			while (emails.moveToNext()) {
				String emailAddress = emails
						.getString(emails
								.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));
				emailsFromContacts.add(emailAddress);
			}
			emails.close();
		}
		cursor.close();
	}
	
	//select one email fro contact information if there are more than one email
	public void selectEmail() {
        // Copies the list into an array because AlertDialog.setItems takes a String array; the
        // tapped index maps straight back into emailsFromContacts.
        String[] s = new String[emailsFromContacts.size()];
        emailsFromContacts.toArray(s);		
        // Selecting an item appends in the same "Name<address>, " format used for a single-address
        // contact, so several picks build a comma-separated list.
        new AlertDialog.Builder(context)
		.setTitle(nameFromContactsEmail)
		.setItems(s, 
			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int index) {
        			emailInput.append(nameFromContactsEmail + "<" + emailsFromContacts.get(index) + ">, ");
				}
			}
			)
		.setNegativeButton(context.getString(R.string.cancel),
			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface d, int which) {
					d.dismiss();
				}
			})
		.show();
	}
		
	//asynctask to send email
	public class AsyncShareEmail extends AsyncTask<String, Void, String> {
	    @Override
	    protected String doInBackground(String... infos) {
	        // Sends the "shareEmail" action with PicID, the current user's name, the cleaned
	        // addresses and the description; the name and description are URL-encoded, the
	        // addresses are not.
	        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(3);
	        nameValuePairs.add(new BasicNameValuePair("action", "shareEmail"));
	        nameValuePairs.add(new BasicNameValuePair("PicID", String.valueOf(picRow.getPicID())));
	        User u = User.getInstance(null, null);
	        nameValuePairs.add(new BasicNameValuePair("UserName", URLEncoder.encode(u.getName())));
	        nameValuePairs.add(new BasicNameValuePair("ShareEmails", infos[0]));
	        nameValuePairs.add(new BasicNameValuePair("ShareDesc", URLEncoder.encode(infos[1])));
	        return HttpUtils.requestData(HttpUtils.BasicURl, HttpUtils.addCommentParmeter(nameValuePairs));
	    }

	    @Override
	    protected void onPostExecute(String data) {
	    	// handleJObjResponse returns non-null only for a successful reply, which is reported
	    	// as sent.
	    	JSONObject job = ErrorHandling.handleJObjResponse(data, context);
	        if (job != null) {
	        	HttpUtils.toastMsg(context.getString(R.string.share_util_email_sent), context);
	        } else {
	        	// A null response means no reply at all; otherwise the raw text is parsed again to
	        	// show the server's own "errmsg", falling back to the connection-failure message
	        	// if it is not JSON or has no errmsg.
	        	if (data == null) {
	        		HttpUtils.toastMsg(context.getString(R.string.connection_fail), context);
	        	} else {
	                try {
	                    JSONObject data2 = new JSONObject(data);
	                    HttpUtils.toastMsg(data2.getString("errmsg"), context);
	                } catch (JSONException e) {
	                	e.printStackTrace();
	                    HttpUtils.toastMsg(context.getString(R.string.connection_fail), context);
	                }
	        	}
	        }
	    } //OnPostExecute
	} //ShareEmail
	
	
	//share via sms message application
	public void shareThruSMSApp() {		
		String shortUrl = picRow.getShortURL();		
		String smsText = picRow.getDescription();
        if (picRow.getLocation() != null && picRow.getLocation().length() > 0) {
        	smsText = smsText + " @" + picRow.getLocation();
        }    
        smsText = smsText + " " + shortUrl;
		Intent intent = new Intent(Intent.ACTION_VIEW); 
		// An "sms:" Uri with no number lets the messaging app open a blank composer pre-filled
		// through the sms_body extra.
		intent.setData(Uri.parse("sms:")); 
		intent.putExtra("sms_body", smsText); 
		((Activity)context).startActivity(intent);	
	}
	
	//share via multimedia message application
	public void shareThruMMS() {
		// Tracks whether each launch attempt failed so a failed first attempt falls through to the
		// second and a failed second shows a toast.
		boolean failed = false;
		Uri uriForMMS = null;
		try {
			//first try the stock mms compose activity
			uriForMMS = getPicFileInMedia(picRow.getOriURL());
	        String title = picRow.getDescription();   			
			// The first attempt targets the stock messaging compose screen by explicit class name;
			// if that component is absent, starting it throws, which the catch turns into the
			// fallback.
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.putExtra("compose_mode", true);
			intent.putExtra("exit_on_sent", true);			
			if (title != null && title.length() > 0) {
				intent.putExtra("subject", title);	
			}
			intent.putExtra(android.content.Intent.EXTRA_STREAM, uriForMMS);
	        intent.setClassName("com.android.mms", "com.android.mms.ui.ComposeMessageActivity");
	        intent.setType("image/jpeg");
	        ((Activity)context).startActivityForResult(intent, 7);
		} catch (Exception e) {
			e.printStackTrace();
			failed = true;
		}

		// The fallback reuses uriForMMS when the first attempt already obtained it, so the picture
		// is not looked up or downloaded twice.
		if (failed) {
			//fall back to the "SEND_MSG" intent action
			try {
				if (uriForMMS == null) {
					uriForMMS = getPicFileInMedia(picRow.getOriURL());
				}
		        String title = picRow.getDescription();   	
		        // The fallback uses the SEND_MSG action with the description as sms_body instead
		        // of a subject extra.
		        Intent intent = new Intent("android.intent.action.SEND_MSG");
		        intent.putExtra("sms_body", title);
		        intent.putExtra(android.content.Intent.EXTRA_STREAM, uriForMMS);
		        intent.setType("image/jpeg");
		        ((Activity)context).startActivity(intent);
		        failed = false;
			} catch (Exception e) {
				e.printStackTrace();
				failed = true;
			}
		}
		
		// Reached only when both launch attempts threw; a null Uri by itself does not set failed.
		if (failed) {
			//finally show  a toast tips saying failed to launch MMS
			HttpUtils.toastMsg(context.getString(R.string.mms_launch_fail), context);
		}
	}
	
	//get file name from picture URL
	private static String getFileName(String urlString) {
        // Uses File only to split the path: "a/b/pic.jpg" gives "pic.jpg", the text after the last
        // slash.
        File f = new File(urlString);
        return f.getName();		
	}
	
	//get uri for picture file in media from picture url
	public Uri getPicFileInMedia(String picUrl) {
		// Looks for an existing MediaStore image with the same file name first; a hit gives a file
		// Uri, while a fresh download gives the content Uri returned by insertMedia.
		Uri result = getRealPathFromURI(context, getFileName(picUrl));
		// Download or write errors are printed and swallowed, so callers only see a null result.
		if (result == null) {
			try {
				result = savePicToFileAndUri(picUrl);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return result;
	}
	
	//save from picture url to file and return uri for picture file in media
	private Uri savePicToFileAndUri(String picUrl) throws Exception {
		// The whole picture is held in memory as one byte array before it is written.
		byte[] data = HttpUtils.getBytesFromUrl(picUrl);
	    long currentTime = System.currentTimeMillis();
	    String fileName = getFileName(picUrl);
        File extBaseDir = Environment.getExternalStorageDirectory();
        // Pictures go into a TUBO folder at the external storage root; an existing file with the
        // same name is overwritten.
        File file = new File((extBaseDir.getAbsoluteFile()) + "/TUBO");
        // mkdirs is tried only if the folder is missing, and an exception is thrown if it still
        // cannot be created, which getPicFileInMedia turns into a null Uri.
        if(!file.exists() && !file.mkdirs()) {            
            throw new Exception("Could not create directories, " + file.getAbsolutePath());
        }
        // The stored file keeps the URL's file name, which is what getRealPathFromURI later
        // matches on DISPLAY_NAME.
        String filePath = file.getAbsolutePath() + "/" + fileName;
        FileOutputStream out = new FileOutputStream(filePath);
        try {
        	out.write(data);
        	out.flush();
        } finally {
        	out.close();  
        }
		
        //insert into image media
        long size = new File(filePath).length();
        // The size is read from the file on disk after the stream is closed, so it matches what
        // was actually written.
        return insertMedia(currentTime, fileName, filePath, size, context);
	}
	
	//insert into media database
	public static Uri insertMedia(long currentTime, String fileName, String filePath, long size,
			Context context) {
		// Registers an already-written file as a JPEG image in external MediaStore and returns the
		// new row's Uri, or whatever the resolver's insert returns if it fails.
		ContentValues values = new ContentValues(6);
	    values.put(MediaStore.MediaColumns.TITLE, fileName);
	    values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
	    // MediaStore expects seconds, so milliseconds are divided by 1000, e.g. 5,000 ms becomes
	    // 5.
	    values.put(MediaStore.MediaColumns.DATE_ADDED, currentTime / 1000); // in seconds
    	values.put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg");
    	// The MIME type is always image/jpeg and the orientation always 0, whatever the downloaded
    	// bytes contain.
    	values.put(MediaStore.Images.ImageColumns.ORIENTATION, 0);
    	values.put(MediaStore.MediaColumns.DATA, filePath);
    	values.put(MediaStore.MediaColumns.SIZE, size);		  
        return context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
	}
	
	//get uri for picture file in media
    public static Uri getRealPathFromURI(Context context, String fileName)  {
    	Uri uri = null;
        // Only the display name and the full file path are fetched; the path is what the returned
        // Uri is built from.
        String[] proj = { MediaStore.MediaColumns.DISPLAY_NAME, 
        		          MediaStore.MediaColumns.DATA };                      //_data: full path name
        // The file name is passed as a selection argument rather than concatenated, so names with
        // quotes still match literally.
        Cursor cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, proj, 
        		        MediaStore.MediaColumns.DISPLAY_NAME + " = ?", new String[] { fileName }, null);
        int column_index1 = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
        // Only the first matching row is used; if several images share the same display name,
        // whichever the provider returns first wins.
        if (cursor.moveToFirst()) {
        	uri = Uri.fromFile(new File(cursor.getString(column_index1))); 
        }
        cursor.close();
        return uri;
    }
	
	//share via other installed applications: facebook, twitter, tumblr etc, using ACTION_SEND action
	public void shareThruApps() {
    	// Any failure is printed and no chooser is shown; a null Uri still launches the send
    	// Intent with no stream attached.
    	try {
    		// Request code 8 reaches the Activity's result handler when the target app returns.
    		uriSavedForShare = getPicFileInMedia(picRow.getOriURL());
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.putExtra(android.content.Intent.EXTRA_STREAM, uriSavedForShare);
			intent.setType("image/jpeg");
			((Activity)context).startActivityForResult(intent, 8);
    	} catch (Exception e) {
    		e.printStackTrace();
    	}
	}
	
	//view zoomed picture using an activity
    public void zoomViewPic(View v) {
        // Orientation 1 means the view is wider than tall, e.g. 300x200 gives 1, while square or
        // tall views give 0.
        int orientation = 0;
    	if (v.getWidth() > v.getHeight()) {
        	orientation = 1;
        }
        // Opens PicZoomView with request code 9 and replaces the default transition with the zoom
        // animations.
        Intent intent = new Intent().setClass(context, PicZoomView.class);
        intent.putExtra("OriURL", picRow.getOriURL());
    	intent.putExtra("PicOrientation", orientation);
    	((Activity)context).startActivityForResult(intent, 9);  
    	((Activity)context).overridePendingTransition(R.anim.zoom_enter, R.anim.zoom_exit);
    }	
    
    //get system locale
	public static Locale getLocale() {
		// The default locale is read once and cached; the English fallback applies only if no
		// default locale is returned.
		if (ShareUtils.locale == null) {
			ShareUtils.locale = Locale.getDefault();			
		}
		if (ShareUtils.locale == null) {
			ShareUtils.locale = Locale.ENGLISH;
		}
		return ShareUtils.locale;
	}
	
	//popup a dialog for selection of share type, that is, choosing among different web site or social network
	public void showSharingDialog() {		
		// Only the "zh" language picks the Chinese-ordered menu; every other language, and a null
		// language treated as "en", gets the Western order.
		String lan = ShareUtils.getLocale().getLanguage();
		if (lan == null) {
			lan = "en";
		}
		if (lan.equals("zh")) {
			showSharingDialogChinese();
		} else {
			showSharingDialogWestern();
		}
	}

	//share dialog for chinese locale
	public void showSharingDialogChinese() {
		// Both menus contain the same 13 entries in a different order, and each switch case number
		// is tied to its array position, so reordering strings means renumbering cases.
		String[] ss = {
				context.getString(R.string.forward),
				context.getString(R.string.sina_share),
				context.getString(R.string.tqq_share),
				context.getString(R.string.kaixin_share),
				context.getString(R.string.renren_share), 
				context.getString(R.string.facebook_share),
                context.getString(R.string.share_twitter),
                context.getString(R.string.share_tumblr),
                context.getString(R.string.flickr_share),
    			context.getString(R.string.email_share),
				context.getString(R.string.sms_share),
				context.getString(R.string.mms_share),
				context.getString(R.string.more_share),
		};
		// Tapping an item closes the list and runs the matching branch; index 12, "more", falls to
		// default and uses shareThruApps.
		new AlertDialog.Builder(context)
		.setTitle(context.getString(R.string.share_title))
		.setItems(ss, 
		    new DialogInterface.OnClickListener() {
		    	public void onClick(DialogInterface dialog, int index) {
		    		// Sina and QWeibo first open shareDescDialog for editable text; Facebook and
		    		// Renren errors are printed and ignored; e-mail goes through the Activity's
		    		// dialog mechanism so the dialog is built in onCreateDialog.
		    		switch (index) {
		    	    case 0:
		    	    	forward();
		    	    	break;
		            case 1: //SinaWeibo
		                shareDescDialog(SINA_SHARE_DIALOG);
		                break;
		            case 2: //QWeibo(tencent)
		            	shareDescDialog(QWEIBO_SHARE_DIALOG);
		            	break;
		            case 3:
		            	SKaixinMain.upload(context, String.valueOf(picRow.getPicID()));
		            	break;
                    case 4:
                        try {
                            Share2Renren.postFeedCheck(Share2Renren.getShareMsg(picRow), picRow.getOriURL(), picRow.getShortURL(), context);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
		            case 5:
                    	try {
                    		new FacebookShare((Activity)context).publishFeed(picRow.getDescription(), picRow.getUserName(), picRow.getShortURL(), picRow.getTinyURL());
                    	}catch (Exception e) {
                    		e.printStackTrace();
                    	}
                    	break;
                    case 6:
                    	new ShareTwitter(context, picRow).startSharing();
                    	break;
                    case 7:
                    	new Tumblr(context, picRow).sharePhoto(null);
                    	break;
                    case 8:
                        Intent intent = new Intent(context, UploadActivity.class);          
                    	intent.putExtra("FeedUrl", picRow.getFeedURL());
                    	intent.putExtra("OrigUrl", picRow.getOriURL());
                        intent.putExtra("Description", picRow.getDescription());
                        context.startActivity(intent);
                    	break;
		            case 9: //email
		            	((Activity)context).showDialog(EMAIL_SHARE_DIALOG);
		            	break;
		            case 10: //sms
		            	shareThruSMSApp();
		            	break;
		            case 11: //mms
		            	shareThruMMS();
		            	break;
		            default: //share by other apps
		            	shareThruApps();
		            	break;
		    	    }
		    	}
		    }
			)
        .setNegativeButton(context.getString(R.string.cancel),
        	new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface d, int which) {
                    d.dismiss();
                }
            }
        )
        .show(); 
	}
	
	//forward shared picture in pictwitter
	public void forward() {		
		// A forward of a forward points at the original picture and user, so chains always
		// reference the first post rather than the intermediate one.
		String des = "";
		String picid;
		String uid;
    	if (picRow.getType() == PicStreamRow.PicType.Fwd) {
    		picid = String.valueOf(picRow.getOriPic().getPicID());
    		uid = String.valueOf(picRow.getOriPic().getUserID());
    		// Prefills the text as "//@user description" so the earlier forwarder's words are kept
    		// when the chain grows.
    		des = des + "//@" + picRow.getUserName() + " " + picRow.getDescription();
    	} else {
    		picid = String.valueOf(picRow.getPicID());
    		uid = String.valueOf(picRow.getUserID());
    	}
    	// The feed URL always comes from the row itself, even when the IDs come from the original
    	// picture.
    	String feedUrl = picRow.getFeedURL();
    	
		forwardDialog(des, picid, uid, feedUrl);
	}	// forward
	
	//forward dialog
    private void forwardDialog(final String des, final String picid, final String uid, final String feedUrl) {
        LayoutInflater factory = LayoutInflater.from(context);
        final View textEntryView = factory.inflate(R.layout.fwd_desc_dialog, null);
        
        // The counter is reset and the watcher attached before setText, so the prefilled text is
        // counted: a 20-character prefill shows 20/140.
        fwdDescCharCnt = 0;
        setupFwdDescCharLimit(textEntryView);
        
        String titile = context.getString(R.string.fwd_dlg_title);
        EditText et = (EditText) textEntryView.findViewById(R.id.fwd_desc);
        et.setText(des);
        // With prefilled quote text the cursor starts at the front, so new words go before the
        // quoted chain.
        if (des.length() > 0) {
        	TextEditUtils.moveCursorToStart(et);
        }
        
        new AlertDialog.Builder(context)
        .setView(textEntryView)
        .setTitle(titile)
        .setPositiveButton(context.getString(R.string.ok), 
            new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            	// Text is trimmed before the 140-character check, so leading or trailing spaces do
            	// not count toward the limit.
            	if (((EditText) textEntryView.findViewById(R.id.fwd_desc)).getText() != null) {
                	String r = ((EditText) textEntryView.findViewById(R.id.fwd_desc)).getText().toString().trim();
                	// Over 140 characters only a toast is shown and no ForwardTask starts.
                	if (r != null && r.length() > 140) {
                		String msg = context.getString(R.string.title_over_limit_prefix) + 140 + context.getString(R.string.title_over_limit_postfix);
		        		HttpUtils.toastMsg(msg, context);
		        		return;                	
					} else {
						//get forward description and check options
		                CheckBox cmtOriCheck = (CheckBox) textEntryView.findViewById(R.id.comment_to_ori_check);
		                // CommentOri is sent as "1" when the box is checked; "0" causes
		                // ForwardTask to leave the parameter out entirely.
		                String cmtOri = "0";
		                if (cmtOriCheck.isChecked()) {
		                	cmtOri = "1";
		                }
				        // Argument order is fixed by ForwardTask: description, picture id, user
				        // id, CommentOri flag, feed URL.
				        new ForwardTask().execute(new String[] {
                    			 r, //description
				        		 picid, //original pic id
				        		 uid, //original user id
				        		 cmtOri, //CommentOri
				        		 feedUrl //feed url
				    	});
					}
				} else {
					new ForwardTask().execute(new String[] {
                			"", //description
                       		picid, //original pic id
                       		uid, //original user id
                       		"0", //CommentOri
                       		feedUrl //feed url
                       	});	
				}
            	// The keyboard is hidden after a successful OK; the over-limit branch returns
            	// first and skips this.
            	TextEditUtils.hideKeyboard(context);
            }
        })
        .setNegativeButton(context.getString(R.string.cancel), 
            new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    dialog.cancel();
                    TextEditUtils.hideKeyboard(context);
                }
            }
        )
        .show();
    }	
		
	//share dialog for other than chinese locale
	public void showSharingDialogWestern() {
		// Western order puts the global networks first and the Chinese services after them; email,
		// sms, mms and more stay at indexes 9 to 12 in both menus.
		String[] ss = {
				context.getString(R.string.forward),
				context.getString(R.string.facebook_share),
				context.getString(R.string.share_twitter),
				context.getString(R.string.share_tumblr),
                context.getString(R.string.flickr_share),
				context.getString(R.string.sina_share),
				context.getString(R.string.tqq_share),
				context.getString(R.string.kaixin_share),
				context.getString(R.string.renren_share),
				context.getString(R.string.email_share),
				context.getString(R.string.sms_share),
				context.getString(R.string.mms_share),
				context.getString(R.string.more_share),
		};
		new AlertDialog.Builder(context)
		.setTitle(context.getString(R.string.share_title))
		.setItems(ss, 
		    new DialogInterface.OnClickListener() {
		    	public void onClick(DialogInterface dialog, int index) {
		    		// The cases match the Western array positions, not the Chinese ones, so the
		    		// same index launches a different service in each menu.
		    		switch (index) {
		    	    case 0:
		    	    	forward();
		    	    	break;
		            case 1: //Facebook
                    	try {
                    		new FacebookShare((Activity)context).publishFeed(picRow.getDescription(), picRow.getUserName(), picRow.getShortURL(), picRow.getTinyURL());
                    	}catch (Exception e) {
                    		e.printStackTrace();
                    	}
		                break;
                    case 2: //Twitter
                    	new ShareTwitter(context, picRow).startSharing();
                    	break;
                    case 3: //Tumblr
                    	new Tumblr(context, picRow).sharePhoto(null);
                    	break;
                    case 4: //Flickr
                    	Intent intent = new Intent(context, UploadActivity.class);          
                    	intent.putExtra("FeedUrl", picRow.getFeedURL());
                    	intent.putExtra("OrigUrl", picRow.getOriURL());
                        intent.putExtra("Description", picRow.getDescription());
                        context.startActivity(intent);
                        break;
		            case 5: //SinaWeibo
		                shareDescDialog(SINA_SHARE_DIALOG);
		                break;
		            case 6: //QWeibo(tencent)
		            	shareDescDialog(QWEIBO_SHARE_DIALOG);
		            	break;
		            case 7:
		            	SKaixinMain.upload(context, String.valueOf(picRow.getPicID()));
		            	break;
                    case 8:
                        try {
                            Share2Renren.postFeedCheck(Share2Renren.getShareMsg(picRow), picRow.getOriURL(), picRow.getShortURL(), context);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
		            case 9: //email
		            	((Activity)context).showDialog(EMAIL_SHARE_DIALOG);
		            	break;
		            case 10: //sms
		            	shareThruSMSApp();
		            	break;
		            case 11: //mms
		            	shareThruMMS();
		            	break;
		            default: //share by other apps
		            	shareThruApps();
		            	break;
		    	    }
		    	}
		    }
			)
        .setNegativeButton(context.getString(R.string.cancel),
        	new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface d, int which) {
                    d.dismiss();
                }
            }
        )
        .show(); 
	}
	
    //setup limitation for fwd description
    private void setupFwdDescCharLimit(View dlgView) {
         // Shared by the forward and share-description dialogs, which both use the fwd_desc and
         // fwd_desc_charcnt view ids.
         final TextView charCntView = (TextView)dlgView.findViewById(R.id.fwd_desc_charcnt);
         final EditText input = (EditText)dlgView.findViewById(R.id.fwd_desc);

         // The watcher keeps fwdDescCharCnt in step with every edit instead of reading the text
         // length, so it depends on starting from 0 when attached.
         TextWatcher watcher = new TextWatcher() {
             @Override
             public void afterTextChanged(Editable s) {
             }

             @Override
             public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            	 int max = 140;
            	 // Warns only when an edit crosses the limit: at 138 characters, pasting 5 gives
            	 // 138+5-0=143 and a toast, while further typing at 143 gives none because the
            	 // count is already over 140.
            	 if (fwdDescCharCnt <= max && fwdDescCharCnt + after - count > max) {
             		String msg = context.getString(R.string.title_over_limit_prefix) + 140 + context.getString(R.string.title_over_limit_postfix);
             		HttpUtils.toastMsg(msg, context);
            	 }
             }
             
             @Override
             public void onTextChanged(CharSequence s, int start, int before, int count) {
            	 // Adds inserted characters and subtracts replaced ones: typing "abc" gives 3,
            	 // then deleting one gives 3+0-1=2, shown as "2/140".
            	 fwdDescCharCnt += (count - before);
                 charCntView.setText(fwdDescCharCnt + "/" + 140);
             }
            };
         input.addTextChangedListener(watcher);
    }	
    	
    //share description dialog
    private void shareDescDialog(final int shareType) {
        // Same dialog flow as forwardDialog, but the text is prefilled with QWeiboMain.getShareMsg
        // for both the Sina and the QWeibo paths.
        LayoutInflater factory = LayoutInflater.from(context);
        final View textEntryView = factory.inflate(R.layout.share_desc_dialog, null);
        
        // Reset before the watcher is attached and before setText, so the prefill counts toward
        // the 140 limit exactly once.
        fwdDescCharCnt = 0;
        setupFwdDescCharLimit(textEntryView);
        
        String title = context.getString(R.string.share_desc_dlg_title);   	
        EditText et = (EditText) textEntryView.findViewById(R.id.fwd_desc);
        String des = QWeiboMain.getShareMsg(picRow);
        et.setText(des);
        if (des.length() > 0) {
        	TextEditUtils.moveCursorToStart(et);
        }
        
        new AlertDialog.Builder(context)
        .setView(textEntryView)
        .setTitle(title)
        .setPositiveButton(context.getString(R.string.ok), 
            new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                	// Starts empty so a null text still posts with an empty message rather than
                	// skipping the share.
                	String r = ""; 
                	if (((EditText) textEntryView.findViewById(R.id.fwd_desc)).getText() != null) {
                		r = ((EditText) textEntryView.findViewById(R.id.fwd_desc)).getText().toString().trim();
                    	if (r != null && r.length() > 140) {
                    		String msg = context.getString(R.string.title_over_limit_prefix) + 140 + context.getString(R.string.title_over_limit_postfix);
    		        		HttpUtils.toastMsg(msg, context);
    		        		return;
    					}
					}
                	// The shareType passed when the dialog was built picks the service; any other
                	// value posts nothing but still hides the keyboard.
                	if (shareType == SINA_SHARE_DIALOG) {
                		new WeiboUtils(context).startWeiboShare(picRow, r);
                	} else if (shareType == QWEIBO_SHARE_DIALOG) {
                		QWeiboMain.shareQWeibo(picRow, (Activity)context, r);
                	}
                	TextEditUtils.hideKeyboard(context);
                }
        })
        .setNegativeButton(context.getString(R.string.cancel), 
            new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    dialog.cancel();
                    TextEditUtils.hideKeyboard(context);
                }
        })
        .show();
    }
    
    //AsyncTask for forward
    public class ForwardTask extends AsyncTask<String, Void, String> {
        /**
         * Does the network call and the response check in the background and returns "succ" on
         * success or null on any error or exception, which onPostExecute turns into done or fail
         * toasts.
         */
        @Override
        protected String doInBackground(String... ss) {
        	String s = null;
        	try {
                String url = HttpUtils.BasicURl;
                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
                nameValuePairs.add(new BasicNameValuePair("action", "forward"));
                
                // Only the description is URL-encoded; the ids and feed URL are sent as given.
                nameValuePairs.add(new BasicNameValuePair("Description", URLEncoder.encode(ss[0])));
                nameValuePairs.add(new BasicNameValuePair("PicID", ss[1]));  
                nameValuePairs.add(new BasicNameValuePair("PicUserID", ss[2]));
                // CommentOri is included only when the flag is "1", so a disabled checkbox sends
                // no such parameter.
                if (ss[3].equals("1")) {
                    nameValuePairs.add(new BasicNameValuePair("CommentOri", "1"));                	
                }
                nameValuePairs.add(new BasicNameValuePair("FeedURL", ss[4]));
                String data = HttpUtils.requestData(url, HttpUtils.addCommentParmeter(nameValuePairs));
                JSONArray result = ErrorHandling.handleJArrayResponse(data, context);
                // ErrorHandling is called here on the background thread with the context, unlike
                // the other tasks, which check the response in onPostExecute.
                if (result != null) {
                	s = "succ";
                }
        	} catch (Exception e) {
        		e.printStackTrace();
        	}
        	return s;
        }

        @Override
        protected void onPostExecute(String result) {
            if (result != null) {
                toastMsg(context.getString(R.string.forward_done));
            } else {
                toastMsg(context.getString(R.string.forward_fail));
            }
        } //OnPostExecute   
    } //ForwardTask
    
	//AsyncTask for deleting avatar picture
	public class HeadDelete extends AsyncTask <ImageView, Void, String> {
		/**
		 * Kept from doInBackground so onPostExecute can reset that same view to the default
		 * avatar.
		 */
		ImageView iv;
	    @Override
	    protected String doInBackground(ImageView... imageviews) {
	    	// Only the first ImageView argument is used; the request itself carries no picture id,
	    	// just the edit-profile action with DeleteHead set to 1.
	    	iv = imageviews[0];
	        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
	        nameValuePairs.add(new BasicNameValuePair("action", "editprofile"));
	        nameValuePairs.add(new BasicNameValuePair("DeleteHead", "1"));
	        return HttpUtils.requestData(HttpUtils.BasicURl, HttpUtils.addCommentParmeter(nameValuePairs));
	    }

	    @Override
	    protected void onPostExecute(String result) {
	    	JSONObject r = ErrorHandling.handleJObjResponse(result, context);	
			if (r != null) {
				// The view and the cached avatar URLs change only on a successful reply; a failed
				// delete leaves both as they were.
				iv.setImageResource(R.drawable.user_avatar_default_small);
		    	HttpUtils.toastMsg(context.getString(R.string.avatar_delete_done), context);
		    	//delete cached avatar
		    	User.getInstance(null,null).setHeadUrl(null); 
		    	// Clearing both the head and the profile URL on the User singleton keeps other
		    	// screens from showing the removed avatar from cache.
		    	User.getInstance(null,null).setProfileUrl(null);
			}
	    } 
	} //HeadDelete
	
    //AsyncTask for download
    public class DownloadTask extends AsyncTask<String, Void, String> {
        /**
         * Runs getPicFileInMedia off the UI thread, so a picture already in MediaStore counts as
         * downloaded and is not fetched again.
         */
        @Override
        protected String doInBackground(String... ss) {
        	String s;
        	String url = ss[0];
        	try {
        		// An empty string marks success and null marks failure: getPicFileInMedia gives
        		// null when the picture could not be fetched.
        		s = getPicFileInMedia(url) == null ? null : "";
        	} catch (Exception e) {
        		e.printStackTrace();
        		s = null;
        	}      	
            return s;
        }      

        @Override
        protected void onPostExecute(String result) {
            // A non-null result, including the empty success marker, reports the save to storage
            // as done.
            if (result != null) {
                toastMsg(context.getString(R.string.download_sdcard_done));
            } else {
                toastMsg(context.getString(R.string.download_sdcard_fail));
            }
        } //OnPostExecute      
    } //DownloadTask
	    
} //class

/*
 * Lets the user send a picture to Flickr with a title, a description and a visibility level.
 * onCreate reads the preview URL, the upload URL and a description from the intent, then checks
 * for a stored Flickr login through FlickrManager. When no stored token validates, it starts
 * AuthenticationActivity and keeps the send button disabled until onActivityResult reports
 * success. Sending hands the fields to UploadImageTask as byte arrays; the task fetches the image
 * from the local cache or the network off the UI thread and calls sendPicture, and mHandler shows
 * the outcome and closes the screen.
 */
package com.quasano.pictwitter.share.flickr;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;

import com.quasano.pictwitter.R;
import com.quasano.pictwitter.beans.User;
import com.quasano.pictwitter.util.DrawableManager;
import com.quasano.pictwitter.util.HttpUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

public class UploadActivity extends Activity {

	/**
	 * Request code that onActivityResult matches to recognise the result of the login screen.
	 */
	private static final int FLICKR_AUTH_REQUEST = 8675309;

	private ImageView loadingImageView;
	private String feedUrl;
	private String origUrl;
	private String description;
	private EditText etPictureName;
	private EditText etPictureDescription;
	
	
	/**
	 * The upload task posts what 0 from its background thread. The Handler is created on the UI
	 * thread, so the view changes run there. What 1 (sent) and 2 (failed) hide the loader, show the
	 * done or the failure toast and close the screen.
	 */
	private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
        	if(msg.what == 0){
        		loadingImageView.setVisibility(View.VISIBLE);
    			
    			AnimationDrawable frameAnimation =
    			(AnimationDrawable) loadingImageView.getDrawable();
    			frameAnimation.start();
        	}else if(msg.what == 1 || msg.what == 2){
        		loadingImageView.setVisibility(View.GONE);
        		HttpUtils.toastMsg(getString(msg.what == 1 ? R.string.flickr_share_done : R.string.uploading_fail), UploadActivity.this);
        		UploadActivity.this.finish();
        	}
        }
    };

	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);

		setContentView(R.layout.flickr_upload);
		feedUrl = getIntent().getStringExtra("FeedUrl");
		origUrl = getIntent().getStringExtra("OrigUrl");
		description = getIntent().getStringExtra("Description");

		ImageView iv = (ImageView) findViewById(R.id.upload_imageview);
		// The preview shows FeedUrl, while the upload itself uses OrigUrl.
		DrawableManager.fetchDrawableOnThread(feedUrl, iv);
		
		etPictureName	= (EditText) findViewById(R.id.editTextName);
		etPictureDescription = (EditText) findViewById(R.id.editTextDescription);
		etPictureDescription.setText(description);
		Spinner levelSpinner = (Spinner) findViewById(R.id.level_spinner);

		Button sendBt = (Button) findViewById(R.id.sendbutton);
		// The context must be set before restoreAuthInfo, which returns false without one and
		// would force a new login every time.
		FlickrManager.getSingleton().setContext(this);
		if (!FlickrManager.getSingleton().restoreAuthInfo()) {
			Intent intent = new Intent(UploadActivity.this,
					AuthenticationActivity.class);
			startActivityForResult(intent, FLICKR_AUTH_REQUEST);
			sendBt.setEnabled(false);
		} else {
			sendBt.setEnabled(true);
		}
		sendBt.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// The task takes byte[] parameters, so the spinner position travels as a single
				// byte. doInBackground reads it back as params[3][0], and sendPicture maps it, for
				// example position 1 to friends-only.
				byte[] level = new byte[] {(byte)levelSpinner.getSelectedItemPosition()};
				new UploadImageTask().execute(origUrl.getBytes(), etPictureName.getText().toString().getBytes(), etPictureDescription.getText().toString().getBytes(), level);
			}
		});

		Button cancelBt = (Button) findViewById(R.id.cancelbutton);
		cancelBt.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				finish();
			}
		});

		loadingImageView = (ImageView) findViewById(R.id.loadingImageView);
		
		// Callers from the posting page skip the form: the picture goes up at once as public
		// (level 0) with an empty title, and the screen is closed without waiting for the task.
		if (getIntent().getBooleanExtra("FromPicPostingPage", false)) {
			byte[] level = new byte[] {0};
			new UploadImageTask().execute(origUrl.getBytes(), "".getBytes(), description.getBytes(), level);
			finish();	
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == FLICKR_AUTH_REQUEST) {
			if (resultCode == RESULT_OK) {
				// AuthenticationActivity has already put the new Auth into FlickrManager; this
				// writes its token to preferences so the next visit passes restoreAuthInfo.
				FlickrManager.getSingleton().saveAuthInfo();
				Button sendBt = (Button) findViewById(R.id.sendbutton);
				sendBt.setEnabled(true);
				User user = User.getInstance(null, null);
				user.setIsSyncFlickr(true);
			} else {
				// A cancelled or failed login wipes any held and stored token before leaving.
				FlickrManager.getSingleton().clearAuthInfo();
				finish();
			}
		}
	}
	
	private class UploadImageTask extends AsyncTask<byte[], Void, Boolean> {
		
		@Override
		protected Boolean doInBackground(byte[]... params) {
			mHandler.sendEmptyMessage(0);
			
			// getBytes and new String both use the platform default charset, so the strings come
			// back unchanged.
			String url = new String(params[0]);
			String title = new String(params[1]);
			String desc = new String(params[2]);
			int level = params[3][0];
			
			try {
				byte[] data = getImage(url);
				if (data != null) {
					return FlickrManager.getSingleton().sendPicture(data, title, desc, level);
				}
			} catch (Exception e) {
				
			}

			// Reached when the image could not be read or any exception was thrown; onPostExecute
			// turns false into the failure toast.
			return false;
		}
		
		@Override
		protected void onPostExecute(Boolean sent) {
			mHandler.sendEmptyMessage(sent ? 1 : 2);
		}
		
		// Reads the image from the local cache if present, otherwise downloads it
		private byte[] getImage(String url) throws Exception {
			byte[] imageByte = null;
			String filePath = DrawableManager.getExternalFolder() + "/" + DrawableManager.getUrlPath(url);
			InputStream is = null;
			File imgFile = new  File(filePath);
	    	// A cached file is used only if it exists and holds more than 100 bytes; a shorter or
	    	// missing file falls back to downloading from the URL.
	    	if(imgFile.exists() && imgFile.length() > 100){
	    		is = new FileInputStream(imgFile);
	    	}else{
	    		URL aURL = new URL(url);
	    		URLConnection conn = aURL.openConnection();
	    		is = conn.getInputStream();
	    	}
	    	
			if (is != null) {
				ByteArrayOutputStream output = new ByteArrayOutputStream();
				// Copies the stream in 16 KB chunks until read returns -1; the finally block
				// closes the stream even when a read throws.
				byte[] buffer = new byte[16384];

				int n = 0;
				try {
					while ((n = is.read(buffer, 0, buffer.length)) != -1) {
						output.write(buffer, 0, n);
					}
				} finally {
					is.close();
				}

				output.flush();
				imageByte = output.toByteArray();
			}
			return imageByte;
		}	
		
	}

}

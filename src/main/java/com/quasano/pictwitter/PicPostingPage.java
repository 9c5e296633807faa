/*
 * Shows the posting form for an already edited picture and uploads it with a title, place, album,
 * source note, visibility and email list, then shares it to each service the user enabled. Place
 * and coordinates sit in public static fields; onCreate resets them and the location callback
 * fills them. Pressing Next validates the title and emails, then calls startUploading, which runs
 * the UploadPicture task. onPostExecute parses the reply into a PicStreamRow, starts the shares
 * and inserts the row into PicStream's list. In sync mode the page stays open behind a dialog
 * until syncEnd sees no pending shares; otherwise it closes at once and several shares run against
 * PicStream's context.
 */
package com.quasano.pictwitter;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.AnimationDrawable;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.quasano.pictwitter.beans.PicStreamRow;
import com.quasano.pictwitter.beans.User;
import com.quasano.pictwitter.facebook.FacebookShare;
import com.quasano.pictwitter.instance.InstancesList;
import com.quasano.pictwitter.listener.LoginListener;
import com.quasano.pictwitter.location.PicLocationMgr;
import com.quasano.pictwitter.location.PicLocationMgr.LocationResult;
import com.quasano.pictwitter.location.PlaceSelectionPage;
import com.quasano.pictwitter.location.PlacesListRow;
import com.quasano.pictwitter.picprocessing.PicProcessing;
import com.quasano.pictwitter.share.ShareTwitter;
import com.quasano.pictwitter.share.Tumblr;
import com.quasano.pictwitter.share.flickr.AuthenticationActivity;
import com.quasano.pictwitter.share.flickr.FlickrManager;
import com.quasano.pictwitter.share.flickr.UploadActivity;
import com.quasano.pictwitter.sina.WeiboUtils;
import com.quasano.pictwitter.tags.TagsUtils;
import com.quasano.pictwitter.util.ClickSpan;
import com.quasano.pictwitter.util.GuestUtils;
import com.quasano.pictwitter.util.HttpUtils;
import com.quasano.pictwitter.util.SKaixinMain;
import com.quasano.pictwitter.util.Share2Renren;
import com.quasano.pictwitter.util.ShareUtils;
import com.quasano.pictwitter.util.qweibo.QWeiboMain;
import com.renren.api.connect.android.Renren;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class PicPostingPage extends Activity{

	private Button nextBt;
	private EditText titleView;
	private String mTitle;
	private CheckBox syncSinaCheck;
	private WeiboUtils weiboUtils;
	private static final int PICK_CONTACT_EMAIL = 1;
	private static final int PICK_INSTANCE = 2;
	/**
	 * Request code for the Flickr sign-in screen; onActivityResult uses it to set or clear the
	 * Flickr box.
	 */
	private static final int FLICKR_AUTH_REQUEST = 8675309;
	private EditText emailInput;
	private CheckBox addEmailBt;

	private LinearLayout emailInputRow;
	private Button emailContactsBt;		
	private List<String> phonesFromContacts;
	private User u;
	private ProgressDialog loadingDialog;

	/**
	 * -1 means no album is chosen. It is sent with the upload, passed to InstancesList as the
	 * current choice, and resets the button hint when it comes back.
	 */
	private int instanceID = -1;
	private String instanceName;
	private TagsUtils tagUtil;
	/**
	 * Running length of the title, kept from the text watcher's change deltas rather than by
	 * re-reading the text.
	 */
	private int titleCharCnt = 0;
	/**
	 * Stays null unless the email box is checked and HttpUtils.sanitizeEmails accepts the text; it
	 * then holds the sanitized list, and a non-empty value adds the sent note to the final toast.
	 */
	private String shareEmails = null;
	/**
	 * True when the launching intent has "type" 1, or after a guest presses Next. It decides
	 * whether startUploading closes the page at once and which context the shares run in.
	 */
	private boolean sync = false;
	/**
	 * Pending shares in sync mode; each sync share callback lowers it and syncEnd finishes the
	 * page once it is zero or less.
	 */
	private int shareCnt = 0;
	/**
	 * Stays 0.0 after onCreate until the location callback delivers a fix.
	 */
	public static double mLatitude;
	public static double mLongitude;
	public static String placeID;
	public static String placeName;
	public static String street;
	public static String cityName;
	public static List<PlacesListRow> placeitemList;
	public static Button whereBt;
	public static Button instanceBt;
	/**
	 * Set from the optional "effecttype" extra, else 0, and sent with the upload.
	 */
	private int EffectTypeID=0;
	private String realPath = null;
	private CheckBox picSrcBt;
	private EditText picSrcInput;
	/**
	 * Sent with the upload: 2 while the visibility box is checked, 0 otherwise.
	 */
	private int visibilityCode = 0;

	/**
	 * A null location changes nothing, so the coordinates keep their earlier values, which are 0.0
	 * after onCreate.
	 */
	public LocationResult locationResult = new LocationResult(){
		@Override
		public void gotLocation(Location location){
			if(location!=null){
				mLatitude=location.getLatitude();
				mLongitude=location.getLongitude();
				Log.i("Lat",String.valueOf(mLatitude));
				Log.i("Lon",String.valueOf(mLongitude));

			}			
			
		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pic_posting_page);

		// Without a user the page only opens WorldView. No views or listeners are set up in that
		// branch.
		if(User.getInstance(null,null)==null && !Logon.checkUserlogoned(this)){
			Intent intent = new Intent(this, WorldView.class); 
			startActivity(intent);
		}else{
			// The place fields are static and outlive any one page, so they are cleared here;
			// otherwise the last post's place would go out with this one.
			placeitemList = null;			
			mLatitude=0.0;
			mLongitude=0.0;
			placeName=null;
			placeID=null;
			street=null;
			cityName=null;
			Bundle b = getIntent().getExtras();
			if (b != null) {
				if (b.getInt("type") == 1) {
					sync = true;
				}
				if (b.containsKey("effecttype"))
				{
					EffectTypeID = b.getInt("effecttype");
				}
			}
			// Every sharing setup method reads u, so it must be set before setupShareForLocale
			// runs.
			u = User.getInstance(null,null);
			titleView = (EditText)findViewById(R.id.pic_title_input); 
			// If the counter setup fails, the error is only printed and the page works without a
			// live count.
			try {
				setupTitleCharLimit();
			} catch (Exception e) {
				e.printStackTrace();
			}


			nextBt = (Button)findViewById(R.id.nextBt); 
			nextBt.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Guests get only the dialog, and nothing is uploaded.
					if(User.isGuest()){
						sync = true;
						new GuestUtils(PicPostingPage.this).guestAlertDialog();
					}else{
						InputMethodManager inputManager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
						// The keyboard is hidden before validation, so any toast shown below is
						// not covered by it.
						inputManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

						mTitle=titleView.getText().toString();
						
						// The same 140-character limit the watcher warns about; going over blocks
						// the upload here.
						if(mTitle!=null && mTitle.length() > 140){								
							HttpUtils.toastMsg(getString(R.string.title_over_limit_prefix) + 140 + getString(R.string.title_over_limit_postfix), PicPostingPage.this);
						}else{
						
						shareEmails = null;
						// Invalid addresses stop with a toast. Valid ones are saved raw on the
						// user to fill the field next time, while the sanitized form is what gets
						// uploaded.
						if (addEmailBt.isChecked()) {
							shareEmails = emailInput.getText().toString();
							String se = HttpUtils.sanitizeEmails(shareEmails);
							if (se == null) {
								HttpUtils.toastMsg(getString(R.string.email_address_invalid), PicPostingPage.this);
								return;
							}
							else {
								u.setShareThruEmailList(shareEmails);
								shareEmails = se;
							}
						}
						
						
						//Check if the image processing is still in process
						if(PicProcessing.FinalHandlingOriginalImage.isProcessing)
						{
							//If yes, show the waiting spinner and upload once processing is done
							startWaitingSpin();

							// While the original image is still being processed, the upload is
							// handed to postDoIt and runs only when that hook's postdoit is
							// invoked.
							Share2Renren.PostDo pd = new Share2Renren.PostDo() {							
								@Override
								public void postdoit() {								
									startUploading();
								}
							};
							PicProcessing.FinalHandlingOriginalImage.postDoIt = pd;
						}
						else
						{							
							startUploading();
						}
						}
					}
				}
			});

			// Static so other classes can reach the place button; it only opens
			// PlaceSelectionPage.
			whereBt=(Button)findViewById(R.id.pic_where_bt);

			whereBt.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent().setClass(PicPostingPage.this, PlaceSelectionPage.class);
					startActivity(intent);
				}
			});
			

			instanceBt=(Button)findViewById(R.id.pic_instance_select_bt);

			// The current album is passed in so the list can show it; the pick comes back under
			// PICK_INSTANCE.
			instanceBt.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent().setClass(PicPostingPage.this,InstancesList.class);
					intent.putExtra("UserID", User.getInstance(null,null).getUserID());
					intent.putExtra("UserName", User.getInstance(null,null).getName());
					intent.putExtra("IsSelection", true);
					intent.putExtra("InstanceID", instanceID);
					intent.putExtra("InstanceName", instanceName);
					startActivityForResult(intent, PICK_INSTANCE);
				}
			});
		
			
			// tagUtil must exist before setupTagsHelp and setupAtsHelp, because both read the
			// restored tags through it.
			tagUtil = new TagsUtils(this);
			
			setupPreviewThumb();
			setupTagsHelp();
			setupAtsHelp();
			setupPicSource();

			// getLocation only starts the lookup; coordinates arrive later through locationResult.
			setupShareForLocale();
			getLocation();
			
			setupVisibilityCheck();
		}	
	}
	
	/**
	 * Maps the visibility box to visibilityCode, which is read only when the upload task runs.
	 */
	private void setupVisibilityCheck()
	{
		CheckBox visibilityCheck = (CheckBox)findViewById(R.id.visibility_check);
		visibilityCheck.setOnCheckedChangeListener(new OnCheckedChangeListener() {			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(isChecked)
				{
					visibilityCode = 2;
				}
				else
				{
					visibilityCode = 0;
				}				
			}
		});
	}

	private void setupPreviewThumb()
	{
		ImageView thumb = (ImageView)findViewById(R.id.preview_thumb);
		// The thumbnail is the bitmap ApplyEffects left behind, not a reload of the file.
		thumb.setImageBitmap(ApplyEffects.resultBitmap);
	}

	/**
	 * Needs ApplyEffects.resultImageUri; without it only a failure toast is shown. The URL and
	 * path go to the task in that order because doInBackground reads urls[1] as the file and
	 * urls[0] as the address.
	 */
	private void startUploading()
	{
	
		if(ApplyEffects.resultImageUri != null)
		{
			realPath = getRealPathFromURI(ApplyEffects.resultImageUri);
			new UploadPicture().execute(HttpUtils.BasicURl+"?action=upload",realPath);
		
			placeitemList = null;
			// Outside sync mode the page finishes while the task is still running, so the task's
			// results and shares run after the page is gone. In sync mode a dialog stays up until
			// syncEnd.
			if (!sync) {
				setResult(RESULT_OK);
				finish();
			}
			else
			{
				loadingDialog = ProgressDialog.show(PicPostingPage.this, "", getString(R.string.uploading_in_progress), true);
			}
			
		}
		else
		{			
			HttpUtils.toastMsg(getString(R.string.uploading_fail), PicPostingPage.this);
		}
	}
	/**
	 * Next is hidden so it cannot be pressed again while waiting. The spinner's background must be
	 * an AnimationDrawable, or the cast throws.
	 */
	private void startWaitingSpin()
	{
		Button loadingSpin = (Button)findViewById(R.id.loading_spin);
		nextBt.setVisibility(View.GONE);
		loadingSpin.setVisibility(View.VISIBLE);
		AnimationDrawable frameAnimation  = (AnimationDrawable) loadingSpin.getBackground();
        frameAnimation .start();
	}
	
	/**
	 * Shows earlier tags as clickable links that insert into the title. For example, restored text
	 * "#cat #日本 x" gives links "#cat" and "#日本". Clicking "#cat" with the cursor at 5 and no
	 * selection puts "#cat " at 5, replacing any selected range instead.
	 */
	private void setupTagsHelp()
	{
		TextView tagIntro = (TextView)findViewById(R.id.pic_tags_intro);
		String tagsUsed = tagUtil.restoreTagsUsed();
		Log.i("TAGS USED RESTORED!",tagsUsed);
		if (tagsUsed != null && tagsUsed.length() > 0)
		{
			tagIntro.setVisibility(TextView.VISIBLE);
			tagIntro.setText(tagsUsed);
			tagIntro.setTextColor(0xFF3769CD);
			tagIntro.setLineSpacing(1, 1.5f);
			//Tags may contain letters, CJK characters, digits and '_'
			Pattern MY_PATTERN = Pattern.compile("#([a-zA-Z]|[\u4e00-\u9fa5]|[0-9]|_)+");
			Matcher m = MY_PATTERN.matcher(tagsUsed);
			while (m.find()) {
				final String s = m.group();
				TagsUtils.clickify(tagIntro, s,
						new ClickSpan.OnClickListener() {
					public void onClick() {
						int start = titleView.getSelectionStart();      
						int end = titleView.getSelectionEnd();            
						titleView.getText().replace(Math.min(start, end), Math.max(start, end), s + " ", 0, s.length()+1);
					}
				});
			}
		}		
	}


	/**
	 * Same as the tags help, but for @ names restored by tagUtil.
	 */
	private void setupAtsHelp()
	{
		TextView atIntro = (TextView)findViewById(R.id.pic_ats_intro);
		String atsUsed = tagUtil.restoreAtsUsed();
		Log.i("ATS USED RESTORED!",atsUsed);
		if (atsUsed != null && atsUsed.length() > 0)
		{
			atIntro.setVisibility(TextView.VISIBLE);
			atIntro.setText(atsUsed);
			atIntro.setTextColor(0xFF3769CD);
			atIntro.setLineSpacing(1, 1.5f);
			//Ats may contain letters, CJK characters, digits, '_' and '-'
			Pattern MY_PATTERN = Pattern.compile("@([a-zA-Z]|[\u4e00-\u9fa5]|[0-9]|_|-)+");
			Matcher m = MY_PATTERN.matcher(atsUsed);
			while (m.find()) {
				final String s = m.group();
				TagsUtils.clickify(atIntro, s,
						new ClickSpan.OnClickListener() {
					public void onClick() {
						int start = titleView.getSelectionStart();      
						int end = titleView.getSelectionEnd();            
						titleView.getText().replace(Math.min(start, end), Math.max(start, end), s + " ", 0, s.length()+1);
					}
				});
			}
		}


	}
	
	private void getLocation()
	{
		PicLocationMgr myLocation = new PicLocationMgr();
		myLocation.getLocation(this, locationResult);
	}
	
	/**
	 * The box only shows or hides the source row; the text is read when the upload task runs.
	 */
	private void setupPicSource()
	{
		picSrcBt = (CheckBox)findViewById(R.id.pic_src_bt);
		picSrcInput = (EditText)findViewById(R.id.pic_src_input);
		final LinearLayout picSrcInputRow = (LinearLayout)findViewById(R.id.pic_src_input_row);
		
		picSrcBt.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					picSrcInputRow.setVisibility(View.VISIBLE);
				} else {
					picSrcInputRow.setVisibility(View.GONE);
				}
			}
		});
	}
	

	private void setupShareForLocale() {
		setupEmailShare();
		setupFacebookSharingOptions();
		setupTwitterSharingOptions();
		setupTumblrSharingOptions();
		setupFlickrSharingOptions();
		setupSinaSharingOptions();
		setupRenrenSharingOptions();
		
		setupQQSharingOptions();
		
		setupKaixinShare();
	}

	
	/**
	 * The box and flag are cleared first and set back only by postdoit after
	 * SKaixinMain.checkAuth. Because setChecked(false) re-enters this listener with false, that
	 * re-entry only clears again.
	 */
	private void setupKaixinShare()
	{
		final CheckBox syncKaixinCheck = (CheckBox)findViewById(R.id.is_sync_kaixin_check);
		syncKaixinCheck.setChecked(u.isSyncToKaixin());
		syncKaixinCheck
		.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {							
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				syncKaixinCheck.setChecked(false);
				u.setIsSyncToKaixin(false);
					
				if(isChecked)
				{
					Share2Renren.PostDo pd = new Share2Renren.PostDo() {						
						@Override
						public void postdoit() {
							syncKaixinCheck.setChecked(true);
							u.setIsSyncToKaixin(true);
						}
					};					
					SKaixinMain.checkAuth(PicPostingPage.this,pd,null);				
				}				
			}
		});
		
	}
	
	/**
	 * Fills the email box and field from the user's saved choice, and mirrors every toggle back
	 * onto the user.
	 */
	private void setupEmailShare() {
		addEmailBt = (CheckBox)findViewById(R.id.share_email_bt);
		emailInput = (EditText)findViewById(R.id.share_email_input);
		emailInputRow = (LinearLayout)findViewById(R.id.share_email_input_row);
		
		emailContactsBt = (Button)findViewById(R.id.share_email_contacts_bt);

		addEmailBt.setChecked(u.getIsSharedThruEmail());
		emailInput.setText(u.getShareThruEmailList());

		if (u.getIsSharedThruEmail()) {
			emailInputRow.setVisibility(View.VISIBLE);
		}

		addEmailBt.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {                  
				if(isChecked){
					emailInputRow.setVisibility(View.VISIBLE);
					u.setIsSharedThruEmail(true);
				}else{
					emailInputRow.setVisibility(View.GONE);
					u.setIsSharedThruEmail(false);
				}
			}
		});

		emailContactsBt.setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View v) {
				// Opens the contacts picker; the choice returns under PICK_CONTACT_EMAIL.
				Intent intentContact = new Intent(Intent.ACTION_PICK,ContactsContract.Contacts.CONTENT_URI);
				startActivityForResult(intentContact, PICK_CONTACT_EMAIL);
			}
		});
	}

	
	@Override
	public void onActivityResult(int reqCode, int resultCode, Intent data) {
		super.onActivityResult(reqCode, resultCode, data);

		switch (reqCode) {
			case (PICK_CONTACT_EMAIL) : {
				if (resultCode == Activity.RESULT_OK) {
					ShareUtils share_util = new ShareUtils(this);
					// ShareUtils gets this page's email field before backFromPickContactEmail
					// handles the picked contact.
					share_util.emailInput = this.emailInput;
					share_util.backFromPickContactEmail(data);
				}
			break;
			}
						
			case (PICK_INSTANCE): {
    			// Cancelling the list is treated like OK, so its extras still set the album, and
    			// -1 puts back the default hint.
    			if (resultCode == Activity.RESULT_OK || resultCode == Activity.RESULT_CANCELED) {
    				Bundle ext = data.getExtras();
    				instanceID = ext.getInt("InstanceID");
    				instanceName = ext.getString("InstanceName");
    				
    				if(instanceID == -1)
    				{
    					instanceBt.setHint(getString(R.string.select_instance));
    				}
    				else
    				{
    					instanceBt.setHint(instanceName);
    				}
				}   
			break;
			}
    		
			// Success checks the box and saves Flickr's auth. Any other result unchecks it, clears
			// the flag and clears stored auth.
			case FLICKR_AUTH_REQUEST: {
    			CheckBox cb = (CheckBox) findViewById(R.id.is_sync_flickr_check);
    			if (resultCode == RESULT_OK) {
    				cb.setChecked(true);
    				u.setIsSyncFlickr(true);
    				FlickrManager.getSingleton().saveAuthInfo();
    			} else {
    				cb.setChecked(false);
    				u.setIsSyncFlickr(false);
    				FlickrManager.getSingleton().clearAuthInfo();
    			}
			break;
			}
		}
	}
	
	/**
	 * Walks the picked contact rows. A "1" in HAS_PHONE_NUMBER starts a phone query, and the list
	 * is cleared for each contact with a phone, so it ends up holding only the last such contact's
	 * numbers.
	 */
	public void getContactInfo(Intent intent){

		Cursor cursor =  managedQuery(intent.getData(), null, null, null, null);
		while (cursor.moveToNext()) {
			String contactId =
				cursor.getString(cursor.getColumnIndex
						(ContactsContract.Contacts._ID));
			String hasPhone = 
				cursor.getString(cursor.getColumnIndex
						(ContactsContract.Contacts.HAS_PHONE_NUMBER));

			if (hasPhone.equalsIgnoreCase("1"))
				hasPhone = "true";
			else
				hasPhone = "false";

			if (Boolean.parseBoolean(hasPhone))
			{
				Cursor phones = getContentResolver().query
				(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,
						ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?",
						new String[] { contactId }, null);
				if (phonesFromContacts == null)
				{
					phonesFromContacts = new ArrayList<String>();
				}
				else
				{
					phonesFromContacts.clear();
				}
				while (phones.moveToNext()) 
				{
					String phone = phones.getString(phones.getColumnIndex
							(ContactsContract.CommonDataKinds.Phone.NUMBER));
					phonesFromContacts.add(phone);
				}
				phones.close();

			}   
		}

		cursor.close();

	}
	
	/**
	 * WeiboUtils owns the Sina box's state and listener; the page keeps weiboUtils for the upload
	 * share.
	 */
	private void setupSinaSharingOptions() {
		weiboUtils = new WeiboUtils(this);
		syncSinaCheck = (CheckBox)findViewById(R.id.is_sync_sina_check);
		weiboUtils.setupWeiboCheck(syncSinaCheck);
	}
	
	private void setupRenrenSharingOptions()
	{
		
		final CheckBox renrenCheck = (CheckBox)findViewById(R.id.is_sync_rr_check);
		User user = User.getInstance(null,null);
		
		renrenCheck.setChecked(user.isIsSyncToRenren());
		// Cleared first, then set again only when CheckAuth returns true at once; otherwise the
		// LoginListener is given the box.
		renrenCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				renrenCheck.setChecked(false);
				u.setIsSyncToRenren(false);
				
				if(isChecked)
				{	
					Renren renren = new Renren(PicPostingPage.this, "YOUR_RENREN_API_KEY", "YOUR_RENREN_SECRET_KEY");
					boolean auth = Share2Renren.CheckAuth(renren, new LoginListener(renren,renrenCheck,PicPostingPage.this));
					if (auth)
					{
						renrenCheck.setChecked(true);
						u.setIsSyncToRenren(true);
					}
				}				
			}
		});
	}
	
	// QQ sharing
	private void setupQQSharingOptions()
	{
		// Same clear-first pattern: QWeiboMain.syncRequest runs postdoit, and only that sets the
		// box and flag back.
		final CheckBox qqcheck = (CheckBox)findViewById(R.id.is_sync_qq_check);
		User user = User.getInstance(null,null);
		qqcheck.setChecked(user.isIsSyncToQQ());
		
		qqcheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				qqcheck.setChecked(false);
				u.setIsSyncToQQ(false);
				
				if(isChecked)
				{
					
					Share2Renren.PostDo pd = new Share2Renren.PostDo() {						
						@Override
						public void postdoit() {
							qqcheck.setChecked(true);
							u.setIsSyncToQQ(true);
						}
					};
					
					QWeiboMain.syncRequest(PicPostingPage.this,pd);		
				}				
			}
		});
	}
		
	/**
	 * The flag follows the box at once. If stored auth cannot be restored, sign-in starts and its
	 * result is handled under FLICKR_AUTH_REQUEST.
	 */
	private void setupFlickrSharingOptions() {
		CheckBox cb = (CheckBox)findViewById(R.id.is_sync_flickr_check);
		cb.setChecked(u.isSyncFlickr());
		cb.setOnCheckedChangeListener(new OnCheckedChangeListener() {			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				u.setIsSyncFlickr(isChecked);
				if (isChecked) {
					if (FlickrManager.getSingleton().restoreAuthInfo() == false) {
						Intent intent = new Intent(PicPostingPage.this, AuthenticationActivity.class);
						startActivityForResult(intent, FLICKR_AUTH_REQUEST);
					}	
				}
				
			}
		});
	}


	/**
	 * The flag follows the box; turning it on also runs FacebookShare's option check.
	 */
	private void setupFacebookSharingOptions() {
		CheckBox fbcheck = (CheckBox)findViewById(R.id.is_sync_fb_check);

		fbcheck.setChecked(u.isSyncFacebook());
		fbcheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				u.setIsSyncFacebook(isChecked);
				if(isChecked){
					FacebookShare fbShare = new FacebookShare(PicPostingPage.this);
					fbShare.checkFacebookShareOption();
				}				
			}
		});
	}

	/**
	 * The flag follows the box; turning it on starts ShareTwitter with no picture, before any
	 * upload.
	 */
	private void setupTwitterSharingOptions() {
		CheckBox twcheck = (CheckBox)findViewById(R.id.is_sync_tw_check);

		twcheck.setChecked(u.isSyncTwitter());
		twcheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				u.setIsSyncTwitter(isChecked);
				if(isChecked){
					ShareTwitter tw = new ShareTwitter(PicPostingPage.this,null);
					tw.startSharing();
				}
			}
		});
	}


	/**
	 * The flag follows the box; turning it on runs Tumblr's syncSharing with no picture.
	 */
	private void setupTumblrSharingOptions() {
		CheckBox tbcheck = (CheckBox)findViewById(R.id.is_sync_tb_check);

		tbcheck.setChecked(u.isSyncTumblr());
		tbcheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				u.setIsSyncTumblr(isChecked);
				if(isChecked){
					new Tumblr(PicPostingPage.this,null).syncSharing();
				}
			}
		});
	}

	/**
	 * Called after each counted share and at the end of onPostExecute. For example, with Facebook
	 * and Twitter on in sync mode the count is 2 there, the first callback brings it to 1 and
	 * keeps the page, and the second brings it to 0 and finishes it.
	 */
	private void syncEnd() {
		if (loadingDialog != null) {
			loadingDialog.dismiss();
		}
		if (sync && shareCnt <= 0) {
			setResult(RESULT_OK);
			finish();
		}
	}

	
	/**
	 * A long toast near the top, 80 pixels down, so the keyboard does not cover it.
	 */
	private void toastMsg(String msg)
	{
		Toast toast=Toast.makeText(getApplicationContext(), 							
				msg,
				Toast.LENGTH_LONG);
		toast.setGravity(Gravity.TOP, 0, 80);
		toast.show();
	}
	

    /**
     * Looks up the DATA column for the content URI. Any exception, such as a missing column or
     * null cursor, falls back to the URI's own path, for example "/sdcard/a.jpg" from a file URI.
     */
    public String getRealPathFromURI(Uri contentUri) {
    	String path;
    	try
    	{
    		String[] proj = { MediaStore.Images.Media.DATA };
            Cursor cursor = managedQuery(contentUri, proj, null, null, null);
            int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            cursor.moveToFirst();
            path = cursor.getString(column_index);
    	}
    	catch(Exception e)
    	{
    		path = contentUri.getPath();
    	}
    	return path;    	    
    }
    
	/**
	 * Counts by change deltas and warns only when an edit crosses the limit. For example, at 138 a
	 * 5-character paste gives totalCnt 143 and a toast, then the label shows "143/140". Later
	 * edits while over 140 give no toast, and input is never blocked.
	 */
	private void setupTitleCharLimit()
	{
		final TextView charCntView = (TextView)findViewById(R.id.pic_title_charcnt);
		TextWatcher watcher = new TextWatcher() {
		     public void afterTextChanged(Editable s) {   }
		     public void beforeTextChanged(CharSequence s, int start,
		                   int count, int after) {
		    	 final int maxLength = 140;
		    	 int totalCnt = titleCharCnt + after - count;
		    	 if (titleCharCnt <= maxLength && totalCnt > maxLength) {
		    		 HttpUtils.toastMsg(getString(R.string.title_over_limit_prefix) + maxLength + getString(R.string.title_over_limit_postfix), PicPostingPage.this);
				 }
		     }
		     public void onTextChanged(CharSequence s, int start,
		                    int before, int count) {
		    	 titleCharCnt += (count-before);
		    	 charCntView.setText(titleCharCnt+"/"+140);
		     }
		};
		titleView.addTextChangedListener(watcher);
	}

    /**
     * Uploads off the main thread, then on the main thread parses the reply, starts the shares and
     * adds the row to PicStream.
     */
    private class UploadPicture extends AsyncTask<String, Void, String>{
		@Override
		protected String doInBackground(String... urls) {
			
			// The source note goes into the title itself. Text "flickr" gives "title [ <source
			// hint>: flickr ]"; empty text gives the not-original note instead.
			if (picSrcBt.isChecked())
			{
				String picSrcString = picSrcInput.getEditableText().toString().trim();
				if(picSrcString.length() > 0)
				{				
					mTitle = mTitle + " [ "+ getString(R.string.pic_src_hint) +": "+picSrcString+" ]";
				}
				else
				{
					mTitle = mTitle + " [ "+getString(R.string.not_original)+" ]";
				}					
			}
			
			// The file path comes first, then the URL, coordinates, static place fields, emails,
			// effect, width, visibility and album.
			return HttpUtils.uploadFile(urls[1],urls[0],mTitle,mLatitude,mLongitude,placeID,placeName,street,cityName,
					shareEmails,EffectTypeID,ApplyEffects.finalPicWidth,visibilityCode,instanceID);	
		}

		@Override
		protected void onPostExecute(String data) {
			
			// The remembered tags come from the final title, including any source note.
			if(mTitle!=null&&mTitle.length()>0){
				//Save tags used
				tagUtil.rememberTagsUsed(mTitle);
				
				//Save ats used
				tagUtil.rememberAtsUsed(mTitle);
			}
			
			// The stream's upload spinner is stopped whatever the result.
			PicStream.stopUploadingSpin();
						
			
			// A null reply counts as a failed upload and goes straight to syncEnd.
			if(data==null){
				toastMsg(getString(R.string.uploading_fail));	
				syncEnd();
			}
			else
			{
			
				try {
					JSONObject jsonOb=new JSONObject(data);
					// A nonzero errnum means the server refused the upload, so no shares are
					// started and, in sync mode, the page closes.
					if(jsonOb.getInt("errnum")!=0){
						toastMsg(getString(R.string.connection_fail));
						syncEnd();
						return;
					}

					JSONObject dataObj = jsonOb.getJSONObject("data");
					final PicStreamRow pr = new PicStreamRow(dataObj);

					String smsShare = "";

					if (u.isIsSyncToSina()) {
						Log.w("sina sync", "preparing to sync to sina!");
						// In sync mode each counted share adds one to shareCnt, and its completion
						// callback takes one away and calls syncEnd. The page finishes when the
						// count returns to zero. Sina posts inline, so its count is taken back at
						// once, leaving syncEnd to the end of this method once every share has
						// started.
						shareCnt++;
						Context c;
						if (!sync)
							c = PicStream.picStreamContext;
						else
							c = PicPostingPage.this;
						// A null or empty share message is replaced by a fixed fallback text.
						String msg = QWeiboMain.getShareMsg(pr);
						if(msg == null || msg.length() ==0)
						{
							msg = "分享图片";
						}
						weiboUtils.startWeiboShare(realPath,msg,mLatitude,mLongitude);
						if (sync) {
							shareCnt--;
						}
					}
					// Kaixin uploads by picture ID, and its count is taken back at once, even in
					// sync mode.
					if (u.isSyncToKaixin()) {
						Log.w("sina sync", "preparing to sync to kaixin!");
						shareCnt++;
						Context c;
						if (!sync)
							c = PicStream.picStreamContext;
						else
							c = PicPostingPage.this;
						SKaixinMain.upload(c, String.valueOf(pr.getPicID()));
						shareCnt--;
					}
					
					
					// The QQ post runs inside postdoit after syncRequest, which gets the context
					// cast to Activity; in sync mode that callback lowers the count and calls
					// syncEnd.
					if (u.isIsSyncToQQ()) {
						Log.w("sina sync", "preparing to sync to QQ!");
						shareCnt++;
						final Context c;
						if (!sync)
							c = PicStream.picStreamContext;
						else
							c = PicPostingPage.this;
			
						Share2Renren.PostDo pd = new Share2Renren.PostDo() {						
							@Override
							public void postdoit() {
								String msg = QWeiboMain.getShareMsg(pr);
								if(msg == null || msg.length() ==0)
								{
									msg = "分享图片";
								}								
								QWeiboMain.publicMsg(c, msg,realPath);
								
								if (sync) {
									shareCnt--;
									syncEnd();
								}
							}
						};
						
						QWeiboMain.syncRequest((Activity)c,pd);				
					}
					// Outside sync mode the post uses PicStream's context with no callback; in
					// sync mode the callback lowers the count.
					if ((u.isIsSyncToRenren())) {
						shareCnt++;
						if (!sync)
							Share2Renren.postFeedCheck(Share2Renren.getShareMsg(pr), pr.getOriURL(),pr.getShortURL(), PicStream.picStreamContext);
						else {
							Share2Renren.PostDo pd = new Share2Renren.PostDo() {						
								@Override
								public void postdoit() {
									shareCnt--;
									syncEnd();
								}
							};
							Share2Renren.postFeedCheck(Share2Renren.getShareMsg(pr), pr.getOriURL(), pr.getShortURL(), PicPostingPage.this, pd);
						}
					}

					// Only the sync branch is counted; outside it the post goes through
					// PicStream's context.
					if (u.isSyncFacebook()) {
						if (!sync) {
							FacebookShare fbShare = new FacebookShare((Activity)PicStream.picStreamContext);
							fbShare.publishFeed(pr.getDescription(), pr.getUserName(), pr.getShortURL(), pr.getTinyURL());
						} else {
							shareCnt++;
							Share2Renren.PostDo pd = new Share2Renren.PostDo() {						
								@Override
								public void postdoit() {
									shareCnt--;
									syncEnd();
								}
							};
							FacebookShare fbShare = new FacebookShare(PicPostingPage.this);
							fbShare.publishFeed(pr.getDescription(), pr.getUserName(), pr.getShortURL(), pr.getTinyURL(),pd);
						}
					}

					// Always launched from this page, whatever the mode, and never counted, so it
					// does not hold back syncEnd.
					if (u.isSyncFlickr()) {
						Intent intent = new Intent(PicPostingPage.this, UploadActivity.class);
						intent.putExtra("FeedUrl", pr.getFeedURL());
						intent.putExtra("OrigUrl", pr.getOriURL());
						intent.putExtra("Description", pr.getDescription());
						intent.putExtra("FromPicPostingPage", true);
						PicPostingPage.this.startActivity(intent);
					}

					if (u.isSyncTwitter()) {
						if (!sync) {
							ShareTwitter tw = new ShareTwitter((Activity)PicStream.picStreamContext,pr);
							tw.startSharing();
						} else {
							shareCnt++;
							Share2Renren.PostDo pd = new Share2Renren.PostDo() {						
								@Override
								public void postdoit() {
									shareCnt--;
									syncEnd();
								}
							};
							ShareTwitter tw = new ShareTwitter(PicPostingPage.this,pr);
							tw.startSharing(pd);
						}
					}

					if (u.isSyncTumblr()) {
						if (!sync) {
							Tumblr tumblr = new Tumblr((Activity)PicStream.picStreamContext,pr);
							tumblr.sharePhoto(null);
						} else {							
							shareCnt++;
							Share2Renren.PostDo pd = new Share2Renren.PostDo() {						
								@Override
								public void postdoit() {
									shareCnt--;
									syncEnd();
								}
							};
							Tumblr tumblr = new Tumblr(PicPostingPage.this,pr);
							tumblr.sharePhoto(pd);
						}
					}
					
	
					// The row is added only if the stream list exists. It goes to index 1 when the
					// new-count row holds index 0, and the counters and adapter are updated after.
					if (PicStream.itemList != null) {
						//Keep the new data count row on top
						if(PicStream.newDataCntRowAdded)
						{
							PicStream.itemList.add(1, pr);
						}
						else
						{
							PicStream.itemList.add(0, pr);
						}
						PicStream.totalRecord++;
						PicStream.LocalAddedCount++;
						PicStream.streamAdapter.notifyDataSetChanged();

					}
					//we have tried our best to post, display what result we get
					String emailShare="";
					// The note is added only when a sanitized email list went out with the upload.
					if (shareEmails != null && shareEmails.length() > 0) {
						emailShare=getString(R.string.share_email_sent);
					}					
					
					toastMsg(getString(R.string.uploading_done) + emailShare + smsShare);
					
				} catch (Exception e) {
					e.printStackTrace();
					Log.e("Failed posting new pic ", "the response cannot be converted into JSON"+e.toString());
					toastMsg(getString(R.string.connection_fail));	  
				}

				// In sync mode this closes the page now if no counted share is pending; otherwise
				// the last callback does it.
				syncEnd();
				}			

		}
			
	}
}

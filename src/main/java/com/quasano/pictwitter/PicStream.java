/*
 * Shows the stream in a ListView backed by the static itemList, and StreamAdapter picks among four
 * row layouts by position and row type. Rows come from the SQLite cache at start. AsyncGetFeeds
 * then fetches the first page, the newer pictures or the next older page, merges the rows into
 * itemList by the layout the class comment gives, and writes the first page back to the cache.
 * Static fields let other classes reach the list, the upload spinner and the notification mark.
 * Buttons, menus and onActivityResult route to the camera, gallery, effects, sharing and other
 * pages, and AsyncLike changes a row only after the server accepts.
 */
package com.quasano.pictwitter;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gcm.GCMRegistrar;
import com.mobclick.android.MobclickAgent;
import com.quasano.pictwitter.beans.PicStreamRow;
import com.quasano.pictwitter.beans.User;
import com.quasano.pictwitter.comments.CommentsListRow;
import com.quasano.pictwitter.nearby.DragableSpace;
import com.quasano.pictwitter.nearby.Nearby;
import com.quasano.pictwitter.notifications.NotificationUtils;
import com.quasano.pictwitter.notifications.NotificationsPage;
import com.quasano.pictwitter.notifications.UpdateApk;
import com.quasano.pictwitter.picprocessing.CameraUtils;
import com.quasano.pictwitter.profile.Followers;
import com.quasano.pictwitter.searchusers.InviteFriendMain;
import com.quasano.pictwitter.searchusers.UserLookUpMain;
import com.quasano.pictwitter.settings.UserSettings;
import com.quasano.pictwitter.tags.TagsStream;
import com.quasano.pictwitter.tags.TagsUtils;
import com.quasano.pictwitter.util.BriefUtils;
import com.quasano.pictwitter.util.DBHelper;
import com.quasano.pictwitter.util.DrawableManager;
import com.quasano.pictwitter.util.ErrorHandling;
import com.quasano.pictwitter.util.FeedbackUtils;
import com.quasano.pictwitter.util.HttpUtils;
import com.quasano.pictwitter.util.PicDataCacheManager;
import com.quasano.pictwitter.util.PicStreamUtils;
import com.quasano.pictwitter.util.ShareUtils;
import com.quasano.pictwitter.util.TimeHelper;
import com.quasano.pictwitter.world.GridViewUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;

/**
 * The logged-on user's stream: the pictures of the user and of those followed, newest first, with
 * the friends brief and the close friends' updates on the side screens.
 * itemList holds, in order: the new-data count row while newDataCntRowAdded, the totalRecord
 * pictures (the LocalAddedCount ones posted here first), and the load-more row.
 */
public class PicStream extends Activity {
	/**
	 * Static so other classes can read and change the stream; its size is always totalRecord + 1
	 * (load-more row) + 1 more while newDataCntRowAdded.
	 */
	public static List<PicStreamRow> itemList = null;
	public static StreamAdapter streamAdapter = null;
	/**
	 * Counts picture rows only, starting at firstRow(); the count row and the load-more row are
	 * not included.
	 */
	public static int totalRecord = 0;
	/**
	 * Picture rows at the front of the list that were not fetched here. LOAD_NEW leaves them out
	 * of MaxPicID, and every LOAD_FIRST or LOAD_NEW answer removes them.
	 */
	public static int LocalAddedCount = 0;
	public static boolean newDataCntRowAdded = false;
	public static Context picStreamContext = null;

	private static LinearLayout uploadingProgress = null;
	private static TextView notiMark = null;
	/**
	 * Set once the upload has finished and cleared when a new post starts, so a result that
	 * arrives after the upload ended doesn't bring the spinner back.
	 */
	private static boolean uploadStopped = false;

	/**
	 * Page size: sent as Limit; a full page means more may exist, and saveToSQL caches at most
	 * this many rows.
	 */
	private static final int FEEDS_LIMIT = 20;
	private static final int CAMERA_VIEW = 3;
	private static final int PICK_FROM_FOLDER = 4;
	private static final int APPLY_EFFECTS = 10;
	//request codes of ShareUtils
	private static final int PICK_CONTACT_EMAIL = 6;
	private static final int ZOOM_VIEW = 9;
	//the dialog ShareUtils shows through showDialog
	private static final int EMAIL_SHARE_DIALOG = 0;

	/**
	 * The request kinds AsyncGetFeeds takes.
	 */
	private static final int LOAD_FIRST = 0;
	private static final int LOAD_NEW = 1;
	private static final int LOAD_MORE = 2;

	private ListView listView;
	private DragableSpace dspace;
	private PicStreamUtils picStreamUtils;
	private ShareUtils shareUtils;
	private FeedbackUtils feedbackUtils;
	private NotificationUtils notiUtils;
	private PopupWindow logoMenu;
	/**
	 * Set in the AsyncGetFeeds constructor and cleared in onPostExecute; refresh and load more do
	 * nothing while it is set.
	 */
	private boolean isLoading = false;
	/**
	 * Stays false until a page comes back with a full FEEDS_LIMIT rows, so the load-more row has
	 * no action before that.
	 */
	private boolean isThereMore = false;
	// -1 while the new pictures load
	private int newDataCnt = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A logged-off user gets the world view instead of an empty stream.
		if (!Logon.checkUserlogoned(this)) {
			startActivity(new Intent(this, WorldView.class));
			finish();
			return;
		}
		setContentView(R.layout.pic_stream);
		picStreamContext = this;
		picStreamUtils = new PicStreamUtils(this);
		shareUtils = new ShareUtils(this);
		feedbackUtils = new FeedbackUtils(this);
		uploadingProgress = (LinearLayout) findViewById(R.id.uploading_progress);
		notiMark = (TextView) findViewById(R.id.noti_mark);
		listView = (ListView) findViewById(R.id.pic_stream_list);
		dspace = (DragableSpace) findViewById(R.id.space);
		new BriefUtils(this).setupDraggable(dspace, (RelativeLayout) findViewById(R.id.main));
		setupButtons();

		Bundle extras = getIntent().getExtras();
		// The statics outlive any one instance, so they are reset here before the cache fills
		// them.
		itemList = new ArrayList<PicStreamRow>();
		totalRecord = 0;
		LocalAddedCount = 0;
		newDataCntRowAdded = false;
		//a new user has no stream to show from before
		if (extras == null || !extras.containsKey("isRegister")) {
			loadFromSQL();
		}
		// The trailing placeholder is the load-more row; getItemViewType treats the last position
		// as that row.
		itemList.add(new PicStreamRow());
		streamAdapter = new StreamAdapter(this, itemList);
		listView.setAdapter(streamAdapter);

		if (extras != null && extras.containsKey("JustAuthorize")) {
			startUploadingSpin();
		}
		if (extras != null && extras.containsKey("fromGCM")) {
			NotificationsPage.clearNotification(this, NotificationUtils.GCM_NOTIFICATION_ID);
		}
		// The first page replaces the cached rows, because LOAD_FIRST clears what was there.
		new AsyncGetFeeds(LOAD_FIRST).execute();
		notiUtils = new NotificationUtils(this);
		new UpdateApk(this).new AsynchCheckUpdate().execute();
		// the server learns where to push: a new registration reaches GCMIntentService.onRegistered
		String regId = GCMRegistrar.getRegistrationId(this);
		// An empty id means the device is not registered yet.
		if (regId.equals("")) {
			GCMRegistrar.register(this, GCMIntentService.GCM_SENDER_ID);
		} else {
			GCMIntentService.rememberRegId(regId);
		}
	}

	private void setupButtons() {
		findViewById(R.id.refresh_bt).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				refresh();
			}
		});
		findViewById(R.id.profile_bt).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent().setClass(PicStream.this, Profile.class);
				intent.putExtra("self", true);
				intent.putExtra("userID", User.getInstance(null, null).getUserID());
				startActivity(intent);
			}
		});
		findViewById(R.id.picstream_logo).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showLogoMenu(v);
			}
		});
		findViewById(R.id.world_button).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivity(new Intent().setClass(PicStream.this, WorldView.class));
			}
		});
		findViewById(R.id.camera_pane).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// A new post begins, so an earlier upload's stop no longer applies.
				uploadStopped = false;
				startActivityForResult(new Intent().setClass(PicStream.this, CameraView.class), CAMERA_VIEW);
				overridePendingTransition(R.anim.zoom_enter, R.anim.zoom_exit);
			}
		});
		findViewById(R.id.pic_import_button).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The picked image comes back under PICK_FROM_FOLDER.
				uploadStopped = false;
				Intent intent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
				startActivityForResult(intent, PICK_FROM_FOLDER);
			}
		});
		findViewById(R.id.noti_button).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent().setClass(PicStream.this, NotificationsPage.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				startActivity(intent);
			}
		});
		//a tap on the shaded stream brings it back from a side screen
		findViewById(R.id.overlay_shade).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dspace.snapToScreen(BriefUtils.PIC_STREAM);
			}
		});
	}

	private void showLogoMenu(View anchor) {
		View menu = getLayoutInflater().inflate(R.layout.logo_popup_menu, null);
		logoMenu = new PopupWindow(menu, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
		// a background lets a touch outside close the menu
		logoMenu.setBackgroundDrawable(new BitmapDrawable());
		// Each entry closes the menu and opens its page.
		menuItem(menu, R.id.logo_menu_world_bt, WorldView.class);
		menuItem(menu, R.id.logo_menu_nearby_bt, Nearby.class);
		menuItem(menu, R.id.logo_menu_tag_bt, TagsStream.class);
		logoMenu.showAsDropDown(anchor);
	}

	private void menuItem(View menu, int id, final Class<?> target) {
		menu.findViewById(id).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				logoMenu.dismiss();
				startActivity(new Intent().setClass(PicStream.this, target));
			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		// Other pages may have changed itemList or its rows while this one was hidden.
		streamAdapter.notifyDataSetChanged();
		showNotiMarkNumber(NotificationUtils.newPicNotiCnt + NotificationUtils.newMeowNotiCnt);
		// the polls stop while the app is in the background: start them again
		notiUtils.removePollTask();
		notiUtils.pollNotification();
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// notiUtils is null when onCreate returned early for a logged-off user.
		if (notiUtils != null) {
			notiUtils.removePollTask();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// back from a side screen goes to the stream first
		if (keyCode == KeyEvent.KEYCODE_BACK && dspace.getCurrentScreen() != BriefUtils.PIC_STREAM) {
			dspace.snapToScreen(BriefUtils.PIC_STREAM);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The ids 0 to 5 are the cases of onOptionsItemSelected; the order argument puts quit
		// last.
		menu.add(0, 0, 0, getString(R.string.menu_search_user));
		menu.add(0, 1, 1, getString(R.string.menu_feedback));
		menu.add(0, 3, 2, getString(R.string.settings)).setIcon(R.drawable.ic_menu_settings);
		menu.add(0, 4, 3, getString(R.string.invite_friends)).setIcon(R.drawable.ic_menu_invite);
		menu.add(0, 5, 4, getString(R.string.switch_acct));
		menu.add(0, 2, 5, getString(R.string.quit));
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case 0:
			startActivity(new Intent().setClass(this, UserLookUpMain.class));
			return true;
		case 1:
			feedbackUtils.feedbackDialog();
			return true;
		case 2:
			new AlertDialog.Builder(this).setMessage(getString(R.string.quit_app_alert))
					.setPositiveButton(getString(R.string.quit), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							finish();
						}
					}).setNegativeButton(getString(R.string.cancel), null).show();
			return true;
		case 3:
			startActivity(new Intent().setClass(this, UserSettings.class));
			return true;
		case 4:
			startActivity(new Intent().setClass(this, InviteFriendMain.class));
			return true;
		case 5:
			// log off: what Logon.checkUserlogoned reads goes, and the start page comes back
			getSharedPreferences("UserInfo", Context.MODE_PRIVATE).edit().clear().commit();
			// Clears the cached session and makes the current user a guest before the world view
			// opens.
			DrawableManager.clearLogonedSession(this);
			User.createGuestUser();
			startActivity(new Intent().setClass(this, WorldView.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
			finish();
			return true;
		}
		return false;
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		if (id == EMAIL_SHARE_DIALOG) {
			// ShareUtils builds the email share dialog shown through showDialog.
			return shareUtils.showEmailShareDialog();
		}
		return super.onCreateDialog(id);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case CAMERA_VIEW:
			// No break: the camera's result falls through so that a post made there also starts
			// the upload spinner.
			overridePendingTransition(R.anim.zoom_enter, R.anim.zoom_exit);
		case APPLY_EFFECTS:
			// the post uploads on after its page closed
			if (resultCode == RESULT_OK && !uploadStopped) {
				startUploadingSpin();
			}
			break;
		case PICK_FROM_FOLDER:
			if (resultCode == RESULT_OK && data != null) {
				ApplyEffects.PicFromWhere = ApplyEffects.PIC_FROM_GALLERY;
				// The effects page then reports back under APPLY_EFFECTS, which starts the
				// spinner.
				new CameraUtils(this).startApplyEffect(data.getData());
			}
			break;
		case PICK_CONTACT_EMAIL:
			if (resultCode == RESULT_OK && data != null) {
				shareUtils.backFromPickContactEmail(data);
			}
			break;
		case ZOOM_VIEW:
			overridePendingTransition(R.anim.zoom_enter, R.anim.zoom_exit);
			break;
		default:
			break;
		}
	}

	private void startUploadingSpin() {
		uploadingProgress.setVisibility(View.VISIBLE);
		ImageView spin = (ImageView) findViewById(R.id.uploading_spin);
		// The spinner is a frame animation and has to be started by hand.
		spin.setBackgroundResource(R.drawable.loading_spin);
		((AnimationDrawable) spin.getBackground()).start();
	}

	/**
	 * Called when the post being uploaded has reached the server, or failed.
	 */
	public static void stopUploadingSpin() {
		uploadStopped = true;
		// Null until this page has been created once.
		if (uploadingProgress != null) {
			uploadingProgress.setVisibility(View.GONE);
		}
	}

	/**
	 * Shows the number of new notifications on the notification button; none hides the mark.
	 */
	public static void showNotiMarkNumber(int number) {
		if (notiMark != null) {
			notiMark.setText(String.valueOf(number));
			// Zero hides the mark, and the text is set anyway.
			notiMark.setVisibility(number > 0 ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * The notifications have been looked at: the mark shows what is left unread.
	 */
	public static void notiAlreadyRead() {
		showNotiMarkNumber(NotificationUtils.newPicNotiCnt + NotificationUtils.newMeowNotiCnt);
	}

	private int firstRow() {
		// The list position of the first picture: 1 while the count row sits at the top, else 0.
		return newDataCntRowAdded ? 1 : 0;
	}

	private void refresh() {
		if (isLoading) {
			return;
		}
		if (!newDataCntRowAdded) {
			// The count row appears with a spinner, because newDataCnt is -1 until the answer
			// comes.
			itemList.add(0, new PicStreamRow());
			newDataCntRowAdded = true;
		}
		newDataCnt = -1;
		streamAdapter.notifyDataSetChanged();
		// Scrolls up so the count row can be seen.
		listView.setSelection(0);
		new AsyncGetFeeds(LOAD_NEW).execute();
	}

	private void removeNewDataCntRow() {
		if (newDataCntRowAdded) {
			itemList.remove(0);
			newDataCntRowAdded = false;
		}
	}

	private void loadFromSQL() {
		SQLiteDatabase db = null;
		try {
			db = new DBHelper(this).getWritableDatabase();
			List<PicStreamRow> rows = DBHelper.select(db);
			// The cached rows come before the load-more placeholder, which onCreate adds after
			// this.
			itemList.addAll(rows);
			totalRecord = rows.size();
		} catch (Exception e) {
			// On failure the list stays empty and the first fetch fills it.
			Log.w("sql db picstream", "sql db" + e.getMessage());
		} finally {
			if (db != null) {
				db.close();
			}
		}
	}

	//keeps the first page of the stream for the next start
	private void saveToSQL() {
		SQLiteDatabase db = null;
		try {
			db = new DBHelper(this).getWritableDatabase();
			// The old cache is cleared first, so it always holds only the latest first page.
			DBHelper.clearPicStreamData(db);
			// With the count row shown and totalRecord 35, i runs from 1 to 20 (20 rows); with
			// totalRecord 5 it saves positions 1 to 5.
			for (int i = firstRow(); i < firstRow() + Math.min(totalRecord, FEEDS_LIMIT); i++) {
				DBHelper.insert(db, itemList.get(i));
			}
		} catch (Exception e) {
			Log.w("sql db picstream", "sql db" + e.getMessage());
		} finally {
			if (db != null) {
				db.close();
			}
		}
	}

	/**
	 * Loads the first page (LOAD_FIRST), the pictures newer than those shown (LOAD_NEW) or the
	 * page older than those shown (LOAD_MORE).
	 */
	private class AsyncGetFeeds extends AsyncTask<Void, Void, String> {
		private int kind;
		private List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();

		AsyncGetFeeds(int kind) {
			this.kind = kind;
			isLoading = true;
			// With no rows scanned, the max ids stay 0 and the min ids stay Integer.MAX_VALUE, and
			// those go out as they are.
			int maxPicId = 0, minPicId = Integer.MAX_VALUE, maxTagPicId = 0, minTagPicId = Integer.MAX_VALUE;
			// The ids are read on the UI thread before the request. LOAD_NEW skips the local rows
			// at the front, so with the count row and 2 local rows the scan starts at position 3.
			for (int i = firstRow() + (kind == LOAD_NEW ? LocalAddedCount : 0); i < firstRow() + totalRecord; i++) {
				PicStreamRow row = itemList.get(i);
				maxPicId = Math.max(maxPicId, row.getPicID());
				minPicId = Math.min(minPicId, row.getPicID());
				// Only rows with a tag add to the tag-picture bounds.
				if (row.getTagID() != -1) {
					maxTagPicId = Math.max(maxTagPicId, row.getTagPicID());
					minTagPicId = Math.min(minTagPicId, row.getTagPicID());
				}
			}
			nameValuePairs.add(new BasicNameValuePair("action", "getfeedsNew"));
			nameValuePairs.add(new BasicNameValuePair("Limit", String.valueOf(FEEDS_LIMIT)));
			// LOAD_FIRST sends neither bounds, so the server answers with the newest page.
			nameValuePairs.add(new BasicNameValuePair("Reflesh", kind == LOAD_NEW ? "1" : "0"));
			nameValuePairs.add(new BasicNameValuePair("TagFeeds", "1"));
			if (kind == LOAD_NEW) {
				nameValuePairs.add(new BasicNameValuePair("MaxPicID", String.valueOf(maxPicId)));
				nameValuePairs.add(new BasicNameValuePair("MaxTagPicID", String.valueOf(maxTagPicId)));
			} else if (kind == LOAD_MORE) {
				nameValuePairs.add(new BasicNameValuePair("MinPicID", String.valueOf(minPicId)));
				nameValuePairs.add(new BasicNameValuePair("MinTagPicID", String.valueOf(minTagPicId)));
			}
		}

		@Override
		protected String doInBackground(Void... v) {
			// The request runs off the UI thread; a failure comes back as data that
			// handleJArrayResponse turns into null.
			return HttpUtils.requestData(HttpUtils.BasicURl, HttpUtils.addCommentParmeter(nameValuePairs));
		}

		@Override
		protected void onPostExecute(String data) {
			isLoading = false;
			// The spinner stops whether the load worked or not.
			streamAdapter.stopLoadingMoreSpin();
			JSONArray feeds = ErrorHandling.handleJArrayResponse(data, PicStream.this);
			if (feeds == null) {
				if (kind == LOAD_NEW) {
					// A failed refresh takes away the count row that was spinning.
					removeNewDataCntRow();
				}
				streamAdapter.notifyDataSetChanged();
				HttpUtils.toastMsg(getString(R.string.connection_fail), PicStream.this);
				return;
			}
			List<PicStreamRow> rows = new ArrayList<PicStreamRow>();
			// Entries that fail to parse are skipped, so rows may be fewer than feeds.length() and
			// a page with a bad entry counts as not full.
			for (int i = 0; i < feeds.length(); i++) {
				try {
					PicStreamRow row = new PicStreamRow(feeds.getJSONObject(i));
					PicDataCacheManager.putPicData(row);
					rows.add(row);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			if (kind == LOAD_MORE) {
				// Older rows go just above the load-more row.
				itemList.addAll(firstRow() + totalRecord, rows);
				totalRecord += rows.size();
				isThereMore = rows.size() >= FEEDS_LIMIT;
			} else {
				// the posts added here are in the answer now
				itemList.subList(firstRow(), firstRow() + LocalAddedCount).clear();
				totalRecord -= LocalAddedCount;
				LocalAddedCount = 0;
				// a full page may leave a gap to the pictures shown: start again from it
				if (kind == LOAD_FIRST || rows.size() >= FEEDS_LIMIT) {
					itemList.subList(firstRow(), firstRow() + totalRecord).clear();
					totalRecord = 0;
					isThereMore = rows.size() >= FEEDS_LIMIT;
				}
				itemList.addAll(firstRow(), rows);
				totalRecord += rows.size();
				// Shown in the count row as the number of new pictures.
				newDataCnt = rows.size();
				// The first load never shows a count, and a refresh with nothing new puts it away
				// at once.
				if (kind == LOAD_FIRST || newDataCnt == 0) {
					removeNewDataCntRow();
				}
			}
			// Runs after every successful load, load more included, but only the first page is
			// written.
			saveToSQL();
			streamAdapter.notifyDataSetChanged();
		}
	}

	private class AsyncLike extends AsyncTask<Void, Void, String> {
		private PicStreamRow row;
		/**
		 * 1 likes the picture, 0 takes the like back.
		 */
		private int add;

		AsyncLike(PicStreamRow row, int add) {
			this.row = row;
			this.add = add;
		}

		@Override
		protected String doInBackground(Void... v) {
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(3);
			nameValuePairs.add(new BasicNameValuePair("action", "pictures"));
			nameValuePairs.add(new BasicNameValuePair("PicID", String.valueOf(row.getPicID())));
			nameValuePairs.add(new BasicNameValuePair("Add", String.valueOf(add)));
			return HttpUtils.requestData(HttpUtils.BasicURl, HttpUtils.addCommentParmeter(nameValuePairs));
		}

		@Override
		protected void onPostExecute(String data) {
			// The row changes only after the server accepts, so a failed request leaves the like
			// and the count as they were.
			if (ErrorHandling.handleJArrayResponse(data, PicStream.this) == null) {
				HttpUtils.toastMsg(getString(R.string.connection_fail), PicStream.this);
			} else {
				row.setLiked(add);
				row.setLikesCnt(row.getLikesCnt() + (add == 1 ? 1 : -1));
				if (add == 1) {
					HttpUtils.toastMsg(getString(R.string.picture_liked), PicStream.this);
				}
			}
			streamAdapter.notifyDataSetChanged();
		}
	}

	//the dialog to change one's own picture's description
	private void editDescription(final PicStreamRow row) {
		final EditText input = new EditText(this);
		input.setText(row.getDescription());
		new AlertDialog.Builder(this).setTitle(getString(R.string.picture_desc)).setView(input)
				.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						String title = input.getText().toString().trim();
						// The length is checked after trimming: an empty text and anything over
						// 140 characters are refused with a toast.
						if (title.length() == 0) {
							HttpUtils.toastMsg(getString(R.string.say_something), PicStream.this);
						} else if (title.length() > 140) {
							HttpUtils.toastMsg(getString(R.string.title_over_limit_prefix) + 140
									+ getString(R.string.title_over_limit_postfix), PicStream.this);
						} else {
							// The update request gets the adapter, so it can redraw the row when
							// it completes.
							picStreamUtils.new AsyncUpdateImageInfo(streamAdapter, title, row).execute();
						}
					}
				}).setNegativeButton(getString(R.string.cancel), null).show();
	}

	private void enterCommentsPage(PicStreamRow row, int purpose) {
		// purpose is 1 from the comment button and 0 from the comments count or the comment lines.
		GridViewUtils.enterCommentsPage(this, purpose, row, false);
	}

	public class StreamAdapter extends ArrayAdapter<PicStreamRow> {
		/**
		 * Four view types keep recycled views in the right layout: picture, forwarded picture,
		 * load-more and new-count rows.
		 */
		private static final int ORI_ROW = 0;
		private static final int FWD_ROW = 1;
		private static final int LOAD_MORE_ROW = 2;
		private static final int NEW_DATA_CNT_ROW = 3;
		private LayoutInflater mInflater;
		private ImageView loadingMoreSpin;

		public StreamAdapter(Activity act, List<PicStreamRow> rows) {
			super(act, 0, rows);
			mInflater = act.getLayoutInflater();
		}

		@Override
		public int getViewTypeCount() {
			return 4;
		}

		@Override
		public int getItemViewType(int position) {
			// The last position is tested first, so an empty stream still gets its load-more row.
			if (position == getCount() - 1)
				return LOAD_MORE_ROW;
			if (position == 0 && newDataCntRowAdded)
				return NEW_DATA_CNT_ROW;
			// Forwarded pictures take the forward layout; other rows take the plain one.
			return getItem(position).getType() == PicStreamRow.PicType.Fwd ? FWD_ROW : ORI_ROW;
		}

		public void stopLoadingMoreSpin() {
			// Null until load more has been tapped once.
			if (loadingMoreSpin != null)
				loadingMoreSpin.setVisibility(View.INVISIBLE);
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			switch (getItemViewType(position)) {
			case LOAD_MORE_ROW:
				if (convertView == null)
					convertView = mInflater.inflate(R.layout.load_more_row, null);
				TextView loadText = (TextView) convertView.findViewById(R.id.load_more_text);
				// With more to load the row offers load more. Otherwise it shows the no-pictures
				// text, and only for an empty stream that isn't loading; in every other case the
				// text is hidden.
				loadText.setText(isThereMore ? getString(R.string.load_more) : getString(R.string.profile_no_pic_uploaded));
				loadText.setVisibility(isThereMore || (totalRecord == 0 && !isLoading) ? View.VISIBLE : View.INVISIBLE);
				convertView.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						// Taps while loading or with nothing more do nothing.
						if (isThereMore && !isLoading) {
							loadingMoreSpin = (ImageView) v.findViewById(R.id.loading_more_spin);
							loadingMoreSpin.setVisibility(View.VISIBLE);
							loadingMoreSpin.setBackgroundResource(R.drawable.loading_spin);
							((AnimationDrawable) loadingMoreSpin.getBackground()).start();
							new AsyncGetFeeds(LOAD_MORE).execute();
						}
					}
				});
				return convertView;
			case NEW_DATA_CNT_ROW:
				if (convertView == null)
					convertView = mInflater.inflate(R.layout.load_new_row, null);
				ImageView spin = (ImageView) convertView.findViewById(R.id.loading_new_spin);
				// The spinner shows only while newDataCnt is -1, during a refresh.
				spin.setVisibility(newDataCnt < 0 ? View.VISIBLE : View.GONE);
				if (newDataCnt < 0) {
					spin.setBackgroundResource(R.drawable.loading_spin);
					((AnimationDrawable) spin.getBackground()).start();
				}
				((TextView) convertView.findViewById(R.id.load_new_text)).setText(newDataCnt < 0 ? getString(R.string.loading)
						: newDataCnt + getString(R.string.new_pics_noti));
				// a tap puts the count away
				convertView.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						// The count can't be put away while it is still loading.
						if (newDataCnt >= 0) {
							removeNewDataCntRow();
							notifyDataSetChanged();
						}
					}
				});
				return convertView;
			}
			final PicStreamRow row = getItem(position);
			PicStreamUtils.ViewHolder holder;
			if (convertView == null) {
				// The view type keeps a recycled view in the same layout, so the holder made here
				// matches later rows.
				convertView = mInflater.inflate(row.getType() == PicStreamRow.PicType.Fwd ? R.layout.pic_stream_row_fwd
						: R.layout.pic_stream_row, null);
				holder = picStreamUtils.new ViewHolder();
				picStreamUtils.setupHolder(row, holder, convertView);
				convertView.setTag(holder);
			} else {
				holder = (PicStreamUtils.ViewHolder) convertView.getTag();
			}
			bindRow(position, row, holder, convertView);
			return convertView;
		}

		private void bindRow(final int position, final PicStreamRow row, PicStreamUtils.ViewHolder holder, View convertView) {
			// The current user's own rows get editing, share and delete.
			boolean mine = row.getUserID() == User.getInstance(null, null).getUserID();
			// The default avatar goes in first, so a recycled view doesn't show the last row's
			// avatar while the new one is fetched.
			holder.avatarImageView.setImageResource(R.drawable.user_avatar_default_small);
			DrawableManager.fetchDrawableOnThread(row.getHeadUrl(), holder.avatarImageView);
			holder.userNameView.setText(row.getUserName());
			picStreamUtils.setupProfileAccess(row.getUserID(), holder.avatarImageView, holder.userNameView);
			picStreamUtils.setupTagTitle(holder, row, convertView);
			picStreamUtils.setupFwdOriPicInfo(holder, row, convertView);

			holder.titleView.setText(row.getDescription());
			TagsUtils.linkifyTextView(holder.titleView);
			// one's own description is changed from here
			holder.titleView.setHint(mine ? getString(R.string.picture_desc) : null);
			// A null listener on other users' rows takes away one a recycled view may still have.
			holder.titleView.setOnClickListener(mine ? new View.OnClickListener() {
				public void onClick(View v) {
					editDescription(row);
				}
			} : null);
			holder.textViewDate.setText(TimeHelper.getPreviosTimeFormat(row.getCreatedDtime(), PicStream.this));
			// Place text and mark show only for a non-empty location.
			boolean hasPlace = row.getLocation() != null && row.getLocation().length() > 0;
			holder.textViewPlace.setText(row.getLocation());
			holder.textViewPlace.setVisibility(hasPlace ? View.VISIBLE : View.GONE);
			holder.placeMark.setVisibility(hasPlace ? View.VISIBLE : View.GONE);

			picStreamUtils.initFeedImageView(row, holder.imageViewfeed);
			holder.imageViewfeed.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					shareUtils.picRow = row;
					shareUtils.zoomViewPic(v);
				}
			});
			feedbackUtils.setupFeedImgLongPress(holder.imageViewfeed, row);
			// A visibility of 0 hides the lock; any other value shows it.
			holder.visibilityLock.setVisibility(row.getVisibility() == 0 ? View.GONE : View.VISIBLE);

			holder.likeBt.setImageResource(row.getLiked() > 0 ? R.drawable.like_bt_round_pressed : R.drawable.like_bt_round);
			holder.likeBt.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Sends the opposite of the current like state.
					new AsyncLike(row, row.getLiked() > 0 ? 0 : 1).execute();
				}
			});
			holder.commentBt.setVisibility(row.getCanComment() ? View.VISIBLE : View.GONE);
			holder.commentBt.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					enterCommentsPage(row, 1);
				}
			});
			// One's own pictures can always be shared, whatever getCanShare says.
			holder.shareBt.setVisibility(row.getCanShare() || mine ? View.VISIBLE : View.GONE);
			holder.shareBt.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// ShareUtils reads the position and row set here when its dialogs act.
					shareUtils.position = position;
					shareUtils.picRow = row;
					shareUtils.showSharingDialog();
				}
			});
			holder.deleteBt.setVisibility(mine ? View.VISIBLE : View.GONE);
			holder.deleteBt.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					shareUtils.position = position;
					shareUtils.picRow = row;
					shareUtils.showDeleteDialog().show();
				}
			});

			holder.likeCntRow.setVisibility(row.getLikesCnt() > 0 ? View.VISIBLE : View.GONE);
			// The count is put in front of the text from resources, such as "3" and then the likes
			// label.
			holder.likesCntView.setText(row.getLikesCnt() + getString(R.string.likes_cnt));
			holder.likeCntRow.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Intent intent = new Intent().setClass(PicStream.this, Followers.class);
					intent.putExtra("action", "like");
					intent.putExtra("add", "0");
					intent.putExtra("picID", row.getPicID());
					intent.putExtra("count", row.getLikesCnt());
					startActivity(intent);
				}
			});
			holder.commentCntRow.setVisibility(row.getCommentsCnt() > 0 ? View.VISIBLE : View.GONE);
			holder.commentsCntView.setText(row.getCommentsCnt() + getString(R.string.comments_cnt));
			View.OnClickListener toComments = new View.OnClickListener() {
				public void onClick(View v) {
					enterCommentsPage(row, 0);
				}
			};
			holder.commentCntRow.setOnClickListener(toComments);
			// The row holding both counts hides only when there are no likes and no comments.
			holder.likeCommentCntRow.setVisibility(row.getLikesCnt() > 0 || row.getCommentsCnt() > 0 ? View.VISIBLE : View.GONE);

			// the last comments, one a line
			StringBuilder comments = new StringBuilder();
			// A null comments list leaves the text empty, and entries that fail to parse are
			// skipped.
			for (int i = 0; row.getCommentsList() != null && i < row.getCommentsList().length(); i++) {
				try {
					CommentsListRow c = new CommentsListRow(row.getCommentsList().getJSONObject(i));
					// A newline goes between entries, never before the first one.
					comments.append(comments.length() > 0 ? "\n" : "").append(c.getUserName()).append(": ").append(c.getCommentText());
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			holder.commentsListText.setText(comments.toString());
			// The block hides when no comment could be shown.
			holder.commentsListText.setVisibility(comments.length() > 0 ? View.VISIBLE : View.GONE);
			holder.commentsListText.setOnClickListener(toComments);
		}
	}
}

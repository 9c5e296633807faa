/*
 * Shows one picture above its comments and sends new comments. load() reads the current intent and
 * shows the picture at once, from the extras or from PicDataCacheManager. It then asks for the
 * picture and its newest comments; AsyncGetComments replaces the row and puts the comments it gets
 * in front, and "see earlier" pages back from the oldest id shown. picExtend's comment list is the
 * very list the adapter shows, so the tasks edit it and call notifyDataSetChanged. After a load or
 * a send, updateStreamRow copies the new counts into the cached stream row. The static
 * reloadNeeded flag, set by onCreate and by callers, decides whether onResume reloads.
 */
package com.quasano.pictwitter.comments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.mobclick.android.MobclickAgent;
import com.quasano.pictwitter.R;
import com.quasano.pictwitter.beans.PicStreamRow;
import com.quasano.pictwitter.beans.PicStreamRowExtend;
import com.quasano.pictwitter.beans.User;
import com.quasano.pictwitter.tags.TagsUtils;
import com.quasano.pictwitter.util.DrawableManager;
import com.quasano.pictwitter.util.ErrorHandling;
import com.quasano.pictwitter.util.FeedbackUtils;
import com.quasano.pictwitter.util.GuestUtils;
import com.quasano.pictwitter.util.HttpUtils;
import com.quasano.pictwitter.util.PicDataCacheManager;
import com.quasano.pictwitter.util.PicStreamUtils;
import com.quasano.pictwitter.util.ShareUtils;
import com.quasano.pictwitter.util.TextEditUtils;
import com.quasano.pictwitter.util.TimeHelper;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A picture and its comments, the oldest at the top; the user's comment is written at the
 * bottom. Extras: PicID, purpose (1: to write a comment), and the picture's fields when the
 * caller has them. Callers set reloadNeeded before starting it, as an open page is only brought
 * to the front.
 */
public class CommentsPage extends Activity {
	/**
	 * Read and cleared by load; a page brought back through onNewIntent keeps what it shows unless
	 * this was set first.
	 */
	public static boolean reloadNeeded = false;

	/**
	 * Page size of a comments request; a full page of 20 is taken to mean earlier comments may
	 * remain.
	 */
	private static final int COMMENTS_LIMIT = 20;
	/**
	 * Longest comment sendComment accepts, measured after trimming; the counter shows the typed
	 * length against it.
	 */
	private static final int COMMENT_MAX = 140;
	//ShareUtils' request code of the zoomed picture
	private static final int ZOOM_VIEW = 9;

	private ListView commentsList;
	private LinearLayout picHeader;
	private TextView earlierText;
	private EditText commentInput;
	private TextView inputCnt;
	private ImageView loadingSpin;
	private CommentsAdapter adapter;
	private PicStreamRowExtend picExtend;
	private PicStreamUtils picStreamUtils;
	private ShareUtils shareUtils;
	/**
	 * Id of the picture last loaded; a comments task compares its own id with it to drop answers
	 * for an earlier picture.
	 */
	private int picID;
	/**
	 * 1 focuses the input and, after the first load, scrolls to the last comment.
	 */
	private int purpose;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.comments_page);
		picStreamUtils = new PicStreamUtils(this);
		shareUtils = new ShareUtils(this);
		loadingSpin = (ImageView) findViewById(R.id.loading_spin);
		commentsList = (ListView) findViewById(R.id.comments_list);
		picHeader = new LinearLayout(this);
		// The picture sits in its own header layout, so showPicture can swap its content without
		// resetting the list.
		commentsList.addHeaderView(picHeader);
		View earlierRow = getLayoutInflater().inflate(R.layout.load_more_row, null);
		earlierRow.findViewById(R.id.loading_more_spin).setVisibility(View.GONE);
		earlierText = (TextView) earlierRow.findViewById(R.id.load_more_text);
		earlierText.setText(getString(R.string.see_earlier_comments));
		earlierText.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				List<CommentsListRow> rows = picExtend.getCommentsListRowList();
				// Pages back from the oldest comment shown, at index 0; with none shown, MAX_VALUE
				// asks for the newest comments, as a first load does.
				new AsyncGetComments(rows.isEmpty() ? Integer.MAX_VALUE : rows.get(0).getID().intValue()).execute();
			}
		});
		commentsList.addHeaderView(earlierRow);
		// a long press on a comment offers to report it, as a picture's long press does
		if (!User.isGuest()) {
			commentsList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
				public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id) {
					// The header rows (the picture and "see earlier") are not CommentsListRow, so
					// a long press on them does nothing.
					final Object row = parent.getItemAtPosition(position);
					if (!(row instanceof CommentsListRow))
						return false;
					new AlertDialog.Builder(CommentsPage.this).setItems(new String[] { getString(R.string.report_inappropriate) },
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									new FeedbackUtils(CommentsPage.this).reportDescDialog(2, ((CommentsListRow) row).getID());
								}
							}).show();
					return true;
				}
			});
		}

		commentInput = (EditText) findViewById(R.id.comment_input);
		inputCnt = (TextView) findViewById(R.id.comment_input_cnt);
		commentInput.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s) {
				// Counts the untrimmed text, while sendComment checks the trimmed text, so
				// "142/140" with two trailing spaces still sends.
				inputCnt.setText(s.length() + "/" + COMMENT_MAX);
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
		});
		findViewById(R.id.comment_ok_bt).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				sendComment();
			}
		});
		findViewById(R.id.comments_refresh_bt).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				load();
			}
		});
		// Makes the first onResume load the page.
		reloadNeeded = true;
	}

	@Override
	public void onNewIntent(Intent intent) {
		// Only swaps the intent; nothing reloads until onResume finds reloadNeeded set.
		setIntent(intent);
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		if (reloadNeeded) {
			load();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only the zoomed picture's return gets the zoom transition; other results are ignored.
		if (requestCode == ZOOM_VIEW) {
			overridePendingTransition(R.anim.zoom_enter, R.anim.zoom_exit);
		}
	}

	//shows the picture of the intent at once, from what the caller sent or had loaded, then asks for its comments
	private void load() {
		// Cleared first, so later resumes do not reload until a caller sets the flag again.
		reloadNeeded = false;
		Bundle extras = getIntent().getExtras();
		picID = extras.getInt("PicID");
		purpose = extras.getInt("purpose", 0);
		// A "picUrl" extra means the caller sent the picture's fields; otherwise the cached row
		// for the id is used. That row may be null, and showPicture then leaves the header empty
		// until the answer arrives.
		PicStreamRow row = extras.containsKey("picUrl") ? rowFromExtras(extras) : PicDataCacheManager.getPicData(picID);
		picExtend = new PicStreamRowExtend(row);
		// The adapter wraps picExtend's own comment list, so the tasks' changes to that list
		// appear after notifyDataSetChanged.
		adapter = new CommentsAdapter(picExtend.getCommentsListRowList());
		showPicture(row);
		// Hidden until an answer brings a full page.
		earlierText.setVisibility(View.GONE);
		commentsList.setAdapter(adapter);
		commentInput.setText("");
		if (purpose == 1) {
			commentInput.requestFocus();
		}
		// MAX_VALUE asks for the newest comments and tells the answer to replace the list rather
		// than add to it.
		new AsyncGetComments(Integer.MAX_VALUE).execute();
	}

	private PicStreamRow rowFromExtras(Bundle extras) {
		PicStreamRow row = new PicStreamRow();
		row.setPicID(picID);
		row.setCommentsCnt(extras.getInt("commentscnt"));
		row.setLikesCnt(extras.getInt("likescnt"));
		row.setDescription(extras.getString("title"));
		row.setLocation(extras.getString("place"));
		row.setCreatedDtime(extras.getString("date"));
		row.setFeedURL(extras.getString("picUrl"));
		row.setCanComment(extras.getBoolean("canComment"));
		row.setCanShare(extras.getBoolean("canShare"));
		row.setHeadUrl(extras.getString("userUrl"));
		row.setUserName(extras.getString("username"));
		row.setType((PicStreamRow.PicType) extras.getSerializable("type"));
		// A forwarded picture also carries its original's fields, under the r-prefixed keys.
		if (row.getType() == PicStreamRow.PicType.Fwd) {
			PicStreamRow.OriPic oriPic = row.new OriPic();
			oriPic.setCreatedDtime(extras.getString("rdate"));
			oriPic.setDescription(extras.getString("rdes"));
			oriPic.setHeadUrl(extras.getString("rheadurl"));
			oriPic.setLocation(extras.getString("rloc"));
			oriPic.setPicID(extras.getInt("rpicid"));
			oriPic.setUserID(extras.getInt("ruserid"));
			oriPic.setUserName(extras.getString("rusername"));
			row.setOriPic(oriPic);
		}
		return row;
	}

	//the picture as the stream shows it, without its action buttons, at the top of the list
	private void showPicture(final PicStreamRow row) {
		// Clears the previous content, so a repeated call replaces the picture rather than
		// stacking a second one.
		picHeader.removeAllViews();
		if (row == null) {
			return;
		}
		// A forwarded picture uses its own row layout.
		View v = getLayoutInflater().inflate(row.getType() == PicStreamRow.PicType.Fwd ? R.layout.pic_stream_row_fwd
				: R.layout.pic_stream_row, picHeader, false);
		PicStreamUtils.ViewHolder holder = picStreamUtils.new ViewHolder();
		picStreamUtils.setupHolder(row, holder, v);
		DrawableManager.fetchDrawableOnThread(row.getHeadUrl(), holder.avatarImageView);
		holder.userNameView.setText(row.getUserName());
		picStreamUtils.setupProfileAccess(row.getUserID(), holder.avatarImageView, holder.userNameView);
		picStreamUtils.setupTagTitle(holder, row, v);
		picStreamUtils.setupFwdOriPicInfo(holder, row, v);
		holder.titleView.setText(row.getDescription());
		TagsUtils.linkifyTextView(holder.titleView);
		holder.textViewDate.setText(TimeHelper.getPreviosTimeFormat(row.getCreatedDtime(), this));
		boolean hasPlace = row.getLocation() != null && row.getLocation().length() > 0;
		holder.textViewPlace.setText(row.getLocation());
		holder.textViewPlace.setVisibility(hasPlace ? View.VISIBLE : View.GONE);
		holder.placeMark.setVisibility(hasPlace ? View.VISIBLE : View.GONE);
		picStreamUtils.initFeedImageView(row, holder.imageViewfeed);
		// Placeholder shown until the fetch sets the picture.
		holder.imageViewfeed.setImageResource(R.drawable.pic_loading_default);
		DrawableManager.fetchDrawableOnThread(row.getFeedURL(), holder.imageViewfeed);
		holder.imageViewfeed.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// Zooms only when the row has an original-size URL.
				if (row.getOriURL() != null) {
					shareUtils.picRow = row;
					shareUtils.zoomViewPic(view);
				}
			}
		});
		new FeedbackUtils(this).setupFeedImgLongPress(holder.imageViewfeed, row);
		// The lock mark shows whenever visibility is not 0.
		holder.visibilityLock.setVisibility(row.getVisibility() == 0 ? View.GONE : View.VISIBLE);
		v.findViewById(R.id.pic_action_bts).setVisibility(View.GONE);
		holder.commentsListText.setVisibility(View.GONE);
		holder.likeCntRow.setVisibility(row.getLikesCnt() > 0 ? View.VISIBLE : View.GONE);
		holder.likesCntView.setText(row.getLikesCnt() + getString(R.string.likes_cnt));
		holder.commentCntRow.setVisibility(row.getCommentsCnt() > 0 ? View.VISIBLE : View.GONE);
		holder.commentsCntView.setText(row.getCommentsCnt() + getString(R.string.comments_cnt));
		// The combined counts row shows when either count is positive.
		holder.likeCommentCntRow.setVisibility(row.getLikesCnt() > 0 || row.getCommentsCnt() > 0 ? View.VISIBLE : View.GONE);
		// a guest is shown the input too, to be asked to log on
		findViewById(R.id.comment_input_module).setVisibility(row.getCanComment() || User.isGuest() ? View.VISIBLE : View.GONE);
		picHeader.addView(v);
	}

	//the stream's own row of the picture takes the new counts
	private void updateStreamRow(PicStreamRow row) {
		// Updates the cached row in place rather than replacing it, so any holder of that object
		// sees the new counts; a picture not yet cached is added as it is.
		PicStreamRow shown = PicDataCacheManager.getPicData(row.getPicID());
		if (shown == null) {
			PicDataCacheManager.putPicData(row);
		} else {
			shown.setCommentsCnt(row.getCommentsCnt());
			shown.setLikesCnt(row.getLikesCnt());
			shown.setCommentsList(row.getCommentsList());
			shown.setDescription(row.getDescription());
		}
	}

	private void sendComment() {
		String text = commentInput.getText().toString().trim();
		// A guest gets the log-on dialog whatever was typed.
		if (User.isGuest()) {
			new GuestUtils(this).guestAlertDialog();
		} else if (text.length() == 0) {
			HttpUtils.toastMsg(getString(R.string.comment_content_missing), this);
		} else if (text.length() > COMMENT_MAX) {
			HttpUtils.toastMsg(getString(R.string.comment_over_limit_prefix) + COMMENT_MAX
					+ getString(R.string.comment_over_limit_postfix), this);
		} else {
			new AsyncSendComment(text).execute();
		}
	}

	//the server's errmsg, or connection_fail when there is none
	private void toastError(String data, int fallback) {
		// Null data, text that is not JSON, or a missing errmsg all lead to the caller's fallback,
		// such as comment_send_fail for a send.
		try {
			HttpUtils.toastMsg(new JSONObject(data).getString("errmsg"), this);
		} catch (Exception e) {
			HttpUtils.toastMsg(getString(fallback), this);
		}
	}

	/**
	 * Gets the picture and the last comments older than minID (all: Integer.MAX_VALUE).
	 */
	private class AsyncGetComments extends AsyncTask<Void, Void, String> {
		private int minID;
		/**
		 * Taken from picID when the task is built, so its answer can be recognised as belonging to
		 * an earlier picture.
		 */
		private int forPicID = picID;

		AsyncGetComments(int minID) {
			this.minID = minID;
			// The constructor runs where the task is created, on the main thread, so the spinner
			// starts before the request does.
			loadingSpin.setVisibility(View.VISIBLE);
			loadingSpin.setBackgroundResource(R.drawable.loading_spin);
			((AnimationDrawable) loadingSpin.getBackground()).start();
		}

		@Override
		protected String doInBackground(Void... v) {
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(4);
			nameValuePairs.add(new BasicNameValuePair("action", "getComments"));
			nameValuePairs.add(new BasicNameValuePair("PicID", String.valueOf(forPicID)));
			nameValuePairs.add(new BasicNameValuePair("Limit", String.valueOf(COMMENTS_LIMIT)));
			nameValuePairs.add(new BasicNameValuePair("MinID", String.valueOf(minID)));
			return HttpUtils.requestData(HttpUtils.BasicURl, HttpUtils.addCommentParmeter(nameValuePairs));
		}

		@Override
		protected void onPostExecute(String data) {
			// the page may show another picture by now
			if (forPicID != picID) {
				return;
			}
			loadingSpin.setVisibility(View.GONE);
			JSONObject result = ErrorHandling.handleJObjResponse(data, CommentsPage.this);
			if (result == null) {
				toastError(data, R.string.connection_fail);
				return;
			}
			try {
				// The answer's picture replaces the shown row in picExtend, in the cache and in
				// the header.
				PicStreamRow row = new PicStreamRow(result.getJSONObject("Picture"));
				picExtend.setPicStreamRow(row);
				updateStreamRow(row);
				showPicture(row);
				JSONArray commentsJSON = result.getJSONArray("Comments");
				List<CommentsListRow> rows = new ArrayList<CommentsListRow>();
				for (int i = 0; i < commentsJSON.length(); i++) {
					rows.add(new CommentsListRow(commentsJSON.getJSONObject(i)));
				}
				List<CommentsListRow> shown = picExtend.getCommentsListRowList();
				// A first load replaces the shown comments; an earlier page keeps them.
				if (minID == Integer.MAX_VALUE) {
					shown.clear();
				}
				// New comments go in at index 0, so an earlier page lands above those already
				// shown: with 20 shown and 20 fetched, the new ones take positions 0 to 19.
				shown.addAll(0, rows);
				// A full page shows the link; with exactly 20 comments left, the next click
				// returns none and the link is hidden.
				earlierText.setVisibility(commentsJSON.length() >= COMMENTS_LIMIT ? View.VISIBLE : View.GONE);
				adapter.notifyDataSetChanged();
				if (minID == Integer.MAX_VALUE && purpose == 1) {
					// Two header rows come before the comments, so count + 1 is the last comment's
					// position: with 5 comments, that is position 6.
					commentsList.setSelection(adapter.getCount() + 1);
				}
			} catch (Exception e) {
				e.printStackTrace();
				HttpUtils.toastMsg(getString(R.string.connection_fail), CommentsPage.this);
			}
		}
	}

	private class AsyncSendComment extends AsyncTask<Void, Void, String> {
		private String text;

		AsyncSendComment(String text) {
			this.text = text;
		}

		@Override
		protected String doInBackground(Void... v) {
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(4);
			nameValuePairs.add(new BasicNameValuePair("action", "comments"));
			nameValuePairs.add(new BasicNameValuePair("Add", "1"));
			nameValuePairs.add(new BasicNameValuePair("PicID", String.valueOf(picID)));
			// The text is URL-encoded before it goes into the pair.
			nameValuePairs.add(new BasicNameValuePair("Comments", URLEncoder.encode(text)));
			return HttpUtils.requestData(HttpUtils.BasicURl, HttpUtils.addCommentParmeter(nameValuePairs));
		}

		@Override
		protected void onPostExecute(String data) {
			// On success the answer is a JSON array whose first element is the new comment.
			JSONArray result = ErrorHandling.handleJArrayResponse(data, CommentsPage.this);
			if (result == null) {
				toastError(data, R.string.comment_send_fail);
				return;
			}
			try {
				// A malformed element is only logged; the input is still cleared and the count is
				// still raised below.
				picExtend.addCommentsListRow(new CommentsListRow(result.getJSONObject(0)));
			} catch (Exception e) {
				e.printStackTrace();
			}
			commentInput.setText("");
			TextEditUtils.hideKeyboard(CommentsPage.this);
			HttpUtils.toastMsg(getString(R.string.comment_sent), CommentsPage.this);
			PicStreamRow row = picExtend.getPicStreamRow();
			if (row != null) {
				// The count is raised locally rather than reloaded, then pushed to the cache and
				// the header.
				row.setCommentsCnt(row.getCommentsCnt() + 1);
				updateStreamRow(row);
				showPicture(row);
			}
			adapter.notifyDataSetChanged();
			// Scrolls to the new last comment, past the two header rows.
			commentsList.setSelection(adapter.getCount() + 1);
		}
	}

	private class CommentsAdapter extends ArrayAdapter<CommentsListRow> {
		private LayoutInflater mInflater;

		CommentsAdapter(List<CommentsListRow> rows) {
			super(CommentsPage.this, 0, rows);
			mInflater = getLayoutInflater();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Reuses a recycled row; every field below is set again, so nothing from its previous
			// comment carries over.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.comments_list_row, null);
			}
			final CommentsListRow row = getItem(position);
			ImageView avatar = (ImageView) convertView.findViewById(R.id.comment_user_avatar);
			TextView name = (TextView) convertView.findViewById(R.id.comment_user_name);
			TextView content = (TextView) convertView.findViewById(R.id.comment_content_text);
			// The default avatar goes in first, so a recycled row does not show the previous
			// commenter's picture while the fetch runs.
			avatar.setImageResource(R.drawable.user_avatar_default_small);
			DrawableManager.fetchDrawableOnThread(row.getAvatarURL(), avatar);
			name.setText(row.getUserName());
			picStreamUtils.setupProfileAccess(row.getUserID(), avatar, name);
			((TextView) convertView.findViewById(R.id.comment_date)).setText(TimeHelper.getPreviosTimeFormat(row.getDate(), CommentsPage.this));
			content.setText(row.getCommentText());
			TagsUtils.linkifyTextView(content);
			// a reply starts with the commenter's name
			convertView.findViewById(R.id.comment_reply_bt).setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Fills '@', the commenter's name and a space, then puts the cursor after them
					// so typing continues the reply.
					commentInput.setText("@" + row.getUserName() + " ");
					commentInput.setSelection(commentInput.getText().length());
					commentInput.requestFocus();
				}
			});
			return convertView;
		}
	}
}

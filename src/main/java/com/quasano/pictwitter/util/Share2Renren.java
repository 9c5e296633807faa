/*
 * Runs Renren work behind a sign-in through the Renren SDK. withAuth runs the work at once when
 * the session key is valid; otherwise it starts authorize and runs the work from onComplete, or
 * the failure callback on error or cancel. postFeedCheck publishes a feed with PostFeedTask.
 * getFriendsCheck collects friend ids with GetFriendsTask, leaves them in SearchResults.RenrenUIDs
 * and opens the search through showFriendsFound. PostDo is the callback type the sharing classes
 * use to chain their steps.
 */
package com.quasano.pictwitter.util;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import com.quasano.pictwitter.R;
import com.quasano.pictwitter.beans.PicStreamRow;
import com.quasano.pictwitter.beans.User;
import com.quasano.pictwitter.listener.LoginListener;
import com.quasano.pictwitter.searchusers.SearchResults;
import com.renren.api.connect.android.Renren;
import com.renren.api.connect.android.exception.RenrenAuthError;
import com.renren.api.connect.android.view.RenrenAuthListener;

import org.json.JSONArray;
import org.json.JSONObject;

//Sharing to Renren: sign-in on first use, feed posts and the friends list
public class Share2Renren {
	private static final String LogTag = "Share2Renren";
	private static final String API_KEY = "YOUR_RENREN_API_KEY";
	private static final String SECRET_KEY = "YOUR_RENREN_SECRET_KEY";
	private static final String[] PERMISSIONS = { "publish_feed", "read_user_feed" };

	//something to do once a step (a sign-in, a share, a task) is done
	public interface PostDo {
		public void postdoit();
	}

	//true when the Renren session is valid, else starts the sign-in, which reports to the listener
	public static boolean CheckAuth(Renren renren, LoginListener listener) {
		// Unlike withAuth, this runs nothing itself: on false, the caller waits for the listener,
		// which receives the sign-in's outcome.
		if (renren.isSessionKeyValid()) {
			return true;
		}
		renren.authorize(listener.getActivity(), PERMISSIONS, listener);
		return false;
	}

	public static String getShareMsg(PicStreamRow pr) {
		// For example, no description and location "Paris" give " @Paris"; an empty location adds
		// nothing.
		String msg = pr.getDescription() == null ? "" : pr.getDescription();
		if (pr.getLocation() != null && pr.getLocation().length() > 0) {
			msg = msg + " @" + pr.getLocation();
		}
		return msg;
	}

	public static void postFeedCheck(String msg, String imageUrl, String linkUrl, Context con) {
		postFeedCheck(msg, imageUrl, linkUrl, con, null);
	}

	//posts a feed with the picture and its link, signing in first when needed; pd runs when done
	public static void postFeedCheck(final String msg, final String imageUrl, final String linkUrl, final Context con, final PostDo pd) {
		final Renren renren = new Renren(con, API_KEY, SECRET_KEY);
		// pd also serves as the failure callback, so a failed or cancelled sign-in still lets the
		// caller go on without posting.
		withAuth(renren, con, new PostDo() {
			public void postdoit() {
				new PostFeedTask(renren, con, pd).execute(msg, imageUrl, linkUrl);
			}
		}, pd);
	}

	//finds the user's Renren friends among the app's users
	public static void getFriendsCheck(final Activity act) {
		final Renren renren = new Renren(act, API_KEY, SECRET_KEY);
		withAuth(renren, act, new PostDo() {
			public void postdoit() {
				// The wait dialog is shown only after the sign-in, so it is not on screen during
				// the sign-in page.
				ProgressDialog loadingDialog = ProgressDialog.show(act, "", act.getString(R.string.obtain_friends), true);
				new GetFriendsTask(renren, act, loadingDialog).execute();
			}
		}, null);
	}

	private static void withAuth(final Renren renren, final Context con, final PostDo authed, final PostDo failed) {
		if (renren.isSessionKeyValid()) {
			authed.postdoit();
			return;
		}
		// con must be an Activity here, or the cast throws; a valid session returns before this
		// line is reached.
		renren.authorize((Activity) con, PERMISSIONS, new RenrenAuthListener() {
			public void onComplete(Bundle values) {
				User user = User.getInstance(null, null);
				if (user != null) {
					// The Renren uid is saved on the User only after an interactive sign-in, not
					// when the session was already valid.
					user.setRenrenUID(renren.getCurrentUid());
				}
				authed.postdoit();
			}

			public void onRenrenAuthError(RenrenAuthError renrenAuthError) {
				HttpUtils.toastMsg(con.getString(R.string.share_twitter_auth_fail), con);
				if (failed != null) {
					failed.postdoit();
				}
			}

			public void onCancelAuth(Bundle values) {
				if (failed != null) {
					failed.postdoit();
				}
			}
		});
	}

	private static class PostFeedTask extends AsyncTask<String, Void, String> {
		private Renren renren;
		private Context con;
		private PostDo pd;

		PostFeedTask(Renren renren, Context con, PostDo pd) {
			this.renren = renren;
			this.con = con;
			this.pd = pd;
		}

		@Override
		protected String doInBackground(String... infos) {
			Bundle params = new Bundle();
			params.putString("method", "feed.publishFeed");
			params.putString("name", con.getString(R.string.app_name));
			params.putString("description", infos[0]);
			params.putString("image", infos[1]);
			params.putString("url", infos[2]);
			return renren.requestJSON(params);
		}

		@Override
		protected void onPostExecute(String result) {
			boolean done = false;
			try {
				// Success means a JSON object holding post_id; a null or non-object answer lands
				// in the catch and counts as a failure.
				done = new JSONObject(result).has("post_id");
			} catch (Exception e) {
				Log.e(LogTag, "feed not posted: " + result);
			}
			HttpUtils.toastMsg(con.getString(done ? R.string.renren_share_done : R.string.renren_share_failed), con);
			// pd runs after either message.
			if (pd != null) {
				pd.postdoit();
			}
		}
	}

	private static class GetFriendsTask extends AsyncTask<String, Void, String> {
		private Renren renren;
		private Activity act;
		private ProgressDialog loadingDialog;

		GetFriendsTask(Renren renren, Activity act, ProgressDialog loadingDialog) {
			this.renren = renren;
			this.act = act;
			this.loadingDialog = loadingDialog;
		}

		@Override
		protected String doInBackground(String... infos) {
			Bundle params = new Bundle();
			params.putString("method", "friends.getFriends");
			StringBuilder sb = new StringBuilder();
			try {
				JSONArray friends = new JSONArray(renren.requestJSON(params));
				for (int i = 0; i < friends.length(); i++) {
					if (i > 0) {
						sb.append(",");
					}
					// For example, [{"id":1},{"id":2}] gives "1,2"; a failure partway through
					// keeps the ids read so far, and a failure at the start gives an empty string.
					sb.append(friends.getJSONObject(i).getLong("id"));
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return sb.toString();
		}

		@Override
		protected void onPostExecute(String result) {
			// An empty result leaves the earlier RenrenUIDs in place and only shows the none-found
			// message.
			if (result.length() > 0) {
				SearchResults.RenrenUIDs = result;
			}
			showFriendsFound(act, loadingDialog, SearchResults.RENREN_SEARCH, result.length() > 0);
		}
	}

	/**
	 * Ends the wait for a network's friends: the search of those found, or a word that none was.
	 */
	public static void showFriendsFound(Activity act, ProgressDialog loadingDialog, int type, boolean found) {
		// The dialog is dismissed only while it is showing, so a null or already closed dialog is
		// skipped.
		if (loadingDialog != null && loadingDialog.isShowing()) {
			loadingDialog.dismiss();
		}
		if (found) {
			Intent intent = new Intent().setClass(act, SearchResults.class);
			intent.putExtra("type", type);
			act.startActivity(intent);
		} else {
			HttpUtils.toastMsg(act.getString(R.string.obtain_friends_no), act);
		}
	}
}

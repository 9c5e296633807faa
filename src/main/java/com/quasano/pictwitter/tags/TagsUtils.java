/*
 * Fetches tag lists from the server into a ListView and saves recently used hashtags and @names in
 * shared preferences. It also turns #tag and @name text into links or clickable spans. getHotTags,
 * getTagsFollowed and searchTags each set type and start an AsyncGetTags task. That task's
 * onPostExecute reads type and page to decide whether to replace or append rows. Rows are always
 * added before one blank row kept at the end of tagsList. For followed tags, a full page turns on
 * the adapter's load-more spinner. Its callback starts the next page with the same action.
 */
package com.quasano.pictwitter.tags;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.method.MovementMethod;
import android.text.util.Linkify;
import android.widget.ListView;
import android.widget.TextView;

import com.quasano.pictwitter.R;
import com.quasano.pictwitter.beans.User;
import com.quasano.pictwitter.util.ClickSpan;
import com.quasano.pictwitter.util.ErrorHandling;
import com.quasano.pictwitter.util.HttpUtils;
import com.quasano.pictwitter.util.ShareUtils;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TagsUtils {
	private Context context;
	
	private ListView tagsListView;
	private List<TagsListRow> tagsList;
	private TagsListAdapter tagsListAdapter;
	
	/**
	 * Created only by searchTags. Any later response dismisses it, whichever request it answers.
	 */
	private ProgressDialog loading;
	//tags type
	private static final int HOT_TAGS = 0;
	private static final int FOLLOWED_TAGS = 1;
	private static final int SEARCH_TAGS = 2;
	private static final int FOLLOW_TAGS_LIMIT = 30;
	/**
	 * Read in onPostExecute when a response arrives, not when the request is sent, so it reflects
	 * the most recent get or search call.
	 */
	private int type = HOT_TAGS;
	/**
	 * Called after every AsyncGetTags response, including failed and empty ones, before the rows
	 * are updated.
	 */
	public TagsLoadedCallback tagsLoadedCallback = null;
	
	public interface TagsLoadedCallback{
		public void callbackCall();
	}
	
	/**
	 * Counts non-empty responses since the last reset. Zero means the list has no trailing blank
	 * row yet. Only the followTag request sends it to the server.
	 */
	private int page = 0;
	
	/**
	 * The context is cast to Activity for the adapter, so it must be one. The adapter is bound to
	 * tagsList, so changes to that list show after notifyDataSetChanged.
	 */
	public TagsUtils (Context con, ListView v) {
		this.context = con;
		this.tagsListView = v;
		
		tagsList = new ArrayList<TagsListRow>();
		tagsListAdapter = new TagsListAdapter((Activity) context, tagsList);
		tagsListView.setAdapter(tagsListAdapter);
	}
	
	/**
	 * Leaves tagsList, tagsListAdapter and tagsListView null. It suits the preference,
	 * follow-request and static helpers rather than loading a tag list.
	 */
	public TagsUtils(Context con) {
		this.context = con;
	}
	
	public void getHotTags() {
		type = HOT_TAGS;
		new AsyncGetTags().execute("getTagsStream");
	}
	
	public void getTagsFollowed() {
		type = FOLLOWED_TAGS;
		new AsyncGetTags().execute("followTag");
	}
	
	public void searchTags(String tagName) {
		type = SEARCH_TAGS;
		// The dialog can be cancelled with back. onPostExecute dismisses it if it is still set.
		loading = ProgressDialog.show(context, "", context.getString(R.string.searching), true);
		loading.setCancelable(true);
		new AsyncGetTags().execute("getTagsStream", tagName);
	}
	
    public class AsyncGetTags extends AsyncTask<String, Void, String> {
    	private String action;
		@Override
		protected String doInBackground(String... params) {
			// The 3 is only an initial capacity; a guest's followTag request holds five pairs.
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(3);
    		nameValuePairs.add(new BasicNameValuePair("action", params[0]));
    		action = params[0];
    		if (User.isGuest())
    			nameValuePairs.add(new BasicNameValuePair("Language", ShareUtils.getLocale().getLanguage()));
    		
    		// The followed-tags request pages with Limit 30 and the current page. The other action
    		// sends no paging fields.
    		if (params[0].equals("followTag")) { //get tags followed by user
    			nameValuePairs.add(new BasicNameValuePair("Add", "0"));
    			nameValuePairs.add(new BasicNameValuePair("Limit", String.valueOf(FOLLOW_TAGS_LIMIT)));
    			nameValuePairs.add(new BasicNameValuePair("Page", String.valueOf(page)));
    		}
    		else {
    			// A second parameter, passed only by searchTags, is the tag name. It is sent
    			// URL-encoded with Type 2.
    			if (params.length > 1) {
    				nameValuePairs.add(new BasicNameValuePair("Type", "2"));
    				nameValuePairs.add(new BasicNameValuePair("Tag", URLEncoder.encode(params[1])));
    			}
    		}
    		
    		return HttpUtils.requestData(HttpUtils.BasicURl, HttpUtils.addCommentParmeter(nameValuePairs));
		}

		@Override
		protected void onPostExecute(String data) { 
			// Dialog, spinners and callback are handled before parsing, so they also finish on a
			// failed request.
			if (loading != null)
				loading.dismiss();
			
			if (tagsListAdapter != null) {
				tagsListAdapter.setIsLoading(false);
				tagsListAdapter.stopLoadingMoreSpin();
			}
			
			if (tagsLoadedCallback != null)
				tagsLoadedCallback.callbackCall();
			
			JSONArray jArray = ErrorHandling
					.handleJArrayResponse(data, context);
			// handleJArrayResponse returning null is treated as a connection failure, and the list
			// is left untouched.
			if (jArray == null)
				HttpUtils.toastMsg(context.getString(R.string.connection_fail), context);
			else {
				try {
					// An empty later page of a paged load keeps the list. Any other empty array
					// clears the whole list, including the trailing blank row, and resets page so
					// that the next load adds the blank row again.
					if (jArray.length() == 0) {
						HttpUtils.toastMsg(context.getString(R.string.pic_search_no_result), context);
						if (page > 0 && type != SEARCH_TAGS)
							return;
						tagsList.clear();
						page = 0;
						tagsListAdapter.notifyDataSetChanged();

						return;
					}
					// A search always replaces the list and resets page, so its results start
					// fresh with a new blank row.
					if (type == SEARCH_TAGS) { //search clean tag list
						tagsList.clear();
						page = 0;
					}
					if (page == 0) {//a blank row kept at the end of the list
						TagsListRow row = new TagsListRow();
						tagsList.add(row);
					}

					for (int i = 0; i < jArray.length(); i++) {
						JSONObject job = jArray.getJSONObject(i);
						TagsListRow row = new TagsListRow(job);
						// Inserting at size()-1 keeps the blank row last. For example, [blank]
						// with rows a, b, c becomes [a, blank], then [a, b, blank], then [a, b, c,
						// blank].
						tagsList.add(tagsList.size() - 1, row);
					}
					setIsThereMore(jArray.length(), type);
					//next five lines are only for displaying a loadMore spin and set a callback
					tagsListAdapter.loadMoreCallback = new TagsListAdapter.LoadMoreCallback() {
						@Override
						public void callbackCall() {
							tagsListAdapter.setIsLoading(true);
							// Reuses this task's action string as the only parameter. For
							// followTag, the incremented page then requests the next page.
							new AsyncGetTags().execute(action);
						}						
					};
					tagsListAdapter.notifyDataSetChanged();
					// Incremented only after a non-empty result, so the next followTag request
					// asks for the following page.
					page++;
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
    }
    
	/**
	 * Only followed tags switch the spinner. 30 rows, the full limit, turn it on and 12 rows turn
	 * it off. Other types leave the adapter's setting as it was.
	 */
	private void setIsThereMore(int dataLen, int type) {
		switch (type) {
		case FOLLOWED_TAGS:
			//decide whether to display the loadMore spin at the bottom of tags list
			if (dataLen >= FOLLOW_TAGS_LIMIT) {
				tagsListAdapter.setIsThereMore(true);
			} else {
				tagsListAdapter.setIsThereMore(false);
			}
			break;
		
		default:
			break;
		}
		
	}
	
    public class AsyncFollowRequest extends AsyncTask<String, Void, String> {
    	
    	private String addType;
		@Override
		protected String doInBackground(String... adds) { //adds[0] is the target id, adds[1] is the Add flag
			addType = adds[1];
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(3);
    		nameValuePairs.add(new BasicNameValuePair("action", "followTag"));
    		nameValuePairs.add(new BasicNameValuePair("Add", addType));
    		nameValuePairs.add(new BasicNameValuePair("TargetID", adds[0]));
    		//http response
    		return HttpUtils.requestData(HttpUtils.BasicURl, HttpUtils.addCommentParmeter(nameValuePairs));
		}

		@Override
		protected void onPostExecute(String data) { 
			JSONArray jA = ErrorHandling
					.handleJArrayResponse(data, context);
			if (jA == null)
				HttpUtils.toastMsg(context.getString(R.string.connection_fail), context);
		}
   	
    }

	/**
	 * The new input is placed before the stored string, so fresh tags come first. Up to 10
	 * distinct tags are kept, each followed by a space. Example: stored "#cat #dog " and input
	 * "#dog #sun" give "#dog #sun#cat #dog ". Its matches #dog, #sun, #cat and a repeated #dog
	 * yield "#dog #sun #cat ".
	 */
	public void rememberTagsUsed(String input) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		String tu = prefs.getString("tags_used", "");
		String s = input + tu;
		final Pattern MY_PATTERN = Pattern.compile("#([a-zA-Z]|[\u4e00-\u9fa5]|[0-9]|_)+");
		Matcher m = MY_PATTERN.matcher(s);
		String ret = "";
		int i = 0;
		while (m.find()) {
			String s1 = m.group();
			// Matching against "tag " with its trailing space skips repeats without treating a
			// longer tag's prefix as a repeat.
			if (ret.contains(s1 + " "))
				continue;
			else {
				ret += s1 + " ";
				i++;
				// i reaches 10 on the tenth distinct tag, so the loop stops there.
				if (i > 9)
					break;
			}
		}
		// If no tag matches, the stored value is left as it was rather than erased.
		if (ret.length() > 0) {
			Editor editor = prefs.edit();
			editor.putString("tags_used", ret);
			editor.commit();
		}
	}
	
	public String restoreTagsUsed() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		return prefs.getString("tags_used", "");
	}
	
	public void rememberAtsUsed(String input) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		String tu = prefs.getString("ats_used", "");
		String s = input + tu;
		final Pattern MY_PATTERN = Pattern.compile("@([a-zA-Z]|[\u4e00-\u9fa5]|[0-9]|_|-)+");
		Matcher m = MY_PATTERN.matcher(s);
		String ret = "";
		int i = 0;
		while (m.find()) {
			String s1 = m.group();
			if (ret.contains(s1 + " "))
				continue;
			else {
				ret += s1 + " ";
				i++;
				if (i > 4)
					break;
			}
		}
		if (ret.length() > 0) {
			Editor editor = prefs.edit();
			editor.putString("ats_used", ret);
			editor.commit();
		}
	}
	
	public String restoreAtsUsed() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		return prefs.getString("ats_used", "");
	}
	
	
	/**
	 * Makes only the first occurrence of clickableText clickable. If the text is not found, the
	 * view is left unchanged.
	 */
	public static void clickify(TextView view, final String clickableText,
			final ClickSpan.OnClickListener listener) {
		CharSequence text = view.getText();
		String string = text.toString();
		ClickSpan span = new ClickSpan(listener);

		int start = string.indexOf(clickableText);
		int end = start + clickableText.length();
		if (start == -1)
			return;

		// Text that is already Spannable gets the span in place. Otherwise a SpannableString copy
		// is spanned and set back on the view.
		if (text instanceof Spannable) {
			((Spannable) text).setSpan(span, start, end,
					Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		} else {
			SpannableString s = SpannableString.valueOf(text);
			s.setSpan(span, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			view.setText(s);
		}

		MovementMethod m = view.getMovementMethod();
		// The span receives clicks only while the view uses a LinkMovementMethod, so one is
		// installed if missing.
		if (m == null || !(m instanceof LinkMovementMethod)) {
			view.setMovementMethod(LinkMovementMethod.getInstance());
		}
	}
	
	/**
	 * Both passes run on the same view, so tag links and name links end up together, and the link
	 * colour applies to both.
	 */
	public static void linkifyTextView(TextView text) {
		linkifyTag(text);
		linkifyUsername(text);
		text.setLinkTextColor(0xFF3769CD);
	}

	private static void linkifyTag(TextView text) {
		Pattern pattern = Pattern.compile("#([a-zA-Z]|[\u4e00-\u9fa5]|[0-9]|_)+");
		String scheme = "com.quasano.pictwitter.tagpicgrid://";
		Linkify.addLinks(text, pattern, scheme);
	}

	private static void linkifyUsername(TextView text) {
		Pattern pattern = Pattern.compile("@([a-zA-Z]|[\u4e00-\u9fa5]|[0-9]|_|-)+");
		String scheme = "com.quasano.pictwitter.profile://";
		Linkify.addLinks(text, pattern, scheme);
	}


}

/*
 * Lets the logged-on user build a list of users and return it to the calling screen, starting from
 * the list passed in under the "Users" extra. One list view switches between two adapters: a
 * combined list with a selected section and a recent section, and a search list filtered from a
 * member list fetched from the server as text is typed. Tapping rows moves users between the
 * selected and recent sections, or from search results into the selected section, with
 * section1RowCnt marking the boundary. On confirm the selection is returned as the result and
 * merged into a recent list kept in shared preferences, which is read back the next time the page
 * opens.
 */
package com.quasano.pictwitter.instance;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.quasano.pictwitter.Logon;
import com.quasano.pictwitter.R;
import com.quasano.pictwitter.WorldView;
import com.quasano.pictwitter.beans.User;
import com.quasano.pictwitter.util.DrawableManager;
import com.quasano.pictwitter.util.ErrorHandling;
import com.quasano.pictwitter.util.HttpUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserAddPage extends Activity
{
    /**
     * Both adapters wrap the compList and searchList objects, which are assigned once in onCreate,
     * so those lists are edited in place and the adapter is then notified.
     */
    private UserListAdapter compListAdapter;
    private UserListAdapter searchListAdapter;
    /**
     * Filled from the server reply and null until that reply is parsed; searches made before then
     * match nothing.
     */
    private ArrayList<InstanceMember> followerList;
    /**
     * Read from the starting intent, then cleared and refilled from the selected section when the
     * user confirms, and returned as the result.
     */
    @SuppressWarnings("unchecked")
	private ArrayList<InstanceMember> selectedList;
    private ProgressDialog loadingDialog;
    /**
     * Index 0 is the selected header and indexes 1 to section1RowCnt-1 are selected members; when
     * there are recent rows, a recent header sits at section1RowCnt followed by them. For example,
     * two selected and one recent give [header, A, B, header, C] with section1RowCnt 3.
     */
    private ArrayList<Object> compList;
    private ArrayList<Object> searchList;
    /**
     * Counts the selected header plus the selected rows, so it is also the index of the first row
     * past the selected section.
     */
    private int section1RowCnt;
    /**
     * Newest entries first; saveRecentList never grows it past 10.
     */
    private ArrayList<InstanceMember> recentList;
    private ListView streamList;
    private EditText searchText;

    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);

    	// Returning before setContentView leaves the rest of onCreate unrun when no user is logged
    	// on; the page closes with no result.
    	if(User.getInstance(null, null) == null && !Logon.checkUserlogoned(this) ) {
    		Intent intent = new Intent(UserAddPage.this, WorldView.class);
    		startActivity(intent);
    		finish();

    		return;
    	}

        setContentView(R.layout.user_add);

        Button createBt = (Button)findViewById(R.id.user_add_bt);
        createBt.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
            	selectedList.clear();
            	InstanceMember im;
            	// Starts at 1 to skip the header and stops at section1RowCnt, so only the selected
            	// section is returned and rows in the recent section are not.
            	for(int i=1;i<section1RowCnt;i++) {
            		im = (InstanceMember)compList.get(i);

            		selectedList.add(im);
            	}
            	// Saved before finishing so the chosen users appear in the recent section the next
            	// time the page opens.
            	saveRecentList();

            	Intent intent = new Intent();

            	Bundle bundle = new Bundle();
            	// Returned under the same "Users" key that the starting selection is read from in
            	// onCreate.
            	bundle.putSerializable("Users", selectedList);
    			intent.putExtras(bundle);

            	setResult(Activity.RESULT_OK, intent);
            	finish();
            }
        });

        // search input box status tracking
        try {
        	// A failure while setting up the search box only prints a stack trace and does not
        	// stop the page.
        	setupInputWatcher();
        } catch (Exception e1) {
        	e1.printStackTrace();
		}
        // ADJUST_RESIZE shrinks the layout above the keyboard, and STATE_HIDDEN keeps the keyboard
        // closed when the page opens.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
                | WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

		Intent intent 		= getIntent();
		Bundle bundle 		= intent.getExtras();
		// The starting intent must carry an ArrayList of InstanceMember under "Users".
		selectedList 		= (ArrayList<InstanceMember>) bundle.getSerializable("Users");

        searchList         = new ArrayList<Object>();
        compList           = new ArrayList<Object>();
        compList.add(new SectionHeader(getString(R.string.section_selected_title)));
        for(InstanceMember im : selectedList) {
            compList.add(im);
        }
        section1RowCnt = compList.size();

        restoreRecentList();
        if(recentList.size()>0) {
            compList.add(new UserAddPage.SectionHeader(getString(R.string.section_recent_title)));
            for(InstanceMember im : recentList) {
                // Recent members already in the selected section are skipped so each user appears
                // once; if all of them are skipped, the recent header still stays, with no rows
                // under it.
                if(!containsInList(compList, im))
                    compList.add(im);
            }
        }

        streamList = (ListView) findViewById(R.id.user_list);

        compListAdapter = new UserListAdapter(this, compList);
        compListAdapter.setInSearch(false);
        searchListAdapter = new UserListAdapter(this, searchList);
        searchListAdapter.setInSearch(true);
        streamList.setAdapter(compListAdapter);

        // Serves both adapters, telling which list was tapped by the adapter currently set on the
        // view.
        AdapterView.OnItemClickListener searchListItemClickListener = new AdapterView.OnItemClickListener() {
            @Override public void onItemClick(AdapterView<?> a, View v, int position, long id) {
                if(a.getAdapter() == searchListAdapter) {
                    // in searchList
                    searchText.setText("");
                    // Clearing the text makes the watcher switch the view back to the combined
                    // list. searchList keeps its rows because an empty query does not clear it, so
                    // the tapped position still points at the right member.
                    InstanceMember im = (InstanceMember) searchList.get(position);
                    // The chosen member becomes the last selected row, just before the recent
                    // header.
                    compList.add(section1RowCnt, im);
                    section1RowCnt++;
                    ((ListView)a).setAdapter(compListAdapter);
                } else {
                    // in compList
                    if(position == 0 || position == section1RowCnt)
                        return;
                    else if( position < section1RowCnt ) {
                        // remove item
                        InstanceMember im = (InstanceMember)compList.get(position);
                        // The logged-on user's own row can't be removed from the selection.
                        if(im.getUid() == User.getInstance(null, null).getUserID())
                            return;

                        // The removed member goes right after the recent header as the newest
                        // recent row. If there is no recent section yet, a header is recreated
                        // first. For example, [header, A, B, header, C] with count 3: tapping B
                        // gives [header, A, header, B, C] with count 2.
                        Object o = compList.remove(position);
                        section1RowCnt--;
                        if( section1RowCnt == compList.size() )
                            compList.add(new UserAddPage.SectionHeader(getString(R.string.section_recent_title)));
                        compList.add(section1RowCnt+1, o);
                    } else {
                        // add item
                        Object o = compList.remove(position);
                        // For example, [header, A, header, C] with count 2: tapping C at 3 leaves
                        // [header, A, header], C is inserted at 2, giving [header, A, C, header],
                        // and count 3 equals size minus one, so the empty header at index 3 is
                        // removed.
                        compList.add(section1RowCnt, o);
                        section1RowCnt++;
                        // drop the recent header once it has no rows left
                        if( section1RowCnt == compList.size()-1 )
                            compList.remove(section1RowCnt);
                    }
                }
                ((BaseAdapter)a.getAdapter()).notifyDataSetChanged();
            }
        };

        streamList.setOnItemClickListener(searchListItemClickListener);

        // Shown until the server reply is parsed, and cancelable so the user can dismiss it.
        loadingDialog = ProgressDialog.show(this, "", getString(R.string.follower_loading), true);
        loadingDialog.setCancelable(true);

        new AsynchGetFollowers().execute();
    }

    /**
     * Linear scan that matches by uid only, so a different object for the same user counts as
     * present; header rows are skipped by their exact class.
     */
    private boolean containsInList(ArrayList<?> list, InstanceMember im) {
        boolean ret = false;
        for(int i=0;i<list.size();i++) {
            Object o = list.get(i);
            if(o.getClass() == InstanceMember.class) {
                if(((InstanceMember) o).getUid() == im.getUid()) {
                    ret = true;
                    break;
                }
            }
        }

        return ret;
    }

    /**
     * Puts the selected users at the front of the recent list (at most 10 entries)
     * and stores it in the shared preferences.
     */
    private void saveRecentList() {
        // Members already stored keep their place. Each new one goes to the front, and the last
        // entry is dropped first when 10 are held, so with several new members the last one in
        // selectedList ends up first.
        for(InstanceMember im : selectedList) {
            if(!containsInList(recentList, im)) {
                if(recentList.size() >= 10)
                    recentList.remove(recentList.size()-1);
                recentList.add(0, im);
            }
        }

        JSONArray jArray = new JSONArray();
        for(int i=0;i<recentList.size();i++) {
            InstanceMember im = recentList.get(i);
            jArray.put(im.toJsonObject());
        }
        String s = jArray.toString();

        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = prefs.edit();
        // commit writes synchronously, so the list is stored before the activity finishes.
        editor.putString("recent_users", s);
        editor.commit();
    }

    private void restoreRecentList() {

        // Created here because onCreate calls this before anything else has set recentList.
        if(recentList == null)
            recentList  = new ArrayList<InstanceMember>();
        recentList.clear();

        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(this);
        String recentUsers = prefs.getString("recent_users", "");

        try {
            // A missing or unreadable stored value makes parsing throw. The exception is printed,
            // and any rows read before it are kept.
            JSONArray jArray = new JSONArray(recentUsers);
            for(int i=0; i<jArray.length(); i++){
                final JSONObject jo = jArray.getJSONObject(i);
                final InstanceMember row = new InstanceMember(jo);
                recentList.add(row);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void setupInputWatcher() {
        //监听输入内容的变化
        searchText = (EditText)findViewById(R.id.search_text);

        TextWatcher watcher = new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                String text = searchText.getText().toString();

                // Rebuilds the results on each change by a case-sensitive substring match on the
                // name, leaving out anyone already in either section of the combined list.
                if(text.length() != 0) {
                    // search from followerList
                    searchList.clear();
                    if(followerList != null) {
                        for(InstanceMember im : followerList) {
                            if(im.getName().contains(text) &&
                                !containsInList(compList, im))
                                searchList.add(im);
                        }
                    }

                    // The adapter is only swapped when it differs; in both branches the shown
                    // adapter is then notified of the current data.
                    if(streamList.getAdapter() != searchListAdapter)
                        streamList.setAdapter(searchListAdapter);
                    searchListAdapter.notifyDataSetChanged();
                } else {
                    if(streamList.getAdapter() != compListAdapter)
                        streamList.setAdapter(compListAdapter);
                    compListAdapter.notifyDataSetChanged();
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                    int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                    int count) {
            }
        };
        searchText.addTextChangedListener(watcher);
    }
    /**
     * Fetches the member list on a background thread and parses the reply in onPostExecute on the
     * UI thread, where the search watcher also reads followerList.
     */
    private class AsynchGetFollowers extends AsyncTask<Void, Void, String>
    {
        private void handleItemList(JSONArray jarray, boolean updateOtherStream ) throws JSONException
        {
            // A null array leaves any earlier list untouched.
            if(jarray == null )
                return;

            if(followerList == null)
                followerList = new ArrayList<InstanceMember>();

            // Replaces rather than appends, so a repeated fetch would not duplicate entries.
            followerList.clear();
            for(int i=0; i<jarray.length(); i++){
                final JSONObject jo = jarray.getJSONObject(i);

                final InstanceMember row = new InstanceMember(jo);
                followerList.add(row);
            }
        }

        @Override
        protected String   doInBackground(Void... arg0)
        {
            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
            nameValuePairs.add(new BasicNameValuePair("action",    "follow"));
            nameValuePairs.add(new BasicNameValuePair("Add",       "3"));
            // TargetID carries the logged-on user's id.
            nameValuePairs.add(new BasicNameValuePair("TargetID",  String.valueOf(User.getInstance(null, null).getUserID())));

            return HttpUtils.requestData(HttpUtils.BasicURl, HttpUtils.addCommentParmeter(nameValuePairs));
        }

        @Override
        protected void     onPostExecute(String data)
        {
            try
            {
                // The dialog is dismissed only after parsing succeeds; on a JSONException the
                // error is logged and the dialog stays until the user cancels it.
                JSONArray jsonArray = ErrorHandling.handleJArrayResponse( data, UserAddPage.this );
                handleItemList(jsonArray, false);
                loadingDialog.dismiss();
            }
            catch (JSONException e)
            {
                Log.e("JSON", "There was an error parsing the JSON", e);
            }
        }
    };

    /**
     * Renders the mixed header and member list. getViewTypeCount and getItemViewType keep header
     * views and member views in separate recycling pools.
     */
    public class UserListAdapter extends ArrayAdapter<Object>
    {
        private static final int HEADER_ROW = 0;
        private static final int USER_ROW = 1;
        private LayoutInflater mInflater;
        /**
         * True for the search adapter, whose rows never show the selected mark.
         */
        private boolean isInSearch;

        public UserListAdapter(Activity activity, ArrayList<Object> items) {
            super(activity, 0, items);
            mInflater = activity.getLayoutInflater();
            setInSearch(false);
        }

        public boolean isInSearch() {
            return isInSearch;
        }

        public void setInSearch(boolean isInSearch) {
            this.isInSearch = isInSearch;
        }

        /**
         * Looks up the row's views once and keeps them in the row's tag, so recycled rows skip
         * findViewById.
         */
        private ViewHolder getViewHolder(View row){
            final ViewHolder holder = new ViewHolder();
            holder.userAvatar = (ImageView)row.findViewById(R.id.user_avatar);
            holder.userName = (TextView)row.findViewById(R.id.user_name);
            holder.isSelected = (ImageView)row.findViewById(R.id.isSelected);

            row.setTag(holder);
            return holder;
        }

        public class ViewHolder{
            ImageView userAvatar;
            TextView userName;
            ImageView isSelected;
        }

        @Override
        public int getViewTypeCount() { return 2; }

        @Override
        public int getItemViewType(int position) {
            final Object row = getItem(position);
            if(row.getClass() == SectionHeader.class)
                return HEADER_ROW;
            else
                return USER_ROW;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final Object row = getItem(position);

            if(row.getClass() == SectionHeader.class) {
                if (convertView == null)
                    convertView = mInflater.inflate(R.layout.list_header, null);

                SectionHeader sh = (SectionHeader)row;
                TextView title = (TextView)convertView.findViewById(R.id.list_header_title);
                title.setText(sh.headerText);
            }else if(row.getClass() == InstanceMember.class) {
                ViewHolder holder;
                if (convertView == null) {
                    convertView = mInflater.inflate(R.layout.user_add_row, null);
                    holder=getViewHolder(convertView);
                }else{
                    holder =(ViewHolder)convertView.getTag();
                    // A recycled view without a holder tag is not a member row, so a fresh one is
                    // inflated.
                    if(holder==null){
                        convertView = mInflater.inflate(R.layout.user_add_row, null);
                        holder=getViewHolder(convertView);
                    }
                }
                InstanceMember im = (InstanceMember)row;
                holder.userName.setText(im.getName());
                // The default image is set first so a recycled row does not keep the previous
                // member's avatar while the new one is fetched.
                holder.userAvatar.setImageResource(R.drawable.user_avatar_default_small);
                DrawableManager.fetchDrawableOnThread(im.getAvatar(), holder.userAvatar );

                if(isInSearch)
                    holder.isSelected.setVisibility(View.GONE);
                else {
                    // Uses the activity's section1RowCnt, so in the combined list the mark shows
                    // only on rows of the selected section.
                    if(position < section1RowCnt)
                        holder.isSelected.setVisibility(View.VISIBLE);
                    else
                        holder.isSelected.setVisibility(View.GONE);
                }
                holder.isSelected.setClickable(false);
            }
            return convertView;
        }
    }

    /**
     * Marker row type; the adapter and containsInList tell headers from members by exact class.
     */
    public class SectionHeader {
        String headerText;

        public SectionHeader(String s) {
            headerText = s;
        }
    }
}

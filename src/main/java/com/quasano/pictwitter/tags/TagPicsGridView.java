/*
 * Shows one tag's pictures and members in two tab-switched lists, loading each from the
 * getTagProfile action with a different Type. onCreate takes the tag name from the text after # in
 * the intent URI, or the name and an optional ID from extras, then sends a profile request (Type
 * 0). Its reply sets tagID, tagDesc and the picture adapter, and only then starts the first
 * picture page (Type 1). Members (Type 2) are fetched on the first tap of the members tab, and
 * each list's load-more callback fetches its next page. The edit button, shown only to the tag's
 * master, opens TagMasterEdit, and onActivityResult applies the returned description.
 */
package com.quasano.pictwitter.tags;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.mobclick.android.MobclickAgent;
import com.quasano.pictwitter.R;
import com.quasano.pictwitter.beans.User;
import com.quasano.pictwitter.nearby.NearbyUserRow;
import com.quasano.pictwitter.nearby.NearbyUsersAdapter;
import com.quasano.pictwitter.picstreamMedium.MediumStreamAdapter;
import com.quasano.pictwitter.picstreamMedium.MediumStreamRow;
import com.quasano.pictwitter.util.ErrorHandling;
import com.quasano.pictwitter.util.HttpUtils;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TagPicsGridView extends Activity {
    
    /**
     * Assigned nowhere in this class; when non-null, onActivityResult shows the edited description
     * in it.
     */
    public static TextView tagDescView = null;
    
    private ListView picListView, membersListView;
    
    private List<MediumStreamRow> picsList;
    private MediumStreamAdapter picListAdapter;
    private List<NearbyUserRow> usersList;
    private NearbyUsersAdapter membersAdapter;
    /**
     * Smallest picture ID received so far, sent as MinID for the next page; starting at
     * Integer.MAX_VALUE makes the first request send 2147483647, and the first row's ID replaces
     * it.
     */
    private int minTagPicID = Integer.MAX_VALUE;
    /**
     * -1 means the ID is not known yet; requests then name the tag by text until the profile reply
     * sets the ID.
     */
    private int tagID = -1;
    private String tagName = null;
    private String tagDesc = null;
    /**
     * Page sizes sent as Limit; setIsThereMore treats a reply with at least this many rows as a
     * sign that more pages exist.
     */
    private static final int PICS_FEEDS_LIMIT = 20;
    private static final int MEMBERS_FEEDS_LIMIT = 20;
    /**
     * Values sent as the Type parameter of the getTagProfile action and kept in
     * AsyncGetTagData.type to route the reply.
     */
    private static final int REQUEST_TAG_INFO = 0;
    private static final int REQUEST_TAG_PICS = 1;
    private static final int REQUEST_TAG_MEMBERS = 2;
    /**
     * Set only after a members page parses, so a failed first load lets the next tab tap try
     * again.
     */
    private boolean membersLoaded;
    /**
     * Set while the first members request runs, so further taps on the tab send no more.
     */
    private boolean membersLoading;
    /**
     * Request code for TagMasterEdit, checked only in onActivityResult; it shares the value 0 with
     * REQUEST_TAG_INFO, which is a Type value and not a request code.
     */
    private static final int MASTER_EDIT = 0;
    
    private ProgressDialog loading;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.tag_pics_grid_view);
        
        picListView = (ListView)findViewById(R.id.tag_pic_listview);
        membersListView = (ListView)findViewById(R.id.tag_member_listview);
        
        Intent intent = getIntent();
        Uri data = intent.getData();
        if (data != null) {
            // Example: a URI ending in #cats gives tagName cats; a URI without # leaves tagName
            // null, so neither the dialog nor the profile request is started.
            int p = data.toString().indexOf("#");
            if (p != -1) tagName = data.toString().substring(p + 1);
        } else {
            Bundle extras = getIntent().getExtras();
            tagName = extras.getString("tagName");
            // Without a tagID extra the field stays -1, and the profile request looks the tag up
            // by name alone.
            if (extras.containsKey("tagID")) tagID = extras.getInt("tagID");
        }
        if (tagName != null) {
            ((TextView)findViewById(R.id.tag_title)).setText("#" + tagName);
            // Dismissed in AsyncGetTagData.onPostExecute, i.e. after the first pictures response,
            // or when the profile request fails. Cancelable so the user can close it otherwise.
            loading = ProgressDialog.show(this, "", getString(R.string.loading_2), true);
            loading.setCancelable(true);
            new AsyncRequestTagProfile().execute();
        }
        
        // Tabs are wired even when no tag name was found; a members request then carries neither
        // TagID nor Tag.
        setupTabs();
        
    }
    
    /**
     * Called from the profile reply only when the current user is the tag master, so tagID,
     * tagName and tagDesc are already filled in when it runs.
     */
    private void setupEditButton() {
        Button editBt = (Button)findViewById(R.id.edit_bt);
        editBt.setVisibility(View.VISIBLE);
        editBt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent().setClass(TagPicsGridView.this, TagMasterEdit.class);
                intent.putExtra("tagID", tagID);
                intent.putExtra("tagName", tagName);
                intent.putExtra("tagDesc", tagDesc);
                // The result comes back through onActivityResult under MASTER_EDIT.
                startActivityForResult(intent, MASTER_EDIT);
            }
        });
    }
    
    private void setupTabs() {
        final Button picsBt = (Button)findViewById(R.id.tag_pics_bt);
        final Button usersBt = (Button)findViewById(R.id.tag_members_bt);
        picsBt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                picsBt.setBackgroundResource(R.drawable.world_tab_bg_pressed);
                usersBt.setBackgroundResource(R.drawable.world_tab_bg);
                // The tabs only swap visibility; the pictures list keeps whatever has been loaded
                // into it.
                membersListView.setVisibility(View.GONE);
                picListView.setVisibility(View.VISIBLE);
                
            }
        });
        usersBt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                picsBt.setBackgroundResource(R.drawable.world_tab_bg);
                usersBt.setBackgroundResource(R.drawable.world_tab_bg_pressed);
                membersListView.setVisibility(View.VISIBLE);
                picListView.setVisibility(View.GONE);
                
                // Both flags limit this request to the first tap; later member pages come from the
                // adapter's load-more callback.
                if (!membersLoaded && !membersLoading) {
                    membersLoading = true;
                    new AsyncGetTagData().execute(REQUEST_TAG_MEMBERS, 0);
                }
            }
        });
    }
    
    private class AsyncGetTagData extends AsyncTask<Integer, Void, String> {

        /**
         * Set in doInBackground and read in onPostExecute, which AsyncTask runs after it, to pick
         * the handler for the reply.
         */
        int type;
        @Override
        protected String doInBackground(Integer... params) {
            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(3);

            nameValuePairs.add(new BasicNameValuePair("action", "getTagProfile"));
            nameValuePairs.add(new BasicNameValuePair("Type", String.valueOf(params[0])));
            type = params[0];
            // A pictures request passes only the type; a members request also passes the start
            // offset in params[1].
            if (type == REQUEST_TAG_PICS) {
                nameValuePairs.add(new BasicNameValuePair("Limit", String.valueOf(PICS_FEEDS_LIMIT)));
                // Picture pages are keyed by the smallest ID already received, not by an offset.
                nameValuePairs.add(new BasicNameValuePair("MinID", String.valueOf(minTagPicID)));
            } else if (type == REQUEST_TAG_MEMBERS) {
                nameValuePairs.add(new BasicNameValuePair("Limit", String.valueOf(MEMBERS_FEEDS_LIMIT)));
                nameValuePairs.add(new BasicNameValuePair("Start", String.valueOf(params[1])));
            }
            if (tagID != -1) nameValuePairs.add(new BasicNameValuePair("TagID", String.valueOf(tagID)));
            // Before the profile response gives the ID, the tag is named as the profile request names it.
            else if (tagName != null) nameValuePairs.add(new BasicNameValuePair("Tag", URLEncoder.encode(tagName)));
            
            // Returns the raw reply text; parsing happens in onPostExecute on the UI thread.
            return HttpUtils.requestData(HttpUtils.BasicURl,
                    HttpUtils.addCommentParmeter(nameValuePairs));
        }

        @Override
        protected void onPostExecute(String data) {
            // Any reply, pictures or members, dismisses the loading dialog.
            if (loading != null) loading.dismiss();
            // Cleared on failure too, so the members tab can send the first request again.
            if (type == REQUEST_TAG_MEMBERS) membersLoading = false;
            JSONArray dataJSON = ErrorHandling.handleJArrayResponse(data, TagPicsGridView.this);
            if (dataJSON == null) {
                HttpUtils.toastMsg(TagPicsGridView.this.getString(R.string.connection_fail), TagPicsGridView.this);
                // The handlers reset the load-more state; a failed page resets it here.
                if (type == REQUEST_TAG_PICS && picListAdapter != null) {
                    picListAdapter.setIsLoading(false);
                    picListAdapter.stopLoadingMoreSpin();
                } else if (type == REQUEST_TAG_MEMBERS && membersAdapter != null) {
                    membersAdapter.setIsLoading(false);
                    membersAdapter.stopLoadingMoreSpin();
                }
            } else {
                if (type == REQUEST_TAG_PICS) {
                    // Each handler parses the raw data again itself instead of taking dataJSON.
                    handlePicsData(data);
                } else if (type == REQUEST_TAG_MEMBERS) {
                    handleMembersData(data);
                }
            }
        }
    }
    
    private void handlePicsData(String data) {
        // Stops the load-more spinner before parsing, so a reply with no rows still ends the
        // loading state.
        if (picListAdapter != null) {
            picListAdapter.setIsLoading(false);
            picListAdapter.stopLoadingMoreSpin();
        }
        JSONArray dataJSON = ErrorHandling.handleJArrayResponse(data, this);
        if (dataJSON == null) {
            HttpUtils.toastMsg(getString(R.string.connection_fail), this);
        } else {
            try {
                if (picsList == null) {
                    picsList = new ArrayList<MediumStreamRow>();
                }
                for (int i = 0; i < dataJSON.length(); i++) {
                    JSONObject picJSON = dataJSON.getJSONObject(i);
                    MediumStreamRow r = new MediumStreamRow(picJSON);
                    // Inserts before the last row, the placeholder added by the profile reply, so
                    // rows keep arrival order above it; with the two placeholders and 20 new rows
                    // the list holds 22, with the placeholder still last.
                    picsList.add(picsList.size() - 1, r);
                    // Keeps the lowest ID for the next MinID; with rows 120 down to 101,
                    // minTagPicID becomes 101 and the next request sends MinID 101.
                    if (minTagPicID > r.getID()) minTagPicID = r.getID();
                }

                // The profile reply creates the adapter before starting the first picture request;
                // the callback is replaced on every page.
                if (picListAdapter != null) {
                    picListAdapter.loadMoreCallback = new MediumStreamAdapter.LoadMoreCallback() {
                        @Override
                        public void callbackCall() {
                            picListAdapter.setIsLoading(true);
                            // Executes with the type alone; MinID is taken from minTagPicID when
                            // the task runs.
                            new AsyncGetTagData().execute(REQUEST_TAG_PICS);
                        }
                    };
                    setIsThereMore(dataJSON.length(), REQUEST_TAG_PICS);
                    picListAdapter.notifyDataSetChanged();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    
    private void handleMembersData(String data) {
        if (membersAdapter != null) {
            membersAdapter.setIsLoading(false);
            membersAdapter.stopLoadingMoreSpin();
        }

        JSONArray dataJSON = ErrorHandling.handleJArrayResponse(data, this);
        if (dataJSON == null) {
            HttpUtils.toastMsg(getString(R.string.connection_fail), this);
        } else {
            try {
                // A new list gets one placeholder row that stays last, with members inserted
                // before it.
                if (usersList == null) {
                    usersList = new ArrayList<NearbyUserRow>();
                    NearbyUserRow r = new NearbyUserRow();
                    usersList.add(r);
                }

                for (int i = 0; i < dataJSON.length(); i++) {
                    JSONObject userJSON = dataJSON.getJSONObject(i);

                    NearbyUserRow r = new NearbyUserRow(userJSON);
                    usersList.add(usersList.size() - 1, r);
                }

                // The first parsed page creates the adapter and attaches it to the list view;
                // later pages only refresh it.
                if (membersAdapter == null) {
                    membersAdapter = new NearbyUsersAdapter(this, usersList, NearbyUsersAdapter.FEEDS_TYPE_TAG_MEMBERS);

                    membersAdapter.loadMoreCallback = new NearbyUsersAdapter.LoadMoreCallback() {
                        @Override
                        public void callbackCall() {
                            membersAdapter.setIsLoading(true);
                            // Start is the count of real members, the list size minus the
                            // placeholder; after a first page of 20 the list holds 21 and Start is
                            // 20.
                            new AsyncGetTagData().execute(REQUEST_TAG_MEMBERS, usersList.size() - 1);
                        }
                    };
                    setIsThereMore(dataJSON.length(), REQUEST_TAG_MEMBERS);
                    membersListView.setAdapter(membersAdapter);
                } else {
                    setIsThereMore(dataJSON.length(), REQUEST_TAG_MEMBERS);
                    membersAdapter.notifyDataSetChanged();
                }
                membersLoaded = true;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    
    /**
     * A full page, such as 20 rows against the limit of 20, marks more as available, while 7 rows
     * mark the list as complete; other type values change nothing.
     */
    private void setIsThereMore(int dataLen, int type) {
        switch (type) {
        case REQUEST_TAG_PICS:
            if (dataLen >= PICS_FEEDS_LIMIT) {
                picListAdapter.setIsThereMore(true);
            } else {
                picListAdapter.setIsThereMore(false);
            }
            break;

        case REQUEST_TAG_MEMBERS:
            if (dataLen >= MEMBERS_FEEDS_LIMIT) {
                membersAdapter.setIsThereMore(true);
            } else {
                membersAdapter.setIsThereMore(false);
            }
            break;
        }
    }
    
    private class AsyncRequestTagProfile extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... tags) {
            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(3);

            nameValuePairs.add(new BasicNameValuePair("action", "getTagProfile"));
            nameValuePairs.add(new BasicNameValuePair("Type", String.valueOf(REQUEST_TAG_INFO)));
            // tagName is non-null here, since onCreate starts this task only in that case.
            nameValuePairs.add(new BasicNameValuePair("Tag", URLEncoder.encode(tagName)));
            if (tagID != -1) nameValuePairs.add(new BasicNameValuePair("TagID", String.valueOf(tagID)));
            return HttpUtils.requestData(HttpUtils.BasicURl,
                    HttpUtils.addCommentParmeter(nameValuePairs));
        }

        @Override
        protected void onPostExecute(String data) {
            JSONObject profileJSON = ErrorHandling.handleJObjResponse(data, TagPicsGridView.this);
            if (profileJSON == null) {
                if (loading != null) loading.dismiss();
                // Error number -4001 gets the no-result message; every other failure gets the
                // connection failure message.
                if (ErrorHandling.getErrorNumber(data) == -4001) {
                    HttpUtils.toastMsg(TagPicsGridView.this.getString(R.string.tag_search_no_result), TagPicsGridView.this);
                } else
                    HttpUtils.toastMsg(TagPicsGridView.this.getString(R.string.connection_fail), TagPicsGridView.this);
            } else {
                try {
                    tagID = profileJSON.getInt("TagID");
                    int masterID = profileJSON.getInt("MasterID");
                    tagDesc = profileJSON.getString("Description");
                    
                    // The edit button appears only when the current user's ID equals MasterID.
                    if (User.getInstance(null, null).getUserID() == masterID) setupEditButton();
                    
                    // The first and last rows are placeholders; picture rows are inserted between
                    // them.
                    if (picsList == null) {
                        // add fake rows
                        picsList = new ArrayList<MediumStreamRow>();
                        MediumStreamRow r = new MediumStreamRow();
                        picsList.add(r);

                        MediumStreamRow lr = new MediumStreamRow();
                        picsList.add(lr);
                    }
                    // The adapter is built here and given the whole profile JSON, which
                    // onActivityResult later updates.
                    picListAdapter = new MediumStreamAdapter(TagPicsGridView.this, picsList, MediumStreamAdapter.TAG_PROFILE_PIC_LIST_TYPE);
                    picListAdapter.tagProfileInfoJSON = profileJSON;
                    picListView.setAdapter(picListAdapter);
                    // The first picture page starts only now, after tagID is set, so it names the
                    // tag by ID.
                    new AsyncGetTagData().execute(REQUEST_TAG_PICS);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }
    
    @Override
    public void onActivityResult(int requestCode, final int resultCode, final Intent data) {
        
        switch (requestCode) {

            case MASTER_EDIT: {
                if (resultCode == Activity.RESULT_OK) {
                    // The description arrives under tagDesc, as TagMasterEdit puts it on
                    // RESULT_OK.
                    String desc = data.getExtras().getString("tagDesc");
                    if (tagDescView != null) {
                        tagDescView.setText(desc);
                        tagDescView.setVisibility(View.VISIBLE);
                    }
                    // Keeps the field current so a second edit starts from the saved text.
                    tagDesc = desc;
                    
                    try {
                        // Keeps the adapter's copy of the profile in step with the edited
                        // description.
                        picListAdapter.tagProfileInfoJSON.put("Description", desc);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                break;
            }
        }
    }
    
    @Override
    public void onResume() {
        super.onResume();
        // Reports this screen's resume and pause to MobclickAgent.
        MobclickAgent.onResume(this);
    }
    
    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }
}

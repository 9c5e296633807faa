/*
 * Lets the tag's master rewrite the tag description and send it to the server. onCreate fills the
 * title and the input from the launching intent's extras tagID, tagName and tagDesc. The save
 * button hands the input text to AsyncSaveTagMasterEdit, which posts it in the background. On a
 * reply that parses to a JSON object it returns the saved text under the extra tagDesc with
 * RESULT_OK and closes the screen; on any other reply it only shows a toast and leaves the screen
 * open for another try.
 */
package com.quasano.pictwitter.tags;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.quasano.pictwitter.R;
import com.quasano.pictwitter.util.ErrorHandling;
import com.quasano.pictwitter.util.HttpUtils;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class TagMasterEdit extends Activity {
    
    private EditText descEdit;
    /**
     * Sent as TagID with the save; read once from the extras, where getInt yields 0 if the key is
     * absent.
     */
    private int tagID;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.tag_master_edit);
        
        Bundle extras = getIntent().getExtras();
        tagID = extras.getInt("tagID");
        String tagName = extras.getString("tagName");
        if (tagName != null) ((TextView)findViewById(R.id.tag_edit_title)).setText("#" + tagName);
        
        String tagDesc = extras.getString("tagDesc");
        descEdit = ((EditText)findViewById(R.id.tag_desc_input));
        if (tagDesc != null) ((EditText)findViewById(R.id.tag_desc_input)).setText(tagDesc);
        
        ((Button)findViewById(R.id.cancel_bt)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closes without calling setResult, so the caller receives RESULT_CANCELED and
                // keeps its old description.
                TagMasterEdit.super.finish();
            }
        });
        
        ((Button)findViewById(R.id.save_bt)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String in = descEdit.getText().toString();
                if (in == null) in = "";
                new AsyncSaveTagMasterEdit().execute(in);
            }
        });
    }

    private class AsyncSaveTagMasterEdit extends AsyncTask<String, Void, String> {
        
        /**
         * Keeps the plain text for the result intent, since the request carries only the
         * URL-encoded copy.
         */
        String tagDesc;

        @Override
        protected String doInBackground(String... params) {
            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(3);
            nameValuePairs.add(new BasicNameValuePair("action", "getTagProfile"));
            // Type 3 is the type this save request uses with the getTagProfile action, next to the
            // 0, 1 and 2 that TagPicsGridView sends.
            nameValuePairs.add(new BasicNameValuePair("Type", String.valueOf(3)));
            nameValuePairs.add(new BasicNameValuePair("TagID", String.valueOf(tagID)));
            
            tagDesc = params[0];
            nameValuePairs.add(new BasicNameValuePair("Description", URLEncoder.encode(params[0])));
            return HttpUtils.requestData(HttpUtils.BasicURl,
                    HttpUtils.addCommentParmeter(nameValuePairs));
        }

        @Override
        protected void onPostExecute(String data) {
            // Only a reply that parses to a JSON object counts as saved; anything else gets the
            // connection failure toast.
            JSONObject jsonObj = ErrorHandling.handleJObjResponse(data, TagMasterEdit.this);
            if (jsonObj == null) 
                HttpUtils.toastMsg(TagMasterEdit.this.getString(R.string.connection_fail), TagMasterEdit.this);
            else {
                HttpUtils.toastMsg(TagMasterEdit.this.getString(R.string.tag_edit_saved), TagMasterEdit.this);
                Intent resultIntent = new Intent();
                resultIntent.putExtra("tagDesc", tagDesc);
                TagMasterEdit.this.setResult(Activity.RESULT_OK, resultIntent);
                TagMasterEdit.super.finish();
            }
        }
    }

}

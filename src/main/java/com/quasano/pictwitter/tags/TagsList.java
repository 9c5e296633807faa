/*
 * Lists tags: onCreate gives a TagsUtils instance this activity and the list view, then calls its
 * getTagsFollowed to fill the list.
 */
package com.quasano.pictwitter.tags;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ListView;

import com.quasano.pictwitter.R;

public class TagsList extends Activity {
    
    private ListView tagsListView;
    private TagsUtils tagsUtils;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.tags_list);
        
        tagsListView = (ListView)findViewById(R.id.tags_list);
        tagsUtils = new TagsUtils(this, tagsListView);
        tagsUtils.getTagsFollowed();
    }

}

/*
 * Supplies a gallery of fixed effect thumbnails, one cell per drawable in mImageIds, and shows a
 * selection marker on the single cell at positionSelected. Callers move the marker with
 * setPositionSelected, which asks the gallery to redraw its cells.
 */
package com.quasano.pictwitter.picprocessing;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.quasano.pictwitter.R;

public class EffectsGalleryAdapter extends BaseAdapter {
    private Context mContext;
    private LayoutInflater mInflater;
    private int positionSelected = 0;

    public EffectsGalleryAdapter(Context c) {
        this.mContext = c;
        // The context must be an Activity, or this cast throws.
        mInflater = ((Activity) mContext).getLayoutInflater();
    }

    public int getCount() {
        // The cell count comes from the array, so 18 thumbnails are shown.
        return mImageIds.length;
    }

    public Object getItem(int position) {
        // Both the item and its id are simply the position.
        return position;
    }

    public long getItemId(int position) {
        return position;
    }

    public void setPositionSelected(int position) {
        // Notifies only on a change, so selecting the current position again causes no redraw.
        if (this.positionSelected != position) {
            this.positionSelected = position;
            this.notifyDataSetChanged();
        }
    }


    public View getView(int position, View convertView,
            ViewGroup parent) {

        View cellView;
        // A recycled cell is reused as is; only a null convertView inflates a new layout.
        if (convertView == null) {  // if it's not recycled, inflate a new cell
            cellView = mInflater.inflate(R.layout.effect_gallery_cell_view, null);
            
        } else {
            cellView = convertView;
        }

        ImageView imageView = (ImageView) cellView.findViewById(R.id.effect_image);
        imageView.setImageResource(mImageIds[position]);
        
        ImageView cubeView = (ImageView) cellView.findViewById(R.id.effect_selected_cube);

        // Visibility is set in both cases because a recycled cell keeps the marker state from its
        // previous position.
        if (this.positionSelected == position) {
            cubeView.setVisibility(View.VISIBLE);
        }
        else {
            cubeView.setVisibility(View.GONE);
        }

        return cellView;
    }

    // references to our images
    public Integer[] mImageIds = {
        R.drawable.effect_bt_0,
        R.drawable.effect_bt_1,
        R.drawable.effect_bt_2,
        R.drawable.effect_bt_3,
        R.drawable.effect_bt_4,
        R.drawable.effect_bt_5,
        R.drawable.effect_bt_6,
        R.drawable.effect_bt_7,
        R.drawable.effect_bt_8,
        R.drawable.effect_bt_9,
        R.drawable.effect_bt_10,
        R.drawable.effect_bt_11,
        R.drawable.effect_bt_12,
        R.drawable.effect_bt_13,
        R.drawable.effect_bt_14,
        R.drawable.effect_bt_15,
        R.drawable.effect_bt_16,
        R.drawable.effect_bt_17
    };

}

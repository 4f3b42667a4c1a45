/*
 * Four fixed labels in the platform's one-line row; reordering them changes which action each
 * position triggers.
 */
package app.adapter;

import android.content.Context;
import android.widget.ArrayAdapter;

/**
 * Rows of the location detail panel, in the order MainActivity's click handler expects:
 * map, call, website, close.
 */
public class LocationDetailAdapter extends ArrayAdapter<String> {

    public LocationDetailAdapter(Context context) {
        super(context, android.R.layout.simple_list_item_1, new String[]{"Map", "Call", "Website", "Close"});
    }
}

/*
 * Takes a snapshot of the current menu's visible groups when the adapter is built and shows their
 * names in the platform's one-line row. Positions match that snapshot, so a caller can turn a
 * tapped row into a group through getItem.
 */
package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import app.order.GroupDetail;
import app.order.StoreConfig;

import java.util.ArrayList;

/**
 * The popup list of the current menu's visible groups; row i is visible group i.
 */
public class SectionPopupAdapter extends BaseAdapter {
    private final Context context;
    private final ArrayList<GroupDetail> groups;

    public SectionPopupAdapter(Context context) {
        this.context = context;
        // Read only once; a later menu change needs a new adapter.
        this.groups = StoreConfig.getCurrentMenu().getMenu().getVisibleGroups();
    }

    @Override
    public int getCount() {
        return groups.size();
    }

    @Override
    public Object getItem(int position) {
        return groups.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Rows share one layout and differ only in text, so convertView is reused as is.
        View view = convertView != null ? convertView
                : LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_1, parent, false);
        ((TextView) view.findViewById(android.R.id.text1)).setText(groups.get(position).getGroupName());
        return view;
    }
}

/*
 * Presents another adapter's rows with title rows interleaved. setHeaders turns section start
 * offsets into list positions kept in a SparseArray. Every adapter call first asks whether a
 * position is a header; otherwise it maps the position back to the wrapped adapter by subtracting
 * the headers at or above it. Headers use one extra view type after the wrapped adapter's types.
 */
package app.sectionlist;

import android.content.Context;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.TextView;

/**
 * Wraps a list adapter and inserts a header row before each section. A header's position is the
 * index of the first wrapped row of its section; header rows are not clickable.
 */
public class SectionedListAdapter extends BaseAdapter {

    /**
     * The caller gives firstPosition; setHeaders fills in sectionedPosition.
     */
    public static class Header {
        int firstPosition;
        int sectionedPosition;
        CharSequence title;

        public Header(int firstPosition, CharSequence title) {
            this.firstPosition = firstPosition;
            this.title = title;
        }
    }

    private final LayoutInflater inflater;
    private final ListAdapter baseAdapter;
    private final int headerLayout;
    private final int headerTitleId;
    private final SparseArray<Header> headers = new SparseArray<>();

    public SectionedListAdapter(Context context, ListAdapter baseAdapter, int headerLayout, int headerTitleId) {
        this.inflater = LayoutInflater.from(context);
        this.baseAdapter = baseAdapter;
        this.headerLayout = headerLayout;
        this.headerTitleId = headerTitleId;
    }

    /**
     * Headers come in list order. Each moves down by the number of headers before it: offsets 0, 3,
     * 5 give rows 0, 4, 7.
     */
    public void setHeaders(Header[] sections) {
        headers.clear();
        for (int i = 0; i < sections.length; i++) {
            // Sections must be sorted by firstPosition for this shift to hold; two sections with
            // the same start get consecutive header rows.
            sections[i].sectionedPosition = sections[i].firstPosition + i;
            headers.append(sections[i].sectionedPosition, sections[i]);
        }
        notifyDataSetChanged();
    }

    private boolean isHeader(int position) {
        return headers.get(position) != null;
    }

    /** The wrapped adapter's position for a list row. */
    private int toBasePosition(int position) {
        int offset = 0;
        // SparseArray keeps its keys ascending, so counting stops at the first header below
        // position. With headers at 0, 4 and 7, row 5 passes two headers and maps to wrapped row
        // 3.
        for (int i = 0; i < headers.size() && headers.valueAt(i).sectionedPosition <= position; i++) {
            offset++;
        }
        return position - offset;
    }

    @Override
    public int getCount() {
        return baseAdapter.getCount() + headers.size();
    }

    @Override
    public Object getItem(int position) {
        return isHeader(position) ? headers.get(position) : baseAdapter.getItem(toBasePosition(position));
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        // The header type is numbered getViewTypeCount() - 1, one past the wrapped adapter's last
        // type, so the list never hands a header a base row's recycled view.
        return baseAdapter.getViewTypeCount() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        return isHeader(position) ? getViewTypeCount() - 1 : baseAdapter.getItemViewType(toBasePosition(position));
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        return !isHeader(position) && baseAdapter.isEnabled(toBasePosition(position));
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (!isHeader(position)) {
            return baseAdapter.getView(toBasePosition(position), convertView, parent);
        }
        // A recycled view here always has the header type, so it already holds the title view.
        View view = convertView != null ? convertView : inflater.inflate(headerLayout, parent, false);
        ((TextView) view.findViewById(headerTitleId)).setText(headers.get(position).title);
        return view;
    }
}

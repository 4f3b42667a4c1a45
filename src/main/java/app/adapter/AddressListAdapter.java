/*
 * Reads DataStore.addresses on every call rather than copying it, and places two fixed rows around
 * the addresses: position 0 is the bold title and the last position is the accent-coloured add-new
 * row. getItem returns null for both fixed rows, which lets callers tell an address from them.
 */
package app.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import app.menu.MenuSettings;
import app.order.Cart;
import app.order.DataStore;

import freshbytes.baodimsum.R;

/**
 * The delivery address popup: row 0 is the title, rows 1..n the user's addresses (the cart's
 * chosen one in the accent colour), row n+1 adds a new address.
 */
public class AddressListAdapter extends BaseAdapter {
    private final Context context;

    public AddressListAdapter(Context context) {
        this.context = context;
    }

    @Override
    public int getCount() {
        // Title plus add-new; e.g. three addresses give five rows.
        return DataStore.addresses.size() + 2;
    }

    @Override
    public Object getItem(int position) {
        // Row p maps to address p-1; with three addresses, rows 1 to 3 are addresses, while rows 0
        // and 4 give null.
        return position > 0 && position <= DataStore.addresses.size() ? DataStore.addresses.get(position - 1) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        if (view == null)
            view = LayoutInflater.from(context).inflate(R.layout.address_list_row, parent, false);
        TextView text = (TextView) view;
        text.setTypeface(null, position == 0 ? Typeface.BOLD : Typeface.NORMAL);
        // Reset on each bind, since a recycled view may still carry the accent colour.
        text.setTextColor(Color.BLACK);
        if (position == 0) {
            text.setText(R.string.SELECT_DELIVERY_ADDRESS);
        } else if (position > DataStore.addresses.size()) {
            text.setText(R.string.add_new_address);
            text.setTextColor(MenuSettings.accentColor);
        } else {
            text.setText(DataStore.addresses.get(position - 1).getFormatted(true));
            // Reference comparison: only the very object stored as the cart's choice is
            // highlighted, not an equal copy.
            if (getItem(position) == Cart.getInstance().selectedAddress)
                text.setTextColor(MenuSettings.accentColor);
        }
        return view;
    }
}

/*
 * Lists the singleton Cart's lines, reading count and items from it on every call instead of
 * keeping a copy. Each row shows quantity, name, the selected option texts and the formatted line
 * total. A row tap hands the item and its position to the ItemClickListener. The remove control
 * appears only when that item is in edit mode; it deletes the line from the cart's list, redraws
 * and asks CartActivity to refresh.
 */
package app.adapter;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.wl.usrapp.CartActivity;

import app.api.AppUtils;
import app.functional.StringProvider;
import app.order.Cart;
import app.order.CartItem;

import freshbytes.baodimsum.R;

import java.util.ArrayList;

/**
 * The cart's lines: quantity, name, chosen options and line total. A tap hands the line to the
 * listener; in edit mode a line can be removed, and the cart screen refreshes its summary.
 */
public class CartItemAdapter extends BaseAdapter {

    public interface ItemClickListener {
        void onItemClick(CartItem item, int pos);
    }

    private final CartActivity activity;
    private final ItemClickListener listener;
    /**
     * Held once; all positions index into this cart's item list.
     */
    private final Cart cart = Cart.getInstance();

    public CartItemAdapter(CartActivity activity, ItemClickListener listener) {
        this.activity = activity;
        this.listener = listener;
    }

    @Override
    public int getCount() {
        return cart.getItemCount();
    }

    @Override
    public CartItem getItem(int position) {
        return cart.getItem(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View view, ViewGroup parent) {
        if (view == null)
            view = LayoutInflater.from(activity).inflate(R.layout.cart_item_row, parent, false);
        final CartItem item = getItem(position);

        ArrayList<String> options = new ArrayList<>();
        for (StringProvider option : item.getItemOptions().getSelectedOptions())
            options.add(option.text());
        TextView optionsText = view.findViewById(R.id.item_options);
        optionsText.setText(TextUtils.join(", ", options));
        // Hidden when no option is chosen, so the row leaves no blank line.
        optionsText.setVisibility(options.isEmpty() ? View.GONE : View.VISIBLE);

        ((TextView) view.findViewById(R.id.item_name)).setText(item.getMenuItem().getName());
        ((TextView) view.findViewById(R.id.item_qty)).setText(item.getQuantity() + " x");
        ((TextView) view.findViewById(R.id.item_price)).setText(AppUtils.formatPrice(item.getLineTotal()));

        View remove = view.findViewById(R.id.remove_item);
        remove.setVisibility(item.isEditMode() ? View.VISIBLE : View.GONE);
        // Listeners are reset on every bind, because a recycled row must act on its current item
        // and position.
        remove.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Removes by index, so later lines shift down one; the redraw rebinds them with
                // their new positions before the cart screen updates its summary.
                cart.getItems().remove(position);
                notifyDataSetChanged();
                activity.refreshCart();
            }
        });
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onItemClick(item, position);
            }
        });
        return view;
    }
}

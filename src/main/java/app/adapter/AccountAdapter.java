/*
 * Backs the account list. Every row shows its label, and the profile row also shows the signed-in
 * user's name and email. The payment cards row embeds a RecyclerView driven by a single
 * MenuCategory card adapter. setEditMode swaps the label list and forwards the edit flag to that
 * card adapter. notifyDataSetChanged refreshes both adapters together, so the embedded cards
 * redraw whenever the outer list does.
 */
package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.menu.AppConfig;
import app.order.User;

import freshbytes.baodimsum.R;

import java.util.List;

/**
 * The My Account rows: each item's label; the profile row adds the user's name and email, the
 * payment cards row the saved cards (the card list, whose edit mode lets a card be deleted).
 */
public class AccountAdapter extends BaseAdapter {
    private final Context context;
    private List<String> items;
    /**
     * One card adapter for this adapter's whole life; it is created without edit mode and attached
     * to whichever row view hosts the cards.
     */
    private final MenuCategory cardAdapter;

    public AccountAdapter(Context context, List<String> items) {
        this.context = context;
        this.items = items;
        this.cardAdapter = new MenuCategory(context, false);
    }

    public void setEditMode(boolean editMode, List<String> items) {
        // The labels are replaced too, since the caller passes the list that fits the new mode.
        this.items = items;
        cardAdapter.setEditMode(editMode);
        notifyDataSetChanged();
    }

    /** The cards row shows DataStore's cards as they are now, e.g. after loading or sign-out. */
    @Override
    public void notifyDataSetChanged() {
        cardAdapter.notifyDataSetChanged();
        // super must still run so the ListView's observers rebind the outer rows.
        super.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        // Two types make ListView hand the card row's recycled view back only to the card
        // position, and plain rows only to plain positions.
        return 2;
    }

    /** The payment cards row (type 1) keeps its card list set up for good. */
    @Override
    public int getItemViewType(int position) {
        return items.get(position).equals(AppConfig.ITEM_PAYMENT_CARDS) ? 1 : 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        if (row == null) {
            row = LayoutInflater.from(context).inflate(R.layout.account_row, parent, false);
            // Set up only at inflation: a recycled type-1 view already has the list attached, and
            // type-0 views never get one.
            if (getItemViewType(position) == 1) {
                RecyclerView cardList = row.findViewById(R.id.account_card_list);
                cardList.setVisibility(View.VISIBLE);
                cardList.setLayoutManager(new LinearLayoutManager(context));
                cardList.setAdapter(cardAdapter);
            }
        }
        String item = items.get(position);
        ((TextView) row.findViewById(R.id.account_item_title)).setText(item);

        User user = User.getCurrentUser();
        TextView detail = row.findViewById(R.id.account_item_detail);
        // Without a signed-in user the detail stays hidden even on the profile row; visibility is
        // set on every bind because views are reused.
        boolean profile = item.equals(AppConfig.ITEM_PROFILE) && user != null;
        detail.setVisibility(profile ? View.VISIBLE : View.GONE);
        if (profile) detail.setText(user.getName() + "\n" + user.getEmail());
        return row;
    }
}

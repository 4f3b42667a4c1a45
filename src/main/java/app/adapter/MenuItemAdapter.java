/*
 * Binds a list of ItemDetail objects to rows, recycling convertView and resetting every field, the
 * image and the click listener on each call. A tap starts ItemDetailActivity and passes only the
 * item's id, as the item_id extra.
 */
package app.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.wl.usrapp.ItemDetailActivity;

import app.api.AppUtils;
import app.order.ItemDetail;

import freshbytes.baodimsum.R;

import java.util.ArrayList;

/**
 * One row per menu item with image, name, description and price. A tap opens the item's detail
 * screen.
 */
public class MenuItemAdapter extends BaseAdapter {
    private final Context context;
    /**
     * Kept by reference, so the caller's later changes show after notifyDataSetChanged.
     */
    private final ArrayList<ItemDetail> items;

    /**
     * emptyText is what the callers pass for an empty list; rows never show it.
     */
    public MenuItemAdapter(Context context, ArrayList<ItemDetail> items, String emptyText) {
        this.context = context;
        this.items = items;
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
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView != null ? convertView
                : LayoutInflater.from(context).inflate(R.layout.menu_item_row, parent, false);
        final ItemDetail item = items.get(position);
        ((TextView) view.findViewById(R.id.item_name)).setText(item.getName());
        ((TextView) view.findViewById(R.id.item_desc)).setText(item.getDescription());
        ((TextView) view.findViewById(R.id.item_price)).setText(AppUtils.formatPrice(item.getPrice()));
        ImageView image = view.findViewById(R.id.item_image);
        // A new Glide load into the same ImageView replaces the earlier request, so a recycled row
        // doesn't end up with the previous item's picture; app_icon shows until the image arrives.
        Glide.with(context).load(item.getImageUrl()).placeholder(R.drawable.app_icon).into(image);
        // Replaced on every bind so a recycled row opens its current item.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, ItemDetailActivity.class);
                intent.putExtra("item_id", item.getId());
                // Callers may pass the application context, which needs a new task.
                if (!(context instanceof Activity)) {
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                }
                context.startActivity(intent);
            }
        });
        return view;
    }
}

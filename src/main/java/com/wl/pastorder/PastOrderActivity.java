/*
 * Either lists the user's past orders or shows one order's details, switching between two panels
 * inside the base layout. onCreate loads orders into DataStore through a callback, copies them
 * into allOrders, then calls showOrderList or showOrder. order holds the order on screen and is
 * null while the list shows. Header and footer clicks reach onClick, which toggles the favourite
 * or reorders; onBackPressed returns from details to the list.
 */
package com.wl.pastorder;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.wl.usrapp.BaseDrawerActivity;
import com.wl.usrapp.CartActivity;
import com.wl.usrapp.LoginActivity;

import app.api.ApiClient;
import app.api.AppUtils;
import app.api.HoursUtils;
import app.callbacks.OrderCallback;
import app.order.Cart;
import app.order.DataStore;
import app.order.Order;
import app.order.model.OrderItem;
import app.progress.LoadingDialog;

import freshbytes.baodimsum.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Past orders. With an "orderId" extra it shows that order (Order.fetchOrder); without one it lists
 * the user's orders (Order.fetchOrders) with a favourites switch, and a tap shows that order. An
 * order shown can be marked favourite (header icon) and put back into the cart (footer: Reorder).
 */
public class PastOrderActivity extends BaseDrawerActivity {
    View ordersPanel, detailsPanel;
    ListView orderList;
    SwitchCompat favoritesSwitch;
    /**
     * A copy of DataStore.orders taken after a load; the favourites filter works on this copy, so
     * it starts empty and stays empty after a failed load.
     */
    ArrayList<Order> allOrders = new ArrayList<>();
    /**
     * Null while the list shows; onClick and onBackPressed use this to tell the two views apart.
     */
    Order order;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Must run first: it sets the base layout and binds the header and footer fields used
        // below.
        super.onCreate(savedInstanceState);
        ((LinearLayout) findViewById(R.id.base_container)).addView(getLayoutInflater().inflate(R.layout.activity_past_order, null),
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        ordersPanel = findViewById(R.id.orders_panel);
        detailsPanel = findViewById(R.id.order_details_panel);
        orderList = findViewById(R.id.past_order_list);
        orderList.setEmptyView(findViewById(R.id.empty_orders_text));
        favoritesSwitch = findViewById(R.id.favorites_switch);
        favoritesSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Rebuilds the list adapter from allOrders, filtered or not, each time the switch
                // flips.
                showOrderList();
            }
        });
        orderList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The item comes from whichever list the current adapter holds, filtered or full,
                // so the position needs no translation.
                showOrder((Order) parent.getItemAtPosition(position));
            }
        });
        // Both clicks go to this activity's onClick, which ignores them while no order is shown.
        headerIcon.setOnClickListener(this);
        setFooterText("Reorder");
        footerButton.setOnClickListener(this);
        // The Reorder footer and the favourite icon appear only in the details view.
        showFooter(false);
        setHeaderTitles("Orders", null);
        setActionType(ActionType.None);

        // Without a session nothing is fetched: the login screen replaces this one, and return
        // keeps the dialog and the load from starting.
        if (ApiClient.isSessionMissing()) {
            startActivity(new Intent(this, LoginActivity.class));
            finish();
            return;
        }
        final String orderId = getIntent().getStringExtra("orderId");
        // Not cancelable, so it stays until the callback dismisses it.
        final LoadingDialog dialog = LoadingDialog.show(this, "", false, false, null);
        OrderCallback loaded = new OrderCallback() {
            @Override
            public void onResult(ArrayList<String> orderIds, String errMsg) {
                dialog.dismiss();
                if (errMsg != null) {
                    // On error the alert is shown and neither panel is refreshed.
                    AppUtils.createAlertDialog(PastOrderActivity.this, "Error", errMsg, "Ok").show();
                    return;
                }
                // Both fetches leave their result in DataStore.orders. With an orderId, the first
                // element is shown as that order; an empty result falls back to the list.
                allOrders = new ArrayList<>(DataStore.orders);
                if (orderId != null && !allOrders.isEmpty())
                    showOrder(allOrders.get(0));
                else
                    showOrderList();
            }
        };
        if (orderId != null) {
            Order.fetchOrder(orderId, loaded);
        } else {
            Order.fetchOrders(loaded);
        }
    }

    void showOrderList() {
        // Clearing order first makes back, header and footer clicks act as they do on the list.
        order = null;
        ordersPanel.setVisibility(View.VISIBLE);
        detailsPanel.setVisibility(View.GONE);
        showFooter(false);
        headerIcon.setVisibility(View.GONE);
        setHeaderTitles("Orders", null);
        ArrayList<Order> shown = favoritesSwitch.isChecked() ? Order.filterFavorites(allOrders) : allOrders;
        // A new adapter is built on every call, so favourite marks changed in the details view
        // show once the list is rebuilt.
        orderList.setAdapter(new ArrayAdapter<Order>(this, R.layout.past_order_row, shown) {
            @Override
            public View getView(int position, View view, ViewGroup parent) {
                // Rows are recycled, so every text and the status colour are set on each call.
                if (view == null)
                    view = LayoutInflater.from(getContext()).inflate(R.layout.past_order_row, parent, false);
                Order o = getItem(position);
                ((TextView) view.findViewById(R.id.row_order_number)).setText("Order #" + o.getOrderNum());
                ((TextView) view.findViewById(R.id.row_order_total)).setText(AppUtils.formatPrice(o.getTotalAmount()));
                ((TextView) view.findViewById(R.id.row_order_type)).setText(o.getTypeLabel() + (o.isFavorite() ? "  ♥" : ""));
                ((TextView) view.findViewById(R.id.row_order_date)).setText(formatTime(o.getCreatedAt()));
                TextView status = view.findViewById(R.id.row_order_status);
                status.setText(o.getStatusText());
                status.setTextColor(o.getStateColor());
                return view;
            }
        });
    }

    void showOrder(Order shownOrder) {
        order = shownOrder;
        ordersPanel.setVisibility(View.GONE);
        detailsPanel.setVisibility(View.VISIBLE);
        showFooter(true);
        headerIcon.setVisibility(View.VISIBLE);
        // The icon reflects the order's current favourite flag; toggleFavorite refreshes it after
        // an update.
        headerIcon.setImageResource(order.getFavoriteIcon());
        setHeaderTitles("Order #" + order.getOrderNum(), null);

        ((TextView) findViewById(R.id.order_number)).setText("Order #" + order.getOrderNum());
        TextView status = findViewById(R.id.order_status);
        status.setText(order.getStatusText());
        status.setTextColor(order.getStateColor());
        ((TextView) findViewById(R.id.order_type)).setText(order.getTypeLabel());
        ((TextView) findViewById(R.id.order_address)).setText(order.getStyledAddressLabel());
        ((TextView) findViewById(R.id.order_created)).setText("Placed: " + formatTime(order.getCreatedAt()));
        TextView scheduled = findViewById(R.id.order_scheduled);
        scheduled.setText("Scheduled: " + formatTime(order.getScheduledAt()));
        // formatTime turns a null time into an empty string, and the line is hidden in that case.
        scheduled.setVisibility(order.getScheduledAt() == null ? View.GONE : View.VISIBLE);

        LinearLayout items = findViewById(R.id.order_items);
        // This container and the amounts container below are both cleared first, so showing
        // another order does not append to the previous one's rows.
        items.removeAllViews();
        for (OrderItem item : order.getItems()) {
            View row = getLayoutInflater().inflate(R.layout.order_item_row, items, false);
            ((TextView) row.findViewById(R.id.order_item_name)).setText(item.getQuantity() + " x " + item.getName());
            setOptional(row.findViewById(R.id.order_item_options), item.getOptionsText());
            setOptional(row.findViewById(R.id.order_item_instructions), item.getChefInstructions());
            items.addView(row);
        }

        LinearLayout amounts = findViewById(R.id.order_amounts);
        amounts.removeAllViews();
        // Rows appear in this order. Discount, delivery fee and service fee rows are added only
        // when the order has them, so a pickup order without coupon or service fee shows Subtotal,
        // Tax, tip and Total.
        addAmount(amounts, "Subtotal:", AppUtils.formatPrice(order.getSubTotal()));
        if (order.hasCoupon())
            addAmount(amounts, "Discount (" + order.getCoupon().getCode() + "):", "-" + AppUtils.formatPrice(order.getCoupon().getDiscountAmount()));
        addAmount(amounts, "Tax:", AppUtils.formatPrice(order.getTaxes()));
        addAmount(amounts, order.getTipLabel(), AppUtils.formatPrice(order.getTipAmount()));
        if (order.isDelivery())
            addAmount(amounts, "Delivery Fee:", AppUtils.formatPrice(order.getDeliveryFee()));
        if (order.hasServiceFee())
            addAmount(amounts, "Service Fee:", AppUtils.formatPrice(order.getServiceFee()));
        addAmount(amounts, "Total:", AppUtils.formatPrice(order.getTotalAmount()));
    }

    private void setOptional(TextView view, String text) {
        view.setText(text);
        // Empty or null text hides the line, so items without options or instructions take no
        // space.
        view.setVisibility(text == null || text.isEmpty() ? View.GONE : View.VISIBLE);
    }

    private void addAmount(LinearLayout amounts, String label, String value) {
        View row = getLayoutInflater().inflate(R.layout.order_amount_row, amounts, false);
        ((TextView) row.findViewById(R.id.amount_label)).setText(label);
        ((TextView) row.findViewById(R.id.amount_value)).setText(value);
        amounts.addView(row);
    }

    /**
     * Parse dates arrive as ISO text in UTC; shown in the device's zone.
     */
    static String formatTime(String iso) {
        if (iso == null)
            return "";
        // The pattern requires exactly three fraction digits and a literal Z; any other shape
        // throws ParseException, and the raw text is returned instead.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        // Reading the text as UTC and putting the Date into a default-zone Calendar shifts it into
        // the device's zone before HoursUtils formats it.
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            Calendar time = Calendar.getInstance();
            time.setTime(format.parse(iso));
            return HoursUtils.formatDate(time);
        } catch (ParseException e) {
            return iso;
        }
    }

    void toggleFavorite() {
        // Captured so the callback works on the order it started with, even if another view is
        // showing by then.
        final Order shown = order;
        final LoadingDialog dialog = LoadingDialog.show(this, "", false, false, null);
        shown.updateFavorite(new OrderCallback() {
            @Override
            public void onResult(ArrayList<String> orderList, String errMsg) {
                dialog.dismiss();
                if (errMsg != null)
                    AppUtils.createAlertDialog(PastOrderActivity.this, "Error", errMsg, "Ok").show();
                // The icon is refreshed only if that same order is still on screen. This also runs
                // after an error, so the icon shows whatever flag the order holds then.
                if (order == shown)
                    headerIcon.setImageResource(shown.getFavoriteIcon());
            }
        });
    }

    void reorder() {
        // The returned message is empty when there is nothing to tell; otherwise the user sees it
        // first, and the cart opens after Ok.
        String message = Cart.getInstance().loadOrder(order);
        if (message.isEmpty()) {
            startActivity(new Intent(this, CartActivity.class));
            return;
        }
        AppUtils.createAlertDialogWithListener(this, "Alert!", message, "Ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                startActivity(new Intent(PastOrderActivity.this, CartActivity.class));
            }
        }).show();
    }

    @Override
    public void onClick(View v) {
        // Both actions need an order on screen, since the icon and footer act only in the details
        // view.
        if (v == headerIcon && order != null)
            toggleFavorite();
        if (v == footerButton && order != null)
            reorder();
    }

    @Override
    public void onBackPressed() {
        // An order opened from the list goes back to the list.
        if (order != null && getIntent().getStringExtra("orderId") == null) {
            showOrderList();
            return;
        }
        // Reached when the list itself is showing, or when the screen was opened with an orderId
        // extra for that order alone; in both cases back leaves the activity instead of showing a
        // list.
        super.onBackPressed();
    }
}

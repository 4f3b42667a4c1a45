/*
 * Robolectric tests of PastOrderActivity that place real orders on the stub server. Setup starts
 * the app, signs up a user and saves a card. placeOrder fills the Cart singleton, pays with that
 * card and returns the new order id. Each test then opens PastOrderActivity with an orderId extra,
 * which shows the details panel, or without one, which shows the list. It compares the shown texts
 * to strings built from the same cart. The shared result array carries callback answers across
 * threads for waitFor, and type picks the order type of the next placeOrder.
 */
package com.wl.pastorder;

import static com.wl.usrapp.TestSupport.text;
import static com.wl.usrapp.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.wl.usrapp.CartActivity;
import com.wl.usrapp.TestSupport;

import app.api.AppUtils;
import app.api.ServerApi;
import app.menu.AppConfig;
import app.order.Cart;
import app.order.CartItem;
import app.order.DataStore;
import app.order.ItemDetail;
import app.order.Order;
import app.order.StoreConfig;
import app.order.User;

import freshbytes.baodimsum.R;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Past orders against the stub cloud: orders are placed for a new user with a saved card, as the cart does. */
@RunWith(RobolectricTestRunner.class)
public class PastOrderActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Slot 0 holds the answer (card status or order id) and slot 1 the error text, "" on success;
     * null means no answer yet, which waitFor polls for.
     */
    private final String[] result = new String[2];
    private Order.OrderType type = Order.OrderType.PickUp;

    @Before
    public void signUpWithSavedCard() throws Exception {
        TestSupport.startApp();
        TestSupport.signUp("past");
        // Success maps to "ok" and failure to the error text, so a failing assertEquals below
        // shows the server's message.
        ServerApi.saveCard(app, "tok_visa", (ids, err) -> result[0] = err == null ? "ok" : err);
        waitFor(() -> result[0] != null, "the saved card");
        assertEquals("ok", result[0]);
    }

    @Test
    public void placedOrderShowsDetailsBecomesFavouriteAndIsReordered() throws Exception {
        // A first order, so the list later holds two entries and the favourites filter has one to
        // hide.
        placeOrder(line("itmCustardBun", 1, null));
        String orderId = placeOrder(line("itmHarGow", 2, "Size", "8 pieces"), line("itmSiuMai", 1, "Sauces", "Chili Oil", "Soy Sauce"));
        Cart cart = Cart.getInstance();
        // Expected amounts come from the cart that placed the second order, formatted with the
        // same formatPrice as the screen. Each label and value pair ends in "|", the way rows()
        // joins the amount rows.
        String lines = lines(cart), amounts = "Subtotal: " + price(cart.getSubtotal()) + "|Tax: " + price(cart.getTaxes())
                + "|Tip Amount: " + price(cart.getTipFor(AppConfig.TIP_15)) + "|Service Fee: " + price(cart.getServiceFee())
                + "|Total: " + price(cart.getTotal()) + "|";

        // The cart opens the new order by its id.
        PastOrderActivity details = open(new Intent(app, PastOrderActivity.class).putExtra("orderId", orderId));
        assertEquals(app.getString(R.string.orderStatusCreated_C), text(details, R.id.order_status));
        assertEquals(ContextCompat.getColor(app, R.color.NEW_ORDER_STATE_COLOR), ((TextView) details.findViewById(R.id.order_status)).getCurrentTextColor());
        // Two Har Gow plus one Siu Mai gives the 3 items in the type line.
        assertEquals("PickUp (3 items )", text(details, R.id.order_type));
        assertEquals("PickUp By: Test User, (415) 555-0100. ", text(details, R.id.order_address));
        assertEquals(amounts, rows(details.findViewById(R.id.order_amounts)));
        // Each item row reads quantity, name and then the selected options, with several options
        // joined by ", ".
        assertEquals("2 x Har Gow 8 pieces|1 x Siu Mai Chili Oil, Soy Sauce|", rows(details.findViewById(R.id.order_items)));

        String number = text(details, R.id.order_number);
        assertEquals(R.drawable.favorite_border_white, icon(details));
        // Tapping the header icon marks the order favourite; the icon changes only after the
        // server replies, hence the wait.
        details.findViewById(R.id.header_icon).performClick();
        waitFor(() -> icon(details) == R.drawable.favorite_white, "the favourite icon");

        // The drawer's Orders row: all orders, then only the favourite one, which a tap opens.
        PastOrderActivity list = open(new Intent(app, PastOrderActivity.class));
        ListView orders = list.findViewById(R.id.past_order_list);
        assertEquals(2, orders.getAdapter().getCount());
        // With favourites on, only the second order remains. Clicking it opens its details in the
        // same activity, which the matching order number confirms.
        list.favoritesSwitch.setChecked(true);
        assertEquals(1, orders.getAdapter().getCount());
        orders.performItemClick(null, 0, 0);
        assertEquals(number, text(list, R.id.order_number));

        // The cart is emptied first, so equal lines afterwards prove the footer button rebuilt
        // them from the order before starting CartActivity.
        cart.reset();
        list.findViewById(R.id.footer_btn).performClick();
        assertEquals(lines, lines(cart));
        assertEquals(CartActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void reorderLeavesOutItemNoLongerLive() throws Exception {
        String orderId = placeOrder(line("itmHarGow", 1, "Size", "4 pieces"), line("itmJasmineTea", 2, null));
        // Only the first cart line, the Har Gow, is expected to survive the reorder.
        String kept = lines(Cart.getInstance()).split("\\|")[0] + "|";
        PastOrderActivity details = open(new Intent(app, PastOrderActivity.class).putExtra("orderId", orderId));

        // Clearing live on the loaded menu item makes the reorder skip it and name it in an alert.
        StoreConfig.getCurrentMenu().getMenu().getItemById("itmJasmineTea").live = false;
        details.findViewById(R.id.footer_btn).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        String message = ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
        assertTrue(message, message.startsWith("Jasmine Tea was not added"));
        assertEquals(kept, lines(Cart.getInstance()));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper lets the positive button's handler run and start CartActivity
        // before the check.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(CartActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void dineInOrderShowsWithAnEmptyAddressLabel() throws Exception {
        type = Order.OrderType.DineIn;
        PastOrderActivity details = open(new Intent(app, PastOrderActivity.class).putExtra("orderId", placeOrder(line("itmCustardBun", 1, null))));
        // A quantity of 1 gives the singular "item", and a DineIn order shows an empty address
        // text.
        assertEquals("DineIn (1 item )", text(details, R.id.order_type));
        assertEquals("", text(details, R.id.order_address));
    }

    /** A cart line of the current menu's item with the options chosen in one category. */
    private static CartItem line(String itemId, int quantity, String category, String... options) {
        ItemDetail item = StoreConfig.getCurrentMenu().getMenu().getItemById(itemId);
        // A new line at the given quantity with an empty note, holding all of the item's option
        // categories.
        CartItem line = new CartItem(item, item.getOptionCategories(), quantity, "");
        if (category != null)
            line.getItemOptions().findCategory(category).selectOptions(new ArrayList<>(Arrays.asList(options)));
        return line;
    }

    /** Pays for a cart of these lines (pickup unless the test set another type) with the saved card, as CartActivity.submitPayment does. */
    private String placeOrder(CartItem... lines) throws Exception {
        Cart cart = Cart.getInstance();
        cart.reset();
        Cart.orderType = type;
        cart.setTipKey(AppConfig.TIP_15);
        for (CartItem line : lines)
            cart.addItem(line);
        JSONObject request = cart.buildOrderJson();
        request.put("paymentToken", DataStore.getSelectedPaymentMethod().getCardId());
        request.put("customerId", User.getCurrentUser().getCusId());
        // Both slots are cleared so waitFor cannot see the answer of an earlier call.
        result[0] = result[1] = null;
        cart.placeOrder(request, (ids, err) -> {
            result[0] = ids == null ? null : ids.get(0);
            result[1] = err == null ? "" : err;
        });
        // Waits on slot 1, which the callback always sets, "" on success, even when no id comes
        // back.
        waitFor(() -> result[1] != null, "the order");
        assertEquals("", result[1]);
        return result[0];
    }

    private PastOrderActivity open(Intent intent) {
        PastOrderActivity activity = Robolectric.buildActivity(PastOrderActivity.class, intent).setup().get();
        // Data loads asynchronously; which panel turns visible depends on whether the intent
        // carries an orderId.
        waitFor(() -> activity.findViewById(R.id.order_details_panel).getVisibility() == View.VISIBLE
                || activity.findViewById(R.id.orders_panel).getVisibility() == View.VISIBLE, "the orders");
        return activity;
    }

    private static int icon(PastOrderActivity activity) {
        // getCreatedFromResId reports the resource the header drawable was built from, so it can
        // be compared with R.drawable ids.
        return shadowOf(((ImageView) activity.findViewById(R.id.header_icon)).getDrawable()).getCreatedFromResId();
    }

    private static String price(double amount) {
        return AppUtils.formatPrice(amount);
    }

    /** The shown texts of each row joined by " ", each row ended by "|". */
    private static String rows(ViewGroup rows) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < rows.getChildCount(); i++) {
            ViewGroup row = (ViewGroup) rows.getChildAt(i);
            for (int j = 0; j < row.getChildCount(); j++) {
                TextView cell = (TextView) row.getChildAt(j);
                if (cell.getVisibility() == View.VISIBLE)
                    out.append(j == 0 ? "" : " ").append(cell.getText());
            }
            out.append('|');
        }
        return out.toString();
    }

    /**
     * Each line is written as item id, quantity and options JSON, then "|". Two carts match only
     * with the same items, quantities and options in the same order.
     */
    private static String lines(Cart cart) throws Exception {
        StringBuilder out = new StringBuilder();
        for (CartItem line : cart.getItems())
            out.append(line.getMenuItem().getId()).append(' ').append(line.getQuantity()).append(' ').append(line.getItemOptions().toJson()).append('|');
        return out.toString();
    }
}

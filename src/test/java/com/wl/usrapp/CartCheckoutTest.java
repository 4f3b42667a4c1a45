/*
 * Drives the cart screen end to end against the stub servers. The setup starts the app and selects
 * the Sunset location. Each test then signs up a user and fills the singleton Cart through the
 * real item screen. Only after that does it build CartActivity and read its summary text views.
 * The helpers share state through Cart.getInstance() and through Robolectric's latest dialog,
 * popup and started activity, so the cart must be filled before CartActivity is built. Server
 * replies arrive asynchronously and are awaited with TestSupport.waitFor before any assertion. The
 * paid-order test ends by fetching the stored order through ApiClient and checking that its
 * amounts match what the screen showed.
 */
package com.wl.usrapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import app.api.ApiClient;
import app.api.ServerApi;
import app.order.Cart;
import app.order.DeliveryInfo;
import app.order.StoreConfig;
import app.order.User;
import app.order.model.DeliveryAddress;

import com.wl.pastorder.PastOrderActivity;

import freshbytes.baodimsum.R;

import java.util.concurrent.atomic.AtomicReference;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;

/**
 * The cart screen against the stub servers: lines added through the item screen, tips, coupon,
 * order type and delivery fee, and an order paid with a saved card that reaches the cloud.
 */
@RunWith(RobolectricTestRunner.class)
public class CartCheckoutTest {

    /** The Inner Sunset location: open around the clock, a fixed 1.50 service fee, fees by miles. */
    @Before
    public void startAtSunset() {
        TestSupport.startApp();
        // The selectMenu completion callback is left empty, so the tests go on without waiting for
        // it.
        StoreConfig.selectMenu(StoreConfig.getMenuById("locSunset"), (ids, error) -> { });
    }

    @Test
    public void pickupOrderPaidWithSavedCardReachesTheCloud() throws Exception {
        signUp();
        AtomicReference<String> saved = new AtomicReference<>();
        ServerApi.saveCard(RuntimeEnvironment.getApplication(), "tok_visa", (ids, error) -> saved.set(String.valueOf(error)));
        TestSupport.waitFor(() -> saved.get() != null, "the card to be saved");
        assertEquals("null", saved.get());

        addLine("itmChowMein", 1, "Chicken", "Fried Egg");
        addLine("itmCustardBun", 2);
        CartActivity cart = Robolectric.buildActivity(CartActivity.class).setup().get();
        cart.findViewById(R.id.order_type_pickup).performClick();
        cart.findViewById(R.id.pickup_confirm_checkbox).performClick();
        cart.findViewById(R.id.txt_tip_15).performClick();
        applyCoupon(cart, "WELCOME10");
        // The coupon is checked by the server, so the summary is read only after the cart reports
        // a discount.
        TestSupport.waitFor(() -> Cart.getInstance().hasDiscount(), "the coupon");

        // 14.20 + 7.00 = 21.20, less 10% = 19.08; tax 8.625% = 1.65; service fee 1.50; tip 15% of 21.20 = 3.18
        View row = cart.itemAdapter.getView(0, null, cart.orderListView);
        assertEquals("Chicken, Fried Egg x $1.25", ((TextView) row.findViewById(R.id.item_options)).getText().toString());
        assertEquals("$21.20", TestSupport.text(cart, R.id.sub_total_amt));
        assertEquals("-$2.12", TestSupport.text(cart, R.id.discount_amt));
        assertEquals("$1.65", TestSupport.text(cart, R.id.taxText));
        assertEquals("$1.50", TestSupport.text(cart, R.id.serviceFeeText));
        assertEquals("$3.18", TestSupport.text(cart, R.id.tipText));
        // 19.08 + 1.65 tax + 1.50 service fee + 3.18 tip = 25.41, so tax is taken on the
        // discounted subtotal while the tip is taken on the undiscounted one.
        assertEquals("$25.41", TestSupport.text(cart, R.id.total_amt));
        assertEquals("PLACE ORDER $25.41", TestSupport.text(cart, R.id.footer_btn));

        cart.findViewById(R.id.footer_btn).performClick();
        Dialog payment = ShadowDialog.getLatestDialog();
        // Only the card path is offered here; the Google Pay row is expected to be gone.
        assertEquals(View.GONE, payment.findViewById(R.id.txtGooglePay).getVisibility());
        payment.findViewById(R.id.txtPayWithCard).performClick();
        RecyclerView cards = cart.findViewById(R.id.cardList);
        // The footer turning to "Pay $25.41" is the sign that the saved cards have loaded.
        TestSupport.waitFor(() -> TestSupport.text(cart, R.id.footer_btn).equals("Pay $25.41"), "the saved cards");
        // A RecyclerView makes no child rows until it is measured and laid out, so a 1000 by 1000
        // layout is forced before the first card row is clicked.
        cards.measure(0, 0);
        cards.layout(0, 0, 1000, 1000);
        cards.getChildAt(0).performClick();
        cart.findViewById(R.id.footer_btn).performClick();

        // The order is placed asynchronously; the wait only peeks for the started activity, and
        // the next line pops it.
        TestSupport.waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null, "the order");
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(PastOrderActivity.class.getName(), next.getComponent().getClassName());
        JSONObject order = fetchOrder(next.getStringExtra("orderId"));
        assertEquals(21.20, order.getDouble("subTotal"), 0.001);
        assertEquals(2.12, order.getJSONObject("couponInfo").getDouble("discountAmount"), 0.001);
        assertEquals(1.65, order.getDouble("taxes"), 0.001);
        assertEquals(3.18, order.getDouble("tipAmount"), 0.001);
        assertEquals(25.41, order.getDouble("totalAmount"), 0.001);
        JSONArray items = order.getJSONArray("items");
        assertEquals("itmChowMein", items.getJSONObject(0).getString("itemId"));
        // The first option entry holds only Chicken, so Fried Egg is recorded in a separate entry.
        assertEquals("[\"Chicken\"]", items.getJSONObject(0).getJSONArray("options").getJSONObject(0).getJSONArray("selectedKeys").toString());
        assertEquals(2, items.getJSONObject(1).getInt("quantity"));
        // Placing the order empties the singleton cart.
        assertEquals(0, Cart.getInstance().getItemCount());
    }

    @Test
    public void deliveryAddressGetsItsBandFeeAndOneOutsideIsRefused() throws Exception {
        // The two addresses come back as list rows 1 and 2 in chooseAddress, in the order given
        // here.
        signUp(new DeliveryAddress("Ann", "4155550101", "500 Arguello Blvd", "", "San Francisco", "CA", "94118"),
                new DeliveryAddress("Ann", "4155550101", "1 Frank H Ogawa Plaza", "", "Oakland", "CA", "94612"));
        addLine("itmCustardBun", 6);
        CartActivity cart = Robolectric.buildActivity(CartActivity.class).setup().get();

        // About 1.9 km (1.2 miles) from the store: the "1-3" mile band, 4.50.
        chooseAddress(cart, R.id.order_type_delivery, 1);
        // The selection ends either verified with a distance or cleared to null when refused; the
        // wait accepts both outcomes.
        TestSupport.waitFor(() -> Cart.getInstance().selectedAddress == null || Cart.getInstance().selectedAddress.isVerified(), "the distance");
        assertEquals("$4.50", TestSupport.text(cart, R.id.deliveryCost));
        // 21.00 + tax 1.81 (not on the fee) + service fee 1.50 + fee 4.50 + 20% tip 4.20
        assertEquals("PLACE ORDER $33.01", TestSupport.text(cart, R.id.footer_btn));

        // The second choice is opened from the address text, which already shows the first
        // address; a refusal must clear the selection, write the refusal into that text and reset
        // the fee to zero.
        chooseAddress(cart, R.id.address_text_view, 2);
        assertEquals(cart.getString(R.string.NOT_AVAILABLE_FOR_DELIVERY), alertMessage());
        assertNull(Cart.getInstance().selectedAddress);
        assertEquals(cart.getString(R.string.NOT_AVAILABLE_FOR_DELIVERY), TestSupport.text(cart, R.id.address_text_view));
        assertEquals("$0.00", TestSupport.text(cart, R.id.deliveryCost));
    }

    @Test
    public void aPercentageFeeOutsideEveryRangeStaysTheNoMatchValue() throws Exception {
        DeliveryInfo info = new DeliveryInfo(new JSONObject("{minAmount:0,feeType:'percentage',feeMatrix:"
                + "[{rangeStart:0,rangeEnd:2000,feeArray:[{priceStart:0,priceEnd:50,fee:10}]}]}"));
        // 1000 falls in the 0 to 2000 range and 40 falls in the 0 to 50 price band, so the fee is
        // 10 percent of 40, which is 4.0; at 3000 no range matches and -1 comes back.
        assertEquals(4.0, info.calculateFee(1000, 40), 1e-9);
        assertEquals(-1, info.calculateFee(3000, 40), 1e-9);
    }

    @Test
    public void customTipUnknownCouponAndRemovedLine() throws Exception {
        signUp();
        addLine("itmCustardBun", 2);
        addLine("itmJasmineTea", 1);
        CartActivity cart = Robolectric.buildActivity(CartActivity.class).setup().get();
        cart.findViewById(R.id.order_type_pickup).performClick();
        // The total is kept before tipping so that the custom tip can be checked as an exact
        // difference.
        String total = TestSupport.text(cart, R.id.total_amt);

        // A custom tip is an amount: 5.00 adds exactly 5.00 to the 10.00 order.
        cart.findViewById(R.id.txt_tip_custom).performClick();
        ((TextView) cart.findViewById(R.id.custom_tip_edt_txt)).setText("5");
        cart.findViewById(R.id.doneTxtVew).performClick();
        assertEquals("$5.00", TestSupport.text(cart, R.id.tipText));
        assertEquals(price(total) + 5.00, price(TestSupport.text(cart, R.id.total_amt)), 0.001);
        // A lone "." is no amount: the tip stays as it was.
        cart.findViewById(R.id.txt_tip_custom).performClick();
        ((TextView) cart.findViewById(R.id.custom_tip_edt_txt)).setText(".");
        // "." parses as no amount, so Done leaves the 5.00 tip as it was.
        cart.findViewById(R.id.doneTxtVew).performClick();
        assertEquals("$5.00", TestSupport.text(cart, R.id.tipText));

        // An unknown code shows the server's message and leaves no discount.
        total = TestSupport.text(cart, R.id.total_amt);
        applyCoupon(cart, "NOSUCHCODE");
        assertEquals("Invalid coupon code.", alertMessage());
        assertNull(Cart.getInstance().getCoupon());
        assertEquals(View.GONE, cart.findViewById(R.id.couponDiscountParent).getVisibility());
        assertEquals(total, TestSupport.text(cart, R.id.total_amt));

        // In edit mode a line can be removed, and the summary follows.
        cart.findViewById(R.id.edit).performClick();
        // Position 1 is the jasmine tea, added second; removing it leaves the two custard buns at
        // 7.00.
        View row = cart.itemAdapter.getView(1, null, cart.orderListView);
        row.findViewById(R.id.remove_item).performClick();
        assertEquals(1, Cart.getInstance().getItemCount());
        assertEquals("$7.00", TestSupport.text(cart, R.id.sub_total_amt));
    }

    /**
     * Opens the address popup from the given view and clicks the row, passing the row as both
     * position and id.
     */
    private static void chooseAddress(CartActivity cart, int opener, int row) {
        cart.findViewById(opener).performClick();
        ListView list = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.groupList);
        list.performItemClick(null, row, row);
    }

    /**
     * Waits until the newest dialog is an AlertDialog, because server-driven alerts appear after a
     * delay; an earlier dialog would otherwise be read.
     */
    private static String alertMessage() {
        TestSupport.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog, "an alert");
        return TestSupport.dialogMessage();
    }

    /**
     * Strips the first character, the dollar sign, so this only suits positive amounts like
     * "$15.00".
     */
    private static double price(String text) {
        return Double.parseDouble(text.substring(1));
    }

    /**
     * With no addresses an empty array is saved, so the user has no delivery addresses.
     */
    private static void signUp(DeliveryAddress... addresses) throws Exception {
        User user = TestSupport.signUp("cart");
        JSONArray saved = new JSONArray();
        for (DeliveryAddress address : addresses) saved.put(address.toJson());
        user.setDeliveryAddress(saved);
        user.save();
    }

    /** Adds a line through the item screen, choosing the options whose labels start with those given. */
    private static void addLine(String itemId, int quantity, String... options) {
        // The item screen is built with the same item_id extra the menu sends.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ItemDetailActivity.class).putExtra("item_id", itemId);
        ItemDetailActivity detail = Robolectric.buildActivity(ItemDetailActivity.class, intent).setup().get();
        // The quantity starts at 1, so the plus button is clicked quantity - 1 times; for example,
        // 2 needs one click.
        for (int i = 1; i < quantity; i++) detail.findViewById(R.id.incrItyQty).performClick();
        // Options are matched by prefix because labels carry a price suffix, such as "Fried Egg
        // +$1.25".
        for (String option : options) find(detail.findViewById(R.id.optionList), option).performClick();
        detail.findViewById(R.id.footer_btn).performClick();
    }

    /**
     * Searches the view tree depth first and returns the first CompoundButton whose text starts
     * with the label, or null when none does.
     */
    private static View find(View view, String label) {
        if (view instanceof CompoundButton && ((CompoundButton) view).getText().toString().startsWith(label)) return view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), label);
            if (found != null) return found;
        }
        return null;
    }

    private static void applyCoupon(CartActivity cart, String code) {
        ((TextView) cart.findViewById(R.id.coupon_txt)).setText(code);
        cart.findViewById(R.id.couponApplyButton).performClick();
    }

    private static JSONObject fetchOrder(String orderId) throws JSONException {
        AtomicReference<String> body = new AtomicReference<>();
        // A failure stores the exception text, so the wait still ends and the JSON parse below
        // fails with that text in view.
        ApiClient.getOrder(orderId, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                body.set(e.toString());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                body.set(response.body().string());
            }
        });
        TestSupport.waitFor(() -> body.get() != null, "the order from the cloud");
        // The order itself sits under the reply's "data" key.
        return new JSONObject(body.get()).getJSONObject("data");
    }
}

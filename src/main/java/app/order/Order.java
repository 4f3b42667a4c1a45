/*
 * Models one placed order built from server JSON and turns its fields into display text, colors
 * and icons. fromJson fills fields from whichever keys are present, and the label methods then
 * read them, so state, type and user info must be loaded first. The static fetchOrders and
 * fetchOrder request data through ApiClient, rebuild the shared DataStore.orders list and report
 * back through an OrderCallback on the main thread. updateFavorite sends the toggled flag and
 * stores it locally once the server confirms. Session-token errors clear the stored session before
 * the message is passed on.
 */
package app.order;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.text.SpannableString;
import android.text.style.StyleSpan;

import androidx.core.content.ContextCompat;

import app.api.ApiClient;
import app.api.AppUtils;
import app.callbacks.OrderCallback;
import app.menu.AppConfig;
import app.order.model.OrderItem;
import app.order.model.OrderStateChange;

import com.parse.ParseException;
import com.wl.usrapp.App;

import freshbytes.baodimsum.R;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Most fields stay at Java defaults (null, 0, false) until fromJson sees the matching key, so a
 * getter can return null or 0 for data the server did not send.
 */
public class Order {

    private ArrayList<OrderItem> items = new ArrayList<>();
    private ArrayList<OrderStateChange> orderStateChanges = new ArrayList<>();
    private Coupon couponInfo;
    private Boolean isFavorite;
    private Vehicle curbsidePickup;
    private JSONObject userInfo;
    private LocationDetail locationDetail;
    private OrderType orderType;
    private String locId, orderId, scheduledAt, orderState, orderInstructions, orderCreatedAt, paymentType;
    private double subTotal, taxes, totalAmount, tipAmount, deliveryFee, serviceFee;
    private int itemCount, itemsToPrep;
    private long orderNum;
    /**
     * Bound to the main looper, so every OrderCallback posted through it runs on the UI thread
     * even though OkHttp calls back on a background thread.
     */
    private static android.os.Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * A JSONException thrown partway through fromJson is caught and printed, leaving the fields
     * read before it set and the rest at their defaults; other exception types still reach the
     * caller.
     */
    public Order(JSONObject data) {
        try {
            fromJson(data);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Leaves every field at its default; orderState stays null, so getStateColor and getStatusText
     * need fromJson to have set it first.
     */
    public Order() {
    }

    public enum OrderType {PickUp, Delivery, DineIn}

    /**
     * Maps orderState to a color resource and resolves it against the application context. Unknown
     * states, NotCompleted included, fall to the default branch and share the delivered color with
     * Delivered, PickedUp and OrderPickedUp; a null orderState makes the string switch throw
     * NullPointerException.
     */
    public int getStateColor() {
        Context ctx = App.getAppContext();
        int color;
        switch (orderState) {
            default:
                ctx = App.getAppContext();
                color = R.color.DELIVERED_ORDER_STATE_COLOR;
                break;
            case "Created":
            case "New":
                color = R.color.NEW_ORDER_STATE_COLOR;
                break;
            case "Accepted":
                color = R.color.ACCEPTED_ORDER_STATE_COLOR;
                break;
            case "ReadyForPickUp":
                color = R.color.READYFORPICKUP_ORDER_STATE_COLOR;
                break;
            case "Rejected":
                color = R.color.REJECTED_ORDER_STATE_COLOR;
                break;
            case "OutForDelivery":
                color = R.color.OUT_FOR_DELIVERY_ORDER_STATE_COLOR;
                break;
            case "Delivered":
                color = R.color.DELIVERED_ORDER_STATE_COLOR;
                break;
            case "PickedUp":
                ctx = App.getAppContext();
                color = R.color.DELIVERED_ORDER_STATE_COLOR;
                break;
            case "OrderPickedUp":
                ctx = App.getAppContext();
                color = R.color.DELIVERED_ORDER_STATE_COLOR;
                break;
        }
        return ContextCompat.getColor(ctx, color);
    }


    /**
     * Each key is optional: an absent key leaves its field unchanged, except serviceFee, which
     * becomes 0, and curbsidePickup, which becomes null. A present key holding the wrong JSON type
     * throws JSONException.
     */
    public void fromJson(JSONObject placedOrder) throws JSONException {

        if (placedOrder.has("objectId")) {
            orderId = placedOrder.getString("objectId");
        }

        if (placedOrder.has("paymentType")) {
            setPaymentType(placedOrder.getString("paymentType"));
        }
        if (placedOrder.has("orderState")) {
            orderState = placedOrder.getString("orderState");
        }

        if (placedOrder.has("orderStateChanges")) {
            JSONArray stateChangesJson = placedOrder.optJSONArray("orderStateChanges");
            // Built in a local list and assigned at the end, so earlier state changes are replaced
            // rather than extended.
            ArrayList<OrderStateChange> orderStateChanges = new ArrayList<>();
            for (int i = 0; i < stateChangesJson.length(); i++) {
                JSONObject state = stateChangesJson.getJSONObject(i);
                orderStateChanges.add(new OrderStateChange(state));
            }
            this.orderStateChanges = orderStateChanges;
        }

        if (placedOrder.has("items")) {
            JSONArray orderItems = placedOrder.getJSONArray("items");
            // Unlike the state changes, items are added to the current list without clearing it
            // first.
            for (int i = 0; i < orderItems.length(); i++) {
                JSONObject item = orderItems.getJSONObject(i);
                OrderItem orderItem = new OrderItem(item);
                items.add(orderItem);
            }
        }

        if (placedOrder.has("subTotal")) {
            subTotal = placedOrder.getDouble("subTotal");
        }

        if (placedOrder.has("tipAmount")) {
            tipAmount = placedOrder.getDouble("tipAmount");
        }
        if (placedOrder.has("orderType")) {
            // valueOf needs the exact constant name PickUp, Delivery or DineIn; any other string
            // throws IllegalArgumentException, which the constructor's JSONException catch does
            // not handle.
            orderType = OrderType.valueOf(placedOrder.getString("orderType"));
        }
        if (placedOrder.has("userInfo")) {
            userInfo = placedOrder.getJSONObject("userInfo");
        }
        if (placedOrder.has("couponInfo")) {
            JSONObject couponObj = placedOrder.getJSONObject("couponInfo");
            // A couponInfo object without couponCode is ignored, leaving couponInfo null so
            // hasCoupon reports false.
            if (couponObj.has("couponCode")) {
                couponInfo = new Coupon(placedOrder.getJSONObject("couponInfo"));
            }
        }
        if (placedOrder.has("deliveryFee")) {
            deliveryFee = placedOrder.getDouble("deliveryFee");
        }
        if (placedOrder.has("orderInstructions")) {
            orderInstructions = placedOrder.getString("orderInstructions");
        }
        if (placedOrder.has("locationDetailPointer")) {
            JSONObject jsonObject = placedOrder.getJSONObject("locationDetailPointer");
            // Only the pointer's objectId is kept; getLocationDetail resolves it to a
            // LocationDetail on each call.
            setLocId(jsonObject.getString("objectId"));
        }
        if (placedOrder.has("orderNum")) {
            orderNum = placedOrder.getLong("orderNum");
        }

        if (placedOrder.has("taxes")) {
            taxes = placedOrder.getDouble("taxes");
        }
        // Reset to 0 when absent so hasServiceFee reports false for orders without the key.
        serviceFee = placedOrder.has("serviceFee") ? placedOrder.getDouble("serviceFee") : 0;

        if (placedOrder.has("totalAmount")) {
            totalAmount = placedOrder.getDouble("totalAmount");
        }
        if (placedOrder.has("itemsToPrep")) {
            itemsToPrep = placedOrder.getInt("itemsToPrep");
        }
        if (placedOrder.has("itemCount")) {
            itemCount = placedOrder.getInt("itemCount");
        }

        if (placedOrder.has("createdAt")) {
            orderCreatedAt = placedOrder.getString("createdAt");
        }

        if (placedOrder.has("isFavorite")) {
            isFavorite = placedOrder.getBoolean("isFavorite");
        }

        if (placedOrder.has("scheduledAt")) {
            // scheduledAt arrives as a nested JSON object and is stored as the string
            // AppUtils.getIsoDate returns for it.
            scheduledAt = AppUtils.getIsoDate(placedOrder.getJSONObject("scheduledAt"));
        }

        if (placedOrder.has("curbsidePickup")) {
            JSONObject vehicle = placedOrder.getJSONObject("curbsidePickup");
            // A missing make/model or color becomes an empty string, so the vehicle is still built
            // from partial data.
            String makeModel = vehicle.optString("vMakeModel", "");
            String color = vehicle.optString("vColor", "");
            curbsidePickup = new Vehicle(makeModel, color);
        } else {
            // Cleared when absent, so isCurbside turns false if a later load lacks the key.
            curbsidePickup = null;
        }
    }


    public ArrayList<OrderItem> getItems() {
        return items;
    }

    public String getLocId() {
        return this.locId;
    }

    public LocationDetail getLocationDetail() {
        // Looks the location up in StoreConfig by locId and returns whatever that lookup gives,
        // null included.
        LocationDetail info = StoreConfig.getMenuById(getLocId());
        if (info != null) {
            return info;
        }
        return null;
    }


    public void setLocId(String locId) {
        this.locId = locId;
    }


    public int getFavoriteIcon() {
        // Goes through isFavorite(), so a flag that was never set shows the border icon.
        return this.isFavorite().booleanValue() ? R.drawable.favorite_white : R.drawable.favorite_border_white;
    }

    public Vehicle getCurbsidePickup() {
        return curbsidePickup;
    }

    public JSONObject getUserInfo() {
        return this.userInfo;
    }

    public Coupon getCoupon() {
        return couponInfo;
    }

    public Boolean isFavorite() {
        // The raw field stays null until the server sends isFavorite or setFavorite runs; null is
        // reported as false.
        return this.isFavorite == null ? false : this.isFavorite.booleanValue();
    }

    public String getInstructions() {
        return this.orderInstructions;
    }

    public double getTotalAmount() {
        return totalAmount;
    }

    public long getOrderNum() {
        return this.orderNum;
    }

    public double getTipAmount() {
        return this.tipAmount;
    }

    public String getScheduledAt() {
        return this.scheduledAt;
    }

    public void setScheduledAt(String scheduledAt) {
        this.scheduledAt = scheduledAt;
    }

    public String getCreatedAt() {
        return this.orderCreatedAt;
    }

    public String getStatusText() {
        // Returns a localized label for the listed states and "" for any other, such as "New"; a
        // null orderState throws NullPointerException.
        switch (orderState) {
            case "Created":
                return App.getAppContext().getResources().getString(R.string.orderStatusCreated_C);
            case "Accepted":
                return App.getAppContext().getResources().getString(R.string.orderStatusAccepted_C);

            case "Rejected":
                return App.getAppContext().getResources().getString(R.string.orderStatusRejected_C);
            case "ReadyForPickUp":
                return App.getAppContext().getResources().getString(R.string.orderStatusPickup_C);
            case "OutForDelivery":
                return App.getAppContext().getResources().getString(R.string.orderStatusDeliver_C);
            case "Delivered":
                return App.getAppContext().getResources().getString(R.string.orderStatusDelivered_C);
            case "PickedUp":
                return App.getAppContext().getResources().getString(R.string.orderPickup_C);
            case "OrderPickedUp":
                return App.getAppContext().getResources().getString(R.string.orderStatusOrderPickup_C);
            case "NotCompleted":
                return App.getAppContext().getResources().getString(R.string.orderStatusNotCompleted_C);
        }
        return "";
    }

    public ArrayList<OrderStateChange> getStateChanges() {
        return this.orderStateChanges;
    }

    public OrderType getOrderType() {
        return orderType;
    }

    public SpannableString getStyledAddressLabel() {
        String addr = "";

        // Only PickUp and Delivery get a label; DineIn or an unset type leaves addr empty, giving
        // a spannable whose spans have zero length.
        if (isPickUp())
            addr = "PickUp By: " + getRecipientText();
        else if (isDelivery()) {
            addr = "Deliver To: " + getRecipientText();
        }

        SpannableString spannable = new SpannableString(addr);
        // 12 is the length of "Deliver To: ", so that prefix is drawn bold and everything after it
        // normal. Other order types have no label, so the spans are cut to its length.
        int bold = Math.min(12, addr.length());
        spannable.setSpan(new StyleSpan(Typeface.BOLD), 0, bold, 0);
        spannable.setSpan(new StyleSpan(Typeface.NORMAL), bold, addr.length(), 0);

        return spannable;
    }

    public String getPaymentType() {
        return paymentType;
    }

    public void setPaymentType(String paymentType) {
        this.paymentType = paymentType;
    }

    public double getServiceFee() {
        return serviceFee;
    }

    public double getDeliveryFee() {
        return deliveryFee;
    }

    public String getTipLabel() {
        // Every type other than PickUp, DineIn included, gets the driver label.
        return isPickUp() ? "Tip Amount:" : "Driver Tip:";
    }

    public double getSubTotal() {
        return subTotal;
    }

    public double getTaxes() {
        return taxes;
    }

    public boolean isPickUp() {
        return orderType == OrderType.PickUp;
    }

    public boolean isCurbside() {
        // Needs both a PickUp type and vehicle details; vehicle data on a Delivery order does not
        // count as curbside.
        return isPickUp() && this.curbsidePickup != null;
    }

    public boolean hasCoupon() {
        return this.couponInfo != null;
    }

    public boolean hasServiceFee() {
        // Exact comparison with 0, so any nonzero fee, negative ones included, counts.
        return this.serviceFee != 0;
    }

    public boolean isDelivery() {
        return orderType == OrderType.Delivery;
    }

    public String getTypeLabel() {
        // A null orderType makes name() throw NullPointerException; curbside orders never reach it
        // because isCurbside already requires PickUp.
        String typeName = isCurbside() ? "Curbside Pickup" : orderType.name();

        // itemsToPrep wins when nonzero. Example: itemsToPrep 0 and itemCount 3 on a Delivery
        // order gives "Delivery (3 items )"; an itemCount of 1 or 0 gives the singular "item )".
        if (this.itemsToPrep != 0) {
            return typeName + " (" + itemsToPrep + (itemsToPrep > 1 ? " items )" : " item )");
        }

        return typeName + " (" + itemCount + (itemCount > 1 ? " items )" : " item )");
    }

    private String getRecipientText() {
        // Builds "name, phone. " and, for deliveries, appends "Address: line1, line2, city state
        // zip". A missing key throws inside the try, so the text built up to that point is
        // returned.
        if (userInfo == null) return "NOT AVAILABLE.";
        StringBuffer sb = new StringBuffer();

        try {
            sb.append(userInfo.getString("name"));
            sb.append(", ");
            sb.append(AppUtils.formatPhone(userInfo.getString("phone")));
            sb.append(". ");
            if (this.isDelivery()) {
                sb.append("Address: ");
                sb.append(userInfo.getString("deliveryAddLine1"));
                sb.append(", ");

                if (this.userInfo.has("deliveryAddLine2") && !this.userInfo.getString("deliveryAddLine2").isEmpty()) {
                    sb.append(userInfo.getString("deliveryAddLine2"));
                    sb.append(", ");
                }

                sb.append(userInfo.getString("deliveryCity"));
                sb.append(" ");
                sb.append(userInfo.getString("deliveryState"));
                sb.append(" ");
                sb.append(userInfo.getString("deliveryZip"));
            }

        } catch (Exception e) {

            e.printStackTrace();
        }

        return sb.toString();
    }

    /**
     * Loads past orders into DataStore.orders and calls onComplete with (null, null) on success or
     * (null, message) on failure, always through mainHandler.
     */
    public static void fetchOrders(OrderCallback onComplete) {
        Callback responseCallback = new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        onComplete.onResult(null, AppConfig.GENERIC_ERROR);
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    // The response body can be read only once, so it is parsed into one object
                    // here and reused by both branches.
                    JSONObject dataObj = new JSONObject(response.body().string());
                    if (dataObj.has("data")) {
                        JSONArray orderArr = dataObj.getJSONArray("data");
                        // Cleared only after a data array is found, so an error response keeps the
                        // previously loaded list.
                        DataStore.orders.clear();
                        for (int i = 0; i < orderArr.length(); i++) {
                            // Each Order swallows its own JSONException, so a malformed entry is
                            // still added with whatever fields it parsed.
                            Order order = new Order(orderArr.getJSONObject(i));
                            DataStore.orders.add(order);
                        }

                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                onComplete.onResult(null, null);
                            }
                        });
                    } else {
                        String errorMessage = dataObj.getJSONObject("error").getString("message");
                        int errorCode = dataObj.getJSONObject("error").getInt("code");
                        // The session is cleared before the message is posted, so the callback
                        // runs with the session already gone.
                        if (errorCode == ParseException.INVALID_SESSION_TOKEN) {

                            DataStore.clearSession();
                        }
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                onComplete.onResult(null, errorMessage);
                            }
                        });
                    }

                } catch (JSONException e) {
                    // A body that is not JSON, or that lacks both "data" and a well-formed
                    // "error", is answered as a failed call.
                    e.printStackTrace();
                    onFailure(call, new IOException(e));
                }
            }
        };
        ApiClient.fetchPastOrders(responseCallback);
    }

    /**
     * Same flow as fetchOrders, but for one order looked up by id.
     */
    public static void fetchOrder(String orderId, OrderCallback onComplete) {
        Callback responseCallback = new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        onComplete.onResult(null, AppConfig.GENERIC_ERROR);
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    JSONObject dataObj = new JSONObject(response.body().string());
                    if (dataObj.has("data")) {
                        JSONObject orderObj = dataObj.getJSONObject("data");
                        Order order = new Order(orderObj);
                        // DataStore.orders is replaced by this single order, dropping any list
                        // fetchOrders loaded.
                        DataStore.orders.clear();
                        DataStore.orders.add(order);

                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                onComplete.onResult(null, null);
                            }
                        });
                    } else {
                        String errorMessage = dataObj.getJSONObject("error").getString("message");
                        int errorCode = dataObj.getJSONObject("error").getInt("code");
                        if (errorCode == ParseException.INVALID_SESSION_TOKEN) {

                            DataStore.clearSession();
                        }
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                onComplete.onResult(null, errorMessage);
                            }
                        });
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    // Called directly on the OkHttp thread; onFailure still posts to the main
                    // thread, and the caller receives the generic error.
                    onFailure(call, new IOException(e));
                }
            }
        };
        ApiClient.getOrder(orderId, responseCallback);
    }

    /**
     * Sends the opposite of the current flag; the local field changes only after the server
     * answers.
     */
    public void updateFavorite(OrderCallback onComplete) {

        // Captured once, before the request; a null or false flag sends true, and a true flag
        // sends false.
        boolean isFav = !this.isFavorite().booleanValue();
        Callback responseCallback = new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        onComplete.onResult(null, AppConfig.GENERIC_ERROR);
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    JSONObject dataObj = new JSONObject(response.body().string());
                    if (dataObj.has("data")) {
                        JSONObject data = dataObj.getJSONObject("data");
                        // The local flag takes the value sent only when the response carries
                        // updatedAt, but success is reported to the caller either way.
                        if (data.has("updatedAt")) {
                            setFavorite(Boolean.valueOf(isFav));
                        }

                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                onComplete.onResult(null, null);
                            }
                        });
                    } else {
                        String errorMessage = dataObj.getJSONObject("error").getString("message");
                        int errorCode = dataObj.getJSONObject("error").getInt("code");
                        // Same session handling as the fetch methods: clear first, then report the
                        // message.
                        if (errorCode == ParseException.INVALID_SESSION_TOKEN) {
                            DataStore.clearSession();
                        }
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                onComplete.onResult(null, errorMessage);
                            }
                        });
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    onFailure(call, new IOException(e));
                }
            }
        };
        ApiClient.markFavoriteOrder(this.orderId, Boolean.valueOf(isFav), responseCallback);
    }

    public void setFavorite(Boolean isFavorite) {
        this.isFavorite = isFavorite;
    }

    @Override
    public String toString() {
        // Prints the raw isFavorite field, so an unset flag shows as null here while isFavorite()
        // reports false.
        return "Order{" +
                "orderId='" + orderId + '\'' +
                ", orderType=" + orderType +
                ", items=" + items +
                ", locationDetail=" + locationDetail +
                ", paymentType='" + paymentType + '\'' +
                ", subTotal=" + subTotal +
                ", taxes=" + taxes +
                ", itemCount=" + itemCount +
                ", itemsToPrep=" + itemsToPrep +
                ", orderNum=" + orderNum +
                ", totalAmount=" + totalAmount +
                ", deliveryFee=" + deliveryFee +
                ", userInfo=" + userInfo +
                ", orderInstructions='" + orderInstructions + '\'' +
                ", orderState='" + orderState + '\'' +
                ", orderStateChanges=" + orderStateChanges +
                ", couponInfo=" + couponInfo +
                ", tipAmount=" + tipAmount +
                ", isFavorite=" + isFavorite +
                ", locId='" + locId + '\'' +
                ", orderCreatedAt='" + orderCreatedAt + '\'' +
                '}';
    }


    /**
     * Returns a new list in the input order; orders whose flag is null count as not favorite.
     */
    public static ArrayList<Order> filterFavorites(ArrayList<Order> orders) {
        ArrayList<Order> fav = new ArrayList<>();

        for (Order order : orders) {
            if (order.isFavorite()) {
                fav.add(order);
            }
        }
        return fav;
    }

}

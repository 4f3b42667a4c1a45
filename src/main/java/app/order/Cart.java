/*
 * Holds the app's one shopping cart and turns it into an order. Items, coupon, tip key, address,
 * vehicle and schedule live on the singleton, while orderType is static and shared. Every price
 * getter reads StoreConfig.getCurrentMenu() on each call, so a location must be selected first.
 * Totals build up in layers: getSubtotal sums item lines, the stored discount gives
 * getDiscountedSubtotal, and getTotal adds delivery fee, taxes, service fee and tip. loadOrder
 * rebuilds the cart from a past order, validateDeliveryDistance checks the selected address,
 * buildOrderJson flattens everything into a payment object, and placeOrder sends one and reports
 * back on the main thread.
 */
package app.order;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.google.android.gms.maps.model.LatLng;

import com.google.maps.android.PolyUtil;
import com.parse.ParseException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.api.ApiClient;
import app.api.AppUtils;
import app.callbacks.DistanceCallback;
import app.callbacks.OrderCallback;
import app.menu.AppConfig;
import app.order.model.DeliveryAddress;
import app.order.model.OrderItem;

public class Cart  {
    /**
     * Created eagerly when the class loads; the private constructor leaves getInstance as the only
     * way in.
     */
    private static final Cart INSTANCE = new Cart();
    /**
     * Public and mutated in place by addItem, replaceItem and clearCart; the indexes used by
     * getItem and replaceItem are list positions.
     */
    public ArrayList<CartItem> items;
    private Coupon coupon;
    public Calendar scheduledAt;
    private String chefInstructions;
    /**
     * Stored rather than derived: only applyCoupon, refreshDiscount and resetCoupon change it, so
     * a percentage discount keeps its old amount after items change until refreshDiscount runs.
     */
    private double discountAmount = 0;
    private Vehicle vehicle;
    private Handler handler;
    /**
     * INSTANCE is built before the static orderType below is assigned, so orderType is still null
     * here and the first cart starts on the 20% key.
     */
    private String tipKey = orderType == Order.OrderType.PickUp ? AppConfig.TIP_PICK_UP : AppConfig.TIP_20;

    public DeliveryAddress selectedAddress;
    public boolean pickupConfirmed = false;
    /**
     * Static, so it is shared across the app rather than held by the instance; reset puts it back
     * to Delivery and loadOrder copies it from the order.
     */
    public static Order.OrderType orderType = Order.OrderType.Delivery;

    public boolean curbsideMode = false;
    /**
     * Maps each tip key to a rate or, for the custom key, an amount; setTipKey does not check keys
     * against it.
     */
    public Map<String, Double> tipRates = new HashMap<String, Double>();

    private Cart() {

        // Percentages of the subtotal, except the custom key: an amount, 0 until one is entered.
        // The pick-up and none keys always yield 0.
        tipRates.put(AppConfig.TIP_10, 0.10);
        tipRates.put(AppConfig.TIP_15, 0.15);
        tipRates.put(AppConfig.TIP_20, 0.20);
        tipRates.put(AppConfig.TIP_NONE, 0.0);
        tipRates.put(AppConfig.TIP_PICK_UP, 0.0);
        tipRates.put(AppConfig.TIP_CUSTOM, 0.0);

        items = new ArrayList<>();
        chefInstructions = "";
        discountAmount = 0.0;

    }

    public static Cart getInstance() {
        return INSTANCE;
    }

    /**
     * Reloads the saved addresses, then returns the first whose name, phone, both address lines,
     * city, state and zip all match the order's user info, ignoring case. A match is also stored
     * in selectedAddress; no match returns null and leaves the field alone.
     */
    private DeliveryAddress findMatchingAddress(Order order) {
        DataStore.refreshAddresses();
        for(int i = 0; i< DataStore.addresses.size(); i++) {
            if(order.getUserInfo().optString("name").equalsIgnoreCase(DataStore.addresses.get(i).getName()) &&
                    order.getUserInfo().optString("phone").equalsIgnoreCase(DataStore.addresses.get(i).getPhone()) &&
                    order.getUserInfo().optString("deliveryAddLine1").equalsIgnoreCase(DataStore.addresses.get(i).getAddressLine1()) &&
                    order.getUserInfo().optString("deliveryAddLine2").equalsIgnoreCase(DataStore.addresses.get(i).getAddressLine2()) &&
                    order.getUserInfo().optString("deliveryCity").equalsIgnoreCase(DataStore.addresses.get(i).getCity()) &&
                    order.getUserInfo().optString("deliveryState").equalsIgnoreCase(DataStore.addresses.get(i).getState()) &&
                    order.getUserInfo().optString("deliveryZip").equalsIgnoreCase(DataStore.addresses.get(i).getZipcode())) {
                selectedAddress = DataStore.addresses.get(i);
                return selectedAddress;
            }
        }
        return null;
    }

    /**
     * Needs a vehicle set, since getVehicle() is dereferenced without a check; buildOrderJson
     * calls it only in curbside mode.
     */
    private JSONObject buildCurbsideJson() {
        JSONObject curbsidePickup = new JSONObject();
        try {
            curbsidePickup.put("vMakeModel", getVehicle().getMakeModel());
            curbsidePickup.put("vColor", getVehicle().getColor());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return  curbsidePickup;
    }

    /**
     * Returns zero when the location has no delivery info or no address is selected, whatever the
     * order type; getTotal and getTaxes add it only for delivery orders.
     */
    public double getDeliveryFee() {
        return StoreConfig.getCurrentMenu().deliveryInfo == null || selectedAddress == null ? 0.0 :
                StoreConfig.getCurrentMenu().deliveryInfo.calculateFee(selectedAddress.getDistance(),
                        getDiscountedSubtotal());
    }

    /**
     * tipKey must be a tipRates key; an unknown key throws NullPointerException on unboxing. The
     * tip uses the undiscounted subtotal: 20% of 42.50 is 8.50.
     */
    public double getTipFor(String tipKey) {
        if (tipKey.equals(AppConfig.TIP_PICK_UP)) {
            return 0.0;
        }else if(tipKey.equals(AppConfig.TIP_NONE) || tipKey.equals(AppConfig.TIP_CUSTOM)){
            return tipRates.get(tipKey);
        } else {
            return getSubtotal() * tipRates.get(tipKey);
        }
    }

    public CartItem getItem(int index) {
        return items.get(index);
    }

    public String loadOrder(Order order) {
        // Everything is cleared first, including coupon, vehicle and order type, so nothing from
        // the current cart survives.
        reset();

        ArrayList<String> discontinuedItems = new ArrayList<>();

        for (OrderItem oi : order.getItems()) {
            String itemName = oi.getName();
            // Each ordered item is looked up in the current location's menu by id, so prices and
            // live state come from the menu now, not from the order.
            ItemDetail mi = StoreConfig.getCurrentMenu().getMenu().getItemById(oi.getItemId());

            // Items missing from the menu, or no longer live, are skipped and reported by the
            // name they were ordered under.
            if (mi == null || !mi.isLive()) {
                discontinuedItems.add(itemName);
            } else {
                CartItem ci = new CartItem(mi, mi.getOptionCategories(), oi.getQuantity(), oi.getChefInstructions());
                try {
                    JSONArray jsonOptions = oi.options;
                    if (jsonOptions != null) {
                        // If any saved option category or selection no longer matches, the item is
                        // left out and reported under its current menu name.
                        Boolean canApplyOptionsOnCartItem = ci.applyOptions(jsonOptions);
                        if (!canApplyOptionsOnCartItem) {
                            discontinuedItems.add(mi.getName());
                            continue;
                        }

                    }

                    addItem(ci);
                } catch (Exception e) {
                    e.printStackTrace();
                    // Any failure while applying options also drops the item, instead of aborting
                    // the whole reload.
                    discontinuedItems.add(mi.name);
                }
            }
        }


        String errMsg = "";
        // Names are joined with a bare comma, e.g. Soup,Tea; an empty errMsg means every item was
        // restored.
        if (discontinuedItems.size() > 0) {
            String itemsStr = TextUtils.join(",", discontinuedItems);
            errMsg = itemsStr + " was not added as either it's not available or it's options have changed. Please review your order.";
        }
        setChefInstructions(order.getInstructions());
        orderType = order.getOrderType();

        // Pick-up orders start on the pick-up tip, which is always 0; every other type starts on
        // 20%.
        tipKey = orderType == Order.OrderType.PickUp ? AppConfig.TIP_PICK_UP : AppConfig.TIP_20;
        pickupConfirmed = true;
        // Curbside is restored only if the location still allows it. Delivery orders leave
        // pickupConfirmed false and try to reselect the saved address.
        if (order.isCurbside() && order.getLocationDetail().curbsidePickupEnabled) {
            vehicle = order.getCurbsidePickup();
            curbsideMode = true;
        }else if(order.isDelivery()){
            pickupConfirmed = false;
            // With no matching saved address, selectedAddress becomes null, so the delivery fee
            // reads as 0 until an address is chosen.
            selectedAddress = findMatchingAddress(order);
        }
        return errMsg;
    }

    /**
     * Reports through callback.onResult whether the point is out of range, as the string true or
     * false. When the location's delivery fee type is empty nothing runs, and the callback gets no
     * call.
     */
    public void validateDeliveryDistance(LatLng latLng, DistanceCallback callback) {
            if (!StoreConfig.getCurrentMenu().deliveryInfo.getFeeType().isEmpty()) {
            ArrayList<LatLng> polygonLatLng = StoreConfig.getCurrentMenu().deliveryInfo.getCoordinates();
            // A location outside the delivery polygon is reported as out of range right away
            if (polygonLatLng != null && polygonLatLng.size() > 0 && !PolyUtil.containsLocation(latLng.latitude, latLng.longitude, polygonLatLng, true) &&
                    !PolyUtil.isLocationOnEdge(latLng, polygonLatLng,true)) {
                callback.onResult("true");
            } else {
                // Inside the polygon, on its edge, or with no polygon configured, the distance
                // computed by the location decides instead.
                StoreConfig.getCurrentMenu().computeDistance(latLng, new DistanceCallback() {
                    @Override
                    public void onFailure(String errorMessage) {
                        callback.onFailure(errorMessage);
                    }

                    @Override
                    public void onResult(String result) {
                        // The result is parsed as whole meters and stored on selectedAddress,
                        // which must be set; with an 8000 limit, 5200 gives false and 9000 gives
                        // true.
                        int distanceMeters = Integer.parseInt(result);
                        selectedAddress.setDistance(distanceMeters);
                        String isOutRange = "false";
                        int maxDistance = StoreConfig.getCurrentMenu().getMaxDeliveryDistance();
                        // A maximum of -1 is reported as a failure, though the distance has
                        // already been stored.
                        if (maxDistance == -1) {
                            callback.onFailure("Error with computing distance");
                        } else {
                            if (distanceMeters > maxDistance) {
                                isOutRange = "true";
                            }
                            callback.onResult(isOutRange);
                        }
                    }
                });
            }
        }

    }

    public void addItem(CartItem ci) {
        items.add(ci);
    }

    public void replaceItem(CartItem updatedItem, int index) {
        items.set(index, updatedItem);
    }

    /**
     * A percent off takes precedence whenever it is not NaN: 10 on a 42.50 subtotal gives 4.25.
     * Otherwise amountOff is used as the discount.
     */
    public void applyCoupon(Coupon coupon) {
        this.coupon = coupon;

        double percent = coupon.getPercentOff();
        double amount = coupon.getAmountOff();
        discountAmount = !Double.isNaN(percent) ? getSubtotal() * percent / 100 : amount;
    }

    public void setVehicle(Vehicle vehicle) {
        this.vehicle = vehicle;
    }

    public void placeOrder(JSONObject paymentObject, final OrderCallback callback) {

        // A new main-thread handler is made per call, so both success and failure reach the
        // callback on the UI thread.
        handler = new Handler(Looper.getMainLooper());
        System.out.println("CartCollection: =" + paymentObject);
        ApiClient.acceptPayment(paymentObject, new Callback() {
            @Override
            public void onResponse(Call call, Response response) {
                try {
                    // The body is read here, on OkHttp's thread: strict mode forbids network reads
                    // on the main thread.
                    String body = response.body().string();
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                JSONObject responseJson = new JSONObject(body);
                                // Success carries data.orderId, returned as a one-element list
                                // with a null error; otherwise error.message is returned with a
                                // null list.
                                if (responseJson.has("data")) {
                                    JSONObject data = responseJson.getJSONObject("data");
                                    ArrayList<String> orderList = new ArrayList<>();
                                    orderList.add(data.getString("orderId"));
                                    callback.onResult(orderList, null);
                                } else {
                                    JSONObject jsonErr = responseJson.getJSONObject("error");
                                    String errMsg = jsonErr.getString("message");
                                    int code = jsonErr.getInt("code");
                                    // An invalid session token clears the session before the caller
                                    // sees the error message.
                                    if (code == ParseException.INVALID_SESSION_TOKEN) {
                                        DataStore.clearSession();
                                    }
                                    callback.onResult(null, errMsg);
                                }

                            } catch (Exception e) {
                                // Malformed JSON or a missing field still ends in a callback, with
                                // the exception message appended.
                                callback.onResult(null, "An unexpected error occurred while placing order! errMsg: " + e.getMessage());
                            }
                        }
                    });

                } catch (IOException e) {
                    // A failed body read takes the same path as a network failure, so the caller
                    // still gets a message.
                    onFailure(call, e);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call call, IOException e) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onResult(null, e.getMessage());
                    }
                });

            }
        });

    }

    public void setItemsEditMode(boolean editMode) {
        for (CartItem item : items) {
            item.setEditMode(editMode);
        }
    }

    /**
     * Tax applies to the discounted subtotal, plus the delivery fee for delivery orders when the
     * location taxes it. The rate is a percentage, so 40.00 at 8.5 gives 3.40.
     */
    public double getTaxes() {
        double taxableAmount = getDiscountedSubtotal();

        DeliveryFeeSource deliveryInfo = StoreConfig.getCurrentMenu().deliveryInfo;
        if (orderType == Order.OrderType.Delivery && deliveryInfo != null && deliveryInfo.isTaxDeliveryFee()) {
            taxableAmount += getDeliveryFee();
        }

        return AppUtils.roundToCents(taxableAmount * StoreConfig.getCurrentMenu().getTaxes() / 100.0);
    }

    public void setChefInstructions(String value) {
        // The input's placeholder text is ignored, keeping the previous instructions; any other
        // value, null included, replaces them.
        if (!"Special instructions (ex. gate code is..)".equals(value)) {
            this.chefInstructions = value;
        }
    }

    /**
     * Clears only items, coupon and address; order type, tip key, vehicle, schedule and
     * instructions stay, unlike reset.
     */
    public void clearCart() {
        items.clear();
        resetCoupon();
        selectedAddress = null;
    }

    public void setTipKey(String key) {
        tipKey = key;
    }

    public int getItemCount() {
        return items.size();
    }

    public double getAmountRemaining() {
        // Positive while the discounted subtotal is under the location's minimum, e.g. a minimum
        // of 20.00 and a subtotal of 14.50 leave 5.50; requires delivery info to be set.
        return StoreConfig.getCurrentMenu().deliveryInfo.getMinAmount() - getDiscountedSubtotal();
    }

    public double getDiscountedSubtotal() {
        // Subtotal less the stored discount, rounded to cents: 42.50 less 4.25 is 38.25.
        return AppUtils.roundToCents(getSubtotal() - discountAmount);
    }

    public ArrayList<CartItem> getItems() {
        return items;
    }

    public Coupon getCoupon() {
        return coupon;
    }

    /**
     * Same rule as applyCoupon, recomputed from the current subtotal; no coupon means 0. The new
     * amount is stored and returned.
     */
    public double refreshDiscount() {
        if (coupon == null) {
            discountAmount = 0;
        } else {
            double percentageDiscount = coupon.getPercentOff();
            double amountDiscount = coupon.getAmountOff();
            discountAmount = !Double.isNaN(percentageDiscount) ? getSubtotal() * percentageDiscount / 100 : amountDiscount;
        }
        return discountAmount;
    }

    public String getChefInstructions() {
        return this.chefInstructions;
    }

    /**
     * Flattens the cart into the payment request. Items become numbered keys, itemObjectId0,
     * itemQty0 and so on up to itemCount minus one, while itemsToPrep is the summed quantity.
     * Returns null if any put fails.
     */
    public JSONObject buildOrderJson() {
        try {
            JSONObject paymentObject = new JSONObject();
            paymentObject.put("userObjectId", User.getCurrentUser().getObjectId());
            paymentObject.put("appId", AppConfig.getAppId());
            paymentObject.put("deviceToken", DataStore.getDeviceToken());
            paymentObject.put("locationObjectId", StoreConfig.getCurrentMenu().getObjectId());
            paymentObject.put("paymentType", DataStore.getPaymentMethod().getType().name());
            paymentObject.put("itemsToPrep", getTotalQuantity());
            paymentObject.put("itemCount", items.size());
            int i = 0;
            for (CartItem ci : items) {
                paymentObject.put("itemObjectId" + i, ci.getMenuItem().getId());
                paymentObject.put("itemQty" + i, ci.getQuantity());
                paymentObject.put("itemOrderInst" + i, ci.getChefInstructions());
                paymentObject.put("itemOptionCategories" + i, ci.getItemOptions().toJson());
                i++;
            }

            paymentObject.put("taxes", getTaxes());
            paymentObject.put("serviceFee", getServiceFee());
            paymentObject.put("totalAmount", AppUtils.roundToCents(getTotal()));
            paymentObject.put("orderOriginatedFrom", "phone");
            paymentObject.put("deviceType", "android");
            paymentObject.put("orderType", orderType.name());

            // Delivery orders need selectedAddress set and carry its fields, distance and fee;
            // other types send only the user's phone reduced to digits.
            if (orderType == Order.OrderType.Delivery) {
                selectedAddress.addToJson(paymentObject);
                paymentObject.put("orderDistance", selectedAddress.getDistance());
                paymentObject.put("deliveryFee", getDeliveryFee());
            } else {
                String phoneNumber = User.getCurrentUser().getPhoneNumber();
                phoneNumber = AppUtils.digitsOnly(phoneNumber);
                paymentObject.put("userPhone", phoneNumber);
            }

            // The tip for the current key, rounded; pick-up and none give 0.
            paymentObject.put("tipAmount", AppUtils.roundToCents(getTipFor(getTipKey())));
            paymentObject.put("orderInstructions", chefInstructions);
            paymentObject.put("subTotal", getSubtotal());
            // Left out entirely when no time was scheduled.
            if (scheduledAt != null) {
                paymentObject.put("scheduledAt", AppUtils.toParseDate(scheduledAt));
            }
            if (getCoupon() != null) {
                paymentObject.put("couponCode", getCoupon().getCode());
                // The discount is recomputed here from the current subtotal and written back to
                // the cart as well.
                paymentObject.put("discountAmount", refreshDiscount());

            }

            if (this.curbsideMode) {
                paymentObject.put("curbsidePickup", buildCurbsideJson());
            }
            System.out.println("paymentObject ===========> " + paymentObject);
            return paymentObject;
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return null;
    }

    public String getTipKey() {
        return tipKey;
    }

    public double getServiceFee() {
        // Calculated on the discounted subtotal; 0 when the location has no service fee.
        return StoreConfig.getCurrentMenu().hasServiceFee() ? StoreConfig.getCurrentMenu().serviceFee.calculate(getDiscountedSubtotal()) : 0.0;
    }

    public String getServiceFeeLabel() {
        return StoreConfig.getCurrentMenu().hasServiceFee() ? StoreConfig.getCurrentMenu().serviceFee.getDescription() : "";
    }

    public double getSubtotal() {
        // Lines are summed unrounded and rounded once: 2 x 12.50 plus 1 x 17.50 gives 42.50.
        double result = 0;
        for (CartItem item : items) {
            result += item.getLineTotal();
        }
        return AppUtils.roundToCents(result);
    }

    public String getTipLabel() {
        return orderType == Order.OrderType.PickUp ? "Tip Amount:" : "Driver Tip:";
    }

    public double getTotal() {
        // Not rounded here; buildOrderJson rounds it. A pick-up with 40.00 discounted, 3.40 tax,
        // no service fee and the pick-up tip totals 43.40.
        double deliveryFee = (orderType == Order.OrderType.Delivery ? getDeliveryFee() : 0);
        return getDiscountedSubtotal() + deliveryFee + getTaxes() + getServiceFee() + getTipFor(tipKey);
    }

    public Vehicle getVehicle() {
        return vehicle;
    }

    public boolean hasDiscount() {
        if (coupon == null) {
            return false;
        } else {
            // True only if the percent or the amount is a number above zero; NaN means the coupon
            // did not set it.
            return !Double.isNaN(coupon.getPercentOff()) && coupon.getPercentOff() > 0
                    || !Double.isNaN(coupon.getAmountOff()) && coupon.getAmountOff() > 0;
        }
    }

    public int getTotalQuantity() {
        int total = 0;
        for (CartItem item : items) {
            total += item.getQuantity();
        }
        return total;
    }

    public void resetCoupon() {
        this.coupon = null;
        this.discountAmount = 0;
    }

    /**
     * Returns the cart to a fresh delivery order; chefInstructions becomes null here, where the
     * constructor sets an empty string.
     */
    public void reset() {
        clearCart();
        clearVehicle();
        pickupConfirmed = false;
        curbsideMode = false;
        chefInstructions = null;
        scheduledAt = null;

        orderType = Order.OrderType.Delivery;
        // orderType was just set to Delivery, so this always selects the 20% key.
        tipKey = orderType == Order.OrderType.PickUp ? AppConfig.TIP_PICK_UP : AppConfig.TIP_20;
    }

    public void clearVehicle() {
        vehicle = null;
    }

    public void disableCurbside() {
        this.curbsideMode = false;
    }

    /**
     * Flips the flag without setting a vehicle; buildOrderJson needs one whenever the flag is on.
     */
    public void toggleCurbside() {
        curbsideMode = !curbsideMode;
    }
}

/*
 * Converts an address between its fields and JSON under the same seven keys. An entry read by the
 * JSON constructor and written by toJson therefore keeps its keys, and missing keys read as empty
 * strings. The seven text fields are fixed at construction; distance, verified and position are
 * the only parts that change.
 */
package app.order.model;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A delivery address of the user, kept as JSON in the Parse user's "deliveryAddress" array under the
 * keys an order's userInfo carries. The cart sets its popup position and, once the distance to the
 * store is computed, its distance in meters, which also marks it verified.
 */
public class DeliveryAddress {
    private final String name, phone, addressLine1, addressLine2, city, state, zipcode;
    /**
     * Meters to the store. It is 0 until setDistance is called, and verified tells a real 0 apart
     * from an unset value.
     */
    private int distance;
    private boolean verified;
    /**
     * Public and mutable; nothing in this class reads it.
     */
    public int position;

    public DeliveryAddress(String name, String phone, String addressLine1, String addressLine2, String city, String state, String zipcode) {
        this.name = name;
        this.phone = phone;
        this.addressLine1 = addressLine1;
        this.addressLine2 = addressLine2;
        this.city = city;
        this.state = state;
        this.zipcode = zipcode;
    }

    public DeliveryAddress(JSONObject json) {
        this(json.optString("name"), json.optString("phone"), json.optString("deliveryAddLine1"), json.optString("deliveryAddLine2"),
                json.optString("deliveryCity"), json.optString("deliveryState"), json.optString("deliveryZip"));
    }

    /**
     * Returns null when the JSON cannot be built.
     */
    public JSONObject toJson() {
        try {
            // Android's JSONObject.put removes the key when the value is null, so null fields from
            // the other constructor are simply left out.
            return new JSONObject().put("name", name).put("phone", phone).put("deliveryAddLine1", addressLine1)
                    .put("deliveryAddLine2", addressLine2).put("deliveryCity", city).put("deliveryState", state)
                    .put("deliveryZip", zipcode);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Puts the address fields into an order request, under the same keys as toJson.
     */
    public void addToJson(JSONObject order) throws JSONException {
        // Each key is copied one at a time, so other keys already in the order stay, and any of
        // these seven names already there are overwritten.
        JSONObject json = toJson();
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String key = keys.next();
            order.put(key, json.get(key));
        }
    }

    /**
     * "line 1, line 2, city, state zip", with an empty line 2 left out; withName puts the name in
     * front.
     */
    public String getFormatted(boolean withName) {
        return (withName ? name + ", " : "") + addressLine1 + ", " + (addressLine2.isEmpty() ? "" : addressLine2 + ", ")
                + city + ", " + state + " " + zipcode;
    }

    public void setDistance(int meters) {
        // Also sets verified, which nothing resets, so the address stays verified for the rest of
        // its life.
        distance = meters;
        verified = true;
    }

    public int getDistance() {
        return distance;
    }

    public boolean isVerified() {
        return verified;
    }

    public String getName() {
        return name;
    }

    public String getPhone() {
        return phone;
    }

    public String getAddressLine1() {
        return addressLine1;
    }

    public String getAddressLine2() {
        return addressLine2;
    }

    public String getCity() {
        return city;
    }

    public String getState() {
        return state;
    }

    public String getZipcode() {
        return zipcode;
    }
}

/*
 * Reads delivery settings from JSON: a distance-keyed fee table in a sorted map, a minimum order
 * amount, a fee type, a tax flag and an optional list of area coordinates. calculateFee turns
 * meters into table units by dividing by AppConfig.distanceUnit. It then takes the fee of the
 * smallest key at or above that distance from feeForDistance. The result is used as a flat amount,
 * or as a percent of the order total when the type is "percentage". getMaxDistance turns the
 * largest key back into meters.
 */
package app.order;

import app.api.AppUtils;
import app.menu.AppConfig;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DeliveryConfig implements DeliveryFeeSource {
    private final boolean taxDeliveryFee;
    private final double minAmount;
    //fixed or percentage
    private final String feeType;
    private final String notifyEmail;

    //fee matrix key = distance,
    //value = fee, if type is fixed
    //      = percentage if feeType is percentage
    private Map<Double, Double> deliveryFees = new TreeMap<>(); //natural sorting by key
    //list of coordinates
    private ArrayList<LatLng> coordinates = new ArrayList<>();

    public DeliveryConfig(JSONObject configJson) throws JSONException {
        // Tax on the fee defaults to true when the key is absent; minAmount is required, and
        // getDouble throws JSONException without it.
        taxDeliveryFee = configJson.optBoolean("taxDeliveryFee", true);
        minAmount = configJson.getDouble("minAmount");
        feeType = configJson.optString("feeType", "");
        notifyEmail = configJson.optString("notifyEmail", null);

/*
        {
            "minAmount": 0,
                "feeType": "fixed",
                "fee": {
            "2": 3,
                    "6": 4,
                    "8": 5
        },
            "coordinates": [
            {"lat": "11.111", "lng": "145"}
            ]
        }
 */
        //parse the fee matrix
        JSONObject feeJsonObject = configJson.optJSONObject("fee");
        // Requires a "fee" object, since its keys are iterated directly.
        Iterator<String> it = feeJsonObject.keys();
        while (it.hasNext()) {
            String key = it.next();
            double feeKey;
            // A range key such as "2-6" keeps only its upper bound, 6, so it acts like the plain
            // key "6"; two keys with the same bound leave one entry.
            if (key.contains("-")) {
                String[] tokens = key.split("-");
                feeKey = Double.parseDouble(tokens[1]);
            } else {
                feeKey = Double.parseDouble(key);
            }
            double feeValue = feeJsonObject.getDouble(key);
            // Fees are rounded to two places on parse, so lookups return stored rounded values.
            deliveryFees.put(feeKey, AppUtils.roundTo(feeValue, 2));
        }

        //parse the coordinates
        if (configJson.has("coordinates")) {
            JSONArray jsonArray = configJson.getJSONArray("coordinates");
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                // Coordinates arrive as strings and are parsed; a non-numeric value throws
                // NumberFormatException and aborts construction.
                Double lat = Double.parseDouble(jsonObject.getString("lat"));
                Double lng = Double.parseDouble(jsonObject.getString("lng"));
                coordinates.add(new LatLng(lat, lng));
            }
        }
    }

    @Override
    public double getMinAmount() {
        return minAmount;
    }

    /**
     * find the first item in the map where distance is between the key
     * @param distance
     * @return
     */
    public double feeForDistance(double distance) {
        // With keys 2, 6 and 8 and fees 3, 4 and 5, a distance of 5 skips key 2 and stops at 6,
        // giving 4; a distance above 8 matches nothing and yields 0.0.
        double amount = 0.0;
        // The TreeMap iterates keys in ascending order, so the first key at or above the distance
        // is the tightest bound.
        for (Map.Entry<Double, Double> entry : deliveryFees.entrySet()) {
            if (distance <= entry.getKey()) {
                amount = entry.getValue();
                break;
            }
        }
        return AppUtils.roundTo(amount, 2);
    }

    @Override
    public double calculateFee(int distanceMeters, double totalAmount) {
        // Converts meters to the units the fee keys are written in.
        double rawDistance = distanceMeters/(double)AppConfig.distanceUnit;
        double rawFee = feeForDistance(rawDistance);
        // Example: total 50 with a table value of 4 and type "percentage" gives 2.0; any other
        // type, including empty, uses the table value as is. No minimum amount check is made here.
        double totalFee = feeType.equals("percentage") ? totalAmount*rawFee/100.0 : rawFee;
        return AppUtils.roundTo(totalFee, 2);
    }

    @Override
    public String getFeeType() {
        return feeType;
    }

    @Override
    public boolean isTaxDeliveryFee() {
        return taxDeliveryFee;
    }

    @Override
    public ArrayList<LatLng> getCoordinates() {
        return coordinates;
    }

    /**
     * get the key with the max value
     * @return
     */
    @Override
    public int getMaxDistance() {
        // An empty table leaves maxKey at 0, so the result is 0.
        double maxKey = 0.;
        for (Map.Entry<Double, Double> entry : deliveryFees.entrySet()) {
            if (entry.getKey() > maxKey) {
                maxKey = entry.getKey();
            }
        }
        // The key is rounded, scaled back to meters and truncated to an int.
        return (int)(AppUtils.roundTo(maxKey, 2)*AppConfig.distanceUnit);
    }

    @Override
    public String toString() {
        return "DeliveryConfig{" +
                "minAmount=" + minAmount +
                ", notifyEmail='" + notifyEmail + '\'' +
                ", feeType=" + feeType +
                ", deliveryFees=" + deliveryFees +
                '}';
    }

}

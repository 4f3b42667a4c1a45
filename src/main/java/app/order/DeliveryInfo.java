/*
 * Reads delivery settings from JSON as an ordered list of distance ranges, each holding its own
 * price bands with a fee. calculateFee returns 0.0 for orders under the minimum. Otherwise it
 * finds the first range containing the distance in meters, and within it the first band containing
 * the order total. Its fee is used as a flat amount or as a percent of the total. -1 signals that
 * no range or band matched. Ranges and bands are half-open, so a boundary value belongs to the
 * next one.
 */
package app.order;

import app.api.AppUtils;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DeliveryInfo implements DeliveryFeeSource {
    private final boolean taxDeliveryFee;

    //represents the minimum amount of an order  for delivery
    private final double minAmount;

    //fixed or percentage
    private final String feeType;
    private final String notifyEmail;
    //fee matrix
    private final ArrayList<DeliveryRange> feeMatrix = new ArrayList<>();
    private ArrayList<LatLng> coordinates = new ArrayList<>();

    public DeliveryInfo(JSONObject deliveryInfoJson) throws JSONException {
        taxDeliveryFee = deliveryInfoJson.optBoolean("taxDeliveryFee", true);
        minAmount = deliveryInfoJson.getDouble("minAmount");
        feeType = deliveryInfoJson.optString("feeType", "");
        notifyEmail = deliveryInfoJson.optString("notifyEmail", null);
        // "feeMatrix" is required; "coordinates" is optional and parsed the same way as in
        // DeliveryConfig.
        JSONArray jsonArray = deliveryInfoJson.getJSONArray("feeMatrix");
        for (int i = 0; i < jsonArray.length(); i++) {
            feeMatrix.add(new DeliveryRange(jsonArray.getJSONObject(i)));
        }
        if (deliveryInfoJson.has("coordinates")) {
            jsonArray = deliveryInfoJson.getJSONArray("coordinates");
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                Double lat = Double.parseDouble(jsonObject.getString("lat"));
                Double lng = Double.parseDouble(jsonObject.getString("lng"));
                coordinates.add(new LatLng(lat, lng));
            }
        }
    }

    /**
     * Scans ranges in list order and delegates to the first one whose interval holds the distance;
     * -1 when none does.
     */
    private double findRangeFee(int distanceMeters, double totalOrderAmount) {
        for (int i = 0; i < feeMatrix.size(); i++) {
            DeliveryRange deliveryRange = feeMatrix.get(i);
            if (deliveryRange.containsDistance(distanceMeters)) {
                return deliveryRange.calculateFee(distanceMeters, totalOrderAmount);
            }
        }
        return -1;
    }

    @Override
    public double getMinAmount() {
        return minAmount;
    }

    @Override
    public double calculateFee(int distanceMeters, double totalAmount) {
        // Orders below the minimum get 0.0 before any range lookup.
        if (totalAmount < getMinAmount())
            return 0.0;
        // When nothing matched, rawFee is -1, and the fixed and percentage branches return it
        // unchanged.
        double rawFee = findRangeFee(distanceMeters, totalAmount);
        if (feeType.equals("fixed")) {
            return rawFee;
        } else if (feeType.equals("percentage")) {
            // Example: total 40 with a band value of 10 gives 4.0; a fixed type returns the band
            // fee unrounded here, though it was rounded on parse.
            return rawFee == -1 ? rawFee : AppUtils.roundTo(totalAmount*rawFee/100.0, 2);
        }
        else
            return 0.0;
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

    @Override
    public int getMaxDistance() {
        // Uses the last range's rangeEnd in JSON order, so the matrix is expected to list ranges
        // in ascending distance; an empty matrix gives -1.
        return feeMatrix.isEmpty() ? -1 : feeMatrix.get(feeMatrix.size()-1).rangeEnd;
    }

    @Override
    public String toString() {
        return "DeliveryInfo{" +
                "minAmount=" + minAmount +
                ", feeType=" + feeType +
                ", notifyEmail='" + notifyEmail + '\'' +
                ", feeMatrix=" + feeMatrix +
                '}';
    }

    //these classes are immutable
    public static class DeliveryRange {

        // delivery range set
        private final int rangeStart;
        private final int rangeEnd;
        //fee matrix
        private final ArrayList<PriceRangeFee> priceRangeFees = new ArrayList<>();

        /**
         * rangeStart and rangeEnd are ints compared directly against meters; "feeArray" is
         * required.
         */
        public DeliveryRange(JSONObject deliveryRangeJson) throws JSONException {
            rangeStart = deliveryRangeJson.getInt("rangeStart");
            rangeEnd = deliveryRangeJson.getInt("rangeEnd");
            JSONArray feeArray = deliveryRangeJson.getJSONArray("feeArray");
            for (int i = 0; i < feeArray.length(); i++) {
                priceRangeFees.add(new PriceRangeFee(feeArray.getJSONObject(i)));
            }
        }

        /**
         * Returns -1 when the distance lies outside this range or no price band holds the total;
         * the first matching band in list order wins.
         */
        public double calculateFee(int distanceMeters, double totalOrderAmount) {
            if (!containsDistance(distanceMeters))
                return -1.;
            for (int i = 0; i < priceRangeFees.size(); i++) {
                PriceRangeFee priceRangeFee = priceRangeFees.get(i);
                if (priceRangeFee.containsPrice(totalOrderAmount)) {
                    return priceRangeFee.getFee();
                }
            }
            return -1.;
        }


        public boolean containsDistance(int distanceMeters) {
            // Half-open interval: with ranges 0–2000 and 2000–5000, exactly 2000 meters falls into
            // the second.
            return distanceMeters >= rangeStart && distanceMeters < rangeEnd;
        }

        @Override
        public String toString() {
            return "DeliveryRange{" +
                    "rangeStart=" + rangeStart +
                    ", rangeEnd=" + rangeEnd +
                    ", priceRangeFeeArray=" + priceRangeFees +
                    '}';
        }
    }

    /**
     * One price band of a distance range; bounds and fee are rounded to two places when parsed.
     */
    public static class PriceRangeFee {
        private final double priceStart;
        private final double priceEnd;
        private final double fee;

        public PriceRangeFee(JSONObject priceRangeFeeJson) throws JSONException {
            priceStart = AppUtils.roundTo(priceRangeFeeJson.getDouble("priceStart"), 2);
            priceEnd = AppUtils.roundTo(priceRangeFeeJson.getDouble("priceEnd"), 2);
            fee = AppUtils.roundTo(priceRangeFeeJson.getDouble("fee"), 2);
        }

        public double getFee() {
            return fee;
        }

        /**
         * Half-open: with bands 0–50 and 50–100, a total of exactly 50 takes the second band's
         * fee.
         */
        public boolean containsPrice(double totalAmount) { return totalAmount >= priceStart && totalAmount < priceEnd; }

        @Override
        public String toString() {
            return "PriceRangeFee{" +
                    "priceStart=" + priceStart +
                    ", priceEnd=" + priceEnd +
                    ", fee=" + fee +
                    '}';
        }
    }
}

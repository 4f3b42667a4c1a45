/*
 * Holds a store position as two doubles read once from a JSON object; optDouble gives NaN for a
 * missing or non-numeric coordinate.
 */
package app.order.model;

import org.json.JSONObject;

/**
 * A store's coordinates, read from a Parse GeoPoint {latitude, longitude}.
 */
public class Location {
    private final double latitude, longitude;

    public Location(JSONObject json) {
        latitude = json.optDouble("latitude");
        longitude = json.optDouble("longitude");
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }
}

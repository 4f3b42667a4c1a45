/*
 * Contract for delivery fee rules: minimum order, fee calculation, fee type, tax flag, area
 * coordinates and maximum distance.
 */
package app.order;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;

public interface DeliveryFeeSource {
    double getMinAmount();

    double calculateFee(int distanceMeters, double totalAmount);

    String getFeeType();

    boolean isTaxDeliveryFee();

    ArrayList<LatLng> getCoordinates();

    int getMaxDistance();
}

/*
 * Callback that LocationAdapter rows call with the tapped location.
 */
package lib.app.ui;

import app.order.LocationDetail;

/**
 * Receives the location tapped in a LocationAdapter list.
 */
public interface LocationSelectListener {
    void onLocationSelected(LocationDetail location);
}

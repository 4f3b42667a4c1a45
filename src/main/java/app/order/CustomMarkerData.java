/*
 * Holds a map marker's position, title and snippet, set once in the constructor.
 */
package app.order;

import com.google.android.gms.maps.model.LatLng;

public class CustomMarkerData {
    private LatLng latLng;
    private String snippet;
    private String title;

    /**
     * Parameter order is snippet, then title, then position; swapping the two strings still
     * compiles.
     */
    public CustomMarkerData(String snippet, String title, LatLng latLng) {
        this.snippet = snippet;
        this.title = title;
        this.latLng = latLng;

    }

    public LatLng getLatLng() {
        return latLng;
    }

    public String getSnippet() {
        return this.snippet;
    }

    public String getTitle() {
        return this.title;
    }

    @Override
    public String toString() {
        return "CustomMarkerData{" +
                "title='" + title + '\'' +
                ", latLng=" + latLng +
                '}';
    }
}

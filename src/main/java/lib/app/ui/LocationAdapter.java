/*
 * Binds a list of LocationDetail into location_row views. Each row shows position + 1 as its
 * number, the name, the formatted address, and the distance scaled by AppConfig.distanceUnitFactor
 * with one decimal. A row tap forwards that row's location to the public listener field, which has
 * to be set before rows can be tapped.
 */
package lib.app.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import app.api.AppUtils;
import app.menu.AppConfig;
import app.order.LocationDetail;

import freshbytes.baodimsum.R;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Numbered rows of store locations with name, address and distance. The distance in meters is the
 * value the search screen keeps in distance; a tap hands the location to the listener.
 */
public class LocationAdapter extends BaseAdapter {
    public LocationSelectListener listener;
    private final Context context;
    private final ArrayList<LocationDetail> locations;

    public LocationAdapter(Context context, ArrayList<LocationDetail> locations) {
        this.context = context;
        this.locations = locations;
    }

    @Override
    public int getCount() {
        return locations.size();
    }

    @Override
    public Object getItem(int position) {
        return locations.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled convertView keeps its old texts and listener, so every field and the click
        // handler are set again on each bind.
        View view = convertView != null ? convertView
                : LayoutInflater.from(context).inflate(R.layout.location_row, parent, false);
        final LocationDetail location = locations.get(position);
        ((TextView) view.findViewById(R.id.location_number)).setText(String.valueOf(position + 1));
        ((TextView) view.findViewById(R.id.location_name)).setText(location.getName());
        ((TextView) view.findViewById(R.id.location_address)).setText(AppUtils.formatAddress(location));
        ((TextView) view.findViewById(R.id.location_distance)).setText(
                String.format(Locale.US, "%.1f mi", AppConfig.distanceUnitFactor * location.distance));
        // A new listener per bind captures this position's location, so a reused row never reports
        // the item it showed before.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onLocationSelected(location);
            }
        });
        return view;
    }
}

/*
 * Lets the user pick a store from a map and a list that show the same nearby stores. The search
 * point comes from one of four sources: the saved store location, the current menu, an address
 * geocoded from the search dialog, or a device location fix. showNearbyLocations filters
 * StoreConfig menus by distance into the shared locations list, sortLocations orders it nearest
 * first, and updateMarkers refreshes the list and redraws numbered map markers. Picking a store
 * from the list or from a marker's info window goes through handleLocationSelected, which may ask
 * to clear the cart before StoreConfig.selectMenu opens MainActivity.
 */
package com.wl.usrapp;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import app.api.AppUtils;
import app.api.DialogHelper;
import app.api.LocationCallback;
import app.callbacks.OrderCallback;
import app.menu.AppConfig;
import app.menu.MenuSettings;
import app.order.Cart;
import app.order.CustomMarkerData;
import app.order.LocationDetail;
import app.order.StoreConfig;
import lib.app.ui.LocationAdapter;
import lib.app.ui.LocationSelectListener;

import app.progress.LoadingDialog;

import freshbytes.baodimsum.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class SearchLocationActivity extends BaseDrawerActivity
        implements LocationSelectListener, OnMapReadyCallback, DialogHelper.SearchListener, LocationListener {

    /**
     * The map and list panels share the height left below the toolbar, search bar and pagination
     * bar; resetPanelLayout, showListPanel and showMapPanel resize them.
     */
    LinearLayout searchBarLayout, locationListLayout;
    LinearLayout mapLayout, paginationLayout;

    /**
     * The enabled state of the arrows records which panel is expanded: a disabled arrowUp means
     * the list fills the space, and a disabled arrowDown means the map does.
     */
    ImageView arrowDown, arrowUp;
    TextView locationNameText;
    private GoogleMap map;

    /**
     * This same list instance is handed to LocationAdapter, so showNearbyLocations edits it in
     * place and refreshAdapter only has to notify the adapter.
     */
    ArrayList<LocationDetail> locations = new ArrayList<>();
    LocationAdapter locationAdapter;
    LoadingDialog progressDialog;
    /**
     * Zero means not yet computed; getPanelOffset fills it on first use.
     */
    int cachedPanelOffset = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

		setContentView(R.layout.drawer00base);

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setContentInsetsAbsolute(0, 0);
        setSupportActionBar(toolbar);

        ViewStub stub = findViewById(R.id.includeBase);
        stub.setLayoutResource(R.layout.activity_search_location);
        stub.inflate();

		final ListView drawer = findViewById(R.id.left_drawer);
		setupDrawer(drawer, "SearchLocation");
		setActionType(ActionType.None);
		showBackButton(false);

        // The views and the search dialog must exist before the saved-location branch below, which
        // dismisses or shows searchDialog and writes to locationNameText.
        initViews();
        createSearchDialog();

        // Dismissed by updateMarkers or showLocationSummary once a nearby search runs; if no
        // search point is found below, it stays up until onMapReady calls updateMarkers.
        progressDialog = LoadingDialog
                .show(context,"", false, false, null);

        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.map);
        // The map arrives later in onMapReady; until then updateMarkers only refreshes the list.
        mapFragment.getMapAsync(this);

        // A saved location is read as comma-separated fields: latitude, longitude, then two text
        // parts for the summary, so "30.2,-97.7,Austin,TX" gives "N locations near Austin, TX".
        String savedLocation = AppConfig.storeLocation;
        if(!savedLocation.isEmpty()){
            searchDialog.dismiss();
            String locationParts[] = savedLocation.split(",");
            double lat = Double.parseDouble(locationParts[0]);
            double lon = Double.parseDouble(locationParts[1]);

            // A zero latitude or longitude skips the search, which leaves the dialog dismissed and
            // the list empty.
            if (lat != 0 && lon != 0) {
                LatLng mapLocation = new LatLng(lat, lon);
                showNearbyLocations(mapLocation);
                showLocationSummary(locationParts[2] + ", " + locationParts[3]);
            }
        }else {
            // With nothing saved, the search dialog is shown and the list is prefilled around the
            // current menu's store when one is set.
            searchDialog.show();
            LocationDetail defaultLocation = StoreConfig.getCurrentMenu();
            if(defaultLocation != null) {
                LatLng mapLocation = new LatLng(
                        defaultLocation.getLocation().getLatitude(),
                        defaultLocation.getLocation().getLongitude());
                showNearbyLocations(mapLocation);
                String searchAddress = defaultLocation.getCity() + ", " + defaultLocation.getState();
                showLocationSummary(searchAddress);
            }
        }
    }

    private void initViews() {
        locationListLayout = findViewById(R.id.location_list_layout);
        mapLayout = findViewById(R.id.map_layout);
        searchBarLayout = findViewById(R.id.search_bar_layout);
        paginationLayout = findViewById(R.id.pagination_layout);

        arrowDown = findViewById(R.id.arrowDown);
        arrowDown.setColorFilter(Color.WHITE);
        arrowDown.setOnClickListener(this);

        arrowUp = findViewById(R.id.arrowUp);
        arrowUp.setColorFilter(Color.WHITE);
        arrowUp.setOnClickListener(this);

        locationNameText = findViewById(R.id.locationName);

        ImageView searchImageView = findViewById(R.id.searchImgVw);

        searchImageView.setOnClickListener(this);
        ListView locationList = findViewById(R.id.location_list);
        locationAdapter = new LocationAdapter(SearchLocationActivity.this, locations);
        locationAdapter.listener = this;
        locationList.setAdapter(locationAdapter);

        resetPanelLayout();
    }

    /**
     * Splits the free height evenly between map and list and re-enables both arrows. For example,
     * a screen height of 1920 and a panel offset of 300 give each panel 960 - 150 = 810.
     */
    void resetPanelLayout(){
        ViewGroup.LayoutParams layoutParams = mapLayout.getLayoutParams();
        layoutParams.height = getScreenHeight()/2 - getPanelOffset()/2;
        mapLayout.setLayoutParams(layoutParams);
        mapLayout.setVisibility(View.VISIBLE);


        layoutParams = locationListLayout.getLayoutParams();
        layoutParams.height = getScreenHeight()/2 - getPanelOffset()/2 ;
        locationListLayout.setLayoutParams(layoutParams);
        locationListLayout.setVisibility(View.VISIBLE);

        arrowUp.setEnabled(true);
        arrowDown.setEnabled(true);
    }

    /**
     * Adds up the heights set on the layout params of the search bar, pagination bar and toolbar,
     * not their measured sizes. If the sum is zero, it is recomputed on every call.
     */
    int getPanelOffset(){
        if(cachedPanelOffset == 0) {
            int searchLayHeight = searchBarLayout.getLayoutParams().height;
            int paginationHeight = paginationLayout.getLayoutParams().height;
            int toolbarHeight = getToolbarHeight();
            cachedPanelOffset = searchLayHeight + paginationHeight + toolbarHeight;
        }

        return cachedPanelOffset;
    }

    int getToolbarHeight(){
        return findViewById(R.id.toolbar).getLayoutParams().height;
    }


    /**
     * Bound to arrowUp. From the split view it expands the list to the full free height (screen
     * height minus offset, e.g. 1920 - 300 = 1620), hides the map and disables arrowUp. If the map
     * is currently expanded (arrowDown disabled, list gone), it restores the split instead.
     */
    void showListPanel(){
        if(!arrowDown.isEnabled() && locationListLayout.getVisibility() == View.GONE) {
            resetPanelLayout();
            return;
        }

        ViewGroup.LayoutParams layoutParams = locationListLayout.getLayoutParams();
        layoutParams.height = getScreenHeight() - getPanelOffset();
        locationListLayout.setLayoutParams(layoutParams);
        arrowUp.setEnabled(false);
        mapLayout.setVisibility(View.GONE);
    }

    /**
     * Mirror of showListPanel, bound to arrowDown: it expands the map and hides the list, or
     * returns to the split view when the list is the expanded panel.
     */
    void showMapPanel(){
        if(!arrowUp.isEnabled() && mapLayout.getVisibility() == View.GONE) {
            resetPanelLayout();
            return;
        }

        arrowDown.setEnabled(false);
        ViewGroup.LayoutParams layoutParams = mapLayout.getLayoutParams();
        layoutParams.height = getScreenHeight() - getPanelOffset();
        mapLayout.setLayoutParams(layoutParams);
        locationListLayout.setVisibility(View.GONE);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.arrowUp:
                showListPanel();
                break;
            case R.id.arrowDown:
                showMapPanel();
                break;
			// The search icon reopens the dialog; its answers arrive through onSearch.
			case R.id.searchImgVw:
                searchDialog.show();
        }
    }


    @SuppressWarnings("ResourceType")
    @Override
    public void onMapReady(GoogleMap map) {
        this.map = map;
        if (this.map == null) {
            Log.d("SearchLocationActivity", "unable to create maps");
            return;
        }

        map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        map.getUiSettings().setZoomControlsEnabled(true);
        // The my-location layer is turned on only when fine location permission has already been
        // granted.
        boolean locationPermitted = ContextCompat.checkSelfPermission(this, ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
        if (locationPermitted) {
            map.setMyLocationEnabled(true);
        }


        map.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
            @Override
            public void onInfoWindowClick(Marker marker) {
                // updateMarkers set each marker's tag to its item's snippet, which is looked up
                // here as a menu object id; an id with no matching menu is ignored.
                String menuObjId = marker.getTag().toString();
                LocationDetail menu = StoreConfig.getMenuById(menuObjId);
                if(menu != null){
                    handleLocationSelected(menu);
                }

            }
        });

        // Draws markers for any locations found before the map was ready.
        updateMarkers();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Status of individual permission is in "grantResults"
        if(permissions.length > 0 && ContextCompat.checkSelfPermission(this , permissions[0]) == PackageManager.PERMISSION_GRANTED) {

            locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,0,0,this);
            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, this);

        }
    }

    /**
     * Jumps without animation to a fixed view: zoom 8.5, bearing 90 degrees and a 30-degree tilt.
     * The map must already be set.
     */
    void moveCamera(LatLng location){
        CameraPosition.Builder cameraBuilder = new CameraPosition.Builder();
        cameraBuilder.target(location);
        cameraBuilder.zoom((float) 8.5);
        cameraBuilder.bearing(90);
        cameraBuilder.tilt(30);

        CameraPosition pos = cameraBuilder.build();

        map.moveCamera(CameraUpdateFactory.newCameraPosition(pos));
    }

    @Override
    public void onLocationSelected(LocationDetail location) {
        handleLocationSelected(location);
    }


    @Override
    public void onSearch(String address, String city, String zipCode) {
        progressDialog.show();

        if(address.isEmpty() && city.isEmpty() && zipCode.isEmpty()){
            locateUser();
            return;
        }

        String addressToLookup = "";
        if(!address.isEmpty()) {
            addressToLookup = address + ", " + "USA";
        }else {
            if (!city.isEmpty() || !zipCode.isEmpty()) {
                addressToLookup = city + "," + zipCode;
            }
        }
        searchAddress(addressToLookup);
    }


    /**
     * Rebuilds the locations list with every menu whose store lies within the search radius of the
     * given point, skipping menus without coordinates. The distance is multiplied by
     * AppConfig.distanceUnitFactor before it is compared with AppConfig.maxSearchDistance; for
     * example, a factor of 0.001 and a maximum of 50 keep stores under 50,000 meters. The method
     * ends by sorting, which also redraws the markers.
     */
    public void showNearbyLocations(LatLng location){
        locations.clear();
        for(LocationDetail locationDetail : StoreConfig.getMenus()){
            if(locationDetail.location ==  null){
                continue;
            }
            Location storeLocation = new Location("");
            storeLocation.setLatitude(locationDetail.location.getLatitude());
            storeLocation.setLongitude(locationDetail.location.getLongitude());

            Location searchPoint = new Location("");
            searchPoint.setLatitude(location.latitude);
            searchPoint.setLongitude(location.longitude);
            double distance = storeLocation.distanceTo(searchPoint);
            if (AppConfig.distanceUnitFactor*distance < AppConfig.maxSearchDistance) {
                // The distance is in meters; sortLocations orders by it.
                locationDetail.distance = distance;
                locations.add(locationDetail);
            }

        }
        sortLocations();
    }

    /**
     * Asks before switching stores while the cart has items; the message counts the total
     * quantity. Only Ok clears the cart and selects the store, and Cancel leaves both unchanged.
     */
    void confirmClearCart(LocationDetail location) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);

        alertDialog.setTitle("Alert");
        String message = Cart.getInstance().getTotalQuantity() + " items from the cart will be cleared. Do you want to navigate away?";
        alertDialog.setMessage(message);
        alertDialog.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Cart.getInstance().clearCart();
                selectLocation(location);
            }
        });

        alertDialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        alertDialog.show();
    }


    /**
     * Geocodes the text through AppUtils and searches around the result. A null result is turned
     * into an IOException so it shares the toast-and-dismiss path with onError. On success,
     * showLocationSummary dismisses the progress dialog. The outer catch covers exceptions thrown
     * while starting the lookup.
     */
    public void searchAddress(final String address) {
        try {
            final Context ct = this;

            AppUtils.geocodeAddress(this, address, new LocationCallback<LatLng>() {
                @Override
                public void onSuccess(LatLng location) {
                    try {
                        if (location == null)
                            throw new IOException("Could not found searched Address!");

                        showNearbyLocations(location);
                        showLocationSummary(address);

                    } catch (IOException ex) {
                        progressDialog.dismiss();
                        AppUtils.showToast(ct, ex.getLocalizedMessage());
                    }
                }

                @Override
                public void onError(String error) {
                    progressDialog.dismiss();
                    AppUtils.showToast(ct, error);
                }
            });
        } catch (Exception ex) {
            ex.printStackTrace();
            progressDialog.dismiss();
        }
    }

    /**
     * Makes the store current via StoreConfig.selectMenu. The progress dialog is dismissed in
     * either outcome: an error is shown in an alert and the activity stays, while success opens
     * MainActivity.
     */
    void selectLocation(LocationDetail location){
        progressDialog.show();
        StoreConfig.selectMenu(location, new OrderCallback() {
            @Override
            public void onResult(ArrayList<String> errors, String error) {
                progressDialog.dismiss();
                if(error != null){
                    AppUtils.createAlertDialog(context, "Error", error,"Ok").show();
                }else {
                    startActivity(new Intent(context, MainActivity.class));
                }
            }
        });

    }


    /**
     * Writes the result count for the search point and dismisses the progress dialog. Zero or one
     * result uses "location" and more use "locations": 3 results near "Austin" read "3 locations
     * near Austin", and an empty address leaves only "3 locations ".
     */
    void showLocationSummary(String address){
        int size = locations.size();
        String suffix = size > 1 ? "locations " :  "location ";
        String searchText;
        if(address.isEmpty()){
            searchText = size + " " + suffix;
        }else {
            searchText = size + " " + suffix + "near " + address;
        }
        locationNameText.setText(searchText);
        progressDialog.dismiss();
    }

    /**
     * A store counts as new only when a current menu exists and its object id differs. The
     * clear-cart prompt appears only for a new store with items in the cart; otherwise the store
     * is selected straight away, including when the current store is picked again.
     */
    void handleLocationSelected(LocationDetail location){
        boolean isNewLocation = StoreConfig.getCurrentMenu() != null
                && !location.getObjectId().equals(StoreConfig.getCurrentMenu().getObjectId());
        boolean requiresCleanup = isNewLocation && Cart.getInstance().getItemCount() > 0;
        if(requiresCleanup){
            confirmClearCart(location);
        }else{
            selectLocation(location);
        }
    }

    void updateMarkers(){
        // Before onMapReady only the list is refreshed and the dialog dismissed. onMapReady
        // calls this again.
        refreshAdapter();
        if (map == null) {
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            return;
        }

        // Removes the previous markers before drawing the current sorted list.
        map.clear();

        if (!locations.isEmpty()) {

            ArrayList<CustomMarkerData> markers = AppUtils.toMarkers(locations);
            // Markers are numbered from 1 in list order, so marker 1 is the nearest store,
            // matching the list. Each number is drawn onto an inflated custom_marker view tinted
            // with the accent color, and the view is captured as a bitmap icon.
            for (int i = 0; i < markers.size();i++) {

                LayoutInflater inflater = (LayoutInflater) getSystemService(
                        LAYOUT_INFLATER_SERVICE);
                View customMarkerView = inflater.inflate(R.layout.custom_marker, null);
                TextView markerTextView = customMarkerView.findViewById(R.id.marker_value);
                ImageView markerImg = customMarkerView.findViewById(R.id.marker);
                markerImg.setColorFilter(MenuSettings.accentColor);
                markerTextView.setText("" + (i+1));
                CustomMarkerData item = markers.get(i);
                MarkerOptions markerOptions = new MarkerOptions();
                markerOptions.position(item.getLatLng());

                markerOptions.title(item.getTitle());

                Bitmap markerBitmap = AppUtils.captureView(this, customMarkerView);
                markerOptions.icon(BitmapDescriptorFactory.fromBitmap(markerBitmap));
                Marker marker = map.addMarker(markerOptions);

                // onMapReady's info window listener reads this tag back to find the menu.
                marker.setTag(item.getSnippet());
            }

            // Centers the map on the nearest store.
            moveCamera(AppUtils.toMarkers(locations).get(0).getLatLng());
        }
        progressDialog.dismiss();
    }

    /**
     * Starts a device location request and closes the search dialog. Results arrive in
     * onLocationChanged, or, after a permission prompt, through onRequestPermissionsResult.
     */
    void locateUser(){

        requestLocation();
        if(searchDialog.isShowing()) {
            searchDialog.dismiss();
        }
    }

    void requestLocation(){
        // Neither location permission granted, request fine location
        if (ContextCompat.checkSelfPermission(this, ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(this, ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{ACCESS_FINE_LOCATION}, 1);
            // The progress dialog is closed in both branches; onLocationChanged later runs the
            // search and summary without showing it again.
            progressDialog.dismiss();
        } else {
            // GPS updates need fine permission; the network provider needs only coarse.
            progressDialog.dismiss();
            locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            if (ContextCompat.checkSelfPermission(this, ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this);
            }
            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, this);
        }
    }

    protected LocationManager locationManager;

    /**
     * The dialog's listener is this activity, so its searches come back through onSearch.
     */
    void createSearchDialog(){
        DialogHelper helper = new DialogHelper();
        searchDialog = helper.createSearchDialog(this);
        helper.listener = this;
    }

    /**
     * Orders the list nearest first by the meter distance stored in showNearbyLocations;
     * Collections.sort is stable, so equal distances keep their order. It then redraws the list
     * and markers.
     */
    void sortLocations(){
        Collections.sort(locations, new Comparator<LocationDetail>() {
            @Override
            public int compare(LocationDetail location1, LocationDetail location2) {
                return Double.compare(location1.distance, location2.distance);
            }
        });
        updateMarkers();
    }

    void refreshAdapter(){
        locationAdapter.notifyDataSetChanged();
    }

    Dialog searchDialog;

    /**
     * A null fix triggers another request. A real fix closes the search dialog, searches around
     * that point with "You" as the summary address (e.g. "2 locations near You") and stops
     * updates, so only the first fix is used. If any store is nearby, updateMarkers then moves the
     * camera on to the nearest one.
     */
    @Override
    public void onLocationChanged(Location location) {
        if (location == null) {
            requestLocation();
        }else {
            searchDialog.dismiss();
            LatLng coordinate = new LatLng(location.getLatitude(), location.getLongitude());
            if (map != null) {
                moveCamera(coordinate);
            }
            showNearbyLocations(coordinate);
            showLocationSummary("You");
            locationManager.removeUpdates(this);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Updates not yet removed by a first fix stop with the screen.
        if (locationManager != null) {
            locationManager.removeUpdates(this);
        }
    }

    /**
     * Provider changes are only printed.
     */
    @Override
    public void onProviderDisabled(String provider)
    {
        System.out.println("Provider = "+provider);
    }

    @Override
    public void onProviderEnabled(String provider)
    {
        System.out.println("Provider = "+provider);
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras)
    {
        System.out.println("Provider = "+provider+"Status = "+status);
    }

}

/*
 * Exercises the location search screen. A dialog takes an address, city and zip, the search is
 * geocoded through the stub services, and the screen lists store locations nearest first under a
 * summary line. Before each test, TestSupport.startApp supplies the intent the screen is built
 * from, with Chinatown as the current menu. Choosing another location while the cart holds items
 * asks before clearing the cart and switching menus. An empty search falls back to the device's
 * location through Robolectric's LocationManager shadow, and keeps only locations within the
 * maximum distance.
 */
package com.wl.usrapp;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import app.menu.AppConfig;
import app.order.Cart;
import app.order.CartItem;
import app.order.ItemDetail;
import app.order.StoreConfig;
import freshbytes.baodimsum.R;

/** Searching store locations near an address or the user, and picking one. */
@RunWith(RobolectricTestRunner.class)
public class SearchLocationTest {

    private SearchLocationActivity screen;

    @Before
    public void start() {
        Intent next = TestSupport.startApp();
        screen = Robolectric.buildActivity(SearchLocationActivity.class, next).setup().get();
    }

    private void search(String address, String city, String zip) {
        ((EditText) screen.searchDialog.findViewById(R.id.search_address)).setText(address);
        ((EditText) screen.searchDialog.findViewById(R.id.search_city)).setText(city);
        ((EditText) screen.searchDialog.findViewById(R.id.search_zip)).setText(zip);
        // Results come back asynchronously, so callers wait for the summary line.
        screen.searchDialog.findViewById(R.id.search_button).performClick();
    }

    private void waitForSummary(String expected) {
        TestSupport.waitFor(() -> TestSupport.text(screen, R.id.locationName).equals(expected), expected);
    }

    private View row(int position) {
        ListView list = screen.findViewById(R.id.location_list);
        // getChildAt counts visible children; with only two locations, these match the list
        // positions.
        return list.getChildAt(position);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void searchListsNearestFirstAndSelectingAnotherLocationAsksToClearTheCart() {
        // The search dialog is already open when the screen starts.
        assertTrue(screen.searchDialog.isShowing());
        search("1501 Irving St", "", "");
        // The summary quotes the address as the geocoder returns it, not as typed.
        waitForSummary("2 locations near 1501 Irving St, USA");
        // Rows are numbered from 1 and sorted by distance: 0.4 mi comes before 4.3 mi.
        assertEquals("1", text(row(0), R.id.location_number));
        assertEquals("Bao Dim Sum Inner Sunset", text(row(0), R.id.location_name));
        assertEquals("0.4 mi", text(row(0), R.id.location_distance));
        assertEquals("Bao Dim Sum Chinatown", text(row(1), R.id.location_name));
        assertEquals("4.3 mi", text(row(1), R.id.location_distance));

        assertEquals("locChinatown", StoreConfig.getCurrentMenu().getObjectId());
        ItemDetail item = StoreConfig.getCurrentMenu().getMenu().getItemById("itmHarGow");
        // One item with quantity 2 is counted as 2 items in the prompt below.
        Cart.getInstance().addItem(new CartItem(item, item.getOptionCategories(), 2, ""));
        // The Sunset row differs from the current Chinatown menu, and the cart has items, so a
        // confirmation dialog appears instead of an immediate switch.
        row(0).performClick();
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("2 items from the cart will be cleared. Do you want to navigate away?",
                ((TextView) ask.findViewById(android.R.id.message)).getText().toString());
        // Accepting clears the cart, switches the menu and starts MainActivity, which is started
        // asynchronously.
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null,
                "MainActivity");
        assertEquals(MainActivity.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
        assertEquals(0, Cart.getInstance().getItemCount());
        assertEquals("locSunset", StoreConfig.getCurrentMenu().getObjectId());
        // The stored location is latitude, longitude, city and state of the chosen store, joined
        // by commas.
        assertEquals("37.7649,-122.4662,San Francisco,CA", AppConfig.storeLocation);
    }

    @Test
    public void twoLocationsOfTheAppAreDifferentLocations() {
        // The two menus looked up by id must not compare as equal.
        assertNotEquals(StoreConfig.getMenuById("locChinatown"), StoreConfig.getMenuById("locSunset"));
    }

    @Test
    public void unknownAddressShowsTheGeocodersErrorAndCityWithZipIsLookedUp() {
        search("1 Nowhere Lane", "", "");
        // The geocoder's status string is shown as a toast as it comes.
        TestSupport.waitFor(() -> "ZERO_RESULTS".equals(ShadowToast.getTextOfLatestToast()), "the geocoder's error");

        search("", "San Francisco", "94122");
        // With no street, the summary joins city and zip with a bare comma.
        waitForSummary("2 locations near San Francisco,94122");
        assertEquals("Bao Dim Sum Inner Sunset", text(row(0), R.id.location_name));
    }

    @Test
    public void emptySearchLocatesTheUserAndKeepsOnlyLocationsWithinTheMaximumDistance() {
        search("", "", "");
        // An empty search asks for fine location first.
        assertEquals(ACCESS_FINE_LOCATION, shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(ACCESS_FINE_LOCATION);
        // Granting the permission in the shadow and then calling the callback together stand for
        // the user allowing it.
        screen.onRequestPermissionsResult(1, new String[] {ACCESS_FINE_LOCATION},
                new int[] {PackageManager.PERMISSION_GRANTED});

        // 48 miles east of Chinatown, about 51 miles from the Inner Sunset.
        Location you = new Location(LocationManager.GPS_PROVIDER);
        you.setLatitude(37.7946);
        you.setLongitude(-121.5267);
        LocationManager manager = (LocationManager) screen.getSystemService(Context.LOCATION_SERVICE);
        // The simulated fix goes to the listener the screen registered once permission was
        // granted.
        shadowOf(manager).simulateLocation(you);
        // Only Chinatown is within the maximum distance; Sunset, at about 51 miles, is dropped.
        waitForSummary("1 location near You");
        assertEquals("Bao Dim Sum Chinatown", text(row(0), R.id.location_name));
    }

    @Test
    public void emptySearchWithCoarseLocationOnlyListensToTheNetworkUntilTheScreenCloses() {
        // The controller is kept so the screen can be destroyed later in the test.
        ActivityController<SearchLocationActivity> controller = Robolectric.buildActivity(SearchLocationActivity.class).setup();
        screen = controller.get();
        // Only coarse location is granted, so the search listens on the network provider.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(ACCESS_COARSE_LOCATION);
        search("", "", "");
        assertFalse(screen.progressDialog.isShowing());
        LocationManager manager = (LocationManager) screen.getSystemService(Context.LOCATION_SERVICE);
        // Exactly one network listener is registered while the search waits for a fix.
        assertEquals(1, shadowOf(manager).getLocationRequests(LocationManager.NETWORK_PROVIDER).size());
        // Closed before any fix: the updates go with the screen.
        controller.destroy();
        // Destroying the screen removes its listener, so no update can reach a closed screen.
        assertTrue(shadowOf(manager).getLocationRequests(LocationManager.NETWORK_PROVIDER).isEmpty());
    }
}

/*
 * Robolectric tests of AddAddressActivity against the Parse user on the stub server. The first
 * test signs up a user who already holds one address and fills the form. It checks the validation
 * alert, saves a second address, and reads it back from the server and DataStore.addresses. It
 * then edits that address through the cart's delivery popup. The second test covers a save with no
 * session, which opens LoginActivity, and a session ended on the server, which clears the current
 * user.
 */
package com.wl.usrapp;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import app.menu.AppConfig;
import app.order.DataStore;
import app.order.StoreConfig;
import app.order.User;
import app.order.model.DeliveryAddress;
import freshbytes.baodimsum.R;

import java.util.Arrays;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/** Adding a delivery address on the Parse user of the stub server, and editing it from the cart. */
@RunWith(RobolectricTestRunner.class)
public class AddAddressTest {

    @Test
    public void addressIsSavedOnTheUserAndEditedFromTheCart() throws Exception {
        TestSupport.startApp();
        // Selects the locSunset menu; its callback is ignored and not waited on.
        StoreConfig.selectMenu(StoreConfig.getMenuById("locSunset"), (ids, error) -> { });
        User user = TestSupport.signUp("addr");
        // One address is saved first, so the new one lands at index 1 and the later edit must
        // leave index 0 unchanged.
        user.setDeliveryAddress(new JSONArray().put(new DeliveryAddress("Ann", "4155550101", "500 Arguello Blvd", "", "San Francisco", "CA", "94118").toJson()));
        user.save();
        // selectedIndex -1 is what this test passes when adding; the edit below takes its intent
        // from the cart instead.
        AddAddressActivity add = open(-1);
        add.nameField.setText("Ann Lee");
        add.phoneField.setText("4155550123");
        add.addressLine1Field.setText("1 Grant Ave");
        // The state field opens a popup list. Clicking the row at the index of "California" in
        // AppConfig.STATES fills the field with its two-letter code.
        add.stateField.performClick();
        ((ListView) add.statePopup.getContentView().findViewById(R.id.groupList))
                .performItemClick(null, Arrays.asList(AppConfig.STATES).indexOf("California"), 0);
        assertEquals("CA", add.stateField.getText().toString());
        // The ten typed digits are shown reformatted as a phone number.
        assertEquals("(415) 555-0123", add.phoneField.getText().toString());

        // City and zip are both missing: the city, first on the screen, is named and nothing saved.
        add.footerButton.performClick();
        assertEquals(AppConfig.CITY_REQUIRED, TestSupport.dialogMessage());
        // Still one address, so the failed validation saved nothing.
        assertEquals(1, user.getDeliveryAddress().length());

        add.cityField.setText("San Francisco");
        add.zipcodeField.setText("94108");
        add.footerButton.performClick();
        // Saving is asynchronous; the activity finishes, with RESULT_OK, only once the server has
        // stored it.
        TestSupport.waitFor(add::isFinishing, "the address to be saved");
        assertEquals(Activity.RESULT_OK, shadowOf(add).getResultCode());
        // fetch re-reads the user, so the checks apply to the array the server stored, not the
        // local copy.
        JSONArray saved = ((User) user.fetch()).getDeliveryAddress();
        assertEquals(2, saved.length());
        assertEquals("(415) 555-0123", saved.getJSONObject(1).getString("phone"));
        assertEquals("CA", saved.getJSONObject(1).getString("deliveryState"));
        // The local list holds the user's addresses in the order of the saved array.
        assertEquals("1 Grant Ave", DataStore.addresses.get(1).getAddressLine1());

        // A long press on the second address row of the cart's delivery popup opens it for editing.
        CartActivity cart = Robolectric.buildActivity(CartActivity.class).setup().get();
        cart.findViewById(R.id.order_type_delivery).performClick();
        ListView rows = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.groupList);
        // Position 2 is the second address's row in the popup. The cart then starts
        // AddAddressActivity for a result with request code 99, and that intent is replayed here.
        rows.getOnItemLongClickListener().onItemLongClick(rows, null, 2, 2);
        ShadowActivity.IntentForResult next = shadowOf(cart).getNextStartedActivityForResult();
        assertEquals(99, next.requestCode);
        AddAddressActivity edit = Robolectric.buildActivity(AddAddressActivity.class, next.intent).setup().get();
        assertEquals("1 Grant Ave", edit.addressLine1Field.getText().toString());
        edit.addressLine1Field.setText("2 Grant Ave");
        edit.footerButton.performClick();
        TestSupport.waitFor(edit::isFinishing, "the address to be updated");
        saved = ((User) user.fetch()).getDeliveryAddress();
        // Still two entries: the edit replaced index 1 in place instead of appending.
        assertEquals(2, saved.length());
        assertEquals("500 Arguello Blvd", saved.getJSONObject(0).getString("deliveryAddLine1"));
        assertEquals("2 Grant Ave", saved.getJSONObject(1).getString("deliveryAddLine1"));
        assertEquals("500 Arguello Blvd", DataStore.addresses.get(0).getAddressLine1());
        assertEquals("2 Grant Ave", DataStore.addresses.get(1).getAddressLine1());
    }

    @Test
    public void missingSessionOpensLoginAndInvalidSessionSignsOut() throws Exception {
        // With no session, the save routes to LoginActivity instead of the server.
        DataStore.clearSession();
        AddAddressActivity add = open(-1);
        add.nameField.setText("Ann Lee");
        add.phoneField.setText("4155550123");
        add.addressLine1Field.setText("1 Grant Ave");
        add.cityField.setText("Oakland");
        add.stateField.setText("CA");
        add.zipcodeField.setText("94607");
        add.footerButton.performClick();
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());

        // The server ends the session; the save is refused with 209 and the app signs out.
        User user = TestSupport.signUp("addr");
        // A direct REST logout ends the session on the server while the app still holds its token.
        new OkHttpClient().newCall(new Request.Builder().url(AppConfig.SERVER_URL + "logout")
                .header("X-Parse-Application-Id", AppConfig.getAppId())
                .header("X-Parse-Session-Token", user.getSessionToken())
                .post(RequestBody.create(null, "")).build()).execute().close();
        add.footerButton.performClick();
        TestSupport.waitFor(() -> User.getCurrentUser() == null, "the session to be cleared");
        // After the refusal the form stays open instead of finishing.
        assertFalse(add.isFinishing());
    }

    private static AddAddressActivity open(int selectedIndex) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AddAddressActivity.class);
        return Robolectric.buildActivity(AddAddressActivity.class, intent.putExtra("selectedIndex", selectedIndex)).setup().get();
    }
}

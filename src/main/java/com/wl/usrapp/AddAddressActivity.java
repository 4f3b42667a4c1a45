/*
 * Lets the user enter a new delivery address or edit an existing one, then saves it to the current
 * user's stored address array on the Parse server. onCreate reads the edited position from the
 * "selectedIndex" extra, with -1 for a new entry, before initViews builds the form and, for an
 * edit, fills it from DataStore.addresses. The footer button runs validateFields and then
 * saveAddress. saveAddress changes the user's JSON array, saves it in the background, and copies
 * the change into DataStore only once the save succeeds. The state field opens a drop-down list,
 * and the chosen row writes a state code into the field.
 */
package com.wl.usrapp;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.parse.ParseException;
import com.parse.SaveCallback;

import app.api.ApiClient;
import app.api.AppUtils;
import app.menu.AppConfig;
import app.order.Cart;
import app.order.DataStore;
import app.order.User;
import app.order.model.DeliveryAddress;
import app.progress.LoadingDialog;

import freshbytes.baodimsum.R;

import org.json.JSONArray;
import org.json.JSONObject;

public class AddAddressActivity extends BaseDrawerActivity {

    // Full Name, Phone, Address 1, Address 2, City, Zipcode, State
    EditText nameField, phoneField, addressLine1Field, addressLine2Field, cityField, zipcodeField, stateField;
    ArrayAdapter<String> stateAdapter;   // Adapter für die Liste der Bundesstaaten
    PopupWindow statePopup = null;      // Pop-up mit der Liste der Bundesstaaten

    /**
     * Position of the edited entry in both DataStore.addresses and the user's delivery address
     * array, or -1 when adding; set in onCreate from the intent before initViews reads it.
     */
    int addressIndex = -1;

    /**
     * Assumes validateFields has passed. When the session is missing it only opens the login
     * screen and leaves this screen open.
     */
    void saveAddress(final Context context) {

        if (ApiClient.isSessionMissing()) {
            startActivity(new Intent(AddAddressActivity.this, LoginActivity.class));
            return;
        }

        // The local list is rebuilt from the user's stored array first, so the position removed
        // and the entry appended below change both alike.
        DataStore.refreshAddresses();

        if (addressIndex != -1){
            try {
                // For an edit the old entry is removed from the user's array here, and the edited
                // one is appended below, so an edited address moves to the end: editing index 0 of
                // A, B, C gives B, C, A'. DataStore ends in the same order on success.
                JSONArray addresses = AppUtils.removeItem(User.getCurrentUser().getDeliveryAddress(), addressIndex);
                User.getCurrentUser().setDeliveryAddress(addresses);

            } catch (Exception ex) {
                ex.printStackTrace();

                String msg = "This operation could not be completed";
                AppUtils.createAlertDialog(context, "", msg, "Ok").show();
                return;
            }
        }

        String name = nameField.getText().toString().trim();
        String phone = phoneField.getText().toString().trim();
        String addressLine1 = addressLine1Field.getText().toString().trim();
        String addressLine2 = addressLine2Field.getText().toString().trim();
        String city = cityField.getText().toString().trim();
        String state = stateField.getText().toString().trim();
        String zipcode = zipcodeField.getText().toString().trim();

        // All values are stored trimmed, matching what validateFields checked.
        final DeliveryAddress address = new DeliveryAddress(name, phone, addressLine1, addressLine2, city, state, zipcode);
        JSONObject addressJson = address.toJson();

        // When toJson returns null, nothing is saved and no message is shown.
        if (addressJson != null){
            final User user = User.getCurrentUser();

            final LoadingDialog progressDialog = LoadingDialog.show(context, "", false, false, null);

            JSONArray jsonArray = user.getDeliveryAddress();
            // A user with no stored addresses gets a new one-entry array; otherwise the entry is
            // appended to the existing array, which is set back on the user so the field is saved.
            if (jsonArray == null) {
                jsonArray = new JSONArray().put(addressJson);
                user.setDeliveryAddress(jsonArray);

            } else {
                jsonArray = user.getDeliveryAddress();
                jsonArray.put(addressJson);
                user.setDeliveryAddress(jsonArray);
            }

            user.saveInBackground(new SaveCallback() {
                @Override
                public void done(ParseException e) {
                    progressDialog.dismiss();
                    if (e != null) {
                        // The unsaved change is dropped, so a retry starts again from the stored
                        // addresses.
                        user.revert("deliveryAddress");
                        String msg = e.getLocalizedMessage();
                        AppUtils.createAlertDialog(context, "Error", msg, "Ok").show();

                        if (e.getCode() == ParseException.INVALID_SESSION_TOKEN){
                            DataStore.clearSession();
                        }

                    } else {
                        // The local list takes the change only after the server save succeeds.
                        // A new entry is appended there and also becomes the cart's selected
                        // address. An edit removes the entry at addressIndex and appends the edited
                        // one, as in the user's array.
                        if (addressIndex == -1){
                            // save new entry
                            DataStore.addAddress(address);
                            // Only a new address becomes the cart's selected address; an edit
                            // leaves the selection as it was.
                            Cart.getInstance().selectedAddress  = address;
                        } else {
                            // remove old entry
                            DataStore.removeAddress(addressIndex);
                            DataStore.addAddress(address);
                        }

                        // On failure this point is not reached, so the screen stays open for
                        // another try.
                        setResult(RESULT_OK);
                        finish();
                    }
                }
            });
        }
    }

    @Override
    protected void setupHeader() {
        super.setupHeader();
        headerIcon.setImageResource(R.drawable.cart);
    }

    /**
     * Inflates the form into the base layout's container and wires the inputs. It must run after
     * addressIndex is set, because the button text and the fillFields call depend on it.
     */
    public void initViews() {
        LinearLayout container = findViewById(R.id.base_container);
        LayoutInflater mInflater = getLayoutInflater();
        container.addView(mInflater.inflate(R.layout.activity_add_address, null));

        nameField = findViewById(R.id.nameText);
        phoneField = findViewById(R.id.phoneText);

        // On Lollipop and later the formatter is fixed to US number formatting; older versions use
        // the constructor without a country, which formats for the device locale.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            phoneField.addTextChangedListener(new PhoneNumberFormattingTextWatcher("US"));
        } else {
            phoneField.addTextChangedListener(new PhoneNumberFormattingTextWatcher());
        }

        addressLine1Field = findViewById(R.id.addressLine1);
        addressLine2Field = findViewById(R.id.addressLine2);
        cityField = findViewById(R.id.cityText);
        zipcodeField = findViewById(R.id.zipcodeText);

        stateField = findViewById(R.id.stateText);
        // Each list row uses R.layout.state with its text in R.id.stateText; the rows show
        // AppConfig.STATES, while a click writes the matching entry of AppConfig.STATE_CODES.
        stateAdapter = new ArrayAdapter<String>(this,R.layout.state,R.id.stateText, AppConfig.STATES);

        stateField.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The keyboard is hidden first so it does not cover the list that opens below the
                // field.
                InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                inputManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
                showPopUp(v);
            }
        });

        /* Footer Button */
        footerButton.setText(addressIndex == -1 ? "Save" : "Update");
        footerButton.setOnClickListener(this);

        if (addressIndex != -1) {
            fillFields();
        }
    }

    void fillFields() {
        // addressIndex must be a valid position in DataStore.addresses, or get throws.
        DeliveryAddress address = DataStore.addresses.get(addressIndex);
        nameField.setText(address.getName());
        addressLine1Field.setText(address.getAddressLine1());
        addressLine2Field.setText(address.getAddressLine2());
        cityField.setText(address.getCity());
        stateField.setText(address.getState());
        zipcodeField.setText(address.getZipcode());
        phoneField.setText(address.getPhone());
    }

    /**
     * Returns the message for the first empty required field, in screen order, or null when all
     * are filled. Address line 2 is optional. The trimmed text is checked, as it is saved.
     */
    public String validateFields() {

        if (nameField.getText().toString().trim().isEmpty()) {
            return AppConfig.NAME_REQUIRED;
        } else if (phoneField.getText().toString().trim().isEmpty()) {
            return AppConfig.PHONE_REQUIRED;
        } else if (addressLine1Field.getText().toString().trim().isEmpty()) {
            return AppConfig.ADDRESS_REQUIRED;
        } else if (cityField.getText().toString().trim().isEmpty()) {
            return AppConfig.CITY_REQUIRED;
        } else if (stateField.getText().toString().trim().isEmpty()) {
            return AppConfig.STATE_REQUIRED;
        } else if (zipcodeField.getText().toString().trim().isEmpty()) {
            return AppConfig.ZIPCODE_REQUIRED;
        }
        return null;
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();

        // This screen is the click listener for both the alert dialog's OK button and the footer
        // button.
        if (id == R.id.btnDialogOk) {
            AppUtils.dismissDialog();

        }
        else if (id == R.id.footer_btn) {

            String errorMsg = validateFields();
            Context context = view.getContext();

            // A failed check shows the first missing field's message and saves nothing.
            if (errorMsg != null){
                AppUtils.createAlertDialog(context, "Alert", errorMsg, "Ok").show();

            } else {

                saveAddress(context);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHeaderTitles("Add Delivery Address", null);
        setActionType(ActionType.None);

        Intent intent = getIntent();
        // A missing extra gives -1, which means a new address.
        addressIndex = intent.getIntExtra("selectedIndex", -1);

        initViews();
    }

    // Anzeige der Liste der Bundesstaaten
    public void showPopUp(View anchorView) {
        // The popup toggles: a tap while it is showing closes it and drops the reference, and a
        // tap with no popup builds and shows a new one.
        if(statePopup != null) {
            if(statePopup.isShowing()) {
                statePopup.dismiss();
                statePopup = null;
            }
        }
        else {
            LayoutInflater inflater = (LayoutInflater) getBaseContext()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View layout = inflater.inflate(R.layout.floating_list, null);

            Display display = getWindowManager().getDefaultDisplay();
            // The popup is the screen width divided by 1.5; with more than five states it is half
            // the screen tall and the list scrolls, so a 1080 x 1920 display gives 720 x 960. With
            // five or fewer states it wraps its content.
            int width = display.getWidth();
            int height = display.getHeight();

            if(AppConfig.STATES.length > 5) {
                statePopup = new PopupWindow(
                        layout, (int) (width / 1.5), (height / 2));		// mehr als 5 Einträge: halbe Bildschirmhöhe

            } else {
                statePopup = new PopupWindow(
                        layout, (int) (width / 1.5), ViewGroup.LayoutParams.WRAP_CONTENT);
            }

            statePopup.update();

            // A touch outside the popup closes it and clears statePopup, so the next tap on the
            // field builds a fresh popup.
            statePopup.setTouchInterceptor(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    if(motionEvent.getAction() == MotionEvent.ACTION_OUTSIDE) {
                        statePopup.dismiss();
                        statePopup=null;
                        return true;
                    }
                    return false;
                }
            });

            // Outside touchability lets the interceptor above receive ACTION_OUTSIDE events.
            statePopup.setOutsideTouchable(true);
            statePopup.setBackgroundDrawable(new ColorDrawable(getResources().getColor(android.R.color.transparent)));
            statePopup.setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);
            ListView stateList = layout.findViewById(R.id.groupList);
            stateList.setAdapter(stateAdapter);
            stateList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                    statePopup.dismiss();
                    statePopup=null;
                    // The clicked position indexes STATE_CODES, so STATE_CODES must list codes in
                    // the same order as STATES and be at least as long.
                    stateField.setText(AppConfig.STATE_CODES[i]);
                }
            });
            // Fenster unterhalb des Statusfelds anzeigen
            statePopup.showAsDropDown(stateField, 0, 0);
        }
    }
}

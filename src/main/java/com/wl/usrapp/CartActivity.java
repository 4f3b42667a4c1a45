/*
 * Runs the checkout screen for the shared Cart singleton. The cart items fill a ListView, and its
 * footer holds the order type, address, schedule, coupon, tip, instructions and price totals; the
 * screen takes the user from choosing an order type, through validation, to payment. Most state
 * lives in cartManager and the static Cart.orderType, and handlers usually change that state and
 * then call refreshOrderTypeUi, refreshSummary or updateTipSelection to redraw from it. The footer
 * button leads to onPlaceOrderClicked, and both payment routes end in submitPayment: Google Pay
 * returns through onActivityResult under request code 42, and saved cards go through the card list
 * overlay. initViews must run in onCreate before the other methods, which use the views it looks
 * up, and setupOrderViews rebuilds the adapters on every onResume.
 */
package com.wl.usrapp;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.adapter.AddressListAdapter;
import app.adapter.CartItemAdapter;
import app.adapter.MenuCategory;
import app.api.ApiClient;
import app.api.AppUtils;
import app.api.HoursUtils;
import app.api.LocationCallback;
import app.api.ServerApi;
import app.api.Tooltip;
import app.callbacks.DistanceCallback;
import app.callbacks.OrderCallback;
import app.menu.AppConfig;
import app.menu.MenuSettings;
import app.order.Cart;
import app.order.CartItem;
import app.order.Coupon;
import app.order.DataStore;
import app.order.Order;
import app.order.StoreConfig;
import app.order.User;
import app.order.Vehicle;
import app.order.model.DeliveryAddress;
import app.order.model.PaymentType;
import app.order.payment.GooglePayRequests;
import app.order.payment.SavedCard;
import app.progress.LoadingDialog;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.wallet.AutoResolveHelper;
import com.google.android.gms.wallet.IsReadyToPayRequest;
import com.google.android.gms.wallet.PaymentData;
import com.google.android.gms.wallet.PaymentDataRequest;
import com.google.android.gms.wallet.PaymentsClient;
import com.google.android.gms.wallet.Wallet;
import com.wl.pastorder.PastOrderActivity;

import freshbytes.baodimsum.R;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class CartActivity extends BaseDrawerActivity
{
    public Context context;
    /**
     * Obtained once from Cart.getInstance(). The order type is not kept here: it is the static
     * Cart.orderType, which many methods in this class read and write directly.
     */
    final Cart cartManager = Cart.getInstance();
    ListView orderListView;
    TextView subTotalText, totalText, deliveryCostText, taxText, serviceFeeText, tipText,
            tipTitleText, discountAmountText, addressTextView, deliveryTypeText, pickupTypeText;
    View footerView;
    LinearLayout tipLayout,tipParent, deliveryParent, serviceFeeParent, couponDiscountParent;
    TextView noTipText, tip10Text, tip15Text, tip20Text, customTipText;
    RelativeLayout paymentCardScreen, customTipBg;
    ImageView pickupConfirmCheckbox;
    ImageView serviceFeeToolTip;
    CartItemAdapter itemAdapter;
    AddressListAdapter addressAdapter;
    MenuCategory cardAdapter;
    Button scheduleOrderButton;
    TextView scheduleOrderText;
    ImageView scheduleOrderIcon;
    ToggleButton couponApplyButton;
    TextView couponEdit;
    EditText orderInstructionEdit;
    LinearLayout deliveryTypeBg;
    /**
     * Built when the activity instance is constructed, so the number comes from the menu that is
     * current at that moment; onRequestPermissionsResult starts it when request code 1 is granted.
     */
    Intent callIntent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + StoreConfig.getCurrentMenu().getPhoneNumber()));
    /**
     * Shown in red on the address line when delivery is chosen without a verified address.
     * onCreate sets the default prompt, and selectAddress replaces it with the reason a geocode or
     * distance check failed.
     */
    String deliveryErrorMessage = "";
    /**
     * Created in onCreate; checkGooglePayReady and requestPayment both call it, so it must be set
     * before either runs.
     */
    private PaymentsClient walletClient;

    // Curbside Pickup
    ImageView curbsideCheckbox;
    LinearLayout llCurbside, curbsideCheckboxLayout;
    EditText vehicleMakeModelEdit, vehicleColorEdit;

    TextView tvCurbsideInstruction;
    RecyclerView cardRecyclerView;
    TextView editCardListText;

    /**
     * Only the readiness callback sets this to true; it stays false if the request cannot be
     * built, the check throws or the answer is no. The value is passed to
     * AppUtils.showPaymentDialog once an order passes validation.
     */
    boolean googlePayReady = false;
    /**
     * Handler on the main looper; the loadCards result and both coupon tasks are posted here
     * before they touch dialogs or views.
     */
    Handler mainHandler = new Handler(Looper.getMainLooper());

    @Override
    protected void onHeaderActionClicked()
    {

        // The header button's own label is the mode flag: "Edit" means items are not in edit mode,
        // so a press enters it. enterEditMode and exitEditMode swap the label to keep this test
        // correct.
        if(editButton.getText().toString().equals("Edit")) {
            enterEditMode();
        }else{
            exitEditMode();
        }
    }

    @Override
    protected void setupHeader() {
        super.setupHeader();
        headerIcon.setImageResource(R.drawable.ic_delivery);
    }

    public void refreshCart()
    {
        // updateTipSelection runs refreshSummary again at its end, so the totals are redrawn after
        // the tip highlight changes.
        refreshSummary();
        updateTipSelection();
    }

    void togglePickupConfirm() {
        // Flipping pickupConfirmed records the pickup confirmation. onPlaceOrderClicked blocks
        // multi-menu pickup orders until it is true.
        cartManager.pickupConfirmed = !cartManager.pickupConfirmed;
        updatePickupConfirmVisibility();
    }

    // curbside mode
    private void toggleCurbside() {
        // The cart flips curbsideMode, and the checkbox image and panel then follow the new value.
        // When it turns off, the vehicle fields are emptied, and because curbsideMode is already
        // false, resetCartMode also clears the stored vehicle.
        cartManager.toggleCurbside();
        curbsideCheckbox.setImageResource(cartManager.curbsideMode ? R.drawable.ic_checkbox_checked : R.drawable.ic_checkbox_unchecked);

        if (cartManager.curbsideMode) {
            llCurbside.setVisibility(View.VISIBLE);
            // A missing or empty instruction from the menu shows as blank text.
            tvCurbsideInstruction.setText(!TextUtils.isEmpty(StoreConfig.getCurrentMenu().curbsideInstructions) ? StoreConfig.getCurrentMenu().curbsideInstructions : "");
        } else {
            llCurbside.setVisibility(View.GONE);
            resetOrderFields();
            resetCartMode();
        }

    }

    private void initViews() {
        // The cart layout is inflated with no parent and added to base_container, which is
        // supplied by the drawer base class.
        LinearLayout main = findViewById(R.id.base_container);
        main.addView(getLayoutInflater().inflate(R.layout.activity_cart, null));
        customTipBg = findViewById(R.id.custom_tip_bg);
        paymentCardScreen = findViewById(R.id.paymentCardScreenRltv);

        TextView paytoLocation = findViewById(R.id.pay_to_loc);
        paytoLocation.setText("Pay "+ StoreConfig.getCurrentMenu().getName());
        paytoLocation.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
            }
        });
        TextView tvAddnewCrd = findViewById(R.id.add_new_card);
        tvAddnewCrd.setTextColor(MenuSettings.accentColor);
        // The add-card link and the cancel button of the card overlay are both handled by this
        // activity's onClick.
        tvAddnewCrd.setOnClickListener(this);
        findViewById(R.id.cancel_crd_pymnt).setOnClickListener(this);

        orderListView = findViewById(R.id.orderList);

        // Most of the totals and order fields are looked up from footerView, which is added as a
        // list footer so it scrolls after the cart items.
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        footerView = inflater.inflate(R.layout.footer_layout, null, false);
        orderListView.addFooterView(footerView);

        addressTextView = footerView.findViewById(R.id.address_text_view);
        deliveryTypeText = findViewById(R.id.order_type_delivery);
        pickupTypeText = findViewById(R.id.order_type_pickup);
        pickupConfirmCheckbox = findViewById(R.id.pickup_confirm_checkbox);
        pickupConfirmCheckbox.setColorFilter(MenuSettings.accentColor);
        pickupConfirmCheckbox.setOnClickListener(this);
        addressTextView.setOnClickListener(this);

        // curbside init
        curbsideCheckbox = findViewById(R.id.checkboxCurbside);
        curbsideCheckbox.setColorFilter(MenuSettings.accentColor);
        curbsideCheckboxLayout = findViewById(R.id.llCheckboxCurbside);
        curbsideCheckbox.setOnClickListener(this);
        curbsideCheckboxLayout.setOnClickListener(this);
        llCurbside = findViewById(R.id.llCurbside);
        tvCurbsideInstruction = findViewById(R.id.tvCurbsideInstruction);
        vehicleColorEdit = findViewById(R.id.etVehicleColor);
        vehicleMakeModelEdit = findViewById(R.id.etVehicleMakeModel);

        subTotalText = footerView.findViewById(R.id.sub_total_amt);
        totalText = footerView.findViewById(R.id.total_amt);

        scheduleOrderIcon = footerView.findViewById(R.id.schedule_order_icon);
        scheduleOrderText = footerView.findViewById(R.id.schedule_order_textv);
        scheduleOrderButton = footerView.findViewById(R.id.schedule_order_chbutton);
        // ORing the flag in adds an underline without dropping the paint flags already set.
        scheduleOrderButton.setPaintFlags(scheduleOrderButton.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

        deliveryCostText = footerView.findViewById(R.id.deliveryCost);
        taxText = footerView.findViewById(R.id.taxText);
        tipText = footerView.findViewById(R.id.tipText);
        serviceFeeText = footerView.findViewById(R.id.serviceFeeText);
        serviceFeeToolTip = findViewById(R.id.serviceFeeToolTip);

        TextView taxLabel = footerView.findViewById(R.id.taxLabel);
        // The rate text comes from getFormattedTaxes; for example, a formatted rate of 8.5 gives
        // "Tax 8.5%".
        taxLabel.setText("Tax " + StoreConfig.getCurrentMenu().getFormattedTaxes() + "%");

        LinearLayout subTotalParent = footerView.findViewById(R.id.subTotalParent);
        deliveryParent = footerView.findViewById(R.id.deliveryParent);
        LinearLayout taxParent = footerView.findViewById(R.id.taxParent);
        serviceFeeParent = footerView.findViewById(R.id.serviceFeeParent);
        tipParent = footerView.findViewById(R.id.tipParent);
        tipTitleText = footerView.findViewById(R.id.tipTitle);

        couponDiscountParent = footerView.findViewById(R.id.couponDiscountParent);
        discountAmountText = couponDiscountParent.findViewById(R.id.discount_amt);
        LinearLayout applyCouponlayout = footerView.findViewById(R.id.apply_coupon_lyt);

        couponEdit = applyCouponlayout.findViewById(R.id.coupon_txt);
        couponEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                couponEdit.setCursorVisible(true);
            }
        });

        // The cursor shows only while a code is being typed: a tap shows it, and the keyboard's
        // done action or a checked toggle hides it. Returning false lets the default done handling
        // go on.
        couponEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    couponEdit.setCursorVisible(false);
                }
                return false;
            }
        });
        couponApplyButton = applyCouponlayout.findViewById(R.id.couponApplyButton);
        couponApplyButton.setTextColor(MenuSettings.accentColor);
        AppUtils.strokedBackground(context, couponApplyButton);
        couponApplyButton.setOnClickListener(this);
        // The checked-state listener does the coupon work. Calls to setChecked also fire it when
        // the state changes, so the "Apply Coupon" alert button and updateCouponView start
        // validation through it.
        couponApplyButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                        @Override
                         public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            if (isChecked) {
                                couponEdit.setCursorVisible(false);
                                applyCoupon();
                            } else {
                                removeCoupon();
                            }
                        }
                        });
        orderInstructionEdit = footerView.findViewById(R.id.orderInstruction);
        // Pan mode shifts the window so the focused footer field stays above the keyboard, instead
        // of resizing the list.
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        orderInstructionEdit.setRawInputType(InputType.TYPE_CLASS_TEXT);

        tipLayout = footerView.findViewById(R.id.tip_layout);

        noTipText = findViewById(R.id.txt_no_tip);
        tip10Text = findViewById(R.id.txt_tip_10);
        tip15Text = findViewById(R.id.txt_tip_15);
        tip20Text = findViewById(R.id.txt_tip_20);
        customTipText = findViewById(R.id.txt_tip_custom);
        this.noTipText.setOnClickListener(this);
        this.tip10Text.setOnClickListener(this);
        this.tip15Text.setOnClickListener(this);
        this.tip20Text.setOnClickListener(this);
        this.customTipText.setOnClickListener(this);
        this.footerButton.setOnClickListener(this);
        deliveryTypeText.setOnClickListener(this);
        pickupTypeText.setOnClickListener(this);
        scheduleOrderButton.setOnClickListener(this);
        findViewById(R.id.addAnotherItem).setOnClickListener(this);


        }

    /**** InitializeCreditCard List ****/
    private void initCardList(){
        // Runs once the saved cards have loaded. It binds them through a MenuCategory adapter and
        // shows the card overlay. While paymentCardScreen is visible, refreshSummary leaves the
        // footer button alone, so the pay label that sends onPlaceOrderClicked down the saved-card
        // path stays in place.
        cardRecyclerView = findViewById(R.id.cardList);
        editCardListText = findViewById(R.id.edit_pymnt_crd_list);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(context);
        cardRecyclerView.setLayoutManager(linearLayoutManager);
        cardAdapter = new MenuCategory(context, false);
        cardRecyclerView.setAdapter(cardAdapter);
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(cardRecyclerView.getContext(),
                linearLayoutManager.getOrientation());
        cardRecyclerView.addItemDecoration(dividerItemDecoration);
        this.editCardListText.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v) {
                // The link's own text is the mode flag and is compared case-insensitively with the
                // edit string resource. Each tap swaps the text and the adapter's edit mode
                // together.
                if(editCardListText.getText().toString().equalsIgnoreCase(getResources().getString(R.string.edit)))
                {
                    editCardListText.setText(getResources().getString(R.string.done));
                    cardAdapter.setEditMode(true);
                }else {
                    editCardListText.setText(getResources().getString(R.string.edit));
                    cardAdapter.setEditMode(false);
                }
            }
        });
        this.paymentCardScreen.setVisibility(View.VISIBLE);
    }

    //check if device is ready for google pay
    private void checkGooglePayReady() {
        // The readiness request is built from the JSON that GooglePayRequests supplies; if the
        // JSON or the parsed request is missing, Google Pay stays unavailable. The answer arrives
        // asynchronously, so a payment dialog opened before it completes is given false.
        JSONObject isReadyToPayJson = GooglePayRequests.getIsReadyToPayRequest();
        if (isReadyToPayJson == null) {
            googlePayReady = false;
            return;
        }

        IsReadyToPayRequest request = IsReadyToPayRequest.fromJson(isReadyToPayJson.toString());
        if (request == null) {
            googlePayReady = false;
            return;
        }

        Task<Boolean> task = walletClient.isReadyToPay(request);
        task.addOnCompleteListener(new OnCompleteListener<Boolean>() {
            @Override
            public void onComplete(Task<Boolean> task) {
                try {
                    // getResult rethrows an API failure as ApiException. In that case, or when the
                    // result is false, googlePayReady is left as it was.
                    boolean result = task.getResult(ApiException.class);
                    if (result) {
                        googlePayReady = true;
                    }
                } catch (ApiException exception) {

                }
            }
        });
    }

    final void removeCoupon() {
        // The code field, toggle and discount row are reset, the cart's coupon is cleared, and
        // then the totals and footer button are redrawn. When this runs while the toggle is
        // checked, unchecking it fires the listener, which calls this method once more; that
        // second pass finds the toggle already unchecked and goes no further.
        couponEdit.setText("");
        couponEdit.setClickable(true);
        couponEdit.setCursorVisible(false);
        couponApplyButton.setChecked(false);
        couponDiscountParent.setVisibility(View.GONE);

        cartManager.resetCoupon();

        refreshSummary();

        updatePlaceOrderButton();
    }

    // clears the stored vehicle unless curbside is on, then turns curbside off
    private void resetCartMode() {
        if (!cartManager.curbsideMode)
            cartManager.clearVehicle();
        cartManager.disableCurbside();
    }

    private void resetOrderFields() {
        // This clears curbside state in the cart and empties the vehicle fields. It runs when
        // curbside is unchecked, whenever the order type is not pickup during refreshOrderTypeUi,
        // and after an order succeeds.
        resetCartMode();
        curbsideCheckbox.setImageResource(R.drawable.ic_checkbox_unchecked);
        llCurbside.setVisibility(View.GONE);
        vehicleMakeModelEdit.setText("");
        vehicleColorEdit.setText("");
    }

    private void clearOrderInstruction() {
        // Both copies are cleared because setupOrderViews refills the field from the cart and
        // onPause writes the field back into it.
        this.cartManager.setChefInstructions("");
        this.orderInstructionEdit.setText("");
    }

    private void clearDeliveryAddress() {
        // With no address selected, refreshOrderTypeUi shows deliveryErrorMessage in red for a
        // delivery order, so callers set that message before calling this.
        this.cartManager.selectedAddress = null;
        refreshOrderTypeUi();
    }

    // forces the checkbox selection, showing current vehicle if there is one
    private void showCurbsideDetails() {
        curbsideCheckbox.setImageResource(R.drawable.ic_checkbox_checked);
        llCurbside.setVisibility(View.VISIBLE);
        tvCurbsideInstruction.setText(!TextUtils.isEmpty(StoreConfig.getCurrentMenu().curbsideInstructions) ? StoreConfig.getCurrentMenu().curbsideInstructions : "");

        if (cartManager.getVehicle() != null) {
            vehicleMakeModelEdit.setText(cartManager.getVehicle().getMakeModel());
            vehicleColorEdit.setText(cartManager.getVehicle().getColor());
        }
    }

    private void applyTheme() {
        ((ImageView) findViewById(R.id.add_item_icon)).setColorFilter(MenuSettings.accentColor);

        findViewById(R.id.separator).setBackgroundColor(MenuSettings.accentColor);

        deliveryTypeBg = footerView.findViewById(R.id.delivery_type_bg);
        deliveryTypeBg.setBackgroundColor(MenuSettings.accentColor);
        deliveryTypeText.setBackgroundColor(MenuSettings.accentColor);
        pickupTypeText.setBackgroundColor(MenuSettings.accentColor);

        orderListView.setDivider(new ColorDrawable(MenuSettings.accentColor));
        orderListView.setDividerHeight(1);

        orderInstructionEdit.setBackgroundColor(MenuSettings.secondaryColor2);
    }

    private void updateTitle() {
        // For example, a menu named Cafe with a total quantity of 3 gives "Cafe (3) ".
        // refreshSummary calls this so the count follows quantity changes.
        String title = StoreConfig.getCurrentMenu().getName() + " (" + cartManager.getTotalQuantity() + ") ";
        setHeaderTitles(title, StoreConfig.getCurrentMenu().getSubtitle());
    }

    private void showDeliveryFee() {
        // This only ever shows the delivery row, never hides it; refreshOrderTypeUi hides
        // deliveryParent first so that switching back to pickup removes it.
        if(Cart.orderType == Order.OrderType.Delivery) {
            if (deliveryParent.getVisibility() == View.GONE)
                deliveryParent.setVisibility(View.VISIBLE);

            deliveryCostText.setText(AppUtils.formatPrice(cartManager.getDeliveryFee()));
        }
    }

    private void showDeliveryPopup(final View view) {

        // The saved addresses appear in a popup placed at the vertical position of the order-type
        // bar. Row 0 is ignored by both click handlers, rows 1 to size map to DataStore.addresses
        // at index minus one, and row size plus 1 opens AddAddressActivity for a new address.
        LayoutInflater inflater = (LayoutInflater) getBaseContext().getSystemService(LAYOUT_INFLATER_SERVICE);
        View popupView = inflater.inflate(R.layout.floating_list, null);
        final PopupWindow popup = new PopupWindow(popupView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        popup.setOutsideTouchable(true);
        popup.setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);
        popup.setTouchInterceptor(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // ACTION_OUTSIDE reaches this interceptor because the popup is set
                // outside-touchable. Dismissing here also redraws the order-type bar, which was
                // switched to delivery before the popup opened.
                if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
                    popup.dismiss();
                    refreshOrderTypeUi();
                    return true;
                }
                return false;
            }
        });

        ListView groupList = popupView.findViewById(R.id.groupList);

        groupList.setAdapter(addressAdapter);
        groupList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Example: with 3 saved addresses, row 4 is the add row and rows 1 to 3 select an
                // address. The popup stays open while the add screen runs, and request code 99
                // makes onActivityResult refresh addressAdapter.
                if( i == DataStore.addresses.size() + 1){
                    Intent intent = new Intent(CartActivity.this, AddAddressActivity.class);
                    intent.putExtra("selectedIndex", -1);
                    startActivityForResult(intent, 99);
                }
                else if( i > 0)
                {
                    selectAddress(i);
                    popup.dismiss();
                }
            }
        });
        groupList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, long l) {
                // A long press on an address row (rows 1 to size) opens that address for editing.
                if (i < 1 || i > DataStore.addresses.size())
                    return false;
                Intent intent = new Intent(CartActivity.this, AddAddressActivity.class);
                // The editor receives the zero-based address index here, while the add row passes
                // -1.
                intent.putExtra("selectedIndex", i - 1);
                startActivityForResult(intent, 99);
                return true;
            }
        });

        // The Y offset is deliveryTypeBg's position within its parent, rounded to whole pixels; X
        // is 0 from the start edge.
        popup.showAtLocation(deliveryTypeText, Gravity.START | Gravity.TOP, 0, Math.round(deliveryTypeBg.getY()));
    }

    private void selectDeliveryAddress(DeliveryAddress address, int index)
    {
        cartManager.selectedAddress = address;
        // position keeps the popup row, which is one more than the address's index in
        // DataStore.addresses.
        cartManager.selectedAddress.position = index;
        Cart.orderType = Order.OrderType.Delivery;
    }

    public void updatePlaceOrderButton() {

        // For a delivery order on a menu with delivery info, a positive shortfall disables the
        // button and shows it, e.g. 4.5 remaining reads "You need" plus the formatted 4.5 plus "
        // more for delivery". Otherwise the button is enabled with the place-order label and the
        // total. onPlaceOrderClicked picks its path by whether the button text contains "PLACE
        // ORDER".
        if (Cart.orderType == Order.OrderType.Delivery) {
            if (StoreConfig.getCurrentMenu().hasDeliveryInfo()) {
                double amountRemaining = cartManager.getAmountRemaining();
                if (amountRemaining > 0) {
                    footerButton.setText("You need " + AppUtils.formatPrice(amountRemaining) + " more for delivery");
                    footerButton.setEnabled(false);
                    return;
                }
            }
            else {
                // Without delivery info only the address line changes, and execution falls through
                // to enable the place-order button.
                addressTextView.setText(getString(R.string.DELIVERY_NOT_AVAILABLE));
            }
        }

        footerButton.setText(getString(R.string.place_order_label, AppUtils.formatPrice(cartManager.getTotal())));
        footerButton.setEnabled(true);
    }

    void updateScheduleLabel() {
        // A null scheduledAt means the order is for as soon as possible; a set time shows a check
        // icon and the formatted date.
        scheduleOrderIcon.setImageResource(cartManager.scheduledAt == null ? R.drawable.ic_schedule_black_icon : R.drawable.ic_check_primary);
        scheduleOrderText.setText(cartManager.scheduledAt == null ? "As soon as possible" : HoursUtils.formatDate(cartManager.scheduledAt));
    }

    public void updateTipSelection()
    {
        updateTipLabels();
        resetTipColors();
        // All five buttons are reset to white first. A key that matches none of the five constants
        // leaves every button unhighlighted.
        String key = cartManager.getTipKey();

        if (key.equals(AppConfig.TIP_NONE)) {
            noTipText.setBackgroundColor(MenuSettings.accentColor);
            noTipText.setTextColor(Color.WHITE);
        } else if (key.equals(AppConfig.TIP_10)) {
            tip10Text.setBackgroundColor(MenuSettings.accentColor);
            tip10Text.setTextColor(Color.WHITE);
        } else if (key.equals(AppConfig.TIP_15)) {
            tip15Text.setBackgroundColor(MenuSettings.accentColor);
            tip15Text.setTextColor(Color.WHITE);
        } else if (key.equals(AppConfig.TIP_20)) {
            tip20Text.setBackgroundColor(MenuSettings.accentColor);
            tip20Text.setTextColor(Color.WHITE);
        } else if (key.equals(AppConfig.TIP_CUSTOM)) {
            customTipText.setBackgroundColor(MenuSettings.accentColor);
            customTipText.setTextColor(Color.WHITE);
            customTipText.setText(getString(R.string.tip_label, AppConfig.TIP_CUSTOM, AppUtils.formatPrice(cartManager.getTipFor(AppConfig.TIP_CUSTOM))));
        }

        // The selected amount and the totals are redrawn last, so they reflect the tip key just
        // highlighted.
        updateTipAmount();
        refreshSummary();
    }

    boolean validateSchedule() {
        // checkAvailability returns a reason string when an item cannot be ordered at scheduledAt,
        // and null when it can. The first item with a reason shows one alert that offers the
        // schedule screen and ends the check with false, so later items are reported only on the
        // next attempt.
        for (CartItem item : cartManager.items) {
            String reason = item.getMenuItem().checkAvailability(cartManager.scheduledAt);

            if (reason != null) {

                AlertDialog.Builder builder = new AlertDialog.Builder(this.context);
                builder.setTitle("Alert");
                builder.setMessage(reason);
                builder.setPositiveButton("Schedule", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(context, ScheduleOrderActivity.class);
                        startActivity(intent);
                    }
                });
                builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                builder.show();

                return false;
            }
        }

        return true;
    }


    void selectAddress(final int addrPos)
    {
        // An empty address list stops here with an alert, before get(addrPos - 1) could fail.
        if (DataStore.addresses.isEmpty()) {
            AppUtils.createAlertDialog(context, "No delivery address present!", "Please add delivery address to proceed!", "Ok").show();
            return;
        }

        // addrPos is the one-based popup row, so row 2 reads index 1.
        final DeliveryAddress selectedAddress = DataStore.addresses.get(addrPos - 1);

        // The address is set on the cart and the order type becomes Delivery before any check.
        // Geocoding and the distance check then either keep the address and redraw, or clear it
        // and show an alert.
        selectDeliveryAddress(selectedAddress, addrPos);

        // The alert message quotes the address, e.g. the COULD_NOT_CALCULATE_DISTANCE text, then
        // "' 12 Main St '", then VERIFY_ADDRESS. The deliveryErrorMessage set on failure leaves
        // the address out.
        final String errorMessage = getString(R.string.COULD_NOT_CALCULATE_DISTANCE) + "' " + selectedAddress.getFormatted(false) + " '" + getString(R.string.VERIFY_ADDRESS);

        AppUtils.geocodeAddress(context, selectedAddress.getFormatted(false), new LocationCallback<LatLng>() {
            @Override
            public void onSuccess(LatLng position) {
                cartManager.validateDeliveryDistance(position, new DistanceCallback() {
                    @Override
                    public void onFailure(String message) {
                        deliveryErrorMessage = getString(R.string.COULD_NOT_CALCULATE_DISTANCE) + getString(R.string.VERIFY_ADDRESS);
                        clearDeliveryAddress();
                        AppUtils.createAlertDialog(context, getString(R.string.DELIVERY_RADIUS_EXCEEDED),
                                errorMessage, "Ok").show();
                    }

                    @Override
                    public void onResult(String outOfRange) {
                        // The out-of-range flag arrives as text; Boolean.parseBoolean treats
                        // anything except "true" (any case) as in range.
                        if (Boolean.parseBoolean(outOfRange)) {
                            deliveryErrorMessage = getString(R.string.NOT_AVAILABLE_FOR_DELIVERY);
                            clearDeliveryAddress();
                            AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
                            alertDialog.setTitle(getString(R.string.DELIVERY_RADIUS_EXCEEDED));
                            alertDialog.setMessage(getString(R.string.NOT_AVAILABLE_FOR_DELIVERY));
                            alertDialog.setNegativeButton("Ok", null);
                            alertDialog.show();
                        } else {
                            // An in-range address stays selected; refreshOrderTypeUi shows it only
                            // if the cart reports it verified, and otherwise shows
                            // deliveryErrorMessage.
                            refreshOrderTypeUi();
                        }
                    }
                });
            }

            @Override
            public void onError(String message) {
                deliveryErrorMessage = getString(R.string.COULD_NOT_CALCULATE_DISTANCE) + getString(R.string.VERIFY_ADDRESS);
                clearDeliveryAddress();
                AppUtils.createAlertDialog(context, getString(R.string.DELIVERY_RADIUS_EXCEEDED),
                        errorMessage, "Ok").show();
            }
        });
    }

    LoadingDialog progressDialog;

    void submitPayment(String paymentToken, Boolean isSavedCard) {
        // This is the final step of both payment paths. The session is checked before the JSON is
        // built and again after the token is added; if it is missing, the login screen opens and
        // no order is sent.
        if (ApiClient.isSessionMissing()) {
            openLogin();
            return;
        }

        // Stored first so the cart holds the instruction as currently typed when it builds the
        // order JSON.
        saveOrderInstruction();

        JSONObject request = cartManager.buildOrderJson();

        if (request == null) {
            AppUtils.createAlertDialog(context, "Alert!", "Something went wrong, please contact support.", "Ok").show();
            Log.d("CartCollection", "getParam() returns null");
            return;
        }

        // Callers pass true for a saved card, which adds the customer id, and false for Google
        // Pay.
        try {
            // isSavedCard is a boxed Boolean. Callers here pass true for a saved card, which adds
            // the customer id, and false for Google Pay. A null would fail on unboxing.
            request.put("paymentToken", paymentToken);
            if (isSavedCard) {
                request.put("customerId", User.getCurrentUser().getCusId());
            }
            if (ApiClient.isSessionMissing()) {
                openLogin();
                return;
            }
            // The loading dialog stays up until the order callback runs, and both outcomes dismiss
            // it.
            final LoadingDialog dialog = LoadingDialog.show(context, "", false, false, null);

            cartManager.placeOrder(request, new OrderCallback() {
                // order placement result
                @Override
                public void onResult(ArrayList<String> orderIds, String errorMessage) {
                    dialog.dismiss();

                    if (errorMessage != null) {
                        AppUtils.createAlertDialog(context, "Error",
                                errorMessage, "Ok").show();
                    } else {
                        // On success the cart, instruction, curbside fields and vehicle are
                        // cleared before the past-order screen opens with the first returned order
                        // id, and this screen finishes.
                        cartManager.clearCart();
                        clearOrderInstruction();
                        resetOrderFields();
                        cartManager.clearVehicle();
                        Intent intent = new Intent(context, PastOrderActivity.class);
                        intent.putExtra("orderId", orderIds.get(0));
                        startActivity(intent);
                        finish();
                    }
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Request codes match the launches in this class: 99 from the address screens, 100 from
        // the add-card screen, and 42 from the Google Pay sheet through AutoResolveHelper. Code 99
        // returns early, and 100 continues into the switch, which has no case for it.
        if (requestCode == 99 && resultCode == RESULT_OK) {
            addressAdapter.notifyDataSetChanged();
            return;
        }
        if (requestCode == 100 && resultCode == RESULT_OK) {
            if(cardAdapter != null)
                cardAdapter.notifyDataSetChanged();
        }
        switch (requestCode)
        {
            case 42:
                switch (resultCode)
                {
                    case Activity.RESULT_OK:
                        // The tokenization token is itself a JSON string, and its "id" field is
                        // sent as the payment token. A parse failure only prints the stack trace,
                        // and no order is placed.
                        String paymentDataJson = PaymentData.getFromIntent(data).toJson();
                        try
                        {
                            JSONObject paymentData = new JSONObject(paymentDataJson);
                            JSONObject paymentMethodData = paymentData.getJSONObject("paymentMethodData");
                            JSONObject tokenData = paymentMethodData.getJSONObject("tokenizationData");
                            String token = tokenData.getString("token");
                            tokenData = new JSONObject(token);
                            submitPayment(tokenData.getString("id"), false);
                        }
                        catch (JSONException e)
                        {
                            e.printStackTrace();
                        }
                        break;
                    // Other result codes, such as a cancel, match no case and do nothing.
                    case AutoResolveHelper.RESULT_ERROR:
                        AutoResolveHelper.getStatusFromIntent(data);
                        break;
                }

        }
    }

    @Override
    public void onClick(View view)
    {
        // Each id is tested with its own if rather than else-if, and a few branches return early.
        // The ids include views registered with this listener and buttons of the payment dialog,
        // such as txtGooglePay and txtPayWithCard.
        if (view.getId() == R.id.cancel_crd_pymnt)
        {
            updatePlaceOrderButton();
            paymentCardScreen.setVisibility(View.GONE);
        }

        // The checkbox and the address line both toggle pickup confirmation.
        // updatePickupConfirmVisibility shows the checkbox only for pickup orders when there is
        // more than one menu.
        if (view.getId() == R.id.pickup_confirm_checkbox || view.getId() == R.id.address_text_view) {
            togglePickupConfirm();
        }

        if (view.getId() == R.id.checkboxCurbside || view.getId() == R.id.llCheckboxCurbside) {
            toggleCurbside();
        }

        if(view.getId() == R.id.add_new_card)
        {
            Intent addCardIntent = new Intent(context, AddCardDetailActivity.class);
            startActivityForResult(addCardIntent, 100);
        }

        if (view.getId() == R.id.addAnotherItem) {
            Intent intent = MenuSettings.createMenuIntent(context);
            startActivity(intent);
            finish();
        }

        if (view.getId() == R.id.footer_btn) {
            if (User.getCurrentUser() != null) {
                onPlaceOrderClicked();
            } else {
                openLogin();
            }
        }
        // Delivery is chosen with the delivery tab, or by tapping the address line while already
        // in delivery, which reopens the address list. Each time, the tip key is set to TIP_20,
        // replacing any earlier tip choice, and then delivery info and the session are checked
        // before the popup opens.
        if (view.getId() == R.id.order_type_delivery || ((Cart.orderType == Order.OrderType.Delivery) && view.getId() == R.id.address_text_view)) {

            Cart.orderType = Order.OrderType.Delivery;
            cartManager.setTipKey(AppConfig.TIP_20);
            updateTipSelection();

            if (!StoreConfig.getCurrentMenu().hasDeliveryInfo()) {
                AppUtils.createAlertDialog(context, "Alert!", getString(R.string.DELIVERY_NOT_AVAILABLE), "Ok").show();
                refreshOrderTypeUi();
                return;
            }

            if (ApiClient.isSessionMissing()) {
                openLogin();
                return;
            }

            DataStore.refreshAddresses();
            showDeliveryPopup(view);

        }

        if (view.getId() == R.id.order_type_pickup) {
            // Pickup resets the tip key to TIP_NONE, and refreshOrderTypeUi then shows the
            // curbside option if the store enables it.
            Cart.orderType = Order.OrderType.PickUp;
            cartManager.setTipKey(AppConfig.TIP_NONE);
            updateTipSelection();
            refreshOrderTypeUi();
        }

        if (view.getId() == R.id.btnDialogCancel) {
            AppUtils.dismissDialog();
        }

        if (view.getId() == R.id.txtGooglePay) {
            AppUtils.dismissDialog();
            requestPayment(view);
        }

        if (view.getId() == R.id.txtPayWithCard) {
            AppUtils.dismissDialog();
            if (ApiClient.isSessionMissing()) {
                openLogin();
                return;
            }
            // Without a customer id, card loading is skipped and the add-card screen opens with
            // request code 100.
            if (User.getCurrentUser().getCusId() == null) {
                openAddCard();
                return;
            }
            progressDialog = LoadingDialog.show(context, "", false, false, null);
            // load user cards
            ServerApi.loadCards(new OrderCallback() {
                @Override
                public void onResult(ArrayList<String> data, String error) {
                    // The result is posted to mainHandler so the dialog and views are handled on
                    // the UI thread. On error only an alert shows; on success the footer takes the
                    // pay label, which lacks "PLACE ORDER", and the card list opens.
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            progressDialog.hide();
                            if (error != null) {
                                AppUtils.createAlertDialog(context, "Error",
                                        error, "Ok").show();
                                return;
                            }

                            footerButton.setText(getString(R.string.pay_label, AppUtils.formatPrice(cartManager.getTotal())));
                            initCardList();
                        }
                    });
                }
            });
        }
        if (view.getId() == R.id.schedule_order_chbutton) {
            Intent intent = new Intent(context, ScheduleOrderActivity.class);
            startActivity(intent);
        }
        if (view.getId() == R.id.txt_no_tip) {
            cartManager.setTipKey(AppConfig.TIP_NONE);
            updateTipSelection();

        }
        if (view.getId() == R.id.txt_tip_10) {
            cartManager.setTipKey(AppConfig.TIP_10);
            updateTipSelection();
        }
        if (view.getId() == R.id.txt_tip_15) {
            cartManager.setTipKey(AppConfig.TIP_15);
            updateTipSelection();
        }
        if (view.getId() == R.id.txt_tip_20) {
            cartManager.setTipKey(AppConfig.TIP_20);
            updateTipSelection();
        }
        if (view.getId() == R.id.txt_tip_custom) {
            // The overlay shows the current tip label and takes focus in the amount field before
            // the done handler is attached.
            customTipBg.setVisibility(View.VISIBLE);
            TextView customTipLabel = findViewById(R.id.custom_tip_lbl);
            customTipLabel.setText(cartManager.getTipLabel());
            final EditText customTipEdit = findViewById(R.id.custom_tip_edt_txt);
            customTipEdit.requestFocus();
            // Setting the listener on each open replaces the previous one, so only one done
            // handler is ever active. An empty field, or one that is no number such as a lone
            // ".", keeps the current tip. Otherwise the value, rounded to cents, is stored under
            // TIP_CUSTOM in tipRates and selected.
            findViewById(R.id.doneTxtVew).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    String tipAmount = customTipEdit.getText().toString();
                    if (!tipAmount.isEmpty()) {
                        try {
                            double value = AppUtils.roundToCents(Double.parseDouble(tipAmount));
                            cartManager.setTipKey(AppConfig.TIP_CUSTOM);
                            cartManager.tipRates.put(AppConfig.TIP_CUSTOM, value);
                            updateTipSelection();
                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                        }
                    }
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                    customTipBg.setVisibility(View.GONE);
                }
            });
            // SHOW_IMPLICIT asks for the keyboard for the focused amount field; the done handler
            // hides it again.
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(customTipEdit, InputMethodManager.SHOW_IMPLICIT);
        }
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // context must be set before initViews, which uses it for the inflater, the coupon
        // background and the adapters. After that, applyTheme colors the views initViews found,
        // and walletClient is created before checkGooglePayReady uses it.
        this.context = this;
        initViews();
        updateTitle();
        setActionType(ActionType.Edit);
        setHeaderActionVisible(true);

        applyTheme();

        // The default address-line prompt stays until an address check replaces it.
        deliveryErrorMessage = getString(R.string.SELECT_DELIVERY_ADDRESS);

        brandingView.setVisibility(View.GONE);
        brandingFooter.setVisibility(View.GONE);
        Wallet.WalletOptions.Builder builder = new Wallet.WalletOptions.Builder();
        builder.setEnvironment(1);
        walletClient = Wallet.getPaymentsClient(this, builder.build());
        checkGooglePayReady();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The typed instruction is written into the cart so it outlasts leaving the screen;
        // setupOrderViews puts it back into the field on resume.
        saveOrderInstruction();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
           case 1:
                // For request code 1, callIntent starts only if the first result is granted; an
                // empty result counts as denied.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startActivity(callIntent);
                } else {
                    AppUtils.showToast(context, "Permission denied !");
                }
                break;
        }
    }
    @Override
    protected void onResume()
    {
        super.onResume();
        // This runs on every resume, so cart, address and schedule changes made on other screens
        // show up here; the adapters are recreated each time.
        setupOrderViews();
        updateScheduleLabel();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Leaving edit mode when the screen stops resets the header label and item rows for the
        // next visit; itemAdapter exists by then because onResume created it.
        exitEditMode();
    }

    public void setupOrderViews()
    {
        addressAdapter = new AddressListAdapter(context);
        // A tap on an item opens ItemDetailActivity with the menu item id and the item's position
        // in the cart.
        itemAdapter = new CartItemAdapter(this, new CartItemAdapter.ItemClickListener() {
            @Override
            public void onItemClick(CartItem item, int pos) {
                Intent intent = new Intent(CartActivity.this, ItemDetailActivity.class);
                intent.putExtra("item_id", item.getMenuItem().getId());
                intent.putExtra("position", pos);
                startActivity(intent);
            }
        });
        orderListView.setAdapter(itemAdapter);
        // refreshOrderTypeUi calls refreshSummary, so the totals are current before the coupon,
        // instruction and tip views are restored.
        refreshOrderTypeUi();
        updateCouponView();

        orderInstructionEdit.setText(cartManager.getChefInstructions());

        updateTipSelection();
    }


    public void openNewOrder() {
        Intent intent = MenuSettings.createMenuIntent(getApplicationContext());
        startActivity(intent);
        finish();
    }

    public void updatePickupConfirmVisibility() {
        // Same condition that onPlaceOrderClicked uses before it demands pickup confirmation.
        if (StoreConfig.getMenuCount() > 1 && Cart.orderType == Order.OrderType.PickUp) {
            pickupConfirmCheckbox.setImageResource(cartManager.pickupConfirmed ? R.drawable.ic_checkbox_checked : R.drawable.ic_checkbox_unchecked);
            pickupConfirmCheckbox.setVisibility(View.VISIBLE);
        }
        else {
            pickupConfirmCheckbox.setVisibility(View.GONE);
        }
    }

    private void saveOrderInstruction() {
        String instruction = orderInstructionEdit.getText().toString();
        cartManager.setChefInstructions(instruction);
    }

    private void updateServiceFeeView() {
        // With no service fee the method returns without hiding the row, so the row keeps whatever
        // visibility it already has.
        if (!StoreConfig.getCurrentMenu().hasServiceFee())
            return;

        serviceFeeParent.setVisibility(View.VISIBLE);

        // The tooltip icon shows only when the fee label is non-empty. mutate gives this drawable
        // its own state, so the tint does not carry over to other uses of the same resource.
        serviceFeeToolTip.setVisibility(TextUtils.isEmpty(cartManager.getServiceFeeLabel()) ? View.GONE : View.VISIBLE);
        serviceFeeToolTip.getDrawable().mutate().setColorFilter(getResources().getColor(R.color.black_light_color), PorterDuff.Mode.SRC_IN);

        serviceFeeText.setText(AppUtils.formatPrice(cartManager.getServiceFee()));

        // A new listener replaces the old one on each refresh, and it reads the fee label when
        // tapped.
        serviceFeeToolTip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Tooltip tooltip = new Tooltip(CartActivity.this, CartActivity.this.cartManager.getServiceFeeLabel());
                tooltip.show(serviceFeeToolTip, true);
            }
        });
    }

    private void updateCouponView() {
        // This restores a coupon kept in the cart after the screen is rebuilt. If the toggle was
        // unchecked, setChecked(true) fires its listener, which runs applyCoupon and validates the
        // code on the server again.
        Coupon coupon = cartManager.getCoupon();

        if (coupon == null)
            return;

        couponEdit.setText(coupon.getCode());

        if (coupon.isValid()) {
            couponApplyButton.setChecked(true);
            couponDiscountParent.setVisibility(View.VISIBLE);
            discountAmountText.setText("-" + AppUtils.formatPrice(cartManager.refreshDiscount()));
        }
    }

    public void applyCoupon() {
        // Without a session the coupon is removed and login opens. An empty trimmed code unchecks
        // the toggle and shows an alert. Otherwise the server checks the code against the current
        // subtotal, and CouponCallback later dismisses the dialog and applies or removes the
        // coupon on the main thread.
        if (ApiClient.isSessionMissing()) {
            removeCoupon();
            openLogin();
            return;
        }
        String couponText = couponEdit.getText().toString().trim();

        if (couponText == null || couponText.isEmpty()) {
            AppUtils.createAlertDialog(context, "Alert!", "Please enter coupon code to apply", "Ok").show();
            couponApplyButton.setChecked(false);
            return;
        }

        Coupon coupon = new Coupon(couponText);
        final LoadingDialog dialog = LoadingDialog.show(context, "", false, false, null);
        coupon.validateOnServer(cartManager.getSubtotal(), new CouponCallback(this,dialog,coupon));
    }

    public void requestPayment(View v) {
        // If the request JSON or the parsed request is missing, nothing happens. Otherwise
        // AutoResolveHelper shows the payment sheet and delivers its result to onActivityResult
        // under request code 42.
        JSONObject paymentDataRequestJson = GooglePayRequests.getPaymentDataRequest();
        if (paymentDataRequestJson == null) {
            return;
        }

        PaymentDataRequest request = PaymentDataRequest.fromJson(paymentDataRequestJson.toString());
        if (request != null) {
            Task<PaymentData> futurePaymentData = walletClient.loadPaymentData(request);
            AutoResolveHelper.resolveTask(futurePaymentData, this, 42);
        }
    }

    void openLogin() {
        Intent i = new Intent(this, LoginActivity.class);
        startActivity(i);
    }
    void openAddCard() {
        Intent i = new Intent(this, AddCardDetailActivity.class);
        startActivityForResult(i, 100);
    }
    public void updateTipLabels() {
        noTipText.setText(AppConfig.TIP_NONE);
        // Every amount is fetched again from getTipFor on each call, and tip_label joins the key
        // with the formatted amount.
        tip10Text.setText(getString(R.string.tip_label, AppConfig.TIP_10, AppUtils.formatPrice(cartManager.getTipFor(AppConfig.TIP_10))));
        tip15Text.setText(getString(R.string.tip_label, AppConfig.TIP_15, AppUtils.formatPrice(cartManager.getTipFor(AppConfig.TIP_15))));
        tip20Text.setText(getString(R.string.tip_label, AppConfig.TIP_20, AppUtils.formatPrice(cartManager.getTipFor(AppConfig.TIP_20))));
        customTipText.setText(getString(R.string.tip_label, AppConfig.TIP_CUSTOM, AppUtils.formatPrice(cartManager.getTipFor(AppConfig.TIP_CUSTOM))));
    }
    void exitEditMode() {
        // "Edit" is the text onHeaderActionClicked reads to know that edit mode is off.
        cartManager.setItemsEditMode(false);
        editButton.setText("Edit");
        itemAdapter.notifyDataSetChanged();
    }

    public void resetTipColors() {
        noTipText.setBackgroundColor(Color.WHITE);
        tip10Text.setBackgroundColor(Color.WHITE);
        tip15Text.setBackgroundColor(Color.WHITE);
        tip20Text.setBackgroundColor(Color.WHITE);
        customTipText.setBackgroundColor(Color.WHITE);

        noTipText.setTextColor(Color.BLACK);
        tip10Text.setTextColor(Color.BLACK);
        tip15Text.setTextColor(Color.BLACK);
        tip20Text.setTextColor(Color.BLACK);
        customTipText.setTextColor(Color.BLACK);
    }
    void enterEditMode() {
        cartManager.setItemsEditMode(true);
        // "Done" tells onHeaderActionClicked that the next press should leave edit mode.
        editButton.setText("Done");
        itemAdapter.notifyDataSetChanged();
    }
    public void updateTipAmount() {
        // Shows the amount for whichever tip key is currently selected.
        tipText.setText(AppUtils.formatPrice(cartManager.getTipFor(cartManager.getTipKey())));
    }
    public void refreshSummary() {
        // Every total is redrawn from the cart. The discount text updates only while a coupon with
        // a discount exists; coupon code elsewhere controls whether its row is visible.
        showDeliveryFee();
        updateServiceFeeView();
        subTotalText.setText(AppUtils.formatPrice(cartManager.getSubtotal()));
        totalText.setText(AppUtils.formatPrice(cartManager.getTotal()));
        taxText.setText(AppUtils.formatPrice(cartManager.getTaxes()));
        if(cartManager.getCoupon()!=null && cartManager.hasDiscount()) {
            discountAmountText.setText("-" + AppUtils.formatPrice(cartManager.refreshDiscount()));
        }
        tipTitleText.setText(cartManager.getTipLabel());

        updateTitle();
        // The footer button is left alone while the card overlay is open, so its pay label
        // survives tip or total changes.
        if(paymentCardScreen.getVisibility()==View.GONE)
            updatePlaceOrderButton();
        updateTipAmount();
    }
    void onPlaceOrderClicked() {

        // validate order type
        AlertDialog.Builder alertDialog;

        // The footer text picks the path. Without "PLACE ORDER", which is the case for the pay
        // label shown with the card list, it pays with the selected saved card. With it, the
        // checks run in order: order type, verified delivery address, pickup confirmation,
        // curbside vehicle, an unapplied coupon and item availability. The first failure shows an
        // alert and stops, and if all pass the payment dialog opens.
        if(!(footerButton.getText().toString().contains("PLACE ORDER"))){

                SavedCard paymentMethod=DataStore.getSelectedPaymentMethod();
                // Both a payment source type other than None and a selected saved card are needed
                // before the card id is sent as the token.
                if(DataStore.getPaymentMethod().getType()==PaymentType.Source.None || paymentMethod==null){
                    alertDialog = AppUtils.createAlertDialog(context, "Error",
                            "Please select payment method", "Ok");
                    alertDialog.show();
                }else {
                    submitPayment(paymentMethod.getCardId(), true);
                }
        }
        else {
            // Any value of Cart.orderType other than pickup or delivery stops here.
            if (!(Cart.orderType == Order.OrderType.PickUp || Cart.orderType == Order.OrderType.Delivery)) {
                alertDialog = AppUtils.createAlertDialog(context, "Alert!", "Please select delivery medium to proceed", "Ok");
                alertDialog.show();
                return;
            }

            // validate address for delivery
            if (Cart.orderType == Order.OrderType.Delivery && (cartManager.selectedAddress == null || !cartManager.selectedAddress.isVerified())) {
                alertDialog = AppUtils.createAlertDialog(context, "Alert!", "Please select delivery address to proceed", "Ok");
                alertDialog.show();
                return;
            }

            // validate that the pick up location is confirmed when there are several locations
            if (StoreConfig.getMenuCount() > 1 && (Cart.orderType == Order.OrderType.PickUp && !cartManager.pickupConfirmed)) {
                alertDialog = AppUtils.createAlertDialog(context, "Alert!", "Please confirm the Pick Up location", "Ok");
                alertDialog.show();
                return;
            }

            if (cartManager.curbsideMode) {
                // Color is checked before make and model, so an empty form reports color first;
                // saveVehicleInfo then stores both in the cart.
                if (TextUtils.isEmpty(vehicleColorEdit.getText().toString())) {
                    alertDialog = AppUtils.createAlertDialog(context, "Alert!", "Please enter vehicle color ", "Ok");
                    alertDialog.show();
                    return;
                }
                if (TextUtils.isEmpty(vehicleMakeModelEdit.getText().toString())) {
                    alertDialog = AppUtils.createAlertDialog(context, "Alert!", "Please enter vehicle make and model ", "Ok");
                    alertDialog.show();
                    return;
                }

                // save vehicle details
                saveVehicleInfo();
            }

            // A code that was typed but not validated blocks the order. "Apply Coupon" checks the
            // toggle, which starts validation through its listener, and "Remove Coupon" clears the
            // code.
            if (couponEdit.getText() != null && !couponEdit.getText().toString().isEmpty() && !cartManager.hasDiscount()) {
                alertDialog = new AlertDialog.Builder(this);
                alertDialog.setTitle("Alert");
                alertDialog.setMessage(" Coupon code is entered but not applied");
                alertDialog.setPositiveButton("Apply Coupon", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        couponApplyButton.setChecked(true);
                    }
                });
                alertDialog.setNegativeButton("Remove Coupon", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        removeCoupon();
                    }
                });
                alertDialog.show();
                return;
            }

            if (!validateSchedule())
                return;
            // googlePayReady reflects the readiness check only if that check has finished by this
            // point.
            AppUtils.showPaymentDialog(this, this, googlePayReady);
        }

    }

    private void saveVehicleInfo() {
        String color = vehicleColorEdit.getText().toString();
        String makeModel = vehicleMakeModelEdit.getText().toString();
        // A vehicle is stored only when both fields are non-empty; otherwise the cart's vehicle is
        // left untouched.
        if (!TextUtils.isEmpty(makeModel) && !TextUtils.isEmpty(color)) {
            Vehicle vehicle = new Vehicle(makeModel, color);
            cartManager.setVehicle(vehicle);
        }
    }

    // shows the curbside option only for pick up orders when the store offers it
    private void updateCurbsideVisibility() {
        if (Cart.orderType == Order.OrderType.PickUp) {
            if (StoreConfig.getCurrentMenu().curbsidePickupEnabled) {
                curbsideCheckboxLayout.setVisibility(View.VISIBLE);
                if (cartManager.curbsideMode)
                    showCurbsideDetails();
            } else {
                curbsideCheckboxLayout.setVisibility(View.GONE);
            }
        } else {
            // Every run with a non-pickup order type resets curbside state and empties the vehicle
            // fields.
            curbsideCheckboxLayout.setVisibility(View.GONE);
            resetOrderFields();
        }
    }

    private void refreshOrderTypeUi() {
        // This is the central redraw after an order-type or address change. Totals come first,
        // then defaults (tip and address shown, delivery row hidden, address text black), then
        // styling for the chosen type. It ends with the pickup checkbox and the curbside section,
        // which depend on the type just applied.
        refreshSummary();

        tipLayout.setVisibility(View.VISIBLE);
        tipParent.setVisibility(View.VISIBLE);
        addressTextView.setVisibility(View.VISIBLE);
        // Hidden here and shown again only in the delivery branch, because showDeliveryFee in
        // refreshSummary only ever shows this row.
        deliveryParent.setVisibility(View.GONE);
        addressTextView.setTextColor(Color.BLACK);

        if (Cart.orderType == Order.OrderType.PickUp)
        {
            deliveryTypeText.setBackgroundColor(Color.WHITE);
            deliveryTypeText.setTextColor(MenuSettings.accentColor);
            pickupTypeText.setBackgroundColor(MenuSettings.accentColor);
            pickupTypeText.setTextColor(Color.WHITE);
            addressTextView.setText(AppUtils.formatAddress(StoreConfig.getCurrentMenu()));
        }
        else if (Cart.orderType == Order.OrderType.Delivery)
        {
            deliveryParent.setVisibility(View.VISIBLE);
            deliveryCostText.setText(AppUtils.formatPrice(cartManager.getDeliveryFee()));
            pickupTypeText.setBackgroundColor(Color.WHITE);
            pickupTypeText.setTextColor(MenuSettings.accentColor);
            deliveryTypeText.setBackgroundColor(MenuSettings.accentColor);
            deliveryTypeText.setTextColor(Color.WHITE);
            // if user select a valid address
            if (cartManager.selectedAddress != null && cartManager.selectedAddress.isVerified()) {
                // The address line uses getFormatted(true), while geocoding and the alerts in
                // selectAddress use getFormatted(false).
                addressTextView.setText(cartManager.selectedAddress.getFormatted(true));
            } else {
                addressTextView.setText(deliveryErrorMessage);
                addressTextView.setTextColor(Color.RED);
            }

        } else {
            // With no recognised order type, both tabs look unselected and the address and tip
            // sections are hidden.
            deliveryTypeText.setBackgroundColor(Color.WHITE);
            deliveryTypeText.setTextColor(MenuSettings.accentColor);
            pickupTypeText.setBackgroundColor(Color.WHITE);
            pickupTypeText.setTextColor(MenuSettings.accentColor);
            addressTextView.setVisibility(View.GONE);
            tipLayout.setVisibility(View.GONE);
            tipParent.setVisibility(View.GONE);
        }

        updatePickupConfirmVisibility();
        updateCurbsideVisibility();
    }
}

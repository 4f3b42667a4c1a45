/*
 * Lets the user choose pickup or delivery, and either as soon as possible or a scheduled slot, and
 * stores the choice in the cart. State is shared through the static Cart.orderType, the cart's
 * scheduledAt and the static selectedDate, where null selectedDate means ASAP. Tapping a day in
 * the date strip calls handleDate, which loads that day's slots and picks the first one; the
 * spinner can then pick another slot. loadTimeSlots must run before updateTimeSpinner and
 * onItemSelected, which read timeSlots. The Set button writes the choice to scheduledAt and closes
 * the screen.
 */
package com.wl.usrapp;

import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.adapter.DateAdapter;
import app.api.AppUtils;
import app.api.HoursUtils;
import app.menu.MenuSettings;
import app.order.Cart;
import app.order.Order.OrderType;
import app.order.StoreConfig;
import app.functional.CalendarConsumer;

import freshbytes.baodimsum.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class ScheduleOrderActivity extends BaseDrawerActivity implements CalendarConsumer, AdapterView.OnItemSelectedListener {

    TextView pickupText;
    TextView deliveryText;
    TextView asapText;
    TextView weekdayText;
    TextView openHourText;
    TextView scheduleText;
    TextView scheduleLabel;
    TextView deliveryAvailableText;

    ImageView scheduleIcon;
    RecyclerView dateListView;
    DateAdapter dateAdapter;
    LinearLayout scheduleView;
    LinearLayout openHourLayout;
    Spinner timeSpinner;

    /**
     * This field is static, so it outlives the activity. Null means ASAP; otherwise it holds the
     * chosen slot as a full date and time.
     */
    public static Calendar selectedDate;
    /**
     * These are the days the menu offers for the order type in effect in onCreate, and the first
     * one is the default.
     */
    ArrayList<Calendar> availableDates;
    /**
     * These are the slots for the day of selectedDate, rebuilt by loadTimeSlots. Index i matches
     * spinner item i.
     */
    ArrayList<Calendar> timeSlots;

    private void resetToAsap() {
        asapText.setBackgroundColor(MenuSettings.accentColor);
        asapText.setTextColor(Color.WHITE);
        scheduleText.setBackgroundColor(Color.WHITE);
        scheduleText.setTextColor(MenuSettings.accentColor);
        scheduleIcon.setImageResource(2131231086);
        scheduleLabel.setText("As soon as possible");
        // Clearing the date is what marks ASAP. onItemSelected then ignores the spinner, and
        // confirmSchedule stores null.
        selectedDate = null;
    }

    private void selectSchedule() {
        // Coming from ASAP, this picks the first slot of the first available day and passes it to
        // the adapter so the date strip highlights it.
        if (selectedDate == null) {
            selectDefaultDate();
            dateAdapter.setSelectedDate(selectedDate);
        }

        scheduleText.setBackgroundColor(MenuSettings.accentColor);
        scheduleText.setTextColor(Color.WHITE);
        asapText.setBackgroundColor(Color.WHITE);
        asapText.setTextColor(MenuSettings.accentColor);
        scheduleIcon.setImageResource(2131230828);
        scheduleLabel.setText(HoursUtils.formatDate(selectedDate));

        updateHoursLabel();
        updateTimeSpinner();
    }

    @Override
    public void handleDate(Calendar date) {
        // Date taps are ignored while the cart already has a scheduled time. Otherwise the tapped
        // day is held in selectedDate only long enough for loadTimeSlots to know which day to
        // load, and is then replaced by that day's first slot.
        if (date != null && Cart.getInstance().scheduledAt == null) {
            selectedDate = date;
            loadTimeSlots();
            selectedDate = timeSlots.get(0);
            scheduleLabel.setText(HoursUtils.formatDate(selectedDate));
            updateHoursLabel();
            updateTimeSpinner();
        }
    }

    @Override
    protected void setHeaderIcon() {
        super.setHeaderIcon();
        headerIcon.setImageResource(2131230920);
    }

    public void setupViews() {
        LinearLayout layout = findViewById(R.id.base_container);
        layout.addView(((getLayoutInflater()).inflate(R.layout.activity_schedule_order, null)));

        LinearLayout deliveryTypeBg = findViewById(R.id.delivery_type_bg);
        deliveryTypeBg.setBackgroundColor(MenuSettings.accentColor);
        LinearLayout orderTypeBg = findViewById(R.id.order_type_bg);
        orderTypeBg.setBackgroundColor(MenuSettings.accentColor);
        openHourLayout = findViewById(R.id.open_hour_layout);

        scheduleIcon = findViewById(R.id.sch_label_icon);
        scheduleLabel = findViewById(R.id.sch_label);
        footerButton.setText("Set");
        asapText = findViewById(R.id.asap_txtview);
        asapText.setOnClickListener(this);

        deliveryAvailableText = findViewById(R.id.delv_available);
        deliveryAvailableText.setTextColor(Color.RED);

        weekdayText = findViewById(R.id.textView_weekday);
        openHourText = findViewById(R.id.textView_weekday_openHour);
        scheduleText = findViewById(R.id.schedule_txtview);
        scheduleText.setOnClickListener(this);
        deliveryText = findViewById(R.id.ot_delivery_txtview);
        deliveryText.setOnClickListener(this);
        pickupText = findViewById(R.id.ot_pickup_txtview);
        pickupText.setOnClickListener(this);

        scheduleView = findViewById(R.id.schedule_view);
        dateListView = findViewById(R.id.dateList);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        dateListView.setLayoutManager(layoutManager);
        // The adapter gets the cart's scheduled time as its starting selection and this activity
        // as the CalendarConsumer that receives date taps.
        dateAdapter = new DateAdapter(activity, Cart.getInstance().scheduledAt, this);
        dateListView.setAdapter(dateAdapter);
        footerButton.setOnClickListener(this);
        timeSpinner = findViewById(R.id.spinner);
        timeSpinner.setOnItemSelectedListener(this);
    }

    void updateOrderType() {
        // Both views are reset to the normal state first, so switching from delivery without info
        // back to pickup shows the hours again.
        deliveryAvailableText.setVisibility(View.GONE);
        openHourLayout.setVisibility(View.VISIBLE);

        if (Cart.orderType == OrderType.PickUp) {
            pickupText.setBackgroundColor(MenuSettings.accentColor);
            pickupText.setTextColor(Color.WHITE);
            deliveryText.setBackgroundColor(Color.WHITE);
            deliveryText.setTextColor(MenuSettings.accentColor);
        } else {
            // Delivery without delivery info hides the hours and shows the unavailable notice.
            // confirmSchedule also refuses to save in this case.
            if (!StoreConfig.getCurrentMenu().hasDeliveryInfo()) {
                deliveryAvailableText.setVisibility(View.VISIBLE);
                openHourLayout.setVisibility(View.GONE);
            }

            deliveryText.setBackgroundColor(MenuSettings.accentColor);
            deliveryText.setTextColor(Color.WHITE);
            pickupText.setBackgroundColor(Color.WHITE);
            pickupText.setTextColor(MenuSettings.accentColor);
        }

        // Slots depend on the order type, so they are reloaded before the label and spinner are
        // redrawn.
        loadTimeSlots();
        updateHoursLabel();
        updateTimeSpinner();
    }

    void selectDefaultDate() {
        // This takes two steps: the first available day decides which slots to load, and the first
        // slot of that day then becomes the selection.
        selectedDate = availableDates.get(0);
        loadTimeSlots();
        selectedDate = timeSlots.get(0);
    }

    void updateTimeSpinner() {
        int size = timeSlots.size();
        int selectionIndex = 0;

        // Without a scheduled time in the cart, index 0 is preselected. Matching compares only
        // hour, minute and AM/PM, not the date. For example, with a scheduled time of 14:30 and
        // slots at 14:00, 14:30 and 15:00, index 1 is preselected.
        if (size > 0) {
            Calendar scheduledAt = Cart.getInstance().scheduledAt;
            if (scheduledAt != null) {
                // preselect the last slot whose time matches the scheduled time
                for (int i = 0; i < timeSlots.size(); i++) {
                    Calendar slot = timeSlots.get(i);

                    if (slot.get(Calendar.HOUR_OF_DAY) == scheduledAt.get(Calendar.HOUR_OF_DAY) &&
                            slot.get(Calendar.MINUTE) == scheduledAt.get(Calendar.MINUTE) &&
                            slot.get(Calendar.AM_PM) == scheduledAt.get(Calendar.AM_PM)) {
                        selectionIndex = i;
                    }
                }
            }

        }

        // Labels are built in timeSlots order, so spinner position i maps back to timeSlots.get(i)
        // in onItemSelected.
        List<String> spinnerArray = new ArrayList<String>();
        for (Calendar date : timeSlots) {
            String time = HoursUtils.formatTime(date);
            spinnerArray.add(time);
        }

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, spinnerArray);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        timeSpinner.setAdapter(adapter);
        timeSpinner.setSelection(selectionIndex);
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // In ASAP mode (no selected date) the spinner's own selection never sets a date.
        if (selectedDate == null)
            position = AdapterView.INVALID_POSITION;
        // A valid position replaces selectedDate with that slot, both date and time, and refreshes
        // the label.
        if (position >= 0) {
            selectedDate = timeSlots.get(position);
            scheduleLabel.setText(HoursUtils.formatDate(selectedDate));
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.asap_txtview) {
            // INVISIBLE hides the schedule area but keeps its space in the layout.
            scheduleView.setVisibility(View.INVISIBLE);
            resetToAsap();
        }

        if (v.getId() == R.id.schedule_txtview) {
            scheduleView.setVisibility(View.VISIBLE);
            selectSchedule();
        }

        if (v.getId() == R.id.ot_delivery_txtview) {
            // The static order type is set first because updateOrderType, loadTimeSlots and
            // updateHoursLabel all read it.
            Cart.orderType = OrderType.Delivery;
            updateOrderType();
        }

        if (v.getId() == R.id.ot_pickup_txtview) {
            Cart.orderType = OrderType.PickUp;
            updateOrderType();
        }

        if (v.getId() == R.id.footer_btn) {
            confirmSchedule();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHeaderTitles(null, null);
        setActionType(ActionType.None);

        // These dates follow the order type in effect when the screen opens. updateOrderType
        // reloads the slots but not this list.
        availableDates = StoreConfig.getCurrentMenu().getAvailableDates(Cart.orderType);
        if (availableDates.size() > 0) {
            setupViews();
            // An existing scheduled time is reused, and its day's slots are loaded; otherwise the
            // first day and slot are chosen. selectSchedule then applies the scheduled look, and
            // updateOrderType applies the order type look.
            if (Cart.getInstance().scheduledAt != null) {
                selectedDate = Cart.getInstance().scheduledAt;
                loadTimeSlots();
            } else {
                selectDefaultDate();
            }
            selectSchedule();
            updateOrderType();
        } else {
            // With no available dates no views are built, and the only action is CANCEL, which
            // finishes the screen.
            AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
            dialog.setTitle("");
            dialog.setMessage("This location is closed for next " + StoreConfig.getScheduleAheadDays() + " days");
            dialog.setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    ScheduleOrderActivity.this.finish();
                }
            });
            dialog.show();
        }
    }

    void loadTimeSlots() {
        // With ASAP selected there is no day to load, so timeSlots keeps its previous contents.
        if (selectedDate == null)
            return;
        // For today, slots start from the menu's current time. For any other day, they start from
        // a clone of selectedDate truncated to the day, so selectedDate itself is not changed.
        Calendar startDate = StoreConfig.getCurrentMenu().getCurrentTime();
        if (!HoursUtils.isToday(selectedDate)) {
            startDate = (Calendar) selectedDate.clone();
            HoursUtils.truncateToDay(startDate);
        }
        timeSlots = StoreConfig.getCurrentMenu().getAvailableTimes(Cart.orderType, startDate);
    }

    void updateHoursLabel() {
        // The title shows "Today" or the day abbreviation. The hours are looked up by that
        // abbreviation, ignoring case, among the menu's hours for the order type. ASAP (no
        // selected date) shows today's.
        Calendar day = selectedDate != null ? selectedDate : StoreConfig.getCurrentMenu().getCurrentTime();
        String hoursTitle = HoursUtils.isToday(day) ? "Today" : HoursUtils.dayAbbreviation(day.get(Calendar.DAY_OF_WEEK));
        if (Cart.orderType == OrderType.PickUp)
            hoursTitle += " Pick Up Hours";
        else
            hoursTitle += " Delivery Hours";

        weekdayText.setText(hoursTitle);
        // The hours text is looked up by the day abbreviation even when the title says Today.
        String hour = HoursUtils.findValueIgnoreCase(HoursUtils.dayAbbreviation(day.get(Calendar.DAY_OF_WEEK)), StoreConfig.getCurrentMenu().getHoursFor(Cart.orderType));
        openHourText.setText(hour);
    }

    void confirmSchedule() {
        // Saving is refused for delivery when the menu has no delivery info, and the screen stays
        // open.
        if (Cart.orderType == OrderType.Delivery && !StoreConfig.getCurrentMenu().hasDeliveryInfo()) {
            AppUtils.createAlertDialog(activity, "Alert!", getString(R.string.DELIVERY_NOT_AVAILABLE), "Ok").show();
            return;
        }

        // ASAP stores null. A scheduled choice stores the selectedDate object itself in the cart.
        Cart.getInstance().scheduledAt = (selectedDate != null) ? Cart.getInstance().scheduledAt = selectedDate : null;
        finish();
    }

}

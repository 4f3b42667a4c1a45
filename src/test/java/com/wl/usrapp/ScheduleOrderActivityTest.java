/*
 * Checks the scheduling screen against the Chinatown hours of the stubs, with the location opened
 * and its clock fixed before each test. The expected dates and time slots are rebuilt on their own
 * from the location's pick-up and delivery hour maps. They are then compared with the date cells
 * and spinner items the screen shows. What the user picked is read back from
 * Cart.getInstance().scheduledAt after the footer button. Because tests change the location's
 * fields in place, each test opens a new screen after any such change.
 */
package com.wl.usrapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.wl.usrapp.TestSupport.dialogMessage;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import app.api.HoursUtils;
import app.order.Cart;
import app.order.LocationDetail;

import freshbytes.baodimsum.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The schedule screen with the stubs' Chinatown hours (closed Tuesdays; 15-minute slots, pick-up
 * 20 and delivery 45 minutes ahead, 3 days ahead), at a fixed clock: 12:02-12:05 on a day other than Tuesday.
 */
@RunWith(RobolectricTestRunner.class)
public class ScheduleOrderActivityTest {

    /**
     * Set before each test; its current time is the fixed clock that day() counts from.
     */
    LocationDetail chinatown;

    @Before
    public void openChinatownAtNoon() {
        chinatown = TestSupport.openLocation("locChinatown");
        TestSupport.fixNoon(chinatown);
    }

    private static ScheduleOrderActivity open() {
        // setup() runs the activity through create, start, resume and visible, so the date list
        // has laid out its cells.
        return Robolectric.buildActivity(ScheduleOrderActivity.class).setup().get();
    }

    private static List<String> spinner(ScheduleOrderActivity activity) {
        Spinner spinner = activity.findViewById(R.id.spinner);
        List<String> times = new ArrayList<>();
        // Spinner items are read as strings so they can be compared with the formatted slots.
        for (int i = 0; i < spinner.getCount(); i++) times.add((String) spinner.getItemAtPosition(i));
        return times;
    }

    /** The 15-minute slots of the day's hours in the map, from the given minute of the day on. */
    private List<String> slots(HashMap<String, String> hours, int plusDays, int fromMinute) throws Exception {
        // Parsing and formatting both use UTC, so a parsed time is milliseconds from midnight and
        // compares directly with the minute of the day. For example, 01:00 PM parses to
        // 46,800,000, which equals 13 * 60 * 60000.
        SimpleDateFormat format = new SimpleDateFormat("hh:mm a", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        List<String> slots = new ArrayList<>();
        // A day's value may hold several windows separated by '|'. It must be an open day: a value
        // with no '-' in it cannot be split into start and end.
        for (String window : hours.get(HoursUtils.dayAbbreviation(day(plusDays).get(Calendar.DAY_OF_WEEK))).split("\\|")) {
            String[] ends = window.split("-");
            // The end is exclusive. For example, a window 11:00 AM - 12:00 PM gives 11:00, 11:15,
            // 11:30 and 11:45.
            for (long t = format.parse(ends[0].trim()).getTime(); t < format.parse(ends[1].trim()).getTime(); t += 15 * 60000) {
                if (t >= fromMinute * 60000L) slots.add(format.format(new Date(t)));
            }
        }
        return slots;
    }

    private Calendar day(int plusDays) {
        Calendar day = chinatown.getCurrentTime();
        // Adding to DAY_OF_MONTH rolls into the next month when needed, so day 3 near a month end
        // is still correct.
        day.add(Calendar.DAY_OF_MONTH, plusDays);
        return day;
    }

    @Test
    public void aChosenDateAndSlotGoIntoTheCartAndAsapClearsIt() {
        ScheduleOrderActivity screen = open();
        RecyclerView dates = screen.findViewById(R.id.dateList);
        // The last date cell is the furthest day offered.
        View lastDate = dates.getChildAt(dates.getChildCount() - 1);
        lastDate.performClick();
        // Picking a date puts its first slot in the label, which is saved here to compare against
        // later.
        String firstSlot = TestSupport.text(screen, R.id.sch_label);
        Spinner spinner = screen.findViewById(R.id.spinner);
        // A later slot, then the first one again: the first is the one chosen.
        spinner.setSelection(2);
        // Selection events are posted to the main looper, so it must be idled before the label
        // reflects the choice.
        shadowOf(Looper.getMainLooper()).idle();
        spinner.setSelection(0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(firstSlot, TestSupport.text(screen, R.id.sch_label));
        spinner.setSelection(2);
        shadowOf(Looper.getMainLooper()).idle();
        screen.findViewById(R.id.footer_btn).performClick();

        Calendar scheduledAt = Cart.getInstance().scheduledAt;
        assertTrue(screen.isFinishing());
        // The saved date matches the tapped cell by day of the month.
        assertEquals(((TextView) lastDate.findViewById(R.id.date_day)).getText().toString(),
                String.valueOf(scheduledAt.get(Calendar.DAY_OF_MONTH)));
        // The saved time matches spinner item 2 when formatted the way the screen formats slots.
        assertEquals(spinner.getItemAtPosition(2), HoursUtils.formatTime(scheduledAt));

        ScheduleOrderActivity again = open();
        // ASAP clears any scheduled time.
        again.findViewById(R.id.asap_txtview).performClick();
        // Another order type after ASAP keeps ASAP.
        again.findViewById(R.id.ot_pickup_txtview).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        again.findViewById(R.id.footer_btn).performClick();
        assertNull(Cart.getInstance().scheduledAt);
    }

    @Test
    public void datesAndSlotsFollowTheHoursIntervalAndOffset() throws Exception {
        ScheduleOrderActivity screen = open();
        // Today (slots remain after noon) and the next 3 days, without the closed Tuesday.
        List<String> expected = new ArrayList<>();
        List<String> offered = new ArrayList<>();
        // Days 0 to 3 are checked; a Tuesday among them gets no cell, which leaves three cells
        // instead of four.
        for (int i = 0; i <= 3; i++) {
            if (day(i).get(Calendar.DAY_OF_WEEK) != Calendar.TUESDAY)
                expected.add(HoursUtils.dayAbbreviation(day(i).get(Calendar.DAY_OF_WEEK)) + " " + day(i).get(Calendar.DAY_OF_MONTH));
        }
        RecyclerView dates = screen.findViewById(R.id.dateList);
        for (int i = 0; i < dates.getChildCount(); i++) {
            View cell = dates.getChildAt(i);
            offered.add(((TextView) cell.findViewById(R.id.date_weekday)).getText() + " " + ((TextView) cell.findViewById(R.id.date_day)).getText());
        }
        assertEquals(expected, offered);

        // Today: delivery from 45 minutes on (1:00 PM), pick-up from 20 minutes on (12:30 PM).
        assertEquals(slots(chinatown.deliveryHours, 0, 13 * 60), spinner(screen));
        // The clock is 12:02-12:05. Delivery 45 minutes ahead gives 12:47-12:50, rounded up to the
        // next slot, 1:00 PM. Pick-up 20 minutes ahead gives 12:22-12:25, which becomes 12:30 PM.
        screen.findViewById(R.id.ot_pickup_txtview).performClick();
        assertEquals(slots(chinatown.pickUpHours, 0, 12 * 60 + 30), spinner(screen));
        assertEquals("Today Pick Up Hours", TestSupport.text(screen, R.id.textView_weekday));

        // The last day offered: all its slots.
        dates.getChildAt(dates.getChildCount() - 1).performClick();
        // The last cell is day 3, or day 2 when day 3 is the closed Tuesday. The screen is still
        // in pick-up mode from the tap above, and minute 0 keeps all of that day's slots.
        int last = day(3).get(Calendar.DAY_OF_WEEK) == Calendar.TUESDAY ? 2 : 3;
        assertEquals(slots(chinatown.pickUpHours, last, 0), spinner(screen));
    }

    @Test
    public void deliveryWithoutDeliveryInfoIsRefusedAndAClosedLocationShowsADialogThatClosesTheScreen() {
        // With no delivery info, the screen shows the not-available notice. The footer then
        // refuses delivery, the screen stays open and nothing is scheduled.
        chinatown.deliveryInfo = null;
        ScheduleOrderActivity screen = open();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.delv_available).getVisibility());
        screen.findViewById(R.id.footer_btn).performClick();
        assertEquals(screen.getString(R.string.DELIVERY_NOT_AVAILABLE), dialogMessage());
        assertFalse(screen.isFinishing());
        assertNull(Cart.getInstance().scheduledAt);

        // Every delivery day is set to closed on the shared location, so the next screen finds no
        // open day in the 3 days ahead.
        chinatown.deliveryHours.replaceAll((day, hours) -> "closed");
        ScheduleOrderActivity closed = open();
        assertEquals("This location is closed for next 3 days", dialogMessage());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The dialog's negative button closes the screen; the looper is idled first so the finish
        // runs.
        assertTrue(closed.isFinishing());
    }
}

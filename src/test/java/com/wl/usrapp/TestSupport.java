/*
 * Every screen test starts through startApp: it starts the lifecycle provider, builds the splash,
 * and idles the main looper until a next activity is queued. openLocation goes one screen further
 * the same way. Both take intents off Robolectric's queue of started activities, so each later
 * wait sees only new starts. The other helpers set up state for later steps (a zone where it is
 * noon, a signed-in user) or read results back from views and dialogs.
 */
package com.wl.usrapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.lifecycle.ProcessLifecycleOwnerInitializer;

import app.order.LocationDetail;
import app.order.StoreConfig;
import app.order.User;

import com.parse.ParseException;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import freshbytes.baodimsum.R;

/**
 * What the tests share: the host's part of starting the app under Robolectric, and waiting for the
 * stub servers' answers, which arrive on other threads and are posted to the main looper.
 */
public final class TestSupport {

    private TestSupport() {
    }

    /** Starts the manifest's provider that Robolectric leaves out, as the device would before App runs. */
    public static void startLifecycleProvider() {
        Robolectric.setupContentProvider(ProcessLifecycleOwnerInitializer.class,
                "freshbytes.baodimsum.lifecycle-process");
    }

    /** Idles the main looper until the condition holds, or fails after 20 seconds. */
    public static void waitFor(BooleanSupplier condition, String what) {
        // Each round idles once, checks the deadline, then sleeps 50 ms, so 20000 ms allows
        // roughly 400 rounds; a condition already true returns without idling at all, and one that
        // turns true only in the round past the deadline still fails.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            // Runs everything posted to the main looper so far, including answers the server
            // threads have posted, so the next check can see their effects.
            shadowOf(Looper.getMainLooper()).idle();
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                // An interrupt ends the wait as a test failure instead of being swallowed.
                throw new AssertionError(e);
            }
        }
    }

    /** Runs the launcher activity until it routes on, and returns the intent of the next screen. */
    public static Intent startApp() {
        startLifecycleProvider();
        // setup drives the splash through create, start, resume and visible, so whatever it kicks
        // off in those steps is already under way when the wait begins.
        Robolectric.buildActivity(SplashActivity.class).setup();
        // peek leaves the intent on the queue; the get below then removes it, so a later wait for
        // a started activity is not satisfied by this one.
        waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null,
                "the splash screen to route on");
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** Starts the app and picks the location (by object id) on the location screen, as a tap on its row does. */
    public static LocationDetail openLocation(String locationId) {
        Intent next = startApp();
        // Calls the selection handler directly with StoreConfig's entry for the id, bypassing the
        // list view; the splash's intent is passed on as this activity's starting intent.
        Robolectric.buildActivity(SearchLocationActivity.class, next).setup().get()
                .onLocationSelected(StoreConfig.getMenuById(locationId));
        waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null, "the main screen");
        // Only taken off the queue, never built; the caller gets the location StoreConfig now
        // holds as current.
        shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        return StoreConfig.getCurrentMenu();
    }

    /**
     * A fixed clock for the hours rules, which read the time in the location's zone: gives the location a
     * zone in which it is now 12:02-12:05 on a day other than Tuesday (a closing day in the stubs).
     */
    public static void fixNoon(LocationDetail location) {
        // The current UTC time as minutes since midnight, 0-1439; for example, 17:30 UTC gives
        // 1050.
        int utc = (int) (System.currentTimeMillis() / 60000 % 1440);
        String original = location.timeZone;
        // Tries every whole-minute offset from -23:59 to +23:59 and stops at the first one chosen,
        // because the condition ends once timeZone differs from its starting value; if none
        // qualifies, the zone is left unchanged.
        for (int offset = -1439; offset < 1440 && location.timeZone.equals(original); offset++) {
            // A custom zone id built from the offset, such as GMT-05:28 for -328; the sign comes
            // from the offset, and the hours and minutes from its absolute value.
            String zone = String.format(Locale.US, "GMT%s%02d:%02d", offset < 0 ? "-" : "+", Math.abs(offset) / 60, Math.abs(offset) % 60);
            // floorMod keeps the local minute in 0-1439 across midnight: utc 1050 with offset -328
            // gives 722, and utc 100 with offset -1439 gives 101.
            int local = Math.floorMod(utc + offset, 1440);
            // 722-725 are 12:02-12:05 local time, and the weekday is read in the candidate zone.
            // With utc 1050, -328 (GMT-05:28) is picked unless it is Tuesday there; if it is, the
            // next match in that day's range is tried, and after that 1112 (GMT+18:32), which
            // falls on the following local day.
            if (local >= 722 && local <= 725 && Calendar.getInstance(TimeZone.getTimeZone(zone)).get(Calendar.DAY_OF_WEEK) != Calendar.TUESDAY)
                location.timeZone = zone;
        }
    }

    /** Signs up a new user on the stub Parse server (a unique name from the prefix) and signs it in. */
    public static User signUp(String prefix) throws ParseException {
        // The nanosecond suffix makes each call's username new on the server, and the email is
        // built from it, so it is new as well.
        User user = new User();
        user.setUsername(prefix + System.nanoTime());
        user.setPassword("secret");
        user.setEmail(user.getUsername() + "@example.com");
        user.setName("Test User");
        user.setPhoneNumber("4155550100");
        // Throws ParseException if the server refuses the sign-up; on success the method returns
        // whatever User.getCurrentUser reports afterwards.
        user.signUp();
        return User.getCurrentUser();
    }

    /** The message of the latest alert dialog, or null when there is none. */
    public static String dialogMessage() {
        // Returns null when no dialog has been shown, and also, below, when the latest dialog has
        // no android.R.id.message view, such as a custom layout.
        if (ShadowDialog.getLatestDialog() == null) return null;
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        return message == null ? null : message.getText().toString();
    }

    /**
     * Throws NullPointerException when no view has the id, and ClassCastException when the view is
     * not a TextView.
     */
    public static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The rows of a menu list: "# " and the header's first line for a header, else the item name. */
    public static List<String> menuRows(ListView list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            // Each row is built fresh from the adapter with no recycled view, so every row counts
            // whether or not the list has laid it out; a row counts as a header when it contains
            // header_title.
            View row = list.getAdapter().getView(i, null, list);
            TextView header = row.findViewById(R.id.header_title);
            // Keeps only the header's first line, so "Lunch\n11-3" gives "# Lunch"; a non-header
            // row without item_name throws NullPointerException here.
            rows.add(header != null ? "# " + header.getText().toString().split("\n")[0]
                    : ((TextView) row.findViewById(R.id.item_name)).getText().toString());
        }
        return rows;
    }
}

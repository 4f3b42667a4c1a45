package com.wl.usrapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.lifecycle.ProcessLifecycleOwnerInitializer;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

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
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            shadowOf(Looper.getMainLooper()).idle();
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Runs the launcher activity until it routes on, and returns the intent of the next screen. */
    public static Intent startApp() {
        startLifecycleProvider();
        Robolectric.buildActivity(SplashActivity.class).setup();
        waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null,
                "the splash screen to route on");
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    public static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The rows of a menu list: "# " and the header's first line for a header, else the item name. */
    public static List<String> menuRows(ListView list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            TextView header = row.findViewById(R.id.header_title);
            rows.add(header != null ? "# " + header.getText().toString().split("\n")[0]
                    : ((TextView) row.findViewById(R.id.item_name)).getText().toString());
        }
        return rows;
    }
}

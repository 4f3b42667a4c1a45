/*
 * Tests the first location's main screen after the app starts against the stubs. The location is
 * fixed at noon and then moved to a 3 AM zone with zoneAtHour to switch the open status. Each row
 * of the detail panel, the message panel, the menu button and the image pager is then clicked. The
 * next() helper pops the application's next started intent after each click. The intents are
 * popped in click order, so every click must be matched by exactly one next() call.
 */
package com.wl.usrapp;

import static com.wl.usrapp.TestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import androidx.viewpager.widget.ViewPager;

import java.time.Duration;
import java.util.Calendar;
import java.util.TimeZone;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import app.order.LocationDetail;
import app.order.StoreConfig;
import app.order.model.MediaCollection;
import freshbytes.baodimsum.R;

/** The main screen of the first location, after the app has started against the stubs. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /** A fixed-offset zone where the clock now reads the given hour. */
    private static String zoneAtHour(int hour) {
        // Gives the offset from UTC that makes the local hour equal the given hour, kept within
        // -11 to +12. For example, at UTC 15 and hour 3: 3 - 15 + 11 = -1, floorMod 24 gives 23,
        // minus 11 gives +12, so "GMT+12:00" reads 3 AM.
        return String.format("GMT%+03d:00", Math.floorMod(hour - Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY) + 11, 24) - 11);
    }

    private static Intent next() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void showsTheLocationAndItsRowsMenuAndImagesOpenTheirScreens() throws Exception {
        TestSupport.startApp();
        LocationDetail location = StoreConfig.getCurrentMenu();
        // Chinatown is open at noon every day but Tuesday (closed), and at 3 AM never.
        TestSupport.fixNoon(location);
        // Two media entries give the pager and the gallery two pages; only the page count is
        // checked, not the pictures.
        location.mediaArray = new MediaCollection(new JSONArray("[{url:'http://127.0.0.1:1/a.png'},{url:'http://127.0.0.1:1/b.png'}]"));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("Bao Dim Sum Chinatown", text(main, R.id.header_title_text));
        assertEquals("Hand-folded dumplings and steamed buns near Portsmouth Square.", text(main, R.id.descSingleViewTxtVw));
        assertEquals("750 Kearny St, Suite 101, San Francisco, CA 94108", text(main, R.id.address_txt));
        assertEquals("Open", text(main, R.id.openSingleViewTxtVw));
        location.timeZone = zoneAtHour(3);
        // The status is recomputed on demand after the zone changes, because it is not re-read by
        // itself.
        main.updateOpenStatus();
        assertEquals("Closed", text(main, R.id.openSingleViewTxtVw));
        assertEquals(R.drawable.circular_textview_bg_red,
                shadowOf(main.findViewById(R.id.openClosCircleColorTxtview).getBackground()).getCreatedFromResId());

        // The detail panel, opened by the address: rows map, call (once permitted), website, close.
        View panel = main.findViewById(R.id.location_detail_backview);
        main.findViewById(R.id.location_address_layout).performClick();
        assertEquals(View.VISIBLE, panel.getVisibility());
        ListView rows = main.findViewById(R.id.locationDetailList);
        rows.performItemClick(null, 0, 0);
        assertEquals("http://maps.google.com/maps?q=loc:37.7946,-122.4049 (Bao Dim Sum Chinatown)", next().getDataString());
        rows.performItemClick(null, 1, 1);
        // Calling needs CALL_PHONE first, so the first intent is the permission request and no
        // dial intent has started yet.
        assertEquals("android.permission.CALL_PHONE", shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", next().getAction());
        // Granting the permission with request code 1 is what starts the dial intent.
        main.onRequestPermissionsResult(1, new String[]{"android.permission.CALL_PHONE"}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals("tel:4155550142", next().getDataString());
        rows.performItemClick(null, 2, 2);
        assertEquals("https://baodimsum.example.com/chinatown", next().getDataString());
        // Row 3 closes the panel.
        rows.performItemClick(null, 3, 3);
        assertEquals(View.GONE, panel.getVisibility());

        // The message panel opens the messages screen.
        main.findViewById(R.id.message_layout).performClick();
        assertEquals(NotificationMessages.class.getName(), next().getComponent().getClassName());

        // Menu: the progress dialog shows for 3 s, then the menu screen opens and the dialog closes.
        main.findViewById(R.id.menuBtn).performClick();
        // The menu opens only after a 3 second delay, so the looper is run forward that far.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(MenuWithoutFragmentActivity.class.getName(), next().getComponent().getClassName());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        // A tap on an image of the pager opens the gallery over the same images.
        ((ViewPager) main.findViewById(R.id.viewPagerSingleView)).getChildAt(0).performClick();
        // The gallery is built from the pager's intent so that its page count can be compared with
        // the two images.
        ImageActivity images = Robolectric.buildActivity(ImageActivity.class, next()).setup().get();
        assertEquals(2, ((ViewPager) images.findViewById(R.id.myfivepanelpager)).getAdapter().getCount());
    }
}

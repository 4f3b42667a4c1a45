/*
 * Tests that the second stub business, which has a single location, starts straight on
 * MainActivity, and that each navigation drawer row opens its own screen. The expected screens are
 * kept in drawer order, and the drawer on the messages screen checks its own row.
 */
package com.wl.usrapp;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import com.wl.pastorder.PastOrderActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.order.StoreConfig;
import freshbytes.baodimsum.R;

/** The stubs' second business: one location (so no Locations row), menus as root groups. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityDrawerTest {

    @Test
    public void oneLocationOpensTheMainScreenWhoseDrawerRowsOpenTheirScreens() {
        // appId is set before startApp so that start-up loads the second business.
        StoreConfig.appId = "baodimsum-menus";
        Intent next = TestSupport.startApp();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        ListView drawer = Robolectric.buildActivity(MainActivity.class, next).setup().get().findViewById(R.id.left_drawer);
        assertEquals("Home", drawer.getItemAtPosition(drawer.getCheckedItemPosition()));
        Class<?>[] opens = {MainActivity.class, FragmentMenuActivity.class, PastOrderActivity.class, MyAccountActivity.class, NotificationMessages.class};
        assertEquals(opens.length, drawer.getCount());
        // Row 0 is skipped because it is the Home screen already showing.
        for (int i = 1; i < opens.length; i++) {
            drawer.performItemClick(null, i, i);
            next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            assertEquals(opens[i].getName(), next.getComponent().getClassName());
        }
        // The messages screen is built from the last row's intent to check which row its own
        // drawer marks.
        drawer = Robolectric.buildActivity(NotificationMessages.class, next).setup().get().findViewById(R.id.left_drawer);
        assertEquals("Messages", drawer.getItemAtPosition(drawer.getCheckedItemPosition()));
    }
}

/*
 * Tests the second stub business, whose root groups are MENUs, shown as one tab per menu in
 * FragmentMenuActivity. page() reaches each tab's fragment view, and assertSections checks its
 * rows without fixing the order of the groups. The test ends by opening an item from the lunch
 * page and trying to add it at 8 PM.
 */
package com.wl.usrapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.material.tabs.TabLayout;

import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.menu.MenuSettings;
import app.order.Cart;
import app.order.StoreConfig;
import freshbytes.baodimsum.R;

/** The stubs' second business, whose root groups are MENUs, browsed as one tab per menu. */
@RunWith(RobolectricTestRunner.class)
public class MenuTabsTest {

    /**
     * Fragments are found by the "android:switcher:<container>:<position>" tag that a
     * FragmentPagerAdapter gives each page.
     */
    private static View page(FragmentMenuActivity screen, int position) {
        return screen.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.container + ":" + position).getView();
    }

    /** Each section is a header row followed by its items; child groups come in no set order. */
    private static void assertSections(ListView list, String... sections) {
        // Each section must appear as written, and the two lengths must be equal so that no extra
        // rows exist; for example, rows "# B,y,# A,x" pass against sections "# A,x" and "# B,y".
        String rows = String.join(",", TestSupport.menuRows(list));
        for (String section : sections) {
            assertTrue(rows, rows.contains(section));
        }
        assertEquals(String.join(",", sections).length(), rows.length());
    }

    @Test
    public void tabsAreTheMenusAndAPageListsItsChildGroupsItemsAndATapOpensTheItem() {
        StoreConfig.appId = "baodimsum-menus";
        TestSupport.startApp();
        Intent intent = MenuSettings.createMenuIntent(RuntimeEnvironment.getApplication());
        assertEquals(FragmentMenuActivity.class.getName(), intent.getComponent().getClassName());
        FragmentMenuActivity screen = Robolectric.buildActivity(FragmentMenuActivity.class, intent).setup().get();

        TabLayout tabs = screen.findViewById(R.id.tabs);
        assertEquals(2, tabs.getTabCount());
        assertEquals("Lunch Menu", tabs.getTabAt(0).getText().toString());
        assertEquals("All Day Menu", tabs.getTabAt(1).getText().toString());
        ListView lunch = page(screen, 0).findViewById(R.id.list);
        assertSections(lunch, "# Lunch Sets,Dim Sum Lunch Set", "# Dumplings,Potstickers");
        // The lunch page shows its menu's hours, while the All Day page, checked below, hides that
        // view.
        assertEquals("11:00 AM - 03:00 PM", ((TextView) page(screen, 0).findViewById(R.id.parent_grp_opn_hr)).getText());
        assertSections(page(screen, 1).findViewById(R.id.list), "# Noodles,Dan Dan Noodles", "# Drinks,Iced Lemon Tea");
        assertEquals(View.GONE, page(screen, 1).findViewById(R.id.parent_grp_opn_hr).getVisibility());

        // The row to click is found through the same row list the assertions use, so header rows
        // are counted in its position.
        lunch.getAdapter().getView(TestSupport.menuRows(lunch).indexOf("Potstickers"), null, lunch).performClick();
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(ItemDetailActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("mitPotstickers", opened.getStringExtra("item_id"));
        ItemDetailActivity detail = Robolectric.buildActivity(ItemDetailActivity.class, opened).setup().get();
        assertEquals("Potstickers", TestSupport.text(detail, R.id.itemNameText));

        // At 8 PM the Dumplings group, with no hours of its own, tells the lunch menu's.
        Cart.getInstance().scheduledAt = StoreConfig.getCurrentMenu().getCurrentTime();
        Cart.getInstance().scheduledAt.set(Calendar.HOUR_OF_DAY, 20);
        detail.findViewById(R.id.footer_btn).performClick();
        assertTrue(TestSupport.dialogMessage().startsWith("Potstickers is available between 11:00 AM - 03:00 PM."));
    }
}

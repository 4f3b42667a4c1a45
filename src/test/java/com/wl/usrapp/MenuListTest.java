/*
 * Tests the single-list menu of the first stub business. In that menu every group's live items
 * follow a "# "-prefixed header row, and a floating button pops up the groups for jumping to one.
 * The open() helper starts the app, checks that the menu intent targets
 * MenuWithoutFragmentActivity and builds that screen. The same controller is reused so that pause
 * and resume can refresh the cart bar.
 */
package com.wl.usrapp;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListPopupWindow;
import android.widget.ListView;

import androidx.test.platform.app.InstrumentationRegistry;

import java.time.Duration;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowListPopupWindow;

import app.menu.MenuSettings;
import app.order.Cart;
import app.order.CartItem;
import app.order.GroupDetail;
import app.order.ItemDetail;
import app.order.StoreConfig;
import freshbytes.baodimsum.R;

/** The menu as one list under group headers (the stubs' first business has no MENU groups). */
@RunWith(RobolectricTestRunner.class)
public class MenuListTest {

    private ActivityController<MenuWithoutFragmentActivity> open() {
        TestSupport.startApp();
        Intent intent = MenuSettings.createMenuIntent(RuntimeEnvironment.getApplication());
        // Without MENU groups the menu intent must target the single-list screen.
        assertEquals(MenuWithoutFragmentActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(MenuWithoutFragmentActivity.class, intent).setup();
    }

    @Test
    public void listShowsEachGroupsLiveItemsUnderItsHeaderAndThePopupScrollsToTheHeader() {
        // As on a device, where the list is touched: the header row (not selectable) can be scrolled to.
        InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
        MenuWithoutFragmentActivity screen = open().get();
        ListView list = screen.findViewById(R.id.list);
        assertEquals(Arrays.asList("# Dim Sum", "Har Gow", "Siu Mai", "# Buns", "BBQ Pork Bun", "Custard Bun",
                "# Noodles", "Chow Mein", "# Drinks", "Hong Kong Milk Tea"), TestSupport.menuRows(list));

        screen.findViewById(R.id.floating_btn_icon).performClick();
        ListPopupWindow popup = ShadowListPopupWindow.getLatestListPopupWindow();
        // Popup entry 1 is Buns, whose header sits at list position 3, after the Dim Sum header
        // and its two items.
        assertEquals("Buns", ((GroupDetail) popup.getListView().getAdapter().getItem(1)).getGroupName());
        popup.performItemClick(1);
        // The list scrolls after a delay, so the looper is run forward 1 second.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(3, list.getFirstVisiblePosition());
    }

    @Test
    public void cartBarShowsOnlyWithItemsAndOpensTheCart() {
        ActivityController<MenuWithoutFragmentActivity> controller = open();
        View cartBar = controller.get().findViewById(R.id.view_cart);
        assertEquals(View.GONE, cartBar.getVisibility());

        ItemDetail item = StoreConfig.getCurrentMenu().getMenu().getItemById("itmSiuMai");
        // Two Siu Mai come to 13.90, or 6.95 each.
        Cart.getInstance().addItem(new CartItem(item, item.getOptionCategories(), 2, ""));
        // The cart bar is refreshed only when the screen resumes, so it is paused and resumed
        // after the cart changes.
        controller.pause().resume();
        assertEquals(View.VISIBLE, cartBar.getVisibility());
        assertEquals("2", TestSupport.text(controller.get(), R.id.item_count));
        assertEquals("$13.90", TestSupport.text(controller.get(), R.id.cart_price));
        cartBar.performClick();
        assertEquals(CartActivity.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
    }
}

/*
 * Tests the item screen at the Sunset location with the clock fixed at noon. Each test opens
 * ItemDetailActivity with an item_id and a position: -1 makes a new line and a cart index edits
 * that line. It picks options through the option() lookup and presses the footer button. The
 * resulting singleton Cart or the dialog shown is then checked. The cart is cleared before every
 * test because it outlives each activity.
 */
package com.wl.usrapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import app.menu.MenuSettings;
import app.order.Cart;
import app.order.CartItem;
import app.order.ItemDetail;
import app.order.ItemOptionCategory;
import app.order.PendingRequest;

import freshbytes.baodimsum.R;

import java.util.Calendar;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The item screen's options and quantity, adding to or updating the cart (Inner Sunset at noon). */
@RunWith(RobolectricTestRunner.class)
public class ItemDetailActivityTest {

    @Before
    public void openSunset() {
        Cart.getInstance().clearCart(); // an earlier case's lines, which the location screen would first ask to drop
        TestSupport.fixNoon(TestSupport.openLocation("locSunset"));
    }

    private static ItemDetailActivity open(Intent intent) {
        return Robolectric.buildActivity(ItemDetailActivity.class, intent).setup().get();
    }

    /**
     * Position -1 adds a new line; a cart index such as 0 opens that line for editing and makes
     * the footer read UPDATE.
     */
    private static ItemDetailActivity open(String itemId, int position) {
        return open(new Intent(RuntimeEnvironment.getApplication(), ItemDetailActivity.class).putExtra("item_id", itemId).putExtra("position", position));
    }

    /** The option's radio, check box or (quantity rows) label. */
    private static TextView option(ItemDetailActivity activity, String text) {
        // Each option row is tried as a radio, a check box and a plain label; only a visible view
        // whose text matches exactly counts, so price-suffixed labels must be given in full.
        ViewGroup list = activity.findViewById(R.id.optionList);
        for (int i = 0; i < list.getChildCount(); i++) {
            for (int id : new int[] {R.id.option_radio, R.id.option_check, R.id.option_label}) {
                TextView view = list.getChildAt(i).findViewById(id);
                if (view != null && view.getVisibility() == View.VISIBLE && view.getText().toString().equals(text)) return view;
            }
        }
        throw new AssertionError("no option " + text);
    }

    private static void addOrUpdate(ItemDetailActivity activity) {
        activity.findViewById(R.id.footer_btn).performClick();
    }

    @Test
    public void optionsAndQuantityFromTheMenuMakeACartLine() throws Exception {
        // The item is opened by clicking its row on the menu screen, so the intent built below
        // carries the extras the menu itself sends.
        MenuWithoutFragmentActivity menu = Robolectric.buildActivity(MenuWithoutFragmentActivity.class,
                MenuSettings.createMenuIntent(RuntimeEnvironment.getApplication())).setup().get();
        ListView list = menu.findViewById(R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            TextView name = row.findViewById(R.id.item_name);
            if (name != null && name.getText().toString().equals("Hong Kong Milk Tea")) row.performClick();
        }
        ItemDetailActivity item = open(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        option(item, "No Sugar").performClick();
        option(item, "Half Sweet").performClick();
        // The sweetness choices are radios, so picking Half Sweet unchecks No Sugar.
        assertFalse(((CompoundButton) option(item, "No Sugar")).isChecked());
        // The Boba label's parent is its quantity row, which holds the plus button and the count.
        View boba = (View) option(item, "Boba +$0.75").getParent();
        boba.findViewById(R.id.option_plus).performClick();
        boba.findViewById(R.id.option_plus).performClick();
        assertEquals("2", ((TextView) boba.findViewById(R.id.option_qty)).getText().toString());
        // One click takes the line quantity from 1 to 2.
        item.findViewById(R.id.incrItyQty).performClick();
        ((TextView) item.findViewById(R.id.editChefInstruction)).setText("less ice");
        addOrUpdate(item);

        assertTrue(item.isFinishing());
        CartItem line = Cart.getInstance().getItem(0);
        assertEquals(2, line.getQuantity());
        // The unit price is 4.75 plus two Boba at 0.75 each, giving 6.25; the line quantity is not
        // part of it.
        assertEquals(4.75 + 2 * 0.75, line.getUnitPrice(), 1e-9);
        assertEquals("less ice", line.getChefInstructions());
        // A topping taken twice is listed twice in selectedKeys.
        assertEquals("[{\"optionCategoryName\":\"Sweetness\",\"selectedKeys\":[\"Half Sweet\"]},"
                + "{\"optionCategoryName\":\"Toppings\",\"selectedKeys\":[\"Boba\",\"Boba\"]}]",
                line.getItemOptions().toJson().toString());
    }

    @Test
    public void aRequiredCategoryLeftEmptyShowsItsMessageAndAddsNothing() {
        ItemDetailActivity item = open("itmChowMein", -1);
        // Decrementing at 1 keeps the quantity at 1.
        item.findViewById(R.id.decrItemQty).performClick();
        assertEquals("1", TestSupport.text(item, R.id.qty_label));
        // Only the optional Fried Egg is chosen, which leaves the required Protein category empty.
        option(item, "Fried Egg +$1.25").performClick();
        addOrUpdate(item);

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Protein must choose 1 option", ((TextView) dialog.findViewById(R.id.dialog_message)).getText().toString());
        dialog.findViewById(R.id.btnDialogOk).performClick();
        assertFalse(dialog.isShowing());
        // After the required-option message is dismissed, the screen stays open and the cart stays
        // empty.
        assertFalse(item.isFinishing());
        assertEquals(0, Cart.getInstance().getItemCount());
    }

    @Test
    public void editingALineReplacesIt() {
        ItemDetailActivity first = open("itmChowMein", -1);
        option(first, "Chicken").performClick();
        addOrUpdate(first);
        CartItem added = Cart.getInstance().getItem(0);

        ItemDetailActivity edit = open("itmChowMein", 0);
        assertEquals("UPDATE", TestSupport.text(edit, R.id.footer_btn));
        option(edit, "Beef +$1.50").performClick();
        addOrUpdate(edit);

        assertEquals(1, Cart.getInstance().getItemCount());
        // The update puts 12.95 + 1.50 = 14.45 in place of the line, while the object first added
        // still reads 12.95, so the edit puts a new line in place rather than changing the old
        // one.
        assertEquals(12.95 + 1.5, Cart.getInstance().getItem(0).getUnitPrice(), 1e-9);
        assertEquals(12.95, added.getUnitPrice(), 1e-9);
    }

    @Test
    public void anItemWithoutAGroupAndACategoryWithoutANameOrUpperLimitStillWork() throws Exception {
        // The item has only the location's hours, open at noon.
        assertNull(new ItemDetail(new JSONObject("{objectId:'itmX',itemName:'Tea',itemPrice:1}"), new PendingRequest()).checkAvailability(null));
        // maxChoose 0 is no upper limit.
        assertEquals("Sauce (Choose min 2)", new ItemOptionCategory(0, new JSONObject("{category:'Sauce',required:true,minChoose:2,maxChoose:0}")).getDisplayName());
        // A category with no name shows an empty display name even when it is required.
        assertEquals("", new ItemOptionCategory(0, new JSONObject("{required:true,minChoose:1,maxChoose:0}")).getDisplayName());
    }

    @Test
    public void anItemOutsideItsHoursOffersToSchedule() {
        // Dim Sum is served until 3 or 4 PM; the location is open until 11:59 PM.
        Cart.getInstance().scheduledAt = app.order.StoreConfig.getCurrentMenu().getCurrentTime();
        Cart.getInstance().scheduledAt.set(Calendar.HOUR_OF_DAY, 20);
        ItemDetailActivity item = open("itmHarGow", -1);
        option(item, "4 pieces").performClick();
        addOrUpdate(item);

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(((TextView) dialog.findViewById(android.R.id.message)).getText().toString()
                .startsWith("Har Gow is available between"));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The screen is started only after the main looper is idled, so the started activity is
        // checked after that.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ScheduleOrderActivity.class.getName(), shadowOf(item).getNextStartedActivity().getComponent().getClassName());
        // Offering to schedule adds nothing to the cart.
        assertEquals(0, Cart.getInstance().getItemCount());
    }
}

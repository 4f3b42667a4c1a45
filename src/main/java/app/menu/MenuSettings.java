/*
 * Static theme state for the menu screens: colors, list-or-grid type and whether chef instructions
 * are hidden. StoreConfig.applyTheme overwrites the colors from the app config. The getters derive
 * selected and text colors from the primary color, and createMenuIntent picks the menu activity
 * for the current location.
 */
package app.menu;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.widget.TextView;

import app.api.AppUtils;
import app.order.StoreConfig;
import com.wl.usrapp.FragmentMenuActivity;
import com.wl.usrapp.MenuWithoutFragmentActivity;

public class MenuSettings {

    public enum MenuType {
        List,
        Grid
    }

    /**
     * These are defaults until StoreConfig.applyTheme runs; secondaryColor1 and textColor start at
     * 0.
     */
    public static MenuType menuType = MenuType.List;
    public static int primaryColor = Color.WHITE;
    public static int secondaryColor1;
    public static int accentColor = Color.RED;
    public static int secondaryColor2 = Color.LTGRAY;

    public static int textColor;
    private static boolean chefInstructionHidden = false;

    public static int getPrimaryColor() {
        return primaryColor;
    }

    public static Intent createMenuIntent(Context context) {
        Intent intent;
        // Needs a selected location, since getCurrentMenu() is dereferenced; menus with a root
        // open the fragment-based screen, others the plain one.
        if (StoreConfig.getCurrentMenu().getMenu().hasMenuRoot()) {
            intent = new Intent(context, FragmentMenuActivity.class);
        } else {
            intent = new Intent(context, MenuWithoutFragmentActivity.class);
        }
        return intent;
    }

    public static void setChefInstructionHidden(boolean hidden) {
        chefInstructionHidden = hidden;
    }

    public static void setBackgroundColors(TextView[] controls, int color) {
        for (TextView control : controls) {
            control.setBackgroundColor(color);
        }
    }

    public static int getSelectedColor() {
        // Keeps a selection visible against the bar: a white primary gives the accent color, any
        // other primary gives white.
        return getPrimaryColor() == Color.WHITE ? accentColor : Color.WHITE;
    }

    public static void setTextColors(TextView[] controls, int color) {
        for (TextView control : controls) {
            control.setTextColor(color);
        }
    }

    /**
     * Keeps selected text readable: black, over the accent when the primary is white, otherwise
     * over the white selection.
     */
    public static int getSelectedTextColor() {
        return Color.BLACK;
    }

    public static int getPrimaryTextColor() {
        // A white primary gets black text; any other primary gets its own darkened shade.
        return primaryColor == Color.WHITE ? Color.BLACK : AppUtils.darken(primaryColor);
    }

    public static boolean isChefInstructionHidden() {
        return chefInstructionHidden;
    }
}

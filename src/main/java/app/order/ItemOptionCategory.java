/*
 * Models one option category of a menu item, parsed from JSON, and tracks how many of each option
 * the customer has picked. Options sit in a list whose positions serve as indexes: the JSON
 * loaders give each option its position, and the two nested updater classes map a UI change on an
 * option back to that index. Selection limits come from minChoose and maxChoose, where 0 means no
 * limit. incrementQty and toggleOption raise a quantity only while canSelectMore holds, but
 * selectOnly sets its pick without that check.
 */
package app.order;

import android.view.View;
import android.widget.CheckBox;

import app.api.AppUtils;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ItemOptionCategory implements Cloneable {

    private String categoryName;
    private boolean required;
    private boolean allowOptionQty;
    private int minChoose;
    private int maxChoose;
    private ArrayList<ItemOption> options = new ArrayList<>();

    public ItemOptionCategory(){}

    /**
     * A field whose key is missing keeps its Java default: a null name, false flags and 0 limits,
     * and 0 limits are later read as unbounded. optInt also yields 0 for a value that is not a
     * number. The category name is set before the options load, because the object-style loader
     * copies it into each option.
     */
    public ItemOptionCategory(int index, JSONObject optCat) throws JSONException {
        if (optCat.has("category")) {
            this.categoryName = optCat.getString("category");
        }
        if (optCat.has("required")) {
            this.required = optCat.getBoolean("required");
        }
        if (optCat.has("minChoose")) {
            this.minChoose = optCat.optInt("minChoose");
        }
        if (optCat.has("maxChoose")) {
            this.maxChoose = optCat.optInt("maxChoose");
        }
        if (optCat.has("allowOptionQty")) {
            this.allowOptionQty = optCat.getBoolean("allowOptionQty");
        }

        options.clear();
        // Options come either from an "options" array of objects or, when that key is absent, from
        // the remaining keys of this same object read as name-to-price pairs.
        if(optCat.has("options")){
            JSONArray options = optCat.getJSONArray("options");
            loadOptionArray(options);
        } else {
            loadOptionsFromObject(optCat);
        }
    }

    /**
     * Uses the same trimmed, case-insensitive match as indexOfOption and returns null when no
     * option matches.
     */
    private ItemOption findOption(String optionName) {
        if(optionName == null)
            throw  new IllegalArgumentException("optionName must not be null");
        int index = indexOfOption(optionName);
        return (index == -1) ? null : options.get(index);
    }

    /**
     * Linear scan that trims both sides and ignores case, so " Bacon" matches "bacon". The first
     * match wins, -1 means none, and each option's name must be non-null.
     */
    private int indexOfOption(String optionName) {
        if(optionName == null)
            throw  new IllegalArgumentException("optionName must not be null");

        optionName = optionName.trim();
        for(int i = 0; i < options.size(); i++) {
            if(options.get(i).getName().trim().equalsIgnoreCase(optionName)){
                return i;
            }
        }
        return -1;
    }

    /**
     * Checks every name before changing anything, so one unknown name returns its error and leaves
     * all quantities as they were; success returns null. Each name then adds one to its option
     * through incrementQty, so a repeated name counts again, and names that arrive once
     * canSelectMore is false are dropped without an error.
     */
    public String selectOptions(ArrayList<String> optionNames) {
        String error = validateOptions(optionNames);
        if(error != null) {
            return error;
        }
        for(String optionName : optionNames) {
            int index = indexOfOption(optionName);
            if(index != -1) {
                incrementQty(index);
            }
        }
        return null;
    }

    public String getCategoryName() {
        return categoryName;
    }

    public boolean isRequired() {
        return required;
    }

    public boolean isAllowOptionQty() {
        return allowOptionQty;
    }

    /**
     * Returns the live list, so changes a caller makes to it change this category.
     */
    public ArrayList<ItemOption> getOptions() {
        return options;
    }

    /**
     * Sums quantities, not options, over options whose selected flag is set: two options at
     * quantities 2 and 1 count as 3. canSelectMore and getMinChooseError compare this figure to
     * the limits.
     */
    public int countSelected() {
        int selected = 0;
        for(ItemOption opt : options) {
            if(opt.getSelectedObservable().get())
                selected += opt.getQuantity();
        }
        return selected;
    }

    /**
     * True only when exactly one pick is both required and allowed; appendDescription uses the
     * same test to choose its marker.
     */
    public boolean isSingleChoice() {
        return this.minChoose == 1 && this.maxChoose == 1;
    }

    /**
     * A maxChoose of 0 means unlimited. Example: maxChoose 3 with 3 selected gives false, and with
     * 2 selected gives true.
     */
    public boolean canSelectMore() {
        int cnt = countSelected();
        return cnt < maxChoose || maxChoose == 0;
    }

    /**
     * Returns null when minChoose is 0 or already met. Example: category "Sauce" with minChoose 2
     * and one selected gives "Sauce must choose 2 options"; with minChoose 1 the text uses the
     * singular "option".
     */
    public String getMinChooseError() {
        int cnt = countSelected();
        if(minChoose != 0 && cnt < minChoose) {
            return categoryName + " must choose " + (minChoose + (minChoose > 1 ? " options" : " option"));
        }
        return null;
    }

    /**
     * Returns the error for the first name not found, else null; a null name throws
     * IllegalArgumentException from findOption.
     */
    public String validateOptions(ArrayList<String> optionNames) {
        for(String name : optionNames) {
            ItemOption opt = findOption(name);
            if(opt == null) {
                return "Option '" + name + "' doesn't exist under '" + categoryName + "'";
            }
        }
        return null;
    }

    /**
     * Does nothing once the limit is reached; the index must be a valid list position.
     */
    public void incrementQty(int index) {
        if(canSelectMore()) {
            options.get(index).setQuantity(options.get(index).getQuantity() + 1);
        }
    }

    /**
     * Never leaves a quantity below 0: a positive quantity drops by one, and zero or a negative
     * value is set to 0.
     */
    public void decrementQty(int index) {

        if(options.get(index).getQuantity() > 0) {
            options.get(index).setQuantity(options.get(index).getQuantity() - 1);
        }else{
            options.get(index).setQuantity(0);
        }
    }

    /**
     * Radio-style pick: the option at index gets 1 and every other option gets 0, with no
     * canSelectMore check. An index outside the list clears them all.
     */
    public void selectOnly(int index) {
        for(int i = 0; i < options.size(); i++) {
            options.get(i).setQuantity(i == index ? 1 : 0);
        }
    }

    /**
     * Checkbox-style flip: a selected option (quantity above 0, whatever the count) goes to 0, and
     * an unselected one goes to 1 only while canSelectMore holds.
     */
    public void toggleOption(int index) {
        if(options.get(index).getQuantity() > 0) {
            options.get(index).setQuantity(0);
        }
        else if (canSelectMore()) {
            options.get(index).setQuantity(1);
        }
    }

    /**
     * Trimmed name followed by the choose hint; a null name shows the hint alone.
     */
    public String getDisplayName() {
        return (getCategoryName() == null ? "" : getCategoryName().trim()) + getChooseHint();
    }

    /**
     * Examples for required categories: min 1, max 3 gives " (Choose up to 3)"; min 2, max 4 gives
     * " (Choose min 2, max 4)"; min 2, max 0 gives " (Choose min 2)"; min 2, max 2 gives
     * " (Choose 2)". A required category with min 0, or with min 1 and max 0, gives "". An
     * optional one with max 0 gives "".
     */
    public String getChooseHint() {
        if(isRequired()){
            if(minChoose == 1 && maxChoose == 1){
                return "";
            }else if(minChoose == 1 && maxChoose > minChoose){
                return " (Choose up to "+maxChoose+")";
            }else if(minChoose > 1 && maxChoose != minChoose){
                return " (Choose min "+minChoose+(maxChoose == 0 ? "" : ", max "+maxChoose)+")";
            }else if(minChoose > 1 && maxChoose == minChoose){
                return " (Choose "+maxChoose+")";
            }else {
                return "";
            }
        }else {
            if (maxChoose == 0) {
                return "";
            }
            return " (Choose up to " + maxChoose + " )";
        }
    }

    public String getRequiredLabel() {
        return isRequired() ? "Required" : "Optional";
    }

    /**
     * Writes a plain-text outline. The category name goes at the given indent, then one line per
     * option two spaces deeper with a marker, the name and the price in parentheses. Each line
     * ends with the platform line separator.
     */
    public void appendDescription(int indent, StringBuilder str) {
        AppUtils.appendIndent(indent, str);
        str.append(this.categoryName);
        str.append(System.lineSeparator());
        for(ItemOption o : this.options) {
            AppUtils.appendIndent(indent + 2, str);
            // radio-style marker for single choice, checkbox-style otherwise
            str.append(minChoose == 1 && maxChoose == 1 ? " ( ) " : " [ ] ");
            str.append(o.getName());
            str.append(" (");
            str.append(String.valueOf(o.getPrice()));
            str.append(")");
            str.append(System.lineSeparator());
        }
    }

    /**
     * Appends one ItemOption per element and passes the element's position as its index, which
     * equals the list position only when the list starts empty, as the constructor ensures. Any
     * exception is printed and ends the loop, keeping the options already added, so a bad element
     * does not fail the constructor.
     */
    public void loadOptionArray(JSONArray options) {
        try{
            for (int i = 0; i < options.length(); i++) {
                JSONObject opt = options.getJSONObject(i);
                this.options.add(new ItemOption(i, opt));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads every key other than the five settings keys as an option name whose value must be a
     * number, its price; a non-numeric value throws JSONException out of this method. Each
     * option's index is the list size before it is added, which keeps index equal to list
     * position. Each option starts at quantity 0, tagged with this category's name.
     */
    public void loadOptionsFromObject(JSONObject jsonObject) throws JSONException
    {
        Iterator<String> keys = jsonObject.keys();
        while(keys.hasNext()) {
            String key = keys.next();
            if (key.equals("category"))
                continue;
            if (key.equals("required"))
                continue;
            if (key.equals("minChoose"))
                continue;
            if (key.equals("maxChoose"))
                continue;
            if (key.equals("allowOptionQty"))
                continue;

            double val = jsonObject.getDouble(key);
            int indx = options.size();
            ItemOption opt = new ItemOption(indx);
            opt.setName(key);
            opt.setPrice(val);
            opt.setCategory(this.categoryName);
            opt.setQuantity(0);
            options.add(opt);
        }
    }


    /**
     * Copies the settings and builds a new options list holding each option's copy(), so adding to
     * or clearing either list leaves the other untouched.
     */
    public ItemOptionCategory copy() {
        ItemOptionCategory c = new ItemOptionCategory();
        c.categoryName = categoryName;
        c.required = required;
        c.minChoose = minChoose;
        c.maxChoose = maxChoose;
        c.allowOptionQty = allowOptionQty;
        for(ItemOption opt : options) {
            c.options.add(opt.copy());
        }

        return c;
    }
    /**
     * Equality and hashCode use only the category name, null-aware, so two categories with the
     * same name but different options or limits are equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        final ItemOptionCategory other = (ItemOptionCategory) o;

        if(
            categoryName != null ? !categoryName.equals(other.categoryName)
                    : other.categoryName != null)
        {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        return categoryName != null ? categoryName.hashCode() : 0;
    }

    @Override
    public String toString() {
        return "ItemOptionCategory{" +
                "categoryName='" + categoryName + '\'' +
                ", isRequired=" + required +
                ", minChoose=" + minChoose +
                ", maxChoose=" + maxChoose +
                ", itemOptions=" + options +
                '}';
    }



    /**
     * Passes a checkbox or radio change on to the category's quantities; each option's stored
     * index must match its list position.
     */
    public static class ItemOptionCheckUpdater
    {
        public ItemOptionCheckUpdater(){
        }
        /**
         * A checked event is treated as a single-choice pick and clears the other options.
         * Otherwise the view must be a CheckBox. If the view itself reads checked while the
         * category is at its limit, it is unchecked, so it does not show a selection that
         * toggleOption will refuse. toggleOption then flips the quantity, and invalidate plus
         * requestLayout redraw the view.
         */
        public void applyCheckChange(View view, ItemOptionCategory parentCategory, ItemOption opt, boolean isChecked)
        {
            int index = opt.getIndex();
            if(isChecked)
                parentCategory.selectOnly(index);
            else{
                if(((CheckBox)view).isChecked() && !parentCategory.canSelectMore()){
                    ((CheckBox)view).setChecked(false);
                }
                parentCategory.toggleOption(index);
                view.invalidate();
                view.requestLayout();
            }


        }
    }

    /**
     * Plus and minus changes map to incrementQty, which stops at the limit, and to decrementQty,
     * which stops at 0.
     */
    public static class ItemOptionQtyUpdater
    {
        public ItemOptionQtyUpdater(){
        }
        public void applyQuantityChange(ItemOptionCategory parentCategory, ItemOption opt, boolean increase)
        {
            int index = opt.getIndex();
            if(increase)
                parentCategory.incrementQty(index);
            else
                parentCategory.decrementQty(index);
        }
    }
}

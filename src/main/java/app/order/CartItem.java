/*
 * One cart line: a menu item, its own option categories, a quantity, chef instructions and an edit
 * flag. Prices are derived on each call from the menu item's price plus the selected options'
 * total, times the quantity. applyOptions restores saved selections when Cart.loadOrder reloads an
 * old order.
 */
package app.order;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class CartItem {

    private final ItemDetail menuItem;
    private final OptionCategoryList itemOptions;
    private String chefInstructions;
    private int quantity;
    private boolean editMode;

    public CartItem(ItemDetail item, OptionCategoryList itemOptions, int quantity,String chefInstructions) {
        this.menuItem = item;
        // Keeps the result of copy() instead of the caller's object.
        this.itemOptions = itemOptions.copy();
        this.quantity = quantity;
        setChefInstructions(chefInstructions);
    }

    public CartItem copy() {
        // The options go through the constructor, and so through copy(), again; edit mode is set
        // afterwards, since the constructor leaves it false.
        CartItem result = new CartItem(menuItem, itemOptions, quantity,chefInstructions);
        result.editMode = this.editMode;
        return result;
    }

    /**
     * Returns false at the first saved category that is missing, or whose selected count differs
     * from the saved keys; selections made before that stay applied. Each key keeps only the text
     * before its first dash, trimmed, so Large-2 is looked up as Large.
     */
    public Boolean applyOptions(JSONArray jsonOptions) throws JSONException {
        Boolean applied = false;
        for(int i=0; i < jsonOptions.length(); i++) {
            String optionCategoryName = jsonOptions.getJSONObject(i).getString("optionCategoryName");
            ItemOptionCategory cat = itemOptions.findCategory(optionCategoryName);
            if (cat == null) {
                return applied;
            }
            JSONArray selectedKeys = jsonOptions.getJSONObject(i).getJSONArray("selectedKeys");
            ArrayList<String> selectedNames = new ArrayList<String>();
            for(int j=0; j < selectedKeys.length(); j++) {
                String selectedKey = selectedKeys.get(j).toString().split("-")[0].trim();
                selectedNames.add(selectedKey);
            }
            cat.selectOptions(selectedNames);

            if (!(cat.countSelected() == selectedNames.size())) {
                return applied;
            }
        }
        return  true;
    }

    public void setQuantity(int qty) {
        this.quantity = qty;
    }

    public void setChefInstructions(String value) {
        chefInstructions = value;
    }

    public void setEditMode(boolean value) {
        editMode = value;
    }

    public String getChefInstructions() { return this.chefInstructions; }
    public ItemDetail getMenuItem() {
        return this.menuItem;
    }

    public OptionCategoryList getItemOptions() {
        return this.itemOptions;
    }

    public double getUnitPrice() {
        return menuItem.getPrice() + itemOptions.getTotalPrice();
    }

    public int getQuantity() {
        return this.quantity;
    }

    public double getLineTotal() {
        // Unrounded; Cart.getSubtotal rounds the sum: (10.00 + 2.50 options) x 2 gives 25.00.
        return getUnitPrice() * quantity;
    }

    public boolean isEditMode() {
        return this.editMode;
    }

    @Override
    public String toString() {
        return "CartItem{" +
                ", instructionsForChef='" + chefInstructions + '\'' +
                ", qty=" + quantity +
                ", editMode=" + editMode +
                '}';
    }
}

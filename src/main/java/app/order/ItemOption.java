/*
 * Represents one selectable option of a menu item, parsed from a one-key JSON object whose key is
 * the name and whose value holds the price and an optional out-of-stock flag. setQuantity keeps
 * the plain quantity and two data-binding observables in sync, and selection is simply a quantity
 * above zero. text and getLabelWithPrice build display strings. copy clones every field into fresh
 * observables. Equality and hashing use the name only.
 */
package app.order;

import androidx.databinding.ObservableBoolean;
import androidx.databinding.ObservableInt;

import app.api.AppUtils;
import app.functional.StringProvider;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class ItemOption implements StringProvider {
    private String name;
    private double price;
    private int quantity;
    private String category;
    //observable fields for the view
    public final ObservableBoolean selectedObservable = new ObservableBoolean();
    public final ObservableInt quantityObservable = new ObservableInt();

    /**
     * Position supplied by the caller; copy carries it over unchanged.
     */
    private final int index;
    private boolean oos = false;

    public ItemOption(int index) {
        this.index = index;
    }

    /**
     * Throws IllegalArgumentException unless the object has exactly one key, and JSONException
     * when "price" is missing.
     */
    public ItemOption(int index, JSONObject json) throws JSONException {
        this.index = index;
        if (json.length() != 1) {
            throw new IllegalArgumentException("length() must be 1. optionJson : " + json.toString());
        }
        Iterator<?> keys = json.keys();
        String key = (String) keys.next();
        JSONObject optionJson = json.getJSONObject(key);

        name = key;
        price = optionJson.getDouble("price");
        quantity = 0;

        if (optionJson.has("oos")) {
            oos = optionJson.getBoolean("oos");
            // Deletes "oos" from the nested JSON object it was read from.
            optionJson.remove("oos");
        } else {
            oos = false;
        }


    }

    @Override
    public String text() {
        StringBuilder out = new StringBuilder();
        if (quantity == 0) {
            return "";
        }
        out.append(name.trim());

        if (quantity > 1) {
            out.append(": ");
            out.append(quantity);
        }
        if (price > 0) {
            out.append(" x ");
            out.append("$");
            out.append(price);
        }
        return out.toString();
    }

    public void setPrice(double price) {
        this.price = price;
    }

    /**
     * Updates both observables along with the field so bound views reflect the change.
     */
    public void setQuantity(int quantity) {
        this.selectedObservable.set(quantity > 0);
        this.quantityObservable.set(quantity);
        this.quantity = quantity;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    /**
     * The copy gets its own observables with the same values, so changing it does not affect bound
     * views of the original.
     */
    public ItemOption copy() {
        ItemOption opt = new ItemOption(index);
        opt.oos = oos;
        opt.quantity = quantity;
        opt.name = name;
        opt.price = price;
        opt.category = category;
        opt.selectedObservable.set(selectedObservable.get());
        opt.quantityObservable.set(quantityObservable.get());
        return opt;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getIndex() {
        return index;
    }

    public ObservableBoolean getSelectedObservable() {
        return selectedObservable;
    }

    /**
     * Options with a zero price show only the trimmed name.
     */
    public String getLabelWithPrice() {
        String name = getName().trim();
        if (getPrice() != 0) {
            name = name + " +" + AppUtils.formatPrice(getPrice());
        }
        return name;
    }
    public String getName() {
        return name;
    }

    public double getPrice() {
        return price;
    }

    public int getQuantity() {
        return quantity;
    }

    public ObservableInt getQuantityObservable() {
        return quantityObservable;
    }

    public boolean isSelected() {
        return getQuantity() > 0;
    }

    /**
     * Only the name is compared, so options with the same name in different categories are equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ItemOption that = (ItemOption) o;

        return name != null ? name.equals(that.name) : that.name == null;

    }

    @Override
    public int hashCode() {
        return name != null ? name.hashCode() : 0;
    }

    @Override
    public String toString() {
        return "ItemOption{" +
                "optionQty=" + quantity +
                ", optionName='" + name + '\'' +
                ", optionPrice=" + price +
                ", optionCategory='" + category + '\'' +
                ", oos=" + oos +
                ", index=" + index +
                '}';
    }
}

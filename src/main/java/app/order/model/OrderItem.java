/*
 * Reads one ordered line from JSON into fixed fields and flattens its per-category option
 * selections into a single display string.
 */
package app.order.model;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One line of a placed order. options holds the chosen options per category as
 * OptionCategoryList.toJson writes them: [{optionCategoryName, selectedKeys: [...]}].
 */
public class OrderItem {
    private final String itemId, itemName, chefInstructions;
    private final int quantity;
    public JSONArray options;

    /**
     * Absent text fields read as empty strings and an absent quantity as 0; options is null unless
     * the key holds an array.
     */
    public OrderItem(JSONObject json) {
        itemId = json.optString("itemId");
        itemName = json.optString("itemName");
        quantity = json.optInt("quantity");
        chefInstructions = json.optString("chefInstructions");
        options = json.optJSONArray("options");
    }

    /**
     * The selected option names joined by ", ", one entry per unit as they were ordered.
     */
    public String getOptionsText() {
        // Keys from all categories go into one list. For example,
        // [{selectedKeys:[Large,Spicy]},{selectedKeys:[Rice]}] gives "Large, Spicy, Rice". A
        // category without selectedKeys adds nothing, and no options gives "".
        StringBuilder sb = new StringBuilder();
        for (int i = 0; options != null && i < options.length(); i++) {
            JSONArray keys = options.optJSONObject(i).optJSONArray("selectedKeys");
            for (int j = 0; keys != null && j < keys.length(); j++) {
                sb.append(sb.length() == 0 ? "" : ", ").append(keys.optString(j));
            }
        }
        return sb.toString();
    }

    public String getItemId() {
        return itemId;
    }

    public String getName() {
        return itemName;
    }

    public int getQuantity() {
        return quantity;
    }

    public String getChefInstructions() {
        return chefInstructions;
    }

    @Override
    public String toString() {
        return "OrderItem{itemId='" + itemId + "', itemName='" + itemName + "', quantity=" + quantity + ", options=" + options + '}';
    }
}

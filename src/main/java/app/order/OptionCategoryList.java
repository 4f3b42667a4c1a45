/*
 * Holds an item's option categories in JSON order, each built with its array index. parseJson
 * replaces the list, and copy clones each category. The list serves lookups, the first
 * minimum-choice error, text output, and exports of selected options as JSON or display strings.
 * getTotalPrice sums quantity times price over all chosen options.
 */
package app.order;

import app.functional.StringProvider;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OptionCategoryList {
    private final ArrayList<ItemOptionCategory> categories = new ArrayList<>();

    public OptionCategoryList() {
    }

    public ItemOptionCategory getCategory(int index) {
        return categories.get(index);
    }

    /**
     * Only the argument is trimmed; stored names must match exactly and case-sensitively, and no
     * match gives null.
     */
    public ItemOptionCategory findCategory(String categoryName) {
        final String trimmedName = categoryName.trim();
        for (ItemOptionCategory category : categories) {
            if ( category.getCategoryName().equals(trimmedName)) {
                return category;
            }
        }
        return null;
    }

    /**
     * The first category's minimum-choice error, or null when every category has enough chosen.
     * @return String
     */
    public String getFirstMinChooseError() {
        for (ItemOptionCategory category : categories) {
            if (category.getMinChooseError() != null) {
                return category.getMinChooseError();
            }
        }
        return null;
    }

    public void appendTo(int indent, StringBuilder out) {
        for (ItemOptionCategory optionCategory : categories) {
            optionCategory.appendDescription(indent, out);
        }
    }

    /**
     * Clears first, so parsing again replaces rather than appends; each category receives its
     * array position.
     */
    public void parseJson(JSONArray categoryArrayJson) throws JSONException {
        categories.clear();
        for (int i = 0; i < categoryArrayJson.length(); i++) {
            JSONObject jsonObject = categoryArrayJson.getJSONObject(i);
            ItemOptionCategory optionCategory = new ItemOptionCategory(i, jsonObject);
            categories.add(optionCategory);
        }
    }

    public int getCount() {
        return categories.size();
    }

    /**
     * Copies each category through its own copy, so selections on the copy stay separate.
     */
    public OptionCategoryList copy() {
        OptionCategoryList copy = new OptionCategoryList();
        for (int i = 0; i < categories.size(); i++) {
            copy.categories.add(categories.get(i).copy());
        }
        return copy;
    }

    //return the selected option names per category
    public JSONArray toJson() throws JSONException {
        // Each selected name repeats once per unit, so Cheese at quantity 2 gives
        // ["Cheese","Cheese"]; categories with nothing chosen are left out.
        final JSONArray jsonArray = new JSONArray();
        for (ItemOptionCategory category : categories) {
            JSONArray optionNames = new JSONArray();
            for (ItemOption option : category.getOptions()) {
                if (option.isSelected()) {
                    for (int i = 0; i < option.getQuantity(); i++) {
                        optionNames.put(option.getName());
                    }
                }
            }
            if (optionNames.length() != 0) {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("optionCategoryName", category.getCategoryName());
                jsonObject.put("selectedKeys", optionNames);
                jsonArray.put(jsonObject);
            }
        }
        return jsonArray;
    }

    public double getTotalPrice() {
        // Example: Cheese 2 × 1.5 plus Bacon 1 × 0.75 gives 3.75; unselected options add nothing.
        double optionsTotal = 0.0;
        for (ItemOptionCategory category : categories) {
            for (ItemOption option : category.getOptions()) {
                final int quantity = option.getQuantity();
                if (quantity > 0)
                    optionsTotal += (double) quantity*option.getPrice();
            }
        }
        return optionsTotal;
    }

    public ArrayList<StringProvider> getSelectedOptions() {
        // Returns the selected options themselves, in category then option order.
        ArrayList<StringProvider> selectedOptions = new ArrayList<>();
        for (ItemOptionCategory category : categories) {
            for (ItemOption itemOption : category.getOptions()) {
                if (itemOption.isSelected()) {
                    selectedOptions.add(itemOption);
                }
            }
        }
        return selectedOptions;
    }
}

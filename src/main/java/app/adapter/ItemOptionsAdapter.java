/*
 * Expandable list over an OptionCategoryList: groups are categories showing a name and a required
 * label, and children are their options. Each child layout holds a radio, a check box, a label and
 * quantity controls, and hides whatever its category doesn't use. Clicks never change an option
 * directly; they go with the category to the shared check or quantity updater, so the category's
 * rules decide. Any option an update changes redraws its row through the callback on its
 * selectedObservable or quantityObservable.
 */
package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.databinding.Observable;

import app.order.ItemOption;
import app.order.ItemOptionCategory;
import app.order.OptionCategoryList;

import freshbytes.baodimsum.R;

/**
 * Option categories as groups and their options as children. A single-choice category shows
 * radios, others check boxes, and quantity categories minus/quantity/plus. Choices go through
 * ItemOptionCategory's updaters and the views follow the options' observables.
 */
public class ItemOptionsAdapter extends BaseExpandableListAdapter {
    private final Context context;
    private final OptionCategoryList categories;
    /**
     * One updater of each kind serves all rows; each call receives the category and option it
     * concerns.
     */
    private final ItemOptionCategory.ItemOptionCheckUpdater checkUpdater = new ItemOptionCategory.ItemOptionCheckUpdater();
    private final ItemOptionCategory.ItemOptionQtyUpdater qtyUpdater = new ItemOptionCategory.ItemOptionQtyUpdater();

    public ItemOptionsAdapter(Context context, OptionCategoryList categories) {
        this.context = context;
        this.categories = categories;
    }

    @Override
    public int getGroupCount() {
        return categories.getCount();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return categories.getCategory(groupPosition).getOptions().size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return categories.getCategory(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return categories.getCategory(groupPosition).getOptions().get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        // Ids are plain positions, so they don't survive changes to the categories.
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        // Headers are inflated fresh on every call and convertView is ignored.
        View view = LayoutInflater.from(context).inflate(R.layout.option_category_header, parent, false);
        ItemOptionCategory category = categories.getCategory(groupPosition);
        ((TextView) view.findViewById(R.id.category_name)).setText(category.getDisplayName());
        ((TextView) view.findViewById(R.id.category_required)).setText(category.getRequiredLabel());
        return view;
    }

    /**
     * Views are not recycled: each one stays bound to its option through the observables.
     */
    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        View view = LayoutInflater.from(context).inflate(R.layout.option_item_row, parent, false);
        final ItemOptionCategory category = categories.getCategory(groupPosition);
        final ItemOption option = category.getOptions().get(childPosition);
        final RadioButton radio = view.findViewById(R.id.option_radio);
        final CheckBox check = view.findViewById(R.id.option_check);
        TextView label = view.findViewById(R.id.option_label);
        View qtyLayout = view.findViewById(R.id.option_qty_layout);

        // A quantity category takes precedence: its rows show only the label and counter, whatever
        // isSingleChoice says.
        if (category.isAllowOptionQty()) {
            radio.setVisibility(View.GONE);
            check.setVisibility(View.GONE);
            label.setText(option.getLabelWithPrice());
            final TextView qty = view.findViewById(R.id.option_qty);
            qty.setText(String.valueOf(option.getQuantity()));
            // Keeps the count text in step with the option, e.g. 2 turns to 3 when plus raises the
            // quantity.
            option.quantityObservable.addOnPropertyChangedCallback(new Observable.OnPropertyChangedCallback() {
                @Override
                public void onPropertyChanged(Observable sender, int propertyId) {
                    qty.setText(String.valueOf(option.quantityObservable.get()));
                }
            });
            view.findViewById(R.id.option_minus).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // false asks for a decrease, and the plus button below passes true; any limits
                    // are left to the updater.
                    qtyUpdater.applyQuantityChange(category, option, false);
                }
            });
            view.findViewById(R.id.option_plus).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    qtyUpdater.applyQuantityChange(category, option, true);
                }
            });
            return view;
        }

        // Choice rows carry their text on the button itself, so the separate label and counter are
        // hidden.
        label.setVisibility(View.GONE);
        qtyLayout.setVisibility(View.GONE);
        final boolean single = category.isSingleChoice();
        final CompoundButton button = single ? radio : check;
        (single ? check : radio).setVisibility(View.GONE);
        button.setText(option.getLabelWithPrice());
        // Initial state comes from the option; later changes arrive through the callback below.
        button.setChecked(option.isSelected());
        option.selectedObservable.addOnPropertyChangedCallback(new Observable.OnPropertyChangedCallback() {
            @Override
            public void onPropertyChanged(Observable sender, int propertyId) {
                button.setChecked(option.selectedObservable.get());
            }
        });
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // true selects only this option (radio); false toggles it within the category's limit
                checkUpdater.applyCheckChange(v, category, option, single);
                // The click has already toggled the button itself, so this puts it back in line
                // with the option when the updater rejected or altered the change.
                button.setChecked(option.isSelected());
            }
        });
        return view;
    }
}

/*
 * Shows one menu item and builds the CartItem to order. The item is either new or an edit of an
 * existing cart line. onCreate reads the "position" extra. A value of -1 means add: the item is
 * looked up by "item_id" and starts with quantity 1. Any other value means edit: the object
 * returned by copy() on that cart entry is used and written back with replaceItem on save.
 * setupViews fills in the images, text, quantity controls, chef instructions and option rows. The
 * footer button runs onAddToCart, which validates options and availability before saving and
 * closing.
 */
package com.wl.usrapp;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.viewpager.widget.ViewPager;

import app.adapter.ImagePagerAdapter;
import app.adapter.ItemOptionsAdapter;
import app.api.AppUtils;
import app.menu.MenuSettings;
import app.order.Cart;
import app.order.CartItem;
import app.order.ItemDetail;
import app.order.StoreConfig;

import freshbytes.baodimsum.R;

import java.util.ArrayList;

public class ItemDetailActivity extends BaseDrawerActivity {

    EditText instructionsInput;
    TextView qtyLabel;

    /**
     * The line being built or edited. onCreate creates it before setupButton and setupViews, which
     * both read it.
     */
    CartItem cartItem;

    /**
     * -1 means a new item. Any other value is the index of the cart line being edited.
     */
    int position = -1;

    /**
     * Fetched once when the activity object is created. It is reused for reading, adding and
     * replacing lines.
     */
    Cart cart = Cart.getInstance();

    /**
     * Flattens the expandable options adapter into a plain LinearLayout. Each group view is
     * followed by all its children, every group is rendered as expanded, and no views are
     * recycled. For example, groups with 2 and 3 children add 7 views.
     */
    private void addOptionGroups(LinearLayout optionList, ItemOptionsAdapter adapter) {
        int groupCount = adapter.getGroupCount();
        for (int i = 0; i < groupCount; i++) {
            View groupView = adapter.getGroupView(i, true, null, null);
            optionList.addView(groupView);
            int childCount = adapter.getChildrenCount(i);
            for (int j = 0; j < childCount; j++) {
                View childView = adapter.getChildView(i, j, true, null, null);
                optionList.addView(childView);
            }
        }
    }

    /**
     * Checks run in a fixed order: minimum option choices first, then availability at the cart's
     * scheduled time, then the save. When the item is unavailable, only a dialog is shown and the
     * cart is left unchanged.
     */
    private void onAddToCart() {
        String validationMessage = cartItem.getItemOptions().getFirstMinChooseError();
        if (validationMessage != null) {
            // onClick handles the dialog's R.id.btnDialogOk by calling AppUtils.dismissDialog.
            AppUtils.showConditionsDialog(this, this, validationMessage, "");
            return;
        }
        String errorMsg = cartItem.getMenuItem().checkAvailability(Cart.getInstance().scheduledAt);
        if (errorMsg != null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(activityContext);
            builder.setTitle("");
            builder.setMessage(errorMsg);
            // The SCHEDULE button opens ScheduleOrderActivity and leaves this screen open.
            builder.setPositiveButton("SCHEDULE", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Intent intent = new Intent(activityContext, ScheduleOrderActivity.class);
                    startActivity(intent);
                }
            });
            builder.setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                }
            });
            builder.show();
        } else {
            // The instruction text is copied into the item only when it is saved.
            cartItem.setChefInstructions(instructionsInput.getText().toString());
            if (isEditing()) {
                cart.replaceItem(cartItem, position);
            } else cart.addItem(cartItem);
            // Made unclickable before finishing, so a repeated tap while the screen closes does
            // not save the item again.
            footerButton.setClickable(false);
            finish();
        }
    }

    /**
     * Quantity never drops below 1. For example, 3 becomes 2, and 1 stays 1.
     */
    private void decrementQty() {
        int oldValue = cartItem.getQuantity();
        int newValue = oldValue;
        if (oldValue > 1) newValue = oldValue - 1;
        cartItem.setQuantity(newValue);
        updateQtyLabel();
    }

    /**
     * No upper limit is applied.
     */
    private void incrementQty() {
        int newValue = cartItem.getQuantity() + 1;
        cartItem.setQuantity(newValue);
        updateQtyLabel();
    }

    @Override
    protected void onPrepare() {
        super.onPrepare();
    }

    private void setupViews() {
        LinearLayout container = findViewById(R.id.base_container);
        View detailView = getLayoutInflater().inflate(R.layout.activity_item_detail, null);
        container.addView(detailView);
        ViewPager viewPager = detailView.findViewById(R.id.view_pager);
        ViewGroup.LayoutParams params = viewPager.getLayoutParams();
        // The image pager takes half the screen height.
        params.height = getScreenHeight() / 2;
        viewPager.setLayoutParams(params);

        CirclePageIndicator indicator = detailView.findViewById(R.id.indicator);
        ArrayList<String> imageUrls = cartItem.getMenuItem().getMediaUrls();
        // Only a null URL list hides the pager and indicator. An empty list keeps them visible.
        if (imageUrls != null) {
            ImagePagerAdapter adapter = new ImagePagerAdapter(this, cartItem.getMenuItem().getMediaUrls());
            viewPager.setAdapter(adapter);
            indicator.setViewPager(viewPager);
        } else {
            viewPager.setVisibility(View.GONE);
            indicator.setVisibility(View.GONE);
        }

        TextView groupNameText = detailView.findViewById(R.id.group_name);
        groupNameText.setText(cartItem.getMenuItem().getGroupDetail().getGroupName());
        TextView itemNameText = detailView.findViewById(R.id.itemNameText);
        itemNameText.setText(cartItem.getMenuItem().getName());
        TextView itemPrice = detailView.findViewById(R.id.itemPriceText);
        itemPrice.setText(AppUtils.formatPrice(cartItem.getMenuItem().getPrice()));
        TextView itemDescription = detailView.findViewById(R.id.itemDescText);
        itemDescription.setText(cartItem.getMenuItem().getDescription());
        // Both quantity buttons send clicks to this activity's onClick.
        detailView.findViewById(R.id.decrItemQty).setOnClickListener(this);
        detailView.findViewById(R.id.incrItyQty).setOnClickListener(this);
        qtyLabel = detailView.findViewById(R.id.qty_label);
        updateQtyLabel();
        LinearLayout chefInsBg = detailView.findViewById(R.id.chef_ins_bg);
        chefInsBg.setBackgroundColor(MenuSettings.secondaryColor2);
        if (MenuSettings.isChefInstructionHidden()) {
            chefInsBg.setVisibility(MenuSettings.isChefInstructionHidden() ? View.GONE : View.VISIBLE);
        }
        instructionsInput = detailView.findViewById(R.id.editChefInstruction);
        // For a new item this is the empty string passed to the CartItem constructor.
        instructionsInput.setText(cartItem.getChefInstructions());
        LinearLayout mainLayout = detailView.findViewById(R.id.mainLL);
        footerButton.setOnClickListener(this);
        // The option rows are built from cartItem's own options object.
        addOptionGroups(detailView.findViewById(R.id.optionList), new ItemOptionsAdapter(this, cartItem.getItemOptions()));
    }

    private boolean isEditing() {
        return (position != -1);
    }

    /**
     * The label reflects the mode decided by position in onCreate. The footer click listener is
     * attached later, in setupViews.
     */
    private void setupButton() {
        setFooterText(isEditing() ? "UPDATE" : "Add to order");
        footerButton.setEnabled(true);
        showFooter(true);
    }

    private void updateQtyLabel() {
        qtyLabel.setText(String.valueOf(cartItem.getQuantity()));
    }

    @Override
    protected void setLogoImage() {
        super.setLogoImage();
        logoImage.setImageResource(2131230920);
    }

    @Override
    public void onClick(View v) {
        // Clicks from the quantity buttons, the footer and the conditions dialog's OK button all
        // arrive here and are told apart by view id.
        switch (v.getId()) {
            case R.id.incrItyQty:
                incrementQty();
                break;
            case R.id.decrItemQty:
                decrementQty();
                break;
            case R.id.footer_btn:
                onAddToCart();
                break;
            case R.id.btnDialogOk:
                AppUtils.dismissDialog();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHeaderTitles(StoreConfig.getCurrentMenu().name, StoreConfig.getCurrentMenu().getSubtitle());
        setActionType(ActionType.None);
        Bundle bundle = getIntent().getExtras();
        // Defaults to -1 when the extra is absent. getExtras must be non-null, so the intent has
        // to carry at least one extra.
        position = bundle.getInt("position", -1);
        if (isEditing()) {
            cartItem = cart.getItem(position).copy();
        } else {
            String itemId = bundle.getString("item_id");
            ItemDetail menuItem = StoreConfig.getCurrentMenu().getMenu().getItemById(itemId);
            // A new line starts with quantity 1, no chef instructions and the menu item's option
            // categories.
            cartItem = new CartItem(menuItem, menuItem.getOptionCategories(), 1, "");
        }
        setupButton();
        setupViews();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
}

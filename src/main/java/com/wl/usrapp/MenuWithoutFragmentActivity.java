/*
 * Menu screen that lists the current store's visible groups as a sectioned list of their live
 * items, with one header per group. A floating button opens a modal popup of sections, and picking
 * one scrolls the list to that group. A cart bar shows the total quantity and subtotal when the
 * cart is not empty and opens the cart screen. The list and the cart bar are rebuilt in every
 * onResume, so changes made on other screens show on return.
 */
package com.wl.usrapp;

import android.content.Intent;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListPopupWindow;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import app.adapter.MenuItemAdapter;
import app.adapter.SectionPopupAdapter;
import app.api.AppUtils;
import app.menu.MenuSettings;
import app.order.Cart;
import app.order.GroupDetail;
import app.order.ItemDetail;
import app.order.StoreConfig;
import app.sectionlist.SectionedListAdapter;

import freshbytes.baodimsum.R;

import java.util.ArrayList;

public class MenuWithoutFragmentActivity extends BaseDrawerActivity {
    TextView cartPriceView;
    RelativeLayout cartView;
    TextView itemCountView;
    private GridView menuGridView;
    private ListView menuListView;

    /**
     * The row index picked in the popup goes straight to scrollToCategory as a group index. The
     * popup is modal and is dismissed before the scroll.
     */
    private void showPopupMenu(final FloatingActionButton menuBtn) {
        ContextThemeWrapper popupContext = new ContextThemeWrapper(MenuWithoutFragmentActivity.this.activityContext, R.style.PopupMenuStyle);
        final ListPopupWindow popup = new ListPopupWindow(popupContext);
        popup.setModal(true);
        popup.setAdapter(new SectionPopupAdapter(popupContext));
        popup.setAnchorView(menuBtn);
        // The width is 600 pixels.
        popup.setContentWidth(600);
        popup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        popup.setBackgroundDrawable(ContextCompat.getDrawable(popupContext, R.drawable.custom_white_frame));
        popup.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long id) {
                popup.dismiss();
                MenuWithoutFragmentActivity.this.scrollToCategory(i);
            }
        });
        popup.show();
    }

    private void setupMenuView() {
        // The menu layout is inflated with no parent and then added to base_container, which must
        // already exist when onCreate calls this.
        View menuLayout = getLayoutInflater().inflate(R.layout.activity_menu, null);
        ((LinearLayout) findViewById(R.id.base_container)).addView(menuLayout);
        menuListView = menuLayout.findViewById(R.id.list);
        menuListView.setVisibility(View.VISIBLE);
        cartView = menuLayout.findViewById(R.id.view_cart);
        cartView.setBackgroundColor(MenuSettings.accentColor);
        itemCountView = cartView.findViewById(R.id.item_count);
        cartPriceView = cartView.findViewById(R.id.cart_price);
        cartView.setOnClickListener(this);
        final FloatingActionButton menuBtn = menuLayout.findViewById(R.id.floating_btn_icon);
        menuBtn.setColorFilter(MenuSettings.accentColor);
        menuBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MenuWithoutFragmentActivity.this.showPopupMenu(menuBtn);
            }
        });
    }

    private void openCart() {
        startActivity(new Intent(this, CartActivity.class));
    }

    /**
     * Header offsets count only the live items of earlier groups, since only live items enter the
     * list. Groups with 3 and 2 live items give headers at offsets 0 and 3 over five items. A
     * group with no live items still gets a header, at the same offset as the group after it.
     */
    private void populateMenuList() {
        String empty ="";
        ArrayList<SectionedListAdapter.Header> sections = new ArrayList<>();
        ArrayList<ItemDetail> menuItems = new ArrayList<>();
        ArrayList<GroupDetail> groups = StoreConfig.getCurrentMenu().getMenu().getVisibleGroups();
        int offset = 0;
        for (int i = 0; i < groups.size(); i++) {
            sections.add(new SectionedListAdapter.Header(offset, groups.get(i).getDisplayName()));
            int groupSize = 0;
            for (ItemDetail item : groups.get(i).getItems()) {
                if (item.isLive()) {
                    groupSize++;
                    menuItems.add(item);
                }
            }
            offset += groupSize;
        }
        MenuItemAdapter baseAdapter = new MenuItemAdapter(this.activityContext, menuItems, empty);
        SectionedListAdapter sectionedAdapter = new SectionedListAdapter(this.activityContext, baseAdapter, R.layout.menu_item_header, R.id.header_title);
        // Headers are set before the adapter is attached to the list.
        sectionedAdapter.setHeaders(sections.toArray(new SectionedListAdapter.Header[0]));
        this.menuListView.setAdapter(sectionedAdapter);
    }

    /**
     * Index 0 is never shifted, since no groups come before it.
     */
    void scrollToCategory(int index) {
        // In list mode the position also counts the live items (the only ones listed) of all
        // earlier categories.
        if (index != 0) {
            int i;
            int itemOffset = 0;
            ArrayList<GroupDetail> groups = StoreConfig.getCurrentMenu().getMenu().getVisibleGroups();
            for (i = 0; i < index; i++) {
                int itemCount = 0;
                for (ItemDetail item : groups.get(i).getItems()) {
                    if (item.isLive()) {
                        itemCount++;
                    }
                }
                if (MenuSettings.menuType == MenuSettings.MenuType.List) {
                    itemOffset += itemCount;
                }
            }
            // With earlier groups of 3 and 2 items, index 2 becomes 2 + 5 = 7. In grid mode
            // itemOffset stays 0 and the index is unchanged.
            index += itemOffset;
        }
        // List mode jumps so the target row sits at the top, and any other mode scrolls the grid
        // smoothly to it.
        if (MenuSettings.menuType == MenuSettings.MenuType.List) {
            this.menuListView.setSelectionFromTop(index, 0);
        } else {
            this.menuGridView.smoothScrollToPosition(index);
        }
    }

    @Override
    protected void setHeaderIcon() {
        super.setHeaderIcon();
        this.headerIcon.setImageResource(2131230920);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.view_cart) {
            openCart();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Views are built here, and the list itself is filled later in onResume.
        setupMenuView();
        showBackButton(false);
        setActionType(ActionType.None);
        setHeaderTitles(StoreConfig.getCurrentMenu().name, StoreConfig.getCurrentMenu().getSubtitle());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Rebuilt on every resume so the list follows the current live items.
        populateMenuList();
        int quantity = Cart.getInstance().getTotalQuantity();
        // The cart bar appears only with at least one item and shows the total quantity and the
        // formatted subtotal. An empty cart hides it.
        if (quantity > 0) {
            this.itemCountView.setText("" + quantity);
            this.cartPriceView.setText(AppUtils.formatPrice(Cart.getInstance().getSubtotal()));
            this.cartView.setVisibility(View.VISIBLE);
            return;
        }
        this.cartView.setVisibility(View.GONE);
    }
}

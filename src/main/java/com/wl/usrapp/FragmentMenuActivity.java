/*
 * Shows the current store menu as swipeable pages, one page and one scrollable tab per menu group.
 * Each page is a SectionFragment. It lists the items of the visible groups in one list with sticky
 * group headers, shows a cart summary bar and has a floating button. That button opens a popup
 * list used to jump to a section. Menu data comes from StoreConfig.getCurrentMenu(), and the
 * selected group there is shared by all pages. For that reason each fragment calls selectGroup
 * with its own section number in onCreateView, in onResume and before opening the popup. Cart
 * totals are read from the Cart singleton.
 */
package com.wl.usrapp;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListPopupWindow;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.tabs.TabLayout;

import app.adapter.MenuItemAdapter;
import app.adapter.SectionPopupAdapter;
import app.api.AppUtils;
import app.menu.MenuSettings;
import app.order.Cart;
import app.order.GroupDetail;
import app.order.ItemDetail;
import app.order.StoreConfig;
import app.sectionlist.SectionedListAdapter;
import app.sectionlist.SectionedListAdapter.Header;

import freshbytes.baodimsum.R;

import java.util.ArrayList;

public class FragmentMenuActivity extends BaseDrawerActivity {

    /**
     * Pager adapter created in setupViewPager. It gives one page per group of the current menu.
     */
    private SectionPagerAdapter sectionAdapter;

    private ViewPager viewPager;

    /**
     * A fragment listing the menu items of one section.
     */

    public static class SectionFragment extends Fragment {

        /**
         * Set in onCreateView. populateItems and scrollToSection both use it, so neither may run
         * before the view is created.
         */
        private ListView listView;
        TextView sectionHeader;
        RelativeLayout cartLayout;
        TextView cartItemCount;
        TextView cartPrice;

        /**
         * Selects this page's group again before building the popup. The position of the clicked
         * row is passed to scrollToSection, which reads it as an index into the visible groups.
         */
        private void showSectionPopup(final FloatingActionButton button) {
            int section = getArguments().getInt("section_number");
            StoreConfig.getCurrentMenu().getMenu().selectGroup(section);
            // Wrapping the application context applies PopupMenuStyle to the popup and to the
            // views the adapter creates.
            ContextThemeWrapper wrapper = new ContextThemeWrapper(getActivity().getApplicationContext(), R.style.PopupMenuStyle);
            ListPopupWindow popup = new ListPopupWindow(wrapper);
            popup.setModal(true);
            SectionPopupAdapter adapter = new SectionPopupAdapter(wrapper);
            popup.setAdapter(adapter);
            popup.setAnchorView(button);
            // The content width is given in pixels, so the popup has the same pixel width on every
            // screen density.
            popup.setContentWidth(600);
            popup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
            popup.setBackgroundDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.custom_white_frame));
            popup.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    popup.dismiss();
                    scrollToSection(position);
                }
            });
            popup.show();
        }

        /**
         * The section number is stored in the arguments bundle rather than a field. The fragment
         * reads it back from there in onCreateView, onResume and showSectionPopup.
         */
        public static SectionFragment newInstance(int sectionNumber) {
            SectionFragment fragment = new SectionFragment();
            Bundle args = new Bundle();
            args.putInt("section_number", sectionNumber);
            fragment.setArguments(args);
            return fragment;
        }

        /**
         * Flattens the visible groups into one item list. Each Header records the list offset
         * where its group's items begin. For example, groups with 3, 2 and 4 items give headers at
         * positions 0, 3 and 5, and 9 items in all.
         */
        private void populateItems() {
            ArrayList<Header> headers = new ArrayList<>();
            ArrayList<ItemDetail> items = new ArrayList<>();
            ArrayList<GroupDetail> groups = StoreConfig.getCurrentMenu().getMenu().getVisibleGroups();
            int position = 0;
            for (int i = 0; i < groups.size(); i++) {
                headers.add(new Header(position, groups.get(i).getDisplayName()));
                items.addAll(groups.get(i).getItems());
                position += groups.get(i).getItems().size();
            }
            MenuItemAdapter itemAdapter = new MenuItemAdapter(getActivity().getApplicationContext(), items, "");
            SectionedListAdapter stickyAdapter = new SectionedListAdapter(getActivity().getApplicationContext(), itemAdapter, R.layout.menu_item_header, R.id.header_title);
            stickyAdapter.setHeaders(headers.toArray(new Header[0]));
            listView.setAdapter(stickyAdapter);
        }

        /**
         * Hides the bar when the total quantity is zero or less. Otherwise it shows the count and
         * the formatted subtotal.
         */
        private void updateCartBar() {
            int itemCount = Cart.getInstance().getTotalQuantity();
            if (itemCount > 0) {
                cartLayout.setVisibility(View.VISIBLE);
                // Concatenating with "" turns the count into a String. TextView.setText(int) would
                // treat the number as a string resource id.
                cartItemCount.setText(itemCount + "");
                cartPrice.setText(AppUtils.formatPrice(Cart.getInstance().getSubtotal()));
            } else cartLayout.setVisibility(View.GONE);
        }

        @Override
        public void onResume() {
            // The list and cart bar are rebuilt from the current menu and cart each time this
            // runs. The current section is shared by all pages, so this page's is set again first.
            super.onResume();
            StoreConfig.getCurrentMenu().getMenu().selectGroup(getArguments().getInt("section_number"));
            populateItems();
            updateCartBar();
        }

        /**
         * selectGroup must run before updateHeader, because updateHeader reads the menu's current
         * group. The cart bar views are only looked up here. Their content is filled by
         * updateCartBar in onResume.
         */
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            final View rootView = inflater.inflate(R.layout.fragment_main, container, false);
            int section = getArguments().getInt("section_number");
            StoreConfig.getCurrentMenu().getMenu().selectGroup(section);
            listView = rootView.findViewById(R.id.list);
            listView.setVisibility(View.VISIBLE);
            populateItems();
            sectionHeader = rootView.findViewById(R.id.parent_grp_opn_hr);
            updateHeader();
            cartLayout = rootView.findViewById(R.id.view_cart);
            // The bar background and the floating button tint both use the accent color from
            // MenuSettings.
            cartLayout.setBackgroundColor(MenuSettings.accentColor);
            cartItemCount = cartLayout.findViewById(R.id.item_count);
            cartPrice = cartLayout.findViewById(R.id.cart_price);
            cartLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getContext(), CartActivity.class);
                    startActivity(intent);
                }
            });
            final FloatingActionButton floatingButton = rootView.findViewById(R.id.floating_btn_icon);
            floatingButton.setColorFilter(MenuSettings.accentColor);
            floatingButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showSectionPopup(floatingButton);
                }
            });
            return rootView;
        }

        /**
         * Converts a section index into a row of the sectioned list. Each earlier section adds its
         * item count plus one header row. For example, index 2 with earlier groups of 3 and 2
         * items gives 5 + 2 = 7, which is the row of the third header. Index 0 always scrolls to
         * the top row.
         */
        void scrollToSection(int sectionIndex) {
            int position = 0;
            if (sectionIndex != 0) {
                ArrayList<GroupDetail> groups = StoreConfig.getCurrentMenu().getMenu().getVisibleGroups();
                for (int i = 0; i < sectionIndex; i++) {
                    position = position + groups.get(i).getItemCount();
                }
                // each preceding section also occupies one header row
                position = sectionIndex + position;
            }
            // An offset of 0 puts the chosen row at the top edge of the list.
            listView.setSelectionFromTop(position, 0);
        }

        /**
         * Shows today's hours of the menu's current group. The line is hidden when the hours are
         * null or empty, because TextUtils.isEmpty treats both the same.
         */
        void updateHeader() {
            String sectionHeaderStr = StoreConfig.getCurrentMenu().getMenu().getCurrentGroup().getTodayHours();
            if (TextUtils.isEmpty(sectionHeaderStr)) {
                sectionHeader.setVisibility(View.GONE);
            } else {
                sectionHeader.setVisibility(View.VISIBLE);
                sectionHeader.setText(sectionHeaderStr);
            }
        }
    }

    /**
     * A pager adapter that returns a fragment corresponding to
     * one of the sections/tabs/pages.
     */
    public class SectionPagerAdapter extends FragmentPagerAdapter {

        SectionPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * FragmentPagerAdapter calls this only when the FragmentManager holds no fragment for the
         * position. The page index becomes the fragment's section number.
         */
        @Override
        public Fragment getItem(int position) {
            return SectionFragment.newInstance(position);
        }

        @Override
        public int getCount() {
            // Gives zero pages when there is no current menu, so the pager shows no pages.
            if (StoreConfig.getCurrentMenu() != null) {
                return StoreConfig.getCurrentMenu().getMenu().getGroupCount();
            } else return 0;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // The tab title is the name of the group at this page's position in the list of all
            // groups.
            return StoreConfig.getCurrentMenu().getMenu().getAllGroups().get(position).getGroupName();
        }
    }

    /**
     * The layout is added to the base container first, so the activity-level findViewById calls
     * below can find the pager and the tabs. setupWithViewPager builds the tabs from the adapter's
     * page titles.
     */
    private void setupViewPager() {
        LinearLayout container = findViewById(R.id.base_container);
        View fragmentView = getLayoutInflater().inflate(R.layout.activity_item_list, null);
        container.addView(fragmentView);
        sectionAdapter =
                new SectionPagerAdapter(getSupportFragmentManager());
        viewPager = findViewById(R.id.container);
        viewPager.setAdapter(sectionAdapter);
        TabLayout tabLayout = findViewById(R.id.tabs);
        tabLayout.setupWithViewPager(viewPager);
        tabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);
    }

    @Override
    protected void setLogoImage() {
        super.setLogoImage();
        // Replaces the logo set by the base class with a fixed drawable resource id.
        logoImage.setImageResource(2131230920);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupViewPager();
        showFooter(false);
        setActionType(ActionType.None);
        // The header shows the current menu's name and subtitle. This runs after setupViewPager
        // has built the pages.
        setHeaderTitles(StoreConfig.getCurrentMenu().name, StoreConfig.getCurrentMenu().getSubtitle());
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
}

/*
 * Gives every screen a shared header, footer and optional navigation drawer. onCreate sets
 * base_layout, and bindViews looks up the chrome views, colours them from MenuSettings, then runs
 * the setupHeader, setHeaderIcon and setLogoImage hooks. onPrepare runs last, and subclasses add
 * their own view after super.onCreate. The Edit/Done state lives in the header button's text.
 * setupDrawer binds the chrome again when a screen's content is the drawer layout.
 */
package com.wl.usrapp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.drawerlayout.widget.DrawerLayout;

import com.wl.pastorder.PastOrderActivity;

import app.menu.MenuSettings;
import app.order.StoreConfig;

import freshbytes.baodimsum.R;

import java.util.ArrayList;

/**
 * Base of the app's screens: header (back button, icon, logo, title and subtitle, Edit/Done action),
 * a container the screen adds its view to, a footer button and, for screens that set the
 * drawer00base layout, the navigation drawer.
 */
public class BaseDrawerActivity extends AppCompatActivity implements View.OnClickListener {

    public enum ActionType { None, Edit }

    /**
     * All three hold this activity, set in onCreate.
     */
    protected Activity activity;
    protected Context activityContext;
    protected Context context;
    protected Button footerButton;
    protected TextView editButton;
    protected ImageView headerIcon;
    protected ImageView logoImage;
    protected View brandingView, brandingFooter;
    private View backButton;
    private TextView titleText, subtitleText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = this;
        activityContext = this;
        context = this;
        // The base layout must be in place before bindViews, which looks up views in it.
        setContentView(R.layout.base_layout);
        bindViews();
        // Runs after all views are bound, so subclasses can use them here.
        onPrepare();
    }

    /** Looks up the header and footer of the current content view and runs the header hooks. */
    private void bindViews() {
        footerButton = findViewById(R.id.footer_btn);
        editButton = findViewById(R.id.edit);
        headerIcon = findViewById(R.id.header_icon);
        logoImage = findViewById(R.id.logo_image);
        brandingView = findViewById(R.id.branding_view);
        brandingFooter = findViewById(R.id.branding_footer);
        backButton = findViewById(R.id.back_btn);
        titleText = findViewById(R.id.header_title_text);
        subtitleText = findViewById(R.id.header_subtitle_text);
        // Colours are read from MenuSettings on every bind, so the bind in setupDrawer picks up
        // the current values.
        findViewById(R.id.base_header).setBackgroundColor(MenuSettings.primaryColor);
        titleText.setTextColor(MenuSettings.getPrimaryTextColor());
        subtitleText.setTextColor(MenuSettings.getPrimaryTextColor());
        editButton.setTextColor(MenuSettings.getPrimaryTextColor());
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // finish() closes the activity directly without going through onBackPressed, so
                // overrides such as PastOrderActivity's return to the list do not apply to this
                // button.
                finish();
            }
        });
        editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Subclasses can override onHeaderActionClicked to replace the Edit/Done toggle.
                onHeaderActionClicked();
            }
        });
        // The footer is coloured only when the current layout has one.
        if (footerButton != null) {
            footerButton.setBackgroundColor(MenuSettings.accentColor);
        }
        // The hooks run after the views are bound and again on each later bind, so drawer screens
        // run them twice.
        setupHeader();
        setHeaderIcon();
        setLogoImage();
    }

    protected void setupHeader() {
    }

    protected void setHeaderIcon() {
    }

    protected void setLogoImage() {
    }

    protected void onPrepare() {
    }

    protected void onHeaderActionClicked() {
        toggleEditMode();
    }

    /** Flips the header action between Edit and Done and tells the screen which mode it entered. */
    protected void toggleEditMode() {
        // The mode is read from the label: while it shows Edit, a click starts editing and
        // switches it to Done; while it shows Done, a click ends editing.
        boolean start = editButton.getText().toString().equals(getString(R.string.edit));
        editButton.setText(start ? R.string.done : R.string.edit);
        if (start) {
            onEditStarted();
        } else {
            onEditFinished();
        }
    }

    public void onEditStarted() {
    }

    public void onEditFinished() {
    }

    public void setActionType(ActionType type) {
        // Resetting the label this way leaves edit mode without an onEditFinished call.
        editButton.setText(R.string.edit);
        setHeaderActionVisible(type == ActionType.Edit);
    }

    public void setHeaderActionVisible(boolean visible) {
        editButton.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /** A null title shows the logo in its place; a null subtitle hides the subtitle line. */
    public void setHeaderTitles(String title, String subtitle) {
        titleText.setText(title);
        titleText.setVisibility(title == null ? View.GONE : View.VISIBLE);
        logoImage.setVisibility(title == null ? View.VISIBLE : View.GONE);
        subtitleText.setText(subtitle);
        // An empty subtitle is hidden just like a null one.
        subtitleText.setVisibility(subtitle == null || subtitle.isEmpty() ? View.GONE : View.VISIBLE);
    }

    public void setFooterText(String text) {
        footerButton.setText(text);
    }

    public void showFooter(boolean visible) {
        footerButton.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void showBackButton(boolean visible) {
        backButton.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public int getScreenHeight() {
        return getResources().getDisplayMetrics().heightPixels;
    }

    /**
     * For screens whose content is drawer00base: re-binds the header inside its toolbar, adds the
     * drawer toggle and fills the drawer with the app's destinations, the row of current selected.
     */
    public void setupDrawer(ListView drawerList, final String current) {
        // The header views are looked up again from the content now in place before any of them
        // are used.
        bindViews();
        showBackButton(false);
        // The toolbar must already be the support action bar; its own title is hidden because the
        // header shows one.
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        findViewById(R.id.toolbar).setBackgroundColor(MenuSettings.primaryColor);
        // drawerList's direct parent must be the DrawerLayout, or this cast fails.
        final DrawerLayout drawerLayout = (DrawerLayout) drawerList.getParent();
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawerLayout,
                findViewById(R.id.toolbar), R.string.drawer_open, R.string.drawer_close);
        drawerLayout.addDrawerListener(toggle);
        // syncState makes the toggle icon match the drawer's current open or closed state.
        toggle.syncState();

        // labels and keys are parallel lists: the clicked position indexes both, and
        // keys.indexOf(current) picks the row to mark.
        final ArrayList<String> labels = new ArrayList<>();
        final ArrayList<String> keys = new ArrayList<>();
        labels.add("Home");
        keys.add("MainActivity");
        labels.add("Menu");
        keys.add("Menu");
        // Locations is offered only when the store has more than one menu, which moves the later
        // rows down by one; Orders is row 2 without it and row 3 with it.
        if (StoreConfig.getMenuCount() > 1) {
            labels.add("Locations");
            keys.add("SearchLocation");
        }
        labels.add("Orders");
        keys.add("Orders");
        labels.add("My Account");
        keys.add("MyAccount");
        labels.add("Messages");
        keys.add("Messages");
        drawerList.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_activated_1, labels));
        drawerList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        drawerList.setItemChecked(keys.indexOf(current), true);
        drawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                drawerLayout.closeDrawers();
                String key = keys.get(position);
                // Tapping the current screen's row only closes the drawer.
                if (!key.equals(current)) {
                    startActivity(drawerIntent(key));
                }
            }
        });
    }

    private Intent drawerIntent(String key) {
        switch (key) {
            case "Menu":
                return MenuSettings.createMenuIntent(this);
            case "SearchLocation":
                return new Intent(this, SearchLocationActivity.class);
            case "Orders":
                return new Intent(this, PastOrderActivity.class);
            case "MyAccount":
                return new Intent(this, MyAccountActivity.class);
            case "Messages":
                return new Intent(this, NotificationMessages.class);
            // Any other key, including MainActivity, opens the home screen.
            default:
                return new Intent(this, MainActivity.class);
        }
    }

    /**
     * Does nothing by default; subclasses that register this activity as a click listener override
     * it.
     */
    @Override
    public void onClick(View v) {
    }
}

/*
 * Account screen with a fixed list of entries and a button that signs in or out. On each resume
 * with a signed-in user it loads payment cards from ServerApi and refreshes the account through
 * DataStore, then updates the list and the button on the main thread. The button label doubles as
 * state: handleLoginClick reads it to choose between opening LoginActivity and clearing the
 * session. Edit mode changes from the base class are passed on to the adapter.
 */
package com.wl.usrapp;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewStub;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import androidx.appcompat.widget.Toolbar;

import app.adapter.AccountAdapter;
import app.api.AppUtils;
import app.api.ServerApi;
import app.callbacks.OrderCallback;
import app.menu.AppConfig;
import app.menu.MenuSettings;
import app.order.DataStore;
import app.order.User;
import app.progress.LoadingDialog;

import freshbytes.baodimsum.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MyAccountActivity extends BaseDrawerActivity {
    /**
     * The array order is the row order. Click handling looks positions up with indexOf, so
     * reordering entries keeps each click mapped to its own entry. Orders have no click branch.
     */
    private String[] accountMenuItems = new String[]{AppConfig.ITEM_PROFILE, AppConfig.ITEM_PAYMENT_CARDS, AppConfig.ITEM_ORDERS, AppConfig.ITEM_SUPPORT, AppConfig.ITEM_PRIVACY_POLICY, AppConfig.ITEM_TERMS_OF_SERVICE};
    AccountAdapter accountAdapter;
    ListView accountListView;
    Context context;
    /**
     * fetchAccountData posts its result to this handler, so dialog and adapter calls run on the UI
     * thread whatever thread delivers the result.
     */
    Handler mainHandler = new Handler(Looper.getMainLooper());
    Button loginButton;

    /**
     * Needs a signed-in user, and onResume calls it only then. A user with no customer id skips
     * the card load entirely. The callback closes the dialog, shows an alert when errorMsg is set,
     * and refreshes the list and the label in either case.
     */
    private void fetchAccountData() {
        if (User.getCurrentUser().getCusId() == null) return;

        final LoadingDialog progress = LoadingDialog.show(context, "", false, false, null);
        ServerApi.loadCards(new OrderCallback() {
            @Override
            public void onResult(final ArrayList<String> cards, final String errorMsg) {
                MyAccountActivity.this.mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        progress.dismiss();
                        if (errorMsg != null) {
                            AppUtils.createAlertDialog(MyAccountActivity.this.context, "Error!", errorMsg, "Ok").show();
                        }
                        MyAccountActivity.this.accountAdapter.notifyDataSetChanged();
                        MyAccountActivity.this.updateLoginButton();
                    }
                });
            }
        });
    }

    private void setupAccountList() {
        this.loginButton = findViewById(R.id.login_btn);
        this.loginButton.setOnClickListener(this);
        this.loginButton.setBackgroundColor(MenuSettings.accentColor);
        this.accountListView = findViewById(R.id.my_account);
        // A fixed-size list backed by accountMenuItems, which the click handler also uses for its
        // indexOf lookups.
        final List<String> items = Arrays.asList(this.accountMenuItems);
        this.accountAdapter = new AccountAdapter(this.context, items);
        this.accountListView.setAdapter(this.accountAdapter);
        this.accountListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                if (position == items.indexOf(AppConfig.ITEM_PROFILE)) {
                    MyAccountActivity.this.openEditProfile();
                } else if (position == items.indexOf(AppConfig.ITEM_PAYMENT_CARDS)) {
                    MyAccountActivity.this.openPaymentCards();
                } else if (position == items.indexOf(AppConfig.ITEM_SUPPORT)) {
                    // The support entry has no action.
                } else if (position == items.indexOf(AppConfig.ITEM_PRIVACY_POLICY)) {
                    MyAccountActivity.this.openPrivacyPolicy();
                } else if (position == items.indexOf(AppConfig.ITEM_TERMS_OF_SERVICE)) {
                    MyAccountActivity.this.openTermsOfService();
                }
            }
        });
    }

    @Override
    public void onEditFinished() {
        // Each change of edit mode hands the adapter a new list over the same entries.
        this.accountAdapter.setEditMode(false, Arrays.asList(this.accountMenuItems));
    }

    @Override
    public void onEditStarted() {
        this.accountAdapter.setEditMode(true, Arrays.asList(this.accountMenuItems));
    }

    public void updateLoginButton() {
        // handleLoginClick reads this label as the sign-in state, so both must use the same texts.
        this.loginButton.setText(User.getCurrentUser() == null ? "SIGN IN" : "SIGN OUT");
        this.accountAdapter.notifyDataSetChanged();
    }


    public void openPaymentCards() {
        startActivity(new Intent(this.context, PaymentCardListActivity.class));
    }

    void handleLoginClick() {
        // Compared without regard to case against the label set by updateLoginButton.
        if (this.loginButton.getText().toString().equalsIgnoreCase("SIGN IN")) {
            Intent i = new Intent(this.context, LoginActivity.class);
            i.putExtra("comingFrom", "MyAccount");
            startActivity(i);
        } else {
            // Sign-out clears the session and the user's data, then refreshes the label from the
            // current user.
            DataStore.clearSession();
            updateLoginButton();
        }
    }

    void openEditProfile() {
        // Profile editing opens the phone number screen, and only for a signed-in user; otherwise
        // the tap does nothing.
        if (User.getCurrentUser() != null) startActivity(new Intent(this, ProvidePhoneNumber.class));
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.login_btn) {
            handleLoginClick();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The stub must be inflated with my_account_screen before setupAccountList looks up the
        // button and the list.
        setContentView(R.layout.drawer00base);
        context = this;
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setContentInsetsAbsolute(0, 0);
        setSupportActionBar(toolbar);
        ViewStub stub = findViewById(R.id.includeBase);
        stub.setLayoutResource(R.layout.my_account_screen);
        stub.inflate();
        setupDrawer(findViewById(R.id.left_drawer), "MyAccount");
        setupAccountList();
        setActionType(ActionType.Edit);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Cards and account data reload only for a signed-in user. The label updates either way,
        // so it reads SIGN IN after returning signed out.
        if (User.getCurrentUser() != null) {
            fetchAccountData();
            DataStore.refreshAccount();
        }

        updateLoginButton();
    }

    void openPrivacyPolicy() {
        Intent browserIntent = new Intent(Intent.ACTION_VIEW);
        // The policy and terms addresses come from string resources and open in whatever app
        // handles ACTION_VIEW.
        browserIntent.setData(Uri.parse(getString(R.string.URL_POLICY_OF_PRIVACY)));
        startActivity(browserIntent);
    }

    void openTermsOfService() {
        Intent browserIntent = new Intent(Intent.ACTION_VIEW);
        browserIntent.setData(Uri.parse(getString(R.string.URL_TERMS_OF_SERVICES)));
        startActivity(browserIntent);
    }
}

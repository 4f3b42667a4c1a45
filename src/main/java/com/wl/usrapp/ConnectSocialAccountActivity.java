/*
 * Lets the user sign in with DataStore.pendingEmail and a typed password, then links the pending
 * social identity to that account. For "facebook" the link goes through ParseFacebookUtils with
 * read permissions; any other auth type uses linkWithInBackground with DataStore.pendingAuthData.
 * The activity finishes only when linking succeeds. A sign-in or link error shows an alert and
 * leaves the screen open for another try.
 */
package com.wl.usrapp;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.parse.LogInCallback;
import com.parse.ParseException;
import com.parse.ParseFacebookUtils;
import com.parse.ParseUser;

import app.api.AppUtils;
import app.order.DataStore;
import app.progress.LoadingDialog;

import bolts.Continuation;
import bolts.Task;

import freshbytes.baodimsum.R;

import java.util.Arrays;

/**
 * Opened when a social sign-in's email already belongs to an account: signs in to that account
 * (DataStore.pendingEmail) with its password and links the pending social identity to it.
 */
public class ConnectSocialAccountActivity extends BaseDrawerActivity {
    EditText passwordField;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHeaderTitles("Connect Account", null);
        setActionType(ActionType.None);
        setFooterText("Connect");
        LinearLayout container = findViewById(R.id.base_container);
        // The form goes into the container supplied by the drawer base layout; the base footer
        // button acts as Connect.
        container.addView(getLayoutInflater().inflate(R.layout.activity_connect_social_account, null));
        ((TextView) findViewById(R.id.connectEmailTxtVw)).setText(DataStore.pendingEmail);
        passwordField = findViewById(R.id.connectPasswordEdtTxt);
        // This activity is the click listener, and onClick sends footer taps to connect().
        footerButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.footer_btn) {
            connect();
        }
    }

    void connect() {
        // Trimmed, so a password of only spaces counts as empty and no request is sent.
        String password = passwordField.getText().toString().trim();
        if (password.isEmpty()) {
            AppUtils.createAlertDialog(this, "Alert!", "Please enter Password", "Ok").show();
            return;
        }
        // The dialog is dismissed on every path: at once on a login error, otherwise only after
        // the link task ends.
        final LoadingDialog progress = LoadingDialog.show(this, "", false, false, null);
        ParseUser.logInInBackground(DataStore.pendingEmail, password, new LogInCallback() {
            @Override
            public void done(ParseUser user, ParseException e) {
                if (e != null) {
                    progress.dismiss();
                    showError(e);
                    return;
                }
                // The constant is compared first, so a null pendingAuthType takes the
                // linkWithInBackground branch instead of throwing here.
                Task<Void> link = "facebook".equals(DataStore.pendingAuthType)
                        ? ParseFacebookUtils.linkWithReadPermissionsInBackground(user, ConnectSocialAccountActivity.this, Arrays.asList("public_profile", "email"))
                        : user.linkWithInBackground(DataStore.pendingAuthType, DataStore.pendingAuthData);
                // Runs on the UI thread executor because it dismisses the dialog, shows an alert
                // or finishes the activity. The link error is read from task.getError() when the
                // task is faulted.
                link.continueWith(new Continuation<Void, Void>() {
                    @Override
                    public Void then(Task<Void> task) {
                        progress.dismiss();
                        if (task.isFaulted()) {
                            showError(task.getError());
                        } else {
                            finish();
                        }
                        return null;
                    }
                }, Task.UI_THREAD_EXECUTOR);
            }
        });
    }

    private void showError(Exception e) {
        AppUtils.createAlertDialog(this, "Alert!", e.getLocalizedMessage(), "Ok").show();
    }
}

/*
 * Lets a user request a password reset email for an account through Parse. onCreate sets up the
 * header and footer from BaseDrawerActivity and then calls setupLayout, which inflates the form
 * into the shared container. The footer button ("Send") calls resetPassword, which checks the
 * email field, shows a loading dialog and sends the request in the background. The callback shows
 * either the error or a success dialog whose button opens LoginActivity. The separate sign-in
 * button also opens LoginActivity and closes this screen.
 */
package com.wl.usrapp;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;

import com.parse.ParseException;
import com.parse.ParseUser;
import com.parse.RequestPasswordResetCallback;

import app.api.AppUtils;
import app.progress.LoadingDialog;

import freshbytes.baodimsum.R;

public class ForgetPasswordActivity extends BaseDrawerActivity {

    /**
     * Assigned in setupLayout and read in resetPassword, so setupLayout must run before any click
     * can reach resetPassword.
     */
    EditText emailField;

    /**
     * Holds this activity and is set in onCreate. Anonymous callbacks use it because `this` inside
     * them refers to the callback object.
     */
    Context context;

    /**
     * Both the sign-in button and the inherited footer button send clicks to this activity's
     * onClick, which tells them apart by view id.
     */
    private void setupLayout() {
        LinearLayout container = findViewById(R.id.base_container);
        View formView = getLayoutInflater().inflate(R.layout.activity_forget_password, null);
        container.addView(formView);
        // Activity-level findViewById finds these views only because formView was added to the
        // container just above.
        emailField = findViewById(R.id.email_forget_pwd);
        Button signInButton = findViewById(R.id.signinForgetBtn);
        signInButton.setOnClickListener(this);
        footerButton.setOnClickListener(this);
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
        this.context = this;
        setHeaderTitles("Forget Password", null);
        setActionType(ActionType.None);
        setFooterText("Send");
        // Runs after the footer text is set. The footer's click listener is attached inside
        // setupLayout.
        setupLayout();
    }

    void resetPassword() {
        String email = emailField.getText().toString();
        // Only an empty string is rejected. The text is not trimmed, so input made only of spaces
        // goes on to the reset request.
        if (email.isEmpty()) {
            AppUtils.createAlertDialog(context, "Alert!", "Please enter email id", "Ok").show();
            emailField.requestFocus();
            return;
        }
        // Shown before the request starts. The callback dismisses it first, on both success and
        // failure.
        final LoadingDialog loadingAnimation = LoadingDialog.show(context, "", false, false, null);
        ParseUser.requestPasswordResetInBackground(email,
                new RequestPasswordResetCallback() {
                    @Override
                    public void done(ParseException e) {
                        loadingAnimation.dismiss();
                        AlertDialog.Builder builder;
                        // On failure the Parse exception's localized message is shown as the error
                        // text.
                        if (e != null)
                            builder = AppUtils.createAlertDialog(context, "Error!", e.getLocalizedMessage(), "Ok");
                        else {
                            builder = new AlertDialog.Builder(context);
                            builder.setTitle("EMAIL SENT!");
                            builder.setMessage(getString(R.string.forget_msg2));
                            builder.setPositiveButton("SIGN IN", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    startActivity(new Intent(context, LoginActivity.class));
                                    // Finishing removes this screen, so pressing back from the
                                    // login screen does not return here.
                                    finish();
                                }
                            });
                        }
                        builder.show();
                    }
                });
    }

    @Override
    public void onClick(View v) {
        // Only the footer and sign-in button ids are handled. Clicks from any other view do
        // nothing.
        switch (v.getId()) {
            case R.id.footer_btn:
                resetPassword();
                break;
            case R.id.signinForgetBtn:
                startActivity(new Intent(context,LoginActivity.class));
                finish();
                break;
        }
    }
}

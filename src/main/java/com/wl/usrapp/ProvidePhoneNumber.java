/*
 * Lets the current user check their name, email and phone and then save them. Views are appended
 * to the base container and filled from the user object taken at construction, with email shown
 * but not editable. The footer Save button validates the three fields, shows a loading dialog,
 * copies name and phone onto the user and saves in the background. On success, a dialog appears
 * whose Ok closes the screen. On failure, the error message is shown, and an invalid session token
 * also clears the stored session.
 */
package com.wl.usrapp;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.parse.ParseException;
import com.parse.SaveCallback;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;

import app.api.AppUtils;
import app.menu.AppConfig;
import app.order.DataStore;
import app.order.User;
import app.progress.LoadingDialog;

import freshbytes.baodimsum.R;

public class ProvidePhoneNumber extends BaseDrawerActivity {
    EditText nameField;
    EditText phoneField;
    EditText emailField;
    Context context;
    /**
     * Taken from User.getCurrentUser() when the activity object is built, before onCreate runs.
     * All reads and writes on this screen go to this same object.
     */
    User profile;

    public ProvidePhoneNumber() {
        profile = User.getCurrentUser();
    }

    private void setupViews() {

        LinearLayout layout = findViewById(R.id.base_container);
        layout.addView(((getLayoutInflater()).inflate(R.layout.activity_socail_login, null)));
        footerButton.setOnClickListener(this);

        nameField = findViewById(R.id.nameSocialLoginEdtTxt);
        phoneField = findViewById(R.id.phoneNumberSocailEdtTxt);
        emailField = findViewById(R.id.emailSocailLoginEdtTxt);

        ImageView profileImageView = findViewById(R.id.profilePicImageVw);
        ImageView socialIconView = findViewById(R.id.socailIcon);

        nameField.setText(profile.getName());
        emailField.setText(profile.getEmail());
        // Email is displayed and checked by validateInput but cannot be edited, so only name and
        // phone are written back in saveProfile.
        emailField.setEnabled(false);

        // From Lollipop on, the watcher formats input with US rules. Older versions use the
        // no-argument constructor, which follows the device locale.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            phoneField.addTextChangedListener(new PhoneNumberFormattingTextWatcher("US"));
        } else {
            phoneField.addTextChangedListener(new PhoneNumberFormattingTextWatcher());
        }

        RequestBuilder<Drawable> imageRequest = Glide.with(context).load(DataStore.getProfileImageUrl());
        imageRequest.placeholder(R.drawable.com_facebook_profile_picture_blank_portrait);
        imageRequest.into(profileImageView);
        // The icon resource is chosen by whether the stored login type equals the configured login
        // type.
        socialIconView.setBackgroundResource(DataStore.getLoginType().equals(AppConfig.loginType) ? 2131230912 : 2131230841);
    }

    @Override
    protected void setHeaderIcon() {
        super.setHeaderIcon();
        // The inherited header icon is hidden and disabled while this screen is shown, and onStop
        // enables it again.
        headerIcon.setVisibility(View.GONE);
        headerIcon.setEnabled(false);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.footer_btn:
                saveProfile();
                break;
        }
    }

    void showUpdatedDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("");
        builder.setMessage("User detail updated.");
        builder.setPositiveButton("Ok",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        finish();
                    }
                });

        // Cancel only closes the dialog and leaves this screen open.
        builder.setNegativeButton("Cancel",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });

        builder.create().show();

    }

    void saveProfile() {
        // validateInput returns the first problem as a message, or null when every field has text.
        String errorMessage = validateInput();
        if (errorMessage != null) {
            AppUtils.createAlertDialog(this.activity, "Alert!", errorMessage, "Ok").show();
            return;
        }

        // The dialog is shown before the save starts and is dismissed first in the callback,
        // whatever the outcome.
        final LoadingDialog dialog = LoadingDialog.show(activity, "", false, false, null);

        profile.setName(nameField.getText().toString());
        profile.setPhoneNumber(phoneField.getText().toString());

        profile.saveInBackground(new SaveCallback() {
            @Override
            public void done(ParseException pe) {
                dialog.dismiss();
                if (pe == null) {
                    showUpdatedDialog();
                } else {
                    AppUtils.createAlertDialog(activity, "Alert!", pe.getLocalizedMessage(), "Ok").show();
                    // An invalid session token clears the stored login.
                    if (pe.getCode() == ParseException.INVALID_SESSION_TOKEN)
                        DataStore.clearSession();
                }
            }
        });
    }

    String validateInput() {
        // Fields are checked in the order name, email, phone, and only the first empty one is
        // reported. Whitespace-only text counts as empty. For example, a filled name with both
        // email and phone blank reports only the email message.
        if (nameField.getText().toString().trim().length() == 0) {
            return "Please enter name";
        }
        if (emailField.getText().toString().trim().length() == 0) {
            return "Please enter your email id";
        }
        if (phoneField.getText().toString().trim().length() == 0) {
            return "please enter mobile number";
        }
        return null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;

        setHeaderTitles(null, null);
        setActionType(ActionType.None);
        setFooterText("Save");
        setupViews();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Re-enables the header icon that setHeaderIcon disabled when this screen is left.
        this.headerIcon.setEnabled(true);
    }
}

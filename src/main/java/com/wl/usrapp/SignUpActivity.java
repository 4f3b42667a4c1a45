/*
 * Collects name, email, password and phone, checks that none is empty, and registers a new User in
 * the background, using the email as both username and email. Success calls User.ensureAcl and
 * closes the screen; failure shows the error message in an alert. The screen also loads the store
 * logo and shows tappable links to the terms of service and privacy policy pages.
 */
package com.wl.usrapp;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.parse.ParseException;
import com.parse.SignUpCallback;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;

import app.api.AppUtils;
import app.order.StoreConfig;
import app.order.User;
import app.menu.AppConfig;

import app.progress.LoadingDialog;

import freshbytes.baodimsum.R;

public class SignUpActivity extends Activity implements View.OnClickListener {

    EditText nameField;
    EditText emailField, passwordField, phoneField;
    Context context;


    /**
     * Returns the message for the first empty field, checked in the order name, email, password,
     * phone, or null when all four hold text.
     */
    private String validateInputs(){
        String error = null;

        if(nameField.getText().toString().isEmpty()){
            error = AppConfig.NAME_REQUIRED;
        }else if(emailField.getText().toString().isEmpty()){
            error = AppConfig.emailRequiredMessage;
        }else if(passwordField.getText().toString().isEmpty()){
            error = AppConfig.passwordRequiredMessage;
        }else if(phoneField.getText().toString().isEmpty()){
            error = AppConfig.PHONE_REQUIRED;
        }

        return error;
    }

    /**
     * Builds "By creating an account, you are agreeing to the Terms of services and Privacy Policy
     * of Sample Kitchen" with two links. Each span starts at the current length minus the text
     * just appended: "Terms of services" is 17 characters and " Privacy Policy" is 15, so the
     * second link also covers its leading space. Each link opens a URL from a string resource;
     * when no app can open it, the exception is only logged.
     */
    private void setupTermsLinks(TextView textView){
        SpannableStringBuilder span = new SpannableStringBuilder("By creating an account, you are agreeing to the ");
        span.append("Terms of services");
        span.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.URL_TERMS_OF_SERVICES)));
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                }
            }
        }, span.length() - 17, span.length(), 0);

        span.append(" and");

        span.append(" Privacy Policy");
        span.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.URL_POLICY_OF_PRIVACY)));
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                }
            }
        }, span.length() - 15, span.length(), 0);

        span.append(" of Sample Kitchen");

        // LinkMovementMethod is what passes taps through to the ClickableSpans.
        textView.setMovementMethod(LinkMovementMethod.getInstance());
        textView.setText(span, TextView.BufferType.SPANNABLE);

    }

    private void initViews(){
        TextView termsTextView =  findViewById(R.id.signUpHyperLinksTxtVw);
        setupTermsLinks(termsTextView);

        LinearLayout signInLl = findViewById(R.id.sign_in_ll);
        signInLl.setOnClickListener(this);
        Button signUpBtn = findViewById(R.id.signUpBtn);
        signUpBtn.setOnClickListener(this);

        ImageView logoImageView = findViewById(R.id.logoImageVw);

        // The bundled logo shows as a placeholder while the store logo URL loads.
        RequestBuilder<Drawable> request = Glide.with(context).load(StoreConfig.getLogoUrl());
        request.placeholder(R.drawable.ic_fresh_bytes_logo);
        request.into(logoImageView);

        phoneField = findViewById(R.id.phoneNumberSignupEdtTxt);
        passwordField = findViewById(R.id.passwordSignupEdtTxt);
        emailField = findViewById(R.id.emailSignupEdtTxt);
        nameField = findViewById(R.id.nameRegisterEdtTxt);

        // The constructor that takes a country code needs API 21; on older devices the formatter
        // uses the default locale's country.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            phoneField.addTextChangedListener(new PhoneNumberFormattingTextWatcher("US"));
        }else{
            phoneField.addTextChangedListener(new PhoneNumberFormattingTextWatcher());
        }
    }

    /**
     * Validation stops at the first error alert. Otherwise each field is trimmed before it is
     * sent, and the loading dialog stays up until the sign-up callback runs.
     */
    private void attemptSignUp(){

        String error = validateInputs();
        if(error != null){
            AppUtils.createAlertDialog(context, "Alert!", error, "Ok").show();
            return;
        }


        final LoadingDialog progressDialog = LoadingDialog.show(context,"", false, false, null);

        User user = new User();
        user.setUsername(emailField.getText().toString().trim());
        user.setEmail(emailField.getText().toString().trim());
        user.setPassword(passwordField.getText().toString().trim());

        user.setName(nameField.getText().toString().trim());
        user.setPhoneNumber(phoneField.getText().toString().trim());

        user.signUpInBackground(new SignUpCallback() {
            @Override
            public void done(ParseException e) {
                progressDialog.dismiss();
                if (e == null) {
                    User.ensureAcl();
                    // Returns to the screen that opened sign-up.
                    finish();
                } else {
                    // Sign up didn't succeed. Look at the ParseException
                    AppUtils.createAlertDialog(context, "Alert!", e.getLocalizedMessage(), "Ok").show();
                }
            }
        });
    }

    /**
     * The sign-in row simply closes this screen.
     */
    @Override
    public void onClick(View view) {
        int viewId = view.getId();
        if (viewId == R.id.signUpBtn) {
            attemptSignUp();
        } else if (viewId == R.id.sign_in_ll) {
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_signup);
        // Must be set before initViews, which passes context to Glide.
        context = this;
        initViews();
    }
}

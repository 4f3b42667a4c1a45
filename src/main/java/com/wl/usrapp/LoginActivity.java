/*
 * Sign-in screen offering email and password, Facebook and Google sign-in, plus links to sign-up
 * and password reset. onCreate builds the views and the Google API client, and onStart and onStop
 * connect and disconnect that client. Email login goes straight to the Parse user service.
 * Facebook and Google go through DataStore, and its four listener callbacks either send the user
 * to the phone number screen, close this screen, show an error or open the social account screen.
 * Results of both external sign-in flows come back through onActivityResult, which tells them
 * apart by request code.
 */
package com.wl.usrapp;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.parse.GetCallback;
import com.parse.LogInCallback;
import com.parse.ParseException;
import com.parse.ParseFacebookUtils;
import com.parse.ParseObject;
import com.parse.ParseUser;

import app.api.AppUtils;
import app.api.DialogHelper;
import app.api.LocationDetail;
import app.api.UserPrefs;
import app.callbacks.CartChangeListener;
import app.order.DataStore;
import app.order.StoreConfig;
import app.order.User;
import app.progress.LoadingDialog;

import freshbytes.baodimsum.R;

public class LoginActivity extends AppCompatActivity implements View.OnClickListener, GoogleApiClient.OnConnectionFailedListener {
    Context context;
    EditText emailField;
    EditText passwordField;
    TextView forgetPasswordView;
    Button facebookButton;
    UserPrefs userPrefs;
    /**
     * Built in setupGoogleSignIn during onCreate, so it already exists when onStart connects it.
     */
    private GoogleApiClient googleSignInClient;
    String logTag = LoginActivity.class.getSimpleName();
    /**
     * Request code passed to startActivityForResult for Google sign-in. onActivityResult sends
     * only this code to handleSignInResult and every other code to the Facebook helper.
     */
    private int signInRequestCode = 100;

    /**
     * On failure the status message is logged and shown in a dialog, and DataStore is not called.
     * On success the account goes to DataStore.signInWithGoogle, and each listener callback picks
     * the next step: onAdded opens the phone number screen, onRemoved closes this one,
     * onRemoveFailed opens the social connect screen and onAddFailed shows the reason.
     */
    private void handleSignInResult(GoogleSignInResult result) {
        if (!result.isSuccess()) {
            System.out.println("SignIn Failed: " + result.getStatus().getStatusMessage() + " statusCode: " + result.getStatus().getStatusCode() + " appId: example.shopapp");
            AppUtils.createAlertDialog(this.context, "SignIn Failed", result.getStatus().getStatusMessage(), "Ok").show();
            return;
        }

        DataStore.signInWithGoogle(result.getSignInAccount(), new CartChangeListener() {
            @Override
            public void onAdded() {
                openPhoneNumber();
            }

            @Override
            public void onAddFailed(String reason) {
                System.err.println("SignIn error:" + reason);
                AppUtils.createAlertDialog(LoginActivity.this.context, "SignIn Failed", reason, "Ok").show();
            }

            @Override
            public void onRemoved() {
                LoginActivity.this.finish();
            }

            @Override
            public void onRemoveFailed(String reason) {
                openSocialConnect();
            }
        });
    }

    private void startGoogleSignIn() {
        // The chosen account comes back to onActivityResult under signInRequestCode.
        startActivityForResult(Auth.GoogleSignInApi.getSignInIntent(this.googleSignInClient), this.signInRequestCode);
    }


    /**
     * Must run after setContentView, since every lookup here targets activity_login. The email
     * field is prefilled with the last email saved by onLoginSucceeded. The logo shows the bundled
     * drawable until Glide loads the StoreConfig logo URL.
     */
    private void initViews() {
        findViewById(R.id.signUpTxtVw).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(LoginActivity.this.context, SignUpActivity.class);
                LoginActivity.this.startActivity(i);
            }
        });

        emailField = findViewById(R.id.emailLoginEdtTxt);
        passwordField = findViewById(R.id.passwordLoginEdtTxt);
        facebookButton = findViewById(R.id.facebookBtn);
        forgetPasswordView = findViewById(R.id.forgetPasswordTxtVw);
        facebookButton.setOnClickListener(this);
        forgetPasswordView.setOnClickListener(this);
        Button loginButton = findViewById(R.id.loginBtn);
        loginButton.setOnClickListener(this);
        ImageView logoImgVw = findViewById(R.id.logoImageVw);
        RequestBuilder<Drawable> builder = Glide.with(this.context).load(StoreConfig.getLogoUrl());
        builder.placeholder(R.drawable.ic_fresh_bytes_logo);
        builder.into(logoImgVw);
        emailField.setText(this.userPrefs.getUserEmail());
        setupGoogleSignIn();
    }

    /**
     * A validation failure shows its own dialog and stops here, before any network call. Both
     * fields are trimmed before sending, which matches what validateInputs checked.
     */
    private void loginWithEmail() {
        if (!validateInputs()) return;

        final LoadingDialog progress = LoadingDialog.show(context, "", false, false, null);

        ParseUser.logInInBackground(emailField.getText().toString().trim(), passwordField.getText().toString().trim(), new LogInCallback() {
            @Override
            public void done(ParseUser parseUser, ParseException e) {
                // The dialog is dismissed before the branch, so it closes on both success and
                // failure. On failure the Parse exception message is shown and the screen stays
                // open.
                progress.dismiss();
                if (e == null) {
                    onLoginSucceeded();
                } else {
                    DialogHelper.showMessageDialog(context, e.getMessage(), false);
                }
            }
        });
    }

    /**
     * No input is validated here. DataStore.signInWithFacebook runs the flow with this activity,
     * whose onActivityResult forwards the result to ParseFacebookUtils. Each callback dismisses
     * the loading dialog first and then routes the same way as Google sign-in.
     */
    private void loginWithFacebook() {

        final LoadingDialog progress = LoadingDialog.show(context, "", false, false, null);

        DataStore.signInWithFacebook(this, new CartChangeListener() {
            @Override
            public void onAdded() {
                progress.dismiss();
                openPhoneNumber();
            }

            @Override
            public void onAddFailed(String reason) {
                progress.dismiss();
                AppUtils.createAlertDialog(LoginActivity.this.context, "SignIn Failed", reason, "Ok").show();
            }

            @Override
            public void onRemoved() {
                progress.dismiss();
                finish();
            }

            @Override
            public void onRemoveFailed(String reason) {
                progress.dismiss();
                openSocialConnect();
            }
        });
    }

    /**
     * Saves the trimmed email for the next prefill, calls User.ensureAcl, and starts a background
     * refresh of the current user whose errors are only printed. finish runs without waiting for
     * that refresh.
     */
    private void onLoginSucceeded() {
        userPrefs.setUserEmail(emailField.getText().toString().trim());
        User.ensureAcl();
        if (User.getCurrentUser() != null)
            User.getCurrentUser().fetchInBackground(new GetCallback<ParseObject>() {
                @Override
                public void done(ParseObject parseObject, ParseException e) {
                    if (e != null) {
                        e.printStackTrace();
                    }
                }
            });

        finish();
    }

    /**
     * Checks run in order and stop at the first failure: an empty trimmed email, then an email
     * rejected by LocationDetail.isValidEmail, then an empty trimmed password. Only the format
     * failure moves focus back to the email field. A password made only of spaces counts as empty.
     */
    private boolean validateInputs() {

        if (emailField.getText().toString().trim().length() == 0) {
            DialogHelper.showMessageDialog(this.context, "Please enter username", false);
            return false;
        }

        if (!new LocationDetail().isValidEmail(emailField.getText().toString().trim())) {
            DialogHelper.showMessageDialog(context, getResources().getString(R.string.invalid_email_address), false);
            emailField.requestFocus();
            return false;
        }

        if (passwordField.getText().toString().trim().length() == 0) {
            DialogHelper.showMessageDialog(this.context, "Please enter Password", false);
            return false;
        }
        return true;

    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

        // Connection failures are only logged, and the Google button stays active.
        Log.d(this.logTag, "onConnectionFailed:" + connectionResult);
    }

    void openSocialConnect() {
        startActivity(new Intent(this.context, ConnectSocialAccountActivity.class));
    }

    void setupGoogleSignIn() {
        // Asks for the account email and an ID token for the web client ID held in string
        // resources.
        GoogleSignInOptions options = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN).requestEmail().requestIdToken(getString(R.string.default_web_client_id)).build();
        GoogleApiClient.Builder builder = new GoogleApiClient.Builder(this);
        // enableAutoManage ties the client to this activity and reports failures to
        // onConnectionFailed.
        builder.enableAutoManage(this, this);
        builder.addApi(Auth.GOOGLE_SIGN_IN_API, options);
        this.googleSignInClient = builder.build();
        findViewById(R.id.google_sign_in).setOnClickListener(this);
    }

    void openPhoneNumber() {
        startActivity(new Intent(this.context, ProvidePhoneNumber.class));
        // The login screen is closed, so going back from the phone number screen does not return
        // here.
        finish();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == this.signInRequestCode) {
            handleSignInResult(Auth.GoogleSignInApi.getSignInResultFromIntent(data));
        } else {
            // Every code other than signInRequestCode goes to ParseFacebookUtils, which completes
            // a Facebook login started by loginWithFacebook.
            ParseFacebookUtils.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.facebookBtn:
                loginWithFacebook();
                break;
            case R.id.google_sign_in:
                startGoogleSignIn();
                break;
            case R.id.loginBtn:
                loginWithEmail();
                break;
            case R.id.forgetPasswordTxtVw:
                // Opening password reset also closes this screen.
                startActivity(new Intent(context, ForgetPasswordActivity.class));
                finish();
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.context = this;
        userPrefs = new UserPrefs(App.getAppContext());
        setContentView(R.layout.activity_login);
        initViews();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Closes the screen whenever a session exists, including on return from any screen opened
        // from here.
        if (User.getCurrentUser() != null) finish();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Paired with disconnect in onStop, so the client is connected only while the activity is
        // started.
        this.googleSignInClient.connect();
    }

    @Override
    protected void onStop() {
        super.onStop();
        this.googleSignInClient.disconnect();
    }

}

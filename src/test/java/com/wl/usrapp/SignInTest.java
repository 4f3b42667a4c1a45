/*
 * Walks the sign-in flows end to end against the stub Parse Server. Each step builds the next
 * screen from the intent the previous one started, fills fields with type and taps buttons. It
 * then polls TestSupport.waitFor until the screen finishes or a dialog shows a message. Every test
 * starts signed out and uses a fresh email made from System.nanoTime, so accounts left on the
 * server by earlier runs do not clash. Google sign-in is answered by handing a built account back
 * as an activity result, and Facebook by a test identity. Both end either signed in or on the
 * connect screen when the email already belongs to a password account.
 */
package com.wl.usrapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.wl.usrapp.TestSupport.dialogMessage;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.parse.ParseACL;
import com.parse.ParseFacebookUtils;
import com.parse.ParseUser;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import app.order.DataStore;
import app.order.User;
import freshbytes.baodimsum.R;

/**
 * Email sign-up, log in and password reset, and Google/Facebook sign-in against the stub
 * Parse Server, through the login screen and the screens it opens.
 */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {
    /**
     * JUnit makes a new instance per test, so each test gets its own address.
     */
    final String email = "u" + System.nanoTime() + "@example.com";

    @Before
    public void signedOut() throws Exception {
        // The lifecycle provider is started before any screen is built; the sign-out after it
        // leaves no session from an earlier test.
        TestSupport.startLifecycleProvider();
        signOut();
    }

    @Test
    public void signUpThenLogIn() throws Exception {
        // The controller is kept so the login screen can be paused and resumed after sign-up.
        ActivityController<LoginActivity> login = Robolectric.buildActivity(LoginActivity.class).setup();
        login.get().findViewById(R.id.signUpTxtVw).performClick();
        SignUpActivity signUp = Robolectric.buildActivity(SignUpActivity.class, nextStarted()).setup().get();
        type(signUp, R.id.nameRegisterEdtTxt, "Sam Sign");
        type(signUp, R.id.emailSignupEdtTxt, email);
        type(signUp, R.id.passwordSignupEdtTxt, "secret1");
        // Ten digits typed here are stored formatted as (415) 555-0100.
        type(signUp, R.id.phoneNumberSignupEdtTxt, "4155550100");
        signUp.findViewById(R.id.signUpBtn).performClick();
        TestSupport.waitFor(signUp::isFinishing, "sign-up");
        assertEquals("(415) 555-0100", User.getCurrentUser().getPhoneNumber());
        // Resuming the login screen with a session makes it close itself.
        assertTrue(login.pause().resume().get().isFinishing());
        signOut();

        // A malformed email gets the local message, a wrong password gets the server's message,
        // and a correct login returns null.
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.invalid_email_address), logIn("not-an-email", "secret1"));
        assertEquals("Invalid username/password.", logIn(email, "wrong"));
        assertNull(logIn(email, "secret1"));
        assertEquals(email, User.getCurrentUser().getEmail());
        signOut();
        // After sign-out, a new login screen is filled with the last email used.
        assertEquals(email, TestSupport.text(Robolectric.buildActivity(LoginActivity.class).setup().get(), R.id.emailLoginEdtTxt));
    }

    @Test
    public void logInMakesAProfileThatAnyoneMayWritePrivate() throws Exception {
        // This user is created with public read and write, bypassing the app's screens.
        User user = new User();
        user.setUsername(email);
        user.setPassword("secret1");
        ParseACL acl = new ParseACL();
        acl.setPublicReadAccess(true);
        acl.setPublicWriteAccess(true);
        user.setACL(acl);
        user.signUp();
        signOut();
        assertNull(logIn(email, "secret1"));
        // fetch() reads the ACL as the server now holds it after the login, not the local copy.
        acl = User.getCurrentUser().fetch().getACL();
        assertFalse(acl.getPublicReadAccess() || acl.getPublicWriteAccess());
    }

    @Test
    public void forgotPasswordMailsTheAddress() throws Exception {
        signUpDirectly();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.forgetPasswordTxtVw).performClick();
        ForgetPasswordActivity forget = Robolectric.buildActivity(ForgetPasswordActivity.class, nextStarted()).setup().get();
        // An empty email field is refused with a message and no request.
        forget.findViewById(R.id.footer_btn).performClick();
        assertEquals("Please enter email id", dialogMessage());
        type(forget, R.id.email_forget_pwd, email);
        forget.findViewById(R.id.footer_btn).performClick();
        TestSupport.waitFor(() -> forget.getString(R.string.forget_msg2).equals(dialogMessage()), "the reset");
        // The mail stub logs outgoing mail as JSON to MAIL_LOG, or to the default path under
        // stubs. The reset must have been addressed to this user.
        String mails = new String(Files.readAllBytes(Paths.get(System.getenv().getOrDefault("MAIL_LOG", "stubs/.run/mail.log"))));
        assertTrue(mails.contains("\"to\":\"" + email + "\""));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.waitFor(forget::isFinishing, "SIGN IN");
        assertEquals(LoginActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void googleNewIdentityGivesPhoneThenSecondSignInCloses() throws Exception {
        // A new Google id with an unused email creates a user, then asks for a phone on a screen
        // filled from the account.
        String id = "g" + System.nanoTime();
        LoginActivity login = googleSignIn(id);
        TestSupport.waitFor(login::isFinishing, "the Google sign-in");
        ProvidePhoneNumber phone = Robolectric.buildActivity(ProvidePhoneNumber.class, nextStarted()).setup().get();
        assertEquals("Gina Google", TestSupport.text(phone, R.id.nameSocialLoginEdtTxt));
        assertEquals(email, TestSupport.text(phone, R.id.emailSocailLoginEdtTxt));
        type(phone, R.id.phoneNumberSocailEdtTxt, "4155550123");
        phone.findViewById(R.id.footer_btn).performClick();
        TestSupport.waitFor(() -> "User detail updated.".equals(dialogMessage()), "the save");
        String userId = User.getCurrentUser().getObjectId();
        // The phone is checked on the server copy fetched by query, not on the cached current
        // user.
        assertEquals("(415) 555-0123", ((User) ParseUser.getQuery().get(userId)).getPhoneNumber());

        signOut();
        LoginActivity again = googleSignIn(id);
        TestSupport.waitFor(again::isFinishing, "the second Google sign-in");
        // Signing in again with the same id reaches the same user, who now has a phone, so no
        // further screen starts.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertEquals(userId, User.getCurrentUser().getObjectId());
    }

    @Test
    public void socialIdentityWithTakenEmailConnectsAfterPassword() throws Exception {
        // The email belongs to a password account, so a social sign-in with it must go through the
        // connect screen.
        String userId = signUpDirectly().getObjectId();
        ParseFacebookUtils.setTestIdentity("f" + System.nanoTime(), "fb-token", email);
        Robolectric.buildActivity(LoginActivity.class).setup().get().findViewById(R.id.facebookBtn).performClick();
        ConnectSocialAccountActivity connect = connectScreen();
        assertEquals(email, TestSupport.text(connect, R.id.connectEmailTxtVw));
        type(connect, R.id.connectPasswordEdtTxt, "wrong");
        connect.findViewById(R.id.footer_btn).performClick();
        TestSupport.waitFor(() -> dialogMessage() != null, "the failed connect");
        // A wrong password leaves the screen open with the server's login message.
        assertEquals("Invalid username/password.", dialogMessage());
        connectWith(connect, "facebook", userId);

        signOut();
        // A Google identity with the same email also lands on the connect screen and links to the
        // same user.
        googleSignIn("g" + System.nanoTime());
        connectWith(connectScreen(), "google", userId);
    }

    private static ConnectSocialAccountActivity connectScreen() {
        // The social sign-in starts the connect screen asynchronously, so the test waits for any
        // started activity first.
        TestSupport.waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null, "the social sign-in");
        return Robolectric.buildActivity(ConnectSocialAccountActivity.class, nextStarted()).setup().get();
    }

    private static void connectWith(ConnectSocialAccountActivity connect, String authType, String userId) {
        type(connect, R.id.connectPasswordEdtTxt, "secret1");
        connect.findViewById(R.id.footer_btn).performClick();
        TestSupport.waitFor(connect::isFinishing, "the connect");
        assertEquals(userId, User.getCurrentUser().getObjectId());
        // The connected user keeps its object id and is now linked to the given provider.
        assertTrue(User.getCurrentUser().isLinked(authType));
    }

    /**
     * Taps Google sign-in and answers as the library's sign-in screen does: the account under the extra
     * that getSignInResultFromIntent reads, built from the library's own stored JSON form (zab).
     */
    private LoginActivity googleSignIn(String id) throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.google_sign_in).performClick();
        // The started intent is the library's sign-in request, and answering with RESULT_OK hands
        // the account back to the login screen.
        shadowOf(login).receiveResult(nextStarted(), Activity.RESULT_OK, new Intent().putExtra("googleSignInAccount", GoogleSignInAccount.zab(
                "{id:'" + id + "',tokenId:'t" + id + "',email:'" + email + "',displayName:'Gina Google',expirationTime:'0',grantedScopes:[],obfuscatedIdentifier:'x'}")));
        // The screen is returned before the sign-in completes; callers wait for it to finish.
        return login;
    }

    /** Logs in on a new login screen: null once it closed signed in, else the message it showed. */
    private String logIn(String email, String password) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(login, R.id.emailLoginEdtTxt, email);
        type(login, R.id.passwordLoginEdtTxt, password);
        // Clearing earlier dialogs keeps a message from a previous attempt from being read as this
        // one's.
        ShadowDialog.reset();
        login.findViewById(R.id.loginBtn).performClick();
        TestSupport.waitFor(() -> login.isFinishing() || dialogMessage() != null, "the log-in");
        // Finishing means signed in; otherwise the dialog's message is the reason.
        return login.isFinishing() ? null : dialogMessage();
    }

    private User signUpDirectly() throws Exception {
        User user = new User();
        user.setUsername(email);
        user.setEmail(email);
        user.setPassword("secret1");
        // signUp leaves this user signed in, so the sign-out below is needed before testing the
        // screens.
        user.signUp();
        signOut();
        return user;
    }

    /** The one sign-out, once the user's background saves (User.ensureAcl) are done: fetch() queues behind them. */
    private static void signOut() throws Exception {
        // With no current user there is nothing to wait on, so only the session is cleared.
        if (User.getCurrentUser() != null) User.getCurrentUser().fetch();
        DataStore.clearSession();
    }

    private static Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /**
     * Works for the EditText fields too, since they are TextViews.
     */
    private static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }
}

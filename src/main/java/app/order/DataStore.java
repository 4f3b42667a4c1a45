/*
 * Keeps the signed-in user's data in static fields that every screen shares. The data is filled
 * from the Parse user, and clearSession empties all of it together. Google and Facebook sign-in
 * both end in onSocialSignIn, which sorts three outcomes: a returning user, a new user whose
 * profile is saved, or a new user whose email is already taken. That last user is deleted and
 * remembered in the pending fields. Each outcome reaches the screen through one of the
 * CartChangeListener methods.
 */
package app.order;

import android.app.Activity;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.parse.DeleteCallback;
import com.parse.GetCallback;
import com.parse.LogInCallback;
import com.parse.ParseException;
import com.parse.ParseFacebookUtils;
import com.parse.ParseInstallation;
import com.parse.ParseObject;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;

import app.callbacks.CartChangeListener;
import app.menu.AppConfig;
import app.order.model.DeliveryAddress;
import app.order.model.PaymentType;
import app.order.payment.SavedCard;

import bolts.Continuation;
import bolts.Task;

/**
 * What the app keeps of the signed-in user between screens: addresses, saved cards, past orders and
 * the payment choice, plus social sign-in and the one sign-out.
 */
public class DataStore {
    /**
     * Final, so the lists are emptied and refilled in place and never replaced, and references
     * held by screens stay current.
     */
    public static final ArrayList<DeliveryAddress> addresses = new ArrayList<>();
    public static final ArrayList<Order> orders = new ArrayList<>();
    /**
     * getCards returns this same list object, so changes made through it are seen by every caller
     * and emptied by clearSession.
     */
    private static final ArrayList<SavedCard> cards = new ArrayList<>();
    /**
     * One shared instance whose source is changed in place. getPaymentMethod returns it, so anyone
     * holding it sees later changes.
     */
    private static final PaymentType paymentType = new PaymentType();
    private static SavedCard selectedCard;
    private static String profileImageUrl;
    /**
     * Private and never assigned in this class, so getOrderLimit always returns 20.
     */
    private static int orderLimit = 20;

    /**
     * A social identity whose email already belongs to another user, kept for the connect screen:
     * the email, the provider ("google" or "facebook") and, for Google, the authData to link.
     */
    public static String pendingEmail, pendingAuthType;
    /**
     * Null for Facebook, because only the Google path passes authData to onSocialSignIn.
     */
    public static Map<String, String> pendingAuthData;

    /**
     * The one sign-out: logs out of Parse and forgets the user's cached data.
     */
    public static void clearSession() {
        // The lists are emptied in place, so screens holding them see empty lists. The pending
        // fields and orderLimit are left as they are, which lets the connect screen still read the
        // pending identity after the EMAIL_TAKEN path calls this.
        ParseUser.logOut();
        addresses.clear();
        cards.clear();
        orders.clear();
        paymentType.setSource(PaymentType.Source.None);
        selectedCard = null;
        profileImageUrl = null;
    }

    /**
     * Rebuilds addresses from the signed-in user's "deliveryAddress" array.
     */
    public static void refreshAddresses() {
        // Clearing first stops repeated calls from duplicating entries, and a missing array leaves
        // the list empty.
        addresses.clear();
        JSONArray array = User.getCurrentUser().getDeliveryAddress();
        for (int i = 0; array != null && i < array.length(); i++) {
            addresses.add(new DeliveryAddress(array.optJSONObject(i)));
        }
    }

    public static void addAddress(DeliveryAddress address) {
        // Changes only this list, not the deliveryAddress array stored on the user.
        addresses.add(address);
    }

    public static void removeAddress(int index) {
        // The int parameter selects ArrayList.remove(int), which removes by position; an index
        // outside the list throws IndexOutOfBoundsException.
        addresses.remove(index);
    }

    /**
     * Fetches the signed-in user again and rebuilds the addresses; an invalid session signs out.
     */
    public static void refreshAccount() {
        User.getCurrentUser().fetchInBackground(new GetCallback<ParseObject>() {
            @Override
            public void done(ParseObject user, ParseException e) {
                // Any error other than an invalid session is ignored, and the cached data stays as
                // it was.
                if (e == null) {
                    refreshAddresses();
                } else if (e.getCode() == ParseException.INVALID_SESSION_TOKEN) {
                    // The server no longer accepts the stored session, so the local session is
                    // ended as well.
                    clearSession();
                }
            }
        });
    }

    public static ArrayList<SavedCard> getCards() {
        return cards;
    }

    /**
     * Makes the card the payment choice: a card just saved, or one chosen from the list.
     */
    public static void selectCard(SavedCard card) {
        // The source becomes Card whatever card is passed, null included.
        selectedCard = card;
        paymentType.setSource(PaymentType.Source.Card);
    }

    public static SavedCard getSelectedPaymentMethod() {
        return selectedCard;
    }

    public static PaymentType getPaymentMethod() {
        return paymentType;
    }

    public static String getPublishKey() {
        return AppConfig.STRIPE_PUBLISH_KEY;
    }

    public static String getDeviceToken() {
        return ParseInstallation.getCurrentInstallation().getDeviceToken();
    }

    public static int getOrderLimit() {
        return orderLimit;
    }

    /**
     * "facebook" or "google" for a user signed in with that provider, else "email".
     */
    public static String getLoginType() {
        User user = User.getCurrentUser();
        // Facebook is checked first, so a user linked to both providers counts as "facebook".
        return user.isLinked("facebook") ? "facebook" : user.isLinked("google") ? "google" : "email";
    }

    /**
     * The photo of the Google account signed in during this run, or null.
     */
    public static String getProfileImageUrl() {
        return profileImageUrl;
    }

    public static void signInWithGoogle(final GoogleSignInAccount account, final CartChangeListener listener) {
        final Map<String, String> authData = new HashMap<>();
        // These two entries form the authData that Parse links under "google". If the email turns
        // out to be taken, the same map is kept as pendingAuthData.
        authData.put("id", account.getId());
        authData.put("id_token", account.getIdToken());
        // Set before the sign-in result is known, so it stays set even if the sign-in fails, until
        // clearSession resets it.
        profileImageUrl = account.getPhotoUrl() == null ? null : account.getPhotoUrl().toString();
        // continueWith runs after both success and failure, and UI_THREAD_EXECUTOR runs the
        // handling on the main thread. On failure getResult is null and getError holds the
        // exception.
        ParseUser.logInWithInBackground("google", authData).continueWith(new Continuation<ParseUser, Void>() {
            @Override
            public Void then(Task<ParseUser> task) {
                onSocialSignIn(task.getResult(), task.getError(), "google", authData, account.getEmail(), account.getDisplayName(), listener);
                return null;
            }
        }, Task.UI_THREAD_EXECUTOR);
    }

    /**
     * The email and name of the Facebook profile are those the sign-in put on the new user.
     */
    public static void signInWithFacebook(Activity activity, final CartChangeListener listener) {
        ParseFacebookUtils.logInWithReadPermissionsInBackground(activity, Arrays.asList("public_profile", "email"), new LogInCallback() {
            @Override
            public void done(ParseUser user, ParseException e) {
                // No authData or name is passed, and the email is whatever the signed-in user
                // already carries.
                onSocialSignIn(user, e, "facebook", null, user == null ? null : user.getEmail(), null, listener);
            }
        });
    }

    /**
     * An existing user is done (onRemoved). A new user gets the account's email and name; when that
     * email belongs to another user, the new user is deleted, the identity kept for the connect
     * screen, and onRemoveFailed called. Any other failure goes to onAddFailed.
     */
    private static void onSocialSignIn(final ParseUser user, Exception error, final String authType, final Map<String, String> authData,
                                       final String email, String name, final CartChangeListener listener) {
        // Checked first, because the user can be null when sign-in failed.
        if (error != null) {
            listener.onAddFailed(error.getMessage());
            return;
        }
        // A returning user skips the profile save and keeps its stored email and name.
        if (!user.isNew()) {
            listener.onRemoved();
            return;
        }
        // A null email or name leaves that field unset rather than clearing it.
        if (email != null) user.setEmail(email);
        if (name != null) user.put("name", name);
        user.saveInBackground(new SaveCallback() {
            @Override
            public void done(final ParseException e) {
                if (e == null) {
                    listener.onAdded();
                } else if (e.getCode() == ParseException.EMAIL_TAKEN) {
                    // Stored before the delete, so the values are already set when onRemoveFailed
                    // leads to the connect screen.
                    pendingEmail = email;
                    pendingAuthType = authType;
                    pendingAuthData = authData;
                    user.deleteInBackground(new DeleteCallback() {
                        @Override
                        public void done(ParseException deleteError) {
                            // Runs once the delete finishes, whether or not it succeeded, and
                            // reports the save error's message.
                            clearSession();
                            listener.onRemoveFailed(e.getMessage());
                        }
                    });
                } else {
                    listener.onAddFailed(e.getMessage());
                }
            }
        });
    }
}

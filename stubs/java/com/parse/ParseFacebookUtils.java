// Stand-in for parse-facebook-utils (not served here); NOT the real library. Only the members the app
// calls, written from its callers. Sign-in: once a test's own call (setTestIdentity) has given it a
// Facebook identity, it signs in through Parse with that facebook authData; otherwise every call
// answers that Facebook sign-in is not available.
package com.parse;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import bolts.Continuation;
import bolts.Task;

public final class ParseFacebookUtils {
    private static Map<String, String> authData;
    private static String email;

    /** Test hook: the Facebook identity (id, access token, profile email) sign-in gets; a null id removes it. */
    public static void setTestIdentity(String id, String token, String profileEmail) {
        authData = null;
        if (id != null) {
            authData = new HashMap<>();
            authData.put("id", id);
            authData.put("access_token", token);
        }
        email = profileEmail;
    }

    /** Nothing to set up: the stand-in has no Facebook SDK behind it. */
    public static void initialize(Context context) {
    }

    /** No Facebook screen is ever started by this stand-in, so no result is its own. */
    public static boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    /** Signs in through Parse; a user created now gets the profile's email (not yet saved). */
    public static void logInWithReadPermissionsInBackground(Activity activity, Collection<String> permissions, LogInCallback callback) {
        // No Facebook login screen is shown and the permissions are ignored, unlike
        // parse-facebook-utils, which asks Facebook for a token first; here the stored authData
        // goes straight to Parse.
        Task<ParseUser> task = authData == null ? Task.<ParseUser>forError(notAvailable())
                : ParseUser.logInWithInBackground("facebook", authData).onSuccess(new Continuation<ParseUser, ParseUser>() {
            @Override
            public ParseUser then(Task<ParseUser> task) {
                if (task.getResult().isNew()) task.getResult().setEmail(email);
                return task.getResult();
            }
        });
        ParseTaskUtils.callbackOnMainThreadAsync(task, callback);
    }

    public static Task<Void> linkWithReadPermissionsInBackground(ParseUser user, Activity activity, Collection<String> permissions) {
        // The activity and permissions are ignored here too: the stored identity is linked with no
        // Facebook screen.
        return authData == null ? Task.<Void>forError(notAvailable()) : user.linkWithInBackground("facebook", authData);
    }

    private static ParseException notAvailable() {
        return new ParseException(ParseException.OTHER_CAUSE, "Facebook sign-in is not available.");
    }
}

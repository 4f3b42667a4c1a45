/*
 * Stores and reads the last sign-in email in a private preferences file.
 */
package app.api;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Remembers the last email used to sign in.
 */
public class UserPrefs {

    private static final String KEY_USER_EMAIL = "user_email";
    private final SharedPreferences prefs;

    public UserPrefs(Context context) {
        prefs = context.getSharedPreferences("user_prefs", Context.MODE_PRIVATE);
    }

    public String getUserEmail() {
        // Returns "" rather than null until an email has been saved.
        return prefs.getString(KEY_USER_EMAIL, "");
    }

    public void setUserEmail(String email) {
        // apply writes to disk in the background, but the new value can be read back at once.
        prefs.edit().putString(KEY_USER_EMAIL, email).apply();
    }
}

/*
 * Checks whether text matches Android's built-in email address pattern.
 */
package app.api;

import android.util.Patterns;

/**
 * Input checks for the sign-in form.
 */
public class LocationDetail {

    public boolean isValidEmail(String email) {
        return Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }
}

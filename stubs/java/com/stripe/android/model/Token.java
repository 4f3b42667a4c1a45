// Stand-in for the Stripe Android library (not served here); NOT the real library. Only the members
// the app calls, written from its callers.
package com.stripe.android.model;

public class Token {
    private final String id;

    public Token(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}

// Stand-in for the Stripe Android library (not served here); NOT the real library. Only the members
// the app calls, written from its callers. Billing: every card is declined unless a test's own call
// lets it pay (setPaymentAllowed); then each token handed back has a unique id.
package com.stripe.android;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.stripe.android.model.Card;
import com.stripe.android.model.Token;

import java.util.UUID;

public class Stripe {
    private static boolean paymentAllowed = false;

    /** Test hook: lets the next cards pay (true) or declines them again (false). */
    public static void setPaymentAllowed(boolean allowed) {
        paymentAllowed = allowed;
    }

    /**
     * The publishable key is neither kept nor checked, unlike Stripe, which rejects a blank or
     * secret key.
     */
    public Stripe(Context context, String publishableKey) {
    }

    /** Answers on the main thread, like the library: a token for the card, or the decline. */
    public void createToken(Card card, final ApiResultCallback<Token> callback) {
        final boolean pays = paymentAllowed;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (pays) {
                    callback.onSuccess(new Token("tok_" + UUID.randomUUID().toString().replace("-", "")));
                } else {
                    callback.onError(new Exception("Your card was declined."));
                }
            }
        });
    }
}

// Stand-in for the Stripe Android library (not served here); NOT the real library. Only the members
// the app calls, written from its callers.
package com.stripe.android;

public interface ApiResultCallback<ResultType> {
    void onSuccess(ResultType result);

    void onError(Exception e);
}

// Stand-in for Google Pay (play-services-wallet is not served here); NOT the real library.
package com.google.android.gms.wallet;

public final class IsReadyToPayRequest {
    public static IsReadyToPayRequest fromJson(String json) {
        // The json is not kept, unlike Google Pay.
        return new IsReadyToPayRequest();
    }
}

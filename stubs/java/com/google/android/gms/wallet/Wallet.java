// Stand-in for Google Pay (play-services-wallet is not served here); NOT the real library.
// Only the members the app calls.
package com.google.android.gms.wallet;

import android.app.Activity;

public final class Wallet {

    public static PaymentsClient getPaymentsClient(Activity activity, WalletOptions options) {
        // The activity and options are ignored, unlike Google Pay.
        return new PaymentsClient();
    }

    /** The stand-in has one environment, so the one set is not kept. */
    public static final class WalletOptions {
        public static final class Builder {
            public Builder setEnvironment(int environment) {
                return this;
            }

            public WalletOptions build() {
                return new WalletOptions();
            }
        }
    }
}

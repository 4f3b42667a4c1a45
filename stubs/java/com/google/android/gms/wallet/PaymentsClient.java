// Stand-in for Google Pay (play-services-wallet is not served here); NOT the real library.
// Billing: it answers "not ready" and "not paid" unless a test's own call sets its answers
// through setTestAnswers.
package com.google.android.gms.wallet;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class PaymentsClient {
    private static boolean readyToPay = false;
    private static String paymentDataJson = null;

    /** Test hook: ready answers isReadyToPay; a non-null json is the PaymentData a payment returns. */
    public static void setTestAnswers(boolean ready, String json) {
        readyToPay = ready;
        paymentDataJson = json;
    }

    public Task<Boolean> isReadyToPay(IsReadyToPayRequest request) {
        return Tasks.forResult(readyToPay);
    }

    public Task<PaymentData> loadPaymentData(PaymentDataRequest request) {
        // The request is ignored; with no answer set, the payment fails at once with an
        // ApiException, where Google Pay would open its payment sheet.
        if (paymentDataJson == null)
            return Tasks.forException(new ApiException(new Status(CommonStatusCodes.ERROR, "Google Pay stand-in: not paid")));
        return Tasks.forResult(new PaymentData(paymentDataJson));
    }
}

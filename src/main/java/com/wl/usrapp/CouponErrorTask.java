package com.wl.usrapp;

import com.parse.ParseException;

import app.api.AppUtils;
import app.order.DataStore;

class CouponErrorTask implements Runnable {
    final CouponCallback callback;
    final String errorMessage;
    final String errorCode;

    CouponErrorTask(CouponCallback callback, String message, String code) {
        this.callback = callback;
        errorMessage = message;
        errorCode = code;
    }

    @Override
    public void run() {
        callback.dialog.dismiss();
        callback.coupon.failWithError(errorMessage);
        callback.cartActivity.removeCoupon();
        AppUtils.createAlertDialog(callback.cartActivity.context, "Alert!", callback.coupon.getErrorMessage(), "Ok").show();

        // An invalid session token also clears the session. errorCode must be numeric text, or
        // parseInt throws after the alert is shown.
        if (Integer.parseInt(errorCode) == ParseException.INVALID_SESSION_TOKEN)
            DataStore.clearSession();
    }
}

/*
 * Runs on the main thread after coupon validation succeeds: it closes the loading dialog and lets
 * the Coupon parse the response. A valid coupon is stored in the cart and its discount shown; an
 * invalid one is removed and its error message shown.
 */
package com.wl.usrapp;

import android.view.View;

import app.api.AppUtils;

import org.json.JSONObject;

class CouponSuccessTask implements Runnable {
    final CouponCallback callback;
    final JSONObject response;

    CouponSuccessTask(CouponCallback callback, JSONObject response) {
        this.callback = callback;
        this.response = response;
    }

    @Override
    public void run() {
        callback.dialog.dismiss();
        callback.coupon.parseValidation(response);

        if (callback.coupon.isValid()) {
            callback.cartActivity.cartManager.applyCoupon(callback.coupon);
            callback.cartActivity.couponDiscountParent.setVisibility(View.VISIBLE);
            // refreshDiscount works out the amount that is shown with a leading minus, and
            // refreshSummary then redraws the totals with it.
            callback.cartActivity.discountAmountText.setText("-" + AppUtils.formatPrice(callback.cartActivity.cartManager.refreshDiscount()));
            callback.cartActivity.refreshSummary();
        } else {
            callback.cartActivity.removeCoupon();
            AppUtils.createAlertDialog(callback.cartActivity.context, "Alert!", callback.coupon.getErrorMessage(), "Ok").show();
        }
    }
}

/*
 * Receives the server's answer to CartActivity.applyCoupon and posts it to the activity's
 * main-thread handler as a CouponErrorTask or CouponSuccessTask; those tasks dismiss the loading
 * dialog and update the coupon, the cart and the views.
 */
package com.wl.usrapp;

import app.api.ApiCallback;
import app.order.Coupon;
import app.progress.LoadingDialog;

import org.json.JSONObject;

class CouponCallback implements ApiCallback<JSONObject> {
    final CartActivity cartActivity;
    final LoadingDialog dialog;
    final Coupon coupon;

    CouponCallback(CartActivity cartActivity,LoadingDialog dialog,Coupon coupon) {
        this.cartActivity=cartActivity;
        this.dialog = dialog;
        this.coupon = coupon;
    }

    @Override
    public void onError(String message, String code) {
        cartActivity.mainHandler.post(new CouponErrorTask(this, message, code));
    }

    @Override
    public void onSuccess(JSONObject data) {
        cartActivity.mainHandler.post(new CouponSuccessTask(this, data));
    }
}

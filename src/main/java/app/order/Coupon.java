/*
 * Coupon state and its server check. A coupon starts from a code or from stored JSON.
 * validateOnServer sends the code with the subtotal and hands the response's data object to
 * onSuccess, or its error message and code to onError. parseValidation then copies validity and
 * the percent or amount off from that data, and failWithError marks the coupon invalid with a
 * message. NaN marks a value as absent, which Cart relies on when choosing percent over amount.
 */
package app.order;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

import app.api.ApiCallback;
import app.api.ApiClient;

public class Coupon {

    private String code;
    /**
     * NaN means not given; Cart.applyCoupon uses percentOff whenever it is not NaN, else
     * amountOff.
     */
    private double percentOff = Double.NaN;
    private double amountOff = Double.NaN;
    private double discountAmount = Double.NaN;
    private boolean isValid;
    private String errorMessage;

    public Coupon(String couponCode) {
        this.code = couponCode;
    }

    /**
     * Missing keys leave their defaults; a wrong type stops parsing at that key and is only
     * printed.
     */
    public Coupon(JSONObject jCoupon) {
        try {
            if (jCoupon.has("couponCode")) {
                this.code = jCoupon.getString("couponCode");
            }
            if (jCoupon.has("amountOff")) {
                this.amountOff = jCoupon.getDouble("amountOff");
            }
            if (jCoupon.has("percentOff")) {
                this.percentOff = jCoupon.getDouble("percentOff");
            }

            if (jCoupon.has("discountAmount")) {
                this.discountAmount = jCoupon.getDouble("discountAmount");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public double getAmountOff() {
        return amountOff;
    }

    public void setAmountOff(double amountOff) {
        this.amountOff = amountOff;
    }

    public void validateOnServer(double subTotal, final ApiCallback<JSONObject> callback) {
        // No handler is used, so the callback runs on OkHttp's callback thread, not the main
        // thread.
        ApiClient.validateCoupon(code, subTotal, new Callback() {
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    JSONObject jsonObject = new JSONObject(response.body().string());
                    if (jsonObject.has("data")) {
                        JSONObject jsonCoupon = jsonObject.getJSONObject("data");
                        callback.onSuccess(jsonCoupon);
                    } else {
                        JSONObject err = jsonObject.getJSONObject("error");
                        // The server code is read as a string; failures raised locally use code 0.
                        callback.onError(err.getString("message"), err.getString("code"));
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    callback.onError("Some error occurred. Please try again later.", "0");
                }
            }

            @Override
            public void onFailure(Call call, IOException e) {
                callback.onError(e.getMessage(), "0");
            }
        });
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public void parseValidation(JSONObject jsonObject) {
        try {
            if (jsonObject != null) {
                // A null object is ignored, and a false flag leaves isValid as it was; a missing
                // flag is caught and printed. Missing percent or amount values become NaN,
                // replacing earlier values.
                if (jsonObject.getBoolean("isCouponValid")) {
                    setValid(true);
                    setPercentOff(jsonObject.optDouble("percentOff", Double.NaN));
                    setAmountOff(jsonObject.optDouble("amountOff", Double.NaN));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void setValid(boolean valid) {
        this.isValid = valid;
    }

    public String getCode() {
        return code;
    }


    public void setPercentOff(double percentOff) {
        this.percentOff = percentOff;
    }

    /**
     * Both steps run together, so an invalid coupon always carries its message.
     */
    public void failWithError(String message) {
        setValid(false);
        setErrorMessage(message);
    }

    /**
     * Only the JSON constructor sets this; otherwise it stays NaN.
     */
    public double getDiscountAmount() {
        return discountAmount;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public double getPercentOff() {
        return percentOff;
    }

    public boolean isValid() {
        return isValid;
    }

    @Override
    public String toString() {
        return "Coupon{" +
                ", percentOff=" + percentOff +
                ", couponCode='" + code + '\'' +
                ", amountOff=" + amountOff +
                ", discountAmount=" + discountAmount +
                ", isCouponValid=" + isValid +
                ", errorMessage='" + errorMessage +
                '}';
    }
}

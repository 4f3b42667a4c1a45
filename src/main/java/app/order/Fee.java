/*
 * Reads a fee from JSON and turns it into a cent-rounded amount, either flat or as a percentage of
 * a subtotal.
 */
package app.order;

import app.api.AppUtils;

import org.json.JSONObject;

class Fee {
    private double fee;

    private String desc, feeType;

    Fee(JSONObject json) {
        parseJson(json);
    }

    private void parseJson(JSONObject json) {
        this.fee = json.optDouble("fee", 0);
        this.feeType = json.optString("feeType", "");
        this.desc = json.optString("desc", "");
    }

    double calculate(double subTotal) {
        double feeAmt = fee;
        // Example: fee 5 on subTotal 40 gives 2.00; any other feeType keeps the flat 5 before
        // rounding.
        if (feeType.equals("percentage")) {
            feeAmt = (feeAmt * subTotal) / 100d;
        }
        return AppUtils.roundToCents(feeAmt);
    }

    String getDescription() {
        return this.desc;
    }
}

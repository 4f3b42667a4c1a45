/*
 * Builds the two JSON requests a Google Pay flow needs from shared pieces: a version header and a
 * card method description. The readiness check lists the card method alone. The payment request
 * adds Stripe tokenization, the cart total and the store name.
 */
package app.order.payment;

import app.api.AppUtils;
import app.order.Cart;
import app.order.DataStore;
import app.order.StoreConfig;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Google Pay API (version 2.0) request objects: card payments tokenized by the Stripe gateway with
 * the app's publish key, priced at the cart total. Each returns null when the JSON cannot be built.
 */
public class GooglePayRequests {

    /**
     * Both requests start from this version 2.0 header.
     */
    private static JSONObject baseRequest() throws JSONException {
        return new JSONObject().put("apiVersion", 2).put("apiVersionMinor", 0);
    }

    /**
     * With withTokenization false, only the accepted card auth methods and networks are listed,
     * which is what the readiness check needs. With true, the gateway block is added so the
     * payment result carries a Stripe token made with the key from DataStore, read at each call.
     */
    private static JSONObject cardPaymentMethod(boolean withTokenization) throws JSONException {
        JSONObject parameters = new JSONObject()
                .put("allowedAuthMethods", new JSONArray().put("PAN_ONLY").put("CRYPTOGRAM_3DS"))
                .put("allowedCardNetworks", new JSONArray().put("AMEX").put("DISCOVER").put("MASTERCARD").put("VISA"));
        JSONObject method = new JSONObject().put("type", "CARD").put("parameters", parameters);
        if (withTokenization) {
            method.put("tokenizationSpecification", new JSONObject().put("type", "PAYMENT_GATEWAY")
                    .put("parameters", new JSONObject().put("gateway", "stripe").put("stripe:version", "2018-10-31")
                            .put("stripe:publishableKey", DataStore.getPublishKey())));
        }
        return method;
    }

    public static JSONObject getIsReadyToPayRequest() {
        try {
            return baseRequest().put("allowedPaymentMethods", new JSONArray().put(cardPaymentMethod(false)));
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static JSONObject getPaymentDataRequest() {
        try {
            // Locale.US with %.2f always gives a point and two decimals whatever the device
            // locale, so a total of 12.5 becomes "12.50". FINAL marks the amount as not changing.
            JSONObject transactionInfo = new JSONObject()
                    .put("totalPrice", String.format(Locale.US, "%.2f", AppUtils.roundToCents(Cart.getInstance().getTotal())))
                    .put("totalPriceStatus", "FINAL").put("currencyCode", "USD");
            return baseRequest().put("allowedPaymentMethods", new JSONArray().put(cardPaymentMethod(true)))
                    .put("transactionInfo", transactionInfo)
                    .put("merchantInfo", new JSONObject().put("merchantName", StoreConfig.getName()));
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }
}

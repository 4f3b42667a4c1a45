/*
 * Holds a saved card's id, brand, last four digits and expiry, read strictly from JSON.
 */
package app.order.payment;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A card saved with the payment customer. Its id is the token an order paid with it carries.
 */
public class SavedCard {
    private final String cardId, brand, last4;
    private final int expMonth, expYear;

    /**
     * getString and getInt throw JSONException if any field is missing, so a card is built only
     * with all five values.
     */
    public SavedCard(JSONObject json) throws JSONException {
        cardId = json.getString("id");
        brand = json.getString("brand");
        last4 = json.getString("last4");
        expMonth = json.getInt("expMonth");
        expYear = json.getInt("expYear");
    }

    public String getCardId() {
        return cardId;
    }

    public String getBrand() {
        return brand;
    }

    public String getLast4() {
        return last4;
    }

    /**
     * "MM/YY", e.g. 12/28.
     */
    public String getExpiry() {
        // expYear % 100 keeps the last two digits and %02d pads both parts, so expMonth 3 with
        // expYear 2031 prints 03/31.
        return String.format("%02d/%02d", expMonth, expYear % 100);
    }
}

/*
 * Holds one state-history entry as two strings read from JSON, each empty when absent, and prints
 * them as "state at time".
 */
package app.order.model;

import org.json.JSONObject;

/**
 * One entry of an order's state history: the state and when it was entered (ISO text).
 */
public class OrderStateChange {
    private final String state, changedAt;

    public OrderStateChange(JSONObject json) {
        state = json.optString("state");
        changedAt = json.optString("changedAt");
    }

    @Override
    public String toString() {
        return state + " at " + changedAt;
    }
}

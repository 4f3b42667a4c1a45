/*
 * Receives one completion: a string list and an error message, either of which may be null.
 */
package app.callbacks;

import java.util.ArrayList;

public interface OrderCallback {

    void onResult(ArrayList<String> orderList, String errMsg);
}

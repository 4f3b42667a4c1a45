/*
 * Runs the backend calls from ApiClient and turns their JSON responses into app state. Each call
 * reports back through OrderCallback.onResult with a null list and either a null message for
 * success or an error message. Card calls keep DataStore's card list in step with the server, and
 * they clear the local session when the error code is an invalid session token. Catalog loading
 * fills a PendingRequest: loadAll fetches groups first and fetches items only if that succeeds.
 * The parse helpers return a LabelHolder for an "error" body and null on success. The callbacks
 * run on OkHttp's background thread.
 */
package app.api;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseObject;

import app.callbacks.OrderCallback;
import app.menu.AppConfig;
import app.order.DataStore;
import app.order.GroupDetail;
import app.order.ItemDetail;
import app.order.LabelHolder;
import app.order.LocationDetail;
import app.order.PendingRequest;
import app.order.StoreConfig;
import app.order.User;
import app.order.payment.SavedCard;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import java.io.EOFException;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.ProtocolException;
import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ServerApi {

    /**
     * "message" is required, so getString throws a JSONException when it is missing; "code"
     * defaults to 0.
     */
    private static LabelHolder parseError(JSONObject object) throws JSONException {
        JSONObject error = object.getJSONObject("error");
        String message = error.getString("message");
        int code = error.optInt("code", 0);
        return new LabelHolder(code, message);
    }

    /**
     * On success the returned "data" array replaces the stored cards through storeCards.
     * createCustomer skips the request when the session is missing, and then this callback is
     * never reached.
     */
    public static void saveCard(Context context, String token, final OrderCallback callback) {

        User user = User.getCurrentUser();
        JSONObject params = new JSONObject();
        try {
            params.put("customerId", user.getCusId());
            params.put("token", token);
            params.put("userId", user.getObjectId());
            JSONObject customerDetails = new JSONObject();
            customerDetails.put("email", user.getEmail());
            params.put("customerDetails", customerDetails);

        } catch (JSONException e) {
            e.printStackTrace();
            callback.onResult(null, "Something error occurred while saving card. Please try again later.");
        }

        ApiClient.createCustomer(params, new Callback() {
            @Override
            public void onResponse(Call call, Response response) throws IOException, EOFException, InterruptedIOException, ProtocolException {
                try {
                    // string() reads the whole body, which can be consumed only once.
                    JSONObject object = new JSONObject(response.body().string());
                    if (object.has("data")) {
                        storeCards(object.getJSONArray("data"), callback);
                    } else {
                        String message = object.getJSONObject("error").getString("message");
                        // An invalid session token also clears the local session before the message
                        // is passed on.
                        if (object.getJSONObject("error").getInt("code") == ParseException.INVALID_SESSION_TOKEN)
                            DataStore.clearSession();
                        callback.onResult(null, message);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    callback.onResult(null, "Something went wrong. Please try again later.");
                }
            }

            @Override
            public void onFailure(Call call, IOException ioException) {
                // Network failures map to the generic message, not to the exception's text.
                callback.onResult(null, AppConfig.GENERIC_ERROR);
            }


        });

    }

    /**
     * On success the stored list is cleared and refilled from "data", and onResult gets two nulls.
     * A card that fails to parse stops the loop, keeping only the cards read so far, and the
     * generic message is reported. A server error message is passed on, after the session is
     * cleared for an invalid session token code.
     */
    public static void loadCards(final OrderCallback callback) {
        ApiClient.findCustomerData(new Callback() {
            @Override
            public void onResponse(Call call, Response response) throws IOException, EOFException, InterruptedIOException, ProtocolException {
                try {
                    JSONObject jsonObject = new JSONObject(response.body().string());
                    if (jsonObject.has("data")) {
                        JSONArray array = jsonObject.getJSONArray("data");
                        DataStore.getCards().clear();
                        for (int i = 0; i < array.length(); i++) {
                            SavedCard card = new SavedCard(array.getJSONObject(i));
                            DataStore.getCards().add(card);
                        }
                        callback.onResult(null, null);
                    } else {
                        int code = jsonObject.getJSONObject("error").getInt("code");
                        String message = jsonObject.getJSONObject("error").getString("message");
                        if (code == ParseException.INVALID_SESSION_TOKEN)
                            DataStore.clearSession();
                        callback.onResult(null, message);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    callback.onResult(null, "Something went wrong. Please try again later.");
                }
            }

            @Override
            public void onFailure(Call call, IOException e) {
                callback.onResult(null, AppConfig.GENERIC_ERROR);
            }
        });

    }

    public static void removeCard(final String cardId, final OrderCallback callback) {
        JSONObject params = new JSONObject();

        try {
            params.put("customerId", User.getCurrentUser().getCusId());
            params.put("token", cardId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        ApiClient.deletePaymentMethod(params, new Callback() {
            @Override
            public void onFailure(Call call, IOException ioException) {
                // Unlike the other card calls, a network failure reports the exception's own
                // localized message.
                callback.onResult(null, ioException.getLocalizedMessage());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException, EOFException, InterruptedIOException, ProtocolException {
                try {
                    JSONObject object = new JSONObject(response.body().string());
                    if (object.has("data")) {
                        // Every stored card whose id equals cardId, ignoring case, is removed.
                        // Iterator.remove keeps the loop from throwing
                        // ConcurrentModificationException.
                        Iterator<SavedCard> savedCardIterator = DataStore.getCards().iterator();
                        while (savedCardIterator.hasNext()) {
                            SavedCard card = savedCardIterator.next();
                            if (card.getCardId().equalsIgnoreCase(cardId)) {
                                savedCardIterator.remove();
                            }
                        }
                        callback.onResult(null, null);
                    } else {
                        String message = object.getJSONObject("error").getString("message");
                        if (object.getJSONObject("error").getInt("code") == ParseException.INVALID_SESSION_TOKEN)
                            DataStore.clearSession();
                        callback.onResult(null, message);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    callback.onResult(null, "Something went wrong. Please try again later.");
                }
            }
        });
    }

    /**
     * Updates StoreConfig in two steps: first the business details, then the location list is
     * cleared and rebuilt. If "BusinessLocations" is missing, the details are already replaced,
     * the menus are left as they were, and the JSONException reaches the caller. A location that
     * fails to parse is logged and skipped while the rest load.
     */
    private static LabelHolder parseBusiness(Response response) throws IOException, EOFException, InterruptedIOException, ProtocolException,
            JSONException {
        JSONObject object = new JSONObject(response.body().string());
        if (object.has("error")) {
            return parseError(object);
        }

        JSONObject data = object.getJSONObject("data");
        JSONObject businessDetail = data.getJSONObject("BusinessDetail");
        StoreConfig.loadFromJson(businessDetail);

        JSONArray array = data.getJSONArray("BusinessLocations");
        StoreConfig.clearMenus();
        for (int i = 0; i < array.length(); i++) {
            try {
                LocationDetail location = new LocationDetail(array.getJSONObject(i));
                StoreConfig.addMenu(location);
            } catch (JSONException e) {
                e.printStackTrace();
                Log.e("Exception", "Caused By : " + array.getJSONObject(i));
            }
        }
        return null;
    }

    /**
     * An "error" body returns before anything is cleared. Otherwise the item and group-item lists
     * are both emptied, so a good response fully replaces them. Each ItemDetail is given the
     * catalog it belongs to, and an item that fails to parse is logged and skipped.
     */
    private static LabelHolder parseItems(Response response, PendingRequest catalog) throws IOException, EOFException, InterruptedIOException, ProtocolException,
            JSONException {
        JSONObject object = new JSONObject(response.body().string());
        if (object.has("error")) {
            return parseError(object);
        }

        JSONArray array = object.getJSONArray("data");
        catalog.clearItems();
        catalog.clearGroupItems();
        for (int i = 0; i < array.length(); i++) {
            try {
                ItemDetail item = new ItemDetail(array.getJSONObject(i), catalog);
                catalog.addItem(item);
            } catch (JSONException e) {
                e.printStackTrace();
                Log.e("Exception", "Caused By : " + array.getJSONObject(i));
            }
        }
        return null;
    }


    /**
     * An "error" body returns before the catalog changes. Every group is added before
     * buildGroupTree and then reorderGroups run, once each, after the last group.
     */
    private static LabelHolder parseGroups(Response response, PendingRequest catalog,
                                            ArrayList<String> rootGroupIds) throws IOException, EOFException, InterruptedIOException, ProtocolException,
            JSONException {

        JSONObject object = new JSONObject(response.body().string());
        if (object.has("error")) {
            return parseError(object);
        }
        JSONArray array = object.getJSONArray("data");
        for (int i = 0; i < array.length(); i++) {
            try {
                GroupDetail group = new GroupDetail(array.getJSONObject(i));
                catalog.addGroup(group);
            } catch (JSONException e) {
                e.printStackTrace();
                Log.e("Exception", "Caused By : " + array.getJSONObject(i));
            }
        }

        catalog.buildGroupTree();
        catalog.reorderGroups(rootGroupIds);
        return null;
    }

    /**
     * A server error's label, or a JSONException's message, becomes the error string; a null
     * holder means success.
     */
    public static void fetchLocations(final String bizId, final OrderCallback callback) {
        ApiClient.getAllLocations(bizId, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                callback.onResult(null, AppConfig.GENERIC_ERROR);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException, EOFException, InterruptedIOException, ProtocolException {
                try {

                    LabelHolder holder = parseBusiness(response);
                    callback.onResult(null, holder != null ? holder.getLabel() : null);

                } catch (JSONException e) {
                    e.printStackTrace();
                    callback.onResult(null, e.getMessage());
                }
            }
        });
    }


    /**
     * Clears the stored list first. A card whose JSON fails is printed and skipped. If that card
     * is the last one, or the array is empty, the success step is never reached and the callback
     * is not called.
     */
    private static void storeCards(JSONArray cards, final OrderCallback callback) {
        DataStore.getCards().clear();

        for (int i = 0; i < cards.length(); i++) {
            try {
                JSONObject object = cards.getJSONObject(i);
                SavedCard card = new SavedCard(object);
                DataStore.getCards().add(card);
                // Each card goes both into the list from getCards and through selectCard.
                DataStore.selectCard(card);
                // Success is reported once, after the last card. Without a customer id the user is
                // fetched again first. A fetch error is only printed, so the callback is not called
                // in that case.
                if (i < cards.length() - 1)
                    continue;
                // The fetch result itself is not read; it only delays success until the fetch
                // completes without error.
                if (User.getCurrentUser().getCusId() == null) {
                    User.getCurrentUser().fetchInBackground(new GetCallback<ParseObject>() {
                        @Override
                        public void done(ParseObject parseObject, ParseException e) {
                            if (e == null) {
                                callback.onResult(null, null);
                            } else
                                e.printStackTrace();
                        }
                    });
                }
                else
                    callback.onResult(null, null);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * TextUtils.isEmpty treats null and "" alike, and either one picks StoreConfig's own root
     * group ids. Otherwise the current menu's ids are used. Network failures report the
     * exception's localized message.
     */
    private static void loadGroups(final String bizId,
                                      final String locId,
                                      final PendingRequest menu,
                                      final OrderCallback callback) {
        ApiClient.getGroupDetails(bizId, locId, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                callback.onResult(null, e.getLocalizedMessage());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException, EOFException, InterruptedIOException, ProtocolException {
                try {
                    ArrayList<String> rootGroupIds =
                            TextUtils.isEmpty(locId) ? StoreConfig.getGroupIds() :
                                    StoreConfig.getCurrentMenu().getGroupIds();
                    LabelHolder holder = parseGroups(response, menu, rootGroupIds);
                    callback.onResult(null, holder != null ? holder.getLabel() : null);
                } catch (JSONException e) {
                    e.printStackTrace();
                    callback.onResult(null, e.getMessage());
                }
            }
        });

    }

    /**
     * Same pattern as loadGroups, but for items; on success parseItems has replaced the catalog's
     * items.
     */
    private static void loadItems(final String bizId,
                                         final String locId,
                                         final PendingRequest menu,
                                         final OrderCallback callback) {
        ApiClient.getItemDetails(bizId, locId, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                callback.onResult(null, e.getLocalizedMessage());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException, EOFException, InterruptedIOException, ProtocolException {
                try {
                    LabelHolder holder = parseItems(response, menu);
                    callback.onResult(null, holder != null ? holder.getLabel() : null);
                } catch (JSONException e) {
                    e.printStackTrace();
                    callback.onResult(null, e.getMessage());
                }
            }
        });

    }

    /**
     * Runs the two loads in sequence on the same PendingRequest, so items are requested only after
     * the groups are in the catalog. The first non-null error goes to callback and stops the
     * chain; full success gives (null, null).
     */
    public static void loadAll(final String bizId, final String locId,
                               final PendingRequest menu, final OrderCallback callback) {
        loadGroups(bizId, locId, menu, new OrderCallback() {
            @Override
            public void onResult(ArrayList<String> orderList, String groupsError) {
                if(groupsError == null) {
                    loadItems(bizId, locId, menu, new OrderCallback() {
                        @Override
                        public void onResult(ArrayList<String> orderList, String itemsError) {
                            if(itemsError == null) {
                                callback.onResult(null, null);
                            } else {
                                callback.onResult(null, itemsError);
                            }
                        }
                    });
                } else {
                    callback.onResult(null, groupsError);
                }
            }
        });
    }
}

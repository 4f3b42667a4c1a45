/*
 * Builds JSON request bodies for a cloud backend and sends them with OkHttp without waiting for
 * the answer. Most public methods wrap their arguments in a "params" object inside an envelope
 * that names the remote "functionName". For user-bound calls the envelope also carries the current
 * user id and session token. postRequest then posts the envelope to BASE_URL plus an endpoint
 * path, with the shared HEADERS. Results reach the caller only through its OkHttp Callback. Calls
 * guarded by isSessionMissing return before any request when the user or token is null, so their
 * callback is never invoked.
 */
package app.api;

import android.net.Uri;

import app.menu.AppConfig;
import app.order.DataStore;
import app.order.StoreConfig;
import app.order.User;

import okhttp3.Callback;
import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class ApiClient {

    /**
     * Read once at class initialization. postRequest joins it to endpoint paths such as "/Order"
     * by plain string concatenation, adding no separator.
     */
    public static final String BASE_URL = AppUtils.getCloudUrl();

    /**
     * Content type of every postRequest body: JSON encoded as UTF-8.
     */
    public static final MediaType JSON_MEDIA_TYPE = MediaType.parse("application/json; charset=utf-8");

    /**
     * Built once in the static block below and attached to every postRequest; getRequest sends no
     * headers from it.
     */
    public static final Headers HEADERS;

    static {
        Headers.Builder builder = new Headers.Builder();
        builder.add("X-WL-Web-Key", "TEST-123");
        HEADERS = builder.build();
    }

    /**
     * Each call builds a fresh client with one-minute connect, write and read timeouts, so a
     * stalled phase fails with an IOException after a minute instead of waiting indefinitely.
     */
    private static OkHttpClient createHttpClient() {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        builder.connectTimeout(1L, TimeUnit.MINUTES);
        builder.writeTimeout(1L, TimeUnit.MINUTES);
        builder.readTimeout(1L, TimeUnit.MINUTES);
        return builder.build();
    }

    /**
     * Returns silently, with no request and no callback, when isSessionMissing is true. "userId"
     * is sent twice, inside params and in the envelope, and the limit comes from
     * DataStore.getOrderLimit. Any exception while building the body is printed and the request is
     * skipped.
     */
    public static void fetchPastOrders(Callback callback) {
        if (isSessionMissing())
            return;
        try {
            JSONObject params = new JSONObject();
            params.put("bizId", StoreConfig.getAppId());
            params.put("userId", currentUserId());
            params.put("limit", DataStore.getOrderLimit());
            JSONObject postData = new JSONObject();
            postData.put("functionName", "getPastOrders");
            postData.put("userId", currentUserId());
            postData.put("userSession", currentSessionToken());
            postData.put("params", params);

            postRequest("/Order", postData, callback);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sent without a session check. With no current user, currentUserId and currentSessionToken
     * return null, and org.json's put with a null value removes the key, so the envelope then has
     * no "userId" or "userSession". The location id comes from the current menu.
     */
    public static void validateCoupon(final String code,
                                      double subTotal,
                                      Callback callback) {


        try {
            JSONObject params = new JSONObject();
            params.put("bizId", StoreConfig.getAppId());
            params.put("locId", StoreConfig.getCurrentMenu().getObjectId());
            params.put("couponCode", code);
            params.put("subTotal", subTotal);
            JSONObject postData = new JSONObject();
            postData.put("functionName", "validateCoupon");
            postData.put("userId", currentUserId());
            postData.put("userSession", currentSessionToken());
            postData.put("params", params);


            postRequest("/Coupon", postData, callback);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The address is percent-encoded, so spaces, ampersands and plus signs in it reach the
     * geocoder as typed.
     */
    public static void geocodeAddress(String address, ApiCallback<JSONObject> callback,
                                      boolean callbackInBackground) {
        // Uri.encode percent-encodes everything outside the unreserved characters, so an address
        // like "1 A&B St" becomes "1%20A%26B%20St" and cannot split the query string.
        String query = "address=" + Uri.encode(address) + "&key=" + AppConfig.MAPS_API_KEY;
        try {
            URI maps = URI.create(AppConfig.MAPS_URL);
            // Keeps only the scheme, host, port and path of MAPS_URL, dropping any user info,
            // query or fragment, and appends "/geocode/json" to the path; a port of -1, meaning
            // none was given, keeps the scheme's default.
            URI uri = new URI(maps.getScheme(), null, maps.getHost(), maps.getPort(), maps.getPath() + "/geocode/json", null, null);
            // The query is appended after the URI is built because the multi-argument URI
            // constructors always quote '%', which would encode the already encoded address a
            // second time.
            String urlString = uri + "?" + query;
            try {
                // An exception from starting the task, like a URISyntaxException in the outer
                // block, is only printed, so the callback is not called from here.
                new ApiRequestTask(urlString, callback, callbackInBackground)
                        .execute(new JSONObject[0]);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }
    }

    /**
     * Plain GET on a fresh client, without HEADERS; the callback gets the raw response.
     */
    public static void getRequest(String url, final Callback callback) {
        Request.Builder builder = new Request.Builder();
        builder.url(url);
        Request request = builder.build();
        createHttpClient().newCall(request).enqueue(callback);
    }

    /**
     * Sent without a session check. A null isFavorite makes put remove the key, so the server then
     * gets no "isFavorite" value.
     */
    public static void markFavoriteOrder(final String orderId, final Boolean isFavorite, final Callback callback) {
        try {
            JSONObject postData = new JSONObject();
            postData.put("functionName", "markFavoriteOrder");
            postData.put("userId", currentUserId());
            postData.put("userSession", currentSessionToken());
            JSONObject params = new JSONObject();
            params.put("orderId", orderId);
            params.put("isFavorite", isFavorite);
            postData.put("params", params);
            postRequest("/Order", postData, callback);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Needs no user: the envelope has no user id or session. A null locId leaves the "locId" key
     * out, while an empty string is still sent.
     */
    public static void getGroupDetails(String bizId, String locId, Callback callback) {
        try {
            JSONObject params = new JSONObject();
            params.put("bizId", bizId);
            if(locId != null)
                params.put("locId", locId);
            JSONObject postData = new JSONObject();
            postData.put("functionName", "getGroupDetails");
            postData.put("params", params);
            postRequest("/GroupDetail", postData, callback);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Shared sender for every JSON call. The body is postData serialized at this point, so later
     * changes to postData do not reach the request. enqueue returns at once, and OkHttp calls
     * onResponse or onFailure on its own dispatcher thread, not the calling one.
     */
    public static void postRequest(final String endPoint,
                                   final JSONObject postData,
                                   final Callback callback) {
        String urlString = BASE_URL + endPoint;
        RequestBody body = RequestBody.create(JSON_MEDIA_TYPE, postData.toString());
        Request.Builder builder = new Request.Builder();
        builder.headers(ApiClient.HEADERS);
        builder.post(body);
        builder.url(urlString);

        final Request request = builder.build();

        OkHttpClient okHttpClient = createHttpClient();
        okHttpClient.newCall(request).enqueue(callback);
    }

    /**
     * params is embedded as given under "params"; its contents are up to the caller.
     */
    public static void acceptPayment(final JSONObject params, final Callback callback) {
        if (isSessionMissing())
            return;
        try {
            JSONObject postData = new JSONObject();
            postData.put("functionName", "acceptPayment");
            postData.put("userId", currentUserId());
            postData.put("userSession", currentSessionToken());
            postData.put("params", params);
            postRequest("/Order", postData, callback);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns null when there is no current user; the user is looked up twice, once for the check
     * and once for the id.
     */
    @SuppressWarnings("WeakerAccess")
    public static String currentUserId() {
        if (User.getCurrentUser() == null)
            return null;
        return User.getCurrentUser().getObjectId();
    }

    /**
     * Goes to "/UserAccount" rather than "/Order", and is skipped like the other guarded calls
     * when isSessionMissing is true.
     */
    public static void createCustomer(final JSONObject params, final Callback callback) {
        if (isSessionMissing())
            return;
        try {
            JSONObject postData = new JSONObject();
            postData.put("functionName", "createCustomer");
            postData.put("userId", currentUserId());
            postData.put("userSession", currentSessionToken());
            postData.put("params", params);
            postRequest("/UserAccount", postData, callback);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Needs no user; only bizId goes in params.
     */
    public static void getAllLocations(String bizId, Callback callback) {
        try {
            JSONObject params = new JSONObject();
            params.put("bizId", bizId);
            JSONObject postData = new JSONObject();
            postData.put("functionName", "getAllLocations");
            postData.put("params", params);
            postRequest("/BusinessDetail", postData, callback);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same body shape as getGroupDetails, sent to "/ItemDetail" with functionName
     * "getItemDetails".
     */
    public static void getItemDetails(String bizId, String locId, Callback callback) {
        try {
            JSONObject params = new JSONObject();
            params.put("bizId", bizId);
            if(locId != null)
                params.put("locId", locId);
            JSONObject postData = new JSONObject();
            postData.put("functionName", "getItemDetails");
            postData.put("params", params);
            postRequest("/ItemDetail", postData, callback);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the current user directly instead of checking isSessionMissing, so with no user the
     * NullPointerException is caught and printed below, and neither the request nor the callback
     * happens.
     */
    public static void findCustomerData(final Callback callback) {
        try {
            JSONObject params = new JSONObject();
            params.put("customerId", User.getCurrentUser().getCusId());
            JSONObject postData = new JSONObject();
            postData.put("functionName", "findCustomerData");
            postData.put("userId", User.getCurrentUser().getObjectId());
            postData.put("userSession", User.getCurrentUser().getSessionToken());
            postData.put("params", params);
            postRequest("/UserAccount", postData, callback);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Null when there is no current user, otherwise the user's token, which may itself be null.
     */
    @SuppressWarnings("WeakerAccess")
    public static String currentSessionToken() {
        if (User.getCurrentUser() == null)
            return null;
        return User.getCurrentUser().getSessionToken();
    }

    /**
     * The remote function is the generic "get", with the order id under "objectId".
     */
    public static void getOrder(String orderId, final Callback callback) {
        if (isSessionMissing())
            return;
        try {
            JSONObject params = new JSONObject();
            params.put("objectId", orderId);
            JSONObject postData = new JSONObject();
            postData.put("userId", currentUserId());
            postData.put("userSession", currentSessionToken());
            postData.put("functionName", "get");
            postData.put("params", params);
            postRequest("/Order", postData, callback);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * params, built by the caller, is sent unchanged to "/UserAccount".
     */
    public static void deletePaymentMethod(final JSONObject params, final Callback callback) {
        if (isSessionMissing())
            return;
        try {
            JSONObject postData = new JSONObject();
            postData.put("functionName", "deletePaymentMethod");
            postData.put("userId", currentUserId());
            postData.put("userSession", currentSessionToken());
            postData.put("params", params);
            postRequest("/UserAccount", postData, callback);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * True when either the id or the token is null; empty strings count as present, so an id of ""
     * with a token of "" is not missing.
     */
    public static boolean isSessionMissing() {
        return currentUserId() == null || currentSessionToken() == null;
    }

}

/*
 * Runs a GET for the URL on a background thread, parses the reply body as a JSON object, and keeps
 * either that object or the caught exception as the one result. deliver tells the two apart by
 * type and calls the callback. Only one of doInBackground and onPostExecute calls deliver, chosen
 * by the flag, so the callback runs once per task.
 */
package app.api;

import android.os.AsyncTask;

import java.io.IOException;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * GETs the URL off the main thread and hands the JSON reply to the callback: on the background
 * thread when callbackInBackground is set, otherwise on the main thread.
 */
public class ApiRequestTask extends AsyncTask<JSONObject, Void, Object> {

    private final String url;
    private final ApiCallback<JSONObject> callback;
    private final boolean callbackInBackground;

    public ApiRequestTask(String url, ApiCallback<JSONObject> callback, boolean callbackInBackground) {
        this.url = url;
        this.callback = callback;
        this.callbackInBackground = callbackInBackground;
    }

    @Override
    protected Object doInBackground(JSONObject... params) {
        Object result;
        Request request = new Request.Builder().url(url).build();
        try (Response response = new OkHttpClient().newCall(request).execute()) {
            // Any body that parses as an object counts as success, whatever the HTTP status. A
            // body that is a JSON array or plain text throws JSONException and becomes an error.
            result = new JSONObject(response.body().string());
        } catch (IOException | JSONException e) {
            // The exception itself becomes the result, so deliver can read failure from the type
            // alone.
            result = e;
        }
        if (callbackInBackground)
            deliver(result);
        return result;
    }

    @Override
    protected void onPostExecute(Object result) {
        // The doInBackground path has already delivered when the flag is set, so skipping here
        // prevents a second callback.
        if (!callbackInBackground)
            deliver(result);
    }

    private void deliver(Object result) {
        if (result instanceof JSONObject)
            callback.onSuccess((JSONObject) result);
        else
            callback.onError(((Exception) result).getLocalizedMessage(), "0");
    }
}

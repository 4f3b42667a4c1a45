/*
 * Holds one image URL taken from a JSON object.
 */
package app.order.model;

import org.json.JSONObject;

/**
 * One image: its URL, read from {url}. A missing object leaves the URL null.
 */
public class MediaInfo {
    private String url;

    public MediaInfo(JSONObject json) {
        if (json != null) {
            // The null fallback keeps an absent key null rather than empty, which is what
            // MediaCollection.getUrls filters on.
            url = json.optString("url", null);
        }
    }

    public String getUrl() {
        return url;
    }

    @Override
    public String toString() {
        return "MediaInfo{url='" + url + "'}";
    }
}

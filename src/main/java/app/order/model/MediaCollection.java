/*
 * Builds an ordered list of MediaInfo from a JSON array, then hands out either that list itself or
 * only the non-null URLs in the same order.
 */
package app.order.model;

import java.util.ArrayList;

import org.json.JSONArray;

/**
 * The images of a location or item, in the order of their "mediaArray".
 */
public class MediaCollection {
    private final ArrayList<MediaInfo> mediaList = new ArrayList<>();

    public MediaCollection() {
    }

    public MediaCollection(JSONArray mediaArray) {
        for (int i = 0; i < mediaArray.length(); i++) {
            // An entry that is not a JSON object becomes a MediaInfo with a null URL; it stays in
            // the list, but getUrls skips it.
            mediaList.add(new MediaInfo(mediaArray.optJSONObject(i)));
        }
    }

    public ArrayList<MediaInfo> getMediaList() {
        return mediaList;
    }

    /**
     * The URLs of the images that have one.
     */
    public ArrayList<String> getUrls() {
        ArrayList<String> urls = new ArrayList<>();
        for (MediaInfo media : mediaList) {
            if (media.getUrl() != null) {
                urls.add(media.getUrl());
            }
        }
        return urls;
    }

    @Override
    public String toString() {
        return "MediaCollection" + mediaList;
    }
}

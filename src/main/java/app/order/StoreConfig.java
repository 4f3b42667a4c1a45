/*
 * Static, app-wide configuration: store locations with a lookup by id, the current location, app
 * name, logo, media, live flag, group ids and scheduling settings. loadFromJson fills the app
 * settings and pushes theme colors into MenuSettings. addMenu registers locations, and selectMenu
 * switches the current one, which Cart and MenuSettings read for prices and screens. loadMenu
 * downloads once and caches the finished request, so later calls return at once.
 */
package app.order;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.api.AppUtils;
import app.api.ServerApi;
import app.callbacks.OrderCallback;
import app.menu.MenuSettings;
import app.order.model.MediaInfo;

public class StoreConfig {

    /**
     * Keyed by getObjectId().
     */
    private static HashMap<String, LocationDetail> menusById = new HashMap<>();
    /**
     * Kept in insertion order; adding a second location with the same id replaces it in menusById
     * but appends it here again.
     */
    private static ArrayList<LocationDetail> menus = new ArrayList<>();
    /**
     * Null until the first addMenu and again after clearMenus; Cart dereferences it for every
     * price.
     */
    private static LocationDetail currentMenu;
    public static String appId ="baodimsum" ;
    private static String logoUrl;
    /**
     * Set only after a successful load; while it is non-null, loadMenu does no further download.
     */
    private static PendingRequest pendingRequest;
    private static String name;
    private static MediaInfo media;
    private static boolean isLive;
    private static ArrayList<String> groupIds = new ArrayList<>();

    /**
     * Defaults in minutes and days, replaced by any matching bizConfig keys in loadFromJson.
     */
    private static int scheduleIntervalMins = 15;
    private static int scheduleAheadDays = 2;
    private static int schedulePickUpOffsetMins = 15;
    private static int scheduleDeliveryOffsetMins = 40;
    private static boolean isMenuSameForAllLocations = true;

    public static void addMenu(LocationDetail menu) {
        menusById.put(menu.getObjectId(), menu);
        // The first location added becomes current, so a single-location app needs no selectMenu
        // call.
        if (currentMenu == null) {
            currentMenu = menu;
        }
        menus.add(menu);
    }
    public static LocationDetail getMenuById(String objectId) {
        return menusById.get(objectId);
    }

    /**
     * Makes the location current before loading its menu, then resets the cart, dropping items,
     * coupon, address and order type from the previous location.
     */
    public static void selectMenu(LocationDetail menu, final OrderCallback callback) {
        menu.storeLocationForDistance();
        currentMenu = menu;
        menu.loadMenu(callback);
        Cart.getInstance().reset();
    }

    /**
     * Works only when all locations share one menu, and throws otherwise. Success and a cached
     * load both answer onResult(null, null); only a non-null errMsg means failure.
     */
    static void loadMenu(OrderCallback callback) {

        if (!isMenuSameForAllLocations()) {
            throw new IllegalStateException("Menu must be same for all locations");
        }


        if (getPendingRequest() != null) {
            callback.onResult(null, null);
            return ;
        }


        // Kept local until the download succeeds, so an error leaves the cache empty and the next
        // call tries again.
        final PendingRequest pendingRequest = new PendingRequest();
        ServerApi.loadAll(getAppId(),null,  pendingRequest, new OrderCallback() {
            @Override
            public void onResult(ArrayList<String> orderList, String errMsg) {

                if (errMsg != null) {
                    callback.onResult(null, errMsg);
                    return;
                }

                // The request is marked with the current group ids before it is cached.
                pendingRequest.markDownloaded(groupIds);
                setPendingRequest(pendingRequest);
                callback.onResult(null, null);
            }
        });
    }

    static void setPendingRequest(PendingRequest request) {
        pendingRequest = request;
    }

    static PendingRequest getPendingRequest() {
        return pendingRequest;
    }

    public static int getScheduleAheadDays() {
        return scheduleAheadDays;
    }

    public static int getScheduleDeliveryOffsetMins() {
        return scheduleDeliveryOffsetMins;
    }

    public static int getScheduleIntervalMins() {
        return scheduleIntervalMins;
    }

    public static int getSchedulePickUpOffsetMins() {
        return schedulePickUpOffsetMins;
    }

    public static ArrayList<String> getGroupIds() {
        return groupIds;
    }

    public static boolean isLive() {
        return isLive;
    }

    public static boolean isMenuSameForAllLocations() {
        return isMenuSameForAllLocations;
    }

    public static LocationDetail getCurrentMenu() {
        return currentMenu;
    }

    public static ArrayList<LocationDetail> getMenus() {
        return menus;
    }

    public static void loadFromJson(JSONObject jsonAppConfig) throws JSONException {

        // name is required and throws when absent; isLive defaults to false, and a missing logoURL
        // keeps the previous logo.
        name = jsonAppConfig.getString("name");
        isLive = jsonAppConfig.optBoolean("isLive", false);

        if (jsonAppConfig.has("logoURL")) {
            logoUrl = jsonAppConfig.getString("logoURL");
        }

        media = new MediaInfo(jsonAppConfig.optJSONObject("media"));
        // usrAppConfig must be present, since applyTheme reads it without a null check.
        applyTheme(jsonAppConfig.optJSONObject("usrAppConfig"));

        // Rebuilt from scratch, so a config without groupIds leaves the list empty.
        groupIds.clear();
        if (jsonAppConfig.has("groupIds")) {
            JSONArray jsonIds = jsonAppConfig.getJSONArray("groupIds");
            for (int i = 0; i < jsonIds.length(); i++) {
                groupIds.add(jsonIds.getString(i));
            }
        }

        if (jsonAppConfig.has("bizConfig")) {
            JSONObject bizConfig = jsonAppConfig.getJSONObject("bizConfig");
            if (bizConfig.has("schAheadDays")) {
                // optInt yields 0 for a value that is not a number, so such a value sets the
                // setting to 0.
                scheduleAheadDays = bizConfig.optInt("schAheadDays");
            }

            if (bizConfig.has("schIntervalMins")) {
                scheduleIntervalMins = bizConfig.optInt("schIntervalMins");
            }

            if (bizConfig.has("schPickUpOffsetMins")) {
                schedulePickUpOffsetMins = bizConfig.optInt("schPickUpOffsetMins");
            }

            if (bizConfig.has("schDeliveryOffsetMins")) {
                scheduleDeliveryOffsetMins = bizConfig.optInt("schDeliveryOffsetMins");
            }

            if (bizConfig.has("isMenuSameForAllLocation")) {
                // getBoolean throws on a non-boolean value, ending the load with a JSONException.
                isMenuSameForAllLocations = bizConfig.getBoolean("isMenuSameForAllLocation");
            }
        }
    }

    public static String getAppId() {
        return appId;
    }

    public static String getLogoUrl() {
        return logoUrl;
    }

    public static String getName() {
        return name;
    }

    /**
     * Leaves the cached download and the cart untouched.
     */
    public static void clearMenus() {
        menus.clear();
        menusById.clear();
        currentMenu = null;
    }

    private static void applyTheme(JSONObject usrAppConfig) {
        // All five colors are overwritten on every call, even when a key is absent.
        MenuSettings.accentColor = AppUtils.parseRgba(usrAppConfig.optString("accentColor"));
        MenuSettings.primaryColor = AppUtils.parseRgba(usrAppConfig.optString("primaryColor"));
        MenuSettings.secondaryColor1 = AppUtils.parseRgba(usrAppConfig.optString("secondaryColor1"));
        MenuSettings.secondaryColor2 = AppUtils.parseRgba(usrAppConfig.optString("secondaryColor2"));
        MenuSettings.textColor = AppUtils.parseRgba(usrAppConfig.optString("textColor"));

        if (usrAppConfig.has("menuType")) {
            MenuSettings.menuType = MenuSettings.MenuType.List;
        }

        // The hidden flag changes only when the key is present; otherwise the previous setting
        // stays.
        if (usrAppConfig.has("isChefInstructionHidden")) {
            boolean isHidden = usrAppConfig.optBoolean("isChefInstructionHidden", false);
            MenuSettings.setChefInstructionHidden(isHidden);
        }
    }

    public static int getMenuCount() {
        return menus.size();
    }
}

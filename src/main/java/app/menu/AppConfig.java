/*
 * Central values read by the other classes: base URLs, keys, the distance unit, day abbreviations,
 * tip keys, account menu labels, form messages and the state lists. Everything is final except
 * CLOUD_URL and storeLocation, which are plain static fields shared by every screen and can be
 * reassigned at runtime.
 */
package app.menu;

import app.order.StoreConfig;

/**
 * The app's settings in one place: server, cloud and maps URLs, keys, tip keys, account menu
 * labels, states and the messages the screens show.
 */
public class AppConfig {

    public static final String SERVER_URL = "http://127.0.0.1:1337/parse/";
    /**
     * Unlike SERVER_URL it is not final, and AppUtils.getCloudUrl returns whatever value it holds
     * at the time of the call.
     */
    public static String CLOUD_URL = "http://127.0.0.1:1337/cloud";
    /**
     * Base of the geocode and distance matrix calls, in place of Google's maps API host.
     */
    public static final String MAPS_URL = "http://127.0.0.1:1337/maps/api";
    public static final String MAPS_API_KEY = "LOCAL_MAPS_KEY";
    public static final String STRIPE_PUBLISH_KEY = "pk_test_local";

    /**
     * The login type whose social icon ProvidePhoneNumber shows; any other shows the other icon.
     */
    public static final String loginType = "facebook";

    /**
     * Meters in one distance unit (a mile), and the factor that turns meters into that unit.
     */
    public static final int distanceUnit = 1609;
    /**
     * Equal to 1 / 1609, about 0.000621, so 8045 meters times the factor gives 5.0 units.
     */
    public static final double distanceUnitFactor = 1.0 / distanceUnit;
    public static final double maxSearchDistance = 50;

    /**
     * "lat,lng,city,state" of the selected location, written by
     * LocationDetail.storeLocationForDistance; empty until a location is selected.
     */
    public static String storeLocation = "";

    /**
     * Indexed by AppUtils.getDayOfWeek (Sunday is 0); the same keys HoursUtils.dayAbbreviation
     * gives.
     */
    public static final String[] dayNames = {"SUN", "MON", "TUE", "WED", "THU", "FRI", "SAT"};

    /**
     * Tip keys of Cart.tipRates; the keys are also the labels of the tip buttons.
     */
    public static final String TIP_NONE = "No Tip";
    public static final String TIP_10 = "10%";
    public static final String TIP_15 = "15%";
    public static final String TIP_20 = "20%";
    public static final String TIP_CUSTOM = "Custom";
    public static final String TIP_PICK_UP = "Pick Up";

    /**
     * Labels of the account menu rows.
     */
    public static final String ITEM_PROFILE = "Profile";
    public static final String ITEM_PAYMENT_CARDS = "Payment Cards";
    public static final String ITEM_ORDERS = "Orders";
    public static final String ITEM_SUPPORT = "Support";
    public static final String ITEM_PRIVACY_POLICY = "Privacy Policy";
    public static final String ITEM_TERMS_OF_SERVICE = "Terms of Service";

    /**
     * What a failed request reports; only this message offers a retry on the splash screen.
     */
    public static final String GENERIC_ERROR = "Could not reach the server. Please check your connection and try again.";

    /**
     * Messages shown when a form field is empty or invalid.
     */
    public static final String NAME_REQUIRED = "Please enter your name";
    public static final String PHONE_REQUIRED = "Please enter a valid phone number";
    public static final String ADDRESS_REQUIRED = "Please enter the address";
    public static final String CITY_REQUIRED = "Please enter the city";
    public static final String STATE_REQUIRED = "Please select the state";
    public static final String ZIPCODE_REQUIRED = "Please enter the zip code";
    public static final String CARD_REQUIRED = "Please enter valid card details";
    public static final String emailRequiredMessage = "Please enter your email";
    public static final String passwordRequiredMessage = "Please enter a password";

    /**
     * Runs parallel to STATE_CODES: index i in each list names the same state, such as index 8,
     * "District of Columbia" and "DC". Both lists have 51 entries and must be edited together.
     */
    public static final String[] STATES = {"Alabama", "Alaska", "Arizona", "Arkansas", "California",
            "Colorado", "Connecticut", "Delaware", "District of Columbia", "Florida", "Georgia", "Hawaii",
            "Idaho", "Illinois", "Indiana", "Iowa", "Kansas", "Kentucky", "Louisiana", "Maine", "Maryland",
            "Massachusetts", "Michigan", "Minnesota", "Mississippi", "Missouri", "Montana", "Nebraska",
            "Nevada", "New Hampshire", "New Jersey", "New Mexico", "New York", "North Carolina",
            "North Dakota", "Ohio", "Oklahoma", "Oregon", "Pennsylvania", "Rhode Island", "South Carolina",
            "South Dakota", "Tennessee", "Texas", "Utah", "Vermont", "Virginia", "Washington",
            "West Virginia", "Wisconsin", "Wyoming"};
    public static final String[] STATE_CODES = {"AL", "AK", "AZ", "AR", "CA", "CO", "CT", "DE", "DC",
            "FL", "GA", "HI", "ID", "IL", "IN", "IA", "KS", "KY", "LA", "ME", "MD", "MA", "MI", "MN", "MS",
            "MO", "MT", "NE", "NV", "NH", "NJ", "NM", "NY", "NC", "ND", "OH", "OK", "OR", "PA", "RI", "SC",
            "SD", "TN", "TX", "UT", "VT", "VA", "WA", "WV", "WI", "WY"};

    /**
     * Returns the same value as AppUtils.getAppId, since both delegate to StoreConfig.
     */
    public static String getAppId() {
        return StoreConfig.getAppId();
    }
}

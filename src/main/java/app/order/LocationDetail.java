/*
 * Holds one store location parsed from server JSON and answers scheduling, distance and menu
 * questions about it. Hours maps per order type feed getAvailableTimes, which walks each opening
 * window in fixed-minute slots in the location's own time zone; getAvailableDates repeats that
 * over today and the configured days ahead. computeDistance asks a maps distance service how far a
 * point is from this location and delivers the answer on the main thread. loadMenu fills this
 * location's menu once, unless StoreConfig says every location shares one menu, in which case
 * loadMenu and getMenu both defer to StoreConfig.
 */
package app.order;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.maps.model.LatLng;

import app.api.ApiClient;
import app.api.HoursUtils;
import app.api.ServerApi;
import app.api.TimeWindow;
import app.callbacks.DistanceCallback;
import app.callbacks.OrderCallback;
import app.menu.AppConfig;
import app.order.model.Location;
import app.order.model.MediaCollection;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LocationDetail {
  public String name;
  public  String desc;
  public  String bizId;
  public  String appId;
  public  String objectId;
  public  String addLine1;
  public  String addLine2;
  public  String city;
  public  String state;
  public  String zipCode;
  public  String phoneNumber;
  public  String url;
  public double taxes;
  public double distance;
  /**
   * Hours as read from JSON, passed whole to HoursUtils; getHoursFor picks the map for an order
   * type.
   */
  public  HashMap<String,String> openHours=new HashMap<String,String>();
  public  HashMap<String,String> pickUpHours=new HashMap<>();
  public  HashMap<String,String> deliveryHours=new HashMap<>();
  public Location location;
  public String timeZone;
  public MediaCollection mediaArray=new MediaCollection();
  /**
   * This location's own menu, set only after a successful loadMenu and ignored while the menu is
   * shared.
   */
  private PendingRequest menu;
  public ArrayList<String> groupIds=new ArrayList<>();
  /**
   * Either a DeliveryInfo or a DeliveryConfig, depending on which key the JSON had; null when
   * neither key was present.
   */
  public DeliveryFeeSource deliveryInfo;
  public Fee serviceFee;
  public boolean curbsidePickupEnabled;
  public String curbsideInstructions;
  /**
   * Main-looper handler used to deliver computeDistance results; each call replaces it.
   */
  private Handler handler;

  /**
   * A JSONException is printed, not thrown, so the object may be partly filled: fields read before
   * the failing key keep their values and the rest stay at their defaults.
   */
  public LocationDetail(JSONObject locObj)
  {
    try {
      parseDetails(locObj);
    } catch (JSONException e) {
      e.printStackTrace();
    }

  }

  public String getBizId() {
    return bizId;
  }
  /**
   * Today is listed only while it still has a bookable slot. Each following day up to
   * StoreConfig.getScheduleAheadDays() is reset to midnight and listed when it has any slot.
   * Example: 2 days ahead and no slots left today gives at most tomorrow and the day after. Today
   * keeps its current time of day, so getAvailableTimes starts its walk from now.
   */
  public ArrayList<Calendar> getAvailableDates(Order.OrderType orderType){
    ArrayList<Calendar> availableDates = new ArrayList<>();
    Calendar today = getCurrentTime();
    Calendar day;
    ArrayList<Calendar> todayTimes = getAvailableTimes(orderType, today);
    if (!todayTimes.isEmpty()) {
      availableDates.add(today);
    }
    for (int i = 1; i <= StoreConfig.getScheduleAheadDays(); i ++) {
      day = (Calendar) today.clone();
      // Midnight, so the slot walk in getAvailableTimes starts from the first slot of that day.
      day.set(Calendar.HOUR_OF_DAY, 0);
      day.set(Calendar.MINUTE, 0);
      day.set(Calendar.SECOND, 0);
      day.set(Calendar.MILLISECOND, 0);
      day.add(Calendar.DAY_OF_MONTH, i);
      ArrayList<Calendar> dayTimes = getAvailableTimes(orderType, day);
      if (!dayTimes.isEmpty()) {
        availableDates.add(day);
      }
    }
    return availableDates;
  }

  /**
   * Builds the bookable slot times for one day. Slots are aligned to
   * StoreConfig.getScheduleIntervalMins(), fall at or after each window's start and strictly
   * before its end, and must lie strictly after now plus the order type's lead time. When
   * HoursUtils returns no windows for the day, the list is empty.
   */
  public ArrayList<Calendar> getAvailableTimes(Order.OrderType orderType, Calendar day) {
    ArrayList<Calendar> availableTimes = new ArrayList<>();
    String dayName = HoursUtils.dayAbbreviation(day.get(Calendar.DAY_OF_WEEK));
    HashMap<String, String> hours = getHoursFor(orderType);
    ArrayList<TimeWindow> timeWindows = HoursUtils.getHoursForDay(dayName, hours);
    if (timeWindows == null) {
      return availableTimes;
    }
    for (TimeWindow timeWindow: timeWindows) {
      Calendar timeWindowStart = (Calendar) day.clone();
      timeWindowStart.set(Calendar.HOUR_OF_DAY, timeWindow.start.hour);
      timeWindowStart.set(Calendar.MINUTE, timeWindow.start.minute);

      Calendar timeWindowEnd = (Calendar) day.clone();
      timeWindowEnd.set(Calendar.HOUR_OF_DAY, timeWindow.end.hour);
      timeWindowEnd.set(Calendar.MINUTE, timeWindow.end.minute);

      // Add the times and adjust the intervals.
      Calendar availableTime = (Calendar) day.clone();
      // Rounds the day's time down to a slot boundary: 10:47 with a 15-minute interval becomes
      // 10:45, and a midnight day stays at 00:00.
      int minutesPastSlot = availableTime.get(Calendar.MINUTE) % StoreConfig.getScheduleIntervalMins();
      availableTime.set(Calendar.MINUTE, availableTime.get(Calendar.MINUTE) - minutesPastSlot);
      availableTime.set(Calendar.SECOND, 0);
      availableTime.set(Calendar.MILLISECOND, 0);
      // Calculate now + offset to find the times that have passed.
      int offset = 15;
      // Lead time before the earliest slot is 15 minutes for order types other than PickUp and
      // Delivery, which take their own settings.
      if (orderType == Order.OrderType.PickUp) {
        offset = StoreConfig.getSchedulePickUpOffsetMins();
      } else if (orderType == Order.OrderType.Delivery) {
        offset = StoreConfig.getScheduleDeliveryOffsetMins();
      }
      Calendar nowWithOffset = getCurrentTime();
      nowWithOffset.add(Calendar.MINUTE, offset);
      // Worked case: now 10:47 with a lead of 20 gives a cutoff of 11:07. With a 09:00 to 12:00
      // window and a 15-minute interval, the walk goes 10:45, 11:00, 11:15 and so on, and keeps
      // 11:15, 11:30 and 11:45; 12:00 is left out because it is not before the end.
      while (availableTime.before(timeWindowEnd)) {
        // A clone is stored because availableTime keeps moving.
        Calendar availableTimeClone = (Calendar) availableTime.clone();
        if (availableTime.after(timeWindowStart) || availableTime.equals(timeWindowStart)) {
          if (availableTime.after(nowWithOffset)) {
            availableTimes.add(availableTimeClone);
          }
        }
        // Setting MINUTE past 59 relies on Calendar's default lenient mode to roll over into the
        // next hour.
        availableTime.set(Calendar.MINUTE, availableTime.get(Calendar.MINUTE) + StoreConfig.getScheduleIntervalMins());
      }
    }
    return availableTimes;
  }

  /**
   * Requests the distance from latLng to this location. The location must be set, or building the
   * URL throws NullPointerException. Both the result and any failure reach the callback on the
   * main thread.
   */
  public void computeDistance(LatLng latLng, DistanceCallback callback) {
    String url = AppConfig.MAPS_URL + "/distancematrix/json?units=imperial&origins=" +latLng.latitude+","+latLng.longitude+"&destinations="+getLocation().getLatitude() +","+  getLocation().getLongitude();
    url += "&key=" + AppConfig.MAPS_API_KEY;
    // Bound to the main looper, so either outcome can post to it from OkHttp's thread.
    handler = new Handler(Looper.getMainLooper());
    ApiClient.getRequest(url, new Callback() {
      @Override
      public void onResponse(Call request, final Response response) {
        // The body is read and closed here, on OkHttp's thread: strict mode forbids network reads
        // on the main thread.
        final String body;
        try {
          body = response.body().string();
        } catch (IOException e) {
          // A failed body read is handled like a network failure, which also posts to the main
          // thread.
          onFailure(request, e);
          return;
        }
        handler.post(new Runnable() {
          @Override
          public void run() {
            try{
              if (response.isSuccessful()) {
                JSONObject json  = new JSONObject(body);
                if(json.has("rows")) {
                  JSONArray rows =  json.getJSONArray("rows");
                  // Only the first row and its first element are read, and the distance's value
                  // field is passed on as a string. An empty rows array or a missing key throws,
                  // and the catch below hands the exception message to onFailure.
                  JSONObject row = rows.getJSONObject(0);
                  JSONObject element = row.getJSONArray("elements").getJSONObject(0);
                  JSONObject distance = element.getJSONObject("distance");
                  Log.i("Distance======",distance.toString());
                  String meters = distance.getString("value");
                  callback.onResult(meters);
                } else {
                  // Without rows, the body is expected to carry an error object with an errorMsg;
                  // if it does not, the JSONException lands in the catch below.
                  JSONObject error = json.getJSONObject("error");
                  String errorMsg = error.getString("errorMsg");
                  callback.onFailure(errorMsg);
                }
              } else {
                // A non-2xx status gives "HTTP " plus the code, for example "HTTP 403".
                callback.onFailure("HTTP " + response.code());
              }
            } catch (Exception je){
              callback.onFailure(je.getMessage());
            }
          }
        });
      }
      @Override
      public void onFailure(Call request, final IOException e) {
        handler.post(new Runnable() {
          @Override
          public void run() {
            System.out.println("computeDistance failure ="+e.getMessage());
            callback.onFailure(e.getMessage());
          }
        });
      }
    });
  }

  /**
   * Reports onResult(null, null) on success and (null, error) on failure. A menu already loaded
   * for this location is reused without a request. Otherwise a fresh PendingRequest goes to
   * ServerApi.loadAll and is sealed and stored only on success, so the next call after a failure
   * tries again. Calls made while a load is in flight each start their own load.
   */
  public void loadMenu(final OrderCallback callback) {
    if (StoreConfig.isMenuSameForAllLocations()) {
      StoreConfig.loadMenu(callback);
      return;
    }
    if (getMenu() != null) {
      callback.onResult(null, null);
      return;
    }
    final PendingRequest pendingRequest = new PendingRequest();
    ServerApi.loadAll(getBizId(), getObjectId(), pendingRequest, new OrderCallback() {
      @Override
      public void onResult(ArrayList<String> modifiedGroupIds, String error) {
        if (error != null) {
          callback.onResult(null, error);
        } else {
          // After markDownloaded, addGroup and addItem on this request throw
          // IllegalStateException.
          pendingRequest.markDownloaded(LocationDetail.this.groupIds);
          LocationDetail.this.setMenu(pendingRequest);
          callback.onResult(null, null);
        }
      }
    });
  }

  public void setMenu(PendingRequest menu) {
    this.menu = menu;
  }

  /**
   * Overwrites only fields whose key is present, with these exceptions: groupIds is emptied first,
   * and deliveryInfo, serviceFee and the curbside fields are reset when their key is absent. The
   * three hours maps are never cleared, so parsing again adds or replaces entries but keeps days
   * that are no longer sent. A JSONException from any strict get stops parsing at that key.
   */
  public void parseDetails(JSONObject locObj) throws JSONException {
    if(locObj.has("objectId")) {
      this.objectId = locObj.getString("objectId");
    }
    if(locObj.has("bizId")) {
      this.bizId = locObj.getString("bizId");
    }
    groupIds.clear();
    if(locObj.has("groupIds")) {
      JSONArray groupArray = locObj.getJSONArray("groupIds");
      for (int i = 0; i < groupArray.length(); i++) {
        groupIds.add(groupArray.getString(i));
      }
    }

    if(locObj.has("timeZone")) {
      this.timeZone = locObj.getString("timeZone");
    }

    if(locObj.has("appInfo")) {
      // An appInfo value that is not an object clears appId; optString gives an empty string when
      // appId is missing.
      JSONObject appInfo = locObj.optJSONObject("appInfo");
      if(appInfo != null) {
        this.appId = appInfo.optString("appId");
        String deviceToken = appInfo.optString("deviceToken");
      } else {
        this.appId = null;
      }
    }

    if(locObj.has("name")) {
      this.name = locObj.getString("name");
    }
    if(locObj.has("url")) {
      this.url = locObj.optString("url");
    }
    if(locObj.has("desc")) {
      this.desc = locObj.optString("desc");
    }
    if(locObj.has("phoneNumber")) {
      this.phoneNumber = locObj.getString("phoneNumber");
    }
    if(locObj.has("zipCode")) {
      this.zipCode = locObj.getString("zipCode");
    }

    if(locObj.has("addLine1")) {
      this.addLine1 = locObj.getString("addLine1");
    }
    if(locObj.has("addLine2")) {
      this.addLine2 = locObj.optString("addLine2");
    }

    if(locObj.has("city")) {
      this.city = locObj.getString("city");
    }
    if(locObj.has("state")) {
      this.state = locObj.getString("state");
    }
    if(locObj.has("orderAcceptTime")) {
      long orderAcceptTime = locObj.getLong("orderAcceptTime");
    }
    if(locObj.has("openHours")) {
      JSONObject hoursJson = locObj.getJSONObject("openHours");
      Iterator<String> keys = hoursJson.keys();
      while(keys.hasNext()) {
        String key = keys.next();
        String val = hoursJson.getString(key);
        this.openHours.put(key, val);
      }
    }

    if(locObj.has("pickUpHours")) {
      JSONObject hoursJson = locObj.getJSONObject("pickUpHours");
      Iterator<String> keys = hoursJson.keys();
      while(keys.hasNext()) {
        String key = keys.next();
        String val = hoursJson.getString(key);
        this.pickUpHours.put(key, val);
      }
    }
    if(locObj.has("deliveryHours")) {
      JSONObject hoursJson = locObj.getJSONObject("deliveryHours");
      Iterator<String> keys = hoursJson.keys();
      while(keys.hasNext()) {
        String key = keys.next();
        String val = hoursJson.getString(key);
        this.deliveryHours.put(key, val);
      }
    }

    if(locObj.has("mediaArray")) {
      JSONArray mediaArr = locObj.getJSONArray("mediaArray");
      this.mediaArray = new MediaCollection(mediaArr);
    }

    if(locObj.has("location")) {
      JSONObject locationObj = locObj.getJSONObject("location");
      this.location = new Location(locationObj);
    }

    if(locObj.has("taxes")) {
      this.taxes = locObj.optDouble("taxes");
    }

    if(locObj.has("estimatedPickUpTime")) {
      String estimatedPickUpTime = locObj.optString("estimatedPickUpTime");
    }

    if(locObj.has("estimatedDeliveryTime")) {
      String estimatedDeliveryTime = locObj.optString("estimatedDeliveryTime");
    }

    // deliveryInfo wins over deliveryConfig when both keys are present.
    if(locObj.has("deliveryInfo")) {
      JSONObject deliveryObject = locObj.optJSONObject("deliveryInfo");
      this.deliveryInfo = new DeliveryInfo(deliveryObject);
    } else if(locObj.has("deliveryConfig")) {
      JSONObject deliveryObject = locObj.optJSONObject("deliveryConfig");
      this.deliveryInfo = new DeliveryConfig(deliveryObject);
    } else {
      this.deliveryInfo = null;
    }

    if(locObj.has("logo")) {
      JSONObject logo = locObj.optJSONObject("logo");
      if(logo != null) {
        String url = logo.getString("url");
      }
    }
    if(locObj.has("serviceFee")) {
      JSONObject serviceFeeJson = locObj.getJSONObject("serviceFee");
      this.serviceFee = new Fee(serviceFeeJson);
    } else {
      this.serviceFee = null;
    }
    // Instructions become an empty string when the object lacks them, but null when curbsidePickup
    // itself is absent.
    if(locObj.has("curbsidePickup")) {
      JSONObject curbsidePickupJson = locObj.getJSONObject("curbsidePickup");
      curbsidePickupEnabled = curbsidePickupJson.optBoolean("enabled", false);
      curbsideInstructions = curbsidePickupJson.optString("instructions", "");
    } else {
      curbsidePickupEnabled = false;
      curbsideInstructions = null;
    }
  }

  /**
   * Checks a given time against the hours for the order type, with the same fallback as
   * getHoursFor.
   */
  public boolean isAvailable(Calendar time, Order.OrderType type) {
    HashMap<String, String> hoursMap = getHoursFor(type);
    return HoursUtils.isOpenAt(time, hoursMap);
  }

  /**
   * Current instant as a Calendar in the location's time zone, built by HoursUtils; all slot
   * arithmetic above runs in this zone.
   */
  public Calendar getCurrentTime() {
    return HoursUtils.createCalendar(Calendar.getInstance().getTime(), getTimeZone(), true);
  }

  /**
   * PickUp and Delivery use their own hours when any were parsed and openHours otherwise. DineIn
   * and any other type use pickUpHours with no fallback, so they get an empty map when no pickup
   * hours were given.
   */
  public HashMap<String, String> getHoursFor(Order.OrderType orderType) {
    switch (orderType) {
      case PickUp:
        return pickUpHours.isEmpty() ? openHours : pickUpHours;
      case Delivery:
        return deliveryHours.isEmpty() ? openHours : deliveryHours;
      case DineIn:
        return pickUpHours;
      default:
        return pickUpHours;
    }
  }

  public  Location getLocation() {
    return location;
  }

  public ArrayList<String> getGroupIds()
  {
    return groupIds;
  }
  public  String getAddLine1()
  {
    return addLine1;
  }
  public  String getAddLine2()
  {
    return addLine2;
  }
  public  String getCity(){
    return city;
  }
  public  String getDesc(){
    return desc;
  }
  public  String getObjectId(){
    return objectId;
  }
  public  String getName(){
    return name;
  }
  /**
   * The header's second line: the street address and city.
   */
  public String getSubtitle() {
    return addLine1 + ", " + city;
  }
  public  String getPhoneNumber(){
    return phoneNumber;
  }
  public  String getState(){
    return state;
  }
  public  String getUrl(){
    return url;
  }
  public  String getZipCode(){
    return zipCode;
  }
  /**
   * Requires deliveryInfo; a location without delivery data throws NullPointerException here, so
   * check hasDeliveryInfo first.
   */
  public int getMaxDeliveryDistance()
  {
    return deliveryInfo.getMaxDistance();
  }
  /**
   * With a shared menu this returns StoreConfig's request and ignores the field; otherwise it is
   * null until loadMenu succeeds.
   */
  public PendingRequest getMenu()
  {
    if(StoreConfig.isMenuSameForAllLocations()) {
      return StoreConfig.getPendingRequest();
    }
    return menu;
  }
  public HashMap<String, String> getOpenHours()
  {
    return openHours;
  }
  public double getTaxes() {
    return taxes;
  }

  /**
   * Up to three decimals with trailing zeros dropped, using the default locale's symbols and
   * half-even rounding: 8.875 gives "8.875", 8.5 gives "8.5" and 8.0 gives "8".
   */
  public String getFormattedTaxes() {
    DecimalFormat df= new DecimalFormat("##.###");
    return df.format(taxes);
  }

  public String getTimeZone() {
    return timeZone;
  }

  /**
   * Identity is the appId, null-aware, plus the objectId; both equals and hashCode assume objectId
   * is non-null.
   */
  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    final LocationDetail other = (LocationDetail) o;

    if(
        (appId != null ? !appId.equals(other.appId)
            : other.appId != null) || !objectId.equals(other.objectId))
    {
      return false;
    }

    return true;
  }
  @Override
  public int hashCode() {
    int result = appId != null ? appId.hashCode() : 0;
    result = 31 * result + objectId.hashCode();
    return result;
  }

  @Override
  public String toString() {
    return "LocationDetail{" +
        "locId='" + objectId + '\'' +
        ", locName='" + name + '\'' +
        ", locDesc='" + desc + '\'' +
        ", locPhoneNumber='" + phoneNumber + '\'' +
        ", locZipCode='" + zipCode + '\'' +
        ", locAddLine1='" + addLine1 + '\'' +
        ", locAddLine2='" + addLine2 + '\'' +
        ", locCity='" + city + '\'' +
        ", locState='" + state + '\'' +
        ", locURL='" + url + '\'' +
        '}';
  }

  public boolean hasDeliveryInfo() {
    return deliveryInfo != null;
  }

  /**
   * Always uses openHours, whatever the order type, unlike isAvailable.
   */
  public boolean isOpen() {
    return HoursUtils.isOpenAt(getCurrentTime(), getOpenHours());
  }

  public boolean hasServiceFee() {
    return serviceFee != null;
  }

  /**
   * Stores "latitude,longitude,city,state" in a static AppConfig field read elsewhere; the
   * location must be set.
   */
  public void storeLocationForDistance(){
    AppConfig.storeLocation = getLocation().getLatitude()+","+getLocation().getLongitude()+","+getCity()+","+getState();
  }
}

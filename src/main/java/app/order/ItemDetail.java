/*
 * Models a menu item read from JSON or a Parcel. While parsing it looks up its group in the
 * PendingRequest catalog and adds itself to that group, so the group should be registered first.
 * Items marked not live stop parsing before price and options. checkAvailability tests the current
 * menu's hours and then the group hierarchy for the order type in Cart, returning null or a
 * message. A parcel carries only name, price, description and id; the group link, media and
 * options do not survive it.
 */
package app.order;

import android.os.Parcel;
import android.os.Parcelable;

import app.api.AppUtils;
import app.api.HoursUtils;
import app.order.model.MediaCollection;
import app.order.model.MediaInfo;

import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ItemDetail implements Parcelable {
    public String id;
    public String name;
    public String description;
    public MediaCollection media;
    /**
     * groupDetailId is kept even when the catalog lookup fails and groupDetail stays null.
     */
    public String groupDetailId;
    public final OptionCategoryList optionCategories = new OptionCategoryList();
    public double price;
    public boolean live;
    private GroupDetail groupDetail;

    public static final Parcelable.Creator<ItemDetail> CREATOR = new Creator<ItemDetail>() {
        @Override
        public ItemDetail createFromParcel(Parcel source) {
            return new ItemDetail(source);
        }

        @Override
        public ItemDetail[] newArray(int size) {
            return new ItemDetail[size];
        }
    };

    /**
     * Reads fields in exactly the order writeToParcel writes them; changing one side without the
     * other scrambles values.
     */
    private ItemDetail(Parcel parcel) {
        this.name = parcel.readString();
        this.price = parcel.readDouble();
        this.description = parcel.readString();
        this.id = parcel.readString();
    }

    public ItemDetail(JSONObject itemJsonObj, PendingRequest menuCatalog) throws JSONException {
        parseJson(itemJsonObj, menuCatalog);
    }

    /**
     * Each field is set only when its key is present, so missing keys leave nulls rather than
     * throwing.
     */
    private void parseJson(JSONObject jsonObject, PendingRequest menuCatalog) throws JSONException {
        if (jsonObject.has("objectId")) {
            id = jsonObject.getString("objectId");
        }
        if (jsonObject.has("itemName")) {
            name = jsonObject.getString("itemName");
        }
        if (jsonObject.has("itemDescription")) {
            description = jsonObject.optString("itemDescription", "");
        }
        if (jsonObject.has("mediaArray")) {
            media = new MediaCollection(jsonObject.getJSONArray("mediaArray"));
        }
        if (jsonObject.has("groupDetailPointer")) {
            JSONObject groupIdPointerJson = jsonObject.getJSONObject("groupDetailPointer");
            groupDetailId = groupIdPointerJson.getString("objectId");
            // Registration happens before the live check, so items that are not live still appear
            // in their group's list.
            groupDetail = menuCatalog.getGroupById(groupDetailId);
            if (groupDetail != null) {
                groupDetail.addItem(this);
            }
        }
        // Items that are not live keep price 0.0 and no option categories; live items require
        // "itemPrice".
        live = jsonObject.optBoolean("live", true);
        if (!live)
            return;
        price = jsonObject.getDouble("itemPrice");

        JSONArray optionCategories = jsonObject.optJSONArray("optionCategories");
        if (optionCategories != null) {
            this.optionCategories.parseJson(optionCategories);
        }
    }

    /**
     * Returns null when the item can be ordered, otherwise a prompt; a null scheduleTime means an
     * ASAP order checked against the menu's current time.
     */
    public String checkAvailability(Calendar scheduleTime) {
        Calendar checkTime = scheduleTime != null ? scheduleTime : StoreConfig.getCurrentMenu().getCurrentTime();
        //search this group hierarchy for schedules.
        StringBuilder sb = new StringBuilder("");
        //check restaurant
        if (!StoreConfig.getCurrentMenu().isAvailable(checkTime, Cart.orderType)) {
            if (scheduleTime != null) {
                sb.append(getName() + " is not available to order at scheduled time:" + HoursUtils.formatDate(scheduleTime));
                sb.append("\n");
                sb.append("Do you want to change scheduled time?");
            } else {
                sb.append("ASAP order is not available right now. Do you want to schedule this order?");
            }
            return sb.toString();
        }


        // groupDetail stays null when the JSON had no groupDetailPointer, the catalog had no such
        // group or the item came from a Parcel. Such an item has only the restaurant's hours.
        if (groupDetail != null && !groupDetail.isAvailable(checkTime, Cart.orderType)) {
            // Shows the group's hours for the day of the checked time under the current order
            // type.
            String nextOpenHours = groupDetail.formatHours(HoursUtils.dayAbbreviation(checkTime.get(Calendar.DAY_OF_WEEK)), Cart.orderType);
            if (scheduleTime != null) {
                sb.append(getName() + " is available between " + nextOpenHours + ".");
                sb.append("\n");
                sb.append(" It is not available at the current schedule time: " + HoursUtils.formatDate(scheduleTime) + ".");
                sb.append("\n");
                sb.append(". Do you want to change schedule time?");
            } else {
                sb.append(getName() + " is not available to order at this time.");
                sb.append(" This item is available between " + nextOpenHours + ". Do you want to schedule this order?");
            }
            return sb.toString();
        }

        //if ok
        return null;
    }

    public ArrayList<String> getMediaUrls() {
        // Returns null rather than an empty list when there is no media or no URLs.
        return (getMedia() != null && !media.getUrls().isEmpty() ) ? media.getUrls() : null;
    }

    /**
     * Writes one line of the form " * name (price )" and then the option categories four spaces
     * deeper.
     */
    public void appendTo(int indent, StringBuilder out) {
        AppUtils.appendIndent(indent, out);
        out.append(" * ");
        out.append(getName());
        out.append(" (");
        out.append(String.valueOf(price));
        out.append(" )");
        out.append(System.lineSeparator());
        optionCategories.appendTo(indent + 4, out);
    }

    public GroupDetail getGroupDetail() {
        return groupDetail;
    }

    public String getDescription() {
        return description;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getId() {
        return id;
    }

    public OptionCategoryList getOptionCategories() {
        return optionCategories;
    }

    public String getName() {
        return name;
    }

    public double getPrice() {
        return price;
    }

    public MediaInfo getFirstMedia() {
        return (media != null && !media.getMediaList().isEmpty()) ? media.getMediaList().get(0) : null;
    }

    public MediaCollection getMedia() {
        return media;
    }

    public String getImageUrl() {
        MediaInfo mediaInfo = getFirstMedia();
        String mediaUrl = "";
        // Falls back to "" so callers get a non-null URL string.
        if (mediaInfo != null && mediaInfo.getUrl() != null) {
            mediaUrl = mediaInfo.getUrl();
        }
        return mediaUrl;
    }

    public boolean isLive() {
        return live;
    }

    @Override
    public String toString() {
        return "ItemDetail{" +
                "itemId='" + id + '\'' +
                ", itemName='" + name + '\'' +
                ", itemDesc='" + description + '\'' +
                ", itemPrice=" + getPrice() +
                ", isLive=" + isLive() +
                ", itemOptionCategories count=" + optionCategories.getCount() +
                ", mediaCollection=" + media +
                '}';
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The field order here defines the parcel layout read back by the private constructor.
        dest.writeString(this.name);
        dest.writeDouble(getPrice());
        dest.writeString(this.description);
        dest.writeString(this.id);
    }

}

/*
 * Models a node of a menu group tree: ids and names from JSON, hours maps keyed by day name, the
 * items attached to it and its child groups. parseJson wipes all state, including links, so it has
 * to run before addItem and addChildGroup build the tree. addChildGroup also sets the child's
 * parent link, so availability and hour lookups can fall back to ancestors. A group defers to its
 * parent whenever its own openHours map is empty, even if it has pick-up or delivery hours.
 * appendTo prints the subtree as indented text.
 */
package app.order;

import app.api.AppUtils;
import app.api.HoursUtils;
import app.menu.AppConfig;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GroupDetail {
    private String groupId;
    private String parentGroupId;
    /**
     * Set only through the parent's addChildGroup; parentGroupId comes from JSON and is not
     * resolved here.
     */
    private GroupDetail parentGroup;
    private LocationDetail locationDetail;
    private String groupType;
    private String groupName;
    private String groupDesc;
    private ArrayList<String> itemIds = new ArrayList<>();
    /**
     * Filled by addItem, which each ItemDetail calls while parsing when it finds this group in the
     * catalog.
     */
    public ArrayList<ItemDetail> items = new ArrayList<>();
    private ArrayList<String> childGroupIds = new ArrayList<>();
    private ArrayList<GroupDetail> childGroups = new ArrayList<>();

    /**
     * The three maps hold hour strings keyed by day name; getHoursFor chooses among them per order
     * type.
     */
    private HashMap<String, String> openHours = new HashMap<>();
    public HashMap<String, String> pickUpHours = new HashMap<>();
    public HashMap<String, String> deliveryHours = new HashMap<>();

    public GroupDetail(JSONObject jsonObject) throws JSONException {
        parseJson(jsonObject);
    }

    public GroupDetail() {
    }

    /**
     * Prints the name with an item count in parentheses, then each item two spaces deeper and each
     * child group four spaces deeper, recursively; a null name prints no header line.
     */
    private void appendIndented(int indent, StringBuilder out) {
        AppUtils.appendIndent(indent, out);
        if (groupName != null) {
            out.append(groupName);
            if (!items.isEmpty()) {
                out.append(" ( ");
                out.append(items.size());
                out.append(" )");
            }
            out.append(System.lineSeparator());
        }
        appendItems(indent, out);
        for (GroupDetail group : childGroups) {
            group.appendIndented(indent + 4, out);
        }
    }

    private void appendItems(int indent, StringBuilder out) {
        for (ItemDetail item : items) {
            item.appendTo(indent + 2, out);
        }
    }


    /**
     * Resets the parent link and child list too, so reparsing detaches this node from the tree.
     */
    private void clearState() {
        groupId = null;
        parentGroupId = null;
        parentGroup = null;
        locationDetail = null;
        groupName = null;
        groupDesc = null;
        groupType = null;
        openHours.clear();
        pickUpHours.clear();
        deliveryHours.clear();
        itemIds.clear();
        items.clear();
        childGroupIds.clear();
        childGroups.clear();
    }

    /**
     * Looks only one level up: if this group has no openHours and its parent has none either, the
     * parent's fallback map is empty and the lookup runs on it; no parent returns null.
     */
    public String formatHours(String dayAbbr, Order.OrderType orderType) {
        HashMap<String , String> hours;
        if (openHours != null && !openHours.isEmpty()) {
            hours = getHoursFor(orderType);
        } else {
            //fall back to the parent group's hours
            if (parentGroup == null) {
                return null;
            }
            hours = parentGroup.getHoursFor(orderType);
        }
        return HoursUtils.findValueIgnoreCase(dayAbbr, hours);
    }

    public void appendTo(StringBuilder out) {
        appendIndented(0, out);
    }

    /**
     * PickUp and Delivery fall back to openHours when their own map is empty; DineIn always
     * returns pickUpHours, even when it is empty.
     */
    public HashMap<String, String> getHoursFor(Order.OrderType orderType) {
        switch (orderType) {
            case PickUp:
                return pickUpHours.isEmpty() ? openHours : pickUpHours;
            case Delivery:
                return deliveryHours.isEmpty() ? openHours : deliveryHours;
            case DineIn:
                return pickUpHours;
        }
        return pickUpHours;
    }

    /**
     * Links both directions so child lookups can climb to this group.
     */
    public void addChildGroup(GroupDetail childGroup) {
        childGroups.add(childGroup);
        childGroup.parentGroup = this;
    }

    public void addItem(ItemDetail item) {
        items.add(item);
    }

    /**
     * Clears all state first, so a reused instance never mixes old and new hours, ids or links.
     */
    public void parseJson(JSONObject jObj) throws JSONException {
        clearState();

        // objectId and groupName are required and throw JSONException when absent; the other
        // fields are optional.
        this.groupId = jObj.getString("objectId");
        this.groupName = jObj.getString("groupName");
        this.groupDesc = jObj.optString("groupDesc");
        this.groupType = jObj.optString("groupType");
        if (jObj.has("hide")) {
            jObj.optBoolean("hide");
        }

        JSONObject parent = jObj.optJSONObject("parentGroup");
        if (parent != null)
            this.parentGroupId = parent.getString("objectId");

        JSONObject openHoursJson = jObj.optJSONObject("openHours");
        if (openHoursJson != null) {
            Iterator<?> keys = openHoursJson.keys();
            while (keys.hasNext()) {
                String key = (String) keys.next();
                String hours = openHoursJson.getString(key);
                openHours.put(key, hours);
            }
        }
        JSONObject pickupHoursJson = jObj.optJSONObject("pickUpHours");
        if (pickupHoursJson != null) {
            Iterator<?> keys = pickupHoursJson.keys();
            while (keys.hasNext()) {
                String key = (String) keys.next();
                String hours = pickupHoursJson.getString(key);
                pickUpHours.put(key, hours);
            }
        }
        JSONObject deliveryHoursJson = jObj.optJSONObject("deliveryHours");
        if (deliveryHoursJson != null) {
            Iterator<?> keys = deliveryHoursJson.keys();
            while (keys.hasNext()) {
                String key = (String) keys.next();
                String hours = deliveryHoursJson.getString(key);
                deliveryHours.put(key, hours);
            }
        }

        JSONArray itemIdArray = jObj.optJSONArray("itemIds");
        if (itemIdArray != null) {
            for (int i = 0; i < itemIdArray.length(); i++) {
                this.itemIds.add(itemIdArray.getString(i));
            }
        }

        JSONArray childGroupIdArray = jObj.optJSONArray("childGroupIds");
        if (childGroupIdArray != null) {
            for (int i = 0; i < childGroupIdArray.length(); i++) {
                this.childGroupIds.add(childGroupIdArray.getString(i));
            }
        }
    }

    /**
     * Recurses up the parent chain until a group with openHours is found; a root without any hours
     * counts as always available.
     */
    public boolean isAvailable(Calendar calendar, Order.OrderType orderType) {
        if (openHours != null && !openHours.isEmpty()) {
            //check if available at that day at specified time
            return HoursUtils.isOpenAt(calendar, getHoursFor(orderType));
        } else if (parentGroup != null) {
            //else check if available with the parent group
            return parentGroup.isAvailable(calendar, orderType);
        } else {
            //if no open hours at node or parents
            return true;
        }
    }

    public ArrayList<GroupDetail> getChildGroups() {
        return childGroups;
    }

    public String getGroupId() {
        return groupId;
    }

    public String getGroupName() {
        return groupName;
    }

    /**
     * Appends today's openHours entry on a new line when one exists, otherwise just the name.
     */
    public String getDisplayName() {
        String displayName = getGroupName();
        String[] dayNames = AppConfig.dayNames;
        int today = AppUtils.getDayOfWeek();

        displayName +=
                (openHours.get(dayNames[today]) == null) ? "" :
                        "\n" + openHours.get(dayNames[today]);

        return displayName;
    }

    public String getGroupType() {
        return groupType;
    }

    public int getItemCount() {
        return items.size();
    }

    public ArrayList<ItemDetail> getItems() {
        return items;
    }

    /**
     * Returns "" when there are no openHours, but null when hours exist without an entry for
     * today.
     */
    public String getTodayHours() {
        int today = AppUtils.getDayOfWeek();
        HashMap<String, String> hoursMap = getOpenHours();
        String hoursToday = "";
        if (hoursMap.size() > 0) {
            hoursToday = hoursMap.get(AppConfig.dayNames[today]);
        }
        return hoursToday;
    }

    public HashMap<String, String> getOpenHours() { return openHours; }

    public String getParentGroupId() {
        return parentGroupId;
    }

    @Override
    public String toString() {
        return "GroupDetail{" +
                "groupId='" + groupId + '\'' +
                ", parentGroupId='" + parentGroupId + '\'' +
                ", groupType='" + groupType + '\'' +
                ", groupName='" + groupName + '\'' +
                ", groupDesc='" + groupDesc + '\'' +
                ", itemIds=" + itemIds +
                ", childGroupIds=" + childGroupIds +
                ", locationDetail=" + locationDetail +
                ", openHours=" + openHours +
                '}';
    }

}

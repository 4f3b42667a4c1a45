package app.order;

import com.parse.ParseACL;
import com.parse.ParseClassName;
import com.parse.ParseUser;

import org.json.JSONArray;

@ParseClassName("_User")
public class User extends ParseUser {

    public static User getCurrentUser() {

        // Returns null while the current user has no objectId, that is, before it has been saved
        // to the server.
        if (ParseUser.getCurrentUser().getObjectId() == null) {
            return null;
        }
        return (User) ParseUser.getCurrentUser();
    }

    /**
     * The ACL is replaced when it is missing or grants public read or public write. The new ACL
     * grants read and write to this user only, and it is saved in the background.
     */
    public static void ensureAcl() {
        User currentUser = (User) ParseUser.getCurrentUser();
        if (currentUser != null) {
            if (currentUser.getACL() == null ||
                    (currentUser.getACL().getPublicReadAccess()
                            || currentUser.getACL().getPublicWriteAccess())) {

                currentUser.setACL(new ParseACL(currentUser));
                currentUser.saveInBackground();
            }
        }
    }

    public String getCusId() {
        return this.getString("cus_id");
    }

    public void setPhoneNumber(String phoneNumber) {
        this.put("phoneNumber", phoneNumber);
    }

    public void setDeliveryAddress(JSONArray deliveryAddress) {
        this.put("deliveryAddress", deliveryAddress);
    }

    public JSONArray getDeliveryAddress() {
        return this.getJSONArray("deliveryAddress");
    }

    public String getPhoneNumber() {
        return this.getString("phoneNumber");
    }

    public boolean isTest() {
        return this.getBoolean("isTest");
    }

    public String getName() {
        return this.getString("name");
    }

    public void setName(String name) {
        this.put("name", name);
    }
}

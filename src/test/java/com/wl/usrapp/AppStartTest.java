/*
 * Launches the app's launcher intent with order-notification extras against the local Parse server
 * and stubs. It checks that App and the User subclass are registered and that the splash layout
 * shows the app name. Once startup has loaded its data, the splash must start PastOrderActivity
 * for the given orderId, then SearchLocationActivity, and finish. The test then checks the loaded
 * menus, the two listed locations and the installation's channel as stored on the server. Last, a
 * second startApp must make the first menu current.
 */
package com.wl.usrapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.parse.ParseInstallation;
import com.parse.ParseUser;
import com.wl.pastorder.PastOrderActivity;

import java.net.URL;
import java.net.URLConnection;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import app.order.PendingRequest;
import app.order.StoreConfig;
import freshbytes.baodimsum.R;

/**
 * The manifest's App and launcher against the stubs, opened from an order notification: Parse set
 * up and the installation saved, the process lifecycle reaching ApplicationLifeCycle, business,
 * locations and menu loaded, and the location screen started with the order on top.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void launcherFromNotificationEndsOnLocationsWithOrderOnTop() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof App);
        assertTrue(ParseUser.getCurrentUser() instanceof app.order.User);
        // Started before the splash so the process lifecycle marks the app as in foreground when
        // it resumes.
        TestSupport.startLifecycleProvider();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage("freshbytes.baodimsum");
        launch.putExtra("isOrderNotification", true).putExtra("orderId", "order42");
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class, launch).setup();
        // The content view's first child is the splash layout, and its second child holds the app
        // name.
        ViewGroup layout = (ViewGroup) ((ViewGroup) splash.get().findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(app.getString(R.string.app_name), ((TextView) layout.getChildAt(1)).getText().toString());
        assertTrue(ApplicationLifeCycle.inForeground);

        // Routing happens only after the asynchronous loads, so the test polls for the first
        // started intent.
        TestSupport.waitFor(() -> shadowOf(app).peekNextStartedActivity() != null, "the splash to route on");
        // The order screen is started before the location screen, which puts the order on top.
        Intent order = shadowOf(app).getNextStartedActivity();
        assertEquals(PastOrderActivity.class.getName(), order.getComponent().getClassName());
        assertEquals("order42", order.getStringExtra("orderId"));
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(SearchLocationActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.get().isFinishing());
        assertEquals("Bao Dim Sum Inner Sunset", StoreConfig.getMenus().get(1).name);
        PendingRequest menu = StoreConfig.getCurrentMenu().getMenu();
        assertEquals(4, menu.getVisibleGroups().size());
        assertEquals("Dim Sum", menu.getVisibleGroups().get(0).getGroupName());
        assertEquals("Jasmine Tea", menu.getItemById("itmJasmineTea").getName());
        // The location screen is built from the splash's intent, and its list fills
        // asynchronously.
        ListView list = Robolectric.buildActivity(SearchLocationActivity.class, next).setup().get().findViewById(R.id.location_list);
        TestSupport.waitFor(() -> list.getAdapter().getCount() == 2, "the two locations listed");

        // Subscribing saved this installation, with the app's channel, on Parse Server.
        ParseInstallation installation = ParseInstallation.getCurrentInstallation();
        TestSupport.waitFor(() -> installation.getObjectId() != null, "the installation saved");
        // The installation is read back over REST with the master key headers, so the check is
        // against what the server stored.
        URLConnection get = new URL("http://127.0.0.1:1337/parse/installations/" + installation.getObjectId()).openConnection();
        get.setRequestProperty("X-Parse-Application-Id", "baodimsum");
        get.setRequestProperty("X-Parse-Master-Key", "baodimsum-master");
        JSONObject saved = new JSONObject(new String(get.getInputStream().readAllBytes(), "UTF-8"));
        assertEquals("[\"freshbytes.baodimsum\"]", saved.getJSONArray("channels").toString());

        // A second launch in the same process reloads the locations and makes the first current.
        TestSupport.startApp();
        // assertSame requires the very first menu object, not an equal copy.
        assertSame(StoreConfig.getMenus().get(0), StoreConfig.getCurrentMenu());
    }
}

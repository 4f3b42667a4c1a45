/*
 * Checks SplashActivity's error alerts with the cloud URL on a local port. At first nothing
 * listens, so startup shows AppConfig.GENERIC_ERROR with a Try Again button. An HttpServer then
 * binds the same port and answers BusinessDetail with an error body. Try Again now leads to a
 * second alert with that body's message and only an Ok button, and no next activity is started.
 */
package com.wl.usrapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import androidx.appcompat.app.AlertDialog;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.ServerSocket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import app.menu.AppConfig;

/** The splash screen's errors, with the cloud URL (ApiClient reads it once) on a local port. */
@RunWith(RobolectricTestRunner.class)
public class AppStartErrorTest {

    @Test
    public void unreachableOffersRetryAndAnErrorReplyShowsItsMessage() throws Exception {
        int port;
        // A socket on port 0 gets a free port and is closed at once, so nothing listens there
        // until the HttpServer binds it.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        // Set before the splash runs, since the client reads the URL only once.
        AppConfig.CLOUD_URL = "http://127.0.0.1:" + port + "/cloud";
        TestSupport.startLifecycleProvider();
        Robolectric.buildActivity(SplashActivity.class).setup();
        TestSupport.waitFor(() -> ShadowDialog.getLatestDialog() != null, "the error alert");
        AlertDialog unreachable = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(AppConfig.GENERIC_ERROR, TestSupport.dialogMessage());
        assertEquals("Try Again", unreachable.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());

        // Try Again asks again; now a server answers there with the cloud's error reply.
        HttpServer cloud = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        cloud.createContext("/cloud/BusinessDetail", exchange -> {
            byte[] body = "{\"error\":{\"code\":101,\"message\":\"Business not found: baodimsum\"}}".getBytes("UTF-8");
            // Status 200 with an error object in the body, so the alert text must come from the
            // body rather than the status.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        cloud.start();
        try {
            unreachable.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            // Waits for a different dialog object, because the first one stays the latest until
            // the retry is answered.
            TestSupport.waitFor(() -> ShadowDialog.getLatestDialog() != unreachable, "the second alert");
        } finally {
            // Stopping in finally frees the port even when the wait fails.
            cloud.stop(0);
        }
        AlertDialog answered = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Business not found: baodimsum", TestSupport.dialogMessage());
        assertEquals("Ok", answered.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        assertEquals(View.GONE, answered.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());
        // No activity was started, so the splash stays on the error.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }
}

/*
 * Tests ForegroundPlugin and the ForegroundService it drives, with all location rights and a fix
 * at 32.1, 34.8 set up front. start() passes the notification fields and a startIsAlive command
 * with its data array; posts then reach the StandInServer from the service's timer, so several
 * tests wait on real time. Other tests call service methods directly instead: createLocationObj,
 * postDataToLocationService, ReportIfInLowConnectivityModeOn and CoordDistance. tearDown sends
 * stop after every test.
 */
package com.taltetra.foreground;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Notification;
import android.content.Context;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.soldenix.ClickMobileTouch.ExampleHost;
import com.soldenix.clickmobile.touch.isAlivePluginTest;

import java.net.ServerSocket;
import java.util.Collections;
import java.util.Timer;
import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class ForegroundTest {
    /**
     * The last timestamp given by tests that call the service directly rather than wait for a
     * timed post.
     */
    static final long LATER = 4000000000000L;
    @Rule
    public TemporaryFolder served = new TemporaryFolder();
    ExampleHost host;
    StandInServer server;
    ForegroundPlugin plugin;
    ForegroundService service;

    @Before
    public void setUp() throws Exception {
        server = new StandInServer(served.getRoot().toPath(), 0, 0, "target/tls/keystore.p12");
        host = new ExampleHost().start();
        host.grant(ExampleHost.ALL_LOCATION);
        host.setLocation(32.1, 34.8);
        plugin = (ForegroundPlugin) host.plugin("ForegroundPlugin");
        service = host.service(ForegroundService.class);
    }

    @After
    public void tearDown() throws Exception {
        host.exec(plugin, "stop", "[]");
        server.stop();
    }

    /** The data array of startIsAlive: posting waits 15 s after lastTimestamp. */
    String data(long lastTimestamp, String token, String cellularLimit, String gps) {
        // Extends isAlivePluginTest's array: after the timestamp come a flag, 5000, the cellular
        // limit, an empty field, the login user, the XSRF token and the GPS state.
        return "[\"u1@acme\",\"v1\",\"c1\",\"e1\",\"\",\"1\",\"phone\",\"dev1\",\"Pixel\",false,\"SER1\",\"Google\",\"" + server.url() + "\",\""
                + token + "\"," + lastTimestamp + ",true,5000,\"" + cellularLimit + "\",\"\",\"login@acme\",\"xsrf1\",\"" + gps + "\"]";
    }

    void start(String data) throws Exception {
        // The first value becomes the notification title and the fifth, 7, its id, as the first
        // test asserts.
        host.exec(plugin, "start", "[\"Title\",\"Text\",\"no_icon\",\"2\",\"7\",\"startIsAlive\",[" + data + "]]");
    }

    String title() {
        // Fails when the service has shown no foreground notification.
        return shadowOf(service).getLastForegroundNotification().extras.getString(Notification.EXTRA_TITLE);
    }

    @Test
    public void startPostsUpdateStopAndLowConnectivityMode() throws Exception {
        start(data(0, "tok", "4g", "gps"));
        for (int i = 0; i < 100 && server.posts.isEmpty(); i++) {
            Thread.sleep(50);
        }
        StandInServer.Post post = server.posts.get(0);
        // The XSRF token is sent in the cookie string and is also recorded on the post by itself.
        assertEquals("tokenId=tok;service=location;username=u1@acme;XSRF-TOKEN=xsrf1", post.cookies);
        assertEquals("xsrf1", post.xsrfToken);
        // Unlike isAlivePlugin's body, this JSON has no space after the colons.
        assertTrue(post.body, post.body.contains("\"_latitude\":\"32.1\",\"_longitude\":\"34.8\""));
        assertTrue(post.body, post.body.contains("\"_loginUser\":\"login@acme\",\"_tenantName\":\"acme\""));
        assertEquals("Title", title());
        assertEquals(7, shadowOf(service).getLastForegroundNotificationId());
        // A second start must cancel the service's earlier _timer.
        Timer firstTimer = ReflectionHelpers.getField(service, "_timer");
        start(data(0, "tok", "4g", "gps"));
        isAlivePluginTest.assertCancelled(firstTimer);

        host.exec(plugin, "update", "[\"Title 2\",\"Text 2\",\"no_icon\",\"2\",\"0\"]");
        assertEquals("Title 2", title());
        // An id of 0 is not used as given; the notification shows under 197812504.
        assertEquals(197812504, shadowOf(service).getLastForegroundNotificationId());

        // Set straight on the service, then read back through the plug-in.
        service._isInLowConnectivityMode = true;
        host.exec(plugin, "getLowConnectivityMode", "[]");
        host.exec(plugin, "getLowConnectivityMode", "[]");
        // Results so far are two starts, the update and two queries, so index 4 is the second
        // query, which sees true.
        assertEquals("OK {\"status\":true}", host.webView.results.get(4).toString());
        // Querying the mode leaves the service running.
        assertFalse(shadowOf(service).isStoppedBySelf());

        host.exec(plugin, "stop", "[]");
        // stop makes the service stop itself and leave the foreground.
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertTrue(shadowOf(service).isForegroundStopped());
        // a stopped service is no longer read: the first call binds again, as the first call ever does
        host.webView.results.clear();
        host.exec(plugin, "getLowConnectivityMode", "[]");
        host.exec(plugin, "getLowConnectivityMode", "[]");
        assertEquals("[OK {\"status\":false}, OK {\"status\":true}]", host.webView.results.toString());
    }

    @Test
    public void startIsRefusedWithoutFineLocationOrOutOfTheForeground() throws Exception {
        // Without fine location the start shows no notification.
        shadowOf(host.app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        start(data(LATER, "tok", "4g", "gps"));
        assertNull(shadowOf(service).getLastForegroundNotification());

        host.grant(Manifest.permission.ACCESS_FINE_LOCATION);
        // An empty process list puts the app out of the foreground, which also blocks the start.
        shadowOf((ActivityManager) host.app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.emptyList());
        start(data(LATER, "tok", "4g", "gps"));
        assertNull(shadowOf(service).getLastForegroundNotification());
    }

    @Test
    public void aFixWithinTheSameSiteIsSkippedAndCountsTheCycleDown() throws Exception {
        start(data(0, "tok", "4g", "gps"));
        // 16 s covers the 15 s wait after timestamp 0, so exactly one post has gone out.
        Thread.sleep(16000);
        assertEquals(1, server.posts.size());
        // A fix at the same point counts as the same site, with the cycle counter at 10.
        assertTrue(service._isSameSiteLocation);
        assertEquals(10, (int) ReflectionHelpers.getField(service, "_sendLocationRecordCycle"));

        // 0.001 degrees of longitude at latitude 32.1 is about 94 m, enough to count as a
        // different site, and the counter reads 11.
        host.setLocation(32.1, 34.801);
        service.getCurrentLocation();
        assertFalse(service._isSameSiteLocation);
        assertEquals(11, (int) ReflectionHelpers.getField(service, "_sendLocationRecordCycle"));
    }

    @Test
    public void gpsOffSendsPlaceholders() throws Exception {
        String data = data(LATER, "tok", "4g", "No GPS");
        start(data);
        // With No GPS as the last data field the body carries -999 for both coordinates, whatever
        // the Location holds.
        String sent = service.createLocationObj(new Location("gps"), new JSONArray(data));
        assertTrue(sent, sent.contains("\"_latitude\": \"-999\",\"_longitude\": \"-999\""));
    }

    void network(String subtypeName) {
        // A connected mobile network whose type and subtype names are set by reflection, as
        // NetworkInfo offers no setters for them.
        NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED);
        ReflectionHelpers.setField(info, "mTypeName", "MOBILE");
        ReflectionHelpers.setField(info, "mSubtypeName", subtypeName);
        shadowOf((ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(info);
    }

    void post(String url, int times) throws Exception {
        for (int i = 0; i < times; i++) {
            // Posts straight through the service, bypassing its timer, so each outcome is counted
            // before the next assertion.
            service.postDataToLocationService("u1@acme", url, "tok", "[]", "login@acme", "xsrf1");
        }
    }

    @Test
    public void lowConnectivityModeFollowsFailuresWithinTheCellularLimit() throws Exception {
        start(data(LATER, "tok", "3g", "gps"));
        // /down serves as a failing URL and the bare server URL as a succeeding one.
        String down = server.url() + "/down";
        // On LTE, outside the 3g limit, two failures leave the mode off.
        network("LTE");
        post(down, 2);
        assertFalse(service.ReportIfInLowConnectivityModeOn());

        // On EDGE the second failure turns the mode on; two successes keep it on and the third
        // turns it off.
        network("EDGE");
        post(down, 1);
        assertFalse(service.ReportIfInLowConnectivityModeOn());
        post(down, 1);
        assertTrue(service.ReportIfInLowConnectivityModeOn());
        post(server.url(), 2);
        assertTrue(service.ReportIfInLowConnectivityModeOn());
        post(server.url(), 1);
        assertFalse(service.ReportIfInLowConnectivityModeOn());

        // After two more EDGE failures, a failure on Wi-Fi leaves the mode off.
        post(down, 2);
        network("WIFI");
        post(down, 1);
        assertFalse(service.ReportIfInLowConnectivityModeOn());

        int closedPort;
        // Binding port 0 picks a free port, and closing the socket leaves nothing listening there,
        // so the post's connection is refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        network("EDGE");
        post("http://127.0.0.1:" + closedPort, 1);
        // A refused connection on EDGE brings the mode back on.
        assertTrue(service.ReportIfInLowConnectivityModeOn());
    }

    @Test
    public void aRedirectToLoginStopsTheService() throws Exception {
        // An empty token makes the server redirect to login, which stops the service before any
        // post is recorded.
        start(data(0, "", "4g", "gps"));
        for (int i = 0; i < 100 && !shadowOf(service).isStoppedBySelf(); i++) {
            Thread.sleep(50);
        }
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertTrue(server.posts.isEmpty());
    }

    @Test
    public void distanceIsInMetres() {
        // Points one degree apart measure 111189.6 m within 1 m, and identical points exactly 0.
        assertEquals(111189.6, service.CoordDistance(0, 0, 1, 0), 1);
        assertEquals(0, service.CoordDistance(8, 34.8, 8, 34.8), 0);
    }
}

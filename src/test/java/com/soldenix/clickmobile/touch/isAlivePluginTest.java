/*
 * Runs isAlivePlugin's startIsAlive and stopIsAlive against a StandInServer that records each
 * post, with a GPS fix at 32.1, 34.8 set before the plug-in is made. Posts come from the plug-in's
 * timer, so the tests wait on real time, and tearDown sends stopIsAlive so no timer outlives its
 * test.
 */
package com.soldenix.clickmobile.touch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.Manifest;

import com.soldenix.ClickMobileTouch.ExampleHost;

import java.util.Timer;
import java.util.TimerTask;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class isAlivePluginTest {
    @Rule
    public TemporaryFolder served = new TemporaryFolder();
    ExampleHost host;
    StandInServer server;
    isAlivePlugin plugin;

    @Before
    public void setUp() throws Exception {
        server = new StandInServer(served.getRoot().toPath(), 0, 0, "target/tls/keystore.p12");
        host = new ExampleHost().start();
        host.setLocation(32.1, 34.8);
        plugin = (isAlivePlugin) host.plugin("isAlivePlugin");
    }

    @After
    public void tearDown() throws Exception {
        host.exec(plugin, "stopIsAlive", "[]");
        server.stop();
    }

    /**
     * Index 12 is the server URL, 13 the token and 14 the last timestamp in milliseconds; the
     * tenant acme asserted below matches the part of u1@acme after @.
     */
    String data(long lastTimestamp) {
        return "[\"u1@acme\",\"v1\",\"c1\",\"e1\",\"\",\"1\",\"phone\",\"dev1\",\"Pixel\",\"false\",\"SER1\",\"Google\",\""
                + server.url() + "\",\"tok\"," + lastTimestamp + "]";
    }

    @Test
    public void startIsAlivePostsTheLastFixAndStopIsAliveEndsIt() throws Exception {
        host.grant(ExampleHost.ALL_LOCATION);
        host.exec(plugin, "startIsAlive", data(0));
        // Polls up to 100 times at 50 ms, about 5 s, for the first post.
        for (int i = 0; i < 100 && server.posts.isEmpty(); i++) {
            Thread.sleep(50);
        }
        StandInServer.Post post = server.posts.get(0);
        assertEquals("tokenId=tok;service=location;username=u1@acme", post.cookies);
        assertTrue(post.body, post.body.contains("\"_latitude\": \"32.1\",\"_longitude\": \"34.8\""));
        assertTrue(post.body, post.body.contains("\"_tenantName\": \"acme\""));
        assertTrue(post.body, post.body.contains("\"_deviceID\": \"dev1\""));

        // The plug-in's timer, read by reflection before a second start.
        Timer first = ReflectionHelpers.getField(plugin, "timer");
        host.exec(plugin, "startIsAlive", data(0));
        // Starting again cancels the earlier timer.
        assertCancelled(first);
        host.exec(plugin, "stopIsAlive", "[]");
        // Both starts and the stop each answer a plain OK.
        assertEquals("[OK, OK, OK]", host.webView.results.toString());
        assertCancelled(ReflectionHelpers.getField(plugin, "timer"));
    }

    public static void assertCancelled(Timer timer) {
        // java.util.Timer throws IllegalStateException when scheduling on a cancelled timer, so
        // the throw proves the cancel.
        assertThrows(IllegalStateException.class, () -> timer.schedule(new TimerTask() {
            @Override
            public void run() {
            }
        }, 0));
    }

    @Test
    public void nothingIsPostedBeforeThreeSilentMinutesOrWithoutPermission() throws Exception {
        host.grant(ExampleHost.ALL_LOCATION);
        // The last post was 170 s ago, under three minutes, so a further second later nothing is
        // due.
        host.exec(plugin, "startIsAlive", data(System.currentTimeMillis() - 170000));
        Thread.sleep(1000);
        assertTrue(server.posts.isEmpty());

        host.exec(plugin, "stopIsAlive", "[]");
        // With fine location denied, even timestamp 0 leads to no post.
        org.robolectric.Shadows.shadowOf(host.app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        host.exec(plugin, "startIsAlive", data(0));
        Thread.sleep(1000);
        assertTrue(server.posts.isEmpty());
    }
}

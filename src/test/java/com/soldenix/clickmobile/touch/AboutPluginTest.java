/*
 * Runs AboutPlugin's getCurrentVersion through a freshly started ExampleHost and checks its one
 * result, OK with the version.
 */
package com.soldenix.clickmobile.touch;

import static org.junit.Assert.assertEquals;

import com.soldenix.ClickMobileTouch.ExampleHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AboutPluginTest {
    @Test
    public void answersTheAppVersion() throws Exception {
        ExampleHost host = new ExampleHost().start();
        host.exec(host.plugin("AboutPlugin"), "getCurrentVersion", "[]");
        // Index 0 is this call's result, since nothing else has run since start().
        assertEquals("OK 20.5.11", host.webView.results.get(0).toString());
    }
}

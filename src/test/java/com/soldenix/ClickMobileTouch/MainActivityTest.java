/*
 * Checks that after launch BackgroundService has added the activity's web view to its window
 * manager, and that the service can be created and destroyed without ever receiving a view.
 */
package com.soldenix.ClickMobileTouch;

import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.WindowManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void handsItsWebViewToBackgroundService() {
        ExampleHost host = new ExampleHost().start();
        WindowManager windowManager = (WindowManager) host.service(BackgroundService.class).getSystemService(Context.WINDOW_SERVICE);
        // The window manager is read through its Robolectric shadow, whose view list holds every
        // view added to it.
        assertTrue(((ShadowWindowManagerImpl) Shadow.extract(windowManager)).getViews().contains(host.activity.webView));
    }

    @Test
    public void theServiceIsDestroyedBeforeItHoldsAView() {
        Robolectric.buildService(BackgroundService.class).create().destroy();
    }
}

/*
 * Robolectric tests of the Geolocation plug-in's getPermission action, each run against a fresh
 * ExampleHost started in setUp. getPermission stores the press and answer values on the host,
 * clears the web view's kept results, runs the action with one argument object and returns the
 * first result as text, so "OK" is an OK status with no message. rationale sets whether
 * Robolectric's package manager reports that a rationale should be shown, for every permission in
 * ExampleHost.ALL_LOCATION. The tests then check each answer against the dialogs Robolectric
 * recorded as shown, their titles and messages, and the activity the host started.
 */
package org.apache.cordova.geolocation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Dialog;
import android.content.Context;
import android.provider.Settings;
import android.widget.TextView;

import com.soldenix.ClickMobileTouch.ExampleHost;

import java.util.Collections;
import org.apache.cordova.CordovaPlugin;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class GeolocationTest {
    ExampleHost host;
    CordovaPlugin plugin;

    @Before
    public void setUp() {
        host = new ExampleHost().start();
        plugin = host.plugin("Geolocation");
    }

    String getPermission(String press, String answer) throws Exception {
        host.press = press;
        host.answer = answer;
        // Clearing first makes get(0) the result of this call alone, and a call that sends nothing
        // yields null rather than a result left from an earlier call.
        host.webView.results.clear();
        // The argument's locatioN_PERMISSION_FG_TITLE value is the text that
        // thePositiveButtonRequestsThePermissions later finds as the dialog's title.
        host.exec(plugin, "getPermission", "[{\"locatioN_PERMISSION_FG_TITLE\":\"Partager\"}]");
        return host.webView.results.isEmpty() ? null : host.webView.results.get(0).toString();
    }

    void rationale(boolean shown) {
        for (String permission : ExampleHost.ALL_LOCATION) {
            shadowOf(host.app.getPackageManager()).setShouldShowRequestPermissionRationale(permission, shown);
        }
    }

    @Test
    public void grantedAnswersOkAtOnce() throws Exception {
        host.grant(ExampleHost.ALL_LOCATION);
        assertEquals("OK", getPermission(null, null));
        assertTrue(ShadowDialog.getShownDialogs().isEmpty());
    }

    @Test
    public void thePositiveButtonRequestsThePermissions() throws Exception {
        assertEquals("OK", getPermission("positive", "grant"));
        Dialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Partager", shadowOf(dialog).getTitle());
        assertTrue(((TextView) dialog.findViewById(android.R.id.message)).getText().toString()
                .endsWith("\n\nTap Next, then select  While using the app."));

        plugin = host.plugin("Geolocation");
        shadowOf(host.app).denyPermissions(ExampleHost.ALL_LOCATION);
        rationale(true);
        assertEquals("ILLEGAL_ACCESS_EXCEPTION", getPermission("positive", "deny"));
    }

    @Test
    public void theNegativeButtonAnswersOkOnlyWithFineLocationInTheForeground() throws Exception {
        host.grant(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        assertEquals("OK", getPermission("negative", null));

        rationale(true);
        // Robolectric's ActivityManager now reports no running processes; together with
        // rationale(true) this turns the negative button's answer from OK into
        // ILLEGAL_ACCESS_EXCEPTION.
        shadowOf((ActivityManager) host.app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.emptyList());
        assertEquals("ILLEGAL_ACCESS_EXCEPTION", getPermission("negative", null));
        // ShadowDialog's list covers the whole test, so 2 means each of the two calls above showed
        // a dialog.
        assertEquals(2, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void laterCallsShowTheDialogOnlyWhileARationaleIsAskedAndForTwoRounds() throws Exception {
        getPermission(null, null);
        // The call above was made with no press set, so the negative button of the dialog it left
        // open is clicked directly.
        ShadowAlertDialog.getLatestAlertDialog().getButton(Dialog.BUTTON_NEGATIVE).performClick();
        assertEquals("ILLEGAL_ACCESS_EXCEPTION", getPermission("negative", null));
        // Still one dialog after two calls: the second call, made while no rationale was asked
        // for, showed none.
        assertEquals(1, ShadowDialog.getShownDialogs().size());

        plugin = host.plugin("Geolocation");
        rationale(true);
        getPermission("negative", null);
        getPermission("negative", null);
        assertEquals("ILLEGAL_ACCESS_EXCEPTION", getPermission("negative", null));
        // 3 in all is the first round's 1 plus 2 from the three calls after rationale(true), so
        // the third of them showed no dialog.
        assertEquals(3, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void theNextCallAfterTheForegroundGrantAsksForBackgroundInTheAppSettings() throws Exception {
        assertEquals("OK", getPermission("positive", "grant"));
        assertEquals("OK", getPermission("positive", null));
        assertEquals("Update location permissions", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, host.startedActivity.getAction());
    }
}

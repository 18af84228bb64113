// Stand-in for the Cordova host (org.apache.cordova), not Apache's code: only what the plug-ins call.
package org.apache.cordova;

import android.content.pm.PackageManager;

public class PermissionHelper {
    public static boolean hasPermission(CordovaPlugin plugin, String permission) {
        return plugin.cordova.getActivity().checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    /** The answer comes back later to the plug-in's onRequestPermissionResult. */
    public static void requestPermissions(CordovaPlugin plugin, int requestCode, String[] permissions) {
        plugin.cordova.requestPermissions(plugin, requestCode, permissions);
    }
}

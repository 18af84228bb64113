// Stand-in for the Cordova host (org.apache.cordova), not Apache's code: the host's side of CordovaInterface.
package org.apache.cordova;

import android.app.Activity;
import android.content.Context;

import java.util.HashMap;
import org.json.JSONException;

/** Gives plug-ins the app's activity and hands each permission answer to the plug-in that asked. */
public class CordovaInterfaceImpl implements CordovaInterface {
    private final Activity activity;
    private final HashMap<Integer, CordovaPlugin> permissionRequests = new HashMap<Integer, CordovaPlugin>();

    public CordovaInterfaceImpl(Activity activity) {
        this.activity = activity;
    }

    @Override
    public Activity getActivity() {
        return activity;
    }

    @Override
    public Context getContext() {
        return activity;
    }

    @Override
    public void requestPermissions(CordovaPlugin plugin, int requestCode, String[] permissions) {
        permissionRequests.put(requestCode, plugin);
        activity.requestPermissions(permissions, requestCode);
    }

    /** Called with the system's answer to a request made through requestPermissions. */
    public void onRequestPermissionResult(int requestCode, String[] permissions, int[] grantResults) throws JSONException {
        CordovaPlugin plugin = permissionRequests.remove(requestCode);
        if (plugin != null) {
            plugin.onRequestPermissionResult(requestCode, permissions, grantResults);
        }
    }
}

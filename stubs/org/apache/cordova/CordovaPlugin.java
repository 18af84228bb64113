// Stand-in for the Cordova host (org.apache.cordova), not Apache's code: only what the plug-ins call.
package org.apache.cordova;

import org.json.JSONArray;
import org.json.JSONException;

/** Base of a plug-in: the host calls initialize once, then execute for each call of the web side. */
public class CordovaPlugin {
    public CordovaInterface cordova;
    public CordovaWebView webView;

    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        this.cordova = cordova;
        this.webView = webView;
    }

    /** Answers true when the action was handled, false for an unknown one. */
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        return false;
    }

    public boolean hasPermisssion() {
        return true;
    }

    public void requestPermissions(int requestCode) {
    }

    public void onRequestPermissionResult(int requestCode, String[] permissions, int[] grantResults) throws JSONException {
    }

    public void showLocationRationaleDialog() {
    }

    public boolean shouldRequestPermission() {
        return false;
    }
}

// Stand-in for the Cordova host (org.apache.cordova), not Apache's code: only what the plug-ins call.
package org.apache.cordova;

import android.content.Context;

/** The web view that a plug-in is attached to; results of its calls go back through it. */
public interface CordovaWebView {
    Context getContext();

    void sendPluginResult(PluginResult result, String callbackId);
}

// Stand-in for the Cordova host (org.apache.cordova), not Apache's code: only what the plug-ins call.
package org.apache.cordova;

import android.util.Log;

public class LOG {
    public static void d(String tag, String message) {
        Log.d(tag, message);
    }
}

// Stand-in for the Cordova host (org.apache.cordova), not Apache's code: only what the plug-ins call.
package org.apache.cordova;

import android.app.Activity;
import android.content.Context;

/** What the host gives a plug-in: its activity, and the permission requests it asks for. */
public interface CordovaInterface {
    Activity getActivity();

    Context getContext();

    void requestPermissions(CordovaPlugin plugin, int requestCode, String[] permissions);
}

// Stand-in for the Cordova host (org.apache.cordova), not Apache's code: the host's side of CordovaWebView.
package org.apache.cordova;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Keeps each result that the plug-ins send, in the order they arrive, for the web side to read. */
public class CordovaWebViewImpl implements CordovaWebView {
    private final Context context;
    public final List<PluginResult> results = Collections.synchronizedList(new ArrayList<PluginResult>());

    public CordovaWebViewImpl(Context context) {
        this.context = context;
    }

    @Override
    public Context getContext() {
        return context;
    }

    @Override
    public void sendPluginResult(PluginResult result, String callbackId) {
        results.add(result);
    }
}

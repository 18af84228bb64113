// Stand-in for the Cordova host (org.apache.cordova), not Apache's code: only what the plug-ins call.
package org.apache.cordova;

import org.json.JSONArray;
import org.json.JSONObject;

/** A status and an optional message (JSON text, or the plain string) sent back to the web side. */
public class PluginResult {
    public enum Status { OK, ILLEGAL_ACCESS_EXCEPTION, ERROR }

    private final Status status;
    private final String message;

    public PluginResult(Status status) {
        this(status, (String) null);
    }

    public PluginResult(Status status, String message) {
        this.status = status;
        this.message = message;
    }

    public PluginResult(Status status, JSONObject message) {
        this(status, message.toString());
    }

    public PluginResult(Status status, JSONArray message) {
        this(status, message.toString());
    }

    public Status getStatus() {
        return status;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return status + (message == null ? "" : " " + message);
    }
}

package com.soldenix.clickmobile.touch;

import android.preference.PreferenceManager;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;

public class AboutPlugin extends CordovaPlugin{

    CordovaWebView webView;
    /**
     * Sets the context of the Command. This can then be used to do things like
     * get file paths associated with the Activity.
     */
    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
        this.webView = webView;
   };

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) {
        PreferenceManager.getDefaultSharedPreferences(cordova.getActivity().getApplicationContext());

        if (action.equals("getCurrentVersion")) {
            callbackContext.success("20.5.11");
        } 
        return true;
    }
}

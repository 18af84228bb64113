/*
 * Starts the app by making one WebView and binding BackgroundService with BIND_AUTO_CREATE, which
 * creates the service when needed; once connected the service is handed the view, and the binding
 * lasts until onDestroy.
 */
package com.soldenix.ClickMobileTouch;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.webkit.WebView;

/** The app's start: creates its web view and hands it to BackgroundService, which holds it. */
public class MainActivity extends Activity {

    WebView webView;

    /**
     * The binder is cast to BackgroundService.LocalBinder, so this connection works only with that
     * service's in-process binder.
     */
    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ((BackgroundService.LocalBinder) service).getService().setCordovaWebView(webView);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        webView = new WebView(this);
        // webView is set before the bind, so it is not null when onServiceConnected runs.
        bindService(new Intent(this, BackgroundService.class), connection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onDestroy() {
        unbindService(connection);
        super.onDestroy();
    }
}

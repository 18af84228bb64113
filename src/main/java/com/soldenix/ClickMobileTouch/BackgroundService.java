/*
 * A bound service that shows a caller-supplied WebView as a system overlay window and takes it
 * down again. Clients bind, get the service through LocalBinder, call setCordovaWebView to add the
 * view, then remove it with removeCordovaWebView or by letting the service be destroyed. The
 * single cordovaWebView field is the state these calls share. onCreate also installs a
 * process-wide crash handler.
 */
package com.soldenix.ClickMobileTouch;

import android.app.Service;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;
import android.view.Gravity;
import android.view.WindowManager;
import android.webkit.WebView;

public class BackgroundService extends Service {

    private final IBinder mBinder = new LocalBinder();
    private WebView cordovaWebView = null;

    /**
     * Unlike onDestroy, this catches nothing, so call it only after the view was added;
     * WindowManager throws when removing a view that is not attached.
     */
    public void removeCordovaWebView() {
        WindowManager windowManager = (WindowManager)this.getSystemService(WINDOW_SERVICE);
        windowManager.removeView(cordovaWebView);
    }

    public void setCordovaWebView(WebView webView) {
        this.cordovaWebView = webView;
        WindowManager windowManager = (WindowManager)this.getSystemService(WINDOW_SERVICE);

        int windowType;
        // Android O and later do not allow TYPE_PHONE for app overlays, so
        // TYPE_APPLICATION_OVERLAY is used there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            windowType = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        else
            windowType = WindowManager.LayoutParams.TYPE_PHONE;

        // Not touchable and not focusable, so touches and key input pass to the windows below; the
        // translucent format keeps transparent pixels see-through.
        WindowManager.LayoutParams p = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                windowType,
                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
                PixelFormat.TRANSLUCENT
        );
        p.gravity = Gravity.START | Gravity.TOP;
        p.x = 0;
        p.y = 0;
        // These fixed sizes replace the WRAP_CONTENT passed above, giving a 1000 by 1000 pixel
        // window at the top-left corner.
        p.width = 1000;
        p.height = 1000;
        // Failures to add the window are only logged, so the caller gets no sign that the view is
        // not shown.
        try {
            cordovaWebView.setLayoutParams(p);
            windowManager.addView(cordovaWebView, p);
        } catch (Exception e) {
            Log.e("ClickMobileTouch", "", e);
        }
    }

    // Binder that hands local clients this service instance.
    public class LocalBinder extends Binder {
     BackgroundService getService() {
      return BackgroundService.this;
     }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The system does not recreate the service after killing it.
        return Service.START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The handler applies to every thread in the process: it logs the error, then exits with
        // status 2.
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {

            @Override
            public void uncaughtException(Thread thread, Throwable ex) {
                Log.e("ClickMobileTouch", "Uncaught exception", ex);
                System.exit(2);
            }
        });
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        WindowManager windowManager = (WindowManager)getSystemService(WINDOW_SERVICE);
        // The view may never have been set or added, or may be removed already.
        try {
            windowManager.removeView(cordovaWebView);
        } catch (Exception e) {
            Log.e("ClickMobileTouch", "", e);
        }
    }
}

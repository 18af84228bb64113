/*
 * A Cordova plugin drives ForegroundService. It sends the service intents whose action is one of
 * "start", "stop", "update" or "getLowConnectivityMode", with notification settings passed as
 * extras. On API 26 and above, "start" uses startForegroundService, and on API 34 and above only
 * when canStartForegroundService allows it. For the low-connectivity query, the plugin binds to
 * the service and calls it through the binder. The two fields are shared state: the
 * ServiceConnection callbacks write them, and "stop" and "getLowConnectivityMode" read them.
 */
package com.taltetra.foreground;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import androidx.core.content.ContextCompat;

import java.util.List;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ForegroundPlugin extends CordovaPlugin {

    /**
     * Set only from the binder and cleared only by "stop"; it is null until the first bind
     * completes.
     */
    ForegroundService mForegroundService;
    boolean mForegroundServiceBounded = false;

    private ServiceConnection mServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The cast holds only when the service hands back its own MyBinder.
            ForegroundService.MyBinder binder = (ForegroundService.MyBinder) service;
            mForegroundService = binder.getService();
            mForegroundServiceBounded = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is reset; the service reference is kept until "stop".
            mForegroundServiceBounded = false;
        }
    };

    @Override
    public boolean execute(String action, JSONArray args, final CallbackContext callbackContext) throws JSONException {
        Log.d("PGV2ForegroundTask","# execute started  action = " + action);

        // From API 26, a service that will call startForeground must be started with
        // startForegroundService. Older versions use startService.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Activity activity = this.cordova.getActivity();
            Intent svc = new Intent(activity, ForegroundService.class);
            if(action.equals("start")) {
                svc.setAction("start");
                svc.putExtra("title", args.getString(0))
                        .putExtra("text", args.getString(1))
                        .putExtra("icon", args.getString(2))
                        .putExtra("importance", args.getString(3))
                        .putExtra("id", args.getString(4))
                        .putExtra("action1", args.getString(5))
                        .putExtra("data", args.getJSONArray(6).getJSONArray(0).toString());
                // When this check fails, the service is not started, yet the caller still receives
                // success at the end.
                if (canStartForegroundService()) {
                    activity.getApplicationContext().startForegroundService(svc);
                }
            }
            else if(action.equals("stop")) {
                svc.setAction("stop");
                // Stopping is delivered as a start command carrying the "stop" action for the
                // service to act on.
                activity.getApplicationContext().startService(svc);
                if (mForegroundServiceBounded) {
                    try {
                        activity.unbindService(mServiceConnection);
                    } catch (Exception e) {
                        Log.d("PGV2ForegroundTask", "Foreground service - Fail to unbind service. Continuing...");
                    }
                    // the next getLowConnectivityMode binds again
                    mForegroundServiceBounded = false;
                    mForegroundService = null;
                }
            }
            else if(action.equals("update")) {
                svc.setAction("update");
                // the service rebuilds the notification from these, laid out as for start
                svc.putExtra("title", args.getString(0))
                        .putExtra("text", args.getString(1))
                        .putExtra("icon", args.getString(2))
                        .putExtra("importance", args.getString(3))
                        .putExtra("id", args.getString(4));
                activity.getApplicationContext().startService(svc);
            }
            else if(action.equals("getLowConnectivityMode")) {
                JSONObject jsonObj = new JSONObject();
                svc.setAction("getLowConnectivityMode");
                if (!mForegroundServiceBounded) {
                    // bindService is asynchronous, and onServiceConnected runs later on the main
                    // thread. On the first call the service reference is therefore still null.
                    activity.bindService(svc, mServiceConnection, Context.BIND_AUTO_CREATE);
                }
                try {
                    // A null reference throws here. The catch then binds again and reports false,
                    // so {"status": false} comes back until a bind has completed.
                    jsonObj.put("status", mForegroundService.ReportIfInLowConnectivityModeOn());
                }
                catch (Exception e) {
                    activity.bindService(svc, mServiceConnection, Context.BIND_AUTO_CREATE);
                    jsonObj.put("status", false);
                }
                callbackContext.success(jsonObj );
                return true;
            }
        }
        else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            Activity activity = this.cordova.getActivity();
            Intent svc = new Intent(activity, ForegroundService.class);
            if(action.equals("start")) {
                svc.setAction("start");
                svc.putExtra("title", args.getString(0))
                        .putExtra("text", args.getString(1))
                        .putExtra("icon", args.getString(2))
                        .putExtra("importance", args.getString(3))
                        .putExtra("id", args.getString(4))
                        .putExtra("action1", args.getString(5))
                        .putExtra("data", args.getJSONArray(6).getJSONArray(0).toString());
                activity.getApplicationContext().startService(svc);
            }
            else if(action.equals("stop")) {
                svc.setAction("stop");
                activity.getApplicationContext().startService(svc);
                if (mForegroundServiceBounded) {
                    try {
                        activity.unbindService(mServiceConnection);
                    } catch (Exception e) {
                        Log.d("PGV2ForegroundTask", "Foreground service - Fail to unbind service. Continuing...");
                    }
                    // the next getLowConnectivityMode binds again
                    mForegroundServiceBounded = false;
                    mForegroundService = null;
                }
            }
            else if(action.equals("update")) {
                // Below API 26, update sends no notification extras.
                svc.setAction("update");
                activity.getApplicationContext().startService(svc);
            }
            else if(action.equals("getLowConnectivityMode")) {
                JSONObject jsonObj = new JSONObject();
                svc.setAction("getLowConnectivityMode");
                if (!mForegroundServiceBounded) {
                    activity.bindService(svc, mServiceConnection, Context.BIND_AUTO_CREATE);
                }
                try {
                    jsonObj.put("status", mForegroundService.ReportIfInLowConnectivityModeOn());
                }
                catch (Exception e) {
                    activity.bindService(svc, mServiceConnection, Context.BIND_AUTO_CREATE);
                    jsonObj.put("status", false);
                }
                callbackContext.success(jsonObj );
                return true;
            }
        }
        else {
            Log.d("PGV2ForegroundTask","# Android SDK is lower then version 26. Foreground service won't run. #");
        }
        // Reached by "start", "stop", "update" and unknown actions alike.
        callbackContext.success();
        return true;
    }

    /**
     * Below API 34 it always allows the start. From API 34, the app process must be in the
     * foreground and fine location must be granted.
     */
    private boolean canStartForegroundService(){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            Log.d("PGV2ForegroundTask","canStartForegroundService - SDK 34 or above");
            if (isAppInForeground()) { //app must be in foreground
                Log.d("PGV2ForegroundTask","canStartForegroundService - App is in Forground");
                if (hasForegroundLocationPermission()) { //must have fine location permission
                    Log.d("PGV2ForegroundTask","canStartForegroundService - App has Foreground Location Permission");
                    return true;
                } else {
                    Log.d("PGV2ForegroundTask","canStartForegroundService - App Does NOT have Foreground Location Permission - Not Allowed to start ForegroundService");
                    return false;
                }
            } else {
                Log.d("PGV2ForegroundTask","canStartForegroundService - App is in NOT in Forground - Not Allowed to start ForegroundService");
                return false;
            }
        } else {
            return true;
        }
    }

    /**
     * Looks for a running process with foreground importance whose name equals the package name.
     * It returns false when the system gives no process list.
     */
    private boolean isAppInForeground() {
        ActivityManager activityManager =
                (ActivityManager) webView.getContext().getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
        if (appProcesses == null) {
            return false;
        }
        for (ActivityManager.RunningAppProcessInfo info : appProcesses) {
            if (info.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                if (info.processName.equals(cordova.getActivity().getPackageName())) {
                    return true;
                }
            }
        }
        return false;
    }

    private boolean hasForegroundLocationPermission(){
        // Only fine location counts, so a coarse-only grant returns false.
        return  (ContextCompat.checkSelfPermission(webView.getContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED);
    }
}

/*
 * Once started from JavaScript, a Cordova plugin reports the device's position to a remote
 * location service every minute. It does so only when at least three minutes have passed since a
 * timestamp the caller supplied. Each tick reads a cached fix through getCurrentLocation and turns
 * it into a JSON string with createLocationObj. That string is then posted by
 * postDataToLocationService, with catchHTTPResponse reading the reply. Everything hangs on state
 * set in execute: the context, the location manager, the timestamp and the argument array the
 * timer task captures. The location methods therefore work only after a "startIsAlive" call. The
 * task runs on the Timer's own background thread, so the network call stays off the main thread.
 */
package com.soldenix.clickmobile.touch;

import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.core.app.ActivityCompat;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;

public class isAlivePlugin extends CordovaPlugin {

    CordovaWebView webView;
    /**
     * lastReceivedTimestamp is set only by "startIsAlive", from argument 14, while currentDateTime
     * is overwritten on each tick; both are epoch milliseconds.
     */
    long lastReceivedTimestamp, currentDateTime;
    /**
     * Reassigned on every execute call; both permission checks read it.
     */
    Context context;
    private LocationManager mLocationManager;
    /**
     * Timer period: one tick every 60,000 ms.
     */
    private static final long INTERVAL = 60 * 1000;
    /**
     * A tick posts only when now minus lastReceivedTimestamp is at least 180,000 ms. With a
     * timestamp of 1,000,000, a tick at 1,179,999 skips and a tick at 1,180,000 posts.
     */
    private static final long WAIT_BEFORE_ACTIVATE_INTERVAL = 180 * 1000;
    private Timer timer;
    private Boolean isOffline = false;

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
        this.webView = webView;
    }

    /**
     * Asks the given provider for one fresh fix, delivered on the main looper, and only when both
     * fine and coarse permission are granted. The listener just logs, so the new fix is never
     * returned here.
     */
    public void refreshLocation(final String provider) {
        if (ActivityCompat.checkSelfPermission(this.context, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(this.context, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {

            mLocationManager.requestSingleUpdate(
                    provider,
                    new LocationListener() {
                        @Override
                        public void onLocationChanged(Location location) {
                            Log.d("PGV2ForegroundTask", "# Location updated #");
                        }

                        @Override
                        public void onProviderEnabled(String provider) { }

                        @Override
                        public void onProviderDisabled(String provider) { }

                        @Override
                        public void onStatusChanged(String provider, int status, Bundle extras) { }
                    },
                    Looper.getMainLooper()
            );
        }
    }

    /**
     * Returns the cached GPS fix, falling back to the cached network fix when GPS has none. It
     * returns null without permission or when neither provider has a fix. A fresh GPS fix is
     * always requested, and a network fix only when GPS had none.
     */
    public Location getCurrentLocation() {
        Location currentLocation = null;
        if (ActivityCompat.checkSelfPermission(this.context, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(this.context, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {

            currentLocation = mLocationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            if (currentLocation == null) {
                currentLocation = mLocationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                refreshLocation(LocationManager.NETWORK_PROVIDER);
            }
            refreshLocation(LocationManager.GPS_PROVIDER);
        }

        return currentLocation;
    }

    /**
     * Builds a one-element JSON array by string concatenation, with every value written as a
     * quoted string. It returns "" for a null location or when any needed argument index (0–3 or
     * 6–11) is missing.
     */
    public String createLocationObj(Location locationData, JSONArray data) {
        Date currentDate = new java.util.Date();
        long currentMilliSec = currentDate.getTime();
        String locationObj = "";
        if (locationData != null) {
            try {
                locationObj += "[{";
                locationObj += "\"_coordinates\": {";
                locationObj += "\"_accuracy\": \"" + locationData.getAccuracy() + "\"," ;
                locationObj += "\"_altitude\": \"" + locationData.getAltitude() + "\",";
                locationObj += "\"_altitudeAccuracy\": " + "\"0\"," + "";
                locationObj += "\"_latitude\": \"" + locationData.getLatitude() + "\"," ;
                locationObj += "\"_longitude\": \"" + locationData.getLongitude() + "\"," ;
                locationObj += "\"_speed\": \"" + locationData.getSpeed() + "\"," ;
                locationObj += "\"_heading\": \"" + "0" + "\"," ;
                locationObj += "\"_isSameSiteRadius\": \"" + "0" + "\"," ;
                // The send time, not the time the fix was taken.
                locationObj += "\"_utc\": \"" + currentMilliSec + "\"," ;
                locationObj += "\"_timeOffset\": \"" + "0" + "\",";
                locationObj += "\"_debugLocation\": \"" + data.getString(9) + "\"";
                locationObj += "},";
                locationObj += "\"_user\": {";
                locationObj += "\"_loginUser\": \"" + data.getString(0)+ "\",";
                // The tenant is the text after the first "@" of argument 0, so "a@b" gives "b". A
                // login with no "@" throws here and the whole object becomes "".
                locationObj += "\"_tenantName\": \"" + data.getString(0).split("@")[1]+ "\",";
                locationObj += "\"_soCustomerId\": \"" + data.getString(2)+ "\",";
                locationObj += "\"_soVendorId\": \"" + data.getString(1)+ "\",";
                locationObj += "\"_engineerKey\": \"" + data.getString(3)+ "\"";
                locationObj += "},";
                locationObj += "\"_device\": {";
                locationObj += "\"_deviceTypeID\": \"" + data.getString(6) + "\",";
                locationObj += "\"_deviceID\": \"" + data.getString(7) + "\"," ;
                locationObj += " \"_deviceModel\": \"" + data.getString(8) + "\",";
                locationObj += "\"_deviceSerial\": \"" + data.getString(10) + "\",";
                locationObj += "\"_deviceManufacturer\": \"" + data.getString(11) + "\"";
                locationObj += "}}]";
            } catch (Exception e) {
                Log.d("PGV2ForegroundTask", "Faild to get location time: " + e.getMessage());
                // a partly built object is no JSON, so nothing is posted
                locationObj = "";
            }
        }
        return locationObj;
    }

    /**
     * Location is the service's base URL, to which the API path is appended. The token and user go
     * in a Cookie header together with a fixed service=location pair.
     */
    public void postDataToLocationService(String user, String location, String tokenId, String urlParameters) {
        HttpURLConnection con = null;
        String requestURL = location + "/locationservice/api/locations";
        URL url = null;
        try {
            url = new URL(requestURL);
        } catch (MalformedURLException e) {
            e.printStackTrace();
            // An unparseable base URL ends the call before any connection exists.
            return;
        }

        try {
            con = (HttpURLConnection)url.openConnection();
            con.setRequestMethod("POST");
            //add request header
            con.setReadTimeout(5000);
            con.setConnectTimeout(5000);
            con.setDoOutput(true);
            con.setDoInput(true);
            con.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            con.setUseCaches(false);
        } catch (IOException e) {
            e.printStackTrace();
        }
        String cookie = "tokenId=" + tokenId;
        String userCookie = "username=" +user;
        con.setRequestProperty("Cookie", cookie+ ";service=location;"+userCookie);

        // Counted in UTF-8 bytes, not characters, so a body containing "é" is one byte longer than
        // its length.
        con.setRequestProperty("Content-Length", Integer.toString(urlParameters.getBytes(StandardCharsets.UTF_8).length));

        // Send post request
        try {
            // Opening the output stream connects the request, so every header must be set before
            // this line.
            con.getOutputStream().write(urlParameters.getBytes("UTF8"));
            con.connect();
        } catch (IOException e) {
            e.printStackTrace();
        }
        con.setInstanceFollowRedirects(false);
        // HTTP Post
        int responseCode = 0;
        try {
            con.connect();
            responseCode = con.getResponseCode();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Both branches read and log the body. For error statuses, getInputStream normally throws,
        // so catchHTTPResponse logs an empty body.
        if (responseCode == HttpURLConnection.HTTP_OK) { //success
            String res = catchHTTPResponse(con);
            Log.d("PGV2ForegroundTask", "Response (" + Integer.toString(responseCode) + "): " + res);
        } else {
            String res = catchHTTPResponse(con);
            Log.d("PGV2ForegroundTask", "Response (" + Integer.toString(responseCode) + "): " + res);
        }
        con.disconnect();
    }

    /**
     * Joins the response lines without separators and decodes them with the platform default
     * charset. It returns "" when the stream cannot be opened.
     */
    private String catchHTTPResponse(HttpURLConnection con) {
        BufferedReader in = null;
        try {
            in = new BufferedReader(new InputStreamReader(con.getInputStream()));
        } catch (IOException e) {
            e.printStackTrace();
        }
        String inputLine;
        String res = "";
        if (in != null) {
            try {
                while ((inputLine = in.readLine()) != null) {
                    res += inputLine;
                }
                in.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return res;
    }

    @Override
    public boolean execute(String action, final JSONArray data, CallbackContext callbackContext) {
        final Context appContext = this.cordova.getActivity().getApplicationContext();

        PreferenceManager.getDefaultSharedPreferences(appContext);
        this.context = this.cordova.getActivity().getApplicationContext();

        if (action.equals("startIsAlive")) { //Start timer settings
            try {
                // Argument 14 is the epoch-millisecond timestamp the three-minute wait is measured
                // from. If it is missing, the previous value is kept, which is 0 on a first start,
                // so the first tick posts at once.
                lastReceivedTimestamp = data.getLong(14);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            mLocationManager = (LocationManager) this.context
                    .getSystemService(Context.LOCATION_SERVICE);
            // stopIsAlive cancels the timer held in this field, and a new start cancels and replaces it.
            if (timer != null) {
                timer.cancel();
            }
            timer = new Timer();
            // A delay of 0 runs the first tick immediately, then every INTERVAL.
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    currentDateTime = new java.util.Date().getTime();
                    if (currentDateTime - lastReceivedTimestamp  >= WAIT_BEFORE_ACTIVATE_INTERVAL) {
                        Location currentLocation = getCurrentLocation();
                        String locObj = createLocationObj(currentLocation, data);
                        if (locObj != "") {
                            try {
                                // Argument 0 is the user, 12 is the service base URL and 13 is the
                                // token.
                                postDataToLocationService(data.getString(0), data.getString(12), data.getString(13), locObj);
                            } catch (JSONException e) {
                                e.printStackTrace();
                                Log.d("PGV2ForegroundTask", "Failed to run postDataToLocationService..." + e.getMessage());
                            }
                        }
                    }
                }
            }, 0, INTERVAL);

            callbackContext.success();
        }

        // Cancelling ends future ticks while the field keeps the cancelled Timer. A later start
        // cancels it again harmlessly and then replaces it.
        if (action.equals("stopIsAlive")) { //Stop timer
            if (timer != null) {
                timer.cancel();
            }
            callbackContext.success();
        }

        return true;
    }
}

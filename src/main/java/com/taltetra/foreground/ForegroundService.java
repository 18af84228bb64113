/*
 * Runs a foreground service that samples the device location every 15 seconds on a timer and posts
 * it as a JSON record to a location service over HTTP; a start intent supplies a notification and
 * a JSON array of session and device settings. onStartCommand sends "start", "update" and any
 * other action (stop) to the methods below; start builds the notification channel, calls
 * executeIsAlive to schedule the timer, then moves the service to the foreground. Each tick reads
 * the last known fix and compares it with the previous one to detect a device that has not moved,
 * and skips repeat posts for a number of ticks. Post results drive counters that turn a
 * low-connectivity mode on after repeated failures on slow cellular networks and off after a run
 * of successes, and that mode also shortens the skip cycle. Clients bind to get the instance and
 * read the mode.
 */
package com.taltetra.foreground;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.content.res.Resources;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.core.app.ActivityCompat;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;

public class ForegroundService extends Service {

    /**
     * Fetched on the first call of IsInMinimumLowConnectivityCellRange and reused after that.
     */
    ConnectivityManager _connectivityManager;
    CordovaWebView webView;
    /**
     * Application context, set only by startPluginForegroundService; the permission checks and the
     * location manager lookup use it, so a "start" intent must arrive before any of them run.
     */
    Context context;

    /**
     * The failure counter counts down from 2 on failed posts. The success counter counts up on
     * good posts and each failure zeroes it. The timeout, in ms, is used for both connect and read
     * on every post and is replaced by data[16]. The record cycle is the number of ticks without
     * movement still left before a repeat post is sent.
     */
    private int _lowConnectivityFailureLoopCounter = LOW_CONNECTIVITY_FAILURE_LOOPS, _lowConnectivitySuccessLoopCounter = 0, _lowConnectivityFailureTimeout = 5000, _sendLocationRecordCycle = LOCATION_CYCLES;
    /**
     * Highest cellular generation at which the low-connectivity logic runs. Only its digits are
     * used, so "4g" means 4. Replaced by data[17].
     */
    private String _lowConnectivityCellularLimit = "4g";
    /**
     * At 15 seconds per tick, 11 cycles mean a device that stays put is posted every 165 seconds.
     * With 4 cycles it is posted every 60 seconds, which applies when the feature is on and the
     * network is in range.
     */
    private static final int LOW_CONNECTIVITY_FAILURE_LOOPS = 2, LOCATION_CYCLES_WHEN_LOW_CONNECTIVITY_FEATURE_IS_ON = 4, LOCATION_CYCLES = 11;
    /**
     * Milliseconds that must pass after the timestamp in data[14] before a tick does any work.
     */
    private static final long WAIT_BEFORE_ACTIVATE_INTERVAL = 15000;
    long currentDateTime, _initialReceivedTimestamp;
    public Boolean _isInLowConnectivityMode = false;
    /**
     * _isInMinimumLowConnectivityCellRange holds the result of the last range check, which runs
     * only while a post result is handled, and it picks the 4- or 11-tick cycle.
     * _lastLocationPostFailed forces the next sample to be posted even if the device has not
     * moved. _runService gates every tick.
     */
    private Boolean _isInMinimumLowConnectivityCellRange = false, _lastLocationPostFailed = false, _isLowConnectivityFeatureOn = false, _isGPSModeOn = true, _runService = true;
    private IBinder mBinder = new MyBinder();
    private LocationManager mLocationManager;
    private final static long INTERVAL = 1000 * 15;
    private Timer _timer;
    /**
     * Reference point for the same-site test. It only moves when a new fix lies more than
     * _sameSiteRadius from it, so a device creeping 10 meters per tick is still seen to move on
     * its third tick, when it is 30 meters away.
     */
    Location _lastCheckedLocation = null;
    /**
     * Meters; a new fix within this distance of _lastCheckedLocation counts as the same site.
     */
    double _sameSiteRadius = 20;
    /**
     * Set by getCurrentLocation on each tick, then read by createLocationObj for the record and by
     * the timer to decide whether to skip the post.
     */
    boolean _isSameSiteLocation = false;
    private Boolean isOffline = false;


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // The system passes a null intent when it recreates a sticky service with no intent
        // pending. This path only logs, so no timer is scheduled until a new start arrives.
        if (intent == null || intent.getAction() == null) {
            String msg = (intent == null ? "intent" : "action") + " was null, flags=" + flags + " bits=" + Integer.toBinaryString(flags);
            Log.e("ClickMobile - ForegroundService", msg);
            return START_STICKY;
        }

        // Any action other than "start" or "update" is treated as a stop request.
        if (intent.getAction().equals("start")) {

            _runService = true;
            startPluginForegroundService(intent.getExtras());

        } else if (intent.getAction().equals("update")) {

            _runService = true;
            updatePluginForegroundService(intent.getExtras());

        }else {

            Log.i("PGV2ForegroundTask", "A request to stop the service received.");

            Log.i("PGV2ForegroundTask", "Stopping the Location Foreground Service...");

            _runService = false;

            // _timer is null when no start has scheduled one, and cancel then throws; the catch
            // turns that case into a logged no-op.
            try{
                _timer.cancel();
                Log.i("PGV2ForegroundTask", "Found running Timer instance and stopped it.");
            }catch (Exception ex){
                Log.i("PGV2ForegroundTask", "Not found any running Timer instance. Maybe the service is not still working yet.. Continuing...");
            }

            try{
                // Passing true also removes the notification.
                stopForeground(true);
                this.stopSelf();

                Log.i("PGV2ForegroundTask", "Location Foreground Service stopped.");
            }catch (Exception ex){
                Log.i("PGV2ForegroundTask", "Stop service failed. Maybe it is still not running.. Continuing...");
            }

        }

        // START_REDELIVER_INTENT makes the system hand the last intent back after the process is
        // killed, so the service comes back through the same path with the same extras.
        return START_REDELIVER_INTENT;
    }

    /**
     * Builds the channel and notification from the intent extras (importance, icon, title, text,
     * id), then schedules the sampling timer through executeIsAlive using action1 and data, then
     * calls startForeground. Below API 26 it only schedules the timer and the service is not moved
     * to the foreground.
     */
    private void startPluginForegroundService(Bundle extras){

        _runService = true;

        context = this.getApplicationContext();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            int intImportance;

            // Integer.parseInt throws NumberFormatException for a missing (null) or non-numeric
            // extra, so those fall back to 1 and end up as low importance. "2" maps to default
            // importance and "3" to high.
            try {
                intImportance = Integer.parseInt((String) extras.get("importance"));
            } catch (NumberFormatException e) {
                intImportance = 1;
            }

            Integer importance;

            switch (intImportance) {
                case 2:
                    importance = NotificationManager.IMPORTANCE_DEFAULT;
                    break;
                case 3:
                    importance = NotificationManager.IMPORTANCE_HIGH;
                    break;
                default:
                    importance = NotificationManager.IMPORTANCE_LOW;
                    break;
            }

            NotificationChannel notificationChannel = new NotificationChannel("foreground.service.channel", "Background Services", importance);
            notificationChannel.setDescription("Enables background processing.");
            // The channel is created only when it does not exist yet, so the importance chosen
            // here takes effect the first time only. An "update" intent calls
            // createNotificationChannel without this check.
            if (this.getSystemService(NotificationManager.class).getNotificationChannel("foreground.service.channel") == null) {
                this.getSystemService(NotificationManager.class).createNotificationChannel(notificationChannel);
            }

            final Resources resources = this.getResources();
            // getIdentifier returns 0 when no drawable has that name, and the built-in star icon
            // is used instead.
            int id = resources.getIdentifier((String) extras.get("icon"), "drawable", context.getPackageName());

            if(id == 0){
                id = android.R.drawable.btn_star;
            }

            // Ongoing, so the user cannot swipe the notification away.
            final Notification notification = new Notification.Builder(context, "foreground.service.channel")
                    .setContentTitle((CharSequence) extras.get("title"))
                    .setContentText((CharSequence) extras.get("text"))
                    .setOngoing(true)
                    .setSmallIcon(id)
                    .build();

            // An id of 0, or one that cannot be parsed, is replaced by defaultId, because
            // startForeground does not accept 0.
            Integer notificationId = 0;
            try {
                notificationId = Integer.parseInt((String) extras.get("id"));
            } catch (NumberFormatException e) {
                notificationId = 0;
            }

            /* IsAlive functionality*/
            String action1 = (String) extras.get("action1");
            JSONArray data;

            // A data string that is not a JSON array gives an empty array. executeIsAlive then
            // falls back to its defaults, and every record build on each tick fails, so nothing is
            // posted.
            try {
                data = new JSONArray(extras.get("data").toString());
            } catch (JSONException e) {
                data = new JSONArray();
            }

            // Runs before startForeground, so the timer, whose first tick is due at once, is
            // already scheduled when the service enters the foreground.
            executeIsAlive(action1, data);
            /* */

            final int defaultId = 197812504;
            // From API 34 the foreground service type must be passed; here it is the location
            // type.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                this.startForeground(notificationId != 0 ? notificationId : defaultId, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);
            } else {
                this.startForeground(notificationId != 0 ? notificationId : defaultId, notification);
            }

        }else if(Build.VERSION.SDK_INT < Build.VERSION_CODES.O){

            /* IsAlive functionality */
            String action1 = (String) extras.get("action1");
            JSONArray data;

            try {
                data = new JSONArray(extras.get("data").toString());
            } catch (JSONException e) {
                data = new JSONArray();
            }

            executeIsAlive(action1, data);
            /* */

        }

    }

    /**
     * Rebuilds the channel and notification from new extras and posts them again through
     * startForeground, using the same id rules as the start path. It does not touch the timer or
     * the settings array. Below API 26 it only sets _runService.
     */
    private void updatePluginForegroundService(Bundle extras){

        _runService = true;

        Context mContext = this.getApplicationContext();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            int intImportance;

            try {
                intImportance = Integer.parseInt((String) extras.get("importance"));
            } catch (NumberFormatException e) {
                intImportance = 1;
            }

            Integer importance;

            switch (intImportance) {
                case 2:
                    importance = NotificationManager.IMPORTANCE_DEFAULT;
                    break;
                case 3:
                    importance = NotificationManager.IMPORTANCE_HIGH;
                    break;
                default:
                    importance = NotificationManager.IMPORTANCE_LOW;
                    break;
            }

            NotificationChannel notificationChannel = new NotificationChannel("foreground.service.channel", "Background Services", importance);
            notificationChannel.setDescription("Enables background processing.");
            this.getSystemService(NotificationManager.class).createNotificationChannel(notificationChannel);

            final Resources resources = this.getResources();
            int id = resources.getIdentifier((String) extras.get("icon"), "drawable", mContext.getPackageName());

            if(id == 0){
                id = android.R.drawable.btn_star;
            }

            final Notification notification = new Notification.Builder(mContext, "foreground.service.channel")
                    .setContentTitle((CharSequence) extras.get("title"))
                    .setContentText((CharSequence) extras.get("text"))
                    .setOngoing(true)
                    .setSmallIcon(id)
                    .build();

            Integer notificationId = 0;
            try {
                notificationId = Integer.parseInt((String) extras.get("id"));
            } catch (NumberFormatException e) {
                notificationId = 0;
            }

            // Posting again with an id already in use replaces the notification on screen rather
            // than adding a second one.
            final int defaultId = 197812504;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                this.startForeground(notificationId != 0 ? notificationId : defaultId, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);
            } else {
                this.startForeground(notificationId != 0 ? notificationId : defaultId, notification);
            }

        }

    }

    @Override
    public IBinder onBind(Intent intent) {

        Log.i("PGV2ForegroundTask", "# In Binding Service #");

        return mBinder;
    }

    /**
     * Asks the given provider for one fix on the main looper. The listener only logs, so the point
     * of the request is that the provider refreshes the fix later returned by
     * getLastKnownLocation. Needs both fine and coarse permission, and uses context and
     * mLocationManager, which must already be set by the start path and executeIsAlive.
     */
    public void refreshLocation(String provider){

        if (ActivityCompat.checkSelfPermission( context, Manifest.permission.ACCESS_FINE_LOCATION ) == PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission( context, Manifest.permission.ACCESS_COARSE_LOCATION ) == PackageManager.PERMISSION_GRANTED) {

            LocationListener locListener = new LocationListener() {
                @Override
                public void onLocationChanged(Location location) {
                    Log.i("PGV2ForegroundTask","# Location updated #");
                }

                @Override
                public void onProviderDisabled(String arg0) { }

                @Override
                public void onProviderEnabled(String arg0) { }

                @Override
                public void onStatusChanged(String provider, int status, Bundle extras) { }
            };

            mLocationManager.requestSingleUpdate(provider, locListener, Looper.getMainLooper());
        }

    }

    /**
     * Returns the last known fix from GPS, else from the network provider, or null, and asks for
     * fresh single updates for the next tick. It also updates the same-site state: a fix within
     * _sameSiteRadius of _lastCheckedLocation marks the same site and counts the record cycle down
     * by one. Anything else, including no fix at all, resets the cycle and moves the reference
     * point.
     */
    public Location getCurrentLocation(){

        Log.i("PGV2ForegroundTask", "Fetching current location.");

        Location lastKnownloc = null;

        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            Log.i("PGV2ForegroundTask", "Unable to get permission to access 'ACCESS_FINE_LOCATION' or 'ACCESS_COARSE_LOCATION'. Unable to receive current location.");
        }else{

            // GPS is tried first. The network provider is read only when GPS has no fix, and in
            // that case both providers are asked for a fresh update.
            lastKnownloc = mLocationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);

            if(lastKnownloc == null){

                Log.i("PGV2ForegroundTask", "Fetching location from GPS provider failed. Trying to get from Network provider.");

                lastKnownloc = mLocationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

                if(lastKnownloc == null){

                    Log.i("PGV2ForegroundTask", "Fetching location from Network provider failed.");

                } else{

                    Log.i("PGV2ForegroundTask", "Fetching location from Network provider succeeded.");

                }

                //refresh the location for the network-based provider
                refreshLocation(LocationManager.NETWORK_PROVIDER);

            }

            Log.i("PGV2ForegroundTask", "Fetching location from GPS provider succeeded.");

            //refresh the location for the gps-based provider
            refreshLocation(LocationManager.GPS_PROVIDER);

        }

        /* logic handling for same site location */
        if(_lastCheckedLocation != null && lastKnownloc !=null && CoordDistance(_lastCheckedLocation.getLatitude(), _lastCheckedLocation.getLongitude(),lastKnownloc.getLatitude(),lastKnownloc.getLongitude()) <= _sameSiteRadius){
            _isSameSiteLocation = true;
            // The timer posts once this reaches zero and then resets it, so with the 11-tick cycle
            // a device that stays put is posted again on every 11th tick.
            _sendLocationRecordCycle--;

            Log.i("PGV2ForegroundTask", "Location is on same site. (Location loop: " + _sendLocationRecordCycle + ")");
        }else{
            _isSameSiteLocation = false;
            _sendLocationRecordCycle = LOCATION_CYCLES;

            // The range flag comes from the network check made at the last post, so the short
            // cycle follows the network seen at that time.
            if(_isLowConnectivityFeatureOn && _isInMinimumLowConnectivityCellRange)
            {
                _sendLocationRecordCycle = LOCATION_CYCLES_WHEN_LOW_CONNECTIVITY_FEATURE_IS_ON;
            }

            Log.i("PGV2ForegroundTask", "Location changed since last check! (Location loop reset to: " + _sendLocationRecordCycle + ")");
            // With no fix this stores null, so the next fix always counts as a move.
            _lastCheckedLocation = lastKnownloc;
        }
        /* */

        return lastKnownloc;

    }

    /**
     * Builds the record as a JSON string holding a one-element array, by concatenation, with every
     * value quoted as a string. It uses the fix and fixed positions in data: 1 _soVendorId, 2
     * _soCustomerId, 3 _engineerKey, 5 platform, 6 to 8 device type, id and model, 9 debug flag,
     * 10 serial, 11 manufacturer, 19 login user. Returns "" when loc is null or any read fails.
     */
    public String createLocationObj(Location loc, JSONArray data){

        long utc = new Date().getTime();

        String strObject = "";

        Log.i("PGV2ForegroundTask", "Creating location JSON object...");

        try{

            if(loc != null){
                // With GPS mode off the coordinate fields are sent as -999 and altitude accuracy
                // as 0, but a fix is still needed before any record is built.
                if(_isGPSModeOn){
                    strObject = "[{\"_coordinates\": {\"_accuracy\": \"" + loc.getAccuracy() + "\"," ;
                    strObject = strObject + "\"_altitude\": \"" + loc.getAltitude() + "\",";
                    strObject = strObject + "\"_altitudeAccuracy\": \"" + "0" + "\",";
                    strObject = strObject + "\"_latitude\": \"" + loc.getLatitude() + "\",";
                    strObject = strObject + "\"_longitude\": \"" + loc.getLongitude() + "\",";
                    strObject = strObject + "\"_speed\": \"" + loc.getSpeed() + "\",";
                    strObject = strObject + "\"_heading\": \"" + loc.getBearing() + "\",";
                    strObject = strObject + "\"_isSameSiteRadius\": \"" + _isSameSiteLocation + "\",";
                    strObject = strObject + "\"_utc\": \"" + utc + "\",";
                    strObject = strObject + "\"_timeOffset\": \"" + GetTimeOffset() + "\",";
                    strObject = strObject + "\"_debugLocation\": \"" + data.getBoolean(9) + "\"";
                    strObject = strObject + "},";
                    strObject = strObject + "\"_user\": {";
                    strObject = strObject + "\"_loginUser\": \"" + data.getString(19) + "\",";
                    // The tenant is the text after the first "@" in data[19], so "user@tenant"
                    // gives "tenant". With no "@", reading index 1 throws, the catch below runs
                    // and no record is built.
                    strObject = strObject + "\"_tenantName\": \"" + data.getString(19).split("@")[1] + "\",";
                    strObject = strObject + "\"_soCustomerId\": \"" + data.getString(2) + "\",";
                    strObject = strObject + "\"_soVendorId\": \"" + data.getString(1) + "\",";
                    strObject = strObject + "\"_engineerKey\": \"" + data.getString(3) + "\"";
                    strObject = strObject + "},";
                    strObject = strObject + "\"_device\": {";
                    strObject = strObject + "\"_deviceTypeID\": \"" + data.getString(6) + "\",";
                    strObject = strObject + "\"_deviceID\": \"" + data.getString(7) + "\",";
                    strObject = strObject + "\"_deviceModel\": \"" + data.getString(8) + "\",";
                    strObject = strObject + "\"_deviceMobilePlatformInt\": \"" + data.getString(5) + "\",";
                    strObject = strObject + "\"_deviceSerial\": \"" + data.getString(10) + "\",";
                    strObject = strObject + "\"_deviceManufacturer\": \"" + data.getString(11) + "\"";
                    strObject = strObject + "}}]";

                }else{
                    strObject = "[{\"_coordinates\": {\"_accuracy\": \"" + -999 + "\",";
                    strObject = strObject + "\"_altitude\": \"" + -999 + "\",";
                    strObject = strObject + "\"_altitudeAccuracy\": \"" + 0 + "\",";
                    strObject = strObject + "\"_latitude\": \"" + -999 + "\",";
                    strObject = strObject + "\"_longitude\": \"" + -999 + "\",";
                    strObject = strObject + "\"_speed\": \"" + -999 + "\",";
                    strObject = strObject + "\"_heading\": \"" + -999 + "\",";
                    strObject = strObject + "\"_isSameSiteRadius\": \"" + _isSameSiteLocation + "\",";
                    strObject = strObject + "\"_utc\": \"" + utc + "\",";
                    strObject = strObject + "\"_timeOffset\": \"" + GetTimeOffset() + "\",";
                    strObject = strObject + "\"_debugLocation\": \"" + data.getBoolean(9) + "\"";
                    strObject = strObject + "},";
                    strObject = strObject + "\"_user\": {";
                    strObject = strObject + "\"_loginUser\": \"" + data.getString(19) + "\",";
                    strObject = strObject + "\"_tenantName\": \"" + data.getString(19).split("@")[1] + "\",";
                    strObject = strObject + "\"_soCustomerId\": \"" + data.getString(2) + "\",";
                    strObject = strObject + "\"_soVendorId\": \"" + data.getString(1) + "\",";
                    strObject = strObject + "\"_engineerKey\": \"" + data.getString(3) + "\"";
                    strObject = strObject + "},";
                    strObject = strObject + "\"_device\": {";
                    strObject = strObject + "\"_deviceTypeID\": \"" + data.getString(6) + "\",";
                    strObject = strObject + "\"_deviceID\": \"" + data.getString(7) + "\",";
                    strObject = strObject + "\"_deviceModel\": \"" + data.getString(8) + "\",";
                    strObject = strObject + "\"_deviceMobilePlatformInt\": \"" + data.getString(5) + "\",";
                    strObject = strObject + "\"_deviceSerial\": \"" + data.getString(10) + "\",";
                    strObject = strObject + "\"_deviceManufacturer\": \"" + data.getString(11) + "\"";
                    strObject = strObject + "}}]";

                }

                Log.i("PGV2ForegroundTask", "Creating location JSON object succeeded.");

            }else{

                Log.i("PGV2ForegroundTask", "Creating location JSON object failed. (1)");

            }

        }catch(Exception ex){

            Log.i("PGV2ForegroundTask", "Creating location JSON object failed. (2)");
            Log.i("PGV2ForegroundTask", "Faild to get location time: " + ex.getMessage());
            // a partly built object is no JSON, so nothing is posted
            strObject = "";

        }

        return strObject;
    }

    /**
     * Posts dataToSend to locationUrl plus "/locationservice/api/locations", with session cookies
     * and the XSRF header. It then sends the status to a handler: 200 to the success handler, 302
     * to the redirect handler, and any other code to the failure handler, including 0 when no
     * response was read.
     */
    public void postDataToLocationService(final String userName, final String locationUrl, final String tokenId, final String dataToSend, final String loginUser, String xsrf_token) throws IOException, JSONException {

        String xsrf_header = "x-xsrf-token";

        String strUrl = locationUrl + "/locationservice/api/locations";
        URL url = null;

        // A malformed URL ends the call before any result handler runs, so the low-connectivity
        // counters stay as they were.
        try {
            url = new URL(strUrl);
        } catch (MalformedURLException e) {
            e.printStackTrace();
            return;
        }

        HttpURLConnection connection = null;

        try {
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("POST");

            // by defining this, we also define the time out for the Ajax call.
            connection.setReadTimeout(_lowConnectivityFailureTimeout);
            connection.setConnectTimeout(_lowConnectivityFailureTimeout);

            Log.i("PGV2ForegroundTask", "Low Connectivity Feature: About to POST data to location service. Ajax timeout set to: " + _lowConnectivityFailureTimeout + " ms.");

            connection.setDoOutput(true);
            connection.setDoInput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setRequestProperty("client-type", "mobile-touch");
            connection.setRequestProperty(xsrf_header, xsrf_token);
            connection.setUseCaches(false);
        } catch (IOException e) {
            e.printStackTrace();
        }

        final String finalTokenId = "tokenId=" + tokenId;
        final String finalUserName = "username=" + userName;
        final String xsrf_token_val = "XSRF-TOKEN=" + xsrf_token;

        // The session is passed as cookies: tokenId, a fixed service=location, username carrying
        // the userName argument, and XSRF-TOKEN. The XSRF token is also sent in the x-xsrf-token
        // header.
        connection.setRequestProperty("Cookie", finalTokenId + ";service=location;" + finalUserName + ";" + xsrf_token_val);

        Log.i("PGV2ForegroundTask", "postDataOfLocationObject: " + dataToSend);

        // If dataToSend does not parse as a JSON array, the empty array "[]" is posted instead;
        // otherwise the round trip only serializes it again.
        JSONArray postData = new JSONArray();

        try{
            postData = new JSONArray(dataToSend);
        }catch(Exception x){
            Log.e("PGV2ForegroundTask","Exception: " + x);
        }

        final String postDataString = postData.toString();
        // An unreachable server fails here too, and then counts as a failed post below.
        try {
            DataOutputStream writer = new DataOutputStream(connection.getOutputStream());
            writer.writeBytes(postDataString);
            writer.flush();
            writer.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        connection.setInstanceFollowRedirects(false);

        // Stays 0 if connecting or reading the status throws, and 0 goes to the failure branch.
        int mHttpResult = 0;

        try {
            connection.connect();
            mHttpResult = connection.getResponseCode();
        } catch (IOException e) {
            e.printStackTrace();
        }

        if(mHttpResult == HttpURLConnection.HTTP_OK) {
            Log.i("PGV2ForegroundTask","Response ("+ mHttpResult + "): " + catchHTTPResponse(connection));
            HandleLocationServiceAjaxSuccess();
        }else if(mHttpResult == HttpURLConnection.HTTP_MOVED_TEMP){
            HandleLocationServiceAjaxRespondedWithRedirect();
        }else{
            // For a status of 400 or more, getInputStream throws, so the logged body is empty.
            Log.i("PGV2ForegroundTask","Response ("+ mHttpResult + "): " + catchHTTPResponse(connection));
            HandleLocationServiceAjaxFailure();
        }
        connection.disconnect();
    }

    /**
     * Joins the lines of the response body with no separators. Returns "" when the input stream
     * cannot be opened, as happens for error statuses.
     */
    private String catchHTTPResponse(HttpURLConnection conn) {
        BufferedReader reader = null;
        String resFromServer = "";

        // Catch response from server when available.
        try {
            reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
        } catch (IOException e) {
            e.printStackTrace();
        }

        if(reader != null){
            String line = null;
            resFromServer = "";
            try {
                while ((line = reader.readLine()) != null) {
                    resFromServer += line;
                }
                reader.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return resFromServer;
    }

    /**
     * For "startIsAlive" it loads settings from data and schedules the sampling timer; for
     * "stopIsAlive" it clears _runService and cancels the timer. Settings come from data[14]
     * (start timestamp, epoch ms), 15 (feature flag), 16 (timeout ms), 17 (cellular limit) and 21
     * (GPS setting); each tick also reads 0, 12, 13, 19 and 20 for the post. Returns true in every
     * case.
     */
    public boolean executeIsAlive(String action, JSONArray data){

        Log.i("PGV2ForegroundTask", "Starting executeIsAlive method. {Action = " + action + "}");

        PreferenceManager.getDefaultSharedPreferences(context);

        if(action.equals("startIsAlive")){

            try {

                _runService = true;
                // Reading stops at the first missing or mistyped entry. Fields read before it keep
                // their new values, the catch then turns the feature off and restores the 5000 ms
                // timeout, and the GPS mode keeps its previous value.
                _initialReceivedTimestamp = data.getLong(14);
                _isLowConnectivityFeatureOn = data.getBoolean(15);
                _lowConnectivityFailureTimeout = data.getInt(16);
                _lowConnectivityCellularLimit = data.getString(17);
                String gpsSetting = data.getString(21);
                // The text "null", or "no gps" in any case, turns GPS mode off; any other value
                // turns it on.
                if (gpsSetting.equals("null") || (gpsSetting.toLowerCase()).equals("no gps")) {
                    _isGPSModeOn = false;
                }else{
                    _isGPSModeOn = true;
                }

            } catch (JSONException e) {
                _isLowConnectivityFeatureOn = false;
                _lowConnectivityFailureTimeout = 5000;
                e.printStackTrace();
            }

            // Must be set before the first tick, because getCurrentLocation and refreshLocation
            // use it from the timer thread.
            mLocationManager = (LocationManager) this.context.getSystemService(Context.LOCATION_SERVICE);
            // a second start replaces the running timer
            if (_timer != null) {
                _timer.cancel();
            }
            _timer = new Timer();

            _timer.schedule(new TimerTask()
            {
                public void run()
                {
                    currentDateTime = new Date().getTime();

                    try {
                        // Read again on every tick; when the read fails, the previous value stays.
                        _initialReceivedTimestamp = data.getLong(14);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    if(_runService){
                        // Example: with data[14] at T, a tick at T plus 10 seconds only logs. The
                        // first tick at or after T plus 15 seconds takes a sample and may post it.
                        if((currentDateTime - _initialReceivedTimestamp) >= WAIT_BEFORE_ACTIVATE_INTERVAL) {
                            // OK, start main Location Service timer function.

                            Log.i("PGV2ForegroundTask", "Running! CurrentDateTime=" + currentDateTime + " InitialReceivedTimestamp=" + _initialReceivedTimestamp);

                            // getCurrentLocation has to run first, because it sets
                            // _isSameSiteLocation and the record cycle that both the record and
                            // the skip test below read.
                            String strObject = createLocationObj(getCurrentLocation(), data);

                            // A failed last post overrides the skip, so after a failure every tick
                            // posts until one succeeds.
                            if(_isSameSiteLocation && _sendLocationRecordCycle > 0 && !(_lastLocationPostFailed))
                            {
                                Log.i("PGV2ForegroundTask", "The location did not change since last sampling, and this sample was sent within the last 3 minutes. Skipping posting it again...");
                            }
                            else{

                                // The failure paths of createLocationObj return the literal "",
                                // which is the same interned object as this one, so this reference
                                // test tells them apart from any built record.
                                if(strObject != ""){

                                    try{
                                        // Resetting before the post starts a new countdown, so a
                                        // device that stays put is posted again on the 11th tick
                                        // after this one, or on the 4th when the feature is on and
                                        // the network is in range.
                                        _sendLocationRecordCycle = LOCATION_CYCLES;

                                        if(_isLowConnectivityFeatureOn && _isInMinimumLowConnectivityCellRange)
                                        {
                                            _sendLocationRecordCycle = LOCATION_CYCLES_WHEN_LOW_CONNECTIVITY_FEATURE_IS_ON;
                                        }

                                        Log.i("PGV2ForegroundTask", "Posting location to location service.");
                                        if(_runService){
                                            String loginUser = data.getString(19);
                                            String xsrf_token = data.getString(20);
                                            // Passes data[0] as userName, data[12] as base URL,
                                            // data[13] as tokenId, then the record, data[19] and
                                            // data[20] as the XSRF token. Timer.schedule uses
                                            // fixed-delay timing, so a post that runs into the
                                            // full timeouts pushes later ticks back instead of
                                            // stacking them.
                                            postDataToLocationService(data.getString(0), data.getString(12), data.getString(13), strObject, loginUser, xsrf_token);
                                        }

                                    } catch(JSONException | IOException jsonEx) {
                                        jsonEx.printStackTrace();
                                        Log.e("PGV2ForegroundTask", "Failed to run postDataToLocationService..." + jsonEx.getMessage());
                                    }
                                }
                            }
                        }else{
                            Log.i("PGV2ForegroundTask", "Not running yet! CurrentDateTime=" + currentDateTime + " InitialReceivedTimestamp=" + _initialReceivedTimestamp);
                        }
                    }else{
                        Log.i("PGV2ForegroundTask", "Location Service is OFF. Not running...");
                    }
                }
            }, 0, INTERVAL);  // First running immediately

        }

        // Needs a timer scheduled by an earlier startIsAlive.
        if(action.equals("stopIsAlive")){
            Log.i("PGV2ForegroundTask", "Recived action 'stopIsAlive'. Stopping the service...");
            _runService = false;
            _timer.cancel();
        }

        return true;
    }

    /**
     * Distance in meters between two latitude/longitude points, logged on each same-site check.
     */
    double CoordDistance(double initial_lat, double initial_long, double new_lat, double new_long){
        double distance_calculated = distance(initial_lat, initial_long, new_lat, new_long, 'm');
        Log.i("PGV2ForegroundTask", "Distance from last GPS location to this current one is: " + distance_calculated + " [meters].");

        return distance_calculated;
    }

    /**
     * Great-circle distance by the spherical law of cosines. The angle between the points in
     * degrees, times 60 nautical miles per degree, times 1.1515, gives statute miles. 'K' converts
     * that to kilometers, 'N' to nautical miles and 'm' to meters; any other unit returns miles.
     * Example: 0.001 degrees of latitude apart gives 0.06909 miles, 0.1112 km, or about 111
     * meters.
     */
    private double distance(double lat1, double lon1, double lat2, double lon2, char unit) {
        double theta = lon1 - lon2;
        double dist = Math.sin(deg2rad(lat1)) * Math.sin(deg2rad(lat2)) + Math.cos(deg2rad(lat1)) * Math.cos(deg2rad(lat2)) * Math.cos(deg2rad(theta));
        // rounding can put the same place's cosine just above 1, where acos has no value
        dist = Math.acos(Math.min(dist, 1));
        dist = rad2deg(dist);
        dist = dist * 60 * 1.1515;
        if (unit == 'K') {
            dist = dist * 1.609344;
        } else if (unit == 'N') {
            dist = dist * 0.8684;
        } else if (unit == 'm') {
            dist = dist * 1.609344;
            dist = dist * 1000;
        }

        return (dist);
    }

    private double deg2rad(double degrees) {
        return degrees * Math.PI / 180;
    }

    private double rad2deg(double radians) {
        return radians * 180 / Math.PI;
    }

    /**
     * "Z" formats in the formatter's own zone, the device default, not the calendar's GMT, so this
     * yields the device offset in hours: "-0800" gives -8.0 and "+0530" gives 5.5.
     */
    private double GetTimeOffset(){
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT"), Locale.getDefault());
        Date currentLocalTime = cal.getTime();
        DateFormat date = new SimpleDateFormat("Z");
        String localTime = date.format(currentLocalTime);

        // Example: "-0530" parses to -530. Integer division gives -5 and the remainder -30 adds
        // -0.5, so the result is -5.5, with both parts keeping the sign.
        int hhmm = Integer.parseInt(localTime);
        double tOffSetCorrectValue = hhmm / 100 + (hhmm % 100) / 60.0;

        Log.i("PGV2ForegroundTask", "Time offset received from device time is: " + tOffSetCorrectValue);

        return tOffSetCorrectValue;
    }

    /**
     * Marks the last post as failed, so the next tick posts no matter where the device is. With
     * the feature on and the network in range, it zeroes the success run and the record cycle and
     * counts the failure counter down; starting from 2, the second such failure turns
     * low-connectivity mode on. Otherwise the mode is cleared.
     */
    private void HandleLocationServiceAjaxFailure(){

        Log.i("PGV2ForegroundTask", "Low Connectivity Feature: HandleLocationServiceAjaxFailure() called.");

        _lastLocationPostFailed = true;

        // This call also refreshes _isInMinimumLowConnectivityCellRange, which sets the cycle
        // length on later ticks.
        if(_isLowConnectivityFeatureOn && IsInMinimumLowConnectivityCellRange())
        {
            _lowConnectivitySuccessLoopCounter = 0;
            _sendLocationRecordCycle = 0;
            _lowConnectivityFailureLoopCounter  -=1;

            Log.i("PGV2ForegroundTask", "Low Connectivity Feature: AJAX call for Location Service failed.");
            Log.i("PGV2ForegroundTask", "Low Connectivity Feature: Amount of requests left until Low Connectivity will be set: " + _lowConnectivityFailureLoopCounter);

            if(_lowConnectivityFailureLoopCounter <= 0)
            {
                _isInLowConnectivityMode = true;

                Log.i("PGV2ForegroundTask", "Low Connectivity Feature: *** YOU ARE NOW ON LOW CONNECTIVITY MODE! ***");
            }
        }else{

            Log.i("PGV2ForegroundTask", "Low Connectivity Feature: Feature is either toggled OFF or cellular range is above the minimum required to test");

            _isInLowConnectivityMode = false;
        }
    }

    /**
     * Counts consecutive successes while the feature is on and the network is in range. After
     * failures, the third success in a row clears the mode: the count goes 0 to 1, then 1 to 2,
     * and at 2 the failure counter is restored and the mode turned off. Later successes keep
     * restoring the failure counter.
     */
    private void HandleLocationServiceAjaxSuccess(){

        Log.i("PGV2ForegroundTask", "Low Connectivity Feature: HandleLocationServiceAjaxSuccess() called.");

        _lastLocationPostFailed = false;

        if(_isLowConnectivityFeatureOn && IsInMinimumLowConnectivityCellRange())
        {
            if(_lowConnectivitySuccessLoopCounter == LOW_CONNECTIVITY_FAILURE_LOOPS)
            {
                _lowConnectivityFailureLoopCounter = LOW_CONNECTIVITY_FAILURE_LOOPS;
                _lowConnectivitySuccessLoopCounter +=1;
                _isInLowConnectivityMode = false;

                Log.i("PGV2ForegroundTask", "Low Connectivity Feature: *** You are now NOT on Low Connectivity mode! ***");
            }
            else
            {
                if(_lowConnectivitySuccessLoopCounter > LOW_CONNECTIVITY_FAILURE_LOOPS)
                {
                    _lowConnectivityFailureLoopCounter = LOW_CONNECTIVITY_FAILURE_LOOPS;
                }

                _lowConnectivitySuccessLoopCounter +=1;
            }
        }else{

            Log.i("PGV2ForegroundTask", "Low Connectivity Feature: Feature is either toggled OFF or cellular range is above the minimum required to test");

            _isInLowConnectivityMode = false;
        }
    }

    /**
     * On a 302 the timer is cancelled and the service leaves the foreground and stops itself;
     * _runService keeps its value.
     */
    private void HandleLocationServiceAjaxRespondedWithRedirect(){

        Log.i("PGV2ForegroundTask", "Location Service: Http code 302 (redirect) got when trying to update device location. (POST Location record). About to stop foreground service.");

        _timer.cancel();
        stopForeground(true);
        stopSelf();
    }

    /**
     * Returns true only for a connected cellular network whose generation, as named by
     * ConvertNetworkInfoToNetworkTypeName, is at or below the limit. No network, a disconnected
     * one, wifi, an unknown subtype or any exception give false. Every path stores the result in
     * _isInMinimumLowConnectivityCellRange.
     */
    private Boolean IsInMinimumLowConnectivityCellRange() {
        if(_connectivityManager == null){
            _connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        }

        try{

            NetworkInfo activeNetworkInfo = _connectivityManager.getActiveNetworkInfo();

            if(activeNetworkInfo == null) {

                Log.i("PGV2ForegroundTask", "Low Connectivity Feature: Network detected to be REALLY OFFLINE!. Feature will not run...");
                _isInMinimumLowConnectivityCellRange = false;

                return false;
            }

            String currentNetworkType = ConvertNetworkInfoToNetworkTypeName(activeNetworkInfo);

            if (!activeNetworkInfo.isConnected()) {
                Log.i("PGV2ForegroundTask", "Low Connectivity Feature: Network detected to be OFFLINE!. Feature will not run...");

                _isInMinimumLowConnectivityCellRange = false;

                return false;
            }

            if (currentNetworkType.equals("wifi")) {

                Log.i("PGV2ForegroundTask", "Low Connectivity Feature: Network detected to be WIFI. Feature will not run...");

                _isInMinimumLowConnectivityCellRange = false;

                return false;
            }

            if (currentNetworkType.equals("none")) {

                Log.i("PGV2ForegroundTask", "Low Connectivity Feature: Network detected to be NONE. Feature will not run...");

                _isInMinimumLowConnectivityCellRange = false;

                return false;
            }

            try {
                // All these conversions are done for comparison purposes.
                int minimumCellularLimitType = Integer.parseInt(_lowConnectivityCellularLimit.replaceAll("\\D+",""));
                int currentCellRangeType = Integer.parseInt(currentNetworkType.replaceAll("\\D+",""));

                // Minimum is lesser than: e.g., min set to 4 will not run on 5-6-7 network, but will run on 2-3.
                if(currentCellRangeType > minimumCellularLimitType){
                    Log.i("PGV2ForegroundTask", "Low Connectivity Feature: Feature is ON, but not within minimum Cellular range.");
                    // Out of range also clears the mode itself, not only the range flag.
                    _isInLowConnectivityMode = false;
                    _isInMinimumLowConnectivityCellRange = false;

                    return false;
                }

            } catch (Exception conversionEx) {
                Log.e("PGV2ForegroundTask", "Low Connectivity Feature: Error occurred trying to get network information. Error is: " + conversionEx.getMessage());

                Log.e("PGV2ForegroundTask", "Low Connectivity Feature: Feature is ON, but not within minimum Cellular range.");
                _isInLowConnectivityMode = false;
                _isInMinimumLowConnectivityCellRange = false;

                return false;
            }

        }catch(Exception e){
            Log.e("PGV2ForegroundTask", "Low Connectivity Feature: Exception trying to get network information. Error: " + e.getMessage());
            _isInMinimumLowConnectivityCellRange = false;

            return false;
        }

        Log.i("PGV2ForegroundTask", "Low Connectivity Feature: Feature is ON, and within minimum Cellular range.");
        _isInMinimumLowConnectivityCellRange = true;

        return true;
    }

    /**
     * Maps the lower-cased type and subtype names to "wifi", "4g", "3g", "2g" or "none". Wifi wins
     * when either name says so, and any subtype not listed gives "none", which the range check
     * treats as out of range.
     */
    private String ConvertNetworkInfoToNetworkTypeName(NetworkInfo networkInfo){

        String strToReturn = "none";

        String typeName = networkInfo.getTypeName().toLowerCase();
        String subType =  networkInfo.getSubtypeName().toLowerCase();

        if(typeName.equals("wifi") || subType.equals("wifi")){
            strToReturn = "wifi";
        }

        else if(subType.equals("4g") || subType.equals("lte") || subType.equals("umb") || subType.equals("hspa+")) {
            strToReturn = "4g";
        }

        else if(subType.equals("3g") || subType.equals("cdma") || subType.equals("umts") || subType.equals("hspa") || subType.equals("hsupa") || subType.equals("hsdpa") || subType.equals("1xrtt") || subType.equals("ehrpd")) {
            strToReturn = "3g";
        }

        else if(subType.equals("2g") || subType.equals("gsm") || subType.equals("gprs") || subType.equals("edge")) {
            strToReturn = "2g";
        }

        return strToReturn;
    }

    /**
     * The current mode flag, read by bound clients through the instance they get from MyBinder.
     */
    public Boolean ReportIfInLowConnectivityModeOn(){
        return _isInLowConnectivityMode;
    }

    /**
     * Binder returned by onBind; it holds no state of its own.
     */
    public class MyBinder extends Binder {
        ForegroundService getService() { // return this instance so clients can call public methods
            return ForegroundService.this;
        }
    }

}

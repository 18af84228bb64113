/*
 * Handles the single "getPermission" action of a Cordova plugin for location permissions. When
 * every location permission needed at the device's API level is already granted, it reports OK at
 * once. Otherwise it walks the missing permissions, may show a rationale dialog built from
 * optional localized texts, and then asks the system or opens the app settings screen. The
 * callback from the latest execute call is kept in a field and answered by
 * onRequestPermissionResult, by the dialog's negative button, or by sendPluginResult, which
 * reports OK only when fine location is granted and the app process is in the foreground. Whether
 * a permission type has been asked for before is kept in shared preferences.
 */
package org.apache.cordova.geolocation;

import android.Manifest;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.core.app.ActivityCompat;

import com.google.gson.Gson;

import java.util.HashMap;
import java.util.List;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaDialogsHelper;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.LOG;
import org.apache.cordova.PermissionHelper;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Geolocation extends CordovaPlugin
{
    String TAG = "GeolocationPlugin";
    /**
     * Execute, hasPermisssion and requestPermissions each overwrite this array to match the API
     * level, so its starting value only matters if nothing has run yet.
     */
    String permissions[] = {Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION};
    /**
     * Callback of the most recent execute call; every later result is sent here, so a second call
     * replaces the first caller's callback.
     */
    CallbackContext context;
    /**
     * Request rounds left: starts at 2 and drops by one on each getPermission call that finds a
     * permission missing. Once it reaches 0, execute answers from the current state without
     * prompting, and shouldRequestPermission returns false.
     */
    int requestPermissionCounter = 2;
    /**
     * Set when the rationale dialog starts and cleared by either of its buttons, so
     * shouldShowRationaleDialog never opens a second dialog on top of one.
     */
    private boolean locationDialogIsShowing = false;
    private CordovaDialogsHelper dialogsHelper;
    /**
     * Both request-type strings serve as the shared-preferences file name and also as the boolean
     * key inside it.
     */
    private String FOREGROUND_REQUESTED = "FOREGROUND_REQUESTED";
    private String BACKGROUND_REQUESTED = "BACKGROUND_REQUESTED";
    /**
     * Stays null until a getPermission call passes an object of texts; getLocalizedText then
     * returns null and the English defaults are used.
     */
    private HashMap<String, String> localizedTexts = null;

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException
    {
        PluginResult result;

        LOG.d(TAG, "We are entering execute");

        //save the CallbackContext because we will use it in another method
        context = callbackContext;

        // Any other action returns false and sends nothing.
        if (action.equals("getPermission"))
        {
            if (hasPermisssion())
            {
                result = new PluginResult(PluginResult.Status.OK);
                context.sendPluginResult(result);
                return true;
            }
            // With the counter at 2, the first call leaves 1 and the second leaves 0; from the
            // third call on, the else branch answers from the current state.
            if(requestPermissionCounter > 0)
            {
                requestPermissionCounter--;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    permissions = new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION};
                } else {
                    permissions = new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION};
                }

                // The first argument is cast to JSONObject, so a non-object value throws
                // ClassCastException before any prompt.
                if (args.length() > 0) {
                    setLocalizedTexts((JSONObject) args.get(0));
                }
                // No result is sent here; it arrives later from the dialog,
                // onRequestPermissionResult or sendPluginResult.
                shouldShowRationaleDialog(permissions);
            }
            else
            {
                sendPluginResult();
            }
            return true;
        }
        return false;
    }

    @Override
    public void onRequestPermissionResult(int requestCode, String[] permissions, int[] grantResults) throws JSONException
    {
        PluginResult result;
        if (context != null)
        {
            // One denied entry is enough for an error: grantResults of granted then denied sends
            // ILLEGAL_ACCESS_EXCEPTION. An empty array sends OK.
            for (int r : grantResults)
            {
                if (r == PackageManager.PERMISSION_DENIED)
                {
                    LOG.d(TAG, "Permission Denied!");
                    result = new PluginResult(PluginResult.Status.ILLEGAL_ACCESS_EXCEPTION);//to show that something get wrong
                    context.sendPluginResult(result);
                    return;
                }
            }
            result = new PluginResult(PluginResult.Status.OK);
            context.sendPluginResult(result);
        }
    }

    @Override
    public boolean hasPermisssion()
    {
        // From API 29 on, background location is also required, so a user holding only foreground
        // permissions still counts as lacking permission.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            permissions = new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION};
        } else {
            permissions = new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION};
        }

        for (String p : permissions)
        {
            if (!PermissionHelper.hasPermission(this, p))
            {
                return false;
            }
        }
        return true;
    }

    @Override
    public void requestPermissions(int requestCode){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            permissions = new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION};
        } else {
            permissions = new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION};
        }
        // Up to API 29 all permissions go in one request. Above it, the coarse and fine pair is
        // asked for first. Once fine is granted, the settings screen opens. If both are already
        // granted, nothing is sent.
        if (!needSeparatedPermissions()) {
            PermissionHelper.requestPermissions(this, requestCode, permissions);
        } else if(!hasForegroundPermission(this.webView.getContext())) {
            permissions = new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION};    
            PermissionHelper.requestPermissions(this, requestCode, permissions);
        } else if(!hasBackgroundPermission(this.webView.getContext())) {
            // background location must be granted from the app settings screen; the current state is answered
            if(needBackgroundPermission()) {
                openLocationSettings();
                sendPluginResult();
            }
        } 
    }

    private void openLocationSettings() {
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // Targets this app's own details page in system settings, identified by its package name.
        Uri uri = Uri.fromParts("package", cordova.getActivity().getPackageName(), null);
        intent.setData(uri);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        cordova.getActivity().startActivity(intent);
    }
    

    /**
     * The API 29 boundary splits the two checks: on API 29 background is needed but requested
     * together with foreground; above 29 it is requested separately.
     */
    private boolean needBackgroundPermission(){
        return (Build.VERSION.SDK_INT>=Build.VERSION_CODES.Q);
    }

    private boolean needSeparatedPermissions(){
        return (Build.VERSION.SDK_INT>Build.VERSION_CODES.Q);
    }

    private boolean hasBackgroundPermission(Context context){
        // Below API 29 background location has no separate permission, so it counts as granted.
        if(!needBackgroundPermission())
            return true;
        return (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_BACKGROUND_LOCATION)== PackageManager.PERMISSION_GRANTED);
}

    /**
     * Foreground access is judged by fine location only; a grant of only coarse location counts as
     * missing.
     */
    private boolean hasForegroundPermission(Context context){
        return (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)== PackageManager.PERMISSION_GRANTED);
    }

@Override
public void showLocationRationaleDialog() {
        locationDialogIsShowing = true;
        String buttonPositive;
        String buttonNegative;
        String message;
        String title;
        String instruction;
        Context context = this.webView.getContext();
        

        // A missing key or an absent map yields null, which selects the default on the right.
        buttonNegative = this.getLocalizedText("locatioN_PERMISSION_NOT_YET_BUTTON") != null ? getLocalizedText("locatioN_PERMISSION_NOT_YET_BUTTON") : "Not Yet";

        if(!hasForegroundPermission(context)) {
            title =  this.getLocalizedText("locatioN_PERMISSION_FG_TITLE") != null ? getLocalizedText("locatioN_PERMISSION_FG_TITLE") : "Share your location";
            message = this.getLocalizedText("locatioN_PERMISSION_FG_BODY") != null ? getLocalizedText("locatioN_PERMISSION_FG_BODY") : "Based on your company policy, Acme Field Service can use your location for mapping and other location services, and can share your location with your employer, customers, and other third parties.";
            instruction = this.getLocalizedText("locatioN_PERMISSION_FG_INSTRUCTION") != null ? getLocalizedText("locatioN_PERMISSION_FG_INSTRUCTION") : "Tap Next, then select ";
            buttonPositive = this.getLocalizedText("locatioN_PERMISSION_FG_BUTTON") != null ? getLocalizedText("locatioN_PERMISSION_FG_BUTTON") : "Next";
            // The instruction ends with the option name to pick, which is appended after it
            // according to the API level.
            message = message + "\n\n"  + instruction;
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
                String whileUsingApp = this.getLocalizedText("locatioN_PERMISSION_FG_WHILE_USING_THE_APP") != null ? getLocalizedText("locatioN_PERMISSION_FG_WHILE_USING_THE_APP") : "While using the app.";
                message = message + " " +  whileUsingApp;
            } else if (Build.VERSION.SDK_INT == Build.VERSION_CODES.Q) {
                String allowAllTheTime = this.getLocalizedText("locatioN_PERMISSION_FG_ALLOW_ALL_THE_TIME") != null ? getLocalizedText("locatioN_PERMISSION_FG_ALLOW_ALL_THE_TIME") : "Allow all the time.";
                message = message  + " " + allowAllTheTime;
            } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                String allow = this.getLocalizedText("locatioN_PERMISSION_FG_ALLOW") != null ? getLocalizedText("locatioN_PERMISSION_FG_ALLOW") : "Allow";
                message = message + " " + allow;
            }
        } else if(!hasBackgroundPermission(context)) {
            title = this.getLocalizedText("locatioN_PERMISSION_BG_TITLE") != null ? getLocalizedText("locatioN_PERMISSION_BG_TITLE") : "Update location permissions";
            message = this.getLocalizedText("locatioN_PERMISSION_BG_BODY") != null ? getLocalizedText("locatioN_PERMISSION_BG_BODY") : "Keep your employer and customers in the loop during your workday, even when the app runs in the background.";
            instruction = this.getLocalizedText("locatioN_PERMISSION_BG_INSTRUCTION") != null ? getLocalizedText("locatioN_PERMISSION_BG_INSTRUCTION") : "In location permission, select ";
            String allowAllTheTime = this.getLocalizedText("locatioN_PERMISSION_FG_ALLOW_ALL_THE_TIME") != null ? getLocalizedText("locatioN_PERMISSION_FG_ALLOW_ALL_THE_TIME") : "Allow all the time.";
            // The same all-the-time text key as the foreground branch is reused here.
            message = message + "\n\n"+ instruction +" " + allowAllTheTime;
            if(Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
                buttonPositive= this.getLocalizedText("locatioN_PERMISSION_BG_BUTTON") != null ? getLocalizedText("locatioN_PERMISSION_BG_BUTTON") : "Go to Location Permission";
            } else if(Build.VERSION.SDK_INT==Build.VERSION_CODES.Q) {
                buttonPositive=this.getLocalizedText("locatioN_PERMISSION_FG_BUTTON") != null ? getLocalizedText("locatioN_PERMISSION_FG_BUTTON") : "Next";
            } else {
                buttonPositive="";
            }
        } else {
            return;
        }
       
        // A new helper is made for each dialog. The positive button destroys it and starts the
        // request flow, and the negative button answers with the current state.
        dialogsHelper = new CordovaDialogsHelper(context);
        dialogsHelper.showDialog(message, title, buttonPositive, buttonNegative, new CordovaDialogsHelper.Result() {
            
            @Override
            public void gotResult(boolean success, String value)
            {
                if (success){
                    locationDialogIsShowing = false;
                    dialogsHelper.destroyLastDialog();
                    // Request code 0 reaches onRequestPermissionResult, which does not look at it.
                    requestPermissions(0);
                }
                
                else{
                    locationDialogIsShowing = false;
                    sendPluginResult();
                }
            }
       });       
}

    /**
     * Walks coarse, fine, then background, skipping those already granted, and stops at the first
     * permission that shows the dialog or sends a result.
     */
    private void shouldShowRationaleDialog(String permissionList[]){
       Context context = this.webView.getContext();
       for(String permission: permissionList) {
            String requestType = FOREGROUND_REQUESTED;
            // Coarse and fine share the foreground first-time flag; background has its own.
            if(permission.equals(Manifest.permission.ACCESS_BACKGROUND_LOCATION)) requestType = BACKGROUND_REQUESTED;
            if(ActivityCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED) continue;
            
            // When a rationale is expected, the permission was refused before, so the dialog is
            // shown again. A busy dialog lets the loop move on to the next permission.
            if(ActivityCompat.shouldShowRequestPermissionRationale(cordova.getActivity() , permission)) {
                // The background flag is cleared here as well, so a later pass without a rationale
                // is not taken for a first request.
                if(requestType.equals(BACKGROUND_REQUESTED) && isFirstTimeAskingPermission(context, requestType)) {
                    //avoid first time skip
                    firstTimeAskingPermission(context, requestType, false);
                }
                if(!locationDialogIsShowing) {
                    showLocationRationaleDialog();
                    return;
                }
            } else {
                // No rationale after an earlier request is treated as a final refusal and answered
                // from the current state. A first request marks the type as asked and shows the
                // dialog.
                if(!isFirstTimeAskingPermission(context, requestType)) {
                    sendPluginResult();
                    return;
                } else {
                    firstTimeAskingPermission(context, requestType, false);
                    if(!locationDialogIsShowing) {
                        showLocationRationaleDialog();
                        return;
                    }
                }
            }
       }
}

    private void firstTimeAskingPermission(Context context, String requestType, boolean isFirstTime){
        // One private preferences file per request type holds a single boolean; apply writes it in
        // the background.
        SharedPreferences sharedPreference = context.getSharedPreferences(requestType, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreference.edit();
        editor.putBoolean(requestType, isFirstTime);
        editor.apply();
   }
   // Returns true if the permission has not been asked for yet
    private boolean isFirstTimeAskingPermission(Context context, String requestType){
        // Defaults to true when nothing has been stored for this type yet.
        return context.getSharedPreferences(requestType, Context.MODE_PRIVATE).getBoolean(requestType, true);
   }

private void setLocalizedTexts(JSONObject localizedTexts) {
        // The JSON object is turned into text and parsed by Gson into a plain HashMap of key to
        // text.
        this.localizedTexts =
                new Gson().fromJson(localizedTexts.toString(), new HashMap<String, String>().getClass());
    }

    private String getLocalizedText(String key) {
        if (this.localizedTexts != null && this.localizedTexts.get(key) != null) {
            return this.localizedTexts.get(key);
        }

        return null;
    }

    @Override
    public boolean shouldRequestPermission() {
        // Mirrors the round counter: no more prompting once it reaches 0.
        return requestPermissionCounter > 0;
    }

private void sendPluginResult() {
        PluginResult result;
        // Both conditions must hold: with fine location granted but the process not at foreground
        // importance, the result is ILLEGAL_ACCESS_EXCEPTION.
        if(hasForegroundPermission(webView.getContext()) && isAppOnForeground(webView.getContext())){
            result = new PluginResult(PluginResult.Status.OK);
            
        } else {
            result = new PluginResult(PluginResult.Status.ILLEGAL_ACCESS_EXCEPTION);
        }
         context.sendPluginResult(result);
}

private boolean isAppOnForeground(Context context) {
        // Returns a list of application processes that are running on the device

        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> appProcesses;
        appProcesses = activityManager.getRunningAppProcesses();
        // The system may return null here; that counts as not in the foreground.
        if (appProcesses == null) {
            return false;
        }
        final String packageName = context.getPackageName();
        for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
            // Only a process whose name equals the package name is matched, so only the app's main
            // process counts.
            if (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND && appProcess.processName.equals(packageName)) {
                return true;
            }
        }
        return false;
    }
}

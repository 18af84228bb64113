// Stand-in for the Cordova host (org.apache.cordova), not Apache's code: only what the plug-ins call.
package org.apache.cordova;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/** Shows the host's two-button dialogs and tells the caller which button was pressed. */
public class CordovaDialogsHelper {
    private final Context context;
    private AlertDialog lastDialog;

    public CordovaDialogsHelper(Context context) {
        this.context = context;
    }

    public interface Result {
        void gotResult(boolean success, String value);
    }

    public void showDialog(String message, String title, String buttonPositive, String buttonNegative, final Result result) {
        lastDialog = new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(buttonPositive, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        result.gotResult(true, null);
                    }
                })
                .setNegativeButton(buttonNegative, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        result.gotResult(false, null);
                    }
                })
                .show();
    }

    public void destroyLastDialog() {
        if (lastDialog != null) {
            lastDialog.dismiss();
            lastDialog = null;
        }
    }
}

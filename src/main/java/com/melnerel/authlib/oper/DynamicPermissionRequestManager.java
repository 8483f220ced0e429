/*
 * Wraps an Activity and a list of permission names so callers can check whether every listed
 * permission is granted and, if not, post a system request for them on the main thread. The
 * constructor accepts only an activity that implements
 * ActivityCompat.OnRequestPermissionsResultCallback, because the result of
 * requestMissingPermissions comes back through that callback with the caller's request code. The
 * manager keeps no state beyond its three final fields.
 */
package com.melnerel.authlib.oper;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.widget.Toast;

import java.util.ArrayList;

/**
 * A class that handles dynamic permission requests
 */
public class DynamicPermissionRequestManager {

    private final Activity activity;
    private final ArrayList<String> permissions;
    private final String requestExplanationMessage;

    /**
     * Throws IllegalArgumentException before storing anything, so no instance ever holds an
     * activity that cannot receive the result. The list is stored by reference, so later changes
     * the caller makes to it affect both methods.
     */
    public DynamicPermissionRequestManager(
            @NonNull Activity activity,
            ArrayList<String> permissions,
            String requestExplanationMessage) throws IllegalArgumentException {
        //check if the activity is implementing ActivityCompat.OnRequestPermissionsResultCallback
        if (!(activity instanceof ActivityCompat.OnRequestPermissionsResultCallback)) {
            throw new IllegalArgumentException("The activity MUST implement ActivityCompat.OnRequestPermissionsResultCallback");
        }
        this.activity = activity;
        this.permissions = permissions;
        this.requestExplanationMessage = requestExplanationMessage;
    }


    public void requestMissingPermissions(final int requestCode) {
        // Posting to the main looper lets this be called from any thread; the request runs later
        // on the UI thread, after this method has returned.
        Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(new Runnable() {
            @Override
            public void run() {

                // Provide an additional rationale to the user if the permission was not granted
                // and the user would benefit from additional context for the use of the permission.
                if (ActivityCompat.shouldShowRequestPermissionRationale(activity,
                        Manifest.permission.READ_PHONE_STATE) ||
                        ActivityCompat.shouldShowRequestPermissionRationale(activity,
                                Manifest.permission.READ_SMS)) {
                    // The rationale check looks only at READ_PHONE_STATE and READ_SMS, not at the
                    // stored list. The toast appears before the request, and every listed
                    // permission is then passed to requestPermissions.
                    Toast.makeText(activity, requestExplanationMessage, Toast.LENGTH_LONG).show();
                }

                //request permission if need to
                ActivityCompat.requestPermissions(activity, permissions.toArray(new String[permissions.size()]), requestCode);
            }
        });
    }

    public boolean hasAllPermissionsGranted() {
        ArrayList<String> notGranted = new ArrayList<String>();
        for (String permission: permissions) {
            if (ContextCompat.checkSelfPermission(activity,
                    permission) != PackageManager.PERMISSION_GRANTED) {
                notGranted.add(permission);
            }
        }
        // An empty list gives true, since nothing is then missing.
        return notGranted.size() == 0;
    }
}

/*
 * Checks Android runtime permissions for one shared Activity and asks the system for any that are
 * not yet granted. Only one instance exists: getInstance creates it on the first call, and later
 * calls just swap in the Activity they are given, so every check uses the most recent Activity.
 * The batch path goes checkPermissions → getRequriedPermission to filter → rationale logging → one
 * request for whatever is left. The user's answer arrives later in that Activity's
 * onRequestPermissionsResult with the same request code, not in the return value.
 */
package com.norretix.util;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

public class PermissionManager {
    private static PermissionManager instance = null;
    private PermissionManager(Activity activity){
        mActivity = activity;
    }
    private Activity mActivity = null;

    @SuppressWarnings("unused")
    public static PermissionManager getInstance(Activity activity) {
        if (instance == null) {
            instance =  new PermissionManager(activity);
        } else {
            instance.setActivity(activity);
        }
        return instance;
    }

    private void setActivity(Activity activity) {
        mActivity = activity;

    }
    /**
     * Returns 0 when nothing is missing and -1 when a request was sent. For example, {CAMERA,
     * RECORD_AUDIO} with CAMERA already granted becomes a request for RECORD_AUDIO alone and
     * returns -1. An empty array returns 0. The permissions array must not be null.
     */
    public int checkPermissions(int requestCode, String[] permissions) {
        String[] requiredPermissions= getRequriedPermission(permissions);
        if( requiredPermissions.length > 0){
            Log.d("Dev Test","Permission Manager - requiredPermissions : " + requiredPermissions.length);
            shouldShowRequestPermissionRationale(requiredPermissions);
            ActivityCompat.requestPermissions(mActivity,
                    requiredPermissions,
                    requestCode);
            return -1;
        }
        return 0;
    }
    public int checkPermission(int requestCode, String permission) {

        // Either rationale branch sends the same one-item request with requestCode, so the return
        // value is the same either way.
        if (ContextCompat.checkSelfPermission(mActivity,permission)
                != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(mActivity,
                    permission)) {
                ActivityCompat.requestPermissions(mActivity,
                        new String[]{permission},
                        requestCode);

            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(mActivity,
                        new String[]{permission},
                        requestCode);

            }
            return -1;
        }

        return 0;

    }
    /**
     * Keeps only the entries that are not granted, in their input order. toArray fills the
     * exactly-sized array, so an all-granted input gives a zero-length array.
     */
    public String[] getRequriedPermission(String[] permissions){
        List<String> requiredPermissions = new ArrayList<>();
        Log.d("Dev Test","Permission Manager - getRequriedPermission : "+permissions.length);
        for(String permission : permissions){

            if (ContextCompat.checkSelfPermission(mActivity,permission)
                    != PackageManager.PERMISSION_GRANTED) {
                Log.d("Dev Test","Permission Manager - getRequriedPermission : "+permission);
                requiredPermissions.add(permission);
            }
        }

        String[] result = new String[requiredPermissions.size()];
        result =  requiredPermissions.toArray(result);
        return result;
    }
    /**
     * Only logs which permissions have a rationale pending, and returns the same array it was
     * given.
     */
    public String[] shouldShowRequestPermissionRationale(String[] permissions){

        Log.d("Dev Test","Permission Manager - shouldShowRequestPermissionRationale : ");
        for(String permission : permissions){

            Log.d("Dev Test","Permission Manager - permission : "+permission);
            if (ActivityCompat.shouldShowRequestPermissionRationale(mActivity,
                    permission)) {
                Log.d("Dev Test","Permission Manager - shouldShowRequestPermissionRationale : "+permission);

            }
        }
        return permissions;
    }

}

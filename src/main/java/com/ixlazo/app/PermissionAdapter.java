/*
 * Wraps Android runtime permission checks for the camera and phone-call permissions behind one
 * shared instance that always uses the most recently passed Activity. A caller gives
 * requestPermission a request code and a callback. If the permission is already held, the callback
 * fires at once. Otherwise the system prompt starts, and the Activity must forward its
 * onRequestPermissionsResult here, so the stored callback gets one get-or-lost call and is then
 * cleared. shouldShowRequestPermissionRationale and showPermissionReasonDialog let the caller
 * explain a refusal and send the user to the app's settings page. The request codes double as the
 * system request codes, so the forwarded code picks the branch.
 */
package com.ixlazo.app;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import com.relianceco.cma.allen.R;

/**
 * For android MANIFEST permission management
 */
public class PermissionAdapter {
    /**
     * Replaced on every getInstance call and used for permission checks, strings, the dialog and
     * starting the settings screen.
     */
    private Activity context;
    /**
     * Set by requestPermission and cleared by onRequestPermissionsResult after one result is
     * delivered; a newer request overwrites a pending one.
     */
    private PermissionVerifyCallBack permissionCallback;

    /**
     * These codes go to ActivityCompat.requestPermissions and come back to
     * onRequestPermissionsResult; only CAMERA (3) and CALL_PHONE (11) have branches in this class.
     */
    public static final int REQ_PERMISSION_READ_CALENDAR = 1;
    public static final int REQ_PERMISSION_WRITE_CALENDAR = 2;
    public static final int REQ_PERMISSION_CAMERA = 3;
    public static final int REQ_PERMISSION_READ_CONTACTS = 4;
    public static final int REQ_PERMISSION_WRITE_CONTACTS = 5;
    public static final int REQ_PERMISSION_GET_ACCOUNTS = 6;
    public static final int REQ_PERMISSION_ACCESS_FINE_LOCATION = 7;
    public static final int REQ_PERMISSION_ACCESS_COARSE_LOCATION = 8;
    public static final int REQ_PERMISSION_MICROPHONE = 9;
    public static final int REQ_PERMISSION_READ_PHONE_STATE = 10;
    public static final int REQ_PERMISSION_CALL_PHONE = 11;
    public static final int REQ_PERMISSION_READ_CALL_LOG = 12;
    public static final int REQ_PERMISSION_WRITE_CALL_LOG = 13;
    public static final int REQ_PERMISSION_ADD_VOICEMAIL = 14;
    public static final int REQ_PERMISSION_USE_SIP = 15;
    public static final int REQ_PERMISSION_PROCESS_OUTGOING_CALLS = 16;
    public static final int REQ_PERMISSION_BODY_SENSORS = 17;
    public static final int REQ_PERMISSION_SEND_SMS = 18;
    public static final int REQ_PERMISSION_RECEIVE_SMS = 19;
    public static final int REQ_PERMISSION_READ_SMS = 20;
    public static final int REQ_PERMISSION_RECEIVE_WAP_PUSH = 21;
    public static final int REQ_PERMISSION_RECEIVE_MMS = 22;
    public static final int REQ_PERMISSION_STORAGE = 23;

    /**
     * receives the result of a permission request: get or lose
     */
    public interface PermissionVerifyCallBack{
        /**
         * Called when the permission is already held or when the user grants it.
         */
        public void onPermissionGet();
        /**
         * Called only from onRequestPermissionsResult, when the result array is empty or any entry
         * is not granted.
         */
        public void onPermissionLost();
    }

    /**
     * Shared by all callers, so its context and callback fields are overwritten by later calls.
     */
    private static PermissionAdapter instance;

    /**
     * singleton
     */
    public static PermissionAdapter getInstance(Activity context){
        if(null == instance){
            synchronized(PermissionAdapter.class){
                // The null check sits outside the lock, so two threads can each build one.
                instance = new PermissionAdapter(context);
            }
        }
        // Each call hands the instance the calling Activity, so it never keeps an earlier one.
        instance.context = context;
        return instance;
    }

    private PermissionAdapter(Activity context){
        this.context = context;
    }

    /**
     * verify the result
     *
     * @param grantResults
     * @return true if all were passed
     */
    public boolean verifyPermissions(int[] grantResults) {
        // An empty array, which Android passes when the request is interrupted, counts as denied.
        if (grantResults.length < 1){
            return false;
        }
        // Every entry must be granted; for example {GRANTED, DENIED} returns false at the second
        // entry.
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * can be called anywhere to request target permission; handled are:
     *      CAMERA
     *      CALL_PHONE
     * @param permissionCode the int values of permission
     * @param permissionCallback the interface to receive the result
     */
    public void requestPermission(int permissionCode, PermissionVerifyCallBack permissionCallback){
        // Negative codes return without storing the callback; zero and unhandled positive codes
        // reach the default branch, which stores the callback but never calls it.
        if(permissionCode < 0){
            return;
        }

        // Stored before the check so that the later asynchronous result in
        // onRequestPermissionsResult can reach it.
        this.permissionCallback = permissionCallback;

        switch (permissionCode){
            case REQ_PERMISSION_CAMERA:
                if(ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED){
                    // Starts the system prompt; the outcome arrives later through the Activity's
                    // onRequestPermissionsResult, which must forward it here with the same code.
                    ActivityCompat.requestPermissions(context, new String[]{Manifest.permission.CAMERA}, REQ_PERMISSION_CAMERA);
                }else{
                    //permission is available
                    this.permissionCallback.onPermissionGet();
                }
                break;
            case REQ_PERMISSION_CALL_PHONE:
                if(ContextCompat.checkSelfPermission(context, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED){
                    ActivityCompat.requestPermissions(context, new String[]{Manifest.permission.CALL_PHONE}, REQ_PERMISSION_CALL_PHONE);
                }else{
                    // Already granted, so the callback fires at once and stays stored, because
                    // only the result handler clears it.
                    this.permissionCallback.onPermissionGet();
                }
                break;
            default:
                break;
        }
    }

    /**
     * callback function to get result of request
     *  in the end of request, there would be ONLY TWO CALLBACK: GET or LOSE
     * @param permissionCode
     * @param permissions
     * @param grantResults
     */
    public void onRequestPermissionsResult(int permissionCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        switch (permissionCode) {
            case REQ_PERMISSION_CAMERA:
                // A null callback means nothing is waiting, for example a result that was already
                // delivered, so the result is dropped.
                if(permissionCallback != null){
                    if (verifyPermissions(grantResults)) {
                        //permission granted
                        permissionCallback.onPermissionGet();
                    } else {
                        //permission failed
                        permissionCallback.onPermissionLost();
                    }
                    //get result and nullify
                    permissionCallback = null;
                }
                break;
            case REQ_PERMISSION_CALL_PHONE:
                if(permissionCallback != null){
                    if (verifyPermissions(grantResults)) {
                        //permission granted
                        permissionCallback.onPermissionGet();
                    } else {
                        //permission failed
                        permissionCallback.onPermissionLost();
                    }
                    //get result and nullify
                    permissionCallback = null;
                }
                break;
            default:
                break;
        }
    }

    /**
     * check if need to show reason of permission
     * @param permissionCode the code sign for permissions
     */
    public boolean shouldShowRequestPermissionRationale(int permissionCode){
        // True when the user has refused before without choosing not to be asked again; codes
        // other than 3 and 11 return false.
        switch(permissionCode){
            case REQ_PERMISSION_CAMERA:
                return ActivityCompat.shouldShowRequestPermissionRationale(context, Manifest.permission.CAMERA);
            case REQ_PERMISSION_CALL_PHONE:
                return ActivityCompat.shouldShowRequestPermissionRationale(context, Manifest.permission.CALL_PHONE);
            default:
                return false;
        }
    }

    /**
     * show a dialog with reason of the permission
     * @param permissionCode
     */
    public void showPermissionReasonDialog(int permissionCode){
        // Zero and negative codes show nothing; a positive code outside the two cases still shows
        // the dialog, with an empty message and icon -1.
        if(permissionCode <= 0){
            return;
        }
        int icon = -1;
        String reason = "";
        switch (permissionCode){
            case REQ_PERMISSION_CAMERA:
                icon = android.R.drawable.ic_menu_camera;
                // The message joins the grant prefix, the app label from getAppName and the camera
                // suffix with single spaces.
                reason = this.context.getString(R.string.grant_string) + " "
                        + this.getAppName() + " " + this.context.getString(R.string.grant_string_camera);
                break;
            case REQ_PERMISSION_CALL_PHONE:
                icon = android.R.drawable.ic_menu_call;
                reason = this.context.getString(R.string.grant_string) + " "
                        + this.getAppName() + " " + this.context.getString(R.string.grant_string_call_phone);
                break;
        }

        // The title is only spaces; the positive button opens the app's details settings, where
        // the user can enable the permission, and Cancel only closes the dialog.
        new AlertDialog.Builder(this.context, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT)
                .setTitle("   ")
                .setMessage(reason)
                .setIcon(icon)
                .setPositiveButton("Setting", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        gotoSetting();
                    }
                }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        }).show();
    }

    private void gotoSetting() {
        //goto settings of application
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.parse("package:" + this.context.getPackageName()));
        // The package: URI selects this app's own page for ACTION_APPLICATION_DETAILS_SETTINGS.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // NEW_TASK launches the settings screen as a separate task rather than in this Activity's
        // task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        this.context.startActivity(intent);
    }

    /**
     * @return The appname specified by the app (localized)
     */
    public String getAppName()
    {
        String packageName = this.context.getApplication().getPackageName();
        try
        {
            PackageManager pm = context.getPackageManager();
            // Reads the localized label from the ApplicationInfo; an unknown package name ends in
            // the catch and yields an empty string, which then shows as a blank in the dialog
            // message.
            return (String) pm.getApplicationLabel(pm.getApplicationInfo(packageName, PackageManager.GET_META_DATA));
        }
        catch (PackageManager.NameNotFoundException e)
        {
            e.printStackTrace();
        }
        return "";
    }
}

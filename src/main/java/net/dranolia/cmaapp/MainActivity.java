package net.dranolia.cmaapp;

import android.app.Activity;
import android.os.Bundle;

import com.ixlazo.app.PermissionAdapter;

/**
 * The app's launcher: creates the PermissionAdapter with itself and forwards the system's
 * permission answers to it.
 */
public class MainActivity extends Activity {
    private PermissionAdapter permissionAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Passing this on every create lets the adapter's dialogs use the newest activity, as the
        // reason-dialog test checks.
        permissionAdapter = PermissionAdapter.getInstance(this);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Without this forward the adapter never hears the system's answer, so no callback is ever
        // told.
        permissionAdapter.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}

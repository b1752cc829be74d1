package com.DaldaNex.V.X.tinyforfacebookfree.Utility.Tools.Permissions;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;

import com.DaldaNex.V.X.tinyforfacebookfree.Utility.Languages.Base.BaseActivityLanguage;

/**
 * A screen without a layout that asks for one permission and closes. The key of the intent's
 * extra names the request: ACCESS_FINE_LOCATION, CAMERA or READ_EXTERNAL_STORAGE ask for
 * android.permission.&lt;key&gt;; DIALOG_OVERLAY_PERMISSION opens the system's overlay-permission
 * screen for this app.
 */
public class PermissionController extends BaseActivityLanguage {

    private static final int PERMISSION_REQUEST_CODE = 1002;

    public static boolean isOpen;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String key = "";
        Bundle extras = getIntent().getExtras();
        if (extras != null && !extras.isEmpty()) {
            key = extras.keySet().iterator().next();
        }
        switch (key) {
            case "ACCESS_FINE_LOCATION":
            case "CAMERA":
            case "READ_EXTERNAL_STORAGE":
                // finish() follows in onRequestPermissionsResult, once the user has answered.
                ActivityCompat.requestPermissions(this, new String[]{"android.permission." + key},
                        PERMISSION_REQUEST_CODE);
                break;
            case "DIALOG_OVERLAY_PERMISSION":
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                            Uri.parse("package:" + getPackageName())));
                }
                finish();
                break;
            default:
                finish();
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        finish();
    }

    @Override
    public void onStart() {
        super.onStart();
        isOpen = true;
    }

    @Override
    public void onStop() {
        super.onStop();
        isOpen = false;
    }
}

/*
 * Starts the Capacitor web bridge with the shift notification plugin registered. It then asks the
 * user at once for any camera, location, notification and image-reading permissions not yet
 * granted, choosing permission names by Android version.
 */
package com.meldefen.worker;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.getcapacitor.BridgeActivity;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends BridgeActivity {
    private static final int PERMISSION_REQUEST_CODE = 1001;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Must come before super.onCreate, which builds the Capacitor bridge and loads the plugins
        // registered so far.
        registerPlugin(ShiftNotificationPlugin.class);
        super.onCreate(savedInstanceState);
        requestMissingPermissions();
    }

    private void requestMissingPermissions() {
        List<String> missing = new ArrayList<>();
        addIfMissing(missing, Manifest.permission.CAMERA);
        addIfMissing(missing, Manifest.permission.ACCESS_FINE_LOCATION);
        addIfMissing(missing, Manifest.permission.ACCESS_COARSE_LOCATION);

        // POST_NOTIFICATIONS exists only from Android 13 (TIRAMISU); earlier versions show
        // notifications without a runtime prompt.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            addIfMissing(missing, Manifest.permission.POST_NOTIFICATIONS);
        }

        // From Android 13, reading photos needs READ_MEDIA_IMAGES instead of the broad storage
        // permission.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            addIfMissing(missing, Manifest.permission.READ_MEDIA_IMAGES);
        } else {
            addIfMissing(missing, Manifest.permission.READ_EXTERNAL_STORAGE);
        }

        // Skips the system dialog when everything is already granted; all missing permissions go
        // out in one request.
        if (!missing.isEmpty()) {
            ActivityCompat.requestPermissions(
                this,
                missing.toArray(new String[0]),
                PERMISSION_REQUEST_CODE
            );
        }
    }

    private void addIfMissing(List<String> missing, String permission) {
        if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
            missing.add(permission);
        }
    }
}

/*
 * Launches MainActivity under Robolectric and checks what start-up leaves behind: a Capacitor
 * bridge with the ShiftNotification plugin registered, and one runtime-permission request with
 * code 1001 that lists exactly the five permissions not yet granted. WebViewHost.install() runs
 * before each test because the bridge needs a WebView package reported as installed.
 */
package com.meldefen.worker;

import static android.Manifest.permission.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Before
    public void installWebView() {
        WebViewHost.install();
    }

    @Test
    public void launchBuildsBridgeWithPluginAndRequestsMissingPermissionsOnce() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertNotNull(activity.getBridge().getPlugin("ShiftNotification"));
        ShadowActivity shadow = shadowOf(activity);
        ShadowActivity.PermissionsRequest request = shadow.getLastRequestedPermission();
        assertEquals(1001, request.requestCode);
        assertArrayEquals(new String[] {
            CAMERA, ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION, POST_NOTIFICATIONS, READ_MEDIA_IMAGES
        }, request.requestedPermissions);
        // A permission request is recorded as an activity started for result, so one entry with
        // code 1001 and none after it means the request went out only once.
        assertEquals(1001, shadow.getNextStartedActivityForResult().requestCode);
        assertNull(shadow.getNextStartedActivityForResult());
    }

    @Test
    public void launchWithEveryPermissionGrantedRequestsNone() {
        // With all five granted before launch, start-up must skip the request entirely.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
            CAMERA, ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION, POST_NOTIFICATIONS, READ_MEDIA_IMAGES);

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertNull(shadowOf(activity).getLastRequestedPermission());
    }
}

/*
 * Drives the ShiftNotification plugin end to end. Each test launches MainActivity, sends a message
 * to the WebView's androidBridge interface in the shape Capacitor's JavaScript uses, drains the
 * loopers and parses the reply the bridge evaluates back into the page. Assertions then read the
 * posted notifications through Robolectric's ShadowNotificationManager. The shift notice sits
 * under id 4201 on the low-importance channel, events go to the high-importance channel, and one
 * test checks that an event does not replace the shift notice.
 */
package com.meldefen.worker;

import static android.app.Notification.EXTRA_TEXT;
import static android.app.Notification.EXTRA_TITLE;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNotificationManager;

/** Calls the plugin as the web app's JavaScript does, through the bridge that MainActivity builds. */
@RunWith(RobolectricTestRunner.class)
public class ShiftNotificationPluginTest {
    /**
     * Opens a JSON object without closing it, so callers append more fields or just the closing
     * brace; the number is in epoch milliseconds, and the start test expects it back as the
     * notification's when.
     */
    private static final String STARTED_AT = "{\"startedAt\":1765526400000";

    private MainActivity activity;
    private NotificationManager manager;
    /**
     * Shadow of manager, used to read what the plugin posted and to switch the app-level
     * notification setting off.
     */
    private ShadowNotificationManager posted;

    @Before
    public void launch() {
        WebViewHost.install();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        manager = activity.getSystemService(NotificationManager.class);
        posted = shadowOf(manager);
    }

    /** Posts the call to the bridge and returns the bridge's answer to the WebView. */
    private JSONObject call(String method, String options) throws Exception {
        WebView webView = activity.getBridge().getWebView();
        ((MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge")).postMessage(
            "{\"callbackId\":\"" + method + "\",\"pluginId\":\"ShiftNotification\",\"methodName\":\"" + method
                + "\",\"options\":" + options + "}");
        // The plugin call and the script carrying its reply are queued on loopers rather than run
        // at once, so every looper is idled, then the main one, before the reply is read.
        for (Looper looper : ShadowLooper.getAllLoopers()) shadowOf(looper).idle();
        shadowOf(Looper.getMainLooper()).idle();
        String js = shadowOf(webView).getLastEvaluatedJavascript();
        // Keeps only what lies between the first '(' and the last ')' of the evaluated script, so
        // a reply such as fn({...}) yields the JSON object {...}.
        JSONObject answer = new JSONObject(js.substring(js.indexOf('(') + 1, js.lastIndexOf(')')));
        // The message set callbackId to the method name, so a mismatch means the reply belongs to
        // another call.
        assertEquals(method, answer.getString("callbackId"));
        return answer;
    }

    private void resolves(String method, String options) throws Exception {
        assertTrue(call(method, options).getBoolean("success"));
    }

    /**
     * The channels exist right after setup, before any plugin call, so they are created when the
     * plugin loads.
     */
    @Test
    public void loadCreatesBothChannels() {
        NotificationChannel ongoing = manager.getNotificationChannel("meldefen_active_shift");
        assertEquals(NotificationManager.IMPORTANCE_LOW, ongoing.getImportance());
        assertNull(ongoing.getSound());
        assertFalse(ongoing.shouldVibrate() || ongoing.canShowBadge());

        NotificationChannel events = manager.getNotificationChannel("meldefen_shift_events");
        assertEquals(NotificationManager.IMPORTANCE_HIGH, events.getImportance());
        assertArrayEquals(new long[] { 0, 120, 80, 120 }, events.getVibrationPattern());
        assertNotNull(events.getSound());
    }

    @Test
    public void startPostsOngoingShiftNotice() throws Exception {
        resolves("start", STARTED_AT + ",\"title\":\"Shift\",\"text\":\"Site A\"}");
        Notification shift = posted.getNotification(4201);
        assertEquals("meldefen_active_shift", shift.getChannelId());
        assertTrue((shift.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertTrue(shift.extras.getBoolean(Notification.EXTRA_SHOW_CHRONOMETER));
        assertEquals(1765526400000L, shift.when);
        assertEquals("Shift", shift.extras.getString(EXTRA_TITLE));
        assertEquals("Site A", shift.extras.getString(EXTRA_TEXT));
        assertEquals(R.drawable.ic_stat_meldefen, shift.getSmallIcon().getResId());
        assertEquals(MainActivity.class.getName(),
            shadowOf(shift.contentIntent).getSavedIntent().getComponent().getClassName());

        // Without startedAt, start falls back to the current time and the title "On shift";
        // reading the clock before and after the call proves when came from that clock.
        long before = System.currentTimeMillis();
        resolves("start", "{}");
        shift = posted.getNotification(4201);
        assertEquals("On shift", shift.extras.getString(EXTRA_TITLE));
        assertTrue(shift.when >= before && shift.when <= System.currentTimeMillis());
    }

    @Test
    public void updateReplacesShiftNoticeAndNeedsStartedAt() throws Exception {
        // An update missing startedAt must fail with an error reply before anything is posted, so
        // the count stays at 0.
        JSONObject answer = call("update", "{\"title\":\"Late\"}");
        assertFalse(answer.getBoolean("success"));
        assertEquals("startedAt is required so the chronometer keeps its origin",
            answer.getJSONObject("error").getString("message"));
        assertEquals(0, posted.size());

        resolves("start", STARTED_AT + "}");
        resolves("update", STARTED_AT + ",\"title\":\"Break\"}");
        // The update reuses id 4201, so the count stays at one while the title changes to Break.
        assertEquals(1, posted.size());
        assertEquals("Break", posted.getNotification(4201).extras.getString(EXTRA_TITLE));
    }

    @Test
    public void stopCancelsShiftNotice() throws Exception {
        resolves("start", STARTED_AT + "}");
        resolves("stop", "{}");
        // Stop leaves nothing under id 4201.
        assertNull(posted.getNotification(4201));
    }

    @Test
    @Config(instrumentedPackages = "com.meldefen.worker")
    public void notifyEventPostsAutoCancellingEvent() throws Exception {
        resolves("notifyEvent", "{\"title\":\"Checked in\",\"text\":\"Gate 3\"}");
        Notification event = posted.getAllNotifications().get(0);
        assertEquals("meldefen_shift_events", event.getChannelId());
        assertTrue((event.flags & Notification.FLAG_AUTO_CANCEL) != 0);
        assertEquals("Checked in", event.extras.getString(EXTRA_TITLE));
        assertEquals("Gate 3", event.extras.getString(EXTRA_TEXT));

        // Clearing first makes index 0 the next event, whose empty options must give the default
        // title.
        manager.cancelAll();
        resolves("notifyEvent", "{}");
        assertEquals("Meldefen", posted.getAllNotifications().get(0).extras.getString(EXTRA_TITLE));

        // With a shift notice posted and the clock at 4200, an event must still leave id 4201 on
        // the shift channel.
        resolves("start", STARTED_AT + "}");
        SystemClock.setCurrentTimeMillis(4200);
        resolves("notifyEvent", "{}");
        assertEquals("meldefen_active_shift", posted.getNotification(4201).getChannelId());
    }

    @Test
    public void areEnabledFollowsTheAppSetting() throws Exception {
        // The reply mirrors the manager's enabled flag, which the shadow can switch off.
        assertTrue(call("areEnabled", "{}").getJSONObject("data").getBoolean("enabled"));
        posted.setNotificationsEnabled(false);
        assertFalse(call("areEnabled", "{}").getJSONObject("data").getBoolean("enabled"));
    }
}

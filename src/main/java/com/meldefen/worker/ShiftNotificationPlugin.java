/*
 * Gives the web layer a native "ShiftNotification" plugin with two kinds of notice: a persistent,
 * quiet notice with a running chronometer during a shift, and separate high-importance alerts for
 * check-in and check-out events. load creates both channels when the plugin loads. start and
 * update post the shift notice under one fixed id, so each later post replaces it, and stop
 * cancels that id. notifyEvent posts each event under a time-derived id. All posting goes through
 * post, which turns a SecurityException into a rejected call, and both kinds of notice reopen the
 * app through the same pending intent.
 */
package com.meldefen.worker;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "ShiftNotification")
public class ShiftNotificationPlugin extends Plugin {
    /**
     * Once a channel is created, the system keeps its user-visible settings such as importance and
     * sound, so later edits in createChannels reach existing installs only under new ids.
     */
    private static final String CHANNEL_ONGOING = "meldefen_active_shift";
    private static final String CHANNEL_EVENTS = "meldefen_shift_events";
    /**
     * Shared by start, update and stop so all three act on the same notice.
     */
    private static final int SHIFT_NOTIFICATION_ID = 4201;

    @Override
    public void load() {
        createChannels();
    }

    private void createChannels() {
        // Channels exist only from Android 8.0; on older versions the builders ignore the channel
        // id and use their own priority and defaults instead.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;

        NotificationManager manager = getContext().getSystemService(NotificationManager.class);
        if (manager == null) return;

        NotificationChannel ongoing = new NotificationChannel(
            CHANNEL_ONGOING,
            "Active shift",
            NotificationManager.IMPORTANCE_LOW
        );
        ongoing.setDescription("Shows your running shift timer while you are clocked in.");
        ongoing.setShowBadge(false);
        // No sound and no vibration keep the timer notice silent each time it is reposted.
        ongoing.setSound(null, null);
        ongoing.enableVibration(false);
        manager.createNotificationChannel(ongoing);

        NotificationChannel events = new NotificationChannel(
            CHANNEL_EVENTS,
            "Check-in and check-out",
            NotificationManager.IMPORTANCE_HIGH
        );
        events.setDescription("Confirms that a scan was accepted.");
        events.enableVibration(true);
        // Timings in milliseconds: wait 0, vibrate 120, pause 80, vibrate 120.
        events.setVibrationPattern(new long[] { 0, 120, 80, 120 });
        events.setSound(
            Uri.parse("content://settings/system/notification_sound"),
            new AudioAttributes.Builder()
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                .build()
        );
        manager.createNotificationChannel(events);
    }

    private PendingIntent contentIntent() {
        Intent intent = getContext().getPackageManager()
            .getLaunchIntentForPackage(getContext().getPackageName());
        // An empty intent stands in when the package has no launcher entry, so the pending intent
        // can still be built.
        if (intent == null) intent = new Intent();
        // SINGLE_TOP with CLEAR_TOP brings the running activity forward instead of stacking a new
        // copy.
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // Request code 0 with FLAG_UPDATE_CURRENT reuses and refreshes one pending intent for
        // every notice; FLAG_IMMUTABLE is required from Android 12 on.
        return PendingIntent.getActivity(
            getContext(),
            0,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );
    }

    @PluginMethod
    public void start(PluginCall call) {
        // setWhen with setUsesChronometer counts up from this epoch-millisecond value, so the
        // default of now starts the timer at zero.
        long startedAt = call.getLong("startedAt", System.currentTimeMillis());
        String title = call.getString("title", "On shift");
        String text = call.getString("text", "");

        // setOngoing stops the user from swiping the notice away, and setOnlyAlertOnce keeps
        // reposts from alerting again.
        Notification notification = new NotificationCompat.Builder(getContext(), CHANNEL_ONGOING)
            .setSmallIcon(getNotificationIcon())
            .setContentTitle(title)
            .setContentText(text)
            .setContentIntent(contentIntent())
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setShowWhen(true)
            .setWhen(startedAt)
            .setUsesChronometer(true)
            .setCategory(NotificationCompat.CATEGORY_STATUS)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .build();

        post(SHIFT_NOTIFICATION_ID, notification, call);
    }

    @PluginMethod
    public void update(PluginCall call) {
        // Without this check start would default startedAt to now and reset the visible timer.
        if (!call.getData().has("startedAt")) {
            call.reject("startedAt is required so the chronometer keeps its origin");
            return;
        }
        // Posting under the same id replaces the shift notice in place.
        start(call);
    }

    @PluginMethod
    public void stop(PluginCall call) {
        NotificationManagerCompat.from(getContext()).cancel(SHIFT_NOTIFICATION_ID);
        call.resolve();
    }

    @PluginMethod
    public void notifyEvent(PluginCall call) {
        String title = call.getString("title", "Meldefen");
        String text = call.getString("text", "");

        // DEFAULT_ALL and PRIORITY_HIGH govern sound and heads-up display before Android 8.0;
        // after that the events channel settings apply.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(getContext(), CHANNEL_EVENTS)
            .setSmallIcon(getNotificationIcon())
            .setContentTitle(title)
            .setContentText(text)
            .setContentIntent(contentIntent())
            .setAutoCancel(true)
            .setDefaults(NotificationCompat.DEFAULT_ALL)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setCategory(NotificationCompat.CATEGORY_EVENT);

        // Time-derived id above SHIFT_NOTIFICATION_ID so successive events don't replace each other
        // or the shift notice
        int id = (int) (System.currentTimeMillis() % 100000L) + SHIFT_NOTIFICATION_ID + 1;
        // For a clock ending in 12345 ms, the id is 12345 + 4201 + 1 = 16547; ids range from 4202
        // to 104201.
        post(id, builder.build(), call);
    }

    @PluginMethod
    public void areEnabled(PluginCall call) {
        JSObject result = new JSObject();
        // Reports whether notifications are switched on for the app without prompting the user.
        result.put("enabled", NotificationManagerCompat.from(getContext()).areNotificationsEnabled());
        call.resolve(result);
    }

    private void post(int id, Notification notification, PluginCall call) {
        // The call resolves only after notify returns; a SecurityException reaches the web caller
        // as a rejection instead of crashing the app.
        try {
            NotificationManagerCompat.from(getContext()).notify(id, notification);
            call.resolve();
        } catch (SecurityException ignored) {
            call.reject("Notification permission not granted");
        }
    }

    private int getNotificationIcon() {
        // Small status-bar icon used by both kinds of notice.
        return R.drawable.ic_stat_meldefen;
    }
}

package com.landaro.fullback;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;

/**
 * Foreground service held while a call is in progress, with an ongoing
 * notification that leads back to the app.
 */
public class CallService extends Service {

    private static final String CH = "fullback_call";
    /** True while the foreground service is running. */
    static volatile boolean running = false;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Created once with low importance, so this notification makes no sound.
        if (nm.getNotificationChannel(CH) == null) {
            nm.createNotificationChannel(new NotificationChannel(
                    CH, "Call in progress", NotificationManager.IMPORTANCE_LOW));
        }
        // A null intent or an empty title falls back to the default title.
        String title = intent != null ? intent.getStringExtra("title") : null;

        // Tapping it comes back to Fullback.
        Intent open = new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Request code 9 lies outside the ring ids, so it never replaces a ring's intent.
        PendingIntent tap = PendingIntent.getActivity(this, 9, open,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        Notification n = new NotificationCompat.Builder(this, CH)
                .setSmallIcon(R.drawable.ic_stat_fullback)
                .setContentTitle(title == null || title.isEmpty() ? "Call in progress" : title)
                .setContentText("Tap to go back to your call.")
                .setOngoing(true)
                .setCategory(NotificationCompat.CATEGORY_CALL)
                .setContentIntent(tap)
                .build();
        try {
            // Both branches use id 4402, so a repeated start replaces the notification instead of
            // adding one.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                startForeground(4402, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE);
            } else {
                startForeground(4402, n);
            }
            // Set only after startForeground succeeds.
            running = true;
        } catch (RuntimeException e) {
            // The service could not be started in this state (e.g. a
            // background-start restriction); give up instead of crashing.
            Log.w("Fullback", "call service refused", e);
            stopSelf();
        }
        // NOT_STICKY: if the OS kills us there is no point resurrecting
        // an empty foreground call notification.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Cleared on every destroy, including the stopSelf after a refused start.
        running = false;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}

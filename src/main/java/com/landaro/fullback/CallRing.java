package com.landaro.fullback;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.net.Uri;

import androidx.core.app.NotificationCompat;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

import org.json.JSONObject;

/**
 * Turns an incoming-call push into a full-screen ring with
 * Answer / Decline, a ringing sound and vibration. It keeps ringing
 * until it is answered, ended, or times out.
 */
public class CallRing {

    static final String CHANNEL = "fullback_calls";
    static final String ACTION_END = "com.landaro.fullback.CALL_END";

    static int idOf(String callId) {
        // Stable id per call so a second ring of the SAME call updates it.
        String s = callId == null ? "" : callId;
        // The remainder is within ±99999, so abs never meets Integer.MIN_VALUE and the id falls in
        // 7000..106999. Every call without a call_id shares one id.
        return 7000 + Math.abs(s.hashCode() % 100000);
    }

    static String originOf(Context ctx, Map<String, String> d) {
        String o = d.get("origin");
        // Accept only a bare https origin from the push; otherwise use the stored one.
        if (o != null && o.matches("^https://[a-z0-9.-]+$")) return o;
        return FullbackNative.origin(ctx);
    }

    static void channel(Context ctx) {
        NotificationManager nm = ctx.getSystemService(NotificationManager.class);
        // Android keeps a channel's sound and vibration once it exists, so edits below reach only
        // devices that have not created it yet.
        if (nm.getNotificationChannel(CHANNEL) != null) return;
        NotificationChannel ch = new NotificationChannel(
                CHANNEL, "Calls", NotificationManager.IMPORTANCE_HIGH);
        ch.setDescription("Fullback calls ring like a phone call");
        Uri sound = Uri.parse("android.resource://" + ctx.getPackageName() + "/" + R.raw.fullback_ring);
        ch.setSound(sound, new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build());
        ch.enableVibration(true);
        // No delay, then 900 ms on and 600 ms off, three buzzes in all.
        ch.setVibrationPattern(new long[]{0, 900, 600, 900, 600, 900});
        ch.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        nm.createNotificationChannel(ch);
    }

    static void handle(Context ctx, Map<String, String> d) {
        // A push with no kind is treated as a ring.
        String kind = d.get("kind") == null ? "ring" : d.get("kind");
        int id = idOf(d.get("call_id"));
        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);

        // Cancelling by the same id removes the ring. The package-scoped broadcast lets an open
        // call screen close itself.
        if ("end".equals(kind)) {
            nm.cancel(id);
            ctx.sendBroadcast(new Intent(ACTION_END)
                    .setPackage(ctx.getPackageName())
                    .putExtra("call_id", d.get("call_id")));
            return;
        }

        channel(ctx);
        String origin = originOf(ctx, d);
        String caller = d.get("caller") == null ? "Fullback" : d.get("caller");

        Intent view = new Intent(ctx, IncomingCallActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_USER_ACTION)
                .putExtra("caller", caller)
                .putExtra("call_id", d.get("call_id"))
                .putExtra("ring_id", d.get("ring_id"))
                .putExtra("ack", d.get("ack"))
                .putExtra("answer_url", d.get("answer_url"))
                .putExtra("decline_url", d.get("decline_url"))
                .putExtra("origin", origin);

        // The request code is per call, so FLAG_UPDATE_CURRENT refreshes only this call's extras.
        PendingIntent fullScreen = PendingIntent.getActivity(ctx, id, view,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        // Extras do not make intents distinct, so answer and decline need their own request codes.
        // With the same code they would overwrite each other's "do"; the offsets keep them clear
        // of every other call's codes, since ids span less than 100000.
        PendingIntent answer = PendingIntent.getActivity(ctx, id + 100000,
                new Intent(view).putExtra("do", "answer"),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        PendingIntent decline = PendingIntent.getActivity(ctx, id + 200000,
                new Intent(view).putExtra("do", "decline"),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        Notification n = new NotificationCompat.Builder(ctx, CHANNEL)
                .setSmallIcon(ctx.getApplicationInfo().icon)
                .setContentTitle(caller)
                .setContentText("Fullback call")
                .setCategory(NotificationCompat.CATEGORY_CALL)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setOngoing(true).setAutoCancel(true)
                .setTimeoutAfter(60000)
                .setFullScreenIntent(fullScreen, true)
                .setContentIntent(fullScreen)
                // Own group per call so it is not bundled with other notifications.
                .setGroup("fullback_call_" + id)
                .setGroupAlertBehavior(NotificationCompat.GROUP_ALERT_ALL)
                .addAction(0, "Decline", decline)
                .addAction(0, "Answer", answer)
                .build();
        // The sound repeats until the notification is cancelled or acted on.
        n.flags |= Notification.FLAG_INSISTENT;  // ring until answered/ended
        nm.notify(id, n);

        // Tell the server the phone is actually holding a ring for this call.
        String ack = d.get("ack_url");
        if (ack != null && !ack.isEmpty()) {
            JSONObject params = new JSONObject();
            try {
                // A missing ring_id is sent as 0. A non-numeric one throws before the token is
                // added, and the post still goes out.
                params.put("ring_id", Integer.parseInt(d.get("ring_id") == null ? "0" : d.get("ring_id")));
                params.put("token", d.get("ack"));
            } catch (Exception ignored) {}
            post(origin, ack, params);
        }
    }

    static void post(String origin, String path, JSONObject params) {
        // Network work stays off the calling thread; the outcome and any error are dropped.
        new Thread(() -> {
            try {
                String url;
                if (path.startsWith("https://")) {
                    // An absolute address is used only when it is on the call's origin.
                    if (!path.equals(origin) && !path.startsWith(origin + "/")) return;
                    url = path;
                } else {
                    // A relative path is joined with one slash, e.g. "ack" becomes origin +
                    // "/ack".
                    url = origin + (path.startsWith("/") ? path : "/" + path);
                }
                HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
                c.setRequestMethod("POST");
                c.setConnectTimeout(10000);
                c.setReadTimeout(15000);
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", "application/json");
                JSONObject body = new JSONObject();
                body.put("jsonrpc", "2.0");
                body.put("method", "call");
                body.put("params", params);
                try (OutputStream o = c.getOutputStream()) {
                    o.write(body.toString().getBytes("UTF-8"));
                }
                // Reading the status sends the request and waits for the reply; the body is
                // ignored.
                c.getResponseCode();
                c.disconnect();
            } catch (Exception ignored) {}
        }).start();
    }
}

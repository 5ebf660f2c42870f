package com.landaro.fullback;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.projection.MediaProjectionManager;

import androidx.activity.result.ActivityResult;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * Screen sharing. After the user's consent a foreground service captures the
 * screen; its frames reach JS as `frame` events (data, w, h) and its end as a
 * `stopped` event.
 *
 * `live` is the last loaded instance; the service reports through it and
 * does nothing when there is none.
 */
@CapacitorPlugin(name = "FullbackScreen")
public class FullbackScreen extends Plugin {

    static FullbackScreen live;

    /**
     * Each load replaces live, so only the newest instance receives frames and stops.
     */
    @Override public void load() { live = this; }

    @PluginMethod
    public void available(PluginCall call) {
        // Always available; the whole device screen is shared.
        JSObject out = new JSObject(); out.put("value", true); out.put("scope", "device");
        call.resolve(out);
    }

    @PluginMethod
    public void start(PluginCall call) {
        // A second start while sharing resolves at once, without asking for consent again.
        if (ScreenShareService.running) { call.resolve(); return; }
        MediaProjectionManager m = (MediaProjectionManager)
            getContext().getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        // The system draws the consent dialog; the service is started once
        // it comes back.
        startActivityForResult(call, m.createScreenCaptureIntent(), "onConsent");
    }

    @ActivityCallback
    private void onConsent(PluginCall call, ActivityResult res) {
        // A null call leaves nothing to answer.
        if (call == null) return;
        // Both RESULT_OK and the data intent are needed; the service receives them to begin the
        // projection.
        if (res.getResultCode() != Activity.RESULT_OK || res.getData() == null) {
            call.reject("The screen share was not allowed", "DENIED");
            return;
        }
        Intent svc = new Intent(getContext(), ScreenShareService.class)
            .putExtra("code", res.getResultCode())
            .putExtra("data", res.getData());
        getContext().startForegroundService(svc);
        // Resolving means the service was asked to start, not that frames are already flowing.
        call.resolve();
    }

    @PluginMethod
    public void stop(PluginCall call) {
        getContext().stopService(new Intent(getContext(), ScreenShareService.class));
        call.resolve();
    }

    static void frame(String b64, int w, int h) {
        FullbackScreen p = live;
        if (p == null) return; // no plugin instance to deliver to
        JSObject out = new JSObject();
        out.put("data", b64); out.put("w", w); out.put("h", h);
        p.notifyListeners("frame", out);
    }

    static void stopped(String reason) {
        FullbackScreen p = live;
        // Nothing is delivered when no instance has loaded.
        if (p == null) return;
        JSObject out = new JSObject(); out.put("reason", reason);
        p.notifyListeners("stopped", out);
    }
}

package com.landaro.fullback;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.provider.Settings;
import android.util.Log;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.browser.customtabs.CustomTabColorSchemeParams;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;

/**
 * What the app needs from the device: Google in-app review (shown only
 * when Google decides, so calling it is safe every time), and opening a link
 * as the installed app when there is one.
 */
@CapacitorPlugin(name = "FullbackNative")
public class FullbackNative extends Plugin {

    @PluginMethod
    public void requestReview(PluginCall call) {
        // Without an activity there is nothing to show the review over.
        Activity activity = getActivity();
        if (activity == null) {
            JSObject out = new JSObject();
            out.put("ok", false);
            out.put("why", "no_activity");
            call.resolve(out);
            return;
        }
        try {
            ReviewManager manager = ReviewManagerFactory.create(activity);
            // Both steps are asynchronous and the call is answered inside the listeners. Every
            // path resolves and none rejects, so JS only reads ok.
            manager.requestReviewFlow().addOnCompleteListener(request -> {
                if (!request.isSuccessful()) {
                    JSObject out = new JSObject();
                    out.put("ok", false);
                    out.put("why", "no_flow");
                    call.resolve(out);
                    return;
                }
                ReviewInfo info = request.getResult();
                manager.launchReviewFlow(activity, info).addOnCompleteListener(done -> {
                    // The flow completing does not mean a rating was given or
                    // refused; only that the flow finished.
                    JSObject out = new JSObject();
                    out.put("ok", true);
                    call.resolve(out);
                });
            });
        } catch (Throwable t) {
            // No Google Play on this device - no review then.
            JSObject out = new JSObject();
            out.put("ok", false);
            out.put("why", "error");
            call.resolve(out);
        }
    }

    // The company this phone belongs to; the default site when none is saved.
    static String origin(Context ctx) {
        String saved = CompanyStore.origin(ctx);
        // Falls back to TAH when no company is saved, so host() does as well.
        return saved != null ? saved : TAH;
    }

    static String host(Context ctx) {
        return CompanyStore.host(origin(ctx));
    }

    // The theme, kept native so status and nav bars paint before the web
    // page has scripted anything.
    private static final String PREFS = "fullback_native";

    static boolean themeDark(Context ctx) {
        // The theme is light until setTheme has stored a value.
        return ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean("dark", false);
    }

    private MainActivity main() {
        AppCompatActivity a = getActivity();
        // Returns null when the host activity is not MainActivity; callers then skip their work.
        return (a instanceof MainActivity) ? (MainActivity) a : null;
    }

    // The call rides on a foreground service, which keeps the process going
    // while the call is on and the app is not in front.
    @PluginMethod
    public void callState(PluginCall call) {
        // Boolean.TRUE.equals turns a null into false instead of throwing on unboxing.
        boolean on = Boolean.TRUE.equals(call.getBoolean("on", false));
        Intent svc = new Intent(getContext(), CallService.class)
            .putExtra("title", call.getString("title", ""));
        try {
            // Android requires CallService to call startForeground shortly after this, or the app
            // is stopped.
            if (on) getContext().startForegroundService(svc);
            else {
                getContext().stopService(new Intent(getContext(), CallService.class));
                // Whatever was showing over the lock screen goes away with
                // the call.
                MainActivity m = main();
                // Call-only mode is left only when it is on; otherwise the screen stays as it is.
                if (m != null && MainActivity.callOnly) m.setCallOnly(false);
            }
        } catch (RuntimeException e) {
            // Starting a foreground service can be refused; the call does not
            // fail for that, but leave a trace.
            Log.w("Fullback", "call state", e);
        }
        // This resolves even when starting or stopping the service was refused.
        call.resolve();
    }

    // Tells the web side whether the app is showing only the call.
    @PluginMethod
    public void callOnly(PluginCall call) {
        JSObject r = new JSObject();
        // This reads a static flag, so it answers even with no activity attached.
        r.put("on", MainActivity.callOnly);
        call.resolve(r);
    }

    @PluginMethod
    public void speaker(PluginCall call) {
        boolean on = Boolean.TRUE.equals(call.getBoolean("on", false));
        AudioManager am = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
        // Turning the speaker off still leaves communication mode set. A missing AudioManager
        // resolves silently.
        if (am != null) { am.setMode(AudioManager.MODE_IN_COMMUNICATION); am.setSpeakerphoneOn(on); }
        call.resolve();
    }

    // The operator chose to go back to the app rather than to the call.
    @PluginMethod
    public void unlockApp(PluginCall call) {
        MainActivity m = main();
        if (m == null) { call.resolve(); return; }
        // The device may want its own credential (PIN/biometric) to disarm
        // its lock.
        KeyguardManager km = (KeyguardManager)
            getContext().getSystemService(Context.KEYGUARD_SERVICE);
        // Every dismiss outcome resolves, so JS always gets an answer. Only success, or an
        // unlocked device, leaves call-only mode.
        getActivity().runOnUiThread(() -> {
            if (km != null && km.isKeyguardLocked()) {
                km.requestDismissKeyguard(m, new KeyguardManager.KeyguardDismissCallback() {
                    @Override public void onDismissSucceeded() { m.setCallOnly(false); call.resolve(); }
                    @Override public void onDismissCancelled() { call.resolve(); }
                    @Override public void onDismissError() { call.resolve(); }
                });
            } else { m.setCallOnly(false); call.resolve(); }
        });
    }

    // The web side found a company address. It is saved only when it is
    // already a clean origin.
    @PluginMethod
    public void setCompany(PluginCall call) {
        String url = CompanyStore.clean(call.getString("url"));
        if (url == null || !url.equals(call.getString("url", "").replaceAll("/$", ""))) {
            call.reject("Not a company address.");
            return;
        }
        // An unchanged origin is not saved again, so the values already stored with it remain. A
        // different origin is saved with the other two arguments empty.
        if (!url.equals(CompanyStore.origin(getContext()))) {
            CompanyStore.save(getContext(), url, "", "");
        }
        call.resolve();
    }

    @PluginMethod
    public void setTheme(PluginCall call) {
        boolean dark = Boolean.TRUE.equals(call.getBoolean("dark", false));
        getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putBoolean("dark", dark).apply();
        // The preference is stored before painting, so later themeDark reads already see the new
        // value.
        getActivity().runOnUiThread(() -> { paintBars(getActivity(), dark); call.resolve(); });
    }

    @PluginMethod
    public void getTheme(PluginCall call) {
        JSObject out = new JSObject();
        out.put("dark", themeDark(getContext()));
        call.resolve(out);
    }

    // Paints the window, the WebView and the system bars in the theme's
    // background colour.
    static void paintBars(Activity a, boolean dark) {
        if (a == null) return;
        // The same two colours are used in customTab; change both together so the tab matches the
        // bars.
        int bg = dark ? Color.rgb(11, 20, 36) : Color.rgb(244, 246, 250);
        View decor = a.getWindow().getDecorView();
        decor.setBackgroundColor(bg);
        // The WebView paints the app. Until the page has loaded it is the
        // part of the window nothing else has touched.
        if (a instanceof MainActivity) {
            MainActivity m = (MainActivity) a;
            // The bridge can be null while the activity starts. The window background is painted
            // either way.
            if (m.getBridge() != null) {
                WebView web = m.getBridge().getWebView();
                if (web != null) web.setBackgroundColor(bg);
            }
        }
        // From Android 15 on the window is drawn edge to edge and these
        // colours do nothing.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            a.getWindow().setStatusBarColor(bg);
            a.getWindow().setNavigationBarColor(bg);
        }
        WindowInsetsControllerCompat c = WindowCompat.getInsetsController(a.getWindow(), decor);
        // Light icons on dark bars, and the same on both sides.
        c.setAppearanceLightStatusBars(!dark);
        c.setAppearanceLightNavigationBars(!dark);
    }

    // Where in-app paths may go, matched as prefixes against the company's
    // origin. A path only ever selects one of these.
    static final String[] ALLOWED = {
        "/my/tasks", "/my/projects", "/my/chat", "/my/ask", "/my/connect",
        "/my/notifications", "/my/record", "/my/line", "/my/today", "/my/start",
        "/my/delete-account",
        "/web/login", "/web/reset_password",
        "/pwa_hub", "/web/",
        "/odoo", "/owner",
        "/my/calls",
        "/tah/call/telnyx/phone",
        "/discuss/channel",
        "/tah_call_ring", "/tah_rec",
    };
    // Served by Google and Microsoft, not the company.
    static final String[] SIGN_IN_HOSTS = {
        "accounts.google.com",
        "login.microsoftonline.com",
        "login.live.com",
    };
    // When a sign-in page was last handed to a tab.
    static long signInAt = 0L;
    static final String TAH = "https://mainsite.example";
    // Bundled in the APK.
    static final String LOCAL = "https://localhost";

    // An absolute path on this origin that starts with one of ALLOWED.
    static boolean allowedPath(String path) {
        // This is a prefix match only. "/my/tasks/42?x=1" passes and "/odoo" also admits "/odooX".
        // A null path, a relative path such as "my/tasks", and anything starting with "//" are
        // refused.
        if (path != null && path.startsWith("/") && !path.startsWith("//")) {
            for (String prefix : ALLOWED) {
                if (path.startsWith(prefix)) return true;
            }
        }
        return false;
    }

    @PluginMethod
    public void openPage(PluginCall call) {
        String path = call.getString("path");
        if (!allowedPath(path)) {
            call.reject("This page does not open in the app.");
            return;
        }
        // Paths always start with "/", so no separator is added. For example, origin +
        // "/my/tasks".
        String url = origin(getContext()) + path;
        MainActivity m = main();
        getActivity().runOnUiThread(() -> {
            // The bars are repainted from the saved theme before loading, so the new page starts
            // in the right colours.
            paintBars(getActivity(), themeDark(getContext()));
            // MainActivity's loader is used when available; otherwise the bridge WebView loads the
            // URL directly.
            if (m != null) m.loadServerPage(url);
            else getBridge().getWebView().loadUrl(url);
            call.resolve();
        });
    }

    @PluginMethod
    public void goHome(PluginCall call) {
        getActivity().runOnUiThread(() -> {
            // Cookies are written to storage before leaving the server page for the bundled one.
            CookieManager.getInstance().flush();
            getBridge().getWebView().loadUrl(LOCAL + "/index.html");
            call.resolve();
        });
    }

    // Hands the link the app was opened with to JS, once.
    @PluginMethod
    public void takeLink(PluginCall call) {
        // Read-then-clear hands the link over once; a second call gets an empty object. The field
        // is static, so it outlives any plugin instance.
        String link = pendingLink;
        pendingLink = null;
        JSObject out = new JSObject();
        if (link != null) out.put("url", link);
        call.resolve(out);
    }
    static String pendingLink;

    // Open a link somewhere that is not inside the app.
    @PluginMethod
    public void openExternal(PluginCall call) {
        String url = call.getString("url");
        Uri uri = url == null ? null : Uri.parse(url);
        String scheme = uri == null ? null : uri.getScheme();
        if (scheme == null || !(scheme.equals("http") || scheme.equals("https") || scheme.equals("mailto")
            || scheme.equals("tel") || scheme.equals("sms"))) {
            call.reject("Not a web link.");
            return;
        }
        getActivity().runOnUiThread(() -> {
            // Only http and https start with "http" here. mailto, tel and sms go to a plain
            // ACTION_VIEW and are dropped without error when nothing handles them.
            if (scheme.startsWith("http")) {
                if (!openInApp(uri)) customTab(uri);
            } else {
                try { getActivity().startActivity(new Intent(Intent.ACTION_VIEW, uri)); }
                catch (ActivityNotFoundException ignored) {}
            }
            call.resolve();
        });
    }

    // Opens the link in an installed app that handles it, never in a
    // browser (Android 11+). Returns false when no such app exists.
    private boolean openInApp(Uri uri) {
        // The non-browser flag exists only from Android 11 (R). Below it every http(s) link goes
        // to the tab.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return false;
        try {
            Intent view = new Intent(Intent.ACTION_VIEW, uri)
                .addCategory(Intent.CATEGORY_BROWSABLE)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REQUIRE_NON_BROWSER);
            // With FLAG_ACTIVITY_REQUIRE_NON_BROWSER, startActivity throws
            // ActivityNotFoundException when only browsers would take the link; that is the false
            // case.
            getActivity().startActivity(view);
            return true;
        } catch (ActivityNotFoundException ignored) {}
        return false;
    }

    // Opens the link in a Custom Tab in the app's colours, or in any
    // browser when there is no Custom Tabs provider.
    void customTab(Uri uri) {
        Activity activity = getActivity();
        boolean dark = themeDark(activity);
        int bg = dark ? Color.rgb(11, 20, 36) : Color.rgb(244, 246, 250);
        CustomTabsIntent tab = new CustomTabsIntent.Builder()
            .setShowTitle(true)
            .setShareState(CustomTabsIntent.SHARE_STATE_OFF)
            // The tab's own chrome follows the app.
            .setColorScheme(dark ? CustomTabsIntent.COLOR_SCHEME_DARK : CustomTabsIntent.COLOR_SCHEME_LIGHT)
            .setDefaultColorSchemeParams(new CustomTabColorSchemeParams.Builder()
                .setToolbarColor(bg)
                .setNavigationBarColor(bg)
                .build())
            .build();
        try { tab.launchUrl(activity, uri); }
        catch (ActivityNotFoundException e) {
            // No Custom Tabs provider: hand it to whatever browses.
            try { activity.startActivity(new Intent(Intent.ACTION_VIEW, uri)); }
            catch (ActivityNotFoundException e1) {
                // With no browser either, nothing opens and the failure is only logged.
                Log.w("Fullback", "no browser", e1);
            }
        }
    }

    // Capacitor asks this before the WebView navigates.
    // true == handled here, false == let the WebView load, null == no opinion.
    @Override
    public Boolean shouldOverrideLoad(Uri uri) {
        String scheme = uri.getScheme();
        String host = uri.getHost();
        if (scheme == null) return null;
        // fullback: links never reach the WebView. True is returned even with no MainActivity, and
        // then the link is dropped.
        if (scheme.equals("fullback")) {
            MainActivity m = main();
            if (m != null) getActivity().runOnUiThread(() -> m.handleLink(uri.toString(), false));
            return true;
        }
        // Only https URLs with a host are judged further; every other scheme gets no opinion.
        if (!scheme.equals("https") || host == null) return null;
        // localhost serves the bundled pages, which Capacitor handles itself.
        if (host.equals("localhost")) return null;
        // Everything off the company's and the default site's host leaves
        // the WebView.
        if (!host.equals(host(getContext())) && !host.equals(CompanyStore.host(TAH))) {
            for (String h : SIGN_IN_HOSTS) {
                if (h.equals(host)) {
                    // Record that a sign-in page is out.
                    signInAt = System.currentTimeMillis();
                    // Returning true at once stops the WebView loading the page while the tab
                    // opens later on the UI thread. Sign-in hosts go straight to a tab, never to
                    // an installed app. Matching is exact, so a subdomain of them takes the branch
                    // below.
                    getActivity().runOnUiThread(() -> customTab(uri));
                    return true;
                }
            }
            // A link to another site: an installed app for it, else a tab.
            getActivity().runOnUiThread(() -> {
                if (!openInApp(uri)) customTab(uri);
            });
            return true;
        }
        // A null path or query becomes empty, so the tests below cannot throw.
        String path = uri.getPath() == null ? "" : uri.getPath();
        String query = uri.getQuery() == null ? "" : uri.getQuery();
        // The connect flow is told it runs in this app.
        if (path.startsWith("/pwa_hub/connect/start/") && !query.contains("app=fullback")) {
            // Appending makes the reloaded URL's query contain app=fullback, so that navigation
            // passes this test and stays put instead of looping.
            Uri in = uri.buildUpon().appendQueryParameter("app", "fullback").build();
            getActivity().runOnUiThread(() -> getBridge().getWebView().loadUrl(in.toString()));
            return true;
        }
        // Everything else stays and navigates normally.
        return false;
    }

    // performHapticFeedback follows the user's own touch-feedback setting.
    // When it does nothing, a short vibration stands in.
    @PluginMethod
    public void haptic(PluginCall call) {
        // Any unknown style, including "success", takes the default branch.
        final String style = call.getString("style", "success");
        getActivity().runOnUiThread(() -> {
            View web = getBridge().getWebView();
            int effect;
            switch (style) {
                case "selection":
                case "light":
                    // KEYBOARD_TAP needs O_MR1, and REJECT and CONFIRM need R; older devices get
                    // an older constant.
                    effect = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1
                        ? HapticFeedbackConstants.KEYBOARD_TAP
                        : HapticFeedbackConstants.VIRTUAL_KEY;
                    break;
                case "medium":
                    effect = HapticFeedbackConstants.CONTEXT_CLICK;
                    break;
                case "warning":
                    effect = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                        ? HapticFeedbackConstants.REJECT
                        : HapticFeedbackConstants.LONG_PRESS;
                    break;
                default:
                    effect = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                        ? HapticFeedbackConstants.CONFIRM
                        : HapticFeedbackConstants.VIRTUAL_KEY;
                    break;
            }
            // The fallback is a 12 ms buzz when the view is missing or declines. Any failure of
            // the vibrator is swallowed.
            if (web == null || !web.performHapticFeedback(effect)) {
                try {
                    Vibrator vib = (Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE);
                    if (vib != null) vib.vibrate(VibrationEffect.createOneShot(12, VibrationEffect.DEFAULT_AMPLITUDE));
                } catch (Throwable ignored) {}
            }
            call.resolve();
        });
    }

    // Opens the app's own notification settings page.
    @PluginMethod
    public void openNotificationSettings(PluginCall call) {
        Activity act = getActivity();
        act.runOnUiThread(() -> {
            try {
                Intent i = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                    .putExtra(Settings.EXTRA_APP_PACKAGE, act.getPackageName());
                // NEW_TASK opens the settings page in its own task.
                act.startActivity(i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                call.resolve();
            } catch (ActivityNotFoundException e) {
                call.reject("No settings page.");
            }
        });
    }

    // Status 2 when notifications are enabled, 1 when not.
    @PluginMethod
    public void badgeAllowed(PluginCall call) {
        NotificationManagerCompat nm = NotificationManagerCompat.from(getContext());
        boolean granted = nm.areNotificationsEnabled();
        JSObject out = new JSObject();
        out.put("allowed", granted);
        out.put("status", granted ? 2 : 1);
        call.resolve(out);
    }

    // Badges are not set on Android; always reports that none was set.
    @PluginMethod
    public void setBadge(PluginCall call) {
        JSObject out = new JSObject();
        out.put("set", false);
        call.resolve(out);
    }

    // Expires every cookie of the company's origin and the default site,
    // then drops the app's notifications.
    @PluginMethod
    public void clearSession(PluginCall call) {
        CookieManager cm = CookieManager.getInstance();
        // With no saved company, origin() returns TAH and the same origin is simply cleared twice.
        String[] origins = new String[] { origin(getContext()), TAH };
        for (String o : origins) {
            // The cookie string reads like "sid=abc; lang=en". Only the names are kept, and each
            // is expired twice. The limit of 2 keeps a value containing "=" out of the name.
            String cookies = cm.getCookie(o);
            if (cookies == null) continue;
            for (String c : cookies.split(";")) {
                // Both variants: a cookie set without a Domain= is scoped to
                // the exact host, one set with it to the whole domain.
                String name = c.split("=", 2)[0].trim();
                if (name.isEmpty()) continue;
                cm.setCookie(o, name + "=; Max-Age=0; Path=/");
                cm.setCookie(o, name + "=; Max-Age=0; Path=/; Domain=" + CompanyStore.host(o));
            }
        }
        // The expirations are written to storage before the notifications are dropped.
        cm.flush();
        try { NotificationManagerCompat.from(getContext()).cancelAll(); }
        catch (Throwable ignored) {}
        call.resolve();
    }

    // The store Capacitor's Preferences plugin writes to.
    static SharedPreferences capStore(Context c) {
        return c.getSharedPreferences("CapacitorStorage", Context.MODE_PRIVATE);
    }

    // Moves call audio to the asked output. Asking does not oblige the
    // device to honour it.
    @PluginMethod
    public void audioRoute(PluginCall call) {
        final String to = call.getString("to", "earpiece"); // earpiece | speaker | bluetooth | off
        getActivity().runOnUiThread(() -> {
            try {
                AudioManager am = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
                JSObject out = new JSObject();
                out.put("to", to);
                if ("off".equals(to)) {
                    // Release the route, drop back to a normal audio mode.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        am.clearCommunicationDevice();
                    } else {
                        am.setSpeakerphoneOn(false);
                    }
                    am.setMode(AudioManager.MODE_NORMAL);
                    call.resolve(out);
                    return;
                }
                // Communication mode is set first, because the routing below applies to calls in
                // that mode.
                am.setMode(AudioManager.MODE_IN_COMMUNICATION);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    AudioDeviceInfo chosen = null, earpiece = null, headset = null, bt = null;
                    // When several devices share a type, the last one listed is kept.
                    for (AudioDeviceInfo d : am.getAvailableCommunicationDevices()) {
                        int t = d.getType();
                        // Asked for the speaker: take the speaker object directly so it
                        // plays even with a headset attached.
                        if (t == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER && "speaker".equals(to)) chosen = d;
                        if (t == AudioDeviceInfo.TYPE_BUILTIN_EARPIECE) earpiece = d;
                        if (t == AudioDeviceInfo.TYPE_BLUETOOTH_SCO || t == AudioDeviceInfo.TYPE_BLE_HEADSET) bt = d;
                        if (t == AudioDeviceInfo.TYPE_WIRED_HEADSET || t == AudioDeviceInfo.TYPE_WIRED_HEADPHONES
                            || t == AudioDeviceInfo.TYPE_USB_HEADSET) headset = d;
                    }
                    // Otherwise: Bluetooth > wired headset > earpiece.
                    if (chosen == null && !"speaker".equals(to)) {
                        // Bluetooth beats a wired headset, which beats the earpiece, even when
                        // "earpiece" was asked. For example, with a BLE headset and the earpiece
                        // both listed, "earpiece" routes to the headset.
                        chosen = bt != null ? bt : (headset != null ? headset : earpiece);
                    }
                    boolean ok = chosen != null && am.setCommunicationDevice(chosen);
                    // A failed speaker request stays ok=false and keeps whatever route was set;
                    // any other failure clears to the system default and reports ok.
                    if (!ok && !"speaker".equals(to)) {
                        // Nothing could be taken: leave the system's default route.
                        am.clearCommunicationDevice();
                        ok = true;
                    }
                    out.put("ok", ok);
                    // route is the AudioDeviceInfo type constant, or -1 when nothing was chosen.
                    out.put("route", chosen != null ? chosen.getType() : -1);
                } else {
                    // Pre-S: the only handle is the legacy speakerphone flag.
                    am.setSpeakerphoneOn("speaker".equals(to));
                    out.put("ok", true);
                }
                call.resolve(out);
            } catch (Exception e) {
                // Any failure, including a null AudioManager, becomes a rejection carrying the
                // exception's message.
                call.reject("route: " + e.getMessage());
            }
        });
    }
}

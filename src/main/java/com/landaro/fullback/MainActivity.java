package com.landaro.fullback;

import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;

import androidx.activity.OnBackPressedCallback;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import com.getcapacitor.Bridge;
import com.getcapacitor.BridgeActivity;
import com.getcapacitor.CapConfig;
import com.google.firebase.FirebaseApp;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends BridgeActivity {

  /** Hosts the company pages may be loaded from; also the targets of the
   * injected script. */
  private final Set<String> bridgeHosts = new LinkedHashSet<>();
  /**
   * Set when a cn link arrives; onResume's delayed check reads it to tell a sign-in that returned
   * with a link from one that did not.
   */
  private boolean linkSeen;

  /**
   * Removing server.url makes the bridge serve its bundled files, and allowNavigation is limited
   * to the known hosts. Any failure logs and returns null.
   */
  private CapConfig companyConfig() {
    try {
      JSONObject cfg = new JSONObject(readAsset("capacitor.config.json"));
      // allowNavigation is built here from the known company hosts.
      JSONObject server = cfg.optJSONObject("server");
      if (server == null) server = new JSONObject();
      server.remove("url");

      // Cleared so a repeat call does not pile up hosts. loadServerPage and injectCompanyPages
      // read this same set, and the LinkedHashSet drops the second host when both are equal.
      bridgeHosts.clear();
      bridgeHosts.add(CompanyStore.host("https://company.example"));
      bridgeHosts.add(FullbackNative.host(this));
      JSONArray nav = new JSONArray();
      for (String host : bridgeHosts) nav.put(host);
      server.put("allowNavigation", nav);
      server.put("cleartext", false);

      cfg.put("server", server);
      return new CapConfig(getAssets(), cfg);
    } catch (Exception e) {
      Log.e("Fullback", "company config failed", e);
      return null;
    }
  }

  private void migrate() {
    // Drop every non-String value from the plugin store.
    SharedPreferences cap = FullbackNative.capStore(this);
    // The editor is created lazily, so commit only runs when something was removed; commit writes
    // synchronously before the plugins are registered.
    SharedPreferences.Editor cleanup = null;
    for (Map.Entry<String, ?> entry : cap.getAll().entrySet()) {
      if (!(entry.getValue() instanceof String)) {
        if (cleanup == null) cleanup = cap.edit();
        cleanup.remove(entry.getKey());
      }
    }
    if (cleanup != null) cleanup.commit();

    SharedPreferences prefs =
      getSharedPreferences("fullback_native", MODE_PRIVATE);
    // The flag is saved before the import, so the import runs at most once even when it returns
    // early below.
    if (prefs.getBoolean("migrated_v6", false)) return;
    prefs.edit().putBoolean("migrated_v6", true).apply();

    // One-time import of the saved company into the plugin store; an existing
    // session cookie marks the user as signed in.
    if (cap.contains("fb.signed") || cap.contains("fb.origin")) return;
    // Reached only when the store holds neither fb.signed nor fb.origin, so existing plugin state
    // is never overwritten; with no stored origin the apply writes nothing.
    SharedPreferences.Editor in = cap.edit();
    String origin = CompanyStore.origin(this);
    if (origin != null) {
      in.putString("fb.origin", origin);
      String name = CompanyStore.name(this);
      if (!name.isEmpty()) in.putString("fb.company", name);
      try {
        // A session_id cookie for the origin marks the user signed in and not in demo mode; if
        // CookieManager throws, the company is imported unsigned.
        String cookie = CookieManager.getInstance().getCookie(origin);
        if (cookie != null && cookie.contains("session_id="))
          in.putString("fb.signed", "1").putString("fb.demo", "0");
      } catch (Throwable ignored) {}
    }
    in.apply();
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Migration, plugins and config must be in place before the bridge is built.
    Intent first = getIntent();
    // The extras are kept for openFromPush after google.message_id is stripped from the intent, so
    // the intent handed to the bridge no longer carries that push marker.
    Bundle pushExtras = pushExtras(first);
    if (pushExtras != null) first.removeExtra("google.message_id");
    final String cold = linkOf(first);
    migrate();
    registerPlugin(FullbackNative.class);
    registerPlugin(FullbackScreen.class);
    registerPlugin(FullbackCompanyPlugin.class);
    // The inherited config field must be set before super.onCreate, which builds the bridge from
    // it.
    config = companyConfig();
    super.onCreate(savedInstanceState);

    // A server page to open, passed on by loadServerPage.
    if (first != null) pendingPage = first.getStringExtra("fb_open");

    WebView webView = getBridge().getWebView();
    FullbackNative.paintBars(this, FullbackNative.themeDark(this));
    // No pinch zoom and no overscroll glow.
    webView.getSettings().setSupportZoom(false);
    webView.getSettings().setBuiltInZoomControls(false);
    webView.setOverScrollMode(View.OVER_SCROLL_NEVER);

    injectCompanyPages(webView);

    getOnBackPressedDispatcher().addCallback(this,
      new OnBackPressedCallback(true) {
        @Override public void handleOnBackPressed() {
          if (callOnly) { moveTaskToBack(true); return; }
          back();
        }
    });

    // Runs after super.onCreate because setCallOnly reaches the bridge's WebView.
    readCallOnly(first);
    if (pendingPage != null) {
      String page = pendingPage;
      pendingPage = null;
      // pendingPage is cleared before the load is posted 300 ms later, so it is used once.
      ui.postDelayed(() -> loadServerPage(page), 300);
    }
    // With fromIntent true, only a cn result link does anything; other links return without being
    // parked.
    if (cold != null) handleLink(cold, true);
    if (pushExtras != null) openFromPush(pushExtras);
  }

  private final Handler ui = new Handler(Looper.getMainLooper());
  private String pendingPage;   // server page to open once the shell is ready
  /**
   * Static and volatile, so every instance shares it and reads from other threads see the latest
   * value; it is written only through setCallOnly.
   */
  static volatile boolean callOnly;

  /** Switches call-only mode: shown over the lock screen, and told to the page. */
  void setCallOnly(boolean on) {
    // Below API 27 only the flag and the page event change; the window's lock-screen behaviour is
    // left alone.
    callOnly = on;
    runOnUiThread(() -> {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
        setShowWhenLocked(on);
        setTurnScreenOn(on);
      }
      WebView w = getBridge() != null ? getBridge().getWebView() : null;
      if (w != null) w.evaluateJavascript(
        "window.__fbCallOnly=" + (on ? "true" : "false") +
        ";window.dispatchEvent(new Event('fb-callonly'))", null);
    });
  }

  private void readCallOnly(Intent intent) {
    if (intent != null && intent.getBooleanExtra("call_only", false)) {
      KeyguardManager km = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
      // call_only takes effect only if the phone is still locked when the intent arrives;
      // otherwise call-only is switched off.
      setCallOnly(km != null && km.isKeyguardLocked());
    }
  }

  /** Injects Capacitor's bridge script plus shell.js and screenshare.js into
   * the company's pages at document start.
   *
   * Old system WebViews without the feature skip it: the company page still
   * opens, just without the app bar.
   */
  private void injectCompanyPages(WebView webView) {
    if (!WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)) {
      Log.w("Fullback", "WebView too old for document-start scripts; company pages open without the app bar");
      return;
    }
    boolean firebase = false;
    try { firebase = !FirebaseApp.getApps(this).isEmpty(); } catch (Throwable ignored) {}
    Set<String> hosts = new HashSet<>();
    for (String host : bridgeHosts) hosts.add("https://" + host);

    // Capacitor's bridge script, read by reflection.
    String bridge = capacitorJs();
    // The bridge script, when found, comes first, followed by the shell flags and the two asset
    // scripts; a missing asset adds an empty string.
    String injected = (bridge == null ? "" : bridge + "\n") +
      "window.__fullbackFirebase=" + firebase + ";" +
      "window.__fbNativeShell=true;" +
      "window.__fbHome=\"https://localhost/index.html\";\n" +
      readAsset("shell.js") + "\n" + readAsset("screenshare.js");

    try {
      WebViewCompat.addDocumentStartJavaScript(webView, injected, hosts);
    } catch (IllegalArgumentException e) {
      // A malformed host must not kill the activity.
      Log.e("Fullback", "company page script refused", e);
    }
    Log.i("Fullback", "company pages: " + hosts + " firebase=" + firebase
      + " bridge=" + (bridge != null));
  }

  /** Capacitor's own script, read through the private Bridge.getJSInjector();
   * null when it cannot be found. */
  private String capacitorJs() {
    // Any reflection failure, such as a renamed private method, ends in the catch and yields null.
    try {
      Method getInjector =
        Bridge.class.getDeclaredMethod("getJSInjector");
      getInjector.setAccessible(true);
      Object injector = getInjector.invoke(getBridge());
      if (injector == null) return null;
      Method getScript = injector.getClass().getDeclaredMethod("getScriptString");
      getScript.setAccessible(true);
      return (String) getScript.invoke(injector);
    } catch (Throwable t) {
      Log.e("Fullback", "bridge script not found; company pages fall back to the plain bar", t);
      return null;
    }
  }

  /** Opens a server page: in this activity when its host is known, otherwise
   * in a fresh activity that rebuilds the config. */
  void loadServerPage(String url) {
    Uri uri = Uri.parse(url);
    String host = uri.getHost();
    // A URL without a host, such as a relative path, or one whose host is in bridgeHosts loads in
    // place.
    if (host == null || bridgeHosts.contains(host)) {
      getBridge().getWebView().loadUrl(url);
      return;
    }
    // Any other host restarts the activity with fb_open, which onCreate turns into pendingPage
    // after companyConfig has rebuilt the navigation list; the transition animation is suppressed.
    Intent intent = new Intent(this, MainActivity.class)
      .putExtra("fb_open", url)
      .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    finish();
    startActivity(intent);
    overridePendingTransition(0, 0);
  }

  private boolean onBundled() {
    String url = getBridge().getWebView().getUrl();
    // A null URL counts as bundled, since nothing has been loaded yet.
    return url == null || url.startsWith("https://localhost/");
  }

  /** Hardware back walks the app page first. */
  private void back() {
    WebView web = getBridge().getWebView();
    // Captured before the asynchronous script call, so the decision follows the page that was
    // showing when back was pressed.
    final boolean bundled = onBundled();
    web.evaluateJavascript(
      "(function(){try{return window.__fbBack?String(window.__fbBack()):'';}catch(e){return '';}})()",
      handled -> {
        // evaluateJavascript returns JSON, so the string 1 arrives quoted.
        if ("\"1\"".equals(handled)) return;      // handled by the page
        if (bundled) moveTaskToBack(true);        // top: back to the phone's own screens
        else web.loadUrl("https://localhost/index.html");   // a company page: back to the app
      }
    );
  }

  @Override
  protected void onNewIntent(Intent intent) {
    // Same order as onCreate: the push marker is stripped before the intent is passed to super.
    Bundle pushExtras = pushExtras(intent);
    if (pushExtras != null) intent.removeExtra("google.message_id");
    super.onNewIntent(intent);
    readCallOnly(intent);
    String link = linkOf(intent);
    if (link != null) handleLink(link, true);
    if (pushExtras != null) openFromPush(pushExtras);
  }

  @Override
  public void onResume() {
    super.onResume();
    askCallScreen();
    // Call-only ends as soon as the user has unlocked the phone.
    if (callOnly) {
      KeyguardManager km = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
      if (km != null && !km.isKeyguardLocked()) setCallOnly(false);
    }
    // A pending sign-in that comes back without a link shows the denied
    // connect page.
    if (FullbackNative.signInAt > 0) {
      // Snapshot of signInAt. If it is unchanged and no cn link has set linkSeen 700 ms later, the
      // connect page shows denied; a cn link in between clears signInAt, which stops this.
      final long armed = FullbackNative.signInAt;
      linkSeen = false;
      ui.postDelayed(() -> {
        if (FullbackNative.signInAt == armed && !linkSeen) {
          FullbackNative.signInAt = 0;
          showConnect("denied");
        }
      }, 700);
    }
  }

  /** With a linked VoIP account but no full-screen intent permission, offers
   * to open the settings for it. */
  private void askCallScreen() {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) return;
    try {
      NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
      if (nm == null || nm.canUseFullScreenIntent()) return;
      boolean linked = false;
      // Any plugin-store key containing voip@ counts as a linked account.
      for (String key : FullbackNative.capStore(this).getAll().keySet())
        if (key.contains("voip@")) { linked = true; break; }
      if (!linked) return;
      SharedPreferences prefs = getSharedPreferences("fullback_native", MODE_PRIVATE);
      long now = System.currentTimeMillis();
      // At most once a week.
      if (now - prefs.getLong("fsi_asked", 0) < 7L * 24 * 3600_000) return;
      prefs.edit().putLong("fsi_asked", now).apply();
      boolean fr = Locale.getDefault().getLanguage().startsWith("fr");
      new AlertDialog.Builder(this)
        .setTitle(fr ? "Recevoir les appels écran verrouillé" : "Answer calls on a locked phone")
        .setMessage(fr
          ? "Activez « Notifications plein écran » pour Fullback : un appel s'affiche en grand avec Répondre, même téléphone verrouillé."
          : "Turn on Full-screen notifications for Fullback so a call shows big with Answer, even when the phone is locked.")
        .setPositiveButton(fr ? "Activer" : "Turn on", (d, w) -> {
          try {
            startActivity(new Intent(
              Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT,
              Uri.parse("package:" + getPackageName())));
          } catch (Exception e) { Log.w("Fullback", "full-screen settings", e); }
        })
        .setNegativeButton(fr ? "Plus tard" : "Not now", null)
        .show();
    } catch (Exception e) { Log.w("Fullback", "askCallScreen", e); }
  }

  /** While a call or screen share runs, keeps the WebView visible and its
   * timers running after the activity leaves the foreground. */
  private void keepCallAlive() {
    WebView w = getBridge() != null ? getBridge().getWebView() : null;
    // Resumes the WebView after the activity pauses it, but only while either service reports
    // running.
    if (w != null && (ScreenShareService.running || CallService.running)) {
      w.dispatchWindowVisibilityChanged(View.VISIBLE);
      w.onResume();
      w.resumeTimers();
    }
  }

  @Override
  public void onPause() {
    super.onPause();
    // Posted, not called, so it runs after the pause has completed.
    if (ScreenShareService.running || CallService.running)
      ui.postDelayed(this::keepCallAlive, 150);
  }

  @Override
  public void onStop() {
    super.onStop();
    if (ScreenShareService.running || CallService.running) {
      // A second pass at 800 ms repeats the resume after the stop has settled.
      ui.postDelayed(this::keepCallAlive, 150);
      ui.postDelayed(this::keepCallAlive, 800);
    }
  }

  private static String linkOf(Intent intent) {
    // Only VIEW intents with the fullback scheme count; all else returns null.
    if (intent == null || !Intent.ACTION_VIEW.equals(intent.getAction())) return null;
    Uri data = intent.getData();
    if (data == null || !"fullback".equals(data.getScheme())) return null;
    return data.toString();
  }

  /** Handles a fullback:// link: a cn result shows the connect page; any other
   * link is parked for the bundled page unless {fromIntent} is set. */
  void handleLink(String link, boolean fromIntent) {
    Uri uri = Uri.parse(link);
    String cn = null;
    // Opaque URIs cannot have query parameters, so only hierarchical links are checked for cn.
    if (uri.isHierarchical()) cn = uri.getQueryParameter("cn");
    if (cn != null) {
      linkSeen = true;
      FullbackNative.signInAt = 0;
      if (!cn.matches("^[a-z_]{1,20}$")) cn = "failed";   // never trust a URL
      showConnect(cn);
      return;
    }
    if (fromIntent) return;
    // Parked for the bundled page: if it is already showing, it is asked to take the link;
    // otherwise the bundled page is loaded.
    FullbackNative.pendingLink = link;
    WebView web = getBridge().getWebView();
    if (onBundled())
      web.evaluateJavascript("window.__fullbackApp&&window.__fullbackApp.takeLink()", null);
    else
      web.loadUrl("https://localhost/index.html");
  }

  /** Shows the company's connect page with the given outcome. */
  private void showConnect(String result) {
    FullbackNative.paintBars(this, FullbackNative.themeDark(this));
    // Routed through loadServerPage, so an origin outside bridgeHosts restarts the activity.
    loadServerPage(FullbackNative.origin(this) + "/my/connect?cn=" + result);
  }

  /** Extras of a push, recognised by google.message_id; null otherwise. */
  private static Bundle pushExtras(Intent intent) {
    Bundle extras = intent != null ? intent.getExtras() : null;
    return extras != null && extras.containsKey("google.message_id") ? extras : null;
  }

  /** Opens a push destination: the path of its "url", or "/my/tasks/<id>" for a
   * ("project.task", res_id) push. */
  private void openFromPush(Bundle extras) {
    Object url = extras.get("url");
    String path = url != null ? String.valueOf(url).replaceFirst("^https?://[^/]+", "") : null;
    if (path == null || !path.startsWith("/") || path.startsWith("//")) path = null;
    Object model = extras.get("model"), res = extras.get("res_id");
    if (path == null && "project.task".equals(String.valueOf(model))
        && res != null && String.valueOf(res).matches("\\d+")) path = "/my/tasks/" + res;
    if (path == null) return;
    // Parked as a link; the bundled page is polled until it takes it.
    FullbackNative.pendingLink = "fullback://open?path=" + Uri.encode(path);
    // An array so the callback can count; 40 tries at 500 ms give up after about 20 seconds.
    final int[] tries = {0};
    if (!onBundled()) getBridge().getWebView().loadUrl("https://localhost/index.html");
    ui.post(new Runnable() { @Override public void run() {
      getBridge().getWebView().evaluateJavascript(
        "(function(){if(window.__fullbackApp&&document.readyState!=='loading')"
        + "{window.__fullbackApp.takeLink();return 'done';}return 'wait';})()",
        r -> { if (!"\"done\"".equals(r) && ++tries[0] < 40) ui.postDelayed(this, 500); }
      );
    }});
  }

  private String readAsset(String name) {
    try (InputStream in = getAssets().open(name)) {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      byte[] buf = new byte[8192];
      int n;
      while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
      return out.toString(StandardCharsets.UTF_8.name());
    } catch (Exception e) {
      Log.e("Fullback", name + " missing", e);
      // A missing asset is logged and read as an empty string, so callers always get text.
      return "";
    }
  }

  /** A finishing activity also stops the call service. */
  @Override
  public void onDestroy() {
    super.onDestroy();
    // isFinishing is false when the system recreates the activity, so the call service survives
    // recreation.
    if (isFinishing()) stopService(new Intent(this, CallService.class));
  }

}

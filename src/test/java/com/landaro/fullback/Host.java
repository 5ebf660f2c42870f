package com.landaro.fullback;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.webkit.WebView;

import com.google.firebase.provider.FirebaseInitProvider;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

/**
 * Starts the app in Robolectric as Android does and talks to its plugins as a page's script
 * does: through the object that Capacitor adds to the WebView as androidBridge.
 */
final class Host {
  final ActivityController<MainActivity> controller;
  /** Every script that the app asked the WebView to run, in order. */
  final List<String> scripts = new ArrayList<>();
  private String seen;
  private int callbacks;

  private Host(Intent intent) {
    // The app's static state outlives an activity; each start here begins from a fresh process.
    FullbackNative.pendingLink = null;
    FullbackNative.signInAt = 0;
    MainActivity.callOnly = false;
    ScreenShareService.running = false;
    // The phone's WebView provider, which Robolectric has none of.
    PackageInfo webView = new PackageInfo();
    webView.packageName = "com.google.android.webview";
    webView.versionName = "130.0.0.0";
    ShadowWebView.setCurrentWebViewPackage(webView);
    // Android creates the manifest's providers before anything else; Robolectric leaves it to us.
    Robolectric.setupContentProvider(FirebaseInitProvider.class, "com.landaro.fullback.firebaseinitprovider");
    controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
    idle(0);
  }

  static Host start(Intent intent) {
    return new Host(intent);
  }

  static Host start() {
    return start(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
  }

  /** The running activity; a recreated one replaces the first. */
  MainActivity activity() {
    return controller.get();
  }

  WebView web() {
    return activity().getBridge().getWebView();
  }

  String url() {
    return shadowOf(web()).getLastLoadedUrl();
  }

  /** Runs the main looper's tasks for the given time, keeping each script the WebView ran. */
  void idle(long ms) {
    ShadowLooper main = shadowOf(Looper.getMainLooper());
    long end = SystemClock.uptimeMillis() + ms;
    for (long next; (next = main.getNextScheduledTaskTime().toMillis()) != 0 && next <= end; ) {
      main.runOneTask();
      keep();
    }
    if (end > SystemClock.uptimeMillis()) main.idleFor(Duration.ofMillis(end - SystemClock.uptimeMillis()));
    keep();
  }

  private void keep() {
    String js = shadowOf(web()).getLastEvaluatedJavascript();
    if (js != null && js != seen) { scripts.add(js); seen = js; }
  }

  boolean ran(String part) {
    keep();
    for (String js : scripts) if (js.contains(part)) return true;
    return false;
  }

  /** Calls a plugin method as a page does; returns Capacitor's answer ({success, data | error}). */
  JSONObject call(String plugin, String method, String options) throws Exception {
    return answer(send(plugin, method, options));
  }

  /** Waits for the first answer to a call that send posted. */
  JSONObject answer(String id) throws Exception {
    for (int i = 0; i < 200; i++) {
      idle(0);
      List<JSONObject> answers = answers(id);
      if (!answers.isEmpty()) return answers.get(0);
      Thread.sleep(10);
    }
    throw new AssertionError("no answer to call " + id);
  }

  /** Posts a plugin call as a page does, without waiting; returns its callback id. */
  String send(String plugin, String method, String options) throws Exception {
    String id = String.valueOf(++callbacks);
    Object bridge = shadowOf(web()).getJavascriptInterface("androidBridge");
    bridge.getClass().getMethod("postMessage", String.class).invoke(bridge, new JSONObject()
        .put("type", "message").put("callbackId", id).put("pluginId", plugin)
        .put("methodName", method).put("options", new JSONObject(options)).toString());
    return id;
  }

  /** Every answer that the page got for a call so far: one, or each event of a listener. */
  List<JSONObject> answers(String id) throws Exception {
    keep();
    List<JSONObject> out = new ArrayList<>();
    for (String js : scripts) {
      if (js.startsWith("window.Capacitor.fromNative(") && js.contains("\"callbackId\":\"" + id + "\"")) {
        out.add(new JSONObject(js.substring(28, js.length() - 1)));
      }
    }
    return out;
  }
}

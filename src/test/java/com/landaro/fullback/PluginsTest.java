/*
 * Calls native plugin methods the way the page does, through Host.call. It checks the answers and
 * their effects on Android: started activities and services, audio routing, cookies,
 * notifications, and the stored company and theme. The data and error helpers assert a call's
 * success flag first, so each test reads only the payload or the message. The navigation rule and
 * the static address checks are tested directly on the plugin instance and its class.
 */
package com.landaro.fullback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.net.Uri;
import android.provider.Settings;
import android.webkit.CookieManager;

import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.shadows.ShadowApplication;

@RunWith(RobolectricTestRunner.class)
public class PluginsTest {
  private final Context ctx = RuntimeEnvironment.getApplication();
  private final ShadowApplication shadowApp = shadowOf(RuntimeEnvironment.getApplication());
  /**
   * JUnit makes a new instance for each test, so every test begins with a freshly started app.
   */
  private final Host app = Host.start();

  private JSONObject data(String plugin, String method, String options) throws Exception {
    JSONObject answer = app.call(plugin, method, options);
    assertTrue(answer.toString(), answer.getBoolean("success"));
    // A method that resolves without data yields an empty object, so callers can test optional
    // fields with has.
    return answer.optJSONObject("data") == null ? new JSONObject() : answer.getJSONObject("data");
  }

  private String error(String plugin, String method, String options) throws Exception {
    JSONObject answer = app.call(plugin, method, options);
    assertFalse(answer.getBoolean("success"));
    // A rejection carries its reason in error.message.
    return answer.getJSONObject("error").getString("message");
  }

  @Test
  public void requestReviewWithoutGooglePlayAnswersNotOk() throws Exception {
    JSONObject out = data("FullbackNative", "requestReview", "{}");
    assertFalse(out.getBoolean("ok"));
    // Robolectric has no Play review flow, so the answer is a refusal whose why is one of these
    // two values.
    assertTrue(Arrays.asList("no_flow", "error").contains(out.getString("why")));
  }

  @Test
  public void callStateRunsTheCallServiceAndEndsCallOnly() throws Exception {
    data("FullbackNative", "callState", "{on:true, title:'Ann'}");
    Intent started = shadowApp.getNextStartedService();
    assertEquals(CallService.class.getName(), started.getComponent().getClassName());
    // The title from the page reaches the service as the title extra.
    assertEquals("Ann", started.getStringExtra("title"));

    app.activity().setCallOnly(true);
    // callOnly reports the activity's current call-only flag.
    assertTrue(data("FullbackNative", "callOnly", "{}").getBoolean("on"));
    data("FullbackNative", "callState", "{on:false}");
    assertEquals(CallService.class.getName(), shadowApp.getNextStoppedService().getComponent().getClassName());
    // Ending the call both stops the service and clears call-only.
    assertFalse(data("FullbackNative", "callOnly", "{}").getBoolean("on"));

    app.activity().setCallOnly(true);
    shadowOf(ctx.getSystemService(KeyguardManager.class)).setKeyguardLocked(false);
    // unlockApp with the keyguard unlocked ends call-only.
    data("FullbackNative", "unlockApp", "{}");
    assertFalse(MainActivity.callOnly);
  }

  @Test
  public void speakerAndAudioRoutes() throws Exception {
    AudioManager am = ctx.getSystemService(AudioManager.class);
    data("FullbackNative", "speaker", "{on:true}");
    assertEquals(AudioManager.MODE_IN_COMMUNICATION, am.getMode());
    // Turning the speaker on also switches the audio mode to communication.
    assertTrue(am.isSpeakerphoneOn());
    data("FullbackNative", "speaker", "{on:false}");
    assertFalse(am.isSpeakerphoneOn());

    // One device of each type that routing chooses between.
    int[] types = {AudioDeviceInfo.TYPE_BUILTIN_EARPIECE, AudioDeviceInfo.TYPE_BUILTIN_SPEAKER,
        AudioDeviceInfo.TYPE_WIRED_HEADSET, AudioDeviceInfo.TYPE_BLUETOOTH_SCO};
    AudioDeviceInfo[] all = new AudioDeviceInfo[types.length];
    for (int i = 0; i < types.length; i++) all[i] = AudioDeviceInfoBuilder.newBuilder().setType(types[i]).build();
    shadowOf(am).setAvailableCommunicationDevices(Arrays.asList(all));
    assertRoute("speaker", AudioDeviceInfo.TYPE_BUILTIN_SPEAKER);
    // Asking for earpiece picks Bluetooth SCO when it is present, ahead of the built-in earpiece.
    assertRoute("earpiece", AudioDeviceInfo.TYPE_BLUETOOTH_SCO);
    shadowOf(am).setAvailableCommunicationDevices(Arrays.asList(all[0], all[1], all[2]));
    // Without SCO, a bluetooth request falls back to the wired headset.
    assertRoute("bluetooth", AudioDeviceInfo.TYPE_WIRED_HEADSET);
    shadowOf(am).setAvailableCommunicationDevices(Arrays.asList(all[0], all[1]));
    // With neither a headset nor SCO, earpiece means the built-in earpiece.
    assertRoute("earpiece", AudioDeviceInfo.TYPE_BUILTIN_EARPIECE);
    shadowOf(am).setAvailableCommunicationDevices(Arrays.asList(all[0]));
    // With only the earpiece left, a speaker request finds no device and answers ok false with
    // route -1.
    JSONObject none = data("FullbackNative", "audioRoute", "{to:'speaker'}");
    assertFalse(none.getBoolean("ok"));
    assertEquals(-1, none.getInt("route"));

    // off clears the chosen device and returns the audio mode to normal.
    data("FullbackNative", "audioRoute", "{to:'off'}");
    assertNull(am.getCommunicationDevice());
    assertEquals(AudioManager.MODE_NORMAL, am.getMode());
  }

  private void assertRoute(String to, int type) throws Exception {
    JSONObject out = data("FullbackNative", "audioRoute", "{to:'" + to + "'}");
    assertTrue(out.getBoolean("ok"));
    assertEquals(type, out.getInt("route"));
    // The reported route must match the device actually set on AudioManager.
    assertEquals(type, ctx.getSystemService(AudioManager.class).getCommunicationDevice().getType());
  }

  @Test
  public void setCompanyTakesOnlyACleanOriginAndTheThemeIsKept() throws Exception {
    // A trailing slash is dropped from the stored origin.
    data("FullbackNative", "setCompany", "{url:'https://acme.example/'}");
    assertEquals("https://acme.example", CompanyStore.origin(ctx));
    // Plain http, a path, and a host without a dot are all refused, and the stored origin stays as
    // it was.
    for (String bad : new String[] {"http://acme.example", "https://acme.example/x", "https://acme"}) {
      assertEquals("Not a company address.", error("FullbackNative", "setCompany", "{url:'" + bad + "'}"));
    }
    assertEquals("https://acme.example", CompanyStore.origin(ctx));

    data("FullbackNative", "setTheme", "{dark:true}");
    // The dark theme is both stored and applied to the window background.
    assertTrue(data("FullbackNative", "getTheme", "{}").getBoolean("dark"));
    assertEquals(Color.rgb(11, 20, 36),
        ((ColorDrawable) app.activity().getWindow().getDecorView().getBackground()).getColor());
  }

  @Test
  public void openPageGoHomeAndTakeLink() throws Exception {
    data("FullbackNative", "openPage", "{path:'/my/tasks/5'}");
    // With no company saved, pages open on mainsite.example.
    assertEquals("https://mainsite.example/my/tasks/5", app.url());
    // A path not under /my/, a relative path and a path starting with // are all refused.
    for (String bad : new String[] {"/evil", "my/tasks", "//x"}) {
      assertEquals("This page does not open in the app.",
          error("FullbackNative", "openPage", "{path:'" + bad + "'}"));
    }
    data("FullbackNative", "goHome", "{}");
    assertEquals("https://localhost/index.html", app.url());
    FullbackNative.pendingLink = "fullback://open?path=%2Fmy%2Fchat";
    // takeLink hands out the parked link once, and the next call answers without a url.
    assertEquals(FullbackNative.pendingLink, data("FullbackNative", "takeLink", "{}").getString("url"));
    assertFalse(data("FullbackNative", "takeLink", "{}").has("url"));
  }

  @Test
  public void openExternalHandsWebAndMailLinksOnAndRefusesOthers() throws Exception {
    data("FullbackNative", "openExternal", "{url:'https://docs.example/a'}");
    Intent web = shadowApp.getNextStartedActivity();
    // A web link goes to another app as a VIEW intent with the link as data.
    assertEquals(Intent.ACTION_VIEW, web.getAction());
    assertEquals("https://docs.example/a", web.getDataString());
    data("FullbackNative", "openExternal", "{url:'mailto:ann@acme.example'}");
    assertEquals("mailto:ann@acme.example", shadowApp.getNextStartedActivity().getDataString());
    // An ftp link and a missing url are both refused with the same message.
    assertEquals("Not a web link.", error("FullbackNative", "openExternal", "{url:'ftp://x.example/f'}"));
    assertEquals("Not a web link.", error("FullbackNative", "openExternal", "{}"));
  }

  @Test
  public void theNavigationRule() {
    // The rule answers in three values: true when the plugin handles the load itself, FALSE to let
    // the WebView load it, and null for no decision.
    FullbackNative plugin = (FullbackNative) app.activity().getBridge().getPlugin("FullbackNative").getInstance();
    assertTrue(plugin.shouldOverrideLoad(Uri.parse("fullback://open?path=%2Fmy%2Fchat")));
    assertEquals("fullback://open?path=%2Fmy%2Fchat", FullbackNative.pendingLink);

    assertTrue(plugin.shouldOverrideLoad(Uri.parse("https://login.live.com/x")));
    // A sign-in page opens outside the app and stamps signInAt.
    assertTrue(FullbackNative.signInAt > 0);
    assertEquals("https://login.live.com/x", shadowApp.getNextStartedActivity().getDataString());
    // Other outside sites open in another app too.
    assertTrue(plugin.shouldOverrideLoad(Uri.parse("https://news.example/a")));
    assertEquals("https://news.example/a", shadowApp.getNextStartedActivity().getDataString());

    assertTrue(plugin.shouldOverrideLoad(Uri.parse("https://mainsite.example/pwa_hub/connect/start/1?a=b")));
    // A connect start link is loaded in the WebView with app=fullback appended to its query, so
    // ?a=b becomes ?a=b&app=fullback.
    assertEquals("https://mainsite.example/pwa_hub/connect/start/1?a=b&app=fullback", app.url());
    // The rewritten link itself loads as it is, so loading it does not rewrite it again.
    assertEquals(Boolean.FALSE, plugin.shouldOverrideLoad(Uri.parse(app.url())));
    assertEquals(Boolean.FALSE, plugin.shouldOverrideLoad(Uri.parse("https://mainsite.example/my/tasks")));
    // The bundled page and plain-http addresses get no decision.
    assertNull(plugin.shouldOverrideLoad(Uri.parse("https://localhost/index.html")));
    assertNull(plugin.shouldOverrideLoad(Uri.parse("http://mainsite.example/")));
  }

  @Test
  public void hapticSettingsAndBadges() throws Exception {
    // Each haptic style only has to resolve successfully.
    for (String style : new String[] {"selection", "medium", "warning", "success"}) {
      data("FullbackNative", "haptic", "{style:'" + style + "'}");
    }
    data("FullbackNative", "openNotificationSettings", "{}");
    Intent settings = shadowApp.getNextStartedActivity();
    assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, settings.getAction());
    assertEquals("com.landaro.fullback", settings.getStringExtra(Settings.EXTRA_APP_PACKAGE));
    JSONObject badge = data("FullbackNative", "badgeAllowed", "{}");
    assertTrue(badge.getBoolean("allowed"));
    // Badges are reported as allowed with status 2, yet setBadge reports that it set nothing.
    assertEquals(2, badge.getInt("status"));
    assertFalse(data("FullbackNative", "setBadge", "{count:3}").getBoolean("set"));
  }

  @Test
  public void clearSessionExpiresTheCookiesAndDropsTheNotifications() throws Exception {
    // Saving a company makes its origin one of the sites whose cookies are cleared.
    CompanyStore.save(ctx, "https://acme.example", "", "");
    CookieManager cm = CookieManager.getInstance();
    cm.setCookie("https://acme.example", "session_id=a; Path=/");
    // A cookie set with a Domain attribute is expired as well.
    cm.setCookie("https://acme.example", "lang=en; Path=/; Domain=acme.example");
    // A value that contains '=' still leaves the name sid.
    cm.setCookie("https://mainsite.example", "sid=b=c; Path=/");
    NotificationManager nm = ctx.getSystemService(NotificationManager.class);
    nm.notify(5, new Notification.Builder(ctx, "x").setSmallIcon(R.drawable.ic_stat_fullback).build());
    data("FullbackNative", "clearSession", "{}");
    // Robolectric's cookie store keeps an expired cookie's name with an empty value.
    assertEquals("session_id=; lang=", cm.getCookie("https://acme.example"));
    assertEquals("sid=", cm.getCookie("https://mainsite.example"));
    // Every posted notification is cancelled.
    assertEquals(0, shadowOf(nm).size());
  }

  @Test
  public void companyPageGetSetAndClear() throws Exception {
    JSONObject none = data("FullbackCompany", "get", "{}");
    assertEquals("", none.getString("url"));
    // An address without a scheme is refused.
    assertEquals("bad address", error("FullbackCompany", "set", "{url:'acme'}"));
    MainActivity first = app.activity();
    data("FullbackCompany", "set", "{url:'https://acme.example', code:'ac', name:'Acme'}");
    // Saving a company restarts the activity, so a different instance runs afterwards.
    assertTrue(first != app.activity());
    JSONObject saved = data("FullbackCompany", "get", "{}");
    assertEquals("https://acme.example", saved.getString("url"));
    assertEquals("ac", saved.getString("code"));
    assertEquals("Acme", saved.getString("name"));
    first = app.activity();
    data("FullbackCompany", "clear", "{}");
    // Clearing the company restarts the activity too.
    assertTrue(first != app.activity());
    assertEquals("", data("FullbackCompany", "get", "{}").getString("url"));
    app.web().loadUrl("https://mainsite.example/my/tasks");
    // From a server page the company can't be set, and nothing is stored.
    assertEquals("not allowed here", error("FullbackCompany", "set", "{url:'https://acme.example'}"));
    assertNull(CompanyStore.origin(ctx));
  }

  @Test
  public void allowedPathsAndCleanAddresses() {
    // A query string may follow a path under /my/.
    assertTrue(FullbackNative.allowedPath("/my/tasks/42?x=1"));
    // Refused here are null, a relative path, a path starting with // and /mytasks, which lacks
    // the slash after /my.
    for (String bad : new String[] {null, "my/tasks", "//my/tasks", "/mytasks"}) {
      assertFalse(String.valueOf(bad), FullbackNative.allowedPath(bad));
    }
    // clean trims spaces, lowercases the scheme and host, and drops the trailing slash.
    assertEquals("https://acme.example", CompanyStore.clean("  HTTPS://Acme.Example/ "));
    // Also refused are an address without a scheme, an explicit port and an overlong host; the
    // last host is 128 characters long.
    for (String bad : new String[] {null, "acme.example", "https://acme.example:8443",
        "https://" + "a".repeat(120) + ".example"}) {
      assertNull(bad, CompanyStore.clean(bad));
    }
  }
}

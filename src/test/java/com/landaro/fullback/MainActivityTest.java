/*
 * Starts MainActivity through Host with different launch intents and checks where the WebView
 * lands and what is left behind. The checks cover the page loaded, links parked in
 * FullbackNative.pendingLink, scripts run, activities and services started or stopped, dialogs
 * shown and stored preferences. Company, theme and lock state are set directly through
 * CompanyStore, SharedPreferences and the keyguard shadow before or between starts. Later intents
 * reach the same activity through the controller's newIntent.
 */
package com.landaro.fullback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.provider.Settings;
import android.webkit.CookieManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  private final Context ctx = RuntimeEnvironment.getApplication();
  private final ShadowApplication shadowApp = shadowOf(RuntimeEnvironment.getApplication());

  private static Intent view(String link) {
    return new Intent(Intent.ACTION_VIEW, Uri.parse(link));
  }

  /**
   * Sets whether the emulated keyguard reports the device as locked.
   */
  private void lock(boolean locked) {
    shadowOf(ctx.getSystemService(KeyguardManager.class)).setKeyguardLocked(locked);
  }

  @Test
  public void startOpensTheBundledPageWithEveryPluginAndTheSavedTheme() {
    // A dark theme saved before start is applied at start, giving the window the background
    // rgb(11, 20, 36) checked below.
    ctx.getSharedPreferences("fullback_native", Context.MODE_PRIVATE).edit().putBoolean("dark", true).apply();
    CompanyStore.save(ctx, "https://acme.example", "", "");
    Host app = Host.start();
    assertEquals("https://localhost/index.html", app.url());
    for (String id : new String[] {"FullbackNative", "FullbackScreen", "FullbackCompany",
        "App", "Preferences", "PushNotifications"}) {
      assertNotNull(id, app.activity().getBridge().getPlugin(id));
    }
    // The saved company's host follows the built-in company.example in the navigation allow list.
    assertEquals("[company.example, acme.example]",
        java.util.Arrays.toString(app.activity().getBridge().getConfig().getAllowNavigation()));
    assertEquals(Color.rgb(11, 20, 36),
        ((ColorDrawable) app.activity().getWindow().getDecorView().getBackground()).getColor());
  }

  @Test
  public void signInResultLinkOpensTheConnectPage() {
    Host app = Host.start(view("fullback://auth?cn=ok"));
    // With no saved company, the connect page is on mainsite.example; with one saved, it is on the
    // company's origin.
    assertEquals("https://mainsite.example/my/connect?cn=ok", app.url());
    CompanyStore.save(ctx, "https://acme.example", "", "");
    app = Host.start(view("fullback://auth?cn=ok"));
    app.controller.newIntent(view("fullback://auth?cn=Bad-1"));
    // A cn value other than ok, here Bad-1, comes back as cn=failed.
    assertEquals("https://acme.example/my/connect?cn=failed", app.url());
  }

  @Test
  public void aFullbackLinkIsParkedForTheBundledPage() {
    Host app = Host.start();
    String link = "fullback://open?path=%2Fmy%2Ftasks%2F3";
    // A fullback link is claimed by the WebView client and parked, and the bundled page is asked
    // by script to take it.
    assertTrue(shadowOf(app.web()).getWebViewClient().shouldOverrideUrlLoading(app.web(), link));
    assertEquals(link, FullbackNative.pendingLink);
    assertTrue(app.ran("window.__fullbackApp&&window.__fullbackApp.takeLink()"));
    app.web().loadUrl("https://mainsite.example/my/tasks");
    // On a server page, the same link instead sends the WebView back to the bundled page.
    shadowOf(app.web()).getWebViewClient().shouldOverrideUrlLoading(app.web(), link);
    assertEquals("https://localhost/index.html", app.url());
  }

  @Test
  public void aTappedPushOpensItsPage() {
    // The google.message_id extra marks the intent as a tapped push.
    Intent push = new Intent(Intent.ACTION_MAIN).putExtra("google.message_id", "1")
        .putExtra("url", "https://acme.example/my/tasks/9?x=1");
    Host app = Host.start(push);
    // Only the path and query of the push url are kept, encoded into a fullback open link; the
    // host is dropped.
    assertEquals("fullback://open?path=" + Uri.encode("/my/tasks/9?x=1"), FullbackNative.pendingLink);
    assertTrue(app.ran("window.__fullbackApp.takeLink();return 'done'"));
    // Cleared so that the next assertion sees only what the second push parked.
    FullbackNative.pendingLink = null;
    // A model of project.task with a numeric res_id maps to /my/tasks/<id>, here /my/tasks/12.
    app.controller.newIntent(new Intent().putExtra("google.message_id", "2")
        .putExtra("model", "project.task").putExtra("res_id", "12"));
    assertEquals("fullback://open?path=%2Fmy%2Ftasks%2F12", FullbackNative.pendingLink);
  }

  @Test
  public void aPushWithoutADestinationParksNothing() {
    Host app = Host.start(new Intent().putExtra("google.message_id", "1"));
    // A res_id that isn't all digits parks nothing.
    app.controller.newIntent(new Intent().putExtra("google.message_id", "2")
        .putExtra("model", "project.task").putExtra("res_id", "12x"));
    // A url starting with // parks nothing either.
    app.controller.newIntent(new Intent().putExtra("google.message_id", "3").putExtra("url", "//evil.example/x"));
    assertNull(FullbackNative.pendingLink);
  }

  @Test
  public void backAsksThePageThenLeavesOrGoesHome() {
    Host app = Host.start();
    app.activity().getOnBackPressedDispatcher().onBackPressed();
    // Back first asks the page through window.__fbBack and acts on the string the page returns.
    assertTrue(shadowOf(app.web()).getLastEvaluatedJavascript().contains("window.__fbBack"));
    // A non-empty answer means the page handled back, so the task stays in front.
    shadowOf(app.web()).getLastEvaluatedJavascriptCallback().onReceiveValue("\"1\"");
    assertFalse(shadowOf(app.activity()).isTaskMovedToBack());
    // An empty answer moves the task behind others.
    shadowOf(app.web()).getLastEvaluatedJavascriptCallback().onReceiveValue("\"\"");
    assertTrue(shadowOf(app.activity()).isTaskMovedToBack());

    app.web().loadUrl("https://mainsite.example/my/tasks");
    app.activity().getOnBackPressedDispatcher().onBackPressed();
    // On a server page, a null answer returns the WebView to the bundled page.
    shadowOf(app.web()).getLastEvaluatedJavascriptCallback().onReceiveValue("null");
    assertEquals("https://localhost/index.html", app.url());
  }

  @Test
  public void callOnlyShowsOverTheLockScreenUntilUnlocked() {
    lock(true);
    // Starting with call_only while locked sets the static flag and tells the page through the
    // fb-callonly event.
    Host app = Host.start(new Intent().putExtra("call_only", true));
    assertTrue(MainActivity.callOnly);
    assertTrue(app.ran("window.__fbCallOnly=true;window.dispatchEvent(new Event('fb-callonly'))"));
    app.activity().getOnBackPressedDispatcher().onBackPressed();
    // In call-only mode, back moves the task away.
    assertTrue(shadowOf(app.activity()).isTaskMovedToBack());
    app.controller.pause();
    lock(false);
    // Resuming with the device unlocked clears call-only.
    app.controller.resume();
    assertFalse(MainActivity.callOnly);
    app.controller.newIntent(new Intent().putExtra("call_only", true));
    // Once the device is unlocked, a new call_only intent does not set the flag again.
    assertFalse(MainActivity.callOnly);
  }

  @Test
  public void aSignInThatReturnsWithoutAResultShowsDenied() {
    Host app = Host.start();
    Uri google = Uri.parse("https://accounts.google.com/o/oauth2/auth");
    // The sign-in page is opened outside the app rather than in the WebView.
    assertTrue(shadowOf(app.web()).getWebViewClient().shouldOverrideUrlLoading(app.web(), google.toString()));
    assertEquals(google, shadowApp.getNextStartedActivity().getData());
    app.controller.pause().resume();
    // Coming back with no result link shows cn=denied, and the 700 ms idle lets the pending work
    // run.
    app.idle(700);
    assertEquals("https://mainsite.example/my/connect?cn=denied", app.url());

    shadowOf(app.web()).getWebViewClient().shouldOverrideUrlLoading(app.web(), google.toString());
    // A result link that arrives before resume wins over the denied page.
    app.controller.pause().newIntent(view("fullback://auth?cn=ok")).resume();
    app.idle(700);
    assertEquals("https://mainsite.example/my/connect?cn=ok", app.url());
  }

  @Test
  public void aServerPageOnAnUnknownHostRestartsTheActivity() throws Exception {
    Host app = Host.start();
    // setCompany answers success for a clean https origin.
    assertTrue(app.call("FullbackNative", "setCompany", "{url:'https://acme.example'}").getBoolean("success"));
    app.call("FullbackNative", "openPage", "{path:'/my/tasks/5'}");
    // The new company's host is not in this activity's allow list, so the page is handed to a
    // restarted activity in the fb_open extra.
    assertTrue(app.activity().isFinishing());
    Intent again = shadowApp.getNextStartedActivity();
    assertEquals("https://acme.example/my/tasks/5", again.getStringExtra("fb_open"));
    Host next = Host.start(again);
    // The fb_open page loads once the new activity's main looper has run for 300 ms.
    next.idle(300);
    assertEquals("https://acme.example/my/tasks/5", next.url());
    next.call("FullbackNative", "openPage", "{path:'/my/chat'}");
    assertEquals("https://acme.example/my/chat", next.url());
    // With the host now allowed, openPage navigates in place and the activity keeps running.
    assertFalse(next.activity().isFinishing());
  }

  @Test
  public void theSavedCompanyIsImportedIntoThePluginStoreOnce() {
    CompanyStore.save(ctx, "https://acme.example", "acme", "Acme");
    CookieManager.getInstance().setCookie("https://acme.example", "session_id=abc");
    SharedPreferences cap = FullbackNative.capStore(ctx);
    // Of these two keys, the import removes count and leaves kept alone.
    cap.edit().putInt("count", 3).putString("kept", "x").commit();
    Host.start();
    assertEquals("https://acme.example", cap.getString("fb.origin", null));
    assertEquals("Acme", cap.getString("fb.company", null));
    // With a session_id cookie set for the origin, fb.signed comes out 1 and fb.demo comes out 0.
    assertEquals("1", cap.getString("fb.signed", null));
    assertEquals("0", cap.getString("fb.demo", null));
    assertFalse(cap.contains("count"));
    assertEquals("x", cap.getString("kept", null));
    // Both stores are reset, leaving only a different fb.origin. The next start must neither
    // overwrite that origin nor add a company name.
    cap.edit().clear().putString("fb.origin", "https://other.example").commit();
    ctx.getSharedPreferences("fullback_native", Context.MODE_PRIVATE).edit().clear().commit();
    Host.start();
    assertEquals("https://other.example", cap.getString("fb.origin", null));
    assertFalse(cap.contains("fb.company"));
  }

  @Test
  public void aLinkedVoipAccountIsAskedForFullScreenCallsOnceAWeek() {
    // A stored voip@acme key is enough to bring up the prompt at start.
    FullbackNative.capStore(ctx).edit().putString("voip@acme", "1").commit();
    Host app = Host.start();
    AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
    assertNotNull(ask);
    // Agreeing opens the system screen for the full-screen intent permission.
    ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    app.idle(0);
    Intent settings = shadowApp.getNextStartedActivity();
    assertEquals(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT, settings.getAction());
    ShadowAlertDialog.reset();
    // Asking again within the week is suppressed, so this resume shows no dialog.
    app.controller.pause().resume();
    assertNull(ShadowAlertDialog.getLatestAlertDialog());
  }

  @Test
  public void aRunningCallKeepsTheWebViewAliveAndEndsWithTheActivity() {
    Robolectric.buildService(CallService.class, new Intent()).create().startCommand(0, 1);
    Host app = Host.start();
    app.controller.pause().stop();
    // Even after the activity stops, the WebView is resumed within 150 ms while the call service
    // runs.
    app.idle(150);
    assertTrue(shadowOf(app.web()).wasOnResumeCalled());
    app.controller.recreate();
    // A recreate doesn't end the activity for good and leaves the service running.
    assertNull(shadowApp.getNextStoppedService());
    app.controller.get().finish();
    app.controller.destroy();
    // A finishing destroy stops the call service.
    assertEquals(CallService.class.getName(), shadowApp.getNextStoppedService().getComponent().getClassName());
  }
}

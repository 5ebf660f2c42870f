/*
 * Robolectric tests drive the FullbackScreen plugin through a Host that sends JSON calls and
 * collects answers. They check the consent flow, the ScreenShareService that a granted consent
 * starts, frame events, and the single "stopped" event. The consent helper runs a start call and
 * answers its consent request. The tests then build the service themselves to run its start and
 * destroy paths, because the shadow application only records started services.
 */
package com.landaro.fullback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class ScreenTest {
  private final Host app = Host.start();

  /**
   * Sends start without waiting, then polls up to 100 times at 10 ms (about one second) for the
   * consent request, which the plugin issues asynchronously. It delivers the given result and
   * returns the answer to start.
   */
  private JSONObject consent(int result, Intent data) throws Exception {
    String start = app.send("FullbackScreen", "start", "{}");
    ShadowActivity screen = shadowOf((Activity) app.activity());
    ShadowActivity.IntentForResult asked = null;
    for (int i = 0; i < 100 && asked == null; i++) {
      Thread.sleep(10);
      app.idle(0);
      asked = screen.getNextStartedActivityForResult();
    }
    screen.receiveResult(asked.intent, result, data);
    return app.answer(start);
  }

  @Test
  public void shareAsksForConsentAndRunsTheCaptureService() throws Exception {
    JSONObject available = app.call("FullbackScreen", "available", "{}").getJSONObject("data");
    assertTrue(available.getBoolean("value"));
    assertEquals("device", available.getString("scope"));
    // Registered before any share so that the stopped event from the refused service below is
    // captured.
    String stopped = app.send("FullbackScreen", "addListener", "{eventName:'stopped'}");

    JSONObject refused = consent(Activity.RESULT_CANCELED, null);
    assertEquals("DENIED", refused.getJSONObject("error").getString("code"));
    // A refused consent must leave no service started.
    assertNull(shadowOf(app.activity().getApplication()).getNextStartedService());

    assertTrue(consent(Activity.RESULT_OK, new Intent()).getBoolean("success"));
    Intent share = shadowOf(app.activity().getApplication()).getNextStartedService();
    // The consent result code reaches the service through the "code" extra.
    assertEquals(Activity.RESULT_OK, share.getIntExtra("code", 0));
    // Robolectric gives no projection for the consent, so the service takes its refused branch.
    ServiceController<ScreenShareService> svc =
        Robolectric.buildService(ScreenShareService.class, share).create().startCommand(0, 1);
    assertTrue(shadowOf(svc.get()).isStoppedBySelf());
    svc.destroy();
    app.idle(0);
    List<JSONObject> events = app.answers(stopped);
    // Destroying the service yields exactly one stopped event, with reason refused.
    assertEquals(1, events.size());
    assertEquals("refused", events.get(0).getJSONObject("data").getString("reason"));
  }

  @Test
  public void framesReachThePageAndStopEndsTheShareOnce() throws Exception {
    String frames = app.send("FullbackScreen", "addListener", "{eventName:'frame'}");
    String stopped = app.send("FullbackScreen", "addListener", "{eventName:'stopped'}");
    ServiceController<ScreenShareService> svc = Robolectric.buildService(ScreenShareService.class).create();
    // With the static flag set, start succeeds without a consent request, which the assert below
    // checks.
    ScreenShareService.running = true;   // as when the projection has started
    assertTrue(app.call("FullbackScreen", "start", "{}").getBoolean("success"));
    assertNull(shadowOf((Activity) app.activity()).getNextStartedActivityForResult());

    // The frame's data, width and height must reach the page unchanged as data, w and h.
    FullbackScreen.frame("/9j/AA==", 590, 1280);
    app.idle(0);
    JSONObject frame = app.answers(frames).get(0).getJSONObject("data");
    assertEquals("/9j/AA==", frame.getString("data"));
    assertEquals(590, frame.getInt("w"));
    assertEquals(1280, frame.getInt("h"));

    // Stop asks the application to stop the service. Destroying it clears running, and the count
    // of one shows a single "ended" event.
    app.call("FullbackScreen", "stop", "{}");
    assertEquals(ScreenShareService.class.getName(),
        shadowOf(app.activity().getApplication()).getNextStoppedService().getComponent().getClassName());
    svc.destroy();
    app.idle(0);
    assertFalse(ScreenShareService.running);
    List<JSONObject> events = app.answers(stopped);
    assertEquals(1, events.size());
    assertEquals("ended", events.get(0).getJSONObject("data").getString("reason"));
  }
}

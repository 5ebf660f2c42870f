/*
 * Drives the call-ringing path in Robolectric by handing a data map to the messaging service as a
 * push. The tests then inspect the ring notification, the incoming-call screen built from its
 * intents, the call service, and the HTTPS requests the app sends. Outgoing HTTPS is captured by a
 * URL handler installed once per JVM. Each request is recorded in a shared queue, so a test reads
 * the requests its pushes and taps caused, in order.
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
import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class CallsTest {
  private final Context ctx = RuntimeEnvironment.getApplication();
  private final NotificationManager nm = ctx.getSystemService(NotificationManager.class);
  /**
   * One string per finished request, in the order the requests finished.
   */
  private BlockingQueue<String> requests;

  /** Every https request that leaves the app, as "METHOD url body"; none reaches a network. */
  @Before
  @SuppressWarnings("unchecked")
  public void catchRequests() {
    // A URL stream handler factory can be set only once per JVM, and System properties are shared
    // by the whole JVM. So the queue lives there, and only the first test to arrive installs the
    // factory. The lock keeps two setups from racing.
    synchronized (System.class) {
      requests = (BlockingQueue<String>) System.getProperties().get("fullback.requests");
      if (requests == null) {
        BlockingQueue<String> queue = new LinkedBlockingQueue<>();
        System.getProperties().put("fullback.requests", queue);
        // Returning null for any protocol but https leaves those protocols to the default
        // handlers.
        URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
          @Override protected URLConnection openConnection(URL url) {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            return new HttpURLConnection(url) {
              @Override public OutputStream getOutputStream() { return body; }
              // A request is recorded when the caller reads the response code, with whatever body
              // it wrote by then, and every such request is answered 200.
              @Override public int getResponseCode() { queue.add(method + " " + url + " " + body); return 200; }
              @Override public void connect() {}
              @Override public void disconnect() {}
              @Override public boolean usingProxy() { return false; }
            };
          }
        });
        requests = queue;
      }
    }
    // Drops requests left over from an earlier test.
    requests.clear();
  }

  private String request() throws InterruptedException {
    // Gives null when nothing arrives within five seconds, so a following assertEquals fails
    // rather than hangs.
    return requests.poll(5, TimeUnit.SECONDS);
  }

  private static void push(String... pairs) {
    Bundle data = new Bundle();
    // Takes key, value pairs; an odd count throws when the last value is read.
    for (int i = 0; i < pairs.length; i += 2) data.putString(pairs[i], pairs[i + 1]);
    Robolectric.buildService(FullbackMessagingService.class).create().get()
        .onMessageReceived(new RemoteMessage(data));
  }

  private static void ring(String callId, String... more) {
    // These are the fields of a ringing call, and the values in more are appended after them. A
    // later putString on the same key replaces the earlier one, so more can override a base field,
    // as the origin change in the ack test does.
    String[] base = {"type", "call", "call_id", callId, "caller", "Ann", "ring_id", "5", "ack", "tok",
        "answer_url", "https://acme.example/my/calls?c=1", "origin", "https://acme.example"};
    String[] all = java.util.Arrays.copyOf(base, base.length + more.length);
    System.arraycopy(more, 0, all, base.length, more.length);
    push(all);
  }

  private Notification ringOf(String callId) {
    // Null once the ring for that call is cancelled.
    return shadowOf(nm).getNotification(CallRing.idOf(callId));
  }

  @Test
  public void aCallPushRingsAndAcksTheServer() throws Exception {
    ring("c1", "ack_url", "/tah_call_ring/ack");
    ring("c1", "ack_url", "/tah_call_ring/ack");
    // Ringing the same call twice leaves one notification, since its id comes from the call id,
    // yet each push still sends its own ack.
    assertEquals(1, shadowOf(nm).size());
    Notification n = ringOf("c1");
    assertEquals(CallRing.CHANNEL, n.getChannelId());
    assertEquals(IncomingCallActivity.class.getName(),
        shadowOf(n.fullScreenIntent).getSavedIntent().getComponent().getClassName());
    assertEquals("Decline", n.actions[0].title);
    assertEquals("Answer", n.actions[1].title);
    // The relative ack_url is resolved against origin. The string ring_id "5" travels as the
    // number 5, and the ack value goes under token.
    String ack = "POST https://acme.example/tah_call_ring/ack "
        + "{\"jsonrpc\":\"2.0\",\"method\":\"call\",\"params\":{\"ring_id\":5,\"token\":\"tok\"}}";
    assertEquals(ack, request());
    assertEquals(ack, request());
  }

  @Test
  public void theAckGoesOnlyToTheCallsOrigin() throws Exception {
    // An ack_url on a host other than the call's origin sends nothing, so the first request seen
    // is the one for c2.
    ring("c1", "ack_url", "https://evil.example/ack");
    ring("c2", "ack_url", "https://acme.example/ack");
    assertTrue(request().startsWith("POST https://acme.example/ack "));
    ring("c3", "ack_url", "ack", "origin", "http://acme.example");
    assertTrue(request().startsWith("POST https://mainsite.example/ack "));
    // No further request may arrive, which confirms that c1 sent none.
    assertNull(requests.poll(300, TimeUnit.MILLISECONDS));
  }

  @Test
  public void anEndPushStopsTheRingAndClosesThatCallScreen() {
    ring("c1");
    ring("c2");
    IncomingCallActivity one = Robolectric.buildActivity(IncomingCallActivity.class,
        shadowOf(ringOf("c1").fullScreenIntent).getSavedIntent()).setup().get();
    IncomingCallActivity two = Robolectric.buildActivity(IncomingCallActivity.class,
        shadowOf(ringOf("c2").fullScreenIntent).getSavedIntent()).setup().get();
    push("type", "call", "kind", "end", "call_id", "c1");
    // The end push is acted on through the main looper, so its queued work must run before the
    // checks.
    shadowOf(android.os.Looper.getMainLooper()).idle();
    assertNull(ringOf("c1"));
    // Only the screen for the ended call finishes.
    assertTrue(one.isFinishing());
    assertFalse(two.isFinishing());
  }

  @Test
  public void answeringOpensTheAppAtTheAnswerPath() throws Exception {
    Host app = Host.start();
    ring("c1");
    shadowOf(ctx.getSystemService(KeyguardManager.class)).setKeyguardLocked(true);
    ActivityController<IncomingCallActivity> screen = Robolectric.buildActivity(
        IncomingCallActivity.class, shadowOf(ringOf("c1").fullScreenIntent).getSavedIntent()).setup();
    // The screen's layout is built in code. Child 0 shows the caller, and child 3 is the button
    // row with Decline first and Answer second.
    LinearLayout root = (LinearLayout)
        ((android.view.ViewGroup) screen.get().findViewById(android.R.id.content)).getChildAt(0);
    assertEquals("Ann", ((TextView) root.getChildAt(0)).getText().toString());
    LinearLayout buttons = (LinearLayout) root.getChildAt(3);
    assertEquals("Decline", ((Button) buttons.getChildAt(0)).getText().toString());
    buttons.getChildAt(1).performClick();
    // Answering cancels the ring before the app is opened.
    assertNull(ringOf("c1"));
    Intent open = shadowOf(screen.get()).getNextStartedActivity();
    // The path and query of answer_url, /my/calls?c=1, are percent-encoded into the link: '/'
    // becomes %2F, '?' becomes %3F and '=' becomes %3D.
    assertEquals("fullback://open?path=%2Fmy%2Fcalls%3Fc%3D1", open.getDataString());
    assertTrue(open.getBooleanExtra("call_only", false));
    // The listener is added only after the link arrives, and it still receives the link as
    // data.url.
    app.controller.newIntent(open);
    assertEquals(open.getDataString(),
        app.call("App", "addListener", "{eventName:'appUrlOpen'}").getJSONObject("data").getString("url"));
  }

  @Test
  public void decliningTellsTheServer() throws Exception {
    ring("c1");
    ring("c2", "decline_url", "/my/decline");
    Notification first = ringOf("c1");
    // Creating the screen from the Decline action's intent is enough to cancel the ring and send
    // the decline.
    Robolectric.buildActivity(IncomingCallActivity.class,
        shadowOf(first.actions[0].actionIntent).getSavedIntent()).create();
    assertNull(ringOf("c1"));
    // Without a decline_url, the default path on the origin is used, and the token goes under ack
    // here rather than under token as in the ring ack.
    assertEquals("POST https://acme.example/tah_call_ring/voip/decline "
        + "{\"jsonrpc\":\"2.0\",\"method\":\"call\",\"params\":{\"ring_id\":5,\"ack\":\"tok\"}}", request());
    Robolectric.buildActivity(IncomingCallActivity.class,
        shadowOf(ringOf("c2").actions[0].actionIntent).getSavedIntent()).create();
    assertTrue(request().startsWith("POST https://acme.example/my/decline "));
    // The Answer action of the already cancelled first ring still opens MainActivity.
    Robolectric.buildActivity(IncomingCallActivity.class,
        shadowOf(first.actions[1].actionIntent).getSavedIntent()).create();
    assertEquals(MainActivity.class.getName(),
        shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
  }

  @Test
  public void otherPushesReachThePage() throws Exception {
    Host app = Host.start();
    push("title", "Hello", "body", "World");
    JSONObject got = app.call("PushNotifications", "addListener", "{eventName:'pushNotificationReceived'}");
    // The push's own fields sit under data.data in the listener's answer.
    assertEquals("Hello", got.getJSONObject("data").getJSONObject("data").getString("title"));
    // A push without type call posts no notification of its own.
    assertEquals(0, shadowOf(nm).size());
  }

  @Test
  public void theCallServiceNotificationLeadsBackToTheApp() {
    org.robolectric.android.controller.ServiceController<CallService> svc =
        Robolectric.buildService(CallService.class, new Intent()).create().startCommand(0, 1);
    assertTrue(CallService.running);
    Notification n = shadowOf(svc.get()).getLastForegroundNotification();
    assertEquals("Call in progress", n.extras.getString(Notification.EXTRA_TITLE));
    // An ongoing notification can't be swiped away while the call lasts.
    assertTrue((n.flags & Notification.FLAG_ONGOING_EVENT) != 0);
    assertEquals(MainActivity.class.getName(),
        shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
    svc.destroy();
    assertFalse(CallService.running);
  }

  @Test
  public void ringIdsAreStableAndInRange() {
    assertEquals(CallRing.idOf("c1"), CallRing.idOf("c1"));
    // A null call id and an empty one share a single ring id.
    assertEquals(CallRing.idOf(null), CallRing.idOf(""));
    // Its hash is Integer.MIN_VALUE.
    int n = CallRing.idOf("polygenelubricants");
    // The range 7000 to 106999 spans 100000 ids. Integer.MIN_VALUE is the one int whose absolute
    // value overflows, so this call checks the range at that edge.
    assertTrue(n >= 7000 && n <= 106999);
  }
}

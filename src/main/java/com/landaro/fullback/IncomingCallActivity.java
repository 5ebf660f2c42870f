package com.landaro.fullback;

import android.app.Activity;
import android.app.KeyguardManager;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONObject;

/** Full-screen incoming call screen, shown over the lock screen. */
public class IncomingCallActivity extends Activity {
  /**
   * Read by the end receiver and by stopRing, which picks the notification to cancel from it.
   */
  private String callId;

  /**
   * A CALL_END with no call_id closes any call screen, while one naming a different call leaves
   * this screen open.
   */
  private final BroadcastReceiver end = new BroadcastReceiver() {
    @Override public void onReceive(Context c, Intent i) {
      String other = i.getStringExtra("call_id");
      if (other == null || other.equals(callId)) finish();
    }
  };

  @Override protected void onCreate(Bundle state) {
    super.onCreate(state);
    // API 27 added per-activity setShowWhenLocked and setTurnScreenOn; older versions get the same
    // effect from window flags.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
      setShowWhenLocked(true);
      setTurnScreenOn(true);
    } else {
      getWindow().addFlags(
        WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
        WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
      );
    }
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

    Intent intent = getIntent();
    callId = intent.getStringExtra("call_id");

    // Requests with do=answer|decline are handled without showing the screen.
    if ("answer".equals(intent.getStringExtra("do"))) { answer(intent); return; }
    // Both early returns come before the receiver is registered, so onDestroy's unregister fails
    // on these paths and is caught there.
    if ("decline".equals(intent.getStringExtra("do"))) { decline(intent); return; }

    // Sizes are in dp scaled by density; at density 3 the side padding is 72 px and each button is
    // 360 px square.
    float dp = getResources().getDisplayMetrics().density;
    LinearLayout root = new LinearLayout(this);
    root.setOrientation(LinearLayout.VERTICAL);
    root.setGravity(Gravity.CENTER_HORIZONTAL);
    root.setBackgroundColor(Color.parseColor("#0B1424"));
    int pad = (int) (24 * dp);
    root.setPadding(pad, (int) (120 * dp), pad, (int) (64 * dp));

    TextView who = new TextView(this);
    who.setText(intent.getStringExtra("caller"));
    who.setTextColor(Color.WHITE);
    who.setTextSize(34);
    who.setGravity(Gravity.CENTER);

    TextView line = new TextView(this);
    line.setText("Fullback call");
    line.setTextColor(Color.parseColor("#A7B3C7"));
    line.setTextSize(17);
    line.setGravity(Gravity.CENTER);

    root.addView(who);
    root.addView(line);

    View spacer = new View(this);
    // Zero height with weight 1 makes the spacer take all leftover height, which pushes the button
    // row to the bottom.
    root.addView(spacer, new LinearLayout.LayoutParams(1, 0, 1));

    LinearLayout row = new LinearLayout(this);
    row.setOrientation(LinearLayout.HORIZONTAL);
    row.setGravity(Gravity.CENTER);
    // The lambdas capture the launching intent, so the buttons read the same extras as the do=
    // path.
    row.addView(round("Decline", "#E5484D", v -> decline(intent)), btnLp(dp));
    row.addView(round("Answer", "#1E8A4C", v -> answer(intent)), btnLp(dp));
    root.addView(row);

    setContentView(root);

    IntentFilter filter = new IntentFilter(CallRing.ACTION_END);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
      registerReceiver(end, filter, Context.RECEIVER_NOT_EXPORTED);
    else registerReceiver(end, filter);
  }

  /**
   * Each button is 120 dp square with 24 dp side margins, so two buttons sit 48 dp apart.
   */
  private LinearLayout.LayoutParams btnLp(float dp) {
    int s = (int) (120 * dp);
    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(s, s);
    int m = (int) (24 * dp);
    lp.setMargins(m, 0, m, 0);
    return lp;
  }

  /**
   * The oval background only draws as a circle because btnLp gives the button equal width and
   * height.
   */
  private Button round(String label, String color, View.OnClickListener click) {
    Button b = new Button(this);
    b.setText(label);
    b.setTextColor(Color.WHITE);
    b.setTextSize(16);
    b.setAllCaps(false);
    GradientDrawable gd = new GradientDrawable();
    gd.setShape(GradientDrawable.OVAL);
    gd.setColor(Color.parseColor(color));
    b.setBackground(gd);
    b.setOnClickListener(click);
    return b;
  }

  private void stopRing() {
    NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    nm.cancel(CallRing.idOf(callId));
  }

  private void answer(Intent intent) {
    stopRing();
    String url = intent.getStringExtra("answer_url");
    // With a null or empty answer_url nothing is opened and the screen just finishes.
    if (url != null && !url.isEmpty()) {
      // An absolute URL is reduced to its path and query for the app's own link.
      if (url.startsWith("https://")) {
        Uri u = Uri.parse(url);
        url = u.getEncodedPath() + (u.getEncodedQuery() != null ? "?" + u.getEncodedQuery() : "");
      }
      KeyguardManager km = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
      boolean locked = km != null && km.isKeyguardLocked();
      // NEW_TASK is needed to start from here; CLEAR_TOP with SINGLE_TOP reuses a running
      // MainActivity through onNewIntent instead of stacking another.
      Intent open = new Intent(Intent.ACTION_VIEW,
        Uri.parse("fullback://open?path=" + Uri.encode(url)),
        this, MainActivity.class
      ).putExtra("call_only", locked).addFlags(
        Intent.FLAG_ACTIVITY_CLEAR_TOP |
        Intent.FLAG_ACTIVITY_SINGLE_TOP |
        Intent.FLAG_ACTIVITY_NEW_TASK
      );
      startActivity(open);
    }
    finish();
  }

  private void decline(Intent intent) {
    stopRing();
    JSONObject body = new JSONObject();
    try {
      // A missing ring_id sends 0. A non-numeric one throws, and the catch then leaves both
      // ring_id and ack unset.
      body.put("ring_id", Integer.parseInt(
        intent.getStringExtra("ring_id") == null ? "0" : intent.getStringExtra("ring_id")));
      body.put("ack", intent.getStringExtra("ack"));
    } catch (Exception ignored) {}
    String url = intent.getStringExtra("decline_url");
    // A null or empty decline_url falls back to the default decline path.
    CallRing.post(intent.getStringExtra("origin"),
      url == null || url.isEmpty() ? "/tah_call_ring/voip/decline" : url, body);
    finish();
  }

  @Override protected void onDestroy() {
    try { unregisterReceiver(end); } catch (Exception ignored) {}
    super.onDestroy();
  }
}

/*
 * Launches the app in Robolectric from an intent built out of system properties and lets the main
 * looper run for two seconds of simulated time. It then prints the WebView's last URL, the plugin
 * ids the Bridge registered, the parked link, each activity and service the app started, and each
 * script the WebView ran.
 */
package com.landaro.fullback;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;


import com.getcapacitor.Bridge;

import java.lang.reflect.Field;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLog;

/**
 * Starts the app in Robolectric from MainActivity as Android does and prints what it did.
 *   mvn -q test -Dtest=Start                                  a launcher tap
 *   mvn -q test -Dtest=Start -Dlink='fullback://x?cn=ok'       a link
 *   mvn -q test -Dtest=Start -Dextras='google.message_id=1,url=/my/tasks/7'   a tapped push
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

  @Test
  public void start() throws Exception {
    // With -Dlog=true, Robolectric's log goes to standard output.
    if (Boolean.getBoolean("log")) ShadowLog.stream = System.out;
    String link = System.getProperty("link");
    Intent intent = link != null
        ? new Intent(Intent.ACTION_VIEW, Uri.parse(link))
        : new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
    String extras = System.getProperty("extras", "");
    // Extras are comma-separated key=value pairs. The split limit of 2 keeps any further '='
    // inside the value. A piece without '=' is skipped, such as the single empty piece left when
    // no extras are given.
    for (String pair : extras.split(",")) {
      String[] kv = pair.split("=", 2);
      if (kv.length == 2) intent.putExtra(kv[0], kv[1]);
    }
    Host app = Host.start(intent);
    app.idle(2000);

    System.out.println("WebView URL: " + app.url());
    // The Bridge keeps its plugin map in a private field, so the map is read by reflection.
    Field plugins = Bridge.class.getDeclaredField("plugins");
    plugins.setAccessible(true);
    System.out.println("Plugins: " + ((Map<?, ?>) plugins.get(app.activity().getBridge())).keySet());
    System.out.println("Parked link: " + FullbackNative.pendingLink);
    ShadowApplication shadow = shadowOf(RuntimeEnvironment.getApplication());
    // Each call removes the intent it returns, so the loop drains the queue and stops on null.
    for (Intent i; (i = shadow.getNextStartedActivity()) != null; ) {
      System.out.println("Started activity: " + i + " " + i.getExtras());
    }
    for (Intent i; (i = shadow.getNextStartedService()) != null; ) {
      System.out.println("Started service: " + i);
    }
    for (String js : app.scripts) System.out.println("Script run: " + js);
  }
}

package com.landaro.fullback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

  @Test
  public void startOpensTheBundledPageWithEveryPlugin() {
    Host app = Host.start();
    assertEquals("https://localhost/index.html", app.url());
    for (String id : new String[] {"FullbackNative", "FullbackScreen", "FullbackCompany",
        "App", "Preferences", "PushNotifications"}) {
      assertNotNull(id, app.activity.getBridge().getPlugin(id));
    }
  }
}

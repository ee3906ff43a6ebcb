package kr.torrelin.gyejwachat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowNotificationListenerService;

/** 화면이 부르는 플러그인 메서드들 — 중계 서버 없이 되는 것. */
public class BridgeTest extends AppTest {

  @Test
  public void startLoadsPluginAndResumeAsksRebindAndTellsScreen() throws Exception {
    grantListener();
    start();
    assertNotNull(screen.get().getBridge().getPlugin("GyejwaBridge"));
    String resume = listen("resume");
    int rebinds = ShadowNotificationListenerService.getRebindRequestCount();
    screen.pause().resume();
    await(resume, 1);
    assertTrue(ShadowNotificationListenerService.getRebindRequestCount() > rebinds);
  }

  @Test
  public void statusReportsDefaults() throws Exception {
    start();
    JSONObject s = call("getStatus", "{}");
    assertFalse(s.getBoolean("paired"));
    assertEquals(Store.DEFAULT_SERVER, s.getString("server"));
    assertEquals(35, s.getInt("sdk"));
    assertEquals("1.0", s.getString("appVersion"));
  }
}

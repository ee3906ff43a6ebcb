package kr.torrelin.gyejwachat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.robolectric.shadows.ShadowNotificationListenerService;

/** 안드로이드가 리스너 서비스를 붙이고 뗄 때. */
public class ListenerTest extends AppTest {

  @Test
  public void connectAndDisconnectTellScreenAndAskRebind() throws Exception {
    grantListener();
    start();
    String changed = listen("changed");
    DepositListenerService s = listener();

    s.onListenerConnected();
    assertTrue(call("getStatus", "{}").getBoolean("listenerConnected"));
    assertEquals("listener", await(changed, 1).get(0).getString("what"));

    int rebinds = ShadowNotificationListenerService.getRebindRequestCount();
    s.onListenerDisconnected();
    assertFalse(call("getStatus", "{}").getBoolean("listenerConnected"));
    assertTrue(ShadowNotificationListenerService.getRebindRequestCount() > rebinds);
    assertEquals("listener", await(changed, 2).get(1).getString("what"));
  }
}

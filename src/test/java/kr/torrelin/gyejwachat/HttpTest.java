package kr.torrelin.gyejwachat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.ServerSocket;

import org.json.JSONObject;
import org.junit.Test;

/** 중계 서버가 없거나 거절할 때 Http 가 돌려주는 것. */
public class HttpTest extends AppTest {

  @Test
  public void failuresComeBackAsResultsNotExceptions() throws Exception {
    int closed;
    try (ServerSocket s = new ServerSocket(0)) {
      closed = s.getLocalPort();
    }
    Http.Res down = Http.post("https://localhost:" + closed + "/x", "t", new JSONObject(), "ua");
    assertTrue(down.network());
    assertFalse(down.ok());
    assertEquals(0, down.json.length());
    assertEquals("", down.error());

    relayUp();
    Http.Res refused = Http.post("https://localhost:" + relayPort + Sender.API + "test", "no-such-token",
        new JSONObject(), "ua");
    assertEquals(401, refused.code);
    assertFalse(refused.network());
    assertEquals("unauthorized", refused.error());
  }
}

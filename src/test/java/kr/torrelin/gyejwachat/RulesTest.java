package kr.torrelin.gyejwachat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;

/** 일들이 기대는 규칙: 오류 이름, 재전송 지연, 목록 정리, 알림 문구 접기. */
public class RulesTest {

  private static Http.Res res(int code, String error) throws Exception {
    return new Http.Res(code, new JSONObject().put("error", error));
  }

  @Test
  public void errorNamesFollowStatusBeforeBody() throws Exception {
    assertEquals("network", Sender.pairError(res(0, "bad_code")));
    assertEquals("expired", Sender.pairError(res(410, "")));
    assertEquals("rate_limited", Sender.pairError(res(429, "")));
    assertEquals("bad_code", Sender.pairError(res(400, "expired")));
    assertEquals("expired", Sender.pairError(res(403, "expired")));
    assertEquals("server", Sender.pairError(res(500, "boom")));
    assertEquals("server", Sender.pairError(res(200, "")));
    assertEquals("not_paired", Sender.errorName(new Http.Res(-1, null)));
    assertEquals("network", Sender.errorName(res(0, "")));
    assertEquals("unauthorized", Sender.errorName(res(401, "")));
    assertEquals("rate_limited", Sender.errorName(res(429, "")));
    assertEquals("server", Sender.errorName(res(503, "")));
  }

  @Test
  public void retryDelayDoublesFromFifteenSecondsUpToTenMinutes() {
    assertEquals(15_000, Keep.retryDelayMs(0));
    assertEquals(15_000, Keep.retryDelayMs(1));
    assertEquals(480_000, Keep.retryDelayMs(6));
    assertEquals(600_000, Keep.retryDelayMs(7));
    assertEquals(600_000, Keep.retryDelayMs(Integer.MAX_VALUE));
  }

  @Test
  public void recentDropsOldAndFutureItemsThenKeepsTheNewest() {
    long now = 10 * Keep.DAY;
    Long[] at = {now - 2 * Keep.DAY, 0L, now - 3, now - 2, now - 1, now + 2 * Keep.DAY};
    assertEquals(Arrays.asList(now - 2, now - 1), Keep.recent(Arrays.asList(at), x -> x, now, Keep.DAY, 2));
    assertEquals(Arrays.asList(at), Keep.recent(Arrays.asList(at), x -> x, now, 0, -1));
  }

  @Test
  public void noticeTextFoldsRepeatsAndSpotsMoney() {
    assertEquals("계좌 입금 1000원 완료\n보낸 분 홍길동",
        NotiText.join(Arrays.asList("입금 1000원", " 계좌 입금 1000원 완료 ", "", null, "보낸 분 홍길동", "입금")));
    assertEquals("a b\nx", NotiText.join(Arrays.asList("a", "x", "b", "a b")));
    assertTrue(NotiText.hasMoneyHint("1건", "원"));
    assertFalse(NotiText.hasMoneyHint("입금", "만원"));
    assertFalse(NotiText.hasMoneyHint("10,000", "입금"));
  }
}

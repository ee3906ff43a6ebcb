package kr.torrelin.gyejwachat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import androidx.work.ListenableWorker;
import androidx.work.NetworkType;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.TestWorkerBuilder;

import java.util.List;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** 중계 서버 대역과 주고받는 일들. */
public class RelayJobsTest extends AppTest {

  private static List<WorkInfo> heartbeatWork() throws Exception {
    Context app = RuntimeEnvironment.getApplication();
    return WorkManager.getInstance(app).getWorkInfosForUniqueWork(HeartbeatWorker.NAME).get();
  }

  /** 고른 앱(토스)의 알림을 받을 준비: 대역과 연결, 동의, 앱 선택, 리스너 연결. */
  private DepositListenerService readyToForward() throws Exception {
    start();
    String token = pairWithRelay();
    call("setConsent", "{\"agreed\":true}");
    call("setSelectedPackages", "{\"packages\":[\"viva.republica.toss\"]}");
    DepositListenerService s = listener();
    s.onListenerConnected();
    // 연결·앱 선택·리스너 연결 때 보낸 하트비트 셋이 끝날 때까지
    waitFor(() -> relay.devices.get(token).heartbeats == 3);
    return s;
  }

  @Test
  public void pairSwapsRelayCodeForTokenAndSchedulesHeartbeat() throws Exception {
    start();
    // 기본 서버는 여기서 닿지 않는다: 요청을 했다면 network 가 났을 것이다.
    assertEquals("bad_code", call("pair", "{\"code\":\"12 345\"}").getString("error"));
    relayUp();
    call("setServer", "{\"url\":\"https://localhost:" + relayPort + "\"}");
    String wrong = String.format("%06d", (Integer.parseInt(relay.code) + 1) % 1_000_000);
    assertEquals("bad_code", call("pair", "{\"code\":\"" + wrong + "\"}").getString("error"));

    pairWithRelay();
    JSONObject s = call("getStatus", "{}");
    assertTrue(s.getBoolean("paired"));
    assertEquals(relay.handle, s.getJSONObject("channel").getString("handle"));
    List<WorkInfo> work = heartbeatWork();
    assertEquals(WorkInfo.State.ENQUEUED, work.get(0).getState());
    assertEquals(NetworkType.CONNECTED, work.get(0).getConstraints().getRequiredNetworkType());
  }

  @Test
  public void unpairTellsRelayAndWipesPairing() throws Exception {
    start();
    String token = pairWithRelay();
    JSONObject r = call("unpair", "{}");
    assertTrue(r.getBoolean("server"));
    assertFalse(relay.devices.containsKey(token));
    assertFalse(call("getStatus", "{}").getBoolean("paired"));
    assertEquals(WorkInfo.State.CANCELLED, heartbeatWork().get(0).getState());
  }

  @Test
  public void chosenAppsDepositsReachRelayAndLogNewestFirst() throws Exception {
    DepositListenerService s = readyToForward();
    s.onNotificationPosted(notification("com.kakaobank.channel", "입금", "김철수 3,000원"));
    s.onNotificationPosted(notification("viva.republica.toss", "입금 알림", "홍길동님이 12,300원을 보냈어요"));
    s.onNotificationPosted(notification("viva.republica.toss", "입금 2건", "원금 확인"));

    JSONArray log = callUntil("getLog", "{}", r -> r.optJSONArray("items").length() == 2)
        .getJSONArray("items");
    assertEquals("ignored", log.getJSONObject(0).getString("result"));
    assertEquals("no_amount", log.getJSONObject(0).getString("reason"));
    assertEquals("reported", log.getJSONObject(1).getString("result"));
    assertEquals(12300, log.getJSONObject(1).getLong("amount"));
    assertEquals("토스", log.getJSONObject(1).getString("app"));
    assertTrue(relay.channel.stream().anyMatch(l -> l.contains("12300원")));
    assertFalse(relay.channel.stream().anyMatch(l -> l.contains("3000원")));
    assertTrue(call("getStatus", "{}").getLong("lastSentAt") > 0);
  }

  @Test
  public void depositWaitsInQueueWhileRelayIsDown() throws Exception {
    DepositListenerService s = readyToForward();
    relay.stop();
    try {
      s.onNotificationPosted(notification("viva.republica.toss", "입금", "이영희 45,000원"));
      callUntil("getStatus", "{}", r -> r.optInt("queueCount") == 1 && r.optString("lastError").equals("network"));
    } finally {
      relay.start(relayPort);
    }
    screen.pause().resume(); // 앱을 다시 열면 큐를 비운다
    callUntil("getStatus", "{}", r -> r.optInt("queueCount") == 0 && r.optLong("lastSentAt") > 0);
    assertTrue(relay.channel.stream().anyMatch(l -> l.contains("45000원")));
  }

  @Test
  public void revokedTokenNeedsRepair() throws Exception {
    DepositListenerService s = readyToForward();
    relay.devices.clear();
    s.onNotificationPosted(notification("viva.republica.toss", "입금", "박민수 7,000원"));
    JSONObject st = callUntil("getStatus", "{}", r -> r.optBoolean("needsRepair"));
    assertFalse(st.getBoolean("paired"));
    assertEquals(1, st.getInt("queueCount"));
  }

  @Test
  public void samplesAreKeptAndSentOnRequest() throws Exception {
    DepositListenerService s = readyToForward();
    s.onNotificationPosted(notification("viva.republica.toss", "입금", "최지우 5,500원"));
    JSONObject sample = callUntil("getSampleCandidates", "{}", r -> r.optJSONArray("items").length() == 1)
        .getJSONArray("items").getJSONObject(0);
    assertEquals("최지우 5,500원", sample.getString("text"));
    assertTrue(call("sendSample", "{\"id\":\"" + sample.getString("id") + "\"}").getBoolean("ok"));
    assertEquals("최지우 5,500원", relay.samples.get(relay.samples.size() - 1).get("text"));
    assertEquals("gone", call("sendSample", "{\"id\":\"nope\"}").getString("error"));
  }

  @Test
  public void testSendNeedsPairingThenReachesChannel() throws Exception {
    start();
    assertEquals("not_paired", call("sendTest", "{}").getString("error"));
    pairWithRelay();
    int lines = relay.channel.size();
    assertTrue(call("sendTest", "{}").getBoolean("ok"));
    assertTrue(relay.channel.get(lines).startsWith("테스트 알림"));
  }

  @Test
  public void heartbeatCarriesChoiceOnDemandAndFromWorker() throws Exception {
    start();
    String token = pairWithRelay();
    call("setSelectedPackages", "{\"packages\":[\"com.kakaobank.channel\"]}");
    waitFor(() -> relay.devices.get(token).packages.equals(List.of("com.kakaobank.channel")));
    int beats = relay.devices.get(token).heartbeats;
    HeartbeatWorker w = TestWorkerBuilder.from(RuntimeEnvironment.getApplication(), HeartbeatWorker.class,
        Executors.newSingleThreadExecutor()).build();
    assertEquals(ListenableWorker.Result.success(), w.doWork());
    assertEquals(beats + 1, relay.devices.get(token).heartbeats);
  }
}

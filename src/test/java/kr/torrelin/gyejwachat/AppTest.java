package kr.torrelin.gyejwachat;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

import relay.Relay;

/**
 * 안드로이드가 하듯 MainActivity 를 띄우고, 화면의 JS 가 하듯 androidBridge 로 플러그인을 부른다.
 * 중계 서버 대역(stubs/relay)은 처음 쓸 때 한 번 띄워 두고 모든 테스트가 같이 쓴다.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
  static Relay relay;
  static int relayPort;

  ActivityController<MainActivity> screen;
  WebView webView;
  MessageHandler bridge;
  /** 웹 화면으로 보낸 응답들(window.Capacitor.fromNative 의 인자) */
  final List<JSONObject> sent = new ArrayList<>();
  private String lastJs;
  private int nextId;

  @Before
  public void freshApp() throws Exception {
    // 앱의 싱글턴은 테스트마다 새 Application 으로 다시 만든다.
    for (String[] f : new String[][] {{"Store", "instance"}, {"Sender", "instance"},
        {"DepositListenerService", "connected"}}) {
      Field field = Class.forName("kr.torrelin.gyejwachat." + f[0]).getDeclaredField(f[1]);
      field.setAccessible(true);
      field.set(null, null);
    }
    // androidx 는 이 설정값을 정적으로 캐시한다: 권한 없음을 빈 값으로 분명히 해 둔다.
    Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
        "enabled_notification_listeners", "");
    // 대역의 인증서(= 신뢰 저장소)는 JVM 이 처음 HTTPS 를 쓰기 전에 있어야 한다.
    Relay.tls(new File(System.getProperty("javax.net.ssl.trustStore")));
  }

  /** 대역 서버를 (처음 한 번) 빈 포트에 띄운다. */
  static void relayUp() throws Exception {
    if (relay != null) return;
    relay = new Relay(new File(System.getProperty("javax.net.ssl.trustStore")));
    relay.start(0);
    relayPort = relay.port();
  }

  /** 안드로이드가 앱을 열듯 MainActivity 를 띄운다. */
  MainActivity start() {
    PackageInfo wv = new PackageInfo();
    wv.packageName = "com.google.android.webview";
    wv.versionName = "120.0.6099.230";
    ShadowWebView.setCurrentWebViewPackage(wv);
    screen = Robolectric.buildActivity(MainActivity.class).setup();
    webView = screen.get().getBridge().getWebView();
    bridge = (MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge");
    return screen.get();
  }

  /** 화면이 플러그인 메서드를 부르고 답을 기다린다. */
  JSONObject call(String method, String options) throws Exception {
    String id = send(method, options);
    return await(id, 1).get(0);
  }

  /** 답이 until 을 만족할 때까지 같은 호출을 되풀이한다(앱의 스레드가 일을 마치기를 기다린다). */
  JSONObject callUntil(String method, String options, Predicate<JSONObject> until) throws Exception {
    JSONObject[] last = {null};
    waitFor(() -> {
      try {
        last[0] = call(method, options);
      } catch (Exception e) {
        throw new AssertionError(e);
      }
      return until.test(last[0]);
    });
    return last[0];
  }

  String send(String method, String options) {
    String id = "c" + (++nextId);
    bridge.postMessage("{\"callbackId\":\"" + id + "\",\"pluginId\":\"GyejwaBridge\",\"methodName\":\""
        + method + "\",\"options\":" + options + "}");
    return id;
  }

  /** 화면처럼 이벤트를 듣는다. 앞선 호출이 끝난 뒤라야 등록된 것이므로 getStatus 로 한 번 맞춘다. */
  String listen(String event) throws Exception {
    String id = send("addListener", "{\"eventName\":\"" + event + "\"}");
    call("getStatus", "{}");
    return id;
  }

  /** callbackId 로 온 답이 count 개가 될 때까지 기다려 그 data 들을 돌려준다. */
  List<JSONObject> await(String id, int count) throws Exception {
    List<JSONObject> out = new ArrayList<>();
    waitFor(() -> {
      out.clear();
      for (JSONObject m : sent) if (id.equals(m.optString("callbackId"))) out.add(m.optJSONObject("data"));
      return out.size() >= count;
    });
    return out;
  }

  /** 메인 루퍼를 한 일씩 돌리며 웹 화면으로 가는 JS 를 모은다. */
  void pump() throws JSONException {
    ShadowLooper main = shadowOf(Looper.getMainLooper());
    while (!main.isIdle()) {
      main.runOneTask();
      String js = webView == null ? null : shadowOf(webView).getLastEvaluatedJavascript();
      if (js != null && js != lastJs && js.startsWith("window.Capacitor.fromNative(")) {
        sent.add(new JSONObject(js.substring("window.Capacitor.fromNative(".length(), js.length() - 1)));
      }
      lastJs = js;
    }
  }

  /** 앱의 스레드가 일을 마칠 때까지(최대 20초) 메인 루퍼를 돌리며 기다린다. */
  void waitFor(BooleanSupplier done) throws Exception {
    long end = System.currentTimeMillis() + 20_000;
    while (true) {
      pump();
      if (done.getAsBoolean()) return;
      assertTrue("기다리던 일이 일어나지 않았다", System.currentTimeMillis() < end);
      Thread.sleep(20);
    }
  }

  /** 알림 접근 권한을 켠 상태로 둔다. */
  void grantListener() {
    Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
        "enabled_notification_listeners",
        "kr.torrelin.gyejwachat/kr.torrelin.gyejwachat.DepositListenerService");
  }

  /** 사용자가 하듯 대역 서버를 고르고 그 서버가 낸 코드로 연결한다. 대역이 낸 토큰을 돌려준다. */
  String pairWithRelay() throws Exception {
    relayUp();
    Set<String> before = new HashSet<>(relay.devices.keySet());
    call("setServer", "{\"url\":\"https://localhost:" + relayPort + "\"}");
    assertTrue(call("pair", "{\"code\":\"" + relay.code + "\"}").getBoolean("ok"));
    Set<String> token = new HashSet<>(relay.devices.keySet());
    token.removeAll(before);
    return token.iterator().next();
  }

  /** 안드로이드가 알림 접근 권한을 받은 서비스를 붙이듯 DepositListenerService 를 만든다. */
  DepositListenerService listener() {
    return Robolectric.buildService(DepositListenerService.class).create().get();
  }

  private static int notificationId;

  /** pkg 앱이 올린 알림 */
  static StatusBarNotification notification(String pkg, String title, String text) {
    Notification n = new Notification.Builder(RuntimeEnvironment.getApplication(), "deposit")
        .setContentTitle(title).setContentText(text).build();
    n.extras.remove("android.appInfo"); // 빌더는 여기에 올린 앱(이 테스트)의 정보를 싣는다
    return new StatusBarNotification(pkg, pkg, ++notificationId, null, 0, 0, n,
        Process.myUserHandle(), null, System.currentTimeMillis());
  }
}

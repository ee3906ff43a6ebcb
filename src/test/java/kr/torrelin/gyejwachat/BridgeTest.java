package kr.torrelin.gyejwachat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.provider.Settings;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationListenerService;

/** 화면이 부르는 플러그인 메서드들. */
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
  public void statusNamesChosenAppsAndReportsState() throws Exception {
    start();
    call("setSelectedPackages", "{\"packages\":[\"viva.republica.toss\"]}");
    JSONObject s = call("getStatus", "{}");
    assertEquals("토스", s.getJSONArray("selectedApps").getJSONObject(0).getString("name"));
    assertFalse(s.getBoolean("paired"));
    assertFalse(s.getBoolean("consented"));
    assertFalse(s.getBoolean("listenerEnabled"));
    assertEquals(0, s.getInt("queueCount"));
    assertEquals(Store.DEFAULT_SERVER, s.getString("server"));
    assertFalse(s.getBoolean("customServer"));
    assertEquals("1.0", s.getString("appVersion"));
    assertEquals(35, s.getInt("sdk"));
  }

  @Test
  public void settingsOpenTheFirstScreenThatExists() throws Exception {
    start();
    shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
    assertFalse(call("openAppSettings", "{}").getBoolean("opened"));

    Intent details = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
        Uri.fromParts("package", "kr.torrelin.gyejwachat", null));
    ResolveInfo info = new ResolveInfo();
    info.activityInfo = new ActivityInfo();
    info.activityInfo.packageName = "com.android.settings";
    info.activityInfo.name = "AppDetails";
    shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(details, info);
    assertTrue(call("openBatterySettings", "{}").getBoolean("opened"));
    assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
        shadowOf(screen.get()).getNextStartedActivity().getAction());
  }

  @Test
  public void consentNotesAppsAlreadyShowing() throws Exception {
    start();
    pairWithRelay();
    DepositListenerService s = listener();
    shadowOf(s).addActiveNotification(notification("com.kakaobank.channel", "입금", "1,000원"));
    s.onListenerConnected();
    Store store = Store.get(RuntimeEnvironment.getApplication());
    assertTrue(call("setConsent", "{\"agreed\":true}").getBoolean("ok"));
    assertTrue(store.consented());
    waitFor(() -> store.appNameOf("com.kakaobank.channel") != null);
  }

  @Test
  public void serverTakesHttpsHostOrEmptyAndClearsPairing() throws Exception {
    start();
    pairWithRelay();
    JSONObject r = call("setServer", "{\"url\":\"https://relay.test:8443/\"}");
    assertEquals("https://relay.test:8443", r.getString("server"));
    JSONObject s = call("getStatus", "{}");
    assertFalse(s.getBoolean("paired"));
    assertTrue(s.getBoolean("customServer"));
    assertEquals("bad_url", call("setServer", "{\"url\":\"ftp://x\"}").getString("error"));
    assertEquals(Store.DEFAULT_SERVER, call("setServer", "{\"url\":\"\"}").getString("server"));
  }

  @Test
  public void recentAppsComeFromNotificationsAlreadyShowing() throws Exception {
    start();
    pairWithRelay();
    call("setConsent", "{\"agreed\":true}");
    DepositListenerService s = listener();
    shadowOf(s).addActiveNotification(notification("com.kakaobank.channel", "알림", "안녕하세요"));
    s.onListenerConnected();
    JSONArray apps = callUntil("getRecentApps", "{}", r -> r.optJSONArray("apps").length() > 0)
        .getJSONArray("apps");
    assertEquals("카카오뱅크", apps.getJSONObject(0).getString("name"));
    assertFalse(apps.getJSONObject(0).getBoolean("selected"));
    assertTrue(apps.getJSONObject(0).getLong("lastAt") > 0);
  }

  @Test
  public void chosenPackagesKeepWellFormedNamesButNotTheAppItself() throws Exception {
    start();
    JSONObject r = call("setSelectedPackages",
        "{\"packages\":[\"com.kakaobank.channel\",\"com kakao\",\"kr.torrelin.gyejwachat\",\"a;b\"]}");
    assertEquals(1, r.getInt("count"));
    JSONArray pkgs = call("getStatus", "{}").getJSONArray("selectedPackages");
    assertEquals("[\"com.kakaobank.channel\"]", pkgs.toString());
  }
}

package kr.torrelin.gyejwachat;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.Log;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 화면과 기기를 잇는 다리.
 * 네트워크를 쓰는 메서드는 콜백으로 결과를 돌려준다.
 */
@CapacitorPlugin(name = "GyejwaBridge")
public class GyejwaBridgePlugin extends Plugin {

  private static final String TAG = "Gyejwachat";
  /** Play 스토어 설치 프로그램의 패키지명. */
  static final String PLAY_STORE = "com.android.vending";

  /** 지금 화면에 붙어 있는 플러그인. 없으면 emit 는 아무 일도 하지 않는다. */
  private static volatile WeakReference<GyejwaBridgePlugin> current = new WeakReference<>(null);

  /** 화면이 열려 있으면 바뀐 상태를 즉시 알린다 — 설정에서 돌아왔을 때 새로고침 없이
   *  바로 반영되도록. */
  static void emit(String what) {
    // Read once into a local because current can be swapped at any time. The weak reference keeps
    // a destroyed plugin from being held alive.
    GyejwaBridgePlugin p = current.get();
    if (p == null) return;
    try {
      JSObject d = new JSObject();
      d.put("what", what);
      p.notifyListeners("changed", d);
    } catch (RuntimeException e) {
      Log.w(TAG, "화면 알림 실패", e);
    }
  }

  @Override
  public void load() {
    // Both load and handleOnResume register this instance, so emit always targets the latest
    // screen.
    current = new WeakReference<>(this);
    Sender.get(getContext()).appOpened();
  }

  @Override
  protected void handleOnResume() {
    super.handleOnResume();
    current = new WeakReference<>(this);
    // 화면을 열 때마다 서비스가 붙어 있는지 살핀다 — 안 붙어 있으면 지금 요청해서 되살린다.
    DepositListenerService.rebindIfNeeded(getContext());
    Sender.get(getContext()).appOpened();
    // 화면이 보이기 시작할 때마다 화면에 알린다 → 설정에서 돌아오면 새로고침 없이 상태가 바뀐다.
    notifyListeners("resume", new JSObject());
  }

  @Override
  protected void handleOnDestroy() {
    // Cleared only if it still points here, so a newer plugin's registration survives.
    if (current.get() == this) current = new WeakReference<>(null);
    super.handleOnDestroy();
  }

  /** 앱 상태 한 번에 읽기. */
  @PluginMethod
  public void getStatus(PluginCall call) {
    call.resolve(status());
  }

  private JSObject status() {
    Context ctx = getContext();
    Store s = Store.get(ctx);
    long now = System.currentTimeMillis();
    JSObject o = new JSObject();
    o.put("paired", s.isPaired());
    o.put("needsRepair", s.needsRepair());
    String handle = s.channelHandle();
    // The channel key is left out entirely when the handle is null or empty.
    if (handle != null && !handle.isEmpty()) {
      JSObject ch = new JSObject();
      ch.put("handle", handle);
      ch.put("displayName", s.channelName() == null ? "" : s.channelName());
      o.put("channel", ch);
    }
    o.put("consented", s.consented());
    o.put("listenerEnabled", DepositListenerService.isEnabled(ctx));
    // 권한이 켜져 있어도 서비스가 실제로 붙었는지는 따로 본다.
    o.put("listenerConnected", DepositListenerService.isConnected());
    // 내보낼 앱 선택 결과
    Set<String> sel = s.selected();
    JSONArray pkgs = new JSONArray();
    JSONArray apps = new JSONArray();
    for (String pkg : sel) {
      pkgs.put(pkg);
      JSONObject a = new JSONObject();
      Store.put(a, "pkg", pkg);
      String nm = s.appNameOf(pkg);
      // A stored name wins. Otherwise Apps.name falls back to the device label, then KNOWN, then
      // the package name.
      Store.put(a, "name", nm != null ? nm : Apps.name(ctx, pkg, null));
      apps.put(a);
    }
    o.put("selectedPackages", pkgs);
    o.put("selectedApps", apps);
    o.put("queueCount", s.queueCount(now));
    o.put("lastSentAt", s.lastSentAt());
    o.put("lastHeartbeatAt", s.lastHeartbeatAt());
    o.put("lastError", s.lastError());
    o.put("batteryOptimized", batteryOptimized(ctx));
    // 이 설치본이 스토어에서 왔는지
    o.put("fromStore", fromStore(ctx));
    // 이 설치본의 버전
    o.put("appVersion", Sender.appVersion(ctx));
    o.put("server", s.server());
    o.put("customServer", !s.isDefaultServer());
    o.put("sdk", Build.VERSION.SDK_INT);
    o.put("now", now);
    return o;
  }

  /** 이 앱을 설치한 곳이 Play 스토어인지. */
  static boolean fromStore(Context ctx) {
    try {
      String installer;
      // getInstallSourceInfo exists only from API 30. Older devices use getInstallerPackageName
      // instead.
      if (Build.VERSION.SDK_INT >= 30) {
        installer = ctx.getPackageManager()
            .getInstallSourceInfo(ctx.getPackageName()).getInstallingPackageName();
      } else {
        installer = ctx.getPackageManager().getInstallerPackageName(ctx.getPackageName());
      }
      return PLAY_STORE.equals(installer);
    } catch (Exception e) {
      // Any failure, including an unknown package, reports not-from-store.
      return false;
    }
  }

  /** 배터리 최적화 예외가 없으면 true(백그라운드에서 알림 수신 안정성 저하) */
  private static boolean batteryOptimized(Context ctx) {
    try {
      PowerManager pm = (PowerManager) ctx.getSystemService(Context.POWER_SERVICE);
      // A missing PowerManager or an exception reports false, so the screen shows no battery
      // warning without evidence.
      return pm != null && !pm.isIgnoringBatteryOptimizations(ctx.getPackageName());
    } catch (RuntimeException e) { return false; }
  }

  // ── 설정 화면 열기 ──

  @PluginMethod
  public void openListenerSettings(PluginCall call) {
    Context ctx = getContext();
    List<Intent> tries = new ArrayList<>();
    // A detail screen for this one listener exists from API 30. Older devices start at the general
    // listener list.
    if (Build.VERSION.SDK_INT >= 30) {
      Intent detail = new Intent(Settings.ACTION_NOTIFICATION_LISTENER_DETAIL_SETTINGS);
      detail.putExtra(Settings.EXTRA_NOTIFICATION_LISTENER_COMPONENT_NAME,
          new ComponentName(ctx, DepositListenerService.class).flattenToString());
      tries.add(detail);
    }
    tries.add(new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS));
    tries.add(appDetails(ctx));
    openFirst(call, tries);
  }

  @PluginMethod
  public void openBatterySettings(PluginCall call) {
    List<Intent> tries = new ArrayList<>();
    tries.add(new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS));
    tries.add(appDetails(getContext())); // 안 열리면 앱 정보로
    openFirst(call, tries);
  }

  @PluginMethod
  public void openAppSettings(PluginCall call) {
    List<Intent> tries = new ArrayList<>();
    tries.add(appDetails(getContext()));
    openFirst(call, tries);
  }

  private static Intent appDetails(Context ctx) {
    return new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
        Uri.fromParts("package", ctx.getPackageName(), null));
  }

  private void openFirst(PluginCall call, List<Intent> tries) {
    // Candidates are tried in order. Only when every one fails does the call resolve with
    // opened=false.
    for (Intent i : tries) {
      try {
        // NEW_TASK is needed when the activity is null and the application context starts the
        // screen.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (getActivity() != null) getActivity().startActivity(i);
        else getContext().startActivity(i);
        JSObject r = new JSObject();
        r.put("opened", true);
        call.resolve(r);
        return;
      } catch (ActivityNotFoundException | SecurityException e) {
        // 다음 후보 시도
      }
    }
    JSObject r = new JSObject();
    r.put("opened", false);
    call.resolve(r);
  }

  // ── 앱 선택 ──

  /** 알림이 들어온 앱 목록 — 이름, 패키지, 마지막 시각, 선택 여부.
   *  먼저 지금 떠 있는 알림으로 목록을 한 번 채운다. */
  @PluginMethod
  public void getRecentApps(PluginCall call) {
    // Refreshes from notifications already showing, so apps seen only in the shade are listed too.
    DepositListenerService.noteActiveApps();
    Store s = Store.get(getContext());
    Set<String> sel = s.selected();
    JSONArray out = new JSONArray();
    for (JSONObject o : s.apps()) {
      JSONObject a = new JSONObject();
      String pkg = o.optString("pkg", "");
      Store.put(a, "pkg", pkg);
      Store.put(a, "name", o.optString("name", pkg));
      Store.put(a, "lastAt", o.optLong("lastAt", 0L));
      Store.put(a, "selected", sel.contains(pkg));
      out.put(a);
    }
    JSObject r = new JSObject();
    r.put("apps", out);
    call.resolve(r);
  }

  /** 사용자가 "내보낼 앱"으로 고른 패키지 목록 저장. 패키지명 꼴이 아니거나
   *  이 앱 자신이면 뺀다. */
  @PluginMethod
  public void setSelectedPackages(PluginCall call) {
    List<String> pkgs = new ArrayList<>();
    JSONArray arr = call.getArray("packages");
    if (arr != null) {
      for (int i = 0; i < arr.length(); i++) {
        String p = arr.optString(i, "").trim();
        // Allows letters, digits, underscore and dot, 1 to 200 characters. "com.kakaobank.channel"
        // passes, "com kakao" is skipped. Duplicates are not removed here.
        if (!p.matches("[A-Za-z0-9_.]{1,200}")) continue;
        if (p.equals(getContext().getPackageName())) continue;
        pkgs.add(p);
      }
    }
    Store.get(getContext()).setSelected(pkgs);
    // Sends a heartbeat right away so the server sees the new selection.
    Sender.get(getContext()).heartbeatSoon();
    JSObject r = new JSObject();
    r.put("ok", true);
    r.put("count", pkgs.size());
    call.resolve(r);
  }

  /** 내보내기 동의 저장. */
  @PluginMethod
  public void setConsent(PluginCall call) {
    Boolean agreed = call.getBoolean("agreed", false);
    // getBoolean may return null, which counts as not agreed.
    boolean on = agreed != null && agreed;
    Store.get(getContext()).setConsent(on, System.currentTimeMillis());
    // Withdrawing consent only stores the flag; nothing is unbound here.
    if (on) {
      // 동의 직후 이미 떠 있는 알림도 후보로 잡히도록
      DepositListenerService.noteActiveApps();
      // 서비스가 안 붙어 있으면 여기서 살핀다(권한이 꺼져 있으면 no-op).
      DepositListenerService.rebindIfNeeded(getContext());
    }
    JSObject r = new JSObject();
    r.put("ok", true);
    call.resolve(r);
  }

  // ── 페어링 ──

  @PluginMethod
  public void pair(PluginCall call) {
    String code = call.getString("code", "");
    // Non-digits are stripped before counting. "123-456" becomes a valid "123456", while "12 345"
    // has 5 digits and gets bad_code.
    String digits = code == null ? "" : code.replaceAll("[^0-9]", "");
    if (digits.length() != 6) {
      JSObject r = new JSObject();
      r.put("ok", false); r.put("error", "bad_code");
      call.resolve(r);
      return;
    }
    // Resolved from Sender's callback, which may run after this method has returned.
    Sender.get(getContext()).pair(digits, res -> call.resolve(js(res)));
  }

  @PluginMethod
  public void unpair(PluginCall call) {
    Sender.get(getContext()).unpair(res -> call.resolve(js(res)));
  }

  @PluginMethod
  public void sendTest(PluginCall call) {
    Sender.get(getContext()).sendTest(res -> call.resolve(js(res)));
  }

  @PluginMethod
  public void getLog(PluginCall call) {
    JSONArray items = new JSONArray();
    List<JSONObject> log = Store.get(getContext()).log();
    for (int i = log.size() - 1; i >= 0; i--) items.put(log.get(i)); // 최신이 위
    JSObject r = new JSObject();
    r.put("items", items);
    call.resolve(r);
  }

  /** 라벨링용 표본 알림 후보. 지금 시각 기준으로 Store 가 고른 것을 최신부터 반환. */
  @PluginMethod
  public void getSampleCandidates(PluginCall call) {
    JSONArray items = new JSONArray();
    List<JSONObject> list =
        Store.get(getContext()).samples(System.currentTimeMillis());
    for (int i = list.size() - 1; i >= 0; i--) items.put(list.get(i)); // 최신이 위
    JSObject r = new JSObject();
    r.put("items", items);
    call.resolve(r);
  }

  /** 고른 표본 알림을 서버로 보낸다. id 가 없으면 "gone". */
  @PluginMethod
  public void sendSample(PluginCall call) {
    String id = call.getString("id", "");
    if (id == null || id.isEmpty()) {
      JSObject r = new JSObject(); r.put("ok", false); r.put("error", "gone");
      call.resolve(r); return;
    }
    Sender.get(getContext()).sendSample(id, res -> call.resolve(js(res)));
  }

  /** 서버 주소 변경 — 비우면 기본값. 바뀌면 주기 확인 예약을 취소한다. */
  @PluginMethod
  public void setServer(PluginCall call) {
    String url = call.getString("url", "");
    String u = url == null ? "" : url.trim();
    while (u.endsWith("/")) u = u.substring(0, u.length() - 1);
    JSObject r = new JSObject();
    // 빈 값 = 기본값. 아니면 https:// + 호스트(+포트 2~5자리)만 받는다.
    if (u.isEmpty() || u.matches("https://[A-Za-z0-9.-]+(:[0-9]{2,5})?")) {
      Store.get(getContext()).setServer(u);
      // schedule uses KEEP, so without this cancel an existing job would survive a later schedule
      // call unchanged.
      HeartbeatWorker.cancel(getContext());
      r.put("ok", true);
      // Echoes Store's value rather than u, so an empty input reports the server actually in use.
      r.put("server", Store.get(getContext()).server());
      call.resolve(r);
      emit("status"); // 화면에 즉시 반영
    } else {
      r.put("ok", false); r.put("error", "bad_url");
      call.resolve(r);
    }
  }

  private static JSObject js(JSONObject o) {
    try {
      // Converts by round-tripping through a string. A parse failure still resolves the call, with
      // error "app".
      return new JSObject(o.toString());
    } catch (Exception e) {
      JSObject r = new JSObject();
      r.put("ok", false); r.put("error", "app");
      return r;
    }
  }
}

package kr.torrelin.gyejwachat;

import android.app.Notification;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.util.Log;

import androidx.core.app.NotificationManagerCompat;

import java.util.ArrayList;
import java.util.List;

/**
 * 다른 앱의 알림을 받아 Sender 로 넘긴다.
 *
 * ⚠ 이 서비스는 "알림 접근 권한(Notification Access)"으로 시스템이 활성화할 때만
 *    실행된다. 일반 권한과 달리 설정에서 직접 허용해야 한다.
 *
 * 읽는 정보: 패키지명·키·시각·앱 정보와 제목·본문 문자열만.
 */
public class DepositListenerService extends NotificationListenerService {

  private static final String TAG = "Gyejwachat";

  /** 서비스가 실제로 붙었는지 (권한 부여 ≠ 바인딩 완료). */
  private static volatile DepositListenerService connected = null;

  /**
   * True only between onListenerConnected and a disconnect or destroy. A granted permission alone
   * never sets it.
   */
  static boolean isConnected() { return connected != null; }

  /** 알림 접근 권한이 켜져 있는지 — 패키지명 포함 여부로 본다. */
  static boolean isEnabled(Context ctx) {
    try {
      return NotificationManagerCompat.getEnabledListenerPackages(ctx)
          .contains(ctx.getPackageName());
    } catch (RuntimeException e) { return false; }
  }

  /** 권한은 켜져 있는데 안 붙어 있으면 시스템에 다시 붙여달라고 요청한다.
   *  권한이 꺼져 있으면 아무 일도 안 한다. */
  static void rebindIfNeeded(Context ctx) {
    if (connected != null || !isEnabled(ctx)) return;
    try {
      requestRebind(new ComponentName(ctx, DepositListenerService.class));
    } catch (RuntimeException e) {
      Log.w(TAG, "다시 붙이기 요청 실패", e);
    }
  }

  /** 이미 떠 있는 알림은 onPosted 가 없으니, 붙어 있으면 스냅샷을 건넨다. */
  static void noteActiveApps() {
    DepositListenerService s = connected;
    if (s != null) s.snapshotActive();
  }

  @Override
  public void onListenerConnected() {
    super.onListenerConnected();
    connected = this;
    snapshotActive();
    Sender.get(this).heartbeatSoon();
    GyejwaBridgePlugin.emit("listener"); // 화면이 열려 있으면 "연결됨"으로 즉시
  }

  @Override
  public void onListenerDisconnected() {
    super.onListenerDisconnected();
    // Only this instance is cleared, so a newer instance that has already connected stays
    // registered.
    if (connected == this) connected = null;
    Sender.get(this).heartbeatSoon();    // 끊김을 서버가 알도록 즉시 한 번
    GyejwaBridgePlugin.emit("listener");
    rebindIfNeeded(this);                // 끊겼으면 곧바로 다시 붙여달라고 요청
  }

  @Override
  public void onDestroy() {
    if (connected == this) connected = null;
    super.onDestroy();
  }

  @Override
  public void onNotificationPosted(StatusBarNotification sbn) {
    try {
      Sender.Posted p = read(sbn, getPackageName(), true);
      if (p != null) Sender.get(this).onPosted(p);
    } catch (Throwable t) {
      Log.w(TAG, "알림을 읽지 못했어요", t); // 알림 처리 중 예외로 서비스가 죽지 않게
    }
  }

  private void snapshotActive() {
    try {
      StatusBarNotification[] all = getActiveNotifications();
      if (all == null) return;
      List<Sender.Posted> out = new ArrayList<>();
      for (StatusBarNotification s : all) {
        Sender.Posted p = read(s, getPackageName(), false);
        if (p != null) out.add(p);
      }
      if (!out.isEmpty()) Sender.get(this).noteApps(out);
    } catch (Throwable t) {
      Log.w(TAG, "떠 있는 알림 목록을 못 읽었어요", t);
    }
  }

  /** 알림에서 우리가 보는 것만 뽑는다. withText=false 면 패키지·키·시각·앱 정보만 채운다
   *  (목록 수집용, 문구 안 읽음). null = 받지 않는 알림(자기 자신·그룹 요약·빈 알림). */
  static Sender.Posted read(StatusBarNotification sbn, String ownPkg, boolean withText) {
    if (sbn == null) return null;
    final String pkg = sbn.getPackageName();
    // This app's own notifications are dropped so they are never forwarded back.
    if (pkg == null || pkg.isEmpty() || pkg.equals(ownPkg)) return null;
    final Notification n = sbn.getNotification();
    if (n == null) return null;
    // 그룹 요약 알림은 받지 않는다.
    if ((n.flags & Notification.FLAG_GROUP_SUMMARY) != 0) return null;

    Sender.Posted p = new Sender.Posted();
    p.pkg = pkg;
    p.key = sbn.getKey();
    p.postTime = sbn.getPostTime();
    final Bundle ex = n.extras;
    // Without extras the result still carries the package, key and time, but no app info or text.
    if (ex == null) return p;
    p.appInfo = appInfo(ex);
    if (!withText) return p; // ← 목록 수집: 문구는 읽지 않는다.

    p.title = str(ex.getCharSequence(Notification.EXTRA_TITLE));
    // Parts go in the order text, big text, joined lines, sub text. Empty strings stay in the
    // list; NotiText.join drops them and folds overlaps.
    p.parts.add(str(ex.getCharSequence(Notification.EXTRA_TEXT)));
    p.parts.add(str(ex.getCharSequence(Notification.EXTRA_BIG_TEXT)));
    CharSequence[] lines = ex.getCharSequenceArray(Notification.EXTRA_TEXT_LINES);
    if (lines != null && lines.length > 0) {
      StringBuilder sb = new StringBuilder();
      for (CharSequence l : lines) {
        String s = str(l);
        // Blank lines are skipped. If every line is blank, an empty string is still added.
        if (!s.isEmpty()) { if (sb.length() > 0) sb.append('\n'); sb.append(s); }
      }
      p.parts.add(sb.toString());
    }
    p.parts.add(str(ex.getCharSequence(Notification.EXTRA_SUB_TEXT)));
    return p;
  }

  private static ApplicationInfo appInfo(Bundle ex) {
    try {
      // Read as Object and checked with instanceof, so a missing key or another type gives null
      // instead of a ClassCastException.
      Object o = ex.get("android.appInfo");
      return o instanceof ApplicationInfo ? (ApplicationInfo) o : null;
    } catch (RuntimeException e) { return null; }
  }

  private static String str(CharSequence cs) {
    return cs == null ? "" : cs.toString().trim();
  }
}

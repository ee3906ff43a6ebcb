package kr.torrelin.gyejwachat;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import java.util.HashMap;
import java.util.Map;

/**
 * 앱 패키지명 → 사람이 알아보는 이름 (예: "viva.republica.toss" → "토스").
 */
final class Apps {

  private Apps() {}

  // 기기에서 이름을 못 읽을 때 쓰는 기본 매핑. 여기에도 없으면 패키지명을 그대로 쓴다.
  static final Map<String, String> KNOWN;
  static {
    Map<String, String> m = new HashMap<>();
    m.put("viva.republica.toss", "토스");
    m.put("com.kakaobank.channel", "카카오뱅크");
    m.put("com.kbankwith.smartbank", "케이뱅크");
    m.put("com.kbstar.kbbank", "KB스타뱅킹");
    m.put("com.shinhan.sbanking", "신한 SOL뱅크");
    m.put("com.wooribank.smart.npib", "우리WON뱅킹");
    m.put("com.kebhana.hanapush", "하나원큐");
    m.put("nh.smart.banking", "NH스마트뱅킹");
    m.put("com.ibk.android.ionebank", "IBK기업은행");
    m.put("com.kakaopay.app", "카카오페이");
    KNOWN = m;
  }

  // 기기에서 읽은 이름은 한 번 읽고 캐시한다.
  private static final Map<String, String> cache = new HashMap<>();

  /** 패키지의 이름(없으면 패키지명). 캐시 → ai(알림에 실린 값) → 기기 → 기본 매핑 순으로 찾는다. */
  static synchronized String name(Context ctx, String pkg, ApplicationInfo ai) {
    // Only a label actually read from the device is cached. KNOWN and raw-package results are not
    // cached, so a later install can still supply a real label.
    String cached = cache.get(pkg);
    if (cached != null) return cached;
    String resolved = label(ctx, pkg, ai);
    if (resolved != null) { cache.put(pkg, resolved); return resolved; }
    String known = KNOWN.get(pkg);
    return known != null ? known : pkg;
  }

  /**
   * Tries the ApplicationInfo carried by the notification first, then looks the package up.
   * Returns null when neither gives a usable label.
   */
  private static String label(Context ctx, String pkg, ApplicationInfo ai) {
    PackageManager pm = ctx.getPackageManager();
    if (ai != null) {
      try {
        CharSequence l = pm.getApplicationLabel(ai);
        if (good(l, pkg)) return l.toString().trim();
      } catch (RuntimeException ignored) {}
    }
    try {
      ApplicationInfo info = pm.getApplicationInfo(pkg, 0);
      CharSequence l = pm.getApplicationLabel(info);
      if (good(l, pkg)) return l.toString().trim();
    } catch (PackageManager.NameNotFoundException | RuntimeException ignored) {
      // 설치되지 않았거나 읽기 실패 — 폴백으로
    }
    return null;
  }

  private static boolean good(CharSequence l, String pkg) {
    // Blank labels and labels equal to the package name count as unusable, so the KNOWN fallback
    // still applies.
    return l != null && l.toString().trim().length() > 0 && !l.toString().equals(pkg);
  }
}

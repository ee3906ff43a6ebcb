package kr.torrelin.gyejwachat;

import java.util.ArrayList;
import java.util.List;
import java.util.function.ToLongFunction;

/**
 * 목록 정리 규칙과 재전송 지연 — 안드로이드(Context)와 무관한 순수 로직.
 */
public final class Keep {
  public static final long DAY = 86400000L;
  public static final long HOUR = 3600000L;

  private Keep() {}

  /** 지금으로부터 {@code maxAgeMs} 이내의 항목만 남기고, 그 뒤 가장 최근 {@code maxCount} 건만
   *  남긴다(원본 순서 유지, 앞쪽을 버린다).
   *
   *  maxAgeMs 가 0 이하면 시간 필터를 끄고 개수 필터만 적용한다. maxCount 가 음수면
   *  개수 필터를 끈다.
   *
   *  {@code timeOf} 는 항목의 시각 — 시간 필터가 켜져 있을 때 0 이하면 그 항목은 버린다. */
  public static <T> List<T> recent(List<T> items, ToLongFunction<T> timeOf,
                                   long now, long maxAgeMs, int maxCount) {
    List<T> out = new ArrayList<>();
    if (items == null) return out;
    for (T it : items) {
      if (it == null) continue;
      long t = timeOf.applyAsLong(it);
      // Math.abs also drops items dated too far in the future. With maxAgeMs=DAY, an item at now+2
      // days is discarded.
      if (maxAgeMs > 0 && (t <= 0 || Math.abs(now - t) > maxAgeMs)) continue;
      out.add(it);
    }
    if (maxCount >= 0 && out.size() > maxCount) {
      // Keeps the tail. With 5 items and maxCount 3 the last 3 stay; maxCount 0 empties the list.
      // The copy detaches the result from the subList view.
      out = new ArrayList<>(out.subList(out.size() - maxCount, out.size()));
    }
    return out;
  }

  /** 재전송 지연(밀리초) — {@code tries} 번째 실패 직후 기다릴 시간.
   *  tries=1 → 15초, 이후 두 배씩 늘고 최대 10분. tries 는 1 이상으로 본다. */
  public static long retryDelayMs(int tries) {
    final long BASE = 15_000;      // 15초
    final long MAX  = 600_000;     // 최대 10분
    int n = Math.max(1, tries);
    // The shift is capped at 6, which also prevents overflow. tries 1 to 6 give 15, 30, 60, 120,
    // 240 and 480 s; 7 or more gives 960 s, capped to 600 s.
    long d = BASE << Math.min(n - 1, 6);
    return Math.min(d, MAX);
  }
}

package kr.torrelin.gyejwachat;

import java.util.ArrayList;
import java.util.List;

/**
 * 알림 텍스트를 읽기 쉽게 정리하는 순수 함수들.
 *
 * 알림의 여러 텍스트 필드는 같은 문구의 부분열일 때가 흔해, 그대로 이어 붙이면
 * 같은 정보가 반복된다. 부분열을 접어 더 긴 줄만 남긴다.
 *
 * Android API 의존이 없어 단위 테스트 가능.
 */
public final class NotiText {

  private NotiText() {}

  /** 중복을 접어 "\n" 로 합친다. 짧은 텍스트가 긴 텍스트의 부분열이면 제거. */
  public static String join(List<String> parts) {
    List<String> kept = new ArrayList<>();
    if (parts == null) return "";
    for (String raw : parts) {
      if (raw == null) continue;
      String p = raw.trim();
      if (p.isEmpty()) continue;
      boolean covered = false;
      for (String k : kept) {
        // Exact duplicates and pieces of a kept line are dropped. ["입금 1000원", "계좌 입금 1000원 완료"]
        // joins to "계좌 입금 1000원 완료".
        if (k.contains(p)) { covered = true; break; }
      }
      if (covered) continue;
      // p 가 기존 줄들을 포함하면 그 줄들을 빼고 p 로 대체한다.
      // 역순으로 제거 — 앞에서부터 지우면 나머지 원소가 밀려 인덱스가 틀어진다.
      int insertAt = -1;
      for (int i = kept.size() - 1; i >= 0; i--) {
        if (p.contains(kept.get(i))) {
          kept.remove(i);
          insertAt = i;
        }
      }
      // The longer line takes the earliest removed line's slot, keeping first-seen order.
      if (insertAt >= 0) kept.add(insertAt, p);
      else kept.add(p);
    }
    return String.join("\n", kept);
  }

  /** 금액이 있음직한 단서(숫자 + 원/₩/￦). */
  public static boolean hasMoneyHint(String title, String text) {
    String all = (title == null ? "" : title) + "\n" + (text == null ? "" : text);
    // The digit and the currency sign may come from different fields. Title "1건" with text "원"
    // still counts.
    return hasDigit(all) && (all.indexOf('원') >= 0
        || all.indexOf('₩') >= 0 || all.indexOf('￦') >= 0);
  }

  /** 아라비아 숫자가 하나라도 있나(정규식 없이). */
  public static boolean hasDigit(String s) {
    if (s == null) return false;
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      if (c >= '0' && c <= '9') return true;
    }
    return false;
  }
}

package kr.torrelin.gyejwachat;

/**
 * 알림 문자열을 보내기 전에 정리하는 순수 함수들.
 *
 * 제어 문자와 보이지 않는 서식 문자(폭 없는 공백, 방향 표시 등)를 지우고, 이어진 공백은 하나로,
 * 앞뒤 공백은 잘라 낸다. 제목은 한 줄로, 본문은 줄바꿈을 살린다. 정리한 값을 다시 정리해도 같다.
 *
 * Android API 의존이 없어 단위 테스트 가능.
 */
public final class Sanitizer {

  private Sanitizer() {}

  /** 제목 — 줄바꿈도 공백으로 접어 한 줄로. */
  public static String title(String s) {
    return line(s);
  }

  /** 본문 — 줄마다 정리하고 줄바꿈은 "\n" 으로 남긴다. */
  public static String text(String s) {
    if (s == null) return "";
    StringBuilder out = new StringBuilder();
    for (String l : s.split("\r\n|[\r\n\u0085\u2028\u2029]", -1)) {
      if (out.length() > 0) out.append('\n');
      out.append(line(l));
    }
    return out.toString().trim();
  }

  private static String line(String s) {
    if (s == null) return "";
    StringBuilder b = new StringBuilder();
    boolean gap = false;
    for (int i = 0; i < s.length(); ) {
      int cp = s.codePointAt(i);
      i += Character.charCount(cp);
      if (Character.isWhitespace(cp) || Character.isSpaceChar(cp)) {
        gap = b.length() > 0;
        continue;
      }
      int type = Character.getType(cp);
      if (type == Character.CONTROL || type == Character.FORMAT || type == Character.SURROGATE) continue;
      if (gap) b.append(' ');
      gap = false;
      b.appendCodePoint(cp);
    }
    return b.toString();
  }
}

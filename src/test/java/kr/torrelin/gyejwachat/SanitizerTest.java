package kr.torrelin.gyejwachat;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SanitizerTest {

  @Test
  public void stripsInvisiblesFoldsSpacesAndKeepsOnlyTextLines() {
    assertEquals("입금 10,000원", Sanitizer.title("\u200B 입금\u00A0\u00A0 \n10,000원\u0007 "));
    String text = Sanitizer.text(" 홍길동\u202E \r\n10,000원\t\t입금\u200D\n\n");
    assertEquals("홍길동\n10,000원 입금", text);
    assertEquals(text, Sanitizer.text(text));
    assertEquals("", Sanitizer.title(null));
  }
}

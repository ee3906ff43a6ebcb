package kr.torrelin.gyejwachat;

import org.junit.Test;

/**
 * README 의 시작 명령: Robolectric 이 안드로이드처럼 MainActivity 를 띄우고, 사용자가 하듯 중계 서버를
 * 고른 뒤(-Drelay, 기본 https://localhost:8443) 그 서버가 보여 준 코드로 연결하고(-Dcode) 테스트 알림을
 * 보낸다. 화면이 받는 답을 그대로 출력한다.
 */
public class Start extends AppTest {

  @Test
  public void app() throws Exception {
    start();
    String server = System.getProperty("relay", "https://localhost:8443");
    System.out.println("setServer: " + call("setServer", "{\"url\":\"" + server + "\"}"));
    String code = System.getProperty("code");
    if (code != null) {
      System.out.println("pair: " + call("pair", "{\"code\":\"" + code + "\"}"));
      System.out.println("sendTest: " + call("sendTest", "{}"));
    }
    System.out.println("getStatus: " + call("getStatus", "{}"));
  }
}

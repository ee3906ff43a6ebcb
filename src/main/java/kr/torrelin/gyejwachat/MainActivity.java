package kr.torrelin.gyejwachat;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

/** 앱의 웹 화면. 화면이 부르는 GyejwaBridge 플러그인을 등록한다. */
public class MainActivity extends BridgeActivity {

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    registerPlugin(GyejwaBridgePlugin.class);
    super.onCreate(savedInstanceState);
  }
}

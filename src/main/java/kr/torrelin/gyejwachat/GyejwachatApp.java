package kr.torrelin.gyejwachat;

import android.app.Application;

import androidx.work.Configuration;

/**
 * 앱 프로세스. WorkManager 는 처음 쓰일 때 여기서 설정을 받아 스스로 뜬다(HeartbeatWorker).
 */
public class GyejwachatApp extends Application implements Configuration.Provider {

  @Override
  public Configuration getWorkManagerConfiguration() {
    return new Configuration.Builder().build();
  }
}

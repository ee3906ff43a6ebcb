/*
 * Runs Sender's periodic check from WorkManager every 15 minutes while a network is connected, and
 * lets callers schedule or cancel that single named job. doWork reports success even when the
 * check throws, so a failed check simply waits for the next period.
 */
package kr.torrelin.gyejwachat;

import android.content.Context;
import android.util.Log;

import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.util.concurrent.TimeUnit;

/**
 * 앱이 열려 있지 않아도 주기적으로 확인 신호를 보낸다.
 *
 * 15분 간격의 주기 작업으로, 네트워크가 있을 때만 돈다.
 */
public class HeartbeatWorker extends Worker {

  static final String NAME = "gyejwachat-heartbeat";

  public HeartbeatWorker(Context context, WorkerParameters params) {
    super(context, params);
  }

  @Override
  public Result doWork() {
    try {
      Sender.get(getApplicationContext()).periodicBlocking(60_000L);
    } catch (Throwable t) {
      Log.w("Gyejwachat", "주기 확인 실패", t); // 실패해도 다음 주기에 다시
    }
    return Result.success();
  }

  /** 주기 확인을 예약한다(이미 예약돼 있으면 그대로 둔다). */
  static void schedule(Context ctx) {
    try {
      Constraints c = new Constraints.Builder()
          .setRequiredNetworkType(NetworkType.CONNECTED).build();
      PeriodicWorkRequest req = new PeriodicWorkRequest.Builder(
          HeartbeatWorker.class, 15L, TimeUnit.MINUTES)
          .setConstraints(c).build();
      // KEEP leaves an already enqueued job with this name untouched, so repeated schedule calls
      // do not restart the 15-minute timer.
      WorkManager.getInstance(ctx).enqueueUniquePeriodicWork(
          NAME, ExistingPeriodicWorkPolicy.KEEP, req);
    } catch (RuntimeException e) {
      Log.w("Gyejwachat", "주기 확인 예약 실패", e);
    }
  }

  static void cancel(Context ctx) {
    try {
      // Cancels by the same NAME that schedule enqueues under, so both must keep using this one
      // constant.
      WorkManager.getInstance(ctx).cancelUniqueWork(NAME);
    } catch (RuntimeException e) {
      Log.w("Gyejwachat", "주기 확인 취소 실패", e);
    }
  }
}

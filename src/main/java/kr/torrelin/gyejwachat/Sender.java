package kr.torrelin.gyejwachat;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.util.Log;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 수집한 입금 알림을 서버에 보낸다.
 * 알림 하나를 받아서(process) 큐에 넣은 뒤, 전송에 성공하면 큐에서 뺀다.
 * 일시적으로 실패하면 큐에 그대로 둬서 나중에 다시 보낸다.
 * 큐와 상태를 다루는 작업은 work 스레드에서 직렬로 실행하고,
 * 연결·해지·테스트 요청은 net 스레드에서 실행한다.
 */
final class Sender {
    interface Callback { void done(JSONObject result); }

    /** 리스너가 한 번에 넘기는 알림 한 건 */
    static final class Posted {
        String key;
        String pkg;
        ApplicationInfo appInfo;
        long postTime;
        String title = "";
        final List<String> parts = new ArrayList<>();
    }

    /** 같은 본문을 반복으로 보는 창 */
    static final long SAME_TEXT_MS = 10 * 60_000L;
    /** 하트비트 최소 간격 */
    static final long HEARTBEAT_GAP_MS = 30_000L;
    /** 서버 주소에 붙일 API 경로 */
    static final String API = "/paybay/api/app/";
    private static final String TAG = "Gyejwachat";

    private static Sender instance;

    /**
     * Synchronized so concurrent first calls create only one instance. The application context is
     * kept so no activity outlives its screen.
     */
    static synchronized Sender get(Context ctx) {
        if (instance == null) {
            instance = new Sender(ctx.getApplicationContext());
        }
        return instance;
    }

    private final Context app;
    private final Store store;
    /** 큐와 상태를 다루는 스레드 */
    private final ScheduledExecutorService work;
    /** 연결·해지·테스트 요청용 스레드 */
    private final ExecutorService net;
    /** 키 -> 만료 시각(epoch ms) */
    private final LinkedHashMap<String, Long> seen = new LinkedHashMap<>();
    private ScheduledFuture<?> retry;

    private Sender(Context app) {
        this.app = app;
        this.store = Store.get(app);
        work = Executors.newSingleThreadScheduledExecutor(r -> named(r, "gyejwachat-work"));
        net = Executors.newSingleThreadExecutor(r -> named(r, "gyejwachat-net"));
    }

    private static Thread named(Runnable r, String name) {
        Thread t = new Thread(r, name);
        // Daemon threads do not keep the process alive on their own.
        t.setDaemon(true);
        return t;
    }

    private static long now() {
        return System.currentTimeMillis();
    }

    /** 리스너가 알림 하나를 넘길 때. 어떤 예외도 리스너 스레드로 새어 나가지 않게 한다. */
    void onPosted(Posted n) {
        work.execute(() -> {
            try {
                process(n);
            } catch (Throwable t) {
                // 한 건 실패 때문에 work 스레드가 죽으면 그 뒤 알림이 전부 묻힌다.
                Log.w(TAG, "알림 처리 중 문제", t);
            }
        });
    }

    /** 넘겨받은 알림들의 앱 이름을 기억해 두고, 목록이 바뀌었으면 알린다. */
    void noteApps(List<Posted> list) {
        work.execute(() -> {
            try {
                if (!store.consented() || !store.isPaired()) return;
                boolean changed = false;
                for (Posted n : list) {
                    String name = Apps.name(app, n.pkg, n.appInfo);
                    // When postTime is 0 or negative, the current time is used instead.
                    changed |= store.noteApp(n.pkg, name, n.postTime > 0 ? n.postTime : now());
                }
                if (changed) GyejwaBridgePlugin.emit("apps");
            } catch (Throwable t) {
                Log.w(TAG, "앱 목록 처리 중 문제", t);
            }
        });
    }

    // ---------------------------------------------------------------
    // 수집
    // ---------------------------------------------------------------
    // 샘플은 진단용으로만 남기고, 큐에 들어가는 것은 입금 단서를 통과한 알림뿐이다.

    private void process(Posted n) {
        if (!store.consented() || !store.isPaired()) return;
        long now = now();

        String name = Apps.name(app, n.pkg, n.appInfo);

        // 입금 단서를 보기에 앞서 앱을 먼저 기록해 둔다.
        boolean grew = store.noteApp(n.pkg, name,
                n.postTime > 0 ? n.postTime : now);
        if (grew) GyejwaBridgePlugin.emit("apps");

        // 사용자가 고른 앱의 알림만 보낸다.
        if (!store.selected().contains(n.pkg)) return;

        // 같은 알림(키와 게시 시각)은 한 시간 동안 한 번만 처리한다.
        String dedupe = "k|" + n.key + "|" + n.postTime;
        // postTime is part of the key, so a reposted notification with a new time passes this
        // check. The text check below can still drop it.
        if (!firstTime(dedupe, now, Keep.HOUR)) return;

        String raw = NotiText.join(n.parts);
        String title = Sanitizer.title(n.title);
        String text = Sanitizer.text(raw);
        if (title.isEmpty() && text.isEmpty()) return;
        // 같은 앱의 같은 본문은 SAME_TEXT_MS 동안 한 번만 처리한다.
        String body = "t|" + n.pkg + "|" + title + "\n" + text;
        // The key holds the sanitized title and text, so two notifications that differ only in
        // what Sanitizer strips count as the same.
        if (!firstTime(body, now, SAME_TEXT_MS)) return;

        // 입금을 연상시키는 줄이 없는 알림은 서버에 보내지 않는다.
        boolean looksLikeDeposit = NotiText.hasMoneyHint(n.title, raw);

        // The sample and the queued item share this id, so markSample(id, ...) after delivery can
        // update the sample.
        String id = UUID.randomUUID().toString();

        // 진단용 샘플 — 숫자가 있는 알림만 남기고, 전송 여부를 함께 적는다.
        if (NotiText.hasDigit(title + text)) {
            JSONObject sample = new JSONObject();
            Store.put(sample, "id", id);
            Store.put(sample, "pkg", n.pkg);
            Store.put(sample, "app", name);
            Store.put(sample, "title", title);
            Store.put(sample, "text", text);
            Store.put(sample, "at", now);
            Store.put(sample, "status", looksLikeDeposit ? "sent" : "skipped");
            store.addSample(sample, now);
        }

        if (!looksLikeDeposit) {
            return;
        }

        JSONObject item = new JSONObject();
        Store.put(item, "id", id);
        Store.put(item, "pkg", n.pkg);
        Store.put(item, "app", name);
        Store.put(item, "title", title);
        Store.put(item, "text", text);
        Store.put(item, "postedAt", n.postTime > 0 ? n.postTime : now);
        Store.put(item, "queuedAt", now);
        Store.put(item, "tries", 0);
        store.queueAdd(item, now);
        GyejwaBridgePlugin.emit("queue");
        // 큐에 넣었으면 바로 보내 본다.
        flushOnWork();
    }

    /** 한 번 보면 ttl 동안 같은 키를 다시 받아들이지 않는다.
     *  200개를 넘으면 만료된 것을 지우고, 그래도 많으면 먼저 넣은 것부터 잘라낸다. */
    private boolean firstTime(String key, long now, long ttlMs) {
        // 아직 만료되지 않은 키면 거절한다.
        Long pending = seen.get(key);
        // A key whose expiry equals now counts as expired and is accepted again.
        if (pending != null && pending > now) return false;
        // 만료된 기록은 지우고 맨 뒤에 새로 넣는다.
        seen.remove(key);
        // The entry holds an expiry time, not the time it was seen. For example, a key accepted at
        // now=1_000 with the one-hour ttl stays blocked until 3_601_000.
        seen.put(key, now + ttlMs);
        // Trim only when the map passes 200 keys. Expired keys go first, then the oldest
        // insertions. Because a re-accepted key is removed and put back, it moves to the end and
        // is trimmed last.
        if (seen.size() > 200) {
            Iterator<Map.Entry<String, Long>> it = seen.entrySet().iterator();
            while (it.hasNext()) {
                if (it.next().getValue() <= now) it.remove();
            }
            // 전부 아직 유효한데 쌓였으면 앞쪽(먼저 넣은 것)부터 버린다.
            it = seen.entrySet().iterator();
            while (seen.size() > 200 && it.hasNext()) {
                it.next();
                it.remove();
            }
        }
        return true;
    }

    // ---------------------------------------------------------------
    // 전송 — 큐를 비운다. 성공하면 큐에서 뺀다.
    // ---------------------------------------------------------------

    private void flushSafe() {
        try {
            flushOnWork();
        } catch (Throwable t) {
            Log.w(TAG, "보내기 중 문제", t);
        }
    }

    private void retryNow() {
        // Clear the handle before flushing so a failure during this run can schedule the next
        // retry.
        retry = null;
        flushSafe();
    }

    /** work 스레드에서 호출된다. 큐에 든 알림을 차례로 보낸다. */
    private void flushOnWork() {
        if (!store.isPaired()) return;
        long now = now();
        List<JSONObject> items = store.queue(now);
        if (items.isEmpty()) return;

        boolean delivered = false;
        for (JSONObject it : items) {
            String id = it.optString("id", "");
            JSONObject body = new JSONObject();
            Store.put(body, "id", id);
            Store.put(body, "pkg", it.optString("pkg", ""));
            Store.put(body, "app", it.optString("app", ""));
            Store.put(body, "title", it.optString("title", ""));
            Store.put(body, "text", it.optString("text", ""));
            Store.put(body, "postedAt", it.optLong("postedAt", 0));

            Http.Res r = post("notify", body);
            if (r.code == 401) {
                lostPairing();
                // Stop at once on 401. Later items stay queued until the device is paired again.
                return;
            }
            if (r.ok()) {
                store.queueRemove(id);
                String result = r.json.optString("result", "");
                // amount is -1 when the response has no amount field.
                long amount = r.json.has("amount") ? r.json.optLong("amount", -1) : -1;
                store.addLog(now(), it.optString("app", ""), result, amount,
                        r.json.optString("reason", ""));
                store.markSample(id, "result", result);
                store.setLastSentAt(now());
                delivered = true;
            } else if (!r.network()
                    && r.code >= 400 && r.code < 500 && r.code != 408 && r.code != 429) {
                // 408/429 를 뺀 4xx 는 재시도해도 받아들여지지 않으니 큐에서 빼고 기록만 남긴다.
                store.queueRemove(id);
                store.addLog(now(), it.optString("app", ""), "rejected", -1, "http_" + r.code);
            } else {
                // 일시 장애 — 시도 횟수를 올리고 다음 시도를 건다.
                int tries = store.queueBump(id);
                store.setLastError(r.network() ? "network"
                        : r.code == 429 ? "rate_limited" : "server");
                // Called for each transient failure, but scheduleRetry keeps at most one pending
                // retry.
                scheduleRetry(tries);
                GyejwaBridgePlugin.emit("queue");
                // Stop at the first transient failure so later items are not sent ahead of the one
                // that failed. They go out on the retry.
                return;
            }
        }
        // Emitted even when every item was rejected, because rejections also add log entries.
        GyejwaBridgePlugin.emit("log");
        if (delivered) {
            // 보낸 게 있으면, 간격이 지났을 때 하트비트도 보낸다.
            heartbeatOnWork(false);
        }
    }

    private void scheduleRetry(int tries) {
        // Retries do not pile up. A retry that is still pending wins, and its delay stays as first
        // computed.
        if (retry != null && !retry.isDone()) return;
        retry = work.schedule(this::retryNow, Keep.retryDelayMs(tries), TimeUnit.MILLISECONDS);
    }

    // ---------------------------------------------------------------
    // 하트비트 — 연결 상태를 서버에 알린다
    // ---------------------------------------------------------------

    /** 앱이 열렸을 때. 간격이 지났으면 하트비트를 보내고 큐를 비운다. */
    void appOpened() { kick(false); }

    /** 간격과 상관없이 곧바로 하트비트를 보낸다. */
    void heartbeatSoon() { kick(true); }

    private void kick(boolean force) {
        work.execute(() -> {
            try {
                if (!store.isPaired()) return;
                heartbeatOnWork(force);
                flushOnWork();
            } catch (Throwable t) {
                Log.w(TAG, "상태 알리기 중 문제", t);
            }
        });
    }

    /**
     * 주기 작업용 — work 스레드에서 하트비트와 전송을 하고,
     * 최대 waitMs 동안 끝나기를 기다린다.
     */
    void periodicBlocking(long waitMs) {
        // Runs on the work thread, so the queue and seen are never touched from two threads at
        // once.
        Future<?> f = work.submit(() -> {
            try {
                if (!store.isPaired()) return;
                heartbeatOnWork(true);
                flushOnWork();
            } catch (Throwable t) {
                Log.w(TAG, "주기 확인 중 문제", t);
            }
        });
        try {
            // A timeout or interruption is swallowed. The task keeps running on work after this
            // returns.
            f.get(waitMs, TimeUnit.MILLISECONDS);
        } catch (Exception ignored) {
        }
    }

    /** work 스레드에서 호출된다. */
    private void heartbeatOnWork(boolean force) {
        if (!store.isPaired()) return;
        long now = now();
        // lastHeartbeatAt is set only on success, so after a failed heartbeat the next kick tries
        // again no matter the gap.
        if (!force && now - store.lastHeartbeatAt() < HEARTBEAT_GAP_MS) return;
        JSONObject body = new JSONObject();
        Store.put(body, "listenerOn", DepositListenerService.isEnabled(app));
        JSONArray pkgs = new JSONArray();
        for (String p : store.selected()) pkgs.put(p);
        Store.put(body, "packages", pkgs);
        Store.put(body, "appVersion", appVersion(app));

        Http.Res r = post("heartbeat", body);
        if (r.code == 401) {
            lostPairing();
            return;
        }
        if (r.ok()) {
            JSONObject ch = r.json.optJSONObject("channel");
            if (ch != null) {
                store.updateChannel(ch.optString("handle", ""),
                        ch.optString("displayName", ""));
            }
            store.setLastHeartbeatAt(now);
            // 큐가 비어 있을 때만 마지막 오류를 지운다.
            if (store.queueCount(now) == 0) store.setLastError("");
            GyejwaBridgePlugin.emit("status");
        }
    }

    // ---------------------------------------------------------------
    // 연결 — code 를 token 으로 바꾼다.
    // ---------------------------------------------------------------

    void pair(String code, Callback cb) {
        net.execute(() -> {
            JSONObject out = new JSONObject();
            try {
                JSONObject body = new JSONObject();
                Store.put(body, "code", code);
                Store.put(body, "deviceName", deviceName());
                Store.put(body, "appVersion", appVersion(app));

                Http.Res r = Http.post(url("pair"), null, body, userAgent());
                String token = r.ok() ? r.json.optString("token", "") : "";
                // A 2xx response without a token is treated as a failure.
                if (!r.ok() || token.isEmpty()) {
                    Store.put(out, "ok", false);
                    Store.put(out, "error", pairError(r));
                } else {
                    JSONObject ch = r.json.optJSONObject("channel");
                    String handle = ch != null ? ch.optString("handle", "") : "";
                    String name = ch != null ? ch.optString("displayName", "") : "";
                    store.savePairing(token, handle, name);
                    // 주기 하트비트를 예약한다.
                    HeartbeatWorker.schedule(app);
                    Store.put(out, "ok", true);
                    JSONObject channel = new JSONObject();
                    Store.put(channel, "handle", handle);
                    Store.put(channel, "displayName", name);
                    Store.put(out, "channel", channel);
                    // 연결 직후 하트비트와 전송을 work 에 올린다.
                    kick(true);
                }
            } catch (Throwable t) {
                // 예외가 나도 실패로 돌려줘서 cb 가 반드시 불리게 한다.
                Log.w(TAG, "연결 중 문제", t);
                Store.put(out, "ok", false);
                Store.put(out, "error", "server");
            }
            // Called exactly once on every path, including after an exception.
            cb.done(out);
            GyejwaBridgePlugin.emit("status");
        });
    }

    /** 연결 실패 응답을 화면에 넘길 오류 이름으로 바꾼다. */
    static String pairError(Http.Res r) {
        // Order matters. Network failure comes first, and 410, 429 and 400 override any error name
        // in the body.
        if (r.network()) return "network";
        if (r.code == 410) return "expired";
        if (r.code == 429) return "rate_limited";
        if (r.code == 400) return "bad_code";
        // Only the three known error names from the body are passed through. Any other value
        // becomes "server".
        return r.ok() ? "server" : (
                r.error().equals("bad_code") || r.error().equals("expired")
                        || r.error().equals("rate_limited")
                ? r.error() : "server");
    }

    void unpair(Callback cb) {
        net.execute(() -> {
            boolean server = false;
            try {
                String token = store.token();
                if (token != null && !token.isEmpty()) {
                    Http.Res r = Http.post(url("unpair"), token, new JSONObject(), userAgent());
                    // 401 also counts as done on the server, because the token is already invalid
                    // there.
                    server = r.ok() || r.code == 401;
                }
            } catch (Throwable t) {
                // 서버에 알리지 못해도 로컬 연결 정보는 지운다.
                Log.w(TAG, "연결 끊기 알림 실패", t);
            }
            // 로컬 연결 정보를 지우고 주기 작업과 재시도를 멈춘다.
            store.wipePairing(false);
            HeartbeatWorker.cancel(app);
            // seen and retry are only used on the work thread, so they are reset there rather than
            // here on net.
            work.execute(() -> {
                seen.clear();
                if (retry != null) {
                    retry.cancel(false);
                    retry = null;
                }
            });
            JSONObject out = new JSONObject();
            Store.put(out, "ok", true);
            Store.put(out, "server", server);
            cb.done(out);
            GyejwaBridgePlugin.emit("status");
        });
    }

    // ---------------------------------------------------------------
    // 테스트·샘플 전송
    // ---------------------------------------------------------------

    void sendTest(Callback cb) {
        net.execute(() -> {
            JSONObject out = new JSONObject();
            Http.Res r = post("test", new JSONObject());
            if (r.code == 401) lostPairing();
            Store.put(out, "ok", r.ok());
            if (!r.ok()) Store.put(out, "error", errorName(r));
            cb.done(out);
        });
    }

    void sendSample(String sampleId, Callback cb) {
        net.execute(() -> {
            JSONObject out = new JSONObject();
            JSONObject s = store.sample(sampleId, now());
            if (s == null) {
                Store.put(out, "ok", false);
                Store.put(out, "error", "gone");
                cb.done(out);
                return;
            }
            JSONObject body = new JSONObject();
            // The body has no id. Success is recorded on the sample through sampleId.
            Store.put(body, "pkg", s.optString("pkg", ""));
            Store.put(body, "title", Sanitizer.title(s.optString("title", "")));
            // 보내기 전에 제목과 본문을 다시 정리한다.
            Store.put(body, "text", Sanitizer.text(s.optString("text", "")));

            Http.Res r = post("sample", body);
            if (r.code == 401) lostPairing();
            if (r.ok()) store.markSample(sampleId, "sentAt", now());
            Store.put(out, "ok", r.ok());
            if (!r.ok()) Store.put(out, "error", errorName(r));
            cb.done(out);
        });
    }

    static String errorName(Http.Res r) {
        // -1 is what post() returns when there is no token. It is checked before network() so it
        // maps to "not_paired".
        if (r.code == -1) return "not_paired";
        if (r.network()) return "network";
        if (r.code == 401) return "unauthorized";
        if (r.code == 429) return "rate_limited";
        return "server";
    }

    /** token 이 무효해진 응답이 오면 다시 연결이 필요하다고 표시하고 주기 작업을 멈춘다. */
    private void lostPairing() {
        store.markNeedsRepair();
        HeartbeatWorker.cancel(app);
        GyejwaBridgePlugin.emit("status");
    }

    // ---------------------------------------------------------------
    // URL/Headers
    // ---------------------------------------------------------------

    private Http.Res post(String path, JSONObject body) {
        String token = store.token();
        // No request is made without a token.
        if (token == null || token.isEmpty()) return new Http.Res(-1, null);
        return Http.post(url(path), token, body, userAgent());
    }

    private String url(String path) {
        return store.server() + API + path;
    }

    private String userAgent() {
        return "Gyejwachat-Android/" + appVersion(app) + " (Android " + Build.VERSION.RELEASE + ")";
    }

    /** 기기를 구분하려는 이름(최대 60자). */
    static String deviceName() {
        String s = ((Build.MANUFACTURER != null ? Build.MANUFACTURER : "") + " "
                + (Build.MODEL != null ? Build.MODEL : "")).trim();
        // When both fields are null or blank, the joined " " trims to empty.
        if (s.isEmpty()) s = "Android";
        // Longer names are cut to their first 60 characters.
        return s.length() > 60 ? s.substring(0, 60) : s;
    }

    static String appVersion(Context ctx) {
        try {
            PackageInfo pi = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
            return pi.versionName != null ? pi.versionName : "0";
        } catch (Exception e) {
            // Any lookup failure reports version "0", like a null versionName.
            return "0";
        }
    }
}

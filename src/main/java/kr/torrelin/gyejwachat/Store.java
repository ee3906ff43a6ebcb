package kr.torrelin.gyejwachat;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 앱이 갖는 상태 — 설정·대기열·로그·원본 문자 표본·동의 — 를 SharedPreferences 하나에 담는다.
 */
final class Store {

    /** 기본 중계 서버. */
    static final String DEFAULT_SERVER = "https://relay.example";

    /** 로컬 전송 대기열 상한. */
    static final int QUEUE_MAX = 50;
    /** 전송 로그 보관 건수. */
    static final int LOG_MAX = 30;
    /** 원본 문자 표본 보관 건수. */
    static final int SAMPLE_MAX = 10;
    /** 감지된 결제 앱 목록 보관 상한. */
    static final int APPS_MAX = 40;

    private static Store instance;

    static synchronized Store get(Context ctx) {
        // The application context is held, so the singleton never keeps an Activity alive.
        if (instance == null) instance = new Store(ctx.getApplicationContext());
        return instance;
    }

    private final SharedPreferences p;

    private Store(Context app) {
        this.p = app.getSharedPreferences("gyejwachat", Context.MODE_PRIVATE);
    }

    // ── 페어링 ──────────────────────────────────────────────────────────────────

    synchronized String server() {
        String s = p.getString("server", null);
        return (s == null || s.isEmpty()) ? DEFAULT_SERVER : s;
    }

    /** 기본 서버를 쓰는 중인가. */
    synchronized boolean isDefaultServer() {
        return DEFAULT_SERVER.equals(server());
    }

    /**
     * 중계 서버를 바꾼다. 빈 값이나 기본값이면 저장값을 지운다. 그 뒤 페어링과 전송 상태를 비운다.
     */
    synchronized void setServer(String url) {
        SharedPreferences.Editor e = p.edit();
        if (url == null || url.isEmpty() || DEFAULT_SERVER.equals(url)) e.remove("server");
        else e.putString("server", url);
        e.apply();
        // Any call clears the pairing and the needsRepair flag, even one that passes the current
        // server again.
        wipePairing(false);
    }

    synchronized String token() { return p.getString("token", null); }

    synchronized boolean isPaired() {
        String t = token();
        return t != null && !t.isEmpty();
    }

    /** 보고 채널 핸들. 이걸로 현재 페어링이 어느 보고 채널인지 식별한다. */
    synchronized String channelHandle() { return p.getString("channelHandle", null); }

    synchronized String channelName() { return p.getString("channelName", null); }

    /**
     * 페어링 결과를 저장한다. 연결된 보고 채널이 바뀌면 예전 채널의 대기열·로그·표본·전송 시각을 버린다.
     */
    synchronized void savePairing(String token, String handle, String name) {
        // A missing or empty stored handle counts as a first pairing, so the queue, log and
        // samples survive it. Re-pairing to the same handle also keeps them.
        String prevHandle = p.getString("channelHandle", null);
        SharedPreferences.Editor e = p.edit()
            .putString("token", token)
            .putString("channelHandle", handle == null ? "" : handle)
            .putString("channelName", name == null ? "" : name)
            .putBoolean("needsRepair", false)
            .remove("lastError");
        if (prevHandle != null && !prevHandle.isEmpty() && !prevHandle.equals(handle)) {
            e.remove("queue").remove("log").remove("samples").remove("lastSentAt");
        }
        e.apply();
    }

    /** 채널 정보만 갱신한다 (토큰은 그대로). */
    synchronized void updateChannel(String handle, String name) {
        SharedPreferences.Editor e = p.edit();
        if (handle != null && !handle.isEmpty()) e.putString("channelHandle", handle);
        if (name != null && !name.isEmpty()) e.putString("channelName", name);
        e.apply();
    }

    /**
     * 토큰이 거절되었다. 토큰만 지우고 재페어링이 필요하다고 표시한다. 대기열은 지우지 않는다.
     */
    synchronized void markNeedsRepair() {
        // channelHandle is kept on purpose. A later savePairing with the same handle then keeps
        // the pending queue.
        p.edit().remove("token").putBoolean("needsRepair", true).apply();
    }

    synchronized boolean needsRepair() { return p.getBoolean("needsRepair", false); }

    /** 페어링과 전송 상태를 모두 비운다. 동의는 건드리지 않는다. */
    synchronized void wipePairing(boolean keepNeedsRepair) {
        SharedPreferences.Editor e = p.edit()
            .remove("token").remove("channelHandle").remove("channelName")
            .remove("queue").remove("log").remove("samples")
            .remove("lastSentAt").remove("lastHeartbeatAt").remove("lastError");
        // With keepNeedsRepair true, the flag keeps its current value.
        if (!keepNeedsRepair) e.putBoolean("needsRepair", false);
        e.apply();
    }

    // ── 동의 ────────────────────────────────────────────────────────────────────

    synchronized boolean consented() { return p.getBoolean("consent", false); }

    synchronized void setConsent(boolean on, long now) {
        // Withdrawing consent resets consentAt to 0.
        p.edit().putBoolean("consent", on).putLong("consentAt", on ? now : 0).apply();
    }

    // ── 감시 대상 앱 ────────────────────────────────────────────────────────────

    /** 사용자가 고른 감시 패키지 목록. 기본값은 빈 집합. */
    synchronized Set<String> selected() {
        Set<String> out = new LinkedHashSet<>();
        JSONArray a = array("selected");
        for (int i = 0; i < a.length(); i++) {
            String s = a.optString(i, "");
            if (!s.isEmpty()) out.add(s);
        }
        return out;
    }

    synchronized void setSelected(Collection<String> pkgs) {
        JSONArray a = new JSONArray();
        // Duplicates collapse in first-seen order. Null and empty names are dropped, and pkgs
        // itself must not be null.
        for (String pkg : new LinkedHashSet<>(pkgs)) if (pkg != null && !pkg.isEmpty()) a.put(pkg);
        p.edit().putString("selected", a.toString()).apply();
    }

    // ── 감지된 결제 앱 목록 ─────────────────────────────────────────────────────

    /**
     * 결제 앱 창을 봤다는 사실을 기록하고, 기록했으면 참을 돌려준다. 같은 패키지가 같은 이름으로
     * 1분 안에 다시 뜨면 기록하지 않고 거짓을 돌려준다.
     */
    synchronized boolean noteApp(String pkg, String name, long at) {
        if (pkg == null || pkg.isEmpty()) return false;
        String nm = name == null || name.isEmpty() ? pkg : name;
        List<JSONObject> apps = objects("apps");
        JSONObject hit = null;
        for (JSONObject a : apps) if (pkg.equals(a.optString("pkg"))) { hit = a; break; }
        long last = hit == null ? 0 : hit.optLong("lastAt");
        // A repeat is skipped only when the package, the name and the 60,000 ms window all match.
        // With lastAt 100,000, a call at 159,999 is skipped and a call at 160,000 is recorded. A
        // changed name is always recorded.
        boolean dup = hit != null && at - last < 60 * 1000L && nm.equals(hit.optString("name"));
        if (dup) return false;
        if (hit != null) apps.remove(hit);
        JSONObject o = new JSONObject();
        put(o, "pkg", pkg);
        put(o, "name", nm);
        // An older timestamp arriving late never moves lastAt backwards.
        put(o, "lastAt", Math.max(last, at));
        apps.add(o);
        Collections.sort(apps, (a, b) -> Long.compare(a.optLong("lastAt"), b.optLong("lastAt")));
        save("apps", Keep.recent(apps, x -> x.optLong("lastAt"), 0, 0, APPS_MAX));
        return true;
    }

    /** 감지한 결제 앱들. */
    synchronized List<JSONObject> apps() { return objects("apps"); }

    synchronized String appNameOf(String pkg) {
        // null means the package was never seen. A stored entry without a name falls back to the
        // package.
        for (JSONObject a : objects("apps")) if (pkg.equals(a.optString("pkg"))) return a.optString("name", pkg);
        return null;
    }

    // ── 전송 대기열 ─────────────────────────────────────────────────────────────

    /** 전송 대기열. 하루가 지났거나 상한을 넘은 항목은 버린다. */
    synchronized List<JSONObject> queue(long now) {
        List<JSONObject> all = objects("queue");
        // Storage is rewritten only when entries were dropped, so plain
        // reads do not write each time.
        List<JSONObject> kept = Keep.recent(all, x -> x.optLong("queuedAt"), now, Keep.DAY, QUEUE_MAX);
        if (kept.size() != all.size()) save("queue", kept);
        return kept;
    }

    synchronized int queueCount(long now) { return queue(now).size(); }

    /** 결제 하나를 대기열 뒤에 붙인다. */
    synchronized void queueAdd(JSONObject item, long now) {
        List<JSONObject> q = queue(now);
        q.add(item);
        save("queue", Keep.recent(q, x -> x.optLong("queuedAt"), now, Keep.DAY, QUEUE_MAX));
    }

    synchronized void queueRemove(String id) {
        // This reads the raw list without the age and size trimming. Every entry with a matching
        // id is removed. id must not be null.
        List<JSONObject> all = objects("queue");
        List<JSONObject> kept = new ArrayList<>();
        for (JSONObject o : all) if (!id.equals(o.optString("id"))) kept.add(o);
        save("queue", kept);
    }

    /** 실패 횟수를 올리고 새 횟수를 돌려준다. */
    synchronized int queueBump(String id) {
        List<JSONObject> all = objects("queue");
        // An unknown id still returns 1 and changes no entry. With duplicate ids, all of them are
        // bumped and the last one's count is returned.
        int tries = 1;
        for (JSONObject o : all) {
            if (id.equals(o.optString("id"))) { tries = o.optInt("tries", 0) + 1; put(o, "tries", tries); }
        }
        save("queue", all);
        return tries;
    }

    // ── 전송 로그 ───────────────────────────────────────────────────────────────

    /**
     * 전송 결과를 한 줄 남긴다. amount는 음수가 아닐 때만, reason은 소문자·숫자·밑줄로 된
     * 코드일 때만 저장한다.
     */
    synchronized void addLog(long at, String app, String result, long amount, String reason) {
        List<JSONObject> log = objects("log");
        JSONObject o = new JSONObject();
        put(o, "at", at);
        put(o, "app", app == null ? "" : app);
        put(o, "result", result == null ? "" : result);
        // A negative amount leaves the field out rather than storing it.
        if (amount >= 0) put(o, "amount", amount);
        // The reason is kept only as a short code of 1 to 40 lowercase letters, digits or
        // underscores. Anything else is dropped silently.
        if (reason != null && reason.matches("[a-z0-9_]{1,40}")) put(o, "reason", reason);
        log.add(o);
        save("log", Keep.recent(log, x -> x.optLong("at"), at, 0, LOG_MAX));
    }

    synchronized List<JSONObject> log() { return objects("log"); }

    // ── 원본 문자 표본 ──────────────────────────────────────────────────────────

    /** 원본 문자 표본을 추가한다. 하루가 지났거나 상한을 넘은 것은 버린다. */
    synchronized void addSample(JSONObject sample, long now) {
        List<JSONObject> samples = samples(now);
        samples.add(sample);
        save("samples", Keep.recent(samples, x -> x.optLong("at"), now, Keep.DAY, SAMPLE_MAX));
    }

    /** 아직 살아 있는 표본들. */
    synchronized List<JSONObject> samples(long now) {
        List<JSONObject> all = objects("samples");
        List<JSONObject> kept = Keep.recent(all, x -> x.optLong("at"), now, Keep.DAY, SAMPLE_MAX);
        if (kept.size() != all.size()) save("samples", kept);
        return kept;
    }

    /** id로 살아 있는 표본을 찾는다. 없으면 null. */
    synchronized JSONObject sample(String id, long now) {
        for (JSONObject o : samples(now)) if (id.equals(o.optString("id"))) return o;
        return null;
    }

    /** 표본에 값 하나를 붙인다. */
    synchronized void markSample(String id, String key, Object value) {
        // The raw list is read here, so an entry older than a day that has not yet been pruned can
        // still be marked. The list is saved only on a match.
        List<JSONObject> samples = objects("samples");
        boolean hit = false;
        for (JSONObject o : samples) if (id.equals(o.optString("id"))) { put(o, key, value); hit = true; }
        if (hit) save("samples", samples);
    }

    // ── 전송·하트비트 기록 ──────────────────────────────────────────────────────

    synchronized long lastSentAt() { return p.getLong("lastSentAt", 0); }

    synchronized void setLastSentAt(long t) {
        p.edit().putLong("lastSentAt", t).remove("lastError").apply();
    }

    synchronized long lastHeartbeatAt() { return p.getLong("lastHeartbeatAt", 0); }

    synchronized void setLastHeartbeatAt(long t) { p.edit().putLong("lastHeartbeatAt", t).apply(); }

    /**
     * Returns an empty string, never null, when no error is stored.
     */
    synchronized String lastError() { return p.getString("lastError", ""); }

    /** code는 오류 코드다. 비어 있으면 저장된 오류를 지운다. */
    synchronized void setLastError(String code) {
        if (code == null || code.isEmpty()) p.edit().remove("lastError").apply();
        else p.edit().putString("lastError", code).apply();
    }

    // ── JSON 저장 보조 ──────────────────────────────────────────────────────────

    private JSONArray array(String key) {
        String s = p.getString(key, null);
        if (s == null || s.isEmpty()) return new JSONArray();
        // Unparseable stored text reads as empty, and the next save overwrites it.
        try { return new JSONArray(s); } catch (JSONException e) { return new JSONArray(); }
    }

    private List<JSONObject> objects(String key) {
        JSONArray a = array(key);
        List<JSONObject> out = new ArrayList<>();
        for (int i = 0; i < a.length(); i++) {
            // Array elements that are not objects are skipped.
            JSONObject o = a.optJSONObject(i);
            if (o != null) out.add(o);
        }
        return out;
    }

    private void save(String key, List<JSONObject> items) {
        JSONArray a = new JSONArray();
        for (JSONObject o : items) a.put(o);
        p.edit().putString(key, a.toString()).apply();
    }

    /** JSONException을 삼킨다. */
    static void put(JSONObject o, String k, Object v) {
        // If put fails, for example on a non-finite double, the key is simply left absent.
        try { o.put(k, v); } catch (JSONException ignored) { }
    }
}

package kr.torrelin.gyejwachat;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 중계 서버에 JSON 을 POST 한다. 예외를 던지지 않는다 — 연결·읽기에 실패하면 network() 인 Res 를 돌려준다.
 */
final class Http {
    /** 죽은 서버가 Sender 의 work 스레드를 오래 붙잡지 않게 한다(HeartbeatWorker 는 60초 기다린다). */
    static final int CONNECT_TIMEOUT_MS = 10_000;
    static final int READ_TIMEOUT_MS = 20_000;

    private Http() {}

    /** 서버의 응답 */
    static final class Res {
        /** HTTP 상태. 응답을 받지 못했으면 0, 토큰이 없어 보내지 않았으면 -1(Sender). */
        final int code;
        /** 응답 본문. 비었거나 객체가 아니면 빈 객체. */
        final JSONObject json;

        Res(int code, JSONObject json) {
            this.code = code;
            this.json = json;
        }

        boolean ok() { return code >= 200 && code < 300; }

        /** HTTP 응답이 없었다. */
        boolean network() { return code <= 0; }

        /** 본문의 "error" 값. 없으면 "". */
        String error() { return json == null ? "" : json.optString("error", ""); }
    }

    static Res post(String url, String token, JSONObject body, String userAgent) {
        HttpURLConnection c = null;
        try {
            byte[] out = body.toString().getBytes(StandardCharsets.UTF_8);
            c = (HttpURLConnection) new URL(url).openConnection();
            c.setConnectTimeout(CONNECT_TIMEOUT_MS);
            c.setReadTimeout(READ_TIMEOUT_MS);
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            c.setRequestProperty("Accept", "application/json");
            c.setRequestProperty("User-Agent", userAgent);
            if (token != null && !token.isEmpty()) c.setRequestProperty("Authorization", "Bearer " + token);
            try (OutputStream os = c.getOutputStream()) {
                os.write(out);
            }
            int code = c.getResponseCode();
            InputStream in = code >= 400 ? c.getErrorStream() : c.getInputStream();
            return new Res(code, parse(in));
        } catch (IOException | RuntimeException e) {
            return new Res(0, new JSONObject());
        } finally {
            if (c != null) c.disconnect();
        }
    }

    private static JSONObject parse(InputStream in) throws IOException {
        if (in == null) return new JSONObject();
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        try (InputStream s = in) {
            byte[] buf = new byte[4096];
            for (int n; (n = s.read(buf)) > 0; ) b.write(buf, 0, n);
        }
        try {
            return new JSONObject(new String(b.toByteArray(), StandardCharsets.UTF_8));
        } catch (JSONException e) {
            return new JSONObject();
        }
    }
}

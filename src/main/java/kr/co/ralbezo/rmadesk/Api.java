package kr.co.ralbezo.rmadesk;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.OpenableColumns;
import android.webkit.MimeTypeMap;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/** 서버 API 호출. 비동기 호출은 백그라운드에서 보내고 결과는 메인 스레드 콜백으로 돌려준다. */
final class Api {
    private Api() {}

    /** 서버 주소: 이 기기(에뮬레이터/Robolectric)에서 도는 서버. 테스트는 stand-in의 포트로 바꾼다. */
    static String base = "http://localhost:8080";

    static final String NET_ERROR = "네트워크 오류가 발생했습니다. 연결을 확인해 주세요.";

    private static final ExecutorService POOL = Executors.newFixedThreadPool(4);
    private static final Handler UI = new Handler(Looper.getMainLooper());

    interface Cb<T> {
        void ok(T data);
        void fail(String msg, int status);
    }

    /** 서버가 오류로 답한 경우: 메시지는 서버의 detail */
    private static final class HttpError extends Exception {
        final int status;
        HttpError(String msg, int status) { super(msg); this.status = status; }
    }

    static void get(String path, Cb<JSONObject> cb) {
        async(() -> request("GET", path, null, null), cb);
    }

    static void post(String path, JSONObject body, Cb<JSONObject> cb) {
        async(() -> request("POST", path, "application/json; charset=utf-8",
                body.toString().getBytes(StandardCharsets.UTF_8)), cb);
    }

    /** multipart/form-data: 텍스트 필드들 + 파일 하나("file") */
    static void upload(String path, Map<String, String> fields, Uri uri, String name, String mime,
                       Cb<JSONObject> cb) {
        async(() -> {
            String boundary = "----rma" + UUID.randomUUID().toString().replace("-", "");
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            for (Map.Entry<String, String> f : fields.entrySet())
                out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + f.getKey()
                        + "\"\r\n\r\n" + f.getValue() + "\r\n").getBytes(StandardCharsets.UTF_8));
            out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\""
                    + name + "\"\r\nContent-Type: " + mime + "\r\n\r\n").getBytes(StandardCharsets.UTF_8));
            try (InputStream in = App.ctx.getContentResolver().openInputStream(uri)) { copy(in, out); }
            out.write(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
            return request("POST", path, "multipart/form-data; boundary=" + boundary, out.toByteArray());
        }, cb);
    }

    /** 동기 GET (워커 스레드용) */
    static JSONObject getSync(String path) throws Exception {
        return new JSONObject(new String(request("GET", path, null, null), StandardCharsets.UTF_8));
    }

    /** 동기 바이트 GET (이미지용). 상대 경로면 서버 주소를 붙인다. */
    static byte[] getBytes(String url) throws Exception {
        return request("GET", url, null, null);
    }

    static String mimeOf(Uri uri) {
        String t = App.ctx.getContentResolver().getType(uri);
        if (t == null) t = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                MimeTypeMap.getFileExtensionFromUrl(uri.toString()));
        return t == null ? "application/octet-stream" : t;
    }

    /** 업로드 파일명: 표시 이름, 없으면 시각 + MIME 확장자 */
    static String uploadName(Uri uri, String mime) {
        try (Cursor c = App.ctx.getContentResolver().query(uri,
                new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (c != null && c.moveToFirst() && c.getString(0) != null) return c.getString(0);
        } catch (Exception ignored) {}
        String ext = MimeTypeMap.getSingleton().getExtensionFromMimeType(mime);
        return "upload_" + System.currentTimeMillis() + (ext == null ? "" : "." + ext);
    }

    private static void async(Callable<byte[]> call, Cb<JSONObject> cb) {
        POOL.execute(() -> {
            try {
                JSONObject json = new JSONObject(new String(call.call(), StandardCharsets.UTF_8));
                UI.post(() -> cb.ok(json));
            } catch (HttpError e) {
                UI.post(() -> cb.fail(e.getMessage(), e.status));
            } catch (Exception e) {
                UI.post(() -> cb.fail(NET_ERROR, 0));
            }
        });
    }

    private static byte[] request(String method, String path, String type, byte[] body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(path.startsWith("http") ? path : base + path).openConnection();
        try {
            c.setRequestMethod(method);
            c.setConnectTimeout(10000);
            c.setReadTimeout(30000);
            String token = Prefs.token();
            if (!token.isEmpty()) c.setRequestProperty("Authorization", "Bearer " + token);
            if (body != null) {
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", type);
                try (OutputStream os = c.getOutputStream()) { os.write(body); }
            }
            int status = c.getResponseCode();
            if (status < 400) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                try (InputStream in = c.getInputStream()) { copy(in, out); }
                return out.toByteArray();
            }
            String detail = "";
            try (InputStream in = c.getErrorStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                copy(in, out);
                detail = new JSONObject(out.toString("UTF-8")).optString("detail");
            } catch (Exception ignored) {}
            // 로그인 상태에서 401 → 세션 만료: 로그인 화면으로
            if (status == 401 && !token.isEmpty()) UI.post(Api::expire);
            throw new HttpError(detail.isEmpty() ? NET_ERROR : detail, status);
        } finally {
            c.disconnect();
        }
    }

    private static void expire() {
        if (Prefs.token().isEmpty()) return;   // 이미 처리됨
        Prefs.clear();
        App.ctx.startActivity(new Intent(App.ctx, LoginActivity.class).putExtra("expired", true)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
    }

    private static void copy(InputStream in, OutputStream out) throws Exception {
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
    }
}

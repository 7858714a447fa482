/*
 * Server stand-in for RMA Desk's backend (the real server can't be had here). A small HTTP server on
 * this machine, JDK com.sun.net.httpserver + org.json, serving the /api/v1 paths the app calls. Every
 * answer is computed from stubs/seed.json (users, customers, assets, earlier RMAs) and from what the
 * app posts; uploaded files are kept in memory and served back.
 * Run: java -cp <org.json jar> stubs/rmastub/StubServer.java [port] [seed]   (see README)
 */
package rmastub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public class StubServer {
    static final Map<String, String> STATUS = Map.of("RECEIVED", "접수", "IN_PROGRESS", "수리 중", "DONE", "완료");

    private final HttpServer http;
    private final JSONObject seed;
    private final List<JSONObject> rmas = new ArrayList<>();
    private final List<JSONObject> attachments = new ArrayList<>();
    private final Map<Integer, byte[]> files = new HashMap<>();
    private final Map<String, JSONObject> tokens = new HashMap<>();

    public StubServer(Path seedFile, int port) throws Exception {
        seed = new JSONObject(new String(Files.readAllBytes(seedFile), StandardCharsets.UTF_8));
        JSONArray arr = seed.getJSONArray("rmas");
        for (int i = 0; i < arr.length(); i++) {
            JSONObject r = arr.getJSONObject(i);
            r.put("received_date", LocalDate.now().minusDays(r.optInt("days_ago")).toString());
            JSONObject made = createRma(r, r.optInt("assigned_user_id"));
            made.put("status", r.optString("status")).put("repair_detail", r.optString("repair_detail"));
            JSONArray photos = r.optJSONArray("photos");
            for (int p = 0; photos != null && p < photos.length(); p++)
                attach(made.getInt("id"), "입고 사진", photos.getString(p), "image/png",
                        Files.readAllBytes(seedFile.resolveSibling(photos.getString(p))));
        }
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    public int port() { return http.getAddress().getPort(); }

    public void stop() { http.stop(0); }

    public static void main(String[] a) throws Exception {
        StubServer s = new StubServer(Path.of(a.length > 1 ? a[1] : "stubs/seed.json"),
                a.length > 0 ? Integer.parseInt(a[0]) : 8080);
        System.out.println("RMA Desk stand-in on http://localhost:" + s.port());
    }

    // ── data ──

    private static JSONObject find(JSONArray arr, String key, Object v) throws Exception {
        for (int i = 0; arr != null && i < arr.length(); i++)
            if (String.valueOf(arr.getJSONObject(i).opt(key)).equals(String.valueOf(v))) return arr.getJSONObject(i);
        return null;
    }

    private static JSONObject userView(JSONObject u) throws Exception {
        return new JSONObject().put("id", u.getInt("id")).put("name", u.getString("name"))
                .put("role_label", u.optString("role_label")).put("permissions", u.optJSONArray("permissions"));
    }

    /** POST /api/v1/rmas 의 본문으로 RMA를 만든다. 고객사·증상이 없으면 IllegalArgumentException */
    public synchronized JSONObject createRma(JSONObject b, int byUser) throws Exception {
        JSONObject biz = find(seed.getJSONArray("businesses"), "id", b.optInt("business_id"));
        if (biz == null) throw new IllegalArgumentException("고객사를 선택해 주세요.");
        if (b.optString("symptom").trim().isEmpty()) throw new IllegalArgumentException("고장 증상을 입력해 주세요.");
        int id = rmas.size() + 1;
        String received = b.optString("received_date").isEmpty() ? LocalDate.now().toString() : b.optString("received_date");
        JSONObject r = new JSONObject().put("id", id)
                .put("rma_no", String.format("RMA-%s-%04d", received.substring(0, 4), id))
                .put("business_id", biz.getInt("id")).put("asset_id", b.optInt("asset_id"))
                .put("status", "RECEIVED").put("repair_detail", "").put("received_at", received)
                .put("assigned_user_id", b.optInt("assigned_user_id")).put("created_by", byUser);
        for (String k : new String[]{"symptom", "product_serial_no", "product_category", "reporter_name",
                "reporter_phone", "intake_channel", "warranty_type", "due_at"})
            r.put(k, b.optString(k).trim());
        rmas.add(r);
        return r;
    }

    /** 상세: 저장된 항목 + 고객사/장비/담당자 이름 + 첨부 */
    public synchronized JSONObject rma(int id) throws Exception {
        if (id < 1 || id > rmas.size()) return null;
        JSONObject r = new JSONObject(rmas.get(id - 1).toString());
        JSONObject biz = find(seed.getJSONArray("businesses"), "id", r.getInt("business_id"));
        JSONObject asset = find(seed.getJSONArray("assets"), "id", r.getInt("asset_id"));
        JSONObject user = find(seed.getJSONArray("users"), "id", r.getInt("assigned_user_id"));
        r.put("business", biz.getString("name")).put("status_label", STATUS.get(r.getString("status")))
                .put("product_name", asset == null ? "" : asset.getString("product_name"))
                .put("assigned_user", user == null ? "" : user.getString("name"));
        JSONArray att = new JSONArray();
        for (JSONObject a : attachments) if (a.getInt("rma_id") == id) att.put(a);
        return r.put("attachments", att);
    }

    private JSONObject attach(int rmaId, String category, String name, String mime, byte[] bytes) throws Exception {
        int id = attachments.size() + 1;
        JSONObject a = new JSONObject().put("id", id).put("rma_id", rmaId).put("category", category)
                .put("name", name).put("mime", mime).put("size", bytes.length)
                .put("url", "/api/v1/attachments/" + id);
        attachments.add(a);
        files.put(id, bytes);
        return a;
    }

    private JSONObject report(String from, String to) throws Exception {
        int total = 0, completed = 0;
        Map<String, Integer> cats = new TreeMap<>();
        Map<String, Map<String, Integer>> byBiz = new TreeMap<>();
        for (int i = 1; i <= rmas.size(); i++) {
            JSONObject r = rma(i);
            String day = r.getString("received_at");
            if (day.compareTo(from) < 0 || day.compareTo(to) > 0) continue;
            total++;
            if ("DONE".equals(r.getString("status"))) completed++;
            String cat = r.getString("product_category").isEmpty() ? "미분류" : r.getString("product_category");
            cats.merge(cat, 1, Integer::sum);
            byBiz.computeIfAbsent(r.getString("business"), k -> new TreeMap<>()).merge(cat, 1, Integer::sum);
        }
        JSONArray bizs = new JSONArray();
        List<Map.Entry<String, Map<String, Integer>>> sorted = new ArrayList<>(byBiz.entrySet());
        sorted.sort((x, y) -> sum(y.getValue()) - sum(x.getValue()));
        for (Map.Entry<String, Map<String, Integer>> e : sorted)
            bizs.put(new JSONObject().put("name", e.getKey()).put("total", sum(e.getValue()))
                    .put("categories", counts(e.getValue())));
        return new JSONObject().put("from", from).put("to", to).put("total", total).put("completed", completed)
                .put("categories", counts(cats)).put("businesses", bizs);
    }

    private static int sum(Map<String, Integer> m) { return m.values().stream().mapToInt(Integer::intValue).sum(); }

    /** 건수 많은 순 [{label, count}] */
    private static JSONArray counts(Map<String, Integer> m) throws Exception {
        JSONArray out = new JSONArray();
        List<Map.Entry<String, Integer>> sorted = new ArrayList<>(m.entrySet());
        sorted.sort((x, y) -> y.getValue() - x.getValue());
        for (Map.Entry<String, Integer> e : sorted)
            out.put(new JSONObject().put("label", e.getKey()).put("count", e.getValue()));
        return out;
    }

    // ── HTTP ──

    private synchronized void handle(HttpExchange ex) throws java.io.IOException {
        try {
            String path = ex.getRequestURI().getPath(), method = ex.getRequestMethod();
            Map<String, String> q = query(ex.getRequestURI().getRawQuery());
            byte[] body = readAll(ex.getRequestBody());
            if (path.equals("/api/v1/login") && method.equals("POST")) {
                JSONObject in = new JSONObject(new String(body, StandardCharsets.UTF_8));
                JSONObject u = find(seed.getJSONArray("users"), "username", in.optString("username"));
                if (u == null || !u.getString("password").equals(in.optString("password"))) {
                    send(ex, 401, err("아이디 또는 비밀번호가 올바르지 않습니다."));
                    return;
                }
                String token = UUID.randomUUID().toString();
                tokens.put(token, u);
                send(ex, 200, new JSONObject().put("token", token).put("user", userView(u)));
                return;
            }
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            JSONObject me = auth == null ? null : tokens.get(auth.replaceFirst("^Bearer ", ""));
            if (me == null) { send(ex, 401, err("로그인이 필요합니다.")); return; }
            String[] p = path.split("/");   // "", api, v1, ...
            if (path.equals("/api/v1/me")) {
                send(ex, 200, userView(me));
            } else if (path.equals("/api/v1/meta")) {
                JSONArray users = new JSONArray();
                JSONArray all = seed.getJSONArray("users");
                for (int i = 0; i < all.length(); i++)
                    users.put(new JSONObject().put("id", all.getJSONObject(i).getInt("id")).put("name", all.getJSONObject(i).getString("name")));
                send(ex, 200, new JSONObject().put("businesses", seed.getJSONArray("businesses")).put("users", users)
                        .put("categories", seed.getJSONArray("categories")));
            } else if (p.length == 6 && p[3].equals("businesses") && p[5].equals("assets")) {
                JSONArray items = new JSONArray(), all = seed.getJSONArray("assets");
                for (int i = 0; i < all.length(); i++)
                    if (p[4].equals(String.valueOf(all.getJSONObject(i).getInt("business_id")))) items.put(all.getJSONObject(i));
                send(ex, 200, new JSONObject().put("items", items));
            } else if (path.equals("/api/v1/serial-history")) {
                JSONArray items = new JSONArray();
                for (int i = rmas.size(); i >= 1; i--) {
                    JSONObject r = rma(i);
                    if (r.getString("product_serial_no").equalsIgnoreCase(q.getOrDefault("sn", "").trim()))
                        items.put(new JSONObject().put("rma_no", r.get("rma_no")).put("received_at", r.get("received_at"))
                                .put("status_label", r.get("status_label")).put("symptom", r.get("symptom"))
                                .put("repair_detail", r.get("repair_detail")));
                }
                send(ex, 200, new JSONObject().put("items", items));
            } else if (path.equals("/api/v1/rmas") && method.equals("POST")) {
                try {
                    JSONObject r = createRma(new JSONObject(new String(body, StandardCharsets.UTF_8)), me.getInt("id"));
                    send(ex, 200, new JSONObject().put("id", r.getInt("id")).put("rma_no", r.getString("rma_no")));
                } catch (IllegalArgumentException e) { send(ex, 400, err(e.getMessage())); }
            } else if (path.equals("/api/v1/rmas")) {
                JSONArray items = new JSONArray();
                int size = Integer.parseInt(q.getOrDefault("page_size", "20"));
                for (int i = rmas.size(); i >= 1 && items.length() < size; i--) {
                    JSONObject r = rma(i);
                    if ("mine".equals(q.get("scope")) && r.getInt("assigned_user_id") != me.getInt("id")) continue;
                    if ("1".equals(q.get("active")) && r.getString("status").equals("DONE")) continue;
                    items.put(new JSONObject().put("id", i).put("rma_no", r.get("rma_no")).put("business", r.get("business"))
                            .put("symptom", r.get("symptom")).put("status_label", r.get("status_label")));
                }
                send(ex, 200, new JSONObject().put("items", items));
            } else if (p.length == 5 && p[3].equals("rmas") && rma(Integer.parseInt(p[4])) != null) {
                send(ex, 200, rma(Integer.parseInt(p[4])));
            } else if (p.length == 6 && p[3].equals("rmas") && p[5].equals("attachments") && method.equals("POST")
                    && rma(Integer.parseInt(p[4])) != null) {
                Map<String, String> parts = new HashMap<>();
                byte[] file = multipart(body, ex.getRequestHeaders().getFirst("Content-Type"), parts);
                if (file == null) { send(ex, 400, err("파일이 없습니다.")); return; }
                send(ex, 200, attach(Integer.parseInt(p[4]), parts.getOrDefault("category", ""),
                        parts.get("filename"), parts.get("mime"), file));
            } else if (p.length == 5 && p[3].equals("attachments") && files.containsKey(Integer.parseInt(p[4]))) {
                int id = Integer.parseInt(p[4]);
                byte[] bytes = files.get(id);
                ex.getResponseHeaders().set("Content-Type", attachments.get(id - 1).getString("mime"));
                ex.sendResponseHeaders(200, bytes.length);
                try (OutputStream os = ex.getResponseBody()) { os.write(bytes); }
            } else if (path.equals("/api/v1/report")) {
                send(ex, 200, report(q.getOrDefault("from_date", "0000-00-00"), q.getOrDefault("to_date", "9999-99-99")));
            } else {
                send(ex, 404, err("찾을 수 없습니다."));
            }
        } catch (Exception e) {
            byte[] b = ("{\"detail\": \"잘못된 요청입니다.\"}").getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(400, b.length);
            try (OutputStream os = ex.getResponseBody()) { os.write(b); }
        }
    }

    /** multipart/form-data: 텍스트 필드는 fields에, 파일 이름/형식은 filename/mime에 담고 파일 바이트를 돌려준다 */
    private static byte[] multipart(byte[] body, String type, Map<String, String> fields) {
        String boundary = "--" + type.replaceFirst(".*boundary=", "");
        String all = new String(body, StandardCharsets.ISO_8859_1);   // 바이트 그대로 한 글자씩
        byte[] file = null;
        for (String part : all.split(java.util.regex.Pattern.quote(boundary))) {
            int split = part.indexOf("\r\n\r\n");
            if (split < 0) continue;
            String head = part.substring(0, split), value = part.substring(split + 4);
            if (value.endsWith("\r\n")) value = value.substring(0, value.length() - 2);
            String name = head.replaceFirst("(?s).*name=\"([^\"]*)\".*", "$1");
            if (head.contains("filename=\"")) {
                fields.put("filename", utf8(head.replaceFirst("(?s).*filename=\"([^\"]*)\".*", "$1")));
                fields.put("mime", head.replaceFirst("(?s).*Content-Type: *([^\r\n]*).*", "$1"));
                file = value.getBytes(StandardCharsets.ISO_8859_1);
            } else {
                fields.put(name, utf8(value));
            }
        }
        return file;
    }

    private static String utf8(String latin1) {
        return new String(latin1.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        for (String kv : raw == null ? new String[0] : raw.split("&")) {
            int i = kv.indexOf('=');
            if (i > 0) q.put(kv.substring(0, i), URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
        }
        return q;
    }

    private static JSONObject err(String detail) throws Exception { return new JSONObject().put("detail", detail); }

    private static byte[] readAll(InputStream in) throws java.io.IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toByteArray();
    }

    private static void send(HttpExchange ex, int status, JSONObject json) throws java.io.IOException {
        byte[] b = json.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, b.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(b); }
    }
}

package kr.co.ralbezo.rmadesk;

import org.json.JSONObject;

/** 고객사·사용자·카테고리 메타데이터 캐시 (GET /api/v1/meta). Prefs.clear가 비운다. */
final class Meta {
    private Meta() {}

    static JSONObject data;

    /** 캐시가 있으면 바로 onReady, 없으면 받아 온 뒤 onReady 후 cb.ok. 실패는 cb.fail */
    static void ensure(Runnable onReady, Api.Cb<JSONObject> cb) {
        if (data != null) { onReady.run(); return; }
        Api.get("/api/v1/meta", new Api.Cb<JSONObject>() {
            @Override public void ok(JSONObject d) { data = d; onReady.run(); cb.ok(d); }
            @Override public void fail(String m, int code) { cb.fail(m, code); }
        });
    }
}

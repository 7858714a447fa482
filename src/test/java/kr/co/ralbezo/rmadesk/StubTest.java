package kr.co.ralbezo.rmadesk;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.robolectric.shadows.ShadowLooper;

import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

import rmastub.StubServer;

/** Starts the server stand-in on a free port for each test and points the app at it. */
abstract class StubTest {
    StubServer stub;

    @Before public void startStub() throws Exception {
        stub = new StubServer(Paths.get("stubs/seed.json"), 0);
        Api.base = "http://127.0.0.1:" + stub.port();
        Meta.data = null;
    }

    @After public void stopStub() { stub.stop(); }

    /** Runs the main looper until cond holds (the app's requests answer on other threads). */
    static void await(BooleanSupplier cond) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            ShadowLooper.idleMainLooper();
            if (cond.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            Thread.sleep(20);
        }
    }

    /** Logs in through the app's own call, as LoginActivity does. */
    static void login(String user, String pw) throws Exception {
        Api.post("/api/v1/login", new JSONObject().put("username", user).put("password", pw), new Api.Cb<JSONObject>() {
            public void ok(JSONObject j) { Prefs.save(j.optString("token"), j.optJSONObject("user"), user); }
            public void fail(String m, int s) { throw new AssertionError(m); }
        });
        await(() -> !Prefs.token().isEmpty());
    }

    /** The first view of that class whose text or hint is the given text, or null. */
    static <T extends View> T find(View v, Class<T> cls, String text) {
        if (cls.isInstance(v) && v instanceof TextView && (text.contentEquals(((TextView) v).getText())
                || (((TextView) v).getHint() != null && text.contentEquals(((TextView) v).getHint()))))
            return cls.cast(v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T t = find(((ViewGroup) v).getChildAt(i), cls, text);
                if (t != null) return t;
            }
        return null;
    }
}

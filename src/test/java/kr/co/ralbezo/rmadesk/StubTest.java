/*
 * Base for the Robolectric tests. Before each test it starts a StubServer from stubs/seed.json on
 * an OS-chosen port, points Api.base at it and clears Meta.data. After each test it stops the
 * server and resets WorkManager's static singletons. Its static helpers log in through Api, poll
 * the main looper until a condition holds, and search the view tree by type and by text or hint.
 */
package kr.co.ralbezo.rmadesk;

import android.content.pm.ProviderInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.constraints.trackers.Trackers;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import rmastub.StubServer;

/** Starts the server stand-in on a free port for each test and points the app at it. */
abstract class StubTest {
    /**
     * Package-private so subclasses can call createRma and rma directly or swap in another server;
     * stopStub stops whichever one the field holds at the end.
     */
    StubServer stub;

    @Before public void startStub() throws Exception {
        // Port 0 asks for a free port, and port() reports the one actually bound.
        stub = new StubServer(Paths.get("stubs/seed.json"), 0);
        Api.base = "http://127.0.0.1:" + stub.port();
        // Meta.data is static, so clearing it keeps a value loaded in an earlier test out of this
        // one.
        Meta.data = null;
    }

    /** Each test is a new device: drop the WorkManager (and its trackers) that this test's App started. */
    @After public void stopStub() throws Exception {
        stub.stop();
        // sDefaultInstance is a private static, so reflection is the way to clear it; otherwise
        // the next test's getInstance would return this test's WorkManager.
        Field f = WorkManagerImpl.class.getDeclaredField("sDefaultInstance");
        f.setAccessible(true);
        f.set(null, null);
        WorkManagerImpl.setDelegate(null);
        // The delegate and the constraint trackers are static as well and are cleared for the same
        // reason.
        Trackers.setInstance(null);
    }

    /** Installs the manifest's FileProvider, as Android does and Robolectric doesn't. */
    static void installFileProvider() {
        ProviderInfo info = new ProviderInfo();
        // Must equal the authority the tests pass to getUriForFile.
        info.authority = "kr.co.ralbezo.rmadesk.fileprovider";
        // FileProvider refuses to attach unless grantUriPermissions is true.
        info.grantUriPermissions = true;
        Robolectric.buildContentProvider(FileProvider.class).create(info);
    }

    /** Runs the main looper until cond holds (the app's requests answer on other threads). */
    static void await(BooleanSupplier cond) throws InterruptedException {
        // A 15-second limit; the condition is still checked once after the deadline passes before
        // the error is thrown.
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            // Idling first runs the callbacks that background responses have posted, so the check
            // sees their effect.
            ShadowLooper.idleMainLooper();
            if (cond.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            // The short sleep gives background threads time to progress between idles.
            Thread.sleep(20);
        }
    }

    /** Logs in through the app's own call, as LoginActivity does. */
    static void login(String user, String pw) throws Exception {
        Api.post("/api/v1/login", new JSONObject().put("username", user).put("password", pw), new Api.Cb<JSONObject>() {
            public void ok(JSONObject j) { Prefs.save(j.optString("token"), j.optJSONObject("user"), user); }
            public void fail(String m, int s) { throw new AssertionError(m); }
        });
        // A rejected login that never clears the token shows up here as a timeout after 15
        // seconds.
        await(() -> !Prefs.token().isEmpty());
    }

    /** Every view of that class under v, in layout order. */
    static <T extends View> List<T> all(View v, Class<T> cls) {
        List<T> out = new ArrayList<>();
        // Adds the parent before its children and still searches under a match, so the list
        // follows depth-first layout order.
        if (cls.isInstance(v)) out.add(cls.cast(v));
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) out.addAll(all(((ViewGroup) v).getChildAt(i), cls));
        return out;
    }

    /** The first view of that class whose text or hint is the given text, or null. */
    static <T extends TextView> T find(View v, Class<T> cls, String text) {
        for (T t : all(v, cls))
            if (text.contentEquals(t.getText()) || (t.getHint() != null && text.contentEquals(t.getHint()))) return t;
        return null;
    }
}

package kr.co.ralbezo.rmadesk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest extends StubTest {

    private static TextView shown(Activity a, String text) {
        return find(a.getWindow().getDecorView(), TextView.class, text);
    }

    private static Activity typeAndLogin(String user, String pw) {
        Activity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
        find(a.getWindow().getDecorView(), EditText.class, "아이디").setText(user);
        find(a.getWindow().getDecorView(), EditText.class, "비밀번호").setText(pw);
        find(a.getWindow().getDecorView(), Button.class, "로그인").performClick();
        return a;
    }

    @Test public void loginChecksFieldsThenReachesMainScreen() throws Exception {
        Activity a = typeAndLogin("kim", "");
        assertNotNull(shown(a, "아이디와 비밀번호를 입력해 주세요."));

        a = typeAndLogin("kim", "wrong");
        Activity wrong = a;
        await(() -> shown(wrong, "아이디 또는 비밀번호가 올바르지 않습니다.") != null);
        assertEquals("", Prefs.token());

        a = typeAndLogin("kim", "kim1234");
        await(() -> !Prefs.token().isEmpty());
        assertEquals("김현수", Prefs.name());
        assertTrue(Prefs.can("report.view"));
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(a.isFinishing());
    }

    @Test public void storedTokenSkipsTheForm() throws Exception {
        login("lee", "lee1234");
        Activity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertTrue(a.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    @Test public void unauthorizedAnswerEndsTheSession() throws Exception {
        Prefs.save("expired-token", new org.json.JSONObject().put("name", "김현수"), "kim");
        Robolectric.buildActivity(MainActivity.class).setup();
        await(() -> Prefs.token().isEmpty());
        Intent back = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), back.getComponent().getClassName());
        Activity login = Robolectric.buildActivity(LoginActivity.class, back).setup().get();
        assertNotNull(shown(login, "로그인이 만료되었습니다. 다시 로그인해 주세요."));
    }
}

package kr.co.ralbezo.rmadesk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends StubTest {

    private static View root(Activity a) { return a.getWindow().getDecorView(); }

    @Test public void listsOpenRmasAndOpensTheTappedOne() throws Exception {
        login("kim", "kim1234");
        Activity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        await(() -> find(root(a), TextView.class, "RMA-" + java.time.LocalDate.now().getYear() + "-0004 · 접수") != null);
        assertNotNull(find(root(a), TextView.class, "김현수 · 관리자"));
        assertEquals(View.VISIBLE, find(root(a), Button.class, "리포트").getVisibility());
        View row = (View) find(root(a), TextView.class, "용지 걸림").getParent();
        row.performClick();
        Intent it = shadowOf(a).getNextStartedActivity();
        assertEquals(RmaDetailActivity.class.getName(), it.getComponent().getClassName());
        assertEquals(3, it.getIntExtra("id", 0));
    }

    @Test public void userWithoutReportAccessSeesNoReportEntry() throws Exception {
        login("lee", "lee1234");
        Activity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        await(() -> find(root(a), TextView.class, "이지은 · 현장 엔지니어") != null);
        assertEquals(View.GONE, find(root(a), Button.class, "리포트").getVisibility());
        assertEquals(View.VISIBLE, find(root(a), Button.class, "고장 접수").getVisibility());
    }

    @Test public void switchOffCancelsChecksAndLogoutReturnsToLogin() throws Exception {
        login("kim", "kim1234");
        Activity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        WorkManager wm = WorkManager.getInstance(a);
        List<WorkInfo> work = wm.getWorkInfosForUniqueWork("new-assignment-check").get();
        assertEquals(1, work.size());
        find(root(a), CompoundButton.class, "새 배정 알림").setChecked(false);
        assertTrue(!Prefs.notifyOn());
        await(() -> {
            try { return wm.getWorkInfosForUniqueWork("new-assignment-check").get().get(0).getState() == WorkInfo.State.CANCELLED; }
            catch (Exception e) { throw new AssertionError(e); }
        });

        find(root(a), Button.class, "로그아웃").performClick();
        assertEquals("", Prefs.token());
        assertTrue(a.isFinishing());
        assertEquals(LoginActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }
}

/*
 * Checks ReportActivity's totals and donut charts against counts worked out from the same seed
 * file the StubServer loads. The first test counts this year's RMAs and completed ones from each
 * seed entry's days_ago and status, waits for the range line to match, then switches to the
 * all-time chip. The second restarts the server on a seed with no RMAs and expects the empty text
 * and no charts.
 */
package kr.co.ralbezo.rmadesk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.material.chip.Chip;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDate;

import rmastub.StubServer;

@RunWith(RobolectricTestRunner.class)
public class ReportActivityTest extends StubTest {

    /**
     * Re-read on each call, so the put in the empty-period test changes only its own copy.
     */
    private static JSONObject seed() throws Exception {
        return new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/seed.json")), StandardCharsets.UTF_8));
    }

    /**
     * The header line is picked as the first TextView containing " ~ "; findFirst().get() throws
     * when none is shown yet.
     */
    private static TextView range(Activity a) {
        return all(a.getWindow().getDecorView(), TextView.class).stream()
                .filter(t -> t.getText().toString().contains(" ~ ")).findFirst().get();
    }

    @Test public void showsTotalsAndCustomerLegendsPerPeriod() throws Exception {
        LocalDate now = LocalDate.now();
        JSONArray rmas = seed().getJSONArray("rmas");
        int year = 0, done = 0;
        for (int i = 0; i < rmas.length(); i++)
            if (now.minusDays(rmas.getJSONObject(i).getInt("days_ago")).getYear() == now.getYear()) {
                year++;
                if (rmas.getJSONObject(i).getString("status").equals("DONE")) done++;
            }
        login("kim", "kim1234");
        Activity a = Robolectric.buildActivity(ReportActivity.class).setup().get();
        View root = a.getWindow().getDecorView();
        // The default period runs from 1 January to 31 December of the current year.
        String yearLine = now.getYear() + "-01-01 ~ " + now.getYear() + "-12-31  ·  접수 " + year + "건 (완료 " + done + "건)";
        await(() -> range(a).getText().toString().equals(yearLine));

        // 대한약국 has one RMA, received today: one 모니터 at 100%
        ViewGroup panel = (ViewGroup) find(root, TextView.class, "대한약국").getParent();
        // Child 1 of the customer's panel is expected to be its count line, with the name at index
        // 0.
        assertEquals("접수 1건", ((TextView) panel.getChildAt(1)).getText().toString());
        assertNotNull(find(panel, TextView.class, "  모니터"));
        assertNotNull(find(panel, TextView.class, "1건  100%"));

        find(root, Chip.class, "전체").performClick();
        // The all-time period is expected to start at 2000-01-01 and end today.
        await(() -> range(a).getText().toString().equals("2000-01-01 ~ " + now + "  ·  접수 5건 (완료 2건)"));
        assertEquals(4, all(root, DonutView.class).size());   // all categories, then each of 3 customers
        assertNotNull(find(root, TextView.class, "기간 내 접수 5건"));
    }

    @Test public void periodWithoutRmasShowsEmptyText() throws Exception {
        JSONObject empty = seed().put("rmas", new JSONArray());
        Path file = Files.createTempFile("seed", ".json");
        Files.write(file, empty.toString().getBytes(StandardCharsets.UTF_8));
        // The server from startStub is stopped and replaced; because the field now holds the new
        // server, stopStub stops it.
        stub.stop();
        stub = new StubServer(file, 0);
        // Port 0 lets the OS pick the port, so Api.base must be rebuilt from port().
        Api.base = "http://127.0.0.1:" + stub.port();
        login("kim", "kim1234");
        Activity a = Robolectric.buildActivity(ReportActivity.class).setup().get();
        await(() -> find(a.getWindow().getDecorView(), TextView.class, "이 기간에 접수된 RMA가 없습니다.") != null);
        assertEquals(0, all(a.getWindow().getDecorView(), DonutView.class).size());
    }
}

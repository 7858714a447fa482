/*
 * Shows RMA intake figures for a chosen period. A chip row picks the period, select turns it into
 * from/to dates, load fetches the report, and render rebuilds the scrolling body with one
 * donut-and-legend panel for all categories plus one panel per business. onCreate builds the whole
 * layout in code and starts on the current year. The generation counter shared by load and its
 * callbacks discards responses from earlier selections when the user switches chips quickly.
 */
package kr.co.ralbezo.rmadesk;

import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/** 기간별 접수 현황 리포트 — 올해(기본)/이번 달/최근 30일/전체 + 카테고리별 도넛 차트. */
public class ReportActivity extends AppCompatActivity {

    private LinearLayout body;
    private TextView range;
    private String from = "", to = "";
    /**
     * This is incremented on each request, and a callback applies its result only if its captured
     * value still matches.
     */
    private int generation = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);

        MaterialToolbar tb = new MaterialToolbar(this);
        tb.setBackgroundColor(0xFF12172A);
        tb.setTitle("리포트");
        tb.setTitleTextColor(Color.WHITE);
        tb.setNavigationIcon(androidx.appcompat.R.drawable.abc_ic_ab_back_material);
        tb.getNavigationIcon().setTint(Color.WHITE);
        tb.setNavigationOnClickListener(v -> finish());
        // -1 is MATCH_PARENT; the toolbar is 56dp tall.
        root.addView(tb, new LinearLayout.LayoutParams(-1, Ui.dp(this, 56)));

        HorizontalScrollView scroller = new HorizontalScrollView(this);
        scroller.setHorizontalScrollBarEnabled(false);
        ChipGroup group = new ChipGroup(this);
        group.setSingleSelection(true);
        // With single selection and a required selection, exactly one chip stays checked, and
        // tapping the checked chip cannot clear it.
        group.setSelectionRequired(true);
        group.setPadding(Ui.dp(this, 12), Ui.dp(this, 8), Ui.dp(this, 12), 0);
        String[][] chips = {
            {"month", "이번 달"}, {"30d", "최근 30일"}, {"year", "올해"}, {"all", "전체"}};
        for (String[] c : chips) {
            Chip chip = new Chip(this);
            chip.setText(c[1]);
            chip.setCheckable(true);
            chip.setTag(c[0]);
            // Only the year chip starts checked, to match the select("year") call at the end of
            // onCreate.
            chip.setChecked(c[0].equals("year"));
            // Loads are triggered by clicks rather than check changes, so tapping the chip that is
            // already checked reloads the same period.
            chip.setOnClickListener(v -> select((String) v.getTag()));
            group.addView(chip);
        }
        scroller.addView(group);
        root.addView(scroller);

        range = Ui.tv(this, " ", 12.5f, 0xFF6E7B8C, false);
        range.setPadding(Ui.dp(this, 16), Ui.dp(this, 6), Ui.dp(this, 16), Ui.dp(this, 4));
        root.addView(range);

        ScrollView scroll = new ScrollView(this);
        body = new LinearLayout(this);
        body.setOrientation(LinearLayout.VERTICAL);
        body.setPadding(Ui.dp(this, 12), Ui.dp(this, 4), Ui.dp(this, 12), Ui.dp(this, 30));
        scroll.addView(body);
        // Height 0 with weight 1 makes the report scroll fill the space left below the toolbar,
        // chips and range line.
        root.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));

        setContentView(root);
        Ui.insets(this, root, tb, 56);
        select("year");
    }

    /** period: month / 30d / year / all → from~to 계산 */
    private void select(String period) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd", Locale.KOREA);
        Calendar now = Calendar.getInstance();
        // Both ends start as today and each case changes only what it needs, so month, 30d and all
        // end today.
        Calendar s = (Calendar) now.clone(), e = (Calendar) now.clone();
        switch (period) {
            case "month": s.set(Calendar.DAY_OF_MONTH, 1); break;
            // For example, on March 15 the start becomes February 13 (February 14 in a leap year),
            // giving a 31-day inclusive range.
            case "30d":   s.add(Calendar.DAY_OF_YEAR, -30); break;
            case "year":  s.set(Calendar.MONTH, 0); s.set(Calendar.DAY_OF_MONTH, 1);
                          // Months are zero-based, so 0 is January and 11 is December; the range
                          // runs from Jan 1 to Dec 31 of the current year.
                          e.set(Calendar.MONTH, 11); e.set(Calendar.DAY_OF_MONTH, 31); break;
            // Any other tag, including "all", starts at 2000-01-01.
            default:      s.set(2000, 0, 1); break;   // all
        }
        from = f.format(s.getTime());
        to = f.format(e.getTime());
        load();
    }

    private void load() {
        // The captured g identifies this request, so later selections make its callbacks ignore
        // their results.
        final int g = ++generation;
        range.setText("조회 중…  " + from + " ~ " + to);
        // The yyyy-MM-dd strings contain only digits and hyphens, so they go into the query
        // without encoding.
        Api.get("/api/v1/report?from_date=" + from + "&to_date=" + to, new Api.Cb<JSONObject>() {
            @Override public void ok(JSONObject d) {
                // A newer load has started, so this stale result is dropped and cannot overwrite
                // the newer range or body.
                if (g != generation) return;
                // The header shows the from/to values the server returns, not the requested dates.
                range.setText(d.optString("from") + " ~ " + d.optString("to")
                        + "  ·  접수 " + d.optInt("total") + "건 (완료 " + d.optInt("completed") + "건)");
                render(d);
            }
            // Errors follow the same generation check; only the range line changes, and the body
            // keeps the previous panels.
            @Override public void fail(String m, int s) { if (g == generation) range.setText(m); }
        });
    }

    private void render(JSONObject d) {
        // The previous period's panels are cleared before the body is rebuilt.
        body.removeAllViews();
        // A zero total shows only the empty message, and no panels are built.
        if (d.optInt("total") == 0) {
            TextView emptyView = Ui.tv(this, "이 기간에 접수된 RMA가 없습니다.", 14, 0xFF6E7B8C, false);
            emptyView.setGravity(Gravity.CENTER);
            emptyView.setPadding(0, Ui.dp(this, 40), 0, 0);
            body.addView(emptyView);
            return;
        }
        // 전체 분포 + 업체별 분포
        body.addView(panel("제품 카테고리별 고장", "기간 내 접수 " + d.optInt("total") + "건", d.optJSONArray("categories")));
        JSONArray bizs = d.optJSONArray("businesses");
        // The per-business heading and panels appear only when at least one business entry exists.
        if (bizs != null && bizs.length() > 0) {
            TextView h = Ui.tv(this, "업체별 제품 카테고리 접수 현황", 15, 0xFF12172A, true);
            h.setPadding(Ui.dp(this, 4), Ui.dp(this, 10), 0, Ui.dp(this, 4));
            body.addView(h);
            for (int i = 0; i < bizs.length(); i++) {
                JSONObject b = bizs.optJSONObject(i);
                body.addView(panel(b.optString("name"), "접수 " + b.optInt("total") + "건", b.optJSONArray("categories")));
            }
        }
    }

    /** 제목 + 도넛 차트 + 범례 */
    private LinearLayout panel(String title, String sub, JSONArray cats) {
        LinearLayout box = Ui.card(this);
        box.addView(Ui.title(this, title));
        TextView subtitle = Ui.tv(this, sub, 12, 0xFF6E7B8C, false);
        subtitle.setPadding(0, 0, 0, Ui.dp(this, 8));
        box.addView(subtitle);

        LinearLayout row = new LinearLayout(this);
        row.setGravity(Gravity.CENTER_VERTICAL);
        DonutView donut = new DonutView(this);
        List<Integer> values = new ArrayList<>();

        LinearLayout legend = new LinearLayout(this);
        legend.setOrientation(LinearLayout.VERTICAL);
        legend.setPadding(Ui.dp(this, 14), 0, 0, 0);
        int total = 0;
        // The first pass sums the counts so the second pass can compute shares; for example,
        // counts 3, 1, 1 give a total of 5 and shares of 60%, 20%, 20%.
        for (int i = 0; cats != null && i < cats.length(); i++) total += cats.optJSONObject(i).optInt("count");
        for (int i = 0; cats != null && i < cats.length(); i++) {
            JSONObject c = cats.optJSONObject(i);
            int cnt = c.optInt("count");
            values.add(cnt);
            LinearLayout lrow = new LinearLayout(this);
            lrow.setGravity(Gravity.CENTER_VERTICAL);
            lrow.setPadding(0, Ui.dp(this, 3), 0, Ui.dp(this, 3));
            View dot = new View(this);
            // The dot color is chosen by position from DonutView.COLORS and wraps around when
            // categories outnumber colors.
            dot.setBackground(Ui.round(DonutView.COLORS[i % DonutView.COLORS.length], 3, this, 0));
            lrow.addView(dot, new LinearLayout.LayoutParams(Ui.dp(this, 10), Ui.dp(this, 10)));
            TextView nm = Ui.tv(this, "  " + c.optString("label"), 13.5f, 0xFF182230, false);
            nm.setLayoutParams(new LinearLayout.LayoutParams(0, -2, 1));
            lrow.addView(nm);
            // A zero total yields 0% instead of a division. Rounded shares may not sum to 100;
            // three counts of 1 show 33% each.
            int pct = total == 0 ? 0 : Math.round(cnt * 100f / total);
            lrow.addView(Ui.tv(this, cnt + "건  " + pct + "%", 13, 0xFF6E7B8C, true));
            legend.addView(lrow);
        }
        // The values are handed over after the loop, in the same order as the legend rows.
        donut.setValues(values);
        row.addView(donut);
        row.addView(legend, new LinearLayout.LayoutParams(0, -2, 1));
        box.addView(row);
        return box;
    }
}

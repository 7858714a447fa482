package kr.co.ralbezo.rmadesk;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.PickVisualMediaRequest;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.button.MaterialButton;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/** RMA 상세 — 항목, 첨부 사진(썸네일), 앨범에서 사진 추가, 같은 고객사·장비로 새 접수. */
public class RmaDetailActivity extends AppCompatActivity {
    private int id;
    private JSONObject rma;
    private MaterialToolbar tb;
    private LinearLayout fields, photos;
    private TextView status;
    private ActivityResultLauncher<PickVisualMediaRequest> pickMedia;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        id = getIntent().getIntExtra("id", 0);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        tb = new MaterialToolbar(this);
        tb.setBackgroundColor(0xFF12172A); tb.setTitle("RMA 상세"); tb.setTitleTextColor(0xFFFFFFFF);
        tb.setNavigationIcon(androidx.appcompat.R.drawable.abc_ic_ab_back_material);
        tb.getNavigationIcon().setTint(0xFFFFFFFF);
        tb.setNavigationOnClickListener(v -> finish());
        root.addView(tb, new LinearLayout.LayoutParams(-1, Ui.dp(this, 56)));

        ScrollView sv = new ScrollView(this);
        LinearLayout c = new LinearLayout(this);
        c.setOrientation(LinearLayout.VERTICAL);
        c.setPadding(Ui.dp(this, 12), Ui.dp(this, 12), Ui.dp(this, 12), Ui.dp(this, 30));
        sv.addView(c);
        root.addView(sv, new LinearLayout.LayoutParams(-1, 0, 1));

        fields = Ui.card(this);
        c.addView(fields);

        LinearLayout att = Ui.card(this);
        att.addView(Ui.title(this, "사진"));
        HorizontalScrollView hs = new HorizontalScrollView(this);
        photos = new LinearLayout(this);
        hs.addView(photos);
        att.addView(hs);
        status = Ui.tv(this, "", 12.5f, 0xFF6E7B8C, false);
        att.addView(status);
        MaterialButton add = Ui.btn(this, "앨범에서 사진 추가", false);
        add.setOnClickListener(v -> pickMedia.launch(new PickVisualMediaRequest.Builder()
                .setMediaType(ActivityResultContracts.PickVisualMedia.ImageOnly.INSTANCE).build()));
        att.addView(add);
        c.addView(att);

        MaterialButton again = Ui.btn(this, "이 고객사·장비로 새 접수", true);
        again.setOnClickListener(v -> {
            if (rma == null) return;
            startActivity(new Intent(this, NewRmaActivity.class)
                    .putExtra(NewRmaActivity.EXTRA_BUSINESS, rma.optInt("business_id"))
                    .putExtra(NewRmaActivity.EXTRA_ASSET, rma.optInt("asset_id")));
        });
        c.addView(again);

        pickMedia = registerForActivityResult(new ActivityResultContracts.PickMultipleVisualMedia(10), uris -> {
            if (uris != null && !uris.isEmpty()) upload(uris, 0, 0);
        });
        setContentView(root);
        Ui.insets(this, root, tb, 56);
        load();
    }

    private void load() {
        Api.get("/api/v1/rmas/" + id, new Api.Cb<JSONObject>() {
            @Override public void ok(JSONObject d) { rma = d; render(); }
            @Override public void fail(String m, int code) { Ui.toast(RmaDetailActivity.this, m); }
        });
    }

    private void render() {
        tb.setTitle(rma.optString("rma_no"));
        fields.removeAllViews();
        fields.addView(Ui.title(this, rma.optString("rma_no") + " · " + rma.optString("status_label")));
        row("고객사", rma.optString("business"));
        row("장비", rma.optString("product_name"));
        row("S/N", rma.optString("product_serial_no"));
        row("카테고리", rma.optString("product_category"));
        row("증상", rma.optString("symptom"));
        row("고장접수일", rma.optString("received_at"));
        row("처리예정일", rma.optString("due_at").replace('T', ' '));
        row("담당자", rma.optString("assigned_user"));

        photos.removeAllViews();
        JSONArray arr = rma.optJSONArray("attachments");
        int size = Ui.dp(this, 96);
        for (int i = 0; arr != null && i < arr.length(); i++) {
            ImageView iv = new ImageView(this);
            iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
            iv.setBackgroundColor(0xFFE9ECEF);
            LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(size, size);
            p.setMargins(0, 0, Ui.dp(this, 6), 0);
            photos.addView(iv, p);
            Img.load(arr.optJSONObject(i).optString("url"), iv, size);
        }
        status.setText("첨부 " + (arr == null ? 0 : arr.length()) + "개");
    }

    private void row(String label, String value) {
        fields.addView(Ui.label(this, label));
        fields.addView(Ui.tv(this, value.isEmpty() ? "-" : value, 14, 0xFF182230, false));
    }

    /** 고른 사진을 순서대로 올리고 끝나면 다시 불러온다 (NewRmaActivity와 같은 필드) */
    private void upload(List<Uri> uris, int idx, int failed) {
        if (idx >= uris.size()) {
            if (failed > 0) Ui.toast(this, "사진 " + failed + "개 업로드 실패");
            load();
            return;
        }
        status.setText("사진 업로드 중… (" + (idx + 1) + "/" + uris.size() + ")");
        Uri u = uris.get(idx);
        String mime = Api.mimeOf(u);
        Map<String, String> f = new HashMap<>();
        f.put("category", "입고 사진");
        Api.upload("/api/v1/rmas/" + id + "/attachments", f, u, Api.uploadName(u, mime), mime,
                new Api.Cb<JSONObject>() {
                    @Override public void ok(JSONObject d) { upload(uris, idx + 1, failed); }
                    @Override public void fail(String m, int code) { upload(uris, idx + 1, failed + 1); }
                });
    }
}

/*
 * Builds an RMA intake form entirely in code and posts it as a new RMA, then uploads any attached
 * photos. Picking a business loads that business's categories and fetches its asset list, and
 * picking an asset pre-fills the serial and category fields. Serial input is debounced into a
 * serial-history lookup. Submit checks the business pick and the symptom, posts the body, then
 * chains photo uploads one at a time. After the last upload it opens RmaDetailActivity for the new
 * id and closes this screen.
 */
package kr.co.ralbezo.rmadesk;

import android.app.DatePickerDialog;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.PickVisualMediaRequest;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.button.MaterialButton;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/** 고장 접수 — 단일 폼 + 동적 필드.
 *  고객사 선택→장비/카테고리 자동완성, S/N 입력→이전 이력 즉시 표시(디바운스). */
public class NewRmaActivity extends AppCompatActivity {

    /**
     * Optional intent extras: EXTRA_BUSINESS is preselected in fillMeta, and EXTRA_ASSET is stored
     * in preAsset and chosen when the asset list arrives. A value of 0 means none.
     */
    static final String EXTRA_BUSINESS = "business_id";
    static final String EXTRA_ASSET = "asset_id";

    /**
     * Replaced from the meta "businesses" array in fillMeta; the loops check for null because
     * optJSONArray returns null when the key is absent.
     */
    private JSONArray businesses = new JSONArray();
    /**
     * 0 means no business has been picked from the list, and submit refuses that value.
     */
    private int businessId = 0;
    /**
     * Spinner position p maps to assets.get(p - 1) because position 0 is the "no asset"
     * placeholder.
     */
    private final List<JSONObject> assets = new ArrayList<>();

    private EditText reporter, phone, serial, symptom;
    private AutoCompleteTextView businessInput, categoryInput;
    private Spinner assetSpinner, channel, warranty, assignee;
    private TextView history, photoInfo;
    private MaterialButton receivedBtn, dueBtn;
    private String receivedDate;
    /**
     * Empty means no due time; otherwise it holds the yyyy-MM-ddTHH:mm form built in pickDateTime
     * and is sent as is.
     */
    private String dueAt = "";
    private int preAsset;
    private final List<Uri> photos = new ArrayList<>();
    private ActivityResultLauncher<PickVisualMediaRequest> pickMedia;
    private ActivityResultLauncher<Uri> takePhoto;
    /**
     * The target of the most recent capture, which the TakePicture callback adds on success.
     */
    private File cameraFile;
    private Debouncer snHandler = new Debouncer();
    /**
     * Non-cancelable progress dialog shown from submit until the last upload finishes or the post
     * fails.
     */
    private AlertDialog busy;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        // Defaults the intake date to today in the same yyyy-MM-dd pattern that pickDate parses.
        receivedDate = new SimpleDateFormat("yyyy-MM-dd", Locale.KOREA).format(new Date());
        preAsset = getIntent().getIntExtra(EXTRA_ASSET, 0);

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        MaterialToolbar tb = new MaterialToolbar(this);
        tb.setBackgroundColor(0xFF12172A); tb.setTitle("고장 접수"); tb.setTitleTextColor(0xFFFFFFFF);
        tb.setNavigationIcon(androidx.appcompat.R.drawable.abc_ic_ab_back_material);
        tb.getNavigationIcon().setTint(0xFFFFFFFF);
        tb.setNavigationOnClickListener(v -> finish());
        root.addView(tb, new LinearLayout.LayoutParams(-1, Ui.dp(this, 56)));

        ScrollView sv = new ScrollView(this);
        sv.setId(View.generateViewId());
        LinearLayout c = new LinearLayout(this);
        c.setOrientation(LinearLayout.VERTICAL);
        c.setPadding(Ui.dp(this, 12), Ui.dp(this, 12), Ui.dp(this, 12), Ui.dp(this, 40));
        sv.addView(c);
        // Height 0 with weight 1 lets the scroll area fill the space below the toolbar.
        root.addView(sv, new LinearLayout.LayoutParams(-1, 0, 1));
        setContentView(root);
        Ui.insets(this, root, tb, 56);

        // 사진 촬영/갤러리 런처
        takePhoto = registerForActivityResult(new ActivityResultContracts.TakePicture(), ok -> {
            // ok is false when the camera is cancelled, and the file is only listed on success.
            if (ok && cameraFile != null) { photos.add(Uri.fromFile(cameraFile)); updatePhotoInfo(); }
        });
        pickMedia = registerForActivityResult(
                new ActivityResultContracts.PickMultipleVisualMedia(10), uris -> {
                    if (uris != null) { photos.addAll(uris); updatePhotoInfo(); }
                });

        // ── 접수 대상 ──
        LinearLayout recv = Ui.card(this);
        recv.addView(Ui.title(this, "접수 대상"));

        recv.addView(Ui.label(this, "고객사 *"));
        businessInput = new AutoCompleteTextView(this);
        businessInput.setHint("고객사 이름을 입력해 검색");
        businessInput.setTextSize(14);
        businessInput.setBackground(Ui.round(0xFFF9FAFD, 10, this, 0xFFD7DEEA));
        businessInput.setPadding(Ui.dp(this, 12), Ui.dp(this, 12), Ui.dp(this, 12), Ui.dp(this, 12));
        businessInput.setSingleLine(true);
        // Threshold 0 together with the click listener shows the full list even while the field is
        // empty.
        businessInput.setThreshold(0);
        businessInput.setLayoutParams(Ui.lp(this, -1, -2, 0, 4, 0, 8));
        businessInput.setOnClickListener(v -> businessInput.showDropDown());
        // businessId is set only by picking from this list. Any edit of the text clears it, so a
        // typed name that was not picked fails submit's nonzero check. A pick writes the name
        // first and then sets businessId.
        businessInput.setOnItemClickListener((p, v, pos, id) -> selectBusinessByName((String) p.getItemAtPosition(pos)));
        businessInput.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int i, int n, int cnt) {}
            @Override public void onTextChanged(CharSequence s, int i, int n, int cnt) {}
            @Override public void afterTextChanged(Editable s) { businessId = 0; }
        });
        recv.addView(businessInput);

        recv.addView(Ui.label(this, "장비 (등록된 장비에서 선택)"));
        assetSpinner = Ui.spinner(this, new ArrayList<>());
        assetSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override public void onItemSelected(AdapterView<?> p, View v, int pos, long id) {
                // Position 0 is the placeholder. Serial and category are only filled when empty,
                // so typed text is never overwritten. For example, choosing position 2 reads
                // assets.get(1). Setting the serial also fires its watcher and schedules a history
                // lookup.
                if (pos > 0 && pos - 1 < assets.size()) {
                    JSONObject a = assets.get(pos - 1);
                    if (serial.getText().toString().trim().isEmpty() && !a.optString("serial_no").isEmpty())
                        serial.setText(a.optString("serial_no"));
                    if (categoryInput.getText().toString().trim().isEmpty() && !a.optString("category").isEmpty())
                        categoryInput.setText(a.optString("category"));
                }
            }
            @Override public void onNothingSelected(AdapterView<?> p) {}
        });
        recv.addView(assetSpinner);

        recv.addView(Ui.label(this, "제품 카테고리 (제품별 집계 기준)"));
        categoryInput = new AutoCompleteTextView(this);
        categoryInput.setHint("선택하거나 직접 입력");
        categoryInput.setTextSize(14);
        categoryInput.setSingleLine(true);
        categoryInput.setThreshold(0);
        categoryInput.setBackground(Ui.round(0xFFF9FAFD, 10, this, 0xFFD7DEEA));
        categoryInput.setPadding(Ui.dp(this, 12), Ui.dp(this, 12), Ui.dp(this, 12), Ui.dp(this, 12));
        categoryInput.setLayoutParams(Ui.lp(this, -1, -2, 0, 4, 0, 8));
        categoryInput.setOnClickListener(v -> categoryInput.showDropDown());
        recv.addView(categoryInput);

        recv.addView(Ui.label(this, "S/N (제품 시리얼번호)"));
        serial = Ui.edit(this, "시리얼번호를 입력하면 이전 고장 이력을 보여 줍니다", false);
        serial.setSingleLine(true);
        recv.addView(serial);
        history = Ui.tv(this, "", 12.5f, 0xFF7A5200, false);
        history.setVisibility(View.GONE);
        history.setPadding(Ui.dp(this, 10), Ui.dp(this, 8), Ui.dp(this, 10), Ui.dp(this, 8));
        history.setBackground(Ui.round(0xFFFFF6E5, 8, this, 0xFFF0D49A));
        recv.addView(history);
        serial.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int i, int n, int cnt) {}
            @Override public void onTextChanged(CharSequence s, int i, int n, int cnt) {}
            @Override public void afterTextChanged(Editable s) {
                // Each edit reposts the lookup, so it runs only 450 ms after typing stops.
                snHandler.post(() -> lookupHistory(), 450);
            }
        });
        c.addView(recv);

        // ── 신고자 · 접수 방법 ──
        LinearLayout rep = Ui.card(this);
        rep.addView(Ui.title(this, "신고자 · 접수 방법"));
        reporter = Ui.edit(this, "신고자명", false); reporter.setSingleLine(true);
        phone = Ui.edit(this, "신고자 연락처", false); phone.setInputType(android.text.InputType.TYPE_CLASS_PHONE);
        rep.addView(reporter); rep.addView(phone);
        rep.addView(Ui.label(this, "접수 방법"));
        List<String> ch = new ArrayList<>();
        ch.add("현장방문"); ch.add("택배입고");
        // The chosen label is sent literally as intake_channel.
        channel = Ui.spinner(this, ch); rep.addView(channel);
        rep.addView(Ui.label(this, "무상/유상"));
        List<String> wt = new ArrayList<>();
        wt.add("판정 전"); wt.add("무상"); wt.add("유상");
        // The order here must match WARR in submit: 0 maps to UNKNOWN, 1 to FREE and 2 to PAID.
        warranty = Ui.spinner(this, wt); rep.addView(warranty);
        c.addView(rep);

        // ── 일정 · 담당 ──
        LinearLayout sch = Ui.card(this);
        sch.addView(Ui.title(this, "일정 · 담당"));
        sch.addView(Ui.label(this, "고장접수일(장비입고)"));
        receivedBtn = Ui.btn(this, receivedDate, false);
        // The dialog opens on the current receivedDate, and the chosen date updates both the field
        // and the button label.
        receivedBtn.setOnClickListener(v -> pickDate(receivedDate, d -> { receivedDate = d; receivedBtn.setText(d); }));
        sch.addView(receivedBtn);
        sch.addView(Ui.label(this, "처리예정일(현장출동일)"));
        dueBtn = Ui.btn(this, "날짜·시간 선택 (선택 사항)", false);
        dueBtn.setOnClickListener(v -> pickDateTime());
        dueBtn.setOnLongClickListener(v -> {   // 길게 눌러 초기화
            dueAt = "";
            dueBtn.setText("날짜·시간 선택 (선택 사항)"); return true;
        });
        sch.addView(dueBtn);
        sch.addView(Ui.label(this, "담당자"));
        assignee = Ui.spinner(this, new ArrayList<>());
        sch.addView(assignee);
        c.addView(sch);

        // ── 증상 · 사진 ──
        LinearLayout sym = Ui.card(this);
        sym.addView(Ui.title(this, "증상 · 사진"));
        sym.addView(Ui.label(this, "고장 증상 *"));
        symptom = Ui.edit(this, "고객이 신고한 증상과 현장 상황을 입력하세요", true);
        symptom.setMinLines(4);
        sym.addView(symptom);
        LinearLayout photoRow = new LinearLayout(this);
        MaterialButton takeBtn = Ui.btn(this, "사진 촬영", false);
        MaterialButton pickBtn = Ui.btn(this, "앨범에서 선택", false);
        LinearLayout.LayoutParams rlp = new LinearLayout.LayoutParams(0, -2, 1);
        rlp.setMargins(Ui.dp(this, 2), 0, Ui.dp(this, 2), 0);
        photoRow.addView(takeBtn, rlp); photoRow.addView(pickBtn, rlp);
        sym.addView(photoRow);
        photoInfo = Ui.tv(this, "첨부한 사진/동영상: 없음 (접수 후 함께 업로드됩니다)", 12.5f, 0xFF6E7B8C, false);
        photoInfo.setPadding(0, Ui.dp(this, 6), 0, 0);
        sym.addView(photoInfo);
        takeBtn.setOnClickListener(v -> {
            File dir = new File(getCacheDir(), "capture");
            //noinspection ResultOfMethodCallIgnored
            dir.mkdirs();
            cameraFile = new File(dir, "RMA_" + new SimpleDateFormat(
                    "yyyyMMdd_HHmmss", Locale.KOREA).format(new Date()) + ".jpg");
            // The camera app writes through this content URI. The authority must match the
            // provider declared for the app, and uploadPhotos rebuilds it the same way.
            Uri uri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", cameraFile);
            takePhoto.launch(uri);
        });
        pickBtn.setOnClickListener(v -> pickMedia.launch(new PickVisualMediaRequest.Builder()
                .setMediaType(ActivityResultContracts.PickVisualMedia.ImageAndVideo.INSTANCE).build()));
        c.addView(sym);

        MaterialButton sub = Ui.btn(this, "RMA 등록", true);
        sub.setLayoutParams(Ui.lp(this, -1, Ui.dp(this, 56), 0, 4, 0, 0));
        sub.setOnClickListener(v -> submit());
        c.addView(sub);

        // fillMeta is handed to Meta.ensure; this callback only toasts a failure message and does
        // nothing on success.
        Meta.ensure(this::fillMeta, new Api.Cb<JSONObject>() {
            @Override public void ok(JSONObject d) {}
            @Override public void fail(String m, int code) { Ui.toast(NewRmaActivity.this, m); }
        });
    }

    /**
     * Fills the business, assignee and category lists from Meta.data, then applies a preselected
     * business. Categories fall back to the meta list only if selectBusiness has not already set
     * them.
     */
    private void fillMeta() {
        businesses = Meta.data.optJSONArray("businesses");
        // 고객사: 자동완성 드롭다운 (이름으로 검색해 선택)
        List<String> bnames = new ArrayList<>();
        for (int i = 0; businesses != null && i < businesses.length(); i++)
            bnames.add(businesses.optJSONObject(i).optString("name"));
        businessInput.setAdapter(new ArrayAdapter<>(this,
                android.R.layout.simple_dropdown_item_1line, bnames));
        // 처리 담당자 (기본: 로그인한 사용자)
        List<String> an = new ArrayList<>(); an.add("미배정");
        JSONArray users = Meta.data.optJSONArray("users");
        // User i lands at spinner position i + 1 behind "미배정". If the logged-in user is third (i =
        // 2), the selection is 3; with no match it stays 0, which is unassigned.
        int defIdx = 0;
        for (int i = 0; users != null && i < users.length(); i++) {
            an.add(users.optJSONObject(i).optString("name"));
            if (users.optJSONObject(i).optInt("id") == Prefs.userId()) defIdx = i + 1;
        }
        assignee.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, an));
        assignee.setSelection(defIdx);
        // 미리 지정된 고객사
        int preBiz = getIntent().getIntExtra(EXTRA_BUSINESS, 0);
        if (preBiz > 0)
            for (int i = 0; i < businesses.length(); i++)
                if (businesses.optJSONObject(i).optInt("id") == preBiz) {
                    // Passing false suppresses the dropdown. The text change still zeroes
                    // businessId in the watcher, which is why selectBusiness runs after it.
                    businessInput.setText(businesses.optJSONObject(i).optString("name"), false);
                    selectBusiness(businesses.optJSONObject(i));
                }
        // 카테고리 기본
        if (categoryInput.getAdapter() == null)
            setCategories(Meta.data.optJSONArray("categories"));
    }

    /**
     * Replaces the category suggestions; a null array gives an empty list.
     */
    private void setCategories(JSONArray arr) {
        List<String> names = new ArrayList<>();
        for (int i = 0; arr != null && i < arr.length(); i++) names.add(arr.optString(i));
        categoryInput.setAdapter(new ArrayAdapter<>(this,
                android.R.layout.simple_dropdown_item_1line, names));
    }

    /** 자동완성 목록에서 고객사 이름을 골랐을 때 */
    private void selectBusinessByName(String name) {
        // Exact name match, and the first of any duplicate names wins. With no match, businessId
        // stays 0 from the text change.
        for (int i = 0; businesses != null && i < businesses.length(); i++)
            if (businesses.optJSONObject(i).optString("name").equals(name)) {
                selectBusiness(businesses.optJSONObject(i)); return;
            }
    }

    /** 고객사 선택/지정 → 장비 목록 + 카테고리(고객사 자신의 카테고리 우선, 없으면 meta 제네릭) */
    private void selectBusiness(JSONObject b) {
        businessId = b.optInt("id");
        // 카테고리: 고객사 자신의 카테고리가 있으면 그것만, 없으면 meta(제네릭)
        JSONArray own = b.optJSONArray("categories");
        // A non-empty own list replaces the generic one; an empty or missing list falls back to
        // the meta categories.
        setCategories(own != null && own.length() > 0 ? own : Meta.data.optJSONArray("categories"));
        Api.get("/api/v1/businesses/" + businessId + "/assets", new Api.Cb<JSONObject>() {
            @Override public void ok(JSONObject d) {
                // The asset list is replaced only when the response arrives. Until then, the
                // previous business's assets stay selectable. A reply for a business that is no
                // longer the picked one is dropped, so a slow earlier reply never replaces it.
                if (b.optInt("id") != businessId) return;
                assets.clear();
                // The placeholder keeps spinner positions one ahead of assets indexes.
                List<String> names = new ArrayList<>(); names.add("장비 선택 안 함");
                JSONArray arr = d.optJSONArray("items");
                int preIdx = 0;
                for (int i = 0; arr != null && i < arr.length(); i++) {
                    JSONObject a = arr.optJSONObject(i); assets.add(a);
                    names.add(a.optString("product_name")
                            + (a.optString("serial_no").isEmpty() ? "" : " · " + a.optString("serial_no")));
                    // A later match overwrites an earlier one. With preAsset 0 or not found,
                    // preIdx stays 0 and the placeholder is selected.
                    if (a.optInt("id") == preAsset) preIdx = i + 1;
                }
                assetSpinner.setAdapter(new ArrayAdapter<>(NewRmaActivity.this,
                        android.R.layout.simple_spinner_dropdown_item, names));
                // Selecting an asset here triggers onItemSelected, which may pre-fill the serial
                // and category.
                assetSpinner.setSelection(preIdx);
            }
            @Override public void fail(String m, int code) { Ui.toast(NewRmaActivity.this, m); }
        });
    }

    /** S/N 입력 → 이전 고장 이력 즉시 표시 */
    private void lookupHistory() {
        // The trimmed value is captured so the reply can be compared with the field's text at
        // arrival time.
        String sn = serial.getText().toString().trim();
        if (sn.isEmpty()) { history.setVisibility(View.GONE); return; }
        // Uri.encode escapes the serial for use in the query string.
        Api.get("/api/v1/serial-history?sn=" + Uri.encode(sn), new Api.Cb<JSONObject>() {
            @Override public void ok(JSONObject d) {
                if (!sn.equals(serial.getText().toString().trim())) return;   // 그 사이 입력이 바뀜
                JSONArray arr = d.optJSONArray("items");
                history.setVisibility(View.VISIBLE);
                if (arr == null || arr.length() == 0) {
                    history.setText("이 S/N의 이전 고장 이력이 없습니다.");
                    history.setBackground(Ui.round(0xFFF1F5F9, 8, NewRmaActivity.this, 0));
                    history.setTextColor(0xFF6E7B8C);
                } else {
                    StringBuilder sb = new StringBuilder("이전 고장 이력 " + arr.length() + "건");
                    // The header counts every item, but at most 5 are listed: with 8 items the
                    // header says 8, followed by 5 bullets.
                    for (int i = 0; i < arr.length() && i < 5; i++) {
                        JSONObject h = arr.optJSONObject(i);
                        sb.append("\n• ").append(h.optString("rma_no")).append(" · ")
                          .append(h.optString("received_at"), 0, 10).append(" · ")
                          .append(h.optString("status_label")).append("\n   ")
                          .append(h.optString("symptom"));
                        if (!h.optString("repair_detail").isEmpty())
                            sb.append(" → ").append(h.optString("repair_detail"));
                    }
                    history.setText(sb.toString());
                    history.setBackground(Ui.round(0xFFFFF6E5, 8, NewRmaActivity.this, 0xFFF0D49A));
                    history.setTextColor(0xFF7A5200);
                }
            }
            // On failure the box keeps whatever it showed before.
            @Override public void fail(String m, int code) {}
        });
    }

    private void updatePhotoInfo() {
        // With two photos this reads "첨부한 사진/동영상: 2개".
        photoInfo.setText("첨부한 사진/동영상: " + (photos.isEmpty() ? "없음 (접수 후 함께 업로드됩니다)"
                : photos.size() + "개"));
    }

    private interface DateCb { void on(String date); }

    /**
     * If current does not parse, the calendar stays on today. DatePicker months are 0-based, so m
     * + 1 is printed; month 0 becomes "01".
     */
    private void pickDate(String current, DateCb cb) {
        Calendar cal = Calendar.getInstance();
        try { cal.setTime(new SimpleDateFormat("yyyy-MM-dd", Locale.KOREA).parse(current)); }
        catch (Exception ignore) {}
        new DatePickerDialog(this, (view, y, m, d) ->
                cb.on(String.format(Locale.KOREA, "%04d-%02d-%02d", y, m + 1, d)),
                cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH)).show();
    }

    /** 처리예정일 — 날짜 선택 → 시간 선택(기본 오전 9시). 나중에 다시 누르면 수정. */
    private void pickDateTime() {
        // Always opens on today rather than the stored dueAt, then a 24-hour time picker starting
        // at 09:00.
        Calendar cal = Calendar.getInstance();
        new DatePickerDialog(this, (view, y, m, d) ->
                new android.app.TimePickerDialog(this, (tv, hh, mm) -> {
                    // Hour 9 and minute 5 give "T09:05"; the button shows the T as a space.
                    dueAt = String.format(Locale.KOREA, "%04d-%02d-%02dT%02d:%02d",
                            y, m + 1, d, hh, mm);
                    dueBtn.setText(dueAt.replace('T', ' '));
                }, 9, 0, true).show(),
                cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH)).show();
    }

    /**
     * Validation runs before the dialog is shown, so a rejected form never blocks the screen.
     */
    private void submit() {
        if (businessId == 0) { Ui.toast(this, "고객사를 목록에서 선택해 주세요."); return; }
        if (symptom.getText().toString().trim().isEmpty()) {
            Ui.toast(this, "고장 증상을 입력해 주세요."); return;
        }
        busy = new AlertDialog.Builder(this).setMessage("등록 중…").setCancelable(false).create();
        busy.show();
        try {
            int ai = assetSpinner.getSelectedItemPosition();
            JSONArray users = Meta.data.optJSONArray("users");
            int ui = assignee.getSelectedItemPosition();
            // Indexed by the warranty spinner position, so the two orders must stay aligned.
            final String[] WARR = {"UNKNOWN", "FREE", "PAID"};
            JSONObject body = new JSONObject()
                    .put("business_id", businessId)
                    .put("symptom", symptom.getText().toString().trim())
                    .put("asset_id", ai > 0 && ai - 1 < assets.size() ? assets.get(ai - 1).optInt("id") : "")
                    .put("product_serial_no", serial.getText().toString().trim())
                    .put("product_category", categoryInput.getText().toString().trim())
                    .put("reporter_name", reporter.getText().toString().trim())
                    .put("reporter_phone", phone.getText().toString().trim())
                    .put("intake_channel", channel.getSelectedItem().toString())
                    .put("warranty_type", WARR[warranty.getSelectedItemPosition()])
                    .put("received_date", receivedDate)
                    .put("due_at", dueAt)
                    .put("assigned_user_id", ui > 0 && users != null
                            ? users.optJSONObject(ui - 1).optInt("id") : "");
            Api.post("/api/v1/rmas", body, new Api.Cb<JSONObject>() {
                @Override public void ok(JSONObject d) {
                    int id = d.optInt("id");
                    // The dialog stays up; uploadPhotos dismisses it after the last photo.
                    uploadPhotos(id, d.optString("rma_no"), 0, 0);
                }
                @Override public void fail(String m, int code) { busy.dismiss(); Ui.toast(NewRmaActivity.this, m); }
            });
        } catch (Exception e) { busy.dismiss(); }
    }

    /** 사진들을 순차 업로드 → 끝나면 상세 화면으로 */
    private void uploadPhotos(int id, String rmaNo, int idx, int failed) {
        if (idx >= photos.size()) {
            busy.dismiss();
            Ui.toast(NewRmaActivity.this, rmaNo + " 등록 완료"
                    + (failed > 0 ? " (사진 " + failed + "개 업로드 실패 — 상세 화면에서 다시 올려 주세요)" : ""));
            startActivity(new android.content.Intent(NewRmaActivity.this,
                    RmaDetailActivity.class).putExtra("id", id));
            finish();
            return;
        }
        // For the second of three photos the message ends "(2/3)".
        busy.setMessage("사진 업로드 중… (" + (idx + 1) + "/" + photos.size() + ")");
        Uri u = photos.get(idx);
        String mime = "file".equals(u.getScheme()) ? "image/jpeg" : Api.mimeOf(u);
        String name = "file".equals(u.getScheme()) ? new File(u.getPath()).getName()
                : Api.uploadName(u, mime);
        java.util.Map<String, String> fields = new java.util.HashMap<>();
        fields.put("category", "입고 사진");
        // Camera files go back through the FileProvider URI so the upload reads a content URI like
        // the picked items.
        Uri upUri = "file".equals(u.getScheme())
                ? FileProvider.getUriForFile(this,
                        getPackageName() + ".fileprovider", new File(u.getPath())) : u;
        Api.upload("/api/v1/rmas/" + id + "/attachments", fields, upUri, name, mime,
                new Api.Cb<JSONObject>() {
                    @Override public void ok(JSONObject d) { uploadPhotos(id, rmaNo, idx + 1, failed); }
                    @Override public void fail(String m, int code) {
                        uploadPhotos(id, rmaNo, idx + 1, failed + 1);
                    }
                });
    }

    /** 디바운스 핸들러 — 입력이 멈춘 뒤 조회 */
    static class Debouncer {
        /**
         * Bound to the main looper, so the posted lookup runs on the UI thread and can touch
         * views.
         */
        private final android.os.Handler h =
                new android.os.Handler(android.os.Looper.getMainLooper());
        private Runnable pending;
        void post(Runnable r, long ms) {
            // Cancels the previously scheduled runnable so only the latest one posted within the
            // delay runs.
            if (pending != null) h.removeCallbacks(pending);
            pending = r;
            h.postDelayed(r, ms);
        }
    }
}

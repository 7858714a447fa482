/*
 * Drives NewRmaActivity under Robolectric against the StubServer that StubTest starts. Each test
 * logs in, builds the activity and waits for the customer list to arrive. It then fills widgets
 * found by type and layout index or by hint or text. Date and time dialogs and picker and camera
 * results are answered through Robolectric shadows. Outcomes are checked either in the views or by
 * reading the saved RMA back from the StubServer with rma(id).
 */
package kr.co.ralbezo.rmadesk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDatePickerDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowTimePickerDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class NewRmaActivityTest extends StubTest {
    /**
     * Set only by open, so every helper below needs open to have run first in the same test.
     */
    private Activity a;

    /**
     * The decor view is the top of the window's tree, so all and find reach every widget the
     * activity shows.
     */
    private View root() { return a.getWindow().getDecorView(); }
    /**
     * The index is the position in the depth-first order that all returns, so a spinner added
     * above these would shift every index used in the tests.
     */
    private Spinner spinner(int i) { return all(root(), Spinner.class).get(i); }   // asset, channel, warranty, assignee
    private AutoCompleteTextView auto(int i) { return all(root(), AutoCompleteTextView.class).get(i); }   // customer, category
    /**
     * Matches the hint of an empty field or its current text; a changed hint gives null here and a
     * NullPointerException at the caller rather than a failed assertion.
     */
    private EditText edit(String hint) { return find(root(), EditText.class, hint); }

    /**
     * The login must finish first so the activity's requests carry a token.
     */
    private void open(Intent it) throws Exception {
        login("kim", "kim1234");
        a = Robolectric.buildActivity(NewRmaActivity.class, it).setup().get();
        // A non-null adapter on the customer field is taken as the sign that the customer list has
        // loaded; picking earlier would find nothing to pick.
        await(() -> auto(0).getAdapter() != null);
    }

    /** Picks a customer from the autocomplete's list, as a tap on its dropdown row does. */
    private void pickCustomer(int pos) throws Exception {
        // A throwaway ListView supplies the AdapterView parent that onItemClick receives, and the
        // position is also passed as the row id.
        ListView list = new ListView(a);
        list.setAdapter(auto(0).getAdapter());
        auto(0).setText((CharSequence) list.getItemAtPosition(pos), false);   // the list writes the name first
        auto(0).getOnItemClickListener().onItemClick(list, null, pos, pos);
        // Waits for the asset spinner to hold more than its first entry, that is for the picked
        // customer's assets to load.
        await(() -> spinner(0).getCount() > 1);
    }

    /**
     * Throws NullPointerException when no button has exactly that text.
     */
    private void click(String text) { find(root(), Button.class, text).performClick(); }

    /**
     * Copies the sample image into cache/capture and returns its content Uri; this needs
     * installFileProvider to have run, and reusing a name in one test makes Files.copy throw
     * FileAlreadyExistsException.
     */
    private Uri photo(String name) throws Exception {
        File f = new File(new File(a.getCacheDir(), "capture"), name);
        f.getParentFile().mkdirs();
        Files.copy(Paths.get("stubs/sample.png"), f.toPath());
        return FileProvider.getUriForFile(a, "kr.co.ralbezo.rmadesk.fileprovider", f);
    }

    @Test public void fullFormCreatesRmaWithBothPhotosThenOpensDetail() throws Exception {
        // Must come before open, because both photo() and the camera path turn files into content
        // Uris.
        installFileProvider();
        open(new Intent());
        assertEquals("김현수", spinner(3).getSelectedItem());
        pickCustomer(0);
        edit("시리얼번호를 입력하면 이전 고장 이력을 보여 줍니다").setText("SN-7777");
        auto(1).setText("바코드 스캐너");
        spinner(0).setSelection(2);
        edit("신고자명").setText("박점장");
        edit("신고자 연락처").setText("010-1234-5678");
        spinner(1).setSelection(1);
        spinner(2).setSelection(2);
        spinner(3).setSelection(2);
        edit("고객이 신고한 증상과 현장 상황을 입력하세요").setText("스캔이 안 됨");
        // The received-date button is found by its text, which is expected to be today's date in
        // ISO form.
        click(LocalDate.now().toString());
        DatePickerDialog date = (DatePickerDialog) ShadowDatePickerDialog.getLatestDialog();
        // DatePicker months are 0-based, so 10 means November, which is why received_at is checked
        // as 2026-11-03.
        date.updateDate(2026, 10, 3);
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs the dialog's click handlers before the next button is looked up.
        ShadowLooper.idleMainLooper();
        // The due-date button is expected to open a date dialog and, after OK, a time dialog; 5
        // November and 14:30 end up as 2026-11-05T14:30.
        click("날짜·시간 선택 (선택 사항)");
        date = (DatePickerDialog) ShadowDatePickerDialog.getLatestDialog();
        date.updateDate(2026, 10, 5);
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        TimePickerDialog time = (TimePickerDialog) ShadowTimePickerDialog.getLatestDialog();
        time.updateTime(14, 30);
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        click("앨범에서 선택");
        // Replies to the album request with RESULT_OK and a content Uri, as a gallery app would.
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(photo("album.png")));
        click("사진 촬영");
        // The camera intent carries its target Uri in the output extra, which is
        // MediaStore.EXTRA_OUTPUT's key.
        Intent camera = shadowOf(a).getNextStartedActivityForResult().intent;
        // A camera app would write the image itself, so the test puts the sample at that Uri's
        // file name under cache/capture before replying with an empty result.
        Files.copy(Paths.get("stubs/sample.png"), new File(new File(a.getCacheDir(), "capture"),
                ((Uri) camera.getParcelableExtra("output")).getLastPathSegment()).toPath());
        shadowOf(a).receiveResult(camera, Activity.RESULT_OK, new Intent());
        ShadowLooper.idleMainLooper();
        assertTrue(find(root(), TextView.class, "첨부한 사진/동영상: 2개") != null);

        click("RMA 등록");
        // The activity finishing is the signal that the upload has completed, and only then is the
        // detail start read.
        await(() -> a.isFinishing());
        Intent detail = shadowOf(a).getNextStartedActivity();
        assertEquals(RmaDetailActivity.class.getName(), detail.getComponent().getClassName());
        // The detail intent's id extra is the new RMA's id; rma(id) joins its saved attachments.
        JSONObject r = stub.rma(detail.getIntExtra("id", 0));
        assertEquals(1, r.getInt("business_id"));
        // Asset spinner position 2 is expected to map to asset id 2, the same pairing the
        // preset-extras test relies on.
        assertEquals(2, r.getInt("asset_id"));
        assertEquals("SN-7777", r.getString("product_serial_no"));
        assertEquals("바코드 스캐너", r.getString("product_category"));
        assertEquals("박점장", r.getString("reporter_name"));
        // Channel position 1 and warranty position 2 are expected to give these stored values.
        assertEquals("택배입고", r.getString("intake_channel"));
        assertEquals("PAID", r.getString("warranty_type"));
        assertEquals("2026-11-03", r.getString("received_at"));
        assertEquals("2026-11-05T14:30", r.getString("due_at"));
        assertEquals(2, r.getInt("assigned_user_id"));
        assertEquals(2, r.getJSONArray("attachments").length());
        // Index 1 is the camera photo, which was attached second.
        assertEquals("입고 사진", r.getJSONArray("attachments").getJSONObject(1).getString("category"));
    }

    @Test public void missingCustomerOrSymptomShowsToastAndSendsNothing() throws Exception {
        open(new Intent());
        click("RMA 등록");
        assertEquals("고객사를 목록에서 선택해 주세요.", ShadowToast.getTextOfLatestToast());
        pickCustomer(1);
        click("RMA 등록");
        assertEquals("고장 증상을 입력해 주세요.", ShadowToast.getTextOfLatestToast());
        edit("고객이 신고한 증상과 현장 상황을 입력하세요").setText("전원 불량");
        auto(0).setText("다른 고객사");   // typed over the pick, not picked
        click("RMA 등록");
        assertEquals("고객사를 목록에서 선택해 주세요.", ShadowToast.getTextOfLatestToast());
        // Idling lets any request still queued run before the server is checked.
        ShadowLooper.idleMainLooper();
        // rma(6) stays null while fewer than six RMAs exist; the seed's five (the report test's
        // all-time total) would become six if any of the three clicks had posted.
        assertNull(stub.rma(6));
    }

    @Test public void serialHistoryShowsOnceTypingPauses() throws Exception {
        open(new Intent());
        EditText sn = edit("시리얼번호를 입력하면 이전 고장 이력을 보여 줍니다");
        List<TextView> texts = all(root(), TextView.class);
        // The panel is taken to be the TextView directly after the serial field in layout order.
        TextView h = texts.get(texts.indexOf(sn) + 1);   // the history panel below the S/N
        sn.setText("SN-1001");
        // Advances the main-looper clock by 450 ms, which the test assumes is longer than the
        // pause the activity waits after typing before it asks the server.
        ShadowLooper.idleMainLooper(450, TimeUnit.MILLISECONDS);
        await(() -> h.getVisibility() == View.VISIBLE);
        // The StubServer lists serial history from the highest id down, so the newest earlier RMA
        // comes first.
        assertTrue(h.getText().toString().startsWith("이전 고장 이력 2건\n• RMA-"));
        assertTrue(h.getText().toString().contains("터치 불량 → 터치패널 교체"));
        sn.setText("SN-0000");
        ShadowLooper.idleMainLooper(450, TimeUnit.MILLISECONDS);
        // A serial with no earlier RMAs gets an empty list, which should show the no-history text.
        await(() -> h.getText().toString().equals("이 S/N의 이전 고장 이력이 없습니다."));
    }

    @Test public void pickedAssetFillsEmptySerialAndCategory() throws Exception {
        open(new Intent());
        pickCustomer(0);
        assertEquals(3, auto(1).getAdapter().getCount());   // the customer's own categories
        // Asset position 1 is expected to carry serial SN-1001 and its own category; idling runs
        // the selection listener that copies them into the empty fields.
        spinner(0).setSelection(1);
        ShadowLooper.idleMainLooper();
        assertEquals("SN-1001", edit("시리얼번호를 입력하면 이전 고장 이력을 보여 줍니다").getText().toString());
        assertEquals("POS 단말기", auto(1).getText().toString());
    }

    @Test public void presetExtrasSelectCustomerAndAsset() throws Exception {
        // Extras that preselect customer 1 and asset 2 stand in for the detail screen's new-intake
        // button.
        open(new Intent().putExtra(NewRmaActivity.EXTRA_BUSINESS, 1).putExtra(NewRmaActivity.EXTRA_ASSET, 2));
        // Waits until the asset list has loaded and the preset asset, at position 2, is selected.
        await(() -> spinner(0).getSelectedItemPosition() == 2);
        assertEquals("한빛마트", auto(0).getText().toString());
        // Idling lets the asset selection fill the empty serial field.
        ShadowLooper.idleMainLooper();
        assertEquals("SN-2002", edit("시리얼번호를 입력하면 이전 고장 이력을 보여 줍니다").getText().toString());
    }
}

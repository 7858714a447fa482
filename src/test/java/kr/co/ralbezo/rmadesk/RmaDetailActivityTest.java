/*
 * Opens RmaDetailActivity for RMA id 3 against the StubServer and follows one flow. It expects the
 * RMA's fields and stored photo to appear. It then adds a photo through an album pick and checks
 * that it is uploaded and shown. Last, it checks that the new-intake button starts NewRmaActivity
 * with the same customer and asset ids.
 */
package kr.co.ralbezo.rmadesk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RmaDetailActivityTest extends StubTest {

    @Test public void showsRmaAndPhotosAddsPhotoAndStartsNewRmaForSameAsset() throws Exception {
        installFileProvider();
        login("kim", "kim1234");
        Activity a = Robolectric.buildActivity(RmaDetailActivity.class, new Intent().putExtra("id", 3)).setup().get();
        View root = a.getWindow().getDecorView();
        await(() -> find(root, TextView.class, "감열 프린터 P-80") != null);
        for (String s : new String[]{"한빛마트", "SN-2002", "영수증 프린터", "용지 걸림", "김현수"})
            assertNotNull(s, find(root, TextView.class, s));
        // A BitmapDrawable in an ImageView shows that the photo was downloaded and decoded, not
        // only laid out.
        await(() -> all(root, ImageView.class).stream().anyMatch(v -> v.getDrawable() instanceof BitmapDrawable));

        File f = new File(a.getCacheDir(), "capture/added.png");
        f.getParentFile().mkdirs();
        // The image goes under cache/capture, the same folder the new-RMA tests use for content
        // Uris.
        Files.copy(Paths.get("stubs/sample.png"), f.toPath());
        find(root, Button.class, "앨범에서 사진 추가").performClick();
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(FileProvider.getUriForFile(a, "kr.co.ralbezo.rmadesk.fileprovider", f)));
        await(() -> find(root, TextView.class, "첨부 2개") != null);
        // The upload is confirmed on the StubServer as well as in the view.
        assertEquals(2, stub.rma(3).getJSONArray("attachments").length());
        // Both images must be decoded: the seed photo and the one just added.
        await(() -> all(root, ImageView.class).stream().filter(v -> v.getDrawable() instanceof BitmapDrawable).count() == 2);

        find(root, Button.class, "이 고객사·장비로 새 접수").performClick();
        Intent again = shadowOf(a).getNextStartedActivity();
        assertEquals(NewRmaActivity.class.getName(), again.getComponent().getClassName());
        // Customer 1 and asset 2 are the ids of the RMA shown here, and NewRmaActivityTest's
        // preset test opens with the same pair.
        assertEquals(1, again.getIntExtra(NewRmaActivity.EXTRA_BUSINESS, 0));
        assertEquals(2, again.getIntExtra(NewRmaActivity.EXTRA_ASSET, 0));
    }
}

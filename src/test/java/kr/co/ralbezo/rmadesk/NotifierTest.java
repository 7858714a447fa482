/*
 * Tests Notifier's background checks, which run through WorkManager against the StubServer. Before
 * each test the setup grants the notification permission, makes Robolectric report a network that
 * meets the checks' constraint, and logs in. The first test expects the first check to only record
 * which RMA ids exist and a later check to post one summary notification for newly assigned RMAs.
 * The second expects a switched-off check to succeed while leaving the seen set uninitialized.
 */
package kr.co.ralbezo.rmadesk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NotifierTest extends StubTest {
    private Application app;
    /**
     * Shadow of the system NotificationManager; size() counts the notifications posted so far.
     */
    private ShadowNotificationManager notes;

    @Before public void grant() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // From Android 13 posting a notification needs this runtime permission, so without it no
        // notification would appear.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        notes = shadowOf(app.getSystemService(NotificationManager.class));
        // the phone is online: a connected, validated network (the checks' constraint)
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        // Binds the VALIDATED capability to the active network so that queries for that network
        // report it.
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
        login("kim", "kim1234");
    }

    /** Waits until the one-off checks WorkManager was given have ended. */
    private List<WorkInfo> checksDone() throws Exception {
        // Polls WorkManager by the worker's class-name tag; isFinished is true for succeeded,
        // failed and cancelled work alike.
        await(() -> {
            try {
                return WorkManager.getInstance(app).getWorkInfosByTag(Notifier.CheckWorker.class.getName()).get()
                        .stream().allMatch(w -> w.getState().isFinished());
            } catch (Exception e) { throw new AssertionError(e); }
        });
        return WorkManager.getInstance(app).getWorkInfosByTag(Notifier.CheckWorker.class.getName()).get();
    }

    @Test public void firstCheckIsSilentThenNewAssignmentsAreNotified() throws Exception {
        Notifier.schedule(app);
        await(Prefs::seenInitialized);
        // The first pass records the two RMAs it finds and posts nothing for them.
        assertEquals(2, Prefs.seenIds().size());
        assertEquals(0, notes.size());

        // Creates RMAs directly on the StubServer, bypassing HTTP, both assigned to user 1 with
        // user 2 as creator.
        JSONObject rma = new JSONObject().put("business_id", 2).put("symptom", "결제 단말 먹통").put("assigned_user_id", 1);
        String a = stub.createRma(rma, 2).getString("rma_no"), b = stub.createRma(rma, 2).getString("rma_no");
        Notifier.runNow(app);
        // Both new RMAs are expected in a single notification rather than one each.
        await(() -> notes.size() == 1);
        Notification n = notes.getAllNotifications().get(0);
        assertEquals("새 RMA 2건이 배정되었습니다", n.extras.getString(Notification.EXTRA_TITLE));
        CharSequence[] lines = n.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES);
        // b was created after a and so has the higher id, and it is expected on the first line.
        assertEquals(b + " · 서울커피 · 결제 단말 먹통", lines[0].toString());
        assertEquals(a + " · 서울커피 · 결제 단말 먹통", lines[1].toString());
        // After the second pass the seen set grows from 2 to 4.
        assertEquals(4, Prefs.seenIds().size());
    }

    @Test public void switchedOffCheckDoesNothing() throws Exception {
        Prefs.setNotifyOn(false);
        Notifier.runNow(app);
        // The check still ends in SUCCEEDED even though it did nothing.
        assertEquals(WorkInfo.State.SUCCEEDED, checksDone().get(0).getState());
        assertFalse(Prefs.seenInitialized());
        assertEquals(0, notes.size());
    }
}

/*
 * Polls the server in the background for the current user's active RMAs and posts one notification
 * listing any not present on the previous poll. schedule uses the notify flag and stored token in
 * Prefs to decide whether the unique 15-minute periodic job should exist, and runNow queues one
 * extra check; both run CheckWorker only while a network is connected. CheckWorker compares the
 * fetched ids with the id set that Prefs keeps between runs, saves the current set, and passes
 * unseen items to notifyNew, which creates the channel, checks permission and shows an inbox-style
 * notification.
 */
package kr.co.ralbezo.rmadesk;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.ListenableWorker;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

/** 새로 배정된 RMA를 백그라운드에서 확인해 알림으로 알려준다. (WorkManager로 직접 조회) */
final class Notifier {
    private Notifier() {}

    static final String CHANNEL = "assign";                          // 새 배정 알림 채널
    /**
     * The unique name lets schedule and cancel act on the same single job instead of stacking
     * copies.
     */
    private static final String WORK = "new-assignment-check";       // 주기적 백그라운드 작업 고유명

    private static Constraints online() {                            // 네트워크가 붙었을 때만 실행
        return new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build();
    }

    /** 알림이 켜져 있고 로그인된 경우에만 주기 작업을 예약. 아닐 땐 취소 */
    static void schedule(Context ctx) {
        WorkManager wm = WorkManager.getInstance(ctx);
        if (Prefs.notifyOn() && !Prefs.token().isEmpty()) {
            // KEEP leaves an already enqueued job and its timing alone, so calling schedule
            // repeatedly does not restart the cycle; 15 minutes is the shortest interval
            // WorkManager allows for periodic work.
            wm.enqueueUniquePeriodicWork(WORK, ExistingPeriodicWorkPolicy.KEEP,
                    new PeriodicWorkRequest.Builder(CheckWorker.class, 15, TimeUnit.MINUTES)
                            .setConstraints(online()).build());
        } else {
            // CheckWorker rechecks the same two conditions itself, so a run that was already
            // queued before the cancel does nothing.
            wm.cancelUniqueWork(WORK);
        }
    }

    static void cancel(Context ctx) { WorkManager.getInstance(ctx).cancelUniqueWork(WORK); }

    /** 즉시 한 번 확인 */
    static void runNow(Context ctx) {
        // This is a plain enqueue, not a unique one, so each call adds another one-time run
        // alongside the periodic job.
        WorkManager.getInstance(ctx).enqueue(new OneTimeWorkRequest.Builder(CheckWorker.class)
                .setConstraints(online()).build());
    }

    static void ensureChannel(Context ctx) {
        // This runs before every notification; creating a channel with an existing id updates it
        // rather than adding a second channel.
        NotificationChannel ch = new NotificationChannel(CHANNEL, "새 배정 알림",
                NotificationManager.IMPORTANCE_HIGH);
        ch.setDescription("나에게 새 RMA가 배정되면 알려 줍니다.");
        ctx.getSystemService(NotificationManager.class).createNotificationChannel(ch);
    }

    /** 새 배정 N건을 알림으로 표시 */
    static void notifyNew(Context ctx, List<JSONObject> fresh) {
        ensureChannel(ctx);
        // On API 33 and above, posting needs the POST_NOTIFICATIONS grant. The caller has already
        // saved the seen ids, so items skipped here are not offered again.
        if (Build.VERSION.SDK_INT >= 33 && ctx.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED) return;        // 권한 없으면 조용히
        Intent launch = new Intent(ctx, LoginActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pi = PendingIntent.getActivity(ctx, 0, launch,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        NotificationCompat.InboxStyle style = new NotificationCompat.InboxStyle();
        // At most five lines are listed. With eight new items, the title still says 8 but only the
        // first five appear.
        for (int i = 0; i < fresh.size() && i < 5; i++) {
            JSONObject r = fresh.get(i);
            style.addLine(r.optString("rma_no") + " · " + r.optString("business") + " · "
                    + r.optString("symptom"));
        }
        String title = fresh.size() == 1 ? "새 RMA가 배정되었습니다"
                : "새 RMA " + fresh.size() + "건이 배정되었습니다";
        // The list must not be empty; CheckWorker only calls this with at least one item.
        String body = fresh.get(0).optString("rma_no") + " · " + fresh.get(0).optString("business");
        NotificationCompat.Builder b = new NotificationCompat.Builder(ctx, CHANNEL)
                .setSmallIcon(android.R.drawable.ic_dialog_info)
                .setContentTitle(title).setContentText(body).setStyle(style)
                .setContentIntent(pi).setAutoCancel(true).setPriority(NotificationCompat.PRIORITY_HIGH);
        // Because the id is fixed, each new alert replaces the previous one instead of stacking.
        NotificationManagerCompat.from(ctx).notify(1001, b.build());
    }

    /** 미완료 RMA를 주기적으로 조회해 새 항목만 알림 */
    public static class CheckWorker extends Worker {
        public CheckWorker(Context c, WorkerParameters p) { super(c, p); }
        @Override
        public Result doWork() {
            // Success rather than retry keeps WorkManager from re-running the work while
            // notifications are off or nobody is logged in.
            if (!Prefs.notifyOn() || Prefs.token().isEmpty()) return Result.success();
            try {
                // Only the first 50 items are fetched. An id outside that page counts as absent
                // and looks new if it later enters the page.
                JSONArray items = Api.getSync("/api/v1/rmas?scope=mine&active=1&page_size=50")
                        .optJSONArray("items");
                Set<String> currentIds = new HashSet<>();
                List<JSONObject> fresh = new ArrayList<>();
                Set<String> seen = Prefs.seenIds();
                boolean seenInit = Prefs.seenInitialized();
                for (int i = 0; items != null && i < items.length(); i++) {
                    JSONObject r = items.optJSONObject(i);
                    String id = String.valueOf(r.optInt("id"));
                    currentIds.add(id);
                    if (!seenInit) continue;                          // 최초 실행: 기존 건은 알리지 않음
                    if (!seen.contains(id)) fresh.add(r);             // 처음 보는 = 새 배정
                }
                // The stored set is replaced by exactly the current ids, so an item that leaves
                // the list and later returns is reported again.
                Prefs.saveSeen(currentIds);
                if (!fresh.isEmpty()) notifyNew(getApplicationContext(), fresh);
                return Result.success();
            } catch (Exception e) { return Result.retry(); }         // 실패 시 재시도
        }
    }
}

package kr.co.ralbezo.rmadesk;

import android.content.Context;

/** 설치된 앱 버전 정보 */
final class AppUpdater {
    private final Context ctx;

    AppUpdater(Context ctx) { this.ctx = ctx; }

    /** 설치된 versionName. 읽지 못하면 "?" */
    String installedName() {
        try {
            String v = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionName;
            return v == null ? "?" : v;
        } catch (Exception e) { return "?"; }
    }
}

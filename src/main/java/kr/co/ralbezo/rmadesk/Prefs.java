/*
 * Wraps the private SharedPreferences file "rma_session", which holds the login token, the user's
 * name, role label, id and permission codes, the last user name, and the seen-id state that
 * Notifier's background check uses. Every accessor opens the file through App.ctx, so that field
 * must be set before any call, and every write uses apply.
 */
package kr.co.ralbezo.rmadesk;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

final class Prefs {
    private Prefs() {}

    private static SharedPreferences sp() {
        return App.ctx.getSharedPreferences("rma_session", Context.MODE_PRIVATE);
    }

    static String token() { return sp().getString("token", ""); }
    static String name() { return sp().getString("name", ""); }
    static String roleLabel() { return sp().getString("role_label", ""); }
    static int userId() { return sp().getInt("uid", 0); }
    static String lastUser() { return sp().getString("last_user", ""); }

    static Set<String> perms() {
        // The stored set is copied, so callers can modify the result without touching the set that
        // getStringSet returned.
        return new HashSet<>(sp().getStringSet("perms", new HashSet<>()));
    }

    static boolean can(String code) {
        return perms().contains(code);
    }

    /** 토큰과 사용자 정보(이름, 역할, id, 권한), 마지막 사용자를 저장 */
    static void save(String token, JSONObject user, String lastUser) {
        Set<String> set = new HashSet<>();
        JSONArray arr = user.optJSONArray("permissions");
        // A missing permissions array stores an empty set, so can() then returns false for every
        // code.
        if (arr != null) for (int i = 0; i < arr.length(); i++) set.add(arr.optString(i));
        // All session fields go into one editor, so they are applied together.
        sp().edit()
                .putString("token", token)
                .putString("name", user.optString("name"))
                .putString("role_label", user.optString("role_label"))
                .putInt("uid", user.optInt("id"))
                .putStringSet("perms", set)
                .putString("last_user", lastUser)
                .apply();
    }

    /** 사용자 정보로 이름/역할/권한을 최신화 */
    static void updateUser(JSONObject user) {
        Set<String> set = new HashSet<>();
        JSONArray arr = user.optJSONArray("permissions");
        if (arr != null) for (int i = 0; i < arr.length(); i++) set.add(arr.optString(i));
        // Token, uid and last_user are left untouched, so the session continues with refreshed
        // profile fields.
        sp().edit()
                .putString("name", user.optString("name"))
                .putString("role_label", user.optString("role_label"))
                .putStringSet("perms", set)
                .apply();
    }

    // ── 백그라운드 알림 설정/상태 ──
    static boolean notifyOn() { return sp().getBoolean("notify_on", true); }
    static void setNotifyOn(boolean v) { sp().edit().putBoolean("notify_on", v).apply(); }
    static boolean seenInitialized() { return sp().getBoolean("seen_init", false); }
    static Set<String> seenIds() { return new HashSet<>(sp().getStringSet("seen_ids", new HashSet<>())); }
    /**
     * seen_init is set together with the ids, which marks the baseline as taken; CheckWorker
     * reports unseen ids only from the next run on.
     */
    static void saveSeen(Set<String> ids) {
        sp().edit().putStringSet("seen_ids", ids).putBoolean("seen_init", true).apply();
    }

    /**
     * Because seen_ids and seen_init are removed, the first check after the next login
     * re-baselines silently instead of reporting all of that user's items as new.
     */
    static void clear() {
        // last_user 등은 유지. 토큰/권한/알림상태(seen)와 메타 캐시만 비운다.
        sp().edit().remove("token").remove("perms").remove("seen_ids").remove("seen_init").apply();
        Meta.data = null;
    }
}

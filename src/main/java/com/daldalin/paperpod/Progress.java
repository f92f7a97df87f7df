/*
 * Stores per-episode listening state and app settings in one private SharedPreferences file named
 * progress, keyed by episode id plus a suffix (.pos, .dur, .done, .opened) and by the fixed keys
 * speed and last_id. Every write uses apply(), so it is asynchronous; readers default to 0, false,
 * 1.0 or null when nothing was stored.
 */
package com.daldalin.paperpod;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 에피소드별 재생 위치 저장 (이어듣기). SharedPreferences 얇은 래퍼.
 * 끝까지 들으면 "완료" 표시 + 위치 초기화 — 다시 누르면 처음부터.
 */
public final class Progress {

    /**
     * Used by save: a position within 20000 ms of the end counts as finished.
     */
    private static final long DONE_MARGIN_MS = 20_000; // 끝 20초 안이면 완료 처리

    private Progress() {}

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences("progress", Context.MODE_PRIVATE);
    }

    public static long position(Context context, String id) {
        return prefs(context).getLong(id + ".pos", 0);
    }

    public static long duration(Context context, String id) {
        return prefs(context).getLong(id + ".dur", 0);
    }

    public static boolean done(Context context, String id) {
        return prefs(context).getBoolean(id + ".done", false);
    }

    /** 위치·길이 기록. 끝에 도달하면 완료 처리하고 위치는 0으로. */
    public static void save(Context context, String id, long posMs, long durMs) {
        // Null or empty ids and negative positions are ignored.
        if (id == null || id.isEmpty() || posMs < 0) return;
        SharedPreferences.Editor e = prefs(context).edit().putLong(id + ".pos", posMs);
        if (durMs > 0) e.putLong(id + ".dur", durMs);
        // E.g. dur 600000 and pos 585000 ≥ 580000 marks done and resets pos to 0, replacing the
        // value put above; an unknown duration never marks done.
        if (durMs > 0 && posMs >= durMs - DONE_MARGIN_MS) {
            e.putBoolean(id + ".done", true).putLong(id + ".pos", 0);
        } else if (posMs > 0) {
            // 0을 기록할 때는 완료 상태를 건드리지 않는다
            e.putBoolean(id + ".done", false);
        }
        e.apply();
    }

    public static void markDone(Context context, String id) {
        if (id == null || id.isEmpty()) return;
        prefs(context).edit()
                .putBoolean(id + ".done", true)
                .putLong(id + ".pos", 0)
                .apply();
    }

    /** 진행률 0~1000 (이어듣기 표시용). 완료거나 기록이 없으면 -1 */
    public static int permille(Context context, String id) {
        long pos = position(context, id);
        long dur = duration(context, id);
        // E.g. pos 90000 of dur 600000 gives 150; the min caps a position past the stored length
        // at 1000.
        if (done(context, id) || pos <= 0 || dur <= 0) return -1;
        return (int) Math.min(1000, pos * 1000 / dur);
    }

    // ===== 처음 연 에피소드 (NEW 배지) — opened 키 =====

    public static boolean opened(Context context, String id) {
        return prefs(context).getBoolean(id + ".opened", false);
    }

    public static void markOpened(Context context, String id) {
        prefs(context).edit().putBoolean(id + ".opened", true).apply();
    }

    // ===== 설정 =====

    public static float speed(Context context) {
        return prefs(context).getFloat("speed", 1.0f);
    }

    public static void setSpeed(Context context, float speed) {
        prefs(context).edit().putFloat("speed", speed).apply();
    }

    public static String lastId(Context context) {
        return prefs(context).getString("last_id", null);
    }

    public static void setLastId(Context context, String id) {
        prefs(context).edit().putString("last_id", id).apply();
    }
}

/*
 * Stores the log switch in the app-wide "settings" preferences and keeps a volatile static copy,
 * so only the first logEnabled call reads storage; setLogEnabled updates the copy before the
 * asynchronous apply.
 */
package com.pelnoren.routinex;

import android.content.Context;
import android.content.SharedPreferences;

/** 小设置存取（目前只有日志开关） */
public class Prefs {
    private static final String FILE = "settings";
    private static final String KEY_LOG = "log_enabled";
    private static volatile Boolean cachedLog;

    private static SharedPreferences sp(Context c) {
        return c.getApplicationContext().getSharedPreferences(FILE, Context.MODE_PRIVATE);
    }

    public static boolean logEnabled(Context c) {
        Boolean v = cachedLog;
        if (v == null) {
            v = sp(c).getBoolean(KEY_LOG, false);
            cachedLog = v;
        }
        return v;
    }

    public static void setLogEnabled(Context c, boolean on) {
        cachedLog = on;
        sp(c).edit().putBoolean(KEY_LOG, on).apply();
    }
}

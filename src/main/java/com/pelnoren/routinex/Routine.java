/*
 * Holds one routine's settings and last-run state. toJson and fromJson round-trip every field, and
 * fromJson falls back to the same defaults as the constructor for missing keys. nextTriggerMillis
 * turns hour, minute and a seven-bit weekday mask into the next alarm time, and the text methods
 * build the list display from the same fields.
 */
package com.pelnoren.routinex;

import java.util.Calendar;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 一条签到例程。
 * type 0 = 快捷方式签到（执行快捷方式）
 * type 1 = App 直开打卡（直接拉起目标 App）
 */
public class Routine {

    public static final int TYPE_SHORTCUT = 0;
    public static final int TYPE_APP = 1;

    // 周掩码：bit0=周一 ... bit6=周日
    public static final int EVERY_DAY = 0b1111111;
    /**
     * WEEKDAYS is bits 0-4 (Monday to Friday, value 31) and WEEKEND is bits 5-6 (value 96).
     */
    public static final int WEEKDAYS = 0b0011111; // 周一~周五
    public static final int WEEKEND = 0b1100000;  // 周六周日

    public String id;
    public String title;
    public int hour;
    public int minute;
    public int daysMask;
    public String targetPackage; // 要拉起的 App 包名
    public String targetLabel;   // App 显示名
    public String shortcutLabel; // 快捷方式名（type 0）
    public String uri;           // 快捷方式 Intent URI（type 0）
    public int type;
    public boolean deferUntilUnlock;
    public boolean enabled;
    public long lastRunAt;
    /**
     * Holds Runner result codes: UNKNOWN, OK or FAIL.
     */
    public int lastResult; // 0未知 1成功 2失败

    public Routine() {
        // Each new routine gets a random id; fromJson keeps this one only when the stored object
        // has no "id".
        id = UUID.randomUUID().toString();
        title = "";
        hour = 9;
        minute = 0;
        daysMask = EVERY_DAY;
        targetPackage = "";
        targetLabel = "";
        shortcutLabel = "";
        uri = "";
        type = TYPE_SHORTCUT;
        deferUntilUnlock = true;
        enabled = true;
        lastRunAt = 0;
        lastResult = Runner.UNKNOWN;
    }

    public JSONObject toJson() throws JSONException {
        JSONObject o = new JSONObject();
        o.put("id", id);
        o.put("title", title);
        o.put("hour", hour);
        o.put("minute", minute);
        o.put("daysMask", daysMask);
        o.put("targetPackage", targetPackage);
        o.put("targetLabel", targetLabel);
        o.put("shortcutLabel", shortcutLabel);
        o.put("uri", uri);
        o.put("type", type);
        o.put("deferUntilUnlock", deferUntilUnlock);
        o.put("enabled", enabled);
        o.put("lastRunAt", lastRunAt);
        o.put("lastResult", lastResult);
        return o;
    }

    public static Routine fromJson(JSONObject o) {
        Routine r = new Routine();
        r.id = o.optString("id", r.id);
        r.title = o.optString("title", "");
        r.hour = o.optInt("hour", 9);
        r.minute = o.optInt("minute", 0);
        r.daysMask = o.optInt("daysMask", EVERY_DAY);
        r.targetPackage = o.optString("targetPackage", "");
        r.targetLabel = o.optString("targetLabel", "");
        r.shortcutLabel = o.optString("shortcutLabel", "");
        r.uri = o.optString("uri", "");
        r.type = o.optInt("type", TYPE_SHORTCUT);
        r.deferUntilUnlock = o.optBoolean("deferUntilUnlock", true);
        r.enabled = o.optBoolean("enabled", true);
        r.lastRunAt = o.optLong("lastRunAt", 0);
        r.lastResult = o.optInt("lastResult", Runner.UNKNOWN);
        return r;
    }

    /** 计算晚于 now 一秒以上、最近一次命中本例程的触发时刻（毫秒） */
    public long nextTriggerMillis(long now) {
        // Tries today and the next eight days; any mask with a bit among 0-6 set is hit within
        // that range.
        for (int d = 0; d <= 8; d++) {
            Calendar c = Calendar.getInstance();
            c.setTimeInMillis(now);
            // The day is added before the time of day is set, so the hour and minute apply to the
            // target date.
            c.add(Calendar.DAY_OF_YEAR, d);
            c.set(Calendar.HOUR_OF_DAY, hour);
            c.set(Calendar.MINUTE, minute);
            c.set(Calendar.SECOND, 0);
            c.set(Calendar.MILLISECOND, 0);
            int dow = c.get(Calendar.DAY_OF_WEEK); // 1=周日...7=周六
            // Maps Calendar days to mask bits: Monday (2) gives (2+5)%7=0, Saturday (7) gives
            // 12%7=5, Sunday (1) gives 6.
            int bit = ((dow + 5) % 7); // 周一=0...周日=6
            if (((daysMask >> bit) & 1) == 0) continue;
            long t = c.getTimeInMillis();
            // Must be more than one second ahead: at 09:00:00.500 with hour 9, today's
            // 09:00:00.000 fails, so the next matching day is used.
            if (t > now + 1000) return t;
        }
        // Reached when none of bits 0-6 is set, for example mask 0; the routine then retries in 24
        // hours.
        return now + 24L * 3600 * 1000;
    }

    public String timeText() {
        // Locale.US keeps ASCII digits; hour 9, minute 5 gives "09:05".
        return String.format(Locale.US, "%02d:%02d", hour, minute);
    }

    public String daysText() {
        if (daysMask == EVERY_DAY) return "每天";
        if (daysMask == WEEKDAYS) return "工作日";
        if (daysMask == WEEKEND) return "周末";
        if (daysMask == 0) return "未选择";
        // Mask 0b0000101 falls through the presets and gives "每周 一三", with days in Monday-first
        // order.
        String[] names = {"一", "二", "三", "四", "五", "六", "日"};
        StringBuilder sb = new StringBuilder("每周 ");
        for (int i = 0; i < 7; i++) {
            if (((daysMask >> i) & 1) == 1) sb.append(names[i]);
        }
        return sb.toString();
    }

    public String summary() {
        StringBuilder sb = new StringBuilder();
        sb.append(daysText()).append(" · ");
        if (targetLabel != null && !targetLabel.isEmpty()) sb.append(targetLabel);
        // Shortcut routines append the shortcut name only when one is set; app routines always get
        // the fixed "open directly" suffix.
        if (type == TYPE_SHORTCUT && shortcutLabel != null && !shortcutLabel.isEmpty()) {
            sb.append(" · ").append(shortcutLabel);
        } else if (type == TYPE_APP) {
            sb.append(" · 直接打开");
        }
        return sb.toString();
    }
}

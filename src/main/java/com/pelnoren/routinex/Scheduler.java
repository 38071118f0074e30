/*
 * Keeps one AlarmManager alarm per routine. Each alarm broadcasts to AlarmReceiver with the
 * routine id in "rid", and its request code is the id's hash. scheduleAll walks the stored list,
 * arming enabled routines and cancelling disabled ones.
 */
package com.pelnoren.routinex;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

/** AlarmManager 排程：每个例程一个闹钟 */
public class Scheduler {

    /** 全量重排：启用的挂上，停用的取消 */
    public static void scheduleAll(Context c) {
        for (Routine r : RoutineStore.load(c)) {
            if (r.enabled) {
                schedule(c, r);
            } else {
                cancel(c, r);
            }
        }
    }

    /** 挂单个例程的下一次触发；无法精确定时则退回非精确闹钟 */
    public static void schedule(Context c, Routine r) {
        AlarmManager am = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
        if (am == null) return;
        long at = r.nextTriggerMillis(System.currentTimeMillis());
        // FLAG_UPDATE_CURRENT replaces an existing alarm for the same routine rather than adding a
        // second one.
        PendingIntent pi = pi(c, r, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        try {
            // On Android 12 and later without exact-alarm permission, an inexact alarm is used
            // instead, and a SecurityException from the exact call falls back the same way.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !am.canScheduleExactAlarms()) {
                am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pi);
            } else {
                am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pi);
            }
        } catch (SecurityException e) {
            am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pi);
        }
    }

    public static void cancel(Context c, Routine r) {
        AlarmManager am = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
        if (am == null) return;
        // Builds a matching PendingIntent (same component and request code) so that AlarmManager
        // cancels the alarm set by schedule.
        am.cancel(pi(c, r, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
    }

    private static PendingIntent pi(Context c, Routine r, int flags) {
        Intent it = new Intent(c, AlarmReceiver.class);
        it.putExtra("rid", r.id);
        // Intents that differ only in extras count as equal, so the id-based request code keeps
        // each routine's PendingIntent separate.
        return PendingIntent.getBroadcast(c, r.id.hashCode(), it, flags);
    }
}
